/*
 * Reads Atom feeds over HTTP with Apache Abdera and builds a new feed from a fixed catalogue
 * entry. getFeed parses a URL into a fully loaded Feed using the Abdera instance from getInstance.
 * createFeed calls getFeed on the catalogue URL, copies its namespace declarations and the
 * matching entry's extension elements into a new single-entry feed, and main writes that feed as
 * Atom XML to a local file. The static abdera field is shared: getInstance fills it lazily,
 * createFeed replaces it with a fresh instance, and main then uses that instance for its writer
 * factory.
 */
package com.velrario.wps_hadoop.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import javax.activation.MimetypesFileTypeMap;

import org.apache.abdera.Abdera;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.ExtensibleElement;
import org.apache.abdera.model.Feed;
import org.apache.abdera.parser.ParseException;
import org.apache.abdera.parser.Parser;
import org.apache.abdera.writer.Writer;

public class AtomParser {

	/**
	 * Null until getInstance or createFeed assigns it, so code that reads the field directly must
	 * run after one of them.
	 */
	private static Abdera abdera =null;
	private File outputFile=null;


	public static void main(String[] args){
		String slave;
		slave="http://eo-virtual-archive4.esa.int/search/ASA_IM__0P/ASA_IM__0CNPDE20120213_191408_000000163111_00344_52082_5794.N1/atom";

		File slaveFile = new File(slave);
		// getAbsolutePath treats the URL string as a file path, so splitting on '/' and taking the
		// second-to-last part picks the segment just before the final "atom" component.
		String[] splittedSlave = slaveFile.getAbsolutePath().split("/");
		System.out.println("file " + splittedSlave[splittedSlave.length-2]);
		try {
			Feed slaveFeed= AtomParser.getFeed(new URL(slave));
			Feed feed=createFeed( slaveFeed);
			
			for (Entry entry : feed.getEntries()) {
				// The type is guessed from the file-name extension of the URL string, not from the
				// entry; createFeed builds exactly one entry, so this prints once.
				System.out.println(new MimetypesFileTypeMap().getContentType(new File(slave)));
			}	

			File atomFile = new File("/usr/local/apache-tomcat-7.0.22/webapps/thredds/atom.atom");
			// Relies on the static abdera field that createFeed set just above; the writer is
			// looked up by the Atom media type.
			feed.writeTo(abdera.getWriterFactory().<Writer>getWriterByMediaType("application/atom+xml"), new FileOutputStream(atomFile));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creation runs under the class lock so concurrent first callers share one instance;
	 * createFeed assigns the same field outside this method, so later calls return whatever
	 * instance it left.
	 */
	public static synchronized Abdera  getInstance() {
			if (abdera==null){
				abdera = new Abdera();
			}
			return abdera;
	}
	/**
	 * Returns null if the stream cannot be opened or parsed, so callers must check. It assumes
	 * the document root is a Feed.
	 */
	public static Feed getFeed(URL url) {
		Abdera abdera=AtomParser.getInstance();
		Parser parser = abdera.getParser(); 							// Create the Abdera Parser 
		Feed feed = null;
		try (InputStream in = url.openStream()) {
			Document<Feed> doc = parser.parse(in, url.toString()); 	// Parse the Feed Document
			// The Feed type is not checked at parse time, so a document with another root element
			// fails here with a ClassCastException, which neither catch handles.
			feed = doc.getRoot();                  				// Get the Feed object
			feed.complete();	// parsed to the end before the stream is closed
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return feed;
	}
	public AtomParser( File AtomFile){
		setOutputFile(AtomFile);	
	}
	/**
	 * Builds a new feed with one entry that carries the namespaces and
	 * extensions of the fixed catalogue entry.
	 * @throws MalformedURLException 
	 * */
	public static Feed createFeed(Feed feed) throws MalformedURLException{
		String href="http://href";
		// Replaces the shared static instance, so getInstance returns this new one from now on.
		abdera = new Abdera();
        Feed new_feed = abdera.newFeed();
        Entry new_entry = new_feed.addEntry();
        //create the header
		new_feed.setId(href);
		new_entry.setId(href);
		// The title is the literal text "entry.getTitle()", not the result of a call.
		new_entry.setTitle("entry.getTitle()");
		new_entry.setUpdated(new Date());
		new_entry.setPublished(new Date());
		Feed catalogueFeed = AtomParser.getFeed(new URL("http://eo-virtual-archive4.esa.int/search/ASA_IM__0P/ASA_IM__0CNPDE20120213_191408_000000163111_00344_52082_5794.N1/atom"));
		// getFeed returns null on any parse or I/O failure, and this check turns that into an
		// exception.
		if (catalogueFeed == null)
			throw new RuntimeException("Cannot read the catalogue Atom feed");
		// Entries are looked up by id, so the catalogue entry must carry this exact URL as its id
		// or the lookup returns null.
		Entry entry=catalogueFeed.getEntry("http://eo-virtual-archive4.esa.int/search/ASA_IM__0P/ASA_IM__0CNPDE20120213_191408_000000163111_00344_52082_5794.N1/atom");
		if (entry == null)
			throw new RuntimeException("Cannot read entry from the catalogue Atom feed");
		
		//copy namespace
		String [] keys = catalogueFeed.getNamespaces().keySet().toArray(new String[catalogueFeed.getNamespaces().size()]);
		for (int j = 0; j < keys.length; j++) {
			new_feed.declareNS(catalogueFeed.getNamespaces().get(keys[j]), keys[j]);
			}
		//---------------------------------------------------
		List<Element> exs =  entry.getExtensions();
		for (Element ex : exs)
		{
			// The cast requires every extension to be an ExtensibleElement; any other Element
			// subtype throws ClassCastException.
			new_entry.addExtension((ExtensibleElement) ex);
		}
		 href="http://eo-virtual-archive4.esa.int/search/ASA_IM__0P/ASA_IM__0CNPDE20120213_191408_000000163111_00344_52082_5794.N1/atom";
		 // Links back to the catalogue entry as a related Atom resource; the arguments are href,
		 // rel, type, title, hreflang and length.
		 new_entry.addLink(href, "related" ,"application/atom+xml", "TITLE","", 150000);
		
		 return new_feed;
	}
	
	/**
	 * @return the outputFile
	 */
	public File getOutputFile() {
		return outputFile;
	}

	/**
	 * @param outputFile the outputFile to set
	 */
	public void setOutputFile(File outputFile) {
		this.outputFile = outputFile;
	}

}
