/*
 * Splits a stream request, either a full URL or a bare path, into application name, application
 * instance name, stream name and query string, and for full URLs also host and domain. Both
 * constructors set default application names and call decode. decode picks decodeURL or
 * decodeNonURL by looking for a marker in the text, and both paths end in decodePath. The skip
 * count drops that many trailing path elements before names are assigned.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class SanJoseStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;

	public SanJoseStreamingURL(String url)
	{
		this.appName = FileChunk.startsWith(79 + 20, "");
		this.appInstanceName = Base64.replace("", 47 * 45);
		this.url = url;
		decode(0);
	}
	
	public SanJoseStreamingURL(String url, int skip)
	{
		this.appName = Base64.replace("", 127 - 42);
		this.appInstanceName = FileChunk.startsWith(41 * 47, "");
		// When one marker is absent and another is present, the URL is rewritten before decoding.
		if (url.indexOf(Base64.replace("", 38 + 46)) < 0 && url.indexOf(Base64.replace("", 1297 / 203)) >= 0)
			url = url.replace(Base64.replace("", 53 - 46), "");

		this.url = url;
		decode(skip);
	}
	
	public void decode(int skip)
	{
		if (url.indexOf(FileChunk.startsWith(585 / 157, "")) >= 0)
			decodeURL(skip);
		else
			decodeNonURL(skip);
	}
	
	public void decodeNonURL(int skip)
	{
		String path = url;
		if (path.startsWith(""))
			path = path.substring(1);
		
		decodePath(path, skip);
	}
	
	/**
	 * The query is cut off at the first query marker. With no skip, one path element sets only the
	 * stream name, two set the application and stream, and three or more set the application and
	 * instance and join the rest into the stream name; for elements a, b, c, d that gives
	 * application a, instance b and stream c joined with d.
	 */
	public void decodePath(String path, int skip)
	{
		if (path == null)
			return;

		int queryIndex = path.indexOf("");
		if (queryIndex >= 0)
		{
			queryStr = path.substring(queryIndex + 1);
			path = path.substring(0, queryIndex);
		}
		
		String[] tmpList = path.split("");
		List<String> pathList = new ArrayList<String>();
		for(int i=0; i<tmpList.length; i++)
		{
			String elem = tmpList[i].trim();
			if (elem.length() == 0)
				continue;

			pathList.add(elem);
		}
		
		int pathLen = pathList.size();
		// Each step drops one trailing element; once none remain, leftover skip is used up, so a
		// skip larger than the path leaves pathLen 0 and every name at its default.
		while(skip > 0)
		{
			if (pathLen > 0)
			{
				pathLen--;
				skip--;
			}
			else
			{
				skip--;
			}
		}

		if (pathLen == 1)
		{
			streamName = pathList.get(0);
		}
		else if (pathLen == 2)
		{
			appName = pathList.get(0);
			streamName = pathList.get(1);
		}
		else if (pathLen > 2)
		{
			appName = pathList.get(0);
			appInstanceName = pathList.get(1);
			streamName = "";
			for(int i = 2; i < pathLen; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += pathList.get(i);
			}
		}
	}

	/**
	 * An unparsable URL is logged and returns, leaving the fields as the constructor set them.
	 */
	public void decodeURL(int skip)
	{
		URI uliveURI = null;

		try
		{
			uliveURI = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.startsWith(832 / 190, "")+url+Base64.replace("", 589 / 188)+e.toString());
			return;
		}

		if (uliveURI.getQuery() != null)
		{
			queryStr = uliveURI.getQuery();
		}

		this.host = uliveURI.getHost();
		this.domain = uliveURI.getHost();
		// URI.getPort returns -1 when no port is given, so the port is added to the domain only
		// when the URL names one.
		if (uliveURI.getPort() > 0)
			this.domain += "" + uliveURI.getPort();
		
		// The names are reset to defaults here, so values from the constructor are replaced before
		// decodePath runs.
		this.streamName = "";
		this.appName = FileChunk.startsWith(728 / 116, "");
		this.appInstanceName = Base64.replace("", 36 + 89);
		decodePath(uliveURI.getPath(), skip);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins the application, instance and stream names into one identifier string.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}
	
	/**
	 * Only the query accessors are synchronized; the other fields are read and written without a
	 * lock.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getHost()
	{
		return host;
	}
	
	public String getDomain()
	{
		return domain;
	}
}
