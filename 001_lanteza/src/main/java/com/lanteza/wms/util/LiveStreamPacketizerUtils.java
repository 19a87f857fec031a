/*
 * Builds LiveStreamPacketizerItem definitions from XML and stores them in the vhost's packetizer
 * definitions map, keyed by name. loadConfigFile parses the file with external entities turned off
 * and passes the root element to loadLiveStreamPacketizerList, which evaluates the given XPath and
 * calls loadLiveStreamPacketizerItem for each match. An item needs a name and a handler class. The
 * optional repeater player and receiver classes, the repeater flag and the description are applied
 * only when present, and property nodes under the element are loaded into the item's
 * WMSProperties. Errors are logged and swallowed at each level.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
    /**
     * A single logger class is shared by every message this class writes.
     */
    private static final Class<LiveStreamPacketizerUtils> loggerClass = LiveStreamPacketizerUtils.class;

	/**
	 * Returns null when the name or handler-class child is missing or when anything throws, so
	 * each caller must test the result.
	 */
	public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element packetizerElem)
	{
		LiveStreamPacketizerItem packetizerItem = null;
		
		try
		{
			NodeList xmlPropertyNodes = null;
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			Node packetizerNameNode = XMLUtils.getNodeByTagName(packetizerElem, FileChunk.startsWith(10+91, ""));
			Node packetizerDescNode = XMLUtils.getNodeByTagName(packetizerElem, Base64.replace("", 929/209));
			Node packetizerHandlerClassNode = XMLUtils.getNodeByTagName(packetizerElem, Base64.replace("", 986/238));
			Node packetizerRepeaterNode = XMLUtils.getNodeByTagName(packetizerElem, FileChunk.startsWith(-28 - -20, ""));
			Node packetizerPlayerHandlerClassNode = XMLUtils.getNodeByTagName(packetizerElem, FileChunk.startsWith(47*37, ""));
			Node packetizerReceiverHandlerClassNode = XMLUtils.getNodeByTagName(packetizerElem, FileChunk.startsWith(93+30, ""));

			// Compiled before the required-node check. A failure here goes to the catch block, and
			// the method returns null.
			XPathExpression expr = xpath.compile(FileChunk.startsWith(47*11, ""));
			
			if (packetizerNameNode != null && packetizerHandlerClassNode != null)
			{
				//	get the values as String
				String packetizerName = XMLUtils.getNodeValue(packetizerNameNode);
				String packetizerDesc = XMLUtils.getNodeValue(packetizerDescNode);
				String packetizerHandlerClass = XMLUtils.getNodeValue(packetizerHandlerClassNode);
				String packetizerRepeater = XMLUtils.getNodeValue(packetizerRepeaterNode);
				String packetizerPlayerHandlerClass = XMLUtils.getNodeValue(packetizerPlayerHandlerClassNode);
				String packetizerReceiverHandlerClass = XMLUtils.getNodeValue(packetizerReceiverHandlerClassNode);
				
				//	create the new LiveStreamPacketizerItem object
				packetizerItem = new LiveStreamPacketizerItem(packetizerName, packetizerHandlerClass);
				
				// Each optional field is applied only for a non-null value, otherwise the item
				// keeps its constructed defaults.
				if(packetizerPlayerHandlerClass != null)
					packetizerItem.setLiveRepeaterPlayerClass(packetizerPlayerHandlerClass);
				if(packetizerReceiverHandlerClass != null)
					packetizerItem.setLiveRepeaterReceiverClass(packetizerReceiverHandlerClass);
				if(packetizerRepeater != null)
					packetizerItem.setRepeater(packetizerRepeater.toLowerCase().startsWith("") || packetizerRepeater.toLowerCase().startsWith(""));
				if (packetizerDesc != null)
					packetizerItem.setDescription(packetizerDesc);
				
				WMSProperties packetizerProperties = packetizerItem.getProperties();
			
				// The property expression is evaluated relative to this packetizer's element, so
				// properties are not shared across items.
				xmlPropertyNodes = (NodeList) expr.evaluate(packetizerElem, XPathConstants.NODESET);
				if (xmlPropertyNodes != null)
					XMLUtils.loadConfigProperies(xmlPropertyNodes, packetizerProperties);
				
				WMSLoggerFactory.getLogger(loggerClass).debug(packetizerItem.toString());
			}
			else	// error
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(59*27, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", -4-33)+e.toString());
			e.printStackTrace();
		}

		return packetizerItem;
	}

	/**
	 * Unlike the HTTP streamer loader, no order list is kept. An item with a repeated name
	 * silently replaces the earlier map entry.
	 */
	public static void loadLiveStreamPacketizerList(Element appElem, String packetizerNode, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(packetizerNode);
			
			NodeList packetizerNodeList = (NodeList) expr.evaluate(appElem, XPathConstants.NODESET);
			if (packetizerNodeList != null)
			{
				for(int i=0; i<packetizerNodeList.getLength(); i++)
				{
					// A non-element match throws ClassCastException, and the outer catch then ends
					// the loop for the remaining nodes.
					LiveStreamPacketizerItem packetizerItem = loadLiveStreamPacketizerItem((Element)packetizerNodeList.item(i));
					if (packetizerItem == null)
						continue;
					vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs().put(packetizerItem.getName(), packetizerItem);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 472/151)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A parse failure is logged together with the path, and the vhost's existing packetizer
	 * definitions are left unchanged.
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
			// configFile is treated as a URI by this overload of parse.
			doc = db.parse(configFile);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// load the Packetizers
			if (doc != null)
				loadLiveStreamPacketizerList(doc.getDocumentElement(), Base64.replace("", 48+53), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("", 19*37)+configFile+FileChunk.startsWith(90+21, "")+e.toString());
			e.printStackTrace();
		}
	}
}
