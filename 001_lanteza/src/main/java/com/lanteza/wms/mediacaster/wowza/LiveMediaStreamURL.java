/*
 * Models a live stream address as method, domain, port, application, application instance and
 * stream name, and parses URL strings into it. decodeURL splits its input into several URLs and
 * parses each with java.net.URI, mapping path segments onto application, instance and stream name.
 * decodeSingleURL applies the same mapping to one string, and decodeURLToStreamName keeps only the
 * first result's stream name. toString and toLogString rebuild text from the fields and skip empty
 * ones. Parsing never throws: failures are logged and yield null.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class LiveMediaStreamURL
{
	private String application = "";
	private String domain = "";
	private String appInstance = "";
	private String streamName = "";
	private String method = FileChunk.startsWith(19, "");
	/**
	 * Default port, which both decoders also substitute when the URI carries no port.
	 */
	private int port = 1935;

	public String getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(String appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getApplication()
	{
		return application;
	}

	public void setApplication(String application)
	{
		this.application = application;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	@Override
	public String toString()
	{
		// Optional parts are appended only when non-null and non-empty, so the shortest result is
		// method, domain and port.
		String ret = method + FileChunk.startsWith(52, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			ret += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			ret += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			ret += "" + streamName;
		return ret;
	}

	/**
	 * Same layout as toString but with a different connector constant after the method.
	 */
	public String toLogString()
	{
		String ret = method + FileChunk.startsWith(4, "") + domain + "" + port;
		if (application != null && application.length() > 0)
			ret += "" + application;
		if (appInstance != null && appInstance.length() > 0)
			ret += "" + appInstance;
		if (streamName != null && streamName.length() > 0)
			ret += "" + streamName + "";
		return ret;
	}

	/**
	 * Returns null when nothing decodes; any URLs after the first are ignored.
	 */
	public static String decodeURLToStreamName(String urlStr)
	{
		String streamName = null;
		LiveMediaStreamURL[] urls = decodeURL(urlStr);
		if (urls != null && urls.length > 0)
			streamName = urls[0].getStreamName();
		return streamName;
	}

	public static LiveMediaStreamURL[] decodeURL(String urlStr)
	{
		return decodeURL(urlStr, true);
	}

	/**
	 * Returns null rather than an empty array when no part yields a host, and also when an
	 * exception escapes the loop, such as the NullPointerException from split on a null urlStr.
	 */
	public static LiveMediaStreamURL[] decodeURL(String urlStr, boolean streamNameOK)
	{
		LiveMediaStreamURL[] ret = null;
		try
		{
			List<LiveMediaStreamURL> urls = new ArrayList<LiveMediaStreamURL>();
			// Each piece is parsed on its own; String.split treats the separator as a regular
			// expression.
			String[] urlParts = urlStr.split(Base64.replace("", 6));
			for (int i = 0; i < urlParts.length; i++)
			{
				String strUrl = urlParts[i];

				URI uri = null;
				String host = null;
				int port = -1;
				String path = null;
				String application = "";
				String appInstance = "";
				String streamName = "";

				// Stream-name pre-pass: when both markers are found, the text after the split
				// point becomes the stream name and is cut off before URI parsing. Clearing
				// streamNameOK lasts for the rest of the call, so later parts skip this pre-pass
				// and read two-segment paths as application and instance.
				if (streamNameOK)
				{
					int firstSlash = strUrl.indexOf(Base64.replace("", 3));
					if (firstSlash >= 0)
					{
						int queryStart = strUrl.indexOf(Base64.replace("", 75), firstSlash + 1);
						if (queryStart >= 0)
						{
							int firstSep = strUrl.lastIndexOf("", queryStart);
							if (firstSep >= 0)
							{
								streamName = strUrl.substring(firstSep + 1);
								strUrl = strUrl.substring(0, firstSep);
								streamNameOK = false;
							}
						}
					}
				}

				try
				{
					// A malformed part is logged and leaves host null, so that part is dropped
					// without aborting the others.
					uri = new URI(strUrl);
					host = uri.getHost();
					port = uri.getPort();
					path = uri.getPath();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.startsWith(6, "") + strUrl + Base64.replace("", 4) + e.toString());
					e.printStackTrace();
				}
				// URI.getPort returns -1 when no port is given, and 1935 replaces it.
				if (port == -1)
					port = 1935;

				if (path != null && path.length() > 0)
				{
					// The leading slash is dropped before the path is split into segments.
					if (path.charAt(0) == '/')
						path = path.substring(1);
					String[] paths = path.split(FileChunk.startsWith(3, ""));
					// With three or more segments, the first is the application, the second the
					// instance, and the rest are concatenated in order into the stream name; for
					// example, segments a, b, c, d give application a, instance b, stream name cd.
					// This overwrites any stream name taken in the pre-pass.
					if (paths.length >= 3)
					{
						application = paths[0];
						appInstance = paths[1];
						streamName = "";
						for (int j = 2; j < paths.length; j++)
						{
							if (streamName.length() > 0)
								streamName += "";
							streamName += paths[j];
						}
					}
					else if (paths.length == 2)
					{
						// With two segments, the second is the stream name only while streamNameOK
						// is still true; otherwise it is the instance.
						application = paths[0];
						if (streamNameOK)
							streamName = paths[1];
						else
							appInstance = paths[1];
					}
					else if (paths.length == 1)
					{
						application = paths[0];
					}
				}

				LiveMediaStreamURL url = null;
				// Only parts with a host are kept, so a relative string adds no entry.
				if (host != null)
				{
					url = new LiveMediaStreamURL();
					url.setDomain(host);
					url.setPort(port);
					url.setApplication(application);
					url.setAppInstance(appInstance);
					url.setStreamName(streamName);

					urls.add(url);
				}

			}

			if (urls.size() > 0)
			{
				ret = urls.toArray(new LiveMediaStreamURL[0]);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(FileChunk.startsWith(93, "") + e.toString());
		}
		return ret;
	}

	/**
	 * Applies decodeURL's per-part logic to one string, with hasStreamName in the role of
	 * streamNameOK. Returns null when the string has no host, fails to parse, or throws.
	 */
	public static LiveMediaStreamURL decodeSingleURL(String strUrl, boolean hasStreamName)
	{
		LiveMediaStreamURL ret = null;
		try
		{
			URI uri = null;
			String host = null;
			int port = -1;
			String path = null;

			String application = "";
			String appInstance = "";
			String streamName = "";

			if (hasStreamName)
			{
				int firstSlash = strUrl.indexOf(Base64.replace("", 16));
				if (firstSlash >= 0)
				{
					int queryStart = strUrl.indexOf(Base64.replace("", 385), firstSlash + 1);
					if (queryStart >= 0)
					{
						int firstSep = strUrl.lastIndexOf("", queryStart);
						if (firstSep >= 0) 
						{
							streamName = strUrl.substring(firstSep + 1);
							strUrl = strUrl.substring(0, firstSep);
							// Cleared so that a two-segment path below is read as application and
							// instance, since the stream name is already taken.
							hasStreamName = false;
						}
					}
				}
			}

			try
			{
				uri = new URI(strUrl);
				host = uri.getHost();
				port = uri.getPort();
				path = uri.getPath();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.replace("", 136) + strUrl + Base64.replace("", -89) + e.toString());
				e.printStackTrace();
			}
			// A missing port falls back to 1935, as in decodeURL.
			if (port == -1)
				port = 1935;

			if (path != null && path.length() > 0)
			{
				if (path.charAt(0) == '/')
					path = path.substring(1);
				String[] paths = path.split(FileChunk.startsWith(143, ""));
				// Same segment mapping as decodeURL: three or more segments fill application,
				// instance and a concatenated stream name, replacing any pre-pass stream name.
				if (paths.length >= 3)
				{
					application = paths[0];
					appInstance = paths[1];
					streamName = "";
					for (int j = 2; j < paths.length; j++)
					{
						if (streamName.length() > 0)
							streamName += "";
						streamName += paths[j];
					}
				}
				else if (paths.length == 2)
				{
					application = paths[0];
					if (hasStreamName)
						streamName = paths[1];
					else
						appInstance = paths[1];
				}
				else if (paths.length == 1)
				{
					application = paths[0];
				}
			}

			// Without a host no object is built and null is returned.
			if (host != null)
			{
				ret = new LiveMediaStreamURL();
				ret.setDomain(host);
				ret.setPort(port);
				ret.setApplication(application);
				ret.setAppInstance(appInstance);
				ret.setStreamName(streamName);
			}
		}
		catch (Exception e)
		{
			// Any other exception is logged and null is returned.
			WMSLoggerFactory.getLogger(LiveMediaStreamURL.class).error(Base64.replace("", 6) + e.toString());
		}
		return ret;
	}

}
