/*
 * Integration tests of ResamplerAlgorithm on a small float GeoTIFF that setUp writes once, with
 * run binding wcs_url and resolution as name=value strings. The tests check the stored result's
 * URL and its resampled pixels, the refusal of values that contain a space, and that a storage
 * folder which cannot be made fails the run. The last test swaps the system property
 * gcube.storage.dir and restores it in finally.
 */
package com.velrario.wps_hadoop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrario.wps_hadoop.examples.resampler.ResamplerAlgorithm;

import java.awt.image.BandedSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.net.URL;
import java.util.Map;

import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.gce.geotiff.GeoTiffReader;
import org.geotools.gce.geotiff.GeoTiffWriter;
import org.geotools.geometry.Envelope2D;
import org.junit.BeforeClass;
import org.junit.Test;
import org.n52.wps.io.data.IData;

import stubs.WpsHost;

/**
 * The resampler job of module 003, run on its packaged jar: the result goes to the storage service.
 */
public class ResamplerStorageIT {

    /**
     * The input shared by every test, which setUp writes before any test runs.
     */
    static final File TIF = new File(System.getProperty("catalina.base"), "in.tif");

    static Map<String, IData> run(ResamplerAlgorithm resampler, String wcsUrl, String resolution) {
        return resampler.run(WpsHost.bindInputs(resampler, "wcs_url=" + wcsUrl, "resolution=" + resolution));
    }

    /** 4 x 2 cells over x 0..40, y 0..20, cell (i, j) holding i + 10 j */
    @BeforeClass
    public static void setUp() throws Exception {
        WritableRaster raster = Raster.createWritableRaster(new BandedSampleModel(DataBuffer.TYPE_FLOAT, 4, 2, 1), null);
        // Samples fill row by row, so the first row holds 0..3 and the second 10..13, which is i +
        // 10 j.
        raster.setPixels(0, 0, 4, 2, new float[] {0, 1, 2, 3, 10, 11, 12, 13});
        TIF.getParentFile().mkdirs();
        // 4 x 2 cells over a 40 x 20 envelope make each cell 10 units square.
        new GeoTiffWriter(TIF).write(new GridCoverage2D(raster, new GridGeometry2D(new GridEnvelope2D(0, 0, 4, 2),
                new Envelope2D(0, 0, 40, 20)), new char[] {1, 1, 0, 1, 2048, 0, 1, 4326}), null);
    }

    @Test
    public void theResampledGeoTiffIsPutIntoTheStorage() throws Exception {
        ResamplerAlgorithm resampler = new ResamplerAlgorithm();
        // The spaces are only around the URL, and this run is expected to succeed, unlike a space
        // inside a value in anInputWithWhitespaceIsRefused.
        String url = (String) run(resampler, " " + TIF.toURI() + " ", "20").get("result").getPayload();

        // under the run's own name, so that runs do not overwrite each other
        assertEquals(new File(System.getProperty("gcube.storage.dir"), "/store/IMarine/local/outputs/"
                + resampler.SessionUID + "/result.tif").toURI().toString(), url);
        // The first cell samples source pixel (0.5, 0.5), which weights 0, 1, 10 and 11 equally
        // and gives 5.5. The second cell, at (2.5, 0.5), gives (2 + 3 + 12 + 13) / 4 = 7.5.
        Raster result = new GeoTiffReader(new URL(url)).read(null).getRaster();
        // 2 x 1 cells, centred on the source's pixels (0.5, 0.5) and (2.5, 0.5)
        assertArrayEquals(new float[] {5.5f, 7.5f}, result.getPixels(0, 0, 2, 1, (float[]) null), 1e-4f);
    }

    @Test
    public void anInputWithWhitespaceIsRefused() {
        // One case has the space in the URL and the other in the resolution, and the expected
        // message names the parameter that holds it.
        for (String[] input : new String[][] {{"file:/a b.tif", "1"}, {"file:/a.tif", "1 0"}}) {
            try {
                run(new ResamplerAlgorithm(), input[0], input[1]);
                fail("accepted " + String.join(",", input));
            } catch (RuntimeException e) {
                String name = input[0].contains(" ") ? "wcs_url" : "resolution";
                assertEquals("Error getting InputOutputPath Invalid input parameter '" + name + "'", e.getMessage());
            }
        }
    }

    @Test
    public void aResultThatCannotBeStoredIsAFailure() {
        // Kept so that finally can restore it and the later tests store into the usual folder.
        String storage = System.getProperty("gcube.storage.dir");
        // a file, so that no folder can be made in it
        System.setProperty("gcube.storage.dir", TIF.getPath());
        try {
            run(new ResamplerAlgorithm(), TIF.toURI().toString(), "20");
            fail("answered without storing the result");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Error storing the result "));
        } finally {
            System.setProperty("gcube.storage.dir", storage);
        }
    }
}
