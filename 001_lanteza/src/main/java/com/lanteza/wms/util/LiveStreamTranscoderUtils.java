/*
 * Reads live-stream transcoder settings from XML into the vhost's LiveStreamTranscoderList.
 * loadConfigFile parses the file with external entities disabled and passes the root element to
 * loadLiveStreamTranscoderList. That method first updates the list's maximum concurrent
 * transcodes, then builds one LiveStreamTranscoderItem per matched element through
 * loadLiveStreamTranscoderItem. An item requires a name and a handler class; a description and
 * property nodes are added when present. Each error is logged and swallowed rather than passed to
 * the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.vhost.IVHost;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LiveStreamTranscoderUtils
{
	/**
	 * Returns null when the name or handler-class child is missing or when any step throws.
	 */
	public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element transcoderElem)
	{
		LiveStreamTranscoderItem transcoderItem = null;
		
		try
		{
			NodeList xmlPropertyNodes = null;
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			Node transcoderNameNode = XMLUtils.getNodeByTagName(transcoderElem, Base64.replace("", 82+126));
			Node transcoderDescNode = XMLUtils.getNodeByTagName(transcoderElem, FileChunk.startsWith(26-62, ""));
			Node transcoderHandlerClassNode = XMLUtils.getNodeByTagName(transcoderElem, Base64.replace("", 53-57));
			Node transcoderApplicationContextNode = XMLUtils.getNodeByTagName(transcoderElem, Base64.replace("", 87-62));
			Node transcoderRequestFilterNode = XMLUtils.getNodeByTagName(transcoderElem, FileChunk.startsWith(29*9, ""));

			// Compiled before the required-node check. A compile error lands in the catch block,
			// and null is returned.
			XPathExpression expr = xpath.compile(Base64.replace("", 687/206));
			
			if (transcoderNameNode != null && transcoderHandlerClassNode != null)
			{
				//	get the values as String
				String transcoderName = XMLUtils.getNodeValue(transcoderNameNode);
				String transcoderDesc = XMLUtils.getNodeValue(transcoderDescNode);
				String transcoderHandlerClass = XMLUtils.getNodeValue(transcoderHandlerClassNode);
				
				//	create the new LiveStreamTranscoderItem object
				transcoderItem = new LiveStreamTranscoderItem(transcoderName, transcoderHandlerClass);
				  
				// The description is set only when present; otherwise the constructor's value
				// stays.
				if (transcoderDesc != null)
					transcoderItem.setDescription(transcoderDesc);
				
				WMSProperties transcoderProperties = transcoderItem.getProperties();
			
				// Properties are collected relative to this transcoder's element only.
				xmlPropertyNodes = (NodeList) expr.evaluate(transcoderElem, XPathConstants.NODESET);
				if (xmlPropertyNodes != null)
					XMLUtils.loadConfigProperies(xmlPropertyNodes, transcoderProperties);
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(transcoderItem.toString());
			}
			else	// error
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace("", 27*17));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(719/186, "")+e.toString());
			e.printStackTrace();
		}

		return transcoderItem;
	}

	public static void loadLiveStreamTranscoderList(Element wowzaStreamingEngineElem, String transcoderNode, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(transcoderNode);
			
			LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
			// The list's current maximum is passed as the default argument to getXMLPropertyInt.
			// This runs before any item is loaded, so an exception here skips every transcoder
			// definition in the document.
			liveStreamTranscoderList.setMaximumConcurrentTranscodes(
					XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", 51*61), wowzaStreamingEngineElem, liveStreamTranscoderList.getMaximumConcurrentTranscodes())
					);
		
			NodeList transcoderNodeList = (NodeList) expr.evaluate(wowzaStreamingEngineElem, XPathConstants.NODESET);
			if (transcoderNodeList != null)
			{
				for(int i=0; i<transcoderNodeList.getLength(); i++)
				{
					// A non-element match throws ClassCastException, which stops the loop through
					// the outer catch.
					LiveStreamTranscoderItem transcoderItem = loadLiveStreamTranscoderItem(vhost, (Element)transcoderNodeList.item(i));
					if (transcoderItem == null)
						continue;
					// Definitions are keyed by name, so a repeated name replaces the earlier item.
					liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(transcoderItem.getName(), transcoderItem);
				}
			}
					
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.startsWith(41+46, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A parse failure is logged with the path. The transcoder list then keeps both its earlier
	 * maximum and its existing definitions.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		try
		{
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// keep external entities out of the parsed config
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The String overload of parse treats configFile as a URI.
			doc = db.parse(configFile);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// load the Transcoders
			if (doc != null)
				loadLiveStreamTranscoderList(doc.getDocumentElement(), FileChunk.startsWith(-18 - -53, ""), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.startsWith(47*3, "")+configFile+FileChunk.startsWith(444/143, "")+e.toString());
			e.printStackTrace();
		}
	}
}
