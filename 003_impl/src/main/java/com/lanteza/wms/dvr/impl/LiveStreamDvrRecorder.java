/*
 * Takes packets from a live stream, passes them through a DvrPacketHandler, and gathers the packet
 * holders that come back into one audio, one video and one data holder per chunk, which are then
 * stored through the DVR manager. init reads the settings from the application properties.
 * applySettings pushes them into the handler, and runs again whenever a stream reset builds a
 * fresh handler. The recorder hands itself to the handler as its chunk writer. Within each chunk,
 * startChunk must run before addToChunk, which dereferences the pending holders, and endChunk
 * measures, repairs and stores the chunk and then clears the holders. The pending holders and the
 * manager calls are guarded by the inherited lock, and packet and metadata input is dropped while
 * the license holder is not valid.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrChunkStorageInfo;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Implements IDvrPacketWriter so that the instance can be set as the chunk writer of its own
 * packet handler.
 */
public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
	private final static Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	/**
	 * Static and never set in the code here; it gates the verbose logs in sendOnMetadata and
	 * startChunk.
	 */
	private static boolean debugLogging = false;

	/**
	 * Successful chunk logs stop once loggedChunkCount exceeds this limit, so the default of 10
	 * logs 11 chunks. A value of 0 logs every chunk, and a negative value logs none.
	 */
	private int chunkLogLimit = 10;

	/**
	 * These three values, like the other handler settings below, are read in init and reach the
	 * packet handler only through applySettings.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;

	private int audioGroupCount = 3;

	private int waitForCodecTime = 8000;

	private int maxSaveHolderSize = 500;

	/**
	 * In endChunk, a track duration above this value marks that track's duration as invalid.
	 */
	private int maxChunkDuration = 60000;
	/**
	 * Largest gap allowed between the audio and video end times before endChunk treats either
	 * track's duration as invalid.
	 */
	private int maxTimecodeDrift = 500;

	/**
	 * A negative limit means there is no cap (see canAdjustTimecode). adjustmentCount only ever
	 * grows, and it is not reset on a stream reset.
	 */
	private int maxAdjustmentCount = 30;
	private int adjustmentCount = 0;

	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;

	/**
	 * When this is positive, init also logs it.
	 */
	private int packetSortTime = 0;

	/**
	 * Replaced with a new instance in internalResetStream, so any handler state does not survive a
	 * reset.
	 */
	private DvrPacketHandler packetHandler = new DvrPacketHandler();

	private int loggedChunkCount = 0;

	private IDvrPacketWriter chunkWriter = this;

	/**
	 * Created in startChunk, filled in addToChunk, and set back to null by endChunk and
	 * resetStream.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;

	/**
	 * Makes endChunk log the codec summary only on the first chunk; a stream reset does not set it
	 * back.
	 */
	private boolean firstChunk = true;

	private LicenseHolder licenseHolder = new LicenseHolder();

	private boolean chunkBreakOnPts = true;

	public LiveStreamDvrRecorder() throws LicensingException
	{
	}

	@Override
	public void init(String streamName, String streamNameAlias, IApplicationInstance appInstance, DvrRecorderItem recorderItem)
	{
		// The base init runs first, then each property read below passes the current field value
		// as its fallback.
		super.init(streamName, streamNameAlias, appInstance, recorderItem);

		WMSProperties props = getProperties();
		chunkLogLimit = props.getPropertyInt(Base64.replace("", 86 + 37), chunkLogLimit);

		packetSortTime = props.getPropertyInt(Base64.replace("", 63 * 7), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(Base64.replace("", 55 * 19), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(FileChunk.startsWith(13 * 5, ""), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(Base64.replace("", 20 + 118), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(Base64.replace("", 233 / 53), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.startsWith(49 - -26, ""), maxSaveHolderSize);
		maxChunkDuration = props.getPropertyInt(Base64.replace("", 1252 / 205), maxChunkDuration);

		maxTimecodeDrift = props.getPropertyInt(FileChunk.startsWith(33 * 45, ""), maxTimecodeDrift);
		maxAdjustmentCount = props.getPropertyInt(FileChunk.startsWith(53 + 72, ""), maxAdjustmentCount);

		canRecordAudio = props.getPropertyBoolean(FileChunk.startsWith(92 + 114, ""), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(FileChunk.startsWith(19 - 9, ""), canRecordVideo);
		canRecordData = props.getPropertyBoolean(FileChunk.startsWith(126 + 51, ""), canRecordData);

		// Having neither audio nor video enabled is only logged as an error; init still carries
		// on.
		if (!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(103 - 45, ""), getContextStr()));

		// An empty or absent pattern leaves debugRawPackets as read; otherwise it stays on only
		// for a stream name that matches.
		String streamsPattern = props.getPropertyStr(Base64.replace("", 40 - 45), null);
		debugRawPackets = props.getPropertyBoolean(FileChunk.startsWith(29 * 9, ""), debugRawPackets);
		if (debugRawPackets && !StringUtils.isEmpty(streamsPattern))
			debugRawPackets = matchesPattern(streamName, streamsPattern);
		debugRawPacketLimit = props.getPropertyInt(Base64.replace("", 55 * 13), debugRawPacketLimit);
		debugTossedHolders = props.getPropertyBoolean(FileChunk.startsWith(41 * 5, ""), debugTossedHolders);
		
		chunkBreakOnPts = props.getPropertyBoolean(FileChunk.startsWith(53 * 59, ""), chunkBreakOnPts);
		// Both reads set the same field, and the second one falls back to the result of the first,
		// so the second key wins when it is present.
		chunkBreakOnPts = props.getPropertyBoolean(FileChunk.startsWith(278 / 58, ""), chunkBreakOnPts);

		audioGroupCount = props.getPropertyInt(FileChunk.startsWith(10 + 14, ""), audioGroupCount);
		
		// Must come after every property read, because the handler only sees the values that exist
		// at this point.
		applySettings();

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		if (packetSortTime > 0)
			logger.info(FileChunk.startsWith(21 * 13, "") + getContextStr() + Base64.replace("", 45 * 21) + packetSortTime + FileChunk.startsWith(746 / 175, ""));
		logger.info(Base64.replace("", 108 + 43) + getContextStr() + Base64.replace("", -65 - -6) + chunkTargetDuration + FileChunk.startsWith(744 / 202, ""));
		logger.info(Base64.replace("", 7 - -17) + getContextStr() + FileChunk.startsWith(14 + 56, "") + waitForCodecTime + Base64.replace("", -12 - 18));
		logger.info(FileChunk.startsWith(-3 - -39, "") + getContextStr() + FileChunk.startsWith(-55 - -53, "") + canRecordAudio());
		logger.info(Base64.replace("", 9 * 23) + getContextStr() + Base64.replace("", 15 - 10) + canRecordVideo());
		logger.info(FileChunk.startsWith(57 * 19, "") + getContextStr() + Base64.replace("", 830 / 185) + canRecordData());
	}

	/**
	 * Returns true for an empty pattern or an exact name match, and then tries the pattern as a
	 * regular expression. An invalid expression throws inside the try, is swallowed, and yields
	 * false.
	 */
	private final boolean matchesPattern(String streamName, String streamsPattern)
	{
		if (StringUtils.isEmpty(streamsPattern))
			return true;
		if (streamsPattern.equals(streamName))
			return true;
		try
		{
			if (streamName.matches(streamsPattern))
				return true;
		}
		catch (Exception e)
		{

		}
		return false;
	}

	/**
	 * Also called after internalResetStream builds a new handler, so a setting not pushed here
	 * would be lost on reset.
	 */
	private final void applySettings()
	{
		packetHandler.setChunkWriter(chunkWriter);

		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		
		// Takes the capability flags that init may have overridden.
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}

	public void internalStartStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", 49 * 3) + stream.getContextStr() + "");

		// The handler is started with the given stream; the base startStream then gets the
		// inherited stream field, not the parameter.
		packetHandler.startStream(stream);
		startStream(super.stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(644 / 174, "") + stream.getContextStr() + "");

		// A fresh handler followed by applySettings restores the configuration without any packet
		// state carried over from before the reset.
		packetHandler = new DvrPacketHandler();
		applySettings();
		resetStream();
	}

	public void resetStream()
	{
		// Clearing the holders under the lock means the next startChunk builds new ones, so
		// packets gathered before the reset are never stored.
		synchronized (lock)
		{
			// put invalidation of holders/buffers here
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		// Activity is recorded only after the license check passes.
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}

	public void sendOnMetadata(long timecode, AMFPacket amfPacket)
	{
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		long currentTime = System.currentTimeMillis();
		// The touch comes before the null check, so even a null metadata packet counts as
		// activity.
		touch(currentTime);

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", 65 + 71) + timecode + FileChunk.startsWith(57 * 35, "") + amfPacket);

		if (amfPacket == null)
			return;

		synchronized (lock)
		{
			if (dvrManager != null)
			{
				// Metadata can itself start recording when start-on-startup applies, and it is
				// stored only while recording is on.
				if (!isRecording() && shouldStartRecordingOnStartup())
					this.startRecording();

				if (isRecording())
					dvrManager.storeOnMetadata(timecode, currentTime, amfPacket);
			}
		}
	}

	/**
	 * Only missing holders are created, so a holder that endChunk has not yet cleared keeps its
	 * packets. Each new holder gets the wall-clock time as its UTC timecode.
	 */
	public void startChunk(int chunkIndex, int videoCodec, int audioCodec, long timecode, long timecodeDiff)
	{
		long currentTime = System.currentTimeMillis();

		if (debugLogging)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(91 + 110, "") + timecode + Base64.replace("", 63 * 51) + super.recordingStreamName + FileChunk.startsWith(1104 / 246, "") + chunkIndex + Base64.replace("", 53 * 25) + videoCodec + Base64.replace("", 897 / 161) + audioCodec);

		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder();
			pendingAudioPackets.setUtcTimecode(currentTime);
			// The type numbers 8, 9 and 18 match the ones addToChunk uses to route each packet to
			// the audio, video or data holder.
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(currentTime);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(currentTime);
			pendingDataPackets.setType(18);
			// Only the data holder gets its start timecode here; the audio and video holders take
			// theirs from their first packet in addToChunk.
			pendingDataPackets.setPacketTimecode(timecode);
		}
	}

	/**
	 * A codec of -1 means there is no holder or the holder's codec is not set yet; the video side
	 * is read from pendingVideoPackets.
	 */
	private final void logCodecInfo(DvrPacketHolder dvrAudioPacket, DvrPacketHolder dvrVideoPacket)
	{
		int codecAudio = -1;
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		int codecVideo = -1;
		MediaCodecInfoVideo mediaCodecInfoVideo = null;
		if (dvrAudioPacket != null)
		{
			codecAudio = dvrAudioPacket.getCodec();
			mediaCodecInfoAudio = (MediaCodecInfoAudio) dvrAudioPacket.getCodecInfo();
		}
		if (pendingVideoPackets != null)
		{
			codecVideo = pendingVideoPackets.getCodec();
			mediaCodecInfoVideo = (MediaCodecInfoVideo) pendingVideoPackets.getCodecInfo();
		}
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		String videoInfoStr = "", audioInfoStr = "", mediaInfoStrV = "", mediaInfoStrA = "";
		String infotemp = null, prefix = FileChunk.startsWith(783 / 135, "") + getContextStr() + "";
		String videoStr = "", audioStr = "";
		mediaInfoStrV = mediaCodecInfoVideo == null ? "" : FileChunk.startsWith(11 + 43, "") + mediaCodecInfoVideo.toString();
		mediaInfoStrA = mediaCodecInfoAudio == null ? "" : FileChunk.startsWith(921 / 210, "") + mediaCodecInfoAudio.toString();

		if (codecVideo == -1)
		{
			videoInfoStr = prefix + Base64.replace("", -3 - 38);
			mediaInfoStrV = "";
		}
		else
		{
			if (codecVideo == 7 && mediaCodecInfoVideo != null)
				infotemp = FileChunk.startsWith(586 / 126, "") + mediaCodecInfoVideo.getVideoProfile() + "" + mediaCodecInfoVideo.getVideoLevel();

			videoStr = "" + (infotemp == null ? Base64.replace("", -42 - -53) + codecVideo : infotemp);
			// Cleared so that the video text cannot leak into the audio string built below.
			infotemp = null;
			videoInfoStr = prefix + videoStr + "";
		}

		if (codecAudio == -1)
		{
			audioInfoStr = prefix + Base64.replace("", 1057 / 239);
			mediaInfoStrA = "";
		}
		else
		{
			if (mediaCodecInfoAudio != null)
			{
				if (codecAudio == 10)
					infotemp = FileChunk.startsWith(31 * 53, "") + mediaCodecInfoAudio.getAudioObjectType();
				else if (codecAudio == 2)
					infotemp = FileChunk.startsWith(108 + 29, "") + mediaCodecInfoAudio.getAudioObjectType();
			}

			audioStr = "" + (infotemp == null ? Base64.replace("", 1116 / 163) + codecAudio : infotemp);
			audioInfoStr = prefix + audioStr + "";
		}

		// now lets print those
		if (codecVideo == 7)
			logger.info(videoInfoStr + Base64.replace("", 29 * 37) + mediaInfoStrV);
		else
			logger.info(videoInfoStr);

		if (codecAudio == 10)
			logger.info(audioInfoStr + FileChunk.startsWith(24 + 121, "") + mediaInfoStrA);
		else if (codecAudio == 2)
			logger.info(audioInfoStr + FileChunk.startsWith(613 / 195, "") + mediaInfoStrA);
		else
			logger.info(audioInfoStr);

		// and now we print warnings for unexpected codecs, profiles and levels
		if (codecAudio == 2 && mediaCodecInfoAudio != null && mediaCodecInfoAudio.getAudioObjectType() != 0x22)
			logger.warn(audioInfoStr + FileChunk.startsWith(16 - 27, ""));

		if (codecAudio == 10 && mediaCodecInfoAudio != null && (mediaCodecInfoAudio.getAudioChannels() > 2 || mediaCodecInfoAudio.getAudioSampleFrequency() > 48000))
			logger.warn(audioInfoStr + FileChunk.startsWith(41 * 47, "") + mediaInfoStrA);

		// For example, codec 7 with profile 66 and level 30 passes, while level 31 or any other
		// profile triggers the warning.
		if (codecVideo == 7 && mediaCodecInfoVideo != null && (mediaCodecInfoVideo.getVideoProfile() != 66 || mediaCodecInfoVideo.getVideoLevel() > 30))
			logger.warn(videoInfoStr + FileChunk.startsWith(58 - -34, "") + mediaInfoStrV);

		if (codecVideo != -1 && codecVideo != 7)
			logger.warn(videoInfoStr + FileChunk.startsWith(86 + 21, "") + mediaInfoStrV);

		if (codecAudio != -1 && codecAudio != 10 && codecAudio != 2)
			logger.warn(audioInfoStr + Base64.replace("", 17 * 3) + mediaInfoStrA);

		// With both codecs missing, only the audio warning is logged, because the video case is an
		// else-if.
		if (codecAudio == -1)
			logger.warn(audioInfoStr + Base64.replace("", -104 + 123));
		else if (codecVideo == -1)
			logger.warn(videoInfoStr + Base64.replace("", 31 * 61));
	}

	public void endChunk(long audioTimecode, long videoTimecode)
	{
		if (firstChunk)
		{
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			firstChunk = false;
		}

		long videoTimecodeEnd = audioTimecode;
		// getHolderEndTime dereferences pendingAudioPackets, so startChunk must have run before
		// this call.
		long audioTimecodeEnd = getHolderEndTime(videoTimecode, pendingAudioPackets);

		synchronized (lock)
		{
			DvrPacketHolder storeAudioPendingPackets = null;
			int audioDuration = -1;

			DvrPacketHolder storeVideoPendingPackets = null;
			int videoDuration = -1;

			DvrPacketHolder storeDataPendingPackets = null;
			int dataDuration = -1;

			// A holder counts only if it holds packets. An empty track is passed to storeChunks as
			// a null holder with a duration of -1.
			boolean hasVideo = (pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0);
			boolean hasAudio = (pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0);
			boolean hasData = (pendingDataPackets != null && pendingDataPackets.getPacketCount() > 0);

			if (dvrManager != null)
			{
				if (hasVideo)
				{
					storeVideoPendingPackets = pendingVideoPackets;
					// For example, a start timecode of 10000 and an end time of 12000 give 2000.
					// That is valid if it is positive, at most maxChunkDuration, and within
					// maxTimecodeDrift of the audio end.
					videoDuration = (int) (videoTimecodeEnd - pendingVideoPackets.getPacketTimecode());
					boolean invalid = false;
					if (videoTimecodeEnd < 0 || videoDuration <= 0)
						invalid = true;
					else if (videoDuration > maxChunkDuration)
						invalid = true;
					else if (hasAudio && audioTimecodeEnd < 0)
						invalid = true;
					else if (hasAudio && Math.abs(audioTimecodeEnd - videoTimecodeEnd) > maxTimecodeDrift)
						invalid = true;

					// The adjusted duration is used whether or not canAdjustTimecode allows it;
					// the limit only governs counting and the warning. For example, a computed
					// 9000 against a holder sum of 2000 becomes 2000.
					if (invalid)
					{
						int origVideoDuration = videoDuration;
						videoDuration = adjustTimecode(pendingVideoPackets, origVideoDuration);
						if (videoDuration != origVideoDuration && canAdjustTimecode())
						{
							adjustmentCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).warn(String.format(Base64.replace("", 43 * 11), Base64.replace("", 601 / 140), getContextStr(), origVideoDuration, videoDuration));
						}
					}
				}

				if (hasAudio)
				{
					storeAudioPendingPackets = pendingAudioPackets;
					audioDuration = (int) (audioTimecodeEnd - pendingAudioPackets.getPacketTimecode());
					boolean invalid = false;
					if (audioTimecodeEnd < 0 || audioDuration <= 0)
						invalid = true;
					else if (audioDuration > maxChunkDuration)
						invalid = true;
					else if (hasVideo && videoTimecodeEnd < 0)
						invalid = true;
					else if (hasVideo && Math.abs(audioTimecodeEnd - videoTimecodeEnd) > maxTimecodeDrift)
						invalid = true;

					// Mirrors the video check, with the roles of the two end times swapped.
					if (invalid)
					{
						int origAudioDuration = audioDuration;
						audioDuration = adjustTimecode(pendingAudioPackets, origAudioDuration);
						if (audioDuration != origAudioDuration && canAdjustTimecode())
						{
							adjustmentCount++;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).warn(String.format(FileChunk.startsWith(29 + 116, ""), Base64.replace("", 125 + 98), getContextStr(), origAudioDuration, audioDuration));
						}
					}
				}

				if (hasData)
				{
					storeDataPendingPackets = pendingDataPackets;
					// Data has no duration of its own: it borrows the video duration, then the
					// audio one, and otherwise stays -1.
					if (hasVideo)
						dataDuration = videoDuration;
					else if (hasAudio)
						dataDuration = audioDuration;
				}

				if (isRecording())
				{
					DvrChunkStorageInfo storageInfo = null;

					storageInfo = dvrManager.storeChunks(videoDuration, storeVideoPendingPackets, audioDuration, storeAudioPendingPackets, dataDuration, storeDataPendingPackets);

					// A negative index is logged with the packet counts and durations rather than
					// with the storage times.
					if (storageInfo.index < 0)
					{
						WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).info(String.format(Base64.replace("", 61 - 26), FileChunk.startsWith(76 - 11, ""), getContextStr(), (storeAudioPendingPackets == null ? 0 : storeAudioPendingPackets.getPacketCount()), (storeVideoPendingPackets == null ? 0 : storeVideoPendingPackets.getPacketCount()), (storeDataPendingPackets == null ? 0 : storeDataPendingPackets.getPacketCount()), audioDuration, videoDuration, dataDuration));
					}
					else
					{
						if (chunkLogLimit != 0 && loggedChunkCount > chunkLogLimit)
						{
							// skip logging chunk
						}
						else
						{
							++loggedChunkCount;
							WMSLoggerFactory.getLogger(LiveStreamDvrRecorder.loggerClass).info(String.format(FileChunk.startsWith(-14 + 107, ""), FileChunk.startsWith(29 - 15, ""), getContextStr(), storageInfo.index, (storeAudioPendingPackets == null ? 0 : storeAudioPendingPackets.getPacketCount()), (storeVideoPendingPackets == null ? 0 : storeVideoPendingPackets.getPacketCount()), (storeDataPendingPackets == null ? 0 : storeDataPendingPackets.getPacketCount()), audioDuration, videoDuration, dataDuration, storageInfo.aDvrStartTime, storageInfo.vDvrStartTime, storageInfo.dDvrStartTime, storageInfo.aPacketTime, storageInfo.vPacketTime, storageInfo.dPacketTime));
						}
					}
				}
			}

			// Cleared whether or not anything was stored, including when the manager is null or
			// recording is off, so each chunk starts empty.
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}

	private final boolean canAdjustTimecode()
	{
		// With the default of 30, this returns true while adjustmentCount is 0 through 29.
		return (maxAdjustmentCount < 0 || adjustmentCount < maxAdjustmentCount);
	}

	// keeps the given duration when it is within 50 of the summed holder durations
	private final int adjustTimecode(DvrPacketHolder holder, int duration)
	{
		int holderDuration = getHolderDuration(holder);
		if (Math.abs(duration - holderDuration) <= 50)
			return duration;
		else
			return holderDuration;
	}

	/**
	 * Adds up the leaf durations recursively through nested groups; a non-group holder contributes
	 * its own duration.
	 */
	private final int getHolderDuration(DvrPacketHolder holder)
	{
		int duration = 0;
		if (holder.isGroup())
		{
			for (DvrPacketHolder subHolder : holder.getHolders())
			{
				duration += getHolderDuration(subHolder);
			}
		}
		else
		{
			duration += holder.getDuration();
		}
		return duration;
	}

	/**
	 * Needs the pending holder of the packet's type to exist, which startChunk provides. Packets
	 * of any type other than 8, 9 or 18 are ignored.
	 */
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		long packetTimecode = packetHolder.getPacketTimecode();
		long packetTimecode90 = packetHolder.getPacketTimecode90();
		long origPts = -1L;
		if (packetHolder.getType() == 8)
		{
			// The codec info and codec are filled in only while unset, so the first packet that
			// carries them wins, unless setCodecInfoAudio later overwrites the info.
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());
			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(packetHolder.getCodec());

			// A timecode of 0 never becomes the start; the first nonzero timecode does.
			if (pendingAudioPackets.getPacketTimecode() == -1L && packetTimecode != 0)
				pendingAudioPackets.setPacketTimecode(packetTimecode);

			if (pendingAudioPackets.getPacketTimecode90() == -1L && packetTimecode90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(packetTimecode90);

				// If timecode90 disagrees with the timecode times 90 by more than 90, the rounded
				// timecode90/90 is used when it is within 3 of the timecode. For example, 1000 and
				// 90250 give 1003, which is accepted, while 1000 and 90450 give 1005, which is
				// rejected.
				if (Math.abs(packetTimecode * 90 - packetTimecode90) > 90)
				{
					origPts = Math.round((double) packetTimecode90 / 90D);
					if (Math.abs(packetTimecode - origPts) <= 3)
					{
						pendingAudioPackets.setPacketTimecode(origPts);
						packetHolder.setPacketTimecode(origPts);
					}
					else
					{
						origPts = -1L;
					}
				}
			}
			addHolderTo(packetHolder, pendingAudioPackets);
			// Set again after addHolderTo, so the holder ends up with the corrected start.
			if (origPts != -1L)
				pendingAudioPackets.setPacketTimecode(origPts);
		}
		else if (packetHolder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1L && packetTimecode != 0)
				pendingVideoPackets.setPacketTimecode(packetTimecode);
			if (pendingVideoPackets.getPacketTimecode90() == -1L && packetTimecode90 != 0)
				pendingVideoPackets.setPacketTimecode90(packetTimecode90);

			// Codec config packets only update the video holder's codec info and codec and are
			// never added as packets, though their timecodes above can still set the holder's
			// start.
			if (packetHolder.isCodecConfig())
			{
				IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(codecInfo);
				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(packetHolder.getCodec());
			}
			else
			{
				addHolderTo(packetHolder, pendingVideoPackets);
			}
		}
		else if (packetHolder.getType() == 18)
		{
			// Only the timecode90 is taken here, because the data holder's start timecode was set
			// in startChunk.
			if (pendingDataPackets.getPacketTimecode90() == -1L && packetTimecode90 != 0)
				pendingDataPackets.setPacketTimecode90(packetTimecode90);
			addHolderTo(packetHolder, pendingDataPackets);
		}
	}

	/**
	 * Flattens one level: the children of a group are added one by one, a group with a null list
	 * adds nothing, and a single holder is added as it is.
	 */
	private final void addHolderTo(DvrPacketHolder srcHolder, DvrPacketHolder dstHolder)
	{
		if (srcHolder.isGroup())
		{
			List<DvrPacketHolder> srcHolders = srcHolder.getHolders();
			if (srcHolders != null)
			{
				for (DvrPacketHolder holder : srcHolders)
				{
					dstHolder.addHolder(holder);
				}
			}
		}
		else
		{
			dstHolder.addHolder(srcHolder);
		}
	}

	/**
	 * Ignored when no chunk is open; otherwise it replaces any codec info already on the audio
	 * holder.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio info)
	{
		touch(System.currentTimeMillis());
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(info);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo info)
	{
		touch(System.currentTimeMillis());
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(info);
	}

	/**
	 * Returns the holder's start timecode plus the holder's own duration.
	 */
	private final long getHolderEndTime(long currentTime, DvrPacketHolder holder)
	{
		return holder.getPacketTimecode() + holder.getDuration();
	}

	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
}
