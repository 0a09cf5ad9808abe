// Stand-in for the 52North WPS server's GenericFileData: only the members that this project calls.
package org.n52.wps.io.data;

import java.io.InputStream;

/**
 * A file-like output: its content as a stream, and its MIME type.
 */
public class GenericFileData {

    private final InputStream dataStream;
    private final String mimeType;

    public GenericFileData(InputStream stream, String mimeType) {
        this.dataStream = stream;
        this.mimeType = mimeType;
    }

    public InputStream getDataStream() {
        return dataStream;
    }

    public String getMimeType() {
        return mimeType;
    }
}
