package com.velrario.wps_hadoop.streaming;

import org.apache.hadoop.conf.Configuration;
import org.n52.wps.commons.WPSConfig;

/**
 * This class holds in itself all the specific configuration for our wps-hadoop application
 */
public class WpsHadoopConfiguration extends Configuration {

    /**
     * Constants wich define all the parameters used
     */
    private static final String DEFAULT_BASE_URL = "hadoop-master.example";
    private static final String DEFAULT_HDFS_PORT = "8020";
    private static final String DEFAULT_MAPRED_PORT = "8021";
    private static final String HDFS_PREFIX = "hdfs://";
    private static final String DEFAULT_ALGORITHM_REPO_PATH = "/algorithmRepository/";
    private static final String DEFAULT_TMP_FOLDER_PATH = "/store/tmp/";
    private static final String DEFAULT_RUNNER_FILE_SH = "run";
    private static final String DEFAULT_INPUT_DATA_FILE_NAME = "inputData.txt";
    
    /**
     * Loading this class reads the WPS server settings once, so host and port defaults are fixed
     * for every instance created later.
     */
    private static final String DEFAULT_HOST_NAME = WPSConfig.getInstance().getWPSConfig().getServer().getHostname();
    private static final String DEFAULT_PORT = WPSConfig.getInstance().getWPSConfig().getServer().getHostport();
    private static final String DEFAULT_WEB_APPLICATION_NAME = "wps";
    
    /**
     * If catalina.base is unset, Java string concatenation makes this "null/webapps/wps".
     */
    private static final String DEFAULT_WPS_LOCATION = System.getProperty("catalina.base") + "/webapps/wps";

    /**
     * urls and paths definitions
     */
    private String hdfsUrl = HDFS_PREFIX + DEFAULT_BASE_URL + ":" + DEFAULT_HDFS_PORT;
    /**
     * Plain host:port with no scheme, unlike hdfsUrl.
     */
    private String mapredUrl = DEFAULT_BASE_URL + ":" + DEFAULT_MAPRED_PORT;
    private String algorithmRepositoryPath = HDFS_PREFIX + DEFAULT_ALGORITHM_REPO_PATH;
    private PathResolver pathResolver;
    private String runnerFileSh = DEFAULT_RUNNER_FILE_SH;
    private String tmpFolderPath = DEFAULT_TMP_FOLDER_PATH;
    private String inputDataFileName = DEFAULT_INPUT_DATA_FILE_NAME;
    private String webApplicationName = DEFAULT_WEB_APPLICATION_NAME;
    private String wpsLocation=DEFAULT_WPS_LOCATION;
    private String hostName=DEFAULT_HOST_NAME;
    private String port=DEFAULT_PORT;
    
    
    /**
     * It adds the needed configuration to be connected to a hadoop file system and job tracker
     * Then, it initializes your path resolver with the hdfs need path file
     */
    public WpsHadoopConfiguration() {

        // true makes Hadoop load its default resources, such as core-default.xml and
        // core-site.xml.
        super(true);
        // This system property is process-wide, so every later DocumentBuilderFactory lookup in
        // this JVM gets this implementation.
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory", "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        
        
        // Copies the field defaults into the Hadoop keys. The URL setters below call these again
        // so that getters and Configuration stay in step.
        updateHdfsUrl();
        updateMapredUrl();
        
        pathResolver = new PathResolver() {

            @Override
            public String getStreamingMapperPath(final String algorithmName) {
                // For "foo" this gives "foo.jar/application/foo/".
                return algorithmName + ".jar/application/" + algorithmName + "/";
            }

            @Override
            public String getInputPath(final String jobId) {
            	return "/store/"+jobId+"/input/";
            }
            
            @Override
            public String getOutputPath(final String jobId) {
            	return "/store/"+jobId+"/output/";
            }


            @Override
            public String getOutputFilesPathStreaming(final String jobId) {
            	return HDFS_PREFIX+getOutputPath(jobId)+"files/${mapred_task_id}/";
            }
            
            @Override
            public String getOutputFilesPath(final String jobId) {
            	return getOutputPath(jobId)+"files/";
            }
            
            @Override
            public String getAppPath(final String algorithmName) {
                // Built from getStreamingMapperPath, so a resolver that overrides that method also
                // changes this path.
                return "${job_local_dir}/../${mapred_task_id}/work/" + getStreamingMapperPath(algorithmName);
            }
        };
    }

    /**
     * It sets the default configuration for the hdfs
     */
    private void updateHdfsUrl() {
        set("fs.default.name", hdfsUrl);
    }

    private void updateMapredUrl() {
        set("mapred.job.tracker", mapredUrl);
    }

    // getters & setters
    
    public String getHdfsUrl() {
		return this.hdfsUrl;
	}

	public String getMapredUrl() {
		return this.mapredUrl;
	}
    /**
     * If your url has as prefix "hdfs://" it sets the url with that value, if not, it adds that prefix at the beginning of you url
     * 
     * @param hdfsUrl : the specific url of your hdfs file system, with or without the prefix "hdfs://", including the port value
     */
    public void setHdfsUrl(final String hdfsUrl) {
        String prefix = hdfsUrl.startsWith(HDFS_PREFIX) ? "" : HDFS_PREFIX;
        this.hdfsUrl = prefix + hdfsUrl;
        updateHdfsUrl();
    }

    /**
     * It creates your url by putting the prefix "hdfs://" if missing and concatenating your base url with your port
     * 
     * @param baseUrl : whitout any port
     * @param port: whitout any base url 
     */
    public void setHdfsUrl(final String baseUrl, final String port) {
        String prefix = baseUrl.startsWith(HDFS_PREFIX) ? "" : HDFS_PREFIX;
        this.hdfsUrl = prefix + baseUrl + ":" + port;
        updateHdfsUrl();
    }

    public void setMapredUrl(final String mapredUrl) {
        this.mapredUrl = mapredUrl;
        updateMapredUrl();
    }

    public void setMapredUrl(final String baseUrl, final String port) {
        // No scheme is added, matching the default form "host:port".
        this.mapredUrl = baseUrl + ":" + port;
        updateMapredUrl();
    }

    /**
     * @return the algorithm repository path
     */
    public String getAlgorithmRepositoryPath() {
        return algorithmRepositoryPath;
    }

    /**
     * It sets the new algorithm repository path
     * 
     * @param algorithmRepositoryPath : with or without prefix
     */
    public void setAlgorithmRepositoryPath(final String algorithmRepositoryPath) {
        // Only the field changes here, and no Hadoop key is updated.
        String prefix = algorithmRepositoryPath.startsWith(HDFS_PREFIX) ? "" : HDFS_PREFIX;
        this.algorithmRepositoryPath = prefix + algorithmRepositoryPath;
    }

    /**
     * @return the path resolver object which knows the path hdfs file system
     */
    public PathResolver getPathResolver() {
        return pathResolver;
    }

    /**
     * @param pathResolver
     */
    public void setPathResolver(final PathResolver pathResolver) {
        // Replaces the resolver built in the constructor as a whole.
        this.pathResolver = pathResolver;
    }

    /**
     * @return the path of your temporary folder
     */
    public String getTmpFolderPath() {
        return tmpFolderPath;
    }

    /**
     * @param new path of the temporary folder
     */
    public void setTmpFolderPath(final String tmpFolderPath) {
        this.tmpFolderPath = tmpFolderPath;
    }

    /**
     * @return the name of the runner file
     */
    public String getRunnerFileSh() {
        return runnerFileSh;
    }

    /**
     * @param new runner file name
     */
    public void setRunnerFileSh(final String runnerFileSh) {
        this.runnerFileSh = runnerFileSh;
    }

    /**
     * @return the wps server location (where is installed) 
     */
    public String getWpsLocation() {
        return wpsLocation;
    }

    /**
     * @param the wps server location
     */
    public void setWpsLocation(final String wpsLocation) {
        this.wpsLocation = wpsLocation;
    }

    /**
     * @return the input data file name
     */
    public String getInputDataFileName() {
        return inputDataFileName;
    }

    /**
     * @param the new file name with the input data
     */
    public void setInputDataFileName(final String inputDataFileName) {
        this.inputDataFileName = inputDataFileName;
    }

	/**
	 * @return the name of the web-app as set in tomcat
	 */
	public String getWebApplicationName() {
		return webApplicationName;
	}

	/**
	 * @param set the name of the web-app as set in tomcat
	 * @see getWebApplicationName
	 */
	public void setWebApplicationName(String webApplicationName) {
		this.webApplicationName = webApplicationName;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

    public String getUrlBase() {
        return "http://" + hostName + ((port==null || port.isEmpty())?"":":"+port) + "/" + webApplicationName;
    }
}
