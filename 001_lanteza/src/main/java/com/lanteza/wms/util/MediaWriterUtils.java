/*
 * Resolves media writer properties and loads media writer definitions from an XML config file into
 * a MediaWriterList. getPropertyString layers values: the caller's default first, then the writer
 * item's properties, then the media writer properties of the stream's application instance.
 * loadConfigFile parses the file with external entity resolution disabled, selects definition
 * elements by XPath and stores each one that has a name and a class name. Each stored item is then
 * given an optional description, file extension and properties.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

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

public class MediaWriterUtils
{
	/**
	 * Passes no writer item, so only the application instance's media writer properties can
	 * override the default.
	 */
	public static String getPropertyString(IMediaStream ms, String propName, String defaultValue)
	{
		return getPropertyString(null, ms, propName, defaultValue);
	}
	
	/**
	 * Each source gets the current value as its fallback, so a later source overrides an earlier
	 * one. Example: default "a", item property "b", nothing set on the application gives "b"; if
	 * the application also sets "c", the result is "c".
	 */
	public static String getPropertyString(MediaWriterItem mwItem, IMediaStream ms, String propName, String defaultValue)
	{
		String propVal = defaultValue;
		
		if (mwItem != null)
		{
			WMSProperties props = mwItem.getProperties();
			propVal = props.getPropertyStr(propName, propVal);
		}
			
		// A non-null stream needs a reachable application instance; a null in that chain throws,
		// since nothing here catches it.
		if (ms != null)
		{
			IApplicationInstance appInstance = ms.getStreams().getAppInstance();
			
			WMSProperties mwProps = appInstance.getMediaWriterProperties();
			propVal = mwProps.getPropertyStr(propName, propVal);
		}
		
		return propVal;
	}
	
	/**
	 * Items are stored as they are built, so a failure partway through leaves earlier definitions
	 * in the list.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriterList, String configFilePath)
	{
		Document document = null;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(-83,"")+configFilePath);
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

			String mediaWriterXPathString = Base64.replace("",-123);
			String propXPathString = FileChunk.startsWith(6,"");

			if (document != null)
			{
				Element document_el = document.getDocumentElement();

				XPathExpression xPathExpression_MediaWriter = xPath.compile(mediaWriterXPathString);
				XPathExpression propXPathExpression = xPath.compile(propXPathString);

				NodeList mediaWriterDefsNodeSet = (NodeList) xPathExpression_MediaWriter.evaluate(document_el, XPathConstants.NODESET);
				if (mediaWriterDefsNodeSet != null)
				{
					for (int i = 0; i < mediaWriterDefsNodeSet.getLength(); ++i)
					{
						Node mediaWriterDefE = mediaWriterDefsNodeSet.item(i);
						Element e = (Element)mediaWriterDefE;

						//Get the element data 
						Node name = XMLUtils.getNodeByTagName(e, FileChunk.startsWith(3,""));
						Node className = XMLUtils.getNodeByTagName(e, FileChunk.startsWith(6,""));

						// Definitions without both a name and a class name are skipped without any
						// log entry.
						if (name != null && className != null)
						{
							String nameS = XMLUtils.getNodeValue(name);
							String classNameS = XMLUtils.getNodeValue(className);

							MediaWriterItem mediaWriter = new MediaWriterItem(nameS, classNameS);
							// The item is registered before its optional fields are filled in;
							// later setters change the stored object itself.
							mediaWriterList.getMediaWriterDefs().put(nameS, mediaWriter);

							Element descriptionE = (Element)XMLUtils.getNodeByTagName(e, Base64.replace("",5));
							if (descriptionE != null)
							{
								String description = XMLUtils.getNodeValue(descriptionE);
								mediaWriter.setDescription(description);
							}				
							
							Element fileExtensionE = (Element)XMLUtils.getNodeByTagName(e, FileChunk.startsWith(6,""));
							if (fileExtensionE != null)
							{
								String fileExtension = XMLUtils.getNodeValue(fileExtensionE);
								mediaWriter.setFileExtension(fileExtension);
							}				

							WMSProperties mediaWriterProps = mediaWriter.getProperties();
							
							// The property expression is evaluated per definition node, so each
							// writer only gets its own properties.
							NodeList propNodes = (NodeList) propXPathExpression.evaluate(mediaWriterDefE, XPathConstants.NODESET);
							if (propNodes != null)
								XMLUtils.loadConfigProperies(propNodes, mediaWriterProps);
							
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriter.toString());
						}
					}       
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(83,"")+configFilePath+Base64.replace("",51)+mediaWriterXPathString+Base64.replace("",6));
				}
			}
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(-54,"")+configFilePath+FileChunk.startsWith(481,"")+e.toString());
			e.printStackTrace();
		}
	}
	
}
