/*
 * Builds HTTPStreamerItem definitions from an XML config and registers them on a virtual host.
 * loadConfigFile parses the file with external entities turned off. It then passes the root
 * element and an XPath expression to loadHTTPStreamerList, which evaluates that expression and
 * calls loadHTTStreamerItem for each matched element. An item is created only when its name and
 * handler-class children are present; optional children fill in further fields, and matching
 * property nodes are copied into the item's WMSProperties. Each failure is logged and skipped, not
 * rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerUtils
{
	/**
	 * Returns null when the name or handler-class child is missing, or when any step throws, so
	 * callers must check for null before using the result.
	 */
	public static HTTPStreamerItem loadHTTStreamerItem(Element httpStreamerElem)
	{
		HTTPStreamerItem httpStreamerItem = null;
		
		try
		{
			NodeList xmlPropertyNodes = null;
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			// Each lookup can yield null. Only the name and handler-class nodes are tested before
			// values are read; the optional values are null-checked one by one further down.
			Node httpStreamerNameNode = XMLUtils.getNodeByTagName(httpStreamerElem, Base64.replace("", 637/179));
			Node httpStreamerDescNode = XMLUtils.getNodeByTagName(httpStreamerElem, Base64.replace("", 38 - -58));
			Node httpStreamerHandlerClassNode = XMLUtils.getNodeByTagName(httpStreamerElem, Base64.replace("", -98+121));
			Node httpStreamerApplicationContextNode = XMLUtils.getNodeByTagName(httpStreamerElem, FileChunk.startsWith(8+88, ""));
			Node httpStreamerRequestFilterNode = XMLUtils.getNodeByTagName(httpStreamerElem, FileChunk.startsWith(52+96, ""));
			Node httpStreamerLivePacketizerNode = XMLUtils.getNodeByTagName(httpStreamerElem, Base64.replace("", 3*35));
			Node httpStreamerLiveRepeaterNode = XMLUtils.getNodeByTagName(httpStreamerElem, Base64.replace("", 486/74));
			Node httpStreamerRepeatFreqNode = XMLUtils.getNodeByTagName(httpStreamerElem, FileChunk.startsWith(27*5, ""));

			// The property expression is compiled before the required-node check. If compiling
			// throws, control goes to the catch block and the method returns null.
			XPathExpression expr = xpath.compile(Base64.replace("", 50+99));
			
			if (httpStreamerNameNode != null && httpStreamerHandlerClassNode != null)
			{
				//	get the values as String
				String httpStreamerName = XMLUtils.getNodeValue(httpStreamerNameNode);
				String httpStreamerDesc = XMLUtils.getNodeValue(httpStreamerDescNode);
				String httpStreamerHandlerClass = XMLUtils.getNodeValue(httpStreamerHandlerClassNode);
				String httpStreamerApplicationContext = XMLUtils.getNodeValue(httpStreamerApplicationContextNode);
				String httpStreamerRequestFilter = XMLUtils.getNodeValue(httpStreamerRequestFilterNode);
				String httpStreamerLivePacketizer = XMLUtils.getNodeValue(httpStreamerLivePacketizerNode);
				String httpStreamerLiveRepeater = XMLUtils.getNodeValue(httpStreamerLiveRepeaterNode);
				String httpStreamerRepeatFreq = XMLUtils.getNodeValue(httpStreamerRepeatFreqNode);
				
				//	create the new HTTPStreamerItem object
				httpStreamerItem = new HTTPStreamerItem(httpStreamerName, httpStreamerHandlerClass);

				// Each optional setter runs only for a non-null value, so an absent field keeps
				// whatever the HTTPStreamerItem constructor set.
				if (httpStreamerApplicationContext != null)
					httpStreamerItem.setApplicationContextClass(httpStreamerApplicationContext);
				if (httpStreamerDesc != null)
					httpStreamerItem.setDescription(httpStreamerDesc);
				if (httpStreamerRequestFilter != null)
					httpStreamerItem.setRequestFilter(httpStreamerRequestFilter);
				if (httpStreamerLivePacketizer != null)
					httpStreamerItem.setLiveStreamPacketizer(httpStreamerLivePacketizer);
				if (httpStreamerLiveRepeater != null)
					httpStreamerItem.setLiveStreamRepeater(httpStreamerLiveRepeater);

				// The value is parsed leniently. "250" sets an idle frequency of 250. "0" or "abc"
				// leaves hsRepeatFreq at -1, because the parse exception is swallowed, so
				// setIdleFrequency is never called.
				if (httpStreamerRepeatFreq != null)
				{
					int hsRepeatFreq = -1;
					
					try { hsRepeatFreq = Integer.parseInt(httpStreamerRepeatFreq); } catch(Exception e) {}
					if(hsRepeatFreq > 0)
						httpStreamerItem.setIdleFrequency(hsRepeatFreq);
				}
				
				WMSProperties httpStreamerProperties = httpStreamerItem.getProperties();
			
				// The expression is evaluated against this streamer's own element, so each item
				// receives only the property nodes found under it.
				xmlPropertyNodes = (NodeList) expr.evaluate(httpStreamerElem, XPathConstants.NODESET);
				if (xmlPropertyNodes != null)
					XMLUtils.loadConfigProperies(xmlPropertyNodes, httpStreamerProperties);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(httpStreamerItem.toString());
			}
			else	// error
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(49 - -43, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace("", 19*39)+e.toString());
			e.printStackTrace();
		}

		return httpStreamerItem;
	}

	/**
	 * Registers every item that loads. If a name appears twice, the later item replaces the
	 * earlier map entry, while the name is appended to the order list a second time.
	 */
	public static void loadHTTPStreamerList(Element wowzaStreamingEngineElem, String httpStreamerNode, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(httpStreamerNode);
			
			NodeList httpStreamerNodeList = (NodeList) expr.evaluate(wowzaStreamingEngineElem, XPathConstants.NODESET);
			if (httpStreamerNodeList != null)
			{
				for(int i=0; i<httpStreamerNodeList.getLength(); i++)
				{
					// The cast assumes the expression matches elements only. A non-element node
					// throws ClassCastException, which the outer catch logs, and any remaining
					// nodes in the list are not processed.
					HTTPStreamerItem httpStreamerItem = loadHTTStreamerItem((Element)httpStreamerNodeList.item(i));
					if (httpStreamerItem == null)
						continue;
					// The definitions map gives lookup by name, and the separate order list keeps
					// the items in the sequence they appear in the document.
					vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
					vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.startsWith(5*31, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * A missing file or malformed XML is logged together with the path and then swallowed, so the
	 * vhost keeps the streamer definitions it already had.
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
			// The String overload of parse treats configFile as a URI, not as file contents.
			doc = db.parse(configFile);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// load the HTTPStreamers
			if (doc != null)
				loadHTTPStreamerList(doc.getDocumentElement(), Base64.replace("", -47-7), vhost);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.startsWith(50-15, "")+configFile+Base64.replace("", -31-43)+e.toString());
			e.printStackTrace();
		}
	}
}
