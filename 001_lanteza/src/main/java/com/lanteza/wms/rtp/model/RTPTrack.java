/*
 * Holds the state of one RTP media track in an RTSP/RTP session, where the track is stream-wide,
 * audio or video. It keeps the codec configuration and frame size, the SDP-style attributes, the
 * transport and UDP ports, and the packet handlers. A typical flow runs announce to pick a
 * depacketizer name, then extractCodecConfigFromTrackInfo to build codec bytes from the
 * attributes, then setup to parse the transport header and reserve ports, then record or play to
 * bind. Incoming packets reach the inner handlers, which pass them to the depacketizer. Outgoing
 * packets go either interleaved onto a caller's OutputStream or over UDP. Most accessors lock on
 * the owning RTPStream's lock, so setStream must be called before them.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	public static final String STREAMINFO_SAMPLETYPE = "sample-type";
	public static final String STREAMINFO_TIMESCALE = "timescale";
	public static final String STREAMINFO_CHANNELCOUNT = "channel-count";
	public static final String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public static final String STREAMINFO_CLIPRECT = "cliprect";
	public static final String STREAMINFO_CONFIG = "config";
	public static final String STREAMINFO_CONFIGURATION = "configuration";
	public static final String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";
	public static final String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public static final String STREAMINFO_CONSTANTSIZE = "constantsize";
	public static final String STREAMINFO_CONSTANTDURATION = "constantduration";
	public static final String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public static final String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public static final String STREAMINFO_SIZELENGTH = "sizelength";
	public static final String STREAMINFO_INDEXLENGTH = "indexlength";
	public static final String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public static final String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public static final String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public static final String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public static final String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";
	
	/**
	 * Initial value of samplesPerFrame; setSamplesPerFrame can replace it per track.
	 */
	public static final int SAMPLES_PERFRAME = 1024;
	
	/**
	 * RTP payload type numbers; 14 is a static assignment, while 96 and 97 lie in the dynamic
	 * range 96 to 127.
	 */
	public static final int RTPMAPTYPE_MP3 = 14;
	public static final int RTPMAPTYPE_H264 = 96;
	public static final int RTPMAPTYPE_AAC = 97;
	
	/**
	 * The constructor always overwrites this initial value, so it only exists for the field
	 * declaration.
	 */
	private String trackId = Base64.replace("", 59+99); 
	private RTPStream stream = null;
	/**
	 * Named attributes for the track, such as those keyed by the STREAMINFO_ names; reads and
	 * writes hold the stream lock.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();
	/**
	 * Tested against 0, 8 and 9 by isStreamTrack, isAudio and isVideo; any other value makes all
	 * three return false.
	 */
	private int trackType = 0;

	/**
	 * All four dimensions stay 0 until set or until parseCodecDimensions fills them from the codec
	 * configuration on a getter's first call.
	 */
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;

	/**
	 * One handler per direction per track; bind installs them on the UDP ports and
	 * attachToWMSSession registers them by interleave channel.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);

	/**
	 * Created by setup in publish mode only, and released by shutdown; the handlers read this
	 * field on every packet.
	 */
	private IRTPDePacketizer dePacketizer = null;
	private String dePacketizerName = null;


	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	private String announceData = "";
	private boolean interleaved = false;
	/**
	 * Set only by setup when the stream hands out interleave channels itself; getTransportStr then
	 * reports those channels.
	 */
	private boolean interleaveAutoAllocated = false;

	
	/**
	 * sps and ppsList are kept alongside codecConfig so that setCodecConfig and
	 * extractCodecConfigFromTrackInfo keep the three consistent.
	 */
	private byte[] codecConfig = null;
	private byte[] sps = null;
	private List<byte[]> ppsList = null;
	private int samplesPerFrame = SAMPLES_PERFRAME;
	/**
	 * setup recomputes this for RTSP publishing; it is true only when the transport is not
	 * interleaved and the bind address is multicast.
	 */
	private boolean waitForFirstEnd = true;


	private String host = null;
	private String outHost = null;

	private long ssrc = 0;
	private int maxPacketSize = 1438;
	private int rtpMapType = -1;
	private int mMapType = -1;

	private int bitrate = -1;
	
	private boolean logRtpSendErrors = true;
	private boolean logRtcpSendErrors = true;


	/**
	 * In-port numbers of -1 mean no local pair is reserved; an acquired pair always uses
	 * rtcpInPortNum = rtpInPortNum + 1.
	 */
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	/**
	 * TTL and address count are applied to the ports on each bind and may be overwritten by
	 * connection data or a transport ttl parameter.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	/**
	 * Turned off by setup when the transport gives a single port or channel, which removes the
	 * RTCP port and the RTCP number from the transport reply.
	 */
	private boolean rtcp = true;
	
	/**
	 * Copied into the packetizer on each bind; setup clears it for MPEG-TS output depending on the
	 * primary transport.
	 */
	private boolean rtpWrapped = true;

	/**
	 * Set by setup when the stream's RTPDestination matches the requested multicast mode; bind
	 * then opens no ports.
	 */
	private boolean usesRtpDestination = false;

	private String rtspSetupURL = null;
	
	/**
	 * Built lazily once and never rebuilt, so out-port changes made after the first send do not
	 * reach these cached addresses.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	private IRTPPacketizer rtpPacketizer = null;
	
	/**
	 * Each new track takes the next SSRC from the shared generator, so tracks differ unless
	 * setSSRC overrides it.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return this.trackId;
	}
	
	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * Falls back to the stream's out host, so stream must be set when no track-level host was
	 * given.
	 */
	public String getOutHost()
	{
		return outHost != null ? outHost : stream.getOutHost();
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}
	
	public String getHost()
	{
		return host != null ? host : stream.getHost();
	}

	public void setHost(String host)
	{
		this.host = host;
	}
	
	/**
	 * The type checks take the stream lock, which throws if setStream has not been called yet.
	 */
	public boolean isStreamTrack()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 0;
		}
	}
	
	public boolean isAudio()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 8;
		}
	}

	public boolean isVideo()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType == 9;
		}
	}
	
	public int getTrackType()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType;
		}
	}
	
	public void setTrackType(int type)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = type;
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it while other threads add
	 * attributes.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> infoKeys = new ArrayList<String>();
		
		synchronized(stream.getStreamLock())
		{
			infoKeys.addAll(trackInfo.keySet());
		}
		return infoKeys;
	}
	
	public void addTrackInfo(String name, String value)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfo.put(name, value);
		}
	}
	
	public String getTrackInfo(String name)
	{
		String value = null;
		synchronized(stream.getStreamLock())
		{
			value = trackInfo.get(name);
		}
		return value;
	}
	
	/**
	 * Returns -1 when the RTPStream has no media stream yet; the parsed codec config depends on
	 * this id.
	 */
	public int getVideoCodecId()
	{
		int codecId = -1;
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			codecId = stream.getPublishVideoCodecId();
		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId = -1;
		IMediaStream stream = this.stream.getStream();
		if (stream != null)
			codecId = stream.getPublishAudioCodecId();
		return codecId;
	}

	/**
	 * Fills the four dimensions only for a video track with codec config bytes, parsing them by
	 * the publish video codec id; if parsing yields nothing, earlier values stay. The getters call
	 * it while already holding the stream lock, which Java monitors allow to be re-entered.
	 */
	private final void parseCodecDimensions()
	{
		if (isVideo())
		{
			byte[] codecConfig = this.codecConfig;		
			
			if (codecConfig != null)
			{
				ICodecConfigInfoVideo codecInfoVideo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), codecConfig);
				
				if (codecInfoVideo != null)
				{
					synchronized(stream.getStreamLock())
					{
						this.frameWidth = codecInfoVideo.getFrameWidth();
						this.frameHeight = codecInfoVideo.getFrameHeight();
						this.displayWidth = codecInfoVideo.getDisplayWidth();
						this.displayHeight = codecInfoVideo.getDisplayHeight();
					}
				}
			}
					
		}
	}

	/**
	 * Parses lazily when no display width is known, then falls back to the frame width; for
	 * example display 0 with frame 1280 returns 1280.
	 */
	public int getDisplayWidth()
	{
		int displayWidth = 0;
		synchronized(stream.getStreamLock())
		{
			if (this.displayWidth <= 0)
				parseCodecDimensions();

			displayWidth = this.displayWidth > 0 ? this.displayWidth : this.frameWidth;
		}
		return displayWidth;
	}
	
	/**
	 * Can still return 0 when there is no codec config or it cannot be parsed.
	 */
	public int getFrameWidth()
	{
		int frameWidth = 0;
		synchronized(stream.getStreamLock())
		{
			if (this.frameWidth <= 0)
				parseCodecDimensions();

			frameWidth = this.frameWidth;
		}
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}
	
	public int getDisplayHeight()
	{
		int displayHeight = 0;
		synchronized(stream.getStreamLock())
		{
			if (this.displayHeight <= 0)
				parseCodecDimensions();

			displayHeight = this.displayHeight > 0 ? this.displayHeight : this.frameHeight;
		}
		return displayHeight;
	}
	
	public int getFrameHeight()
	{
		int frameHeight = 0;
		synchronized(stream.getStreamLock())
		{
			if (this.frameHeight <= 0)
				parseCodecDimensions();

			frameHeight = this.frameHeight;
		}
		return frameHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}
	
	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}
	
	public boolean isCodecConfig()
	{
		boolean isCodecConfig = false;
		synchronized(stream.getStreamLock())
		{
			isCodecConfig = codecConfig != null;
		}
		return isCodecConfig;
	}

	public byte[] getSPS()
	{
		byte[] sps = null;
		synchronized(stream.getStreamLock())
		{
			sps = this.sps;
		}
		return sps;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> ppsList = null;
		synchronized(stream.getStreamLock())
		{
			ppsList = this.ppsList;
		}
		return ppsList;
	}
	
	public byte[] getCodecConfig()
	{
		byte[] codecConfig = null;
		synchronized(stream.getStreamLock())
		{
			codecConfig = this.codecConfig;
		}
		return codecConfig;
	}
	
	/**
	 * Replaces the config and always clears sps and ppsList first, then splits the bytes as an AVC
	 * decoder configuration record whatever the track type. If splitting returns null, both stay
	 * null; passing null clears all three.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			
			this.ppsList = null;
			this.sps = null;
			
			if (this.codecConfig != null)
			{
				H264CodecConfigParts cc = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				
				if (cc!= null)
				{
					this.ppsList = cc.ppss;
					this.sps = cc.sps;
				}
			}
		}
	}
	
	/**
	 * Returns null when the attribute is missing; otherwise the attribute text is decoded as hex.
	 */
	public byte[] getConfigBytes()
	{
		byte[] configBytes = null;
		
		String configStr = getTrackInfo(Base64.replace("", 696/221));
		if (configStr != null)
			configBytes = BufferUtils.decodeHexString(configStr);
		return configBytes;
	}
	
	/**
	 * Returns null when the stream ignores profile-level-id, when the attribute is missing, or
	 * when hex decoding throws, so callers must accept null.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte[] profileBytes = null;
		
		String profileLevelId = getTrackInfo(Base64.replace("", 254/43));
		if ((getStream() != null && getStream().isRTPIgnoreProfileLevelId()) == false && profileLevelId != null)
		{
			try
			{
				profileBytes = BufferUtils.decodeHexString(profileLevelId.replace("", "").replace("", ""));
			}
			catch(Exception e)
			{
				profileBytes = null;
			}
		}
		return profileBytes;
	}

	/**
	 * Builds codecConfig from the attributes. For video, each non-empty Base64 parameter set is
	 * sorted by the low five bits of its first byte, which is the H.264 NAL unit type. For example
	 * 0x67 & 0x1f = 7 is an SPS and 0x68 & 0x1f = 8 is a PPS. The last SPS wins and every PPS is
	 * kept in order. For audio, one attribute may give Base64 bytes, and another, when present,
	 * gives hex bytes that win.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] codecBytes = null;
		byte[] sps = null;
		List<byte[]> ppsList = null;

		if (isVideo())
		{
			if (codecBytes == null)
			{
				String param_sets = getTrackInfo(Base64.replace("", 67-59));
				if (param_sets != null)
				{
					String[] param_set_list = param_sets.split(Base64.replace("", 10-37));
					int ppsCount = 0;
					for(int i=0;i<param_set_list.length;i++)
					{
						if (param_set_list[i].trim().length() > 0)
						{
							byte[] byteParams = Base64.decode(param_set_list[i].trim());
							if (byteParams != null)
							{
								int type = byteParams[0]&0x1f;
								if (type == 7) // SPS
								{
									sps = byteParams;
								}
								else if (type == 8) // PPS
								{
									if (ppsList == null)
										ppsList = new ArrayList<byte[]>();
									ppsList.add(byteParams);
									ppsCount++;
								}
							}
						}
					}
					// An AVC config needs one SPS and at least one PPS; with either missing, only
					// warnings are logged and no codec bytes are built.
					if (sps != null && ppsCount > 0)
					{
						try
						{
							codecBytes = RTPUtils.formatH264CodecConfig(sps, ppsList, getProfileLevelIdBytes());
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.startsWith(9+26, "") + e.toString());
						}

					}
					else
					{
						if (sps == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.replace("", 17*21));
						if (ppsList == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.startsWith(87+60, ""));
						else if (ppsList.size() == 0)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.startsWith(74+94, ""));
					}
				}
			}
		}
		else if (isAudio())
		{
			String sampleType = getTrackInfo(Base64.replace("", 684/108));
			if (sampleType != null && sampleType.equalsIgnoreCase(Base64.replace("", 7*57)))
			{
				String config = getTrackInfo(Base64.replace("", 9*13));
				if (config != null)
					codecBytes = Base64.decode(config);
			}
			String config = getTrackInfo(FileChunk.startsWith(23*61, ""));
			if (config != null)
				codecBytes = BufferUtils.decodeHexString(config);
		}

		// An existing codecConfig is kept when nothing new was built, but for video sps and
		// ppsList below are replaced even with null.
		if (codecBytes != null)
			this.codecConfig = codecBytes;

		if (isVideo())
		{
			this.sps = sps;
			this.ppsList = ppsList;
		}
		
		// The track attribute falls back to the stream-wide one. After splitting, index 2 is the
		// connection data, which may carry the host, then a TTL, then an address count. A TTL or
		// count that is negative or not a number leaves the current value.
		String streamInfo = getTrackInfo(Base64.replace("", 41-14));
		if (streamInfo == null)
			streamInfo = getStream().getStreamInfo(Base64.replace("", 29+103));
		
		if (streamInfo != null)
		{
			String[] streamInfoParts = streamInfo.split(Base64.replace("", -44-(-23)));
			if (streamInfoParts.length >= 3)
			{
				String connectionData = streamInfoParts[2];
				if (connectionData.indexOf("") >= 0)
				{
					String[] ssParts = connectionData.split("");
					if (ssParts.length > 0)
						this.host = ssParts[0];
					if (ssParts.length > 1)
					{
						int ttl = -1;
						try
						{
							ttl = Integer.parseInt(ssParts[1]);
						}
						catch(Exception e)
						{
							ttl = -1;
						}
						
						if (ttl >= 0)
						{
							rtpTTL = ttl;
							rtcpTTL = ttl;
						}
					}
					if (ssParts.length > 2)
					{
						int addrCount = -1;
						try
						{
							addrCount = Integer.parseInt(ssParts[2]);
						}
						catch(Exception e)
						{
							addrCount = -1;
						}
						
						if (addrCount >= 0)
						{
							rtpAddressCount = addrCount;
							rtcpAddressCount = addrCount;
						}
					}
				}
				else
					this.host = connectionData;
			}
		}
	}
	
	/**
	 * These two accessors lock on the track object itself rather than on the stream lock used
	 * elsewhere.
	 */
	public synchronized int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	public synchronized void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;
	}

	public synchronized int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	public synchronized void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}
	
	public IVHost getVHost()
	{
		return stream.getVHost();
	}
	
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		if (vhost != null)
			return vhost.getRTPContext();
		return null;
	}
	
	/**
	 * Opens or reuses the UDP port pair for this track. The packetizer gets rtpWrapped even when
	 * no ports are opened. Multicast is judged from the bind address when publishing and from the
	 * out host when playing. A local pair is acquired only for unicast with no port assigned yet.
	 * Bind type 1 is for publishing and 2 for playing. Existing ports are reused and get handler,
	 * TTL and count again before binding.
	 */
	public void bind()
	{
		IRTPPacketizer rtpPacketizer = getRTPPacketizer();
		if (rtpPacketizer != null)
			rtpPacketizer.setRTPWrapped(rtpWrapped);
		
		// nothing to bind when using an RTP destination or interleaved transport
		if (usesRtpDestination == false && interleaved == false)
		{
			String bindHost = resolveBindAddress();
			
			String outHost = getOutHost();
			if (outHost == null)
				outHost = getRTPStream().getOutHost();
	
			boolean isMulticast = false;
			
			// in publish mode check the bind address
			if (getRTPStream().isModePublish())
				isMulticast = NetworkUtils.isAddressMulticast(bindHost);
			// otherwise check the out host
			else
				isMulticast = NetworkUtils.isAddressMulticast(outHost);
			
			// allocate a local port pair unless multicast or already assigned
			if (isMulticast == false && rtpInPortNum < 0)
			{
				rtpInPortNum = -1;
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum+1;
			}
	
			// bind mode depends on whether the stream is published or played
			int bindType = 1;
			if (getRTPStream().isModePublish())
			{
				bindType = 1;
			}
			else
			{
				bindType = 2;
			}
			
			if (this.rtpPort == null)
			{
				this.rtpPort = new RTPPort(bindHost, rtpInPortNum, outHost, rtpOutPortNum, isMulticast);
				this.rtpPort.setTrack(this);
			}
			if (this.rtpPort != null)
			{
				this.rtpPort.setHandler(rtpMessageHandler);
				this.rtpPort.setTTL(rtpTTL);
				this.rtpPort.setAddressCount(rtpAddressCount);
				this.rtpPort.bind(bindType);
			}
			
			if (isRTCP())
			{
				if (this.rtcpPort == null)
				{
					this.rtcpPort = new RTPPort(bindHost, rtcpInPortNum, outHost, rtcpOutPortNum, isMulticast);
					this.rtcpPort.setTrack(this);
				}
				if (this.rtcpPort != null)
				{
					this.rtcpPort.setHandler(rtcpMessageHandler);
					this.rtcpPort.setTTL(rtcpTTL);
					this.rtcpPort.setAddressCount(rtcpAddressCount);
					this.rtcpPort.bind(bindType);
				}
			}
			
		}
		
		// Re-arming the flags lets the first send failure after each bind be logged again.
		logRtpSendErrors = true;
		logRtcpSendErrors = true;
	}
	
	/**
	 * Shuts both ports and releases the reserved numbers. Numbers of 0 or below are not released.
	 * For example, 6970 and 6971 form an even, consecutive pair and are released with one call on
	 * 6970. Both numbers are reset to -1 afterwards, so a later bind or addPorts acquires a fresh
	 * pair.
	 */
	public void unbind()
	{
		if (this.rtpPort != null)
			this.rtpPort.shutdown();
		this.rtpPort = null;
		if (this.rtcpPort != null)
			this.rtcpPort.shutdown();
		this.rtcpPort = null;

		if (rtpInPortNum > 0)
		{
			RTPContext ctx = getRTPContext();
			if (rtpInPortNum % 2 == 0 && rtpInPortNum+1 == rtcpInPortNum)
			{
				ctx.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				ctx.releaseUDPPortPair(rtpInPortNum);
				ctx.releaseUDPPortPair(rtcpInPortNum);
			}
		}

		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	/**
	 * The status argument is not used; ports are released before the depacketizer is told to shut
	 * down.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();
		if (dePacketizer != null)
			dePacketizer.shutdown(this);
		dePacketizer = null;
	}
	
	/**
	 * An incoming multicast address, or any non-RTSP stream, binds to the track's host; RTSP
	 * unicast binds to the stream's RTSP bind IP, which may be null.
	 */
	private final String resolveBindAddress()
	{
		String bindHost = null;
		
		// use the incoming address if it is multicast
		boolean incomingAddressIsMulticast = false;
		String incomingAddress = getHost();
		if (incomingAddress != null && incomingAddress.length() > 0)
		{
			incomingAddressIsMulticast = NetworkUtils.isAddressMulticast(incomingAddress);
		}
		
		if (incomingAddressIsMulticast || !stream.isRTSP())
			bindHost = getHost();
		else
			bindHost = stream.getRTSPBindIpAddress();
		
		return bindHost;
	}
	
	/**
	 * Acquires a pair only when neither number is positive, so setup forces a fresh pair by
	 * setting both to 0.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = -1;
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum+1;
		}
	}
	
	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;
	}
	
	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;
	}
	
	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}
	
	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	/**
	 * Only interleaved tracks register handlers, keyed by the RTP and RTCP channel numbers parsed
	 * from the transport.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		if(interleaved == true)
		{
			sessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			sessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		sessionInfo.clearRTPInterleaveHandler();
	}
	
	/**
	 * record and play both bind only when the flag is false; with true, nothing is opened here.
	 */
	public void record(RTPRequestStatus status, boolean createInbound)
	{
		if (!createInbound)
		{
			bind();
		}
	}
	
	public void play(RTPRequestStatus status, boolean createOutbound)
	{
		if (!createOutbound)
		{
			bind();
		}
	}
	
	public void pause(RTPRequestStatus status)
	{
	}

	public int getTimescale()
	{
		synchronized(stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}


	public int getChannelCount()
	{
		synchronized(stream.getStreamLock())
		{
			return channelCount;
		}
	}
	
	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}
	
	public String getSampleType()
	{
		synchronized(stream.getStreamLock())
		{
			return sampleType;
		}
	}
	
	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return this.stream;
	}
	
	/**
	 * Drops the port references without shutting them down or releasing their numbers, unlike
	 * unbind.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			this.rtpPort = null;
			this.rtcpPort = null;
		}
	}

	/**
	 * Parses the chosen transport into parameters. Only a non-empty first parameter becomes the
	 * primary transport. Port and channel parameters set the out numbers; for example two numbers
	 * 6970 and 6971 give RTP 6970 and RTCP 6971, while a single number turns RTCP off. A ttl is
	 * taken only when above 0. Numbers that fail to parse leave the previous values.
	 */
	public void setup(RTPRequestStatus status, String transportHeader)
	{
		try
		{
			String primaryTransport = null;
			boolean isMulticast = false;
			if (transportHeader != null)
			{
				String transports = getRTPStream().transportFindBestMatch(transportHeader);
				String[] transportList = transports.split(Base64.replace("", -66-(-55)));  

				for(int i=0;i<transportList.length;i++)
				{
					String transport = transportList[i].trim();
					if (transport.length() > 0)
					{
						if (i == 0)
							primaryTransport = transport;
						
						if (transport.startsWith(FileChunk.startsWith(1530/238, "")))
						{
							isMulticast = true;
						}
						else if (transport.startsWith(FileChunk.startsWith(15*47, "")))
						{
							isMulticast = false;
						}
						else if (transport.startsWith(Base64.replace("", 27+54)))
						{
							int pend = transport.indexOf("");
							if (pend >= 0)
								transport = transport.substring(0, pend);
							int pstart = transport.indexOf("");
							if (pstart < 0)
								pstart = transport.indexOf("");
							if (pstart >= 0)
							{
								String[] pnums = transport.substring(pstart+1).split(FileChunk.startsWith(47*55, ""));
								if (pnums.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(pnums[0]);
										rtcpOutPortNum = Integer.parseInt(pnums[1]);
									}
									catch(Exception e)
									{
									}
								}
								else if (pnums.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(pnums[0]);	  
										setRTCP(false);
									}
									catch(Exception e)
									{
									}
								}
							}
						}
						else if (transport.startsWith(FileChunk.startsWith(61*55, ""))) 
						{
							int pend = transport.indexOf("");
							if (pend >= 0)
							{
								String ttlStr = transport.substring(pend+1);
								int ttl = -1;
								
								try
								{
									ttl = Integer.parseInt(ttlStr);
								}
								catch(Exception e)
								{
									ttl = -1;
								}
								
								if (ttl > 0)
								{
									rtpTTL = ttl;
									rtcpTTL = ttl;
								}
							}
						}
						else if (transport.startsWith(Base64.replace("", 52+3)))
						{
							interleaved = true;
							int pstart = transport.indexOf("");
							if (pstart < 0)
								pstart = transport.indexOf("");
							if (pstart >= 0)
							{
								String[] pnums = transport.substring(pstart+1).split(Base64.replace("", 61*57));
								if (pnums.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(pnums[0]);
										rtcpOutPortNum = Integer.parseInt(pnums[1]);
									}
									catch(Exception e)
									{
									}
								}
								else if (pnums.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(pnums[0]);	  
										setRTCP(false);
									}
									catch(Exception e)
									{
									}
								}
							}
						}
					}
				}
			}
			// Errors in this block are swallowed without logging, unlike the outer catch, so a
			// failed depacketizer or port setup leaves setup looking successful.
			RTPContext rtpContext = getRTPStream().getRTPContext();
			
			try
			{	
				synchronized(stream.getStreamLock())
				{
					// When publishing, a depacketizer is created from the item matching
					// dePacketizerName; a missing item only logs a warning and leaves dePacketizer
					// unchanged.
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem dePacketizerItem = rtpContext.getDePacketizerList().getDePacketizerItem(dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if ((getRTPStream().isRTSP() || getRTPStream().isRTSPPull()))
						{
							boolean bindIsMulticast = false;
							String bindHost = resolveBindAddress();
							if (bindHost != null)
								bindIsMulticast = NetworkUtils.isAddressMulticast(bindHost);
							setWaitForFirstEnd(!isInterleaved() && bindIsMulticast);
						}
						
						if (dePacketizerItem != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.replace("", 977/157) + getSampleType() + "");
						
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else
					{
						// When playing, a destination that differs in multicast mode from the
						// request is removed from the stream; a matching one is used instead of
						// local ports.
						if (primaryTransport != null)
						{
							RTPStream rtpStream = getRTPStream();
							RTPDestination rtpDestination = rtpStream.getRTPDestination();
							
							if (rtpDestination != null)
							{
								if (isMulticast != rtpDestination.isMulticast())
								{
									rtpStream.setRTPDestination(null);
								}
								else
								{
									usesRtpDestination = true;
									if (rtpDestination.isMulticast())
									{
										getRTPPort().setTTL(rtpDestination.getTTL());
										getRTCPPort().setTTL(rtpDestination.getTTL());
									}
								}
							}
							
							if (!usesRtpDestination)
							{
								if (rtpStream.isMPEGTSOut())
								{
									if (primaryTransport.startsWith(Base64.replace("", 117-110)))
									{
										rtpWrapped = false;
									}
									else if (primaryTransport.startsWith(FileChunk.startsWith(29-(-43), "")))
									{
										rtpWrapped = true;
									}
								}
								
								// switch to interleave channels allocated by the stream
								if (primaryTransport.endsWith(Base64.replace("", 107+58)) && !interleaved)
								{
									int interleavedPortNum = getRTPStream().getAutoAllocateInterleavePorts();
									interleaved = true;
									interleaveAutoAllocated = true;
									rtpOutPortNum = interleavedPortNum;
									rtcpOutPortNum = interleavedPortNum + 1; 
								}
							}
						}
					}
					
					// For RTSP unicast without always-use-SDP-ports, the in ports are zeroed so
					// addPorts reserves a new pair instead of reusing ports from the SDP.
					if (!usesRtpDestination && !interleaved)
					{
						boolean hostIsMulticast = false;
						String incomingAddress = getHost();
						if (incomingAddress != null && incomingAddress.length() > 0)
						{
							hostIsMulticast = NetworkUtils.isAddressMulticast(incomingAddress);
						}
						
						if (!hostIsMulticast && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
						{
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}
						
						addPorts();
					}
				}
			}
			catch(Exception e)
			{
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 622/131) + e.toString());
			e.printStackTrace();
		}
	}
	
	
	public String getAnnounceData()
	{
		return announceData;
	}
	
	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}
	
	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer dePacketizer = null;
		synchronized(stream.getStreamLock())
		{
			dePacketizer = this.dePacketizer;
		}
		return dePacketizer;
	}

	public String getRTPDePacketizerName()
	{
		String dePacketizerName = null;
		synchronized(stream.getStreamLock())
		{
			dePacketizerName = this.dePacketizerName;
		}
		return dePacketizerName;
	}
	
	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}
	
	/**
	 * Looks up a depacketizer name only when none was set; if there is still none, the request
	 * status gets code 461.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (dePacketizerName == null)
			{
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			}
			if (dePacketizerName == null)
				RTSPStatics.setStatus(status, 461, Base64.replace("Tshotpx EgSefmb|`pn~", 51*3));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 107-97) + e.toString());
		}
	}

	/**
	 * Appends this track's addressing to the best-matching transport. In mode 1 the SSRC is added
	 * as uppercase hex, for example 0x1A2B3C4D gives 1A2B3C4D. A destination adds its host, port p
	 * and p+1, and its TTL; for example video port 5000 gives 5000 and 5001. Auto-allocated
	 * channels or local in ports follow otherwise. The RTCP number is left out when RTCP is off.
	 * An interleaved track whose channels came from the client gets nothing added.
	 */
	public String getTransportStr(String transport)
	{
		String retStr = null;
		RTPStream rtpStream = getRTPStream();
		retStr = rtpStream.transportFindBestMatch(transport);
		String ssrcStr = "";
		
		if (rtpStream.getMode() == 1)
		{
			String strSSRC = Long.toHexString(getSSRC());
			while(strSSRC.length() < 8)
				strSSRC = ""+strSSRC;
			ssrcStr = strSSRC.toUpperCase();
			ssrcStr = Base64.replace("", 449/125) + ssrcStr;
		}
			
		if (usesRtpDestination)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{
				String addressStr = null;
				if (rtpDestination.isStream())
					addressStr = rtpDestination.getHost();
				else if (isVideo())
					addressStr = rtpDestination.getVideoHost();
				else
					addressStr = rtpDestination.getAudioHost();
				
				int portNum = 0;
				if (rtpDestination.isStream())
					portNum = rtpDestination.getStreamPort();
				else if (isVideo())
					portNum = rtpDestination.getVideoPort();
				else
					portNum = rtpDestination.getAudioPort();
				
				retStr += FileChunk.startsWith(582/105, ">bb{}cemyg`~,") + addressStr + FileChunk.startsWith(17*55, "") + portNum + "" + (portNum+1) + FileChunk.startsWith(-30-1, "") + rtpDestination.getTTL() + ssrcStr;
			}
		}
		else if (interleaveAutoAllocated)
		{
			retStr += Base64.replace("", 44+95) + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "") + ssrcStr;
		}
		else if (interleaved == false)
		{
			// Falls back to the track host when the stream has no RTSP connection address or when
			// it equals one particular value.
			String rtspConnectionAddress = getStream().getRTSPConnectionIpAddress();  

			if (rtspConnectionAddress == null)
				rtspConnectionAddress = getHost();
			else if (rtspConnectionAddress.equals(Base64.replace("", 361/113)))
			{
				rtspConnectionAddress = getHost(); 
			}
			
			retStr += FileChunk.startsWith(-41-(-47), "") + rtspConnectionAddress + FileChunk.startsWith(125+117, "") + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "") + ssrcStr;
		}
		
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(Base64.replace("", 1091/207) + retStr);
		return retStr;
	}
	
	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		boolean interleaved = false;
		synchronized(stream.getStreamLock())
		{
			interleaved = this.interleaved;
		}
		return interleaved;
	}
	
	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}
	
	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}
	
	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}
	
	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}
	
	public void checkSendMetadata(long currentTC)
	{
		stream.checkSendMetadata(currentTC, this);
	}
	
	public long getSSRC()
	{
		return ssrc;
	}
	
	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}
	
	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}
	
	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}
	
	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}
	
	public int getRTPMapType()
	{
		return rtpMapType;
	}
	
	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mMapType;
	}
	
	public void setMMapType(int mMapType)
	{
		this.mMapType = mMapType;
	}
	
	/**
	 * A positive MPEG-TS bitrate from the stream for the track's media type overrides the track's
	 * own value, which is -1 unless set.
	 */
	public int getBitrate()
	{
		int tcBitrate = bitrate;
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			if (this.isAudio())
			{
				int audioBitrate = rtpStream.getMPEGTSAudioBitrate();
				if (audioBitrate > 0)
					tcBitrate = audioBitrate;
			}
			else if (this.isVideo())
			{
				int videoBitrate = rtpStream.getMPEGTSVideoBitrate();
				if (videoBitrate > 0)
					tcBitrate = videoBitrate;
			}
		}
		return tcBitrate;
	}
	
	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Uses the stream's out host rather than getOutHost, and returns null while the port is 0 or
	 * below, so the build is retried on the next call.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String outHost = getRTPStream().getOutHost();
			int rtpOutPortNum = getRTPOutPortNum();
			if (rtpOutPortNum > 0)
				rtpOutAddress = new InetSocketAddress(outHost, rtpOutPortNum);
		}
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String outHost = getRTPStream().getOutHost();
			int rtcpOutPortNum = getRTCPOutPortNum();
			if (rtcpOutPortNum > 0)
				rtcpOutAddress = new InetSocketAddress(outHost, rtcpOutPortNum);
		}
		return rtcpOutAddress;
	}

	/**
	 * When interleaved, each packet is framed with a 4-byte prefix: 0x24, the channel masked to 7
	 * bits (130 becomes 2), then a two-byte length. Only the first write failure after a bind is
	 * logged. Over UDP the packet is skipped when there is no out address. Both counters add len,
	 * without the prefix, even when nothing was sent.
	 */
	public void sendRTPMessage(OutputStream out, byte[] bytes, int off, int len)
	{
		if (interleaved)
		{
		    try 
		    {
    			byte[] prefixBytes = new byte[4];
    			prefixBytes[0] = (byte)0x24;
    			prefixBytes[1] = (byte)(rtpOutPortNum&0x7f);
    			BufferUtils.intToByteArray(len, prefixBytes, 2, 2);
    			out.write(prefixBytes, 0, prefixBytes.length);
    			out.write(bytes, off, len);
	      } 
		    catch (Exception e) 
		    {
		    	if (logRtpSendErrors)
		    		WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.startsWith(1333/234, "") + e.toString());
		    	logRtpSendErrors = false;
		    }
		}
		else
		{
			InetSocketAddress outAdd = getRTPOutAddress();
			if (outAdd != null)
			{
				RTPPort rtpPort = getRTPPort();
				rtpPort.sendResponse(bytes, off, len, outAdd);
			}	
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1L);
		
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(len, 1L);		
	}	
	
	
	
	/**
	 * Returns 4 + len after a successful interleaved write and 0 on the UDP path or after a
	 * failure; counters behave as in sendRTPMessage.
	 */
	public int sendRCTPMessage(OutputStream out, byte[] bytes, int off, int len)
	{
		int byteOut = 0;
		if (interleaved)
		{
		    try 
		    {
    			byte[] prefixBytes = new byte[4];
    			prefixBytes[0] = (byte)0x24;
    			prefixBytes[1] = (byte)(rtcpOutPortNum&0x7f);
    			BufferUtils.intToByteArray(len, prefixBytes, 2, 2);
    			out.write(prefixBytes, 0, prefixBytes.length);
    			out.write(bytes, off, len);
    			byteOut += prefixBytes.length+len; 
	      } 
		    catch (Exception e) 
		    {
		    	if (logRtcpSendErrors)
		    		WMSLoggerFactory.getLogger(RTSPCore.class).error(Base64.replace("", 7*47) + e.toString());
		    	logRtcpSendErrors = false;
		    }
		}
		else
		{
			InetSocketAddress outAdd = getRTCPOutAddress();
			if (outAdd != null)
			{
				RTPPort rtcpPort = getRTCPPort();
				rtcpPort.sendResponse(bytes, off, len, outAdd);
			}
		}
		
		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(len, 1L);
		
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(len, 1L);
		
		return byteOut;
	}	
	
	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}
	
	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}
	
	/**
	 * Marks the stream active and feeds the packet to the track's current depacketizer under the
	 * stream lock; counters are updated outside it. The media stream must be a MediaStream,
	 * because the cast is unchecked. Pending direct messages are flushed under the lock again.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress address, byte[] bytes, int off, int len)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			
			synchronized(streamLock)
			{
				// This is a running RTP stream so touch it
				rtpStream.touch();
				if (dePacketizer != null)
				{
					dePacketizer.handleRTPPacket(address, track, bytes, off, len);
				}
			}
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(len, 1L);
			
			// If there is already a stream then increment its incoming message count
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(len, 1L);
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}				
		}
	}

	
	/**
	 * Same flow as the RTP handler, but the packet goes to the depacketizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;
		
		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}
		
		public void handleMessage(SocketAddress address, byte[] bytes, int off, int len)
		{
			RTPStream rtpStream = track.getRTPStream();
			Object streamLock = rtpStream.getStreamLock();
			
			synchronized(streamLock)
			{
				// This is a running RTP stream so touch it
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(address, track, bytes, off, len);
			}
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(len, 1L);
			
			// If there is already a stream then increment its incoming message count
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(len, 1L);
				if (((MediaStream)mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream)mediaStream).processSendDirectMessages();
					}
				}
			}			
		}
	}

	public boolean isRTCP()
	{
		return rtcp;
	}
	
	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}
	
	public boolean isRTPWrapped()
	{
		return rtpWrapped;
	}
	
	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	/**
	 * Does nothing when there is no RTPStream or no media stream yet, so getVideoCodecId may still
	 * return -1 afterwards.
	 */
	public void setPublishVideoCodecId(int codecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishVideoCodecId(codecId);
		}
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		RTPStream stream = getRTPStream();
		if (stream != null)
		{
			IMediaStream mediaStream = stream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishAudioCodecId(codecId);
		}
	}
	
	public int getRTPTTL()
	{
		return rtpTTL;
	}
	
	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}
	
	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}
	
	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}
	
	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}
}
