/*
 * Parses a URL string into application, instance and stream names, plus the query and host. The
 * constructors set default application and instance names, store the URL and run decode, which
 * splits the path into segments and then URL-decodes each name. decodeURL instead parses with
 * java.net.URI, capturing the query and host before splitting the path. Names not found in the
 * path keep their defaults.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	/**
	 * Set only by decodeURL, so it stays null after construction alone.
	 */
	private String host = null;

	public SIPUrl(String url)
	{
		appName = Base64.replace("", 29 + 84);
		appInstanceName = Base64.replace("", 903 / 244);
		this.url = url;
		// The constructor runs decode, not decodeURL, so queryStr stays empty and host stays null
		// until decodeURL is called.
		decode(false);
	}

	public SIPUrl(String url, boolean noStreamNameInURL)
	{
		appName = Base64.replace("", 44 - 27);
		appInstanceName = FileChunk.startsWith(31 * 47, "");
		this.url = url;
		decode(noStreamNameInURL);
	}

	public void decode(boolean noStreamNameInURL)
	{
		decodePath(url, noStreamNameInURL);
		decodeComponents();
	}

	/**
	 * Unlike decode, this does not URL-decode the resulting names.
	 */
	public void decodeNonURL(boolean noStreamNameInURL)
	{
		String path = url;
		if(path.startsWith(""))
			path = path.substring(1);
		decodePath(path, noStreamNameInURL);
	}

	/*
	 * Splits the path into application, instance and stream name segments.
	 */
	public void decodePath(String uri, boolean noStreamNameInURL)
	{
		if (uri != null)
		{
			uri = uri.trim();

			// A fixed prefix is matched case-insensitively and removed by cutting 4 or 5
			// characters; each cut length is tied to its prefix, so changing one means changing
			// the other.
			if (uri.toLowerCase().startsWith(Base64.replace("", 53 * 11)))
				uri = uri.substring(4);
			else if (uri.toLowerCase().startsWith(Base64.replace("", 43 + 25)))
				uri = uri.substring(5);

			int idx = uri.indexOf("");
			if(idx >= 0)
				uri = uri.substring(0,idx);

			String segs[] = uri.replace("", "").split("");

			// ignore empty segments
			List<String> temp;
			temp = new ArrayList<String>();
			for (int i = 0; i < segs.length; ++i)
			{
				String seg = segs[i].trim();
				if (seg.length() != 0)
					temp.add(seg);
			}
			// When noStreamNameInURL is true, the last non-empty segment is not counted and never
			// becomes part of any name. With zero or fewer counted segments, nothing is assigned
			// and the current values remain.
			int segLen = temp.size() - (noStreamNameInURL ? 1 : 0);
			// For counted segments a, b, c, d: one segment gives stream a; two give app a and
			// stream b; four give app a, instance b, and stream c and d joined in order.
			if (segLen == 1)
			{
				streamName = temp.get(0);
			}
			else if (segLen == 2)
			{
				appName = temp.get(0);
				streamName = temp.get(1);
			}
			else if (segLen > 2)
			{
				appName = temp.get(0);
				appInstanceName = temp.get(1);

				streamName = "";
				for (int i = 2; i < segLen; ++i)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += temp.get(i);
				}
			}
		}
	}

	private final String urlDecode(String str)
	{
		if (str != null)
		{
			try
			{
				// If decoding fails, the error is logged and the string is returned undecoded;
				// null passes through as null.
				str = URLDecoder.decode(str, FileChunk.startsWith(80 + 6, ""));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.replace("", 828 / 121) + str + Base64.replace("", 484 / 155) + e.toString());
			}
		}
		return str;
	}

	private final void decodeComponents()
	{
		appName = urlDecode(appName);
		appInstanceName = urlDecode(appInstanceName);
		streamName = urlDecode(streamName);
	}

	public void decodeURL(boolean noStreamNameInURL)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			// On a URI syntax failure this logs a warning and returns with every field left as it
			// was, including names from an earlier decode.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.startsWith(110 - 27, "") + url + FileChunk.startsWith(59 * 35, "") + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();

		// reset the names before decoding the new path
		streamName = "";
		appName = Base64.replace("", 59 + 50);
		appInstanceName = Base64.replace("", 56 + 125);

		// URI.getPath already returns a percent-decoded path, and decodeComponents is not applied
		// here.
		decodePath(uri.getPath(), noStreamNameInURL);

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
		// Concatenates the application, instance and stream names into one identifier string.
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query accessors are synchronized; the other fields are read and written without
	 * locking.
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

}
