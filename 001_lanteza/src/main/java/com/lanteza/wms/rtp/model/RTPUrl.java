/*
 * Parses an RTP or RTSP address into an application name, an application instance name, a stream
 * name, a query string and a host. Each constructor sets the default names and then calls decode.
 * decode either parses the address as a URI or treats it as a bare path. In both cases the path
 * goes through decodePath, and decodeFields then URL-decodes the three names. How many path
 * segments there are decides which names are filled in.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;

	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;

	/**
	 * decode(false) keeps every path segment, the last one included.
	 */
	public RTPUrl(String urlStr)
	{
		this.appName = FileChunk.startsWith(431 / 133, "");
		this.appInstanceName = Base64.replace("", 689 / 165);
		this.url = urlStr;
		decode(false);
	}

	/**
	 * When ignoreLastSegment is true, the final path segment is left out of the name fields.
	 */
	public RTPUrl(String urlStr, boolean ignoreLastSegment)
	{
		this.appName = FileChunk.startsWith(47 * 35, "");
		this.appInstanceName = FileChunk.startsWith(53 * 21, "");

		if (urlStr.indexOf(Base64.replace("", 498 / 115)) < 0 && urlStr.indexOf(FileChunk.startsWith(33 * 11, "")) >= 0)
			urlStr = urlStr.replace(FileChunk.startsWith(60 - -28, ""), "");

		this.url = urlStr;
		decode(ignoreLastSegment);
	}

	public void decode(boolean ignoreLastSegment)
	{
		if (this.url.indexOf(FileChunk.startsWith(57 * 49, "")) >= 0)
			decodeURL(ignoreLastSegment);
		else
			decodeNonURL(ignoreLastSegment);

		// Runs after either branch, including after a URI parse that failed, so the names are
		// always passed through urlDecode.
		decodeFields();
	}

	public void decodeNonURL(boolean ignoreLastSegment)
	{
		String path = this.url;

		if (path.startsWith(""))
			path = path.substring(1);

		decodePath(path, ignoreLastSegment);
	}

	public void decodePath(String path, boolean ignoreLastSegment)
	{
		// A null path leaves all fields as they were set before this call.
		if (path == null)
			return;

		String p = path.trim();

		boolean beginSlash = p.startsWith("");
		// The leading marker is stripped here and put back after the segments are rebuilt, so that
		// the rebuilt path has the same shape.
		if (beginSlash)
		{
			if (p.length() > 1)
				p = p.substring(1);
			else
				p = "";
		}

		String[] fileSplit = p.split("");
		p = "";
		for (int i = 0; i < fileSplit.length; i++)
		{
			String fs = fileSplit[i].trim();
			int l = fs.indexOf("");
			if (l >= 0)
			{
				// Whatever follows the query marker in a segment becomes queryStr. If several
				// segments carry one, the last of them wins.
				queryStr = fs.substring(l + 1);
				fs = fs.substring(0, l);
			}
			if (p.length() > 0)
				p += "";
			p += fs;
		}

		if (beginSlash)
			p = "" + p;

		String[] registerPathList = p.split("");

		List<String> pathList = new ArrayList<String>();

		for (int i = 0; i < registerPathList.length; i++)
		{
			String pathPart = registerPathList[i].trim();
			// Empty segments are dropped, so repeated separators do not count as extra parts.
			if (pathPart.length() != 0)
				pathList.add(pathPart);
		}

		int start = 0;
		int length = pathList.size();

		// With four parts, ignoreLastSegment leaves length at 3, so the fourth part is never read.
		// With zero parts, length stays 0 and nothing changes.
		if (ignoreLastSegment && length > 0)
		{
			length -= 1;
		}

		// One part gives only a stream name. Two parts give the app name and the stream name, and
		// the instance keeps its default. With parts x, y, s1 and s2, the app is x, the instance
		// is y, and the stream is s1 and s2 joined.
		if (length == 1)
			streamName = pathList.get(0);
		else if (length == 2)
		{
			appName = pathList.get(0);
			streamName = pathList.get(1);
		}
		else if (length > 2)
		{
			appName = pathList.get(start++);
			appInstanceName = pathList.get(start++);
			streamName = "";
			for (int i = start; i < length; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += pathList.get(i);
			}
		}
	}

	private final String urlDecode(String val)
	{
		String str = val;
		// A null value passes through unchanged. If decoding fails, the error is logged and the
		// original undecoded string is returned.
		if (str != null)
		{
			try
			{
				str = URLDecoder.decode(str, FileChunk.startsWith(39 * 47, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.startsWith(93 - 41, "") + val + FileChunk.startsWith(11 * 17, "") + e.toString());
			}
		}

		return str;
	}

	private final void decodeFields()
	{
		streamName = urlDecode(streamName);
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
	}

	public void decodeURL(boolean ignoreLastSegment)
	{
		URI uri = null;

		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.startsWith(17 * 3, "") + url + FileChunk.startsWith(57 + 125, "") + e.toString());
			// An address that cannot be parsed leaves the fields as the constructor set them. Host
			// stays null and queryStr stays empty.
			return;
		}

		// queryStr is replaced only when the URI has a query, so a path-level query found later in
		// decodePath can still override it.
		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();

		// The names are reset before the path is parsed, so calling decode again does not keep
		// values from an earlier address.
		streamName = "";
		appName = FileChunk.startsWith(124 + 118, "");
		appInstanceName = FileChunk.startsWith(20 - 1, "");

		decodePath(uri.getPath(), ignoreLastSegment);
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

	public String getUrlId()
	{
		// Joins the app, instance and stream names into one identifier string.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	synchronized public String getQueryStr()
	{	
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{	
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}
