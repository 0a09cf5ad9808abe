// Stand-in for the gCube storage manager client's IClient: only the members that this project calls.
package org.gcube.contentmanagement.blobstorage.service;

/**
 * put(replace).LFile(local).RFile(remote) stores the local file at the remote path;
 * getUrl().RFile(remote) gives the URL of the file stored there.
 */
public interface IClient {

    LocalFile put(boolean replace);

    RemoteFile getUrl();

    interface LocalFile {
        RemoteFile LFile(String localFile);
    }

    interface RemoteFile {
        String RFile(String remoteFile);
    }
}
