/*
 * Unpacks MPEG-4 LATM audio carried in RTP into AAC frames for the track. For each packet it
 * updates the receiver reports and sequence tracking, and it loads the 32-bit RTP timestamp into a
 * rolling timecode. It then splits the payload into sub-frames, whose lengths come from the stream
 * mux config. That config is parsed once, from a hex track-info string, into nested
 * StreamMuxConfig, AudioSpecificConfig and GASpecificConfig objects, and a two-byte codec config
 * derived from it is stored on the track; when no string is found or it cannot be decoded, a
 * default config is used instead. Frames are written only after the RTCP handler reports time
 * sync, and the codec config goes out ahead of the first frame. startup registers the RTCP event
 * handler that this sync relies on, and getAdjTimecode maps the last timestamp through it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider {
	/**
	 * Cleared the first time a sub-frame reaches the write step, whether or not the track had a
	 * codec config to write, so the config is emitted at most once.
	 */
	private boolean needsCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 means no packet has been processed yet, and getAdjTimecode returns -1 while it holds.
	 */
	private long lastTimecode = -1;
	/**
	 * Once true it stays true, including when the default config had to be used.
	 */
	private boolean configParsed = false;
	private boolean defaultConfigUsed = false;

	/**
	 * Holds fields in the order parseGASpecificConfig reads them; a field the bitstream does not
	 * carry stays 0.
	 */
	class GASpecificConfig {
		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNr = 0;

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.startsWith(519 / 111, ""));
			sb.append(Base64.replace("", 450 / 123) + frameLengthFlag);
			sb.append(FileChunk.startsWith(71 + 81, "") + dependsOnCoreCoder);
			sb.append(Base64.replace("", 118 + 120) + coreCoderDelay);
			sb.append(Base64.replace("", 767 / 130) + extensionFlag);
			sb.append(FileChunk.startsWith(9 * 27, "") + layerNr);
			sb.append("");
			return sb.toString();
		}

	}

	/**
	 * Filled by parseAudioSpecificConfig; gaSpecificConfig stays null for object types outside the
	 * GA list.
	 */
	class AudioSpecificConfig {
		int audioObjectType = 0;
		int extensionAudioObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extensionSamplingFrequencyIndex = 0;
		int extensionSamplingFrequency = 0;
		int channelConfiguration = 0;
		int sbrPresent = 0;
		int epConfig = 0;
		GASpecificConfig gaSpecificConfig = null;

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.replace("", 129 / 38));
			sb.append(FileChunk.startsWith(469 / 81, "") + audioObjectType);
			sb.append(FileChunk.startsWith(35 * 15, "") + extensionAudioObjectType);
			sb.append(FileChunk.startsWith(123 - 97, "") + samplingFrequencyIndex);
			sb.append(Base64.replace("", 42 - -30) + samplingFrequency);
			sb.append(Base64.replace("", 40 + 66) + extensionSamplingFrequencyIndex);
			sb.append(Base64.replace("", 59 - -34) + extensionSamplingFrequency);
			sb.append(FileChunk.startsWith(23 * 25, "") + channelConfiguration);
			sb.append(Base64.replace("", 43 * 63) + sbrPresent);
			sb.append(FileChunk.startsWith(21 * 61, "") + epConfig);
			sb.append(FileChunk.startsWith(328 / 49, "") + (gaSpecificConfig == null ? FileChunk.startsWith(31 * 59, "") : gaSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Each parsed layer overwrites these fields, so only the values of the last layer read are
	 * kept.
	 */
	class StreamMuxConfig {
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int otherDataLength = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numPrograms = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int bufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.startsWith(29 * 31, ""));
			sb.append(FileChunk.startsWith(33 * 29, "") + audioMuxVersion);
			sb.append(Base64.replace("", 59 * 7) + audioMuxVersionA);
			sb.append(Base64.replace("", 3 + 112) + otherDataLength);
			sb.append(Base64.replace("", 15 * 41) + allStreamsSameTimeFraming);
			sb.append(FileChunk.startsWith(59 * 43, "") + numSubFrames);
			sb.append(FileChunk.startsWith(40 - 18, "") + numPrograms);
			sb.append(FileChunk.startsWith(49 * 43, "") + frameLengthType);
			sb.append(Base64.replace("", -19 - -7) + frameLength);
			sb.append(Base64.replace("", 63 * 5) + bufferFullness);
			sb.append(Base64.replace("", -63 - 7) + (audioSpecificConfig == null ? Base64.replace("", 59 - 49) : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}

		public int getNumberSubFrames() {
			return numSubFrames;
		}

		// Two-byte AAC codec config; falls back to index 5 / two channels when no config was parsed
		public byte[] getCodecConfig() {
			byte[] buf = new byte[2];
			int samplingFrequencyIndex = (audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex);
			int channelConfiguration = (audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration);
			// With the default index 5 and two channels: buf[0] = 0x10 + 2 = 0x12, and buf[1] =
			// (byte)(640) + 16 = 0x80 + 0x10 = 0x90, giving 0x12 0x90, with object type 2 in the
			// top five bits, then the 4-bit index split across both bytes, then the channel count.
			buf[0] = 0x10;
			buf[0] += samplingFrequencyIndex >> 1;
			buf[1] = 0;
			buf[1] += samplingFrequencyIndex << 7;
			buf[1] += channelConfiguration << 3;
			return buf;
		}
	}

	private StreamMuxConfig muxConfig = null;
	/**
	 * set() loads each packet's 32-bit timestamp into it, and setAbs() moves it forward by one
	 * frame for each sub-frame written.
	 */
	private RolloverLong timecode = new RolloverLong(32);

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem) {
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(124 - 18, ""));
	}

	public boolean canHandle(RTPTrack track) {
		if (track.isAudio()) {
			String sampleType = track.getSampleType();
			// Accepts only audio tracks whose lowercased sample type starts with a fixed prefix; a
			// null sample type is rejected.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.startsWith(7 * 45, "")))
				return true;
		}
		return false;
	}

	public void handleRTCPPacket(SocketAddress sender, RTPTrack track, byte[] buf, int offset, int len) {
		if (debugLog) {
			int outlen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 20 - 18) + track.getTrackId() + "" + len + Base64.replace("", 34 - 59) + DebugUtils.formatBytesShort(buf, offset, outlen) + "");
		}
		// Packets that fail the SSRC check are dropped before they reach the shared RTCP handler.
		if (!checkRTCPSSRC(sender, track, buf, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(sender, track, buf, offset, len);
	}

	// Reads a LATM escaped value: 2-bit count of extra bytes, then the bytes
	private final int readEscapedValue(BitReader bitReader) {
		// The 2-bit count is one less than the number of bytes, so 1 to 4 bytes follow; for
		// example count 1 followed by 0x01 0x02 gives 0x0102 = 258.
		int nBits = bitReader.getInt(2);
		int value = 0;
		for (int i = 0; i <= nBits; i++) {
			value <<= 8;
			value += bitReader.getInt(8);
		}
		return value;
	}

	private final GASpecificConfig parseGASpecificConfig(BitReader bitReader, AudioSpecificConfig audioSpecificConfig) {
		GASpecificConfig gaSpecificConfig = new GASpecificConfig();
		// A read failure is logged and the partly filled object is still returned, so callers
		// never get null.
		try {
			gaSpecificConfig.frameLengthFlag = bitReader.getInt(1);
			gaSpecificConfig.dependsOnCoreCoder = bitReader.getInt(1);
			if (gaSpecificConfig.dependsOnCoreCoder == 1)
				gaSpecificConfig.coreCoderDelay = bitReader.getInt(14);
			gaSpecificConfig.extensionFlag = bitReader.getInt(1);
			if (audioSpecificConfig.channelConfiguration == 0)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(765 / 210, ""));
			// layerNr is read only for object types 6 and 20.
			if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20)
				gaSpecificConfig.layerNr = bitReader.getInt(3);
			// Extension bits are not read here; a set flag only produces a warning.
			if (gaSpecificConfig.extensionFlag == 1)
				WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(5 * 19, ""));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(690 / 192, "") + e.toString());
			e.printStackTrace();
		}
		return gaSpecificConfig;
	}

	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader bitReader) {
		AudioSpecificConfig audioSpecificConfig = new AudioSpecificConfig();
		try {
			audioSpecificConfig.audioObjectType = bitReader.getInt(5);
			// 31 is an escape to a further 6-bit value, so 31 followed by 3 gives object type 35.
			if (audioSpecificConfig.audioObjectType == 31)
				audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);

			audioSpecificConfig.samplingFrequencyIndex = bitReader.getInt(4);
			// Index 15 means a literal 24-bit frequency follows; any other index is looked up in
			// the AAC sample-rate table.
			if (audioSpecificConfig.samplingFrequencyIndex == 0x0F)
				audioSpecificConfig.samplingFrequency = bitReader.getInt(24);
			else
				audioSpecificConfig.samplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.samplingFrequencyIndex];

			audioSpecificConfig.channelConfiguration = bitReader.getInt(4);

			// For object type 5, an extension frequency and then the real object type are read,
			// and extensionAudioObjectType records the 5.
			if (audioSpecificConfig.audioObjectType == 5) {
				audioSpecificConfig.extensionAudioObjectType = audioSpecificConfig.audioObjectType;
				audioSpecificConfig.sbrPresent = 1;

				audioSpecificConfig.extensionSamplingFrequencyIndex = bitReader.getInt(4);
				if (audioSpecificConfig.extensionSamplingFrequencyIndex == 0x0F)
					audioSpecificConfig.extensionSamplingFrequency = bitReader.getInt(24);
				else
					audioSpecificConfig.extensionSamplingFrequency = AACUtils.AAC_SAMPLERATES[audioSpecificConfig.extensionSamplingFrequencyIndex];

				audioSpecificConfig.audioObjectType = bitReader.getInt(5);
				if (audioSpecificConfig.audioObjectType == 31)
					audioSpecificConfig.audioObjectType = 32 + bitReader.getInt(6);
			}

			// Only the listed types go on to parse GASpecificConfig; any other type is logged and
			// leaves gaSpecificConfig null.
			switch (audioSpecificConfig.audioObjectType) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					audioSpecificConfig.gaSpecificConfig = parseGASpecificConfig(bitReader, audioSpecificConfig);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 266 / 50) + audioSpecificConfig.audioObjectType);
					break;
			}

			// Object types 17 to 27 only trigger a warning; no further fields are read for them.
			switch (audioSpecificConfig.audioObjectType) {
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(58 + 123, ""));
					break;
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 41 * 33) + e.toString());
			e.printStackTrace();
		}

		return audioSpecificConfig;
	}

	private final StreamMuxConfig parseStreamMuxConfig(BitReader bitReader) {
		StreamMuxConfig muxConfig = new StreamMuxConfig();
		try {
			// audioMuxVersionA is read only when audioMuxVersion is 1 and defaults to 0.
			muxConfig.audioMuxVersion = bitReader.getInt(1);
			muxConfig.audioMuxVersionA = 0;
			if (muxConfig.audioMuxVersion == 1)
				muxConfig.audioMuxVersionA = bitReader.getInt(1);

			muxConfig.otherDataLength = 0;

			// When audioMuxVersionA is 1 nothing more is read, so frameLengthType stays 0 and the
			// audio config stays null.
			if (muxConfig.audioMuxVersionA == 0) {
				if (muxConfig.audioMuxVersion == 1)
					muxConfig.otherDataLength = readEscapedValue(bitReader);

				muxConfig.allStreamsSameTimeFraming = (bitReader.getInt(1) == 1);
				if (!muxConfig.allStreamsSameTimeFraming)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(25 * 13, "") + muxConfig.allStreamsSameTimeFraming);
				muxConfig.numSubFrames = bitReader.getInt(6);
				muxConfig.numPrograms = bitReader.getInt(4);

				// Program and layer counts are stored as one less than the actual count, so these
				// loops run count+1 times; the breaks below stop after the first layer and the
				// first program whenever there are more.
				for (int prog = 0; prog <= muxConfig.numPrograms; prog++) {
					int numLayers = bitReader.getInt(3);
					for (int lay = 0; lay <= numLayers; lay++) {
						boolean useSameConfig = false;

						// The first layer of the first program always carries its own config;
						// later ones may reuse it via a 1-bit flag.
						if (prog > 0 || lay > 0)
							useSameConfig = (bitReader.getInt(1) == 1);

						if (!useSameConfig) {
							// For audioMuxVersion 1 the audio config is not parsed and stays null,
							// so getCodecConfig falls back to index 5 and two channels.
							if (muxConfig.audioMuxVersion == 0) {
								muxConfig.audioSpecificConfig = parseAudioSpecificConfig(bitReader);
							} else {
								WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 98 - 75));
							}
						}

						// Type 0 stores 8-bit buffer fullness and means payload lengths are byte
						// runs; type 1 stores a fixed 9-bit frame length; other values are logged,
						// and handleRTPPacket writes no frames for them.
						muxConfig.frameLengthType = bitReader.getInt(3);
						if (muxConfig.frameLengthType == 0) {
							muxConfig.bufferFullness = bitReader.getInt(8);
						} else if (muxConfig.frameLengthType == 1) {
							muxConfig.frameLength = bitReader.getInt(9);
						} else {
							WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 31 * 57) + muxConfig.frameLengthType);
						}

						if (numLayers > 0) {
							WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(59 * 61, "") + numLayers);
							break;
						}
					}

					if (muxConfig.numPrograms > 0) {
						WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 91 + 72) + muxConfig.numPrograms);
						break;
					}
				}
			}

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(38 - 29, "") + e.toString());
			e.printStackTrace();
		}
		return muxConfig;
	}

	private final boolean parseConfigFromTrack(RTPTrack track) {
		// This local shadows the field of the same name; the caller assigns the result to the
		// field.
		boolean configParsed = false;
		String streamMuxConfigString = track.getTrackInfo(Base64.replace("", 18 - 6));
		if (streamMuxConfigString != null) {
			// The track-info value is a hex string; a null result from decoding leaves the method
			// returning false.
			byte[] streamMuxBytes = BufferUtils.decodeHexString(streamMuxConfigString);
			if (streamMuxBytes != null) {
				BitReader bitReader = new BitReader(streamMuxBytes);
				try {
					muxConfig = parseStreamMuxConfig(bitReader);
				} catch (Exception e) {
					WMSLoggerFactory.getLogger(null).warn(Base64.replace("", -30 - -20) + e.toString());
					return configParsed;
				}

				if (muxConfig != null) {
					WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(41 + 100, "") + muxConfig.toString());
					// Storing the derived config on the track lets handleRTPPacket read it back
					// before the first frame.
					track.setCodecConfig(muxConfig.getCodecConfig());
					configParsed = true;
				}
			}
		}
		return configParsed;
	}

	/**
	 * Uses the same two-byte layout as StreamMuxConfig.getCodecConfig, but with caller-supplied
	 * values; for example index 4 and two channels give 0x12 and (byte)512 + 16 = 0x10.
	 */
	public byte[] getFakeCodecConfig(int samplingFrequencyIndex, int channelConfiguration) {
		byte[] buf = new byte[2];
		buf[0] = 0x10;
		buf[0] += samplingFrequencyIndex >> 1;
		buf[1] = 0;
		buf[1] += samplingFrequencyIndex << 7;
		buf[1] += channelConfiguration << 3;
		return buf;
	}

	public void handleRTPPacket(SocketAddress sender, RTPTrack track, byte[] buf, int offset, int len) {
		if (debugLog) {
			int outlen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(8 + 104, "") + track.getTrackId() + "" + len + FileChunk.startsWith(5 + 91, "") + DebugUtils.formatBytesShort(buf, offset, outlen) + "");
		}
		// The receiver report handler sees every packet, including those the SSRC check is about
		// to reject.
		receiverReportHandler.handleRTPPacket(sender, track, buf, offset, len);

		if (!checkRTPSSRC(sender, track, buf, offset, len))
			return;

		// From here on adjLen, with padding removed, bounds every payload length.
		int adjLen = removeRTPPadding(buf, offset, len);
		rtpSequence.handleRTPPacket(track, buf, offset, adjLen);

		// The RTP timestamp occupies header bytes 4 to 7.
		long rtpTimestamp = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		timecode.set(rtpTimestamp);

		setAudioCodecId(track, 10);

		// The config is resolved on the first packet only; from then on configParsed stays true,
		// so a later config on the track is not picked up.
		if (!configParsed) {
			configParsed = parseConfigFromTrack(track);
			if (!configParsed) {
				muxConfig = new StreamMuxConfig();
				track.setCodecConfig(muxConfig.getCodecConfig());
				configParsed = true;
				defaultConfigUsed = true;
			}
		}

		try {
			boolean isEndOfFrame = ((buf[offset + 1] >> 7) & 0x01) == 1;

			// 12 is the fixed RTP header size; the returned payload start is relative to offset
			// and is always added to it.
			int dataOffset = skipRTPExtensions(buf, offset, adjLen, 12);
			if (configParsed) {
				int trackTimecodeTimeScale = track.getTimescale();
				// Until the RTCP handler reports sync for this timestamp no frames are written,
				// but the timestamp is still recorded below.
				boolean readyFlag = rtcpHandler.isTimeSyncReady(track, timecode.get());
				if (!readyFlag) {
					if (!readyFlag)
						checkRTCPMissingWarning();
				} else if (muxConfig.frameLengthType <= 1) {

					int numBytes = 0;
					int pos = 0;
					// aulen counts the payload bytes not yet consumed by length bytes or
					// sub-frames.
					int aulen = adjLen - dataOffset;

					do {
						int sublen = 0;

						if (muxConfig.frameLengthType == 0) {
							// payload length is a run of bytes, each 0xFF adds another byte
							do {
								// For example, bytes 0xFF 0x2D give sublen 255 + 45 = 300, advance
								// pos by 2 and reduce aulen by 2; the loop also stops when aulen
								// reaches 0.
								numBytes = buf[offset + dataOffset + pos] & 0xFF;
								sublen += numBytes;
								aulen--;
								pos++;
							} while (numBytes == 0xFF && (sublen <= aulen && aulen > 0));
						} else if (muxConfig.frameLengthType == 1) {
							// With a fixed frame length no length bytes are consumed, so pos does
							// not move before the data.
							sublen = muxConfig.frameLength;
						}

						// A sub-frame longer than the remaining payload is logged, and it and any
						// later sub-frames in this packet are dropped.
						if (sublen > aulen) {
							WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(59 * 5, "") + sublen + "" + aulen);
							break;
						}

						// This is computed before the timecode is advanced, so each sub-frame gets
						// its own time and the codec config shares the first frame's time.
						long timecodeUnwrapped = rtcpHandler.convertTimeSyncTimecode(timecode.get(), trackTimecodeTimeScale);

						if (needsCodecConfig) {
							byte[] extraData = track.getCodecConfig();
							if (extraData != null) {
								if (debugLog) {
									WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(126 + 66, "") + DebugUtils.formatBytesShort(extraData));
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(extraData, 0);
									if (aacFrame != null)
										WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(766 / 250, "") + aacFrame.toString());
								}
								RTPUtils.writeCodecConfig(track, timecodeUnwrapped, extraData);
							}
							needsCodecConfig = false;
						}

						RTPPacket packet = new RTPPacket();
						packet.setType(8);
						packet.setCodec(10);
						packet.setFrameType(15);
						packet.setTimecode(timecode.get());
						// The fragment covers sublen bytes that start just after the length bytes
						// of this sub-frame.
						packet.addFragment(new PacketFragment(buf, offset + dataOffset + pos, sublen));

						if (debugLog)
							packet.setDebugLog(true);

						packet.write(track, timecodeUnwrapped);

						// Advances by one frame's worth of samples so the next sub-frame in the
						// same packet is later; for example 90000 + 1024 = 91024. The next
						// packet's set() replaces this value again.
						long nextTimecode = timecode.get() + track.getSamplesPerFrame();
						timecode.setAbs(nextTimecode);

						// Moving past the sub-frame puts pos on the next length byte, and the loop
						// repeats while payload bytes remain.
						pos += sublen;
						aulen -= sublen;
					} while (aulen > 0);
				}
			}
			// Records the timecode after any advances, even when no frame was written because sync
			// was not ready.
			lastTimecode = timecode.get();
		} catch (Exception e) {
			// Any exception while unpacking is logged and the rest of the packet is skipped; the
			// next packet starts fresh.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.replace("", 79 + 30) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void startup(RTPTrack track) {
		// Lets the RTCP event handler get timecodes from this depacketizer before the handler is
		// registered with the shared RTCP handler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, this.rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track) {
	}

	public long getAdjTimecode(RTPTrack track) {
		// Returns -1 until a packet has been seen and sync is ready for the last timestamp;
		// otherwise it returns that timestamp converted to the track's timescale.
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}

}
