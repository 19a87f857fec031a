/*
 * The interface the rest of the server uses for one connected client. It covers connection details
 * (id, IP, URI, query string, referrer, page URL, protocol, SSL, encryption), the client's virtual
 * host, application and instance, per-stream AMF response objects, I/O counters, timing, and
 * access strings for streams and shared objects. It also lets code call a method on the client,
 * subscribe to streams by name, and set idle, ping and validation behaviour.
 */
package com.lanteza.wms.client;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IClient
{
	public void reparentClient(IVHost newHost);

	public int getClientId();

	/**
	 * Audio, video and data each have their own AMF response object, looked up per stream.
	 */
	public AMFObj getRespAMFAudioObj(IMediaStream stream);

	public AMFObj getRespAMFVideoObj(IMediaStream stream);

	public AMFObj getRespAMFDataObj(IMediaStream stream);

	public String getFlashVer();

	public ResponseFunctions getRespFunctions();

	public IOPerformanceCounter getTotalIOPerformanceCounter();

	public IOPerformanceCounter getMediaIOPerformanceCounter();

	public IApplicationInstance getAppInstance();

	public IApplication getApplication();

	public void touch();

	public boolean isConnected();

	public WMSProperties getProperties();

	public String getStreamType();

	public void setStreamType(String streamType);

	public void setAcceptConnection(boolean acceptConnection);

	public IVHost getVHost();

	public void call(String method);

	public String getIp();

	public FastPlaySettings getFastPlaySettings();

	public void clearFastPlaySettings();

	public long getLastValidateTime();

	public long getConnectTime();

	public String getDateStarted();

	public double getTimeRunningSeconds();

	public int getBufferTime();

	public AMFObj getResponseAMFObj(int id);

	public String getQueryStr();

	public String getReferrer();

	public String getPageUrl();

	public String getUri();

	public int getProtocol();

	public HostPort getServerHostPort();

	public boolean isSSL();

	public void setIdleFrequency(int idleFrequency);

	/**
	 * The access settings are getter and setter pairs of strings: shared object read and write,
	 * and stream read, write, video sample and audio sample access.
	 */
	public String getSharedObjectReadAccess();

	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public String getSharedObjectWriteAccess();

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	public String getStreamVideoSampleAccess();

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public String getStreamAudioSampleAccess();

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public String getStreamReadAccess();

	public void setStreamReadAccess(String streamReadAccess);

	public String getStreamWriteAccess();

	public void setStreamWriteAccess(String streamWriteAccess);

	public String getRepeaterOriginUrl();

	public void setRepeaterOriginUrl(String originUrl);

	public int getPingTimeout();

	public boolean isFlashVersion90115();

	public int testFlashVersion(int minV[]);

	public int getObjectEncoding();

	public boolean isEncrypted();

	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public int getLiveRepeaterCapabilities();

	/**
	 * Subscribes to a stream by name, optionally naming the media caster to use; fcUnSubscribe
	 * ends the subscription.
	 */
	public void fcSubscribe(String streamName);

	public void fcSubscribe(String streamName, String mediaCasterName);

	public void fcUnSubscribe(String streamName);

	public void setValidateFMLEConnections(boolean validate);
}
