/*
 * Callback for text progress messages; run passes it to HadoopStreaming.doRun.
 */
package com.velrario.wps_hadoop.streaming;

public interface UpdateHandler {

    void triggerUpdate(String message);
}
