/*
 * Parses a streaming URL or bare path into host, domain, application name, application instance
 * name, stream name and query string. Each constructor seeds defaults, stores the url and calls
 * decode. decode sends a url that contains a marker string to decodeURL and any other to
 * decodeNonURL, and both paths end in decodePath, which assigns the names. The results can then be
 * read or overwritten through the accessors, and getUrlId joins three of them.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL
{
	private static final Class<DvrStreamingURL> logClass = DvrStreamingURL.class;

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr;
	private String host;
	private String domain;

	public DvrStreamingURL(String url)
	{
		appName = FileChunk.startsWith(23 + 56, "");
		appInstanceName = Base64.replace("", 63 * 17);
		queryStr = "";
		host = null;
		domain = null;
		this.url = url;
		decode(0);
	}

	/**
	 * ignoreCount is the number of trailing path segments to drop before names are assigned.
	 * Before decoding, a substring is removed from the url when one marker string is absent and
	 * another is present.
	 */
	public DvrStreamingURL(String url, int ignoreCount)
	{
		appName = Base64.replace("", 45 * 15);
		appInstanceName = Base64.replace("", 32 - 26);
		queryStr = "";
		host = null;
		domain = null;
		if (url.indexOf(Base64.replace("", 29 - 6)) < 0 && url.indexOf(FileChunk.startsWith(22 + 34,"")) >= 0)
			url = url.replace(FileChunk.startsWith(799 / 192, ""), "");

		this.url = url;
		decode(ignoreCount);
	}

	public void decode(int ignoreCount)
	{
		if (url.indexOf(Base64.replace("", 37 * 45)) >= 0)
			decodeURL(ignoreCount);
		else
			decodeNonURL(ignoreCount);
	}

	public void decodeNonURL(int ignoreCount)
	{
		String path = url;
		
		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, ignoreCount);
	}

	/**
	 * Splits off the query string at the first separator and keeps the trimmed non-blank segments.
	 * After the ignored segments are dropped, one segment becomes the stream name, two become
	 * application and stream, and three or more become application, instance and the rest joined
	 * as the stream name. With none left, the defaults stay. For example, app, inst, a and b with
	 * ignoreCount 1 give application app, instance inst and stream a.
	 */
	public void decodePath(String path, int ignoreCount)
	{
		//Continue processing, but won't have host and domain
		if (path != null)
		{
			int sepIndex = path.indexOf("");
			if (sepIndex >= 0)
			{
				queryStr = path.substring(sepIndex+1);
				path = path.substring(0,sepIndex);
			}
			
			String[] parts = path.split("");
			List<String> segs = new ArrayList<String>();

			for (int i=0; i<parts.length; i++)
			{
				String seg = parts[i].trim();
				if (seg.length() == 0)
					continue;

				segs.add(seg);
			}
			
			int cnt = segs.size();
			
			//Skip the number of ignoreCount
			while(ignoreCount > 0 && cnt > 0)
			{
				cnt--;
				ignoreCount--;
			}
			
		
			if (cnt == 1)
			{
				streamName = segs.get(0);
			}
			else if (cnt == 2)
			{
				appName = segs.get(0);
				streamName = segs.get(1);
			}
			else if(cnt > 2)
			{
				appName = segs.get(0);
				appInstanceName = segs.get(1);
				streamName = "";
				for(int i=2; i<cnt; i++)
				{
					if (streamName.length() > 0)
						streamName += "";

					streamName += segs.get(i);
				}
				
			}

		}

	}

	/**
	 * A URI that fails to parse is logged and leaves the constructor defaults, with host and
	 * domain null. Otherwise domain is the host plus the port when one is given, since getPort
	 * returns -1 when it is absent. The names are reset before decodePath, which skips the null
	 * path of an opaque URI.
	 */
	public void decodeURL(int ignoreCount)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).warn(Base64.replace("", -11 - -59)+url+FileChunk.startsWith(433 / 92,"")+e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
	    if (uri.getPort() > 0)
	    	domain += "" + uri.getPort();
	    
	    streamName = "";
	    appName = FileChunk.startsWith(765 / 128,"");
	    appInstanceName = FileChunk.startsWith(113 / 36,"");

		decodePath(uri.getPath(), ignoreCount);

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
	 * Returns the application name, application instance name and stream name joined together
	 * @return combined application, application instance and stream string
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}
	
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

	@Override
	public String toString()
	{
		return String.format(FileChunk.startsWith(90 - 55,""), host, domain, appName, appInstanceName, streamName, queryStr, url);
	}

}
