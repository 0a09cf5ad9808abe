/*
 * Runs GMTSARAlgorithm on Atom documents written to local files, then checks the archives, the
 * result URL and the Atom feed it produces. dataSet writes a data file and an Atom document whose
 * feed and entry ids are the document's own file URL. The entry's enclosure link points at the
 * data file, and its orbit extension is the length of the name. run binds the inputs, runs the
 * process and restores System.out afterwards. Further tests cover refused inputs,
 * AtomParser.createFeed answered by a local HTTP server acting as a proxy, and AtomParser.getFeed
 * on a file that is not XML.
 */
package com.velrario.wps_hadoop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velrario.wps_hadoop.common.AtomParser;
import com.velrario.wps_hadoop.examples.gmtsar.GMTSARAlgorithm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpServer;

import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.junit.Test;
import org.n52.wps.io.data.IData;

import stubs.WpsHost;

/**
 * The GMTSAR job: Atom documents of a master and two slaves, each with an enclosed data file.
 */
public class GmtsarJobTest {

    /**
     * EO holds the written data sets; OUTPUTS is the folder where the process leaves its archives
     * and feed.
     */
    static final File EO = new File(System.getProperty("catalina.base"), "eo");
    static final String OUTPUTS = System.getProperty("catalina.base") + "/webapps/wps/store/outputs/";

    /** The Atom document of a data set: a feed whose entry's id is the document's URL. */
    static String dataSet(String name) throws IOException {
        EO.mkdirs();
        File atom = new File(EO, name + ".atom");
        String url = atom.toURI().toString();
        // The enclosure href is relative, so it resolves against the Atom file's URL to this data
        // file beside it.
        Files.write(new File(EO, name + ".dat").toPath(), ("data of " + name).getBytes(StandardCharsets.UTF_8));
        Files.write(atom.toPath(), ("<feed xmlns='http://www.w3.org/2005/Atom' xmlns:eop='http://example.org/eop'>"
                + "<id>" + url + "</id><title>" + name + "</title><updated>2012-02-13T19:14:08Z</updated>"
                + "<entry><id>" + url + "</id><title>" + name + "</title><updated>2012-02-13T19:14:08Z</updated>"
                + "<link rel='enclosure' href='" + name + ".dat'/><eop:orbit>" + name.length() + "</eop:orbit></entry>"
                + "</feed>").getBytes(StandardCharsets.UTF_8));
        return url;
    }

    static Map<String, IData> run(String... inputs) {
        new File(OUTPUTS).mkdirs();
        // the process sends System.out to /dev/null
        PrintStream out = System.out;
        try {
            GMTSARAlgorithm gmtsar = new GMTSARAlgorithm();
            return gmtsar.run(WpsHost.bindInputs(gmtsar, inputs));
        } finally {
            // Restoring the saved stream, even when run throws, keeps output from later code from
            // being lost.
            System.setOut(out);
        }
    }

    static String gunzip(File file) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(file))) {
            // ISO-8859-1 maps each byte to one char, so the tar bytes read from the archive become
            // a string without decoding errors, and the plain file contents inside it can be found
            // with contains.
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    @Test
    public void eachSlaveIsProcessedWithTheMasterAndListedInTheFeed() throws Exception {
        String master = dataSet("master");
        String url = run("master=" + master, "slave=" + dataSet("slave1"), "slave=" + dataSet("slave22"),
                "Bbox=-10,30,20,45").get("result").getPayload().toString();

        // The result URL ends in "<uuid>_1/<uuid>_1.tgz". Slaves are numbered from 0, so the two
        // slaves give folders _0 and _1, and the payload is the last slave's archive.
        String uuid = url.replaceAll(".*/outputs/(.*)_1/.*", "$1");
        assertEquals("http://archive.example/wps/store/outputs/" + uuid + "_1/" + uuid + "_1.tgz", url);
        for (int i = 0; i < 2; i++) {
            // Each slave's archive holds the master's data, that slave's data and the bbox written
            // as four doubles.
            String tgz = gunzip(new File(OUTPUTS + uuid + "_" + i + "/" + uuid + "_" + i + ".tgz"));
            assertTrue(tgz.contains("data of master") && tgz.contains("data of slave" + (i == 0 ? "1" : "22")));
            assertTrue(tgz.contains("-10.0,30.0,20.0,45.0"));
        }
        // The feed lies under "<uuid>/<uuid>.atom", with the uuid as its id and one entry for each
        // slave.
        Feed feed = AtomParser.getFeed(new File(OUTPUTS + uuid + "/" + uuid + ".atom").toURI().toURL());
        assertEquals(uuid, feed.getId().toString());
        Entry second = feed.getEntries().get(1);
        assertEquals(2, feed.getEntries().size());
        assertEquals(url, second.getEnclosureLink().getHref().toString());
        // Each entry's related link is the master's document URL, and its first extension carries
        // the slave's orbit, 7 for slave22.
        assertEquals(master, second.getLink("related").getHref().toString());
        assertEquals("7", second.getExtensions().get(0).getText());
        // the downloaded inputs are deleted
        assertTrue(!new File(System.getProperty("catalina.base") + "/webapps/wps/store/inputs/" + uuid).exists());
    }

    @Test
    public void aBadBboxOrAMissingMasterIsRefused() throws Exception {
        String slave = "slave=" + dataSet("slave1");
        try {
            // An xmax of 200 is refused, while the 20 in the same position elsewhere is accepted,
            // and the message shows the value as a double.
            run("master=" + dataSet("master"), slave, "Bbox=-10,30,200,45");
            fail("accepted xmax 200");
        } catch (RuntimeException e) {
            assertEquals("Error validating xmax in Bounding Box = 200.0", e.getMessage());
        }
        try {
            run(slave, "Bbox=-10,30,20,45");
            fail("ran without a master");
        } catch (RuntimeException e) {
            assertEquals("Error while allocating input parameters 'master'", e.getMessage());
        }
        try {
            // A master URL whose document does not exist fails with a message naming the file.
            run("master=" + new File(EO, "none.atom").toURI(), slave, "Bbox=-10,30,20,45");
            fail("ran without the master's data set");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("none.atom"));
        }
    }

    @Test
    public void createFeedCopiesTheArchiveEntryOrSaysWhatIsMissing() throws Exception {
        String archive = "http://eo-virtual-archive4.esa.int/search/ASA_IM__0P/ASA_IM__0CNPDE20120213_191408_000000163111_00344_52082_5794.N1/atom";
        String[] answer = {null};
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same answer: answer[0] with status 200, or 404 when answer[0] is
        // null.
        server.createContext("/", exchange -> {
            byte[] body = answer[0] == null ? new byte[0] : answer[0].getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer the response has no body, while 0 would mean a
            // chunked body of any length.
            exchange.sendResponseHeaders(answer[0] == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ProxySelector proxies = ProxySelector.getDefault();
        // the archive's host is reached through the server, as through a proxy
        ProxySelector.setDefault(ProxySelector.of(server.getAddress()));
        try {
            for (String[] entryAndError : new String[][] {{null, "Cannot read the catalogue Atom feed"},
                    {"other", "Cannot read entry from the catalogue Atom feed"}, {archive, null}}) {
                String entryId = entryAndError[0];
                answer[0] = entryId == null ? null : "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:eop='http://example.org/eop'>"
                        + "<id>" + archive + "</id><title>t</title><updated>2012-02-13T19:14:08Z</updated><entry><id>" + entryId
                        + "</id><title>t</title><updated>2012-02-13T19:14:08Z</updated><eop:orbit>52082</eop:orbit></entry></feed>";
                try {
                    Entry entry = AtomParser.createFeed(null).getEntries().get(0);
                    // For the two error cases, reaching this line throws an AssertionError, which
                    // the RuntimeException catch below does not take, so an unexpected success
                    // fails the test.
                    assertNull(entryAndError[1]);
                    assertEquals("52082", entry.getExtensions().get(0).getText());
                    assertEquals(archive, entry.getLink("related").getHref().toString());
                } catch (RuntimeException e) {
                    assertEquals(entryAndError[1], e.getMessage());
                }
            }
        } finally {
            // Restores the proxy selector and stops the server even when an assertion fails, so
            // later code does not route through a stopped server.
            ProxySelector.setDefault(proxies);
            server.stop(0);
        }
    }

    @Test
    public void getFeedGivesNullForADocumentThatCannotBeParsed() throws Exception {
        File notAtom = new File(System.getProperty("catalina.base"), "not.atom");
        Files.write(notAtom.toPath(), "not xml".getBytes(StandardCharsets.UTF_8));
        // A document that cannot be parsed gives null instead of an exception.
        assertNull(AtomParser.getFeed(notAtom.toURI().toURL()));
    }
}
