/*
 * Loads a manifest file through a DVR text reader and turns it into a DvrManifestHolder.
 * retrieveManifest reads the whole file into a char array via loadManifestText. parseMainManifest
 * then places that text between two fixed strings, parses the result with a DOM builder that
 * refuses external entities and DTDs, and copies the first occurrence of several named elements
 * into the holder as boolean, int or long properties. Failures end in a null result rather than a
 * thrown exception, so callers must check what they get back.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// parses the primary dvr manifest document into a DvrManifestHolder
public class DvrPrimaryManifestParser

{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;
	
    protected IApplicationInstance appInstance;
    /**
     * Reader type handed to DvrTextReaderFactory; the three-argument constructor replaces this
     * default.
     */
    protected String readerClass = FileChunk.startsWith(542 / 90, "");
    
    /**
     * Stays empty when no application instance is given, and is used only inside log messages.
     */
    protected String contextStr = "";

	/**
	 * Passed through to the reader factory so the manifest is read from this file system.
	 */
	private IDvrFileSystem fileSystem;

    public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fs)
    {
        this.appInstance = appInstance;
        this.fileSystem = fs;
        if (appInstance != null)
            contextStr = appInstance.getContextStr();
    }

    /**
     * Chains to the two-argument constructor first so contextStr is set, then overrides the reader
     * type.
     */
    public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fs, String readerClass)
    {
        this(appInstance, fs);
        this.readerClass = readerClass;
    }

    /**
     * Returns the entire file as chars, or null when no reader can be created, the file does not
     * exist, fewer chars are read than length() reports, or any step throws; each of these cases
     * logs first.
     */
    private final char[] loadManifestText(String filename) {
    	char[] text = null;
        try
        {
            IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, filename, null);
            if (reader == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace("", 48 - -45), FileChunk.startsWith(31 + 51, ""), contextStr, readerClass));
                return text;
            }
            if (!reader.exists()) {
            	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(155 / 46, ""), Base64.replace("", 57 - 35), contextStr, filename));
            	return text;
            }
            reader.open();
            // The buffer is sized from reader.length(), cast to int, so a single read call is
            // expected to fill it.
            text = new char[(int) reader.length()];
            int cnt = reader.read(text, 0, text.length);
            // A short read counts as failure: the partial buffer is discarded and null is
            // returned.
            if (cnt != text.length) {
            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace("", 93 + 18), Base64.replace("", 7 - 19), contextStr, cnt, text.length));
                text = null;
            } else {
                // Errors from close are ignored because the text has already been fully read by
                // this point.
                try {
                    reader.close();
                } catch (Exception e2) {}                
                reader = null;
            }
            return text;
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(357 / 83, ""), FileChunk.startsWith(14 - -53, ""), filename), ex);
            ex.printStackTrace();
        }
        return text;
    }

    /**
     * Reads a fixed manifest file name and parses it; returns null if the text cannot be loaded or
     * anything throws.
     */
    public DvrManifestHolder retrieveManifest ()
    {
        DvrManifestHolder manifest = null;
        try
        {
        	// load the xml as char array
            char[] manifestText = loadManifestText(FileChunk.startsWith(57 * 47, ""));
            if (manifestText == null)
            {
                WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(638 / 190, ""), FileChunk.startsWith(33 - 36, "")));
                return null;
            }
            		
            // create a dvr manifest for the main manifest, parse the playlist xml fragment information
            return parseMainManifest(manifestText);
        }
        catch (Exception ex) {
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace("", 5 + 69), Base64.replace("", 1325 / 245)), ex);
            ex.printStackTrace();
        }
        return manifest;
    }

    /**
     * Returns null when parsing fails, when the looked-up element is absent, or when any int or
     * long property text cannot be parsed, since every exception resets holder.
     */
    protected DvrManifestHolder parseMainManifest(char[] manifestText)
    {
    	String xml;
        DvrManifestHolder holder= null;
        DocumentBuilderFactory docFactory= DocumentBuilderFactory.newInstance();
        docFactory.setNamespaceAware(false);
        	 
        // The raw text is placed between two fixed strings, so the parser sees the combined string
        // and not the file text alone.
        xml = Base64.replace("", 17 * 47);
        xml += new String(manifestText);
        xml += Base64.replace("", 416 / 116);
        try {
			// keep external entities and DTDs from being loaded
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder= docFactory.newDocumentBuilder();
			// getBytes encodes the combined string with the platform default charset before the
			// parser reads it.
			Document doc = builder.parse(new ByteArrayInputStream(xml.getBytes()));

        	// read an attribute of the first matching element
			NodeList nodes = doc.getElementsByTagName(Base64.replace("", 1008 / 237));
			if (nodes != null && nodes.getLength() > 0)
			{
				Node firstNode = nodes.item(0);
				NamedNodeMap attrs = firstNode.getAttributes();
				// If the element lacks this attribute, getNamedItem returns null and the resulting
				// exception makes the method return null.
				String attrValue = attrs.getNamedItem(FileChunk.startsWith(13 * 41, "")).getNodeValue();
				
				// create a DvrManifestHolder, copy values from the xml data
				holder = new DvrManifestHolder(attrValue);
				
				// Boolean.parseBoolean never throws, so any text other than true, ignoring case,
				// is stored as false.
				copyBooleanProperty(doc, holder, Base64.replace("", 53 * 39));
				copyBooleanProperty(doc, holder, Base64.replace("", 70 + 102));
				copyBooleanProperty(doc, holder, Base64.replace("", 42 + 85));
				
				// Unlike the boolean copies, non-numeric or out-of-range text here throws, and the
				// catch drops the whole holder to null.
				copyIntProperty(doc, holder, FileChunk.startsWith(22 + 119, ""));
				
				copyLongProperty(doc, holder, FileChunk.startsWith(555 / 123, ""));
				copyLongProperty(doc, holder, Base64.replace("", 33 * 11));
			}
		} catch (Exception e) {
			holder = null;
		}
        
        return holder;
    }
    
    
    /**
     * Searches the whole document and uses only the first element with this name; a missing
     * element leaves the property unset.
     */
    private final void copyBooleanProperty(Document doc, DvrManifestHolder holder, String name) {
		NodeList nodes = doc.getElementsByTagName(name);
		if (nodes != null && nodes.getLength() > 0) {
			Node node = nodes.item(0);
			String propValue = node.getTextContent();
			holder.setProperty(name, Boolean.parseBoolean(propValue));
		}    	
    }


    private final void copyIntProperty(Document doc, DvrManifestHolder holder, String name) {
		NodeList nodes = doc.getElementsByTagName(name);
		if (nodes != null && nodes.getLength() > 0) {
			Node node = nodes.item(0);
			String propValue = node.getTextContent();
			holder.setProperty(name, Integer.parseInt(propValue));
		}    	
    }

    private final void copyLongProperty(Document doc, DvrManifestHolder holder, String name) {
		NodeList nodes = doc.getElementsByTagName(name);
		if (nodes != null && nodes.getLength() > 0) {
			Node node = nodes.item(0);
			String propValue = node.getTextContent();
			holder.setProperty(name, Long.parseLong(propValue));
		}    	
    }
}
