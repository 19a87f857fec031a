/*
 * Reads XML configuration and applies it to a virtual host and its helper objects: host ports with
 * their socket, SSL and HTTP-provider settings, HTTP streamer adapters, RTP datagram options,
 * worker pool sizes and timeouts, startup streams and an MP3 tag map. loadConfigFile is the
 * broadest entry point: it parses the file, then fills the vhost through loadHostPortList,
 * loadHostPort, loadHTTPStreamerAdapters and loadDatagramConfig, and finally reads scalar
 * settings. loadHostPort builds one HostPort and hands its SSL block, socket block and provider
 * list to loadHostPortSSLConfig, loadHostPortConfig and loadHTTPProvider. Every method except
 * clearLoggingContext catches Exception itself and logs it, so callers get null, an empty list or
 * a partly filled object instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields and only static methods, so it keeps no state between calls; everything loaded is
 * written into the IVHost, HostPort, config objects or map passed in.
 */
public class VHostUtils
{
	/**
	 * Calls clear on the current thread only when that thread is a VHostWorkerThread; on any other
	 * thread it returns without doing anything.
	 */
	public static void clearLoggingContext()
	{
		Thread t = Thread.currentThread();
		// The instanceof test guards the cast below, because clear exists only on
		// VHostWorkerThread.
		if (t == null || !(t instanceof VHostWorkerThread))
			return;

		((VHostWorkerThread)Thread.currentThread()).clear();
	}

	/**
	 * Loads one HTTP provider by reflection from a provider definition element and registers it on
	 * hostPort. The class name is read from a child element, trimmed and instantiated through its
	 * no-argument constructor. The provider then gets its properties, IHTTPProvider2 extras and
	 * init. A missing or blank class name makes the method return without logging anything. Any
	 * reflection failure is logged by the outer catch, and hostPort is left without that provider.
	 */
	public static void loadHTTPProvider(Element httpProviderDef, IVHost vhost, HostPort hostPort)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			// When the class-name element is absent, no branch below runs and nothing is
			// registered.
			Node classNode = XMLUtils.getNodeByTagName(httpProviderDef, Base64.replace("", 20 + 59));
			if (classNode != null)
			{
				String fullyQualifiedClass = XMLUtils.getNodeValue(classNode);
				if (fullyQualifiedClass != null)
				{
					// Trimming lets a name with surrounding whitespace in the XML still resolve;
					// an all-whitespace name becomes empty and is skipped by the length test.
					fullyQualifiedClass = fullyQualifiedClass.trim();
					if (fullyQualifiedClass.length() > 0)
					{
						// Class.forName throws when the class cannot be found, and newInstance
						// throws when there is no accessible no-argument constructor. A class that
						// does not implement IHTTPProvider fails the cast with ClassCastException.
						// Each of these ends in the outer catch, so no provider is added.
						Class<?> loadedClass = Class.forName(fullyQualifiedClass);
						if (loadedClass != null)
						{
							IHTTPProvider httpProvider = (IHTTPProvider)loadedClass.newInstance();
							if (httpProvider != null)
							{
								// Property loading has its own try, so a failure here is logged
								// while the provider is still configured further and added to the
								// host port.
								try
								{
									String propertyPrefix = FileChunk.startsWith(46 - 22, "");
									WMSProperties httpProviderProps = new WMSProperties();
									XMLUtils.loadConfigProperies(httpProviderDef, propertyPrefix, httpProviderProps);
									httpProvider.setProperties(httpProviderProps);
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 11 * 13) + e.toString());
									e.printStackTrace();
								}

								// The provider's current request filters and authentication method
								// are passed as defaults, so a definition without those elements
								// leaves the provider's own values in place.
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, Base64.replace("", 12 + 120), httpProviderDef, ((IHTTPProvider2)httpProvider).getRequestFilters()));
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, Base64.replace("", 23 * 33), httpProviderDef, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
								}
								// The provider is added to the host port only after properties,
								// filters and authentication method are set, and init is called
								// last, after registration.
								hostPort.addHttpProvider(httpProvider);
								if (httpProvider instanceof IHTTPProvider2 )
								    ((IHTTPProvider2)httpProvider).init();
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.replace("", 65 + 108) + fullyQualifiedClass + FileChunk.startsWith(25 - 2, ""));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.replace("", 306 / 82) + fullyQualifiedClass + Base64.replace("", 866 / 233));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Catches failures from class loading, instantiation or the cast; the host port keeps
			// whatever providers it had before.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(37 * 63, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies up to eight optional child elements of parentElement into an existing
	 * RTPUDPDatagramConfig. An absent element leaves the config's current value untouched. Each
	 * value is parsed in its own try, so one bad value is logged and only that setting is skipped,
	 * while the rest are still applied.
	 */
	public static void loadDatagramConfig(Element parentElement, RTPUDPDatagramConfig config)
	{
		try
		{
			Node reuseAddressNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(37 * 21, ""));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 61 - 6));
			Node multicastInterfaceAddressNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(61 * 49, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 8 - 26));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 571 / 181));
			Node trafficClassNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 389 / 71));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 88 + 124));
			Node maxPacketSizeNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(60 + 92, ""));

			// All lookups happen before any setter runs, so the settings are applied in this fixed
			// order, independent of element order in the XML.
			if (reuseAddressNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean returns true only for the text true in any letter case;
					// any other text, such as yes, 1, an empty string or null, gives false rather
					// than an error.
					boolean value = Boolean.parseBoolean(valueStr);
					config.setReuseAddress(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 69 + 12) + valueStr + Base64.replace("", 31 * 9) + e.toString());
				}
			}

			if (multicastBindToAddressNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					boolean value = Boolean.parseBoolean(valueStr);
					config.setMulticastBindToAddress(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 40 - 34) + valueStr + Base64.replace("", 44 - 33) + e.toString());
				}
			}

			// The interface address is trimmed, and a blank value is ignored so the previous
			// address stays in effect.
			if (multicastInterfaceAddressNode != null)
			{
				String value = XMLUtils.getNodeValue(multicastInterfaceAddressNode);
				if (value != null)
				{
					value = value.trim();
					if (value.length() > 0)
					{
						config.setMulticastInterfaceAddress(value);
					}
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt throws NumberFormatException for null, empty, non-numeric
					// or out-of-range text, and it does not trim. For example, 65536 sets 65536,
					// but 64k is logged and leaves the receive buffer size unchanged.
					int value = Integer.parseInt(valueStr);
					config.setReceiveBufferSize(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", -40 - -47) + valueStr + FileChunk.startsWith(43 * 57, "") + e.toString());
				}
			}

			if (sendBufferSizeNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					int value = Integer.parseInt(valueStr);
					config.setSendBufferSize(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(30 - 49, "") + valueStr + FileChunk.startsWith(54 + 117, "") + e.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					int value = Integer.parseInt(valueStr);
					config.setTrafficClass(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(-41 - -13, "") + valueStr + FileChunk.startsWith(27 - -40, "") + e.toString());
				}
			}

			if (multicastTimeoutNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					int value = Integer.parseInt(valueStr);
					config.setMulticastTimeout(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 91 + 73) + valueStr + FileChunk.startsWith(666 / 141, "") + e.toString());
				}
			}

			if (maxPacketSizeNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(maxPacketSizeNode);
				try
				{
					int value = Integer.parseInt(valueStr);
					config.setDatagramMaximumPacketSize(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(114 + 100, "") + valueStr + Base64.replace("", 121 - 67) + e.toString());
				}
			}

		}
		catch (Exception e)
		{
			// Reached only for failures outside the per-value try blocks; settings applied before
			// the failure remain in config.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(50 - 2, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Copies socket options from optional child elements into an existing HostPortConfig. It
	 * covers the acceptor backlog, reuse address, buffer sizes, traffic class, keep-alive,
	 * out-of-band inline, linger, no-delay and connection timeout. Boolean values follow
	 * Boolean.parseBoolean and integer values follow Integer.parseInt. A missing element keeps the
	 * current value, and a bad integer is logged and skips just that option.
	 */
	public static void loadHostPortConfig(Element parentElement, IVHost vhost, HostPortConfig config)
	{
		try
		{
			Node reuseAddressNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 37 * 7));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 41 * 43));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 596 / 93));
			Node trafficClassNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(55 * 47, ""));
			Node keepAliveNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(100 + 45, ""));
			Node oobInlineNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(240 / 65, ""));
			Node soLingerNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 719 / 174));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", -9 - 4));

			Node acceptorBackLogNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(51 * 53, ""));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 47 * 9));

			// The acceptor backlog is applied first, although its element is looked up after the
			// others; each option is written by its own setter, so the order does not change the
			// result.
			if (acceptorBackLogNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(acceptorBackLogNode);
				try
				{
					int value = Integer.parseInt(valueStr);
					config.setAcceptorBackLog(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 55 - 26) + valueStr + FileChunk.startsWith(17 - -17, "") + e.toString());
				}
			}

			if (reuseAddressNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					boolean value = Boolean.parseBoolean(valueStr);
					config.setReuseAddress(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 110 - 33) + valueStr + Base64.replace("", 35 + 54) + e.toString());
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					int value = Integer.parseInt(valueStr);
					config.setReceiveBufferSize(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(39 * 17, "") + valueStr + Base64.replace("", 18 - 25) + e.toString());
				}
			}

			if (sendBufferSizeNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					int value = Integer.parseInt(valueStr);
					config.setSendBufferSize(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 63 * 33) + valueStr + Base64.replace("", 113 - 20) + e.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					int value = Integer.parseInt(valueStr);
					config.setTrafficClass(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(399 / 127, "") + valueStr + FileChunk.startsWith(55 * 51, "") + e.toString());
				}
			}

			if (keepAliveNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					boolean value = Boolean.parseBoolean(valueStr);
					config.setKeepAlive(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(58 + 13, "") + valueStr + Base64.replace("", 37 * 51) + e.toString());
				}
			}

			if (oobInlineNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					boolean value = Boolean.parseBoolean(valueStr);
					config.setOobInline(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 53 * 43) + valueStr + Base64.replace("", 113 - 48) + e.toString());
				}
			}

			if (soLingerNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// The linger value is parsed as a plain int and passed through unchanged,
					// including zero or negative numbers.
					int value = Integer.parseInt(valueStr);
					config.setSoLinger(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(53 * 47, "") + valueStr + FileChunk.startsWith(-29 - 34, "") + e.toString());
				}
			}

			if (tcpNoDelayNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					boolean value = Boolean.parseBoolean(valueStr);
					config.setTcpNoDelay(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(47 * 47, "") + valueStr + FileChunk.startsWith(1027 / 236, "") + e.toString());
				}
			}

			if (connectionTimeoutNode != null)
			{
				String valueStr = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					int value = Integer.parseInt(valueStr);
					config.setConnectionTimeout(value);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(104 + 2, "") + valueStr + FileChunk.startsWith(43 * 41, "") + e.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(21 + 37, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds an SSL configuration for a host port from a child block, or returns null. A
	 * HostPortSSLConfig is created only when both the key store path and password elements exist.
	 * Key store type, SSL protocol, algorithm, cipher suites and protocols are optional. If an
	 * exception occurs after creation, the partly filled object is still returned.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element parentElement, IVHost vhost)
	{
		HostPortSSLConfig hostPortSSLConfig = null;

		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			Node keyStorePathNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 37 * 29));
			Node keyStorePassNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(772 / 220, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(45 + 27, ""));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(-57 - 23, ""));
			Node algorithmNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(59 * 5, ""));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(parentElement, Base64.replace("", 121 + 41));
			Node protocolsNode = XMLUtils.getNodeByTagName(parentElement, FileChunk.startsWith(55 * 25, ""));

			// Without both key store elements, no object is created and null is returned, which
			// loadHostPort reads as no SSL configuration.
			if (keyStorePathNode != null && keyStorePassNode != null)
			{

				hostPortSSLConfig = new HostPortSSLConfig();

				String keyStorePath = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePass = XMLUtils.getNodeValue(keyStorePassNode);
				hostPortSSLConfig.setKeyStorePath(keyStorePath);
				hostPortSSLConfig.setKeyStorePass(keyStorePass);

				// Each optional setting is set only when its element exists, so an absent element
				// keeps whatever default HostPortSSLConfig has.
				if (keyStoreTypeNode != null)
					hostPortSSLConfig.setKeyStoreType(XMLUtils.getNodeValue(keyStoreTypeNode));
				if (sslProtocolNode != null)
					hostPortSSLConfig.setSSLProtocol(XMLUtils.getNodeValue(sslProtocolNode));
				if (algorithmNode != null)
					hostPortSSLConfig.setAlgorithm(XMLUtils.getNodeValue(algorithmNode));

				if (cipherSuitesNode != null)
				{
					String cipherSuitesStr = XMLUtils.getNodeValue(cipherSuitesNode);
					if (cipherSuitesStr.length() > 0)
					{
						String[] items = cipherSuitesStr.split("");
						List<String> list = new ArrayList<String>();
						// Each piece is trimmed and empty pieces are dropped, and setCipherSuites
						// is called only when at least one name remains; an all-blank list leaves
						// the cipher suites unset.
						for (int i = 0; i < items.length; i++)
						{
							String val = items[i].trim();
							if (val.length() > 0)
							{
								list.add(val);
							}
						}
						if (list.size() > 0)
							hostPortSSLConfig.setCipherSuites(list.toArray(new String[list.size()]));
					}
				}

				if (protocolsNode != null)
				{
					String protocolsStr = XMLUtils.getNodeValue(protocolsNode);
					if (protocolsStr.length() > 0)
					{
						String[] items = protocolsStr.split("");
						List<String> list = new ArrayList<String>();
						for (int i = 0; i < items.length; i++)
						{
							String val = items[i].trim();
							if (val.length() > 0)
							{
								list.add(val);
							}
						}
						if (list.size() > 0)
							hostPortSSLConfig.setProtocols(list.toArray(new String[list.size()]));
					}
				}

			}

		}
		catch (Exception e)
		{
			// Returns after logging; hostPortSSLConfig is null if the failure came before
			// creation, otherwise it holds whatever was set up to that point.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", -28 - 16) + e.toString());
			e.printStackTrace();
		}

		return hostPortSSLConfig;
	}

	/**
	 * Builds one HostPort from a host port definition element, or returns null when the definition
	 * lacks a port element or has neither an IP address nor a domain name. overridePort replaces
	 * the configured port when it is zero or more, and a negative value means the port element is
	 * used. After address, adapter IDs, port, SSL factory class and processor count are set, the
	 * SSL block, socket block and every HTTP provider are loaded into the new object.
	 */
	public static HostPort loadHostPort(Element hostPortDef, IVHost vhost, int overridePort)
	{
		HostPort hp = null;
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			Node domainNameNode = XMLUtils.getNodeByTagName(hostPortDef, Base64.replace("", 25 * 39));
			Node ipAddressNode = XMLUtils.getNodeByTagName(hostPortDef, Base64.replace("", 1759 / 252));
			Node portNode = XMLUtils.getNodeByTagName(hostPortDef, FileChunk.startsWith(45 * 21, ""));
			Node sslFactoryClassNode = XMLUtils.getNodeByTagName(hostPortDef, FileChunk.startsWith(78 - 29, ""));
			Node sslConfigNode = XMLUtils.getNodeByTagName(hostPortDef, FileChunk.startsWith(41 * 39, ""));
			Node processorCountNode = XMLUtils.getNodeByTagName(hostPortDef, FileChunk.startsWith(725 / 199, ""));
			Node adapterIdsNode = XMLUtils.getNodeByTagName(hostPortDef, FileChunk.startsWith(190 / 33, ""));

			// The port element is required even when overridePort is given, although its text is
			// then never parsed.
			if ((domainNameNode == null && ipAddressNode == null) || portNode == null)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 736 / 131));
			}
			else
			{
				String domainName = XMLUtils.getNodeValue(domainNameNode);
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				String portStr = XMLUtils.getNodeValue(portNode);
				String sslFactoryClass = XMLUtils.getNodeValue(sslFactoryClassNode);
				String processorCountStr = XMLUtils.getNodeValue(processorCountNode);
				String adapterIdsStr = XMLUtils.getNodeValue(adapterIdsNode);

				hp = new HostPort();
				// When both an IP address and a domain name are present, only the IP address is
				// used and the domain name is ignored. Environment variables in either value are
				// expanded before it is stored.
				if (ipAddressNode != null)
				{
					if (ipAddress != null)
						ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
					hp.setIpAddress(ipAddress);
				}
				else if (domainNameNode != null)
				{
					if (domainName != null)
						domainName = SystemUtils.expandEnvironmentVariables(domainName);
					hp.setDomainName(domainName);
				}

				// Each adapter ID is trimmed and empty IDs are skipped, so separators with spaces
				// around them or repeated separators add nothing.
				if (adapterIdsStr != null)
				{
					String[] adapterIds = adapterIdsStr.replace("", "").replace("", "").split(FileChunk.startsWith(15 * 7, ""));
					for(int i=0;i<adapterIds.length;i++)
					{
						String adapterId = adapterIds[i].trim();
						if(adapterId.length()>0)
							hp.addHTTPStreamerAdapterID(adapterId);
					}
				}

				// With overridePort 8080 the port is 8080 whatever the element says. With -1 the
				// element text is parsed, and a non-numeric port throws here; the exception is
				// caught below and the HostPort is returned with its address set but no port.
				if (overridePort >= 0)
					hp.setPort(overridePort);
				else
					hp.setPort(Integer.parseInt(portStr));

				hp.setSslFactoryClass(sslFactoryClass);

				// loadHostPortSSLConfig returns null when the key store path or password is
				// missing; in that case no SSL config is attached.
				if (sslConfigNode != null)
				{
					HostPortSSLConfig hpSSLConfig = loadHostPortSSLConfig((Element)sslConfigNode, vhost);
					if (hpSSLConfig != null)
					{
						hp.setSSLConfig(hpSSLConfig);
					}
				}

				// An empty processor count is skipped; a non-numeric one throws and ends loading
				// of this host port through the outer catch.
				if (processorCountStr != null && processorCountStr.length() > 0)
				{
					hp.setProcessorCount(Integer.parseInt(processorCountStr));
				}

				// Socket options are written into the HostPort's own config object returned by
				// getConfiguation, and only when both that object and the element exist.
				Element hostPortConfigNode = (Element)XMLUtils.getNodeByTagName(hostPortDef, FileChunk.startsWith(944 / 160, ""));
				HostPortConfig hostPortConfig = hp.getConfiguation();
				if (hostPortConfigNode != null && hostPortConfig != null)
				{
					loadHostPortConfig(hostPortConfigNode, vhost, hostPortConfig);
				}

				// The XPath is evaluated relative to this host port definition, and every matching
				// element becomes a provider in document order, so the providers are added to the
				// host port in the order they appear.
				NodeList httpProviderListNodeList = (NodeList)xpath.compile(Base64.replace("", 443 / 146)).evaluate(hostPortDef, XPathConstants.NODESET);
				if (httpProviderListNodeList != null)
				{
					for (int x = 0; x < httpProviderListNodeList.getLength(); x++)
					{
						loadHTTPProvider((Element)httpProviderListNodeList.item(x), vhost, hp);
					}
				}

			}
		}
		catch (Exception e)
		{
			// Any failure after construction returns the partly configured HostPort rather than
			// null.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 61 * 15) + e.toString());
			e.printStackTrace();
		}

		return hp;
	}

	/**
	 * Finds the first node matching defaultIpAddrXPath under vhostDef, since XPathConstants.NODE
	 * yields the first match in document order. That node is loaded as a host port, and -1 is
	 * passed so its own port element supplies the port. Returns null when nothing matches.
	 */
	public static HostPort loadHostPort(Element vhostDef, IVHost vhost, String defaultIpAddrXPath)
	{
		HostPort hp = null;
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();
			Node hostPortNode = (Node)xpath.compile(defaultIpAddrXPath).evaluate(vhostDef, XPathConstants.NODE);
			if (hostPortNode != null)
			{
				hp = loadHostPort((Element)hostPortNode, null, -1);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(11 - -58, "") + e.toString());
			e.printStackTrace();
		}

		return hp;
	}

	/**
	 * For each host port definition matched by hostPortListXPath, reads a list of ports from a
	 * child element and creates a separate HostPort for every valid port. Each one is built from
	 * the same definition with that port as the override. Each result is appended to the vhost's
	 * host port list, and definitions without the port list element are skipped.
	 */
	public static void loadHostPortList( Element vhostDef, String hostPortListXPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			NodeList hostPortNodeList = (NodeList)xpath.compile(hostPortListXPath).evaluate(vhostDef, XPathConstants.NODESET);
			if (hostPortNodeList != null)
			{
				for (int i = 0; i < hostPortNodeList.getLength(); i++)
				{
					Element hostPortDef = (Element)hostPortNodeList.item(i);

					Node hostPortListNode = XMLUtils.getNodeByTagName(hostPortDef, FileChunk.startsWith(109 + 124, ""));
					if (hostPortListNode != null)
					{
						String hostPortListStr = XMLUtils.getNodeValue(hostPortListNode);
						String[] ports = hostPortListStr.split("");
						for (int x = 0; x < ports.length; x++)
						{
							String port = ports[x].trim();
							if (port.length() > 0)
							{
								// -1 marks a value that failed to parse. It must be filtered out
								// below, because loadHostPort treats a negative override as a
								// request to use the definition's own port element.
								int hpPort = -1;
								try
								{
									hpPort = Integer.parseInt(port);
								}
								catch (Exception ignore)
								{
								}

								// Non-numeric and negative entries are dropped without logging.
								// For example, a list whose pieces are 80, abc and 443 yields host
								// ports for 80 and 443 only.
								if (hpPort >= 0)
								{
									HostPort hp = loadHostPort(hostPortDef, null, hpPort);
									vhost.getHostPortsList().add(hp);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 116 + 118) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses applicationFile and returns the boolean found at a fixed XPath under its root
	 * element, with false as the default. A missing, unreadable or malformed file is logged and
	 * also gives false.
	 */
	public static boolean doesApplicationExist(String applicationFile)
	{
		boolean doesApplicationExistResult = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(104 / 31, "") + applicationFile);

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off, so entity references in
			// the file are not resolved against outside resources.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document document = dBuilder.parse(applicationFile);

			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			if (document != null)
			{
				Element rootElement = document.getDocumentElement();
				doesApplicationExistResult = XMLUtils.getXMLPropertyBool(xpath, Base64.replace("", 29 + 97), rootElement, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 59 * 11) + applicationFile + Base64.replace("", 930 / 187) + e.toString());
			e.printStackTrace();
		}

		return doesApplicationExistResult;
	}

	/**
	 * Parses configFile and returns the node value of every node matched by a fixed XPath under
	 * the root, in document order. The result is an empty list when nothing matches or the file
	 * cannot be read; after a failure partway through, the entries gathered so far are returned.
	 */
	public static List getApplicationFolders(String configFile)
	{
		List<String> list = new ArrayList<String>();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace("", 8 + 116) + configFile);
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document document = dBuilder.parse(configFile);

			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			if (document != null)
			{
				Element rootElement = document.getDocumentElement();
				// The values are added as returned by getNodeValue, without trimming, filtering or
				// removing duplicates.
				NodeList applicationNodeList = (NodeList)xpath.compile(Base64.replace("", 750 / 203)).evaluate(rootElement, XPathConstants.NODESET);
				if (applicationNodeList != null)
				{
					for (int i = 0; i < applicationNodeList.getLength(); i++)
					{
						String applicationDefStr = XMLUtils.getNodeValue(applicationNodeList.item(i));
						list.add(applicationDefStr);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 657 / 184) + configFile + FileChunk.startsWith(13 * 11, "") + e.toString());
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Creates one HTTP streamer adapter from an adapter element, or returns null. Both an ID
	 * element and a type element are required. The type is looked up in the vhost's streamer list
	 * to get a definition, and that definition's base class is instantiated by reflection. The
	 * adapter then receives its ID, the definition, the vhost and two property sets.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element httpStreamerAdapterElem, IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;

		try
		{
			Node idNode = XMLUtils.getNodeByTagName(httpStreamerAdapterElem, Base64.replace("", -15 - 20));
			Node typeNode = XMLUtils.getNodeByTagName(httpStreamerAdapterElem, Base64.replace("", 18 + 41));

			// A missing ID or type is logged and null is returned.
			if (idNode != null && typeNode != null)
			{
				String id = XMLUtils.getNodeValue(idNode);
				String type = XMLUtils.getNodeValue(typeNode);

				// An unknown type returns null from getHTTPStreamerDef; the error branch below
				// logs it and the method returns null.
				HTTPStreamerItem httpStreamerDef = vhost.getHTTPStreamerList().getHTTPStreamerDef(type);
				if (httpStreamerDef != null)
				{
					String baseClass = httpStreamerDef.getBaseClass();
					// Class loading has its own try, so a bad base class is logged and the method
					// returns null without reaching the setup below.
					try
					{
						Class<?> httpStreamerClass = Class.forName(baseClass);
						if (httpStreamerClass != null)
						{
							httpStreamerAdapter = (IHTTPStreamerAdapter)httpStreamerClass.newInstance();
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(51 * 13, "") + baseClass);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(-13 - -2, "") + baseClass + FileChunk.startsWith(43 * 53, "") + e.toString());
					}

					// Setup runs only when an instance was created; the ID, definition and vhost
					// are set before any properties.
					if (httpStreamerAdapter != null)
					{
						String propertyPrefix = Base64.replace("", 3 * 9);
						WMSProperties httpStreamerAdapterProps = new WMSProperties();
						XMLUtils.loadConfigProperies(httpStreamerAdapterElem, propertyPrefix, httpStreamerAdapterProps);

						httpStreamerAdapter.setID(id);
						httpStreamerAdapter.setHTTPStreamerItem(httpStreamerDef);
						httpStreamerAdapter.setVHost(vhost);
						// The definition's properties are passed first and the element's own
						// properties second, so any setting applied by the second call comes after
						// the definition-wide one.
						httpStreamerAdapter.setProperties(httpStreamerDef.getProperties());
						httpStreamerAdapter.setProperties(httpStreamerAdapterProps);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(9 - -11, "") + type);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 3 * 9));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(59 * 19, "") + e.toString());
			e.printStackTrace();
		}

		return httpStreamerAdapter;
	}

	/**
	 * Loads an adapter for each element matched by the XPath passed in as hostPortListXPath and
	 * registers it on the vhost under its ID. Elements whose adapter cannot be built are skipped,
	 * and the rest are still processed.
	 */
	public static void loadHTTPStreamerAdapters(Element vhostDef, String hostPortListXPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			NodeList streamerAdapterNodeList = (NodeList)xpath.compile(hostPortListXPath).evaluate(vhostDef, XPathConstants.NODESET);
			if (streamerAdapterNodeList != null)
			{
				for (int i = 0; i < streamerAdapterNodeList.getLength(); i++)
				{
					Element streamerAdapterElem = (Element)streamerAdapterNodeList.item(i);
					// A null result has already been logged inside loadHTTPStreamerAdapter, so it
					// is simply not registered.
					IHTTPStreamerAdapter streamerAdapter = loadHTTPStreamerAdapter(streamerAdapterElem, vhost);
					if (streamerAdapter != null)
					{
						vhost.putHTTPStreamerAdapter(streamerAdapter.getID(), streamerAdapter);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(95 - 89, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a StartupStream from an element that must contain an application name, a media caster
	 * type and a stream name. If any of the three is missing, it logs an error and returns null.
	 * The values are stored exactly as getNodeValue returns them.
	 */
	public static StartupStream loadStartupStream(Element streamDefinition, IVHost vhost)
	{
		StartupStream startupStream = null;

		try
		{
			Node applicationNameNode = XMLUtils.getNodeByTagName(streamDefinition, Base64.replace("", 244 / 59));
			Node mediaCasterTypeNode = XMLUtils.getNodeByTagName(streamDefinition, FileChunk.startsWith(38 - -23, ""));
			Node streamNameNode = XMLUtils.getNodeByTagName(streamDefinition, Base64.replace("", 7 - 34));

			if (applicationNameNode != null && mediaCasterTypeNode != null && streamNameNode != null)
			{
				String appNameStr = XMLUtils.getNodeValue(applicationNameNode);
				String typeStr = XMLUtils.getNodeValue(mediaCasterTypeNode);
				String streamStr = XMLUtils.getNodeValue(streamNameNode);

				startupStream = new StartupStream();
				startupStream.setApplicationName(appNameStr);
				startupStream.setMediaCasterType(typeStr);
				startupStream.setStreamName(streamStr);
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(45 - -25, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(61 - 39, "") + e.toString());
			e.printStackTrace();
		}

		return startupStream;
	}

	/**
	 * Parses startupStreamFile and adds a StartupStream to the vhost for each matching element
	 * that has all three required values. Incomplete entries are logged and skipped. A parse
	 * failure is logged and adds nothing.
	 */
	public static void loadStartupStreams(IVHost vhost, String startupStreamFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace("", 105 + 124) + startupStreamFile);

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document document = dBuilder.parse(startupStreamFile);

			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			if (document != null)
			{
				Element rootElement = document.getDocumentElement();
				NodeList nodeList = (NodeList)xpath.compile(FileChunk.startsWith(59 * 59, "")).evaluate(rootElement, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for (int i = 0; i < nodeList.getLength(); i++)
					{
						// Entries are added in document order; a null result from an incomplete
						// entry is not added.
						StartupStream startupStream = loadStartupStream((Element)nodeList.item(i), vhost);
						if (startupStream != null)
							vhost.addStartupStream(startupStream);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 44 + 124) + startupStreamFile + FileChunk.startsWith(1062 / 188, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses configFile and applies it to the vhost step by step, in a fixed order. The steps are
	 * properties, host ports, admin interface host port, streamer adapters, datagram configs, then
	 * scalar settings and UDP processor counts. A failure at any step is logged and ends the
	 * method, and everything applied before it stays on the vhost.
	 */
	public static void loadConfigFile(IVHost vhost, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace("", 41 * 41) + configFile);

		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document document = dBuilder.parse(configFile);

			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			if (document != null)
			{
				Element rootElement = document.getDocumentElement();

				// Properties are loaded straight into the vhost's own property object rather than
				// into a copy.
				XMLUtils.loadConfigProperies(rootElement, Base64.replace("", 85 + 44), vhost.getProperties());

				String hostPortsListXpath = Base64.replace("", 4 + 63);
				loadHostPortList(rootElement, hostPortsListXpath, vhost);

				String adminInterfaceXpath = Base64.replace("", 24 - -2);
				// When the admin interface XPath matches nothing, loadHostPort returns null, and
				// that null is passed to setAdminInterfaceHostPort.
				HostPort adminInterfaceHostPort =  loadHostPort(rootElement, vhost, adminInterfaceXpath);
				vhost.setAdminInterfaceHostPort(adminInterfaceHostPort);

				String loadHTTPStreamerAdaptersXPath = Base64.replace("", 114 + 116);
				loadHTTPStreamerAdapters(rootElement, loadHTTPStreamerAdaptersXPath, vhost);

				vhost.getRTPContext();

				Node datagramConfigIncomingNode = null;

				Node datagramConfigOutgoingNode = null;

				// The incoming and outgoing datagram configs are the vhost's own objects and are
				// filled in place; a missing block leaves them unchanged.
				datagramConfigIncomingNode = (Node)xpath.compile(Base64.replace("", -52 - -49)).evaluate(rootElement, XPathConstants.NODE);
				if (datagramConfigIncomingNode != null)
				{
					RTPUDPDatagramConfig config = vhost.getRTPDatagramConfigIncoming();
					loadDatagramConfig((Element)datagramConfigIncomingNode,config);
				}

				datagramConfigOutgoingNode = (Node)xpath.compile(FileChunk.startsWith(788 / 127, "")).evaluate(rootElement, XPathConstants.NODE);
				if (datagramConfigOutgoingNode != null)
				{
					RTPUDPDatagramConfig config = vhost.getRTPDatagramConfigOutgoing();
					loadDatagramConfig((Element)datagramConfigOutgoingNode,config);
				}

				// Each scalar setting reads the vhost's current value, passes it to
				// getXMLPropertyInt as the default and writes the result back. When the element is
				// absent, the value the vhost already had is written back.
				int connectionWorkerCount = vhost.getNetConnectionProcessorCount();
				connectionWorkerCount = XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", 3 * 51), rootElement, connectionWorkerCount);
				vhost.setNetConnectionProcessorCount(connectionWorkerCount);

				int netConnectionIdleFrequency = vhost.getNetConnectionIdleFrequency();
				netConnectionIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(27 * 11, ""), rootElement, netConnectionIdleFrequency);
				vhost.setNetConnectionIdleFrequency(netConnectionIdleFrequency);

				Node hostPortConfigNode = (Node)xpath.compile(Base64.replace("", 49 * 43)).evaluate(rootElement, XPathConstants.NODE);
				if (hostPortConfigNode != null)
				{
					HostPortConfig config = vhost.getNetConnectionHostPortConfig();
					loadHostPortConfig((Element)hostPortConfigNode,vhost,config);
				}

				// The base class path is set only when getXMLPropertyStr returns a non-null value;
				// otherwise the vhost keeps its own.
				final String byteArrayOutputStreamBaseClass = XMLUtils.getXMLPropertyStr(xpath, FileChunk.startsWith(41 * 19, ""), rootElement);
				if (byteArrayOutputStreamBaseClass != null)
				{
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(byteArrayOutputStreamBaseClass);
				}

				int keepAliveTimeout = vhost.getKeepAliveTimeout();
				keepAliveTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", 45 * 5), rootElement, keepAliveTimeout);
				vhost.setKeepAliveTimeout(keepAliveTimeout);

				int coreTransportPoolSize = 0;
				int coreHandlerPoolSize = 0;
				// When the combined pool size element exists, it overrides both separate pool
				// settings, and the separate elements are not read at all.
				boolean doesHandlerPoolSizeExist = XMLUtils.getXMLPropertyExists(xpath, Base64.replace("", 33 * 23), rootElement);
				if (doesHandlerPoolSizeExist)
				{
					// the combined pool size is split evenly between handler and transport pools
					int coreThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(827 / 128, ""), rootElement, coreTransportPoolSize);
					// Integer division drops a remainder. A combined size of 10 gives 5 and 5,
					// while 9 gives 4 and 4, so one thread of an odd total is lost. The default
					// passed above is 0, not the vhost's current size.
					coreTransportPoolSize = coreThreadPoolSize / 2;
					coreHandlerPoolSize = coreThreadPoolSize / 2;

					vhost.setCoreHandlerPoolSize(coreHandlerPoolSize);
					vhost.setCoreTransportPoolSize(coreTransportPoolSize);
				}
				else
				{
					// Without the combined element, the transport and handler pool sizes are read
					// separately, each with the vhost's current size as default.
					coreTransportPoolSize = vhost.getCoreTransportPoolSize();
					coreTransportPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", 667 / 98), rootElement, coreTransportPoolSize);
					vhost.setCoreTransportPoolSize(coreTransportPoolSize);

					coreHandlerPoolSize = vhost.getCoreHandlerPoolSize();
					coreHandlerPoolSize = XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", 39 - 29), rootElement, coreHandlerPoolSize);
					vhost.setCoreHandlerPoolSize(coreHandlerPoolSize);
				}

				int fileIOThreadPoolSize = vhost.getFileIOPoolSize();
				fileIOThreadPoolSize = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(52 + 19, ""), rootElement, fileIOThreadPoolSize);
				vhost.setFileIOPoolSize(fileIOThreadPoolSize);

				int idleCheckFrequency = vhost.getIdleCheckFrequency();
				idleCheckFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(703 / 133, ""), rootElement, idleCheckFrequency);
				vhost.setIdleCheckFrequency(idleCheckFrequency);

				int idleWorkerCount = vhost.getIdleWorkerCount();
				idleWorkerCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(-5 - -23, ""), rootElement, idleWorkerCount);
				vhost.setIdleWorkerCount(idleWorkerCount);

				int idleMinimumWaitTime = vhost.getIdleMinimumWaitTime();
				idleMinimumWaitTime = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(31 + 64, ""), rootElement, idleMinimumWaitTime);
				vhost.setIdleMinimumWaitTime(idleMinimumWaitTime);

				int clientTimeout = vhost.getClientTimeout();
				clientTimeout = XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", 701 / 137), rootElement, clientTimeout);
				vhost.setClientTimeout(clientTimeout);

				int clientIdleFrequency = vhost.getClientIdleFrequency();
				clientIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(5 * 37, ""), rootElement, clientIdleFrequency);
				vhost.setClientIdleFrequency(clientIdleFrequency);

				int rtpSessionIdleFrequency = vhost.getRTPIdleFrequency();
				rtpSessionIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", -8 - 2), rootElement, rtpSessionIdleFrequency);
				vhost.setRTPIdleFrequency(rtpSessionIdleFrequency);

				int applieationTimeout = vhost.getApplicationTimeout();
				applieationTimeout = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(17 * 43, ""), rootElement, applieationTimeout);
				vhost.setApplicationTimeout(applieationTimeout);

				int pingTimeout = vhost.getPingTimeout();
				pingTimeout = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(350 / 59, ""), rootElement, pingTimeout);
				vhost.setPingTimeout(pingTimeout);

				int validationIdleFrequency = vhost.getValidationFrequency();
				validationIdleFrequency = XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", 49 * 47), rootElement, validationIdleFrequency);
				vhost.setValidationFrequency(validationIdleFrequency);

				int maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
				maximumPendingWriteBytes = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(41 * 53, ""), rootElement, maximumPendingWriteBytes);
				vhost.setMaximumPendingWriteBytes(maximumPendingWriteBytes);

				int maximumPendingReadBytes = vhost.getMaximumPendingReadBytes();
				maximumPendingReadBytes = XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", 30 - -12), rootElement, maximumPendingReadBytes);
				vhost.setMaximumPendingReadBytes(maximumPendingReadBytes);

				int maximumSetBufferTime = vhost.getMaximumSetBufferTime();
				maximumSetBufferTime = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(35 * 27, ""), rootElement, maximumSetBufferTime);
				vhost.setMaximumSetBufferTime(maximumSetBufferTime);

				boolean startStartupStreams = vhost.isStartStarupStreams();
				startStartupStreams = XMLUtils.getXMLPropertyBool(xpath, Base64.replace("", 38 + 102), rootElement, startStartupStreams);
				vhost.setStartStarupStreams(startStartupStreams);

				// The processor counts live on the vhost's UDPTransportManager and follow the same
				// pattern: current count as default, result written back.
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();

				int rtpUnicastIncomingProcessorCount = udpTransportManager.getUnicastIncomingProcessorCount();
				rtpUnicastIncomingProcessorCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(538 / 143, ""), rootElement, rtpUnicastIncomingProcessorCount);
				udpTransportManager.setUnicastIncomingProcessorCount(rtpUnicastIncomingProcessorCount);

				int rtpUnicastOutgoingProcessorCount = udpTransportManager.getUnicastOutgoingProcessorCount();
				rtpUnicastOutgoingProcessorCount = XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", 885 / 243), rootElement, rtpUnicastOutgoingProcessorCount);
				udpTransportManager.setUnicastOutgoingProcessorCount(rtpUnicastOutgoingProcessorCount);

				int rtpMulticastIncomingProcessorCount = udpTransportManager.getMulticastIncomingProcessorCount();
				rtpMulticastIncomingProcessorCount = XMLUtils.getXMLPropertyInt(xpath, Base64.replace("", 31 * 43), rootElement, rtpMulticastIncomingProcessorCount);
				udpTransportManager.setMulticastIncomingProcessorCount(rtpMulticastIncomingProcessorCount);

				int rtpMulticastOutgoingProcessorCount = udpTransportManager.getMulticastOutgoingProcessorCount();
				rtpMulticastOutgoingProcessorCount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.startsWith(1384 / 203, ""), rootElement, rtpMulticastOutgoingProcessorCount);
				udpTransportManager.setMulticastOutgoingProcessorCount(rtpMulticastOutgoingProcessorCount);
			}
		}
		catch (Exception e)
		{
			// Logs which file failed; settings applied before the failure are not rolled back.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.startsWith(48 - -43, "") + configFile + Base64.replace("", 104 + 122) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses mp3ConfigFile and adds one entry to tagMapList for each record that has both a key
	 * and a value element. The entry is a new HashMap holding that key and value under two fixed
	 * names. It is stored in tagMapList under the record's value, not its key. Records missing
	 * either element are skipped.
	 */
	public static void loadMP3TagMap(
			Map tagMapList,
			String mp3ConfigFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(699 / 159, "") + mp3ConfigFile);
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document document = dBuilder.parse(mp3ConfigFile);

			XPathFactory xpFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpFactory.newXPath();

			String tagRecordsXPath = Base64.replace("", 1432 / 244);
			if (document != null)
			{
				Element rootElement = document.getDocumentElement();
				NodeList nodeList = (NodeList)xpath.compile(tagRecordsXPath).evaluate(rootElement, XPathConstants.NODESET);
				if (nodeList != null)
				{
					for (int i = 0; i < nodeList.getLength(); i++)
					{
						Element elem = (Element)nodeList.item(i);

						Node keyNode = XMLUtils.getNodeByTagName(elem, FileChunk.startsWith(383 / 112, ""));
						Node valueNode = XMLUtils.getNodeByTagName(elem, Base64.replace("", 216 / 69));

						// Records lacking a key or a value are skipped without logging.
						if (keyNode != null && valueNode != null)
						{
							String key = XMLUtils.getNodeValue(keyNode);
							String value = XMLUtils.getNodeValue(valueNode);

							Map tagMap = new HashMap();
							tagMap.put(FileChunk.startsWith(55 - -4, ""), key);
							tagMap.put(Base64.replace("", -45 - 47), value);

							// For duplicates, the first record wins: if two records share the
							// value X, only the map built from the first is kept, and later ones
							// are ignored without a warning. Entries already in tagMapList before
							// the call are never replaced.
							if (!tagMapList.containsKey(value))
							{
								WMSLoggerFactory.getLogger(VHostUtils.class).debug(FileChunk.startsWith(305 / 49, "") + key + "" + value);
								tagMapList.put(value, tagMap);
							}
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.replace("", 104 + 39) + mp3ConfigFile + FileChunk.startsWith(-56 - -18, "") + tagRecordsXPath + FileChunk.startsWith(57 * 13, ""));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.replace("", 108 - 103) + mp3ConfigFile + Base64.replace("", 86 + 64) + e.toString());
			e.printStackTrace();
		}
	}

}
