// Stand-in for the gCube storage manager client: only the members that this project calls. It stores
// files under the local folder that the system property gcube.storage.dir names (by default
// /tmp/wps-hadoop/storage), and answers their file: URLs. The servers handed to it are never contacted.
package org.gcube.contentmanagement.blobstorage.service.impl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.gcube.contentmanagement.blobstorage.service.IClient;

public class ServiceEngine implements IClient {

    private final File storage = new File(System.getProperty("gcube.storage.dir", "/tmp/wps-hadoop/storage"));

    public ServiceEngine(String[] servers, String clientId, String scope, String accessType, String serviceName) {
    }

    @Override
    public LocalFile put(boolean replace) {
        return localFile -> remoteFile -> {
            File stored = new File(storage, remoteFile);
            stored.getParentFile().mkdirs();
            try {
                Files.copy(new File(localFile).toPath(), stored.toPath(),
                        replace ? new CopyOption[] {StandardCopyOption.REPLACE_EXISTING} : new CopyOption[0]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return remoteFile;
        };
    }

    @Override
    public RemoteFile getUrl() {
        return remoteFile -> new File(storage, remoteFile).toURI().toString();
    }
}
