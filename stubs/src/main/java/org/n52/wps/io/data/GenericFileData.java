// Stand-in for the 52North WPS server's GenericFileData: only the members that this project calls.
package org.n52.wps.io.data;

import java.io.InputStream;

/**
 * A file-like output: its content as a stream.
 */
public class GenericFileData {

    private final InputStream dataStream;

    public GenericFileData(InputStream stream, String mimeType) {
        this.dataStream = stream;
    }

    public InputStream getDataStream() {
        return dataStream;
    }
}
