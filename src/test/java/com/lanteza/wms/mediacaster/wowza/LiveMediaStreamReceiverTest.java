package com.lanteza.wms.mediacaster.wowza;

import static org.junit.Assert.assertFalse;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.vhost.IVHost;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A reconnect of a live stream receiver whose list of source URLs is gone, as resolveURL leaves it
 * when the stream's alias no longer resolves.
 */
public class LiveMediaStreamReceiverTest
{
	private static Object proxy(Class<?> type, final Object answer)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if (method.getReturnType() == int.class)
					return 0;
				return method.getReturnType().isInstance(answer) ? answer : null;
			}
		});
	}

	@Test
	public void failedReconnectLetsTheNextOneStart()
	{
		final IApplicationInstance instance = (IApplicationInstance)proxy(IApplicationInstance.class, proxy(IVHost.class, null));
		LiveMediaStreamReceiver receiver = new LiveMediaStreamReceiver()
		{
			{
				appInstance = instance;
			}
		};
		receiver.isReconnectorRunning = true;
		receiver.new Reconnector(receiver).run();

		assertFalse(receiver.isReconnectorRunning());
	}
}
