/*
 * Checks that asking a stream map twice for the same clientless stream returns the same stream and
 * fires the create notification once. The host and application instance are dynamic proxies built
 * from a list of answers. The map therefore sees a stream type list naming the disconnected stream
 * class under "test", empty module functions and empty properties.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamMapTest
{
	/**
	 * Each call returns the first answer whose class fits the method's return type; boolean
	 * methods with no fitting answer get false, and all other methods get null.
	 */
	private static Object proxy(Class<?> type, final Object... answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) ->
		{
			for (Object answer : answers)
			{
				if (method.getReturnType().isInstance(answer))
					return answer;
			}
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
	}

	@Test
	public void clientlessStreamIsAnnouncedOnceWhenMade()
	{
		StreamList streamTypes = new StreamList();
		streamTypes.getStreamDefs().put("test", new StreamItem("test", MediaStreamDisconnected.class.getName(), ""));
		IVHost vhost = (IVHost)proxy(IVHost.class, streamTypes);
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, vhost, new ModuleFunctions(), new WMSProperties());
		MediaStreamMap streams = new MediaStreamMap(appInstance);
		final List<IMediaStream> created = new ArrayList<IMediaStream>();
		streams.addMediaStreamListener(new IMediaStreamNotify()
		{
			public void onMediaStreamCreate(IMediaStream stream) { created.add(stream); }
			public void onMediaStreamDestroy(IMediaStream stream) {}
		});

		// Stream 5 of type "test": the first call makes it, and the second must find the same
		// object.
		IMediaStream stream = streams.getStreamClientless(5, "test");
		assertSame(stream, streams.getStreamClientless(5, "test"));

		// Two calls, one create event.
		assertEquals(1, created.size());
	}
}
