// Stand-in for GeoTools' GridCoverage2D: only the members that this project and the other stand-ins call.
package org.geotools.coverage.grid;

import java.awt.image.WritableRaster;

/**
 * A raster of samples on a grid geometry, with the GeoTIFF geo keys of its coordinate system.
 */
public class GridCoverage2D {

    private final WritableRaster raster;
    private final GridGeometry2D gridGeometry;
    private final char[] geoKeys;

    public GridCoverage2D(WritableRaster raster, GridGeometry2D gridGeometry, char[] geoKeys) {
        this.raster = raster;
        this.gridGeometry = gridGeometry;
        this.geoKeys = geoKeys;
    }

    public GridGeometry2D getGridGeometry() {
        return gridGeometry;
    }

    public WritableRaster getRaster() {
        return raster;
    }

    public char[] getGeoKeys() {
        return geoKeys;
    }
}
