// Stand-in for GeoTools' Hints: only the members that this project calls.
package org.geotools.factory;

import java.awt.RenderingHints;

public class Hints extends RenderingHints {

    public static final Key LENIENT_DATUM_SHIFT = new Key(0) {
        @Override
        public boolean isCompatibleValue(Object value) {
            return value instanceof Boolean;
        }
    };

    public Hints() {
        super(null);
    }

    public Hints(Key key, Object value) {
        super(key, value);
    }
}
