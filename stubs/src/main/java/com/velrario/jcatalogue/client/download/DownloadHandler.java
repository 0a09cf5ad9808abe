// Stand-in for the catalogue client's DownloadHandler: only the members that the stand-in calls.
package com.velrario.jcatalogue.client.download;

import java.io.File;

public interface DownloadHandler {

    void onCompleted(File file);

    void onError(Throwable t);
}
