/*
 * Runs one live stream's transcoding pipeline. init creates, for every enabled destination, a
 * session destination, a sort-adder worker and whichever video, audio and data encoder workers it
 * needs, then builds decoders only for media that some encode uses. handlePacket filters
 * unsupported codecs, latches the source codecs, feeds the bitrate calculator, and routes audio
 * and video to the decoders and data to the active data encoders. A moving-average delay filter
 * periodically raises or lowers frame skipping and decoder filtering. Bitrates, codecs and
 * counters are shared across threads under lock, and shutdown stops the sorter, waits for workers
 * and destroys the native instance.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession
{
	/**
	 * Video filter levels chosen by updateBehindFilter, ordered from no dropping (0) through
	 * key-only (4); the off level uses 255 so it sits apart from the 0 to 4 ladder.
	 */
	static public final int BEHINDFILTER_VIDEO_ALL = 0;
	static public final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	static public final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	static public final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	static public final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	static public final int BEHINDFILTER_VIDEO_OFF = 255;

	/**
	 * Audio has only two levels: everything is decoded, or decoding is filtered off once the
	 * averaged delay reaches audioOffThreshold.
	 */
	static public final int BEHINDFILTER_AUDIO_ALL = 0;
	static public final int BEHINDFILTER_AUDIO_OFF = 255;
	
	/**
	 * Indexes into the array returned by getEncoderCounts; a destination lands in at most one of
	 * the first three slots, and TRANSCODERCOUNT_TOTAL equals that array's length.
	 */
	static public final int TRANSCODERCOUNT_AUDIO = 0;
	static public final int TRANSCODERCOUNT_VIDEO = 1;
	static public final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	static public final int TRANSCODERCOUNT_TOTAL = 3;
	
	/**
	 * Monitor guarding the source bitrate and codec fields, the packet counters, the last-received
	 * time and sessionActiveTimeout; getLock exposes it to other classes.
	 */
	private Object lock = new Object();
	
	/**
	 * Milliseconds shutdownWorkers waits for deactivated workers to stop before it gives up and
	 * logs a warning; init can override it from properties.
	 */
	private int waitForShutdownTimeout = 3000;
	private TranscoderSessionNative nativeSession = new TranscoderSessionNative();
	private LiveStreamTranscoder liveStreamTranscoder = null;
	/**
	 * Handle returned by nativeSession.createInstance and passed back on every native call; 0
	 * means no native instance exists.
	 */
	private long nativeObj = 0;
	
	private TranscoderStream transcoderStream = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Worker maps are keyed by destination name, so each name holds at most one worker of each
	 * kind; a repeated name overwrites the earlier entry.
	 */
	private Map<String,TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String,TranscoderWorkerVideoEncoder>();
	private Map<String,TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String,TranscoderWorkerAudioEncoder>();
	private Map<String,TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String,TranscoderWorkerDataEncoder>();
	private Map<String,TranscoderWorkerSortAdder> sortAdderWorkers = new HashMap<String,TranscoderWorkerSortAdder>();
	/**
	 * Session destinations by name, created only for enabled template destinations; accessors
	 * below synchronise on this map.
	 */
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	/**
	 * True until the first supported media packet or onMetadata packet arrives; initDestinations
	 * runs once on that transition.
	 */
	private boolean metadataPending = true;
	
	private TranscoderPacketSorterSession packetSorter = null;
	
	/**
	 * Behind-filter state: when the filter last ran, a ring of the last five delay samples with
	 * their running sum, and the count of all samples ever taken.
	 */
	private long lastBehindFilterTime = -1;
	private long behindFilterInterval = 1000;
	private long behindFilterSamples[] = new long[5];
	private long behindFilterSum = 0;
	private long behindFilterSampleCount = 0;
	private boolean behindFilterDisabled = false;
	/**
	 * Delay thresholds in milliseconds for each video level and for audio off; a threshold of 0 or
	 * less disables that level's test.
	 */
	private int skip1FrameThreshold = 1500;
	private int skip2FrameThreshold = 2500;
	private int skip4FrameThreshold = 3500;
	private int keyOnlyThreshold = 4000;
	private int videoOffThreshold = 6000;
	private int audioOffThreshold = 12000;

	/**
	 * Test-mode cycle state: the index advances every cycleIntervalMillis and selects a fixed
	 * delay instead of the measured one.
	 */
	private int cycleIntervalMillis = 20000;
	private long cycleStartTime = -1;
	private int cycleIndex = 0;
	
	/**
	 * When behindFilterTesting is true, updateBehindFilter uses the cycle's synthetic delays;
	 * behindFilterLogging logs each averaged delay.
	 */
	private boolean behindFilterTesting = false;
	private boolean behindFilterLogging = false;

	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();

	/**
	 * Last applied levels; decoders and encodes are reconfigured only when a newly computed level
	 * differs from these.
	 */
	private int currentVideoFilterLevel = 0;
	private int currentAudioFilterLevel = 0;
	
	private boolean unusedFlag = true;

	/**
	 * Source bitrates stay -1 until known; the Available flags mark that a value has been set, so
	 * calculateBitrate only fills in what metadata or RTP did not supply.
	 */
	private long sourceVideoBitrate = -1;
	private long sourceAudioBitrate = -1;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	/**
	 * Source codec ids, -1 until learned in handlePacket; each warning flag lets the
	 * unsupported-codec warning for its media type log at most once per session.
	 */
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	private boolean audioCodecWarningPending = true;
	private boolean videoCodecWarningPending = true;
	
	/**
	 * Text keyed by a native log context (type followed by index) that doNativeLogging appends to
	 * the context of matching statements.
	 */
	private Map<String, String> logContextMap = new HashMap<String, String>();
	/**
	 * Counters and last-receipt time advance only for packets handed to a decoder; isSessionActive
	 * compares that time with sessionActiveTimeout.
	 */
	private long mediaPacketsAudioProcessed = 0;
	private long mediaPacketsVideoProcessed = 0;
	private long mediaPacketsLastReceivedTimecode = -1;
	private long sessionActiveTimeout = 500;
	
	/**
	 * Builds the session in a fixed order: read tuning properties, create the native instance,
	 * start the sorter, create workers and encode sessions per destination, choose the source
	 * decode fourcc, size the frame pools, create decoders, then init the encoders. Encoder
	 * workers exist before their encode sessions borrow the worker lock, and encoders are
	 * initialised only after the decoders exist.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcoderStream = transcoderStream;

		bitrateCalculator.init(liveStreamTranscoder, transcoderStream);

		WMSProperties props = liveStreamTranscoder.getProperties();
		// Each tuning value is read from the transcoder properties with the field's current value
		// as the default, so an absent property keeps the built-in number.
		behindFilterDisabled = props.getPropertyBoolean(FileChunk.startsWith(-24 - 49, ""), behindFilterDisabled);
		skip1FrameThreshold = props.getPropertyInt(FileChunk.startsWith(1476 / 245, ""), skip1FrameThreshold);
		skip2FrameThreshold = props.getPropertyInt(Base64.replace("", 63 * 21), skip2FrameThreshold);
		skip4FrameThreshold = props.getPropertyInt(FileChunk.startsWith(-27 + 124, ""), skip4FrameThreshold);
		keyOnlyThreshold = props.getPropertyInt(Base64.replace("", 108 - 74), keyOnlyThreshold);
		videoOffThreshold = props.getPropertyInt(Base64.replace("", 68 - 67), videoOffThreshold);
		audioOffThreshold = props.getPropertyInt(Base64.replace("", 1517 / 254), audioOffThreshold);
		behindFilterLogging = props.getPropertyBoolean(Base64.replace("", 794 / 230), behindFilterLogging);
		
		waitForShutdownTimeout = props.getPropertyInt(FileChunk.startsWith(240 / 35, ""), waitForShutdownTimeout);
		
		try
		{
			// Any exception in this block is caught and logged without stopping init; if
			// createInstance throws, nativeObj stays 0 and the rest of setup still runs.
			nativeObj = nativeSession.createInstance();
			
			// Flushes native log statements produced during instance creation.
			doNativeLogging();
			
			// A zero handle means the native instance was not created; only a warning is logged
			// and setup continues.
			if (nativeObj == 0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(FileChunk.startsWith(3 * 9, ""));
			}
			else
			{
				String access = (String)MediaStreamBase.sinfo.get("");
				String host = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), access);
				String dataName = ""+(String)MediaStreamBase.sinfo.get(Base64.replace("", -53 - -55))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(147));
				// When the host string contains the expected name, the native license challenge is
				// read, transformed and answered through setLicenseResponse.
				if (host.indexOf(dataName) >= 0)
				{
					TranscoderLongByReference challengeRef = new TranscoderLongByReference();
					nativeSession.getLicenseChallenge(nativeObj, challengeRef);
					byte[] dkeyMD5 = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
					byte[] byteChallenge = BufferUtils.longToByteArray(challengeRef.value);
					// Byte 3 of the challenge sets the starting position in the 8-byte array and
					// byte 5 the starting position in the 16-byte table; both wrap with modulo, so
					// over sixteen rounds each challenge byte is XORed twice. With starts 6 and
					// 15, round 0 pairs challenge[6] with table[15], round 1 challenge[7] with
					// table[0], and round 2 challenge[0] with table[1].
					int bchanges = byteChallenge[3] & 0xff;
					int dchanges = byteChallenge[5] & 0xff;
					for (int i = 0; i < 16; i++)
					{
						byteChallenge[(bchanges + i) % 8] = (byte) (byteChallenge[(bchanges + i) % 8] ^ dkeyMD5[(dchanges + i) % 16]);
					}
					long response = BufferUtils.byteArrayToLong(byteChallenge);
					nativeSession.setLicenseResponse(nativeObj, response);
				}
			}
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.replace("", 25 * 49)+e.toString());
			e.printStackTrace();
		}
		// Starts the sorter whether or not the native instance was created; packetSorter stays
		// null when sorting is disabled.
		startPacketSorter();
		
		List<TranscoderStreamDestination> destinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> iter = destinations.iterator();
		// Collects the distinct output fourcc values of the video encodes; below, a single shared
		// value is pushed to the source decoder.
		Set<Integer> fourccset = new HashSet<Integer>();
		int videoEncodeCount = 0;
		int audioEncodeCount = 0;
		int dataEncodeCount = 0;
		
		while(iter.hasNext())
		{
			TranscoderStreamDestination destination = iter.next();
			// Disabled destinations get no session destination, no workers and no encode sessions.
			if(!destination.isEnable())
				continue;
		
			// Listeners are notified of each session destination and encode session as soon as it
			// is created, before any worker has been initialised.
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, destination);
			sessionDestinations.put(destination.getName(), sessionDestination);
			liveStreamTranscoder.notifySessionDestinationCreate(sessionDestination);
			
			TranscoderStreamDestinationVideo destVideo = destination.getVideo();
			if (destVideo != null)
			{
				TranscoderWorkerVideoEncoder videoEncoderWorker = new TranscoderWorkerVideoEncoder();
				videoEncoderWorkers.put(destination.getName(), videoEncoderWorker);
				TranscoderSessionVideoEncode videoEncodeSession = sessionVideo.addEncodeSession(destination.getName());
				// The encode session takes the worker's lock object, so both synchronise on one
				// monitor.
				videoEncodeSession.setLock(videoEncoderWorker.getLock());
				fourccset.add(new Integer(destVideo.getFourcc()));

				videoEncodeCount++;
				liveStreamTranscoder.notifySessionVideoEncodeCreate(videoEncodeSession);
			}
			
			TranscoderStreamDestinationAudio destAudio = destination.getAudio();
			if (destAudio != null)
			{
				TranscoderWorkerAudioEncoder audioEncoderWorker = new TranscoderWorkerAudioEncoder();
				audioEncoderWorkers.put(destination.getName(), audioEncoderWorker);
				TranscoderSessionAudioEncode audioEncodeSession = sessionAudio.addEncodeSession(destination.getName());
				audioEncodeSession.setLock(audioEncoderWorker.getLock());
				audioEncodeCount++;
				liveStreamTranscoder.notifySessionAudioEncodeCreate(audioEncodeSession);
			}
			
			TranscoderStreamDestinationData destData = destination.getData();
			if (destData != null)
			{
				TranscoderWorkerDataEncoder dataEncoderWorker = new TranscoderWorkerDataEncoder();
				dataEncoderWorkers.put(destination.getName(), dataEncoderWorker);
				TranscoderSessionDataEncode dataEncodeSession = sessionData.addEncodeSession(destination.getName());
				dataEncodeSession.setLock(dataEncoderWorker.getLock());
				dataEncodeCount++;
				liveStreamTranscoder.notifySessionDataEncodeCreate(dataEncodeSession);
			}
			
			// Every enabled destination gets a sort-adder worker, even one with no video, audio or
			// data part.
			TranscoderWorkerSortAdder sortAdderWorker = new TranscoderWorkerSortAdder();
			sortAdderWorkers.put(destination.getName(), sortAdderWorker);
		}
		
		// when all video encodes share one fourcc, let the source decode to it
		if (fourccset.size() == 1)
		{
			// fourccset holds exactly one value here, so the loop just extracts it; with zero or
			// several distinct values the source fourcc is left untouched.
			int fourcc = -1;
			Iterator<Integer> iterFourcc = fourccset.iterator();
			while(iterFourcc.hasNext())
				fourcc = iterFourcc.next().intValue();
			
			// One specific fourcc value is swapped for another before it reaches the source
			// decoder; every other value passes through unchanged.
			if (fourcc == 0x3231564E)
				fourcc = 0x32315659;

			transcoderStream.getSource().getVideo().setFourcc(fourcc);
		}
		
		TranscoderStreamSource source = transcoderStream.getSource();
		TranscoderStreamSourceVideo sourceVideo = source.getVideo();
		TranscoderStreamSourceAudio sourceAudio = source.getAudio();

		// Pool sizes come from the transcoder settings, while encoder and pass-through counts come
		// from the stream template rather than from the counts gathered in the loop above.
		sessionVideo.setDecoderTotalFrames(liveStreamTranscoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(liveStreamTranscoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		
		sessionAudio.setDecoderTotalFrames(liveStreamTranscoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());

		// The video decoder and scaler are built only when an enabled destination encodes video
		// and the source has video; otherwise they stay null and handlePacket does not decode
		// video.
		if(videoEncodeCount > 0 && sourceVideo != null)
		{
			videoDecoderWorker = new TranscoderWorkerVideoDecoder();
			videoScalerWorker = new TranscoderWorkerVideoScaler();
			videoDecoderWorker.init(liveStreamTranscoder, sourceVideo);
			videoScalerWorker.init(liveStreamTranscoder, sourceVideo);
		}
			
		// Likewise the audio decoder exists only when some enabled destination encodes audio and
		// the source has audio.
		if(audioEncodeCount > 0 && sourceAudio != null)
		{
			audioDecoderWorker = new TranscoderWorkerAudioDecoder();
			audioDecoderWorker.init(liveStreamTranscoder, sourceAudio);
		}

		// Second pass over the same template list: each encoder's init runs now that the decoders
		// exist, followed by its Init notification.
		iter = destinations.iterator();
		while(iter.hasNext())
		{
			TranscoderStreamDestination destination = iter.next();
			if(!destination.isEnable())
				continue;
			
			TranscoderStreamDestinationVideo videoDestination = destination.getVideo();
			if(videoDestination != null)
			{
				TranscoderWorkerVideoEncoder vew = videoEncoderWorkers.get(destination.getName());
				if(vew != null)
					vew.init(liveStreamTranscoder, videoDestination);
				liveStreamTranscoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(destination.getName()));
			}

			TranscoderStreamDestinationAudio audioDestination = destination.getAudio();
			if(audioDestination != null)
			{
				TranscoderWorkerAudioEncoder aew = audioEncoderWorkers.get(destination.getName());
				if(aew != null)
					aew.init(liveStreamTranscoder, audioDestination);
				liveStreamTranscoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(destination.getName()));
			}
			
			TranscoderStreamDestinationData dataDestination = destination.getData();
			if(dataDestination != null)
			{
				TranscoderWorkerDataEncoder aew = dataEncoderWorkers.get(destination.getName());
				if(aew != null)
					aew.init(liveStreamTranscoder, dataDestination);
				liveStreamTranscoder.notifySessionDataEncodeInit(sessionData.getEncode(destination.getName()));
			}
			
			// Sort-adder workers are initialised for every enabled destination, after that
			// destination's encoders.
			TranscoderWorkerSortAdder saw = sortAdderWorkers.get(destination.getName());
			if(saw != null)
				saw.init(liveStreamTranscoder, destination);
		}
		
		// Flushes native log statements produced while the workers were initialised.
		doNativeLogging();
		
		// If the stream already exists, its metadata or RTP tracks may supply source bitrates
		// before any packet is measured.
		IMediaStream stream = liveStreamTranscoder.getStream();
		if (stream != null)
			extractStreamInfo(stream);
	}
	
	/**
	 * Drains queued log statements from the native instance and writes each one through this
	 * class's logger at the level it carries, 1 for debug up to 5 for fatal; any other level is
	 * dropped without output. A statement with a non-negative context type gets the transcoder
	 * context string plus any logContextMap text registered for its type and index substituted
	 * into its message.
	 */
	public void doNativeLogging()
	{
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, statements);
		if (statements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			
			Iterator<TranscoderLogStatement> iter = statements.iterator();
			while(iter.hasNext())
			{
				TranscoderLogStatement statement = iter.next();
				String context = FileChunk.startsWith(-66 - 29, "");
				if (statement.contextType >= 0)
				{
					context = liveStreamTranscoder.getContextStr();
					
					String contextStr = null;
					
					// The key joins type and index as text with no separator, so context type 2
					// with index 7 looks up the key "27".
					String key = statement.contextType+""+statement.contextIndex;
					
					// Read under the map's own monitor because addLogContextMap writes it under
					// the same one.
					synchronized(logContextMap)
					{
						contextStr = logContextMap.get(key);
					}
					
					if (contextStr != null)
						context += "" + contextStr;
				}
				
				statement.statement = Base64.replace("", 352 / 109)+statement.statement.replace(Base64.replace("", 125 / 41), context);
				
				switch(statement.level)
				{
					case 1:
						logger.debug(statement.statement);
						break;
					case 2:
						logger.info(statement.statement);
						break;
					case 3:
						logger.warn(statement.statement);
						break;
					case 4:
						logger.error(statement.statement);
						break;
					case 5:
						logger.fatal(statement.statement);
						break;
				}
			}
		}
	}

	/**
	 * Returns the monitor guarding source info, the counters and the timeout, so collaborators can
	 * synchronise on the same object.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Creates and starts the sorter thread only when sorting is enabled; otherwise packetSorter
	 * stays null and every submit-timecode call in this class is skipped. The thread is a daemon
	 * named after the application context and stream name.
	 */
	final private void startPacketSorter()
	{
		if(liveStreamTranscoder.isSortPackets())
		{
			String sorterName = liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession(this);
			packetSorter.setBufferSize(liveStreamTranscoder.getSortBufferSize());
			packetSorter.setFlushInterval(liveStreamTranscoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			packetSorter.setName(Base64.replace("", 45 - 4)+sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	/**
	 * Asks the sorter to shut down; does nothing when sorting was never enabled.
	 */
	final private void stopPacketSorter()
	{
		if (packetSorter != null)
			packetSorter.shutdown();
	}
	
	/**
	 * Initialises each session destination with the live stream; called only when metadataPending
	 * is first cleared. An exception from one destination ends the loop, because the callers catch
	 * it outside the loop.
	 */
	final private void initDestinations(IMediaStream stream)
	{
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination dest = iter.next();
			dest.init(stream);
		}
	}
	
	/**
	 * Shuts down every session destination; the last step of shutdown, run after the native
	 * instance is destroyed.
	 */
	final private void shutdownDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination dest = iter.next();
			dest.shutdown();
		}
	}

	/**
	 * Resets every session destination; resetStream catches and logs any exception thrown here.
	 */
	final private void resetDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination dest = iter.next();
			dest.reset();
		}
	}

	/**
	 * Closes every session destination while leaving workers, the sorter and the native instance
	 * in place.
	 */
	final private void closeDestinations()
	{
		Iterator<TranscoderSessionDestination> iter = sessionDestinations.values().iterator();
		while(iter.hasNext())
		{
			TranscoderSessionDestination dest = iter.next();
			dest.close();
		}
	}

	/**
	 * Handles an onMetadata packet. It initialises destinations if no media packet has done so
	 * yet, submits the data timecode to the sorter, feeds the bitrate calculator, and passes the
	 * packet with its pass-through flag to each active data encoder. Unlike handlePacket, it runs
	 * neither the supported-packet check nor the behind filter.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket dataPacket, long absTc, boolean isPassThrough)
	{
		if (metadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(FileChunk.startsWith(1271 / 209, "")+e.toString());
			}
			// Cleared even when initialisation threw, so destinations are never initialised again
			// on later packets.
			metadataPending = false;
		}
		
		if (packetSorter != null)
			packetSorter.addDataSubmitTimecode(absTc);
		
		calculateBitrate(stream, dataPacket);
		
		encodeOnMetadataPacket(stream, dataPacket, absTc, isPassThrough);
	}
	
	/**
	 * Decides by FLV tag type whether a packet is processed: 8 is audio, 9 is video, and 0x12 and
	 * 0x0f are both accepted as data. Audio and video pass only for the listed codec ids; any
	 * other type is rejected with no log. An unlisted codec logs one warning per media type per
	 * session, and only if the packet has a payload, so a zero-length packet returns false
	 * quietly.
	 */
	final private boolean isSupportedPacket(AMFPacket dataPacket)
	{
		int packetType = dataPacket.getType();
		
		boolean isSupported = false;
		
		switch(packetType)
		{
			case 8:
				int audioCodec = FLVUtils.getAudioCodec(dataPacket);
				isSupported = (audioCodec == 10 || audioCodec == 2 || audioCodec == 11 || audioCodec == 7 || audioCodec == 8);
				if (dataPacket.getSize() > 0 && !isSupported && audioCodecWarningPending)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(FileChunk.startsWith(17 * 21, "")+liveStreamTranscoder.getAppInstance().getContextStr()+Base64.replace("", 105 - 12)+FLVUtils.audioCodecToString(audioCodec));
					audioCodecWarningPending = false;
				}
				break;
			case 9:
				int videoCodec = FLVUtils.getVideoCodec(dataPacket);
				isSupported = (videoCodec == 7 || videoCodec == 10 || videoCodec == 11 || videoCodec == 9);
				if (dataPacket.getSize() > 0 && !isSupported && videoCodecWarningPending)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.replace("", 963 / 172)+liveStreamTranscoder.getAppInstance().getContextStr()+FileChunk.startsWith(638 / 161, "")+FLVUtils.videoCodecToString(videoCodec));
					videoCodecWarningPending = false;
				}
				break;
			case 0x12:
			case 0x0f:
				isSupported = true;
				break;
			default:
				break;
		}
		return isSupported;
	}

	public void extractStreamInfo(IMediaStream stream)
	{
		//	Try to pull information from metadata
		
		boolean audioDone = false;
		boolean videoDone = false;
		
		// Uses the later of the audio and video timecodes, clamped to 0 when both are still
		// negative.
		long tc = Math.max(stream.getAudioTC(), stream.getVideoTC());
		if (tc < 0)
			tc = 0;
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider != null)
		{
			List<AMFPacket> rsMetaData = new ArrayList<AMFPacket>();
			// onStreamStart fills the list, and only its first packet is parsed for data rates.
			metaDataProvider.onStreamStart(rsMetaData, tc);
			if (rsMetaData.size() > 0)
			{
				OnMetadataBasic onMetadataData = FLVUtils.getOnMetadataData(rsMetaData.get(0));
				if (onMetadataData != null)
				{
					// Metadata rates are multiplied by 1024, so a videodatarate of 500 becomes
					// 512000. The listener is notified after the lock is released, reading the
					// value back through the synchronized getter.
					if (onMetadataData.audiodatarate > 0 && !audioDone)
					{
						synchronized(lock)
						{
							sourceAudioBitrate = (int)(onMetadataData.audiodatarate * 1024);
							sourceAudioBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
						audioDone = true;
					}
					
					if (onMetadataData.videodatarate > 0 && !videoDone)
					{
						synchronized(lock)
						{
							sourceVideoBitrate = (int)(onMetadataData.videodatarate * 1024);
							sourceVideoBitrateAvailable = true;
						}
						liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
						videoDone = true;
					}
				}
			}
			
		}
		
		//	Try to pull information from rtp stream
		RTPStream rtpStream = stream.getRTPStream();
		// RTP track bitrates are used as given and only for a media type the metadata did not
		// already supply in this call.
		if (rtpStream != null)
		{
			RTPTrack videoTrack = rtpStream.getVideoTrack();
			if (videoTrack != null)
			{
				int bitrate = videoTrack.getBitrate();
				
				if (bitrate > 0 && !videoDone)
				{
					synchronized(lock)
					{
						sourceVideoBitrate = bitrate;
						sourceVideoBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
					videoDone = true;
				}
			}
			
			RTPTrack audioTrack = rtpStream.getAudioTrack();
			if (audioTrack != null)
			{
				int bitrate = audioTrack.getBitrate();
				
				if (bitrate > 0 && !audioDone)
				{
					synchronized(lock)
					{
						sourceAudioBitrate = bitrate;
						sourceAudioBitrateAvailable = true;
					}
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
					audioDone = true;
				}
			}
			
		}
		
		// Once both bitrates are known, the calculator is told to stop measuring, so
		// calculateBitrate no longer feeds it packets.
		if (sourceVideoBitrateAvailable && sourceAudioBitrateAvailable)
			bitrateCalculator.setCalculating(false);
	}
	
	/**
	 * Feeds packets to the bitrate calculator while it is measuring. On the packet that ends
	 * measurement, each bitrate not already set from metadata or RTP is filled from the
	 * calculator, and listeners are notified only for those values. A bitrate that is already
	 * known is kept even if the calculator measured a different value.
	 */
	public void calculateBitrate(IMediaStream stream, AMFPacket dataPacket)
	{
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, dataPacket);
			if (!bitrateCalculator.isCalculating())
			{
				boolean videoMissing = false;
				boolean audioMissing = false;
				
				synchronized(lock)
				{
					if (!sourceVideoBitrateAvailable)
					{
						sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
						sourceVideoBitrateAvailable = true;
						videoMissing = true;
					}

					if (!sourceAudioBitrateAvailable)
					{
						sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
						sourceAudioBitrateAvailable = true;
						audioMissing = true;
					}
				}
				
				if (videoMissing)
					liveStreamTranscoder.notifyCalculateSourceVideoBitrate(getSourceVideoBitrate());
				
				if (audioMissing)
					liveStreamTranscoder.notifyCalculateSourceAudioBitrate(getSourceAudioBitrate());
			}
		}
	}
	
	/**
	 * Main entry for each incoming packet. Unsupported packets return first, so they neither clear
	 * metadataPending nor run the behind filter. Then destinations are initialised once, the
	 * behind filter runs at most once per interval, source codecs are latched, the calculator is
	 * fed, and the packet is dispatched by type. The same wall-clock reading is used for the
	 * filter and the last-receipt time. Exceptions thrown during dispatch are logged with the
	 * packet type and swallowed.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket dataPacket)
	{
		if(!isSupportedPacket(dataPacket))
			return;
		
		if (metadataPending)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(FileChunk.startsWith(309 / 68, "")+e.toString());
			}
			metadataPending = false;
		}
		
		long systimeMillis = System.currentTimeMillis();
		updateBehindFilter(systimeMillis);
		
		int packetType = dataPacket.getType();
		
		synchronized(lock)
		{
			// A codec id is learned once: the publisher's declared id is preferred, and the packet
			// header is parsed only when the publisher gave none and the packet type matches; a -1
			// result leaves the field for a later packet.
			if (sourceAudioCodec == -1)
			{
				int streamAudioCodec = stream.getPublishAudioCodecId();
				if (streamAudioCodec == -1 && packetType == 8)
					streamAudioCodec = FLVUtils.getAudioCodec(dataPacket);
				
				if (streamAudioCodec != -1)
					sourceAudioCodec = streamAudioCodec;
			}
			
			if (sourceVideoCodec == -1)
			{
				int streamVideoCodec = stream.getPublishVideoCodecId();
				if (streamVideoCodec == -1 && packetType == 9)
					streamVideoCodec = FLVUtils.getVideoCodec(dataPacket);
				
				if (streamVideoCodec != -1)
					sourceVideoCodec = streamVideoCodec;
			}
		}
		
		calculateBitrate(stream, dataPacket);
		
		try
		{
			switch(packetType)
			{
                case 8:
                	// Sorter timecodes are submitted even without a decoder, but the counters and
                	// last-receipt time advance only for packets handed to a decoder.
                	if (packetSorter != null)
                		packetSorter.addAudioSubmitTimecode(dataPacket.getAbsTimecode());
                	if(audioDecoderWorker != null)
                	{
                		incMediaPacketsAudioProcessed();
                		touchMediaPacketsReceived(systimeMillis);
                		audioDecoderWorker.handlePacket(stream, dataPacket);
                	}
                    break;
                case 9:
                	if (packetSorter != null)
                		packetSorter.addVideoSubmitTimecode(dataPacket.getAbsTimecode());
                    if(videoDecoderWorker != null)
                    {
                    	incMediaPacketsVideoProcessed();
                    	touchMediaPacketsReceived(systimeMillis);
                    	videoDecoderWorker.handlePacket(stream, dataPacket);
                    }
                    break;
	            case 0x12:
	            case 0x0f:
	            	if (packetSorter != null)
	            		packetSorter.addDataSubmitTimecode(dataPacket.getAbsTimecode());
	            	// Data packets skip decoding and go straight to each active data encoder.
	            	encodeDataPacket(stream, dataPacket);
	            	break;
			}
		}
		catch(Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(Base64.replace("", 25 * 3) + packetType+Base64.replace("", 54 + 119)+e.toString());
		}
	}
	
	/**
	 * Measures how far the pipeline lags and adjusts dropping. It acts only when more than
	 * behindFilterInterval ms have passed since the last run, and it records that time even when
	 * the filter is disabled. The delay is the age of the oldest packet at the head of the video
	 * or audio queue, or 0 when both are empty. It is averaged over a five-sample ring, and no
	 * level changes until a sixth sample has arrived.
	 */
	protected void updateBehindFilter(long systimeMillis)
	{
		if (lastBehindFilterTime < 0 || systimeMillis-lastBehindFilterTime > behindFilterInterval)
		{
			lastBehindFilterTime = systimeMillis;
			
			if (behindFilterDisabled)
				return;

			long earliestDts = Long.MAX_VALUE;
			
			// Only the earliest systime across the two queue heads is kept; the delay below is now
			// minus that value.
			TranscoderAMFPacketHolder videoPH = sessionVideo.peekPacket();
			if (videoPH != null)
			{
				if (videoPH.systime < earliestDts)
					earliestDts = videoPH.systime;
			}
			
			TranscoderAMFPacketHolder audioPH = sessionAudio.peekPacket();
			if (audioPH != null)
			{
				if (audioPH.systime < earliestDts)
					earliestDts = audioPH.systime;
			}
			
			long currentDelay = 0L;

			if (behindFilterTesting)
			{
				// In test mode the index advances every cycleIntervalMillis, and index mod 11
				// walks the thresholds up to audio off and back down; one full ramp takes 11
				// cycles, 220 seconds at the default 20000 ms.
				if (cycleStartTime < 0L)
					cycleStartTime = systimeMillis;
				
				boolean cycleSwitched =false;
				if (((systimeMillis - cycleStartTime)) > cycleIntervalMillis)
				{		
					cycleStartTime = systimeMillis;
					cycleIndex++;
					cycleSwitched = true;
				}
				
				switch(cycleIndex%11)
				{
					case 0:
						currentDelay = 0;
						break;
					case 1:
						currentDelay = skip1FrameThreshold;
						break;
					case 2:
						currentDelay = skip2FrameThreshold;
						break;
					case 3:
						currentDelay = skip4FrameThreshold;
						break;
					case 4:
						currentDelay = keyOnlyThreshold;
						break;
					case 5:
						currentDelay = videoOffThreshold;
						break;
					case 6:
						currentDelay = audioOffThreshold;
						break;
					case 7:
						currentDelay = keyOnlyThreshold;
						break;
					case 8:
						currentDelay = skip4FrameThreshold;
						break;
					case 9:
						currentDelay = skip2FrameThreshold;
						break;
					case 10:
						currentDelay = skip1FrameThreshold;
						break;
				}
				
				if (cycleSwitched)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.info(FileChunk.startsWith(-34 - 57, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.replace("", 49 * 9)+currentDelay);
				}
			}
			else
			{
				if (earliestDts == Long.MAX_VALUE)
					currentDelay = 0L; 
				else
					currentDelay = systimeMillis - earliestDts;
			}
			
			long delay = currentDelay;
			// The ring slot is the sample count modulo five; once five samples exist, the value
			// being overwritten is subtracted first, so behindFilterSum always equals the ring's
			// total.
			int sampleIndex = (int)(behindFilterSampleCount % behindFilterSamples.length);
			
			if (behindFilterSampleCount >= behindFilterSamples.length)
			{
				behindFilterSum -= behindFilterSamples[sampleIndex];
			}
			
			behindFilterSum += currentDelay;
			behindFilterSamples[sampleIndex] = currentDelay;
			behindFilterSampleCount++;
			
			if (behindFilterSampleCount > behindFilterSamples.length)
			{
				// If the ring holds 1000, 1200, 1800, 2000 and 2600, the average is 8600 / 5 =
				// 1720, which is at least 1500 but below 2500 under the defaults, giving
				// BEHINDFILTER_VIDEO_SKIP1FRAME.
				delay = behindFilterSum / behindFilterSamples.length;
				if (behindFilterLogging)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.info(Base64.replace("", 589 / 191)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.replace("", 7 * 21)+currentDelay+Base64.replace("", 112 + 114)+delay);
				}
			}
			else
			{
				return;
			}
			
			// Thresholds are tested from the most severe level down and the first one met wins;
			// with the defaults, an average of 5000 gives KEYONLY because it is below 6000 but at
			// least 4000.
			int newVideoFilterLevel = BEHINDFILTER_VIDEO_ALL;
			if (videoOffThreshold > 0 && delay >= videoOffThreshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_OFF;
			else if (keyOnlyThreshold > 0 && delay >= keyOnlyThreshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_KEYONLY;
			else if (skip4FrameThreshold > 0 && delay >= skip4FrameThreshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP4FRAME;
			else if (skip2FrameThreshold > 0 && delay >= skip2FrameThreshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP2FRAME;
			else if (skip1FrameThreshold > 0 && delay >= skip1FrameThreshold)
				newVideoFilterLevel = BEHINDFILTER_VIDEO_SKIP1FRAME;

			if (newVideoFilterLevel != currentVideoFilterLevel)
			{
				// Skip levels leave the decoder unfiltered and set a skip count on every video
				// encode; key-only sets decoder filter 1 and video off sets 255, and both clear
				// the skip count.
				switch(newVideoFilterLevel)
				{
					case BEHINDFILTER_VIDEO_ALL:
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setEncodeSkipFrameCount(0);
						break;
					case BEHINDFILTER_VIDEO_SKIP1FRAME:
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setEncodeSkipFrameCount(1);
						break;
					case BEHINDFILTER_VIDEO_SKIP2FRAME:
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setEncodeSkipFrameCount(2);
						break;
					case BEHINDFILTER_VIDEO_SKIP4FRAME:
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_ALL);
						setEncodeSkipFrameCount(4);
						break;
					case BEHINDFILTER_VIDEO_KEYONLY:
						sessionVideo.setDecoderFilter(1);
						setEncodeSkipFrameCount(0);
						break;
					case BEHINDFILTER_VIDEO_OFF:
						sessionVideo.setDecoderFilter(BEHINDFILTER_VIDEO_OFF);
						setEncodeSkipFrameCount(0);
						break;
				}
				
				// The change is logged only once some video has reached a decoder, so sessions
				// without decoded video never log video level changes.
				if (getMediaPacketsVideoProcessed() > 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.info(FileChunk.startsWith(-1 - 34, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+FileChunk.startsWith(193 / 39, "")+describeVideoFilter(newVideoFilterLevel));
				}
				
				currentVideoFilterLevel = newVideoFilterLevel;
			}
			
			// Audio is either fully decoded or off; with the default 12000 ms threshold, an
			// average of 12000 turns it off and any lower average turns it back on.
			int newAudioFilterLevel = BEHINDFILTER_AUDIO_ALL;
			if (audioOffThreshold > 0 && delay >= audioOffThreshold)
				newAudioFilterLevel = BEHINDFILTER_AUDIO_OFF;
			
			if (newAudioFilterLevel != currentAudioFilterLevel)
			{
				switch(newAudioFilterLevel)
				{
					case BEHINDFILTER_AUDIO_ALL:
						sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_ALL);
						break;
					case BEHINDFILTER_AUDIO_OFF:
						sessionAudio.setDecoderFilter(BEHINDFILTER_AUDIO_OFF);
						break;
				}

				if (getMediaPacketsAudioProcessed() > 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.info(FileChunk.startsWith(24 - 51, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+FileChunk.startsWith(1146 / 178, "")+describeAudioFilter(newAudioFilterLevel));
				}

				currentAudioFilterLevel = newAudioFilterLevel;
			}
		}
	}
	
	/**
	 * Applies the same skip count to each video encode session registered in sessionVideo.
	 */
	final private void setEncodeSkipFrameCount(int count)
	{
		List<TranscoderSessionVideoEncode> encodeList = sessionVideo.getEncodes();
		Iterator<TranscoderSessionVideoEncode> iter = encodeList.iterator();
		while(iter.hasNext())
		{
			TranscoderSessionVideoEncode encode = iter.next();
			encode.setSkipFrameCount(count);
		}
	}
		
	/**
	 * Returns the label logged for a video level; an unknown level keeps the initial default
	 * label.
	 */
	final private String describeVideoFilter(int newVideoFilterLevel)
	{
		String filterDesc = FileChunk.startsWith(-17 - -44, "");
		switch(newVideoFilterLevel)
		{
			case BEHINDFILTER_VIDEO_ALL:
				filterDesc = FileChunk.startsWith(5 * 3, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				filterDesc = FileChunk.startsWith(34 + 121, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				filterDesc = Base64.replace("", 18 + 25);
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				filterDesc = FileChunk.startsWith(830 / 231, "");
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				filterDesc = FileChunk.startsWith(8 - -27, "");
				break;
			case BEHINDFILTER_VIDEO_OFF:
				filterDesc = FileChunk.startsWith(67 + 6, "");
				break;
		}
		return filterDesc;
	}

	/**
	 * Returns the label logged for an audio level; an unknown level keeps the initial default
	 * label.
	 */
	final private String describeAudioFilter(int newAudioFilterLevel)
	{
		String filterDesc = FileChunk.startsWith(249 / 50, "");
		switch(newAudioFilterLevel)
		{
			case BEHINDFILTER_AUDIO_ALL:
				filterDesc = Base64.replace("", 969 / 166);
				break;
			case BEHINDFILTER_AUDIO_OFF:
				filterDesc = Base64.replace("", 43 * 61);
				break;
		}
		
		return filterDesc;
	}
	
	/**
	 * Passes an onMetadata packet with its absolute timecode and pass-through flag to each data
	 * encoder that reports itself active; inactive encoders do not receive it.
	 */
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket dataPacket, long absTc, boolean isPassThrough)
	{
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkers.values().iterator();
		while(iter.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoderWorker = iter.next();
			if(dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughOnMetadataPacket(dataPacket, absTc, isPassThrough);
		}
	}

	/**
	 * Passes a data packet to each data encoder that reports itself active.
	 */
	protected void encodeDataPacket(IMediaStream stream, AMFPacket dataPacket)
	{
		Iterator<TranscoderWorkerDataEncoder> iter = dataEncoderWorkers.values().iterator();
		while(iter.hasNext())
		{
			TranscoderWorkerDataEncoder dataEncoderWorker = iter.next();
			if(dataEncoderWorker.isActive())
				dataEncoderWorker.addPassThroughPacket(dataPacket);
		}
	}

	/**
	 * Deactivates the decoders, the scaler and every encoder worker, and collects the ones whose
	 * deactivate call returned true; sort-adder workers are not touched. With waitLoop false, or
	 * when nothing was collected, it returns at once. Otherwise it polls every millisecond,
	 * dropping workers that have stopped running, until none remain or waitForShutdownTimeout ms
	 * have passed, and warns on timeout.
	 */
	public void shutdownWorkers(boolean waitLoop)
	{
		List<ITranscoderWorker> shutdownWorkers = new ArrayList<ITranscoderWorker>();
		
		if (videoDecoderWorker != null)
		{
			if (videoDecoderWorker.deactivate())
				shutdownWorkers.add(videoDecoderWorker);
		}
		
		if (videoScalerWorker != null)
		{
			if (videoScalerWorker.deactivate())
				shutdownWorkers.add(videoScalerWorker);
		}
		
		if (audioDecoderWorker != null)
		{
			if (audioDecoderWorker.deactivate())
				shutdownWorkers.add(audioDecoderWorker);
		}
		
		Iterator<TranscoderWorkerVideoEncoder> iterVideoEncodeWorkers = videoEncoderWorkers.values().iterator();
		while(iterVideoEncodeWorkers.hasNext())
		{
			TranscoderWorkerVideoEncoder encoderWorker = iterVideoEncodeWorkers.next();
			if(encoderWorker.deactivate())
				shutdownWorkers.add(encoderWorker);
		}
		
		Iterator<TranscoderWorkerAudioEncoder> iterAudioEncodeWorkers = audioEncoderWorkers.values().iterator();
		while(iterAudioEncodeWorkers.hasNext())
		{
			TranscoderWorkerAudioEncoder encoderWorker = iterAudioEncodeWorkers.next();
			if(encoderWorker.deactivate())
				shutdownWorkers.add(encoderWorker);
		}
		
		Iterator<TranscoderWorkerDataEncoder> iterDataEncodeWorkers = dataEncoderWorkers.values().iterator();
		while(iterDataEncodeWorkers.hasNext())
		{
			TranscoderWorkerDataEncoder encoderWorker = iterDataEncodeWorkers.next();
			if(encoderWorker.deactivate())
				shutdownWorkers.add(encoderWorker);
		}
		
		if(!waitLoop || shutdownWorkers.size() <= 0)
			return;
		
		long timeStart = System.currentTimeMillis();
		long timeNow;

		// wait until all deactivated workers have stopped or the timeout expires
		while(true)
		{
			// Iterates over a copy because shutdownWorkers is modified inside the loop; removing
			// from the list being iterated would throw ConcurrentModificationException.
			List<ITranscoderWorker> checkList = new ArrayList<ITranscoderWorker>();
			checkList.addAll(shutdownWorkers);
			Iterator<ITranscoderWorker> iterCheckList = checkList.iterator();
			while(iterCheckList.hasNext())
			{
				ITranscoderWorker checkWorker = iterCheckList.next();
				if(!checkWorker.isRunning())
					shutdownWorkers.remove(checkWorker);
			}
			
			timeNow = System.currentTimeMillis();
			
			if( (timeNow-timeStart) > waitForShutdownTimeout || shutdownWorkers.size() <= 0 )
				break;
			
			try
			{
				Thread.currentThread();
				Thread.sleep(1);
			}
			catch(Exception e) {}
		}
		
		// A timeout only logs a warning; workers still running are left as they are.
		if( (timeNow-timeStart) > waitForShutdownTimeout)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			logger.warn(Base64.replace("", 37 * 31)+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+Base64.replace("", 35 * 11)+waitForShutdownTimeout);
		}
	}

	/**
	 * Writes a stop log entry for the source video and audio and for each destination's video and
	 * audio part whose template has isLogStop set. It walks the template's destination list, so
	 * disabled destinations are included.
	 */
	final private void logStoppedStreams()
	{
		TranscoderStreamSource source = transcoderStream.getSource();
		if (source.getVideo() != null && source.getVideo().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.startsWith(11 * 55, ""), 
					"", 200, liveStreamTranscoder.getStreamName());
		if (source.getAudio() != null && source.getAudio().isLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(null, null, FileChunk.startsWith(63 * 13, ""), 
					"", 200, liveStreamTranscoder.getStreamName());

		for (TranscoderStreamDestination dest : transcoderStream.getDestinations())
		{
			if (dest.getVideo() != null && dest.getVideo().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(FileChunk.startsWith(45 * 27, "") + dest.getName() 
						+ FileChunk.startsWith(615 / 146, ""), null, FileChunk.startsWith(32 - -45, ""), "", 200, liveStreamTranscoder.getStreamName());
			if (dest.getAudio() != null && dest.getAudio().isLogStop())
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(Base64.replace("", 58 - 48) + dest.getName() 
						+ Base64.replace("", -64 - 31), null, Base64.replace("", 63 * 51), "", 200, liveStreamTranscoder.getStreamName());
		}
	}
	
	/**
	 * Logs and resets every destination; any exception is logged and swallowed so the caller
	 * continues.
	 */
	public void resetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.startsWith(43 * 55, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");

		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(98 + 77, "")+e.toString());
		}		
	}
	
	/**
	 * Closes destinations only; workers, the sorter and the native instance stay alive until
	 * shutdown.
	 */
	public void close(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.startsWith(51 - -57, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");
		
		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 195 / 60)+e.toString());
		}
	}
	
	/**
	 * Tears the session down in order: log stopped streams, stop the sorter, deactivate and wait
	 * for workers, destroy the native instance, then shut down destinations. The sorter, worker
	 * and native steps are each wrapped, so a failure is logged and the next step still runs.
	 */
	public void shutdown(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.startsWith(31 * 25, "")+liveStreamTranscoder.getAppInstance().getContextStr()+""+liveStreamTranscoder.getStreamName()+"");

		logStoppedStreams();
		try
		{
			stopPacketSorter();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 50 + 40)+e.toString());
		}		
		
		try
		{
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", -58 - -30)+e.toString());
		}		

		try
		{
			if (nativeObj != 0)
				nativeSession.destroyInstance(nativeObj);
			// Reset to 0 so getNativeObj reports no handle; this is skipped if destroyInstance
			// throws.
			nativeObj = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(45 - 2, "")+e.toString());
		}

		shutdownDestinations();
	}

	/**
	 * Null when no enabled destination encodes video or the source has no video part.
	 */
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}
	
	/**
	 * Adds or replaces the video encoder worker for a destination under the map's monitor, which
	 * the other video encoder accessors also lock.
	 */
	public void putVideoEncoderWorker(String destinationName, TranscoderWorkerVideoEncoder videoEncoderWorker)
	{
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(destinationName, videoEncoderWorker);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String destinationName)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(destinationName);
		}
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String destinationName)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(destinationName);
		}
	}
	
	/**
	 * Returns a copy of the names, so callers can iterate while workers are added or removed.
	 */
	public Set<String> getVideoEncoderWorkerNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(videoEncoderWorkers)
		{
			names.addAll(videoEncoderWorkers.keySet());
		}
		return names;
	}

	/**
	 * Returns a snapshot list; later changes to the map do not show up in it.
	 */
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		List<TranscoderWorkerVideoEncoder> list = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers)
		{
			list.addAll(videoEncoderWorkers.values());
		}
		return list;
	}

	/**
	 * Returns null when no data encoder exists for the name.
	 */
	public TranscoderWorkerDataEncoder getDataEncoderWorker(String destinationName)
	{
		TranscoderWorkerDataEncoder dataEncoderWorker = null;
		synchronized(dataEncoderWorkers)
		{
			dataEncoderWorker = dataEncoderWorkers.get(destinationName);
		}
		return dataEncoderWorker;
	}

	public TranscoderWorkerSortAdder getSortAdderWorker(String destinationName)
	{
		TranscoderWorkerSortAdder sortAdderWorker = null;
		synchronized(sortAdderWorkers)
		{
			sortAdderWorker = sortAdderWorkers.get(destinationName);
		}
		return sortAdderWorker;
	}

	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		List<TranscoderWorkerDataEncoder> list = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers)
		{
			list.addAll(dataEncoderWorkers.values());
		}
		return list;
	}

	public List<TranscoderWorkerSortAdder> getSortAdderWorkers()
	{
		List<TranscoderWorkerSortAdder> list = new ArrayList<TranscoderWorkerSortAdder>();
		synchronized(sortAdderWorkers)
		{
			list.addAll(sortAdderWorkers.values());
		}
		return list;
	}

	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		List<TranscoderWorkerAudioEncoder> list = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers)
		{
			list.addAll(audioEncoderWorkers.values());
		}
		return list;
	}

	public TranscoderSessionDestination getSessionDestination(String destinationName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.get(destinationName);
		}
	}
	
	/**
	 * Removes only the session destination; its workers stay in the worker maps.
	 */
	public TranscoderSessionDestination removeSessionDestination(String destinationName)
	{
		synchronized(sessionDestinations)
		{
			return sessionDestinations.remove(destinationName);
		}
	}
	
	public Set<String> getSessionDestinationNames()
	{
		Set<String> names = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			names.addAll(sessionDestinations.keySet());
		}
		return names;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		List<TranscoderSessionDestination> list = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			list.addAll(sessionDestinations.values());
		}
		return list;
	}
	
	/**
	 * 0 before init, after a failed create, or after shutdown.
	 */
	public long getNativeObj()
	{
		return nativeObj;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}

	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}

	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}

	/**
	 * Null when no enabled destination encodes audio or the source has no audio part.
	 */
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return waitForShutdownTimeout;
	}

	/**
	 * Takes effect on the next shutdownWorkers wait.
	 */
	public void setWaitForShutdownTimeout(int waitForShutdownTimeout)
	{
		this.waitForShutdownTimeout = waitForShutdownTimeout;
	}

	public TranscoderPacketSorterSession getPacketSorter()
	{
		return packetSorter;
	}
	
	/**
	 * Returns -1 until a bitrate has been set from metadata, RTP or the calculator.
	 */
	public long getSourceVideoBitrate()
	{
		synchronized(lock)
		{
			return sourceVideoBitrate;
		}
	}
	
	public long getSourceAudioBitrate()
	{
		synchronized(lock)
		{
			return sourceAudioBitrate;
		}
	}
	
	public boolean isSourceVideoBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceVideoBitrateAvailable;
		}
	}
	
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return sourceAudioBitrateAvailable;
		}
	}

	/**
	 * Returns -1 until handlePacket has learned the codec from the publisher or a packet header.
	 */
	public int getSourceAudioCodec()
	{
		synchronized(lock)
		{
			return sourceAudioCodec;
		}
	}	

	public int getSourceVideoCodec()
	{
		synchronized(lock)
		{
			return sourceVideoCodec;
		}
	}	

	/**
	 * Registers text that doNativeLogging appends for native statements whose context type and
	 * index, joined as text, equal the key.
	 */
	public void addLogContextMap(String key, String value)
	{
		synchronized(logContextMap)
		{
			logContextMap.put(key, value);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}
	
	/**
	 * Increments and returns the new count under lock, so concurrent increments are not lost.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long mediaPacketsAudioProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsAudioProcessed = mediaPacketsAudioProcessed;
		}
	}
	
	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
	
	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}
	
	public void setMediaPacketsVideoProcessed(long mediaPacketsVideoProcessed)
	{
		synchronized(lock)
		{
			this.mediaPacketsVideoProcessed = mediaPacketsVideoProcessed;
		}
	}
	
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	/**
	 * Records the time of the latest media packet handed to a decoder; isSessionActive measures
	 * from it.
	 */
	public void touchMediaPacketsReceived(long systimeMillis)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceivedTimecode = systimeMillis;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceivedTimecode;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long mediaPacketsLastReceivedTimecode)
	{
		synchronized(lock)
		{
			this.mediaPacketsLastReceivedTimecode = mediaPacketsLastReceivedTimecode;
		}
	}
	
	/**
	 * Returns false before any media packet has reached a decoder. Otherwise it is true while now
	 * is within sessionActiveTimeout ms of the last one: with the default 500 and a packet at
	 * 10000, the session is active through now = 10500 and inactive from 10501.
	 */
	public boolean isSessionActive(long now)
	{
		synchronized(lock)
		{
			if (mediaPacketsLastReceivedTimecode < 0)
				return false;
			else
				return ((now-mediaPacketsLastReceivedTimecode) <= sessionActiveTimeout);
		}
	}

	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}

	public void setSessionActiveTimeout(long sessionActiveTimeout)
	{
		synchronized(lock)
		{
			this.sessionActiveTimeout = sessionActiveTimeout;
		}
	}
	
	public int getDestinationCount()
	{
		int count = 0;
		synchronized(sessionDestinations)
		{
			return sessionDestinations.size();
		}
	}

	/**
	 * Counts destinations by which encoders are actually in use. Audio and video both in use count
	 * under TRANSCODERCOUNT_AUDIOVIDEO, one alone under its own slot, and neither counts nowhere.
	 * For example, one destination using both, one video only and one using neither give [0, 1,
	 * 1]. Names are copied first, so the in-use checks run without holding the destinations
	 * monitor.
	 */
	public int[] getEncoderCounts()
	{
		int[] encodeCounts = new int[3];
		List<String> destNames = new ArrayList<String>();
		synchronized(sessionDestinations)
		{
			destNames.addAll(sessionDestinations.keySet());
		}
		Iterator<String> iter = destNames.iterator();
		while(iter.hasNext())
		{
			String destName = iter.next();
			TranscoderWorkerAudioEncoder audioEncoderWorker = null;
			TranscoderWorkerVideoEncoder videoEncoderWorker = null;
			
			synchronized(sessionDestinations)
			{
				audioEncoderWorker = audioEncoderWorkers.get(destName);
				videoEncoderWorker = videoEncoderWorkers.get(destName);
			}
			boolean hasAudio = false;
			if (audioEncoderWorker != null)
				hasAudio = audioEncoderWorker.isEncoderInUse();
			boolean hasVideo = false;
			if (videoEncoderWorker != null)
				hasVideo = videoEncoderWorker.isEncoderInUse();
			
			if (hasAudio && hasVideo)
				encodeCounts[TRANSCODERCOUNT_AUDIOVIDEO]++;
			else if (hasAudio)
				encodeCounts[TRANSCODERCOUNT_AUDIO]++;
			else if (hasVideo)
				encodeCounts[TRANSCODERCOUNT_VIDEO]++;
		}
		return encodeCounts;
	}
	
	public LiveStreamTranscoder getLiveStreamTranscoder() {
		return liveStreamTranscoder;
	}
}
