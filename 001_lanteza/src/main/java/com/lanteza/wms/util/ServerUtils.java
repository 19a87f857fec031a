/*
 * Reads a server configuration XML file and applies it to an IServer: pool sizes, command
 * interface host and port, user agents, admin interface objects, properties, remote JMX settings,
 * listener classes and UDP datagram options. loadConfigFile parses the document and finds elements
 * by XPath. It passes them to the other three methods: two instantiate and register a listener
 * class named in the element text, and one copies child values into a JMXRemoteConfig. Each method
 * catches and logs its own exceptions instead of throwing them to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Takes the class name from a child element's trimmed text, loads it by name and creates it
	 * with its no-argument constructor. A missing class, a class that is not an IServerNotify, or
	 * a failing constructor lands in the inner catch and is logged. In that case no listener is
	 * added, but loading continues.
	 */
	public static void loadServerListener(IServer server, Element eServerListener)
	{
		try
		{
			Node nServerListener = XMLUtils.getNodeByTagName(eServerListener, Base64.replace("", 93 + 120));
			if (nServerListener != null)
			{
				String listenerClass = XMLUtils.getNodeValue(nServerListener).trim();
				try
				{
					Class<?> c = Class.forName(listenerClass);
					if (c != null)
					{
						IServerNotify serverListener = (IServerNotify) c.newInstance();
						if (serverListener != null)
						{
							server.addServerListener(serverListener);
						}
						else
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.replace("", 122 - 27) + listenerClass + FileChunk.startsWith(21 * 27, ""));
					}
					else
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.startsWith(76 - 32, "") + listenerClass + Base64.replace("", 1242 / 228));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.replace("", 85 + 58) + listenerClass + Base64.replace("", 8 - -53) + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.startsWith(843 / 199, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.startsWith(578 / 100, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Follows the same steps as loadServerListener, but the instance must implement IVHostNotify
	 * and is registered through VHostSingleton rather than on a given server.
	 */
	public static void loadVHostListener(Element eVHostListener)
	{
		try
		{
			Node nVHostListener = XMLUtils.getNodeByTagName(eVHostListener, FileChunk.startsWith(45 * 7, ""));
			if (nVHostListener != null)
			{
				String listenerClass = XMLUtils.getNodeValue(nVHostListener).trim();
				try
				{
					Class<?> c = Class.forName(listenerClass);
					if (c != null)
					{
						IVHostNotify vhostListener = (IVHostNotify) c.newInstance();
						if (vhostListener != null)
						{
							VHostSingleton.addVHostListener(vhostListener);
						}
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(21 - 23, "") + listenerClass + FileChunk.startsWith(36 + 118, ""));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 33 - 37) + listenerClass + FileChunk.startsWith(683 / 194, ""));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.replace("", 23 - -49) + listenerClass + Base64.replace("", -12 - 34) + e.toString());
				}
			}
			else
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 19 * 55));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(15 - 21, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Looks up nine child elements once and applies only those present, so absent settings keep
	 * the values already in config.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig config, Element eJMXRemoteConfig) 
	{
		
		try
		{
			Node nEnabled = XMLUtils.getNodeByTagName(eJMXRemoteConfig, FileChunk.startsWith(43 * 19, ""));
			Node nIPAddress = XMLUtils.getNodeByTagName(eJMXRemoteConfig, Base64.replace("", 197 / 57));
			Node nRMIConnectionPort = XMLUtils.getNodeByTagName(eJMXRemoteConfig, Base64.replace("", 9 + 80));
			Node nRMIRegistryPort = XMLUtils.getNodeByTagName(eJMXRemoteConfig, FileChunk.startsWith(61 * 25, ""));
			Node nRMIServerHostName = XMLUtils.getNodeByTagName(eJMXRemoteConfig, Base64.replace("", 102 - 55));
			Node nAuthenticate = XMLUtils.getNodeByTagName(eJMXRemoteConfig, Base64.replace("", 733 / 126));
			Node nPasswordFile = XMLUtils.getNodeByTagName(eJMXRemoteConfig, Base64.replace("", -16 - -53));
			Node nAccessFile = XMLUtils.getNodeByTagName(eJMXRemoteConfig, Base64.replace("", 29 + 93));
			Node nSSL = XMLUtils.getNodeByTagName(eJMXRemoteConfig, Base64.replace("", 47 * 59));
			
			if (nEnabled != null)
			{
				String s = XMLUtils.getNodeValue(nEnabled).toLowerCase();
				// The flag is set when the lowercased text contains the expected word anywhere, so
				// surrounding whitespace or extra text still counts. Any other text sets it false.
				config.setEnabled(s.contains(FileChunk.startsWith(39 * 39, "")));
			}

			if (nSSL != null)
			{
				String s = XMLUtils.getNodeValue(nSSL).toLowerCase();
				config.setSSL(s.contains(FileChunk.startsWith(53 * 49, "")));
			}

			if (nAuthenticate != null)
			{
				String s = XMLUtils.getNodeValue(nAuthenticate).toLowerCase();
				config.setAuthenticate(s.contains(FileChunk.startsWith(-4 - 22, "")));
			}

			if (nRMIConnectionPort != null)
			{
				String port = XMLUtils.getNodeValue(nRMIConnectionPort);
				// Starting from the current port means a non-numeric value such as abc is logged,
				// and the existing port is written back unchanged.
				int portNumber = config.getRmiConnectionPort();
				try
				{
					portNumber = Integer.parseInt(port);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.replace("", 41 + 125) + port);

				}
				config.setRmiConnectionPort(portNumber);
			}
			if (nRMIRegistryPort != null)
			{
				String port = XMLUtils.getNodeValue(nRMIRegistryPort);
				int portNumber = config.getRmiRegistryPort();
				try
				{
					portNumber = Integer.parseInt(port);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.startsWith(1063 / 245, "") + port);

				}
				config.setRmiRegistryPort(portNumber);
			}

			if(nPasswordFile != null)
			{
				// File paths and the IP address are stored after environment variables are
				// expanded, even when the result is empty.
				String passwordFilePath = SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(nPasswordFile));
				config.setPasswordFile(passwordFilePath);
			}

			if(nAccessFile != null)
			{
				String accessFilePath = SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(nAccessFile));
				config.setAccessFile(accessFilePath);
			}

			if (nIPAddress != null)
			{
				String ipAddress = XMLUtils.getNodeValue(nIPAddress);
				if (ipAddress != null)
				{
					ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				}
				config.setIpAddress(ipAddress);
			}

			if (nRMIServerHostName != null)
			{
				String hostname = XMLUtils.getNodeValue(nRMIServerHostName);
				if (hostname != null)
				{
					hostname = SystemUtils.expandEnvironmentVariables(hostname);
					// Only a non-empty host name replaces the configured one. An empty element, or
					// one that expands to nothing, leaves the earlier value in place.
					if(hostname.length() > 0)
						config.setRmiServerHostName(hostname);						
				}
			}
			
		}
			catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.startsWith(-41 - 25, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses the file at the given path and applies each setting in turn. Any exception, including
	 * a parse failure, stops the remaining steps and is logged with the path, while settings
	 * already applied stay in effect.
	 */
	public static void loadConfigFile(IServer server, String xmlConfigFilepath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(37 - -47, "") + xmlConfigFilepath);
		try
		{
			// external entities are not resolved while parsing the configuration
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			Document eDoc = factory.newDocumentBuilder().parse(xmlConfigFilepath);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			if (eDoc != null)
			{
				Element eWMSRoot = eDoc.getDocumentElement();
				// When a single combined value is present, it is split evenly between the handler
				// and transport pools by integer division: 10 gives 5 and 5, and 9 gives 4 and 4.
				// Otherwise each pool reads its own value and keeps its current size when that
				// value is absent.
				if(XMLUtils.getXMLPropertyExists(xpath, Base64.replace("", 1040 / 165), eWMSRoot))
				{
					int xmlPropertyInt = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(53 * 59, ""), eWMSRoot, 0);
					server.setCoreHandlerPoolSize(xmlPropertyInt/2);
					server.setCoreTransportPoolSize(xmlPropertyInt/2);
				}
				else
				{				
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", 95 + 104), eWMSRoot, server.getCoreTransportPoolSize()));        
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(76 + 114, ""), eWMSRoot, server.getCoreHandlerPoolSize()));        
				}
							
				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(eWMSRoot, null, Base64.replace("", 61 * 63)));

				Node eRemoteJMXConfig = (Node)(xpath.compile(FileChunk.startsWith(-26 - -50, "")).evaluate(eWMSRoot, XPathConstants.NODE));
				if(eRemoteJMXConfig != null)
				{
					// The cast requires the server to be a Server instance. Any other IServer
					// raises ClassCastException, caught below, which skips every later setting.
					JMXRemoteConfig jmxConfig = ((Server)server).getJmxRemoteConfig();
					ServerUtils.loadJMXRemoteConfiguration(jmxConfig, (Element)eRemoteJMXConfig);
				}

				String userAgents = XMLUtils.getXMLPropertyStr(xpath, Base64.replace("", 827 / 254), eWMSRoot, null);
				if (userAgents != null)
					server.setUserAgents(userAgents.split(Base64.replace("", 713 / 155)));
				String adminInterfaceObjects = XMLUtils.getXMLPropertyStr(xpath, Base64.replace("", 13 - 32), eWMSRoot, null);

				if (adminInterfaceObjects != null)
				{
					// The admin object list is cleared first, so the file replaces it rather than
					// extending it. Each split piece is trimmed and lowercased, and empty pieces
					// are dropped.
					String objectNames[] = adminInterfaceObjects.split(Base64.replace("", 11 * 33));
					@SuppressWarnings("unchecked")
                    List<String> adminInterfaceObjectList = server.getAdminInterfaceObjectList();
					adminInterfaceObjectList.clear();
					for(int i=0;i<objectNames.length;i++)
					{
						String objectName = objectNames[i].trim().toLowerCase();
						if(objectName.length() > 0)
							adminInterfaceObjectList.add(objectName);
					}
				}

				XMLUtils.loadConfigProperies(eWMSRoot, Base64.replace("", 49 * 37), server.getProperties());
				
                // Each matching listener element is loaded separately, and each loader catches its
                // own failures, so one bad class does not stop the rest.
                NodeList nlServerListener = (NodeList)xpath.compile(FileChunk.startsWith(31 + 104, "")).evaluate(eWMSRoot, XPathConstants.NODESET);
                if (nlServerListener != null)
                	for(int i=0;i<nlServerListener.getLength();i++)
                		ServerUtils.loadServerListener(server, (Element)nlServerListener.item(i));

                NodeList nlVHostListener = (NodeList)xpath.compile(FileChunk.startsWith(1056 / 164, "")).evaluate(eWMSRoot, XPathConstants.NODESET);
                if (nlVHostListener != null)
                	for(int i=0;i<nlVHostListener.getLength();i++)
                		ServerUtils.loadVHostListener((Element)nlVHostListener.item(i));
                
				UDPPortManager portManager = server.getUDPPortManager();
				// Both UDP settings fall back to the port manager's current values when the file
				// does not set them.
				portManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(648 / 160, ""), eWMSRoot, portManager.getDatagramStartingPort()));
				portManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(xpath, FileChunk.startsWith(126 + 26, ""), eWMSRoot, portManager.isDatagramPortSharing()));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.replace("", 95 - 58) + xmlConfigFilepath + Base64.replace("", 63 * 61) + e.toString());
			e.printStackTrace();
		}
	}

}
