/*
 * Reads configuration values from DOM trees, by tag name or by XPath expression, and returns
 * trimmed text. Every lookup turns an error or a missing node into null or the caller's default,
 * so callers never see XPath exceptions. loadConfigProperies uses the same lookups to turn
 * Property elements into typed WMSProperties entries.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		// Creates a new factory on every call, using the platform's default implementation.
		return XPathFactory.newInstance();
	}

	public static Node getNodeByTagName(Element e, String tagName)
	{
		// Searches all descendants, not only direct children, and takes the first match in
		// document order.
		NodeList list = e.getElementsByTagName(tagName);
		return list.getLength() > 0 ? list.item(0) : null;
	}

	public static String getNodeValue(Node node)
	{
		if (node == null)
			return null;
		// Text content joins the text of all descendants and is then trimmed, so whitespace around
		// values in the file is dropped.
		String value = node.getTextContent();
		return value == null ? null : value.trim();
	}

	public static String getNodeValueByTagName(Element e, String tagName)
	{
		return getNodeValue(getNodeByTagName(e, tagName));
	}

	private static Node evaluate(XPath xpath, String expr, Element root)
	{
		try
		{
			// The expression is compiled on every call. A bad expression or an evaluation error
			// yields null, the same as a missing node.
			return (Node)xpath.compile(expr).evaluate(root, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expr, Element root)
	{
		return evaluate(xpath, expr, root) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Element root)
	{
		return getXMLPropertyStr(xpath, expr, root, null);
	}

	public static String getXMLPropertyStr(XPath xpath, String expr, Element root, String defaultValue)
	{
		String value = getNodeValue(evaluate(xpath, expr, root));
		return value != null ? value : defaultValue;
	}

	public static int getXMLPropertyInt(XPath xpath, String expr, Element root, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expr, root, null);
		try
		{
			// The text is already trimmed. "12" gives 12, while "12a" or "" give defaultValue.
			return value != null ? Integer.parseInt(value) : defaultValue;
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expr, Element root, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expr, root, null);
		// Empty or missing text gives defaultValue. Any other text gives true only when it equals
		// "true" ignoring case, so "yes" gives false.
		return value != null && value.length() > 0 ? Boolean.parseBoolean(value) : defaultValue;
	}

	/**
	 * Loads the Property elements (Name, Value and an optional Type of Boolean, Integer, Long or
	 * Double) found at the path below root.
	 */
	public static void loadConfigProperies(Element root, String path, WMSProperties props)
	{
		try
		{
			// An error in compiling or evaluating the path leaves props unchanged.
			NodeList list = (NodeList)newXPathFactory().newXPath().compile(path).evaluate(root, XPathConstants.NODESET);
			if (list != null)
				loadConfigProperies(list, props);
		}
		catch (Exception e)
		{
		}
	}

	public static void loadConfigProperies(NodeList list, WMSProperties props)
	{
		for (int i = 0; i < list.getLength(); i++)
		{
			// Text and comment nodes in the list are skipped.
			if (!(list.item(i) instanceof Element))
				continue;
			Element e = (Element)list.item(i);
			String name = getNodeValueByTagName(e, "Name");
			String value = getNodeValueByTagName(e, "Value");
			String type = getNodeValueByTagName(e, "Type");
			// Entries without a Name or Value are skipped; Type is optional.
			if (name == null || value == null)
				continue;
			Object obj = value;
			// A value that does not parse as its Type stays a String, and an unknown or missing
			// Type also leaves it a String. For example, Type Integer with Value "x" stores "x".
			try
			{
				if ("Boolean".equalsIgnoreCase(type))
					obj = Boolean.valueOf(value);
				else if ("Integer".equalsIgnoreCase(type))
					obj = Integer.valueOf(value);
				else if ("Long".equalsIgnoreCase(type))
					obj = Long.valueOf(value);
				else if ("Double".equalsIgnoreCase(type))
					obj = Double.valueOf(value);
			}
			catch (NumberFormatException ex)
			{
			}
			props.setProperty(name, obj);
		}
	}
}
