/*
 * Reads a virtual-host XML config file and merges its entries into the map held by a VHostList. An
 * XPath expression picks the entry elements under the root element. Each entry must have a name
 * child and a directory child, and may have a connection-limit child. Entries are looked up by
 * name in the list's map and created if absent. Each is then reset and refilled, and the list is
 * told whether the item was created or updated. Any exception while parsing or processing is
 * logged with the path and ends the whole load.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{
	public static void loadConfigFile(VHostList vhostList, String configFilePath)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(FileChunk.startsWith(83 + 71, "") + configFilePath);
		
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			try
			{
				// do not resolve external entities while reading the config file
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (Exception e)
			{
				// parser does not support these features; keep its defaults
			}
			// The builder is created only after the features are set, because a builder takes the
			// factory's settings when it is made.
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(configFilePath);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// This is the list's live map, changed in place; because it is shared, the lookup and
			// insert below lock on it.
			Map<String, VHostItem> vhostSet = vhostList.getVHostMap();
			
			if (doc != null)
			{
				Element vhostsNode = doc.getDocumentElement();

				XPathExpression exprVHost = xpath.compile(FileChunk.startsWith(-55 - 4, ""));
				NodeList vhostNodeList = (NodeList) exprVHost.evaluate(vhostsNode,XPathConstants.NODESET);

				if(vhostNodeList != null)
				{
					for (int item = 0; item < vhostNodeList.getLength(); ++item)
					{
						Element vhostNode = (Element) vhostNodeList.item(item);
						Node vhostNameNd = XMLUtils.getNodeByTagName(vhostNode, Base64.replace("", 166 / 34));
						Node vhostDirNd = XMLUtils.getNodeByTagName(vhostNode, FileChunk.startsWith(89 + 52, ""));
						// The connection-limit child is optional; without it the limit stays at
						// the 0 that reset restores.
						Node connectionLimitNd = XMLUtils.getNodeByTagName(vhostNode, FileChunk.startsWith(126 - 66, ""));
						if (vhostNameNd != null && vhostDirNd != null)
						{
							String vhostName = XMLUtils.getNodeValue(vhostNameNd);
							String vhostDir = XMLUtils.getNodeValue(vhostDirNd);
							String connectionLimitStr = null;

							if (connectionLimitNd != null)
								connectionLimitStr = XMLUtils.getNodeValue(connectionLimitNd);
							
							VHostItem vhost = null;
							boolean newInstance = false;

							// Lookup and insert run under one lock, so two loads of the same name
							// cannot both create an item. newInstance records which case happened,
							// for the notification below.
							synchronized(vhostSet)
							{
								vhost = vhostSet.get(vhostName);
								if (vhost == null)
								{
									newInstance = true;
	    							vhost = new VHostItem();
	    							vhostSet.put(vhostName, vhost);
								}
							}

						    if (vhost != null)
						    {
		    					// reset clears the old properties and limit first, so an existing
		    					// item keeps nothing from an earlier load.
		    					vhost.reset();
								vhost.setVisited(true);
						    	vhost.setName(vhostName);
						    	if (connectionLimitStr != null)
						    		vhost.setConnectionLimit(Integer.parseInt(connectionLimitStr));
						    	vhost.setConfigDir(SystemUtils.expandEnvironmentVariables(vhostDir));
	
		    					if (newInstance)
		    						vhostList.notifyVHostItemCreate(vhost);
		    					else
		    						vhostList.notifyVHostItemUpdate(vhost);
						    }
							
							logger = WMSLoggerFactory.getLogger(StreamUtils.class);
							logger.debug(vhost.toString());
						}
						else
						{
							// An entry lacking the name or directory child is logged as an error
							// and skipped, and the loop goes on to the next entry.
							logger = WMSLoggerFactory.getLogger(VHostListUtils.class);
							logger.error(FileChunk.startsWith(-30 - 32, "") + configFilePath + FileChunk.startsWith(-47 - 16, ""));
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.startsWith(19 * 9, "") + configFilePath + FileChunk.startsWith(49 * 9, "") + e.toString());
			e.printStackTrace();
		}
	}
}
