/*
 * Builds raw trun and uuid atom bodies by hand and checks what AtomDetailParser reads from them,
 * so the byte layouts here are the parser's expected input.
 */
package com.lanteza.wms.parsers.atom;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

public class AtomDetailParserTest
{
	@Test
	public void trunRecordsFollowItsFlags()
	{
		// data offset, then duration, size and composition offset of each sample
		byte[] data = new byte[8 + 4 + 2 * 12];
		// The flags go in bytes 1 to 3, after the version byte: 0x001 data offset, 0x100 duration,
		// 0x200 size and 0x800 composition offset. 0x004 is not set, so no first sample flags
		// field follows the data offset.
		BufferUtils.intToByteArray(0x000B01, data, 1, 3);
		// A sample count of 2 gives two records of three 4 byte values each, 24 bytes after the 12
		// byte header.
		BufferUtils.intToByteArray(2, data, 4, 4);
		BufferUtils.intToByteArray(500, data, 8, 4);
		int[] values = {400000, 1200, 800000, 333333, 90, 0};
		for (int i = 0; i < values.length; i++)
			BufferUtils.intToByteArray(values[i], data, 12 + 4 * i, 4);
		Atom trun = new Atom("trun");
		trun.setData(data);

		TrunData parsed = AtomDetailParser.parseTrunAtom(trun);

		assertEquals(500, parsed.dataOffset);
		// With no first sample flags present, the parser reports -1.
		assertEquals(-1, parsed.firstSampleFlags);
		assertEquals(2, parsed.records.size());
		assertEquals(1200, parsed.records.get(0).size);
		assertEquals(800000, parsed.records.get(0).ctts);
		assertEquals(333333, parsed.records.get(1).duration);
		assertEquals(90, parsed.records.get(1).size);
	}

	@Test
	public void codecInfoAtomGivesTheSerializedCodecInfo()
	{
		// GUID, version and flags, type, codec, size, then the codec info as MediaCodecInfoVideo serializes it
		MediaCodecInfoVideo info = new MediaCodecInfoVideo();
		info.setCodecId(7);
		info.setVideoWidth(1280);
		info.setVideoHeight(720);
		byte[] serialized = info.serialize();
		// 28 header bytes: 16 of GUID, 4 of version and flags, 2 of type, 4 of codec and 2 of
		// size, then the serialized codec info.
		byte[] data = new byte[28 + serialized.length];
		// The version byte is 1; the flags stay 0.
		data[16] = 1;
		BufferUtils.intToByteArray(9, data, 20, 2);
		BufferUtils.intToByteArray(7, data, 22, 4);
		BufferUtils.intToByteArray(serialized.length, data, 26, 2);
		System.arraycopy(serialized, 0, data, 28, serialized.length);
		Atom uuid = new Atom("uuid");
		uuid.setData(data);

		UUIDCodecInfoData parsed = AtomDetailParser.parseUUIDCodecAtom(uuid);

		assertEquals(9, parsed.type);
		assertEquals(7, parsed.codec);
		// The codec info comes back as a MediaCodecInfoVideo, so width and height survive the
		// serialize and parse round trip.
		assertEquals(1280, ((MediaCodecInfoVideo)parsed.codecInfo).getVideoWidth());
		assertEquals(720, ((MediaCodecInfoVideo)parsed.codecInfo).getVideoHeight());
	}
}
