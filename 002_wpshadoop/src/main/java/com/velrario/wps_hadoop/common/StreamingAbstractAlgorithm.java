/*
 * Base class for WPS processes that run a Hadoop Streaming job in-process. The final run calls
 * prepareToRun, then passes hadoopConfig and the subclass's arguments to HadoopStreaming.doRun,
 * then calls buildResults with the same input map. Any exception, including the one raised for an
 * error code, is printed and rethrown as a RuntimeException carrying only its message.
 */
package com.velrario.wps_hadoop.common;

import com.velrario.wps_hadoop.streaming.HadoopStreaming;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.log4j.Logger;
import org.n52.wps.io.data.IData;
import org.n52.wps.server.AbstractAlgorithm;

public abstract class StreamingAbstractAlgorithm<OK, OV> extends AbstractAlgorithm {


    protected final Logger logger = Logger.getLogger(getClass());
    protected Configuration hadoopConfig = new Configuration();
    protected FileSystem hdfs = null;
    protected String hdfsPrefix;




    protected abstract String[] getArguments(Map<String, List<IData>> inputData);
    
    
    @Override
    public final Map<String, IData> run(Map<String, List<IData>> inputData) {

	prepareToRun(inputData);
	
	logger.info("Calling Streaming utility...");
	
	
	int code;
	try {
	    // Only codes above zero count as failure, and getErrorCodes turns such a code into the
	    // message; zero or a negative code continues to buildResults.
	    if ((code = HadoopStreaming.doRun(hadoopConfig, getArguments(inputData))) > 0) {
		throw new RuntimeException(HadoopStreaming.getErrorCodes(code));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    throw new RuntimeException(e.getMessage());
	}
	
	
	logger.info("Building results");
	return buildResults(inputData);
    }
    
    protected void prepareToRun(Map<String, List<IData>> inputData) {
	// subclasses should overwrite if necessary
    }
    
    /**
     * This method builds the results. Classes extending this one should
     * implement their strategy to check possible errors
     * 
     * @param inputData
     *            inputData
     * @return the result(s) of processing
     */
    protected abstract Map<String, IData> buildResults(Map<String, List<IData>> inputData);

}
