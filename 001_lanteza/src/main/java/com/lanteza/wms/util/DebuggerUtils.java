/*
 * Reads an XML configuration file and copies the configuration properties selected by one fixed
 * XPath, relative to the root element, into the debug server's property set. Parse and XPath
 * failures are logged with a stack trace and nothing is loaded.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer debuggerServer, File configFile)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			// external entities and DTDs resolve to empty content
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			// A missing or malformed file throws here, before any XPath work, and goes straight to
			// the handler below.
			Document doc = builder.parse(configFile);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String dvrItemXPath = Base64.replace("", 51 - 9);

			if (doc != null)
			{
				Element vhostElem = doc.getDocumentElement();

                XPathExpression expr = xPath.compile(dvrItemXPath);

				// load debugger config properties
				WMSProperties props = debuggerServer.getProperties();
				// The server's own properties object is passed to loadConfigProperies, so values
				// stored there can be read back through debuggerServer.getProperties().
				NodeList livestreamRecordItemList = (NodeList)expr.evaluate(vhostElem, XPathConstants.NODESET);
				if (livestreamRecordItemList != null)
					XMLUtils.loadConfigProperies(livestreamRecordItemList, props);
	
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.startsWith(106 + 72, "")+configFile+FileChunk.startsWith(39 + 65, "")+ e.toString());
			e.printStackTrace();
		}
		
	}

}
