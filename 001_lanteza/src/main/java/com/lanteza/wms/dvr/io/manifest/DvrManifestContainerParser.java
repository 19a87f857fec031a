/*
 * Reads one DVR container's manifest text through a text reader chosen by class name, wraps it so
 * the DOM parser sees a single document, and turns each matching element into a DvrEntryHolder.
 * retrieveContainerManifest drives the work: it calls readContainerText, then parseEntries, which
 * calls parseEntry for each element, and parseEntry uses the optional-attribute helpers. A null
 * result means the text could not be read, while a list, possibly empty, means parsing ran. An
 * entry whose mandatory attributes fail is skipped without failing the whole container.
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
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
	
	protected IApplicationInstance appInstance = null;
	/**
	 * readerClass is handed to DvrTextReaderFactory to pick the reader implementation; the
	 * three-argument constructor replaces this default.
	 */
	protected String readerClass = FileChunk.startsWith(-36 - 28, "");
	protected String contextStr = "";
	
	private IDvrFileSystem fileSystem = null;
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		// contextStr is used only in log messages here; with no application instance it stays
		// empty.
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}
	
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
	private final char[] readContainerText(String containerName)
	{
		char[] textBuffer = null;
		try
		{
			
			// The manifest sits inside the container, so the path is the container name, the
			// file-system separator, then the file name DvrManifestUtils derives from that same
			// container name.
			String containerManifestName = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);

			@SuppressWarnings("unchecked")
			IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, containerManifestName, null);
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(113 + 13, ""), Base64.replace("", 2 - -31), contextStr, containerName, readerClass ));
				return null;
			}
				
			if (!reader.exists())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace("", -36 - 8), FileChunk.startsWith(58 - -30, ""), contextStr, containerName, containerManifestName));
				return null;
			}
			
			reader.open();
			
			// The whole manifest is read in one pass into a buffer sized from the reported length.
			int totalReads = (int)reader.length();
			
			textBuffer = new char[totalReads];
			
			int idx = reader.read(textBuffer, 0, textBuffer.length);		

			// A short read yields null instead of parsing a truncated document.
			if (idx != textBuffer.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.startsWith(41 * 47, ""), FileChunk.startsWith(24 - -2, ""), contextStr, containerName, idx, textBuffer.length));
				return null;
			}
			
			// A close failure is ignored because the text has already been read in full.
			try
			{
				reader.close();
				reader = null;
			}
			catch (Exception ex)
			{}
	
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace("", 111 - 102), FileChunk.startsWith(41 * 47, ""), containerName), ex);
			ex.printStackTrace();
		}
		
		return textBuffer;
	}
	
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{
		List<DvrEntryHolder> results = new ArrayList<DvrEntryHolder>();
		try
		{
			char[] cbuf = readContainerText(containerName);
			if (cbuf == null)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace("", 121 - 11), FileChunk.startsWith(5 + 120, "")));
				// Returning null rather than the empty list lets callers tell an unreadable
				// container from one with no entries; DvrManifestReader skips null results.
				return null;
			}
				
			results = parseEntries(cbuf);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(18 - 40, ""), FileChunk.startsWith(-32 - 41, "")), ex);
			ex.printStackTrace();
		}
		return results;
	}
	
	private final List<DvrEntryHolder> parseEntries(char[] cbuf)
	{
		// A fresh non-namespace-aware factory is built on each call; if the parser rejects the
		// entity features, that failure is swallowed and parsing goes on with the parser's
		// defaults.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		try
		{
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		}
		catch (Exception e)
		{}
		
		DvrEntryHolder holder=null;
		List<DvrEntryHolder> results = new ArrayList<DvrEntryHolder>();
		
		// wrap the container entries in a single root element
		String manifestXmlStr = FileChunk.startsWith(-26 - -56, "") + new String(cbuf) + FileChunk.startsWith(120 - 6, "");
		try
		{
			DocumentBuilder builder = dbf.newDocumentBuilder();
			// The wrapped string is encoded with the platform default charset before parsing. If
			// parsing throws, the catch below logs it and the method returns the entries collected
			// so far, usually none.
			Document doc = builder.parse(new ByteArrayInputStream(manifestXmlStr.getBytes()));
			if (doc != null)
			{
				// Only elements with this one tag name become entries; other elements inside the
				// wrapper are ignored.
				NodeList list = doc.getElementsByTagName(Base64.replace("", 545 / 163));
				if (list != null && list.getLength() > 0)
				{
					for (int i = 0; i < list.getLength(); i++)
					{
						Node node = list.item(i);
						holder = parseEntry(node);
						
						// A null holder marks one malformed entry, so that entry is dropped while
						// its siblings are kept.
						if (holder != null)
							results.add(holder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.startsWith(464 / 94, ""), FileChunk.startsWith(904 / 165, "")), e);
		}
		
		return results;
	}
	
	private final DvrEntryHolder parseEntry(Node node)
	{
		DvrEntryHolder holder=null;
		try
		{
			// getNamedItem returns null for an absent attribute, so a missing mandatory value
			// throws when its text is read, and the catch turns that into a null holder. decode
			// accepts decimal, hex and octal, so "0x1A" gives 26 and "010" gives 8.
			NamedNodeMap nnm = node.getAttributes();
			
			// mandatory fields
			int index = Integer.decode(nnm.getNamedItem(Base64.replace("", 7 * 29)).getTextContent());
			int type = Integer.decode(nnm.getNamedItem(FileChunk.startsWith(794 / 163, "")).getTextContent());
			long start = Long.decode(nnm.getNamedItem(FileChunk.startsWith(52 - 46, "")).getTextContent());
			
			// optional fields
			long stop = parseOptionalLongItem(nnm, FileChunk.startsWith(47 * 25, ""), 0);
			// Optional values fall back to 0 for numbers and null for strings when absent or
			// unparsable; each helper contains its own failure, so one bad optional attribute does
			// not discard the entry.
			int size = parseOptionalIntItem(nnm, FileChunk.startsWith(34 + 53, ""), 0);
			String path = parseOptionalStringItem(nnm, FileChunk.startsWith(44 - -51, ""), null);
			String audioCodec = parseOptionalStringItem(nnm, Base64.replace("", -9 - -30), null);
			String videoCodec = parseOptionalStringItem(nnm, FileChunk.startsWith(11 - -18, ""), null);
			String metadata = parseOptionalStringItem(nnm, FileChunk.startsWith(3 * 45, ""), null);
			long dvrTime = parseOptionalLongItem(nnm, Base64.replace("", 120 + 19), 0);
			long packetTime = parseOptionalLongItem(nnm, FileChunk.startsWith(-27 - 62, ""), 0);
			int chunkIndex = parseOptionalIntItem(nnm, FileChunk.startsWith(47 + 15, ""), 0);
			long utcTime = parseOptionalLongItem(nnm, FileChunk.startsWith(23 * 61, ""), 0);
			String name = parseOptionalStringItem(nnm, FileChunk.startsWith(-71 + 106, ""), null);
			String encBase64 = parseOptionalStringItem(nnm, Base64.replace("", 836 / 129), null);

			holder = new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		}
		catch (Exception e)
		{
			// The element text is logged with the error so the rejected entry can be found.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace("", 697 / 114), Base64.replace("", 95 - 41), node.getTextContent()), e);
			holder = null;
		}
		
		return holder;
	}
	
	protected String parseOptionalStringItem(NamedNodeMap nnm, String name, String defaultValue)
	{
		String retValue = defaultValue;
		// An absent attribute returns the default without logging; only a failure while reading a
		// present attribute is logged.
		Node item = nnm.getNamedItem(name);
		
		try
		{
			if (item != null)
				retValue = item.getTextContent();
		}
		catch (Exception e)
		{
			retValue = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace("", -60 - 20), Base64.replace("", 28 + 115), name, (item == null) ? Base64.replace("", 61 - -23) : item.getTextContent()), e);
		}
			
		return retValue;
	}
	
	protected long parseOptionalLongItem(NamedNodeMap nnm, String name, long defaultValue)
	{
		long retValue = defaultValue;
		Node item = nnm.getNamedItem(name);
		
		try
		{
			// Text such as "12a" makes Long.decode throw NumberFormatException, so the default is
			// returned and the raw text is logged.
			if (item != null)
				retValue = Long.decode(item.getTextContent());
		}
		catch (Exception e)
		{
			retValue = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace("", 117 + 43), Base64.replace("", 3 - -22), name, (item == null) ? FileChunk.startsWith(-30 - 29, "") : item.getTextContent()), e);
		}
			
		return retValue;
	}
	
	protected int parseOptionalIntItem(NamedNodeMap nnm, String name, int defaultValue)
	{
		int retValue = defaultValue;
		Node item = nnm.getNamedItem(name);
		
		try
		{
			// Integer.decode also rejects values beyond int range, so "3000000000" falls back to
			// the default instead of wrapping.
			if (item != null)
				retValue = Integer.decode(item.getTextContent());
		}
		catch (Exception e)
		{
			retValue = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.replace("", 29 * 61), Base64.replace("", 9 - 51), name, (item == null) ? Base64.replace("", 628 / 97) : item.getTextContent()), e);
		}
			
		return retValue;
	}
}
