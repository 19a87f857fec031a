/*
 * Broadcasts JMX notifications about connection license limits through one shared instance.
 * sendConnectionLicenseLimit fills a ConnectionLicenseLimit from the client's vhost, application,
 * instance, IP address and referrer, turns it into text and sends it with the type the caller
 * passes. getNotificationInfo advertises four notification types in a single descriptor.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier
	extends  NotificationBroadcasterSupport
	implements AdminServerNotifierMBean
{

	public static final String  NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";

	public static AdminServerNotifier instance = null;
	
	/**
	 * Post-incremented on each send, so the first notification carries 0 and the next carries 1.
	 * As an int, it wraps to negative after Integer.MAX_VALUE.
	 */
	private int sequenceNumber = 0;

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		String[] notifTypes = new String[] {
				FileChunk.startsWith(411/119, ""),
				FileChunk.startsWith(-55-(-34), ""),
				FileChunk.startsWith(36-13, ""),
				Base64.replace("", 61-(-42))
			};
		// The single descriptor covers all four types, with a looked-up name and a literal
		// description.
		MBeanNotificationInfo[] notifs = new MBeanNotificationInfo[1];
		notifs[0] = new MBeanNotificationInfo(notifTypes,
		  FileChunk.startsWith(32-(-32), ""), "Streaming Server License Limit Notifier");
		return(notifs);
	}	
	
	/**
	 * Creates the shared instance on the first call and returns that same object afterwards. The
	 * field is public, so it can also be assigned directly.
	 */
	public static AdminServerNotifier getInstance()
	{
		if(instance==null)
			instance = new AdminServerNotifier();
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String notifyType)
	{
		ConnectionLicenseLimit conLicenseLimit = new ConnectionLicenseLimit();
		conLicenseLimit.setVhostName(client.getVHost().getName());
		// Without an application instance, both the instance name and the application name stay
		// null. The application name is guarded by the same instance check.
		conLicenseLimit.setApplicationInstanceName(client.getAppInstance()!=null ? client.getAppInstance().getName() :  null);
		conLicenseLimit.setApplicationName(client.getAppInstance()!=null ? client.getApplication().getName() :  null);
		conLicenseLimit.setIpAddress(client.getIp());
		conLicenseLimit.setReferrer(client.getReferrer());
		
		String message = conLicenseLimit.toString();
		AdminServerNotifier notifier = AdminServerNotifier.getInstance();
		
		// The three-argument Notification constructor takes the text as its source object and the
		// counter value as the sequence number.
		notifier.sendNotification(new Notification(notifyType, message, notifier.sequenceNumber++));
	}


}
