/*
 * Writes a small float GeoTIFF once, then checks ResamplerAlgorithm end to end and
 * GeoTiffResampler directly. The output grid has the source extent divided by the resolution,
 * truncated, cells, and its samples are interpolated bilinearly from the source cells. setUp also
 * writes the WPS Hadoop settings, so that the job's jar comes from this module's classes. The
 * remaining tests check that a coverage that cannot be fetched leaves no result, and that each
 * missing input is named.
 */
package com.velrario.wps_hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrario.wps_hadoop.common.GeoTiffResampler;
import com.velrario.wps_hadoop.examples.resampler.ResamplerAlgorithm;
import com.velrario.wps_hadoop.examples.resampler.ResamplerMapper;

import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.gce.geotiff.GeoTiffWriter;
import org.geotools.geometry.Envelope2D;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.WpsHost;

/**
 * The resampler job (002) and GeoTiffResampler, on a GeoTIFF of 8 x 4 cells over x -18..36,
 * y 20..45, whose cell (i, j) holds 10 i + j.
 */
public class ResamplerJobTest {

    /**
     * WPS ends in '/', so the paths appended to it have no leading slash.
     */
    static final String WPS = System.getProperty("catalina.base") + "/webapps/wps/";
    static final File TIF = new File(System.getProperty("catalina.base"), "in.tif");

    /** Writes the GeoTIFF, and points the template's job jar at this module's classes. */
    @BeforeClass
    public static void setUp() throws IOException {
        new File(WPS, "config").mkdirs();
        try (FileWriter settings = new FileWriter(WPS + "config/hadoop_settings.properties")) {
            // mapred.jar is set to the folder or jar that ResamplerMapper was loaded from.
            settings.write("mapred.jar=" + ResamplerMapper.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        }
        // One float band, 8 wide and 4 high. Cell (3, 2), for example, holds 32.
        WritableRaster raster = Raster.createWritableRaster(new BandedSampleModel(DataBuffer.TYPE_FLOAT, 8, 4, 1), null);
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 8; i++) {
                raster.setSample(i, j, 0, 10 * i + j);
            }
        }
        // Envelope2D takes x, y, width and height, so each of the 8 x 4 cells covers 6.75 by 6.25
        // units.
        new GeoTiffWriter(TIF).write(new GridCoverage2D(raster, new GridGeometry2D(new GridEnvelope2D(0, 0, 8, 4),
                new Envelope2D(-18, 20, 54, 25)), new char[] {1, 1, 0, 3, 1024, 0, 1, 2, 1025, 0, 1, 1, 2048, 0, 1, 4326}), null);
    }

    static float[] samples(GridCoverage2D coverage) {
        Raster raster = coverage.getRaster();
        // A null array makes getPixels allocate one. Samples come row by row, all of row 0 first.
        return raster.getPixels(0, 0, raster.getWidth(), raster.getHeight(), (float[]) null);
    }

    @Test
    public void theJobWritesTheResampledGeoTiffUnderTheWpsLocation() throws Exception {
        ResamplerAlgorithm resampler = new ResamplerAlgorithm();
        // wcs_url is a file URI of the GeoTIFF, read as a coverage, and resolution is in the
        // envelope's units.
        String url = (String) resampler.run(WpsHost.bindInputs(resampler, "wcs_url=" + TIF.toURI(), "resolution=13.5")).get("result").getPayload();

        assertTrue(url, url.endsWith("/wps/store/IMarine/hdfs/outputs/" + resampler.SessionUID + "/result.tif"));
        // the job's output is on the configured file system
        String line = new String(Files.readAllBytes(new File(WPS + "store/IMarine/local/inputs/" + resampler.SessionUID + "/inputFile").toPath()));
        // The job's input line has the output location as its second space-separated field, which
        // must lie on the default file system.
        assertTrue(line, line.split(" ")[1].startsWith(FileSystem.getDefaultUri(new Configuration()) + "/"));
        // The URL is mapped back to a local file by taking what follows "/wps/", five characters,
        // under the WPS folder.
        GridCoverage2D result = new GeoTiffReader(new File(WPS + url.substring(url.indexOf("/wps/") + 5))).read(null);
        // 54 / 13.5 = 4 columns, 25 / 13.5 = 1.85 gives 1 row, centred on the source's pixel row 1.5
        assertArrayEquals(new float[] {6.5f, 26.5f, 46.5f, 66.5f}, samples(result), 1e-4f);
        // The resampled grid keeps the source's left and top edges.
        assertEquals(-18, result.getGridGeometry().getEnvelope2D().getMinX(), 1e-9);
        assertEquals(45, result.getGridGeometry().getEnvelope2D().getMaxY(), 1e-9);
    }

    @Test
    public void resampleTruncatesTheSizeAndInterpolatesBilinearly() throws Exception {
        GridCoverage2D coverage = GeoTiffResampler.resample(TIF.toURI().toURL(), 10.0);
        // 5.4 columns and 2.5 rows
        assertEquals(5, coverage.getRaster().getWidth());
        // The second five values are each 2 above the first five, as the output rows fall on
        // source rows 0.5 and 2.5: 3.5 then 5.5.
        assertEquals(2, coverage.getRaster().getHeight());
        // source column 1.6 i - 0.5, row 2 j + 0.5, clamped to the last column
        assertArrayEquals(new float[] {3.5f, 19.5f, 35.5f, 51.5f, 67.5f, 5.5f, 21.5f, 37.5f, 53.5f, 69.5f},
                samples(coverage), 1e-4f);
    }

    @Test
    public void aCoverageThatCannotBeFetchedLeavesNoResult() throws Exception {
        // nanoTime keeps the output path unique, so the final check cannot see a file left by
        // another run.
        String output = "/resampler-test/" + System.nanoTime();
        try {
            // The URI with ".missing" appended names a file that does not exist. The failure must
            // give "Error resampling" with that URI and leave no result.tif.
            GeoTiffResampler.resampleToTif(TIF.toURI() + ".missing", 10.0, output);
            fail("resampled a missing coverage");
        } catch (RuntimeException e) {
            assertEquals("Error resampling " + TIF.toURI() + ".missing", e.getMessage());
        }
        assertFalse(FileSystem.get(new Configuration()).exists(new Path(output + "/result.tif")));
    }

    @Test
    public void aMissingInputIsRefused() {
        // Each case leaves out one of the two inputs, and the message must name the one that is
        // missing.
        for (String[] pairs : new String[][] {{"resolution=1"}, {"wcs_url=" + TIF.toURI()}}) {
            try {
                ResamplerAlgorithm resampler = new ResamplerAlgorithm();
                resampler.run(WpsHost.bindInputs(resampler, pairs));
                fail("accepted " + pairs[0]);
            } catch (RuntimeException e) {
                String missing = pairs[0].startsWith("wcs_url") ? "resolution" : "wcs_url";
                assertEquals("Error while allocating input parameters '" + missing + "'", e.getMessage());
            }
        }
    }
}
