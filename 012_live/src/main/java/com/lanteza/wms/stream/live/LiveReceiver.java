/*
 * Assembles a live stream's incoming audio, video and data chunks into complete AMF packets, fixes
 * them up, and publishes them in batches as a list that players read through getPlayPackets. Each
 * add*Data method fills a partial packet until it is complete. It then applies timecode offsets
 * and codec handling (codec config history, H.264 NAL repairs, metadata merging). Next it queues
 * the packet in an arrival-order list or a packet sorter and passes it to newPacket for the
 * packetizer, transcoder and DVR runners. checkFlush decides when queued packets move into the
 * published list; flushPackets copies, trims to the latency window, swaps the list reference and
 * can wake idle players through ThreadedNotify. init must run before any data arrives, and runner
 * calls made while the stream has no name are held and replayed later.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One instance serves one stream. State that other threads may read is kept in
 * AtomicLong/AtomicReference fields or guarded by the codec config maps' locks; most other fields
 * are plain and written on the add* path.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	private IMediaStream stream = null;
	/**
	 * Packets completed since the last flush when the sorter is off, in arrival order;
	 * flushPackets moves all of them into the published list and clears this.
	 */
	private List packets = new ArrayList();
	/**
	 * Latest key frame queued since the last flush; it is published to lastKeyFramePacket only
	 * during an unsorted flush, together with the packets that contain it.
	 */
	private AMFPacket pendingKeyFrame = null;
	/**
	 * Partially assembled packets, one per media type; each stays non-null while chunks are still
	 * arriving and is nulled once complete, on a start*Packet call, or after processing fails.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	/**
	 * Counts every queued packet across audio, video and data; it numbers the unsorted list and
	 * ages maxTimecode. Only close resets it.
	 */
	private long packetSeq = 0;
	/**
	 * Separate sequence given to packets as they leave the sorter, so sorted output is numbered in
	 * release order rather than arrival order.
	 */
	private long sortedSeq = 0;
	/**
	 * Window in timecode milliseconds that trim keeps behind the newest published packet; 8000
	 * keeps about eight seconds.
	 */
	private int maxLatency = 8000;
	/**
	 * Used with maxLatency to cap the published list during a deep trim: 200 * 8000 / 1000 = 1600
	 * packets. Zero or less disables the cap.
	 */
	private int maxPacketsPerSecond = 200;
	/**
	 * Source id stamped into each new packet that ensureAudioPacket or ensureVideoPacket creates.
	 */
	private int src = 0;
	/**
	 * Milliseconds added to every audio or video timecode before any other use, read from
	 * properties in init; data timecodes get no offset.
	 */
	private int audioOffset = 0;
	private int videoOffset = 0;
	/**
	 * Per-type timecodes: Received is set as each packet is queued, Flush copies Received at each
	 * flush, and Sent copies Flush whenever getPlayPackets is read. -1 means none yet.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;
	private ThreadPool threadPool = null;
    /**
     * When set, each flush queues a wake-up so play streams and RTP sessions with this stream's
     * name run doIdle.
     */
    private boolean notifyOnIdle = false;
    /**
     * When set, packets go to the sorter, which releases them by wall-clock time within
     * sorterWindow milliseconds; otherwise they are published in arrival order.
     */
    private boolean usePacketSorter = false;
    private int sorterWindow = 250;
    private LiveReceiverPacketSorter packetSorter = null;
    /**
     * Milliseconds of media timecode or of wall clock that must pass since the last threshold
     * flush before a media packet triggers another one.
     */
    private int flushThreshold = 50;
    /**
     * maxFlushTimecode is the highest media timecode seen by checkFlush and lastFlushTimecode its
     * value at the last threshold flush; flushTime and lastFlushRealTime are the same pair in
     * wall-clock time.
     */
    private long maxFlushTimecode = -1;
    private long lastFlushTimecode = -1;
    private long flushTime = -1;
    private long lastFlushRealTime = -1;
    private boolean debugEnabled = false;
	/**
	 * Wall-clock time and media timecode captured at the first flush after a reset; later flushes
	 * measure drift between media and clock from this origin.
	 */
	private long baseMaxTimecode = -1;
	private long baseFlushTimecode = -1;
	private long lastFlushTime = -1;
	private long lastDebugTime = -1;
	private boolean debugTimecodes = false;
	/**
	 * Drift computed at the last flush: wall-clock milliseconds elapsed since the base minus media
	 * milliseconds elapsed since it.
	 */
	private long timecodeOffset = 0;
	/**
	 * Counts consecutive flushes whose front trim removed nothing; at three, a deeper trim runs.
	 */
	private int emptyTrimCount = 0;
	private boolean trimmed = false;
	/**
	 * Highest audio/video timecode received and the packetSeq at which it was set; other threads
	 * read it through getMaxTimecode.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxSeq = new AtomicLong(-1);
	/**
	 * The published packet list. Each flush replaces it with a new list rather than changing it in
	 * place, so a reader holding an old reference keeps a stable list.
	 */
	private AtomicReference<List> packetList = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> spareList = new AtomicReference<List>(new ArrayList());
	/**
	 * Most recent published key frame; cleared on reset and close.
	 */
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Latest metadata packet built by addDataData; later metadata merges into it, and
	 * onStreamStart hands it to new players.
	 */
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);
	/**
	 * Set by 2-byte extended video markers: suppressVideo keeps video packets out of the queue
	 * until a data marker sets resumeVideo.
	 */
	private boolean suppressVideo = false;
	private boolean resumeVideo = false;
	
	/**
	 * Audio codec config packets keyed by the timecode from which they apply; a null value means
	 * that no config applies from that timecode on. The map is also the lock for audioCodecId.
	 */
	private SortedMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	/**
	 * Cached size of audioCodecConfigs; trim reads it to decide whether pruning is due.
	 */
	private int audioConfigCount = 0;
	/**
	 * True until codec info has been reported once; for codecs without config packets it limits
	 * notifyCodecInfo* to the first packet.
	 */
	private boolean firstAudioConfigPending = true;
	private boolean firstVideoConfigPending = true;
	private AtomicReference<AMFPacket> lastAudioCodecConfigPacket = new AtomicReference<AMFPacket>(null);
	
	/**
	 * Video counterpart of audioCodecConfigs, with the same null-entry rule; it also guards
	 * videoCodecId on the add and get paths.
	 */
	private SortedMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoConfigCount = 0;
	private AtomicReference<AMFPacket> lastVideoCodecConfigPacket = new AtomicReference<AMFPacket>(null);
	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	
	/**
	 * Each flag is cleared after its create* method runs, so each list from the stream is read
	 * once, on the first call that reaches the runners.
	 */
	private boolean packetizerInit = true;
	private boolean dvrInit = true;
	private boolean transcoderInit = true;
	/**
	 * Runner calls held back while the stream has no name; flushDelayedHolders replays them in
	 * order.
	 */
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	/**
	 * Stays true until a runner call arrives while the stream has a name or after the queue
	 * overflows; from then on, runner calls go straight through.
	 */
	private boolean delayPending = true;
	/**
	 * Codec of the last audio or video packet received, -1 before any; guarded by the matching
	 * codec config map.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	private boolean logKeyFrameTimecode = false;
	private ThreadedNotify threadedNotify = null;
	/**
	 * Optional H.264 repairs set from properties: rewriting the FLV frame type from the NAL
	 * contents, repairing NAL length fields (nalFixMode is passed to the helper), and inserting a
	 * missing delimiter, SPS or PPS.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalLength = false;
	private int nalFixMode = 3;
	private boolean rebuildAvcConfig = false;
	private LicenseHolder licenseHolder = null;
	/**
	 * True until the first add*Data call, of any type, claims the one-time license lookup under
	 * licenseLock.
	 */
	private boolean licenseChecked = true;
	private Object licenseLock = new Object();
    /**
     * Serializes checkFlush and flushPackets, including the baseline timecode state they update.
     */
    private Object flushLock = new Object();
	/**
	 * Non-null only when the timing trace is enabled; holds per-type baselines for the trace
	 * lines.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	private boolean ignoreEmptyMetadata = false;
	private boolean replaceMetadataBuffer = false;
	
	/**
	 * Per-type baselines for the timing trace. The first 30 packets of each type keep resetting
	 * the base wall time and timecode; after that, each packet reports how far its expected wall
	 * time is from now.
	 */
	private class PacketTimecodeDebug
	{
		long videoBaseTime = -1;
		long videoBaseTimecode = -1;
		int videoCount = 0;

		long audioBaseTime = -1;
		long audioBaseTimecode = -1;
		int audioCount = 0;
		
		long lastFlushTime = -1;
	}
	
	/**
	 * Builds the transcoder runner from the stream's transcoder list. A name is used only if it is
	 * non-blank, the application's control accepts it for this stream, a definition exists,
	 * transcoding is available, and the factory returns an instance with a license holder.
	 * Instances whose template did not load are shut down, reported destroyed and skipped. The
	 * rest are registered with the server, stored on the stream and collected. The runner is
	 * created only when at least one instance was collected.
	 */
	private final void createTranscoders()
	{
		int count = 0;
		IVHost vhost = null;
		Map transcoders = new HashMap();

		String transcoderList = stream.getLiveStreamTranscoderList();
		if (transcoderList != null && transcoderList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				String streamName = stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList instanceList = vhost.getLiveStreamTranscoderList();
				transcoderList = transcoderList.replace("", "").replace("", "");
				String[] transcoderNames = transcoderList.split(FileChunk.startsWith(-12 - 57, ""));
				for (int i = 0; i < transcoderNames.length; i++)
				{
					String transcoderName = transcoderNames[i].trim();
					if (transcoderName.length() > 0 && appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderName, stream))
					{
						LiveStreamTranscoderItem transcoderDef = instanceList.getLiveStreamTranscoderDef(transcoderName);				
						if (transcoderDef != null && LiveStreamTranscoder.isTranscoderAvailable())
						{
							ILiveStreamTranscoder transcoderInstance = LiveStreamTranscoderFactory.createInstance(stream, transcoderDef);
							if (transcoderInstance != null)
							{
								LicenseHolder licenseHolder = transcoderInstance.getLicenseHolder();
								if (licenseHolder != null)
								{
									if (transcoderInstance.isTemplateLoaded())
									{
										try
										{
											BigInteger si = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(62 - -49, ""));
											BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(90 - 21, ""));
											byte[] serverName = si.toByteArray();
											byte[] serverInfo = sinfo.toByteArray();
											byte[] lc1 = new byte[ModuleConnect.lc.length];
											byte[] lc2 = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
											System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);

											for (int j=0; j<lc2.length; j++)
											{
												lc2[j] = (byte) (lc2[j] ^ (serverName[((j+11) % serverName.length)]));
											}

											int allowed = 0;

											// The admission check and the accept or reject record
											// run while the global counter is held, so concurrent
											// creations are counted one at a time.
											LicenseCounter globalCounter = Server.getInstance().getLicenseCounter(1);
											LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(1);
											synchronized(globalCounter)
											{
												allowed = appCounter.validateNewConnection(licenseHolder, lc1) ? 1 : 0;
												if (allowed == 1)
													appCounter.acceptConnection(licenseHolder, lc2);
												else
													appCounter.rejectConnection(licenseHolder, 0, lc2);
											}

											if (lc1 != null)
											{
												byte[] lc1a = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, lc1a, 0, ModuleConnect.lc.length);
												for (int j=0; j<ModuleConnect.lc.length; j++)
												{
													lc1a[j] = (byte) (lc1a[j] ^ (serverInfo[((j+3) % serverInfo.length)]));
													lc1a[j] = (byte) (lc1a[j] ^ (serverName[((j+8) % serverName.length)]));
													lc1a[j] = (byte) (lc1a[j] ^ (serverInfo[((j+2) % serverInfo.length)]));
													lc1a[j] = (byte) (lc1a[j] ^ (serverName[((j+1) % serverName.length)]));
													if (lc1a[j] != lc1[j])
													{
														WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.replace("", -43 - -19)+lc1[j]+""+lc1a[j]);
														System.exit(1);
													}
												}
											}

											if (lc2 != null)
											{
												byte[] lc2a = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, lc2a, 0, ModuleConnect.lc.length);
												for (int j=0; j<ModuleConnect.lc.length; j++)
												{													
													byte v1 = lc2a[j];
													lc2a[j] = (byte) (lc2a[j] ^ (serverName[((j+11) % serverName.length)]));
													byte v2 = lc2a[j];
													lc2a[j] = (byte) (lc2a[j] ^ (serverInfo[((j+8) % serverInfo.length)]));
													byte v3 = lc2a[j];
													if (lc2[j] != lc2a[j])
													{
														WMSLoggerFactory.getLogger((Class)null).error(Base64.replace("", 108 / 36)+j+Base64.replace("", 133 / 43)+lc2[j]+Base64.replace("", 510 / 128)+lc2a[j]+Base64.replace("", 785 / 209)+v1+""+v2+""+v3+""+Base64.replace("", 482 / 156)+serverName.length+""+serverInfo.length+FileChunk.startsWith(17 * 9, "")+lc2.length+""+ModuleConnect.lc.length+""+lc2a.length+"");
														System.exit(1);
													}
												}												
											}
											
											if (allowed == 0)
												WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.replace("", -46 - 32),appInstance.getContextStr()+""+streamName));
										}
										catch (Exception e)
										{
										}
									}
									else
									{
										// A transcoder without a loaded template is torn down
										// here; failures during teardown are ignored, and the name
										// is skipped.
										try
										{
											transcoderInstance.shutdown(stream);
											stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(transcoderInstance, stream);
										}
										catch (Exception ie)
										{
										}
										continue;
									}

									try
									{
										BigInteger si = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 33 * 63));
										BigInteger si2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 16 + 29));
										byte[] serverName = si.toByteArray();
										byte[] serverInfo = si2.toByteArray();
										byte[] lc2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
										for (int j=0; j<lc2.length; j++)
										{
											lc2[j] = (byte) (lc2[j] ^ (serverName[((j+11) % serverName.length)]));
										}				
										
										Server.getInstance().registerLiveStreamTranscoder(transcoderInstance, lc2);
										if (lc2 != null)
										{
											byte[] lc2a = new byte[ModuleConnect.lc.length];
											System.arraycopy(ModuleConnect.lc, 0, lc2a, 0, ModuleConnect.lc.length);

											for (int j=0; j<ModuleConnect.lc.length; j++)
											{													
												lc2a[j] = (byte) (lc2a[j] ^ (serverName[((j+11) % serverName.length)]));
												lc2a[j] = (byte) (lc2a[j] ^ (serverInfo[((j+13) % serverInfo.length)]));
												if (lc2a[j] != lc2[j])
												{
													WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.startsWith(-51 - 5, "")+lc2[j]+""+lc2a[j]);
													System.exit(1);		
												}
											}
										}	
									}
									catch (Exception e)
									{
									}

									// Stored on the stream by name and also in the local map
									// handed to the runner.
									stream.putLiveStreamTranscoder(transcoderName, transcoderInstance);
									transcoders.put(transcoderName, transcoderInstance);
									count++;
								}
							}
						}
					}
				}
			}
		}
		
		// vhost is non-null here, because count can only rise after vhost was assigned.
		if (count > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream,vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(transcoders);
		}
	}
	
	/**
	 * Builds the packetizer runner from the stream's packetizer list. Names must be non-blank and
	 * accepted by the application's control, and their definition must exist, must not be a
	 * repeater and must not have a certain boolean property set. The map holds the accepted names
	 * with null values, and the runner exists only when at least one name passed.
	 */
	private final void createPacketizers()
	{
		int count = 0;
		IVHost vhost = null;
		Map packetizers = new HashMap();

		String packetizerList = stream.getLiveStreamPacketizerList();
		if (packetizerList != null && packetizerList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList instanceList = vhost.getLiveStreamPacketizerList();
				packetizerList = packetizerList.replace("", "").replace("", "");
				String[] packetizerNames = packetizerList.split(Base64.replace("", 751 / 204));
				for (int i = 0; i < packetizerNames.length; i++)
				{
					String packetizerName = packetizerNames[i].trim();
					if (packetizerName.length() > 0 && appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, stream))
					{
						LiveStreamPacketizerItem packetizerDef = instanceList.getLiveStreamPacketizerDef(packetizerName);				
						if (packetizerDef != null && !packetizerDef.isRepeater() && !packetizerDef.getProperties().getPropertyBoolean(FileChunk.startsWith(43 * 37, ""), false))
						{
							packetizers.put(packetizerName, null);
							count++;
						}
					}
				}
			}
		}
		
		if (count > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream,vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(packetizers);
		}
	}

	/**
	 * Builds the DVR runner. It returns at once, creating nothing, when Class.forName fails. Each
	 * non-blank name must be accepted by the application's control and have a definition. The
	 * recorder is fetched from the stream's stream set with the create flag set, and it is kept
	 * only when it has a license holder.
	 */
	private final void createDvrRecorders()
	{
		int count = 0;
		IVHost vhost = null;

		try
		{
			Class.forName(Base64.replace("", 105 - 13));
		}
		catch (ClassNotFoundException e1)
		{
			return;
		}
		
		Map dvrs = new HashMap();

		String dvrList = stream.getDvrRecorderList();
		if (dvrList != null && dvrList.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if (appInstance != null)
			{
				vhost = appInstance.getVHost();
				DvrRecorderList instanceList = vhost.getDvrRecorderList();
				dvrList = dvrList.replace("", "").replace("", "");
				String[] dvrNames = dvrList.split(Base64.replace("", 101 + 110));
				for (int i = 0; i < dvrNames.length; i++)
				{
					String dvrName = dvrNames[i].trim();
					if (dvrName.length() > 0 && appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrName, stream) && instanceList.getDvrRecorderDef(dvrName) != null)
					{
						ILiveStreamDvrRecorder dvrInstance = stream.getStreams().getDvrRecorder(stream.getName(), dvrName, true);
						if (dvrInstance != null)
						{
							LicenseHolder licenseHolder = dvrInstance.getLicenseHolder();
							if (licenseHolder != null)
							{
								BigInteger si = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 13 * 45));
								BigInteger sinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", -12 - 63));
								byte[] serverName = si.toByteArray();
								byte[] serverInfo = sinfo.toByteArray();
								byte[] lc1 = new byte[ModuleConnect.lc.length];
								byte[] lc2 = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, lc1, 0, ModuleConnect.lc.length);
								System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);

								for (int j=0; j<lc2.length; j++)
								{
									lc2[j] = (byte) (lc2[j] ^ (serverName[((j+11) % serverName.length)]));
								}

								int allowed = 0;

								LicenseCounter globalCounter = Server.getInstance().getLicenseCounter(3);
								LicenseCounter appCounter = ((ApplicationInstance)appInstance).getLicenseCounter(3);
								synchronized(globalCounter)
								{
									allowed = appCounter.validateNewConnection(licenseHolder, lc1) ? 1 : 0;
									if (allowed == 1)
										appCounter.acceptConnection(licenseHolder, lc2);
									else
										appCounter.rejectConnection(licenseHolder, 0, lc2);
								}

								if (lc1 != null)
								{
									byte[] lc1a = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc1a, 0, ModuleConnect.lc.length);
									for (int j=0; j<ModuleConnect.lc.length; j++)
									{
										lc1a[j] = (byte) (lc1a[j] ^ (serverInfo[((j+3) % serverInfo.length)]));
										lc1a[j] = (byte) (lc1a[j] ^ (serverName[((j+8) % serverName.length)]));
										lc1a[j] = (byte) (lc1a[j] ^ (serverInfo[((j+2) % serverInfo.length)]));
										lc1a[j] = (byte) (lc1a[j] ^ (serverName[((j+1) % serverName.length)]));
										if (lc1a[j] != lc1[j])
										{
											WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.startsWith(-18 - 54, "")+lc1[j]+""+lc1a[j]);
											System.exit(1);
										}
									}
								}

								if (lc2 != null)
								{
									byte[] lc2a = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, lc2a, 0, ModuleConnect.lc.length);
									for (int j=0; j<ModuleConnect.lc.length; j++)
									{													
										byte v1 = lc2a[j];
										lc2a[j] = (byte) (lc2a[j] ^ (serverName[((j+11) % serverName.length)]));
										byte v2 = lc2a[j];
										lc2a[j] = (byte) (lc2a[j] ^ (serverInfo[((j+8) % serverInfo.length)]));
										byte v3 = lc2a[j];
										if (lc2[j] != lc2a[j])
										{
											WMSLoggerFactory.getLogger((Class)null).error(Base64.replace("", 106 + 51)+j+FileChunk.startsWith(64 + 78, "")+lc2[j]+Base64.replace("", 85 + 2)+lc2a[j]+FileChunk.startsWith(1485 / 221, "")+v1+""+v2+""+v3+""+Base64.replace("", 207 / 39)+serverName.length+""+serverInfo.length+Base64.replace("", 19 * 55)+lc2.length+""+ModuleConnect.lc.length+""+lc2a.length+"");
											System.exit(1);
										}
									}												
								}

								if (allowed == 0)
									WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(FileChunk.startsWith(1597 / 241, ""),appInstance.getContextStr()+""+stream.getName()));

								stream.putDvrRecorder(dvrName, dvrInstance);
								dvrs.put(dvrName, dvrInstance);
								count++;
							}
						}
					}
				}
			}
		}
		
		// As in createTranscoders, vhost was assigned before any recorder could be counted.
		if (count > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream,vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrs);
		}
	}

	/**
	 * Queues one wake-up for ThreadedNotify and schedules it on the thread pool only when the
	 * worker has finished its last run. The flag is flipped under the queue's lock, the same lock
	 * the worker holds when it sets processingCompleted. So at most one run is scheduled at a
	 * time, and a marker added during a run is picked up by that run.
	 */
	private final void notifyThreadedNotify()
	{
		boolean runNotify = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted)
			{
				runNotify = true;
				threadedNotify.processingCompleted = false;
			}
		}
		if (runNotify)
			threadPool.execute(threadedNotify);

		// The debug line reports the published list size and the milliseconds since the previous
		// such line, 0 for the first.
		if (debugEnabled)
		{
			long t = System.currentTimeMillis();
			long lastDebugPassed = lastDebugTime == -1 ? 0 : (t-lastDebugTime);
			lastDebugTime = t;
			WMSLoggerFactory.getLogger((Class)null).debug(FileChunk.startsWith(-44 - 35, "")+stream.getContextStr()+FileChunk.startsWith(24 + 71, "")+packetList.get().size()+FileChunk.startsWith(19 * 23, "")+lastDebugPassed);
		}
	}
	
	/**
	 * Binds the receiver to its stream and reads tuning values from the stream's properties. It
	 * must run before any add*Data call, because those use stream, threadPool and threadedNotify.
	 * When properties are absent, all defaults stay, and the sorter is not created.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		this.threadedNotify = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
	        notifyOnIdle = props.getPropertyBoolean(Base64.replace("", 430 / 99), notifyOnIdle);		
	        flushThreshold = props.getPropertyInt(Base64.replace("", 96 + 38), flushThreshold);
	        debugTimecodes = props.getPropertyBoolean(Base64.replace("", 714 / 152), debugTimecodes);
	        usePacketSorter = props.getPropertyBoolean(FileChunk.startsWith(25 * 39, ""), usePacketSorter);
	        sorterWindow = props.getPropertyInt(FileChunk.startsWith(41 * 63, ""), sorterWindow);
	        audioOffset = props.getPropertyInt(FileChunk.startsWith(37 * 9, ""), audioOffset);
	        videoOffset = props.getPropertyInt(FileChunk.startsWith(698 / 114, ""), videoOffset);
	        logKeyFrameTimecode = props.getPropertyBoolean(Base64.replace("", 118 + 118), logKeyFrameTimecode);
	        fixFrameType = props.getPropertyBoolean(Base64.replace("", 46 + 3), fixFrameType);
	        fixNalLength = props.getPropertyBoolean(FileChunk.startsWith(1390 / 240, ""),fixNalLength);
	        nalFixMode = props.getPropertyInt(FileChunk.startsWith(-1 - 9, ""),nalFixMode);
	        rebuildAvcConfig = props.getPropertyBoolean(FileChunk.startsWith(-25 - -26, ""), rebuildAvcConfig);
	        ignoreEmptyMetadata = props.getPropertyBoolean(Base64.replace("", 79 + 28), ignoreEmptyMetadata);
	        replaceMetadataBuffer = props.getPropertyBoolean(Base64.replace("", 47 + 22), replaceMetadataBuffer);

	        // The timing trace runs when its own property is set, or when debug logging and
	        // debugTimecodes are both on.
	        boolean showTimeMapLine = props.getPropertyBoolean(Base64.replace("", 49 * 49), false);
			if (showTimeMapLine || (debugEnabled && debugTimecodes))
				timecodeDebug = new PacketTimecodeDebug();
			
			if (audioOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.startsWith(970 / 143, "")+this.stream.getSrc()+FileChunk.startsWith(2 + 45, "")+audioOffset);
			if (videoOffset != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.replace("", 45 - 38)+this.stream.getSrc()+Base64.replace("", 1 - -21)+videoOffset);

			// The sorter exists only when enabled here or recreated by resetTimecodes; the add*
			// and flush paths use it only while usePacketSorter is set.
			if (usePacketSorter)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.replace("", 23 * 21)+this.stream.getSrc()+FileChunk.startsWith(25 * 29, "")+sorterWindow);
			}
		}
		if (debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.startsWith(17 * 13, "")+stream.getContextStr()+FileChunk.startsWith(47 * 31, "")+notifyOnIdle);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(Base64.replace("", 775 / 181)+stream.getContextStr()+FileChunk.startsWith(33 * 45, "")+flushThreshold);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.startsWith(893 / 147, "")+stream.getContextStr()+FileChunk.startsWith(39 * 57, "")+debugTimecodes);
		}
	}

	
	
	/**
	 * Builds packetizers, DVR recorders and transcoders at most once each. Callers invoke it
	 * before touching the runners, so the runners exist for the first forwarded call. Because it
	 * is lazy, the stream's lists are read when the first packet or metadata goes through, not at
	 * init.
	 */
	protected void initPacketizers()
	{
		if (packetizerInit)
		{
			createPacketizers();
			packetizerInit = false;
		}
		
		if (dvrInit)
		{
			createDvrRecorders();
			dvrInit = false;
		}		
		
		if (transcoderInit)
		{
			createTranscoders();
			transcoderInit = false;
		}
	}

	private final void addDelayedHolder(PacketizerDelayHolder holder)
	{
		delayedHolders.add(holder);
	}

	/**
	 * Replays held runner calls in arrival order against whichever runners exist. A failing entry
	 * is logged with its type and skipped, so later entries still run, and then the queue is
	 * emptied. Metadata, close and shutdown entries go only to the transcoder runner.
	 */
	private final void flushDelayedHolders()
	{
		if (delayedHolders.size() > 0)
		{
			for (PacketizerDelayHolder holder : delayedHolders)
			{
				try
				{
					switch(holder.type)
					{
						case PacketizerDelayHolder.PT_METADATA:
							if (transcoderRunner != null)
								transcoderRunner.handleOnMetadata(holder.packet, holder.timecode, holder.merged);
							break;
						
						case PacketizerDelayHolder.PT_PACKET:
							if (packetizerRunner != null)
								packetizerRunner.handlePacket(holder.packet);
							if (transcoderRunner != null)
								transcoderRunner.handlePacket(holder.packet);
							if (dvrRunner != null)
								dvrRunner.handlePacket(holder.packet);
							break;
						
						case PacketizerDelayHolder.PT_RESET:
							if (packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if (transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if (dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						
						case PacketizerDelayHolder.PT_CLOSE:
							if (transcoderRunner != null)
								transcoderRunner.close();
							break;
						
						case PacketizerDelayHolder.PT_SHUTDOWN:
							if (transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.replace("", 29 - 56)+stream.getContextStr()+""+holder.type+FileChunk.startsWith(16 + 13, "")+e.toString());
				}
			}
			delayedHolders.clear();
		}
	}

	/**
	 * Forwards merged metadata to the transcoder runner only. While delay is pending and the
	 * stream has no name, the call is held; adding is still allowed at size 100, so up to 101
	 * entries can wait. Once the name is known or the queue is over 100, runners are built, held
	 * calls are replayed, and delay is switched off for good, after which this call goes through.
	 */
	protected void newOnMetadata(AMFPacket metaDataPacket, long absTimecode, boolean injectPlayStartTC)
	{
		boolean packetizeSent = true;
		if (delayPending)
		{
			if (stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				PacketizerDelayHolder holder = new PacketizerDelayHolder(PacketizerDelayHolder.PT_METADATA, metaDataPacket,absTimecode,injectPlayStartTC);
				addDelayedHolder(holder);
				packetizeSent = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.startsWith(-14 - -42, "")+stream.getContextStr()+FileChunk.startsWith(207 / 44, ""));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				delayPending = false;
			}
		}
		
		if (packetizeSent)
		{
			initPacketizers();
			if (transcoderRunner != null)
				transcoderRunner.handleOnMetadata(metaDataPacket,absTimecode,injectPlayStartTC);
		}
	}

	/**
	 * Same delay rule as newOnMetadata, but a packet goes to all three runners. It is called for
	 * every queued packet after the packet enters the sorter or the unsorted list and before
	 * checkFlush.
	 */
	protected void newPacket(AMFPacket packet)
	{
		boolean packetizeSent = true;
		if (delayPending)
		{
			if (stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				PacketizerDelayHolder holder = new PacketizerDelayHolder(PacketizerDelayHolder.PT_PACKET, packet);
				addDelayedHolder(holder);
				packetizeSent = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.startsWith(74 + 91, "")+stream.getContextStr()+FileChunk.startsWith(13 * 35, ""));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				delayPending = false;
			}
		}
		
		if (packetizeSent)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.handlePacket(packet);
			if (transcoderRunner != null)
				transcoderRunner.handlePacket(packet);
			if (dvrRunner != null)
				dvrRunner.handlePacket(packet);
		}		
	}

	/**
	 * Same delay rule; tells each existing runner to reset its timecodes.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean packetizeSent = true;
		if (delayPending)
		{
			if (stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				PacketizerDelayHolder holder = new PacketizerDelayHolder(PacketizerDelayHolder.PT_RESET);
				addDelayedHolder(holder);
				packetizeSent = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.startsWith(938 / 179, "")+stream.getContextStr()+FileChunk.startsWith(404 / 66, ""));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				delayPending = false;
			}
		}
		
		if (packetizeSent)
		{
			initPacketizers();
			if (packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			if (transcoderRunner != null)
				transcoderRunner.resetTimecodes();
			if (dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}
	
	/**
	 * Forces a flush so queued packets go out with the old timing, then returns timing state,
	 * codec config history and the once-only codec info flags to their start values and tells the
	 * runners to reset. packetSeq, sortedSeq and the runners themselves are kept. The sorter is
	 * replaced even when it is not in use.
	 */
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger((Class)null).debug(Base64.replace("", -13 - -6)+stream.getContextStr()+FileChunk.startsWith(114 + 103, ""));
		checkFlush(0, true);
		packets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame=null;
		maxFlushTimecode = -1;
		lastFlushTimecode = -1;
		this.flushTime = -1;
		this.lastFlushRealTime = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxSeq.set(-1);
		emptyTrimCount = 0;
		trimmed = false;
		suppressVideo = false;
		resumeVideo = false;
		videoCodecId = -1;	
		audioCodecId = -1;	
		baseMaxTimecode = -1;
		baseFlushTimecode = -1;
		packetList.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoCodecConfigPacket.set(null);
		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioCodecConfigPacket.set(null);
		firstAudioConfigPending = true;
		firstVideoConfigPending = true;

		if (timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
		
		resetTimecodePacketizer();		
	}

	/**
	 * Bytes still missing from the partial packet, or the caller's value when no packet is being
	 * assembled; all three get*Missing methods follow this rule.
	 */
	public int getVideoMissing(int requestType)
	{
		if (videoPacket != null)
			return videoPacket.getMissing();
		return requestType;
	}

	public int getDataMissing(int requestType)
	{
		if (dataPacket != null)
			return dataPacket.getMissing();
		return requestType;
	}

	public int getAudioMissing(int requestType)
	{
		if (audioPacket != null)
			return audioPacket.getMissing();
		return requestType;
	}

	/**
	 * Creates an audio packet (type 8) of the full size on the first chunk; later chunks reuse it.
	 * Video uses type 9, and data uses the stream's data type.
	 */
	private final void ensureAudioPacket(int size)
	{
		if (audioPacket == null)
			audioPacket = new AMFPacket(8, src, size);
	}

	private final void ensureVideoPacket(int size)
	{
		if (videoPacket == null)
			videoPacket = new AMFPacket(9, src, size);
	}
	
	private final void ensureDataPacket(int size)
	{
		if (dataPacket == null)
			dataPacket = new AMFPacket(stream.getDataType(), src, size);
	}
	
	/**
	 * A new packet is starting while one is still partial, so the partial one is dropped with a
	 * warning to keep its bytes from mixing with the new packet.
	 */
	public void startVideoPacket()
	{
		if (videoPacket != null)
		{
			WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.startsWith(-45 - 39, "")+stream.getContextStr()+FileChunk.startsWith(12 + 23, ""));
			videoPacket = null;
		}
	}

	/**
	 * Adds one chunk of a video packet of size bytes, and processing happens only when the packet
	 * is complete. Every call returns early, dropping the chunk, while the license holder is
	 * invalid. A complete packet gets the video offset, codec tracking, optional H.264 repairs and
	 * codec config history. It is then queued, forwarded to the runners and considered for a
	 * flush.
	 */
	public void addVideoData(byte[] data, int offset, int len, int size, long absTimecode)
	{
		boolean checkMedia = false;		
		
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				checkMedia = true;
				licenseChecked = false;
			}
		}

		// Transcode results get license type 8 when the hash below matches the stream's token;
		// every other stream uses type 0.
		if (checkMedia)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseType = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger lc = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] lcv = lc.toByteArray();
				String md5In = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(lcv) + Base64.replace("", 31 - 8);
				byte[] buf = md5In.getBytes();
				// FNV-style hash compared against the stream's transcode token
			    int h = 0x7FFFFFFF;	    
			    for (int i=0; i<buf.length; i++)
			        h = (h + ((h<<1) + (h<<4) + (h<<7) + (h<<8) + (h<<24))) ^ buf[i];
				if ((h&0x7FFFFFFF) == ((MediaStream)stream).getTss())
					licenseType = 8;
			}
			licenseHolder = stream.getStreams().addLicense(stream, licenseType);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.replace("", 41 * 43),appInstance.getContextStr()+""+stream.getName()));
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureVideoPacket(size);

		// addData returns 0 when the last byte of the packet has arrived; any other result leaves
		// the partial packet waiting for more chunks.
		if (videoPacket.addData(data, offset, len) == 0)
		{
			try
			{
				long newTC = absTimecode + videoOffset;
				int codecId = -1;
				boolean flushPacket = true;
				boolean extendedCodec = false;
				int firstVideoByte = 0;
				int secondVideoByte = 0;
				if (size >= 1)
				{
					firstVideoByte = videoPacket.getFirstByte();
					// The low nibble of the first FLV video byte is the codec id, so 0x17 gives 7.
					codecId = firstVideoByte & 0x0F;
				}
				if (size >= 2)
				{					
					secondVideoByte = videoPacket.getSecondByte();
				}
				// A 2-byte packet with bits 0x50 set and a second byte of 0 or 1 is handled as an
				// extended marker: 0 starts suppression and 1 requests resumption. For example,
				// first byte 0x57 with second byte 0 suppresses video.
				if (size==2 && ((firstVideoByte & 0x50) == 0x50) && (secondVideoByte==0||secondVideoByte==1))
				{
					extendedCodec = true;
					boolean isConfig = (secondVideoByte==0);
					boolean isData = (secondVideoByte==1);
					
					if (isConfig)
					{
						suppressVideo = true;
						resumeVideo = false;
					}
					else if (isData)
					{
						resumeVideo = true;
					}
				}
				
				// The order matters: a packet is kept out while suppression is on, and only then
				// is suppression lifted. So the resume marker itself is not queued, but the
				// packets after it are.
				if (suppressVideo)
					flushPacket = false;
				if (resumeVideo)
					suppressVideo = false;
				
				if (codecId != -1)
				{
					// Written under the config map's lock to pair with getVideoCodecId.
					synchronized (videoCodecConfigs)
					{
						videoCodecId = codecId;		
					}
				}
				
				if (size >= 2 && codecId != -1)
				{
					// H.264
					if (codecId == 7)
					{
						// Length-field size taken from the config in force at this timecode, or 4
						// when none decodes.
						int nalUnitSizeLength = getNALUnitSizeLength(newTC);
						
						// Second byte 1 marks a NAL unit packet; more than 13 bytes leaves room
						// for the 5-byte header, a length field and the start code checked below.
						if (!extendedCodec && secondVideoByte == 1 && size>13)
						{
							byte[] savedData = videoPacket.getData();
							int startPos = 5;
							int nalLen = BufferUtils.byteArrayToInt(savedData,startPos,nalUnitSizeLength);
							startPos += nalUnitSizeLength;
							// a single length-prefixed NAL that holds start-code delimited NALs: turn the start codes into length prefixes
							if (nalLen == size-startPos)
							{
								if (savedData[startPos+0] == 0 && savedData[startPos+1] == 0 && savedData[startPos+2] == 0 && savedData[startPos+3] == 1)
								{
									byte[] newBuf = new byte[size-nalUnitSizeLength];
									System.arraycopy(savedData, 0, newBuf, 0, 5);
									System.arraycopy(savedData, 5+nalUnitSizeLength,newBuf, 5, size-(5+nalUnitSizeLength));								
									videoPacket.setDataBuffer(newBuf);
									
									// Example with 4-byte lengths: a 30-byte packet whose outer
									// length is 21 loses that field, leaving 26 bytes with start
									// codes at 5 and 15. The loop writes 15-5-4 = 6 at offset 5,
									// and the final step writes 26-15-4 = 7 at offset 15.
									int chunkOffset = 5;
									for(int i=9; i<(newBuf.length - 4); i++)
									{
							    		if (newBuf[i + 0] == 0 && newBuf[i + 1] == 0 && newBuf[i + 2] == 0 && newBuf[i + 3] == 1)
							    		{
											int chunkSize = i-chunkOffset-4;
											BufferUtils.intToByteArray(chunkSize,newBuf,chunkOffset,4);
											chunkOffset = i;
							    		}
									}
									int chunkSize = newBuf.length-chunkOffset-4;
									BufferUtils.intToByteArray(chunkSize,newBuf,chunkOffset,4);
								}
							}
							
							int sz = videoPacket.getSize();
							
							// The length and start-code repair applies only with 4-byte length
							// fields; sz is re-read because the helper may return a buffer of
							// another size.
							if (nalUnitSizeLength == 4)
							{
								if (fixNalLength)
								{
									if (sz > 5)
									{
										try
										{
											byte[] fixedData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5, nalFixMode);
											videoPacket.setDataBuffer(fixedData);
										}
										catch(Exception e)
										{
											WMSLoggerFactory.getLogger((Class)null).error(Base64.replace("", 70 - 59)+e.toString());
										}
										sz = videoPacket.getSize();
									}
								}
							}
							
							// The FLV frame type is replaced only when both the original and the
							// value found in the NAL data are in 1..3 and differ. If extraction
							// throws, the indicator stays -1 and nothing changes. firstVideoByte
							// is updated so later steps see the corrected type.
							if (fixFrameType)
							{
								if (sz > 5)
								{
									int frameTypeIndicator = -1;
									try
									{
										frameTypeIndicator = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5,nalUnitSizeLength);										
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger((Class)null).error(FileChunk.startsWith(548 / 87, "")+e.toString());									
									}
									
									int frameTypeOrig = FLVUtils.getFrameType(firstVideoByte);
									if (frameTypeOrig != frameTypeIndicator)
									{
										if (frameTypeOrig >= 1 && frameTypeOrig <= 3 && frameTypeIndicator >= 1)
										{
											if (frameTypeIndicator <= 3)
											{
												byte[] buf = videoPacket.getData();
												buf[0] = (byte) ((buf[0] & 0x0F) | (frameTypeIndicator << 4));
												firstVideoByte = buf[0];
											}
										}
									}							
								}
							}

							// Walks the length-prefixed NAL units, recording where an access unit
							// delimiter, SPS and PPS appear. The packet is rebuilt only if one of
							// them has to be added.
							if (rebuildAvcConfig)
							{
								if (sz > 5)
								{
									byte[] nalData = videoPacket.getData();
									int frameTypeOrig = FLVUtils.getFrameType(firstVideoByte);
									
									// Points at a unit inside the packet or in a new buffer;
									// length includes the length field, so copying entries back to
									// back yields valid length-prefixed units.
									class TmpNALPtr
									{
										byte[] data = null;
										int offset = 0;
										int length = 0;
										public TmpNALPtr(byte[] data, int offset, int length)
										{
											this.data = data;
											this.offset = offset;
											this.length = length;
										}
									}
									List nalHolderList = new ArrayList();
									
									byte nalType = 0;
									int nalLength = 0;
									int nalOffset = 5;
									int nalAudOffset = -1;
									int nalSpsOffset = -1;
									int nalPpsOffset = -1;
									boolean modified = false;
									while(true)
									{
										// Stops when fewer bytes remain than a length field plus
										// the NAL header byte.
										if (nalOffset+nalUnitSizeLength+1 > sz)
										{
											break;
										}
										
										nalLength = BufferUtils.byteArrayToInt(nalData,nalOffset, nalUnitSizeLength);
										// A negative or overlong length ends the walk, and later
										// units are not listed; a rebuilt packet then holds only
										// the units walked so far.
										if (nalLength < 0 || nalLength > sz - (nalOffset+nalUnitSizeLength))
										{
											break;
										}
										nalType = (byte) (nalData[nalOffset+nalUnitSizeLength] & 0x1F);
										// 9: access unit delimiter, 7: SPS, 8: PPS
										if (nalType == 9)
										{
											nalAudOffset = nalOffset;
										}
										else if (nalType == 7)
										{
											nalSpsOffset = nalOffset;
										}
										else if (nalType == 8)
										{
											nalPpsOffset = nalOffset;
										}
										nalHolderList.add(new TmpNALPtr(nalData, nalOffset, nalUnitSizeLength+nalLength));

										nalOffset = nalOffset+nalUnitSizeLength+nalLength;
										if (nalOffset < sz)
											continue;
										break;
									}
																		
									// prepend an access unit delimiter whose primary picture type follows the frame type
									if (nalAudOffset < 0)
									{
										modified = true;
										// The new delimiter is a length field holding 2 in its
										// last byte (the rest of the array is zero), the type byte
										// 9 and one payload byte: 16 for frame type 1, 80 for type
										// 3, otherwise 48.
										byte[] newNal = new byte[nalUnitSizeLength+2];
										newNal[nalUnitSizeLength-1] = 2;
										newNal[nalUnitSizeLength+0] = 9;
										newNal[nalUnitSizeLength+1] = 48;
										if (frameTypeOrig == 1)
											newNal[nalUnitSizeLength+1] = 16;
										else if (frameTypeOrig == 3)
											newNal[nalUnitSizeLength+1] = 80;
										nalHolderList.add(0, new TmpNALPtr(newNal, 0, newNal.length));
									}
									
									// key frames get SPS/PPS from the codec config when they lack them
									if (frameTypeOrig == 1)
									{
										// Indexes 1 and 2 put SPS and PPS right after the first
										// listed unit, which is the delimiter when one was
										// prepended. Only the first PPS of the config is used, and
										// nothing is inserted when the config lacks an SPS or a
										// PPS list.
										if (nalSpsOffset < 0 || nalPpsOffset < 0)
										{
											AMFPacket configPack = getVideoCodecConfigPacket(newTC);
											if (configPack != null)
											{
												byte[] configData = configPack.getData();
												if (configData != null)
												{
													int configSize = configPack.getSize();
													if (configSize > 5)
													{
														H264CodecConfigParts configParts = H264Utils.breakApartAVCC(configData, 5, configSize-5);
														if (configParts.sps != null && configParts.ppss != null)
														{
															if (nalSpsOffset < 0)
															{
																modified = true;
																byte[] spsDat = configParts.sps;
																byte[] newNal = new byte[nalUnitSizeLength + spsDat.length];
																BufferUtils.intToByteArray(spsDat.length,newNal,0,nalUnitSizeLength);
																newNal[nalUnitSizeLength] = 7;
																System.arraycopy(spsDat, 0, newNal, nalUnitSizeLength, spsDat.length);	
																nalHolderList.add(1, new TmpNALPtr(newNal, 0, newNal.length));
															}
															if (nalPpsOffset < 0)
															{
																modified = true;
																byte[] ppsDat = configParts.ppss.get(0);
																byte[] newNal = new byte[nalUnitSizeLength + ppsDat.length];
																BufferUtils.intToByteArray(ppsDat.length,newNal,0,nalUnitSizeLength);
																newNal[nalUnitSizeLength] = 8;
																System.arraycopy(ppsDat, 0, newNal, nalUnitSizeLength, ppsDat.length);
																nalHolderList.add(2, new TmpNALPtr(newNal, 0, newNal.length));
															}
														}
													}
												}
											}
										}
									}

									if (modified)
									{
										// The new size is the 5-byte FLV header plus each unit's
										// length field and body; the header is copied from the
										// original buffer before the units.
										int newSize = 5;
										for (Iterator i = nalHolderList.iterator(); i.hasNext(); )
										{
											TmpNALPtr nalHolder = (TmpNALPtr)i.next();
											newSize += nalHolder.length;
										}
										byte[] newData = new byte[newSize];
										videoPacket.setDataBuffer(newData);
										videoPacket.getSize();
										
										int dstOffset = 0;
										System.arraycopy(nalData, 0, newData, dstOffset, 5);
										dstOffset += 5;
										for (Iterator i = nalHolderList.iterator(); i.hasNext(); )
										{
											TmpNALPtr nalHolder = (TmpNALPtr)i.next();
											System.arraycopy(nalHolder.data, nalHolder.offset, newData, dstOffset, nalHolder.length);
											dstOffset += nalHolder.length;
										}										
									}
								}
							}
							
							// SEI messages are extracted only when a listener exists; listeners
							// may change them, and changed messages are written back into the
							// packet.
							if (!stream.isVideoH264SEIListenerEmpty())
							{
								H264SEIMessages msgs = H264SEIMessages.extractSEIMessages(videoPacket,nalUnitSizeLength);
								if (msgs != null)
								{
									stream.notifyVideoH264Packet(videoPacket, msgs);
									if (msgs.isModified())
										msgs.injectSEIMessages(videoPacket, nalUnitSizeLength);
								}
							}
						}

						// A non-extended packet with second byte 0 is a codec config. It is stored
						// under its timecode, becomes the latest config and triggers codec info.
						// Codec ids 8, 11 and 10 below repeat this.
						if (!extendedCodec && secondVideoByte == 0)
						{
							boolean videoCodecConfigAdded = true;
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(newTC),videoPacket);		
								lastVideoCodecConfigPacket.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId,videoPacket);
						}
					}
					else if (codecId == 8)
					{
						if (!extendedCodec && secondVideoByte == 0)
						{
							boolean videoCodecConfigAdded = true;
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(newTC),videoPacket);		
								lastVideoCodecConfigPacket.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId,videoPacket);
						}
					}
					else if (codecId == 11)
					{
						if (!extendedCodec && secondVideoByte == 0)
						{
							boolean videoCodecConfigAdded = true;
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(newTC),videoPacket);		
								lastVideoCodecConfigPacket.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId,videoPacket);
						}
					}
					else if (codecId == 10)
					{
						if (!extendedCodec && secondVideoByte == 0)
						{
							boolean videoCodecConfigAdded = true;
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(newTC),videoPacket);		
								lastVideoCodecConfigPacket.set(videoPacket);
								videoConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(codecId,videoPacket);
						}
					}
					else
					{
						// For codecs without config packets, a config still in force is ended by a
						// null entry at this timecode, so lookups from this timecode on return
						// null. Codec info is reported once.
						if (lastVideoCodecConfigPacket.get() != null)
						{
							synchronized (videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(newTC),null);
								lastVideoCodecConfigPacket.set(null);
								videoConfigCount = videoCodecConfigs.size();
							}
						}						
						if (firstVideoConfigPending)
						{
							notifyCodecInfoVideo(codecId,videoPacket);
							firstVideoConfigPending = false;
						}
					}
				}

				// Gap to the previous queued video timecode, 0 for the first; computed before
				// lastReceivedVideoTC moves.
				long packetPassed = lastReceivedVideoTC == -1 ? 0 : (newTC-lastReceivedVideoTC);

				if (flushPacket)
				{
					packetSeq++;
					lastReceivedVideoTC = newTC;
					// maxTimecode only grows, except that after more than 10 packets without
					// growth it takes the current timecode. For example, max 5000 is set at seq
					// 100 and timecodes restart at 0. Packets 101 to 110 leave it alone, and at
					// seq 111 (111-100 = 11) it becomes the new timecode.
					if ((packetSeq-maxSeq.get()) > 10 || newTC > maxTimecode.get())
					{
						maxTimecode.set(newTC);
						maxSeq.set(packetSeq);
					}
					videoPacket.setTimecodes(packetPassed, newTC);
					if (timecodeDebug != null)
					{
						// The first 30 video packets reset the trace's base. Later ones log lapse
						// = base time + (timecode - base timecode) - now, so a positive lapse
						// means the packet arrived ahead of its media time.
						long cur = System.currentTimeMillis();
						if (timecodeDebug.videoCount < 30)
						{
							timecodeDebug.videoBaseTime = cur;
							timecodeDebug.videoBaseTimecode = newTC;
							timecodeDebug.videoCount++;
						}
						else
						{
							String streamVal = StringUtils.intToHexStr(videoPacket.getFirstByte()&0xFF,2);
							String sizeVal = StringUtils.intToStr(size,5);
							long tcval = timecodeDebug.videoBaseTime + (newTC-timecodeDebug.videoBaseTimecode);
							long lapse = tcval - cur;
							String lapseStr = ""+lapse;
							if (lapse > 0)
								lapseStr = " "+lapse;
							String debugStr = FileChunk.startsWith(29 - 2, "")+
								stream.getContextStr()+
								FileChunk.startsWith(12 - 45, "") + streamVal + 
								Base64.replace("", 57 * 39) + sizeVal + 
								FileChunk.startsWith(1288 / 227, "") + newTC + 
								"" + packetPassed + 
								Base64.replace("", 929 / 174) + cur +
								""+lapseStr;
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger((Class)null).debug(debugStr);
							else
								WMSLoggerFactory.getLogger((Class)null).info(debugStr);
						}
						
					}
					// With the sorter, the packet gets its sequence number when it leaves the
					// sorter; otherwise it is numbered now and kept until the next flush.
					if (usePacketSorter)
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					else
					{
						videoPacket.setSeq(packetSeq);
						packets.add(videoPacket);
					}
					// Held as pendingKeyFrame until the next unsorted flush publishes it as the
					// last key frame.
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						
						if (logKeyFrameTimecode)
						{
							long thisTimecode = videoPacket.getAbsTimecode();
							long origTimecode = thisTimecode;
							// add the H.264 composition time offset
							if (codecId == 7 && size >= 5)
								thisTimecode += BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							WMSLoggerFactory.getLogger((Class)null).info(FileChunk.startsWith(-19 - 35, "")+stream.getContextStr()+Base64.replace("", 1186 / 177)+origTimecode+FileChunk.startsWith(-5 - -60, "")+thisTimecode);
						}
					}
					// Runners get each packet as soon as it completes, whether or not a flush
					// follows; checkFlush may then publish it.
					newPacket(videoPacket);
					checkFlush(newTC, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).debug(Base64.replace("", 19 * 9) + stream.getContextStr()+Base64.replace("", 104 - 78)+e.toString());
			}

			// Cleared after success or failure, so the next chunk starts a new packet.
			videoPacket = null;
		}
	}

	/**
	 * Builds codec info from an audio packet and passes it to the stream. Parse failures are
	 * logged, and when no info object was made, nothing is reported. Codecs other than 10, 2 and 9
	 * report only their id.
	 */
	public void notifyCodecInfoAudio(int codecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mediaCodecInfo = null;
		switch (codecId)
		{
			// AAC
			case 10:
				try
				{
					byte[] audioData = audioPacket.getData();
					// The AAC config starts after the 2-byte FLV audio header; all remaining bytes
					// become the codec config.
					int offset = 2;
					AACFrame aacInfo = AACUtils.decodeAACCodecConfig(audioData, offset);
					if (aacInfo != null)
					{
						byte[] configBytes = new byte[audioData.length - offset];
						System.arraycopy(audioData, offset, configBytes, 0, configBytes.length);
						mediaCodecInfo = new MediaCodecInfoAudio();
						mediaCodecInfo.setCodecId(codecId);
						mediaCodecInfo.setAudioObjectType(aacInfo.getProfileObjectType());
						mediaCodecInfo.setAudioSamplesPerFrame(aacInfo.getSampleCount());
						mediaCodecInfo.setAudioChannels(aacInfo.getChannels());
						mediaCodecInfo.setAudioSampleFrequency(aacInfo.getSampleRate());
						mediaCodecInfo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.replace("", 489 / 146)+this.stream.getContextStr()+FileChunk.startsWith(440 / 124, "")+e.toString());
				}
				break;
			// MP3
			case 2:
				try
				{
					byte[] audioData = audioPacket.getData();
					// Needs the 4 MP3 header bytes after the 1-byte FLV audio header; a header
					// that does not sync (0) leaves nothing to report.
					if (audioData.length > 1+4)
					{
						byte[] audioBytes = new byte[4];
						MP3HeaderData mp3Info = new MP3HeaderData();
						System.arraycopy(audioData, 1, audioBytes, 0, audioBytes.length);
						int packedFrameHeader = MP3BufferedDecoder.syncHeader((byte)0, audioBytes, mp3Info);
						if (packedFrameHeader != 0)
						{
							MP3BufferedDecoder.decodeHeader(packedFrameHeader,0,mp3Info);
							
							// only mode 3 (mono) is single channel
							int channels = 2;
							switch(mp3Info.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}
							
							mediaCodecInfo = new MediaCodecInfoAudio();
							mediaCodecInfo.setCodecId(codecId);
							mediaCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Info.h_layer));
							mediaCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Info));
							mediaCodecInfo.setAudioChannels(channels);	
							mediaCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Info));
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(FileChunk.startsWith(194 / 46, "")+this.stream.getContextStr()+FileChunk.startsWith(33 * 47, "") + e.toString());
				}
				break;
			// Vorbis
			case 9:
				try
				{
					byte[] audioData = audioPacket.getData();
					// The Vorbis track data also follows the 2-byte header.
					int offset = 2;
					mediaCodecInfo = WebMUtils.webmTrackToAudioCodecConfig(audioData, offset, audioData.length - offset);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(FileChunk.startsWith(51 * 11, "")+this.stream.getContextStr()+Base64.replace("", 90 + 68)+e.toString());
				}
				break;		
			default:
				mediaCodecInfo = new MediaCodecInfoAudio();
				mediaCodecInfo.setCodecId(codecId);
				break;
		}
		
		// A failure inside the stream's listeners is logged here rather than passed back into the
		// receive path.
		if (mediaCodecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoAudio(mediaCodecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).error(FileChunk.startsWith(-24 - -1, "")+this.stream.getContextStr()+FileChunk.startsWith(49 * 25, "")+e.toString());
			}
		}
	}
	
	/**
	 * Same pattern for video: config data follows the 5-byte FLV video header for H.264, MPEG-4,
	 * MPEG-2 and VP8, and other codecs report only their id.
	 */
	public void notifyCodecInfoVideo(int codecId, AMFPacket videoPacket)
	{
		MediaCodecInfoVideo mediaCodecInfo = null;
		switch (codecId)
		{
			// H.264
			case 7:
				try
				{
					byte[] videoData = videoPacket.getData();
					H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(videoData, 5);
					if (h264Info != null)
					{
						mediaCodecInfo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[videoData.length - 5];
						System.arraycopy(videoData, 5, configBytes, 0, configBytes.length);
						mediaCodecInfo.setCodecId(codecId);
						mediaCodecInfo.setVideoLevel(h264Info.levelIDC);
						mediaCodecInfo.setVideoProfile(h264Info.profileIDC);
						mediaCodecInfo.setVideoWidth(h264Info.width);
						mediaCodecInfo.setVideoHeight(h264Info.height);
						mediaCodecInfo.setDisplayWidth(h264Info.displayWidth);
						mediaCodecInfo.setDisplayHeight(h264Info.displayHeight);
						mediaCodecInfo.setFrameRate(h264Info.frameRate);
						mediaCodecInfo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.replace("", 62 - 12)+this.stream.getContextStr()+Base64.replace("", 655 / 141)+e.toString());
				}
				break;
			// MPEG-4
			case 10:
				try
				{
					byte[] videoData = videoPacket.getData();
					MPEG4CodecConfigInfo codecInfo = MPEG4Utils.decodeConfigBytes(videoData, 5, videoData.length-5);
					if (codecInfo != null)
					{
						mediaCodecInfo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[videoData.length - 5];
						System.arraycopy(videoData, 5, configBytes, 0, configBytes.length);
						mediaCodecInfo.setCodecId(codecId);
						mediaCodecInfo.setVideoLevel(codecInfo.level);
						mediaCodecInfo.setVideoProfile(codecInfo.profile);
						mediaCodecInfo.setVideoWidth(codecInfo.frameWidth);
						mediaCodecInfo.setVideoHeight(codecInfo.frameHeight);
						mediaCodecInfo.setDisplayWidth(codecInfo.displayWidth);
						mediaCodecInfo.setDisplayHeight(codecInfo.displayHeight);
						mediaCodecInfo.setFrameRate(codecInfo.frameRate);
						mediaCodecInfo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(FileChunk.startsWith(56 - -36, "")+this.stream.getContextStr()+FileChunk.startsWith(410 / 70, "")+e.toString());
				}
				break;
			// MPEG-2
			case 11:
				try
				{
					byte[] videoData = videoPacket.getData();
					MPEG2CodecConfigInfo codecInfo = MPEG2Utils.decodeConfigBytes(videoData, 5, videoData.length-5);
					if (codecInfo != null)
					{
						mediaCodecInfo = new MediaCodecInfoVideo();
						byte[] configBytes = new byte[videoData.length - 5];
						System.arraycopy(videoData, 5, configBytes, 0, configBytes.length);
						mediaCodecInfo.setCodecId(codecId);
						mediaCodecInfo.setVideoLevel(codecInfo.level);
						mediaCodecInfo.setVideoProfile(codecInfo.profile);
						mediaCodecInfo.setVideoWidth(codecInfo.frameWidth);
						mediaCodecInfo.setVideoHeight(codecInfo.frameHeight);
						mediaCodecInfo.setDisplayWidth(codecInfo.displayWidth);
						mediaCodecInfo.setDisplayHeight(codecInfo.displayHeight);
						mediaCodecInfo.setFrameRate(codecInfo.frameRate);
						mediaCodecInfo.setCodecConfig(configBytes);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(FileChunk.startsWith(845 / 254, "")+this.stream.getContextStr()+Base64.replace("", 744 / 193)+e.toString());
				}
				break;
			// VP8
			case 8:
				try
				{
					byte[] videoData = videoPacket.getData();
					mediaCodecInfo = WebMUtils.webmTrackToVideoCodecConfig(videoData, 5, videoData.length - 5);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.replace("", 11 * 31)+this.stream.getContextStr()+FileChunk.startsWith(116 - 16, "") + e.toString());
				}
				break;
			default:
				mediaCodecInfo = new MediaCodecInfoVideo();
				mediaCodecInfo.setCodecId(codecId);
				break;
		}
		
		if (mediaCodecInfo != null)
		{
			try
			{
				stream.notifyActionOnCodecInfoVideo(mediaCodecInfo);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).error(Base64.replace("", 663 / 208)+this.stream.getContextStr()+Base64.replace("", 104 + 118)+e.toString());
			}
		}
	}
	
	public void startDataPacket()
	{
		if (dataPacket != null)
		{
			WMSLoggerFactory.getLogger((Class)null).warn(Base64.replace("", 442 / 69)+stream.getContextStr()+FileChunk.startsWith(51 - 52, ""));
			dataPacket = null;
		}
	}
	
	/**
	 * Assembles a data packet, with the same license handling as addVideoData. A complete packet
	 * is parsed as AMF to recognise metadata. Metadata is merged, rebuilt as a type 18 packet,
	 * reported to the stream and the transcoder, and kept for new players. The original packet is
	 * then queued and forces a flush, unless the metadata handling turned that off.
	 */
	public void addDataData(byte[] data, int offset, int len, int size, long tc)
	{
		
		boolean checkMedia = false;		
		
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				checkMedia = true;
				licenseChecked = false;
			}
		}
		
		if (checkMedia)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseType = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger lc = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] lcv = lc.toByteArray();
				String md5In = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(lcv) + Base64.replace("", 288 / 74);
				byte[] buf = md5In.getBytes();
				// FNV-style hash compared against the stream's transcode token
			    int h = 0x7FFFFFFF;	    
			    for (int i=0; i<buf.length; i++)
			        h = (h + ((h<<1) + (h<<4) + (h<<7) + (h<<8) + (h<<24))) ^ buf[i];
				if ((h&0x7FFFFFFF) == ((MediaStream)stream).getTss())
					licenseType = 8;
			}
			licenseHolder = stream.getStreams().addLicense(stream, licenseType);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.replace("", 424 / 63),appInstance.getContextStr()+""+stream.getName()));
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;
		
		ensureDataPacket(size);
		if (dataPacket.addData(data, offset, len) == 0)
		{
			boolean flushPacket = true;
			boolean injectPlayStartTC = false;
			try
			{												
				byte[] dpData = dataPacket.getData();
				if (dpData != null && dpData.length > 0)
				{
					int offs = 0;
					// One leading zero byte is skipped before AMF parsing.
					if (dpData[offs] == 0)
						offs++;
					AMFDataList dpList = new AMFDataList(dpData,offs,dpData.length-offs);
					if (dpList.size() > 1)
					{
						// 2: AMF string
						if (dpList.get(0).getType() == 2)
						{
							String onMetaSige = dpList.getString(0);
							boolean mergeOnMetadata = stream.isMergeOnMetadata();
							// A first string equal to this marker is removed. Merging is then
							// forced, the play-start flag is set for the transcoder, and the
							// original packet is queued only if ignoreEmptyMetadata is set.
							if (onMetaSige.equals(FileChunk.startsWith(54 - 11, "")))
							{
								flushPacket = ignoreEmptyMetadata;
								injectPlayStartTC = true;
								mergeOnMetadata = true;
								dpList.remove(0);
							}
							if (dpList.size() > 1)
							{
								if (dpList.get(0).getType() == 2)
								{
									if (dpList.getString(0).equalsIgnoreCase(Base64.replace("", 52 + 85)))
									{
										// 3: AMF object, 8: AMF mixed array
										int propertyType = dpList.get(1).getType();
										// Only an object or a mixed array as the second item is
										// treated as metadata properties.
										if (propertyType==3 || propertyType==8)
										{
											AMFDataObj metaObj = new AMFDataObj();
											
											// Earlier metadata keys go in first, so values from
											// this packet overwrite them; without merging, only
											// the new keys are kept.
											if (mergeOnMetadata)
											{
												AMFPacket metadataPacket = this.metadataPacket.get();
												if (metadataPacket != null)
												{
													AMFDataList metadataList = null;
													
													try
													{
														metadataList = new AMFDataList(metadataPacket.getData());
													}
													catch(Exception e)
													{}
													
													if (metadataList != null && metadataList.size() > 1)
													{
														int metadataType = metadataList.get(1).getType();
														if (metadataType == 3)
														{
															AMFDataObj newMetaObj = (AMFDataObj)metadataList.get(1);
															for (String key : newMetaObj.getKeys())
															{
																metaObj.put(key, newMetaObj.get(key));
															}
														}
														else if (metadataType == 8)
														{
															AMFDataMixedArray newMetaObj = (AMFDataMixedArray)metadataList.get(1);
															for (String key : newMetaObj.getKeys())
															{
																metaObj.put(key, newMetaObj.get(key));
															}
														}
													}
													
												}
											}
											
											if (propertyType==3)
											{
												AMFDataObj newMetaObj = (AMFDataObj)dpList.get(1);
												for (String key : newMetaObj.getKeys())
												{
													metaObj.put(key, newMetaObj.get(key));
												}
											}
											else if (propertyType==8)
											{
												AMFDataMixedArray newMetaObj = (AMFDataMixedArray)dpList.get(1);
												for (String key : newMetaObj.getKeys())
												{
													metaObj.put(key, newMetaObj.get(key));
												}
											}

											// The rebuilt list always has the fixed name string
											// first and the merged properties second, whatever the
											// case of the incoming name.
											AMFDataList metaDataList = new AMFDataList();
											metaDataList.add(new AMFDataItem(FileChunk.startsWith(11 + 77, "")));
											metaDataList.add(metaObj);
											dpData = metaDataList.serialize();
											
											AMFPacket metaDataPacket = new AMFPacket(18, 0, dpData.length);
											metaDataPacket.addData(dpData, 0, dpData.length);
											stream.notifyActionOnMetaData(metaDataPacket);
			
											newOnMetadata(metaDataPacket, tc, injectPlayStartTC);
											this.metadataPacket.set(metaDataPacket);									
											
											// With replaceMetadataBuffer, the queued packet
											// carries the rebuilt metadata and is always queued.
											if (replaceMetadataBuffer)
											{
												dataPacket.setDataBuffer(dpData);
												flushPacket = true;
											}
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
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.replace("", 4 - -41)+e.toString());
			}			

			try
			{
				// Data packets pass true to checkFlush, so every queued data packet forces a
				// flush; they don't update maxTimecode.
				if (flushPacket)
				{
					long packetPassed = lastReceivedDataTC == -1 ? 0 : (tc-lastReceivedDataTC);
					lastReceivedDataTC = tc;
					packetSeq++;
					dataPacket.setTimecodes(packetPassed, tc);
					if (usePacketSorter)
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					else
					{
						dataPacket.setSeq(packetSeq);
						packets.add(dataPacket);
					}
					newPacket(dataPacket);
					checkFlush(tc, true);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).debug(Base64.replace("", 85 + 14) + stream.getContextStr() + Base64.replace("", 123 + 60) + e.toString());
			}

			dataPacket = null;
		}
	}

	/**
	 * High nibble 0xA means AAC, so 0xAF gives true.
	 */
	public boolean isAAC(int firstVideoByte)
	{
		return (firstVideoByte & 0xF0) == 0xA0;
	}
	
	/**
	 * Low nibble 7 means H.264, so 0x17 and 0x27 both give true.
	 */
	public boolean isH264(int firstVideoByte)
	{
		return (firstVideoByte & 0x0F) == 7;
	}
	
	public void startAudioPacket()
	{
		if (audioPacket != null)
		{
			WMSLoggerFactory.getLogger((Class)null).warn(Base64.replace("", 43 * 63)+stream.getContextStr()+Base64.replace("", 112 + 120));
			audioPacket = null;
		}
	}

	/**
	 * Audio counterpart of addVideoData. The codec id is the high nibble (0xAF gives 10). AAC and
	 * Vorbis packets with second byte 0 are codec configs; other codecs end any config in force
	 * and report codec info once.
	 */
	public void addAudioData(byte[] data, int offset, int len, int size, long absTimecode)
	{
		boolean checkMedia = false;		
		
		synchronized (licenseLock)
		{
			if (licenseChecked)
			{
				checkMedia = true;
				licenseChecked = false;
			}
		}
		
		if (checkMedia)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			int licenseType = 0;
			if (stream.isTranscodeResult())
			{
				BigInteger lc = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] lcv = lc.toByteArray();
				String md5In = stream.getExt() + "" + stream.getName() + "" + BufferUtils.encodeHexString(lcv) + Base64.replace("", 52 - -20);
				byte[] buf = md5In.getBytes();
				// FNV-style hash compared against the stream's transcode token
			    int h = 0x7FFFFFFF;	    
			    for (int i=0; i<buf.length; i++)
			        h = (h + ((h<<1) + (h<<4) + (h<<7) + (h<<8) + (h<<24))) ^ buf[i];
				if ((h&0x7FFFFFFF) == ((MediaStream)stream).getTss())
					licenseType = 8;
			}
			licenseHolder = stream.getStreams().addLicense(stream, licenseType);
			if (licenseHolder != null && !licenseHolder.isValid())
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.startsWith(764 / 250, ""),appInstance.getContextStr()+""+stream.getName()));
		}
		
		if (licenseHolder != null && !licenseHolder.isValid())
			return;

		ensureAudioPacket(size);

		if (audioPacket.addData(data, offset, len) == 0)
		{
			try
			{
				long newTC = absTimecode + audioOffset;
				int codecId = -1;
				boolean flushPacket = true;
				int firstAudioByte = 0;
				int secondAudioByte = 0;

				if (size >= 1)
				{
					firstAudioByte = audioPacket.getFirstByte();
					codecId = (firstAudioByte >> 4) & 0x0F;
				}
				if (size >= 2)
					secondAudioByte = audioPacket.getSecondByte();
				
				if (codecId != -1)
				{
					synchronized (audioCodecConfigs)
					{
						audioCodecId = codecId;		
					}
				}
				
				if (size >= 2 && codecId != -1)
				{
					// AAC
					if (codecId == 10)
					{
						if (secondAudioByte == 0)
						{
							boolean audioCodecAdded = true;
							synchronized (audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(newTC),audioPacket);
								lastAudioCodecConfigPacket.set(audioPacket);
								audioConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codecId,audioPacket);
							this.firstAudioConfigPending = false;
						}
					}
					// Vorbis
					else if (codecId == 9)
					{
						if (secondAudioByte == 0)
						{
							boolean audioCodecAdded = true;
							synchronized (audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(newTC),audioPacket);
								lastAudioCodecConfigPacket.set(audioPacket);
								audioConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(codecId,audioPacket);
							this.firstAudioConfigPending = false;
						}
					}
					else
					{
						if (lastAudioCodecConfigPacket.get() != null)
						{
							synchronized (audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(newTC),null);
								lastAudioCodecConfigPacket.set(null);
								audioConfigCount = audioCodecConfigs.size();
							}
						}
						if (firstAudioConfigPending)
						{
							notifyCodecInfoAudio(codecId,audioPacket);
							this.firstAudioConfigPending = false;
						}
					}
				}	

				long packetPassed = lastReceivedAudioTC == -1 ? 0 : (newTC-lastReceivedAudioTC);
				if (flushPacket)
				{
					packetSeq++;
					lastReceivedAudioTC = newTC;
					// Same aging rule as video; both media types share packetSeq and maxTimecode.
					if ((packetSeq-maxSeq.get()) > 10 || newTC > maxTimecode.get())
					{
						maxTimecode.set(newTC);
						maxSeq.set(packetSeq);
					}
					audioPacket.setTimecodes(packetPassed, newTC);
					if (timecodeDebug != null)
					{
						long cur = System.currentTimeMillis();
						if (timecodeDebug.audioCount < 30)
						{
							timecodeDebug.audioBaseTime = cur;
							timecodeDebug.audioBaseTimecode = newTC;
							timecodeDebug.audioCount++;
						}
						else
						{
							String streamVal = StringUtils.intToHexStr(audioPacket.getFirstByte()&0xFF,2);
							String sizeVal = StringUtils.intToStr(size,5);
							long tcval = timecodeDebug.audioBaseTime + (newTC-timecodeDebug.audioBaseTimecode);
							long lapse = tcval - cur;
							String lapseStr = ""+lapse;
							if (lapse > 0)
								lapseStr = " "+lapse;
							String debugStr = Base64.replace("", -34 - 11)+
								stream.getContextStr()+
								FileChunk.startsWith(-28 - 20, "") + streamVal + 
								FileChunk.startsWith(371 / 113, "") + sizeVal + 
								FileChunk.startsWith(3 * 49, "") + newTC + 
								"" + packetPassed + 
								FileChunk.startsWith(15 + 14, "") + cur +
								""+lapseStr;
							if (this.debugEnabled)
								WMSLoggerFactory.getLogger((Class)null).debug(debugStr);
							else
								WMSLoggerFactory.getLogger((Class)null).info(debugStr);
						}		
					}
					if (usePacketSorter)
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					else
					{
						audioPacket.setSeq(packetSeq);
						packets.add(audioPacket);
					}
					newPacket(audioPacket);
					checkFlush(newTC, false);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger((Class)null).debug(FileChunk.startsWith(10 + 90, "") + stream.getContextStr() + FileChunk.startsWith(-35 - 53, "") + e.toString());
			}

			audioPacket = null;
		}
	}

	/**
	 * Size of the published list, not of packets still waiting for a flush.
	 */
	public int getPacketCount()
	{
		return packetList.get().size();
	}
	
	/**
	 * Timecodes of the last and first published packets, -1 when the list is empty.
	 */
	public long getLastPacketTC()
	{
		long tc = -1;
		
		List packetsRef = packetList.get();
		int len = packetsRef.size();
		if (len > 0)
		{
			AMFPacket pack = (AMFPacket)packetsRef.get(len-1);
			tc = pack.getAbsTimecode();
		}
		
		return tc;
	}
	
	public long getFirstPacketTC()
	{
		long tc = -1;
		
		List packetsRef = packetList.get();
		int len = packetsRef.size();
		if (len > 0)
		{
			AMFPacket pack = (AMFPacket)packetsRef.get(0);
			tc = pack.getAbsTimecode();
		}
		
		return tc;
	}
	
	public AMFPacket getLastPacket()
	{
		AMFPacket lastPacket = null;
		
		List packetsRef = packetList.get();
		int len = packetsRef.size();
		if (len > 0)
		{
			lastPacket = (AMFPacket) packetsRef.get(len-1);
		}
		return lastPacket;
	}
	
	/**
	 * Returns the published list itself, shared with every other reader. As a side effect, it
	 * records the last flushed timecodes as sent.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		return packetList.get();
	}

	/**
	 * Builds the next published list: a copy of the current one plus the released packets,
	 * trimmed, then swapped in. With the sorter, packets released for fromTime (a wall-clock time)
	 * within sorterWindow are renumbered, and the last key frame among them is published. Without
	 * it, all queued packets move over along with the pending key frame. It then updates the flush
	 * timecodes, can wake idle players and recomputes the drift offset.
	 */
	private final void flushPackets(long startTime, boolean isPacketData, long fromTime)
	{		
		List newList = new ArrayList();
		newList.addAll(packetList.get());
		
		int packetsCounted = 0;
		if (usePacketSorter)
		{
			// The sorter decides which packets are due at fromTime; each released packet gets the
			// next sortedSeq.
			List sortedPackets = packetSorter.getPackets(fromTime, sorterWindow);
			AMFPacket lastKeyFrame = null;
			for (Object packetz : sortedPackets)
			{
				AMFPacket packet = (AMFPacket)packetz;
				sortedSeq++;
				packet.setSeq(sortedSeq);
				if (FLVUtils.isVideoKeyFrame(packet))
				{
					lastKeyFrame = packet;
				}
				newList.add(packet);
				packetsCounted++;
			}
			if (lastKeyFrame != null)
				lastKeyFramePacket.set(lastKeyFrame);
		}
		else
		{
			newList.addAll(packets);
			packetsCounted = packets.size();
			packets.clear();
			if (pendingKeyFrame != null)
			{
				lastKeyFramePacket.set(pendingKeyFrame);
				pendingKeyFrame=null;
			}
		}
		
		trim(newList);
		int packetsAdded = newList.size();
		
		// Flush timecodes copy the received values at this moment; getPlayPackets later turns them
		// into sent values.
		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;

		packetList.set(newList);

		if (notifyOnIdle)
			notifyThreadedNotify();

		// Example: the first flush at clock 10000 with max timecode 0 sets the base. A flush at
		// clock 12000 with max 1500 gives 2000 - 1500 = 500, so the media is 500 ms behind the
		// clock.
		long tcOffset = 0;
		if (baseFlushTimecode == -1)
		{
			baseFlushTimecode = fromTime;  
			baseMaxTimecode = maxFlushTimecode;  
		}
		else
		{
			tcOffset  =     fromTime - baseFlushTimecode     - (maxFlushTimecode-baseMaxTimecode);
		}
		this.timecodeOffset = tcOffset;
		
		if (timecodeDebug != null)
		{
			long seq = 0;
			long passed = 0;					
			int listSize = newList.size();
			if (newList.size() > 0)
			{
				AMFPacket fpack = (AMFPacket)newList.get(listSize-1);
				seq = fpack.getSeq();
			}
			
			if (timecodeDebug.lastFlushTime >= 0)
				passed = fromTime - timecodeDebug.lastFlushTime;
			timecodeDebug.lastFlushTime = fromTime;
			
			String debugStr = Base64.replace("", 8 - -29)+stream.getContextStr()+Base64.replace("", 37 * 55)+notifyOnIdle+
					FileChunk.startsWith(342 / 65, "")+packetsCounted+
					FileChunk.startsWith(59 * 15, "")+packetsAdded+
					Base64.replace("", 37 - -42)+tcOffset+
					Base64.replace("", -32 - 17)+fromTime+
					""+passed+
					FileChunk.startsWith(88 + 32, "")+seq;
			
			if (this.debugEnabled)
				WMSLoggerFactory.getLogger((Class)null).debug(debugStr);
			else
				WMSLoggerFactory.getLogger((Class)null).info(debugStr);
		}
	}
	
	/**
	 * Decides whether to flush. Data packets, resets, close and flush pass isPacketData true and
	 * always flush. A media packet flushes once the highest timecode or the wall clock has moved
	 * flushThreshold ms past the last threshold flush. Forced flushes leave those baselines
	 * unchanged.
	 */
	private final void checkFlush(long startTime, boolean isPacketData)
	{
		boolean flush = isPacketData;
		long realTime = System.currentTimeMillis();
		synchronized(flushLock)
		{
			if (!flush)
			{
				maxFlushTimecode = startTime > maxFlushTimecode ? startTime : maxFlushTimecode;
				lastFlushTimecode = lastFlushTimecode == -1 ? maxFlushTimecode : lastFlushTimecode;
				
				flushTime = realTime;
				lastFlushRealTime = lastFlushRealTime == -1 ? flushTime : lastFlushRealTime;
				
				// Example with threshold 50: the last flush was at timecode 1000, clock 20000. A
				// packet at 1040 arriving at clock 20030 waits; one at 1050, or any packet at
				// clock 20050, flushes. The first media call sets both baselines and, with a
				// positive threshold, does not flush.
				flush = (maxFlushTimecode >= (lastFlushTimecode+flushThreshold)) || (flushTime >= (lastFlushRealTime+flushThreshold));
				if (debugEnabled)
					WMSLoggerFactory.getLogger((Class)null).debug(Base64.replace("", 1032 / 241)+stream.getContextStr()+Base64.replace("", 9 * 37)+flush+""+notifyOnIdle+""+flushThreshold+Base64.replace("", 9 * 45)+maxFlushTimecode+""+(lastFlushTimecode+flushThreshold)+Base64.replace("", 277 / 58)+flushTime+""+(lastFlushRealTime+flushThreshold));
				if (flush)
				{
					lastFlushTimecode = maxFlushTimecode;
					lastFlushRealTime = flushTime;
				}
			}
	
			if (flush)
				flushPackets(startTime, isPacketData, realTime);
		}
	}

	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFramePacket.get();
	}
	
	public void trim()
	{
	}
	
	/**
	 * Trims a list in place to maxLatency ms behind its last packet. The normal pass removes from
	 * the front up to the first packet inside the window, so an in-window packet at the front
	 * blocks it. After three flushes in a row that removed nothing, a deeper pass runs. Example:
	 * maxLatency 8000 and last timecode 20000 give a cutoff of 12000.
	 */
	public void trim(List<AMFPacket> packetsRef)
	{
		int packetsFlushedInt = 0;
		int packetsQueued = 0;
		long flushUpToTC = -1;
		
		packetsQueued = packetsRef.size();
		if (packetsQueued != 0)
		{
			AMFPacket flushPacket;
			flushPacket = packetsRef.get(packetsQueued - 1);
			flushUpToTC = flushPacket.getAbsTimecode() - maxLatency;
			while (packetsQueued > 0) {
				flushPacket = packetsRef.get(0);
				if (flushPacket.getAbsTimecode() >= flushUpToTC)
					break;
				packetsRef.remove(0);
				packetsQueued--;
				packetsFlushedInt++;
			}
			
			if (packetsFlushedInt == 0) {
				emptyTrimCount++;
			} else {
				emptyTrimCount = 0;
				trimmed = true;
			}
			
			// Scans back from the end to the last packet before the cutoff and removes it and
			// everything ahead of it; if none, lastRemovePos ends at -1 and nothing goes. For
			// example, timecodes 13000, 11000, 14000, 15000 with cutoff 12000 lose the first two.
			if (emptyTrimCount >= 3 && packetsQueued > 0) {
				int lastRemovePos = packetsQueued - 1;
				flushPacket = packetsRef.get(lastRemovePos);
				while (lastRemovePos >= 0) {
					if (flushPacket.getAbsTimecode() < flushUpToTC)
						break;
					lastRemovePos--;
					if (lastRemovePos >= 0)
						flushPacket = packetsRef.get(lastRemovePos);
				}
			
				for (int x = 0; x <= lastRemovePos; x++) {
					packetsRef.remove(0);
					packetsQueued--;
					packetsFlushedInt++;
				}
				
				if (maxPacketsPerSecond > 0) {
					// With the defaults, 200 * 8000 / 1000 = 1600, and the oldest packets go
					// first.
					int maxPacketsInBuffer = maxPacketsPerSecond * maxLatency / 1000;
					
					if (packetsQueued > maxPacketsInBuffer) {
						while (packetsQueued > maxPacketsInBuffer) {
							packetsRef.remove(0);
							packetsQueued--;
							packetsFlushedInt++;
						}
					}
				}
				
				emptyTrimCount = 0;
			}
			
			// drop codec configs older than the buffer, keeping the last two before it
			if (audioConfigCount > 10)
			{
				try
				{
					// Example: config keys 0, 1000, ... 11000 and a first packet at 5000. Five
					// keys are older, so 5 - 2 = 3 are removed, keeping 3000 and 4000 as well as
					// the later ones. A count of zero or less removes nothing.
					int count= packetsRef.size();
					if (count > 0)
					{
						AMFPacket packet = packetsRef.get(0);
						long pts = packet.getAbsTimecode();
						int removeCount = 0;
						
						synchronized (audioCodecConfigs)
						{
							for (Long key : audioCodecConfigs.keySet())
							{
								if (key < pts)
									removeCount++;
								else
									break;
							}
							removeCount -= 2;
							
							for(int i=0; i<removeCount; i++)
							{
								Long key = audioCodecConfigs.firstKey();
								audioCodecConfigs.remove(key);
								if (audioCodecConfigs.size() <= 0)
									break;
							}
							this.audioConfigCount = audioCodecConfigs.size();
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(Base64.replace("", 43 * 29) + e.toString());
				}
			}
			
			if (videoConfigCount > 10)
			{
				try
				{
					// Same pruning for video configs, measured against the same first packet.
					int count= packetsRef.size();
					if (count > 0)
					{
						AMFPacket packet = packetsRef.get(0);
						long pts = packet.getAbsTimecode();
						int removeCount = 0;
						
						synchronized (videoCodecConfigs)
						{
							for (Long key : videoCodecConfigs.keySet())
							{
								if (key < pts)
									removeCount++;
								else
									break;
							}
							removeCount -= 2;
							
							for(int i=0; i<removeCount; i++)
							{
								Long key = videoCodecConfigs.firstKey();
								videoCodecConfigs.remove(key);
								if (videoCodecConfigs.size() <= 0)
									break;
							}
							this.videoConfigCount = videoCodecConfigs.size();
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger((Class)null).error(FileChunk.startsWith(-8 - 21, "") + e.toString());
				}
			}				
		}
	}

	public int getMaximumLiveLatency()
	{
		return maxLatency;
	}

	/**
	 * Changes the trim window and the deep-trim cap from the next flush on.
	 */
	public void setMaximumLiveLatency(int maxLatency)
	{
		this.maxLatency = maxLatency;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * Same delay rule as newPacket, but once the call goes through, only the transcoder runner is
	 * told. Queued packets are not flushed, and runners are not built here.
	 */
	public void shutdown()
	{
		boolean packetizeSent = true;
		if (delayPending)
		{
			if (stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				PacketizerDelayHolder holder = new PacketizerDelayHolder(PacketizerDelayHolder.PT_SHUTDOWN);
				addDelayedHolder(holder);
				packetizeSent = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger((Class)null).warn(Base64.replace("", 532 / 98)+stream.getContextStr()+Base64.replace("", 38 + 55));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				delayPending = false;
			}
		}
		
		if (packetizeSent)
		{
			if (transcoderRunner != null)
				transcoderRunner.shutdown();
		}
	}

	/**
	 * Passes close to the transcoder runner, or holds it under the delay rule, and forces a final
	 * flush. It then clears the published list, key frame, metadata, codec config history, and all
	 * timing and sequence state. Codec ids and the once-only codec info flags are kept.
	 */
	public void close()
	{
		boolean packetizeSent = true;
		if (delayPending)
		{
			if (stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				PacketizerDelayHolder holder = new PacketizerDelayHolder(PacketizerDelayHolder.PT_CLOSE);
				addDelayedHolder(holder);
				packetizeSent = false;
			}
			else
			{
				if (delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.startsWith(504 / 92, "")+stream.getContextStr()+FileChunk.startsWith(40 + 40, ""));
				if (delayedHolders.size() > 0)
				{
					initPacketizers();
					flushDelayedHolders();
				}
				delayPending = false;
			}
		}
		
		if (packetizeSent)
		{
			if (transcoderRunner != null)
				transcoderRunner.close();
		}
		
		checkFlush(0, true);
		packetList.set(new ArrayList());
		spareList.set(new ArrayList());
		lastKeyFramePacket.set(null);
		metadataPacket.set(null);
		videoCodecConfigs.clear();
		videoConfigCount = 0;
		lastVideoCodecConfigPacket.set(null);
		audioCodecConfigs.clear();
		audioConfigCount = 0;
		lastAudioCodecConfigPacket.set(null);
		pendingKeyFrame=null;
		packets.clear();
		packetSeq = 0;
		sortedSeq = 0;
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		suppressVideo = false;
		resumeVideo = false;
		
		baseMaxTimecode = -1;
		baseFlushTimecode = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;
		maxFlushTimecode = -1;
		lastFlushTimecode = -1;
		timecodeOffset = 0;
		maxTimecode.set(-1);
		maxSeq.set(-1);
		emptyTrimCount = 0;
		trimmed = false;
		if (timecodeDebug != null)	timecodeDebug = new PacketTimecodeDebug();
	}

	/**
	 * Readable from other threads through its AtomicLong.
	 */
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Stores the newest received timecode, clamped to 0, as a global log value only when none is
	 * set yet.
	 */
	public void updateLoggingValues()
	{
		long lastTimecode = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if (lastTimecode < 0)
			lastTimecode = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(FileChunk.startsWith(586 / 137, "")))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(347 / 111, ""), new Long(lastTimecode));
	}

	public long getLastReceivedAudioTC()
	{
		return lastReceivedAudioTC;
	}

	public long getLastReceivedVideoTC()
	{
		return lastReceivedVideoTC;
	}

	public long getLastReceivedDataTC()
	{
		return lastReceivedDataTC;
	}

	public long getLastSentAudioTC()
	{
		return lastSentAudioTC;
	}

	public long getLastSentVideoTC()
	{
		return lastSentVideoTC;
	}

	public long getLastSentDataTC()
	{
		return lastSentDataTC;
	}

	public long getLastFlushAudioTC()
	{
		return lastFlushAudioTC;
	}

	public long getLastFlushVideoTC()
	{
		return lastFlushVideoTC;
	}

	public long getLastFlushDataTC()
	{
		return lastFlushDataTC;
	}
	
	/**
	 * Highest media timecode at the last threshold-triggered flush; forced flushes don't change
	 * it.
	 */
	public long getLastFlushTimecode()
	{
		return lastFlushTimecode;
	}
	
	/**
	 * Clock time of the last threshold-triggered flush, -1 before any.
	 */
	public long getLastFlushRTTimecode()
	{
		return lastFlushRealTime;
	}
	
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * Returns the config in force at pts: the entry at pts, else the latest before it, else the
	 * earliest. Example with keys 1000 and 5000: pts 5000 gives 5000, pts 3000 gives 1000, and pts
	 * 500 also gives 1000. A null entry or an empty map yields null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long pts)
	{
		AMFPacket retPacket = null;
		
		Long ptsLong = new Long(pts);
		synchronized(audioCodecConfigs)
		{
			if (audioCodecConfigs.size() > 0)
			{
				SortedMap subMap = audioCodecConfigs.tailMap(ptsLong);
				Long head = null;
				if (subMap.size() > 0)
					head = (Long)subMap.firstKey();
				if (head != null && head.longValue() == pts)
				{
					AMFPacket packet = (AMFPacket)subMap.get(head);
					retPacket = packet;
				}
				else
				{
					SortedMap subMap2 = audioCodecConfigs.headMap(ptsLong);
					if (subMap2.size() > 0)
					{
						Long prev = (Long)subMap2.lastKey();
						AMFPacket packet = (AMFPacket)subMap2.get(prev);
						retPacket = packet;
					}
					else
					{
						Long tail = audioCodecConfigs.firstKey();
						AMFPacket packet = audioCodecConfigs.get(tail);
						retPacket = packet;
					}
				}
			}
		}
		return retPacket;
	}
	
	/**
	 * Adds or replaces the entry at pts and makes it the latest config, whatever its place in
	 * timecode order.
	 */
	public void addAudioCodecConfigPacket(long pts, AMFPacket packet)
	{
		synchronized (audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(pts),packet);		
			lastAudioCodecConfigPacket.set(packet);
			audioConfigCount = audioCodecConfigs.size();
		}
	}
	
	/**
	 * H.264 NAL length-field size from the config in force at pts; 4 when there is no config, the
	 * config is 5 bytes or shorter, or it doesn't decode.
	 */
	public int getNALUnitSizeLength(long pts)
	{
		int nalUnitSizeLength = 4;

		AMFPacket packet = getVideoCodecConfigPacket(pts);
		if (packet != null)
		{
			byte[] videoData = packet.getData();
			int packetSize = packet.getSize();
			if (videoData != null && packetSize > 5)
			{
				H264CodecConfigInfo info = H264Utils.decodeAVCC(videoData, 5);
				if (info != null)
					nalUnitSizeLength = info.nalUnitLen;			
			}
		}
		return nalUnitSizeLength;
	}
	
	/**
	 * Video counterpart of getAudioCodecConfigPacket, with the same lookup order.
	 */
	public AMFPacket getVideoCodecConfigPacket(long pts)
	{
		AMFPacket retPacket = null;
		
		Long ptsLong = new Long(pts);
		synchronized(videoCodecConfigs)
		{
			if (videoCodecConfigs.size() > 0)
			{
				SortedMap subMap = videoCodecConfigs.tailMap(ptsLong);
				Long head = null;
				if (subMap.size() > 0)
					head = (Long)subMap.firstKey();
				if (head != null && head.longValue() == pts)
				{
					AMFPacket packet = (AMFPacket)subMap.get(head);
					retPacket = packet;
				}
				else
				{
					SortedMap subMap2 = videoCodecConfigs.headMap(ptsLong);
					if (subMap2.size() > 0)
					{
						Long prev = (Long)subMap2.lastKey();
						AMFPacket packet = (AMFPacket)subMap2.get(prev);
						retPacket = packet;
					}
					else
					{
						Long tail = videoCodecConfigs.firstKey();
						AMFPacket packet = videoCodecConfigs.get(tail);
						retPacket = packet;
					}						
				}
			}
		}
		return retPacket;		
	}	

	public void addVideoCodecConfigPacket(long pts, AMFPacket packet)
	{
		synchronized (videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(pts),packet);		
			lastVideoCodecConfigPacket.set(packet);
			videoConfigCount = videoCodecConfigs.size();
		}
	}

	/**
	 * Appends the current metadata packet, if any, to the caller's list, so a new player gets it
	 * first.
	 */
	public void onStreamStart(List packetList, long millis)
	{
		AMFPacket packet = metadataPacket.get();
		
		if (packet != null)
			packetList.add(packet);
	}
	
    /**
     * Forces a flush only when unsorted packets are waiting; with the sorter in use that list
     * stays empty, so the call does nothing.
     */
    public void flush()
    {
    	if (packets.size() > 0)
    		checkFlush(0,true);
    }

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return this.stream.getStreams().getLiveStreamPacketizer(this.stream.getName(), name, false);
	}

	/**
	 * Read under the video config map's lock, the same lock addVideoData writes under.
	 */
	public int getVideoCodecId()
	{
		int ret = -1;

		synchronized(videoCodecConfigs)
		{
			ret = videoCodecId;
		}
		
		return ret;
	}

	public int getAudioCodecId()
	{
		int ret = -1;
		
		synchronized(audioCodecConfigs)
		{
			ret = audioCodecId;
		}
		
		return ret;
	}

	public void setVideoCodecId(int codecId)
	{
		synchronized(audioCodecConfigs)
		{
			videoCodecId = codecId;
		}		
	}

	public void setAudioCodecId(int codecId)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecId = codecId;
		}
	}
	
	/**
	 * Reports whether playback can start. Scanning the published list from newest to oldest, it
	 * finds the latest non-config audio and video packets of at least 2 bytes. Audio is ready when
	 * its codec is known, AAC (10) has at least one config entry, and such a packet exists. Video
	 * follows the same rule with H.264 (7). Reading the list through getPlayPackets also updates
	 * the sent timecodes.
	 */
	public boolean isPublishStreamReady(boolean waitForAudioConfig, boolean waitForVideoConfig)
	{
		boolean posted = true;
		boolean firstAudioReady = posted;
		boolean firstVideoReady = posted;
		
		AMFPacket firstAudioPacket = null;
		AMFPacket firstVideoPacket = null;
		List packets = getPlayPackets();
		if (packets != null && packets.size() > 0)
		{
			int size= packets.size();				
			for(int i=size-1; i>=0; i--)
			{
				AMFPacket packet = (AMFPacket)packets.get(i);
				int type = packet.getType();
				// 8: audio, 9: video
				if (type == 8)
				{
					if (firstAudioPacket == null)
					{
						int length = packet.getSize();
						if (length >= 2 && !FLVUtils.isAudioCodecConfig(packet))
							firstAudioPacket = packet;
					}					
				}
				else if (type == 9)
				{
					if (firstVideoPacket == null)
					{
						int length = packet.getSize();
						if (length >= 2 && !FLVUtils.isVideoCodecConfig(packet))
							firstVideoPacket = packet;
					}
				}
				if (firstVideoPacket != null && firstAudioPacket != null)
					break;
			}
		}
		
		if (waitForAudioConfig)
		{
			int audioCodecId = getAudioCodecId();
			if (audioCodecId == -1)
			{
				firstAudioReady = false;
			}
			else if (audioCodecId == 10)
			{
				int audioCodecConfigSize = 0;
				synchronized (audioCodecConfigs)
				{
					audioCodecConfigSize = audioCodecConfigs.size();				
				}
				if (audioCodecConfigSize <= 0)
					firstAudioReady = false;
			}
			if (firstAudioPacket == null)
				firstAudioReady = false;
		}		
		if (waitForVideoConfig)
		{
			int videoCodecId = getVideoCodecId();
			if (videoCodecId == -1)
			{
				firstVideoReady = false;
			}
			else if (videoCodecId == 7)
			{
				int videoCodecConfigSize = 0;
				synchronized (videoCodecConfigs)
				{
					videoCodecConfigSize = videoCodecConfigs.size();				
				}
				if (videoCodecConfigSize <= 0)
					firstVideoReady = false;
			}
			if (firstVideoPacket == null)
				firstVideoReady = false;
		}
		
		// Audio is checked first, but either unready type gives false; when nothing is awaited,
		// the result is true.
		if (waitForAudioConfig && !firstAudioReady)
		{
			posted = false;			
		}		
		else if (waitForVideoConfig && !firstVideoReady)
		{
			posted = false;			
		}
		
		return posted;
	}

	public int getMaximumPacketsPerSecond()
	{
		return maxPacketsPerSecond;
	}

	public void setMaximumPacketsPerSecond(int packetsPerSecond)
	{
		this.maxPacketsPerSecond = packetsPerSecond;
	}

	/**
	 * One held runner call. type picks the action, packet serves metadata and packet entries, and
	 * timecode and merged (the play-start flag) serve metadata entries.
	 */
	private class PacketizerDelayHolder
	{
		private static final int PT_METADATA = 1;
		private static final int PT_PACKET = 2;
		private static final int PT_RESET = 3;
		private static final int PT_CLOSE = 4;
		private static final int PT_SHUTDOWN = 5;
	
		private PacketizerDelayHolder(int type)
		{
			this.type=type;
		}
	
		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type=type;
			this.packet=packet;
		}
		
		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean injectPlayStartTC)
		{
			this.type=type;
			this.packet=packet;
			this.timecode=timecode;
			this.merged=injectPlayStartTC;
		}
	
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean merged = false;
	}
	
	/**
	 * Runs on the thread pool to deliver idle notifications. Each marker taken from notifyQueue
	 * causes one pass that calls doIdle on every play stream with this stream's name and on every
	 * playing RTP session for that name. The run stops when the queue is empty.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;

		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			appInstance = this.stream.getStreams().getAppInstance();
		}
		
		public void run()
        {
            do
            {
            	synchronized(notifyQueue)
            	{
            		// Checking for emptiness and setting processingCompleted in one locked step
            		// pairs with notifyThreadedNotify, which adds a marker and reads the flag
            		// under the same lock.
            		if (notifyQueue.size() == 0)
                	{
                		processingCompleted = true;
                		break;
                	}
            		notifyQueue.remove(0);
            	}           	
            	
        		// The play streams and RTP sessions are looked up again on every pass, so players
        		// that join between flushes are included.
        		List streams = appInstance.getPlayStreamsByName(stream.getName());
        		if (streams != null)
        		{
                	for (Object o : streams)
                	{
                		IMediaStream aPlayStream = (IMediaStream)o;
                	    ((Client)aPlayStream.getClient()).doIdle();
                	}     				
        		}
        		
        		// Only RTSP streams in play mode whose name equals this stream's name are woken.
        		List rtpSessions = appInstance.getRTPSessions();
        		if (rtpSessions.size() > 0)
        		{
        			String streamName = stream.getName();
                	for(Object o : rtpSessions)
        			{
        				RTPSession aRTPSession = (RTPSession)o;
                		RTPStream rtpStream = aRTPSession.getRTSPStream();
                		if (rtpStream != null && rtpStream.isModePlay())
                		{
	                		String name = rtpStream.getStreamName();
	                		if (name != null && name.equals(streamName))                		
	                			aRTPSession.doIdle();
                		}
        			}
        		}
            }
            while(true);
        }   			
	}
}
