/*
 * Turns configuration and raw RTP/RTCP bytes into per-stream state shared by concrete
 * de-packetizers. init must follow setProperties so the RTCP-warning interval can be read from the
 * merged properties, and initDebugLog caches the logger's debug flag. The RTP and RTCP sender
 * checks each read stream settings once, then filter later packets by remote IP and by a single
 * SSRC that both checks share. The padding and extension helpers compute payload bounds within a
 * packet, and the codec-id setters publish a codec to the track only once.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

public abstract class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected static final String RTCPWAITING_WARNING = "";

	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * First SSRC accepted by either checkRTPSSRC or checkRTCPSSRC, -1 until then; both checks
	 * compare later packets against this one value.
	 */
	private long lastSSRC = -1;
	private boolean ssrcWarningLogged = false;
	private boolean rtcpSSRCWarningLogged = false;
	
	protected boolean debugLog = false;

	/**
	 * Stream settings are read on the first checkRTPSSRC call only and cached in the next two
	 * fields; rtpRemoteIp stays null unless IP checking is on for the stream.
	 */
	private boolean rtpSSRCCheckPending = true;
	private boolean checkRTPSSRCEnabled = true;
	private String rtpRemoteIp = null;

	private boolean rtcpSSRCCheckPending = true;
	private boolean checkRTCPSSRCEnabled = true;
	private String rtcpRemoteIp = null;


	/**
	 * Milliseconds without RTCP time sync before warning; init may override it from properties,
	 * and zero or negative disables the warning.
	 */
	protected int rtcpMissingWarningTime = 6000;
	protected long lastRTCPCheckTime = -1;

	protected WMSProperties properties = new WMSProperties();

	/**
	 * Built with this instance; subclasses route RTCP packets through it and register RTCP event
	 * listeners on it.
	 */
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;
	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	/**
	 * Returns the packet length minus RTP padding, or totalFrameLength unchanged when the padding
	 * flag is clear or the length is 0.
	 */
	protected int removeRTPPadding(byte[] data, int offset, int totalFrameLength)
	{
		int lengthAdj = totalFrameLength;

		if(totalFrameLength > 0)
		{
			// Bit 5 of the first RTP header byte is the padding flag.
			boolean hasPadding = ((((int)data[offset + 0] >> 5) & 0x01) == 1) ? true : false;
			if(hasPadding)
			{
				// The last byte holds the padding count, e.g. 172 bytes ending in 4 gives 168;
				// clamped at 0 so an oversized count cannot yield a negative length.
				int paddingLen = data[offset + totalFrameLength - 1] & 0xff;
				lengthAdj = totalFrameLength - paddingLen;
				if(lengthAdj < 0)
					lengthAdj = 0;
			}
		}

		return lengthAdj;
	}

	/**
	 * Only the first call per instance reaches the track; later calls are ignored even with a
	 * different id.
	 */
	protected void setVideoCodecId(RTPTrack rtpTrack, int videoCodecId)
	{
		if(!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId = true;
		}
	}
	
	protected void setAudioCodecId(RTPTrack rtpTrack, int audioCodecId)
	{
		if(!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId = true;
		}
	}
	
	/**
	 * Merges into the existing properties rather than replacing them.
	 */
	public void setProperties(WMSProperties props)
	{
		this.properties.putAll(props);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		// Overrides the 6000 ms default only if the property is present in what setProperties
		// supplied earlier.
		this.rtcpMissingWarningTime = properties.getPropertyInt(Base64.replace("", 43 - 51), this.rtcpMissingWarningTime);

		initDebugLog();
	}

	protected void initDebugLog()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(null);

		this.debugLog = logger.isDebugEnabled();
	}

	/**
	 * First call only starts the clock; later calls warn once the interval passes and restart it,
	 * e.g. with 6000, calls at 0 and 6001 ms produce one warning.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else if (this.rtcpMissingWarningTime > 0 && (System.currentTimeMillis() - lastRTCPCheckTime) > rtcpMissingWarningTime)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(71 + 19, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns false if the sender's IP differs from the first one recorded, or if SSRC checking is
	 * on and the SSRC differs from lastSSRC; the first SSRC seen is adopted and accepted.
	 */
	public boolean checkRTPSSRC(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		if (rtpSSRCCheckPending)
		{
			checkRTPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && addr != null && addr instanceof InetSocketAddress)
			{
				this.rtpRemoteIp = ((InetSocketAddress) addr).getAddress().getHostAddress();
			}
			rtpSSRCCheckPending = false;
		}

		boolean remoteAddrOk = true;
		if (this.rtpRemoteIp != null)
		{
			if (addr != null && addr instanceof InetSocketAddress)
			{
				if (!((InetSocketAddress) addr).getAddress().getHostAddress().equals(this.rtpRemoteIp))
				{
					remoteAddrOk = false;
				}
			}

			if (!remoteAddrOk && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(59 - 27, "") + ((InetSocketAddress) addr).getAddress().getHostAddress() + "" + this.rtpRemoteIp);
				ssrcWarningLogged = true;
			}
		}

		boolean ssrcOk = true;
		if (checkRTPSSRCEnabled)
		{
			ssrcOk = false;
			// RTP header bytes 8 to 11 hold the SSRC.
			long rtpSSRC = BufferUtils.byteArrayToLong(data, offset + 8, 4);
			if (lastSSRC == -1)
			{
				lastSSRC = rtpSSRC;
				ssrcOk = true;
			}
			else
			{
				if (rtpSSRC == lastSSRC)
					ssrcOk = true;
			}
			// One flag limits the address and SSRC warnings to a single log line in total.
			if (!ssrcOk && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(81 - 75, "") + Long.toHexString(lastSSRC) + "" + Long.toHexString(rtpSSRC));
				ssrcWarningLogged = true;
			}
		}
		return remoteAddrOk && ssrcOk;
	}

	/**
	 * Same logic as checkRTPSSRC with its own pending, enabled and IP state, but the SSRC comes
	 * from bytes 4 to 7 of the RTCP packet.
	 */
	public boolean checkRTCPSSRC(SocketAddress addr, RTPTrack rtpTrack, byte[] data, int offset, int totalFrameLength)
	{
		if (rtcpSSRCCheckPending)
		{
			checkRTCPSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && addr != null && addr instanceof InetSocketAddress)
			{
				this.rtcpRemoteIp = ((InetSocketAddress) addr).getAddress().getHostAddress();
			}
			rtcpSSRCCheckPending = false;
		}

		boolean remoteAddrOk = true;
		if (this.rtcpRemoteIp != null)
		{
			if (addr != null && addr instanceof InetSocketAddress)
			{
				if (!((InetSocketAddress) addr).getAddress().getHostAddress().equals(this.rtcpRemoteIp))
				{
					remoteAddrOk = false;
				}
			}

			// Address warnings here share ssrcWarningLogged with the RTP check, while SSRC
			// warnings use rtcpSSRCWarningLogged.
			if (!remoteAddrOk && !ssrcWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(122 + 39, "") + ((InetSocketAddress) addr).getAddress().getHostAddress() + "" + this.rtcpRemoteIp);
				ssrcWarningLogged = true;
			}
		}

		boolean ssrcOk = true;
		if (checkRTCPSSRCEnabled)
		{
			ssrcOk = false;
			long rtcpSSRC = BufferUtils.byteArrayToLong(data, offset + 4, 4);
			if (this.lastSSRC == -1)
			{
				this.lastSSRC = rtcpSSRC;
				ssrcOk = true;
			}
			else
			{
				if (rtcpSSRC == this.lastSSRC)
					ssrcOk = true;
			}
			if (!ssrcOk && !rtcpSSRCWarningLogged)
			{
				WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(49 * 39, "")
						+ Long.toHexString(this.lastSSRC)
						+ "" + Long.toHexString(rtcpSSRC));
				rtcpSSRCWarningLogged = true;
			}
		}
		return remoteAddrOk && ssrcOk;
	}

	/**
	 * Only when the track's stream has an application instance, loads a handler class named in
	 * properties, gives it the timecode provider and registers it on the given RTCP handler.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		// look for RTCPEventHandler
		if (rtpTrack.getStream().getAppInstance() != null)
		{
			String rtcpEventClassName = properties.getPropertyStr(FileChunk.startsWith(420 / 109, ""));
			if (rtcpEventClassName != null)
			{
				try
				{
					Class<?> clientTestClass = Class.forName(rtcpEventClassName);
					if (clientTestClass != null)
					{
						// Needs a public no-argument constructor; class-loading, construction and
						// cast failures all land in the catch below and are logged, not thrown.
						IRTCPEventNotify eventHandler = (IRTCPEventNotify) clientTestClass.newInstance();
						if (eventHandler != null)
						{
							eventHandler.setTimecodeProvider(timecodeProvider);
							rtcpHandler.addEventListener(eventHandler);
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.replace("", 33 + 119) + rtcpEventClassName);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.replace("", 8 - 37) + rtcpEventClassName);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.replace("", -31 - -20) + e.toString());
				}
			}
		}
	}

	/**
	 * Returns the offset past an RTP header extension, or readOffset if the extension flag (bit 4
	 * of the first byte) is clear or the extension would reach the end of the packet.
	 */
	public int skipRTPExtensions(byte[] data, int offset, int totalFrameLength, int readOffset)
	{
		int lengthAdj = readOffset;

		boolean hasExtensions = ((((int)data[offset + 0] >> 4) & 0x01) == 1) ? true : false;
		if(hasExtensions)
		{
			// Bytes 2 and 3 of the extension header give its body length in 32-bit words; with
			// readOffset 12 and a length of 2, the result is 12 + 3*4 = 24.
			int extWordLen = (((data[offset + lengthAdj + 2] & 0xff) << 8) + (data[offset + lengthAdj + 3] & 0xff));
			lengthAdj += (extWordLen + 1) * 4;
			
			// Falls back to readOffset rather than returning an offset at or past the end of the
			// payload.
			if(lengthAdj >= totalFrameLength)
				lengthAdj =  readOffset;
		}

		return lengthAdj;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.receiverReportHandler;
	}
}
