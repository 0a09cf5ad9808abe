/*
 * Parses each input line into triples of WCS URL, output path and resolution, separated by spaces.
 * For each triple it calls GeoTiffResampler.resampleToTif and emits the returned path under the
 * line's offset key. After all triples it emits one fixed record under key 1. A line written by
 * ResamplerAlgorithm holds exactly one triple.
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

public class ResamplerMapper extends MapReduceBase implements
		Mapper<LongWritable, Text, LongWritable, Text> {
	
	private static Logger LOGGER = 
			Logger.getLogger(ResamplerMapper.class);
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.apache.hadoop.mapred.Mapper#map(java.lang.Object,
	 * java.lang.Object, org.apache.hadoop.mapred.OutputCollector,
	 * org.apache.hadoop.mapred.Reporter)
	 */
	@Override
	public void map(LongWritable key, Text value,
			OutputCollector<LongWritable, Text> output, Reporter reporter)
			throws IOException {
		LOGGER.info("Mapper method init");
		
		String line = value.toString();
		
		LOGGER.info("Line = " + line);
		
		// Splitting on a single space turns doubled spaces into empty tokens, and trailing empty
		// tokens are dropped.
		String[] values = line.split(" ");
		
		LOGGER.debug("MAPPER # values founded: " + values.length);
		 
			/*splitto la riga in 3 token, ogni riga contiene i dati atti alla generazione di una mappa: 
			 * token 1: wcs url
			 * token 2: output dir
			 * token 3: resolution per il remapping 
			 * */
		
		for(int i = 0; i < values.length; ){
			
			LOGGER.debug("MAPPER values founded: "+ values[i] + " index of array is: " + i );
			String wcs_url = values[i];
			LOGGER.info("wcs url = " + wcs_url);
			String outputPath = values[i + 1];
			LOGGER.info("Output dir "+ outputPath + " index of array is: " + (i + 1) );
			// A non-numeric resolution token throws NumberFormatException and ends the map call.
			Double resolution = new Double(values[i + 2]);
			LOGGER.info("resolution = "+resolution + " index of array is: " + (i + 2) );
			i=i+3;
			
			LOGGER.info("call to method resampleToFit ");
			String resTifPath = GeoTiffResampler.resampleToTif(wcs_url,
					resolution, outputPath).toString();
			LOGGER.info("end call to method resampleToFit with resutl: " + resTifPath);
			
			// All results from one line share that line's byte-offset key, so they reach the same
			// reduce call.
			output.collect(key, new Text(resTifPath));
		}
		
		
		
		// Emitted once per map call, however many triples the line held.
		output.collect(new LongWritable(1), new Text("pippo \u00e8 vivo"));
	}

}
