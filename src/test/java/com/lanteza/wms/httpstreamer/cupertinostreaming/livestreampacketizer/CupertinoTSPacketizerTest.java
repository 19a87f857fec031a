package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CupertinoTSPacketizerTest
{
	static AMFPacket packet(int type, byte[] body)
	{
		AMFPacket packet = new AMFPacket(type, 0, body.length);
		packet.addDataEx(body, 0, 0, body.length);
		return packet;
	}

	static int pid(byte[] ts, int p)
	{
		return ((ts[p * 188 + 1] & 0x1F) << 8) | (ts[p * 188 + 2] & 0xFF);
	}

	static long timestamp(byte[] b, int pos)
	{
		return ((long)(b[pos] & 0x0E) << 29) | ((b[pos + 1] & 0xFF) << 22) | ((b[pos + 2] & 0xFE) << 14) | ((b[pos + 3] & 0xFF) << 7) | ((b[pos + 4] & 0xFF) >> 1);
	}

	// the payload of the packets of one PID, packet by packet, with continuity counters checked
	static byte[] payload(byte[] ts, int pid, int firstCounter)
	{
		assertEquals(0, ts.length % 188);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int cc = firstCounter;
		for (int p = 0; p < ts.length / 188; p++)
		{
			int o = p * 188;
			assertEquals(0x47, ts[o] & 0xFF);
			assertEquals(pid, pid(ts, p));
			assertEquals(p == 0, (ts[o + 1] & 0x40) != 0);
			assertEquals(cc, ts[o + 3] & 0x0F);
			cc = (cc + 1) & 0x0F;
			int start = o + 4 + ((ts[o + 3] & 0x20) != 0 ? 1 + (ts[o + 4] & 0xFF) : 0);
			out.write(ts, start, o + 188 - start);
		}
		return out.toByteArray();
	}

	@Test
	public void headerHasPatAndPmtWithValidCrc()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		byte[] header = packetizer.getTSHeader(7, new MediaCodecInfoVideo(), 10, new MediaCodecInfoAudio(), false);
		assertEquals(376, header.length);
		assertEquals(0, pid(header, 0));
		assertEquals(CupertinoTSPacketizer.PID_PMT, ((header[15] & 0x1F) << 8) | (header[16] & 0xFF));
		assertEquals(CupertinoTSPacketizer.PID_PMT, pid(header, 1));
		int sectionLen = ((header[188 + 6] & 0x0F) << 8) | (header[188 + 7] & 0xFF);
		assertEquals(0, CupertinoTSPacketizer.crc32(header, 188 + 5, 3 + sectionLen));
		assertEquals(0x1B, header[188 + 17] & 0xFF);
		assertEquals(0x0F, header[188 + 22] & 0xFF);
		byte[] next = packetizer.getTSHeader(7, null, 10, null, false);
		assertEquals(1, next[3] & 0x0F);
		packetizer.resetCounters();
		assertEquals(0, packetizer.getTSHeader(7, null, 10, null, false)[3] & 0x0F);
	}

	@Test
	public void h264KeyFrameBecomesAnnexBPesWithPtsAndDts()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		byte[] sps = {0x67, 0x64, 0, 0x1F, 0x11};
		byte[] pps = {0x68, (byte)0xEE, 0x3C};
		byte[] avcc = {0x17, 0, 0, 0, 0, 1, 0x64, 0, 0x1F, (byte)0xFF, (byte)0xE1, 0, 5, 0x67, 0x64, 0, 0x1F, 0x11, 1, 0, 3, 0x68, (byte)0xEE, 0x3C};
		packetizer.videoCodecConfigIngest(packet(9, avcc));
		byte[] slice = new byte[400];
		slice[0] = 0x65;
		byte[] frame = new byte[5 + 4 + slice.length];
		frame[0] = 0x17;
		frame[1] = 1;
		frame[4] = 40;
		frame[7] = (byte)(slice.length >> 8);
		frame[8] = (byte)slice.length;
		System.arraycopy(slice, 0, frame, 9, slice.length);
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet(9, frame), 9, 7, false, 10000, 900000);
		byte[] ts = packetizer.videoPacketToTS(holder);
		assertTrue((ts[5] & 0x10) != 0 && (ts[5] & 0x40) != 0);
		byte[] pes = payload(ts, CupertinoTSPacketizer.PID_VIDEO, 0);
		assertArrayEquals(new byte[]{0, 0, 1, (byte)0xE0}, java.util.Arrays.copyOf(pes, 4));
		assertEquals(0xC0, pes[7] & 0xFF);
		assertEquals(900000 + 40 * 90, timestamp(pes, 9));
		assertEquals(900000, timestamp(pes, 14));
		byte[] es = java.util.Arrays.copyOfRange(pes, 19, pes.length);
		byte[] expect = new byte[6 + 4 + sps.length + 4 + pps.length + 4 + slice.length];
		int pos = 0;
		for (byte[] nal : new byte[][]{{9, (byte)0xF0}, sps, pps, slice})
		{
			expect[pos + 3] = 1;
			System.arraycopy(nal, 0, expect, pos + 4, nal.length);
			pos += 4 + nal.length;
		}
		assertArrayEquals(expect, es);
		assertNull(packetizer.videoPacketToTS(new CupertinoPacketHolder(packet(9, avcc), 0)));
	}

	@Test
	public void aacGroupBecomesAdtsFramesInOnePes()
	{
		CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
		List<CupertinoPacketHolder> group = new ArrayList<CupertinoPacketHolder>();
		group.add(new CupertinoPacketHolder(packet(8, new byte[]{(byte)0xAF, 0, 0x12, 0x10}), 0));
		for (int i = 0; i < 3; i++)
		{
			byte[] body = new byte[2 + 100];
			body[0] = (byte)0xAF;
			body[1] = 1;
			body[2] = (byte)i;
			group.add(new CupertinoPacketHolder(packet(8, body), 180000 + i * 1920));
		}
		byte[] pes = payload(packetizer.audioPacketsToTS(group), CupertinoTSPacketizer.PID_AUDIO, 0);
		assertEquals(0xC0, pes[3] & 0xFF);
		assertEquals(pes.length - 6, ((pes[4] & 0xFF) << 8) | (pes[5] & 0xFF));
		assertEquals(180000, timestamp(pes, 9));
		int pos = 14;
		for (int i = 0; i < 3; i++)
		{
			assertEquals(0xFF, pes[pos] & 0xFF);
			assertEquals(0xF1, pes[pos + 1] & 0xFF);
			assertEquals(1, (pes[pos + 2] & 0xC0) >> 6);
			assertEquals(4, (pes[pos + 2] >> 2) & 0x0F);
			int frameLen = ((pes[pos + 3] & 3) << 11) | ((pes[pos + 4] & 0xFF) << 3) | ((pes[pos + 5] & 0xFF) >> 5);
			assertEquals(107, frameLen);
			assertEquals(i, pes[pos + 7]);
			pos += frameLen;
		}
		assertEquals(pes.length, pos);
	}
}
