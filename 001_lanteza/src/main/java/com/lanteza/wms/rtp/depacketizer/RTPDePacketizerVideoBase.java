/*
 * Base for video depacketizers: sendPacket writes an assembled frame once RTCP time sync is ready.
 * Subclasses may override isCodecConfig and getCodecConfig. For codec 7 frames, config is taken
 * from the packet when needed, and no codec 7 frame is written until config is known.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase {
	/**
	 * Set false after the first written frame; only that frame can be preceded by codec config.
	 */
	protected boolean isFirstPacket = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item) {
		super.init(rtpContext, item);
	}

	protected boolean isCodecConfig(RTPTrack rtpTrack) {
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack) {
		return null;
	}

	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean discard) {
		try{
			int tsScale = rtpTrack.getTimescale();
			
			boolean isCodecConfig = isCodecConfig(rtpTrack);

			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
			
			// For codec 7 without config, config info found in the packet is formatted with the
			// track's profile-level bytes and stored on the track.
			if(packet.getCodec()==7 && !isCodecConfig)
			{
				RTPPacketCodecConfigInfo codecConfigInfo = packet.getH264CodecConfigInfo(rtpTrack);
				if(codecConfigInfo!=null)
				{
					byte[] spropParameterSets = rtpTrack.getProfileLevelIdBytes();
					byte[] codecConfig = RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, spropParameterSets);
					rtpTrack.setCodecConfig(codecConfig);
					isCodecConfig = true;
				}
			}
			
			if(!timeSyncReady)
			{
				if(!timeSyncReady)
					checkRTCPMissingWarning();
			}

			// Frames that arrive before time sync, and codec 7 frames that arrive before config,
			// are dropped, not queued.
			if(timeSyncReady && (packet.getCodec()!=7 || isCodecConfig))
			{
				long adjTs = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), tsScale);
				if(isFirstPacket)
				{
					if(packet.getCodec()==7)
					{
						// The config is written at the frame's adjusted timecode, ahead of the
						// frame itself; since the base getCodecConfig returns null, nothing is
						// written unless a subclass overrides it.
						byte[] codecConfig = getCodecConfig(rtpTrack);
						if(debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(Base64.replace("", 37 * 9) + (codecConfig==null ? Base64.replace("", 75 + 74) : DebugUtils.formatBytes(codecConfig)));
						if(codecConfig!=null)
							RTPUtils.writeCodecConfig(rtpTrack, adjTs, codecConfig);
					}
					isFirstPacket = false;
				}
	
				if(debugLog)
					packet.setDebugLog(true);
				packet.write(rtpTrack, adjTs, discard);
			}
		
		}catch(Exception ex)
		{
			// Exceptions are logged and printed here, so a bad frame does not propagate to the
			// caller.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.startsWith(49 * 19, "")+ex.toString());
			ex.printStackTrace();
		}
	}

}
