/*
 * Tests that a transcoder packet sorter session holds audio and video packets for a rendition and
 * hands them to their senders in timecode order. A packet is released only after the submit
 * timecodes for both media have been set. Senders record timecodes and count runIfNeeded calls.
 * flush(false) releases only what is due, and flush(true) releases everything left.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TranscoderPacketSorterSessionTest
{
	/**
	 * Records each released packet's timecode and counts the calls to runIfNeeded.
	 */
	static class Sender implements ITranscoderWorkerSorterSender
	{
		List<Long> received = new ArrayList<Long>();
		int runs = 0;

		public void addSorterPacket(TranscoderPacketSorterHolder sorterHolder)
		{
			received.add(sorterHolder.packetTimecode);
		}

		public void runIfNeeded()
		{
			runs++;
		}
	}

	@Test
	public void handsPacketsOnInTimecodeOrderOnceDue()
	{
		Sender audio = new Sender();
		Sender video = new Sender();
		TranscoderPacketSorterSession sorter = new TranscoderPacketSorterSession(null);
		sorter.setBufferSize(100);
		sorter.addVideoPacket("720p", new TranscoderPacketSorterHolder(video, 9, 40));
		sorter.addAudioPacket("720p", new TranscoderPacketSorterHolder(audio, 8, 23));
		sorter.addVideoPacket("720p", new TranscoderPacketSorterHolder(video, 9, 0));
		sorter.addAudioPacket("720p", new TranscoderPacketSorterHolder(audio, 8, 150));
		sorter.addVideoPacket("720p", new TranscoderPacketSorterHolder(video, 9, 23));

		// Before any submit timecode is set, flush(false) releases nothing even though five
		// packets are queued.
		sorter.flush(false);
		assertEquals(0, video.received.size());

		sorter.addVideoSubmitTimecode(140);
		sorter.addAudioSubmitTimecode(120);
		// Once video is at 140 and audio at 120, video comes out sorted as 0, 23, 40 and audio as
		// 23. Audio 150 stays queued. Video's runIfNeeded is called once for this batch.
		sorter.flush(false);
		assertEquals("[0, 23, 40]", video.received.toString());
		assertEquals("[23]", audio.received.toString());
		assertEquals(1, video.runs);

		// flush(true) forces out the held audio 150 regardless of the submit timecodes.
		sorter.flush(true);
		assertEquals("[23, 150]", audio.received.toString());
	}
}
