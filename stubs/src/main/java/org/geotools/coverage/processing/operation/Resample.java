// Stand-in for GeoTools' Resample operation: only the members that this project calls. It really
// resamples the source coverage, bilinearly, onto the grid geometry that it is given. Its parameter
// group stands on the geoapi interfaces through a proxy that serves parameter(name) and clone.
package org.geotools.coverage.processing.operation;

import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.factory.Hints;
import org.geotools.geometry.Envelope2D;
import org.opengis.parameter.ParameterNotFoundException;
import org.opengis.parameter.ParameterValue;
import org.opengis.parameter.ParameterValueGroup;

public class Resample {

    /**
     * The group knows only these three names, so asking for CoordinateReferenceSystem, which
     * GeoTools' Resample has, throws ParameterNotFoundException in this stub.
     */
    private static final String[] PARAMETERS = {"Source", "GridGeometry", "InterpolationType"};

    /** A new group of this operation's parameters, all unset. */
    public ParameterValueGroup getParameters() {
        Map<String, Object> values = new HashMap<>();
        for (String name : PARAMETERS) {
            values.put(name, null);
        }
        return group(values);
    }

    /**
     * The hints are ignored and nothing is reprojected: the output keeps the source's geo keys and
     * takes the target envelope as given.
     */
    public GridCoverage2D doOperation(ParameterValueGroup parameters, Hints hints) {
        GridCoverage2D source = (GridCoverage2D) parameters.parameter("Source").getValue();
        GridGeometry2D target = (GridGeometry2D) parameters.parameter("GridGeometry").getValue();
        Object interpolation = parameters.parameter("InterpolationType").getValue();
        // Only the string "Bilinear" passes, while GeoTools' Resample also offers
        // nearest-neighbour and bicubic interpolation.
        if (!"Bilinear".equals(interpolation)) {
            throw new IllegalArgumentException("Interpolation not stood in: " + interpolation);
        }
        Raster in = source.getRaster();
        Envelope2D from = source.getGridGeometry().getEnvelope2D();
        Envelope2D to = target.getEnvelope2D();
        int width = target.getGridRange2D().width;
        int height = target.getGridRange2D().height;
        WritableRaster out = Raster.createWritableRaster(
                new BandedSampleModel(DataBuffer.TYPE_FLOAT, width, height, in.getNumBands()), null);
        for (int j = 0; j < height; j++) {
            // the source's pixel coordinates of the target cell's centre
            double y = to.getMaxY() - (j + 0.5) * to.getHeight() / height;
            double v = (from.getMaxY() - y) / from.getHeight() * in.getHeight() - 0.5;
            for (int i = 0; i < width; i++) {
                double x = to.getMinX() + (i + 0.5) * to.getWidth() / width;
                double u = (x - from.getMinX()) / from.getWidth() * in.getWidth() - 0.5;
                for (int b = 0; b < in.getNumBands(); b++) {
                    out.setSample(i, j, b, (float) bilinear(in, u, v, b));
                }
            }
        }
        return new GridCoverage2D(out, target, source.getGeoKeys());
    }

    /** The sample at pixel coordinates (u, v), weighted from its four neighbours, clamped at the edges. */
    private static double bilinear(Raster in, double u, double v, int band) {
        u = Math.max(0, Math.min(u, in.getWidth() - 1));
        v = Math.max(0, Math.min(v, in.getHeight() - 1));
        int i0 = (int) u;
        int j0 = (int) v;
        int i1 = Math.min(i0 + 1, in.getWidth() - 1);
        int j1 = Math.min(j0 + 1, in.getHeight() - 1);
        double fu = u - i0;
        double fv = v - j0;
        double top = in.getSampleDouble(i0, j0, band) * (1 - fu) + in.getSampleDouble(i1, j0, band) * fu;
        double bottom = in.getSampleDouble(i0, j1, band) * (1 - fu) + in.getSampleDouble(i1, j1, band) * fu;
        return top * (1 - fv) + bottom * fv;
    }

    private static ParameterValueGroup group(Map<String, Object> values) {
        return (ParameterValueGroup) Proxy.newProxyInstance(Resample.class.getClassLoader(),
                new Class<?>[] {ParameterValueGroup.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "parameter":
                            return parameter(values, (String) args[0]);
                        case "clone":
                            return group(new HashMap<>(values));
                        default:
                            // Only parameter and clone work on this group. Every other
                            // ParameterValueGroup method throws, unlike in GeoTools.
                            throw new UnsupportedOperationException(method.getName() + " not stood in");
                    }
                });
    }

    private static ParameterValue<?> parameter(Map<String, Object> values, String name) {
        if (!values.containsKey(name)) {
            throw new ParameterNotFoundException("No parameter " + name, name);
        }
        return (ParameterValue<?>) Proxy.newProxyInstance(Resample.class.getClassLoader(),
                new Class<?>[] {ParameterValue.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "setValue":
                            values.put(name, args[0]);
                            return null;
                        case "getValue":
                            return values.get(name);
                        default:
                            throw new UnsupportedOperationException(method.getName() + " not stood in");
                    }
                });
    }
}
