// Stand-in for GeoTools' GridEnvelope2D: only the members that this project and the other stand-ins call.
package org.geotools.coverage.grid;

import java.awt.Rectangle;

/**
 * A range of grid cells: x, y, width and height, in cells.
 */
public class GridEnvelope2D extends Rectangle {

    private static final long serialVersionUID = 1L;

    public GridEnvelope2D(int x, int y, int width, int height) {
        super(x, y, width, height);
    }
}
