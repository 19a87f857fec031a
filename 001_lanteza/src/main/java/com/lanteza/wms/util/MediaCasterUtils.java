/*
 * Resolves alias files that redirect a requested stream name to another name, and loads media
 * caster definitions and settings from an XML config file into a virtual host. The three alias
 * handlers share one pattern: a suffix test, a path under the application's stream storage folder,
 * a containment check through isInsideFolder, then the first usable line of the file.
 * loadConfigFile parses the document, applies the processor count and host/port settings to the
 * host's media caster settings, then calls loadMediaCasterList. loadMediaCasterList builds each
 * item through loadMediaCaster and registers it by name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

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

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";
	
	/**
	 * Returns playVal unchanged unless it carries the play alias suffix and names an existing file
	 * inside stream storage with a usable line; in that case it returns that line, trimmed. Errors
	 * are logged, never thrown.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String playVal)
	{
		String fileName = playVal;
		BufferedReader bufferedReader = null;
		
		try
		{
			// Only the name is lowercased, so the suffix test ignores the case of the requested
			// name.
			if (fileName.toLowerCase().endsWith(FileChunk.startsWith(126, "")))
			{
				// The name is joined to the storage path as given, so a name holding ".." can
				// point outside storage. The check below rejects such names.
				String aliasFilePathFull = appInstance.getStreamStoragePath() + "" + fileName;
				File aliasFile = new File(aliasFilePathFull);
				// A file that is missing or outside storage is not read, and the original name
				// comes back without any log entry.
				if(aliasFile.exists() && isInsideFolder(appInstance.getStreamStoragePath(), aliasFile))
				{
					bufferedReader = new BufferedReader(new FileReader(aliasFile));
					String aliasFileData = null;
					boolean foundData = false;
					// Lines that are blank after trimming, or that the prefix test rejects, are
					// skipped; the first remaining line wins, and the rest of the file is never
					// read.
					while((aliasFileData = bufferedReader.readLine()) != null)
					{
						aliasFileData = aliasFileData.trim();
						if (aliasFileData.startsWith("") || aliasFileData.length() == 0)
							continue;
						fileName = aliasFileData;
						foundData = true;
						break;
					}
					// The reader is closed and cleared here, so the cleanup block below only runs
					// when an exception left it open.
					bufferedReader.close();
					bufferedReader = null;
					
					// With no usable line, fileName still holds playVal, so the caller gets the
					// request back unchanged.
					if (!foundData)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.startsWith(3717, "")+playVal+Base64.replace("", 35*55)+aliasFilePathFull);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace("", 35)+playVal+FileChunk.startsWith(6, "")+e.toString());
		}
		
		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace("", 4)+playVal+FileChunk.startsWith(158, "")+e.toString());
			}
			bufferedReader = null;
		}
		
		return fileName;
	}

	/**
	 * Works like handlePlayAliasFile but tests for the stream alias suffix; the same rules apply
	 * to skipped lines, fallbacks and logging.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String name)
	{
		String fileName = name;
		BufferedReader bufferedReader = null;
		
		try
		{
			if (fileName.toLowerCase().endsWith(Base64.replace("", 41)))
			{
				String aliasFilePathFull = appInstance.getStreamStoragePath() + "" + fileName;
				File aliasFile = new File(aliasFilePathFull);
				if(aliasFile.exists() && isInsideFolder(appInstance.getStreamStoragePath(), aliasFile))
				{
					bufferedReader = new BufferedReader(new FileReader(aliasFile));
					String aliasFileData = null;
					boolean foundData = false;
					while((aliasFileData = bufferedReader.readLine()) != null)
					{
						aliasFileData = aliasFileData.trim();
						if (aliasFileData.startsWith("") || aliasFileData.length() == 0)
							continue;
						fileName = aliasFileData;
						foundData = true;
						break;
					}
					bufferedReader.close();
					bufferedReader = null;
					
					if (!foundData)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.replace("", 35)+name+Base64.replace("", 95)+aliasFilePathFull);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace("", 51*55)+name+Base64.replace("", 37*53)+e.toString());
		}
		
		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(-60, "")+name+Base64.replace("", 18)+e.toString());
			}
			bufferedReader = null;
		}
		
		return fileName;
	}
	
	/**
	 * Works like handlePlayAliasFile but tests for the repeat alias suffix and returns the first
	 * usable line, or the original name.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String name)
	{
		String fileName = name;
		BufferedReader bufferedReader = null;
		
		try
		{
			if (fileName.toLowerCase().endsWith(Base64.replace("", 103)))
			{
				String aliasFilePathFull = appInstance.getStreamStoragePath() + "" + fileName;
				File aliasFile = new File(aliasFilePathFull);
				if(aliasFile.exists() && isInsideFolder(appInstance.getStreamStoragePath(), aliasFile))
				{
					bufferedReader = new BufferedReader(new FileReader(aliasFile));
					String aliasFileData = null;
					boolean foundData = false;
					while((aliasFileData = bufferedReader.readLine()) != null)
					{
						aliasFileData = aliasFileData.trim();
						if (aliasFileData.startsWith("") || aliasFileData.length() == 0)
							continue;
						fileName = aliasFileData;
						foundData = true;
						break;
					}
					bufferedReader.close();
					bufferedReader = null;

					if (!foundData)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.startsWith(108, "")+name+Base64.replace("", 125/39)+aliasFilePathFull);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(-7, "")+name+FileChunk.startsWith(27*35, "")+e.toString());
		}
		
		if (bufferedReader != null)
		{
			try
			{
				bufferedReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace("", 824/178)+name+Base64.replace("", -28)+e.toString());
			}
			bufferedReader = null;
		}
		
		return fileName;
	}

	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the test. A
	 * null base becomes the canonical current directory.
	 */
	private static boolean isInsideFolder(String basePath, File file) throws IOException
	{
		String base = new File(basePath == null ? "" : basePath).getCanonicalPath();
		String path = file.getCanonicalPath();
		// The separator stops sibling folders from matching: with base /data/content,
		// /data/content2/a.txt fails the test and /data/content/a.txt passes.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}

	/**
	 * Builds one item from a definition element. Returns null when the name, stream type or server
	 * name element is missing, or when a failure happens before the item is built.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediaCasterDef)
	{
		MediaCasterItem mci = null;
		
		try
		{
			Element e = mediaCasterDef;

			//Get the element data 
			Node name = XMLUtils.getNodeByTagName(e, FileChunk.startsWith(6,""));
			Node streamType = XMLUtils.getNodeByTagName(e, Base64.replace("",1377));
			Node serverName = XMLUtils.getNodeByTagName(e, FileChunk.startsWith(867,""));
            Node connectionTimeoutN = XMLUtils.getNodeByTagName(e, Base64.replace("",13));
            Node keepAliveTime = XMLUtils.getNodeByTagName(e, Base64.replace("",65));

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			XPathExpression propXPathExpression = xPath.compile(FileChunk.startsWith(299,""));
			
			// All three required elements must be present; a definition lacking any of them is
			// logged and yields null.
			if (name != null && streamType != null && serverName != null)
			{
				String nameS = XMLUtils.getNodeValue(name);
				String streamTypeS = XMLUtils.getNodeValue(streamType);
				String serverNameS = XMLUtils.getNodeValue(serverName);
			
				mci = new MediaCasterItem(nameS, streamTypeS, serverNameS);
				
				if (connectionTimeoutN != null)
				{
					String connectionTimeout = XMLUtils.getNodeValue(connectionTimeoutN);
					// A value that is not a number is logged, and the item keeps its default
					// timeout instead of being dropped.
					try
					{
						mci.setConnectionTimeout(Integer.parseInt(connectionTimeout));
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(113, "")+ex.toString());
					}
				}

				if (keepAliveTime != null)
				{
					String keepAliveTimeString = XMLUtils.getNodeValue(keepAliveTime);
					try
					{
						mci.setKeepAliveTime(Integer.parseInt(keepAliveTimeString));
					}
					catch(Exception ex)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace("", -64)+ex.toString());
					}
				}

				Element descriptionE = (Element)XMLUtils.getNodeByTagName(e, Base64.replace("",169));
				if (descriptionE != null)
				{
					String description = XMLUtils.getNodeValue(descriptionE);
					mci.setDescription(description);
				}				

				WMSProperties mediaCasterProps = mci.getProperties();
				
				// The property expression is evaluated relative to this definition, so each item
				// only picks up its own properties.
				NodeList propNodes = (NodeList) propXPathExpression.evaluate(e, XPathConstants.NODESET);
				if (propNodes != null)
					XMLUtils.loadConfigProperies(propNodes, mediaCasterProps);

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mci.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.replace("",39));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(1083,"")+e.toString());
			e.printStackTrace();
		}
		
		
		return mci;
	}
	
	/**
	 * Evaluates xPathExpr against the given element and registers every non-null item under its
	 * name in the host's media caster definitions.
	 */
	public static void loadMediaCasterList(Element document, String xPathExpr, IVHost vhost)
	{
		try
		{
			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();
			XPathExpression xPathExpression = xPath.compile(xPathExpr);

			NodeList DefsNodeSet = (NodeList) xPathExpression.evaluate(document, XPathConstants.NODESET);
			if (DefsNodeSet != null)
			{
				for (int i = 0; i < DefsNodeSet.getLength(); ++i)
				{
					Node DefE = DefsNodeSet.item(i);

					// The cast assumes the expression selects only elements. Any other node
					// throws, and the catch below ends the loop, keeping items already added.
					MediaCasterItem mc = loadMediaCaster((Element) DefE);
					// invalid definitions come back as null and are skipped
					if (mc != null)
					{
						vhost.getMediaCasterList().getMediaCasterDefs().put(mc.getName(), mc);
					}
				}        
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(329/100,"")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * External entity resolution is turned off before parsing. Any parse or evaluation failure is
	 * logged, and settings applied before it stay in place.
	 */
	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		Document document;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.replace("",451)+configFilePath);
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();    			
			// do not resolve external entities in config files
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			document = builder.parse(configFilePath);

			XPathFactory xPathFactory = XMLUtils.newXPathFactory();
			XPath xPath = xPathFactory.newXPath();

			if (document != null)
			{
				Element e = document.getDocumentElement();

				MediaCasterSettings mcs = vhost.getMediaCasterSettings();
				// The current count is passed as the default, so a config without that value
				// leaves the setting unchanged.
				int mediaCasterProcessorCount = XMLUtils.getXMLPropertyInt(xPath, FileChunk.startsWith(44,""), e, mcs.getMediaCasterProcessorCount());
				mcs.setMediaCasterProcessorCount(mediaCasterProcessorCount);
									
				XPathExpression xPathExpression = xPath.compile(FileChunk.startsWith(255,""));
				// Only the first matching node is used; when there is none, the host/port
				// configuration is left as it is.
				Node hostPortConfig = (Node) xPathExpression.evaluate(e, XPathConstants.NODE);
				if (hostPortConfig != null)
				{
					VHostUtils.loadHostPortConfig((Element)hostPortConfig, vhost, mcs.getMediaCasterHostPortConfig());
				}

				// Definitions are loaded last, after the host/port settings have been applied.
				loadMediaCasterList(e, FileChunk.startsWith(14,""), vhost);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.startsWith(92,"")+configFilePath+Base64.replace("",45)+e.toString());
			e.printStackTrace();
		}
	}
	

}
