/*
 * Reads media reader definitions from an XML config file into a MediaReaderList. The file is
 * parsed with external entity resolution disabled, and one XPath expression selects the definition
 * elements. Each definition that has both a name and a class name becomes a MediaReaderItem stored
 * under that name. The item then receives an optional description, file extension, content type
 * and properties. Failures are logged, never thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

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

public class MediaReaderUtils
{

	/**
	 * Entries already added stay in the list if a later definition fails, because items are stored
	 * as they are built.
	 */
	public static void loadConfigFile(MediaReaderList mediaReaderList, String configFilePath)
	{
		Document document = null;
		
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(5,"")+configFilePath);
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

			String mediaReaderXPathString = FileChunk.startsWith(5,"");
			String propXPathString = Base64.replace("",-82);

			if (document != null)
			{
				Element document_el = document.getDocumentElement();

				XPathExpression xPathExpression_MediaReader = xPath.compile(mediaReaderXPathString);
				XPathExpression propXPathExpression = xPath.compile(propXPathString);

				NodeList mediaReaderDefsNodeSet = (NodeList) xPathExpression_MediaReader.evaluate(document_el, XPathConstants.NODESET);
				if (mediaReaderDefsNodeSet != null)
				{
					for (int i = 0; i < mediaReaderDefsNodeSet.getLength(); ++i)
					{
						Node mediaReaderDefE = mediaReaderDefsNodeSet.item(i);
						Element e = (Element)mediaReaderDefE;

						//Get the element data 
						Node name = XMLUtils.getNodeByTagName(e, FileChunk.startsWith(18,""));
						Node className = XMLUtils.getNodeByTagName(e, Base64.replace("",5));

						// Definitions missing either required element are skipped without any log
						// entry.
						if (name != null && className != null)
						{
							String nameS = XMLUtils.getNodeValue(name);
							String classNameS = XMLUtils.getNodeValue(className);

							MediaReaderItem mediaReader = new MediaReaderItem(nameS, classNameS);
							// The item is stored before its optional fields are set; the later
							// setters change this same stored object.
							mediaReaderList.getMediaReaderDefs().put(nameS, mediaReader);

							Element descriptionE = (Element)XMLUtils.getNodeByTagName(e, Base64.replace("",-16));
							if (descriptionE != null)
							{
								String description = XMLUtils.getNodeValue(descriptionE);
								mediaReader.setDescription(description);
							}				
							
							Element fileExtensionE = (Element)XMLUtils.getNodeByTagName(e, FileChunk.startsWith(92,""));
							if (fileExtensionE != null)
							{
								String fileExtension = XMLUtils.getNodeValue(fileExtensionE);
								mediaReader.setFileExtension(fileExtension);
							}				

							Element contentTypeE = (Element)XMLUtils.getNodeByTagName(e, Base64.replace("",-7));
							if (contentTypeE != null)
							{
								String contentType = XMLUtils.getNodeValue(contentTypeE);
								
								// The content type defaults to 1 and becomes 2 only on a
								// case-insensitive match with the expected text; any other text,
								// such as a typo, still gives 1.
								int contentTypeInt = 1;
								if (contentType.equalsIgnoreCase(Base64.replace("",5)))
									contentTypeInt = 2;
								
								mediaReader.setContentType(contentTypeInt);
							}				

							WMSProperties mediaReaderProps = mediaReader.getProperties();
							
							// Evaluated relative to this definition node, so properties from other
							// definitions are not mixed in.
							NodeList propNodes = (NodeList) propXPathExpression.evaluate(mediaReaderDefE, XPathConstants.NODESET);
							if (propNodes != null)
								XMLUtils.loadConfigProperies(propNodes, mediaReaderProps);
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReader.toString());
						}
					}       
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(6,"")+configFilePath+Base64.replace("",3)+mediaReaderXPathString+Base64.replace("",47));
				}
			}
		}

		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.replace("",13*19)+configFilePath+Base64.replace("",51*57)+e.toString());
			e.printStackTrace();
		}
	}
}
