package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

// The live HDS job from the chunk writer's TS calls on (startChunk itself copies its box type out of a
// hidden string and stops there): chunks are kept in a window, the repeater feed follows them and the
// live bootstrap lists the last fragments. Box types in the bootstrap are hidden strings and write no bytes.
public class LiveStreamPacketizerSanJoseTest
{
	static void chunk(LiveStreamPacketizerSanJose packetizer, int index)
	{
		long timecode = index * 2000L;
		packetizer.startChunkTS(index, false, LiveStreamPacketizerSanJose.STREAMMODE_TS, 7, 10, timecode, "", null);
		SanJoseTSHolder video = new SanJoseTSHolder(9, 7, new byte[100], 0, 100, timecode);
		video.setKey(true);
		packetizer.addToChunkTS(video);
		packetizer.addToChunkTS(new SanJoseTSHolder(8, 10, new byte[30], 0, 30, timecode + 10));
		packetizer.endChunkTS(timecode + 2000);
	}

	@Test
	public void chunksRepeaterFeedAndBootstrapFollowTheLiveWindow()
	{
		LiveStreamPacketizerSanJose packetizer = new LiveStreamPacketizerSanJose();
		packetizer.setTitleStr("live");
		for (int i = 1; i <= 12; i++)
			chunk(packetizer, i);

		assertArrayEquals(new long[]{3, 12}, packetizer.getChunkRange());
		assertNull(packetizer.getChunkByIndex(2));
		LiveStreamPacketizerSanJoseChunk last = packetizer.getChunkByFilename("media_12.abst");
		assertSame(last, packetizer.getChunkByIndex(12));
		assertEquals(2000, last.getDuration());
		assertEquals(130, last.getSize());
		assertEquals(1, last.getVideoKeyCount());
		assertEquals(1, last.getAudioCount());

		// the feed keeps the chunks within four of the newest: start, two packets and end of chunks 8 to 12
		List<SanJoseRepeaterHolder> feed = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(feed, -1);
		assertEquals(20, feed.size());
		assertEquals(8, feed.get(0).getChunkId());
		assertEquals(SanJoseRepeaterHolder.REPEATER_START, feed.get(0).getRepeaterType());
		List<SanJoseRepeaterHolder> tail = new ArrayList<SanJoseRepeaterHolder>();
		packetizer.getRepeaterItemsSanJose(tail, packetizer.getRepeaterLastSeqence() - 1);
		assertEquals(2, tail.size());
		assertEquals(SanJoseRepeaterHolder.REPEATER_END, tail.get(1).getRepeaterType());

		byte[] abst = packetizer.getABSTFullData();
		assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		assertEquals(12, BufferUtils.byteArrayToInt(abst, 8, 4));
		assertEquals(0x21, abst[12]);
		assertEquals(1000, BufferUtils.byteArrayToInt(abst, 13, 4));
		assertEquals(24000, BufferUtils.byteArrayToLong(abst, 17, 8));
		// fragment runs: the window of four plus one, numbered by chunk, with start and duration
		int runs = abst.length - 5 * 16;
		assertEquals(5, BufferUtils.byteArrayToInt(abst, runs - 4, 4));
		for (int i = 0; i < 5; i++)
		{
			assertEquals(8 + i, BufferUtils.byteArrayToInt(abst, runs + i * 16, 4));
			assertEquals((8 + i) * 2000L, BufferUtils.byteArrayToLong(abst, runs + i * 16 + 4, 8));
			assertEquals(2000, BufferUtils.byteArrayToInt(abst, runs + i * 16 + 12, 4));
		}

		// a live point further back keeps the reserve of chunks in front of it
		packetizer.setLivePointChunkCount(3);
		chunk(packetizer, 13);
		assertEquals(22000, BufferUtils.byteArrayToLong(packetizer.getABSTFullData(), 17, 8));
	}

	@Test
	public void aChunkThatCannotBeEncryptedKeepsNoPlainData()
	{
		// a key file whose key is not 32 hex digits gives an info without key bytes
		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(3);
		chunk.addBlock(new byte[]{1, 2, 3, 4}, 0, 4);
		LiveStreamPacketizerSanJoseUtils.encryptChunk(chunk, new SanJoseEncInfo("0102", null, "key"));
		assertEquals(0, chunk.getBlockList().size());
	}
}
