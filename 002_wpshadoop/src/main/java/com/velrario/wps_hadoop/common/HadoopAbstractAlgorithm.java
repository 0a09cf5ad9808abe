/*
 * Base class for WPS processes that run one MapReduce job through the old Hadoop mapred API. The
 * final run method fixes the order of steps. It calls prepareToRun, builds a JobConf from
 * hadoopConfig with the subclass's job name, jar, mapper and optional reducer, and then applies
 * every key from config/hadoop_settings.properties under wpsLocation. Next it sets the map output
 * types and the input and output paths. It then submits with JobClient.runJob, which blocks until
 * the job ends, and returns buildResults.
 */
package com.velrario.wps_hadoop.common;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.Reducer;
import org.apache.log4j.Logger;
import org.n52.wps.io.data.IData;
import org.n52.wps.server.AbstractAlgorithm;

public abstract class HadoopAbstractAlgorithm<OK, OV> extends AbstractAlgorithm {


    protected final Logger logger = Logger.getLogger(getClass());
    protected Configuration hadoopConfig = new Configuration();
    protected FileSystem hdfs = null;
    protected String hdfsPrefix;

    protected final String hdfsPostfix = "/user/wpsuser";

    /**
     * Read once per instance from the catalina.base system property; if the property is unset,
     * string concatenation makes the path begin with "null".
     */
    public final String wpsLocation =  System.getProperty("catalina.base") +  "/webapps/wps/";


 protected abstract Class< ? extends Mapper< ?, ?, OK, OV > > getMapper();
    
    /**
     * Returning null leaves the reducer class at the JobConf default, because run sets one only
     * when this is non-null.
     */
    protected Class< ? extends Reducer< LongWritable, OV, ?, ? > > getReducer() {
	return null;
    }
    
    protected abstract JobConf getJobConf();

    protected abstract String getJobName();
    
    protected abstract Path[] getInputPaths(Map<String, List<IData>> inputData);
    
    protected abstract String getOutputPath();

    
    /**
     * run sets startExecutionTime and endTime in epoch milliseconds around runJob; endTime stays
     * unset if the job throws.
     */
    protected double startElapsedTime, startExecutionTime, endTime;
    

    @Override
    public final Map<String, IData> run(Map<String, List<IData>> inputData) {

	prepareToRun(inputData);
	
	logger.info("Getting JobConf");
	JobConf conf = new JobConf(hadoopConfig);
	
	logger.info("Setting JobName = " + getJobName());
	conf.setJobName(getJobName());
	
	String path = getJarPath();
        logger.info("getting jar: " + path);
        // Hadoop ships this jar to the tasks, so it must contain the mapper and reducer classes.
        conf.setJar(path);
	
        logger.info("getting Mapper Class = " + getMapper());
        conf.setMapperClass(getMapper());
        
	if (getReducer() != null) {
	    logger.info("getting Reducer Class = " + getReducer());
	    conf.setReducerClass(getReducer());
	}
	
	Properties hadoopProp= new Properties();
	try {
	    // A missing or unreadable file is only printed, and the job then runs with no extra
	    // settings.
	    try (FileInputStream in = new FileInputStream( wpsLocation + "config/hadoop_settings.properties")) {
		hadoopProp.load (in);
	    }
	} catch (FileNotFoundException e1) {
	    e1.printStackTrace();
	} catch (IOException e1) {
	    e1.printStackTrace();
	}
	
	Set s= hadoopProp.keySet();
        if(s==null) logger.error("set of property is empty ");
        else 
        {
            if(!s.isEmpty())  logger.info("the set of properties is full");
            else logger.info("the set of properties is empty!!!");
        }
        
        for (Object p: s)
        {
            logger.info("check property ");
            String name=p.toString();
            logger.info("property name: "+name	);
            String value =hadoopProp.getProperty(name);
            logger.info("set property: " + name + " "+ value);
            // Applied after the job name, jar, mapper and reducer are set, so a file key naming
            // the same setting replaces them.
            conf.set(name,value);
        }


	logger.info("check Mapper: " + conf.getMapperClass());
	logger.info("check Reducer: " + conf.getReducerClass());
	
	
	// we want also the key to be outputed
	conf.setMapOutputKeyClass(LongWritable.class);
	conf.setMapOutputValueClass(Text.class);
 	
	
	// Clears the loaded resource properties so they are re-read on next access; values set through
	// set calls above are kept.
	conf.reloadConfiguration();


	logger.info("Setting Input Paths:  " + getInputPaths(inputData)[0]);
	// Only the first array element becomes the job input, and an empty array throws
	// ArrayIndexOutOfBoundsException.
	FileInputFormat.setInputPaths(conf, getInputPaths(inputData)[0]);
	
	logger.info("getting OutputPath " + getOutputPath());
	FileOutputFormat.setOutputPath(conf, new Path(getOutputPath()));
	
	try {
	    logger.info("Running Job...");
	    startExecutionTime = System.currentTimeMillis();
	    // runJob blocks until completion and throws IOException when the job fails; the catch
	    // below rethrows it as a RuntimeException.
	    JobClient.runJob(conf);
	    
	    endTime = System.currentTimeMillis();
	
	    // The millisecond difference is a double, so 12345 ms logs as 12.345 secs.
	    logger.info("Execution Time : " + (endTime - startExecutionTime) / 1000
		    + " secs");
	} catch (IOException e) {
	    throw new RuntimeException(
		    "Error accessing to Input/Output Path", e);
	}

	logger.info("Building results");
	return buildResults();
    }

    protected abstract String getJarPath() ;
    
    
    protected void prepareToRun(Map<String, List<IData>> inputData) {
	// subclasses should overwrite if necessary
    }
    
    protected abstract Map<String, IData> buildResults();

}
