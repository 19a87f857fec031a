/*
 * Converts playlist requests given in UTC or packet time into DVR time through a two-entry time
 * map, and checks that a request already in DVR time comes back as the same object. Each call to
 * timeMap builds a new DvrInternalManifest and takes its time map, so no test shares state with
 * another.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrTimeScaleUtilsTest
{
	/**
	 * Recording starts at packet time 500 / UTC 1,000,000; a time reset at DVR time 10,000 restarts packet time at 0.
	 */
	private static IDvrTimeMap timeMap()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 500, 1000000, new TimeMapRecord(0, 500, 1000000)));
		entries.add(new DvrManifestTimeMapEntry(1, 5, 10000, 0, 1030000, new TimeMapRecord(10000, 0, 1030000)));
		IDvrManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(entries);
		return manifest.getTimeMap();
	}

	private static DvrPlaylistRequest request(IDvrConstants.DvrTimeScale scale, long start, long end)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(scale);
		request.setPlaylistStart(start);
		request.setPlaylistEnd(end);
		return request;
	}

	@Test
	public void utcTimesConvertThroughTheMappingBeforeThem()
	{
		// 1,004,000 falls after the first mapping, giving 1,004,000 - 1,000,000 + 0 = 4000.
		// 1,035,000 falls after the second, giving 1,035,000 - 1,030,000 + 10,000 = 15,000.
		DvrPlaylistRequest converted = DvrTimeScaleUtils.convertToDvrTimeScale(timeMap(), request(IDvrConstants.DvrTimeScale.UTC_TIME, 1004000, 1035000));
		assertEquals(IDvrConstants.DvrTimeScale.DVR_TIME, converted.getTimeScale());
		assertEquals(4000, converted.getPlaylistStart());
		assertEquals(15000, converted.getPlaylistEnd());
	}

	@Test
	public void packetTimesConvertThroughTheLatestResetAndUnplacedTimesStartTheRecording()
	{
		// The end, 2500, goes through the reset: 10,000 + 2500 - 0 = 12,500. The start, 400, comes
		// out as 0, the beginning of the recording, rather than as 10,400 through the reset.
		DvrPlaylistRequest converted = DvrTimeScaleUtils.convertToDvrTimeScale(timeMap(), request(IDvrConstants.DvrTimeScale.PACKET_TIME, 400, 2500));
		assertEquals(0, converted.getPlaylistStart());
		assertEquals(12500, converted.getPlaylistEnd());
	}

	@Test
	public void dvrTimeRequestsStayAsTheyAre()
	{
		DvrPlaylistRequest request = request(IDvrConstants.DvrTimeScale.DVR_TIME, 3000, 0);
		assertSame(request, DvrTimeScaleUtils.convertToDvrTimeScale(timeMap(), request));
		// dvrToUtc works the other way: 13,000 lies past DVR 10,000, so the result is 1,030,000 +
		// 3000 = 1,033,000.
		assertEquals(1033000, timeMap().dvrToUtc(13000));
	}
}
