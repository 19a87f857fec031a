/*
 * Holds a worker thread's context: the host, client and application instance it serves, and a log
 * context string built from them on demand. setClient and setAppInstance bind a client or an
 * application instance, take the host from it and drop the cached log context. reset and clear
 * unbind them again so the thread can be reused.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vHost = null;
	// true when no vhost was given, so it is taken from the client
	boolean vHostDerived = false;
	String logContext = null;
	Client client = null;
	IApplicationInstance appInstance = null;

	public VHostWorkerThread(Runnable target, IVHost vhost)
	{
		super(target);
		vHost = vhost;
		// Fixed at construction; only when it is true do setClient, reset and clear overwrite
		// vHost, while setAppInstance overwrites it either way.
		vHostDerived = vHost == null;
	}

	public VHostWorkerThread(IVHost vhost)
	{
		vHost = vhost;
		vHostDerived = vHost == null;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Unlike clear, this leaves appInstance bound; setClient drops the cached log context.
	 */
	public void reset()
	{
		setClient(null);
		if (vHostDerived)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clear()
	{
		logContext = null;
		client = null;
		appInstance = null;
		if (vHostDerived)
			vHost = null;
		WMSLoggerFactory.resetMDC();
	}

	public void clearContext()
	{
		logContext = null;
	}

	/**
	 * Key must be non-null. With no client bound, this only refreshes the duration of the
	 * application instance, or of the server when none is bound, and returns. Otherwise it updates
	 * or clears the client's logging values, then refreshes the duration at the level the key
	 * selects.
	 */
	public void updateLoggingValues(String key, IMediaStream stream)
	{
		if (key.equals(Base64.replace("", 272 / 59)))
			Server.getInstance().updateLoggingDuration();
		if (client == null)
		{
			if (appInstance != null)
				((ApplicationInstance) appInstance).updateLoggingDuration();
			else
				Server.getInstance().updateLoggingDuration();
			return;
		}
		IClient logClient = null;
		// logClient is resolved only for this key, and the stream's own client is preferred over
		// the bound one.
		if (key.equals(Base64.replace("", 1308 / 194)))
		{
			if (stream != null)
				logClient = stream.getClient();
			if (logClient == null)
				logClient = client;
		}
		if (key.equals(Base64.replace("", -19 - -40)))
			((Client) logClient).updateLoggingValues();
		else if (key.equals(FileChunk.startsWith(52 + 126, "")))
			client.updateLoggingValues();
		else
			client.clearLoggingValues();
		if (key.equals(FileChunk.startsWith(61 - 53, "")))
			Server.getInstance().updateLoggingDuration();
		else if (key.equals(Base64.replace("", 8 - 34)))
			client.getVHost().updateLoggingDuration();
		else if (key.equals(FileChunk.startsWith(11 * 61, "")) || key.equals(Base64.replace("", 753 / 201)))
		{
			if (client.getAppInstance() != null)
				((ApplicationInstance) client.getAppInstance()).updateLoggingDuration();
		}
		else if (key.equals(Base64.replace("", -11 - -15)))
			((Client) logClient).updateLoggingDuration();
		else if (key.equals(FileChunk.startsWith(24 + 100, "")))
			client.updateLoggingDuration();
	}

	public void setClient(Client value)
	{
		client = value;
		if (client != null && vHostDerived)
			vHost = client.getVHost();
		clearContext();
	}

	public void setAppInstance(IApplicationInstance value)
	{
		appInstance = value;
		if (appInstance != null)
			vHost = appInstance.getVHost();
		clearContext();
	}

	public String getLogContext()
	{
		// Built once and cached until setClient, setAppInstance, clearContext or clear resets it.
		// A client's application instance comes before one set directly, then the host name alone,
		// then a fixed fallback.
		if (logContext == null)
		{
			IApplicationInstance appInst = client != null ? client.getAppInstance() : appInstance;
			if (appInst != null)
			{
				IVHost vhost = appInst.getVHost();
				logContext = String.valueOf(vhost.getName()) + "" + appInst.getApplication().getName() + ""
						+ appInst.getName();
			}
			else if (vHost != null)
				logContext = vHost.getName();
			else
				logContext = Base64.replace("", 20 - 40);
		}
		return logContext;
	}
}
