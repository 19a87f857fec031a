/*
 * Feeds the Smooth Streaming live packetizer a run of two-second video fragments and checks which
 * fragments it still holds and the playlist duration it reports. Times passed in are in units of
 * 100 ns, so TWO_SECONDS is 20,000,000. Each addFragment call starts a fragment, ends it and then
 * sets its header, and trimming follows from these calls.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.lanteza.util.PacketFragment;

import org.junit.Test;

public class SmoothStreamingLiveWindowTest
{
	static final long TWO_SECONDS = 2000 * 10000L;

	static void addFragment(LiveStreamPacketizerSmoothStreaming packetizer, long start)
	{
		packetizer.startFragmentVideo(start);
		packetizer.endFragmentVideo(start, start + TWO_SECONDS);
		SmoothStreamingFragmentHeader header = new SmoothStreamingFragmentHeader();
		header.setHeaderData(new PacketFragment(new byte[8]));
		packetizer.setFragmentVideoHeader(start, header, new SmoothStreamingMediaInfoVideo());
	}

	@Test
	public void livePlaylistKeepsItsBufferWindowOfFragments()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		for (int i = 0; i < 60; i++)
			addFragment(packetizer, i * TWO_SECONDS);

		// the default buffer target is 50s before the latest start (116s) when the last fragment came in
		assertEquals(54000, packetizer.getPlaylistDuration());
		assertNotNull(packetizer.getVideoPacket(59 * TWO_SECONDS, false));
		assertNotNull(packetizer.getVideoPacket(33 * TWO_SECONDS, false));
		// Fragment 33 starts at 66 s, exactly 50 s before 116 s, and is the oldest one kept;
		// fragment 32 at 64 s has been dropped.
		assertNull(packetizer.getVideoPacket(32 * TWO_SECONDS, false));
		assertNull(packetizer.getVideoPacket(0, false));
	}

	@Test
	public void fewFragmentsAreKeptWhateverTheirAge()
	{
		LiveStreamPacketizerSmoothStreaming packetizer = new LiveStreamPacketizerSmoothStreaming();
		addFragment(packetizer, 0);
		addFragment(packetizer, 1000 * TWO_SECONDS);
		assertNotNull(packetizer.getVideoPacket(0, false));
		// Both fragments survive even though 2000 s lie between them, so the duration runs from 0
		// to the end of the second fragment: 1000 * 2 s + 2 s = 2002 s.
		assertEquals(2002000, packetizer.getPlaylistDuration());
	}
}
