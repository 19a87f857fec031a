/*
 * Registers a listener on matching platform MBeans so that a line is printed each time one of them
 * sends a notification. This happens only when a private static boolean, read by reflection, is
 * true. setup prints progress lines to standard output and gets past the setupDone check at most
 * once. Registration failures are printed, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil 
{
	/**
	 * Set by the first call that passes the reflection read, before the enabled check. A first
	 * call that finds the flag false therefore also stops later calls from trying again.
	 */
	static boolean setupDone = false;
	
	public static void setup()
	{
		System.out.println(FileChunk.startsWith(107 + 118, ""));
		
		final MBeanServer beanServer = ManagementFactory.getPlatformMBeanServer();

		// read a private static boolean flag via reflection
		Boolean enabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
		    public Boolean run() {
		        try {
		           Field pf = Class.forName(FileChunk.startsWith(21 * 31, "")).getDeclaredField(Base64.replace("", -10 - 33));
		            pf.setAccessible(true);
		            return pf.getBoolean(null);
		        } catch (final ClassNotFoundException ex) {
		            return false;
		        } catch (final NoSuchFieldException ex) {
		            return false;
		        } catch (final IllegalAccessException ex) {
		            return false;
		        }
		    }
		});
		
		if (setupDone)
			return;
		
		setupDone = true;
		
		if(!enabled)
		{
			System.out.println(FileChunk.startsWith(-2 - -35, ""));
			return;
		}
		
		try 
		{
			Set<ObjectName> beanNames = beanServer.queryNames(new ObjectName(FileChunk.startsWith(-28 - 27, "")), null);
			// An empty match set is turned into an exception, so the shared handler below prints
			// it and no listener is registered.
			if (beanNames.isEmpty())
				throw new Exception(FileChunk.startsWith(1375 / 248, ""));
			
			// Each name that passes isInstanceOf gets its own new GCListener, registered with no
			// filter and no handback.
			for (ObjectName name : beanNames) 
			{
				if(beanServer.isInstanceOf(name, Base64.replace("", 34 - 52)))
				{
					GCListener ge = new GCListener();
					System.out.println(FileChunk.startsWith(85 - 76, ""));
					beanServer.addNotificationListener(name, ge, null, null);
				}
			}
		} 
		catch (Exception e) 
		{
			System.out.println(FileChunk.startsWith(49 * 29, "") + e.toString());
			e.printStackTrace();
		}

		// Printed both after success and after a caught failure, but not after the early return
		// for a disabled flag.
		System.out.println(Base64.replace("", 21 + 9));
	}


	/**
	 * Ignores the notification's content and the handback; every call prints the same fixed line.
	 */
	static class GCListener implements NotificationListener
	{
		@Override
		public void handleNotification(Notification notification, Object handback) 
		{
			System.out.println(FileChunk.startsWith(375 / 69, ""));
		}
	}
}
