// Stand-in for GeoTools' CoverageProcessor: only the members that this project calls.
package org.geotools.coverage.processing;

import org.geotools.coverage.processing.operation.Resample;

/**
 * Serves the coverage operations by name. Only "Resample" is stood in.
 */
public class CoverageProcessor {

    public Resample getOperation(String name) {
        if (!name.equals("Resample")) {
            throw new IllegalArgumentException("No operation " + name);
        }
        return new Resample();
    }
}
