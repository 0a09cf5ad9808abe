/*
 * Maps each input line to the paths of resampled GeoTIFFs. It splits the line into triples of WCS
 * URL, output directory and resolution, calls GeoTiffResampler for each triple, and emits the
 * returned path under the unchanged input key.
 */
package com.velrario.wps_hadoop.examples.resampler;

import com.velrario.wps_hadoop.common.GeoTiffResampler;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

/**
 * The mapper class
 */
public class ResamplerMapper extends MapReduceBase implements Mapper<LongWritable, Text, LongWritable, Text> {
	
	private static Logger LOGGER = Logger.getLogger(ResamplerMapper.class);

	@Override
	public void map(
			LongWritable key, 
			Text value, 
			OutputCollector<LongWritable, Text> output,
			Reporter reporter) throws IOException {
		//the input string
		String line = value.toString();
		LOGGER.info("Line = " + line);
		// Fields are taken three at a time; the line written by ResamplerAlgorithm holds exactly
		// one triple.
		String[] values = line.split(" ");
		for(int i =0; i<values.length; i+=3){
			//the wcs url
			String wcs_url = values[i];
			LOGGER.info("wcs url = " + wcs_url);
			//the ouput directory
			String outputPath = values[i+1];
			LOGGER.info("Output dir " + outputPath);
			//the resolution
			Double resolution = new Double(values[i+2]);
			LOGGER.info("resolution = " + resolution);
					
			//invoke the GeoTiff resampler
			String resTifPath = GeoTiffResampler.resampleToTif(wcs_url, resolution, outputPath).toString();
			//collect the results
			output.collect(key, new Text(resTifPath));
		}
	}

}
