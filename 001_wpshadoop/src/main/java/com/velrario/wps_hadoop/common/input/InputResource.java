package com.velrario.wps_hadoop.common.input;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The input of a streaming job, written as the job's input file.
 */
public interface InputResource {

    void writeToStream(OutputStream stream) throws IOException;
}
