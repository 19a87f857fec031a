/*
 * Passes each kind of repeater item through serialize and deserialize and checks the fields that
 * come back. It then gives deserialize a length that is too short and a header whose length field
 * has been changed. wire lays out the bytes as a receiver would get them, and roundTrip reads them
 * back from offset 2. Every read therefore also shows that deserialize works from the offset it is
 * given rather than from zero.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

// Repeater items go from the origin to the edges as a length-prefixed header followed by the TS data.
public class SanJoseRepeaterHolderTest
{
	// what the repeater sends: the serialized header, then the data, behind two bytes of other traffic
	static byte[] wire(SanJoseRepeaterHolder holder)
	{
		// The serialized form keeps the header and the data as separate array slices, each with
		// its own offset and length; they are joined here in that order.
		SanJoseRepeaterHolderSerialized rhs = holder.serialize();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x55);
		out.write(0x55);
		out.write(rhs.header, rhs.hoffset, rhs.hlen);
		// Only some kinds of item carry a data part; the others leave data null, and then only the
		// header is written.
		if (rhs.data != null)
			out.write(rhs.data, rhs.doffset, rhs.dlen);
		return out.toByteArray();
	}

	static SanJoseRepeaterHolder roundTrip(SanJoseRepeaterHolder holder)
	{
		byte[] b = wire(holder);
		// The length b.length - 2 leaves out the two filler bytes, so exactly the bytes that were
		// written are read.
		return SanJoseRepeaterHolder.deserialize(b, 2, b.length - 2);
	}

	@Test
	public void eachKindOfItemComesBackAsSent()
	{
		SanJoseRepeaterHolder start = roundTrip(new SanJoseRepeaterHolder(11, 4, 1, 7, 10, "", 9000, new byte[]{1, 2, 3}));
		assertEquals(SanJoseRepeaterHolder.REPEATER_START, start.getRepeaterType());
		assertEquals(11, start.getSequence());
		assertEquals(4, start.getChunkId());
		assertEquals(9000, start.getTimecode());
		assertEquals(7, start.getVideoCodec());
		assertEquals(10, start.getAudioCodec());
		assertNull(start.getEncUrl());
		assertArrayEquals(new byte[]{1, 2, 3}, start.getEncRepeaterBytes());

		byte[] data = {0, 9, 8, 7, 6, 5, 0};
		SanJoseTSHolder ts = new SanJoseTSHolder(9, 7, data, 1, 5, 9040);
		ts.setKey(true);
		ts.setDuration(40);
		// The TS holder points at bytes 1 to 5 of a seven-byte array. The copyOfRange check below
		// finds 9, 8, 7, 6, 5 and neither zero guard byte, so only that slice travels.
		SanJoseRepeaterHolder tsItem = roundTrip(new SanJoseRepeaterHolder(12, 4, ts));
		SanJoseTSHolder back = tsItem.getHolder();
		assertEquals(SanJoseRepeaterHolder.REPEATER_TS, tsItem.getRepeaterType());
		assertEquals(9040, back.getTimecode());
		assertEquals(9, back.getType());
		assertEquals(7, back.getCodec());
		assertEquals(40, back.getDuration());
		assertTrue(back.isKey());
		assertArrayEquals(new byte[]{9, 8, 7, 6, 5}, Arrays.copyOfRange(back.getBlock(), back.getOffset(), back.getOffset() + back.getLen()));

		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioSampleFrequency(44100);
		audio.setAudioChannels(2);
		SanJoseRepeaterHolder audioItem = new SanJoseRepeaterHolder(13);
		audioItem.setRepeaterType(SanJoseRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		audioItem.setCodecInfoAudio(audio);
		// Codec info is compared with equals, so both the sample rate and the channel count must
		// survive the round trip.
		assertTrue(audio.equals(roundTrip(audioItem).getCodecInfoAudio()));

		assertEquals("stream reset", roundTrip(SanJoseRepeaterHolder.createRepeaterMessage("stream reset")).getRepeaterMessage());
	}

	@Test
	public void damagedItemsAreRefused()
	{
		byte[] b = wire(new SanJoseRepeaterHolder(11, 4, 1, 7, 10, "key", 9000, null));
		// a header length past the end: an empty item, not one read from other bytes
		assertEquals(0, SanJoseRepeaterHolder.deserialize(b, 2, b.length - 3).getRepeaterType());
		// a header shorter than its fields: nothing comes back
		b[3] = 10;
		assertNull(SanJoseRepeaterHolder.deserialize(b, 2, b.length - 2));
	}
}
