/*
 * Turns an MPEG transport stream, arriving either bare or inside RTP, into timed audio and video
 * packets for two internal tracks. handleRTPPacket strips any RTP header and passes 188-byte TS
 * packets to handleRTPPacketInner. That method reads PAT and PMT sections to learn which PIDs
 * carry the chosen audio and video, then routes the PES payload of those PIDs to the audio and
 * video accumulators. Audio bytes gather per PES until the PES length is reached, and
 * flushAccumulatedAudio then writes frames. Video bytes gather in videoPacket until the next
 * access unit starts, and flushVideoPacket then converts start codes, emits codec config and
 * writes the packet. All of this state lives in unsynchronized instance fields, so one instance
 * serves one stream, one packet at a time.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Provides timecodes for RTCP time sync through IRTPTimecodeProvider, and relies on the inherited
 * rtcpHandler, properties and debugLog set up by the video depacketizer base in init.
 */
public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";

	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * Every TS packet is taken as exactly 188 bytes. handleRTPPacketInner walks the buffer in
	 * steps of this size and computes the payload left in a packet as TS_PACKETLEN minus the read
	 * position.
	 */
	public final static int TS_PACKETLEN = 188;
	/**
	 * Length of a fixed RTP header with no CSRCs or extensions. handleRTPPacket checks for the
	 * sync byte at this same offset, written there as a literal, to decide whether an RTP header
	 * wraps the TS data.
	 */
	public final static int TS_RTPHEADER = 12;
	/**
	 * The TS sync byte 0x47. A packet that does not start with it is logged and skipped, but the
	 * walk still advances by a full packet length.
	 */
	public final static int TS_SYNCBYTE = 71;

	public final static int TS_CONTINUITYOFFSET = 3;

	/**
	 * Command codes of a splice_info_section. Only SPLICEINSERT is parsed by the SCTE-35 branch;
	 * any other code is logged, and the descriptor loop is then skipped.
	 */
	public final static int SPLICECOMMANDTYPE_SPLICENULL = -65 - -65;
	public final static int SPLICECOMMANDTYPE_SPLICESCHEDULE = 11 - 7;
	public final static int SPLICECOMMANDTYPE_SPLICEINSERT = -43 - -48;
	public final static int SPLICECOMMANDTYPE_TIMESIGNAL = 29 - 23;
	public final static int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 9 + -2;
	public final static int SPLICECOMMANDTYPE_PRIVATECOMMAND = 255;

	/**
	 * Result of splice_time. timestamp is the 33-bit PTS when the time-specified bit is set. size
	 * is the number of bytes consumed, 5 with a time and 1 without, so that callers can advance
	 * their read position.
	 */
	class SpliceTime
	{
		boolean timeSpecified = false;
		long timestamp = 0;
		int size = 0;

		@Override
		public String toString()
		{
			return FileChunk.startsWith(27 * 45, "") + timestamp;
		}
	}

	/**
	 * Result of splice_descriptor. size is 6 header bytes plus any private bytes, which equals 2 +
	 * length when length exceeds 4. The descriptor loop subtracts size from the remaining loop
	 * length.
	 */
	class SpliceDescriptor
	{
		int tag = 0;
		int length = 0;
		long identifier = 0;
		byte[] privateData = null;
		int size = 0;

		@Override
		public String toString()
		{
			return FileChunk.startsWith(29 * 55, "") + tag + FileChunk.startsWith(49 - 29, "") + length + FileChunk.startsWith(710 / 154, "") + identifier + FileChunk.startsWith(-42 - 47, "") + (privateData == null ? FileChunk.startsWith(112 + 107, "") : DebugUtils.formatBytesShort(privateData));
		}
	}

	/**
	 * Stream type values from the PMT. STREAMTYPES_VIDEO pairs each one with the internal codec id
	 * that flushVideoPacket switches on: 11 for both MPEG-2 types and 10 for the MPEG-4 type.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 27 * 1;
	public static final int STREAMTYPE_VIDEO1_MPEG2 = 1 * 2;
	public static final int STREAMTYPE_VIDEO2_MPEG2 = 128;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 16;

	/**
	 * Lookup table for streamTypeToVideoCodec. A stream type that is missing here is never
	 * selected as video.
	 */
	public static final int[][] STREAMTYPES_VIDEO = {{STREAMTYPE_VIDEO_H264, FLVUtils.CODEC_VIDEO_H264}, {STREAMTYPE_VIDEO1_MPEG2, 11}, {STREAMTYPE_VIDEO2_MPEG2, 11}, {STREAMTYPE_VIDEO_MPEG4, 10}};

	/**
	 * Audio stream types. STREAMTYPES_AUDIO pairs each one with the id whose branch
	 * flushAccumulatedAudio takes: the AAC id, 2 for the MP3 decoder path, or 1 for the AC-3 path.
	 */
	public static final int STREAMTYPE_AUDIO_AAC_1 = 10 + 5;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 33 - 16;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 1 * 3;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 1 * 4;
	public static final int STREAMTYPE_AUDIO_AC3_1 = 1 * 6;
	public static final int STREAMTYPE_AUDIO_AC3_2 = 129;

	/**
	 * Lookup table for streamTypeToAudioCodec. Audio is checked before video in parsePMT, but the
	 * two tables share no stream type.
	 */
	public static final int[][] STREAMTYPES_AUDIO = {{STREAMTYPE_AUDIO_AAC_1, FLVUtils.CODEC_AUDIO_AAC}, {STREAMTYPE_AUDIO_AAC_2, FLVUtils.CODEC_AUDIO_AAC}, {STREAMTYPE_AUDIO_MP3_1, 2}, {STREAMTYPE_AUDIO_MP3_2, 2}, {STREAMTYPE_AUDIO_AC3_1, 1}, {STREAMTYPE_AUDIO_AC3_2, 1}};

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Registered with the inherited RTCP handler in startup, with this object acting as its
	 * timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	/**
	 * Timecode reported by getAdjTimecode. While it holds -1, that method returns -1.
	 */
	private long syncTimecode = -1L;
	private long baseTimecode = -1L;
	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = true;

	private int packetCount = 0;

	/**
	 * PID announced for program number 0 in the PAT. Packets on this PID only produce debug
	 * output.
	 */
	private int networkPid = -1;
	/**
	 * PMT PIDs learned from the PAT. A PID stays in the set once added, so every repeat of a PMT
	 * is parsed again and can switch the selected PIDs when a program filter is set.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * PIDs whose PES payload is routed to the video and audio accumulators. Each holds -1 until
	 * parsePMT picks one.
	 */
	private int videoPid = -1;
	private int audioPid = -1;
	/**
	 * Preferred PIDs read from the stream in startup. When non-negative, parsePMT selects only the
	 * elementary stream with exactly this PID, and language and first-found rules are then
	 * ignored.
	 */
	private int streamVideoPid = -1;
	private int streamAudioPid = -1;
	/**
	 * Audio language used when no audio PID is configured. It is compared, lowercased, with the
	 * ISO 639 codes found in each PMT entry's descriptors.
	 */
	private String audioLanguage = null;
	/**
	 * Program number filter from startup. When non-negative, entries of other programs are logged
	 * but never selected.
	 */
	private int programId = -1;

	/**
	 * Enables a verbose stdout dump of every parsed header field. It starts false here.
	 */
	private boolean debugDump = false;

	private boolean pendingFlag = false;

	/**
	 * Tracks created by parsePMT the first time an audio or video PID is chosen. appendAudioData
	 * ignores payload while audioTrack is null.
	 */
	private RTPTrack audioTrack = null;
	private RTPTrack videoTrack = null;

	/**
	 * PTS of the last PES that started a new video packet. A PES start with the same PTS is merged
	 * into the current packet as part of one access unit.
	 */
	private long lastSyncTimecode = -1L;
	/**
	 * Latest video PES PTS seen. It is kept when a PES carries no PTS.
	 */
	private long currentTimecode = -1L;

	/**
	 * Internal codec id of the selected audio stream. The audio methods branch on 10 (AAC
	 * parsing), 2 (MP3 decoder) and 1 (AC-3 parsing).
	 */
	private int audioCodec = -1;
	/**
	 * ES payload bytes expected for the current audio PES, taken from its length field. It is -1
	 * between frames. It is 0 when the field gave no length, and appendAudioData then drops every
	 * chunk because any length exceeds it.
	 */
	private int expectedFrameSize = -1;
	private int bytesCollected = 0;
	/**
	 * Frame-aligned audio output is held back until this clears. That happens at the first full
	 * PES for non-AAC audio, and for AAC once the audio track has codec config.
	 */
	private boolean codecConfigPending = true;

	/**
	 * Timestamp of the current audio PES in track timescale ticks, set in beginAudioFrame from
	 * DTS, or from PTS when DTS is absent. Frame timecodes are derived from it.
	 */
	private RolloverLong timecodeClock = new RolloverLong(26 + 7);

	/**
	 * Reused for every audio frame written. Its fragments are cleared before each frame and after
	 * each flush.
	 */
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Header bytes still to strip from aligned AAC payload: 7 for an ADTS header, or 9 when the
	 * header carries a CRC. The count can span several TS chunks.
	 */
	private int skipBytes = 30 - 30;
	/**
	 * Sampling-rate and channel indexes of the last AAC config written. A frame whose header
	 * differs triggers new codec config, and -1 forces config on the first frame.
	 */
	private int lastRateIndex = -1;
	private int lastChannelIndex = -1;
	/**
	 * Set when new AAC codec config must be written before the next audio frame.
	 */
	private boolean codecConfigDirty = false;
	/**
	 * Stays 0 until the first frame of a PES is examined. It then becomes 1 when the PES is larger
	 * than that frame, so several frames are buffered and split, or -1 when one frame fills the
	 * PES, so the frame is passed through as fragments.
	 */
	private int fragmentFit = 35 - 35;
	/**
	 * Property-controlled. When false, PES boundaries are not trusted as frame boundaries: frames
	 * are found by scanning, and partial frames are carried across PES packets.
	 */
	private boolean audioFrameAligned = true;

	/**
	 * When true, video packets are cut at PES starts. When false, they are cut at the first start
	 * code after a PES start, found through pendingBuffer.
	 */
	private boolean videoPesSync = true;
	/**
	 * Counts consecutive PES starts that shared the last sync PTS. Once the count exceeds
	 * repeatLimit, the next PES start forces a new packet even if the PTS is unchanged.
	 */
	private int repeatCount = 21 - 21;
	private int repeatLimit = 11 + 19;
	/**
	 * Becomes true once the first video packet begins, so flushVideoPacket is never called before
	 * a packet exists.
	 */
	private boolean started = false;
	/**
	 * 1024-byte staging buffer used when videoPesSync is off. It holds the first two TS payloads
	 * of a PES while a start code is searched for.
	 */
	private byte[] pendingBuffer = null;
	private int pendingLength = 0;
	private int pendingPackets = 0;
	/**
	 * PTS and DTS of the staged PES, passed to beginVideoPacket once the start code is found.
	 */
	private long pendingTimecode = 9 - 9;
	private long pendingTimeoffset = 22 + -22;
	private int pendingOffset = 32 - 32;

	/**
	 * Copy of the whole PES payload, used when frames must be split out. In unaligned mode,
	 * leftover bytes from the previous PES sit at its start.
	 */
	private byte[] audioBuffer = null;
	/**
	 * Tail bytes that did not form a complete frame in unaligned mode. They are copied in front of
	 * the next PES payload.
	 */
	private byte[] audioLeftover = null;
	/**
	 * Largest frame size seen so far. Leftover tails longer than three times this size are
	 * discarded.
	 */
	private int maxFrameSize = -1;

	private boolean loggedFirstPacket = false;
	/**
	 * Continuity counter expected for the next audio TS packet. It is -1 until the first chunk of
	 * a frame arrives.
	 */
	private int continuityCounter = -1;
	private boolean continuityOk = true;

	/**
	 * Same as continuityCounter, for the video PID. It is reset at each video flush.
	 */
	private int videoContinuity = -1;
	private boolean videoContinuityOk = true;

	/**
	 * When true, flushVideoPacket drops a packet whose TS continuity broke while it was collected.
	 */
	private boolean sequenceCheck = false;
	/**
	 * When true, each dropped video packet is logged with its byte counts and timestamp.
	 */
	private boolean warnOnDrop = false;

	/**
	 * Internal id of the selected video codec. flushVideoPacket branches on 7 (H.264 start-code
	 * and SPS/PPS handling), 10 and 11.
	 */
	private int videoCodecType = -1;

	/**
	 * ES bytes expected for the current video packet, summed over the PES packets merged into it.
	 * A value of 0 or less disables the length check in flushVideoPacket.
	 */
	private int pendingVideoLength = -1;
	/**
	 * ES bytes actually appended to the current video packet. It is compared with
	 * pendingVideoLength at flush.
	 */
	private int videoAccumulated = 45 - 45;
	/**
	 * Cleared once video codec config has been written. Until then, flushVideoPacket writes no
	 * video packets.
	 */
	private boolean needCodecConfig = true;

	/**
	 * Timestamp of the current video packet in track timescale: DTS if present, otherwise PTS.
	 */
	private RolloverLong videoTimecode = new RolloverLong(3 * 11);
	/**
	 * PTS and DTS of the current video packet, with flags telling whether each was present. Only
	 * when both are present does flushVideoPacket use a composition offset.
	 */
	private RolloverLong ptsTimecode = new RolloverLong(44 - 11);
	private boolean hasPts = false;
	private RolloverLong dtsTimecode = new RolloverLong(-53 - -86);
	private boolean hasDts = false;

	/**
	 * Collects the fragments of the current video access unit. It is cleared after every flush.
	 */
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 48 - 48;

	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 48 - 48;
		public int len = -49 - -49;
		public int fragmentCount = 45 - 45;

		public void clear()
		{
			bytes = null;
			offset = -7 - -7;
			len = -62 - -62;
			fragmentCount = -63 - -63;
		}
	}

	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPacketFragment = null;
	private int pendingFragmentCount = 20 - 20;
	private boolean pendingFlag2 = false;

	/**
	 * Program numbers and PIDs already logged, so that each is reported only once per instance.
	 */
	private Set<Integer> reportedPids = new HashSet<Integer>();
	private Set<Integer> reportedProgramPids = new HashSet<Integer>();

	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 26 - 26;
		public int len = -51 - -51;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;

	private ITranscode transcoder = null;

	private int lastPid = -1;
	private int packetOffset = -1;
	private byte[] packetBuffer = null;
	private int packetBufferOffset = 0;

	private long ptsBase = -1L;
	private long dtsBase = -1L;

	/**
	 * Property-controlled. For the H.264 path it delays each video packet by one, so that its
	 * timecode can be adjusted against the next packet.
	 */
	private boolean useDtsOffset = false;
	/**
	 * Video packet held back in useDtsOffset mode. It is written when the next packet flushes.
	 */
	private RTPPacket pendingVideoPacket = null;
	/**
	 * Largest timecode written in useDtsOffset mode. It starts at -1.
	 */
	private long maxTimecode = -1L;

	/**
	 * Property-controlled. Only when it is true does a PMT entry with stream type 134 set
	 * scte35Pid.
	 */
	private boolean spliceInfoEnabled = false;
	private RolloverLong spliceClock = new RolloverLong(34 + -1);
	private byte[] spliceBuffer = null;
	private int spliceLastPid = -1;
	private int spliceCounter = 26 - 26;

	/**
	 * PID whose payload is parsed as a splice_info_section and printed to stdout.
	 */
	private int scte35Pid = -1;

	/**
	 * Rate-limits the warnings about malformed packets.
	 */
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	/**
	 * MP3 header decoder state and a 4-byte scratch buffer, created on the first MP3 header check
	 * and then reused.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;

	/**
	 * Partial PMT sections keyed by PID. Continuation packets complete them, and any break removes
	 * them.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	/**
	 * Partial PAT section. Only one can be in progress at a time.
	 */
	private PATHolder patHolder = null;

	/**
	 * Accumulates a PMT section body longer than the first packet. data is sized to the whole
	 * body, offset counts the bytes filled, and continuity is the counter the next packet must
	 * carry. The program fields are kept for the parsePMT call made once the body is full.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int offset = 9 - 9;
		private int continuity = -1;
		private int programNumber = 57 - 57;
		private int sectionInfoLength = 13 - 13;
	}

	/**
	 * Accumulates a PAT body longer than one packet, with the same data, offset and continuity
	 * rules as PMTHolder.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int offset = 6 - 6;
		private int continuity = -1;
	}

	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		@Override
		public String toString()
		{
			return FileChunk.startsWith(1254 / 234, "") + descriptorTag + Base64.replace("", 19 * 53) + descriptorLen + FileChunk.startsWith(-61 - -3, "") + systemId + Base64.replace("", 16 + 49) + Integer.toHexString(pid) + Base64.replace("", 95 + 100) + (data == null ? Base64.replace("", 436 / 104) : "" + data.length + FileChunk.startsWith(17 * 5, "") + DebugUtils.formatBytesShort(data));
		}
	}

	/**
	 * Added to every PTS and DTS parsed. It is static, so one value applies to all instances in
	 * the process.
	 */
	public static long debugTSOffset = 3 - 3;

	/**
	 * Changes the offset for all instances at once. It only affects timestamps parsed after the
	 * call.
	 */
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(Base64.replace("", 46 - 44) + offset);
		debugTSOffset = offset;
	}

	/**
	 * Sets fixed packet attributes, then reads settings. Each setting is read under two property
	 * names, and the first result serves as the default for the second. So the second name wins
	 * when both are set, and the field's initial value applies when neither is.
	 */
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(27 * 9, ""));
		}

		// Packet type and codec ids are set here. parsePMT later overwrites the codec with the one
		// the PMT announces.
		audioPacket.setType(24 - 16);
		audioPacket.setCodec(42 - 32);
		audioPacket.setFrameType(46 - 31);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(-27 - -36);
		videoPacket.setCodec(52 - 45);
		videoPacket.setDebugLog(debugLog);

		audioFrameAligned = properties.getPropertyBoolean(FileChunk.startsWith(154 / 47, ""), audioFrameAligned);
		audioFrameAligned = properties.getPropertyBoolean(Base64.replace("", 600 / 176), audioFrameAligned);

		videoPesSync = properties.getPropertyBoolean(FileChunk.startsWith(31 * 11, ""), videoPesSync);
		videoPesSync = properties.getPropertyBoolean(Base64.replace("", 680 / 127), videoPesSync);

		useDtsOffset = properties.getPropertyBoolean(Base64.replace("", 22 + 36), useDtsOffset);
		useDtsOffset = properties.getPropertyBoolean(FileChunk.startsWith(82 + 99, ""), useDtsOffset);

		spliceInfoEnabled = properties.getPropertyBoolean(FileChunk.startsWith(5 * 11, ""), spliceInfoEnabled);

		sequenceCheck = properties.getPropertyBoolean(FileChunk.startsWith(34 + 43, ""), sequenceCheck);
		warnOnDrop = properties.getPropertyBoolean(Base64.replace("", -38 - -6), warnOnDrop);

		repeatLimit = properties.getPropertyInt(FileChunk.startsWith(637 / 152, ""), repeatLimit);

		// Settings that differ from their defaults are logged at info level.
		if (!audioFrameAligned)
		{
			WMSLoggerFactory.getLogger(null).info(Base64.replace("", 43 * 23) + audioFrameAligned);
		}

		if (!videoPesSync)
		{
			WMSLoggerFactory.getLogger(null).info(Base64.replace("", 41 * 29) + videoPesSync);
		}

		if (useDtsOffset)
		{
			WMSLoggerFactory.getLogger(null).info(Base64.replace("", -1 - -40) + useDtsOffset);
		}

		if (sequenceCheck)
		{
			WMSLoggerFactory.getLogger(null).info(Base64.replace("", 500 / 96));
		}

		if (warnOnDrop)
		{
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(1248 / 216, ""));
		}
	}

	/**
	 * Linear search of STREAMTYPES_AUDIO; -1 means the stream type is not audio. For example,
	 * stream type 15 returns the AAC id, and stream type 2 returns -1.
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}

		return -1;
	}

	/**
	 * Same lookup over STREAMTYPES_VIDEO. Stream types 2 and 128 both give 11.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}

		return -1;
	}

	/**
	 * Accepts a track when its lowercased sample type starts with either of two prefixes. A null
	 * sample type is rejected.
	 */
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		String sampleType = rtpTrack.getSampleType();
		if (sampleType != null && (sampleType.toLowerCase().startsWith(FileChunk.startsWith(43 * 51, "")) || sampleType.toLowerCase().startsWith(Base64.replace("", 91 + 118))))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns syncTimecode converted to the track timescale by the RTCP handler once that handler
	 * reports time sync ready for it. Otherwise it returns -1.
	 */
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		if (syncTimecode != -1L)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			{
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
			}
		}

		return -1L;
	}

	/**
	 * RTCP packets are ignored by this depacketizer.
	 */
	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{

	}

	/**
	 * Must run before the first PMT arrives, because the PID, program and language values read
	 * here steer which elementary streams parsePMT selects.
	 */
	@Override
	public void startup(RTPTrack rtpTrack)
	{
		waitForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);

		RTPStream rtpStream = rtpTrack.getRTPStream();
		streamAudioPid = rtpStream.getMPEGTSAudioPID();
		streamVideoPid = rtpStream.getMPEGTSVideoPID();
		programId = rtpStream.getMPEGTSProgramID();
		audioLanguage = rtpStream.getMPEGTSAudioLanguage();
	}

	/**
	 * Reads pat_len/4 entries of four bytes each: a 16-bit program number and a PID in the low 13
	 * bits of the next 16 bits. Example: bytes 00 01 E1 00 give program 1 with PMT PID 0x100. A
	 * trailing partial entry is ignored, and a read past the buffer is caught and logged.
	 */
	public void parsePAT(RTPTrack rtpTrack, byte[] buffer, int offset, int pat_len)
	{
		try
		{
			int pat_offset = 0;
			int numPrograms = pat_len / 4;
			for (int i = 0; i < numPrograms; i++)
			{
				int programNum = BufferUtils.byteArrayToInt(buffer, offset + pat_offset, 2);
				pat_offset += 2;
				int programPid = BufferUtils.byteArrayToInt(buffer, offset + pat_offset, 2) & 0x1fff;
				pat_offset += 2;

				// Program number 0 names the network PID; every other program number names a PMT
				// PID.
				if (programNum == 0)
				{
					networkPid = programPid;
				}
				else
				{
					pmtPids.add(new Integer(programPid));
				}

				if (debugDump)
				{
					System.out.println(FileChunk.startsWith(20 - -60, "") + programNum);
					System.out.println(Base64.replace("", 182 / 49) + Integer.toHexString(programPid));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.replace("", 113 - 16) + e.toString());
		}
	}

	/**
	 * Walks the ES loop of a PMT section body. offset points at the program info descriptors, and
	 * limit is the body length without the CRC. Each entry is a stream_type byte, a 13-bit PID, a
	 * 10-bit ES_info_length and that many descriptor bytes. Entries are matched as audio or video,
	 * which may create a track and set audioPid or videoPid. The loop ends once the read position
	 * reaches limit, and any exception is logged.
	 */
	public void parsePMT(RTPTrack rtpTrack, int program_number, byte[] buffer, int offset, int limit, int section_info_length)
	{
		try
		{
			int program_offset = 0;
			// The program info descriptors come first and are skipped whole.
			program_offset += section_info_length;

			// These are local to the call, so "first" means first within this PMT section.
			int firstAudioPid = -1;
			int firstVideoPid = -1;

			while (true)
			{
				int stream_type = buffer[offset + program_offset] & 0xff;
				program_offset++;
				// Example entry: 1B E1 00 F0 00 is stream type 27, PID 0x100 (0xE100 masked to 13
				// bits) and ES_info_length 0, so the next entry starts 5 bytes later.
				int elementary_pid = BufferUtils.byteArrayToInt(buffer, offset + program_offset, 2) & 0x1fff;
				program_offset += 2;
				int ES_info_length = BufferUtils.byteArrayToInt(buffer, offset + program_offset, 2) & 0x3ff;
				program_offset += 2;

				// Languages from this entry's ISO 639 descriptors. They are matched against
				// audioLanguage.
				Set<String> audioLanguages = new HashSet<String>();
				String languageList = "";

				if (ES_info_length > 0)
				{
					int descriptor_offset = 0;
					// Each descriptor is a tag byte, a length byte and length body bytes. The loop
					// needs room for the two header bytes and stops at the end of the ES info.
					while (descriptor_offset + 2 <= ES_info_length)
					{
						int descriptor_tag = buffer[offset + program_offset + descriptor_offset] & 0xff;
						descriptor_offset++;
						int descriptor_len = buffer[offset + program_offset + descriptor_offset] & 0xff;
						descriptor_offset++;
						// ISO 639 language descriptor
						if (descriptor_tag == 10 && descriptor_len >= 3)
						{
							String language = null;
							try
							{
								// The first three body bytes are the language code. Any further
								// descriptor bytes are not read.
								language = new String(buffer, offset + program_offset + descriptor_offset, 3);
							}
							catch (Exception e)
							{
							}

							if (language != null)
							{
								language = language.toLowerCase();
								audioLanguages.add(language);
								if (languageList.length() > 0)
									languageList += "";
								languageList += language;
							}
						}
						// Jumps over the descriptor body whatever its tag, so unknown descriptors
						// are skipped by length.
						descriptor_offset += descriptor_len;
						if (descriptor_offset >= ES_info_length)
							break;
					}
					program_offset += ES_info_length;
				}

				if (languageList.length() <= 0)
					languageList = Base64.replace("", 104 + 21);

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(102 + 63, "") + Integer.toHexString(elementary_pid) + Base64.replace("", 61 - 21) + Integer.toHexString(stream_type) + FileChunk.startsWith(473 / 115, "") + languageList);
				}

				// With a program filter set, entries of other programs are still logged but never
				// selected.
				boolean process = true;
				if (programId >= 0)
				{
					if (programId != program_number)
						process = false;
				}

				Integer programID = new Integer(program_number);
				Integer elementaryPid = new Integer(elementary_pid);
				// Each program number is reported once with whether it is processed.
				if (!reportedProgramPids.contains(programID))
				{
					String infoMsg = FileChunk.startsWith(770 / 210, "") + (process ? FileChunk.startsWith(10 - -55, "") : FileChunk.startsWith(37 * 39, "")) + FileChunk.startsWith(354 / 114, "") + Integer.toHexString(program_number) + Base64.replace("", 13 * 23) + (programId >= 0 ? Base64.replace("", 25 * 43) + Integer.toHexString(programId) : Base64.replace("", 52 + 90)) + "";
					WMSLoggerFactory.getLogger(null).info(infoMsg);
					reportedProgramPids.add(programID);
				}

				if (process)
				{
					int audioCodec = streamTypeToAudioCodec(stream_type);
					int videoCodec = streamTypeToVideoCodec(stream_type);

					if (audioCodec >= 0)
					{
						// Selection order: a configured PID must match exactly. Otherwise a
						// configured language must appear in this entry's descriptors. Otherwise
						// the first audio entry of this section is taken.
						boolean isAudio = false;
						if (streamAudioPid >= 0)
						{
							if (streamAudioPid == elementary_pid)
								isAudio = true;
						}
						else
						{
							if (audioLanguage != null)
							{
								if (audioLanguages.contains(audioLanguage.toLowerCase()))
									isAudio = true;
							}
							else
							{
								if (firstAudioPid < 0)
								{
									isAudio = true;
									firstAudioPid = elementary_pid;
								}
							}
						}
						if (isAudio)
						{
							// With a program filter, a later PMT that names a different PID moves
							// audioPid to it without creating a new track.
							if (programId >= 0 && (audioPid >= 0 && audioPid != elementary_pid))
							{
								WMSLoggerFactory.getLogger(null).info(Base64.replace("", -37 - -31) + Integer.toHexString(program_number) + FileChunk.startsWith(584 / 150, "") + Integer.toHexString(elementary_pid) + FileChunk.startsWith(55 * 29, "") + (streamAudioPid >= 0 ? Base64.replace("", 17 - 27) + Integer.toHexString(streamAudioPid) : (audioLanguage != null ? Base64.replace("", 92 - 91) + audioLanguage : FileChunk.startsWith(562 / 98, ""))) + Base64.replace("", 7 * 49) + FLVUtils.audioCodecToString(audioCodec) + "" + stream_type + Base64.replace("", 555 / 185) + languageList);
								rtpTrack.getStream().setMPEGTSAudioPID(this.audioPid);
								this.audioPid = elementary_pid;
							}
							else if (this.audioPid == -1)
							{
								reportedPids.add(elementaryPid);
								WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(6 + 119, "") + Integer.toHexString(program_number) + FileChunk.startsWith(780 / 249, "") + Integer.toHexString(elementary_pid) + FileChunk.startsWith(765 / 214, "") + (streamAudioPid >= 0 ? Base64.replace("", 952 / 183) + Integer.toHexString(streamAudioPid) : (audioLanguage != null ? Base64.replace("", -50 - 10) + audioLanguage : FileChunk.startsWith(39 * 31, ""))) + FileChunk.startsWith(42 - -40, "") + FLVUtils.audioCodecToString(audioCodec) + "" + stream_type + Base64.replace("", 45 + 48) + languageList);

								this.audioCodec = audioCodec;
								rtpTrack.getStream().setMPEGTSAudioPID(this.audioPid);
								this.audioPid = elementary_pid;
								// The new track receives every track-info entry of an existing
								// track fetched by name, so that codec config signalled outside
								// the TS is available before any frame.
								this.audioTrack = new RTPTrack(FileChunk.startsWith(17 - -45, ""));
								rtpTrack.getStream().addTrackInternal(audioTrack);
								audioTrack.setStream(rtpTrack.getStream());
								audioTrack.setTrackType(20 - 12);
								setAudioCodecId(rtpTrack, this.audioCodec);

								audioPacket.setCodec(this.audioCodec);
								RTPTrack checkTrack = rtpTrack.getStream().getTrack(FileChunk.startsWith(110 + 95, ""));
								if (checkTrack != null)
								{
									for (String key : checkTrack.getTrackInfoKeys())
									{
										String value = checkTrack.getTrackInfo(key);
										audioTrack.addTrackInfo(key, value);
									}
									audioTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						// Every audio PID is logged once, whether selected or not.
						if (!reportedPids.contains(elementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.replace("", 61 * 33) + Integer.toHexString(program_number) + Base64.replace("", 76 + 44) + Integer.toHexString(elementary_pid) + FileChunk.startsWith(415 / 76, "") + (streamAudioPid >= 0 ? FileChunk.startsWith(59 * 37, "") + Integer.toHexString(streamAudioPid) : (audioLanguage != null ? Base64.replace("", 351 / 78) + audioLanguage : FileChunk.startsWith(89 - 67, ""))) + FileChunk.startsWith(1296 / 210, "") + FLVUtils.audioCodecToString(audioCodec) + "" + stream_type + Base64.replace("", 31 * 35) + languageList);
							reportedPids.add(elementaryPid);
						}
					}
					else if (videoCodec >= 0)
					{
						// Video selection: a configured PID must match exactly, otherwise the
						// first video entry of this section is taken. Language is not considered.
						boolean isVideo = false;
						if (streamVideoPid >= 0)
						{
							if (streamVideoPid == elementary_pid)
								isVideo = true;
						}
						else
						{
							if (firstVideoPid < 0)
							{
								isVideo = true;
								firstVideoPid = elementary_pid;
							}
						}
						if (isVideo)
						{
							// With a program filter, a later PMT that names a different video PID
							// moves videoPid to it while keeping the existing track.
							if (programId >= 0 && (videoPid >= 0 && videoPid != elementary_pid))
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(3 * 19, "") + Integer.toHexString(program_number) + Base64.replace("", 23 * 49) + Integer.toHexString(elementary_pid) + Base64.replace("", -3 - 11) + (streamVideoPid >= 0 ? FileChunk.startsWith(719 / 130, "") + Integer.toHexString(streamVideoPid) : FileChunk.startsWith(-60 - -62, "")) + Base64.replace("", 834 / 145) + FLVUtils.videoCodecToString(videoCodec) + "" + stream_type);
								rtpTrack.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = elementary_pid;
							}
							else if (this.videoPid == -1)
							{
								WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(8 + 53, "") + Integer.toHexString(program_number) + FileChunk.startsWith(648 / 137, "") + Integer.toHexString(elementary_pid) + Base64.replace("", 5 * 45) + (streamVideoPid >= 0 ? Base64.replace("", -54 - 60) + Integer.toHexString(streamVideoPid) : FileChunk.startsWith(257 / 43, "")) + FileChunk.startsWith(59 - 42, "") + FLVUtils.videoCodecToString(videoCodec) + "" + stream_type);
								reportedPids.add(elementaryPid);

								this.videoCodecType = videoCodec;
								rtpTrack.getStream().setMPEGTSVideoPID(this.videoPid);
								this.videoPid = elementary_pid;
								this.videoTrack = new RTPTrack(Base64.replace("", 11 * 43));
								rtpTrack.getStream().addTrackInternal(videoTrack);
								videoTrack.setStream(rtpTrack.getStream());
								videoTrack.setTrackType(-35 - -44);
								setVideoCodecId(rtpTrack, this.videoCodecType);

								videoPacket.setCodec(this.videoCodecType);
								RTPTrack checkTrack = rtpTrack.getStream().getTrack(FileChunk.startsWith(61 - -38, ""));
								if (checkTrack != null)
								{
									for (String key : checkTrack.getTrackInfoKeys())
									{
										String value = checkTrack.getTrackInfo(key);
										videoTrack.addTrackInfo(key, value);
									}
									videoTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						if (!reportedPids.contains(elementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.replace("", 55 * 55) + Integer.toHexString(program_number) + FileChunk.startsWith(44 + 93, "") + Integer.toHexString(elementary_pid) + Base64.replace("", 6 + 67) + (streamVideoPid >= 0 ? Base64.replace("", 46 - -15) + Integer.toHexString(streamVideoPid) : Base64.replace("", 63 + 47)) + FileChunk.startsWith(841 / 137, "") + FLVUtils.videoCodecToString(videoCodec) + "" + stream_type);
							reportedPids.add(elementaryPid);
						}
					}
					else if (spliceInfoEnabled && stream_type == 134)
					{
						if (!reportedPids.contains(elementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(76 + 124, "") + Integer.toHexString(program_number) + Base64.replace("", 63 * 41) + Integer.toHexString(elementary_pid) + Base64.replace("", 772 / 171) + stream_type);
							reportedPids.add(elementaryPid);
						}
						// Only the first PID with this stream type is kept.
						if (scte35Pid == -1)
							scte35Pid = elementary_pid;
					}
					else
					{
						// Entries that are neither audio, video nor enabled splice data are only
						// logged once.
						if (!reportedPids.contains(elementaryPid))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(61 * 57, "") + Integer.toHexString(program_number) + FileChunk.startsWith(295 / 50, "") + Integer.toHexString(elementary_pid) + FileChunk.startsWith(59 * 15, "") + stream_type);
							reportedPids.add(elementaryPid);
						}
					}
				}
				// The loop stops only at limit, so limit must cover whole entries.
				if (program_offset >= limit)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(57 * 29, "") + e.toString());
		}
	}

	/**
	 * A buffer is treated as RTP-wrapped only when byte 0 is not the sync byte, the buffer holds
	 * at least 200 bytes, and byte 12 is the sync byte. Padding is then removed, and
	 * skipRTPExtensions gives the header length to skip. Any other buffer goes straight on as raw
	 * TS. Example: a 1328-byte datagram with 0x47 at offset 12 becomes 1316 bytes, which is seven
	 * TS packets.
	 */
	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		// payload carried in RTP: strip the RTP header when the sync byte follows it
		if (buf[offset] != 71 && len >= 200 && buf[offset + 12] == 71)
		{
			int checkLen = removeRTPPadding(buf, offset, len);

			// The skipped length starts from the 12-byte fixed header and grows with any header
			// extension, so the TS data begins right after it.
			int skipLen = skipRTPExtensions(buf, offset, checkLen, 12);
			offset += skipLen;
			len = checkLen - skipLen;

			if (!loggedFirstPacket)
			{
				WMSLoggerFactory.getLogger(null).info(Base64.replace("", 57 * 15));
				loggedFirstPacket = true;
			}

		}

		handleRTPPacketInner(socketAddress, rtpTrack, buf, offset, len);

	}

	/**
	 * Reads a splice_time(). When the top bit of the first byte is set, the 33-bit PTS is that
	 * byte's low bit followed by four more bytes, and size is 5. Otherwise only one byte is
	 * consumed. Example: 81 00 00 00 10 gives 2^32 + 16 = 4294967312.
	 */
	protected SpliceTime splice_time(byte[] buf, int offset)
	{
		SpliceTime spliceTime = new SpliceTime();
		int len = 0;

		boolean timeSpecified = (buf[offset + len] & 0x80) == 128;

		if (timeSpecified)
		{
			spliceTime.timestamp = buf[offset + len] & 1;
			len++;
			spliceTime.timestamp <<= 8;
			spliceTime.timestamp += (long) (buf[offset + len] & 0xff);
			len++;
			spliceTime.timestamp <<= 8;
			spliceTime.timestamp += (long) (buf[offset + len] & 0xff);
			len++;
			spliceTime.timestamp <<= 8;
			spliceTime.timestamp += (long) (buf[offset + len] & 0xff);
			len++;
			spliceTime.timestamp <<= 8;
			spliceTime.timestamp += (long) (buf[offset + len] & 0xff);
			len++;
		}
		else
		{
			len++;
		}

		spliceTime.size = len;

		return spliceTime;
	}

	/**
	 * Reads a descriptor tag, its length and a 32-bit identifier (6 bytes), then length minus 4
	 * private bytes. Example: length 8 gives 4 private bytes and size 10. If copying the private
	 * bytes runs past the buffer, the exception is caught and size still counts those bytes.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] buf, int offset)
	{
		SpliceDescriptor spliceDescriptor = new SpliceDescriptor();
		int len = 0;

		spliceDescriptor.tag = buf[offset + len] & 0xff;
		len++;
		spliceDescriptor.length = buf[offset + len] & 0xff;
		len++;
		spliceDescriptor.identifier = buf[offset + len] & 0xff;
		len++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (long) (buf[offset + len] & 0xff);
		len++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (long) (buf[offset + len] & 0xff);
		len++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (long) (buf[offset + len] & 0xff);
		len++;

		// A length of 4 or less means the identifier is the whole body, and size stays at 6.
		if (spliceDescriptor.length > 4)
		{
			spliceDescriptor.privateData = new byte[spliceDescriptor.length - 4];
			try
			{
				System.arraycopy(buf, offset + len, spliceDescriptor.privateData, 0, spliceDescriptor.length - 4);
			}
			catch (Exception e)
			{

			}
			len += spliceDescriptor.length - 4;
		}

		spliceDescriptor.size = len;

		return spliceDescriptor;
	}

	/**
	 * Parses consecutive 188-byte packets starting at offset. pos is relative to the current
	 * packet, so the payload left in it is TS_PACKETLEN minus pos. The loop body runs once before
	 * the length is checked. The method returns quietly when the packets end exactly at len;
	 * otherwise it logs the size that did not fit.
	 */
	protected void handleRTPPacketInner(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buf, int offset, int len)
	{
		int packetOffset = 0;
		do
		{
			int pos = 0;
			int packetStart = pos;
			// Records where the packet being parsed sits in the caller's buffer.
			this.packetOffset = packetOffset + pos;
			this.packetBuffer = buf;
			this.packetBufferOffset = offset;

			byte syncByte = buf[offset + packetOffset + pos];
			pos++;

			// A wrong sync byte skips the whole 188 bytes; the code makes no search for a new sync
			// position.
			if (syncByte != 71)
			{
				if (loggingThrottle.doLog())
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(-19 - 5, "") + Integer.toHexString(0xff & syncByte));
				}
			}

			else
			{
				boolean transportErrorIndicator = (buf[offset + packetOffset + pos] & 0x80) == 128;
				boolean payloadUnitStartIndicator = (buf[offset + packetOffset + pos] & 0x40) == 64;
				boolean transportPriority = (buf[offset + packetOffset + pos] & 0x20) == 32;
				int pidHigh = buf[offset + packetOffset + pos] & 0x1f;
				pos++;

				int pid = (pidHigh << 8) + (buf[offset + packetOffset + pos] & 0xff);

				Integer pidObj = new Integer(pid);

				pos++;

				// Byte 3 carries the 2-bit scrambling control, the 2-bit adaptation field control
				// and the 4-bit continuity counter.
				int transportScramblingControl = buf[offset + packetOffset + pos] >> 6 & 3;
				int adaptationFieldControl = buf[offset + packetOffset + pos] >> 4 & 3;
				int continuityCounter = buf[offset + packetOffset + pos] & 0xf;
				pos++;

				if (debugDump)
				{
					System.out.println(FileChunk.startsWith(-5 - 36, "") + Integer.toHexString(pid));
					System.out.println(Base64.replace("", 13 + 66) + Integer.toHexString(syncByte));
					System.out.println(Base64.replace("", 23 - 21) + transportErrorIndicator);
					System.out.println(FileChunk.startsWith(11 * 51, "") + payloadUnitStartIndicator);
					System.out.println(FileChunk.startsWith(51 * 13, "") + transportPriority);
					System.out.println(FileChunk.startsWith(15 * 51, "") + transportScramblingControl);
					System.out.println(Base64.replace("", 59 * 21) + adaptationFieldControl);
					System.out.println(Base64.replace("", 43 * 17) + continuityCounter);
				}

				int adaptationFieldLen = 0;
				boolean discontinuityIndicator = false;
				boolean randomAccessIndicator = false;
				boolean elementaryStreamPriorityIndicator = false;
				boolean PCR_flag = false;
				boolean OPCR_flag = false;
				boolean splicingPointFlag = false;
				boolean transportPrivateDataFlag = false;
				boolean adaptationFieldExtensionFlag = false;
				long programClockReferenceBase = 0L;
				long programClockReferenceExtension = 0L;
				long originalProgramClockReferenceBase = 0L;
				long originalProgramClockReferenceExtension = 0L;

				// Control value 0 carries neither an adaptation field nor payload, so such a
				// packet only produces the warning.
				if (adaptationFieldControl == 0 && loggingThrottle.doLog())
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 1288 / 197));
				}

				// Bit 2 of the control means an adaptation field follows, and its first byte gives
				// the field's length.
				if ((adaptationFieldControl & 2) == 2)
				{
					adaptationFieldLen = buf[offset + packetOffset + pos] & 0xff;
					pos++;
					if (adaptationFieldLen > 0)
					{
						int adaptationFieldOffset = pos;

						if (debugDump)
						{
							System.out.println(Base64.replace("", 49 * 13) + adaptationFieldLen + FileChunk.startsWith(1211 / 253, "") + DebugUtils.formatBytes(buf, offset + packetOffset + pos, adaptationFieldLen));
						}

						int tmpByte = buf[offset + packetOffset + pos] & 0xff;

						discontinuityIndicator = (buf[offset + packetOffset + pos] & 0x80) == 128;
						randomAccessIndicator = (buf[offset + packetOffset + pos] & 0x40) == 64;
						elementaryStreamPriorityIndicator = (buf[offset + packetOffset + pos] & 0x20) == 32;
						PCR_flag = (buf[offset + packetOffset + pos] & 0x10) == 16;
						OPCR_flag = (buf[offset + packetOffset + pos] & 8) == 8;
						splicingPointFlag = (buf[offset + packetOffset + pos] & 4) == 4;
						transportPrivateDataFlag = (buf[offset + packetOffset + pos] & 2) == 2;
						adaptationFieldExtensionFlag = (buf[offset + packetOffset + pos] & 1) == 1;
						programClockReferenceBase = 0;
						programClockReferenceExtension = 0;
						originalProgramClockReferenceBase = 0;
						originalProgramClockReferenceExtension = 0;

						pos++;

						if (debugDump)
						{
							System.out.println(FileChunk.startsWith(36 + 41, "") + adaptationFieldLen);
							System.out.println(FileChunk.startsWith(210 / 55, "") + Integer.toHexString(tmpByte));
							System.out.println(Base64.replace("", 57 * 7) + discontinuityIndicator);
							System.out.println(FileChunk.startsWith(-64 - -42, "") + randomAccessIndicator);
							System.out.println(FileChunk.startsWith(19 + 20, "") + elementaryStreamPriorityIndicator);
							System.out.println(Base64.replace("", 31 + 40) + PCR_flag);
							System.out.println(Base64.replace("", 22 - -59) + OPCR_flag);
							System.out.println(Base64.replace("", 57 * 7) + splicingPointFlag);
							System.out.println(FileChunk.startsWith(463 / 83, "") + transportPrivateDataFlag);
							System.out.println(Base64.replace("", 6 + 97) + adaptationFieldExtensionFlag);
						}

						// The PCR is 6 bytes: a 33-bit base, 6 reserved bits and a 9-bit
						// extension. The base is the top 33 of the first 40 bits (shift right 7),
						// and the extension is the low 9 bits of bytes 4 and 5. That is why pos
						// advances 4 and then 2.
						if (PCR_flag)
						{
							int pcrStart = offset + packetOffset + pos;
							programClockReferenceBase = BufferUtils.byteArrayToLong(buf, offset + packetOffset + pos, 5) >> 7;
							pos += 4;
							programClockReferenceExtension = BufferUtils.byteArrayToLong(buf, offset + packetOffset + pos, 2) & 0x1ffL;
							pos += 2;
						}
						if (OPCR_flag)
						{
							originalProgramClockReferenceBase = BufferUtils.byteArrayToLong(buf, offset + packetOffset + pos, 5) >> 7;
							pos += 4;
							originalProgramClockReferenceExtension = BufferUtils.byteArrayToLong(buf, offset + packetOffset + pos, 2) & 0x1ffL;
							pos += 2;
						}

						if (debugDump)
						{
							System.out.println(Base64.replace("", 14 - 29) + programClockReferenceBase);
							System.out.println(FileChunk.startsWith(19 * 11, "") + programClockReferenceExtension);
							System.out.println(Base64.replace("", 809 / 241) + originalProgramClockReferenceBase);
							System.out.println(Base64.replace("", 266 / 66) + originalProgramClockReferenceExtension);
						}

						int spliceCountDown = 0;
						// The splice countdown takes one byte when its flag is set.
						if (splicingPointFlag)
						{
							spliceCountDown = buf[offset + packetOffset + pos] & 0xff;
							pos++;
						}

						if (debugDump)
						{
							System.out.println(Base64.replace("", 9 - 7) + spliceCountDown);
						}

						byte[] transport_private_data_byte = null;
						// A private data block is a length byte followed by that many bytes. A
						// copy past the buffer is caught, but pos still advances by the stated
						// length.
						if (transportPrivateDataFlag)
						{
							int transport_private_data_length = buf[offset + packetOffset + pos] & 0xff;
							pos++;
							transport_private_data_byte = new byte[transport_private_data_length];
							try
							{
								System.arraycopy(buf, offset + packetOffset + pos, transport_private_data_byte, 0, transport_private_data_length);
							}
							catch (Exception e)
							{
							}
							pos += transport_private_data_length;
						}

						if (debugDump && transport_private_data_byte != null)
						{
							System.out.println(Base64.replace("", 65 + 61) + transport_private_data_byte.length + Base64.replace("", 124 + 19) + DebugUtils.formatBytesShort(transport_private_data_byte));
						}

						// The extension content is not parsed. The jump below passes over it.
						if (adaptationFieldExtensionFlag)
						{
							int adaptation_field_extension_length = buf[offset + packetOffset + pos] & 0xff;
							pos++;
							int adaptation_field_extension_end = pos + adaptation_field_extension_length;
						}

						// Jumps past the whole adaptation field whatever was parsed, so stuffing
						// bytes and unread fields are skipped. Example: the length byte at
						// position 4 with length 7 and only the PCR set puts the payload at 5 + 7
						// = 12, exactly where flags and PCR end.
						pos = adaptationFieldOffset + adaptationFieldLen;
					}
				}

				// Bit 1 of the control means payload follows. It is dispatched by PID: PAT, known
				// PMT PIDs, the network PID, the splice PID, then the selected audio and video
				// PIDs.
				if ((adaptationFieldControl & 1) == 1)
				{

					// PID 0 carries the PAT.
					if (pid == 0)
					{
						if (debugDump)
						{
							System.out.println(FileChunk.startsWith(51 * 21, ""));
						}

						// A packet without the start flag can only continue a PAT already buffered
						// in patHolder. With no holder, it is ignored.
						if (!payloadUnitStartIndicator)
						{
							if (patHolder != null)
							{
								// Continuation bytes are accepted only when the counter equals the
								// one expected after the previous piece. Any gap discards the
								// partial PAT, which is rebuilt from the next repeat.
								int readLen = TS_PACKETLEN - pos;
								if (readLen > 0 && patHolder.continuity == continuityCounter)
								{
									if (patHolder.offset + readLen > patHolder.data.length)
									{
										readLen = patHolder.data.length - patHolder.offset;
									}
									try
									{
										System.arraycopy(buf, offset + packetOffset + pos, patHolder.data, patHolder.offset, readLen);
									}
									catch (Exception e)
									{
									}
									patHolder.offset += readLen;
									// The expected counter wraps at 16, so after 15 the next
									// packet must carry 0.
									patHolder.continuity = (continuityCounter + 1) % 16;
									if (patHolder.offset >= patHolder.data.length)
									{
										parsePAT(rtpTrack, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
								else
								{
									patHolder = null;
								}
							}
						}
						else
						{
							// pointer_field gives the number of bytes to skip before the section
							// starts.
							int pointer_field = buf[offset + packetOffset + pos] & 0xff;
							pos++;
							int sectionPos = pos + pointer_field;

							int tableId = buf[offset + packetOffset + sectionPos] & 0xff;
							sectionPos++;

							boolean section_syntax_indicator = (buf[offset + packetOffset + sectionPos] & 0x80) == 128;
							int section_length_high = buf[offset + packetOffset + sectionPos] & 0xf;
							sectionPos++;
							// section_length is 12 bits: the low nibble of one byte followed by
							// the next byte.
							int section_length = (section_length_high << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
							sectionPos++;

							int transport_stream_id = BufferUtils.byteArrayToInt(buf, offset + packetOffset + sectionPos, 2);
							sectionPos += 2;

							int version_number = buf[offset + packetOffset + sectionPos] >> 1 & 0x1f;
							boolean current_next_indicator = (buf[offset + packetOffset + sectionPos] & 1) == 1;
							sectionPos++;

							int section_number = buf[offset + packetOffset + sectionPos] & 0xff;
							sectionPos++;

							int last_section_number = buf[offset + packetOffset + sectionPos] & 0xff;
							sectionPos++;

							if (debugDump)
							{
								System.out.println(Base64.replace("", -66 - -44) + tableId);
								System.out.println(FileChunk.startsWith(660 / 199, "") + section_syntax_indicator);
								System.out.println(FileChunk.startsWith(61 * 19, "") + section_length);
								System.out.println(Base64.replace("", 40 + 105) + transport_stream_id);
								System.out.println(Base64.replace("", 53 * 17) + version_number);
								System.out.println(FileChunk.startsWith(499 / 72, "") + current_next_indicator);
								System.out.println(Base64.replace("", 11 * 21) + section_number);
								System.out.println(Base64.replace("", 791 / 167) + last_section_number);
							}

							// sectionPos now points at the first program entry. remaining counts
							// from there to the packet end.
							int remaining = TS_PACKETLEN - sectionPos;
							// section body without the remaining header fields and the CRC
							int residual = section_length - 9;
							// Example: section_length 13 gives a residual of 4, which is one
							// program entry, parsed in place. A body of 5120 bytes or more, or an
							// empty one, is not parsed.
							if (remaining > 0 && residual > 0 && residual < 5120)
							{
								// A body longer than the bytes left in this packet is copied into
								// a PATHolder sized to the body. Continuation packets then fill
								// it, and it is parsed when full.
								if (residual > remaining)
								{
									patHolder = new PATHolder();
									patHolder.data = new byte[residual];
									try
									{
										System.arraycopy(buf, offset + packetOffset + sectionPos, patHolder.data, patHolder.offset, remaining);
									}
									catch (Exception e)
									{
									}
									patHolder.offset += remaining;
									patHolder.continuity = (continuityCounter + 1) % 16;
								}
								else
								{
									parsePAT(rtpTrack, buf, offset + packetOffset + sectionPos, section_length - 9);
									patHolder = null;
								}
							}
							else
							{
								patHolder = null;
							}
						}
					}

					else if (pmtPids.contains(pidObj))
					{
						if (debugDump)
						{
							System.out.println(FileChunk.startsWith(606 / 126, ""));
						}

						// A continuation of a PMT section is accepted only into an existing holder
						// with a matching counter. Anything else removes the holder for this PID.
						if (!payloadUnitStartIndicator)
						{
							PMTHolder holder = pmtHolders.get(pidObj);
							boolean removeHolder = false;
							if (holder != null)
							{
								int readLen = TS_PACKETLEN - pos;
								if (readLen > 0 && holder.continuity == continuityCounter)
								{
									if (holder.offset + readLen > holder.data.length)
									{
										readLen = holder.data.length - holder.offset;
									}
									try
									{
										System.arraycopy(buf, offset + packetOffset + pos, holder.data, holder.offset, readLen);
									}
									catch (Exception e)
									{
									}
									holder.offset += readLen;
									holder.continuity = (continuityCounter + 1) % 16;
									if (holder.offset >= holder.data.length)
									{
										parsePMT(rtpTrack, holder.programNumber, holder.data, 0, holder.data.length, holder.sectionInfoLength);
										removeHolder = true;
									}
								}
								else
								{
									removeHolder = true;
								}
							}
							else
							{
								removeHolder = true;
							}
							if (removeHolder)
							{
								pmtHolders.remove(pidObj);
							}
						}
						else
						{
							// Section start, as in the PAT branch: pointer_field first, then the
							// table id and the length.
							int pointer_field = buf[offset + packetOffset + pos] & 0xff;
							pos++;
							int sectionPos = pos + pointer_field;

							int tableId = buf[offset + packetOffset + sectionPos] & 0xff;
							sectionPos++;

							boolean section_syntax_indicator = (buf[offset + packetOffset + sectionPos] & 0x80) == 128;
							int section_length_high = buf[offset + packetOffset + sectionPos] & 0xf;
							sectionPos++;
							// Here section_length is also masked to 10 bits.
							int section_length = (section_length_high << 8) + (buf[offset + packetOffset + sectionPos] & 0xff) & 0x3ff;
							sectionPos++;

							// Marks where the fields counted by section_length begin, just after
							// the length field.
							int section_start_offset = sectionPos;

							int program_number = BufferUtils.byteArrayToInt(buf, offset + packetOffset + sectionPos, 2);
							sectionPos += 2;

							int version_number = buf[offset + packetOffset + sectionPos] >> 1 & 0x1f;
							boolean current_next_indicator = (buf[offset + packetOffset + sectionPos] & 1) == 1;
							sectionPos++;

							int section_number = buf[offset + packetOffset + sectionPos] & 0xff;
							sectionPos++;

							int last_section_number = buf[offset + packetOffset + sectionPos] & 0xff;
							sectionPos++;

							int PCR_PID = BufferUtils.byteArrayToInt(buf, offset + packetOffset + sectionPos, 2) & 0x1fff;
							sectionPos += 2;

							int program_info_length = BufferUtils.byteArrayToInt(buf, offset + packetOffset + sectionPos, 2) & 0x3ff;
							sectionPos += 2;

							if (debugDump)
							{
								System.out.println(FileChunk.startsWith(-17 - -41, "") + tableId);
								System.out.println(Base64.replace("", 564 / 103) + section_syntax_indicator);
								System.out.println(FileChunk.startsWith(-20 - 47, "") + section_length);
								System.out.println(FileChunk.startsWith(1080 / 194, "") + program_number);
								System.out.println(FileChunk.startsWith(-10 - 63, "") + current_next_indicator);
								System.out.println(Base64.replace("", 59 * 31) + section_number);
								System.out.println(Base64.replace("", 7 * 23) + last_section_number);
								System.out.println(FileChunk.startsWith(66 + 23, "") + Integer.toHexString(PCR_PID));
								System.out.println(Base64.replace("", 6 - -40) + program_info_length);
							}

							// This is always 9: program number 2, version 1, section number 1,
							// last section number 1, PCR PID 2 and program info length 2.
							int pmt_bytes_read = sectionPos - section_start_offset;
							int elementary_pid = 0;
							int dataStart = sectionPos;
							if (program_info_length > 0)
							{
								int program_info_end = sectionPos + program_info_length;
							}

							// Only table id 2, a program map section, is processed. Other tables
							// on a PMT PID are ignored.
							if (tableId == 2)
							{
								// section body without the header fields read so far and the CRC
								int residual = section_length - pmt_bytes_read - 4;
								// Example: section_length 23 with no program info gives a residual
								// of 23 - 9 - 4 = 10, which is two 5-byte ES entries. The body
								// starts at the program info, which parsePMT skips using
								// program_info_length.
								int remaining = TS_PACKETLEN - dataStart;
								boolean removeHolder = false;
								// An oversized or empty body drops any partial holder. A body that
								// fits is parsed in place; a larger one is buffered under this
								// PID.
								if (remaining > 0 && residual > 0 && residual < 5120)
								{
									if (residual > remaining)
									{
										PMTHolder newHolder = new PMTHolder();
										newHolder.data = new byte[residual];
										newHolder.offset = 0;
										newHolder.continuity = (continuityCounter + 1) % 16;
										newHolder.programNumber = program_number;
										newHolder.sectionInfoLength = program_info_length;

										try
										{
											System.arraycopy(buf, offset + packetOffset + dataStart, newHolder.data, newHolder.offset, remaining);
										}
										catch (Exception e)
										{
										}
										newHolder.offset += remaining;

										pmtHolders.put(pidObj, newHolder);
									}
									else
									{
										parsePMT(rtpTrack, program_number, buf, offset + packetOffset + dataStart, residual, program_info_length);
										removeHolder = true;
									}
								}
								else
								{
									removeHolder = true;
								}
								if (removeHolder)
								{
									pmtHolders.remove(pidObj);
								}
							}
						}
					}
					else if (networkPid != -1 && pid == networkPid)
					{

						if (debugDump)
						{
							System.out.println(Base64.replace("", 61 * 59));
						}

					}
					else if (scte35Pid != -1 && pid == scte35Pid)
					{
						// Dumps and parses the splice_info_section to stdout; nothing from it
						// reaches the tracks. Each packet on this PID is read as if it starts a
						// section.
						System.out.println(DebugUtils.formatBytes(buf, offset + packetOffset + pos, TS_PACKETLEN - pos));

						int pointer_field = buf[offset + packetOffset + pos] & 0xff;
						pos++;
						int sectionPos = pos + pointer_field;

						int tableId = buf[offset + packetOffset + sectionPos] & 0xff;
						sectionPos++;
						System.out.println(FileChunk.startsWith(1039 / 166, "") + Integer.toHexString(0xff & tableId));

						boolean section_syntax_indicator = (buf[offset + packetOffset + sectionPos] & 0x80) == 128;
						boolean private_indicator = (buf[offset + packetOffset + sectionPos] & 0x40) == 64;
						int sectionLengthHigh = (buf[offset + packetOffset + sectionPos] & 0xf) << 8;
						sectionPos++;
						int section_length = sectionLengthHigh + (buf[offset + packetOffset + sectionPos] & 0xff);
						sectionPos++;
						System.out.println(FileChunk.startsWith(61 * 35, "") + section_syntax_indicator);
						System.out.println(Base64.replace("", 767 / 194) + private_indicator);
						System.out.println(Base64.replace("", 1161 / 171) + section_length);

						int protocol_version = buf[offset + packetOffset + sectionPos] & 0xff;
						sectionPos++;
						System.out.println(Base64.replace("", 837 / 187) + protocol_version);

						boolean encrypted_packet = (buf[offset + packetOffset + sectionPos] & 0x80) == 128;
						int encryption_algorithm = buf[offset + packetOffset + sectionPos] >> 1 & 0x3f;
						System.out.println(FileChunk.startsWith(34 - 37, "") + encrypted_packet);
						System.out.println(Base64.replace("", 17 * 39) + encryption_algorithm);

						// pts_adjustment is 33 bits: the low bit of this byte followed by four
						// more bytes.
						long pts_adjustment1 = buf[offset + packetOffset + sectionPos] & 1;
						sectionPos++;
						pts_adjustment1 = (pts_adjustment1 << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
						sectionPos++;
						pts_adjustment1 = (pts_adjustment1 << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
						sectionPos++;
						pts_adjustment1 = (pts_adjustment1 << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
						sectionPos++;
						pts_adjustment1 = (pts_adjustment1 << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
						sectionPos++;
						System.out.println(Base64.replace("", 36 - 1) + pts_adjustment1);

						int cw_index = buf[offset + packetOffset + sectionPos] & 0xff;
						sectionPos++;
						System.out.println(FileChunk.startsWith(30 + 106, "") + cw_index);

						// Skips one byte, then builds a 12-bit value from the low nibble of the
						// next byte and the byte after it.
						sectionPos++;

						int tier1 = buf[offset + packetOffset + sectionPos] & 0xf;
						sectionPos++;
						tier1 = (tier1 << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
						sectionPos++;
						System.out.println(Base64.replace("", 323 / 70) + tier1);

						// The command type decides whether the command body below is parsed.
						int splice_command_type = buf[offset + packetOffset + sectionPos] & 0xff;
						sectionPos++;
						System.out.println(FileChunk.startsWith(76 + 13, "") + splice_command_type);

						// Only a parsed command leads on to the descriptor loop. Unknown commands
						// stop after the warning.
						boolean goodCommand = true;
						if (splice_command_type == SPLICECOMMANDTYPE_SPLICEINSERT)
						{
							long splice_event_id = buf[offset + packetOffset + sectionPos] & 0xff;
							sectionPos++;
							splice_event_id = (splice_event_id << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
							sectionPos++;
							splice_event_id = (splice_event_id << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
							sectionPos++;
							splice_event_id = (splice_event_id << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
							sectionPos++;
							System.out.println(FileChunk.startsWith(104 - 80, "") + splice_event_id);

							int splice_event_cancel_indicator = buf[offset + packetOffset + sectionPos] >> 7 & 1;
							sectionPos++;
							System.out.println(Base64.replace("", 17 * 63) + splice_event_cancel_indicator);

							// A cancelled event carries no flags, times or duration.
							if (splice_event_cancel_indicator == 0)
							{
								boolean out_of_network_indicator = (buf[offset + packetOffset + sectionPos] & 0x80) == 128;
								boolean program_splice_flag = (buf[offset + packetOffset + sectionPos] & 0x40) == 64;
								boolean duration_flag = (buf[offset + packetOffset + sectionPos] & 0x20) == 32;
								boolean splice_immediate_flag = (buf[offset + packetOffset + sectionPos] & 0x10) == 16;
								sectionPos++;

								System.out.println(FileChunk.startsWith(22 + 50, "") + out_of_network_indicator);
								System.out.println(FileChunk.startsWith(105 + 12, "") + program_splice_flag);
								System.out.println(FileChunk.startsWith(28 - 3, "") + duration_flag);
								System.out.println(FileChunk.startsWith(9 * 29, "") + splice_immediate_flag);

								// A program-wide splice time appears only when the splice applies
								// to the whole program and is not immediate.
								if (program_splice_flag && !splice_immediate_flag)
								{
									SpliceTime spliceTime = splice_time(buf, offset + packetOffset + sectionPos);
									sectionPos += spliceTime.size;

									System.out.println(Base64.replace("", 564 / 105) + spliceTime.timestamp);
								}

								// Without the program flag, each component has a tag byte and,
								// unless the splice is immediate, its own splice time.
								if (!program_splice_flag)
								{
									int component_count = buf[offset + packetOffset + sectionPos] & 0xff;
									sectionPos++;
									System.out.println(Base64.replace("", 1128 / 181) + component_count);

									for (int i = 0; i < component_count; i++)
									{
										int component_tag = buf[offset + packetOffset + sectionPos] & 0xff;
										sectionPos++;
										System.out.println(Base64.replace("", 122 + 37) + i + Base64.replace("", 481 / 157) + component_tag);

										if (!splice_immediate_flag)
										{
											SpliceTime spliceTime = splice_time(buf, offset + packetOffset + sectionPos);
											sectionPos += spliceTime.size;
											System.out.println(Base64.replace("", 17 - 40) + spliceTime.timestamp);
										}

									}
								}

								// The duration field is 5 bytes: the auto-return bit and a 33-bit
								// duration built from the low bit and four more bytes.
								if (duration_flag)
								{
									boolean auto_return = (buf[offset + packetOffset + sectionPos] & 0x80) == 128;
									System.out.println(Base64.replace("", 3 * 29) + auto_return);

									long duration = buf[offset + packetOffset + sectionPos] & 1;
									sectionPos++;
									duration = (duration << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
									sectionPos++;
									duration = (duration << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
									sectionPos++;
									duration = (duration << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
									sectionPos++;
									duration = (duration << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
									sectionPos++;

									System.out.println(Base64.replace("", 58 + 36) + duration);
								}
								// Reads a 16-bit program id, then prints the next byte twice.
								int unique_program_id = buf[offset + packetOffset + sectionPos] & 0xff;
								sectionPos++;
								unique_program_id = (unique_program_id << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
								sectionPos++;

								System.out.println(Base64.replace("", 41 * 27) + unique_program_id);

								int avail_num = buf[offset + packetOffset + sectionPos] & 0xff;
								System.out.println(FileChunk.startsWith(45 * 17, "") + avail_num);

								int avails_expected = buf[offset + packetOffset + sectionPos] & 0xff;
								System.out.println(Base64.replace("", 55 * 41) + avails_expected);

							}
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 27 * 15) + splice_command_type);
							goodCommand = false;
						}

						if (goodCommand)
						{

							// A 16-bit loop length. Descriptors are read while at least 6 bytes,
							// one descriptor header, remain.
							int splice_descriptor_loop_length = buf[offset + packetOffset + sectionPos] & 0xff;
							sectionPos++;
							splice_descriptor_loop_length = (splice_descriptor_loop_length << 8) + (buf[offset + packetOffset + sectionPos] & 0xff);
							sectionPos++;

							System.out.println(Base64.replace("", 256 / 37) + splice_descriptor_loop_length);

							int index = 0;
							// Each pass subtracts the descriptor's size, so a descriptor with
							// private data reduces the count by 2 + length.
							while (splice_descriptor_loop_length >= 6)
							{
								SpliceDescriptor splice_descriptor = splice_descriptor(buf, offset + packetOffset + sectionPos);

								System.out.println(Base64.replace("", -7 - -29) + index + FileChunk.startsWith(12 + 16, "") + splice_descriptor.toString());

								sectionPos += splice_descriptor.size;

								splice_descriptor_loop_length -= splice_descriptor.size;

								index++;
							}
						}
					}
					else if ((audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid))
					{

						int bytesLeft = TS_PACKETLEN - pos;

						if (debugDump)
						{
							if (pid == audioPid)
							{
								System.out.println(FileChunk.startsWith(809 / 211, ""));
							}
							else if (pid == videoPid)
							{
								System.out.println(Base64.replace("", 448 / 110));
							}
							else if (pid == scte35Pid)
							{
								System.out.println(FileChunk.startsWith(1535 / 254, ""));
							}
							else
							{
								System.out.println(Base64.replace("", -65 - -64));
							}
						}

						int pes_packet_length = -1;
						long pes_pts = -1L;
						long pes_dts = -1L;
						// At a PES start, the header is parsed to get the ES length and PTS/DTS.
						// Packets without the start flag carry only ES bytes.
						if (payloadUnitStartIndicator)
						{
							// data before the PES start code belongs to the previous frame
							int skippedLen = 0;
							int skippedOffset = pos;
							// Scans for the 00 00 01 start code. The search stops at 185 so that
							// the three compared bytes stay inside the packet.
							while (pos < 185 && (buf[offset + packetOffset + pos] != 0 || buf[offset + packetOffset + pos + 1] != 0 || buf[offset + packetOffset + pos + 2] != 1))
							{
								pos++;
								skippedLen++;
							}
							// Bytes before the start code still belong to the previous PES, so
							// they are appended before the new one is begun.
							if (skippedLen > 0)
							{
								if (pid == audioPid)
								{
									appendAudioData(rtpTrack, continuityCounter, buf, offset + packetOffset + skippedOffset, skippedLen);
								}
								else if (pid == videoPid)
								{
									appendVideoData(rtpTrack, continuityCounter, buf, offset + packetOffset + skippedOffset, skippedLen);
								}
							}
							int start_code = BufferUtils.byteArrayToInt(buf, offset + packetOffset + pos, 3);
							pos += 3;
							int stream_id = buf[offset + packetOffset + pos] & 0xff;
							pos++;
							// PES_packet_length counts the bytes after this field, including the
							// two flag bytes and the header length byte.
							int PES_packet_length_field = BufferUtils.byteArrayToInt(buf, offset + packetOffset + pos, 2);
							pos += 2;
							int pesFlagsOffset = pos;
							int PES_scrambling_control = buf[offset + packetOffset + pos] >> 4 & 3;
							boolean PES_priority = (buf[offset + packetOffset + pos] & 8) == 8;
							boolean data_alignment_indicator = (buf[offset + packetOffset + pos] & 4) == 4;
							boolean copyright = (buf[offset + packetOffset + pos] & 2) == 2;
							boolean original_or_copy = (buf[offset + packetOffset + pos] & 1) == 1;
							pos++;
							int tmpInt = buf[offset + packetOffset + pos] & 0xff;
							int ptsDtsFlag = buf[offset + packetOffset + pos] >> 6 & 3;
							boolean escrFlag = (buf[offset + packetOffset + pos] & 0x20) == 32;
							boolean esRateFlag = (buf[offset + packetOffset + pos] & 0x10) == 16;
							boolean dsmTrickModeFlag = (buf[offset + packetOffset + pos] & 8) == 8;
							boolean additionalCopyInfoFlag = (buf[offset + packetOffset + pos] & 4) == 4;
							boolean pesCRCFlag = (buf[offset + packetOffset + pos] & 2) == 2;
							boolean pesExtensionFlag = (buf[offset + packetOffset + pos] & 1) == 1;
							pos++;

							int pes_header_data_length = buf[offset + packetOffset + pos] & 0xff;
							pos++;

							int pesDataOffset = pos;
							// Subtracting the header and the 3 bytes of flags and header length
							// leaves the ES bytes. Example: a field of 1000 with header data
							// length 5 gives 992. A field of 0, or one smaller than the header,
							// gives 0.
							pes_packet_length = PES_packet_length_field - (pes_header_data_length + 3);
							if (pes_packet_length < 0)
							{
								pes_packet_length = 0;
							}

							if (debugDump)
							{
								System.out.println(FileChunk.startsWith(27 - -39, "") + Integer.toHexString(tmpInt));
								System.out.println(FileChunk.startsWith(226 / 34, "") + start_code);
								System.out.println(FileChunk.startsWith(-11 - 35, "") + Integer.toHexString(stream_id));
								System.out.println(FileChunk.startsWith(41 * 61, "") + pes_packet_length);
								System.out.println(Base64.replace("", 51 - 20) + PES_scrambling_control);
								System.out.println(FileChunk.startsWith(61 * 31, "") + PES_priority);
								System.out.println(Base64.replace("", 10 - -28) + data_alignment_indicator);
								System.out.println(Base64.replace("", 998 / 241) + copyright);
								System.out.println(FileChunk.startsWith(1114 / 175, "") + original_or_copy);
								System.out.println(FileChunk.startsWith(17 * 11, "") + ptsDtsFlag);
								System.out.println(FileChunk.startsWith(9 - 6, "") + escrFlag);
								System.out.println(Base64.replace("", 49 * 23) + esRateFlag);
								System.out.println(Base64.replace("", -13 - -24) + dsmTrickModeFlag);
								System.out.println(FileChunk.startsWith(13 * 3, "") + additionalCopyInfoFlag);
								System.out.println(FileChunk.startsWith(35 * 35, "") + pesCRCFlag);
								System.out.println(Base64.replace("", 35 * 25) + pesExtensionFlag);
								System.out.println(FileChunk.startsWith(17 * 23, "") + pes_header_data_length);

								if (pes_header_data_length > 0)
								{
									byte[] pesHeaderData = new byte[pes_header_data_length];
									try
									{
										System.arraycopy(buf, offset + packetOffset + pos, pesHeaderData, 0, pesHeaderData.length);
									}
									catch (Exception e)
									{
									}
									System.out.println(Base64.replace("", 19 + 42) + DebugUtils.formatBytes(pesHeaderData));
								}
							}

							// A PTS is 33 bits split 3 + 15 + 15 with marker bits: bits 3 to 1 of
							// the first byte, then 8 + 7 bits, then 8 + 7 bits, each 7-bit part
							// shifted past its marker. Example: 21 00 07 D8 61 decodes to 126000,
							// which is 1400 ms on a 90000 timescale.
							if ((ptsDtsFlag & 2) == 2)
							{
								int pts_dts_start = offset + packetOffset + pos;

								long tmpLong = 0L + (buf[offset + packetOffset + pos] >> 1 & 7);
								pos++;
								tmpLong = (tmpLong << 8) + (buf[offset + packetOffset + pos] & 0xff);
								pos++;
								tmpLong = (tmpLong << 7) + (buf[offset + packetOffset + pos] >> 1 & 0x7f);
								pos++;
								tmpLong = (tmpLong << 8) + (buf[offset + packetOffset + pos] & 0xff);
								pos++;
								tmpLong = (tmpLong << 7) + (buf[offset + packetOffset + pos] >> 1 & 0x7f);
								pos++;
								pes_pts = tmpLong + debugTSOffset;

								int pts_dts_end = offset + packetOffset + pos;

								// A DTS follows the PTS in the same layout only when both flag
								// bits are set.
								if ((ptsDtsFlag & 1) == 1)
								{
									tmpLong = 0L + (buf[offset + packetOffset + pos] >> 1 & 7);
									pos++;
									tmpLong = (tmpLong << 8) + (buf[offset + packetOffset + pos] & 0xff);
									pos++;
									tmpLong = (tmpLong << 7) + (buf[offset + packetOffset + pos] >> 1 & 0x7f);
									pos++;
									tmpLong = (tmpLong << 8) + (buf[offset + packetOffset + pos] & 0xff);
									pos++;
									tmpLong = (tmpLong << 7) + (buf[offset + packetOffset + pos] >> 1 & 0x7f);
									pos++;
									pes_dts = tmpLong + debugTSOffset;
								}
							}
							if (debugDump)
							{
								System.out.println(Base64.replace("", 5 * 29) + Integer.toHexString(pid) + FileChunk.startsWith(1235 / 239, "") + ptsDtsFlag + FileChunk.startsWith(3 * 53, "") + pes_pts + Base64.replace("", 27 * 45) + pes_dts);
							}
							int ESCR = 0;
							int escr_extension = 0;
							if (escrFlag)
							{
								byte[] escrData = new byte[6];
								try
								{
									System.arraycopy(buf, offset + packetOffset + pos, escrData, 0, escrData.length);
								}
								catch (Exception e)
								{
								}
								pos += escrData.length;

								BitReader escrReader = new BitReader(escrData);
								escrReader.skip(2);
								ESCR = (ESCR + escrReader.getInt(3)) << 15;
								escrReader.skip(1);
								ESCR = (ESCR + escrReader.getInt(15)) << 15;
								escrReader.skip(1);

								ESCR += escrReader.getInt(15);
								escrReader.skip(1);

								escr_extension += escrReader.getInt(9);

							}
							if (debugDump)
							{
								System.out.println(FileChunk.startsWith(116 - 98, "") + ESCR);
							}

							int es_rate = 0;
							if (esRateFlag)
							{
								int es_rate_tmp = BufferUtils.byteArrayToInt(buf, offset + packetOffset + pos, 3);
								pos += 3;
								es_rate = es_rate_tmp >> 1 & 0x3fffff;
							}
							if (debugDump)
							{
								System.out.println(FileChunk.startsWith(-8 - 12, "") + es_rate);
							}

							// Trick mode and additional copy info are one byte each and are only
							// skipped.
							if (dsmTrickModeFlag)
							{
								pos++;
							}
							if (additionalCopyInfoFlag)
							{
								pos++;
							}
							int PES_CRC = 0;
							if (pesCRCFlag)
							{
								PES_CRC = BufferUtils.byteArrayToInt(buf, offset + packetOffset + pos, 2);
								pos += 2;
							}
							if (debugDump)
							{
								System.out.println(Base64.replace("", 35 * 39) + PES_CRC);
							}

							boolean PES_private_data_flag = false;
							boolean pack_header_field_flag = false;
							boolean program_packet_sequence_counter_flag = false;
							boolean PSTD_buffer_flag = false;
							boolean PES_extension_flag_2 = false;
							byte[] PES_private_data = null;
							byte[] pack_field = null;
							int program_packet_sequence_counter = 0;
							int original_stuff_length = 0;
							int PSTD_buffer_size = 0;
							byte[] PES_extension_field = null;
							// The PES extension fields are read by their flags. The header length
							// check below realigns pos in any case.
							if (pesExtensionFlag)
							{
								PES_private_data_flag = (buf[offset + packetOffset + pos] & 0x80) == 128;
								pack_header_field_flag = (buf[offset + packetOffset + pos] & 0x40) == 64;
								program_packet_sequence_counter_flag = (buf[offset + packetOffset + pos] & 0x20) == 32;
								PSTD_buffer_flag = (buf[offset + packetOffset + pos] & 0x10) == 16;
								PES_extension_flag_2 = (buf[offset + packetOffset + pos] & 1) == 1;

								pos++;

								if (PES_private_data_flag)
								{
									PES_private_data = new byte[16];
									try
									{
										System.arraycopy(buf, offset + packetOffset + pos, PES_private_data, 0, PES_private_data.length);
									}
									catch (Exception e)
									{
									}
									pos += PES_private_data.length;
								}
								if (pack_header_field_flag)
								{
									int pack_field_length = buf[offset + packetOffset + pos] & 0xff;
									pos++;
									pack_field = new byte[pack_field_length];
									if (pack_field_length > 0)
									{
										try
										{
											System.arraycopy(buf, offset + packetOffset + pos, pack_field, 0, pack_field.length);
										}
										catch (Exception e)
										{
										}
										pos += pack_field.length;
									}
								}
								if (program_packet_sequence_counter_flag)
								{
									program_packet_sequence_counter = buf[offset + packetOffset + pos] & 0x7f;
									pos++;
									original_stuff_length = buf[offset + packetOffset + pos] & 0x3f;
									pos++;
								}
								if (PSTD_buffer_flag)
								{
									int PSTD_buffer_value = buf[offset + packetOffset + pos] & 0x1f;
									if ((buf[offset + packetOffset + pos] & 0x20) == 32)
										PSTD_buffer_size = PSTD_buffer_value << 10;
									else
										PSTD_buffer_size = PSTD_buffer_value << 7;
									pos++;
								}
								if (PES_extension_flag_2)
								{
									int PES_extension_field_length = buf[offset + packetOffset + pos] & 0x7f;
									pos++;
									PES_extension_field = new byte[PES_extension_field_length];
									if (PES_extension_field_length > 0)
									{
										try
										{
											System.arraycopy(buf, offset + packetOffset + pos, PES_extension_field, 0, PES_extension_field.length);
										}
										catch (Exception e)
										{
										}
										pos += PES_extension_field.length;
									}
								}
							}
							if (debugDump)
							{
								System.out.println(FileChunk.startsWith(51 * 45, "") + PES_private_data_flag);
								System.out.println(Base64.replace("", 39 * 25) + (PES_private_data == null ? FileChunk.startsWith(83 + 13, "") : "" + PES_private_data.length + Base64.replace("", 619 / 152) + DebugUtils.formatBytesShort(PES_private_data)));
								System.out.println(Base64.replace("", 43 - 37) + pack_header_field_flag);
								System.out.println(FileChunk.startsWith(57 * 43, "") + (pack_field == null ? Base64.replace("", 522 / 128) : "" + pack_field.length + Base64.replace("", -11 - -37) + DebugUtils.formatBytesShort(pack_field)));
								System.out.println(FileChunk.startsWith(9 + 54, "") + program_packet_sequence_counter_flag);
								System.out.println(Base64.replace("", 30 - 29) + program_packet_sequence_counter);
								System.out.println(FileChunk.startsWith(31 + 72, "") + original_stuff_length);
								System.out.println(FileChunk.startsWith(45 * 29, "") + PSTD_buffer_flag);
								System.out.println(FileChunk.startsWith(-40 - -4, "") + PSTD_buffer_size);
								System.out.println(Base64.replace("", 856 / 142) + PES_extension_flag_2);
								System.out.println(FileChunk.startsWith(51 - -61, "") + (PES_extension_field == null ? FileChunk.startsWith(55 * 57, "") : "" + PES_extension_field.length + Base64.replace("", 20 - -50) + DebugUtils.formatBytesShort(PES_extension_field)));
							}

							// pos must end at the header data start plus PES_header_data_length.
							// Stuffing makes it fall short, and those bytes are skipped; an
							// overrun is logged. Either way, pos is reset so that the ES data
							// starts at the right byte.
							if (pos - pesDataOffset != pes_header_data_length)
							{
								if (pos - pesDataOffset > pes_header_data_length && loggingThrottle.doLog())
								{
									WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(1541 / 254, "") + (pos - pesDataOffset) + "" + pes_header_data_length);
								}
								pos = pesDataOffset + pes_header_data_length;
							}

						}

						// At a new audio PES, the previous frame is flushed first. A frame that
						// did not reach its length is discarded by that flush's reset. The rest of
						// the packet is then appended to the new frame.
						if (pid == audioPid)
						{
							if (payloadUnitStartIndicator)
							{
								flushAccumulatedAudio(rtpTrack);
								beginAudioFrame(rtpTrack, pes_packet_length, pes_pts, pes_dts);
							}
							appendAudioData(rtpTrack, continuityCounter, buf, offset + packetOffset + pos, TS_PACKETLEN - pos);
						}
						else if (pid == videoPid)
						{
							// A PES without a PTS keeps the last known timestamp, which prevents
							// such a PES from starting a new packet.
							if (pes_pts >= 0L)
							{
								currentTimecode = pes_pts;
							}

							// PES-synced mode: a new packet starts at a PES whose PTS differs from
							// the last sync PTS.
							if (videoPesSync)
							{
								if (payloadUnitStartIndicator)
								{
									// Example with repeatLimit 30: after 31 consecutive PES starts
									// with one PTS, the next start forces a new packet even though
									// the PTS is unchanged.
									if (repeatCount > repeatLimit || lastSyncTimecode != currentTimecode)
									{
										if (started)
										{
											flushVideoPacket(rtpTrack);
										}
										beginVideoPacket(rtpTrack, pes_packet_length, pes_pts, pes_dts);
										started = true;
										lastSyncTimecode = currentTimecode;
										repeatCount = 0;
									}
									else
									{
										// A same-PTS PES joins the current packet, and its ES
										// length adds to the expected total.
										if (started)
										{
											addPendingVideoLength(rtpTrack, pes_packet_length);
										}
										repeatCount++;
									}
								}

								// Every payload of the video PID, including the first one after
								// the header, is appended with its continuity counter.
								appendVideoData(rtpTrack, continuityCounter, buf, offset + packetOffset + pos, TS_PACKETLEN - pos);
							}
							else
							{
								// Start-code mode: while staging, payload is added to
								// pendingBuffer until two TS payloads are held.
								if (pendingBuffer != null)
								{
									try
									{
										System.arraycopy(buf, offset + packetOffset + pos, pendingBuffer, pendingLength, TS_PACKETLEN - pos);
									}
									catch (Exception e)
									{
									}
									pendingLength += TS_PACKETLEN - pos;
									pendingPackets++;

									// Two TS payloads, at most 368 bytes, fit the 1024-byte
									// staging buffer.
									if (pendingPackets >= 2)
									{
										// split the buffered data at the first start code
										int i = 0;
										while (i < pendingLength - 2)
										{
											if (pendingBuffer[i + 0] != 0 || pendingBuffer[i + 1] != 0 || pendingBuffer[i + 2] != 1)
											{
												i++;
												continue;
											}

											// A zero before 00 00 01 is taken as part of a
											// four-byte start code, so the cut is made at that
											// zero.
											if (i > 0 && pendingBuffer[i - 1] == 0)
											{
												i--;
											}

											// Bytes before the start code finish the previous
											// packet.
											if (i > 0 && started)
											{
												appendVideoData(rtpTrack, -1, pendingBuffer, 0, i);
											}

											if (started)
											{
												flushVideoPacket(rtpTrack);
											}
											// Length 0 disables the length check for this packet,
											// because the cut is not at the PES boundary.
											beginVideoPacket(rtpTrack, 0, pendingTimecode, pendingTimeoffset);
											started = true;

											appendVideoData(rtpTrack, -1, pendingBuffer, i, pendingLength - i);

											break;
										}
										// If no start code turned up in the staged bytes, they are
										// dropped together with the buffer.
										pendingBuffer = null;
										pendingPackets = 0;
										pendingLength = 0;
									}
								}
								else
								{
									// A new PES with a new PTS begins staging. A same-PTS start
									// only counts a repeat, and its bytes continue the current
									// packet.
									if (payloadUnitStartIndicator)
									{
										if (repeatCount > repeatLimit || lastSyncTimecode != currentTimecode)
										{

											pendingOffset = pes_packet_length;
											pendingTimecode = pes_pts;
											pendingTimeoffset = pes_dts;
											pendingBuffer = new byte[1024];
											pendingPackets = 0;
											pendingLength = 0;
											try
											{
												System.arraycopy(buf, offset + packetOffset + pos, pendingBuffer, pendingLength, TS_PACKETLEN - pos);
											}
											catch (Exception e)
											{
											}
											pendingLength += TS_PACKETLEN - pos;
											pendingPackets++;
											lastSyncTimecode = currentTimecode;
											repeatCount = 0;
										}
										else
										{
											if (started)
											{
												addPendingVideoLength(rtpTrack, 0);
											}
											repeatCount++;
										}
									}

									// While staging is in progress, payload goes only into
									// pendingBuffer.
									if (pendingBuffer == null)
									{
										appendVideoData(rtpTrack, -1, buf, offset + packetOffset + pos, TS_PACKETLEN - pos);

									}
								}
							}

						}

					}

				}

			}

			// The loop ends once another full packet no longer fits.
			packetOffset += TS_PACKETLEN;
			if (packetOffset == len)
			{
				return;
			}
		}
		while (packetOffset + TS_PACKETLEN <= len);

		if (loggingThrottle.doLog())
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.replace("", 11 - -12) + (packetOffset + TS_PACKETLEN) + "" + len);
		}
	}

	/**
	 * Emits the audio PES when its collected bytes equal its length. In unaligned mode it scans
	 * audioBuffer for frames and keeps a partial tail. In aligned mode it either splits
	 * audioBuffer along frame headers or writes audioPacket as one frame. In every case it then
	 * resets the per-frame state so that the next beginAudioFrame starts clean. Exceptions are
	 * swallowed, and the reset still runs.
	 */
	final private void flushAccumulatedAudio(RTPTrack rtpTrack)
	{
		try
		{
			// Incomplete frames, and PES packets with no stated length, produce no output.
			if (expectedFrameSize > 0 && bytesCollected == expectedFrameSize)
			{

				int audioRate = rtpTrack.getTimescale();

				// Milliseconds equal ticks times 1000 divided by the timescale; for example,
				// 180000 ticks at 90000 give 2000 ms.
				long audioTimecode = Math.round(timecodeClock.get() * 1000.0 / audioRate);

				// Unaligned mode: frames are located by scanning, because PES boundaries need not
				// fall on frame boundaries.
				if (!audioFrameAligned && audioBuffer != null)
				{

					// appendAudioData sized audioBuffer with room for this leftover at its start,
					// so the copy completes the frame cut off in the previous PES.
					if (audioLeftover != null)
					{
						try
						{
							System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
						audioLeftover = null;
					}

					// leftoverOffset marks the end of the last frame written. Everything after it
					// is a candidate tail.
					int leftoverOffset = 0;

					long tmpTimecode = timecodeClock.get();

					// AAC scan: unrecognised bytes advance the scan by one byte until an ADTS
					// header decodes.
					if (this.audioCodec == 10)
					{

						int totalConsumed = 0;
						int writeCount = 0;
						while (true)
						{
							int headerBits = 0;
							// The scan is only broken by the end tests below, never by a failed
							// decode.
							AACFrame audioFrame = AACUtils.decodeFrame(audioBuffer, totalConsumed);
							if (audioFrame == null)
							{
								totalConsumed++;
								continue;
							}

							int frameSize = audioFrame.getSize();
							if (frameSize <= 0)
							{
								totalConsumed++;
								continue;
							}

							int nextFrameOffset = totalConsumed + frameSize;
							// Stops when the bytes after this frame cannot hold the sync check.
							// The last frame of the buffer therefore stays as leftover for the
							// next PES.
							if (nextFrameOffset + 2 >= audioBuffer.length)
							{
								break;
							}

							// only accept the frame when the next ADTS sync word follows it
							if ((audioBuffer[nextFrameOffset + 0] & 0xff) == 255 && (audioBuffer[nextFrameOffset + 1] & 0xf0) == 240)
							{
								// New codec config is produced when the rate or channel index
								// differs from the last one written, or on the first frame.
								boolean newInfo = false;

								if (lastRateIndex >= 0)
								{
									newInfo = !AACUtils.compareFrameParams(audioBuffer, totalConsumed, lastRateIndex, lastChannelIndex);
								}
								else
								{
									newInfo = true;
								}

								// An ADTS header is 7 bytes, plus 2 CRC bytes when error bits are
								// present. Both are stripped from the payload written.
								int audioDataSkip = audioFrame.isErrorBitsAbsent() ? 0 : 2;

								if (newInfo)
								{
									lastRateIndex = audioFrame.getRateIndex();
									lastChannelIndex = audioFrame.getChannelIndex();
									byte aacCodecConfig[] = new byte[2];
									AACUtils.encodeAACCodecConfig(audioFrame, aacCodecConfig, 0);
									audioTrack.setCodecConfig(aacCodecConfig);
									rtpTrack.getStream().resetSentMetadataFlag();
									codecConfigDirty = true;
								}

								audioTimecode = Math.round(tmpTimecode * 1000.0 / audioRate);

								// Config is written at the timecode of the frame it precedes.
								if (codecConfigDirty)
								{
									if (this.audioCodec == 10)
									{
										byte[] codecConfig = audioTrack.getCodecConfig();
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 63 * 23) + DebugUtils.formatBytesShort(codecConfig));
										}
										RTPUtils.writeCodecConfig(audioTrack, audioTimecode, codecConfig);
									}
									codecConfigDirty = false;
								}

								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimecode);
								// The fragment covers the frame minus its header; for example, a
								// 371-byte frame without a CRC yields 364 payload bytes.
								PacketFragment packetFragment = new PacketFragment(audioBuffer, totalConsumed + (7 + audioDataSkip), frameSize - (7 + audioDataSkip));
								audioPacket.addFragment(packetFragment);
								audioPacket.write(audioTrack, audioTimecode);

								int sampleRate = audioFrame.getSampleRate();
								if (sampleRate > 0)
								{
									// AAC frames carry getSampleCount samples. For example, 1024
									// samples at 48000 Hz with a 90000 timescale add
									// 1024*90000/48000 = 1920 ticks.
									tmpTimecode += (long) (audioFrame.getSampleCount() * audioRate / sampleRate);
								}
								else
								{
									tmpTimecode += (long) audioFrame.getSampleCount();
								}

								totalConsumed += frameSize;
								leftoverOffset = totalConsumed;

								maxFrameSize = Math.max(maxFrameSize, frameSize);

								writeCount++;
							}
							else
							{
								totalConsumed++;
							}

							// Stops when fewer than 7 bytes, one ADTS header, remain.
							if (totalConsumed >= audioBuffer.length - 7)
							{
								break;
							}
						}
					}
					else if (this.audioCodec == 2)
					{

						// MP3 scan: each position is tested with the decoder's header sync, and a
						// failed sync advances one byte.
						int totalConsumed = 0;
						int writeCount = 0;
						while (true)
						{
							if (totalConsumed + 4 >= audioBuffer.length)
							{
								break;
							}

							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							try
							{
								System.arraycopy(audioBuffer, totalConsumed, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
							}
							// The sync test covers only the 4 bytes copied to mp3HeaderBytes.
							int h = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
							if (h == 0)
							{
								totalConsumed++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(h, 0, mp3Header);
							// The decoder's frame size is taken to exclude the 4-byte header, so
							// each frame spans frameSize + 4 bytes.
							int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameSize <= 0)
							{
								totalConsumed++;
								continue;
							}
							// A frame running past the buffer end stops the scan once a frame has
							// been written. Before any frame is written, it is treated as a false
							// sync and the scan moves on one byte.
							if (totalConsumed + frameSize + 4 > audioBuffer.length)
							{
								if (writeCount > 0)
								{
									break;
								}
								totalConsumed++;
							}
							else
							{
								audioTimecode = Math.round(tmpTimecode * 1000.0 / audioRate);

								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimecode);
								PacketFragment packetFragment = new PacketFragment(audioBuffer, totalConsumed, frameSize + 4);
								audioPacket.addFragment(packetFragment);
								audioPacket.write(audioTrack, audioTimecode);

								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int frameSamples = MP3BufferedDecoder.samples_per_frame(mp3Header);

								if (sampleRate > 0)
								{
									tmpTimecode += (long) (frameSamples * audioRate / sampleRate);
								}
								else
								{
									tmpTimecode += (long) frameSamples;
								}

								totalConsumed += frameSize + 4;
								leftoverOffset = totalConsumed;

								maxFrameSize = Math.max(maxFrameSize, frameSize);

								writeCount++;
							}
						}

					}
					else if (this.audioCodec == 1)
					{
						// AC-3 scan: same pattern. The decoded frame size already includes the
						// header, and the loop keeps 8 bytes in hand for the header check.
						int tmpOffset = 0;
						int writeCount = 0;
						while (tmpOffset + 8 < audioBuffer.length)
						{

							AC3Frame audioFrame = AC3Utils.decodeAC3Frame(audioBuffer, tmpOffset, audioBuffer.length - tmpOffset);
							if (audioFrame == null)
							{
								tmpOffset++;
								continue;
							}

							int frameSize = audioFrame.getFrameSize();
							if (frameSize <= 0)
							{
								tmpOffset++;
								continue;
							}

							// Partial last frame: stop and keep it as leftover if anything was
							// written; otherwise treat it as a false sync.
							if (tmpOffset + frameSize > audioBuffer.length)
							{
								if (writeCount > 0)
								{
									break;
								}
								tmpOffset++;
							}
							else
							{
								audioTimecode = Math.round(tmpTimecode * 1000.0 / audioRate);

								audioPacket.clearFragments();
								audioPacket.setTimecode(audioTimecode);
								PacketFragment packetFragment = new PacketFragment(audioBuffer, tmpOffset, frameSize);
								audioPacket.addFragment(packetFragment);
								audioPacket.write(audioTrack, audioTimecode);

								int sampleRate = audioFrame.getSampleRate();
								int frameSamples = audioFrame.getSamplesPerFrame();

								if (sampleRate > 0)
								{
									tmpTimecode += (long) (frameSamples * audioRate / sampleRate);
								}
								else
								{
									tmpTimecode += (long) frameSamples;
								}

								tmpOffset += frameSize;
								leftoverOffset = tmpOffset;

								maxFrameSize = Math.max(maxFrameSize, frameSize);

								writeCount++;
							}
						}
					}

					// keep a partial trailing frame for the next PES packet
					int bytesLeft = audioBuffer.length - leftoverOffset;
					// Example: with maxFrameSize 400, a tail of up to 1200 bytes is kept. A longer
					// tail, or an empty one, is discarded.
					if (bytesLeft > 0 && (maxFrameSize <= 0 || bytesLeft <= maxFrameSize * 3))
					{
						audioLeftover = new byte[bytesLeft];
						try
						{
							System.arraycopy(audioBuffer, leftoverOffset, audioLeftover, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
					}

					// Clearing audioBuffer here keeps the aligned branch below from seeing this
					// buffer.
					audioBuffer = null;
				}

				// For AAC, aligned output waits until the audio track holds codec config, from the
				// PMT track info or from a parsed ADTS header.
				if (codecConfigPending && (this.audioCodec != 10 || audioTrack.isCodecConfig()))
				{
					codecConfigPending = false;
				}

				// Aligned mode writes the config here, before the frames of this PES.
				if (codecConfigDirty)
				{
					if (this.audioCodec == 10)
					{
						byte[] codecConfig = audioTrack.getCodecConfig();
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(7 - 12, "") + DebugUtils.formatBytesShort(codecConfig));
						}
						RTPUtils.writeCodecConfig(audioTrack, audioTimecode, codecConfig);
					}
					codecConfigDirty = false;
				}

				// Aligned output: audioBuffer is set only when the PES was larger than its first
				// frame, so it is split along headers. Otherwise audioPacket already holds exactly
				// one frame.
				if (!codecConfigPending && audioFrameAligned)
				{
					if (audioBuffer != null)
					{
						long tmpTimecode = timecodeClock.get();

						int tmpOffset = 0;
						int tmpLeft = bytesCollected;

						// AAC split: tmpOffset advances 7 for the header and frameSize - 7 for the
						// rest, so each step moves one ADTS frame. audioDataSkip jumps a 2-byte
						// CRC. Any header that fails to decode ends the split.
						if (this.audioCodec == 10)
						{
							while (true)
							{
								if (tmpLeft <= 7)
									break;

								long frameTimecode = Math.round(tmpTimecode * 1000.0 / audioRate);

								AACFrame audioFrame = AACUtils.decodeFrame(audioBuffer, tmpOffset);
								if (audioFrame == null)
									break;

								tmpLeft -= 7;
								tmpOffset += 7;

								int frameSize = audioFrame.getSize();
								// Stops when the frame header is implausible or when the frame's
								// remaining bytes were not all collected.
								if (frameSize <= 7 || tmpLeft < frameSize - 7)
									break;

								if (debugLog)
								{
									WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 7 * 61) + frameTimecode);
								}

								int audioDataSkip = audioFrame.isErrorBitsAbsent() ? 0 : 2;

								audioPacket.clearFragments();
								audioPacket.setTimecode(frameTimecode);
								PacketFragment packetFragment = new PacketFragment(audioBuffer, tmpOffset + audioDataSkip, frameSize - 7 - audioDataSkip);
								audioPacket.addFragment(packetFragment);
								audioPacket.write(audioTrack, frameTimecode);

								tmpLeft -= frameSize - 7;
								tmpOffset += frameSize - 7;

								// The timecode advances only when more bytes remain.
								if (tmpLeft <= 0)
									break;

								int sampleRate = audioFrame.getSampleRate();
								if (sampleRate > 0)
								{
									tmpTimecode += (long) (audioFrame.getSampleCount() * audioRate / sampleRate);
									continue;
								}
								tmpTimecode += (long) audioFrame.getSampleCount();
							}
						}
						else if (this.audioCodec == 2)
						{
							// MP3 split: each frame is frameSize + 4 bytes, and a failed header
							// sync ends the split.
							do
							{
								if (tmpOffset + 4 >= audioBuffer.length)
									break;

								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								try
								{
									System.arraycopy(audioBuffer, tmpOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
								}
								int h = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
								if (h == 0)
									break;

								MP3BufferedDecoder.decodeHeader(h, 0, mp3Header);
								int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameSize <= 0 || tmpOffset + frameSize + 4 > audioBuffer.length)
									break;

								long frameTimecode = Math.round(tmpTimecode * 1000.0 / audioRate);

								audioPacket.clearFragments();
								audioPacket.setTimecode(frameTimecode);
								PacketFragment packetFragment = new PacketFragment(audioBuffer, tmpOffset, frameSize + 4);
								audioPacket.addFragment(packetFragment);
								audioPacket.write(audioTrack, frameTimecode);

								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int frameSamples = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (sampleRate > 0)
								{
									tmpTimecode += (long) (frameSamples * audioRate / sampleRate);
								}
								else
								{
									tmpTimecode += (long) frameSamples;
								}

								tmpLeft -= frameSize + 4;
								tmpOffset += frameSize + 4;
							}
							while (tmpLeft > 0);

						}
						else if (this.audioCodec == 1)
						{
							// AC-3 split: the frame size includes the header, and each frame is
							// written at its own running timecode.
							do
							{
								if (tmpOffset + 8 >= audioBuffer.length)
									break;

								AC3Frame audioFrame = AC3Utils.decodeAC3Frame(audioBuffer, tmpOffset, audioBuffer.length - tmpOffset);
								if (audioFrame == null)
									break;

								int frameSize = audioFrame.getFrameSize();
								if (frameSize <= 0 || tmpOffset + frameSize > audioBuffer.length)
									break;

								long frameTimecode = Math.round(tmpTimecode * 1000.0 / audioRate);

								audioPacket.clearFragments();
								audioPacket.setTimecode(frameTimecode);
								PacketFragment packetFragment = new PacketFragment(audioBuffer, tmpOffset, frameSize);
								audioPacket.addFragment(packetFragment);
								audioPacket.write(audioTrack, frameTimecode);

								int sampleRate = audioFrame.getSampleRate();
								int frameSamples = audioFrame.getSamplesPerFrame();
								if (sampleRate > 0)
								{
									tmpTimecode += (long) (frameSamples * audioRate / sampleRate);
								}
								else
								{
									tmpTimecode += (long) frameSamples;
								}

								tmpLeft -= frameSize;
								tmpOffset += frameSize;
							}
							while (tmpLeft > 0);
						}
					}

					else
					{
						// One frame per PES: audioPacket already holds the payload with its header
						// removed by appendAudioData, written at the PES timecode.
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.replace("", -6 - -27) + audioTimecode);
						}

						audioPacket.setTimecode(audioTimecode);
						audioPacket.write(audioTrack, audioTimecode);
					}

				}

			}
		}
		catch (Exception e)
		{
		}

		// Resets the per-frame state whether or not anything was written, so the next chunk is
		// ignored until beginAudioFrame sets a new length.
		expectedFrameSize = -1;
		bytesCollected = 0;

		audioPacket.clearFragments();
		fragmentFit = 0;

		audioBuffer = null;

		continuityCounter = -1;
		continuityOk = true;
	}

	/**
	 * Writes the collected video access unit. It drops the unit when the collected bytes differ
	 * from a known expected length, or when sequence checking finds a continuity gap. Otherwise it
	 * converts the timestamps to milliseconds, converts H.264 start codes, writes codec config
	 * once, and writes the packet, possibly delayed or re-formatted. The collection state is then
	 * always reset.
	 */
	final private void flushVideoPacket(RTPTrack rtpTrack)
	{

		try
		{
			// Example: an expected length of 5000 with 4816 bytes collected drops the unit, which
			// is typical after a lost TS packet.
			if ((pendingVideoLength > 0 && videoAccumulated != pendingVideoLength) || (sequenceCheck && !videoContinuityOk))
			{
				if (warnOnDrop)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(3 * 57, "") + videoAccumulated + "" + pendingVideoLength + "" + videoContinuityOk + FileChunk.startsWith(4 - 63, "") + videoTimecode.get());
				}
			}
			else
			{

				int videoRate = rtpTrack.getTimescale();

				long videoTimecode = Math.round(this.videoTimecode.get() * 1000.0 / videoRate);

				long timeoffset = 0L;
				// Example at a 90000 timescale: PTS 183003 and DTS 180000 give 2033 ms and 2000
				// ms, so the packet is stamped 2000 with an offset of 33.
				if (hasPts && hasDts)
				{
					long ptsTc = Math.round(ptsTimecode.get() * 1000.0 / videoRate);
					long dtsTc = Math.round(dtsTimecode.get() * 1000.0 / videoRate);
					videoTimecode = dtsTc;
					timeoffset = ptsTc - dtsTc;
				}

				// The H.264 path turns every start code into a 4-byte NAL length before config
				// extraction and writing.
				if (videoCodecType == 7)
				{
					fixStartCodes(videoPacket);
				}

				// Config is looked for on every flush until found. MPEG-4 and MPEG-2 take it from
				// the packet bytes; H.264 uses the track's existing config or builds it from
				// SPS/PPS found in the packet.
				if (needCodecConfig)
				{
					byte[] codecConfig = null;
					switch (videoCodecType)
					{
						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;
						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;
						// An H.264 config already on the track, for example copied from track info
						// in parsePMT, takes precedence over the packet's SPS/PPS.
						case 7:

							codecConfig = videoTrack.getCodecConfig();
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo codecInfo = videoPacket.getH264CodecConfigInfo(videoTrack);
								if (codecInfo != null)
								{
									byte[] profileLevelBytes = rtpTrack.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(codecInfo.sps, codecInfo.ppss, profileLevelBytes);

									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 330 / 57) + DebugUtils.formatBytesShort(codecConfig));
									}

								}
							}
							break;
						default:
							break;
					}
					// Once written, the config is not sent again, even if later SPS/PPS differ.
					if (codecConfig != null)
					{
						videoTrack.setCodecConfig(codecConfig);
						rtpTrack.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoTrack, videoCodecType, videoTimecode, codecConfig);

						needCodecConfig = false;
					}
				}

				// Video packets before the first config are dropped rather than held.
				if (!needCodecConfig)
				{

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 78 + 45) + videoTimecode);
					}

					videoPacket.setTimecode(videoTimecode);
					videoPacket.setTimeoffset(timeoffset);

					// Example of the one-packet delay: a held packet at 1000 ms, a new packet at
					// 960 ms and maxTimecode 900 move the held packet to (960 + 900) / 2 = 930
					// with offset 1000 - 930 = 70. maxTimecode then becomes 930.
					if (videoCodecType == 7 && useDtsOffset)
					{

						if (pendingVideoPacket != null)
						{

							long ctsTimecode = pendingVideoPacket.getTimecode();
							if (videoTimecode < ctsTimecode)
							{

								long newTimecode = (videoTimecode + maxTimecode) / 2L;
								long newTimeoffset = ctsTimecode - newTimecode;
								pendingVideoPacket.setTimecode(newTimecode);
								pendingVideoPacket.setTimeoffset(newTimeoffset);

							}

							maxTimecode = Math.max(maxTimecode, pendingVideoPacket.getTimecode());
							pendingVideoPacket.write(videoTrack, pendingVideoPacket.getTimecode());
						}

						// A clone is held because videoPacket is cleared below and reused for the
						// next unit.
						pendingVideoPacket = videoPacket.clone();
					}
					else
					{

						// Other codecs: MPEG-4 formatting decides whether the packet is sent, and
						// MPEG-2 formatting may split it into several packets, each written at its
						// own timecode.
						boolean sendPacket = true;
						videoPacket.setTimecodeMillis(videoTimecode);
						List<RTPPacket> packets = null;
						// The H.264 path without useDtsOffset falls to default and writes
						// videoPacket as it is.
						switch (videoCodecType)
						{
							case 10:
								sendPacket = MPEG4Utils.formatPacket(videoPacket, null);
								break;
							case 11:
								packets = MPEG2Utils.formatPacket(videoPacket, videoTimecode);
								sendPacket = packets.size() > 0;
								break;
							default:
								break;
						}

						if (sendPacket)
						{
							if (packets != null)
							{
								for (RTPPacket packet : packets)
								{

									packet.setFixH264WrappingProblems(false);
									packet.write(videoTrack, packet.getTimecodeMillis());
								}
							}
							else
							{

								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoTrack, videoPacket.getTimecodeMillis());
							}
						}
					}

				}

			}
		}
		catch (Exception e)
		{
			if (loggingThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(Base64.replace("", 39 * 19) + rtpTrack.getTrackId() + FileChunk.startsWith(933 / 248, "") + e.toString());
				e.printStackTrace();
			}
		}

		// Resets the collection state even after a drop or an exception, so every flush starts the
		// next unit clean.
		pendingVideoLength = -1;
		videoAccumulated = 0;

		videoFragmentCount = 0;

		videoPacket.clearFragments();

		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag2 = false;
		pendingFragmentCount = 0;

		tempChunks.clear();
		tempChunkCount = 0;

		videoContinuity = -1;
		videoContinuityOk = true;
	}

	/**
	 * Starts a new audio PES frame: it stores the expected ES length and sets the clock. AAC
	 * starts with 7 header bytes to skip, which appendAudioData refines to 9 when the header
	 * carries a CRC.
	 */
	final private void beginAudioFrame(RTPTrack rtpTrack, int size, long pts, long dts)
	{
		expectedFrameSize = size;
		bytesCollected = 0;
		// AAC: skip the 7 byte ADTS header
		skipBytes = this.audioCodec == 10 ? 7 : 0;

		audioPacket.clearFragments();
		// DTS is preferred; without either value the clock is set to -1.
		timecodeClock.set(dts >= 0L ? dts : pts);
		fragmentFit = 0;
		audioBuffer = null;
	}

	/**
	 * Adds a merged PES's ES length to the expected total. Any PES with a length of 0 leaves the
	 * total unchanged.
	 */
	private final void addPendingVideoLength(RTPTrack rtpTrack, int len)
	{
		pendingVideoLength += len;
	}

	/**
	 * Starts a new video unit with its expected length and timestamps. A PES without a PTS or DTS
	 * keeps the previous videoTimecode.
	 */
	final private void beginVideoPacket(RTPTrack rtpTrack, int length, long pts, long dts)
	{
		pendingVideoLength = length;
		videoAccumulated = 0;

		videoPacket.clearFragments();
		videoFragmentCount = 0;

		// Without any timestamp, the previous value carries over into the new unit.
		if (dts >= 0L || pts >= 0L)
		{
			videoTimecode.set(dts >= 0L ? dts : pts);
		}

		hasPts = false;
		if (pts >= 0L)
		{
			ptsTimecode.set(pts);
			hasPts = true;
		}

		hasDts = false;
		if (dts >= 0L)
		{
			dtsTimecode.set(dts);
			hasDts = true;
		}

		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag2 = false;
		pendingFragmentCount = 0;

		tempChunks.clear();
		tempChunkCount = 0;
	}

	/**
	 * Adds one TS payload chunk to the current audio frame. It tracks continuity, checks the first
	 * chunk's frame header to set fragmentFit and codec config, then either appends fragments
	 * directly or copies the bytes into audioBuffer. It flushes as soon as the PES length is
	 * reached.
	 */
	final private void appendAudioData(RTPTrack rtpTrack, int continuity, byte[] buf, int offset, int len)
	{
		// A continuity of -1 skips the check. The first chunk records the counter that should
		// follow it; later chunks compare against that counter mod 16, so a packet carrying 0
		// after one carrying 15 passes.
		if (continuity >= 0)
		{
			if (continuityCounter >= 0)
			{

				if (continuityCounter % 16 != continuity)
				{
					continuityOk = false;
				}
				continuityCounter++;
			}
			else
			{
				continuityCounter = continuity + 1;
				continuityOk = true;
			}
		}

		// No audio track yet means no PMT has selected audio, so the payload is ignored.
		if (audioTrack == null)
		{
			return;
		}

		// Chunks arriving between frames, after a flush, are ignored.
		if (expectedFrameSize < 0)
		{
			return;
		}
		// A chunk that would overflow the PES length is dropped whole; for example, with 300
		// expected and 184 collected, the next 184-byte chunk is dropped. The frame then never
		// completes and is discarded at the next PES start.
		if (bytesCollected + len > expectedFrameSize)
		{
			return;
		}

		int audioLen = len;
		int audioStart = offset;

		if (audioFrameAligned)
		{
			if (this.audioCodec == 10)
			{
				boolean doDecode = false;
				AACFrame aacFrame = null;

				// The first chunk of a PES carries the ADTS header. It sets the skip length and
				// detects parameter changes for codec config.
				if (bytesCollected == 0 && audioLen >= 7)
				{
					aacFrame = AACUtils.decodeFrame(buf, audioStart);

					if (lastRateIndex >= 0)
					{
						doDecode = !AACUtils.compareFrameParams(buf, audioStart, lastRateIndex, lastChannelIndex);
					}
					else
					{

						doDecode = true;
					}

					// This recomputes the header skip from the actual header, 7 or 9 bytes.
					skipBytes = 7;
					if (aacFrame != null)
					{
						skipBytes += aacFrame.isErrorBitsAbsent() ? 0 : 2;
					}
				}

				// Example: a PES of 1000 bytes whose first frame is 371 bytes sets 1, so the bytes
				// are buffered and split. A PES equal to its frame size sets -1.
				if (fragmentFit == 0 && aacFrame != null)
				{
					fragmentFit = expectedFrameSize > aacFrame.getSize() ? 1 : -1;
				}

				if (doDecode && aacFrame != null)
				{
					lastRateIndex = aacFrame.getRateIndex();
					lastChannelIndex = aacFrame.getChannelIndex();
					byte[] aacCodecConfig = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, aacCodecConfig, 0);
					audioTrack.setCodecConfig(aacCodecConfig);
					rtpTrack.getStream().resetSentMetadataFlag();
					codecConfigDirty = true;
				}
			}
			else if (this.audioCodec == 2)
			{

				// MP3 uses the decoded header to decide the same fit, with a frame of frameSize +
				// 4 bytes.
				if (bytesCollected == 0 && audioLen >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
					try
					{
						System.arraycopy(buf, audioStart, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch (Exception e)
					{
					}
					int h = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
					if (h != 0)
					{
						MP3BufferedDecoder.decodeHeader(h, 0, mp3Header);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						fragmentFit = expectedFrameSize > frameSize + 4 ? 1 : -1;
					}
				}
			}
			else if (this.audioCodec == 1 && bytesCollected == 0 && audioLen >= 8)
			{
				AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(buf, audioStart, audioLen);
				if (ac3Frame != null)
				{
					int frameSize = ac3Frame.getFrameSize();
					fragmentFit = expectedFrameSize > frameSize ? 1 : -1;
				}
			}
		}

		// Single-frame PES in aligned mode: header bytes are stripped, possibly across chunks; for
		// example, 9 to skip against a 5-byte chunk leaves 4 for the next chunk. The rest is added
		// as fragments of audioPacket.
		if (audioFrameAligned && fragmentFit <= 0)
		{
			if (skipBytes > 0)
			{
				if (skipBytes <= audioLen)
				{
					audioLen -= skipBytes;
					audioStart += skipBytes;
					skipBytes = 0;
				}
				else
				{
					skipBytes -= audioLen;
					audioStart += audioLen;
					audioLen = 0;
				}
			}

			if (audioLen > 0)
			{
				PacketFragment fragment = new PacketFragment(buf, audioStart, audioLen);
				audioPacket.addFragment(fragment);
			}
		}
		else
		{

			// Buffered path: the whole chunk, header included, is copied after any leftover. The
			// buffer is sized to the PES length plus the leftover length.
			int adjSize = audioLeftover != null ? audioLeftover.length : 0;

			if (audioBuffer == null)
			{

				audioBuffer = new byte[expectedFrameSize + adjSize];
			}

			try
			{
				System.arraycopy(buf, offset, audioBuffer, adjSize + bytesCollected, len);
			}
			catch (Exception e)
			{

			}

		}

		// Reaching the PES length exactly flushes at once, so frames are written without waiting
		// for the next PES start.
		bytesCollected += len;

		if (bytesCollected == expectedFrameSize)
		{
			flushAccumulatedAudio(rtpTrack);
		}

	}

	/**
	 * Video payload is always appended without forcing a new fragment.
	 */
	final private void appendVideoData(RTPTrack rtpTrack, int continuity, byte[] buf, int offset, int len)
	{
		appendVideoFragment(rtpTrack, continuity, buf, offset, len, false);
	}

	// replaces Annex B start codes with 4 byte NAL unit lengths
	private final void fixStartCodes(RTPPacket packet)
	{

		// Rewrites an Annex B access unit in place. Each start code becomes 00 00 00 01, with a
		// zero inserted when only three bytes were present, and each such 4-byte code is then
		// overwritten with the length of the NAL that follows it. packetLen counts the bytes of
		// the fragments already processed, after insertions.
		int packetLen = 0;

		int lastSCOffset = -1;
		int lastSCOldOffset = -1;

		int lastFragOffset = -1;
		byte[] lastFragBuf = null;

		List<IPacketFragment> fragments = packet.getFragments();
		for (IPacketFragment fragment : fragments)
		{
			byte[] newBuf = fragment.getBuffer();
			int newOffset = fragment.getOffset();
			int newLen = fragment.getLen();
			boolean fragmentChanged = false;

			// Sampling every third byte is enough: a three-byte start code always puts one of its
			// bytes on a sampled position, and each of its bytes is at most 1. The inner loop then
			// steps back at most two bytes to find its first zero.
			for (int i = 0; i < newLen; i += 3)
			{

				if ((newBuf[newOffset + i] & 0xff) <= 1)
				{

					boolean foundStartCode = false;

					boolean hasLeadingZero = false;
					int revCounter = 0;

					int testOffset = i;
					// Checks the sampled position and up to two earlier bytes for 00 00 01. If
					// none matches, the scan resumes from the sampled position.
					while ((newBuf[newOffset + i] & 0xff) <= 1)
					{
						if (i < newLen - 2 && newBuf[newOffset + i + 0] == 0 && newBuf[newOffset + i + 1] == 0 && newBuf[newOffset + i + 2] == 1)
						{
							foundStartCode = true;
							break;
						}

						revCounter++;
						if (revCounter > 2 || i <= 0)
						{
							break;
						}

						i--;
					}

					if (!foundStartCode)
					{
						i = testOffset;
						continue;
					}

					// A zero before the code means it already has the four-byte form.
					if (i > 0 && newBuf[newOffset + i - 1] == 0)
					{
						i--;
						hasLeadingZero = true;
					}

					// The previous NAL ends where this code begins. Example: codes at packet
					// positions 0 and 20 give the first NAL a length of 20 - 0 - 4 = 16.
					if (lastSCOffset >= 0)
					{
						BufferUtils.intToByteArray(packetLen + i - (lastSCOffset + lastSCOldOffset) - 4, lastFragBuf, lastFragOffset + lastSCOldOffset, 4);
					}

					// A three-byte code gets a zero inserted in front of it. This needs a new
					// buffer one byte longer, which replaces the fragment's buffer at the end of
					// the pass.
					if (!hasLeadingZero)
					{

						int tmpBufferLen = newLen + 1;
						byte[] tmpBuffer = new byte[tmpBufferLen];

						int tmpLen = 0;

						if (i > 0)
						{
							try
							{
								System.arraycopy(newBuf, newOffset, tmpBuffer, tmpLen, i);
							}
							catch (Exception e)
							{
							}
							tmpLen += i;
						}

						tmpBuffer[tmpLen] = 0;
						tmpLen++;

						try
						{
							System.arraycopy(newBuf, newOffset + i, tmpBuffer, tmpLen, newLen - i);
						}
						catch (Exception e)
						{
						}
						tmpLen += newLen - i;

						newBuf = tmpBuffer;
						newOffset = 0;
						newLen = tmpBufferLen;

						fragmentChanged = true;
					}

					// Remembers where this code's four bytes sit, so that they can be overwritten
					// with the length once the next code or the end is found.
					lastSCOffset = packetLen;
					lastSCOldOffset = i;
					lastFragOffset = newOffset;
					lastFragBuf = newBuf;

					// Together with the loop step, this moves i past the four-byte code.
					i += 2;
				}
			}

			if (fragmentChanged)
			{

				fragment.setBuffer(newBuf);
				fragment.setOffset(newOffset);
				fragment.setLen(newLen);
			}

			// Start codes are only searched inside one fragment. appendVideoFragment merges chunks
			// so that a code split across TS packets stays in one fragment.
			packetLen += newLen;
		}

		// The last NAL runs to the end of the packet; for example, a 50-byte packet with its last
		// code at 20 gives 50 - 20 - 4 = 26.
		if (lastSCOffset >= 0)
		{
			BufferUtils.intToByteArray(packetLen - (lastSCOffset + lastSCOldOffset) - 4, lastFragBuf, lastFragOffset + lastSCOldOffset, 4);
		}

		packet.setSize(packetLen);
	}

	/**
	 * Appends a video chunk while tracking TS continuity as in appendAudioData. When the last
	 * fragment ends in a byte of 0 or 1, which could be part of a start code, the chunk is merged
	 * into that fragment so that fixStartCodes sees the whole code. forceNewFragment is not read.
	 */
	final private void appendVideoFragment(RTPTrack rtpTrack, int continuity, byte[] buf, int offset, int len, boolean forceNewFragment)
	{
		if (continuity >= 0)
		{
			if (videoContinuity >= 0)
			{

				if (videoContinuity % 16 != continuity)
				{
					videoContinuityOk = false;
				}
				videoContinuity++;
			}
			else
			{
				videoContinuity = continuity + 1;
				videoContinuityOk = true;
			}
		}

		// merge with the last fragment when it may end inside a start code
		IPacketFragment lastFragment = videoPacket.getLastFragment();
		if (lastFragment != null)
		{
			byte[] lastBuf = lastFragment.getBuffer();
			int lastLen = lastFragment.getLen();
			int lastOffset = lastFragment.getOffset();

			// Example: a fragment ending in 00 followed by a chunk starting 00 01 is joined into
			// one buffer holding the whole 00 00 01.
			if (lastLen > 0 && (lastBuf[lastOffset + (lastLen - 1)] & 0xff) <= 1)
			{

				byte[] newBuf = new byte[lastLen + len];
				int newOffset = 0;

				try
				{
					System.arraycopy(lastBuf, lastOffset, newBuf, newOffset, lastLen);
				}
				catch (Exception e)
				{
				}
				newOffset += lastLen;

				try
				{
					System.arraycopy(buf, offset, newBuf, newOffset, len);
				}
				catch (Exception e)
				{
				}
				int newLen = newOffset + len;

				lastFragment.setBuffer(newBuf);
				lastFragment.setOffset(0);
				lastFragment.setLen(newLen);

				videoAccumulated += len;
				videoPacket.incSize(len);

				return;
			}
		}

		// The common case adds the chunk as a separate fragment over the caller's buffer at the
		// given offset and length.
		videoPacket.addFragment(new PacketFragment(buf, offset, len));
		videoAccumulated += len;
	}

}
