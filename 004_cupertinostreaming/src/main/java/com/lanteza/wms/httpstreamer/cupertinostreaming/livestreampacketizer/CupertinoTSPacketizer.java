/*
 * The packetizer keeps state across calls, so the order of calls matters. getTSHeader sets
 * hasVideo, which later decides whether audio PES carry the PCR, so a chunk's header must be
 * written before its audio. Video and audio configuration packets update the SPS/PPS lists and the
 * AAC parameters used by every later frame. The PID continuity counters run on across chunks until
 * resetCounters. An optional encryptor transforms slice NAL units and audio frames as they are
 * packed.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.ts.TransportStreamUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// MPEG-2 transport stream writer for HLS chunks: PAT/PMT, PES packets of H.264 (Annex B), AAC (ADTS),
// MP3 and AC-3 audio and ID3 timed metadata, 188-byte packets with per-PID continuity counters and PCR.
// Also the packed-audio forms (raw ADTS/MP3/AC-3 with an ID3 timestamp tag). Codec ids: video 7 H.264;
// audio 10 AAC, 2 MP3, 1 AC-3. Timestamps in 90kHz units.
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETLEN = 188;
	public static final int PID_PAT = 0;
	public static final int PID_PMT = 0x100;
	public static final int PID_VIDEO = 0x101;
	public static final int PID_AUDIO = 0x102;
	public static final int PID_ID3 = 0x103;

	private static final byte[] NAL_START = {0, 0, 0, 1};
	private static final byte[] NAL_AUD = {0, 0, 0, 1, 9, (byte)0xF0};
	private static final int[] AAC_FREQUENCIES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

	/**
	 * Indexed directly by PID; a size of 0x104 covers PIDs 0 through 0x103. Each entry is a 4-bit
	 * counter.
	 */
	private int[] counters = new int[0x104];
	private ICupertinoEncryptor encryptor = null;
	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = false;
	/**
	 * Written only by getTSHeader. When it is false, audio PES carry the PCR.
	 */
	private boolean hasVideo = false;

	/**
	 * SPS and PPS from the last video config. They are repeated in front of every key frame.
	 */
	private List<byte[]> spsList = new ArrayList<byte[]>();
	private List<byte[]> ppsList = new ArrayList<byte[]>();
	/**
	 * Byte width of the NAL length prefixes in video packets. It defaults to 4 until a config is
	 * read.
	 */
	private int nalLengthSize = 4;

	/**
	 * -1 means no AAC config has been seen yet. Index 4 in AAC_FREQUENCIES is 44100.
	 */
	private int aacObjectType = -1;
	private int aacFrequencyIndex = 4;
	private int aacChannels = 2;

	public void resetCounters()
	{
		// A fresh array restarts every PID's counter at 0.
		counters = new int[counters.length];
	}

	public void setEncryptor(ICupertinoEncryptor encryptor)
	{
		this.encryptor = encryptor;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	private static int videoStreamType(int codec, boolean encrypted)
	{
		// Only codec 7 yields a video stream. Any other value returns -1, and the PMT then omits
		// video.
		return codec == 7 ? (encrypted ? 0xDB : 0x1B) : -1;
	}

	private static int audioStreamType(int codec, boolean encrypted)
	{
		// MP3 keeps the same stream type whether or not the chunk is encrypted.
		switch (codec)
		{
		case 10:
			return encrypted ? 0xCF : 0x0F;
		case 2:
			return 0x03;
		case 1:
			return encrypted ? 0xC1 : 0x81;
		}
		return -1;
	}

	public static long crc32(byte[] b, int offset, int len)
	{
		return TransportStreamUtils.crc32(b, offset, len);
	}

	// one packet holding a PSI section, stuffed with 0xFF
	private byte[] sectionPacket(int pid, byte[] section, int sectionLen)
	{
		// Requires sectionLen + 9 <= 188: 4 header bytes, the pointer field, the section and 4 CRC
		// bytes.
		byte[] p = new byte[TS_PACKETLEN];
		Arrays.fill(p, (byte)0xFF);
		p[0] = 0x47;
		// Sets payload-unit-start together with the high PID bits.
		p[1] = (byte)(0x40 | (pid >> 8));
		p[2] = (byte)pid;
		// 0x10 marks payload only, with no adaptation field.
		p[3] = (byte)(0x10 | nextCounter(pid));
		// A pointer field of 0 puts the section right after this byte.
		p[4] = 0;
		System.arraycopy(section, 0, p, 5, sectionLen);
		// The CRC covers only the section bytes and is written big-endian right after them.
		long crc = crc32(p, 5, sectionLen);
		for (int i = 0; i < 4; i++)
			p[5 + sectionLen + i] = (byte)(crc >> (24 - 8 * i));
		return p;
	}

	private int nextCounter(int pid)
	{
		// Returns the current value and stores the next modulo 16; for example, 15 is returned and
		// 0 is stored.
		int cc = counters[pid];
		counters[pid] = (cc + 1) & 0x0F;
		return cc;
	}

	// PAT and PMT for the streams of the chunk; a codec info that knows its codec decides over the codec argument
	// (the DVR packetizer hands in other numbers there)
	public byte[] getTSHeader(int videoCodec, MediaCodecInfoVideo videoInfo, int audioCodec, MediaCodecInfoAudio audioInfo, boolean isEncrypted)
	{
		// PAT for program 1 pointing to PID_PMT. The section length of 13 covers the 9 bytes after
		// the length field plus the 4-byte CRC.
		byte[] pat = {0x00, (byte)0xB0, 13, 0, 1, (byte)0xC1, 0, 0, 0, 1, (byte)(0xE0 | (PID_PMT >> 8)), (byte)PID_PMT};

		// A codec id of 0 or more from the info object wins over the codec argument.
		int videoType = videoStreamType(videoInfo != null && videoInfo.getCodecId() >= 0 ? videoInfo.getCodecId() : videoCodec, isEncrypted);
		int audioType = audioStreamType(audioInfo != null && audioInfo.getCodecId() >= 0 ? audioInfo.getCodecId() : audioCodec, isEncrypted);
		hasVideo = videoType >= 0;
		byte[] pmt = new byte[TS_PACKETLEN];
		// Stream entries start after the fixed 12-byte PMT prefix written below.
		int pos = 12;
		int pcrPid = hasVideo ? PID_VIDEO : PID_AUDIO;
		if (hasVideo)
			pos = putStream(pmt, pos, videoType, PID_VIDEO, null);
		if (audioType >= 0)
			pos = putStream(pmt, pos, audioType, PID_AUDIO, null);
		if (enableDataEvents)
			pos = putStream(pmt, pos, 0x15, PID_ID3, new byte[]{0x26, 13, (byte)0xFF, (byte)0xFF, 'I', 'D', '3', ' ', (byte)0xFF, 'I', 'D', '3', ' ', 0, 0x0F});
		// Counts the bytes after the length field plus the CRC. Worked example: with video and
		// audio, pos is 12 + 5 + 5 = 22, giving 19 + 4 = 23.
		int sectionLength = pos - 3 + 4;
		pmt[0] = 2;
		pmt[1] = (byte)(0xB0 | (sectionLength >> 8));
		pmt[2] = (byte)sectionLength;
		pmt[3] = 0;
		pmt[4] = 1;
		pmt[5] = (byte)0xC1;
		pmt[6] = 0;
		pmt[7] = 0;
		pmt[8] = (byte)(0xE0 | (pcrPid >> 8));
		pmt[9] = (byte)pcrPid;
		pmt[10] = (byte)0xF0;
		pmt[11] = 0;

		// The header is always two packets, PAT then PMT, each using its own continuity counter.
		byte[] header = new byte[TS_PACKETLEN * 2];
		System.arraycopy(sectionPacket(PID_PAT, pat, pat.length), 0, header, 0, TS_PACKETLEN);
		System.arraycopy(sectionPacket(PID_PMT, pmt, pos), 0, header, TS_PACKETLEN, TS_PACKETLEN);
		return header;
	}

	/**
	 * Writes the 5-byte stream entry and any descriptors, then returns the position of the next
	 * entry.
	 */
	private static int putStream(byte[] b, int pos, int streamType, int pid, byte[] descriptors)
	{
		int infoLen = descriptors == null ? 0 : descriptors.length;
		b[pos++] = (byte)streamType;
		b[pos++] = (byte)(0xE0 | (pid >> 8));
		b[pos++] = (byte)pid;
		b[pos++] = (byte)(0xF0 | (infoLen >> 8));
		b[pos++] = (byte)infoLen;
		if (descriptors != null)
			System.arraycopy(descriptors, 0, b, pos, infoLen);
		return pos + infoLen;
	}

	private static void putTimestamp(ByteArrayOutputStream out, int marker, long ts)
	{
		// Spreads a 33-bit timestamp over 5 bytes with marker bits. The prefix is 2 for PTS alone,
		// 3 for PTS with DTS and 1 for DTS.
		out.write((int)(marker << 4 | ((ts >> 29) & 0x0E) | 1));
		out.write((int)(ts >> 22));
		out.write((int)(((ts >> 14) & 0xFE) | 1));
		out.write((int)(ts >> 7));
		out.write((int)(((ts << 1) & 0xFE) | 1));
	}

	// PES header and payload, cut into TS packets; the first carries PCR (and the random access flag on key frames)
	private byte[] toTS(int pid, int streamId, long pts, long dts, byte[] payload, boolean withPCR, boolean isKey)
	{
		ByteArrayOutputStream pes = new ByteArrayOutputStream(payload.length + 19);
		// DTS is written only when it is given and differs from PTS.
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLen = hasDTS ? 10 : 5;
		// The PES length counts the bytes after the length field. Worked example: a 1000-byte
		// payload without DTS gives 3 + 5 + 1000 = 1008. Above 0xFFFF the field is written as 0.
		int pesLen = 3 + headerDataLen + payload.length;
		pes.write(0);
		pes.write(0);
		pes.write(1);
		pes.write(streamId);
		pes.write(pesLen > 0xFFFF ? 0 : pesLen >> 8);
		pes.write(pesLen > 0xFFFF ? 0 : pesLen);
		pes.write(0x80);
		// 0xC0 flags PTS and DTS, 0x80 flags PTS only.
		pes.write(hasDTS ? 0xC0 : 0x80);
		pes.write(headerDataLen);
		putTimestamp(pes, hasDTS ? 3 : 2, pts);
		if (hasDTS)
			putTimestamp(pes, 1, dts);
		pes.write(payload, 0, payload.length);
		byte[] data = pes.toByteArray();

		ByteArrayOutputStream ts = new ByteArrayOutputStream((data.length / 176 + 1) * TS_PACKETLEN);
		int pos = 0;
		while (pos < data.length)
		{
			boolean first = pos == 0;
			ByteArrayOutputStream adapt = new ByteArrayOutputStream(TS_PACKETLEN);
			if (first && withPCR)
			{
				// The PCR base comes from DTS, or from PTS if there is no DTS. The extension is 0,
				// and 0x7E fills the reserved bits.
				long pcr = dts >= 0 ? dts : pts;
				// 0x10 is the PCR flag; 0x40 is random access, set on key frames.
				adapt.write((isKey ? 0x40 : 0) | 0x10);
				adapt.write((int)(pcr >> 25));
				adapt.write((int)(pcr >> 17));
				adapt.write((int)(pcr >> 9));
				adapt.write((int)(pcr >> 1));
				adapt.write((int)((pcr & 1) << 7 | 0x7E));
				adapt.write(0);
			}
			else if (first && isKey)
				adapt.write(0x40);
			boolean hasAdapt = adapt.size() > 0;
			// Payload space is 184 bytes minus the adaptation length byte and the field itself.
			int room = TS_PACKETLEN - 4 - (hasAdapt ? 1 + adapt.size() : 0);
			int take = Math.min(room, data.length - pos);
			// Worked example: 100 bytes left with no adaptation field gives stuff 84. The length
			// byte takes 1, the flags byte 1, and the 82 0xFF bytes make 4 + 1 + 1 + 82 + 100 =
			// 188. With 183 bytes left, only a zero-length field is added.
			if (take < room)
			{
				// the last packet is filled up through the adaptation field
				int stuff = room - take;
				if (!hasAdapt)
				{
					stuff--;
					hasAdapt = true;
					if (stuff > 0)
					{
						adapt.write(0);
						stuff--;
					}
				}
				while (stuff-- > 0)
					adapt.write(0xFF);
			}
			ts.write(0x47);
			// Only the first packet of a PES sets payload-unit-start.
			ts.write((first ? 0x40 : 0) | (pid >> 8));
			ts.write(pid);
			// 0x30 signals adaptation field plus payload.
			ts.write((hasAdapt ? 0x30 : 0x10) | nextCounter(pid));
			if (hasAdapt)
			{
				ts.write(adapt.size());
				ts.write(adapt.toByteArray(), 0, adapt.size());
			}
			ts.write(data, pos, take);
			pos += take;
		}
		return ts.toByteArray();
	}

	// reads SPS/PPS from an AVC decoder configuration packet
	public void videoCodecConfigIngest(AMFPacket packet)
	{
		// Reads the 5-byte video tag prefix, then the decoder configuration record: the length
		// size at byte 4 and the SPS count at byte 5. It then loops twice, for SPS and then PPS,
		// each list preceded by its count byte.
		if (packet == null)
			return;
		byte[] d = packet.getData();
		int len = packet.getSize();
		// Packets shorter than 11 bytes are ignored and leave the previous SPS/PPS in place.
		if (len < 11)
			return;
		spsList.clear();
		ppsList.clear();
		int pos = 5;
		// Worked example: a low-bits value of 3 gives 4-byte length prefixes.
		nalLengthSize = (d[pos + 4] & 0x03) + 1;
		int count = d[pos + 5] & 0x1F;
		pos += 6;
		for (int n = 0; n < 2; n++)
		{
			for (int i = 0; i < count && pos + 2 <= len; i++)
			{
				int nalLen = ((d[pos] & 0xFF) << 8) | (d[pos + 1] & 0xFF);
				pos += 2;
				// A NAL that runs past the packet is cut to the bytes present. pos still advances
				// by the declared length, so the loops then stop.
				byte[] nal = new byte[Math.min(nalLen, len - pos)];
				System.arraycopy(d, pos, nal, 0, nal.length);
				pos += nalLen;
				// Overwrites the SPS profile byte with 66.
				if (n == 0 && forceH264BaselineProfile && nal.length > 1)
					nal[1] = 66;
				(n == 0 ? spsList : ppsList).add(nal);
			}
			if (pos >= len)
				break;
			count = d[pos++] & 0xFF;
		}
	}

	// one video frame as PES on the video PID: access unit delimiter, SPS/PPS before key frames, then the NAL units
	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		// Packets of 5 bytes or fewer carry no NAL data and produce nothing.
		if (packet == null || packet.getSize() <= 5)
			return null;
		byte[] d = packet.getData();
		int len = packet.getSize();
		// Packet type 0 is configuration. It is stored and produces no output.
		if (d[1] == 0)
		{
			videoCodecConfigIngest(packet);
			return null;
		}
		// A frame-type nibble of 1 marks a key frame.
		boolean isKey = (d[0] & 0xF0) == 0x10;
		int cts = ((d[2] & 0xFF) << 16) | ((d[3] & 0xFF) << 8) | (d[4] & 0xFF);
		// Sign-extends the 24-bit composition offset; for example, 0xFFFFFE becomes -2.
		if ((cts & 0x800000) != 0)
			cts |= 0xFF000000;

		ByteArrayOutputStream es = new ByteArrayOutputStream(len + 64);
		// Each access unit starts with its own delimiter. Delimiters from the input (type 9) are
		// dropped in the loop below.
		es.write(NAL_AUD, 0, NAL_AUD.length);
		if (isKey)
		{
			for (byte[] nal : spsList)
				writeNAL(es, nal, 0, nal.length);
			for (byte[] nal : ppsList)
				writeNAL(es, nal, 0, nal.length);
		}
		int pos = 5;
		// Walks the length-prefixed NAL units and clamps each length to the bytes left. Each unit
		// is rewritten with a 4-byte start code.
		while (pos + nalLengthSize <= len)
		{
			int nalLen = 0;
			for (int i = 0; i < nalLengthSize; i++)
				nalLen = (nalLen << 8) | (d[pos + i] & 0xFF);
			pos += nalLengthSize;
			nalLen = Math.min(nalLen, len - pos);
			int nalType = d[pos] & 0x1F;
			if (nalType != 9 && nalLen > 0)
			{
				byte[] enc = null;
				// Only slice NAL units (types 1 and 5) go to the encryptor. A null result writes
				// the clear bytes.
				if (encryptor != null && (nalType == 1 || nalType == 5))
					enc = encryptor.encryptVideoNALUnit(d, pos, nalLen);
				if (enc != null)
					writeNAL(es, enc, 0, enc.length);
				else
					writeNAL(es, d, pos, nalLen);
			}
			pos += nalLen;
		}
		long dts = holder.getTimecode90();
		// PTS is DTS plus the offset in 90 kHz units; for example, a cts of 40 adds 3600. The
		// video PES always carries the PCR.
		return toTS(PID_VIDEO, 0xE0, dts + cts * 90L, dts, es.toByteArray(), true, isKey);
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] b, int offset, int len)
	{
		out.write(NAL_START, 0, NAL_START.length);
		out.write(b, offset, len);
	}

	private void ingestAudioConfig(CupertinoPacketHolder holder)
	{
		// Bytes 2 and 3 hold 5 bits of object type, 4 bits of frequency index and 4 bits of
		// channel count. Worked example: 0x12 0x10 gives object type 2, index 4 and 2 channels.
		byte[] d = holder.getPacket().getData();
		if (holder.getPacket().getSize() >= 4)
		{
			aacObjectType = (d[2] & 0xFF) >> 3;
			aacFrequencyIndex = ((d[2] & 0x07) << 1) | ((d[3] & 0xFF) >> 7);
			aacChannels = (d[3] >> 3) & 0x0F;
		}
	}

	private void ingestCodecInfo(CupertinoPacketHolder holder)
	{
		// Used only while no AAC config has been read. A sample rate missing from the table leaves
		// the index unchanged.
		if (aacObjectType < 0 && holder.getCodecInfo() instanceof MediaCodecInfoAudio)
		{
			MediaCodecInfoAudio info = (MediaCodecInfoAudio)holder.getCodecInfo();
			aacObjectType = info.getAudioObjectType();
			aacChannels = info.getAudioChannels();
			for (int i = 0; i < AAC_FREQUENCIES.length; i++)
			{
				if (AAC_FREQUENCIES[i] == info.getAudioSampleFrequency())
					aacFrequencyIndex = i;
			}
		}
	}

	// the audio frames of the holders in their elementary form: ADTS for AAC, raw for MP3 and AC-3
	private byte[] audioFrames(List<CupertinoPacketHolder> holders, boolean sampleEncrypt)
	{
		if (holders == null)
			return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet == null || packet.getSize() < 2)
				continue;
			byte[] d = packet.getData();
			// The top nibble selects the codec. Only 10 (AAC) gets an ADTS header and a 2-byte
			// prefix skip.
			int codec = (d[0] & 0xF0) >> 4;
			int offset = 1;
			if (codec == 10)
			{
				// AAC config packets update the ADTS parameters and add no bytes.
				if (d[1] == 0)
				{
					ingestAudioConfig(holder);
					continue;
				}
				ingestCodecInfo(holder);
				offset = 2;
				// The frame length includes the 7-byte ADTS header; for example, a 302-byte packet
				// gives 300 + 7 = 307.
				int frameLen = packet.getSize() - offset + 7;
				// The profile is the object type minus 1, and it is never below 0. An unknown
				// object type (-1) gives 0. A positive forceAACProfile replaces the object type.
				int profile = (forceAACProfile > 0 ? forceAACProfile : Math.max(aacObjectType, 1)) - 1;
				// 0xFFF1 is the ADTS sync word with no CRC. The last bytes set buffer fullness to
				// all ones and mark one raw block.
				out.write(0xFF);
				out.write(0xF1);
				out.write(((profile & 3) << 6) | (aacFrequencyIndex << 2) | ((aacChannels >> 2) & 1));
				out.write(((aacChannels & 3) << 6) | ((frameLen >> 11) & 3));
				out.write(frameLen >> 3);
				out.write(((frameLen & 7) << 5) | 0x1F);
				out.write(0xFC);
			}
			int len = packet.getSize() - offset;
			byte[] enc = null;
			// MP3 is never passed to the encryptor. Every codec other than AAC is passed as 1.
			if (sampleEncrypt && encryptor != null && codec != 2)
				enc = encryptor.encryptAudioFrame(codec == 10 ? 10 : 1, d, offset, len, codec == 10 ? 7 : 0);
			if (enc != null)
				out.write(enc, 0, enc.length);
			else
				out.write(d, offset, len);
		}
		// Returns null when nothing was written, for example when a group held only config
		// packets.
		return out.size() > 0 ? out.toByteArray() : null;
	}

	private long firstTimecode90(List<CupertinoPacketHolder> holders)
	{
		// Skips AAC config packets so the PES timestamp is that of the first real frame. Returns 0
		// if there is none.
		for (CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			if (packet != null && !(packet.getSize() > 1 && (packet.getData()[0] & 0xF0) == 0xA0 && packet.getData()[1] == 0))
				return holder.getTimecode90();
		}
		return 0;
	}

	// a group of audio frames as one PES on the audio PID; carries the PCR when the chunk has no video
	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		byte[] frames = audioFrames(holders, true);
		if (frames == null)
			return null;
		// Audio carries the PCR only when the last getTSHeader found no video stream.
		return toTS(PID_AUDIO, 0xC0, firstTimecode90(holders), -1, frames, !hasVideo, false);
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders, true);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		// MP3 output is never sample-encrypted.
		return audioFrames(holders, false);
	}

	public byte[] audioPacketsToAC3(List<CupertinoPacketHolder> holders)
	{
		return audioFrames(holders, true);
	}

	// ID3 timed metadata as a PES on the metadata PID
	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] tag = dataPacketsToAAC(id3Frames);
		// Written as a PES with stream id 0xBD and no PCR. Returns null when there are no frames.
		return tag == null ? null : toTS(PID_ID3, 0xBD, timecode90, -1, tag, false, false);
	}

	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3Frames == null || id3Frames.isEmpty() ? null : id3Frames.serialize(true, false, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return dataPacketsToAAC(id3Frames);
	}

	public byte[] dataPacketsToAC3(ID3Frames id3Frames)
	{
		return dataPacketsToAAC(id3Frames);
	}

	// ID3v2.4 tag with the PRIV transport stream timestamp that starts a packed audio chunk
	public static byte[] getAudioID3TagHeader(long timecode90, int audioCodec, MediaCodecInfoAudio audioInfo, boolean isEncrypted)
	{
		// Layout: a 10-byte ID3 header, a 10-byte PRIV frame header, the owner text with a zero
		// terminator, then an 8-byte timestamp. The 44-byte owner gives frameSize 53, tagSize 63
		// and a 73-byte array.
		byte[] owner = "com.apple.streaming.transportStreamTimestamp".getBytes();
		int frameSize = owner.length + 1 + 8;
		int tagSize = 10 + frameSize;
		byte[] b = new byte[10 + tagSize];
		int pos = 0;
		b[pos++] = 'I';
		b[pos++] = 'D';
		b[pos++] = '3';
		// ID3 version 4, revision 0, with no flags.
		b[pos++] = 4;
		b[pos++] = 0;
		b[pos++] = 0;
		pos = putSyncSafe(b, pos, tagSize);
		b[pos++] = 'P';
		b[pos++] = 'R';
		b[pos++] = 'I';
		b[pos++] = 'V';
		pos = putSyncSafe(b, pos, frameSize);
		b[pos++] = 0;
		b[pos++] = 0;
		System.arraycopy(owner, 0, b, pos, owner.length);
		// Skips the terminator byte, which is already 0 in the new array.
		pos += owner.length + 1;
		// Keeps the 33 timestamp bits and writes them big-endian over 8 bytes.
		long ts = timecode90 & 0x1FFFFFFFFL;
		for (int i = 0; i < 8; i++)
			b[pos + i] = (byte)(ts >> (56 - 8 * i));
		return b;
	}

	private static int putSyncSafe(byte[] b, int pos, int value)
	{
		// Seven bits per byte, high bits first. Worked example: 200 becomes 00 00 01 48.
		for (int i = 0; i < 4; i++)
			b[pos + i] = (byte)((value >> (21 - 7 * i)) & 0x7F);
		return pos + 4;
	}
}
