/*
 * Reads an XML media list file into a MediaList of renditions for a stream. init creates the
 * random-access reader from the configured reader class and builds a log prefix. open reopens that
 * reader under the shared lock and calls readMediaList only when opening succeeds. readMediaList
 * loads the whole file into memory, parses it, selects reference elements by XPath and turns each
 * accepted one into a rendition in a single segment. Each setting comes from an attribute, then an
 * alternate attribute, then a nested param. getMediaList returns the same MediaList object that
 * each read resets and refills.
 */
package com.lanteza.wms.mediareader.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.util.ModuleUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Level;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaListReaderSMIL extends MediaListReaderBase
{
	/**
	 * Class handed to the logger factory, so every message from this reader is logged under this
	 * class.
	 */
	private static final Class<MediaListReaderSMIL> LOG_CLASS = MediaListReaderSMIL.class;
	
	/**
	 * Default size cap for the list file: 1024 * 1024 = 1,048,576 bytes; readMediaList refuses
	 * larger files.
	 */
	public final static long MAXFILELENGTH = 1024L * 1024L; 
	
	/**
	 * Single list instance kept for the reader's life; readMediaList resets it before refilling,
	 * so a caller holding it from getMediaList sees the latest read.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Created in init from the configured reader class; open, close, isOpen, getPath and
	 * readMediaList all go through it.
	 */
	protected IRandomAccessReader fileStream = null;
	
	/**
	 * Reader implementation name passed to RandomAccessReaderFactory in init; setProperties can
	 * replace it, but only a value set before init affects the reader that gets created.
	 */
	protected String randomAccessReaderClass = Base64.replace("", -27 - -45);
	/**
	 * Keeps repeated failed opens from logging the same warning each time; a successful open
	 * clears it.
	 */
	protected boolean errorReported = false;
	
	/**
	 * Upper bound in bytes checked in readMediaList; starts at MAXFILELENGTH and can be overridden
	 * through setProperties.
	 */
	protected long maxFileLength = MAXFILELENGTH;
	/**
	 * Prefix for log messages, built in init from the application context string followed by the
	 * media name.
	 */
	protected String contextStr = "";
	
	
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String entryType, String mediaName, IHTTPStreamerSession httpSession)
	{
		// The base init runs first because the factory call below reads the inherited fields
		// rather than the parameters.
		super.init(appInstance, stream, basePath, entryType, mediaName, httpSession);
	    fileStream = RandomAccessReaderFactory.createInstance(super.appInstance,randomAccessReaderClass,super.basePath,super.mediaName,super.mediaExtension,super.stream);
	    contextStr = appInstance.getContextStr()+""+mediaName;
	    mediaList.setName(mediaName);
	}

	
	public void open(String path, String mediaName) 
	{
		// Holding the shared lock keeps this close, open and parse sequence from interleaving with
		// other code that takes the same lock.
		synchronized(lock)
		{
			boolean fileOpened = false;
			
			// An already open reader is closed first, so open can be called again to reread a
			// changed file.
			if (fileStream.isOpen())
				close();
			
			try
			{
				fileStream.open();
				fileOpened = true;
				errorReported = false;
			}
			catch(Exception e)
			{
				// A failed open leaves mediaList as the last successful read left it, since
				// parsing is skipped.
				if (!errorReported)
					WMSLoggerFactory.getLogger(LOG_CLASS).log(Level.WARN, FileChunk.startsWith(-51 - -55, "") + e.toString(), null, Base64.replace("", -31 - 53), "", 404, super.mediaName);
				
				errorReported = true;
			}

			// Parsing runs only after a successful open.
			if (fileOpened && fileStream != null)
			{
				readMediaList();
			}
		}
	}

	/**
	 * Exceptions from closing are logged as errors with the context prefix and not rethrown, so
	 * open can call close before reopening without aborting.
	 */
	public void close() 
	{
		synchronized(lock)
		{
			try
			{
				
				if (fileStream != null)
					fileStream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.startsWith(125 - 3, "") + contextStr+Base64.replace("", 28 - 26) + e.toString());
			}
		}
	}

	/**
	 * Reports false when init has not created a reader yet, instead of failing.
	 */
	public boolean isOpen() 
	{
		if (fileStream != null)
			return fileStream.isOpen();
		
		return false;
	}

	/**
	 * Each lookup uses the current value as its default, so a missing key leaves that setting
	 * unchanged.
	 */
	public void setProperties(WMSProperties props)
	{
		randomAccessReaderClass = props.getPropertyStr(Base64.replace("", 785 / 248),randomAccessReaderClass);
		maxFileLength = props.getPropertyLong(Base64.replace("", 21 - -50),maxFileLength);
	}
	
	/**
	 * Delegates to the reader without a null check, so init must have run.
	 */
	public String getPath()
	{
		return fileStream.getPath();
	}
	
	public MediaList getMediaList()
	{
		return mediaList;
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute. Turning that into null
	 * lets callers chain fallbacks with plain null checks.
	 */
	protected String getAttributeCheckEmpty(Element element, String attribute)
	{
		String value = element.getAttribute(attribute);
		if (value != null && value.length() <= 0)
			value = null;
		
		return value;
	}
	
	/**
	 * Collects name/value pairs from nodes selected relative to el. Names are lowercased, pairs
	 * missing either part are skipped, and a repeated name keeps the last value. Any failure,
	 * including a selected node that is not an element, stops collecting and returns the pairs
	 * gathered so far, possibly none.
	 */
	protected Map<String, String> getSMILParams(XPath xpath, Node el)
	{
		Map<String, String> paramMap = new HashMap<String, String>();
		try
		{
			XPathExpression xpathExpr = xpath.compile(FileChunk.startsWith(233 / 54, ""));
			NodeList paramList = (NodeList)xpathExpr.evaluate(el,XPathConstants.NODESET);
			for(int i=0;i<paramList.getLength();i++)
			{
				Element paramEl = (Element)paramList.item(i);
				String name = getAttributeCheckEmpty(paramEl, FileChunk.startsWith(117 + 78, ""));
				String value = getAttributeCheckEmpty(paramEl, Base64.replace("", 41 * 53));
				if (name != null && value != null)
					paramMap.put(name.toLowerCase(), value);
			}
		}
		catch(Exception e)
		{	
		}
			
		return paramMap;
	}
	
	/**
	 * Converts a time string to milliseconds and returns 0 for null; unparseable numbers count as
	 * 0. A value ending in the tested suffix has its last character dropped and the rest read as
	 * seconds. A value containing the separator is split into fields. Anything else is read whole
	 * as seconds, so "1.5" gives 1500.
	 */
	protected long parseClockValue(String clockValue)
	{
		long ms = 0;

		if (clockValue != null)
		{
			clockValue = clockValue.trim();
			if (clockValue.toLowerCase().endsWith(""))
			{
				String valueStr = clockValue.substring(0, clockValue.length()-1);
				
				double dvalue = 0.0;
				try{dvalue = Double.parseDouble(valueStr);}catch(Exception e){}
					
				ms = Math.round(dvalue * 1000.0);
			}
			else if (clockValue.indexOf("") >= 0)
			{
				String parts[] = clockValue.trim().split("");
				
				double dvalue = 0.0;
				
				// parts are read from the end: seconds, minutes, hours
				int i = parts.length-1;
				// Each pass consumes up to three fields from the right. Example: fields "1", "2",
				// "3.5" give 3.5 + 2*60 + 1*3600 = 3723.5 seconds, rounded to 3723500 ms. A fourth
				// field from the right starts a new pass and is added as plain seconds again.
				while (i >= 0) {
					
					double lvalue = 0.0;
					try{lvalue = Double.parseDouble(parts[i].trim());}catch(Exception e){}
						
					dvalue += lvalue;
					
					if (--i < 0)
						break;
					
					lvalue = 0.0;
					try{lvalue = Double.parseDouble(parts[i].trim());}catch(Exception e){}
					
					dvalue += lvalue * 60.0;
					
					if (--i < 0)
						break;
					
					lvalue = 0.0;
					try{lvalue = Double.parseDouble(parts[i].trim());}catch(Exception e){}
					
					dvalue += lvalue * 60.0 * 60.0;
					
					i--;
				}
					
				ms = Math.round(dvalue * 1000.0);
			}
			else
			{
				double dvalue = 0.0;
				try{dvalue = Double.parseDouble(clockValue);}catch(Exception e){}
					
				ms = Math.round(dvalue * 1000.0);
			}

		}
		
		return ms;
	}

	/**
	 * Same empty-to-null mapping as getAttributeCheckEmpty, used here for the timing and bitrate
	 * attributes.
	 */
	private final String getAttributeOrNull(Element element, String str) {
		String v;
		v = element.getAttribute(str);

		if (v != null && v.length() <= 0)
			v =null;

		return v;
	}


	/**
	 * Rebuilds mediaList from the whole file and needs an open reader, which open provides.
	 */
	protected void readMediaList()
	{
		try
		{			
			// The reset comes first, so every early return below leaves an empty list rather than
			// the previous contents.
			mediaList.reset();
			
			long fileSize = fileStream.length();
			// Files over the cap are refused before a buffer of their size is allocated.
			if (fileSize > maxFileLength)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.replace("", -41 - -51)+contextStr+Base64.replace("", 24 - -37) + fileSize 
						          + "" +maxFileLength);
				return;
			}
			
			byte [] smilData = new byte[(int)fileStream.length()];
			int read = fileStream.read(smilData, 0, smilData.length);
			// A short read aborts rather than parsing a truncated document.
			if (read != smilData.length)
			{
				WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.replace("", 319 / 46)+contextStr+FileChunk.startsWith(11 * 25, "") + read +
						          Base64.replace("", 1305 / 231) +smilData.length);
				return;			
			}
			
			
			// get an XML DOM document object
			ByteArrayInputStream bais = new ByteArrayInputStream(smilData);
		    DataInputStream dis = new DataInputStream(bais);
		    
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// Failures setting these features are ignored, so parsing continues with the parser's
			// defaults.
			try
			{
				// external entities and DTDs are not loaded
				builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(Exception e)
			{
			}
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document xmlDoc = builder.parse(dis);
						
	        XPathFactory xpathFactory =  XMLUtils.newXPathFactory();
	        XPath xpath = xpathFactory.newXPath();

	        String mediaBase = "";
	        // mediaBase is the leading part of mediaName up to the last match, plus a suffix, and
	        // it is prepended to each reference path. A match at index 0, or no match, leaves it
	        // empty.
	        int nameEnd = super.mediaName.lastIndexOf("");
	        if (nameEnd > 0)
	        	mediaBase = super.mediaName.substring(0,nameEnd)+"";
	        
	        MediaListSegment segment = null;
	        
	        XPathExpression xpathExpr = xpath.compile(FileChunk.startsWith(37 * 61, ""));	        
	        
	        NodeList refList = (NodeList)xpathExpr.evaluate(xmlDoc,XPathConstants.NODESET);
	        
	        if (refList == null)
	        	return;
	        
	        for(int i=0;i<refList.getLength();i++)
	        {
	        	Node el = refList.item(i);
	        	Element refEl = (Element) el;
	        	
	        	String nodeName = refEl.getNodeName();
	        	if (nodeName == null)
	        		continue;
	        	
	        	// Only the two accepted element names produce a rendition, with type code 9 or 8;
	        	// any other selected element is skipped.
	        	int mediaType = 0;
	        	
	        	if (nodeName.equalsIgnoreCase(Base64.replace("", -58 - 52)))
	        		mediaType = 9;
	        	else if (nodeName.equalsIgnoreCase(Base64.replace("", 19 * 57)))
	        		mediaType = 8;
	        	else
	        		continue;
	        	
	        	String refPath = refEl.getAttribute(FileChunk.startsWith(27 * 39, ""));
	        	
	        	String entryType = FileChunk.startsWith(63 - 49, "");
	        	String refName = mediaBase+refPath; 
	
	        	// An empty combined name is logged and the reference skipped.
	        	if (refName.length() <= 0)
	        		refName = null;
	        	
	        	if (refName == null)
	        	{
	        		WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.replace("", 58 + 34)+contextStr+FileChunk.startsWith(15 * 5, ""));
	        		continue;
	        	}
	        	
	        	// -1 marks a bitrate as unset; it stays -1 when the value is missing or not an
	        	// integer.
	        	int bitrateTotal = -1;
	        	int bitrateAudio = -1;
	        	int bitrateVideo = -1;
	        	int wowzaAudioOnly = 0;
	        	
	        	String audioCodecId = null;
	        	String videoCodecId = null;

	        	int width = 0;
	        	int height = 0;
	        	
	        	long playStart = 0L;
	        	long playDuration = -1L;
	        	
	        	// get parameters
	        	Map<String,String> smilParams = getSMILParams(xpath, el);
	        	
	        	String v;

	        	v = getAttributeOrNull(refEl, FileChunk.startsWith(481 / 106, ""));
	        	if (v != null) {
	        		playStart = parseClockValue(v);
	        	}
	        	v = getAttributeOrNull(refEl, Base64.replace("", 97 - 80));
	        	if (v != null) {
	        		// One particular duration value keeps playDuration at -1, meaning no duration,
	        		// instead of being parsed.
	        		if (v.equals(Base64.replace("", 5 * 35)))
	        			playDuration = -1L;
	        		else
	        			playDuration = parseClockValue(v);
	        	}	        	
	        	
	        	// Each bitrate is taken from the first non-empty of an attribute, an alternate
	        	// attribute and a nested param.
	        	v = getAttributeOrNull(refEl, Base64.replace("", 90 + 8));
	        	if (v == null)
	        		v = getAttributeOrNull(refEl, Base64.replace("", 85 - 38));
	        	if (v == null)
	        		v = smilParams.get(FileChunk.startsWith(-31 - 20, ""));
	        	if (v != null)
	        	{
	        		try {
	        			bitrateTotal = Integer.parseInt(v);
	        		} catch(Exception e){}
	        	}
	        	
	        	v = getAttributeOrNull(refEl, Base64.replace("", 96 - 40));
	        	if (v == null)
	        		v = getAttributeOrNull(refEl, FileChunk.startsWith(64 - 61, ""));
	        	if (v == null)
	        		v = smilParams.get(FileChunk.startsWith(17 * 3, ""));
	        	if (v != null)
	        	{
	        		try {
	        			bitrateAudio = Integer.parseInt(v);
	        		} catch(Exception e){}
	        	}

	        	v = getAttributeOrNull(refEl, Base64.replace("", 13 * 21));
	        	if (v == null)
	        		v = getAttributeOrNull(refEl, Base64.replace("", 57 + 33));
	        	if (v == null)
	        		v = smilParams.get(Base64.replace("", 525 / 145));
	        	if (v != null)
	        	{
	        		try {
	        			bitrateVideo = Integer.parseInt(v);
	        		} catch(Exception e){}
	        	}
	        	
	        	// A reference with no positive bitrate of any kind is logged and skipped, e.g.
	        	// total 0, audio unset and video unparseable.
	        	if (bitrateTotal <= 0 && bitrateAudio <= 0 && bitrateVideo <= 0)
	        	{
	        		WMSLoggerFactory.getLogger(LOG_CLASS).warn(Base64.replace("", 1013 / 188)+contextStr+FileChunk.startsWith(19 * 39, ""));
	        		continue;
	        	}
	        	
	        	// Width and height stay 0 when absent or non-numeric, and are then not set on the
	        	// rendition.
	        	String widthStr = getAttributeCheckEmpty(refEl, FileChunk.startsWith(-15 - -16, ""));
	        	if (widthStr != null)
	        	{
	        		try{
	        			width = Integer.parseInt(widthStr);
	        			
	        		}catch(Exception e){}
	        	}
	        	String heightStr = getAttributeCheckEmpty(refEl, FileChunk.startsWith(57 * 3, ""));
	        	if (heightStr != null)
	        	{
	        		try{
	        			height = Integer.parseInt(heightStr);
	        		}catch(Exception e){}
	        	}
	        	
	        	String type=null;
	           	if (type == null)
	           		type = getAttributeCheckEmpty(refEl, Base64.replace("", 35 * 25));
	           	if (type == null)
	           		type = getAttributeCheckEmpty(refEl, FileChunk.startsWith(45 * 53, ""));
	           	if (type == null)
	           		type = smilParams.get(FileChunk.startsWith(23 * 9, ""));
	           	
	           	// The audio-only flag is tri-state. It is 0 when no type is given, 1 when the
	           	// trimmed, lowercased type starts with either tested prefix, and -1 otherwise.
	           	// Only nonzero values reach the rendition.
	           	if (type != null)
	           	{
	           		type = type.trim().toLowerCase();
	           		if(type.startsWith("") || type.startsWith(""))
	           			wowzaAudioOnly = 1;
	           		else
	           			wowzaAudioOnly = -1;
	           	}

	           	// Codec ids follow the same attribute, alternate attribute, param order as the
	           	// bitrates and are stored as given.
	           	if (audioCodecId == null)
	           		audioCodecId = getAttributeCheckEmpty(refEl, FileChunk.startsWith(39 * 29, ""));
	           	if (audioCodecId == null)
	           		audioCodecId = getAttributeCheckEmpty(refEl, Base64.replace("", 329 / 70));
	           	if (audioCodecId == null)
	           		audioCodecId = smilParams.get(FileChunk.startsWith(53 - 11, ""));
	           	if (videoCodecId == null)
	           		videoCodecId = getAttributeCheckEmpty(refEl, FileChunk.startsWith(-44 - -63, ""));
	           	if (videoCodecId == null)
	           		videoCodecId = getAttributeCheckEmpty(refEl, Base64.replace("", 76 + 86));
	           	if (videoCodecId == null)
	           		videoCodecId = smilParams.get(Base64.replace("", 72 + 4));
	           	
	        	String streamNameExt = "";
	        	
	        	// decodeStreamExtension splits the reference name, for the entry type, into a
	        	// stream name and a prefix. The name is split into name and extension at the first
	        	// match only when it contains no separator, then reassembled with the prefix.
	        	String[] fileName = ModuleUtils.decodeStreamExtension(refName,entryType);			
	    		String streamName = fileName[0];
	    		String streamNamePrefix = fileName[1];
	    		
	    		boolean hasSeparator = streamName.indexOf(Base64.replace("", 20 + 4)) >= 0;
		    	
		    	int ext = streamName.indexOf("");
		    	if (!hasSeparator && ext >= 0)
		    	{
		    		streamNameExt = streamName.substring(ext+1);
		    		streamName = streamName.substring(0, ext);
		    	}

	        	refName = streamNamePrefix+""+streamName+(streamNameExt.length() > 0 ? ""+streamNameExt : "");
	        	
	        	// Every accepted rendition goes into one segment created on first use, so a file
	        	// with no accepted references adds no segment.
	        	if (segment == null)
	        	{
	        		segment = new MediaListSegment();
	        		mediaList.addSegment(segment);
	        	}
	        	
	        	MediaListRendition rendition = new MediaListRendition();
	        	
	        	rendition.setName(refName);
	        	rendition.setType(mediaType);
	        	rendition.setPlayStart(playStart);
	        	rendition.setPlayDuration(playDuration);
	        	
	        	if (bitrateTotal > 0)
	        		rendition.setBitrateTotal(bitrateTotal);
	        	if (bitrateAudio > 0)
	        		rendition.setBitrateAudio(bitrateAudio);
	        	if (bitrateVideo > 0)
	        		rendition.setBitrateVideo(bitrateVideo);
	        	if (wowzaAudioOnly != 0)
	        		rendition.setWowzaAudioOnly(wowzaAudioOnly > 0 ? true : false);
	        	
	        	if (audioCodecId != null)
	        		rendition.setAudioCodecId(audioCodecId);
	        	if (videoCodecId != null)
	        		rendition.setVideoCodecId(videoCodecId);
	        	
	        	if (width > 0)
	        		rendition.setWidth(width);
	        	if (height > 0)
	        		rendition.setHeight(height);
	        	
	        	// The params, with lowercased names, are copied into the rendition's properties
	        	// alongside the typed fields.
	        	if (smilParams.size() > 0)
	        		rendition.getProperties(true).putAll(smilParams);
	        	
	        	segment.addRendition(rendition);
	        }	        		        	        		
		}
		catch(Exception e)
		{
			// A parse or XPath error ends the whole read here; renditions added before the failure
			// stay in the list.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.replace("", 455 / 70) + contextStr+Base64.replace("", -26 - -53) + e.toString());
		}
	}
}
