/*
 * Runs a radar interferometry job over Hadoop as a WPS process that takes one master dataset URI,
 * one or more slave dataset URIs and a bounding box. getArguments checks the inputs, then
 * createUrlsFile downloads every dataset through the catalogue client, moves it into HDFS and
 * writes one small "urls" file per slave. It returns the streaming-job arguments. buildResults
 * later copies each per-slave output back from HDFS, finds its archive and builds an Atom feed
 * with one entry per slave. SessionUID and inputTmpDirPath are set in createUrlsFile and read in
 * buildResults, so getArguments must run first.
 */
package com.velrario.wps_hadoop.examples.gmtsar;

import com.velrario.jcatalogue.client.CatalogueClient;
import com.velrario.jcatalogue.client.DataSet;
import com.velrario.jcatalogue.client.HttpMethod;
import com.velrario.jcatalogue.client.Parameter;
import com.velrario.jcatalogue.client.download.DownloadHandler;
import com.velrario.wps_hadoop.common.AtomParser;
import com.velrario.wps_hadoop.common.StreamingAbstractAlgorithm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.ExtensibleElement;
import org.apache.abdera.model.Feed;
import org.apache.abdera.writer.Writer;
import org.apache.commons.io.FileUtils;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.log4j.Logger;
import org.geotools.geometry.jts.ReferencedEnvelope;
import org.n52.wps.io.data.IData;
import org.n52.wps.io.data.binding.literal.LiteralStringBinding;

public class GMTSARAlgorithm extends
		StreamingAbstractAlgorithm<LongWritable, Text> {

	/**
	 * Static so the static nested download handler can log through it too.
	 */
	private static Logger LOGGER = Logger.getLogger(GMTSARAlgorithm.class);

	private CatalogueClient catCl = null;
	private final Abdera abdera = new Abdera();
	/**
	 * Built from the catalina.base system property; if that property is unset, string
	 * concatenation makes the path start with "null".
	 */
	public final String wpsLocation = System.getProperty("catalina.base") + "/webapps/wps/";

	public GMTSARAlgorithm() {
		renewClient();
	}

	/**
	 * Replaces the client with a new one and registers the single sign-on login form parameters on
	 * it; it is called once at construction and again before each slave download.
	 */
	public void renewClient() {
		catCl = new CatalogueClient();
		catCl.registerUmSsoCredentials(URI.create("https://eo-sso-idp.eo.esa.int/idp/umsso20/login?null"),
				HttpMethod.POST, new Parameter[] {new Parameter("cn", "<username>"),
						new Parameter("password", "<password>"), new Parameter("idleTime", "oneday"),
						new Parameter("sessionTime", "untilbrowserclose"), new Parameter("loginFields", "cn@password"),
						new Parameter("loginMethod", "umsso") });
	}

	private List<String> errors = new ArrayList<String>();
	public UUID SessionUID;
	public String inputTmpDirPath;

	public List<String> getErrors() {
		return errors;
	}

	/**
	 * The "Bbox" input binds to a ReferencedEnvelope and every other input id binds to a plain
	 * literal string.
	 */
	public Class getInputDataType(String id) {
		if (id.equals("Bbox")) {
			return ReferencedEnvelope.class;
		}
		return LiteralStringBinding.class;
	}

	public Class getOutputDataType(String id) {
		return LiteralStringBinding.class;
	}

	@Override
	protected void prepareToRun(Map<String, List<IData>> inputData) {
		
		// These site files configure hadoopConfig, which getArguments hands to FileSystem.get to
		// resolve the default file system and hdfsPrefix.
		hadoopConfig.addResource(new Path("/etc/hadoop/conf/core-site.xml"));
		hadoopConfig.addResource(new Path("/etc/hadoop/conf/hdfs-site.xml"));
		hadoopConfig.addResource(new Path("/etc/hadoop/conf/mapred-site.xml"));
		
	}

	@Override
	protected Map<String, IData> buildResults(Map<String, List<IData>> inputData) {
		// Holds the href of the last slave processed, so with two slaves the "result" output
		// points at the archive of index 1; it stays empty if the loop never runs.
		String slave_href = "";
		try {
			String master = ((LiteralStringBinding) inputData.get("master").get(0)).getPayload();
			List<IData> slaves = inputData.get("slave");

			// delete the local temporary input folder
			LOGGER.info("Deleting input path " + inputTmpDirPath);
			// inputTmpDirPath comes from createUrlsFile; the local copies there were already moved
			// into HDFS, so only the leftover directories go.
			FileUtils.deleteDirectory(new File(inputTmpDirPath));

			// Creating a new Feed
			Feed new_feed = abdera.newFeed();
			// Setting the Session UUID as new Feed ID
			new_feed.setId(SessionUID.toString());
			File masterFile = new File(master);
			// The title uses the second-to-last path segment, e.g. "/a/b/c.atom" splits to ["",
			// "a", "b", "c.atom"] and gives "b"; a path with fewer segments throws and ends up in
			// the catch below.
			String[] splittedMaster = masterFile.getAbsolutePath().split("/");
			new_feed.setTitle("GMTSARAlgorithm processing results with Master file: " + splittedMaster[splittedMaster.length-2]);
			int i = 0;

			File outputDir = new File(wpsLocation, "/store/outputs/"); 
			
			for (IData slaveIData : slaves) {
				// Pulls the HDFS folder SessionUID_i into outputDir, giving
				// outputDir/SessionUID_i, which is the folder scanned for an archive further down.
				hdfs.copyToLocalFile(new Path(hdfsPrefix + "/" + SessionUID + "_" + i), new Path(outputDir.getAbsolutePath()));
				String slave = ((LiteralStringBinding) slaveIData).getPayload();
				// reading the slave Atom document
				Feed feed = AtomParser.getFeed(new URL(slave));
				if (feed == null) {
					throw new RuntimeException("Cannot read slave Atom file " + slave);
				}
				// Copying the namespaces
				String[] keys = feed
						.getNamespaces()
						.keySet()
						.toArray(
								new String[feed.getNamespaces().size()]);
				// Redeclares each prefix/namespace pair of the slave feed on the new feed so
				// copied extension elements keep valid prefixes.
				for (int j = 0; j < keys.length; j++) {
					new_feed.declareNS(feed.getNamespaces()
							.get(keys[j]), keys[j]);
				}

				// Getting the entry from the slave file
				Entry entry = feed.getEntry(slave);
				// Creating the new entry to be added to the new feed
				Entry new_entry = new_feed.addEntry();
				// retrieving the output file
				File outputs = new File(outputDir, SessionUID + "_" + i);
				// Takes the first matching name from File.list, whose order is not defined, so a
				// folder with several archives may yield any of them.
				String[] archives = outputs.list(new TgzFilenameFilter());
				if (archives == null || archives.length == 0) {
					throw new RuntimeException("No compressed archive in " + outputs);
				}
				slave_href = "http://archive.example/wps/store/outputs/" + SessionUID + "_" + i + "/" + archives[0];
				File outputFile = new File(outputs, archives[0]);
				//getting file length
				long output_length = outputFile.length();
				long master_length = masterFile.length();
				// The entry is looked up by an id equal to the slave URL; a feed without such an
				// entry fails the whole request.
				if (entry != null) {
					new_entry.setId(SessionUID + "_" + i);
					new_entry
							.setTitle("GMTSARAlgorithm processing results with Slave file: "
									+ slave);
					new_entry.setUpdated(new Date());
					new_entry.setPublished(new Date());
					new_entry
							.addLink(
									slave_href,
									"enclosure",
									new MimetypesFileTypeMap().getContentType(outputFile),
									"", "",
									output_length);
					new_entry.addLink(master, "related", "application/atom+xml",
							"Master File used for processing", "", master_length);

					// Getting all extensions
					List<Element> exs = entry.getExtensions();
					// Every extension element of the slave entry is attached to the new entry,
					// carrying over the slave's metadata.
					Iterator<Element> iterator = exs.iterator();
					while (iterator.hasNext()) {
						ExtensibleElement ex = (ExtensibleElement) iterator
								.next();
						new_entry.addExtension(ex);

					}
				} else {
					throw new RuntimeException(
							"Cannot read entry from slave Atom file");
				}
				i++;
			}
			new_feed.setUpdated(new Date());
			File output = new File(outputDir.getAbsolutePath() + "/"
					+ SessionUID);
			output.mkdirs();
			// The feed is written to outputDir/SessionUID/SessionUID.atom; try-with-resources
			// closes the stream even if writing fails.
			try (FileOutputStream atom = new FileOutputStream(output + "/" + SessionUID
					+ ".atom")) {
				new_feed.writeTo(abdera.getWriterFactory().<Writer>getWriterByMediaType(
						"application/atom+xml"), atom);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}

		HashMap<String, IData> resulthash = new HashMap<String, IData>();
		resulthash.put("result", new LiteralStringBinding(slave_href));
		return resulthash;
	}

	@Override
	protected String[] getArguments(Map<String, List<IData>> inputData) {

		// Each required input id is checked before any download starts, so a missing one fails
		// fast with its name in the message.
		if (inputData == null || !inputData.containsKey("master")) {
			throw new RuntimeException(
					"Error while allocating input parameters 'master'");
		}
		if (inputData == null || !inputData.containsKey("slave")) {
			throw new RuntimeException(
					"Error while allocating input parameters 'slave'");
		}
		if (inputData == null || !inputData.containsKey("Bbox")) {
			throw new RuntimeException(
					"Error while allocating input parameters 'Bbox'");
		}
		String master = ((LiteralStringBinding) inputData.get("master").get(0)).getPayload();
		ReferencedEnvelope Bbox = (ReferencedEnvelope) inputData.get("Bbox").get(0).getPayload();
		// Envelope bounds become "minX,minY,maxX,maxY", e.g. 10, 40, 12, 42 gives
		// "10.0,40.0,12.0,42.0".
		String bboxString = Bbox.getMinX() + "," + Bbox.getMinY() + "," + Bbox.getMaxX() + "," + Bbox.getMaxY();
		List<IData> slaves = inputData.get("slave");
		String urlsFile = "";
		
		//reading FileSystem
		LOGGER.info("Getting FileSystem from Configuration");
		try {
			hdfs = FileSystem.get(hadoopConfig);
			// hdfsPrefix is the default file system URI and is prepended to local paths to form
			// matching HDFS paths in createUrlsFile.
			hdfsPrefix = FileSystem.getDefaultUri(hdfs.getConf()).toString();
			LOGGER.info("hdfsURI = " + hdfsPrefix);
			
			// validateBBox either returns true or throws, so urlsFile is only left empty if an
			// exception escapes.
			if (validateBBox(bboxString)) {
				urlsFile = createUrlsFile(master, slaves, bboxString);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Error preparing the inputs: " + e.getMessage(), e);
		}

		// The input is the HDFS folder holding the per-slave urls files and the mapper is the
		// GMTSAR launch script.
		String[] arguments = { "-input", urlsFile, "-output", wpsLocation + "/store/outputs/" + SessionUID, 
				"-mapper", "/home/wps-hadoop/applications/gmtsar/run_wps.sh"
				 };
		return arguments;

	}

	private String createUrlsFile(String master, List<IData> slaves,
			String bbox) throws IOException, RuntimeException {

		// Each input file is numbered progressively and holds one line:
		// slaveUID;masterPath;slavePath;BBox;
		SessionUID = UUID.randomUUID();
		LOGGER.info("SessionUID = " + SessionUID);
		LOGGER.info("Creating downloaderHandler");
		// One handler is shared by every download; getFile returns whichever file completed most
		// recently, so it must be read right after each download.
		MyDownloadHandler downloadHandler = new MyDownloadHandler();

		// redirect stdout to /dev/null
		System.setOut(new PrintStream(new FileOutputStream("/dev/null")));
		inputTmpDirPath = wpsLocation + "/store/inputs/" + SessionUID;
		LOGGER.info("Creating dirs " + inputTmpDirPath);
		// mkdirs returns false if the folder already exists as well as on failure, and both cases
		// abort here.
		if (!new File(inputTmpDirPath).mkdirs()) {
			throw new RuntimeException("Error creating dirs " + inputTmpDirPath);
		}
		URI masterURI = URI.create(master);
		LOGGER.info("Getting DataSet " + masterURI);
		DataSet masterDataSet = catCl.getDataSet(masterURI);
		LOGGER.info("Downloading master DataSet...");
		masterDataSet.download(new File(inputTmpDirPath), downloadHandler);
		LOGGER.info("File downloaded " + downloadHandler.getFile().getName());
		String masterFileName = "/" + downloadHandler.getFile().getName();

		String finalMasterPath = hdfsPrefix + inputTmpDirPath
				+ "/files" + masterFileName;
		LOGGER.info("Destination Master Path = " + finalMasterPath);
		
		LOGGER.info("Creating dirs " + inputTmpDirPath + "/files/");
		if (!new File(inputTmpDirPath + "/files/").mkdirs()) {
			throw new RuntimeException("Error creating dirs " + inputTmpDirPath + "/files/");
		}
		
		// Doing the copy of the GMTSAR master package to the HDFS
		LOGGER.info("Copying " + inputTmpDirPath + masterFileName + " to " + finalMasterPath);
		// Both flags are true: the local source is deleted after the copy and any existing HDFS
		// file is overwritten.
		hdfs.copyFromLocalFile(true, true, new Path(inputTmpDirPath + masterFileName), new Path(finalMasterPath));
		
		int i = 0;
		for (IData slaveIData : slaves) {
			// A new client is built and logged in before each slave's catalogue lookup and
			// download.
			renewClient();
			LOGGER.info("Creating " + inputTmpDirPath + "/files/urls/input.urls_" + i);
			String urlsPath = inputTmpDirPath + "/files/urls/input.urls_" + i;
			new File(inputTmpDirPath + "/files/urls/").mkdirs();
			File urls = new File(urlsPath);

			// Computed before i is incremented, so the first slave gets SessionUID_0, matching the
			// folder names buildResults reads.
			String slaveUID = SessionUID + "_" + i;
			LOGGER.info("slaveUID = " + slaveUID);
			i++;
			LOGGER.info("Making dirs " + inputTmpDirPath + "/files/" + slaveUID);
			new File(inputTmpDirPath + "/files/" + slaveUID).mkdirs();

			// SLAVE section
			LOGGER.info("Getting slave input");
			String slave = ((LiteralStringBinding) slaveIData).getPayload();
			URI slaveURI = URI.create(slave);
			LOGGER.info("slave URI created = " + slaveURI);

			LOGGER.info("Getting slave DataSet");
			DataSet slaveDataSet = catCl.getDataSet(slaveURI);
			LOGGER.info("Downloading Slave DataSet into " + inputTmpDirPath + "/files/");
			slaveDataSet.download(new File(inputTmpDirPath + "/files/" + slaveUID), downloadHandler);
			String slaveFileName = "/" + downloadHandler.getFile().getName();
			String finalSlavePath = hdfsPrefix + inputTmpDirPath + "/files/" + slaveUID + slaveFileName;
			LOGGER.info("Copying " + inputTmpDirPath + slaveFileName + " to " + inputTmpDirPath + "/files/" + slaveUID);
			hdfs.copyFromLocalFile(true, true, new Path(inputTmpDirPath + "/files/" + slaveUID + slaveFileName), new Path(finalSlavePath));

			//Writing into input.urls_n
			LOGGER.info("Writing into files.urls");
			LOGGER.info("Bounding box = " + bbox); 
			BufferedWriter buff = new BufferedWriter(new FileWriter(urls));
			buff.write(slaveUID + ";" + finalMasterPath + ";" + finalSlavePath + ";" + bbox + ";");
				
			buff.close();

			LOGGER.info("Copying " + urlsPath + " to " + hdfsPrefix + inputTmpDirPath + "/urls/input.urls_" + i);
			// Runs after the increment, so the HDFS name carries index i+1 while the local file
			// used index i; the local file is deleted by the copy.
			hdfs.copyFromLocalFile(true, true, new Path(urlsPath), new Path(hdfsPrefix + inputTmpDirPath + "/urls/input.urls_" + i));
		}
		
		return hdfsPrefix + inputTmpDirPath + "/urls/";
	}
	
	/**
	 * Each coordinate must parse as a number, longitudes must lie in [-180, 180] and latitudes in
	 * [-90, 90], bounds included; e.g. "10,40,200,42" fails on xmax.
	 */
	private boolean validateBBox(String bbox) {
		String[] values = bbox.split(",");
		// Values past the fourth are ignored; fewer than four throws.
		if (values.length < 4)
			throw new IllegalStateException("Error validating Bounding Box number of values");
		try {
			double xmin = new Double(values[0]);
			double ymin = new Double(values[1]);
			double xmax = new Double(values[2]);
			double ymax = new Double(values[3]);
			
			if (xmin < -180 || xmin > 180)
				throw new IllegalStateException("Error validating xmin in Bounding Box = " + xmin);
			if (ymin < -90 || ymin > 90)
				throw new IllegalStateException("Error validating ymin in Bounding Box = " + ymin);
			if (xmax < -180 || xmax > 180)
				throw new IllegalStateException("Error validating xmax in Bounding Box = " + xmax);
			if (ymax < -90 || ymax > 90)
				throw new IllegalStateException("Error validating ymax in Bounding Box = " + ymax);
		
		
		} catch (NumberFormatException e) {
			throw new IllegalStateException("Error validating one of Bounding Box parameters " + e.getMessage());
		}
		return true;
	}
	
	/**
	 * The error callbacks throw, so a failed or fatal download aborts the download call and the
	 * request.
	 */
	private static final class MyDownloadHandler implements DownloadHandler {
		private File file;
		
		public void onError(final String message) {
			LOGGER.error(message);
			throw new RuntimeException(message);
		}
		
		public void onError(final Throwable t) {
			LOGGER.error(t);
			throw new RuntimeException(t.getMessage());
		}
		
		public void onFatal(final String message) {
			LOGGER.fatal(message);
			throw new RuntimeException(message);
		}
		
		public void onCompleted(final File file) {
			LOGGER.info("Download has succedeed in " + file.getAbsolutePath());
			this.file = file;
		}
		
		public void onWarning(String message) {
			LOGGER.warn(message);
		}

		public File getFile() {
			return file;
		}
	}
	
	private static final class TgzFilenameFilter implements FilenameFilter {
		/**
		 * Matches a non-empty base name with a .tgz or .tar.gz suffix in any case, e.g.
		 * "out.TAR.GZ", but not a bare ".tgz".
		 */
		private static final Pattern COMPRESSED_FORMAT = Pattern.compile(".+\\.(tgz|tar\\.gz)", Pattern.CASE_INSENSITIVE);
		
		@Override
		public boolean accept(final File dir, final String name) {
			return COMPRESSED_FORMAT.matcher(name).matches();
		}
	}

}
