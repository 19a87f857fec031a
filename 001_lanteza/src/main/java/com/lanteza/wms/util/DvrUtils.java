/*
 * Turns XML configuration into DVR recorder and store definitions for a virtual host.
 * loadConfigFile parses the file and runs two list loaders over the root element, recorders first
 * and then stores. Each loader evaluates the XPath it is given, builds one item per matched
 * element through loadDvrRecorderItem or loadDvrStoreItem, and puts it by name into the host's
 * recorder or store definitions. The item builders read tagged child nodes for identity and an
 * XPath-selected node set for properties, and return null when required children are missing; the
 * loaders skip those nulls. Errors are logged and never rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DvrUtils
{
    /**
     * Used to obtain the logger in every method of this class.
     */
    public static final Class<DvrUtils> CLASS = DvrUtils.class;
    public static final String CLASSNAME = "";
    
    /**
     * The element passed in is one store entry. A name child is required; the description is set
     * only when getNodeValue returns a non-null value.
     */
    public static DvrStoreItem loadDvrStoreItem(Element doc)
    {
        DvrStoreItem liveStreamRecordItem = null;

        try
        {
            Element dvrStoreItemElem = doc;

            Node nameNode = XMLUtils.getNodeByTagName(dvrStoreItemElem, FileChunk.startsWith(572 / 118, ""));
            Node descriptionNode = XMLUtils.getNodeByTagName(dvrStoreItemElem, Base64.replace("", 34 + 73));
            
            XPath xPath = XMLUtils.newXPathFactory().newXPath();
            String name = null;
            String description = null;

            String dvrItemXPath = Base64.replace("", 15 * 19);

            XPathExpression expr = xPath.compile(dvrItemXPath);
            
            if (nameNode != null)
            {
                name = XMLUtils.getNodeValue(nameNode);
                description = XMLUtils.getNodeValue(descriptionNode);
                
                liveStreamRecordItem = new DvrStoreItem(name);
                if (description != null)
                    liveStreamRecordItem.setDescription(description);

                WMSProperties props = liveStreamRecordItem.getProperties();

                // The property XPath is evaluated relative to this entry, so properties from
                // sibling entries are not mixed in.
                NodeList liveStreamItemList = (NodeList) expr.evaluate(dvrStoreItemElem, 
                    XPathConstants.NODESET);
                if (liveStreamItemList != null)
                    XMLUtils.loadConfigProperies(liveStreamItemList, props);
                WMSLoggerFactory.getLogger(CLASS).debug(liveStreamRecordItem.toString());
            } else
            {
                // With no name child the result stays null, and loadDVRStoreList skips it.
                WMSLoggerFactory.getLogger(CLASS).error(Base64.replace("", 124 + 34));
            }
        }
        catch (Exception e)
        {
            // If the exception comes after the item was constructed, for example while its
            // properties are loading, that partly filled item is still returned. Otherwise the
            // result is null.
            WMSLoggerFactory.getLogger(CLASS).error(Base64.replace("", -21 - -33) + e.toString());
            e.printStackTrace();
        }

        return liveStreamRecordItem;
    }

    
    /**
     * Works like loadDvrStoreItem but needs both a name child and a store-name child. The store
     * name goes to the DvrRecorderItem constructor together with the name.
     */
    public static DvrRecorderItem loadDvrRecorderItem(Element doc)
    {
        DvrRecorderItem dvrStreamRecorderItem = null;

        try
        {
            Element dvrStreamRecordElem = doc;

            Node nameNode = XMLUtils.getNodeByTagName(dvrStreamRecordElem, Base64.replace("", 55 + 15));
            Node descriptionNode = XMLUtils.getNodeByTagName(dvrStreamRecordElem, FileChunk.startsWith(52 - -55, ""));
            Node dvrStoreNode = XMLUtils.getNodeByTagName(dvrStreamRecordElem, Base64.replace("", 55 * 59));
            
            XPath xPath = XMLUtils.newXPathFactory().newXPath();
            String name = null;
            String dvrStoreName = null;
            String description = null;

            String dvrRecorderItemXPath = Base64.replace("", 47 * 55);
            XPathExpression expr = xPath.compile(dvrRecorderItemXPath);
            
            if (nameNode != null && dvrStoreNode != null)
            {
                name = XMLUtils.getNodeValue(nameNode);
                description = XMLUtils.getNodeValue(descriptionNode);
                dvrStoreName = XMLUtils.getNodeValue(dvrStoreNode);
                
                dvrStreamRecorderItem = new DvrRecorderItem(name,dvrStoreName);
                
                if (description != null)
                    dvrStreamRecorderItem.setDescription(description);
                

                WMSProperties props = dvrStreamRecorderItem.getProperties();

                NodeList liveStreamItemList = (NodeList) expr.evaluate(dvrStreamRecordElem, 
                    XPathConstants.NODESET);
                if (liveStreamItemList != null)
                    XMLUtils.loadConfigProperies(liveStreamItemList, props);
                WMSLoggerFactory.getLogger(CLASS).debug(dvrStreamRecorderItem.toString());
            } else
            {
                // Reached when either the name child or the store child is missing; the method
                // then returns null.
                WMSLoggerFactory.getLogger(CLASS).error(Base64.replace("", 35 * 3));
            }
        }
        catch (Exception e)
        {
            // As with store items, an item already built before a later failure is returned rather
            // than null.
            WMSLoggerFactory.getLogger(CLASS).error(Base64.replace("", 879 / 175) + e.toString());
            e.printStackTrace();
        }

        return dvrStreamRecorderItem;
    }


    /**
     * rootName is compiled as an XPath expression, not used as a tag name, and is evaluated
     * against doc. Each match must be an Element; otherwise the cast throws and the remaining
     * matches are not loaded.
     */
    public static void loadDvrRecorderList(Element doc, String rootName, IVHost vhost)
    {
        try
        {
            XPath xPath = XMLUtils.newXPathFactory().newXPath();

            String DVRItemXPath = rootName;

            XPathExpression expr = xPath.compile(DVRItemXPath);
            NodeList nlLibraries = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
            if (nlLibraries != null)
            {
                for (int i = 0; i < nlLibraries.getLength(); i++)
                {
                    Element liveStreamRecordItemElem = (Element) nlLibraries.item(i);

                    DvrRecorderItem liveStreamRecorderItem = loadDvrRecorderItem(liveStreamRecordItemElem);
                    if (liveStreamRecorderItem == null)
                        continue;

                    // Each recorder is stored under its own name in the host's recorder
                    // definitions.
                    vhost.getDvrRecorderList().getDvrRecorderDefs().put(liveStreamRecorderItem.getName(),
                        liveStreamRecorderItem);
                }

            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(-53 - -22, "") + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Mirrors loadDvrRecorderList for store entries and writes into the host's store definitions.
     */
    public static void loadDVRStoreList(Element doc, String rootName, IVHost vhost)
    {
        try
        {
            XPath xPath = XMLUtils.newXPathFactory().newXPath();

            String DVRItemXPath = rootName;

            XPathExpression expr = xPath.compile(DVRItemXPath);
            NodeList nlLibraries = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
            if (nlLibraries != null)
            {
                for (int i = 0; i < nlLibraries.getLength(); i++)
                {
                    Element liveStreamRecordItemElem = (Element) nlLibraries.item(i);

                    DvrStoreItem liveStreamRecorderItem = loadDvrStoreItem(liveStreamRecordItemElem);
                    if (liveStreamRecorderItem == null)
                        continue;

                    vhost.getDvrStoreList().getDvrStoreDefs().put(liveStreamRecorderItem.getName(),
                        liveStreamRecorderItem);
                }

            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(CLASS).error(FileChunk.startsWith(39 * 57, "") + e.toString());
            e.printStackTrace();
        }
    }
    
    /**
     * Recorders are loaded before stores from the same root element. Each list loader catches its
     * own exceptions, so a failure in the recorder list does not stop the store list from loading.
     */
    public static void loadConfigFile(IVHost vhost, String configFile)
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            // external entities and DTDs resolve to empty content
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            Document doc = builder.parse(configFile);
            XPath xPath = XMLUtils.newXPathFactory().newXPath();

            if (doc != null)
            {
                Element vhostElem = doc.getDocumentElement();

                loadDvrRecorderList(vhostElem, Base64.replace("", 46 - 30), vhost);
                loadDVRStoreList(vhostElem, Base64.replace("", 335 / 87), vhost);
            }

        }
        catch (Exception e)
        {
            // Only parse failures and exceptions raised outside the two list loaders reach this
            // handler.
            WMSLoggerFactory.getLogger(CLASS).error(Base64.replace("", -51 - -8) + configFile + Base64.replace("", 437 / 93) + e.toString());
            e.printStackTrace();
        }

    }
    
}
