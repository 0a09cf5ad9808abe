// Stand-in for the Hadoop cluster's HDFS, registered for the hdfs scheme by this module's core-site.xml.
// hdfs://ANY-HOST:PORT/a/b is the local file ROOT/a/b, where ROOT is the property stubs.hdfs.root.
// No host is ever contacted. Paths under hadoop.tmp.dir pass through unmapped, because Hadoop's local
// job runner stages files there on the local disk and then reads them back through the default FS.
package stubs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import org.apache.hadoop.security.UserGroupInformation;

public class StandInHdfs extends RawLocalFileSystem {

    private URI uri;
    private String root;
    private String tmpDir;

    @Override
    public void initialize(URI name, Configuration conf) throws IOException {
        super.initialize(name, conf);
        uri = URI.create(name.getScheme() + "://" + name.getAuthority());
        root = conf.get("stubs.hdfs.root");
        tmpDir = conf.get("hadoop.tmp.dir");
        setWorkingDirectory(getHomeDirectory());
    }

    @Override
    public URI getUri() {
        return uri;
    }

    @Override
    public String getScheme() {
        return "hdfs";
    }

    /** Any authority of the hdfs scheme names this one file system. */
    @Override
    protected void checkPath(Path path) {
        String scheme = path.toUri().getScheme();
        if (scheme != null && !scheme.equals(uri.getScheme())) {
            throw new IllegalArgumentException("Wrong FS: " + path + ", expected: " + uri);
        }
    }

    @Override
    public File pathToFile(Path path) {
        checkPath(path);
        if (!path.isAbsolute()) {
            path = new Path(getWorkingDirectory(), path);
        }
        String file = path.toUri().getPath();
        return new File(tmpDir != null && file.startsWith(tmpDir) ? file : root + file);
    }

    /** Called by the super constructor, before initialize: it must not qualify. */
    @Override
    protected Path getInitialWorkingDirectory() {
        return new Path("/user/" + System.getProperty("user.name"));
    }

    @Override
    public Path getHomeDirectory() {
        return makeQualified(new Path("/user/" + System.getProperty("user.name")));
    }

    @Override
    public FileStatus getFileStatus(Path f) throws IOException {
        File file = pathToFile(f);
        if (!file.exists()) {
            throw new FileNotFoundException("File " + f + " does not exist");
        }
        String user = UserGroupInformation.getCurrentUser().getShortUserName();
        return new FileStatus(file.length(), file.isDirectory(), 1, getDefaultBlockSize(f),
                file.lastModified(), file.lastModified(), null, user, user, makeQualified(f));
    }

    @Override
    public FileStatus[] listStatus(Path f) throws IOException {
        File dir = pathToFile(f);
        if (!dir.isDirectory()) {
            return new FileStatus[] { getFileStatus(f) };
        }
        String[] names = dir.list();
        Arrays.sort(names);
        FileStatus[] statuses = new FileStatus[names.length];
        for (int i = 0; i < names.length; i++) {
            statuses[i] = getFileStatus(new Path(f, names[i]));
        }
        return statuses;
    }

    @Override
    public void moveFromLocalFile(Path src, Path dst) throws IOException {
        copyFromLocalFile(true, true, src, dst);
    }
}
