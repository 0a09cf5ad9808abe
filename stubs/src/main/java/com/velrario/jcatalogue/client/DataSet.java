// Stand-in for the catalogue client's DataSet: only the members that this project calls. It reads
// the Atom entry at its URI (the feed's entry whose id is that URI) with Abdera, and downloads the
// file of the entry's enclosure link.
package com.velrario.jcatalogue.client;

import com.velrario.jcatalogue.client.download.DownloadHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;

public class DataSet {

    private final URI enclosure;

    DataSet(URI uri) throws IOException {
        try (InputStream in = uri.toURL().openStream()) {
            Feed feed = Abdera.getInstance().getParser().<Feed>parse(in, uri.toString()).getRoot();
            Entry entry = feed.getEntry(uri.toString());
            Link link = entry == null ? null : entry.getEnclosureLink();
            if (link == null) {
                throw new IOException("No entry with an enclosure link at " + uri);
            }
            enclosure = link.getResolvedHref().toURI();
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /** Fetches the enclosure into dir, then hands the file to the handler, or the failure. */
    public void download(File dir, DownloadHandler handler) {
        File file = new File(dir, new File(enclosure.getPath()).getName());
        try (InputStream in = enclosure.toURL().openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            handler.onError(e);
            return;
        }
        handler.onCompleted(file);
    }
}
