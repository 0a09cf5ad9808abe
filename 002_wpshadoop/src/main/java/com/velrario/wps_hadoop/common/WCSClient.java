package com.velrario.wps_hadoop.common;

import java.io.IOException;
import java.net.URL;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.gce.geotiff.GeoTiffReader;

/**
 * Fetches a coverage from a WCS server: the GetCoverage URL must answer a GeoTIFF.
 */
public class WCSClient {

    public static GridCoverage2D GetCoverage(URL url) throws IOException {
        return new GeoTiffReader(url).read(null);
    }
}
