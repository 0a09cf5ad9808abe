// Stand-in for GeoTools' ReferencedEnvelope: only the members that this project and the other stand-ins call.
package org.geotools.geometry.jts;

/**
 * The four bounds of a bounding box.
 */
public class ReferencedEnvelope {

    private final double minX;
    private final double maxX;
    private final double minY;
    private final double maxY;

    public ReferencedEnvelope(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.maxX = maxX;
        this.minY = minY;
        this.maxY = maxY;
    }

    public double getMinX() {
        return minX;
    }

    public double getMaxX() {
        return maxX;
    }

    public double getMinY() {
        return minY;
    }

    public double getMaxY() {
        return maxY;
    }
}
