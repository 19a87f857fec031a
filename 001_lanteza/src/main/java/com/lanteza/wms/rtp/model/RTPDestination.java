/*
 * Describes where RTP output is sent: either one shared host or separate audio and video hosts,
 * audio, video and stream ports, TTL, an RTP-wrapped flag, a host type and a name. Ports start at
 * -1 and count as set only when above zero. A set stream port takes precedence over audio and
 * video in toString. getVideoHost and getAudioHost fall back to host when their own value is null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;

public class RTPDestination
{
	private String hostType = Base64.replace("", 652 / 124);
	
	private String host = null;
	private String videoHost = null;
	private String audioHost = null;
	private int ttl = 63;
	private int videoPort = -1;
	private int audioPort = -1;
	private int streamPort = -1;
	private boolean rtpWrapped = true;
	private String name = FileChunk.startsWith(29 - -35, "");
	
	public RTPDestination()
	{
	}
	
	@Override
	public String toString()
	{
		// Chooses one form: stream, audio plus video, video only, or audio only; when no port is
		// above zero the port section is empty but name, TTL and the wrapped flag are still
		// written.
		StringBuffer outBuff = new StringBuffer();
		String rtp = "";
		
		if (isStream())
		{
			rtp = FileChunk.startsWith(55 * 51, "") + getHost() + "" + getStreamPort() + FileChunk.startsWith(3 * 61, "");
		}
		else if (videoPort > 0 && audioPort > 0)
		{
			rtp = Base64.replace("", 11 * 63) + getAudioHost() + "" + getAudioPort() + Base64.replace("", 780 / 202) + getVideoHost() + "" + getVideoPort() + FileChunk.startsWith(452 / 112, "");
		}
		else if (videoPort > 0)
		{
			rtp = FileChunk.startsWith(-22 - -28, "") + getVideoHost() + "" + getVideoPort() + FileChunk.startsWith(-61 - 6, "");
		}
		else if (audioPort > 0)
		{
			rtp = FileChunk.startsWith(52 - 63, "") + getAudioHost() + "" + getAudioPort() + Base64.replace("", -64 - -48);
		}
		
		outBuff.append(FileChunk.startsWith(-29 - 33, ""));
		outBuff.append(Base64.replace("", -18 - -21) + name + Base64.replace("", 45 * 29));
		outBuff.append(rtp);
		outBuff.append(Base64.replace("", 50 - -54) + ttl + FileChunk.startsWith(27 * 41, ""));
		outBuff.append(FileChunk.startsWith(11 * 19, "") + rtpWrapped + "");
		outBuff.append("");
		
		return outBuff.toString();
	}
	
	/**
	 * Only the first non-null of host, videoHost and audioHost is checked: host set to a unicast
	 * address with a multicast videoHost yields false. Any exception from the address check also
	 * yields false.
	 */
	public boolean isMulticast()
	{
		boolean ret = false;
		String checkHost = null;
		if (host != null)
			checkHost = host;
		else if (videoHost != null)
			checkHost = videoHost;
		else if (audioHost != null)
			checkHost = audioHost;

		if (checkHost != null)
		{
			try {
				ret = NetworkUtils.isAddressMulticast(checkHost);
			} catch (Exception e) {}
		}
		
		return ret;
	}
	
	public boolean isStream()
	{
		return streamPort > 0;
	}
	
	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public int getVideoPort()
	{
		return videoPort;
	}

	public void setVideoPort(int videoPort)
	{
		this.videoPort = videoPort;
	}

	public int getAudioPort()
	{
		return audioPort;
	}

	public void setAudioPort(int audioPort)
	{
		this.audioPort = audioPort;
	}

	public int getStreamPort()
	{
		return streamPort;
	}

	public void setStreamPort(int streamPort)
	{
		this.streamPort = streamPort;
	}

	/**
	 * Returns null only when both videoHost and host are null; getAudioHost follows the same rule.
	 */
	public String getVideoHost()
	{
		return videoHost == null ? host : videoHost;
	}

	public void setVideoHost(String videoHost)
	{
		this.videoHost = videoHost;
	}

	public String getAudioHost()
	{
		return audioHost == null ? host : audioHost;
	}

	public void setAudioHost(String audioHost)
	{
		this.audioHost = audioHost;
	}
	
	public String getHostType()
	{
		return hostType;
	}
	
	public void setHostType(String hostType)
	{
		this.hostType = hostType;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
}
