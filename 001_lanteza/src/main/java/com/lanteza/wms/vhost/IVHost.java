/*
 * Declares what a virtual host offers: its lifecycle through init with a home path, shutdown, and
 * starting or shutting down applications; clients addressed by index; thread pools and I/O
 * scheduling; timeouts and idle-check frequencies; and registries for media readers and writers,
 * HTTP streamers, packetizers, transcoders, DVR, RTP and UDP transport. Most settings come as
 * getter and setter pairs, and listeners as add and remove pairs for application, acceptor and
 * idle worker events.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.List;
import java.util.Map;
import java.util.Properties;

public interface IVHost
{
	public void init(String homePath);

	public void shutdown();

	public void shutdownApplication(String applicationName);

	public boolean startApplicationInstance(String applicationName, String appInstanceName);

	/**
	 * The raw List and Map returns leave it to the caller to cast the elements.
	 */
	public List getApplicationFolderNames();

	public List getApplicationNames();

	/**
	 * Stream type definitions by name, held in a StreamList.
	 */
	public StreamList getStreamTypes();

	public int getClientTimeout();

	public int getNextNetConnectionId();

	public IClient getClient(int index, boolean create);

	public IClient getClient(int index);

	public void killClient(int index);

	public void removeClient(int index);

	public boolean isApplicationLoaded(String appName);

	public IApplication getApplication(String appName);

	public String getHomePath();

	public WMSProperties getProperties();

	public int getCoreTransportPoolSize();

	public void setCoreTransportPoolSize(int coreTransportPoolSize);

	public int getCoreHandlerPoolSize();

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);

	public void setClientTimeout(int clientTimeout);

	/**
	 * A HostPortList, whose getHostPorts returns a copy.
	 */
	public HostPortList getHostPortsList();

	public ThreadPool getThreadPool();

	public ThreadPool getTransportThreadPool();

	public ThreadPool getHandlerThreadPool();

	public String getName();

	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort);

	/**
	 * Listener pair for idle worker creation and destruction, the same IIdleWorkerNotify events
	 * that IdleWorkersUtil fires.
	 */
	public void addIdleWorkerListener(IIdleWorkerNotify listener);

	public void removeIdleWorkerListener(IIdleWorkerNotify listener);

	public int getFileIOPoolSize();

	public void setFileIOPoolSize(int fileIOPoolSize);

	public int getNetConnectionProcessorCount();

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount);

	public void addApplicationListener(IApplicationNotify listener);

	public void removeApplicationListener(IApplicationNotify listener);

	public void addAcceptorListener(IAcceptorNotify listener);

	public void removeAcceptorListener(IAcceptorNotify listener);

	public IOScheduler getIOScheduler();

	public IOPerformanceCounter getIoPerformanceCounter();

	public IOPerformanceCounter getIoPerformanceCounter(int protocolIndex);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int protocolIndex);

	public double getTimeRunningSeconds();

	public int getConnectionLimit();

	public MediaReaderList getMediaReaders();

	public MediaWriterList getMediaWriters();

	public Map getMp3TagMap();

	public void updateLoggingDuration();

	public int getApplicationTimeout();

	public void setApplicationTimeout(int applicationTimeout);

	public int getPingTimeout();

	public void setPingTimeout(int pingTimeout);

	public int getValidationFrequency();

	public void setValidationFrequency(int validationFrequency);

	public int getMaximumPendingWriteBytes();

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public int getMaximumSetBufferTime();

	public void setMaximumSetBufferTime(int maximumSetBufferTime);

	/**
	 * The lock is returned to the caller, who takes and releases it.
	 */
	public WMSReadWriteLock getApplicationLock();

	public int getClientIdleFrequency();

	public void setClientIdleFrequency(int clientIdleFrequency);

	public int getRTPIdleFrequency();

	public void setRTPIdleFrequency(int rtpIdleFrequency);

	public int getIdleCheckFrequency();

	public void setIdleCheckFrequency(int idleCheckFrequency);

	public int getIdleWorkerCount();

	public void setIdleWorkerCount(int idleWorkerCount);

	public int getKeepAliveTimeout();

	public void setKeepAliveTimeout(int keepAliveTimeout);

	public HostPortConfig getNetConnectionHostPortConfig();

	public MediaCasterSettings getMediaCasterSettings();

	public MediaCasterList getMediaCasterList();

	public int getNetConnectionIdleFrequency();

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency);

	public RTPContext getRTPContext();

	public HTTPStreamerContext getHTTPStreamerContext();

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming();

	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing();

	public AuthenticationList getAuthenticationList();

	public int getIdleMinimumWaitTime();

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime);

	/**
	 * The pool of idle worker threads, which hands registered clients to its workers in turn.
	 */
	public IdleWorkersUtil getIdleWorkers();

	public Properties getDynamicLogProperties();

	public void setDynamicLogProperties(Properties dynamicLogProperties);

	public UDPTransportManager getUDPTransportManager();

	public HTTPStreamerList getHTTPStreamerList();

	/**
	 * HTTP streamer adapters are stored and looked up by an adapter ID string.
	 */
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterID);

	public void putHTTPStreamerAdapter(String adapterID, IHTTPStreamerAdapter entry);

	public LiveStreamPacketizerList getLiveStreamPacketizerList();

	/**
	 * The transcoder definitions by name, with a concurrent-transcode limit that starts at 0.
	 */
	public LiveStreamTranscoderList getLiveStreamTranscoderList();

	public DvrRecorderList getDvrRecorderList();

	public DvrStoreList getDvrStoreList();

	public void addStartupStream(StartupStream startupStream);

	public boolean isStartStarupStreams();

	public void setStartStarupStreams(boolean startStartupStreams);

	public int getMediaReaderContentType(String contextStr);

	public int getMaximumPendingReadBytes();

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	/**
	 * Fills the caller's boolean array rather than returning one.
	 */
	public void getProtocolUsage(boolean[] protocolsUsed);
}
