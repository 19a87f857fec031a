/*
 * Declares the contract of a media caster. init binds it to a stream item, definition, application
 * instance, id and stream extension. Players register and unregister against it, and MINA
 * IoSessions report opening and closing to it. doWatchdog, forceReset and shutdown cover recovery
 * and teardown. The times of the last connect attempt and the last success are stored as longs.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);

	public IVHost getVHost();

	public String getMediaCasterId();

	public void setMediaCasterId(String mediaCasterId);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public IApplicationInstance getAppInstance();

	public WMSProperties getProperties();

	public String getStreamExt();

	public void setStreamExt(String streamExt);

	public boolean isSession();

	public boolean isStream();

	public long getConnectLastAttempt();

	public void setConnectLastAttempt(long connectLastAttempt);

	public long getConnectLastSuccess();

	public void setConnectLastSuccess(long connectLastSuccess);

	public MediaCasterItem getMediaCasterDef();

	public MediaCasterStreamItem getMediaCasterStreamItem();

	public int getMediaCasterType();

	public int getIdleTimeout();

	public void registerPlayer(IMediaStreamPlay player);

	public void unregisterPlayer(IMediaStreamPlay player);

	public void sessionOpened(IoSession session);

	public void sessionClosed(IoSession session);

	public boolean doWatchdog();

	public void forceReset();

	public void shutdown(boolean checkAppShutdown);
}
