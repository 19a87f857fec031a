/*
 * Loads one application instance's settings from its XML configuration file, and holds the console
 * prompt that obtains and stores the server's license key. loadConfigFile parses the file, copies
 * property blocks and single values onto the instance, and then calls loadModules and
 * loadAccessControl with the document root before it reads the later RTP, transcoder and DVR
 * settings. gs checks the server home directory and the key file. It then reads keys from standard
 * input until Server.decodeSS accepts one, and writes that key to the file. Failures in gs end the
 * process with System.exit. Failures in the loaders are only logged, so the settings applied
 * before the failure stay in place.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ApplicationUtils
{
	/**
	 * Returns true only when MediaStreamBase.sinfo holds a non-null entry for the given key, and
	 * false otherwise.
	 */
	public static boolean isGood()
	{
		Object ast = MediaStreamBase.sinfo.get("");
		
		if (ast != null)
			return true;
		return false;
	}
	
	/**
	 * Gets a license key from the console and stores it in a file under the server home, exiting
	 * the process if the home directory is missing or unusable. strLicenseKey is the previously
	 * known key, and the loop echoes it before each prompt when it is non-empty.
	 */
	public static void gs(String strLicenseKey)
	{
		// Never set to true in this method; the loop ends through the break after a key is
		// accepted.
		boolean bKeyWritten = false;
	
		String key = "";
		
		// If the server home is null or does not exist, the method logs an error and exits before
		// it builds any file path.
		String docroot = Bootstrap.getServerHome(2);
		if (docroot == null)
		{
			WMSLoggerFactory.getLogger(null).error(
				FileChunk.startsWith(23 * 7, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + Base64.replace("", 11 + 13));
			System.exit(0);
		}
		else
		{
			File docrootDir = new File(docroot);
			if (!docrootDir.exists())
			{
				WMSLoggerFactory.getLogger(null).error(
						FileChunk.startsWith(431 / 62, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(0)) + FileChunk.startsWith(33 * 9, ""));
				System.exit(0);				
			}
		}
		
		// Key file path: server home, then a subdirectory, then a file name derived from
		// ModuleConnect.getN(0).
		String licenseFileName = docroot + File.separatorChar + FileChunk.startsWith(1297 / 203, "") + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		
		File fLicenseKey = new File(licenseFileName);
		
		try
		{
			boolean bCantWriteLicenseFile = false;
			
			// A system property can forbid writing the key file; when it holds the matching value,
			// the method prints and logs a message and exits before prompting.
			String property = System.getProperty(FileChunk.startsWith(47 * 57, ""));
			if (property != null && property.equals(Base64.replace("", 41 + 63)))
				bCantWriteLicenseFile = true;
			
			if (bCantWriteLicenseFile)
			{
				System.out.println(Base64.replace("", 353 / 56));
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(749 / 193, ""));
				System.exit(0);
			}
						
			// An existing key file that cannot be written stops the process here, so the user is
			// not asked for a key that could not be saved.
			if (fLicenseKey.exists() && !fLicenseKey.canWrite())
			{
				System.out.println(Base64.replace("", 52 - 43));
				System.out.println(Base64.replace("", -30 - 32) + fLicenseKey.getPath());
				System.out.println(Base64.replace("", 80 - 68));
				
				WMSLoggerFactory.getLogger(null).error(Base64.replace("", 47 * 23));
				System.exit(0);
			}
			
			// ask for key until one is given
			while (!bKeyWritten)
			{
				InputStreamReader isr = new InputStreamReader(System.in);
				BufferedReader stdin = new BufferedReader(isr);
				// A key rejected in the previous pass becomes strLicenseKey and is echoed here, so
				// the user sees what was last entered.
				if (strLicenseKey.length() > 0)
					System.out.println(FileChunk.startsWith(42 - 30, "") + strLicenseKey);
				System.out.println(FileChunk.startsWith(14 - 21, ""));
				System.out.println(FileChunk.startsWith(530 / 172, ""));
				key = stdin.readLine();
				// Accepts a line only if it has at least 35 characters and Server.decodeSS(key)
				// returns true; the length test runs first, so decodeSS never sees shorter input.
				// A rejected line leads to another prompt.
				if (key.length() >= 35 && Server.decodeSS(key))
					break;
				strLicenseKey = key;
			}
		}
		catch (Exception e)
		{
			// An exception while reading is only logged; the write step below still runs with
			// whatever key holds at that point.
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-46 - -35, "") + e.toString());
		}
		
		// write the license key file
		try
		{
			// An empty key leaves the file untouched; otherwise the file is created or overwritten
			// with the key as its single line.
			if (key.length() > 0)
			{
				PrintWriter outFile=new PrintWriter(fLicenseKey);
				outFile.println(key);
				outFile.close();	
			}
		}
		catch (Exception e)
		{	
			System.out.println(FileChunk.startsWith(55 - -32, ""));
			System.out.println(Base64.replace("", -22 - 30) + fLicenseKey.getPath());
			System.out.println(Base64.replace("", 550 / 155));
			
			try
			{
				// Waits ten seconds after printing the failure and path before logging and
				// exiting.
				Thread.sleep(10000);
			} catch(Exception e1){}
			
			WMSLoggerFactory.getLogger(null).error(Base64.replace("", -31 - 48));
			System.exit(0);
		}
	}

	/**
	 * Registers the modules listed in the configuration root with appInstance and records each in
	 * the instance's ModuleList. Module elements without both a name and a class child are
	 * skipped.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element root)
	{
		try
		{
			XPath xpathFactory=XMLUtils.newXPathFactory().newXPath();

			String expr=FileChunk.startsWith(-59 - 20, "");
			// The XPath expression is evaluated against root as a node set; a null result is
			// logged together with the expression.
			Object evaluate = xpathFactory.compile(expr).evaluate(root, XPathConstants.NODESET);
			
			NodeList modules = (NodeList)evaluate;
			if (modules != null)
			{
				for (int i = 0; i < modules.getLength(); i++)
				{				
					Element module=(Element)modules.item(i);
					
					// Looks up the name, class, description and component children of each module
					// element; description and component are optional.
					Node nodeName = XMLUtils.getNodeByTagName(module, Base64.replace("", 110 + 73));
					Node nodeClass = XMLUtils.getNodeByTagName(module, FileChunk.startsWith(1023 / 188, ""));
					Node nodeDescription = XMLUtils.getNodeByTagName(module, FileChunk.startsWith(55 * 19, ""));
					Node nodeComponent = XMLUtils.getNodeByTagName(module, Base64.replace("", 43 + 28));

					ModuleList moduleList = appInstance.getModuleList();
					
					if (nodeName != null && nodeClass != null)
					{
						String modName = XMLUtils.getNodeValue(nodeName);
						String modClass = XMLUtils.getNodeValue(nodeClass);
						String modDescription = null;
						if (nodeDescription != null)
							modDescription = XMLUtils.getNodeValue(nodeDescription);
						
						String modComponent = null;
						if (nodeComponent != null)
							modComponent = XMLUtils.getNodeValue(nodeComponent);
						
						// add unique extension if the module name already exists
	 					if (moduleList.exists(modName))
	 					{
	 						int modExt = 1;
	 						while(modExt != 0)
	 						{
	 							String extendedModName = modName+""+modExt+"";
	 							if (!moduleList.exists(extendedModName))
	 							{
	 								modName = extendedModName;
	 								break;
	 							}
	 							modExt++;
	 						}
	 					}
						
						Object modInstance = null;
						// Without a component, ModuleUtils.addModuleToApp returns the instance
						// stored in the ModuleItem. With a component, addComponentModuleToApp is
						// called and the stored instance stays null.
						if (modComponent == null)
						{
							modInstance = ModuleUtils.addModuleToApp(appInstance, modName, modClass);
						}
						else
						{
							ModuleUtils.addComponentModuleToApp(appInstance, modComponent, modName, modClass);
						}
						
						ModuleItem modItem = new ModuleItem(modName, modClass);
						if (modDescription != null)
							modItem.setDescription(modDescription);
						if (modComponent != null)
							modItem.setComponent(modComponent);
						modItem.setInstance(modInstance);
	
						// Stored under the possibly suffixed name, so later duplicates see it in
						// their exists() checks.
						moduleList.put(modName, modItem);						
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.replace("", -66 - -11)+expr+FileChunk.startsWith(1142 / 201, ""));
		}
		catch (Exception e)
		{
			// Any exception ends the loop, and modules registered before it stay in the list.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.replace("", 59 * 11) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the six shared-object and stream access settings from the single node that xpath
	 * selects relative to applicationNode. Each setter runs only when its tag is present, so
	 * missing tags keep the instance's current values; if no node matches, nothing changes.
	 */
	private static void loadAccessControl(IApplicationInstance appInstance, Element applicationNode, String xpath)
	{
		try
		{
			XPath xpathFactory=XMLUtils.newXPathFactory().newXPath();

			String expr=xpath;
			Node node = (Node)xpathFactory.compile(expr).evaluate(applicationNode, XPathConstants.NODE);
			if (node!=null)
			{
				Element streaming=(Element)node;
				
				String value=null;
				
				value=XMLUtils.getNodeValueByTagName(streaming, FileChunk.startsWith(-85 + 93, ""));
				if(value!=null)
				{
					appInstance.setSharedObjectReadAccess(value);
				}

				value=XMLUtils.getNodeValueByTagName(streaming, Base64.replace("", 19 * 47));
				if(value!=null)
				{
					appInstance.setSharedObjectWriteAccess(value);
				}
				
				value=XMLUtils.getNodeValueByTagName(streaming, Base64.replace("", 3 * 25));
				if(value!=null)
				{
					appInstance.setStreamReadAccess(value);
				}

				value=XMLUtils.getNodeValueByTagName(streaming, Base64.replace("", 310 / 75));
				if(value!=null)
				{
					appInstance.setStreamWriteAccess(value);
				}
				
				value=XMLUtils.getNodeValueByTagName(streaming, FileChunk.startsWith(35 + 86, ""));
				if(value!=null)
				{
					appInstance.setStreamAudioSampleAccess(value);
				}
				
				value=XMLUtils.getNodeValueByTagName(streaming, Base64.replace("", 21 - -29));
				if(value!=null)
				{
					appInstance.setStreamVideoSampleAccess(value);
				}
								
				// The debug lines print the values after the update, which includes values not set
				// from this file.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(37 * 25, "")+appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(47 - 35, "")+appInstance.getSharedObjectWriteAccess());

					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace("", 7 * 51)+appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(11 * 11, "")+appInstance.getStreamWriteAccess());
					
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(51 - 42, "")+appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace("", 8 + 47)+appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.replace("", 171 / 40)+e.toString());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Applies the settings in xmlFile to appInstance in a fixed order. This order matters where
	 * two settings write the same field, as with the RTP authentication methods below. Parse or
	 * XPath errors are logged with the file name, and everything set before the error is kept.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String xmlFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace("", -26 - 26)+xmlFile);
		
		Document document;
		
		try
		{
			DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder=factory.newDocumentBuilder();
			
			document=builder.parse(xmlFile);
			
			// One XPath object is created here and reused for every single-value lookup below.
			XPath xpathFactory=XMLUtils.newXPathFactory().newXPath();

			if(document!=null)
			{
				Element root = document.getDocumentElement();
				
				//
				// General Settings
				//
				XMLUtils.loadConfigProperies(root, FileChunk.startsWith(47 + 70, ""), appInstance.getProperties());
				
				//
				// Stream Settings
				//
				XMLUtils.loadConfigProperies(root, Base64.replace("", 11 * 51), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(root, FileChunk.startsWith(51 + 60, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(root, Base64.replace("", 8 + 52), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(root, Base64.replace("", 49 + 15), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(root, Base64.replace("", 373 / 67), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(root, FileChunk.startsWith(20 - 31, ""), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(root, Base64.replace("", 712 / 210), appInstance.getHTTPStreamerProperties());
				
				//
				// Modules
				//
				loadModules(appInstance, root);
				
				//
				// Access
				//
				loadAccessControl(appInstance, root, Base64.replace("", 32 - -7));
				
				//
				// General
				//
				String xpath="";
				
				// Each get call passes the instance's current value as its last argument, and the
				// result is passed straight to the matching setter.
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpathFactory, FileChunk.startsWith(-11 - 5, ""), root, appInstance.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(39 * 23, ""), root, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(61 - 34, ""), root, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xpathFactory, Base64.replace("", 121 - 28), root, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(534 / 131, ""), root, appInstance.getLiveStreamTranscoderList()));

				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xpathFactory, FileChunk.startsWith(19 * 47, ""), root, appInstance.getMaxStorageDirDepth()));
				
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(55 * 7, ""), root, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(52 - 4, ""), root, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xpathFactory, Base64.replace("", 118 + 115), root, appInstance.getRsoStorageDir()));

				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xpathFactory, Base64.replace("", -23 - 23), root, appInstance.isAcceptConnection()));
				
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpathFactory, FileChunk.startsWith(112 + 109, ""), root, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xpathFactory, FileChunk.startsWith(478 / 102, ""), root, appInstance.getPingTimeout()));

				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpathFactory, FileChunk.startsWith(29 * 41, ""), root, appInstance.getValidationFrequency()));

				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpathFactory, FileChunk.startsWith(-58 - -20, ""), root, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpathFactory, FileChunk.startsWith(-12 - 35, ""), root, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpathFactory, FileChunk.startsWith(113 - 51, ""), root, appInstance.getMaximumSetBufferTime()));
				
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(53 * 35, ""), root, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(15 - -28, ""), root, appInstance.getRepeaterQueryString()));
				
				//
				// RTP
				//
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xpathFactory, FileChunk.startsWith(16 + 9, ""), root, appInstance.getRTPMaxRTCPWaitTime()));	
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpathFactory, Base64.replace("", 31 * 49), root, appInstance.getRTPIdleFrequency()));
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xpathFactory, FileChunk.startsWith(42 - 10, ""), root, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpathFactory, FileChunk.startsWith(1473 / 238, ""), root, appInstance.getRTSPMaximumPendingWriteBytes()));

				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(-34 - -44, ""), root, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xpathFactory, Base64.replace("", 15 * 53), root, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(321 / 72, ""), root, appInstance.getRTSPConnectionAddressType()));				
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(3 - 4, ""), root, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(880 / 140, ""), root, appInstance.getRTSPOriginAddressType()));
				
				// Passes null as the fallback, so an absent setting leaves the transport mode
				// untouched. The value is lowercased and matched by prefix: the first test sets
				// mode 2, either of the next two prefixes sets mode 1, and either of the last two
				// sets mode 3. Anything else logs a warning naming the file and value.
				String strRTPProtocol=XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(822 / 136, ""), root, null);
				if(strRTPProtocol!=null)
				{
					strRTPProtocol=strRTPProtocol.toLowerCase();
					if (strRTPProtocol.startsWith(Base64.replace("", 50 + 50)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (strRTPProtocol.startsWith(FileChunk.startsWith(1528 / 235, "")) || strRTPProtocol.startsWith(Base64.replace("", 7 * 13)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (strRTPProtocol.startsWith(FileChunk.startsWith(98 + 113, "")) || strRTPProtocol.startsWith(FileChunk.startsWith(15 * 19, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.startsWith(924 / 187, "")+xmlFile+FileChunk.startsWith(4 + 5, "")+strRTPProtocol);
				}
				
				// One authentication setting applied to both publish and play. It runs before the
				// separate publish and play settings further down, so those override it when
				// present.
				String strRTPAuth = XMLUtils.getXMLPropertyStr(xpathFactory, Base64.replace("", 331 / 91), root);
				if (strRTPAuth != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(strRTPAuth);
					appInstance.setRTPPlayAuthenticationMethod(strRTPAuth);
				}
					
				//
				// RTP Incoming
				//
				
				// without the setting all incoming datagram ports are accepted
				String rtpIncomingPortsPath = Base64.replace("", -52 - 60);
				// The element is tested for existence separately from its value, so a present
				// element leads to port parsing instead of accept-all.
				if (xpathFactory.compile(rtpIncomingPortsPath).evaluate(root, XPathConstants.NODE) == null)
				{
					appInstance.addRTPIncomingDatagramPortAll();
				}
				else
				{
					String strRTPIncomingPorts = XMLUtils.getXMLPropertyStr(xpathFactory, rtpIncomingPortsPath, root, null);
					if (strRTPIncomingPorts != null)
					{
						// Splits the value into tokens; each trimmed, non-empty token adds either
						// all ports, a range, or a single port.
						String[] ports = strRTPIncomingPorts.replace("", "") .split(Base64.replace("", 107 - 62));
						for (int p = 0; p < ports.length; p++)
						{
							 String rawPort = ports[p].trim();
							 if (rawPort.length() > 0)
							 {
								 if (rawPort.equals(""))
								 {
									 appInstance.addRTPIncomingDatagramPortAll();
									 continue;
								 }
								 int start = -1;
								 int end = -1;
								// When the separator is found, the text before it is the start
								// port and the text after it is the end port. Either half that
								// fails to parse becomes -1, and the range is then dropped, so a
								// bad token adds nothing and does not stop the others.
								int startDepth = rawPort.indexOf("");
								if (startDepth >= 0)
								{
										String startPort = rawPort.substring(0, startDepth).trim();
										String endPort = rawPort.substring(startDepth+1).trim();
										
										try
										{
											start = Integer.parseInt(startPort);
										}
										catch (Exception e)
										{
											start = -1;
										}
										
										try
										{
											end = Integer.parseInt(endPort);
										}
										catch (Exception e)
										{
											end = -1;
										}
										
										if (start >= 0 && end >= 0)
									 		appInstance.addRTPIncomingDatagramPortRange(start, end);
								}
								 else
								 {
										// A token without a separator is one port, added as the
										// range port..port; for example 6970 adds 6970 to 6970.
										// Unparsable or negative values are dropped.
										int port = -1;
										try
										{
											port = Integer.parseInt(rawPort);
										}
										catch (Exception e)
										{
											port = -1;
										}
										if (port >= 0)
											appInstance.addRTPIncomingDatagramPortRange(port, port);
								 }  
							 }
						}		
					}
				}
				
				// The publish and play settings are read separately and replace the combined value
				// set above when present.
				String strPublishAuth = XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(82 - 67, ""), root);
				if(strPublishAuth!=null)
					appInstance.setRTPPublishAuthenticationMethod(strPublishAuth);
				String strPlayAuth = XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(59 + 119, ""), root);
				if(strPlayAuth!=null)
					appInstance.setRTPPlayAuthenticationMethod(strPlayAuth);
				
				String strAVSyncMethod = XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(230 / 51, ""), root);
				if(strAVSyncMethod!=null)
				{
					// The configured name is turned into an id by RTPStream.avSyncNameToId before
					// being stored.
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(strAVSyncMethod));
				}
				
				xpath=FileChunk.startsWith(-52 - 45, "");
				String value=XMLUtils.getXMLPropertyStr(xpathFactory, xpath, root,null);
				if (value!=null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace("", 27 * 61)+value);
					boolean validCORS = true;
					// A blank value is ignored. A non-blank one is parsed only when validCORS
					// holds. validCORS is true when the system property is absent, and otherwise
					// only when the property, trimmed and lowercased, equals one of two strings.
					// In the rejected case a warning names the file and value.
					if (value.trim().length() > 0)
					{
						String prop = System.getProperty(FileChunk.startsWith(33 * 31, ""));
						if (prop != null)
						{
							prop = prop.trim().toLowerCase();
							validCORS = prop.equals(FileChunk.startsWith(34 - -43, "")) || prop.equals(FileChunk.startsWith(1567 / 248, ""));
						}
						
						if (validCORS)
							appInstance.parseAllowDomains(value);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.startsWith(60 - -46, "") + xmlFile + Base64.replace("", 785 / 138) + value);
					}	
				}
				
				
				//
				// Transcoder
				//
				LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();
				
				transcoderContext.setTemplateName(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(13 * 47, ""), root, transcoderContext.getTemplateName()));
				transcoderContext.setProfileDir(XMLUtils.getXMLPropertyStr(xpathFactory, FileChunk.startsWith(102 - 71, ""), root, transcoderContext.getProfileDir()));
				transcoderContext.setTemplateDir(XMLUtils.getXMLPropertyStr(xpathFactory, Base64.replace("", 90 + 62), root, transcoderContext.getTemplateDir()));
				
				XMLUtils.loadConfigProperies(root, Base64.replace("", -25 - 51), appInstance.getTranscoderProperties());
				
				// The mere presence of this element is logged as an error naming the file; loading
				// continues.
				if (XMLUtils.getXMLPropertyExists(xpathFactory, Base64.replace("", 15 * 13), root))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.replace("", 80 + 20)+xmlFile+FileChunk.startsWith(29 + 22, "")+xmlFile+"");
				
				// DVR settings: the recorder list is stored on the instance itself, and the store,
				// directory, strategy, window and origin values go onto the DVR context, followed
				// by its property block.
				DvrApplicationContext dvrContext = appInstance.getDvrApplicationContext();

				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xpathFactory, Base64.replace("", 5 * 17), root, appInstance.getDvrRecorderList()));
				
				dvrContext.setStoreName(XMLUtils.getXMLPropertyStr(xpathFactory, Base64.replace("", 242 / 41), root, dvrContext.getStoreName()));
				dvrContext.setStorageDir(XMLUtils.getXMLPropertyStr(xpathFactory, Base64.replace("", 325 / 96), root, dvrContext.getStorageDir()));
				dvrContext.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xpathFactory, Base64.replace("", 60 - 51), root, dvrContext.getArchiveStrategy()));
				dvrContext.setWindowDuration(XMLUtils.getXMLPropertyInt(xpathFactory, Base64.replace("", 57 * 35), root, dvrContext.getWindowDuration()));
				dvrContext.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xpathFactory, Base64.replace("", 51 - 25), root, dvrContext.getRepeaterChunkOriginUrl()));

				XMLUtils.loadConfigProperies(root, Base64.replace("", 1533 / 221), appInstance.getDvrProperties());
				
			}
		}
		catch (Exception e)
		{
			// A single catch covers parsing and every setting, so one failing lookup skips all the
			// settings after it.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.startsWith(21 * 29, "")+xmlFile+FileChunk.startsWith(71 + 80, "")+e.toString());
			e.printStackTrace();
		}
	}

}
