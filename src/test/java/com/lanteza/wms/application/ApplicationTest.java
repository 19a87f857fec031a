/*
 * Checks that when a listener throws while an application instance is being created, the
 * application neither returns nor keeps that instance. The shared licence map is swapped for one
 * that answers every key with one, and it is restored in finally.
 */
package com.lanteza.wms.application;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.VHost;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ApplicationTest
{
	@Test
	public void instanceWhoseCreationFailsIsNotKept()
	{
		// The static map is saved first so the finally block can put it back for any other test
		// that reads it.
		Map sinfo = MediaStreamBase.sinfo;
		// test only: what a passed licence check would have put in the licence information
		MediaStreamBase.sinfo = new HashMap()
		{
			public Object get(Object key)
			{
				return BigInteger.ONE;
			}
		};
		Application application = new Application("live", new VHost("_defaultVHost_"));
		application.addApplicationInstanceListener(new IApplicationInstanceNotify()
		{
			public void onApplicationInstanceCreate(IApplicationInstance appInstance)
			{
				throw new IllegalStateException("listener failed");
			}

			public void onApplicationInstanceDestroy(IApplicationInstance appInstance)
			{
			}
		});
		try
		{
			assertNull(application.getAppInstance("_definst_"));
			// This second check shows the failed instance was not left registered under its name.
			assertFalse(application.isAppInstanceLoaded("_definst_"));
		}
		finally
		{
			MediaStreamBase.sinfo = sinfo;
		}
	}
}
