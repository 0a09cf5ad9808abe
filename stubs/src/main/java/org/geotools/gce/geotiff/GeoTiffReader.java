// Stand-in for GeoTools' GeoTiffReader: only the members that this project calls. It reads the image
// with the JDK's TIFF plugin and the georeferencing from the GeoTIFF tags ModelPixelScale,
// ModelTiepoint and GeoKeyDirectory.
package org.geotools.gce.geotiff;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.stream.ImageInputStream;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.geometry.Envelope2D;
import org.opengis.parameter.GeneralParameterValue;

public class GeoTiffReader {

    static final int MODEL_PIXEL_SCALE = 33550;
    static final int MODEL_TIEPOINT = 33922;
    static final int GEO_KEY_DIRECTORY = 34735;

    private final Object input;

    /** The input is a URL, a File or an InputStream. */
    public GeoTiffReader(Object input) {
        // Nothing is checked here, so a missing or non-GeoTIFF input fails only at read, whereas
        // GeoTools' reader checks its input when it is constructed.
        this.input = input;
    }

    /**
     * The parameters are ignored and the whole image is always read, whereas GeoTools' reader can
     * read a region or a lower resolution.
     */
    public GridCoverage2D read(GeneralParameterValue[] parameters) throws IOException {
        try (InputStream stream = input instanceof URL ? ((URL) input).openStream() : null;
                ImageInputStream in = ImageIO.createImageInputStream(stream != null ? stream : input)) {
            Iterator<ImageReader> readers = in == null ? Collections.emptyIterator() : ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("Not a TIFF image: " + input);
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            TIFFDirectory directory = TIFFDirectory.createFromMetadata(reader.getImageMetadata(0));
            TIFFField scale = directory.getTIFFField(MODEL_PIXEL_SCALE);
            TIFFField tiepoint = directory.getTIFFField(MODEL_TIEPOINT);
            TIFFField geoKeys = directory.getTIFFField(GEO_KEY_DIRECTORY);
            if (scale == null || tiepoint == null || geoKeys == null) {
                throw new IOException("Not a GeoTIFF: " + input);
            }
            int width = reader.getWidth(0);
            int height = reader.getHeight(0);
            double scaleX = scale.getAsDouble(0);
            double scaleY = scale.getAsDouble(1);
            // the tiepoint ties raster point (i, j) to world point (x, y)
            double minX = tiepoint.getAsDouble(3) - tiepoint.getAsDouble(0) * scaleX;
            double maxY = tiepoint.getAsDouble(4) + tiepoint.getAsDouble(1) * scaleY;
            GridGeometry2D geometry = new GridGeometry2D(new GridEnvelope2D(0, 0, width, height),
                    new Envelope2D(minX, maxY - height * scaleY, width * scaleX, height * scaleY));
            GridCoverage2D coverage = new GridCoverage2D(reader.read(0).getRaster(), geometry, geoKeys.getAsChars());
            reader.dispose();
            return coverage;
        }
    }
}
