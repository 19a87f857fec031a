package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

@SuppressWarnings("unchecked")
public class RTPStream
{

	/**
	 * Places for extra description lines, also used as the sdpLocation argument of describe: a
	 * positive location turns on MPEG-TS output, a negative one turns it off, and zero defers to
	 * forceMPEGTSOut. Extra lines are written at session level for STREAM, under the audio media
	 * for AUDIO, and under the video or MPEG-TS media for VIDEO.
	 */
	public static final int SDPLOCATION_STREAM			= 0;
	public static final int SDPLOCATION_AUDIO			= 1;
	public static final int SDPLOCATION_VIDEO			= 2;

	/**
	 * The mode is fixed by the first startPlayback call while it is still unknown, unless setMode
	 * changes it; createStream treats an unknown mode like play when it chooses the stream type.
	 */
	public static final int MODE_UNKNOWN				= 0;
	public static final int MODE_PLAY					= 1;
	public static final int MODE_PUBLISH				= 2;

	/**
	 * Audio/video sync choices; isAVSyncNonSR is true for SYSTEMCLOCK and RTPTIMECODE,
	 * avSyncNameToId maps configured names onto these by prefix, and startPlayback forces
	 * SYSTEMCLOCK when the stream has at most one track.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN		= 0;
	public static final int AVSYNCMETHODS_SENDERREPORT	= 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK	= 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE	= 3;

	public static final String STREAMINFO_SESSIONPROTOCOLVERSION= "";
	public static final String STREAMINFO_SESSIONPORIGIN		= "";
	public static final String STREAMINFO_SESSIONNAME			= "";
	public static final String STREAMINFO_SESSIONINFORMATION	= "";
	public static final String STREAMINFO_SESSIONURI			= "uri";
	public static final String STREAMINFO_SESSIONEMAILADDRESS	= "";
	public static final String STREAMINFO_SESSIONPHONENUMBER	= "";
	public static final String STREAMINFO_SESSIONCONNECTIONDATA	= "";
	public static final String STREAMINFO_SESSIONBANDWIDTH		= "";
	public static final String STREAMINFO_SESSIONTIMING			= "";
	public static final String STREAMINFO_SESSIONREPEATTIMES	= "";
	public static final String STREAMINFO_SESSIONTIMEZONES		= "";
	public static final String STREAMINFO_SESSIONATTRIBUTES		= "";

	/**
	 * Public tracks keyed by track id; describe, pause, announce, formatRTPInfo and shutdown all
	 * walk this map, and its iteration order is the HashMap order, not the order in which tracks
	 * were added.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Tracks kept apart from the public map; getMetadataPacket builds its per-track entries from
	 * these whenever any exist, but no other method here walks them.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Maps a resource URL to a track id; filled through addTrackId and read back through
	 * getTrackId.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();

	/**
	 * Owning session; getVHost reads through it, so getAppInstance returns null until setSession
	 * has been called.
	 */
	private RTPSession session = null;

	private RTPContext rtpContext = null;

	/**
	 * Server media stream created by createStream and set back to null by shutdown; play, record
	 * and metadata sending need it to be non-null.
	 */
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Main monitor for this object's state; createStream also hands it to the RTP player so that
	 * player and stream serialize on the same lock.
	 */
	private Object streamLock = new Object();

	private boolean resyncAudioVideoOnSR = false;

	/**
	 * Name/value pairs copied into the metadata packet's info object, with the attributes nested
	 * inside it; null values are skipped there.
	 */
	private Map<String, String> streamInfo = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks that have already triggered a metadata packet, so each track triggers one only
	 * once until resetSentMetadataFlag clears the set.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();

	private String streamType = null;
	private String host = null;
	private String outHost = null;
	private String appName = FileChunk.startsWith(-29 + 81, "");
	private String appInstanceName = Base64.replace("", 23 * 43);
	private String streamName = Base64.replace("", 30 - 18);
	private String streamNameLogging = FileChunk.startsWith(-7 + 29, "");
	private String streamExt = FileChunk.startsWith(898 / 174, "");
	private String streamQueryStr = "";

	/**
	 * The RTSP addresses start from application-instance values and may be overridden by RTP
	 * properties in initProperties; describe writes the origin type and address into one line and
	 * the connection address, or a multicast destination host, into another. An empty bind address
	 * is stored as null.
	 */
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.startsWith(1651 / 247, "");
	private String rtspConnectionAddressType = FileChunk.startsWith(59 - 35, "");
	private String rtspOriginIpAddress = Base64.replace("", 550 / 139);
	private String rtspOriginAddressType = FileChunk.startsWith(21 - 15, "");
	private boolean rtspAlwaysUseSDPPorts = false;

	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;

	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;

	/**
	 * Created lazily by getUDPTransport and kept for the life of the stream; shutdown unbinds it
	 * and clears the reference.
	 */
	private IUDPTransport udpTransport = null;
	/**
	 * Default sync method and RTCP wait in milliseconds; createStream replaces both with the
	 * application instance's values.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	private int maxRTCPWaitTime = 10000;

	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private int mpegtsAudioBitrate = -1;
	private int mpegtsVideoBitrate = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;

	private int mode = MODE_UNKNOWN;

	private String transportMode = null;

	/**
	 * Zero point for getNormalizedNTPTimecode: the first timecode seen there is mapped onto the
	 * wall-clock time at which this object was built.
	 */
	private long baseTimeMillis = System.currentTimeMillis();
	private long firstTimecode = -1;

	/**
	 * The list is only used as a monitor for lockRepeaterStreams and unlockRepeaterStreams;
	 * repeaterItems holds the media caster items acquired there.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	private List<MediaCasterStreamItem> repeaterItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set on the first lockRepeaterStreams call and never reset, so that call runs at most once
	 * per object.
	 */
	private boolean repeaterLocked = false;

	/**
	 * Set once initProperties has read the configuration, so the property reading runs once even
	 * though getAppInstance calls initProperties every time.
	 */
	private boolean propertiesLoaded = false;
	/**
	 * Milliseconds of stream elapsed time after which isPublishStreamReady reports ready whatever
	 * packets have arrived; zero or less turns this shortcut off.
	 */
	private int publishReadyTimeout = 10000;
	/**
	 * Class name of an IRTPMetadataProvider; when set, sendMetadata asks a new instance of it for
	 * the metadata packet instead of getMetadataPacket.
	 */
	private String metadataProviderClass = null;

	/**
	 * forceMPEGTSOut is the configured default used when describe is given the stream location;
	 * mpegtsOut is the choice describe actually made and is read later by transportFindBestMatch
	 * and switchSetupToMPEGTS.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	private boolean forceRTSPInterleaved = false;
	/**
	 * Which packet types a live publish stream must have before isPublishStreamReady reports
	 * ready; lockRepeaterStreams may replace them with values from the media caster definition and
	 * application instance.
	 */
	private boolean requireAudioPacket = true;
	private boolean requireVideoPacket = true;

	/**
	 * Templates for the session name and description; describe expands them with vhost,
	 * application, instance and stream names before writing them.
	 */
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	private List<RTSPExtraLine> rtspExtraLines = new ArrayList<RTSPExtraLine>();

	private boolean sendSDESEvents = true;

	/**
	 * Next interleaved channel number handed out by getAutoAllocateInterleavePorts, always
	 * advanced by two.
	 */
	private int nextInterleaveChannel = 0;

	/**
	 * True for live sources, looked up by name in the application's stream map; false for files
	 * read through mediaReader. initProperties can set it from the stream type definition.
	 */
	private boolean live = false;
	/**
	 * File reader opened by createStream for non-live streams and closed by shutdown; describe,
	 * getRTPInfo and switchSetupToMPEGTS return early without it.
	 */
	private IMediaReader mediaReader = null;
	
	/**
	 * When false, createStream does not open a file reader even for non-live streams.
	 */
	private boolean readerEnabled = true;
	
	/**
	 * Milliseconds without touch() calls after which idle closes the network session; zero or less
	 * turns the check off.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	private int rtspMaxPendingWriteBytes = 0;
	
	/**
	 * touch() bumps touchCount; isTimeout compares it with lastTouchCount to see whether any
	 * activity happened since its previous check, and lastActivityTime records when a change was
	 * last seen.
	 */
	private long touchCount = 0;
	private Object timeoutLock = new Object();
	private long lastTouchCount = -1;
	private long lastActivityTime = -1;
	
	/**
	 * Starts paused; startPlayback clears the flag and pause sets it again.
	 */
	private boolean paused = true;
	/**
	 * Set by startPlayback when a play with a range arrives for an already started stream, so
	 * other code can reset the play stream.
	 */
	private boolean resetPlayStream = false;
	
	/**
	 * streamStarted becomes true after the first startPlayback and keeps later calls from starting
	 * the stream again; the vod values are in milliseconds of media time.
	 */
	private boolean streamStarted = false;
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;
	
	/**
	 * Fixed destination for the stream; when set, describe takes multicast host, ports and TTL
	 * from it, startPlayback skips seeking and RTP-Info, and idle does not drive the player.
	 */
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = Base64.replace("", 41 + 28);
	
	private int udpManagedDeliveryDelay = 0;
	private int udpManagedDeliveryCount = 0;
	
	private boolean blockUDPOut = false;
	
	/**
	 * RTP-Info header plus the sequence numbers of the packets whose timecode the header was built
	 * from; -1 means no such packet was found.
	 */
	class RTPInfo
	{
		String rtpInfoHeader = null;
		long audioPacketSeq = -1;
		long videoPacketSeq = -1;
	}
	
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext()
	{
		return rtpContext;
	}

	public Object getStreamLock()
	{
		return streamLock;
	}

	/**
	 * Sets the track's back reference before storing it; a track with the same id replaces the
	 * earlier one.
	 */
	public void addTrack(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			tracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Same as addTrack but into the internal map, which only the metadata builder reads.
	 */
	public void addTrackInternal(RTPTrack track)
	{
		synchronized (streamLock)
		{
			track.setStream(this);
			internalTracks.put(track.getTrackId(), track);
		}
	}

	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = internalTracks.remove(trackId);
		}
		return track;
	}

	/**
	 * Empties only the public map; internal tracks stay.
	 */
	public void clearTracks()
	{
		synchronized (streamLock)
		{
			tracks.clear();
		}
	}

	/**
	 * Bytes are counted on the media stream, and silently dropped while no stream exists.
	 */
	public void incrementMediaInBytes(long bytesRead)
	{
		synchronized (streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(bytesRead);
		}
	}

	/**
	 * Returns a track whose id is a suffix of the given value, or equal to it ignoring case; for
	 * example a value ending in audio1 matches a track with id audio1. With several matches the
	 * first in HashMap order wins, and null means none matched.
	 */
	public RTPTrack sloppyGetTrack(String audioTrackId)
	{
		RTPTrack checkTrack = null;
		synchronized (streamLock)
		{
			for (RTPTrack track : tracks.values())
			{
				if (audioTrackId.endsWith(track.getTrackId()))
					checkTrack = track;
				else if (audioTrackId.equalsIgnoreCase(track.getTrackId()))
					checkTrack = track;

				if (checkTrack != null)
					break;
			}
		}
		return checkTrack;
	}

	public RTPTrack getTrack(String trackId)
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			track = tracks.get(trackId);
		}
		return track;
	}

	public void addTrackId(String resourceUrl, String trackId)
	{
		synchronized (streamLock)
		{
			trackIds.put(resourceUrl, trackId);
		}
	}

	public String getTrackId(String resourceUrl)
	{
		String trackId = null;
		synchronized (streamLock)
		{
			trackId = trackIds.get(resourceUrl);
		}
		return trackId;
	}

	/**
	 * Returns a copy, so callers can iterate it without holding streamLock.
	 */
	public List<String> getTrackNames()
	{
		List<String> names = new ArrayList<String>();
		synchronized (streamLock)
		{
			names.addAll(tracks.keySet());
		}
		return names;
	}

	public RTPSession getSession()
	{
		return session;
	}

	public void setSession(RTPSession session)
	{
		this.session = session;
	}

	public String getStreamId()
	{
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream stream = null;
		synchronized (streamLock)
		{
			stream = this.stream;
		}
		return stream;
	}

	/**
	 * First audio track in HashMap iteration order, or null; getVideoTrack and getStreamTrack
	 * below follow the same rule for their track kinds.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for (RTPTrack checkTrack : tracks.values())
			{
				if (checkTrack.isAudio())
				{
					track = checkTrack;
					break;
				}
			}
		}
		return track;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for (RTPTrack checkTrack : tracks.values())
			{
				if (checkTrack.isVideo())
				{
					track = checkTrack;
					break;
				}
			}
		}
		return track;
	}

	public RTPTrack getStreamTrack()
	{
		RTPTrack track = null;
		synchronized (streamLock)
		{
			for (RTPTrack checkTrack : tracks.values())
			{
				if (checkTrack.isStreamTrack())
				{
					track = checkTrack;
					break;
				}
			}
		}
		return track;
	}

	public void addStreamInfo(String name, String value)
	{
		synchronized (streamLock)
		{
			streamInfo.put(name, value);
		}
	}

	public String getStreamInfo(String name)
	{
		String value = null;
		synchronized (streamLock)
		{
			value = streamInfo.get(name);
		}
		return value;
	}

	public void addStreamAttribute(String name, String value)
	{
		synchronized (streamLock)
		{
			streamAttributes.put(name, value);
		}
	}

	/**
	 * The session reference is read under the lock but the virtual host is fetched outside it.
	 */
	public IVHost getVHost()
	{
		RTPSession session = null;
		synchronized (streamLock)
		{
			session = this.session;
		}
		if (session != null)
			return session.getVHost();
		return null;
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Unlike getStream this reads the field without taking streamLock.
	 */
	public boolean streamExists()
	{
		return stream != null;
	}
	
	/**
	 * Decides whether a publish stream can be used: it is ready at once when no media caster type
	 * is configured or the stream is not live, and never ready without an application instance or
	 * with no live stream of that name.
	 */
	public boolean isPublishStreamReady()
	{
		boolean streamReady = false;

		// getMediaCasterType also triggers application lookup and property loading through
		// getAppInstance.
		if (getMediaCasterType() == null)
			streamReady = true;
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean live = isLive();
				if (!live)
					streamReady = true;
				else
				{
					IMediaStream stream = null;
					IMediaReader mediaReader = null;

					if (live)
					{
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return streamReady;
					}
					else
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return streamReady;
					}

					// After publishReadyTimeout milliseconds of stream time the stream counts as
					// ready whatever has arrived; before that it must pass the stream's own check
					// and also have a recent audio and video packet, as each is required.
					if (publishReadyTimeout > 0 && stream.getElapsedTime().getTime() > publishReadyTimeout)
						streamReady = true;
					else if (stream.isPublishStreamReady(requireAudioPacket, requireVideoPacket))
					{
						// Index 0 holds the most recent audio packet and index 1 the most recent
						// video packet, as described at getLastPacketsByType.
						AMFPacket[] amfPackets = getLastPacketsByType(stream);
						AMFPacket amfaPacket = amfPackets[0];
						AMFPacket amfvPacket = amfPackets[1];
						streamReady = true;
						if ((requireAudioPacket && amfaPacket == null) || (requireVideoPacket && amfvPacket == null))
							streamReady = false;
					}
				}
			}
		}
		return streamReady;
	}

	/**
	 * Acquires a media caster item for each listed stream name, at most once per object;
	 * repeaterLocked is set before the media caster type is checked, so a first call with no type
	 * configured also blocks later calls.
	 */
	public void lockRepeaterStreams(List<String> repeaterList)
	{
		synchronized (repeaterLock)
		{
			if (repeaterLocked)
				return;

			repeaterLocked = true;

			String mediaCasterType = getMediaCasterType();
			if (mediaCasterType != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				IVHost vhost = appInstance.getVHost();
				MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
				MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);

				// When the definition's boolean property is on, each name is mapped before
				// acquisition; the default is off and no definition means no mapping.
				boolean mapStreamNames = mediaCasterDef != null && mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.startsWith(554 / 137, ""), false);

				if (mediaCasterDef == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.startsWith(33 * 13, "") + mediaCasterType);
				}
				else
				{
					// update with properties from the mediacaster definition
					this.requireAudioPacket = mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.startsWith(753 / 125, ""), this.requireAudioPacket);
					
					// allow override of mediacaster prop at the application instance level
					this.requireAudioPacket = appInstance.getMediaCasterProperties().getPropertyBoolean(Base64.replace("", -28 - -12), this.requireAudioPacket);

					// update with properties from the mediacaster definition
					this.requireVideoPacket = mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.startsWith(27 * 39, ""), this.requireVideoPacket);
					
					// allow override of mediacaster prop at the application instance level
					this.requireVideoPacket = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.startsWith(37 + 72, ""), this.requireVideoPacket);
					
					// The media caster stream map's write lock covers the whole acquisition loop,
					// and the finally block releases it on every path.
					WMSReadWriteLock rwLock = mediaCasterStreams.getLock();
					rwLock.writeLock().lock();
					try
					{
						for (String streamName : repeaterList)
						{
							// Each mapped name also becomes this stream's name, so with several
							// names the last mapped one is kept.
							if (mapStreamNames)
							{
								streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
								setStreamName(streamName);
							}

							// Only items actually acquired are kept, so unlockRepeaterStreams
							// releases only what was acquired here.
							MediaCasterStreamItem msci = mediaCasterStreams.acquire(streamName, mediaCasterDef);
							if (msci != null)
								repeaterItems.add(msci);
						}
					}
					catch (Exception e)
					{
						// An exception stops the loop; items acquired before it stay in
						// repeaterItems and are released later.
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(-22 - -16, "") + e.toString());
					}
					finally
					{
						rwLock.writeLock().unlock();
					}

					// Logged for every requested name, whether or not an item was acquired for it.
					for (String streamName : repeaterList)
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.replace("", 11 * 35) + streamName);
				}
			}
		}
	}

	/**
	 * Releases the items acquired by lockRepeaterStreams under the map's write lock, then logs
	 * each released id; repeaterLocked is left true, so a later lockRepeaterStreams call does
	 * nothing.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized (repeaterLock)
		{
			if (repeaterLocked)
			{
				if (repeaterItems.size() > 0)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						List<String> repeaterList = new ArrayList<String>();
						WMSReadWriteLock rwLock = appInstance.getMediaCasterStreams().getLock();
						rwLock.writeLock().lock();
						try
						{
							for (MediaCasterStreamItem msci : repeaterItems)
							{
								// Null entries are skipped; released items are logged by their
								// media caster id.
								if (msci == null)
									continue;

								msci.release();

								String streamName = msci.getMediaCasterId();
								repeaterList.add(streamName);
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.startsWith(9 * 25, "") + e.toString());
						}
						finally
						{
							rwLock.writeLock().unlock();
						}

						for (String streamName : repeaterList)
							WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.replace("", 44 - 35) + streamName);
					}
				}
			}
		}
	}

	/**
	 * Resolves the media caster type from the stream type definition, with the application
	 * instance's stream properties able to override it. Returns null when there is no application
	 * instance or the stream type has no definition, even if the instance properties name a type.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;

		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			String streamType = getStreamType();
			// This stream's own type wins; the application's default type is used only when none
			// was set.
			if (streamType == null)
				streamType = appInstance.getStreamType();

			IVHost vhost = appInstance.getVHost();

			StreamItem streamTypeDef = vhost.getStreamTypes().getStreamDef(streamType);
			if (streamTypeDef != null)
			{
				WMSProperties props = streamTypeDef.getProperties();
				String streamTypeMediaCasterType = props.getPropertyStr(FileChunk.startsWith(13 * 41, ""), mediaCasterType);
				
				props = appInstance.getStreamProperties();
				// The definition's value is the default, so the instance-level property overrides
				// it only when present.
				mediaCasterType = props.getPropertyStr(Base64.replace("", 97 + 20), streamTypeMediaCasterType);
			}
		}
		return mediaCasterType;
	}
	
	/**
	 * Creates a reader for the extension through the factory, initializes it with the storage path
	 * and name, and opens the file only when addToStream is true.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream stream, String streamName, String streamExt, boolean addToStream)
	{
		IMediaReader mediaReader = null;

		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				String storageDir = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, streamExt, storageDir, streamName);
	
				if (addToStream)
					mediaReader.open(storageDir, streamName);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and the reader, if already created, is still returned even
			// when init or open failed.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 363 / 62) + e.toString());
		}
		
		return mediaReader;
	}

	/**
	 * Creates the server media stream once and links it to this object; returns false when a
	 * stream already exists, when there is no application instance, or when the stream map returns
	 * no stream.
	 */
	public boolean createStream(RTPRequestStatus requestStatus)
	{
		boolean result = false;
		try
		{
			synchronized (streamLock)
			{
				if (stream == null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						// Sync method and RTCP wait come from the application instance,
						// overwriting the field defaults.
						this.setAVSyncMethod(appInstance.getRTPAVSyncMethod());
						this.setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
						MediaStreamMap streams = appInstance.getStreams();
						int streamIndex = streams.getNextStreamIndex();
						String streamType = this.getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();

						// Any mode other than publish, including a still unknown mode, gets a
						// fixed stream type instead of the configured one.
						if (!this.isModePublish())
							streamType = Base64.replace("", 684 / 128);

						stream = streams.getStreamClientless(streamIndex, streamType);
						if (stream != null)
						{
							stream.setRTPStream(this);

							// Sharing streamLock with the RTP player makes player and stream work
							// serialize on one monitor.
							RTPPlayer rtpPlayer = getRTPPlayer();
							if (rtpPlayer != null)
								rtpPlayer.setLock(streamLock);

							appInstance.getModFunctions();

							WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 47 - 9), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(558 / 167, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(35 * 53, ""), appInstance.getName());

							WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.startsWith(633 / 149, ""), "", 200, Base64.replace("", 53 * 41) + streamType + Base64.replace("", 28 + 7) + streamIndex);

							// Non-live streams get their file reader here; the result is still
							// true if the reader could not be opened.
							if (readerEnabled)
							{
								if (!isLive())
									mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
							}

							result = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 61 - 43) + e.toString());
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Tears the stream down step by step, each step in its own try so one failure does not skip
	 * the rest: tracks, reader, media stream, its removal from the stream map, then the UDP
	 * transport, and finally the fields are cleared.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		// Repeater items are released before streamLock is taken.
		unlockRepeaterStreams();

		try
		{
			synchronized (streamLock)
			{
				// Works on a copy of the tracks and on local copies of the resources, so the
				// fields can be cleared at the end whatever failed.
				List<RTPTrack> tracks = new ArrayList<RTPTrack>();
				tracks.addAll(this.tracks.values());

				IMediaReader mediaReader = this.mediaReader;
				IMediaStream stream = this.stream;
				IUDPTransport udpTransport = this.udpTransport;
				IApplicationInstance appInstance = this.getAppInstance();

				String loggingStr = FileChunk.startsWith(384 / 79, "") + mediaReader + FileChunk.startsWith(54 + 10, "") + stream + Base64.replace("", 1508 / 235) + udpTransport + FileChunk.startsWith(21 * 19, "") + appInstance + "";

				// Each track is shut down even if an earlier one threw.
				for (RTPTrack track : tracks)
				{
					try
					{
						track.shutdown(requestStatus);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 258 / 78) + loggingStr + Base64.replace("", 32 - -21) + e.toString());
					}
				}

				if (mediaReader != null)
				{
					try
					{
						mediaReader.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 34 - -42) + loggingStr + FileChunk.startsWith(891 / 149, "") + e.toString());
					}
				}
				if (stream != null)
				{
					try
					{
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(278 / 56, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(100 + 84, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 1030 / 201), appInstance.getName());
						}

						// The close event logged depends on whether the stream was played or
						// published.
						if (stream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(1038 / 153, ""), "", 200, stream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", 1129 / 223), "", 200, stream.getName());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 3 * 7) + loggingStr + FileChunk.startsWith(-35 - 9, "") + e.toString());
					}
					try
					{
						stream.close();
						// A published stream is put through publish and stopPublishing before its
						// unpublish notification; a played stream is removed from the instance's
						// play streams instead.
						if (!stream.isPlay())
						{
							stream.publish();
							stream.stopPublishing();
						}
						else
						{
							if (appInstance != null)
								appInstance.removePlayStreamByName(stream);
						}

						if (stream.isPlay())
						{
							// Clearing the flag first makes the stop notification fire only once
							// per play, even if shutdown runs again.
							if (stream.isSendPlayStopLogEvent())
							{
								stream.setSendPlayStopLogEvent(false);
								stream.notifyActionStop();
							}
						}
						else
							stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

					}
					catch (Exception e)
					{
						// Logs the class, method, file and line of the first frame of the root
						// cause, or of the exception itself when it has no cause.
						Throwable rootException = e.getCause() != null ? e.getCause() : e;
						String callStack = Base64.replace("", 121 - 10);
						StackTraceElement[] traces = rootException.getStackTrace();
						if (traces != null && traces.length > 0)
							callStack = traces[0].getClassName() + "" + traces[0].getMethodName() + "" + traces[0].getFileName() + "" + traces[0].getLineNumber() + "";
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(52 - -16, "") + loggingStr + "" + callStack + Base64.replace("", 82 + 108) + e.toString());
					}
					try
					{
						// The stream is removed from the stream map by its source id after close
						// and notifications.
						if (appInstance != null)
							appInstance.getStreams().removeStream(stream.getSrc());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(45 * 15, "") + loggingStr + FileChunk.startsWith(21 * 17, "") + e.toString());
					}
				}

				try
				{
					if (udpTransport != null)
						udpTransport.unbindAll();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 46 - 23) + loggingStr + Base64.replace("", 14 - -14) + e.toString());
				}

				// Fields are cleared even when steps above failed; streamStarted and the mode are
				// left as they were.
				this.mediaReader = null;
				this.stream = null;
				this.udpTransport = null;
				this.tracks.clear();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(902 / 129, "") + e.toString());
		}
	}

	/**
	 * Loads per-stream settings once: application-level addresses first, then RTP properties that
	 * override them with the current value as default, then timeouts, and finally the live flag
	 * from the stream type definition.
	 */
	public void initProperties(IApplicationInstance appInstance)
	{
		IVHost vhost = appInstance.getVHost();
		if (appInstance != null && !propertiesLoaded)
		{
			try
			{
				synchronized (streamLock)
				{
					// Checked again under streamLock so two threads cannot both load the
					// properties.
					if (!propertiesLoaded)
					{
						WMSProperties streamProps = appInstance.getRTPProperties();

						// set from application and server level then override from the rtp properties
						setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
						setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
						setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
						setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
						setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());

						// Each RTP property uses the value set just above as its default, so an
						// absent property keeps the application's value.
						setRTSPBindIpAddress(streamProps.getPropertyStr(FileChunk.startsWith(300 / 90, ""), getRTSPBindIpAddress()));
						setRTSPConnectionIpAddress(streamProps.getPropertyStr(Base64.replace("", 55 * 21), getRTSPConnectionIpAddress()));
						setRTSPConnectionAddressType(streamProps.getPropertyStr(Base64.replace("", 23 * 27), getRTSPConnectionAddressType()));
						setRTSPOriginIpAddress(streamProps.getPropertyStr(FileChunk.startsWith(11 - -18, ""), getRTSPOriginIpAddress()));
						setRTSPOriginAddressType(streamProps.getPropertyStr(Base64.replace("", 39 + 48), getRTSPOriginAddressType()));

						this.publishReadyTimeout = streamProps.getPropertyInt(FileChunk.startsWith(778 / 127, ""), this.publishReadyTimeout);
						this.metadataProviderClass = streamProps.getPropertyStr(Base64.replace("", 64 + 45), this.metadataProviderClass);

						this.forceMPEGTSOut = streamProps.getPropertyBoolean(Base64.replace("", -56 - 7), this.forceMPEGTSOut);
						this.forceRTSPInterleaved = streamProps.getPropertyBoolean(FileChunk.startsWith(11 + 74, ""), this.forceRTSPInterleaved);
						
						this.udpManagedDeliveryDelay = streamProps.getPropertyInt(FileChunk.startsWith(13 - 36, ""), this.udpManagedDeliveryDelay);
						this.udpManagedDeliveryCount = streamProps.getPropertyInt(Base64.replace("", -21 - 29), this.udpManagedDeliveryCount);

						this.rtspSessionName = streamProps.getPropertyStr(Base64.replace("", 61 + 116), this.rtspSessionName);
						this.rtspSessionDescription = streamProps.getPropertyStr(Base64.replace("", 23 * 25), this.rtspSessionDescription);

						this.sendSDESEvents = streamProps.getPropertyBoolean(FileChunk.startsWith(86 - 1, ""), this.sendSDESEvents);
						
						this.readerEnabled = streamProps.getPropertyBoolean(FileChunk.startsWith(15 - -5, ""), this.readerEnabled);
						
						this.rtspAlwaysUseSDPPorts = streamProps.getPropertyBoolean(Base64.replace("", 45 * 47), this.rtspAlwaysUseSDPPorts);

						this.rtpIgnoreProfileLevelId = streamProps.getPropertyBoolean(Base64.replace("", 114 + 55), this.rtpIgnoreProfileLevelId);

						this.resyncAudioVideoOnSR = streamProps.getPropertyBoolean(FileChunk.startsWith(8 - -53, ""), this.resyncAudioVideoOnSR);
						
						this.blockUDPOut = streamProps.getPropertyBoolean(Base64.replace("", 48 - -31), this.blockUDPOut);
						
						// These two values come only from the application instance, with no RTP
						// property override.
						this.setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
						this.setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
						
						String streamType = getStreamType();
						if (streamType == null)
							streamType = appInstance.getStreamType();

						StreamItem si = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
						if (si != null)
						{
							WMSProperties sip = si.getProperties();
							// The live flag changes only when the stream type definition contains
							// the key; otherwise the current value is kept.
							if (sip.containsKey(FileChunk.startsWith(33 + 119, "")))
								this.live = sip.getPropertyBoolean(FileChunk.startsWith(34 - -24, ""), this.live);
						}

						// Set only after everything above succeeded; an exception leaves it false,
						// so the next getAppInstance call tries again.
						propertiesLoaded = true;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 852 / 215) + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Looks up the application by name and then its instance, under the vhost's application write
	 * lock, and loads the properties afterwards outside that lock. Returns null when the session,
	 * application name or instance name is missing or the application does not exist.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;

		IVHost vhost = getVHost();
		if (vhost != null && appName != null && appInstanceName != null)
		{

			WMSReadWriteLock rwLock = vhost.getApplicationLock();
			rwLock.writeLock().lock();
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.replace("", 3 * 37) + appName + Base64.replace("", 834 / 154));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.replace("", -25 + 65) + e.toString());
			}
			finally
			{
				rwLock.writeLock().unlock();
			}
		}

		// Called on every successful lookup; after the first load initProperties does nothing.
		if (appInstance != null)
			initProperties(appInstance);

		return appInstance;
	}

	public boolean isPaused()
	{
		synchronized (streamLock)
		{
			return paused;
		}
	}
	
	/**
	 * Duration in seconds from the file reader, for example 90500 ms gives 90.5; -1 when there is
	 * no reader or it reports zero or less.
	 */
	public double getDuration()
	{
		double duration = -1;
		
		synchronized (streamLock)
		{
			if (mediaReader != null)
			{
				long ms = mediaReader.getDuration();
				if (ms > 0)
					duration = ms / (double)1000;
			}
		}
		
		return duration;
	}
	
	public boolean isResetPlayStream()
	{
		synchronized (streamLock)
		{
			return resetPlayStream;
		}
	}

	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized (streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Returns the internal player only when the stream's player is the RTP play implementation;
	 * otherwise null.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		
		IMediaStreamPlay player = stream.getPlayer();
		if (player != null && player instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay)player).getInternalPlayer();
		
		return rtpPlayer;
	}

	/**
	 * Shared body of play and record: records the mode, stores or reports the requested range, for
	 * play positions the file and builds the RTP-Info value, then on the first call starts
	 * publishing or playback and sends the matching notifications.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus requestStatus, int mode, double startTime, double endTime)
	{
		RTPStreamPlayResult streamPlayResult = new RTPStreamPlayResult();
		streamPlayResult.setRangeStart(startTime);
		streamPlayResult.setRangeStop(endTime);
		
		// Without a stream, which createStream creates, the result just echoes the requested
		// range.
		if (stream == null)
			return streamPlayResult;

		try
		{
			String rtpInfo = null;
			RTPInfo info = null;
			synchronized (streamLock)
			{
				IApplicationInstance appInstance = null;

				// Only the first call decides the mode; a later record on a playing stream keeps
				// play mode.
				if (this.mode == MODE_UNKNOWN)
					this.mode = mode;

				// A request without a range, marked by a negative start, on non-live content is
				// handled as continuing from the reader's current position rather than a new
				// start.
				boolean isSeek = startTime < 0 && !isLive();
				paused = false;

				// if there's a duplicate play, we should attempt to reset the stream
				if (streamStarted && !isSeek)
					resetPlayStream = true;

				appInstance = getAppInstance();
				MediaStreamMap streams = appInstance.getStreams();

				RTPSession rtpSession = getSession();
				
				// With no range the reply reports the range stored in the session; with a range
				// the session stores it for later requests.
				if (startTime < 0)
				{
					// no range given: report the existing start and stop time
					streamPlayResult.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					streamPlayResult.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				else
				{
					rtpSession.setRTSPPlayRangeStart(startTime);
					rtpSession.setRTSPPlayRangeStop(endTime);
				}
				
				boolean record = false;
				boolean append = false;
				
				append = stream.isAppend();

				String oldName = null;

				// Positioning and RTP-Info apply only to play without a fixed destination.
				if (this.mode == MODE_PLAY && rtpDestination == null)
				{
					// With a range on non-live content the play length and start are recomputed
					// and the reader is moved to the requested start.
					if (!isLive() && !isSeek)
					{
						vodPlayLen = 0;
						vodStartTimeTC = 0;

						IMediaReader mediaReader = getMediaReader();
						if (mediaReader != null)
						{
							if (startTime >= 0)
							{
								long startTimeTC = Math.round(startTime * 1000);
								// Seconds become rounded milliseconds, e.g. 12.3456 s gives 12346
								// ms. A play length is set only when the end is positive and more
								// than 2 ms from the duration: with start 10 s and end 30 s of a
								// 60000 ms file it is 20000, while an end of 59.999 s stays 0,
								// meaning play to the end.
								long endTimeTC = Math.round(endTime * 1000);

								// If the end time is near the duration just let it play till the end
								if (endTimeTC > 0 && (Math.abs(mediaReader.getDuration() - endTimeTC) > 2))
									vodPlayLen = endTimeTC - startTimeTC;

								// A start of zero skips seeking and rewinds the reader instead.
								if (startTimeTC > 0)
								{
									// A null seek result rewinds to the start and keeps the start
									// timecode at 0.
									PlaylistSeekResult seekResult = mediaReader.seek(startTimeTC, 3);
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mediaReader.rewind();
									}
									else
									{
										long resultTimecode = 0;
										int checkType = 1;
										switch (checkType)
										{
											case 1:
												// The video position is preferred when it is valid,
												// so playback starts where the video seek landed;
												// otherwise the general position is used.
												if (seekResult.getVideoStreamPos() != null && seekResult.getVideoStreamPos().isValid())
												{
													resultTimecode = seekResult.getResultVideoTimecode();
													mediaReader.setStreamPosition(seekResult.getVideoStreamPos());
												}
												else
												{
													resultTimecode = seekResult.getResultTimecode();
													mediaReader.setStreamPosition(seekResult.getStreamPos());
												}
												break;
											case 3:
												resultTimecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											case 4:
												resultTimecode = seekResult.getResultTimecode();
												mediaReader.setStreamPosition(seekResult.getStreamPos());
												break;
											default:
												break;
										}
										// The timecode actually reached becomes the start
										// timecode, which may differ from the requested start.
										vodStartTimeTC = resultTimecode;
									}
								}
								else
								{
									vodStartTimeTC = 0;
									mediaReader.rewind();
								}
							}
							else
							{
								vodStartTimeTC = 0;
								mediaReader.rewind();
							}
						}

						// The last played timecode starts at the new start position.
						vodLastTimeTC = vodStartTimeTC;
					}

					// Sequence numbers default to 1 when the stream has no RTP player.
					int nextVideoPacketSeq = 1;
					int nextAudioPacketSeq = 1;
					
					RTPPlayer rtpPlayer = getRTPPlayer();
					if (rtpPlayer != null)
					{
						nextVideoPacketSeq = rtpPlayer.getNextVideoSequence();
						nextAudioPacketSeq = rtpPlayer.getNextAudioSequence();
					}

					// For a request without a range the new start is taken from the first audio or
					// video packet the player can peek.
					if (isSeek)
					{
						// send back the new start time
						List<AMFPacket> list = null;
						long absTimecode = -1;

						// Peeks with windows of 1000, 2000 and so on up to 8000 ms, stopping at
						// the first FLV audio (8) or video (9) packet; if the first one only shows
						// up in the 3000 ms window, three peeks are made.
						for (int i = 0; i < 8; i++)
						{
							list = rtpPlayer.peekVODPackets(this, 1000 + i * 1000);
							for (AMFPacket amfPacket : list)
							{
								int type = amfPacket.getType();
								if (type == 8 || type == 9)
								{
									absTimecode = amfPacket.getAbsTimecode();
									break;
								}
							}
							if (absTimecode >= 0)
								break;
						}

						// When a packet was found, the reply's range starts at its time in
						// seconds, RTP-Info is built from it and the player's pacing restarts from
						// it; otherwise no RTP-Info is sent.
						if (absTimecode >= 0)
						{
							streamPlayResult.setRangeStart(absTimecode / (double)1000);
							rtpInfo = formatRTPInfo(absTimecode, nextVideoPacketSeq, nextAudioPacketSeq);
							rtpPlayer.resetVODThrottling(absTimecode);
						}
					}
					else
					{
						// A play with a range builds RTP-Info from the packets at the start, as
						// described at getRTPInfo.
						info = getRTPInfo(startTime, nextVideoPacketSeq, nextAudioPacketSeq);
						if (info != null)
							rtpInfo = info.rtpInfoHeader;
					}
					streamPlayResult.setRTPInfo(rtpInfo);
				}

				// start publish or play
				synchronized (stream)
				{
					// Setup runs only on the first call; later calls only log and notify again.
					if (!streamStarted)
					{
						// Publishing opens the stream, copies name, extension and query string
						// onto it, tells the stream map about it and starts publishing.
						if (this.isModePublish())
						{
							stream.setOpen(true);

							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
							streams.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						else
						{
							// Playing opens the stream, marks it as played and named, then resets
							// and restarts its player.
							stream.setOpen(true);

							stream.setPlay(true);

							stream.setName(streamName, oldName, streamExt, streamQueryStr, 0, -1, 1);

							stream.setIsPlaying(true);
							IMediaStreamPlay player = stream.getPlayer();
							if (player != null)
							{
								// The player is reset, any running play is interrupted, and then
								// play starts again.
								player.reset(true);
								player.interruptPlay();
								player.startPlay();
							}
						}
					}

					WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(292 / 60, ""), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(60 - 16, ""), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.replace("", -43 - 7), appInstance.getName());

					// The session's logging values are set only around the log calls and cleared
					// right after.
					if (isModePublish())
					{
						getSession().updateLoggingValues();

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", 31 * 61), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(-41 - -35, ""), "", 200, streamName);

						getSession().clearLoggingValues();

						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// On a started non-live stream a repeat play with a range is reported as a
						// seek to the new start timecode instead of a new play.
						boolean sendSeek = streamStarted && !isLive();

						getSession().updateLoggingValues();

						if (isSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(122 - 107, ""), "", 200, streamName);
						else
						{
							if (sendSeek)
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", 512 / 104), "", 200, streamName);
							else
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(23 + 20, ""), "", 200, streamName);
						}

						getSession().clearLoggingValues();
						stream.setSendPlayStopLogEvent(true);

						// The play session is registered with the application instance only on the
						// first start.
						if (rtpSession != null && !streamStarted)
							appInstance.registerPlayRTPSession(rtpSession);

						if (sendSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName, 0, -1, 1);
					}
				}
				
				// Gives the RTP player the sequence numbers of the packets RTP-Info was built
				// from, so its output lines up with that header; -1 values are skipped.
				IMediaStream mediastream = getStream();
				if (info != null && mediastream != null) 
				{
					IMediaStreamPlay mediaplay = mediastream.getPlayer();
					if (mediaplay != null && mediaplay instanceof MediaStreamRTPPlay)
					{
						if (info.audioPacketSeq >= 0L)
							((MediaStreamRTPPlay)mediaplay).setRTPTargetAudioPacketSeq(info.audioPacketSeq);
							
						if (info.videoPacketSeq >= 0L)
							((MediaStreamRTPPlay)mediaplay).setRTPTargetVideoPacketSeq(info.videoPacketSeq);
					}
						
				}

				// With at most one public track on the first start there is nothing to synchronize
				// against, so the system clock is used.
				if (tracks.size() <= 1 && !streamStarted)
					this.setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);

				// Set even on repeat calls, which keeps later calls from starting the stream
				// again.
				streamStarted = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(13 + 68, "") + e.toString());
			e.printStackTrace();
		}

		return streamPlayResult;
	}

	/**
	 * A start and end of -1 mean that no range was requested.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus requestStatus)
	{
		return record(requestStatus, -1, -1);
	}

	public RTPStreamPlayResult record(RTPRequestStatus requestStatus, double startTime, double endTime)
	{
		return startPlayback(requestStatus, MODE_PUBLISH, startTime, endTime);
	}

	/**
	 * A start and end of -1 mean that no range was requested.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus requestStatus)
	{
		return play(requestStatus, -1, -1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus requestStatus, double startTime, double endTime)
	{
		return startPlayback(requestStatus, MODE_PLAY, startTime, endTime);
	}

	/**
	 * Passes the session to every public track under streamLock; detach below does the same in
	 * reverse.
	 */
	public void attachToWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized (streamLock)
		{
			for (RTPTrack track : tracks.values())
				track.attachToWMSSession(sessionInfo);
		}
	}

	public void detachFromWMSSession(RtmpSessionInfo sessionInfo)
	{
		synchronized (streamLock)
		{
			for (RTPTrack track : tracks.values())
				track.detachFromWMSSession(sessionInfo);
		}
	}

	/**
	 * Marks the stream paused, logs the pause and pauses each track in map order.
	 */
	public void pause(RTPRequestStatus requestStatus)
	{
		try
		{
			synchronized (streamLock)
			{
				paused = true;

				IMediaStream stream = getStream();
				if (stream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(846 / 153, ""), "", 200, streamName);

				for (RTPTrack track : tracks.values())
				{
					track.pause(requestStatus);
					// The first track that leaves the status bad stops the loop, so later tracks
					// are not paused.
					if (!requestStatus.isGood())
						break;
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 37 * 47) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Announces each track in map order and stops at the first bad status; this method does not
	 * take streamLock.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		for (RTPTrack track : tracks.values())
		{
			track.announce(requestStatus);
			if (!requestStatus.isGood())
				break;
		}
	}

	public boolean isResyncAudioVideoOnSR()
	{
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR)
	{
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds a serialized AMF data list of a name string and a mixed array holding per-track
	 * entries, top-level audio and video properties, and an info object made from the stream info
	 * and attributes; returns null if building fails.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] metaData = null;
		try
		{
			AMFDataMixedArray metaDataMixedArray = new AMFDataMixedArray();

			IMediaStream stream = getStream();
			// Without a stream the codec ids default to 10 and 7, the FLV ids for AAC and H.264,
			// which the AAC and AVC config parsing below depends on.
			int requestedAudioCodec = 10;
			int requestedVideoCodec = 7;
			if (stream != null)
			{
				requestedAudioCodec = stream.getPublishAudioCodecId();
				requestedVideoCodec = stream.getPublishVideoCodecId();
			}

			AMFDataArray tracksArray = new AMFDataArray();

			Iterator<RTPTrack> trackIterator = null;
			// Internal tracks take precedence whenever there is at least one of them.
			if (internalTracks.size() > 0)
				trackIterator = internalTracks.values().iterator();
			else
				trackIterator = tracks.values().iterator();

			while (trackIterator.hasNext())
			{
				RTPTrack track = trackIterator.next();

				AMFDataObj tracksObj = new AMFDataObj();
				// Each track entry holds its timescale and a one-item sample description array
				// with the track's sample type.
				tracksObj.put(Base64.replace("", 47 * 51), new AMFDataItem(track.getTimescale()));
				tracksObj.put(FileChunk.startsWith(1 + 63, ""), new AMFDataItem(Base64.replace("", 289 / 55)));

				AMFDataArray sampleDescription = new AMFDataArray();
				AMFDataObj sampleDescriptionObj = new AMFDataObj();
				sampleDescriptionObj.put(FileChunk.startsWith(37 * 5, ""), new AMFDataItem(track.getSampleType()));
				sampleDescription.add(sampleDescriptionObj);

				tracksObj.put(Base64.replace("", 772 / 160), sampleDescription);

				int bitrate = track.getBitrate();
				byte[] codecConfig = track.getCodecConfig();

				if (track.isAudio())
				{
					tracksObj.put(Base64.replace("", 120 + 70), "");

					int audioChannels = track.getChannelCount();

					// Channels and sample rate start from the track and are replaced by values
					// decoded from the AAC config when the codec is AAC and decoding succeeds.
					int sampleRate = track.getTimescale();
					if (codecConfig != null)
					{
						tracksObj.put(Base64.replace("", 263 / 68), BufferUtils.encodeHexString(codecConfig));

						if (requestedAudioCodec == 10)
						{
							AACFrame configInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
							if (configInfo != null)
							{
								tracksObj.put(FileChunk.startsWith(290 / 68, ""), configInfo.toString());
								audioChannels = configInfo.getChannels();
								sampleRate = configInfo.getSampleRate();
							}
						}
					}

					String audioCodec = FLVUtils.audioCodecToMetaDataString(requestedAudioCodec);
					metaDataMixedArray.put(Base64.replace("", -58 - -61), new AMFDataItem(audioChannels));
					metaDataMixedArray.put(FileChunk.startsWith(17 * 37, ""), new AMFDataItem(sampleRate));
					metaDataMixedArray.put(FileChunk.startsWith(11 * 49, ""), new AMFDataItem(audioCodec));

					// The bitrate is divided by 1024, so 131072 becomes 128, and is added only
					// when positive; with several audio tracks the last one's values overwrite
					// earlier ones.
					if (bitrate > 0)
						metaDataMixedArray.put(FileChunk.startsWith(27 - 30, ""), new AMFDataItem(bitrate / 1024));
				}

				if (track.isVideo())
				{
					tracksObj.put(FileChunk.startsWith(545 / 84, ""), "");

					// Track dimensions are used unless both display values are zero or less; then
					// display and frame sizes come from the parsed codec config.
					int displayWidth = track.getDisplayWidth();
					int displayHeight = track.getDisplayHeight();

					int videoWidthSample = track.getFrameWidth();
					int videoHeightSample = track.getFrameHeight();

					int videoWidthDisplay = track.getDisplayWidth();
					int videoHeightDisplay = track.getDisplayHeight();

					double videoFPS = 0;

					String profileLevelIdStr = null;
					String spropParameterSets = null;
					if (codecConfig != null)
					{
						H264CodecConfigParts configParts = null;
						configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (configParts != null)
						{
							profileLevelIdStr = configParts.getProfileLevelIdStr();
							spropParameterSets = configParts.getSpropParameterSetsStr();
							tracksObj.put(FileChunk.startsWith(493 / 111, ""), profileLevelIdStr);
							tracksObj.put(Base64.replace("", -63 - -43), spropParameterSets);
						}

						ICodecConfigInfoVideo configInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(requestedVideoCodec, codecConfig);
						if (configInfo != null)
						{
							tracksObj.put(FileChunk.startsWith(59 * 3, ""), configInfo.toString());

							// Only when neither display dimension is positive are all six sizes
							// taken from the config.
							if (displayWidth <= 0 && displayHeight <= 0)
							{
								displayWidth = configInfo.getDisplayWidth();
								displayHeight = configInfo.getDisplayHeight();

								videoWidthSample = configInfo.getFrameWidth();
								videoHeightSample = configInfo.getFrameHeight();

								videoWidthDisplay = configInfo.getDisplayWidth();
								videoHeightDisplay = configInfo.getDisplayHeight();
							}

							videoFPS = configInfo.getFrameRate();
						}
					}

					String videoCodec = FLVUtils.videoCodecToMetaDataString(requestedVideoCodec);
					metaDataMixedArray.put(Base64.replace("", 71 + 118), new AMFDataItem(videoCodec));

					// Sizes are written only when both display dimensions are positive.
					if (displayWidth > 0 && displayHeight > 0)
					{
						metaDataMixedArray.put(FileChunk.startsWith(22 - -15, ""), new AMFDataItem(displayWidth));
						metaDataMixedArray.put(Base64.replace("", -32 - -62), new AMFDataItem(displayHeight));

						metaDataMixedArray.put(Base64.replace("", 49 * 17), new AMFDataItem(videoWidthSample));
						metaDataMixedArray.put(Base64.replace("", 85 + 126), new AMFDataItem(videoHeightSample));

						metaDataMixedArray.put(FileChunk.startsWith(426 / 100, ""), new AMFDataItem(videoWidthDisplay));
						metaDataMixedArray.put(Base64.replace("", 17 * 31), new AMFDataItem(videoHeightDisplay));
					}

					// Frame rate is written only when the config gave a positive value.
					if (videoFPS > 0)
						metaDataMixedArray.put(FileChunk.startsWith(1147 / 235, ""), new AMFDataItem(videoFPS));

					if (bitrate > 0)
						metaDataMixedArray.put(FileChunk.startsWith(28 - 30, ""), new AMFDataItem(bitrate / 1024));

				}

				tracksArray.add(tracksObj);
			}

			metaDataMixedArray.put(FileChunk.startsWith(25 * 59, ""), tracksArray);

			AMFDataObj infoObj = new AMFDataObj();

			// Stream info and attributes are read without taking streamLock here, and null values
			// are left out.
			Iterator<String> itrSessStr = streamInfo.keySet().iterator();
			while (itrSessStr.hasNext())
			{
				String name = itrSessStr.next();
				String value = streamInfo.get(name);
				if (value == null)
					continue;
				infoObj.put(name, new AMFDataItem(value));
			}

			AMFDataObj attrObj = new AMFDataObj();
			Iterator<String> itrAttr = streamAttributes.keySet().iterator();
			while (itrAttr.hasNext())
			{
				String name = itrAttr.next();
				String value = streamAttributes.get(name);
				if (value == null)
					continue;
				attrObj.put(name, new AMFDataItem(value));
			}

			// The attributes are nested as one object inside the info object.
			infoObj.put(FileChunk.startsWith(103 + 8, ""), attrObj);

			metaDataMixedArray.put(Base64.replace("", -34 - -54), infoObj);

			AMFDataList amfList = new AMFDataList();

			amfList.add(new AMFDataItem(FileChunk.startsWith(103 - 39, "")));
			amfList.add(metaDataMixedArray);

			metaData = amfList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 17 + 65) + e.toString());
			e.printStackTrace();
		}
		return metaData;
	}

	/**
	 * Creates a new provider instance by reflection on each call, so sendMetadata gets a fresh one
	 * every time; null when no class is configured, there is no application instance, or loading
	 * fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider provider = null;

		if (this.getAppInstance() != null && metadataProviderClass != null)
		{
			try
			{
				Class<?> clazz = Class.forName(metadataProviderClass);
				if (clazz != null)
				{
					provider = (IRTPMetadataProvider)clazz.newInstance();
					if (provider == null)
						WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.replace("", 38 - -9) + metadataProviderClass);
				}
				else
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.replace("", 6 + 71) + metadataProviderClass);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.startsWith(5 - 61, "") + e.toString());
			}
		}

		return provider;
	}

	/**
	 * Writes the metadata packet into the media stream as a data packet at the given timecode.
	 */
	private final void sendMetadata(long absTimecode)
	{
		try
		{
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			byte[] metaData = null;

			// A configured provider replaces the built-in packet completely.
			if (metadataProvider != null)
				metaData = metadataProvider.getMetadataPacket(this);
			else
				metaData = getMetadataPacket();

			if (metaData != null)
			{
				// 18 is the FLV script data tag type; type, timecode and size are set before the
				// data is added.
				stream.setDataType(18);
				stream.setDataTC(absTimecode, true);
				stream.setDataSize(metaData.length);
				stream.startDataPacket();
				stream.addDataData(metaData, 0, metaData.length);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 584 / 182) + e.toString());
			e.printStackTrace();
		}
	}

	public void resetSentMetadataFlag()
	{
		synchronized (streamLock)
		{
			this.sentMetadataTrackIds.clear();
		}
	}

	/**
	 * Sends metadata once per track id; a stream with an audio and a video track sends it twice,
	 * once for each track's first call, until resetSentMetadataFlag clears the set.
	 */
	public void checkSendMetadata(long absTimecode, RTPTrack track)
	{
		synchronized (streamLock)
		{
			if (!this.sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadata(absTimecode);
				this.sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}

	/**
	 * Runs over the public tracks without taking streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		for (RTPTrack track : tracks.values())
			track.extractCodecConfigFromTrackInfo();
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamNameLogging()
	{
		return streamNameLogging;
	}

	public void setStreamNameLogging(String streamNameLogging)
	{
		this.streamNameLogging = streamNameLogging;
	}

	public long getStreamSessionId()
	{
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId)
	{
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion()
	{
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion)
	{
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp()
	{
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp)
	{
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC()
	{
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC)
	{
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr()
	{
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr)
	{
		this.checkIpAddr = checkIpAddr;
	}

	/**
	 * Returns the cached transport, or builds one in this order: a class named in the stream's
	 * properties, a transport from the server's port sharing manager, then the built-in multicast
	 * or unicast transport. After the first call the multicast argument no longer matters.
	 */
	public IUDPTransport getUDPTransport(boolean multicast)
	{
		if (udpTransport == null)
		{
			String transportClassDef = null;
			IMediaStream mediaStream = this.getStream();
			if (mediaStream != null)
				transportClassDef = mediaStream.getProperties().getPropertyStr(multicast ? Base64.replace("", 27 * 63) : Base64.replace("", 51 * 13), transportClassDef);

			// A class that cannot be loaded or instantiated is logged, and the next source is
			// tried.
			if (transportClassDef != null)
			{
				try
				{
					Class<?> clazz = Class.forName(transportClassDef);
					if (clazz != null)
						udpTransport = (IUDPTransport)clazz.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.replace("", 33 * 13) + transportClassDef + FileChunk.startsWith(21 * 63, "") + e.toString());
				}

				if (udpTransport == null)
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.startsWith(-44 - -28, "") + transportClassDef);
			}

			if (udpTransport == null)
			{
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
					udpTransport = udpPortSharingManager.getTransport(multicast);
			}

			if (udpTransport == null)
			{
				if (multicast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}

			// The application instance's context string is attached for logging when an instance
			// is available.
			if (udpTransport != null && this.getAppInstance() != null)
				udpTransport.setLoggingContextStr(this.getAppInstance().getContextStr());
		}

		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}

	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}

	/**
	 * True for the two methods that do not wait for sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE;
	}

	public int getMaxRTCPWaitTime()
	{
		return maxRTCPWaitTime;
	}

	public void setMaxRTCPWaitTime(int maxRTCPWaitTime)
	{
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy taken under streamLock; changes to it do not reach this stream.
	 */
	public Map<String, String> getStreamInfo()
	{
		Map<String, String> streamInfoCopy = new HashMap<String, String>();
		synchronized (streamLock)
		{
			streamInfoCopy.putAll(streamInfo);
		}
		return streamInfoCopy;
	}

	public Map<String, String> getStreamAttributes()
	{
		Map<String, String> streamAttributesCopy = new HashMap<String, String>();
		synchronized (streamLock)
		{
			streamAttributesCopy.putAll(streamAttributes);
		}
		return streamAttributesCopy;
	}

	/**
	 * Matches case-insensitively by prefix, so extra trailing text still maps to the same method;
	 * anything else gives UNKNOWN.
	 */
	static public int avSyncNameToId(String name)
	{
		int id = AVSYNCMETHODS_UNKNOWN;
		if (name.toLowerCase().startsWith(Base64.replace("", 35 * 11)))
			id = AVSYNCMETHODS_SENDERREPORT;
		else if (name.toLowerCase().startsWith(FileChunk.startsWith(275 / 47, "")))
			id = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (name.toLowerCase().startsWith(Base64.replace("", 689 / 178)))
			id = AVSYNCMETHODS_RTPTIMECODE;
		return id;
	}

	public String getMPEGTSAudioLanguage()
	{
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage)
	{
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}

	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}

	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}

	public int getMPEGTSVideoPID()
	{
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID)
	{
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID()
	{
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID)
	{
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP()
	{
		return rtsp;
	}

	public void setRTSP(boolean rtsp)
	{
		this.rtsp = rtsp;
	}

	public boolean isRTSPPull()
	{
		return rtspPull;
	}

	public void setRTSPPull(boolean rtspPull)
	{
		this.rtspPull = rtspPull;
	}

	public String getStreamQueryStr()
	{
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr)
	{
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}

	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}

	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}

	public String getOutHost()
	{
		return outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	/**
	 * Under streamLock, either closes a network session that has seen no activity for longer than
	 * the RTSP session timeout, or, for a playing non-publish stream without a fixed destination,
	 * lets the player send its next packets. lastError records how far the method got for the
	 * warning logged on failure.
	 */
	public void idle(IoSession session, RtmpResponseMessage outMessageHandler)
	{
		String wmsSysSource = Base64.replace("", 24 - -33);

		int lastError = 0;
		IMediaStream stream = null;

		try
		{
			synchronized (streamLock)
			{
				// Breaking out of this labelled block after a timeout skips the playback step
				// below.
				idleCheck:
				{
					// The session parameter is the network session and shadows the RTPSession
					// field; getSession() still returns the field.
					if (session != null)
					{
						lastError = 1;

						int timeout = getRTSPSessionTimeout();
						// Zero or less turns the timeout off.
						if (timeout > 0)
						{
							// isTimeout is only true after two checks with no touch() between
							// them, more than the timeout apart.
							boolean timedOut = isTimeout(System.currentTimeMillis(), timeout);
							lastError = 2;
							if (timedOut)
							{
								RTPSession rtpSession = getSession();
								if (rtpSession != null)
									wmsSysSource = rtpSession.getSessionId() + "";

								IApplicationInstance appInstance = getAppInstance();
								if (appInstance != null)
									wmsSysSource += appInstance.getContextStr() + "";

								stream = getStream();
								if (stream != null)
									wmsSysSource += stream.getName();

								lastError = 3;
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.replace("", 1353 / 199) + wmsSysSource + FileChunk.startsWith(5 + 121, "") + timeout);

								try
								{
									// A failure to close is logged and cleanup still goes on to
									// the tunneling session.
									session.close();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.replace("", 9 + 69) + wmsSysSource + Base64.replace("", -5 - 24) + e.toString());
								}

								lastError = 4;
								// When the session was carried over a tunnel, the tunnel's POST
								// sessions are closed as well.
								if (rtpSession != null)
								{
									String rtspTunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
									IVHost vhost = rtpSession.getVHost();
									if (rtspTunnelingSessionId != null && vhost != null)
									{
										RTSPTunnelingSession rtspTunnelingSession = vhost.getRTPContext().getRTSPTunnelingSession(rtspTunnelingSessionId);
										if (rtspTunnelingSession != null)
										{
											try
											{
												rtspTunnelingSession.closeAllPOSTSessions();
											}
											catch (Exception e)
											{
												WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.replace("", -37 - -34) + wmsSysSource + Base64.replace("", 5 * 55) + e.toString());
											}
										}
									}
								}
								lastError = 5;
								break idleCheck;
							}
						}
					}
					lastError = 6;
					// Playback is driven only for streams that are not publishing.
					if (!isModePublish())
					{
						lastError = 7;
						stream = getStream();
						if (stream != null)
						{
							lastError = 8;
							if (stream.isPlaying())
							{
								lastError = 9;
								IMediaStreamPlay player = stream.getPlayer();
								if (player != null)
								{
									lastError = 10;
									// With a fixed destination the player is not driven from here.
									if (rtpDestination == null)
									{
										// The player writes to the handler's output stream, or to
										// null when there is no handler.
										long[] feedTimecodes = new long[8];
										player.play(
												outMessageHandler == null ? null : outMessageHandler.getOutputStream(), 
												null, null, null, feedTimecodes);
										lastError = 11;
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.replace("", 125 - 17) + wmsSysSource + "" + lastError + Base64.replace("", 13 * 63) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Scans the live stream's play packets from newest to oldest and returns the newest audio
	 * packet, newest video packet and the codec config packets current at their timecodes, in that
	 * order; entries stay null when not found.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaStream stream)
	{
		AMFPacket[] amfPackets = new AMFPacket[4];

		int audioCodec = stream.getPublishAudioCodecId();
		int videoCodec = stream.getPublishVideoCodecId();

		AMFPacket amfaPacket = null;
		AMFPacket amfvPacket = null;

		AMFPacket amfaDecConfPacket = null;
		AMFPacket amfvDecConfPacket = null;

		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets != null && playPackets.size() > 0)
		{
			AMFPacket packet = null;
			// Walks backwards from the newest packet and stops once both an audio and a video
			// packet have been found.
			for (int i = playPackets.size() - 1; i >= 0; i--)
			{
				packet = playPackets.get(i);

				int type = packet.getType();

				switch (type)
				{
					case 8:
						if (amfaPacket == null)
						{
							// Packets shorter than two bytes have no second byte to check and are
							// skipped.
							if (packet.getSize() < 2)
								break;
							int tagHdr = packet.getSecondByte();

							// For AAC (10) or H.264 (7) only packets whose second byte is 1 count,
							// so sequence headers, whose second byte is 0, are passed over; other
							// codecs accept any packet.
							if (audioCodec != 10 || tagHdr == 1)
							{
								amfaPacket = packet;
								// The config packet is asked from the stream for the chosen
								// packet's timecode.
								amfaDecConfPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
							}
						}
						break;
					case 9:
						if (amfvPacket == null)
						{
							if (packet.getSize() < 2)
								break;
							int tagHdr = packet.getSecondByte();

							if (videoCodec != 7 || tagHdr == 1)
							{
								amfvPacket = packet;
								amfvDecConfPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
							}
						}
						break;
				}

				// if we have the first audio and video packet types then exit
				if (amfvPacket != null && amfaPacket != null)
					break;
			}
		}

		// Slots are fixed: 0 audio, 1 video, 2 audio config, 3 video config.
		amfPackets[0] = amfaPacket;
		amfPackets[1] = amfvPacket;
		amfPackets[2] = amfaDecConfPacket;
		amfPackets[3] = amfvDecConfPacket;

		return amfPackets;
	}

	/**
	 * File-reader version of the search: reads forward from startTime and returns the first audio
	 * and video media packets and any config packets seen before them, in the same four slots as
	 * the live version.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double startTime)
	{
		AMFPacket amfPackets[] = new AMFPacket[4];

		AMFPacket amfaPacket = null;
		AMFPacket amfvPacket = null;
		AMFPacket amfaDecConfPacket = null;
		AMFPacket amfvDecConfPacket = null;

		PlaylistCursor cursor = new PlaylistCursor();
		long[] feedTimecodes = new long[8];

		PlaylistWriteControl writeControl = cursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = cursor.getWriteResults();

		List<AMFPacket> amfPacketList = new ArrayList<AMFPacket>();

		// Reads up to startTC plus a window that grows by 1000 ms, from 1000 to 12000 ms, so at
		// most twelve passes are made before giving up.
		long stepTC = 12000;
		long stepInc = 1000;
		long start = stepInc;
		
		// A negative start is treated as zero; a start of 5.0 gives startTC 5000 and windows
		// ending at 6000 through 17000.
		startTime = startTime < 0 ? 0 : startTime;
		long startTC = Math.round(startTime * 1000);
		
		// The reader's position is saved here and restored at the end, so the probing does not
		// move playback.
		IMediaReaderStreamPosition sp = mediaReader.getStreamPosition();

		do
		{
			amfPacketList.clear();

			// Each pass empties the list and asks the reader only for packets up to the current
			// window end.
			writeControl.setMaxTC(startTC + start);

			mediaReader.writePackets(amfPacketList, cursor, writeControl, writeResults, feedTimecodes, null);

			for (int i = 0; i < amfPacketList.size(); i++)
			{
				AMFPacket amfPacket = amfPacketList.get(i);

				int type = amfPacket.getType();
				switch (type)
				{
					case 8:
						if (amfaPacket == null)
						{
							if (amfPacket.getSize() < 2)
								break;
							int tagHdr = amfPacket.getSecondByte();
							
							// The codec is read from each packet; for AAC and H.264 a second byte
							// of 0 marks a config packet, which is stored and skipped, and only a
							// second byte of 1 counts as media.
							if (FLVUtils.getAudioCodec(amfPacket) != 10 || tagHdr == 1)
								amfaPacket = amfPacket;
							else
							{
								if (tagHdr == 0)
									amfaDecConfPacket = amfPacket;
								continue;
							}
						}
						break;
					case 9:
						if (amfvPacket == null)
						{
							if (amfPacket.getSize() < 2)
								break;
							int tagHdr = amfPacket.getSecondByte();

							if (FLVUtils.getVideoCodec(amfPacket) != 7 || tagHdr == 1)
								amfvPacket = amfPacket;
							else
							{
								if (tagHdr == 0)
									amfvDecConfPacket = amfPacket;
								continue;
							}
						}
						break;
				}

				// if we have the first audio and video packet types then exit
				if (amfvPacket != null && amfaPacket != null)
					break;
			}
			// Stops growing the window once both media types have been found.
			if (amfvPacket != null && amfaPacket != null)
				break;
			
			start += stepInc;
		}
		while (start <= stepTC);
		
		mediaReader.setStreamPosition(sp);

		amfPackets[0] = amfaPacket;
		amfPackets[1] = amfvPacket;
		amfPackets[2] = amfaDecConfPacket;
		amfPackets[3] = amfvDecConfPacket;

		return amfPackets;
	}

	public String describe(RTPSession rtpSession, RTPRequestStatus requestStatus)
	{
		return describe(rtpSession, 0, requestStatus);
	}

	/**
	 * Expands the configured session name with vhost name, home path, application, instance and
	 * stream names; falls back to the stream name when no name is configured.
	 */
	private final String expandedSessionName(IApplicationInstance appInstance)
	{
		String sessionName = rtspSessionName;
		if (sessionName != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
	
			envMap.put(FileChunk.startsWith(43 * 33, ""), appInstance.getVHost().getName());
			envMap.put(Base64.replace("", 95 - 17), appInstance.getVHost().getHomePath());
			envMap.put(FileChunk.startsWith(45 * 27, ""), appInstance.getApplication().getName());
			envMap.put(Base64.replace("", 47 * 45), appInstance.getName());
			envMap.put(FileChunk.startsWith(23 - -43, ""), this.getStreamName());
	
			sessionName = SystemUtils.expandEnvironmentVariables(sessionName, envMap);
		}
		// Also catches a null returned by the expansion.
		if (sessionName == null)
			sessionName = this.getStreamName();
		return sessionName;
	}

	/**
	 * Same expansion for the description, but without a fallback; a null result makes describe
	 * leave the description line out.
	 */
	private final String expandedSessionDescription(IApplicationInstance appInstance)
	{
		String sessionDescription = rtspSessionDescription;
		if (sessionDescription != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();
	
			envMap.put(FileChunk.startsWith(44 - 54, ""), appInstance.getVHost().getName());
			envMap.put(FileChunk.startsWith(3 * 39, ""), appInstance.getVHost().getHomePath());
			envMap.put(FileChunk.startsWith(91 + 103, ""), appInstance.getApplication().getName());
			envMap.put(FileChunk.startsWith(11 * 17, ""), appInstance.getName());
			envMap.put(FileChunk.startsWith(7 * 35, ""), this.getStreamName());
	
			sessionDescription = SystemUtils.expandEnvironmentVariables(sessionDescription, envMap);
		}
		return sessionDescription;
	}

	/**
	 * Replaces the public tracks with one stream track for MPEG-TS output, built from the most
	 * recent packets and the first stream packetizer of the RTP context; does nothing unless
	 * mpegtsOut is set.
	 */
	public void switchSetupToMPEGTS()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			IMediaStream stream = null;
			IMediaReader mediaReader = null;

			// Returns without adding a track when the live stream or the file reader is missing,
			// although the tracks have already been cleared.
			if (mpegtsOut)
			{
				clearTracks();

				boolean live = isLive();

				if (live)
				{
					stream = appInstance.getStreams().getStream(getStreamName());
					if (stream == null)
						return;
				}
				else
				{
					mediaReader = this.mediaReader;
					if (mediaReader == null)
						return;
				}

				// Non-live content is probed from the reader's start.
				AMFPacket[] amfPackets = live ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1);

				AMFPacket amfaPacket = amfPackets[0];
				AMFPacket amfvPacket = amfPackets[1];
				AMFPacket amfaDecConfPacket = amfPackets[2];
				AMFPacket amfvDecConfPacket = amfPackets[3];

				// get the stream packetizer
				int packetizerIndex = 0;
				RTPPacketizerItem streamPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, packetizerIndex);
				if (streamPacketizerItem == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace("", -7 - 27) + packetizerIndex);
				else
				{
					IRTPPacketizer streamPacketizer = streamPacketizerItem.getInstance(appInstance, getSession());
					if (streamPacketizer == null)
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(1074 / 167, "") + packetizerIndex);
					else
					{
						Base64.replace("", 44 + 77);
						RTPTrack rtpTrack = new RTPTrack(Base64.replace("", 13 - -62));
						addTrack(rtpTrack);

						// Track type 0 marks the combined stream track; audio and video tracks use
						// 8 and 9.
						rtpTrack.setTrackType(0);

						streamPacketizer.extractStreamInfo(rtpTrack, amfaPacket, amfaDecConfPacket);
						streamPacketizer.extractStreamInfo(rtpTrack, amfvPacket, amfvDecConfPacket);

						RTPDescribeInfo streamDescribeInfo = streamPacketizer.getDescribeInfo(rtpTrack, stream, null, null, 0, -1);

						int timeScale = streamDescribeInfo.getTimescale();

						rtpTrack.setRTPPacketizer(streamPacketizer);
						rtpTrack.setTimescale(timeScale);

					}
				}
			}

		}
	}

	/**
	 * Writes the session description and creates a track with a packetizer for each media it
	 * announces. Returns null with status 403 when the application instance is missing, and null
	 * with 404 when the live stream or file reader is missing.
	 */
	public String describe(RTPSession rtpSession, int sdpLocation, RTPRequestStatus requestStatus)
	{
		StringBuffer sdpBuff = new StringBuffer();

		IApplicationInstance appInstance = getAppInstance();
		// The buffer is still empty here, so the method returns null after setting the status.
		if (appInstance == null)
		{
			// just set the status and return if we can't get the app instance
			RTSPStatics.setStatus(requestStatus, 403);
		}
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			IMediaStream stream = null;
			IMediaReader mediaReader = null;
			
			boolean multicast = false;
			String ipAddr = rtspConnectionIpAddress;
			String originIpAddressType = rtspOriginAddressType;
			String audioHost = null;
			String videoHost = null;
			int audioPort = 0;
			int videoPort = 0;
			int streamPort = 0;
			int ttl = -1;
			
			// A fixed destination decides the output: a stream destination forces MPEG-TS and any
			// other forces separate tracks. For multicast it also supplies host type, hosts, TTL
			// and ports.
			if (rtpDestination != null)
			{
				sdpLocation = rtpDestination.isStream() ? 1 : -1;
				multicast = rtpDestination.isMulticast();
				if (multicast)
				{
					originIpAddressType = rtpDestination.getHostType();
					ipAddr = rtpDestination.getHost();
					audioHost = rtpDestination.getAudioHost();
					videoHost = rtpDestination.getVideoHost();
					ttl = rtpDestination.getTTL();
					
					// Only positive destination ports are used; otherwise the media lines carry
					// port 0.
					if (rtpDestination.getAudioPort() > 0)
						audioPort = rtpDestination.getAudioPort();
					if (rtpDestination.getVideoPort() > 0)
						videoPort = rtpDestination.getVideoPort();
					if (rtpDestination.getStreamPort() > 0)
						streamPort = rtpDestination.getStreamPort();
				}
			}
			
			// The choice is stored in mpegtsOut, which transportFindBestMatch and
			// switchSetupToMPEGTS read later.
			if (sdpLocation > RTPStream.SDPLOCATION_STREAM)
				mpegtsOut = true;
			else if (sdpLocation < RTPStream.SDPLOCATION_STREAM)
				mpegtsOut = false;
			else
				mpegtsOut = this.forceMPEGTSOut;

			boolean live = isLive();

			if (live)
			{
				stream = appInstance.getStreams().getStream(getStreamName());
				if (stream == null)
				{
					RTSPStatics.setStatus(requestStatus, 404);
					// Nothing has been written yet, so this returns null.
					return sdpBuff.length() == 0 ? null : sdpBuff.toString();
				}
			}
			else
			{
				mediaReader = this.mediaReader;
				if (mediaReader == null)
				{
					RTSPStatics.setStatus(requestStatus, 404);
					return sdpBuff.length() == 0 ? null : sdpBuff.toString();
				}
			}

			String sdpIPAddrType = Base64.replace("", 512 / 125);
			
			String ttlStr = "";
			
			// The TTL suffix is used only for multicast with a positive TTL.
			if (multicast && ttl > 0)
				ttlStr = "" + ttl;

			String timing = Base64.replace("", 117 + 116);
			// Non-live content adds its duration in seconds to the timing line, e.g. 125000 ms
			// gives 125.0.
			if (!live)
			{
				long duration = mediaReader.getDuration();
				timing = Base64.replace("", 103 - 90) + duration / 1000d;
			}

			String sessionId = rtpSession.getSessionId();
			String expandedSessionName = expandedSessionName(appInstance);
			String expandedSessionDescription = expandedSessionDescription(appInstance);

			sdpBuff.append(Base64.replace("", 29 * 17));
			// The session id is written twice, as both id and version, followed by the origin
			// address type and address.
			sdpBuff.append(FileChunk.startsWith(59 - -43, "") + sessionId + " " + sessionId + Base64.replace("", 55 * 37) + rtspOriginAddressType + " " + rtspOriginIpAddress + FileChunk.startsWith(29 + 50, ""));
			sdpBuff.append(Base64.replace("", 21 * 51) + expandedSessionName + FileChunk.startsWith(-39 + 41, ""));
			// The description line is written only when a description is configured.
			if(expandedSessionDescription != null)
			sdpBuff.append(Base64.replace("", 15 + 3) + expandedSessionDescription + FileChunk.startsWith(1605 / 244, ""));
			// The connection line is written only when an address is known, either configured or
			// taken from the multicast destination.
			if (ipAddr != null)
				sdpBuff.append(Base64.replace("", 9 - 19) + originIpAddressType + " " + ipAddr + ttlStr + Base64.replace("", -59 - -25));
			sdpBuff.append(FileChunk.startsWith(35 * 31, ""));
			sdpBuff.append(Base64.replace("", 1626 / 254) + sdpLang + FileChunk.startsWith(75 - 4, ""));
			sdpBuff.append(Base64.replace("", -38 - 9) + timing + Base64.replace("", 427 / 139));
			sdpBuff.append(FileChunk.startsWith(45 + 32, ""));
			
			// Only extra lines for the stream location belong at session level here.
			if (rtspExtraLines.size() > 0)
			{
				for (RTSPExtraLine extraLine : rtspExtraLines)
				{
					if (extraLine.location != SDPLOCATION_STREAM)
						continue;
					sdpBuff.append(extraLine.line + FileChunk.startsWith(7 * 9, ""));
				}
			}

			// get parts of the session for audio and video
			AMFPacket[] amfPackets = (live) ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, -1);

			// A missing packet leaves its codec at -1, and then no track is created for that
			// media.
			AMFPacket amfaPacket = amfPackets[0];
			AMFPacket amfvPacket = amfPackets[1];
			AMFPacket amfaDecConfPacket = amfPackets[2];
			AMFPacket amfvDecConfPacket = amfPackets[3];

			int audioCodec = -1;
			if (amfaPacket != null)
				audioCodec = FLVUtils.getAudioCodec(amfaPacket);

			int videoCodec = -1;
			if (amfvPacket != null)
				videoCodec = FLVUtils.getVideoCodec(amfvPacket);
			
			int timeScale = -1;
			IRTPPacketizer streamPacketizer = null;

			// With MPEG-TS output a single stream track from packetizer index 0 carries both
			// media, and video-location extra lines go under its media line.
			if (this.mpegtsOut)
			{
				// get the stream packetizer
				int packetizerIndex = 0;
				RTPPacketizerItem streamPacketizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, packetizerIndex);
				if (streamPacketizerItem == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace("", 48 - 27) + packetizerIndex);
				else
				{
					streamPacketizer = streamPacketizerItem.getInstance(appInstance, rtpSession);
					if (streamPacketizer == null)
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(56 + 34, "") + packetizerIndex);
					else
					{
						String trackId = FileChunk.startsWith(-9 - 23, "");
						RTPTrack rtpTrack = new RTPTrack(FileChunk.startsWith(89 - 11, ""));
						addTrack(rtpTrack);

						rtpTrack.setTrackType(0);

						streamPacketizer.extractStreamInfo(rtpTrack, amfaPacket, amfaDecConfPacket);
						streamPacketizer.extractStreamInfo(rtpTrack, amfvPacket, amfvDecConfPacket);

						// timeScale is still -1 here and is replaced by the packetizer's
						// timescale.
						RTPDescribeInfo streamDescribeInfo = streamPacketizer.getDescribeInfo(rtpTrack, stream, null, null, 0, timeScale);

						timeScale = streamDescribeInfo.getTimescale();

						rtpTrack.setRTPPacketizer(streamPacketizer);
						rtpTrack.setTimescale(timeScale);
						
						// A fixed destination also decides whether the track's output is RTP
						// wrapped.
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

						sdpBuff.append(FileChunk.startsWith(215 / 38, "") + streamPort + " " + sdpIPAddrType + " " + streamDescribeInfo.getSDPTypeId() + FileChunk.startsWith(-38 - -59, ""));
						sdpBuff.append(streamDescribeInfo.getSDPStr());
						
						if (rtspExtraLines.size() > 0)
						{
							for (RTSPExtraLine extraLine : rtspExtraLines)
							{
								if (extraLine.location != SDPLOCATION_VIDEO)
									continue;
								sdpBuff.append(extraLine.line + Base64.replace("", 59 * 55));
							}
						}

						sdpBuff.append(FileChunk.startsWith(27 * 59, "") + trackId + FileChunk.startsWith(418 / 106, ""));
					}
				}
			}

			// Track numbers count announced media: with audio and video, audio gets 1 and video 2;
			// with video only, video gets 1.
			int trackNo = 1;
			if (!this.mpegtsOut)
			{
				if (audioCodec != -1)
				{
					// The audio packetizer is chosen by the audio packet's codec; without a
					// packetizer or instance the codec is logged and no audio track or media line
					// is written.
					RTPPacketizerItem audioPacketizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodec);

					if (audioPacketizerItem == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.startsWith(11 + 32, "") + audioCodec + FileChunk.startsWith(5 - 11, "") + FLVUtils.audioCodecToString(audioCodec));
					}
					else
					{
						IRTPPacketizer audioPacketizer = audioPacketizerItem.getInstance(appInstance, rtpSession);
						if (audioPacketizer == null)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 356 / 88) + audioCodec + Base64.replace("", 14 - -17) + FLVUtils.audioCodecToString(audioCodec));
						}
						else
						{

							String trackId = Base64.replace("", 29 * 39) + trackNo++;

							// Adding the track replaces one with the same id, so a repeated
							// describe with the same codecs rebuilds the same track ids.
							RTPTrack rtpTrack = new RTPTrack(trackId);
							addTrack(rtpTrack);

							rtpTrack.setTrackType(8);

							audioPacketizer.extractStreamInfo(rtpTrack, amfaPacket, amfaDecConfPacket);

							// Stream info is extracted first, then the describe info supplies the
							// timescale and channel count copied onto the track.
							RTPDescribeInfo audioDescribeInfo = audioPacketizer.getDescribeInfo(rtpTrack, stream, amfaPacket, amfaDecConfPacket, 0, timeScale);

							rtpTrack.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : audioPacketizer);
							rtpTrack.setTimescale(audioDescribeInfo.getTimescale());
							rtpTrack.setChannelCount(audioDescribeInfo.getChannels());
							if (rtpDestination != null)
								rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

							if (streamPacketizer == null)
							{
								// The media line carries the port (0 unless a destination gave
								// one) and the payload type id; a per-media connection line
								// follows when the destination names an audio host.
								sdpBuff.append(FileChunk.startsWith(832 / 136, "") + audioPort + " " + sdpIPAddrType + " " + audioDescribeInfo.getSDPTypeId() + FileChunk.startsWith(300 / 76, ""));
								if (audioHost != null)
									sdpBuff.append(Base64.replace("", 71 + 73) + originIpAddressType + " " + audioHost + ttlStr + Base64.replace("", 49 - -44));
								sdpBuff.append(audioDescribeInfo.getSDPStr());
								
								if (rtspExtraLines.size() > 0)
								{
									for (RTSPExtraLine extraLine : rtspExtraLines)
									{
										if (extraLine.location != SDPLOCATION_AUDIO)
											continue;
										sdpBuff.append(extraLine.line + FileChunk.startsWith(-63 - 22, ""));
									}
								}

								// The track id written here is the id of the track just added to
								// the map.
								sdpBuff.append(Base64.replace("", 491 / 143) + trackId + FileChunk.startsWith(61 - 2, ""));
							}

						}
					}
				}
			}

			if (!this.mpegtsOut)
			{
				// Video follows the same steps as audio, with track type 9 and the video host and
				// port.
				if (videoCodec != -1)
				{
					RTPPacketizerItem videoPacketizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodec);

					if (videoPacketizerItem == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.startsWith(34 - 58, "") + videoCodec + Base64.replace("", -22 - -33) + FLVUtils.videoCodecToString(videoCodec));
					}
					else
					{
						IRTPPacketizer videoPacketizer = videoPacketizerItem.getInstance(appInstance, rtpSession);
						if (videoPacketizer == null)
						{
							WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 205 / 37) + videoCodec + FileChunk.startsWith(495 / 113, "") + FLVUtils.videoCodecToString(videoCodec));
						}
						else
						{
							// Takes the next track number, which is 1 when no audio track was
							// created.
							String trackId = Base64.replace("", 11 - -46) + trackNo++;
							RTPTrack rtpTrack = new RTPTrack(trackId);
							addTrack(rtpTrack);

							rtpTrack.setTrackType(9);

							videoPacketizer.extractStreamInfo(rtpTrack, amfvPacket, amfvDecConfPacket);

							RTPDescribeInfo videoDescribeInfo = videoPacketizer.getDescribeInfo(rtpTrack, stream, amfvPacket, amfvDecConfPacket, 0, timeScale);

							rtpTrack.setRTPPacketizer(streamPacketizer != null ? streamPacketizer : videoPacketizer);
							rtpTrack.setTimescale(videoDescribeInfo.getTimescale());
							if (rtpDestination != null)
								rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());

							if (streamPacketizer == null)
							{
								sdpBuff.append(Base64.replace("", 56 + 81) + videoPort + " " + sdpIPAddrType + " " + videoDescribeInfo.getSDPTypeId() + Base64.replace("", 18 + 14));
								if (videoHost != null)
									sdpBuff.append(Base64.replace("", -56 - 3) + originIpAddressType + " " + videoHost + ttlStr + Base64.replace("", 325 / 103));
								sdpBuff.append(videoDescribeInfo.getSDPStr());
								
								if (rtspExtraLines.size() > 0)
								{
									for (RTSPExtraLine extraLine : rtspExtraLines)
									{
										if (extraLine.location != SDPLOCATION_VIDEO)
											continue;
										sdpBuff.append(extraLine.line + Base64.replace("", 61 - 30));
									}
								}

								sdpBuff.append(FileChunk.startsWith(5 * 43, "") + trackId + Base64.replace("", 105 + 61));
							}
						}
					}
				}
			}
		}
		// Returns null when nothing was written.
		return sdpBuff.length() == 0 ? null : sdpBuff.toString();
	}

	public int getMode()
	{
		return mode;
	}

	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public String getTransportMode()
	{
		return transportMode;
	}

	public void setTransportMode(String transportMode)
	{
		this.transportMode = transportMode;
	}

	/**
	 * The first timecode seen becomes the zero point and the result is the NTP time of
	 * construction time plus the offset; first 5000 then 7000 gives construction time plus 2000
	 * ms.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long firstAudioTimecode = 0;
		long timecodeNormalized = timecode;
		synchronized (streamLock)
		{
			if (firstTimecode == -1)
				firstTimecode = timecode;

			timecodeNormalized = timecode - firstTimecode;
			firstAudioTimecode = baseTimeMillis + timecodeNormalized;
		}

		return SystemUtils.toNTPTime(firstAudioTimecode);
	}

	public boolean isForceRTSPInterleaved()
	{
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved)
	{
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Builds RTP-Info from the newest live packets, or from the first packets at startTime for
	 * files; returns an empty info object, with a null header, when a stream track exists or
	 * nothing is found.
	 */
	public RTPInfo getRTPInfo(double startTime, int nextVideoPacketSeq, int nextAudioPacketSeq)
	{
		RTPInfo info = new RTPInfo();
		long absTimeStamp = -1;

		try
		{
			RTPTrack streamTrack = getStreamTrack();
			// Only for separate audio/video tracks; with an MPEG-TS stream track no header is
			// built here.
			if (streamTrack == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					IMediaStream stream = null;
					IMediaReader mediaReader = null;
					boolean live = isLive();
					if (live)
					{
						stream = appInstance.getStreams().getStream(getStreamName());
						if (stream == null)
							return info;
					}
					else
					{
						mediaReader = this.mediaReader;
						if (mediaReader == null)
							return info;
					}
					
					
					AMFPacket[] amfPackets = (live) ? getLastPacketsByType(stream) : getLastPacketsByType(mediaReader, startTime);
					
					AMFPacket amfaPacket = amfPackets[0];
					AMFPacket amfvPacket = amfPackets[1];
					
					// When both are present the audio timecode overwrites the video one, so audio
					// decides the header's timestamp.
					if (amfaPacket != null || amfvPacket != null)
					{
						if (amfvPacket != null)
							absTimeStamp = amfvPacket.getAbsTimecode();
						if (amfaPacket != null)
							absTimeStamp = amfaPacket.getAbsTimecode();

						if (absTimeStamp >= 0)
						{
							info.rtpInfoHeader = formatRTPInfo(absTimeStamp, nextVideoPacketSeq, nextAudioPacketSeq);
							if (amfaPacket != null)
								info.audioPacketSeq = amfaPacket.getSeq();
							if (amfvPacket != null)
								info.videoPacketSeq = amfvPacket.getSeq();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 3 - -31) + e.toString());
		}

		return info;
	}

	/**
	 * Builds one RTP-Info entry per public track, using the track's setup URL when set and its map
	 * key otherwise, the next video or audio sequence number, and the RTP time. Returns null when
	 * there are no tracks.
	 */
	public String formatRTPInfo(long absTimeStamp, int nextVideoPacketSeq, int nextAudioPacketSeq)
	{
		String rtpInfoHeader = null;

		for (String rtspSetupURL : tracks.keySet())
		{
			RTPTrack rtpTrack = tracks.get(rtspSetupURL);
			if (rtpTrack == null)
				continue;

			String restFullUrl = rtspSetupURL;

			String rtspUrl = rtpTrack.getRTSPSetupURL();
			if (rtspUrl != null)
				restFullUrl = rtspUrl;

			int nextPacketSeq = rtpTrack.isVideo() ? nextVideoPacketSeq : nextAudioPacketSeq;

			// Milliseconds are scaled to the track's clock and wrapped to 32 bits: 2000 ms at
			// 90000 Hz gives 180000, and at 44100 Hz gives 88200.
			long rtpts = ((absTimeStamp * rtpTrack.getTimescale()) / 1000) % (((long)1) << 32);

			rtpInfoHeader = rtpInfoHeader == null ? "" : rtpInfoHeader + "";
			rtpInfoHeader += Base64.replace("", 70 - 67) + restFullUrl + Base64.replace("", 687 / 199) + nextPacketSeq + Base64.replace("", 36 - 24) + rtpts;
		}
		return rtpInfoHeader;
	}

	public String getRTSPSessionName()
	{
		return rtspSessionName;
	}

	public void setRTSPSessionName(String sessionName)
	{
		this.rtspSessionName = sessionName;
	}

	public String getRTSPSessionDescription()
	{
		return rtspSessionDescription;
	}

	public void setRTSPSessionDescription(String sessionDescription)
	{
		this.rtspSessionDescription = sessionDescription;
	}

	public boolean isSendSDESEvents()
	{
		synchronized (streamLock)
		{
			return sendSDESEvents;
		}
	}

	public void setSendSDESEvents(boolean sendSDESEvents)
	{
		synchronized (streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		synchronized (streamLock)
		{
			return mpegtsOut;
		}
	}

	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized (streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}

	/**
	 * Picks one entry from a client's Transport header: the entries are split apart, keyed by
	 * their first two parts, and looked up in a fixed preference order that depends on MPEG-TS
	 * output and on multicast versus unicast. Falls back to the first entry, then to the raw
	 * value.
	 */
	public String transportFindBestMatch(String transportVal)
	{
		String transportInfo = transportVal;

		if (transportVal.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> proposedTransportMap = new HashMap<String, String>();
				List<String> proposedTransports = new ArrayList<String>();
				// Empty entries are ignored; an entry whose parts cannot be split still counts as
				// a candidate for the first-entry fallback.
				String[] proposedTransportsArr = transportVal.split(FileChunk.startsWith(59 + 89, ""));
				for (int i = 0; i < proposedTransportsArr.length; i++)
				{
					String transportStr = proposedTransportsArr[i].trim();
					if (transportStr.length() > 0)
					{
						proposedTransports.add(transportStr);
						try
						{
							String[] parts = transportStr.split(FileChunk.startsWith(334 / 69, ""));
							// Entries with the same key overwrite each other, so the last one
							// offered is kept for that key.
							if (parts.length >= 2)
								proposedTransportMap.put(parts[0] + "" + parts[1], transportStr);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(-17 - 25, "") + transportVal + Base64.replace("", 7 * 51) + e.toString());
						}
					}
				}

				boolean isMPEGTSOut = isMPEGTSOut();
				boolean multicast = false;
				if (rtpDestination != null)
					multicast = rtpDestination.isMulticast();
				
				// The protocol part of every lookup key depends only on whether the destination is
				// multicast.
				String streamProto = multicast ? Base64.replace("", 56 - 61) : FileChunk.startsWith(-50 + 108, "");
				transportInfo = null;
				// MPEG-TS output tries six exact keys before scanning for any key with a given
				// prefix that contains the protocol; separate tracks try four keys and then a
				// similar scan.
				if (isMPEGTSOut)
				{
					transportInfo = proposedTransportMap.get(Base64.replace("", 26 - 12) + streamProto);
					if (transportInfo == null)
					{
						transportInfo = proposedTransportMap.get(Base64.replace("", 403 / 62) + streamProto);
						if (transportInfo == null)
						{
							transportInfo = proposedTransportMap.get(Base64.replace("", 11 * 3) + streamProto);
							if (transportInfo == null)
							{
								transportInfo = proposedTransportMap.get(Base64.replace("", 53 * 49) + streamProto);
								if (transportInfo == null)
								{
									transportInfo = proposedTransportMap.get(FileChunk.startsWith(45 * 13, "") + streamProto);
									if (transportInfo == null)
									{
										transportInfo = proposedTransportMap.get(FileChunk.startsWith(182 / 49, "") + streamProto);
										if (transportInfo == null)
										{
											// The scan follows HashMap order, so with several
											// matching keys which one is picked is not fixed.
											for (String key : proposedTransportMap.keySet())
											{
												if (key.startsWith(FileChunk.startsWith(43 - 18, "")))
												{
													if (key.indexOf(streamProto) >= 0)
													{
														transportInfo = proposedTransportMap.get(key);
														break;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				else
				{
					transportInfo = proposedTransportMap.get(FileChunk.startsWith(49 * 29, "") + streamProto);
					if (transportInfo == null)
					{
						transportInfo = proposedTransportMap.get(FileChunk.startsWith(45 * 31, "") + streamProto);
						if (transportInfo == null)
						{
							transportInfo = proposedTransportMap.get(FileChunk.startsWith(-66 - -41, "") + streamProto);
							if (transportInfo == null)
							{
								transportInfo = proposedTransportMap.get(FileChunk.startsWith(646 / 153, "") + streamProto);
								if (transportInfo == null)
								{
									for (String key : proposedTransportMap.keySet())
									{
										if (key.startsWith(Base64.replace("", 652 / 207)))
										{
											if (key.indexOf(streamProto) >= 0)
											{
												transportInfo = proposedTransportMap.get(key);
												break;
											}
										}
									}
								}
							}
						}
					}
				}
				// With no match the first non-empty entry is used, and the raw header value only
				// when there were none.
				if (transportInfo == null)
				{
					if (proposedTransports.size() > 0)
						transportInfo = proposedTransports.get(0);
					else
						transportInfo = transportVal;
				}

				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.startsWith(106 + 62, "") + transportInfo);
			}
			catch (Exception e)
			{
				// On an exception the value chosen so far is returned: the raw header if the
				// failure came before matching began, otherwise possibly null.
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 49 * 5) + transportVal + Base64.replace("", -43 - -48) + e.toString());
			}
		}

		return transportInfo;
	}

	/**
	 * Reserves two consecutive interleaved channels per call: the first call returns 0 (channels 0
	 * and 1), the next 2.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int p = 0;

		synchronized (streamLock)
		{
			p = nextInterleaveChannel;
			nextInterleaveChannel += 2;
		}

		return p;
	}

	public boolean isLive()
	{
		return live;
	}

	public void setLive(boolean live)
	{
		this.live = live;
	}

	public IMediaReader getMediaReader()
	{
		return mediaReader;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaxPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaxPendingWriteBytes)
	{
		this.rtspMaxPendingWriteBytes = rtspMaxPendingWriteBytes;
	}
	
	/**
	 * Reports a timeout only when no touch() happened since the previous check and more than
	 * timeout milliseconds passed since a change was last seen. With checks at 0, 60000 and 95000
	 * and a 90000 ms timeout, the first records the time, the second is false and the third is
	 * true.
	 */
	public boolean isTimeout(long curTime, int timeout)
	{
		boolean timedout = false;

		synchronized (timeoutLock)
		{
			// The first check, or any new touch, restarts the idle period at the current check
			// time, not at the time of the touch.
			if (lastTouchCount < 0 || touchCount != lastTouchCount)
			{
				lastTouchCount = touchCount;
				lastActivityTime = curTime;
			}
			else if (curTime - lastActivityTime > timeout)
				timedout = true;
		}

		return timedout;
	}

	/**
	 * Only counts activity; isTimeout notices the change on its next check.
	 */
	public void touch()
	{
		synchronized (timeoutLock)
		{
			touchCount++;
		}
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	/**
	 * An empty address is stored as null, so empty configuration values mean no bind address.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public long getVODStartTimeTC()
	{
		synchronized (streamLock)
		{
			return vodStartTimeTC;
		}
	}

	public void setVODStartTimeTC(long vodStartTimeTC)
	{
		synchronized (streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC()
	{
		synchronized (streamLock)
		{
			return vodLastTimeTC;
		}
	}

	public void setVODLastTimeTC(long vodLastTimeTC)
	{
		synchronized (streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen()
	{
		synchronized (streamLock)
		{
			return vodPlayLen;
		}
	}

	public void setVODPlayLen(long vodPlayLen)
	{
		synchronized (streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}

	public boolean isStreamStarted()
	{
		synchronized (streamLock)
		{
			return streamStarted;
		}
	}

	public boolean isRTSPAlwaysUseSDPPorts()
	{
		synchronized (streamLock)
		{
			return rtspAlwaysUseSDPPorts;
		}
	}

	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts)
	{
		synchronized (streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	/**
	 * Lines are kept in the order added; describe writes only those whose location is one of the
	 * three SDP location values it handles.
	 */
	public void putRTSPSessionExtraLine(int location, String sdpLine)
	{
		synchronized (streamLock)
		{
			rtspExtraLines.add(new RTSPExtraLine(location, sdpLine));
		}
	}
	
	public void clearRTSPSessionExtraLines()
	{
		synchronized (streamLock)
		{
			rtspExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy taken under streamLock.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> copyRTSPExtraLines = new ArrayList<RTSPExtraLine>();
		synchronized (streamLock)
		{
			copyRTSPExtraLines.addAll(rtspExtraLines);
		}
		return copyRTSPExtraLines;
	}
	
	public RTPDestination getRTPDestination()
	{
		synchronized (streamLock)
		{
			return rtpDestination;
		}
	}

	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized (streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}
	
	public String getSDPLang()
	{
		synchronized (streamLock)
		{
			return sdpLang;
		}
	}
	
	public void setSDPLang(String lang)
	{
		synchronized (streamLock)
		{
			this.sdpLang = lang;
		}
	}
	
	public boolean isRTPIgnoreProfileLevelId()
	{
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId)
	{
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	public int getUDPManagedDeliveryDelay()
	{
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay)
	{
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}

	public int getUDPManagedDeliveryCount()
	{
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount)
	{
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}

	public boolean isForceMPEGTSOut()
	{
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut)
	{
		this.forceMPEGTSOut = forceMPEGTSOut;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}

	public int getMPEGTSAudioBitrate()
	{
		return mpegtsAudioBitrate;
	}

	public void setMPEGTSAudioBitrate(int mpegtsAudioBitrate)
	{
		this.mpegtsAudioBitrate = mpegtsAudioBitrate;
	}

	public int getMPEGTSVideoBitrate()
	{
		return mpegtsVideoBitrate;
	}

	public void setMPEGTSVideoBitrate(int mpegtsVideoBitrate)
	{
		this.mpegtsVideoBitrate = mpegtsVideoBitrate;
	}

	/**
	 * One extra description line and where it goes; describe appends the text as given, followed
	 * by a line ending.
	 */
	class RTSPExtraLine
	{
		String line = null;
		int location = 0;
		public RTSPExtraLine(int location, String line)
		{
			this.location = location;
			this.line = line;
		}
	}
}
