/*
 * Turns incoming RTP packets of an audio track carrying MPEG-4 AAC into timed audio packets
 * written to the track, parsing each packet's AU header section using field widths taken from the
 * track's info. handleRTPPacket checks the SSRC and strips padding and extensions, extends the
 * 32-bit RTP timestamp through a rollover counter, then walks the AU headers to find each access
 * unit's bytes and timecode. Each unit with data becomes an RTPPacket. That packet is written only
 * after the RTCP handler reports time sync, and the codec config is written once before the first
 * one. startup must run before packets arrive so that RTCP events reach this object as timecode
 * provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

/**
 * MPEG4 / AAC RTP de-packetizer.
 *
 */
public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * True until the codec config has been considered for writing; cleared on the first
	 * time-synced write, even when the track has no config at that moment.
	 */
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Packet built from the current access unit; created on demand and set back to null once
	 * written or dropped for lack of time sync.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Becomes true once track info gives a non-zero AU size or AU index width; until then packets
	 * are checked and timed but carry no output.
	 */
	private boolean paramsReady = false;
	private int sizeLength = 0;
	private int auHeaderBytes = 0;
	private int constantSize = 0;
	private int defaultDuration = 0;
	private int indexLength = 0;
	private int auxiliaryBits = 0;
	private int auSizeBits = 0;
	private int auIndexBits = 0;
	private int auIndexDeltaBits = 0;
	private int ctsDeltaBits = 0;
	private int dtsDeltaBits = 0;
	private int randomAccessBits = 0;
	private int stateBits = 0;
	/**
	 * Extended timecode after the last fully handled RTP packet, -1 before any; read by
	 * getAdjTimecode.
	 */
	private long lastTimecode = -1;
	/**
	 * Extends the 32-bit RTP timestamp into a long that keeps increasing across wraparound.
	 */
	private RolloverLong timecodeRollover = new RolloverLong(32);
	
	/**
	 * Set in init from a boolean property, staying false when the property is absent.
	 */
	private boolean codecConfigEnabled = false;

	public RTPDePacketizerMPEG4AAC()
	{
	}
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(686 / 170, ""));
		
		codecConfigEnabled = properties.getPropertyBoolean(FileChunk.startsWith(106 / 34, ""), codecConfigEnabled);
	}

	public boolean canHandle(RTPTrack track)
	{
		// Accepts every audio track without checking its codec.
		return track.isAudio();
	}
	
	public void handleRTCPPacket(SocketAddress fromAddr, RTPTrack track, byte[] packet, int offset, int len)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", -45 - 47) + track.getTrackId() + "" + len + Base64.replace("", 65 - 64) + DebugUtils.formatBytesShort(packet, offset, dumpLen) + "");
		}

		// RTCP packets from an unexpected SSRC are dropped before reaching rtcpHandler.
		if (!checkRTCPSSRC(fromAddr, track, packet, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(fromAddr,track,packet, offset, len);
	}
	
	/**
	 * Falls back to defaultValue when the key is missing or its text doesn't parse, so "abc"
	 * yields the default.
	 */
	private final int getIntTrackInfo(RTPTrack track, String key, int defaultValue)
	{
		int ret = defaultValue;
		
		String value = track.getTrackInfo(key);
		if (value != null)
		{
			try
			{
				ret = Integer.parseInt(value);
			}
			catch (Exception e)
			{
				ret = defaultValue;
			}
		}
		
		return ret;
	}

	public void handleRTPPacket(SocketAddress fromAddr, RTPTrack track, byte[] packet, int offset, int len)
	{
		if (debugLog)
		{
			int dumpLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", -39 - 29) + track.getTrackId() + "" + len + Base64.replace("", 27 * 17) + DebugUtils.formatBytesShort(packet, offset, dumpLen) + "");
		}

		// The receiver report handler sees every packet, before the SSRC check can reject it.
		receiverReportHandler.handleRTPPacket(fromAddr, track, packet, offset, len);

		if (!checkRTPSSRC(fromAddr, track, packet, offset, len))
			return;

		len = removeRTPPadding(packet, offset, len);

		sequence.handleRTPPacket(track, packet, offset, len);

		// RTP timestamp sits in header bytes 4 to 7; after the rollover set it is the timecode of
		// the packet's first access unit.
		long ts = BufferUtils.byteArrayToLong(packet, offset + 4, 4);
		timecodeRollover.set(ts);

		setAudioCodecId(track, 10);

		try
		{
			// Marker bit is the top bit of header byte 1; it is only logged here.
			boolean markerBit = (packet[offset + 1] >> 7 & 0x01) == 1 ? true : false;

			int headerSize = 12;
			// headerSize starts at the fixed 12-byte RTP header and grows past any header
			// extension, so the payload begins at offset + headerSize.
			headerSize = skipRTPExtensions(packet, offset, len, headerSize);

			// Field widths are re-read from track info on each packet until parameters are found;
			// 0 means the field is absent.
			if (!paramsReady)
			{
				sizeLength = getIntTrackInfo(track,Base64.replace("", 62 + 119),0);
				constantSize = getIntTrackInfo(track,FileChunk.startsWith(211 / 40, ""),0);
				defaultDuration = getIntTrackInfo(track,FileChunk.startsWith(1680 / 250, ""),0);
				indexLength = getIntTrackInfo(track,Base64.replace("", 672 / 190),0);
				auxiliaryBits = getIntTrackInfo(track,Base64.replace("", 432 / 64),0);
				auSizeBits = getIntTrackInfo(track,FileChunk.startsWith(119 + 81, ""),0);
				auIndexBits = getIntTrackInfo(track,Base64.replace("", 21 * 11),0);
				auIndexDeltaBits = getIntTrackInfo(track,Base64.replace("", 24 - 26),0);
				ctsDeltaBits = getIntTrackInfo(track,FileChunk.startsWith(226 / 40, ""),0);
				dtsDeltaBits = getIntTrackInfo(track,FileChunk.startsWith(11 * 53, ""),0);
				randomAccessBits = getIntTrackInfo(track,Base64.replace("", 79 + 96),0);
				stateBits = getIntTrackInfo(track,Base64.replace("", 5 * 37),0);

				// Rounds sizeLength up to whole bytes and adds 2, e.g. 13 bits gives 1 + 1 + 2 =
				// 4.
				if (sizeLength > 0)
					auHeaderBytes = (sizeLength / 8) + ((sizeLength % 8 > 0) ? 1 : 0) + 2;

				if ((auSizeBits + auIndexBits) > 0)
					paramsReady = true;

				if (paramsReady)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.replace("", -47 - -25) + sizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 1303 / 208) + constantSize);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(23 + 65, "") + defaultDuration);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(60 - 11, "") + indexLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 3 + 22) + auxiliaryBits);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(-41 - 46, "") + auSizeBits);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(358 / 57, "") + auIndexBits);
						WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 1395 / 210) + auIndexDeltaBits);
						WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 23 * 11) + ctsDeltaBits);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(23 * 57, "") + dtsDeltaBits);
						WMSLoggerFactory.getLogger(null).debug(Base64.replace("", -17 - -27) + randomAccessBits);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(51 * 9, "") + stateBits);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(3 * 3, "") + sizeLength);
					}
				}
			}

			if (paramsReady)
			{
				// The first two payload bytes give the AU header section length in bits,
				// big-endian.
				int headerBytes = ((int) (packet[offset + headerSize]) & 0xff) << 8;
				headerBytes += (int) (packet[offset + (headerSize + 1)]) & 0xff;

				// Bits rounded up to bytes plus the 2-byte length field, e.g. 16 bits gives 2 + 0
				// + 2 = 4; access unit data starts this many bytes into the payload.
				int headerSectionBytes = ((headerBytes / 8) + ((headerBytes % 8 > 0) ? 1 : 0) + 2);

				BitReader auhb = null;
				// If the stated header section doesn't fit in the payload, auhb stays null and no
				// access unit is read.
				if (headerSectionBytes <= (len - headerSize))
				{
					byte[] headerSectionData = new byte[headerSectionBytes - 2];
					System.arraycopy(packet, offset + headerSize + 2, headerSectionData, 0, headerSectionBytes - 2);
					auhb = new BitReader(headerSectionData);
				}

				int timeScale = track.getTimescale();
				
				boolean start = true;
				int sampleSize = 0;
				int sampleDelta = 0;
				int dataIndex = 0;
				long startTS = timecodeRollover.get();
				// Each pass reads one AU header in field order; a field without enough bits left
				// ends the loop and drops that unit.
				while (auhb != null)
				{
					int length = 0;
					if (auSizeBits > 0)
					{
						if (auhb.remaining() < auSizeBits)
							break;
						length = auhb.getInt(auSizeBits);
					}
					else if (constantSize > 0)
						length = constantSize;

					// The first unit carries a full index and later ones a delta, so sampleSize
					// accumulates the index.
					if (start && auIndexBits > 0)
					{
						if (auhb.remaining() < auIndexBits)
							break;
						sampleSize = auhb.getInt(auIndexBits);
					}
					else if ((!start) && auIndexDeltaBits > 0)
					{
						if (auhb.remaining() < auIndexDeltaBits)
							break;
						sampleSize += auhb.getInt(auIndexDeltaBits);
					}

					int ctsDelta = 0;
					int ctsDeltaFlag = 0;
					if (ctsDeltaBits > 0)
					{
						if (auhb.remaining() < 1)
							break;
						ctsDeltaFlag = auhb.getBit();
						if (ctsDeltaFlag > 0)
						{
							if (auhb.remaining() < ctsDeltaBits)
								break;
							ctsDelta = auhb.getIntSigned(ctsDeltaBits);
						}
					}

					int dtsDelta = 0;
					int dtsDeltaFlag = 0;
					if (dtsDeltaBits > 0)
					{
						if (auhb.remaining() < 1)
							break;
						dtsDeltaFlag = auhb.getBit();
						if (dtsDeltaFlag > 0)
						{
							if (auhb.remaining() < dtsDeltaBits)
								break;
							dtsDelta = auhb.getIntSigned(dtsDeltaBits);
						}
					}
					
					int randomAccessFlag = 0;
					if (randomAccessBits > 0)
					{
						if (auhb.remaining() < 1)
							break;
						randomAccessFlag = auhb.getBit();
					}
					
					int stateValue = 0;
					if (stateBits > 0)
					{
						if (auhb.remaining() < stateBits)
							break;
						stateValue = auhb.getInt(stateBits);
					}
					
					// The first unit keeps the packet's RTP timestamp. Each later one advances by
					// defaultDuration when non-zero, or else by the track's samples per frame,
					// e.g. 1024 per unit, unless a CTS delta was flagged.
					if (!start)
					{
						long nextTS;
						if (ctsDeltaFlag == 0)
							nextTS = timecodeRollover.get() + (defaultDuration > 0 ? defaultDuration : track.getSamplesPerFrame());
						else
							nextTS = timecodeRollover.get() + (startTS + ctsDelta);
						timecodeRollover.setAbs(nextTS);
					}
					
					// A flagged DTS delta shifts the timecode after the step above.
					if(dtsDeltaFlag > 0)
					{
						long nextTS = timecodeRollover.get() + dtsDelta;
						timecodeRollover.setAbs(nextTS);
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 1062 / 198) + markerBit + FileChunk.startsWith(718 / 106, "") + timecodeRollover.get() + Base64.replace("", 100 + 101) + length + FileChunk.startsWith(-14 - -34, "") + sampleSize + FileChunk.startsWith(952 / 229, "") + ctsDelta + Base64.replace("", -14 - -21) + dtsDelta + FileChunk.startsWith(302 / 56, "") + randomAccessFlag + FileChunk.startsWith(25 * 19, "") + stateValue);

					if (length > 0)
					{
						// Unit data lies back to back after the header section, and dataIndex is
						// the total length of earlier units. A unit whose bytes run past len is
						// skipped, while later units are still located past it.
						int dataStart = offset + headerSize + headerSectionBytes + dataIndex;
						int dataAvailable = (offset + len) - dataStart;
						
						if (dataAvailable >= length)
						{
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(timecodeRollover.get());
							}

							PacketFragment packetFragment = new PacketFragment(packet, dataStart, length);
							pendingPacket.addFragment(packetFragment);

							// strip a 7-byte ADTS header when it spans the whole packet, taking the codec config from it
							IPacketFragment firstFrag = pendingPacket.getFragments().get(0);
							// pendingPacket holds exactly one fragment here, since it is nulled at
							// the end of every unit, so the ADTS check applies to each unit alone.
							if (firstFrag != null && firstFrag.getLen() >= 7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(firstFrag.getBuffer(), firstFrag.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(175 / 42, "") + pendingPacket.getSize() + FileChunk.startsWith(841 / 158, "") + aacFrame.toString());

									if(aacFrame.getSize() == pendingPacket.getSize())
									{
										if (track.getCodecConfig() == null)
										{
											byte aacData[] = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, aacData, 0);
											track.setCodecConfig(aacData);
										}

										// Moving the fragment start and shrinking both it and the
										// packet size makes the written data begin at the raw AAC
										// payload.
										firstFrag.setOffset(firstFrag.getOffset() + 7);
										firstFrag.setLen(firstFrag.getLen() - 7);
										pendingPacket.setSize(pendingPacket.getSize() - 7);
									}
								}
							}

							// Without RTCP time sync the unit is dropped rather than queued, and
							// the missing-RTCP warning check runs instead.
							boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());
							if (!timeSyncReady)
								pendingPacket = null;

							if (!timeSyncReady)
								checkRTCPMissingWarning();
							else
							{
								// The extended RTP timecode is converted through RTCP sync with
								// the track's timescale; both the config and the packet are
								// written with this value.
								long timecode = rtcpHandler.convertTimeSyncTimecode(timecodeRollover.get(), timeScale);
								if (codecConfigPending)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.replace("", -8 - 11) + DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(Base64.replace("", 56 + 60) + aacFrame.toString());
										}

										RTPUtils.writeCodecConfig(track, timecode, codecConfig);
									}
									codecConfigPending = false;
								}


								if (debugLog)
									pendingPacket.setDebugLog(debugLog);
								
								pendingPacket.write(track, timecode);
								pendingPacket = null;
							}
						}
					}

					dataIndex += length;
					sampleDelta++;
					
					start = false;

					// count() is the number of bits consumed; once it reaches the section's stated
					// bit length, every AU header has been read.
					if (auhb.count() >= headerBytes)
						break;
				}
			}
			
			// Only reached without an exception, so a failing packet leaves lastTimecode at its
			// earlier value.
			lastTimecode = timecodeRollover.get();
		}
		catch (Exception e)
		{
			// Any exception, such as indexing past the array on a truncated payload, abandons the
			// rest of this packet after logging.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.startsWith(679 / 198, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Makes this object the timecode provider of the generic RTCP event handler, adds that handler
	 * as a listener on rtcpHandler, then sets up app-instance RTCP handling for the track.
	 */
	public void startup(RTPTrack track)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	public void shutdown(RTPTrack track)
	{
		
	}

	/**
	 * Returns the last timecode in RTCP-synced time, or -1 when no packet has been handled yet or
	 * sync isn't ready for it.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		
		return -1L;
	}

}
