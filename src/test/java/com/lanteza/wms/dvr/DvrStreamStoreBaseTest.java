package com.lanteza.wms.dvr;

import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;

import org.junit.Test;

public class DvrStreamStoreBaseTest
{
	@Test
	public void utcDelegateGetsTheFirstVideoPacket()
	{
		AMFPacket audio = new AMFPacket(8, 0, 0);
		AMFPacket video = new AMFPacket(9, 0, 0);
		AMFPacket[] seen = new AMFPacket[1];
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore(null, "stream");
		store.utcDelegate = (base, aUtc, aAmfUtc, aPacket, vUtc, vAmfUtc, vPacket) ->
		{
			seen[0] = vPacket;
			return base;
		};

		store.determineUtcTimes(new DvrPacketHolder(audio, 8, 10, true, 0, 0), new DvrPacketHolder(video, 9, 7, true, 0, 0), null);

		assertSame(video, seen[0]);
	}
}
