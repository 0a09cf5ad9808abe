/*
 * Copies a finished streaming job's result files from the Hadoop file system to a local folder
 * under the WPS location. Both public routes walk two directory levels below the job's
 * output-files path. The first level holds attempt folders and the second holds execution folders.
 * Execution folders are renumbered exec0, exec1 and so on in traversal order.
 * copyAndGetResultFiles records a public URL for each copied file in a ResultsInfo, while
 * copyFilesToLocalFolder returns relative paths. Files whose names end with the configured
 * input-data file name are skipped unless requested.
 */
package com.velrario.wps_hadoop.streaming;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class StreamingOutputUtils {

    private static Logger LOGGER = Logger.getLogger(StreamingOutputUtils.class);

    public static ResultsInfo copyAndGetResultFiles(ResultsInfo results, boolean withInputData, WpsHadoopConfiguration configuration) throws IOException {
        String wpsLocation = configuration.getWpsLocation();
        String jobId = results.getJobId();

        String outDir = configuration.getPathResolver().getOutputFilesPath(jobId);
        // Paths are joined by plain concatenation, so the configured location and resolver paths
        // must carry their own separators.
        String destFolder = wpsLocation + outDir;

        String urlBase = configuration.getUrlBase();

        Path filesPath = new Path(outDir);
        FileSystem fs = FileSystem.get(configuration);

        // The counter spans all attempt folders, so two attempts with two and one executions give
        // exec0, exec1 and exec2.
        int i = 0;
        List<Path> attemptFolders = getFolders(fs, filesPath);
        for (Path attemptFolder : attemptFolders) {

            List<Path> executionFolders = getFolders(fs, attemptFolder);

            for (Path executionFolder : executionFolders) {

                String execFolder = "exec" + (i++) + "/";
                String absoluteExecFolder = destFolder + execFolder;

                LOGGER.info("Copying files from directory " + executionFolder.getName() + " to the local folder " + absoluteExecFolder);
                FileStatus [] files = fs.listStatus(executionFolder);

                ExecutionResultsInfo executionResults = new ExecutionResultsInfo();

                for(FileStatus file : files)
                {
                    String fileName = file.getPath().getName();
                    // A suffix match is used, so any file whose name ends with the configured
                    // input-data name counts as input data.
                    boolean isInputDataFile = fileName.endsWith(configuration.getInputDataFileName());

                    // When withInputData is false, input files are neither copied nor reported.
                    if ( withInputData || ! isInputDataFile ) {
                        Path absoluteFileLocalPath = new Path(absoluteExecFolder + fileName);

                        fs.copyToLocalFile(file.getPath(), absoluteFileLocalPath);

                        // The URL mirrors the local layout: urlBase plus the same
                        // outDir/execN/fileName that was appended to wpsLocation.
                        String url_href = urlBase + outDir + execFolder + fileName;
                        // If several files match the input suffix, the last one listed becomes the
                        // input URL.
                        if (isInputDataFile)
                            executionResults.setInputDataUrl(url_href);
                        else
                            executionResults.addOutputUrl(url_href);
                    }
                }
                // An entry is added for every execution folder, even when every one of its files
                // was skipped.
                results.addExecutionResults(executionResults);
            }
        }
        return results;
    }


    public static List<Path> copyFilesToLocalFolder(String jobId, boolean withInputData, WpsHadoopConfiguration configuration) throws IOException {
        String wpsLocation = configuration.getWpsLocation();
        return copyFilesToLocalFolder(jobId, wpsLocation, withInputData, configuration);
    }


    /**
     * The returned paths are relative (outDir + execN/ + name) and do not include destFolder,
     * which is reassigned to destFolder + outDir for copying only.
     */
    public static List<Path> copyFilesToLocalFolder(String jobId, String destFolder, boolean withInputData, WpsHadoopConfiguration configuration) throws IOException {
        List<Path> finalPaths = new ArrayList<>();

        String outDir = configuration.getPathResolver().getOutputFilesPath(jobId);
        destFolder = destFolder + outDir;

        Path filesPath = new Path(outDir);
        FileSystem fs = FileSystem.get(configuration);

        int i = 0;
        for (Path attemptFolder : getFolders(fs, filesPath)) {
            for (Path executionFolder : getFolders(fs, attemptFolder)) {

                String execFolder = "exec" + (i++) + "/";
                String absoluteExecFolder = destFolder + execFolder;

                LOGGER.info("Copying files from directory " + executionFolder.getName() + " to the local folder " + absoluteExecFolder);
                FileStatus [] files = fs.listStatus(executionFolder);

                for(FileStatus file : files)
                {
                    String fileName = file.getPath().getName();

                    if ( withInputData || ! fileName.endsWith(configuration.getInputDataFileName()) ) {
                        Path absoluteFileLocalPath = new Path(absoluteExecFolder + fileName);

                        fs.copyToLocalFile(file.getPath(), absoluteFileLocalPath);

                        finalPaths.add(new Path(outDir + execFolder + fileName));
                    }
                }
            }
        }

        return finalPaths;
    }


    /**
     * Lists a single level only and keeps directories. Plain files at this level are ignored, and
     * nothing deeper is visited.
     */
    private static List<Path> getFolders(FileSystem fs, Path path) throws IOException {
        List<Path> subPaths = new ArrayList<>();
        FileStatus [] listStatus = fs.listStatus(path);
        for (FileStatus status : listStatus) {
            if (status.isDir())
                subPaths.add(status.getPath());
        }
        return subPaths;
    }


}
