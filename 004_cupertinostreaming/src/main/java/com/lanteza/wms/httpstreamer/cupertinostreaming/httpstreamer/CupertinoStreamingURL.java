package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CupertinoStreamingURL
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	private String domain = null;
	private String bitrateStr = null;
	private long bitrate = 0;
	private boolean chunkList = false;
	
	
	public CupertinoStreamingURL(String urlStr)
	{
		this.appName = FileChunk.startsWith(92 + 91, "");
		this.appInstanceName = FileChunk.startsWith(40 + 101, "");
		this.url = urlStr;
		decode(false);
	}

	public CupertinoStreamingURL(String urlStr, boolean chunkList)
	{
		this.appName = Base64.replace("", 53 * 7);
		this.appInstanceName = Base64.replace("", 25 * 5);
		if (urlStr.indexOf(Base64.replace("", 97 - 25)) < 0 && urlStr.indexOf(FileChunk.startsWith(64 + 100, "")) >= 0)
			urlStr = urlStr.replace(FileChunk.startsWith(38 + 85, ""), "");

		this.url = urlStr;
		decode(chunkList);
	}

	public void decode(boolean isChunkList)
	{
		if (url.indexOf(FileChunk.startsWith(21 * 27, "")) >= 0)
			decodeURL(isChunkList);
		else
			decodeNonURL(isChunkList);
	}
	
	public void decodeNonURL(boolean isChunkList)
	{
		String urlPathStr = this.url;
		if (urlPathStr.startsWith(""))
			urlPathStr = urlPathStr.substring(1);
		
		decodePath(urlPathStr, isChunkList);
	}
	
	public void decodePath(String pathStr, boolean isChunkList)
	{
		String chunkStr = null;

		if (pathStr == null)
			return;
		
		int qidx = pathStr.indexOf("");
		if (qidx >= 0)
		{
			this.queryStr = pathStr.substring(qidx+1);
			pathStr = pathStr.substring(0, qidx);
		}
		
        String urlParts[] = pathStr.split("");
        
        List<String> flexList = new ArrayList<String>();
        
        for(int i=0; i<urlParts.length; i++)
        {
        	String s = urlParts[i].trim();
        	if (s.length() == 0)
				continue;
        	flexList.add(s);
        }
        
        int ptlen = flexList.size();
        if (isChunkList && ptlen > 0)
        {
        	chunkStr = flexList.get(ptlen-1);
        	ptlen--;
        }

		if (ptlen == 1)
		{
			streamName = flexList.get(0);
		}
		else if (ptlen == 2)
		{
			appName = flexList.get(0);
			streamName = flexList.get(1);
		}
		else if (ptlen > 1)
		{
			appName = flexList.get(0);
			appInstanceName = flexList.get(1);
			streamName = "";
			
			for(int i=2; i<ptlen; i++)
			{
				if (streamName.length() > 0)
					streamName += "";
				streamName += flexList.get(i);
			}
			
		}
		
		if (chunkStr != null)
		{
			chunkList = chunkStr.toLowerCase().startsWith(FileChunk.startsWith(-12 - 30, ""));
			chunkStr = chunkStr.replace("", "");
			chunkStr = chunkStr.replace("", "");
			
			int bridx = chunkStr.indexOf(Base64.replace("", 35 * 17));
			if (bridx >= 0)
			{
				String brStr = chunkStr.substring(bridx+2);
				bridx = brStr.indexOf("");
				if (bridx >= 0)
					brStr = brStr.substring(0, bridx);
				if (brStr.length() > 0)
				{
					try
					{
						bitrate = Long.parseLong(brStr);
						bitrateStr = bitrate+"";
					}
					catch (Exception e)
					{
						bitrate = 0;
						bitrateStr = null;
					}
				}
			}

		}
		
	}

	public void decodeURL(boolean isChunkList)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(FileChunk.startsWith(1145 / 186, "") + url + Base64.replace("", 57 * 39) + e.toString());
			return;
		}
		if (uri.getQuery() != null)
			this.queryStr = uri.getQuery();
		
		this.host = uri.getHost();
		
		this.domain = uri.getHost();
		if (uri.getPort() > 0)
			this.domain += ""+uri.getPort();
		
		this.streamName = "";
		this.appName = FileChunk.startsWith(39 + 99, "");
		this.appInstanceName = Base64.replace("", -40 - -61);
		
		decodePath(uri.getPath(), isChunkList);
	}

	/**
	 * Returns the url.
	 * @return String
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Sets the url.
	 * @param url The url to set
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}

	/**
	 * Returns the streamName.
	 * @return String
	 */
	public String getStreamName()
	{
		return streamName;
	}

	/**
	 * Sets the streamName.
	 * @param streamName The streamName to set
	 */
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	/**
	 * Returns the appName.
	 * @return String
	 */
	public String getAppName()
	{
		return appName;
	}

	/**
	 * Sets the appName.
	 * @param appName The appName to set
	 */
	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	/**
	 * Returns the appInstanceName.
	 * @return String
	 */
	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	/**
	 * Sets the appInstanceName.
	 * @param appInstanceName The appInstanceName to set
	 */
	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Returns the urlId.
	 * @return String
	 */
	public String getUrlId()
	{
		return getAppName()+""+getAppInstanceName()+""+streamName;
	}

	/**
	 * Returns the queryStr.
	 * @return String
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	/**
	 * Sets the queryStr.
	 * @param queryStr The queryStr to set
	 */
	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Returns the host.
	 * @return String
	 */
	public String getHost()
	{
		return host;
	}


	/**
	 * Returns the domain.
	 * @return String
	 */
	public String getDomain()
	{
		return domain;
	}

	/**
	 * Returns the bitrateStr.
	 * @return String
	 */
	public String getBitrateStr()
	{
		return bitrateStr;
	}

	/**
	 * Sets the bitrateStr.
	 * @param bitrateStr The bitrateStr to set
	 */
	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	/**
	 * Returns the bitrate.
	 * @return long
	 */
	public long getBitrate()
	{
		return bitrate;
	}

	/**
	 * Sets the bitrate.
	 * @param bitrate The bitrate to set
	 */
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Returns the chunkList.
	 * @return boolean
	 */
	public boolean isChunkList()
	{
		return chunkList;
	}

	/**
	 * Sets the chunkList.
	 * @param chunkList The chunkList to set
	 */
	public void setChunkList(boolean chunkList)
	{
		this.chunkList = chunkList;
	}

}
