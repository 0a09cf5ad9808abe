/*
 * Runs a MapReduce raster resampling job for a WPS request and returns a URL to the resulting
 * GeoTIFF. prepareToRun records the start time and checks that both inputs are present.
 * getInputPaths checks the WCS URL and resolution and writes them, with the job's output path, as
 * one space-separated line in a per-session local file. It then copies that file to HDFS as the
 * job input and sets the shared hdfs and hdfsPrefix fields. After the job, buildResults copies the
 * HDFS output back locally, uploads result.tif to the storage service and reports the elapsed time
 * since prepareToRun.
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
import org.gcube.contentmanagement.blobstorage.service.IClient;
import org.gcube.contentmanagement.blobstorage.service.impl.ServiceEngine;
import org.n52.wps.io.data.IData;
import org.n52.wps.io.data.binding.literal.LiteralStringBinding;

public class ResamplerAlgorithm extends HadoopAbstractAlgorithm<LongWritable, Text> {
	
	private static Logger LOGGER = Logger.getLogger(ResamplerAlgorithm.class);
	
	//uuid to not overwrite the results
	public final UUID SessionUID = UUID.randomUUID();
	
	//path to WPS working directory
	public final String wpsLocation = System.getProperty("catalina.base") + "/webapps/wps";
	
	//host's address
	protected InetAddress addr;
	
	private List<String> errors = new ArrayList<String>();

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * Every input id, whatever its value, is bound as a literal string.
	 */
	@SuppressWarnings("rawtypes")
	public Class getInputDataType(String id) {
		return LiteralStringBinding.class;
	}

	@SuppressWarnings("rawtypes")
	public Class getOutputDataType(String id) {
		return LiteralStringBinding.class;
	}
    
	/**
	 * Start the elapsed time and check the inputs
	 * @param inputData
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void prepareToRun(Map<String,List<IData>> inputData) {
		
		/*
		 * Job start
		 */
		startElapsedTime = System.currentTimeMillis();
		
		// Only the presence of the keys is checked here; their contents are checked in
		// getInputPaths.
		if (inputData == null || !inputData.containsKey("wcs_url") ) {
			throw new RuntimeException("Error while allocating input parameters 'wcs_url'");
		}
		if (inputData == null || !inputData.containsKey("resolution") ) {
			throw new RuntimeException("Error while allocating input parameters 'resolution'");
		}


        LOGGER.info("Preparation to run done");
	}

	@Override
	protected Class<? extends Mapper<?, ?, LongWritable, Text>> getMapper() {
		return ResamplerMapper.class;
	}

	@Override @SuppressWarnings("rawtypes")
	protected Class<? extends Reducer<LongWritable, Text, ?, ?>> getReducer() {
		return ResamplerReducer.class;
	}

	@Override
	@SuppressWarnings("deprecation")
	protected JobConf getJobConf() {
		return new JobConf(this.getClass());
	}

	@Override
	protected String getJobName() {
		return "resampler";
	}

	@Override
	protected Path[] getInputPaths(Map<String, List<IData>> inputData) {
		
		
		// Only the first value supplied for each input is used.
		String wcs_url = ((LiteralStringBinding) inputData.get("wcs_url").get(0)).getPayload();
		String resolution= ((LiteralStringBinding) inputData.get("resolution").get(0)).getPayload();

		// Any failure below, including a non-numeric resolution, is rethrown as a RuntimeException
		// carrying the original message.
		try {
			/*
			 * Replace %25 and % with &
			 */
			wcs_url = wcs_url.replaceAll("%25", "&");
			// This must run after the %25 replacement: replacing % first would turn "a%25b" into
			// "a&25b" instead of "a&b".
			wcs_url = wcs_url.replaceAll("%", "&");
			wcs_url = wcs_url.trim();
			// Whitespace is rejected because the mapper splits the input line on single spaces, so
			// an embedded space would shift the three fields out of place.
			if (wcs_url.length() == 0 || containsWhitespace(wcs_url)) {
				throw new IllegalArgumentException("Invalid input parameter 'wcs_url'");
			}
			resolution = resolution.trim();
			if (containsWhitespace(resolution)) {
				throw new IllegalArgumentException("Invalid input parameter 'resolution'");
			}
			// The parsed value is discarded; an empty or non-numeric resolution throws
			// NumberFormatException here, so the job never starts.
			Double.parseDouble(resolution);
			LOGGER.info("WCS url = " + wcs_url);
			/*
			 * Creating temporary input file
			 */
			LOGGER.info("Session UID = "+ SessionUID);
			String inputPath = wpsLocation + "/store/IMarine/local/inputs/" + SessionUID ;
			
			File inputDir = new File(inputPath);
			LOGGER.info("inputDir mkdir " + inputDir.mkdirs());
			
			File inputFile = new File(inputDir, "/inputFile");
			BufferedWriter buff = new BufferedWriter(new FileWriter(inputFile));

			LOGGER.info("Path " + inputFile.getPath());
			// For example, a URL u, output path o and resolution 0.5 give the line "u o 0.5",
			// which the mapper reads back as one triple.
			buff.write(wcs_url + " " + getOutputPath() + " " + resolution);
			buff.close();

			// buildResults later reads the hdfs field assigned here.
			hdfs = FileSystem.get(hadoopConfig);
			hdfsPrefix = hdfs.getUri().toString();
			LOGGER.info("hdfsPrefix " + hdfsPrefix);
			Path inputHdfsPath = new Path(hdfsPrefix + wpsLocation + "/store/IMarine/hdfs/inputs/" + SessionUID);
			// The local source is kept and any existing file at the HDFS path is overwritten.
			hdfs.copyFromLocalFile(false, true, new Path(inputFile.getPath()), inputHdfsPath);
			Path[] inputPaths = {inputHdfsPath};
			
			return inputPaths;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Error getting InputOutputPath " + e.getMessage(), e);
		}
	}

	private static boolean containsWhitespace(String value) {
		for (int i = 0; i < value.length(); i++) {
			if (Character.isWhitespace(value.charAt(i))) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected String getOutputPath() {
		
		// The path has no hdfsPrefix; the mapper receives it through the input line and
		// buildResults copies back from it.
		return wpsLocation + "/store/IMarine/hdfs/outputs/" + SessionUID ;
	}

	@Override
	protected Map<String, IData> buildResults() {
		String hostname = null;
		try {
			addr = InetAddress.getLocalHost();

			// Get hostname
			hostname = addr.getHostName();
		} catch (Exception e) {
			throw new RuntimeException("Error retrieving host name " + e.getCause(), e);
		}
		HashMap<String, IData> resulthash = new HashMap<String, IData>();
		try {
			// The whole output directory is copied, and the upload below expects the resampler to
			// have written result.tif inside it.
			hdfs.copyToLocalFile(new Path(getOutputPath()), new Path(wpsLocation + "/store/IMarine/local/outputs/" + SessionUID));
			
			String remoteFile = "/store/IMarine/local/outputs/" + SessionUID + "/result.tif";
			String remoteFileInSM = remoteFile;

			/*
			 * Invoking SM
			 */
			
				String result = "";
				
				String[] server = new String[]{"203.0.113.1","203.0.113.2"};

				IClient client;
				
				try {

					LOGGER.info("StorageManager invokation");

					String clientID = "devsec" + "/" + "wps";

					client = new ServiceEngine(server, clientID, "devsec", "shared", "resampler");
					LOGGER.info("StorageManager client builded");

					/* localfile, remotepath*/
					String localFile = wpsLocation + "/store/IMarine/local/outputs/"+ SessionUID + "/result.tif";

					LOGGER.info("localFile: " + localFile + "  remoteFile: " + remoteFile);
					LOGGER.info("localFile: " + localFile + "  remoteFile in SM: " + remoteFileInSM);
					// The file is uploaded first, and only then is its URL requested under the
					// same remote path.
					client.put(true).LFile(localFile).RFile(remoteFileInSM);
					LOGGER.info("StorageManager file uploaded");
					/* the url of the remote file*/

					result = client.getUrl().RFile(remoteFileInSM);


				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException("Error storing the result " + e.getMessage(), e);
				}

			// The storage URL is the only output, returned under the key "result".
			resulthash.put("result", new LiteralStringBinding(result));
		} catch (IOException e) {
			throw new RuntimeException("Error building results ", e);
		}
		// Elapsed time is measured from startElapsedTime, which is set in prepareToRun.
		endTime = System.currentTimeMillis();
		LOGGER.info("Elapsed Time " + (endTime - startElapsedTime)/1000.0 + " secs");
		return resulthash;
	}

	@Override
	protected String getJarPath() {
		// The jar comes from a fresh JobConf built from this class, the same one getJobConf
		// returns.
		return getJobConf().getJar();
	}
}
