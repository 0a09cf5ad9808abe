// Stand-in for GeoTools' GridGeometry2D: only the members that this project and the other stand-ins call.
package org.geotools.coverage.grid;

import org.geotools.geometry.Envelope2D;
import org.opengis.geometry.Envelope;

/**
 * A grid range laid over a world envelope, the first row at the envelope's top.
 */
public class GridGeometry2D {

    private final GridEnvelope2D gridRange;
    private final Envelope2D envelope;

    public GridGeometry2D(GridEnvelope2D gridRange, Envelope userRange) {
        this.gridRange = gridRange;
        this.envelope = new Envelope2D(userRange.getMinimum(0), userRange.getMinimum(1), userRange.getSpan(0),
                userRange.getSpan(1));
    }

    public GridEnvelope2D getGridRange2D() {
        return gridRange;
    }

    public Envelope2D getEnvelope2D() {
        return envelope;
    }
}
