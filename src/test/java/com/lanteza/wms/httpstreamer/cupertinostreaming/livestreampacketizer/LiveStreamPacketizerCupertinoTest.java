/*
 * Runs packets through the live packetizer and parses the TS blocks it emits: the header block
 * with PAT and PMT, the video PES with its timestamps and NAL units, and the audio PES with its
 * ADTS frames. The helpers read PIDs, 33-bit timestamps and per-PID payloads from 188-byte
 * packets. A second chunk checks that continuity counters carry on across chunks.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// The live HLS job: packets handed to the packetizer come out as the TS blocks of a chunk.
public class LiveStreamPacketizerCupertinoTest
{
	/**
	 * The parameter sets carried inside the avcc record; the test finds them again after their
	 * start codes.
	 */
	static final byte[] SPS = {0x67, 0x64, 0, 0x1F, 0x11};
	static final byte[] PPS = {0x68, (byte)0xEE, 0x3C};

	static AMFPacket packet(int type, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 0, body.length);
		packet.addDataEx(body, 0, 0, body.length);
		return packet;
	}

	/**
	 * The 13-bit PID of packet p: the low five bits of byte 1 and all of byte 2.
	 */
	static int pid(byte[] ts, int p)
	{
		return ((ts[p * 188 + 1] & 0x1F) << 8) | (ts[p * 188 + 2] & 0xFF);
	}

	/**
	 * Reads a 5-byte PES timestamp around its marker bits: 3 bits from the first byte, then 15
	 * bits from each following pair.
	 */
	static long timestamp(byte[] b, int pos)
	{
		return ((long)(b[pos] & 0x0E) << 29) | ((b[pos + 1] & 0xFF) << 22) | ((b[pos + 2] & 0xFE) << 14) | ((b[pos + 3] & 0xFF) << 7) | ((b[pos + 4] & 0xFF) >> 1);
	}

	// the payload of 188-byte packets of one PID, checking sync byte, start flag and continuity counters
	static byte[] payload(byte[] ts, int pid, int firstCounter)
	{
		assertEquals(0, ts.length % 188);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int p = 0; p < ts.length / 188; p++)
		{
			int o = p * 188;
			assertEquals(0x47, ts[o] & 0xFF);
			assertEquals(pid, pid(ts, p));
			// Only the first packet of the PES may carry the payload-start flag.
			assertEquals(p == 0, (ts[o + 1] & 0x40) != 0);
			// The 4-bit continuity counter must rise by one per packet from firstCounter and wrap
			// at 16.
			assertEquals((firstCounter + p) & 0x0F, ts[o + 3] & 0x0F);
			// The payload starts after the 4-byte header, plus the adaptation field and its length
			// byte when flag 0x20 is set.
			int start = o + 4 + ((ts[o + 3] & 0x20) != 0 ? 1 + (ts[o + 4] & 0xFF) : 0);
			out.write(ts, start, o + 188 - start);
		}
		return out.toByteArray();
	}

	/**
	 * Builds one chunk at timecode: the decoder configuration, a 400-byte key frame, and one audio
	 * holder grouping three 100-byte frames 23 ms apart. It then ends the chunk 2000 ms later and
	 * collects the block of each repeater item that has one.
	 */
	static List<byte[]> chunk(LiveStreamPacketizerCupertino packetizer, long timecode)
	{
		MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
		videoInfo.setCodecId(7);
		MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
		audioInfo.setCodecId(10);
		packetizer.startChunk(1, 7, videoInfo, 10, audioInfo, timecode, timecode * 90);

		byte[] avcc = {0x17, 0, 0, 0, 0, 1, 0x64, 0, 0x1F, (byte)0xFF, (byte)0xE1, 0, 5, 0x67, 0x64, 0, 0x1F, 0x11, 1, 0, 3, 0x68, (byte)0xEE, 0x3C};
		packetizer.addToChunk(new CupertinoPacketHolder(packet(9, avcc), 9, 7, true, timecode, timecode * 90));
		// Five header bytes, a 4-byte NAL length in bytes 5 to 8 of 1*256+144 = 400, then the
		// 400-byte NAL starting 0x65; byte 4 is the 40 that later separates PTS from DTS.
		byte[] frame = new byte[5 + 4 + 400];
		frame[0] = 0x17;
		frame[1] = 1;
		frame[4] = 40;
		frame[7] = 1;
		frame[8] = (byte)144;
		frame[9] = 0x65;
		CupertinoPacketHolder video = new CupertinoPacketHolder(packet(9, frame), 9, 7, false, timecode, timecode * 90);
		video.setKey(true);
		packetizer.addToChunk(video);

		// A holder with no packet of its own, grouping the three audio frames added below.
		CupertinoPacketHolder audio = new CupertinoPacketHolder(null, 8, 10, false, timecode, timecode * 90);
		audio.setCodecInfo(audioInfo);
		for (int i = 0; i < 3; i++)
		{
			byte[] body = new byte[2 + 100];
			body[0] = (byte)0xAF;
			body[1] = 1;
			body[2] = (byte)i;
			audio.addHolder(new CupertinoPacketHolder(packet(8, body), 8, 10, false, timecode + i * 23, (timecode + i * 23) * 90));
		}
		packetizer.addToChunk(audio);
		packetizer.endChunk(timecode + 2000);

		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		packetizer.getRepeaterItems(items, -1);
		List<byte[]> blocks = new ArrayList<byte[]>();
		for (CupertinoRepeaterHolder item : items)
		{
			if (item.getHolder() != null)
				blocks.add(Arrays.copyOfRange(item.getHolder().getBlock(), item.getHolder().getOffset(), item.getHolder().getOffset() + item.getHolder().getLen()));
		}
		return blocks;
	}

	/**
	 * Finds the first block whose leading packet, or its second packet when the block starts with
	 * a PAT, has the given PID.
	 */
	static byte[] block(List<byte[]> blocks, int pid)
	{
		for (byte[] b : blocks)
		{
			if (pid(b, b.length > 188 && pid(b, 0) == 0 ? 1 : 0) == pid)
				return b;
		}
		return null;
	}

	@Test
	public void h264AndAacBecomeTsPacketsWithPatPmtCountersAndTimestamps()
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		List<byte[]> blocks = chunk(packetizer, 10000);

		byte[] header = blocks.get(0);
		// Two 188-byte packets, PAT then PMT.
		assertEquals(376, header.length);
		assertEquals(0, pid(header, 0));
		assertEquals(CupertinoTSPacketizer.PID_PMT, pid(header, 1));
		// The section length sits in the PMT's table header, after the 4-byte TS header and the
		// pointer byte.
		int sectionLen = ((header[188 + 6] & 0x0F) << 8) | (header[188 + 7] & 0xFF);
		// A CRC run over the whole section, including its CRC trailer, gives 0 when the trailer
		// matches.
		assertEquals(0, CupertinoTSPacketizer.crc32(header, 188 + 5, 3 + sectionLen));
		// Stream types of the first and second PMT entries: the first at byte 17, the next five
		// bytes on.
		assertEquals(0x1B, header[188 + 17] & 0xFF);
		assertEquals(0x0F, header[188 + 22] & 0xFF);

		byte[] videoTs = block(blocks, CupertinoTSPacketizer.PID_VIDEO);
		// The flags byte of the first video packet's adaptation field must have both the
		// random-access and the PCR bits set.
		assertTrue((videoTs[5] & 0x50) == 0x50);
		byte[] pes = payload(videoTs, CupertinoTSPacketizer.PID_VIDEO, 0);
		assertArrayEquals(new byte[]{0, 0, 1, (byte)0xE0}, Arrays.copyOf(pes, 4));
		// PTS sits at offset 9 and DTS at 14; 10000 ms gives 900000, and the PTS adds the frame's
		// 40 ms, that is 3600 more.
		assertEquals(900000 + 40 * 90, timestamp(pes, 9));
		assertEquals(900000, timestamp(pes, 14));
		// The slice follows a 19-byte PES header (9 fixed bytes plus two 5-byte timestamps), a
		// 6-byte delimiter, and a 4-byte start code before each of SPS, PPS and the slice:
		// 19+6+9+7+4 = 45, leaving 400 bytes of a 445-byte PES.
		byte[] slice = Arrays.copyOfRange(pes, 19 + 6 + 4 + SPS.length + 4 + PPS.length + 4, pes.length);
		assertArrayEquals(new byte[]{0, 0, 0, 1, 9, (byte)0xF0, 0, 0, 0, 1, 0x67}, Arrays.copyOfRange(pes, 19, 30));
		assertEquals(400, slice.length);
		assertEquals(0x65, slice[0]);

		byte[] audioPes = payload(block(blocks, CupertinoTSPacketizer.PID_AUDIO), CupertinoTSPacketizer.PID_AUDIO, 0);
		assertEquals(0xC0, audioPes[3] & 0xFF);
		assertEquals(900000, timestamp(audioPes, 9));
		// Each frame is 107 bytes: a 7-byte header plus the 100 bytes left after the body's two
		// leading bytes. The loop checks the sync word, the 13-bit frame length and the index
		// byte.
		for (int i = 0, pos = 14; i < 3; i++, pos += 107)
		{
			assertEquals(0xFFF1, ((audioPes[pos] & 0xFF) << 8) | (audioPes[pos + 1] & 0xFF));
			assertEquals(107, ((audioPes[pos + 3] & 3) << 11) | ((audioPes[pos + 4] & 0xFF) << 3) | ((audioPes[pos + 5] & 0xFF) >> 5));
			// The first payload byte is the frame index i set in the chunk builder.
			assertEquals(i, audioPes[pos + 7]);
		}

		// the counters run on into the next chunk
		List<byte[]> next = chunk(packetizer, 12000);
		// The block three from the end starts with counter 1, one past the first chunk's. The
		// video packets resume at 3, after the first chunk's 445-byte PES used counters 0, 1 and
		// 2.
		assertEquals(1, next.get(next.size() - 3)[3] & 0x0F);
		payload(block(next.subList(next.size() - 3, next.size()), CupertinoTSPacketizer.PID_VIDEO), CupertinoTSPacketizer.PID_VIDEO, 3);
	}

	@Test
	public void tsHeaderOfAStreamWithoutH264VideoDeclaresOnlyTheAudio()
	{
		LiveStreamPacketizerCupertino packetizer = new LiveStreamPacketizerCupertino();
		MediaCodecInfoAudio audioInfo = new MediaCodecInfoAudio();
		audioInfo.setCodecId(10);
		// Sorenson H.263 video, which the packet handler does not packetize
		packetizer.startChunk(1, 2, null, 10, audioInfo, 10000, 900000);
		packetizer.endChunk(12000);

		List<CupertinoRepeaterHolder> items = new ArrayList<CupertinoRepeaterHolder>();
		packetizer.getRepeaterItems(items, -1);
		CupertinoTSHolder header = null;
		// Keeps the first holder that is not null, the header block.
		for (CupertinoRepeaterHolder item : items)
		{
			if (header == null)
				header = item.getHolder();
		}
		// The second 188-byte packet of the header is the PMT.
		byte[] pmt = Arrays.copyOfRange(header.getBlock(), header.getOffset() + 188, header.getOffset() + 376);
		// Bytes 13 and 14 hold the PMT's PCR PID, which must be the audio PID, and byte 17 holds
		// the type of the first entry, the audio type seen in the first test.
		assertEquals(CupertinoTSPacketizer.PID_AUDIO, ((pmt[13] & 0x1F) << 8) | (pmt[14] & 0xFF));
		assertEquals(0x0F, pmt[17] & 0xFF);
	}
}
