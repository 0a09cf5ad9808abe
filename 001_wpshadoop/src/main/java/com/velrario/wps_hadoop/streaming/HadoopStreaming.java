package com.velrario.wps_hadoop.streaming;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.streaming.StreamJob;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Runs Hadoop streaming with the given arguments. -archives is a generic option, so the tool runs
 * through ToolRunner.
 */
public class HadoopStreaming {

    /**
     * Returns the streaming tool's code: 0 when the job succeeded.
     */
    public static int doRun(Configuration conf, String[] args) throws Exception {
        return ToolRunner.run(conf, new StreamJob(), args);
    }

    /**
     * Hands the job's progress lines, which Job logs while it monitors the run, to the handler
     * when there is one. A code other than 0 is thrown with its message.
     */
    public static int doRun(Configuration conf, String[] args, final UpdateHandler updateHandler) throws Exception {
        Logger progressLogger = Logger.getLogger(Job.class);
        AppenderSkeleton progressAppender = new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                updateHandler.triggerUpdate(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        };
        if (updateHandler != null) {
            progressLogger.addAppender(progressAppender);
        }
        int code;
        try {
            code = doRun(conf, args);
        } finally {
            progressLogger.removeAppender(progressAppender);
        }
        if (code != 0) {
            throw new RuntimeException("Hadoop streaming failed with code " + code + ": " + getErrorCodes(code));
        }
        return code;
    }

    public static String getErrorCodes(int code) {
        switch (code) {
            case 0:
                return "Job completed successfully";
            case 1:
                return "Job not successful";
            case 2:
                return "Bad input path";
            case 3:
                return "Invalid job configuration";
            case 4:
                return "Output path already exists";
            case 5:
                return "Error launching the job";
            case 6:
                return "Error monitoring the job";
            default:
                return "Unknown error code " + code;
        }
    }
}
