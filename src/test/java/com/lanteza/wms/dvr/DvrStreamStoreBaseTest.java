/*
 * Tests two steps of the repeater DVR stream store. One checks that the UTC delegate is handed the
 * video holder's packet when first audio and video holders are both given. The other checks that
 * storing the first chunk reports a time reset whose time map record carries the video packet's
 * timecode. stub builds proxies that stand in for the stream manager and its application instance.
 */
package com.lanteza.wms.dvr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

import java.lang.reflect.Proxy;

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
		// The delegate returns the base unchanged and only records which packet arrived as video.
		store.utcDelegate = (base, aUtc, aAmfUtc, aPacket, vUtc, vAmfUtc, vPacket) ->
		{
			seen[0] = vPacket;
			return base;
		};

		// The audio holder is passed first, so the check catches the two holders being swapped.
		store.determineUtcTimes(new DvrPacketHolder(audio, 8, 10, true, 0, 0), new DvrPacketHolder(video, 9, 7, true, 0, 0), null);

		assertSame(video, seen[0]);
	}

	// answers each call with an empty value of its return type, and keeps the time map record of a time reset
	private static Object stub(Class<?> type, Object[] record)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
		{
			Class<?> returnType = method.getReturnType();
			if (method.getName().equals("notifyTimeReset"))
				record[0] = args[3];
			if (returnType == boolean.class)
				return Boolean.FALSE;
			// Primitive results get zero or false because a proxy returning null for a primitive
			// return type throws NullPointerException when the value is unboxed.
			if (returnType == int.class || returnType == long.class)
				return returnType == int.class ? (Object)Integer.valueOf(0) : (Object)Long.valueOf(0);
			if (returnType == WMSProperties.class)
				return new WMSProperties();
			if (returnType == DvrApplicationContext.class)
				return new DvrApplicationContext(null);
			// An application instance is stubbed with the same record array, so a reset reported
			// through it is captured too; strings come back empty and every other type null.
			return returnType == IApplicationInstance.class ? stub(returnType, record) : returnType == String.class ? "" : null;
		});
	}

	@Test
	public void firstChunkNotifiesTheTimeResetWithItsTimeMapping()
	{
		Object[] record = new Object[1];
		DvrRepeaterStreamStore store = new DvrRepeaterStreamStore((IDvrStreamManager)stub(IDvrStreamManager.class, record), "stream")
		{
			// Overridden so the store records into a plain internal manifest.
			public void createManifest()
			{
				manifest = new DvrInternalManifest();
			}
		};
		store.init();
		// Both flags are set after init so recording is on for the chunk stored below.
		store.canRecord = true;
		store.isRecording = true;

		// The video holder's packet timecode of 5000 is the value the reset record must carry.
		store.storeChunks(2000, new DvrPacketHolder(new AMFPacket(9, 0, 0), 9, 7, false, 5000, 0), 0, null, 0, null);

		assertEquals(5000, ((TimeMapRecord)record[0]).getPacketTimecode());
	}
}
