/*
 * Builds and launches a Hadoop streaming job for an algorithm packaged as a jar. Callers set the
 * name, input resource and fixed parameters, then call run, runSync or runAsync. run puts the jar
 * in the algorithm repository when it is missing or an update is forced, and writes the input file
 * to HDFS. It then assembles -archives, -input, -output, -mapper and -cmdenv arguments and hands
 * them to HadoopStreaming.doRun. After the job, it can copy the outputs locally into a ResultsInfo
 * and delete the job's output directory. One HDFS FileSystem is fetched lazily and reused.
 */
package com.velrario.wps_hadoop.streaming;

import com.velrario.wps_hadoop.common.input.InputResource;
import com.velrario.wps_hadoop.common.input.ListInputResource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class StreamingPackagedAlgorithm {

    private static Logger LOGGER = Logger.getLogger(StreamingPackagedAlgorithm.class);

    private WpsHadoopConfiguration configuration;

    private String algorithmName;

    private File algorithmPackage;
    /**
     * Each fixed parameter becomes one -cmdenv argument, in insertion order. Repeated names are
     * not merged.
     */
    private List<Parameter> fixedParameters = new ArrayList<>();

    /**
     * When set, jobName replaces the random job id, so two runs with the same name use the same
     * input and output paths.
     */
    private String jobName;

    private boolean forceUpdateAlgorithmPackage = false;

    private InputResource inputResource;
    /**
     * This value is passed to the copy step as withInputData.
     */
    private boolean exportInputData = true;
    private boolean debugMode = false;

    private FileSystem fileSystem;

    private boolean copyFilesAfterExecution = true;


    public StreamingPackagedAlgorithm(WpsHadoopConfiguration configuration) {
        this.configuration = configuration;
    }

    public StreamingPackagedAlgorithm(WpsHadoopConfiguration configuration, String algorithmName) {
        this(configuration);

        this.algorithmName = algorithmName;
    }

    public void setAlgorithmName(String algorithmName) {
        this.algorithmName = algorithmName;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public void addFixedParameter(String name, String value) {
        fixedParameters.add(new Parameter(name, value));
    }

    public void addFixedParameter(String name, int value) {
        fixedParameters.add(new Parameter(name, value));
    }

    public void addFixedParameter(String name, float value) {
        fixedParameters.add(new Parameter(name, value));
    }

    public void addFixedParameter(String name, double value) {
        fixedParameters.add(new Parameter(name, value));
    }

    public void addFixedParameter(String name, boolean value) {
        fixedParameters.add(new Parameter(name, value));
    }

    public void addFixedParameter(Parameter p) {
        fixedParameters.add(p);
    }

    /**
     * Adds the parameters in argument order; an empty call adds nothing.
     */
    public void addFixedParameters(Parameter... parameters) {
        for (Parameter p : parameters) {
            addFixedParameter(p);
        }
    }

    public void setExportInputData(boolean exportInputData) {
        this.exportInputData = exportInputData;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setForceUpdateAlgorithmPackage(boolean forceUpdateAlgorithmPackage) {
        this.forceUpdateAlgorithmPackage = forceUpdateAlgorithmPackage;
    }

    public void setAlgorithmPackage(File algorithmPackage) {
        this.algorithmPackage = algorithmPackage;
    }

    public void setAlgorithmPackage(File algorithmPackage, boolean forceUpdate) {
        this.algorithmPackage = algorithmPackage;
        this.forceUpdateAlgorithmPackage = forceUpdate;
    }

    public void setInputResource(InputResource inputResource) {
        this.inputResource = inputResource;
    }

    public InputResource getInputResource() {
        return inputResource;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    public boolean isDebugMode() {
        return debugMode;
    }


    public void setCopyFilesAfterExecution(boolean copyFilesAfterExecution) {
        this.copyFilesAfterExecution = copyFilesAfterExecution;
    }

    /**
     * runSync and runAsync both execute run on the calling thread. They differ only in whether an
     * update handler is passed.
     */
    public ResultsInfo runSync() throws Exception {
        return run( null );
    }

    public ResultsInfo runAsync(UpdateHandler updateHandler) throws Exception {
        return run( updateHandler );
    }

    public ResultsInfo run(UpdateHandler updateHandler) throws Exception {

        List<Parameter> params = new ArrayList<>();

        PathResolver pathResolver = configuration.getPathResolver();

        // The id is computed once because getJobId returns a new UUID on every call when jobName
        // is null. Reusing it keeps the input, output and output-files paths on the same job.
        String jobId = getJobId();

        // The archive is resolved first, so a missing package with no local file fails before any
        // input is written.
        String archivePath = getArchivePath();
        params.add( new Parameter("-archives", archivePath) );


        String inputPath = pathResolver.getInputPath( jobId );
        // inputResource must be set before run; it is written to "<inputPath>/inputFile",
        // replacing any earlier file.
        createInputFile(inputPath);
        params.add( new Parameter("-input", inputPath));


        String outDir = pathResolver.getOutputPath( jobId );
        params.add( new Parameter("-output", outDir) );


        String mapperPath = pathResolver.getStreamingMapperPath( algorithmName );
        String runnerFileSh = configuration.getRunnerFileSh();
        // The parts are concatenated without a separator. For example, debug on with mapper path
        // "m/" and runner "run.sh" gives "bash -x m/run.sh".
        String mapperParam = ( isDebugMode() ? "bash -x " : "" ) + mapperPath + runnerFileSh;
        params.add( new Parameter("-mapper", mapperParam) );


        // Each fixed parameter's toString() text is used as the -cmdenv value.
        for (Parameter p : fixedParameters) {
            params.add( new Parameter("-cmdenv", p.toString()) );
        }

        Parameter appPathPar = new Parameter("-cmdenv", "applicationPath=" + pathResolver.getAppPath(algorithmName));
        params.add( appPathPar );

        Parameter outputFilesPath = new Parameter("-cmdenv", "outputFilesPath=" + pathResolver.getOutputFilesPathStreaming(jobId));
        params.add( outputFilesPath );


        // The argument list is flattened into name/value pairs in exactly this order.
        String[] arguments = convertMapToArgs(params);

        LOGGER.info("Params: \n" + params.toString());

        // The ResultsInfo is created before the job runs. If copying is disabled, it is returned
        // with no execution entries.
        ResultsInfo resultsInfo = new ResultsInfo(configuration, jobId, algorithmName);

        HadoopStreaming.doRun(configuration, arguments, updateHandler);

        // With copying disabled, the job's HDFS output directory is left in place.
        if (copyFilesAfterExecution) {
            resultsInfo = StreamingOutputUtils.copyAndGetResultFiles(resultsInfo, exportInputData, configuration);
            // only once copied: with the copy off, StreamingOutputUtils.copyFilesToLocalFolder reads the files here
            cleanResultsOutput(outDir);
        }

        return resultsInfo;
    }

    private void cleanResultsOutput(String outDir) throws IOException {
        // The delete is recursive, so the whole output directory tree of the job is removed.
        getHdfs().delete(new Path(outDir), true);
    }


    private void createInputFile(String inputPath) throws IOException {
        FileSystem fs = getHdfs();

        // The file is created with overwrite set to true, and try-with-resources closes the stream
        // even if writing fails.
        try (FSDataOutputStream stream = fs.create( new Path( inputPath+"/inputFile" ), true)) {
            inputResource.writeToStream( stream );

            stream.flush();
        }
    }

    /**
     * Each later call returns the same cached FileSystem instance.
     */
    private FileSystem getHdfs() throws IOException{
        if(fileSystem == null){
            fileSystem = FileSystem.get(configuration);
        }
        return fileSystem;
    }

    private String getJobId() {
        String jobId = jobName == null ? UUID.randomUUID().toString() : jobName;
        return jobId;
    }


    /**
     * Builds an array of size 2n holding name then value for each parameter. For example,
     * (-input,p) and (-output,o) give ["-input","p","-output","o"].
     */
    private String[] convertMapToArgs(List<Parameter> params){
        int n = params.size();
        String[] args=new String[2*n];
        int i = 0;

        for (Parameter p : params) {
            args[i++] = p.getName();
            args[i++] = p.getValue();
        }

        return args;
    }


    // uploads the local package when it is missing from the repository or an update is forced
    private String getArchivePath() throws IOException {
        // The repository path and the name are concatenated directly, so the repository path must
        // end with a separator.
        String archivePath = configuration.getAlgorithmRepositoryPath() + algorithmName + ".jar";

        Path path = new Path(archivePath);

        LOGGER.info("archivePath=" + archivePath);
        FileSystem fs = getHdfs();
        boolean existsAlgorithm = fs.exists( path );
        if ( ! existsAlgorithm ) {
            LOGGER.info("archivePath \"" + archivePath + "\" doesn't exists on the repository.");
        }
        // An upload is needed either because it is forced or because the jar is absent. Both cases
        // require a local package file.
        if ( forceUpdateAlgorithmPackage || ! existsAlgorithm ) {

            if (algorithmPackage == null) {
                throw new RuntimeException("Algorithm Package File not defined");
            }

            String localAlgAbsPath = algorithmPackage.getAbsolutePath();

            LOGGER.info("uploading archive \"" + localAlgAbsPath + "\" to " + archivePath);

            Path filePath = new Path(localAlgAbsPath);
            // The local file is kept (delSrc false), and an existing jar in the repository is
            // overwritten (overwrite true).
            fs.copyFromLocalFile(false, true, filePath, path );
            LOGGER.info("uploading archive \"" + localAlgAbsPath + "\" completed");
        }

        return archivePath;
    }

    public static void main(String[] args) {

        WpsHadoopConfiguration conf = new WpsHadoopConfiguration();
        StreamingPackagedAlgorithm streaming = new StreamingPackagedAlgorithm(conf);
        streaming.setAlgorithmName("helloWorld");

        streaming.setInputResource(new ListInputResource("test", "ciccio", "pippo"));

        streaming.addFixedParameter("a", Math.PI);

        streaming.addFixedParameters(new Parameter("b", "5"), new Parameter("c", "6"));

        try {
            streaming.runSync();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
