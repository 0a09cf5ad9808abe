/*
 * Fetches a raster coverage through a WCS request, resamples it to a requested ground resolution
 * with GeoTools, and writes it as GeoTIFF, either to a local file in main or to HDFS in
 * resampleToTif. Both paths go through resample. resample clones the Resample parameter template
 * that the static block builds once, so each call fills its own parameter set. resampleToTif
 * returns null for a malformed URL, while failures in resample or the HDFS write surface as
 * RuntimeExceptions.
 */
package com.velrario.wps_hadoop.common;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.geotools.coverage.grid.GridCoverage2D;
import org.geotools.coverage.grid.GridEnvelope2D;
import org.geotools.coverage.grid.GridGeometry2D;
import org.geotools.coverage.processing.CoverageProcessor;
import org.geotools.coverage.processing.operation.Resample;
import org.geotools.factory.Hints;
import org.geotools.gce.geotiff.GeoTiffWriter;
import org.opengis.geometry.Envelope;
import org.opengis.parameter.ParameterValueGroup;

public class GeoTiffResampler {


    /**
     * Built once in the static block and only ever cloned, so calls never write into the shared
     * template.
     */
    private static final ParameterValueGroup resampleParams;

    /**
     * Lets coordinate transforms proceed when an exact datum shift is unavailable; it is merged
     * into hints, which every resample operation receives.
     */
    public static final Hints LENIENT_HINT = new Hints(Hints.LENIENT_DATUM_SHIFT, Boolean.TRUE);
    private static final Hints hints = new Hints();
    
    static {
        // add lenient_hint
        hints.add(LENIENT_HINT);
        CoverageProcessor processor = new CoverageProcessor();
        resampleParams = processor.getOperation("Resample").getParameters();
    }
    
    /**
     * A single Resample operation shared by all calls; each call passes its own cloned parameter
     * group.
     */
    private final static Resample resampleFactory = new Resample();
    private static Logger LOGGER = Logger.getLogger(GeoTiffResampler.class);
    
    public static void main(String[] args) {
	String endpoint = "http://thredds.example:8080/thredds/wcs/maps/SST_MED_SST_L4_NRT_OBSERVATIONS_010_004_c_2011-11-03_2011-11-04.nc";
	String requestParameters = "service=WCS&version=1.0.0&request=GetCoverage&COVERAGE=analysed_sst&bbox=-18,20,36,45&width=100&height=100&format=geotiff";
	Double resolution = 0.0166692386831276;
	
	try {
	    URL url = new URL(endpoint + "?" + requestParameters);
	    GridCoverage2D coverage = resample(url, resolution);
	    File tifFile = new File("test3.tif");
	    try {
		GeoTiffWriter writer = new GeoTiffWriter(tifFile);
		writer.write(coverage, null);
	    } catch (IOException e) {
		e.printStackTrace();
	    }


	} catch (MalformedURLException e) {
	    e.printStackTrace();
	}  catch (Exception e) {
	    e.printStackTrace();
	}
    }
    
    
    
    
    public static Path resampleToTif(String url, Double resolution, String outputPath) {
	// Set before any coverage is read so that JAI does not try to use its native mediaLib
	// acceleration.
	System.setProperty("com.sun.media.jai.disableMediaLib", "true");
	GridCoverage2D coverage;
	try {
	     LOGGER.info("URL resampling = "+ url);
	    coverage = resample(new URL(url), resolution);
	} catch (MalformedURLException e1) {
	    e1.printStackTrace();
	    // Only a malformed URL yields null here; failures inside resample throw instead.
	    return null;
	}
	
   	 // write result with HDFS configuration
   	 try {
   	     Configuration config = new Configuration();
   	     // Points the configuration at a fixed HDFS namenode, so FileSystem.get returns the HDFS
   	     // client rather than the local file system.
   	     config.set("fs.defaultFS", "hdfs://namenode.example:8020/");
   	     config.set("fs.AbstractFileSystem.hdfs.impl", "org.apache.hadoop.fs.Hdfs");
   	     FileSystem hdfs = FileSystem.get(config);  
   	     LOGGER.info("write result file directly to hdfs in location: " + outputPath + "/result.tif");
   	     // The output is always named result.tif under outputPath; create replaces an existing
   	     // file by default.
   	     Path path = new Path( outputPath + "/result.tif");
   	     LOGGER.info("create hdfs path " + path);
   	     // try-with-resources closes the stream after the write, so the file is complete before
   	     // its path is returned.
   	     try (FSDataOutputStream outputStream =hdfs.create(path)) {
   	         GeoTiffWriter writer = new GeoTiffWriter(outputStream);
   	         writer.write(coverage, null); 
   	     }
   	     return path;
   	 } catch (IOException e) {
        	 e.printStackTrace();
        	 throw new RuntimeException("Error writing " + outputPath + "/result.tif", e);
        }
    }


/**
 * Fetches a coverage through WCS and resamples it bilinearly over the same world envelope, with
 * the grid size derived from resolution. On any exception it throws a RuntimeException naming the URL.
 */
public static GridCoverage2D resample(URL url, Double resolution) {
    try {
	// fetch coverage through WCS
	GridCoverage2D coverage = WCSClient.GetCoverage(url);
       
        // default resampling
	String  interpolationType = "Bilinear";
	  
	ParameterValueGroup param;
	{
	    // Cloning gives this call private Source and GridGeometry values, so successive or
	    // concurrent calls don't overwrite each other's settings.
	    param = resampleParams.clone();
	    param.parameter("Source").setValue(coverage);
    
	    GridGeometry2D curGridGeom = coverage.getGridGeometry();
	    System.out.println("Geom " + curGridGeom.getEnvelope2D().getMinX());
	    System.out.println("Geom " + curGridGeom.getEnvelope2D().getMaxX());

	    Double maxX = curGridGeom.getEnvelope2D().getMaxX();
                Double minX = curGridGeom.getEnvelope2D().getMinX();

                Double minY = curGridGeom.getEnvelope2D().getMinY();
                Double maxY = curGridGeom.getEnvelope2D().getMaxY();
                
    
	    Envelope curWorldEnv = curGridGeom.getEnvelope2D();
	    GridEnvelope2D curGridEnv = curGridGeom.getGridRange2D();
	    // Cell counts are the envelope span divided by resolution, truncated toward zero: a span
	    // of 54 at resolution 0.5 gives 108, 25 at 0.3 gives 83, and a resolution larger than the
	    // span gives 0.
	    int newWidth  = new Double((maxX - minX)/resolution.doubleValue()).intValue();
	    int newHeight = new Double((maxY - minY)/resolution.doubleValue()).intValue();
	    	System.out.println("newWidth " +newWidth);
	    // The grid origin is kept from the source coverage; only width and height change.
	    GridEnvelope2D newGridEnv = new GridEnvelope2D(curGridEnv.x,
		    curGridEnv.y, newWidth, newHeight);
	    // Pairing the new cell counts with the unchanged world envelope makes each cell cover
	    // roughly resolution units.
	    GridGeometry2D newGridGeom = new GridGeometry2D(newGridEnv, curWorldEnv);
	    param.parameter("GridGeometry").setValue(newGridGeom);
	    param.parameter("InterpolationType").setValue(interpolationType);
	}
        
	return (GridCoverage2D) resampleFactory.doOperation(param, hints);

    } catch (IllegalArgumentException e) {
	e.printStackTrace();
    } catch (IOException e) {
	e.printStackTrace();
    } catch (Exception e) {
	e.printStackTrace();
    }

    // Reached only after one of the catches above; the cause is printed but not attached to this
    // exception.
    throw new RuntimeException("Error resampling " + url);
}



}
