// Stand-in for GeoTools' Envelope2D: only the members that this project and the other stand-ins call.
package org.geotools.geometry;

import java.awt.geom.Rectangle2D;

import org.opengis.geometry.DirectPosition;
import org.opengis.geometry.Envelope;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

/**
 * A two-dimensional world envelope: x from getMinX to getMaxX, y from getMinY to getMaxY.
 */
public class Envelope2D extends Rectangle2D.Double implements Envelope {

    private static final long serialVersionUID = 1L;

    public Envelope2D(double x, double y, double width, double height) {
        super(x, y, width, height);
    }

    @Override
    public CoordinateReferenceSystem getCoordinateReferenceSystem() {
        return null;
    }

    @Override
    public int getDimension() {
        return 2;
    }

    @Override
    public DirectPosition getLowerCorner() {
        throw new UnsupportedOperationException("not stood in");
    }

    @Override
    public DirectPosition getUpperCorner() {
        throw new UnsupportedOperationException("not stood in");
    }

    @Override
    public double getMinimum(int dimension) {
        return dimension == 0 ? getMinX() : getMinY();
    }

    @Override
    public double getMaximum(int dimension) {
        return dimension == 0 ? getMaxX() : getMaxY();
    }

    @Override
    public double getMedian(int dimension) {
        return dimension == 0 ? getCenterX() : getCenterY();
    }

    @Override
    public double getSpan(int dimension) {
        return dimension == 0 ? getWidth() : getHeight();
    }
}
