/*
 * Checks that onWriteComplete deletes a finished recording only after it has been copied to the
 * output path. The first call is made while a non-empty folder takes the destination name, and the
 * source must survive it. The folder is then emptied, and the second call must leave a file at the
 * destination and remove the source. The vhost, application, instance and stream are proxies.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class ModuleMediaWriterFileMoverTest
{
	/**
	 * Each proxy method returns the first answer that is an instance of its return type, so the
	 * order of the answers decides which one a method gets, and methods that no answer matches
	 * return null.
	 */
	private static Object proxy(Class<?> type, final Object... answers)
	{
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				for (Object answer : answers)
				{
					if (method.getReturnType().isInstance(answer))
						return answer;
				}
				return null;
			}
		});
	}

	@Test
	public void recordingIsMovedOnlyOnceCopied() throws Exception
	{
		File source = File.createTempFile("recording", ".flv");
		source.deleteOnExit();
		// the destination name is taken by a folder that can't be deleted, so the copy fails
		File dest = File.createTempFile("moved", "");
		dest.delete();
		File inside = new File(dest, "other.flv");
		dest.mkdirs();
		inside.createNewFile();
		dest.deleteOnExit();
		inside.deleteOnExit();

		IVHost vhost = (IVHost)proxy(IVHost.class, "vhost");
		IApplicationInstance appInstance = (IApplicationInstance)proxy(IApplicationInstance.class, vhost, proxy(IApplication.class, "app"), "_definst_");
		IMediaStream stream = (IMediaStream)proxy(IMediaStream.class, new MediaStreamMap(appInstance), "recording");

		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.outputPath = dest.getPath();
		mover.fileExtension = ".flv";
		mover.versionExisting = false;
		mover.deleteSource = true;
		mover.onWriteComplete(stream, source);
		// The copy could not land on the occupied destination, so deleteSource must not remove the
		// recording.
		assertTrue(source.exists());

		// Once the folder is empty, the second call is expected to replace it with the copied file
		// and then delete the source.
		inside.delete();
		mover.onWriteComplete(stream, source);
		assertTrue(dest.isFile());
		assertFalse(source.exists());
	}
}
