// Stand-in for GeoTools' GeoTiffWriter: only the members that this project calls. It writes the
// coverage's raster with the JDK's TIFF plugin, and its georeferencing as the GeoTIFF tags
// ModelPixelScale, ModelTiepoint and GeoKeyDirectory.
package org.geotools.gce.geotiff;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;
import javax.imageio.stream.ImageOutputStream;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.geometry.Envelope2D;
import org.opengis.parameter.GeneralParameterValue;

public class GeoTiffWriter {

    private final Object destination;

    /** The destination is a File or an OutputStream, which is left open. */
    public GeoTiffWriter(Object destination) {
        this.destination = destination;
    }

    /**
     * The parameters are ignored, so write options such as tiling or compression have no effect in
     * this stub.
     */
    public void write(GridCoverage2D coverage, GeneralParameterValue[] parameters) throws IOException {
        WritableRaster raster = coverage.getRaster();
        ColorSpace colorSpace = ColorSpace.getInstance(raster.getNumBands() == 3 ? ColorSpace.CS_sRGB : ColorSpace.CS_GRAY);
        BufferedImage image = new BufferedImage(new ComponentColorModel(colorSpace, false, false, Transparency.OPAQUE,
                raster.getTransferType()), raster, false, null);
        ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
        TIFFDirectory directory = TIFFDirectory.createFromMetadata(
                writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writer.getDefaultWriteParam()));
        Envelope2D envelope = coverage.getGridGeometry().getEnvelope2D();
        directory.addTIFFField(doubles(GeoTiffReader.MODEL_PIXEL_SCALE, "ModelPixelScale",
                envelope.getWidth() / raster.getWidth(), envelope.getHeight() / raster.getHeight(), 0));
        directory.addTIFFField(doubles(GeoTiffReader.MODEL_TIEPOINT, "ModelTiepoint",
                0, 0, 0, envelope.getMinX(), envelope.getMaxY(), 0));
        // The geo keys are copied as the coverage carries them, rather than built from a
        // coordinate reference system as GeoTools' writer does.
        char[] geoKeys = coverage.getGeoKeys();
        directory.addTIFFField(new TIFFField(new TIFFTag("GeoKeyDirectory", GeoTiffReader.GEO_KEY_DIRECTORY,
                1 << TIFFTag.TIFF_SHORT), TIFFTag.TIFF_SHORT, geoKeys.length, geoKeys));

        OutputStream out = destination instanceof File ? new FileOutputStream((File) destination) : (OutputStream) destination;
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, directory.getAsMetadata()), null);
        } finally {
            writer.dispose();
            if (destination instanceof File) {
                out.close();
            }
        }
    }

    private static TIFFField doubles(int number, String name, double... values) {
        return new TIFFField(new TIFFTag(name, number, 1 << TIFFTag.TIFF_DOUBLE), TIFFTag.TIFF_DOUBLE, values.length, values);
    }
}
