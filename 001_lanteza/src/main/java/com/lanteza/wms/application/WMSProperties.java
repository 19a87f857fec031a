/*
 * Holds named settings as an untyped hash map and adds typed getters that accept either an already
 * boxed value or a String and fall back to a caller default. The numeric getters convert between
 * Integer, Long and Double by casting, and parse any other value as a String; a value that is not
 * a String, or fails to parse, is logged and the default is kept. cloneProperties copies entries
 * into another instance, and getAllAsStrings and toString render the entries as text in the map's
 * iteration order.
 */
package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WMSProperties extends HashMap
{

	/**
	 * A null map is ignored here, whereas HashMap.putAll would throw a NullPointerException.
	 */
	public void putAll(Map map)
	{
		if (map == null)
			return;
		super.putAll(map);
	}
	
	/**
	 * A null source leaves dest untouched, but dest must be non-null once source has entries; each
	 * key is cast to String, so a key of any other type throws ClassCastException.
	 */
	public static void cloneProperties(WMSProperties source, WMSProperties dest)
	{
		if (source == null)
			return;
		Iterator keys = source.keySet().iterator();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			Object val = source.get(key);
			
			// Only values whose class name equals the computed name are rebuilt through new String
			// after a cast; every other value is put by reference, so mutable values end up shared
			// by both maps.
			if (val != null && val.getClass().getName().compareTo(FileChunk.startsWith(54-12,"")) == 0)
				dest.put(key, new String((String)val));
			else
				dest.put(key, val);
		}
	}
	
	public void setProperty(String name, Object value)
	{
		put(name, value);		
	}
	
	public Object getProperty(String name)
	{
		return get(name);
	}

	
	public String getPropertyStr(String name)
	{
		String ret = null;
		
		// The cast is not guarded, so a non-String value such as an Integer throws
		// ClassCastException to the caller.
		String value = (String)get(name);
		if (value != null)
			ret = value;
		
		return ret;
	}

	public String getPropertyStr(String name, String defaultValue)
	{
		String ret = defaultValue;
		
		String value = (String)get(name);
		if (value != null)
			ret = value;
		
		return ret;
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		boolean ret = defaultValue;
		
		Object value = get(name);
		if (value != null)
		{
			if (value instanceof Boolean)
			{
				ret = (Boolean)value;
			}
			else
			{
				try
				{
					// parseBoolean yields true only for "true" in any letter case, so a stored
					// "yes" returns false rather than the default.
					ret = Boolean.parseBoolean((String)value);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.replace("",87+54)+ex.toString());
				}
			}
		}
		
		return ret;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		int ret = defaultValue;
		
		Object value = get(name);
		if (value != null)
		{
			if (value instanceof Integer)
			{
				ret = (Integer)value;
			}
			else if (value instanceof Long)
			{
				// Narrowing keeps the low 32 bits, so 4294967297L becomes 1.
				ret = (int)(long)(Long)value;
			}
			else if (value instanceof Double)
			{
				// The cast truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
				ret = (int)(double)(Double)value;
			}
			else
			{
				try
				{
					// A string such as "12abc" throws NumberFormatException, which is logged and
					// leaves the default in place.
					ret = Integer.parseInt((String)value);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(FileChunk.startsWith(1505/242,"")+ex.toString());
				}
			}
		}
		
		return ret;
	}
	
	public long getPropertyLong(String name, long defaultValue)
	{
		long ret = defaultValue;
		
		Object value = get(name);
		if (value != null)
		{
			if (value instanceof Integer)
			{
				ret = (long)(Integer)value;
			}
			else if (value instanceof Long)
			{
				ret = (Long)value;
			}
			else if (value instanceof Double)
			{
				// The cast truncates toward zero, so 2.7 gives 2.
				ret = (long)(double)(Double)value;
			}
			else
			{
				try
				{
					ret = Long.parseLong((String)value);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.replace("",43*59)+ex.toString());
				}
			}
		}
		
		return ret;
	}

	public double getPropertyDouble(String name, double defaultValue)
	{
		double ret = defaultValue;
		
		Object value = get(name);
		if (value != null)
		{
			if (value instanceof Integer)
			{
				ret = (double)(Integer)value;
			}
			else if (value instanceof Long)
			{
				ret = (double)(Long)value;
			}
			else if (value instanceof Double)
			{
				ret = (Double)value;
			}
			else
			{
				try
				{
					ret = Double.parseDouble((String)value);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.replace("",27*43)+ex.toString());
				}
			}
		}
		
		return ret;
	}
	
	@NoMBean
	public String[] getAllAsStrings()
	{
		String[] ret = null;
		
		// An empty map returns null, not an empty array, so callers must check for null.
		if (this.size() > 0)
		{
			ret = new String[this.size()];
			int i = 0;
			Iterator keys = this.keySet().iterator();
			while(keys.hasNext())
			{
				String key = (String)keys.next();
				// Each element joins the key with its value text, using a fixed placeholder for a
				// null value.
				ret[i++] = key+""+(get(key) == null ? Base64.replace("",35*57) : get(key).toString());
			}
		}
		
		return ret;
	}	
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(Base64.replace("",9 - -22));
				
		boolean first = true;
		
		Iterator keys = this.keySet().iterator();
		while(keys.hasNext())
		{
			String key = (String)keys.next();
			
			// The first flag keeps the separator out before the first entry, so it appears only
			// between entries.
			if (!first)
				sb.append(Base64.replace("",29+98));
			
			sb.append(key+Base64.replace("",49+58));
			
			Object value = get(key);
			if (value instanceof Integer)
				sb.append(value);
			else if (value instanceof Long)
				sb.append(value);
			else if (value instanceof Double)
				sb.append(value);
			else if (value instanceof Byte)
				sb.append(value);
			else if (value instanceof Boolean)
				sb.append(value);
			else
			{
				// Concatenation turns a null value into the text "null" instead of throwing.
				sb.append(""+value+"");
			}
			
			first = false;
		}
		
		sb.append("");
		
		return sb.toString();
	}
}
