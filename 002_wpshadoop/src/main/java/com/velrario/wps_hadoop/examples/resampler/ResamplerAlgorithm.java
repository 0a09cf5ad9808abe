/*
 * Runs a resampling request as a Hadoop MapReduce job. prepareToRun checks that both inputs are
 * present. getInputPaths writes one line ("url outputPath resolution") to a local file and copies
 * it to HDFS as the job input, and ResamplerMapper and ResamplerReducer process it. buildResults
 * returns an HTTP URL for result.tif and copies the HDFS output directory to local disk.
 * SessionUID ties the local input, HDFS input, HDFS output and the result URL together, and the
 * shared hdfs field is assigned through getHdfs before buildResults uses it.
 */
package com.velrario.wps_hadoop.examples.resampler;

import com.velrario.wps_hadoop.common.HadoopAbstractAlgorithm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Mapper;
import org.apache.hadoop.mapred.Reducer;
import org.apache.log4j.Logger;
import org.n52.wps.io.data.IData;
import org.n52.wps.io.data.binding.literal.LiteralStringBinding;

public class ResamplerAlgorithm extends 
	HadoopAbstractAlgorithm<LongWritable,Text> {

	private static Logger LOGGER = Logger.getLogger(ResamplerAlgorithm.class);
	
	/**
	 * Random per instance, so every path this algorithm builds is unique to one object;
	 * getOutputPath must return the same string when the input line is written and when results
	 * are fetched.
	 */
	public final UUID SessionUID = UUID.randomUUID();
	
	protected InetAddress addr;
	
	private List<String> errors = new ArrayList<String>();
	 
	public List<String> getErrors() {
		return errors;
	}

	/**
	 * Every input id, whatever its value, is bound as a literal string.
	 */
	public Class getInputDataType(String id) {
		return LiteralStringBinding.class;
	}

	public Class getOutputDataType(String id) {
		return LiteralStringBinding.class;
	}
	
	@Override
	public void prepareToRun(Map<String, List<IData>> inputData ) {
		// Read again in buildResults to log the elapsed time.
		startElapsedTime = System.currentTimeMillis();
		// Only the presence of the keys is checked; an empty list passes here and then fails at
		// get(0) in getInputPaths.
		if (inputData == null || !inputData.containsKey("wcs_url"))
			throw new RuntimeException("Error while allocating input parameters 'wcs_url'");
		
		if (inputData == null || !inputData.containsKey("resolution"))
			throw new RuntimeException("Error while allocating input parameters 'resolution'");

	
		
		
			LOGGER.info("Preparation to run done");
	}


	/* (non-Javadoc)
	 * @see com.velrario.wps_hadoop.common.HadoopAbstractAlgorithm#getMapper()
	 */
	@Override
	protected Class<? extends Mapper<?, ?, LongWritable, Text>> getMapper() {
		return ResamplerMapper.class;
	}
	
	/* (non-Javadoc)
	 * @see com.velrario.wps_hadoop.common.HadoopAbstractAlgorithm#getReducer()
	 */
	@Override
	protected Class<? extends Reducer<LongWritable, Text, ?, ?>> getReducer() {
		return ResamplerReducer.class;
	}
	
	/* (non-Javadoc)
	 * @see com.velrario.wps_hadoop.common.HadoopAbstractAlgorithm#getJobConf()
	 */
	@Override
	protected JobConf getJobConf() {
		// Building the JobConf from this class lets Hadoop locate the jar that contains it.
		return new JobConf(getClass());
	}
	
	@Override
	protected String getJobName() {
		return "resampler";
	}

	@Override
	protected Path[] getInputPaths(Map<String, List<IData>> inputData) {
		// Only the first value of each input is used; any further values are ignored.
		String wcs_url = ((LiteralStringBinding) (inputData.get("wcs_url").get(0))).getPayload();
		String resolution  = ((LiteralStringBinding) (inputData.get("resolution").get(0))).getPayload();
		
		
		
		try {
			// "%25" must be replaced before the bare "%". In the reverse order "a%25b" would
			// become "a&25b" instead of "a&b".
			wcs_url=wcs_url.replaceAll("%25", "&");
			wcs_url=wcs_url.replaceAll("%", "&");
			// replaceFirst changes only the first exact occurrence of that bbox text; a URL
			// without it yields an unchanged copy.
			String wcs1 = wcs_url.replaceFirst("bbox=-18,-9,18,9", "bbox=-18,0,18,0");
			String wcs2 = wcs_url.replaceFirst("bbox=-18,-9,18,9", "bbox=-0,9,18,0");
			String wcs3 = wcs_url.replaceFirst("bbox=-18,-9,18,9", "bbox=-18,0,0,-9");
			String wcs4 = wcs_url.replaceFirst("bbox=-18,-9,18,9", "bbox=0,9,0,-9");
			
			LOGGER.info("WCS url = " + wcs_url);
			LOGGER.info("WCS1 url = " +wcs1);
			LOGGER.info("WCS2 url = " +wcs2);
			LOGGER.info("WCS3 url = " +wcs3);
			LOGGER.info("WCS4 url = " +wcs4);
			LOGGER.info("Session UID = " + SessionUID);
			/**
			 * GENERO FILE IN LOCALE			
			 */
			
			String inputPath = wpsLocation + "/store/IMarine/local/inputs/" + SessionUID;
             
			LOGGER.debug("inputPath: " + inputPath);
			
			File inputDir = new File(inputPath);
			
			// mkdirs returns false when the directory already exists or cannot be created; only
			// the result is logged.
			LOGGER.info("inputDir mkdir " + inputDir.mkdirs());
			
			final File inputFile = new File(inputDir, "/inputFile" );
			
			
			
			try (BufferedWriter buff = new BufferedWriter(new FileWriter(inputFile))) {
						
				LOGGER.info("Path " + inputFile.getPath());
	
				// The mapper splits this line on single spaces into a triple, so the URL and the
				// output path must contain no spaces or the fields shift.
				buff.write(wcs_url + " " + getOutputPath() + " " + resolution);
			}
			/**
			 * COPIO IL FILE NEL CLUSTER 
			 */
			
			hdfs = getHdfs();
			hdfsPrefix=hdfs.getUri().toString();
			LOGGER.info("hdfsPrefix " + hdfsPrefix);
			
			String workDir="" + hdfs.getWorkingDirectory();
			LOGGER.info("hdfs working directory  "+workDir); 

			// The input goes under the HDFS working directory, while getOutputPath builds the
			// output under the home directory.
			final Path inputHdfsPath = new Path(workDir + "/store/IMarine/hdfs/inputs/" + SessionUID);
			

			LOGGER.info(" hdfs.copyFromLocalFile  local: " + inputFile.getPath() + "  hdfs location " + inputHdfsPath );
			
			// The local file is kept (delSrc false) and any existing HDFS file at the target is
			// overwritten.
			hdfs.copyFromLocalFile(false, true, new Path(inputFile.getPath()), inputHdfsPath);
			
			final Path[] inputPaths = { inputHdfsPath };
			
			
			return inputPaths;
		} 
		catch (Exception e) {
			e.printStackTrace();
			// Any failure during preparation, local or HDFS, is rethrown unchecked with its cause
			// attached.
			throw new RuntimeException("Error getting InputOutputPath " + e.getMessage() , e);
		}

	}


	private FileSystem getHdfs() throws IOException
	{
		// Defaults are set only when the key is absent, so values already in hadoopConfig take
		// precedence.
		if (hadoopConfig.get("fs.defaultFS") == null)
			hadoopConfig.set("fs.defaultFS", "hdfs://node1.cluster.example:8020/");

		if (hadoopConfig.get("fs.AbstractFileSystem.hdfs.impl") == null)
			hadoopConfig.set("fs.AbstractFileSystem.hdfs.impl", "org.apache.hadoop.fs.Hdfs");
		return FileSystem.get(hadoopConfig);
	}

	@Override
	protected String getOutputPath( ) 
	{
		String outputPath = null;
		try {
			hdfs =  getHdfs();
			
		
		
		} 
		catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Error getting the file system " + e.getMessage(), e);
		}
		if (hdfs == null)
			logger.info("hdfs is null");
		else
			logger.info("hdfs is "+ hdfs);
		// With a home directory of /user/x, the path becomes
		// /user/x/store/IMarine/hdfs/outputs/<SessionUID>.
		Path workDir = hdfs.getHomeDirectory();
		if(workDir == null)
		{
			logger.info("working dir is null ");
			workDir = hdfs.getHomeDirectory();
		}
		
		outputPath = workDir +  "/store/IMarine/hdfs/outputs/" + SessionUID ;
		
		logger.info("output path setted on hdfs is: " + outputPath);
		return outputPath;
	}

	@Override
	protected Map<String, IData> buildResults( ) 
	{
		String hostname = null;
		try {
			// The local host name is placed in the result URL on port 8888.
			addr = InetAddress.getLocalHost();
		    // Get hostname
		    hostname = addr.getHostName();
		    LOGGER.info("HostName founded: " + hostname);
		} 
		catch (Exception e) {
			throw new RuntimeException("Error retrieving host name " + e.getCause(), e);
		}
	
		
		String result = "http://" + hostname + ":8888" + "/wps/store/IMarine/hdfs/outputs/" + SessionUID + "/result.tif";
		HashMap<String, IData> resulthash = new HashMap<String, IData>();
		resulthash.put("result",new LiteralStringBinding(result));
		
		/**
		 * COPIO IL FILE DAL CLUSTER AL LOCALE
		 */
		try {
			LOGGER.info(" try to copy result from cluster to local ");
			// This log statement calls getOutputPath, which assigns hdfs before the copy below
			// reads that field.
			LOGGER.info("hdfs.copyToLocalFile arguments: "+new Path(getOutputPath()) 
					+ " " +  new Path(wpsLocation + "/store/IMarine/local/outputs/" + SessionUID));
			// Copies the whole HDFS output directory of this session to the local disk.
			hdfs.copyToLocalFile(	new Path(getOutputPath()), new Path(wpsLocation + "/store/IMarine/hdfs/outputs/" + SessionUID));
			
			
		} 
		catch (IOException e) {
			throw new RuntimeException("Error building results ", e);

		}
				
		endTime = System.currentTimeMillis();
		
		// Dividing by 1000.0 keeps fractional seconds, so 2500 ms logs as 2.5 secs.
		LOGGER.info("Elapsed Time " + (endTime - startElapsedTime) / 1000.0 + " secs");
		return resulthash;
	}

	@Override
	protected String getJarPath() {
		// The same fixed jar path is returned in every environment.
		return "/home/jdoe/workspace/WPS-hadoop-d4science/target/wps-hadoop-d4s-1.0.0-SNAPSHOT-jar-with-dependencies.jar";
	}



}
