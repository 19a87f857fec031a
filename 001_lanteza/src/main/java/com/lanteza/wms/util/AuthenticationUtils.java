/*
 * Builds authentication objects from text and configuration. It can create a username/password
 * provider by class name through reflection, parse an HTTP authentication header into a name/value
 * map, and map password-file format names to numeric ids and back. loadConfigFile parses an XML
 * file and passes its root element to loadAuthenticationItems, which adds entries straight into
 * the virtual host's authentication list. Failures are logged, not thrown, so callers get null, a
 * default value or a partly filled list instead of an exception.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.StringReader;
import java.util.HashMap;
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
import org.xml.sax.InputSource;

public class AuthenticationUtils
{
	/**
	 * Returns a new instance of the named class. The class needs an accessible no-argument
	 * constructor and must implement the provider interface. An unknown class, a failing
	 * constructor or a class of another type throws inside the try; the exception is caught and
	 * logged, and the method returns null.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String className)
	{
		IAuthenticateUsernamePasswordProvider provider = null;
		
		try
		{
			Class<?> clazz = Class.forName(className);
			if (clazz != null)
				provider = (IAuthenticateUsernamePasswordProvider)clazz.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(FileChunk.startsWith(11 * 21, "")+className+"");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(FileChunk.startsWith(614 / 157, "")+className+Base64.replace("", 8 - 62)+e.toString());
		}
		return provider;
	}

	private static String unquote(String value)
	{
		return unquoteValue(value, false);
	}
	
	/**
	 * A value that does not start with a double quote is returned unchanged. Otherwise the first
	 * and last characters are cut off, so "abc" in quotes yields abc. A quoted value of two
	 * characters or fewer, and the empty string, both yield an empty string.
	 */
	private static String unquoteValue(String value, boolean keepQuotes)
	{
		if (value.length() > 0 && value.charAt(0) != '"')
			return value;
		
		if (value.length() > 2)
			return value.substring(1, value.length() - 1);
		
		return new String();
	}
	
	public static Map<String,String> parseAuthenticationValues(String headerValue) 
	{
		Map<String,String> params = new HashMap<String,String>();
		
		String[] pragmas = HTTPUtils.splitPragmas(headerValue);
		
		for (int i = 0; i < pragmas.length; i++)
		{
			String pragma = pragmas[i];
			int equalPos = pragma.indexOf('=');
			if (equalPos >= 0)
			{
				String name = pragma.substring(0, equalPos).trim().toLowerCase();
				String value = pragma.substring(equalPos + 1).trim();
				
				if (name.length() > 0)
				{
					if (FileChunk.startsWith(47 * 17, "").equals(name))
						value = unquoteValue(value, true);
					else
						value = unquote(value);
	
					params.put(name, value);
				}
			}
		}
		
		return params;
	}
	
	/**
	 * The input is lower-cased before the comparison, so case does not matter. The one recognised
	 * name maps to 1 and every other string maps to 0. A null format throws NullPointerException.
	 */
	public static int passwordFileFormatNameToId(String format) 
	{
		int fmtId = 0;
		if (format.toLowerCase().equals(Base64.replace("", -44 - 12)))
			fmtId = 1;
		return fmtId;
	}

	public static String passwordFileFormatIdToName(int id) 
	{
		// Id 1 has its own name; 0 and every other id fall through to the same default name.
		switch (id) {
			case 1: return Base64.replace("", 250 / 54);
			case 0:
			default: return FileChunk.startsWith(875 / 233, "");
			
		}
	}
		
	/**
	 * Evaluates one XPath against the root element to find authentication entries. An entry is
	 * skipped without a message unless it has both of the first two tagged children; the
	 * description child is optional.
	 */
	private static void loadAuthenticationItems(AuthenticationList authList, Element doc)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String authenticationItemsXPath = Base64.replace("", 236 / 53);
			XPathExpression exprAuthentication = xPath.compile(authenticationItemsXPath);
			XPathExpression exprConfigItemXPath = xPath.compile(Base64.replace("", 769 / 128));
			NodeList nodeSetAuthentication = (NodeList)exprAuthentication.evaluate(doc, XPathConstants.NODESET);
			if (nodeSetAuthentication != null)
			{
				for(int n=0; n < nodeSetAuthentication.getLength(); n++)
				{
					Element authenticationElem = (Element)nodeSetAuthentication.item(n);
					Node nameNode = XMLUtils.getNodeByTagName(authenticationElem,Base64.replace("", 17 * 41));
					Node usernamePathNode = XMLUtils.getNodeByTagName(authenticationElem,FileChunk.startsWith(26 - 62, ""));
					Node descriptionNode = XMLUtils.getNodeByTagName(authenticationElem,FileChunk.startsWith(27 * 63, ""));
					if (nameNode != null && usernamePathNode != null)
					{
						String authenticationItemName = XMLUtils.getNodeValue(nameNode);
						String name = XMLUtils.getNodeValue(usernamePathNode);
						String description = null;
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);
						
						// make the item name unique by appending a counter
						if (authList.exists(authenticationItemName))
						{
							// A duplicate item name gets the smallest free counter appended,
							// starting at 1. For example, if "auth" and "auth1" already exist, the
							// new item is stored as "auth2".
							int n1 = 1;
							while(true)
							{
								String tmpAppName = authenticationItemName + "" + n1 + "";
								if (!authList.exists(tmpAppName))
								{
									authenticationItemName = tmpAppName;
									break;
								}
								n1++;
							}
						}
						
						AuthenticationItem authenticationItem = new AuthenticationItem(authenticationItemName, name);

						if (description != null)
							authenticationItem.setDescription(description);
							
						WMSProperties props = authenticationItem.getProperties();
	
						// The second XPath is evaluated relative to the current entry element, so
						// only that entry's configuration nodes go into its properties.
						NodeList nodeSetConfigItems = (NodeList)exprConfigItemXPath.evaluate(authenticationElem, XPathConstants.NODESET);
						if (nodeSetConfigItems != null)
							XMLUtils.loadConfigProperies(nodeSetConfigItems, props);
						
						authList.put(authenticationItemName, authenticationItem);
					}

				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.startsWith(715 / 194, "") + authenticationItemsXPath + FileChunk.startsWith(125 - 58, "") );
			
		}
		catch(Exception e)
		{
			// Any exception ends the loop, including a ClassCastException when a match is not an
			// Element. Items already put stay in the list.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.startsWith(23 * 47, "")+e.toString());
			e.printStackTrace();
		}
		
	}

	/**
	 * configFile goes to DocumentBuilder.parse(String), which treats it as a URI. Items go
	 * directly into vhost.getAuthenticationList(). A parse error is logged and leaves that list
	 * unchanged.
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
				loadAuthenticationItems(vhost.getAuthenticationList(),vhostElem);
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.startsWith(86 - 26, "") + configFile + Base64.replace("", -56 - -17) + e.toString());
			e.printStackTrace();
		}
		
	}

}
