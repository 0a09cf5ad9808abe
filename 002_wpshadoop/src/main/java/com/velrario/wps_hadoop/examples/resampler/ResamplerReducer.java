/*
 * Turns every value received for a key into an output record: the value becomes the key and "DONE"
 * the value. Keys are only logged, not written out.
 */
package com.velrario.wps_hadoop.examples.resampler;

import java.io.IOException;
import java.util.Iterator;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.MapReduceBase;
import org.apache.hadoop.mapred.OutputCollector;
import org.apache.hadoop.mapred.Reducer;
import org.apache.hadoop.mapred.Reporter;
import org.apache.log4j.Logger;

public class ResamplerReducer 
	extends MapReduceBase 
	implements Reducer<LongWritable, Text, Text, Text> {
	
	/**
	 * The logger is named after ResamplerMapper, so reducer messages appear under the mapper's log
	 * category.
	 */
	private static Logger LOGGER = 
			Logger.getLogger(ResamplerMapper.class);

	/* (non-Javadoc)
	 * @see org.apache.hadoop.mapred.Reducer#reduce(java.lang.Object, java.util.Iterator, org.apache.hadoop.mapred.OutputCollector, org.apache.hadoop.mapred.Reporter)
	 */
	@Override
	public void reduce(LongWritable key, Iterator<Text> values, 
			OutputCollector<Text, Text> output, Reporter reporter)
			throws IOException {
		
		LOGGER.info("REDUCE key class " + key.getClass());
		LOGGER.info("KEY FOUNDED: " + key);
		
		LOGGER.info("REDUCE output class " + output.getClass());
		LOGGER.info("REDUCE reporter class " + reporter.getClass());		
		
		
		LOGGER.info("REDUCE values class " + values.getClass());	
		// Duplicate values are not merged; each one yields its own record, in the iterator's
		// order.
		while (values.hasNext()) {
			Text value = values.next();
			LOGGER.info("REDUCE values founded: " + value);	
			output.collect( value, new Text("DONE"));
		}
		
	}

}
