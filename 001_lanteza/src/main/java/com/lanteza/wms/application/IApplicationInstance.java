/*
 * Declares the interface to one running application instance. It covers clients, streams, shared
 * objects, RTP and HTTP streamer sessions and publishers. Many settings come as getter and setter
 * pairs, with one property set per subsystem. Notify methods cover the life of media readers,
 * packetizers, transcoders and DVR recorders, and add and remove pairs register listeners.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface IApplicationInstance
{
	public void shutdownClient(IClient client);

	public void shutdown(boolean force, boolean disconnectClients);

	public IApplication getApplication();

	public String getName();

	public MediaStreamMap getStreams();

	public IVHost getVHost();

	public String getStreamStoragePath();

	public String getStreamKeyPath();

	public WMSProperties getProperties();

	public String getStreamType();

	public void setStreamType(String streamType);

	public boolean isAcceptConnection();

	public void setAcceptConnection(boolean acceptConnection);

	public WMSReadWriteLock getClientsLockObj();

	public int getClientCount();

	public int getClientCountTotal();

	public List<IClient> getClients();

	/**
	 * The flag picks the persistent or the non-persistent set. The shared-object listener methods
	 * below take the same flag.
	 */
	public ISharedObjects getSharedObjects(boolean persistent);

	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);

	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void notifyMediaReaderCreate(IMediaReader mediaReader);

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);

	public void addMediaCasterListener(IMediaCasterNotify listener);

	public void addMediaCasterListener(IMediaCasterNotify2 listener);

	public void removeMediaCasterListener(IMediaCasterNotify listener);

	public void addClientListener(IClientNotify listener);

	public void removeClientListener(IClientNotify listener);

	public void addMediaWriterListener(IMediaWriterActionNotify listener);

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file);

	public void addModuleListener(IModuleNotify listener);

	public void removeModuleListener(IModuleNotify listener);

	public void addMediaStreamListener(IMediaStreamNotify listener);

	public void removeMediaStreamListener(IMediaStreamNotify listener);

	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent);

	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent);

	public IOPerformanceCounter getIOPerformanceCounter();

	public IOPerformanceCounter getIOPerformanceCounter(int protocolType);

	public ConnectionCounter getConnectionCounter();

	public ConnectionCounterSimple getConnectionCounter(int connectionType);

	public double getTimeRunningSeconds();

	public void addPlayStreamByName(IMediaStream stream, String streamName);

	public void removePlayStreamByName(IMediaStream stream);

	public Map<String, Integer> getPlayStreamCountsByName();

	public List<IMediaStream> getPlayStreamsByName(String streamName);

	public MediaCasterStreamMap getMediaCasterStreams();

	public ModuleFunctions getModFunctions();

	public ModuleList getModuleList();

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

	public String getRepeaterOriginUrl();

	public void setRepeaterOriginUrl(String repeaterOriginUrl);

	public String getRepeaterQueryString();

	public void setRepeaterQueryString(String repeaterQueryString);

	public String[] getAllowDomains();

	/**
	 * Takes the list as one string; getAllowDomains returns it as an array.
	 */
	public void parseAllowDomains(String allowDomainList);

	public int getClientIdleFrequency();

	public void setClientIdleFrequency(int idleFrequency);

	public String getStreamStorageDir();

	public void setStreamStorageDir(String streamStorageDir);

	public String getStreamKeyDir();

	public void setStreamKeyDir(String keyDirPath);

	public String getRsoStorageDir();

	public void setRsoStorageDir(String rsoDirPath);

	public String getStreamVideoSampleAccess();

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess);

	public String getStreamAudioSampleAccess();

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess);

	public String getStreamReadAccess();

	public void setStreamReadAccess(String streamReadAccess);

	public String getStreamWriteAccess();

	public void setStreamWriteAccess(String streamWriteAccess);

	public String getSharedObjectReadAccess();

	public void setSharedObjectReadAccess(String sharedObjectReadAccess);

	public String getSharedObjectWriteAccess();

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess);

	public String getRTPPublishAuthenticationMethod();

	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod);

	public String getRTPPlayAuthenticationMethod();

	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod);

	public int getRTPMaxRTCPWaitTime();

	public void setRTPMaxRTCPWaitTime(int rtpMaxRtcpWaitTime);

	public int getRTPAVSyncMethod();

	public void setRTPAVSyncMethod(int rtpAvSyncMethod);

	public List<RTPSession> getRTPSessions();

	public Map<String, Integer> getRTPSessionCountsByName();

	public int getRTPSessionCount();

	public void addRTPSession(RTPSession session);

	public void registerPlayRTPSession(RTPSession session);

	public void removeRTPSession(RTPSession session);

	public List<IHTTPStreamerSession> getHTTPStreamerSessions();

	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocolType);

	public int getHTTPStreamerSessionCount();

	public void addHTTPStreamerSession(IHTTPStreamerSession session);

	public void removeHTTPStreamerSession(IHTTPStreamerSession session);

	public int getPublisherCount();

	public void addPublisher(Publisher pub);

	public void removePublisher(Publisher pub);

	/**
	 * Each of these returns a property set separate from getProperties, one per subsystem.
	 */
	public WMSProperties getStreamProperties();

	public WMSProperties getMediaCasterProperties();

	public WMSProperties getMediaReaderProperties();

	public WMSProperties getMediaWriterProperties();

	public WMSProperties getRTPProperties();

	public WMSProperties getLiveStreamPacketizerProperties();

	public WMSProperties getTranscoderProperties();

	public WMSProperties getHTTPStreamerProperties();

	public WMSProperties getDvrProperties();

	public int getMaxStorageDirDepth();

	public void setMaxStorageDirDepth(int maxStorageDirDepth);

	public IMediaStreamFileMapper getStreamFileMapper();

	public String getLiveStreamPacketizerList();

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList);

	public String getLiveStreamTranscoderList();

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList);

	public String getHTTPStreamerList();

	public void setHTTPStreamerList(String httpStreamerList);

	public boolean containsHTTPStreamer(String streamName);

	public boolean containsLiveStreamPacketizer(String streamName);

	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String streamName, boolean createIfNeeded);

	/**
	 * Takes the same two arguments as DatagramPortRange's constructor, where both ports count as
	 * inside the range.
	 */
	public void addRTPIncomingDatagramPortRange(int firstPort, int lastPort);

	/**
	 * Matches the range of DatagramPortRange.createAllPorts, 0 to 65535.
	 */
	public void addRTPIncomingDatagramPortAll();

	/**
	 * DatagramPortRange.isValid applies the same inclusive test to one port.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port);

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl();

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl();

	public boolean startMediaCasterStream(String playName, String fileDir, String mediaCasterName);

	public void stopMediaCasterStream(String streamName);

	public String getContextStr();

	public int getRTPIdleFrequency();

	public void setRTPIdleFrequency(int idleFrequency);

	public IMediaCasterValidateMediaCaster getMediaCasterValidator();

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator);

	public void touch();

	public long getLastTouchTime();

	public int getApplicationInstanceTouchTimeout();

	public int getRTSPSessionTimeout();

	public void setRTSPSessionTimeout(int timeout);

	public int getRTSPMaximumPendingWriteBytes();

	public void setRTSPMaximumPendingWriteBytes(int maximumPendingWriteBytes);

	public String getRTSPBindIpAddress();

	public void setRTSPBindIpAddress(String rtspBindIpAddress);

	public String getRTSPConnectionIpAddress();

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress);

	public String getRTSPConnectionAddressType();

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType);

	public String getRTSPOriginIpAddress();

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress);

	public String getRTSPOriginAddressType();

	public void setRTSPOriginAddressType(String rtspOriginAddressType);

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext();

	public DvrApplicationContext getDvrApplicationContext();

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl();

	public String getDvrRecorderList();

	public void setDvrRecorderList(String dvrRecorderList);

	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder liveStreamDvrRecorder);

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder liveStreamDvrRecorder, String streamName);

	public int getMediaReaderContentType(String filePath);

	public int getMaximumPendingReadBytes();

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes);

	public int getMediacasterRTPRTSPRTPTransportMode();

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRtpRtspTransportMode);

	/**
	 * Returns nothing, so its results come back in the array passed in, as with the method of the
	 * same name in IApplication.
	 */
	public void getProtocolUsage(boolean[] protocolUsage);

	public boolean isDebugAppTimeout();
}
