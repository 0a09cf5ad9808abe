/*
 * Maps algorithm names and job ids to the paths StreamingPackagedAlgorithm and
 * StreamingOutputUtils use for a streaming job.
 */
package com.velrario.wps_hadoop.streaming;

public interface PathResolver {

    String getStreamingMapperPath(String algorithmName);

    String getInputPath(String jobId);

    String getOutputPath(String jobId);

    String getOutputFilesPathStreaming(String jobId);

    String getAppPath(String algorithmName);
    String getOutputFilesPath(String jobId);
}
