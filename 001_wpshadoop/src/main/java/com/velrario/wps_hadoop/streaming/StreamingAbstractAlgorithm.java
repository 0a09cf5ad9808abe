package com.velrario.wps_hadoop.streaming;

import org.apache.log4j.Logger;
import org.n52.wps.server.AbstractAlgorithm;

/**
 * A WPS process that runs a packaged algorithm and receives the job's progress messages.
 */
public abstract class StreamingAbstractAlgorithm extends AbstractAlgorithm implements UpdateHandler {

    private static Logger LOGGER = Logger.getLogger(StreamingAbstractAlgorithm.class);

    @Override
    public void triggerUpdate(String message) {
        LOGGER.info("Progress: " + message);
    }
}
