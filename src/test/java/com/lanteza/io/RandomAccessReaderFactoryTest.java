/*
 * Checks that the reader factory returns null, not a reader, when that reader's initialisation
 * fails.
 */
package com.lanteza.io;

import static org.junit.Assert.assertNull;

import com.lanteza.wms.stream.IMediaStream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class RandomAccessReaderFactoryTest
{
	@Test
	public void readerWhoseInitFailsIsNotReturned()
	{
		// a stream that gives no file for the name, so the reader's init fails
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return null;
			}
		});
		// The reader is asked to open a name the stream cannot resolve, so the factory must absorb
		// the failure and give null.
		assertNull(RandomAccessReaderFactory.createInstance(null, DirectRandomAccessReader.class.getName(), "/tmp", "missing", "mp4", stream));
	}
}
