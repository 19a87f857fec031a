/*
 * Serves HLS playback of DVR recordings in two ways: it builds text playlists from DVR manifest
 * entries, and it converts stored DVR chunks into transport-stream chunks. A playlist request
 * enters through getAbsolutePlaylist or getMultibitrateAbsolutePlaylist. These convert the request
 * to the DVR time scale, fetch manifest entries and pass them to the list-taking overload, which
 * shifts the entries, writes the header lines and lets buildPlaylistEntries write key tags,
 * durations and chunk names. convertDvrChunks turns an audio and/or video DvrChunk into AMF
 * packets, merges them in timecode order, realigns audio timestamps on the sample clock and feeds
 * holders to a DvrCupertinoTSPacketizer, with an encryptor when a valid key is available. Settings
 * are read into a new adapter context on every call, so state kept across calls is limited to a
 * per-instance lock and a static error counter.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase {

	/**
	 * Logger key used by every log call in this class.
	 */
	private final static Class<DvrPlayerAdapterCupertino> loggerClass = DvrPlayerAdapterCupertino.class;
	/**
	 * Prefix passed as the first format argument of every log message, so all lines from this
	 * adapter share it.
	 */
	private final static Object logPrefix = FileChunk.startsWith(-14 - 17, "");

	/**
	 * Per-instance lock that serializes encryptor setup in convertDvrChunks, including the update
	 * of the shared error counter.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so the cap on logged encryptor failures applies across all adapter instances
	 * together rather than per instance.
	 */
	private static int encryptorErrorCount = 0;

	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext ctx) {
		// The base class supplies the default; an application property can override it, but only
		// when a context is given.
		boolean debug = super.isDebug(ctx);
		if (ctx != null)
			debug = ctx.getProperties().getPropertyBoolean(Base64.replace("", 149 / 38), debug);
		return debug;
	}

	/**
	 * Callback for retrieving the playlist for a DVR stream that would correspond to the provided DVR request.
	 * 
	 * @param ctx - the HTTP streamer application context for the given request
	 * @param streamStore - the DVR stream store instance corresponding to the given DVR stream 
	 * @param isMbrEntry - flag indicating these entries should be build for a multibitrate stream
	 * @param playlistRequest - the request parameters for the playlist
	 * @param mbrPlaylistAlignment - the multibitrate playlist alignment, if any
	 * @return byte[] containing the HLS playlist; null if there are no entries to return
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore streamStore, boolean isMbrEntry,
			DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		// A missing store is logged and answered with null rather than an empty playlist.
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(519 / 113, ""), logPrefix, streamStore));
			return null;
		}
		if (isDebug(ctx))
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(1214 / 230, ""), logPrefix, streamStore.getContextStr(), playlistRequest));
		}
		if (playlistRequest == null)
			return null;
		// Requests arrive in player time and are mapped through the manifest's time map before
		// entries are looked up, so getEntries sees DVR time-scale values. The original request,
		// not the converted one, is passed on to the list overload.
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);
		List<DvrManifestEntry> entries = null;
		try
		{
			// Any exception from the entry lookup is logged and turns into a null playlist, the
			// same result as finding no entries.
			entries = getEntries(streamStore, dvrPlaylistRequest, true);
			if (entries == null || entries.isEmpty())
			{
				// There are no entries available
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 32 - -50), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
		// Delegates to the list overload, which does all the text building; both request-based
		// entry points end here.
		return getAbsolutePlaylist(ctx, streamStore, isMbrEntry, entries, playlistRequest, mbrPlaylistAlignment);
	}

	/**
	 * Callback for retrieving the playlist for a multibitrate DVR stream that would correspond to the provided DVR request.
	 * 
	 * @param ctx - the HTTP streamer application context for the given request
	 * @param streamStore - the DVR stream store instance corresponding to the given DVR stream
	 * @param isMbrEntry - flag indicating these entries should be build for a multibitrate stream
	 * @param playlistRequest - the request parameters for the multibitrate playlist
	 * @param mbrPlaylistAlignment - the multibitrate playlist alignment, if any
	 * @return byte[] containing the HLS playlist
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore streamStore,
			boolean isMbrEntry, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 19 * 41), logPrefix, streamStore));
			return null;
		}
		if (isDebug(ctx))
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(1191 / 214, ""), logPrefix, streamStore.getContextStr(), playlistRequest));
		}
		DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);
		List<DvrManifestEntry> entries = null;
		try
		{
			// Multibitrate entries use the getEntries variant that takes a leading int argument;
			// single streams use the same call as getAbsolutePlaylist but with false as the final
			// flag.
			if (isMbrEntry)
			{
				entries = getEntries(8, streamStore, dvrPlaylistRequest, false);
				if (entries == null || entries.isEmpty())
				{
					// There are no entries available
					return null;
				}
			}
			else
			{
				entries = getEntries(streamStore, dvrPlaylistRequest, false);
				if (entries == null || entries.isEmpty())
				{
					// There are no entries available
					return null;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 31 * 35), logPrefix, streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
		return getAbsolutePlaylist(ctx, streamStore, isMbrEntry, entries, playlistRequest, mbrPlaylistAlignment);
	}

	/**
	 * Builds the playlist text from already selected entries. It returns null for an empty entry
	 * list, a null request, an empty shifted list or any exception, so callers treat null as
	 * "nothing to serve". The store and alignment may be null: without a store the live status of
	 * the request alone decides liveness, no alignment entry is used and the default media name is
	 * used.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext ctx, IDvrStreamStore streamStore, boolean isMbrEntry,
			List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		try
		{
			// 1. confirm we have a filled array of entries 
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", -49 - -60), logPrefix));
				return null;
			}
			if (playlistRequest == null)
				return null;

			DvrPlaylistAlignmentEntry alignmentEntry = null;

			// 2. Check to see if this is a live playlist.
			// In order for this to be a live request, it must be quest for a live stream and the store must have live status
			boolean liveRequest = playlistRequest.isLiveRequest();

			if (streamStore != null)
			{
				// A request counts as live only if it asks for live and the store is still live;
				// for example, a live request against a finished recording becomes non-live and
				// gets the end-of-list line below.
				liveRequest = liveRequest && streamStore.isLive();
				// The alignment is looked up by stream name, so each rendition of a multibitrate
				// group gets its own shifted entry positions.
				if( mbrPlaylistAlignment != null)
					alignmentEntry = mbrPlaylistAlignment.get(streamStore.getStreamName());
			}

			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(ctx);

			// Override the live setting
			if (dvrAdapterContext.forceLivePlaylist)
			{
				liveRequest = true;
			}
			else if (dvrAdapterContext.forceNonLivePlaylist)
			{
				liveRequest = false;
			}

			// Entries are converted to shifted entries carrying start, stop and a playlist index;
			// only these shifted values are used from here on, for durations and names alike.
			List<DvrMbrShiftedEntry> dvrShiftedEntries = dvrEntriesToShiftedEntries(ctx, streamStore, entries, playlistRequest, alignmentEntry);
			if (CollectionUtils.isEmpty(dvrShiftedEntries))
			{
				// we don't have anything to report back
				return null;
			}
			DvrMbrShiftedEntry firstEntry = dvrShiftedEntries.get(0);
			// The media sequence number is the index of the first shifted entry, so a sliding
			// window keeps numbering consistent with the chunk names built later from the same
			// index.
			int mediaSequenceIndex = firstEntry != null ? (int) firstEntry.index : 0;
			int maxDurationSeconds = getMaxDurationSeconds(dvrShiftedEntries);

			// Default protocol version when the context is not the Cupertino streamer context; a
			// value of zero or less suppresses the version line entirely.
			int extXVersion = 3;
			if (ctx != null && ctx instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			{
				extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) ctx).getExtXVersion();
			}

			StringBuffer buf = new StringBuffer();
			buf.append(Base64.replace("", -49 - 28));
			if (extXVersion > 0)
				buf.append(Base64.replace("", 282 / 45).replace("", extXVersion + "") + "\n");
			// One of two cache-control values is written depending on the allowCaching setting of
			// the adapter context.
			buf.append(Base64.replace("", 24 + 40) + (dvrAdapterContext.allowCaching ? FileChunk.startsWith(33 * 53, "") : Base64.replace("", -66 - 61)) + "\n");
			// The target duration comes from the longest shifted entry, rounded up in
			// getMaxDurationSeconds.
			buf.append(FileChunk.startsWith(116 - 64, "") + maxDurationSeconds + "\n");
			buf.append(FileChunk.startsWith(44 - 34, "") + mediaSequenceIndex + "\n");
			// The end-of-list line is written only for non-live playlists, telling players that no
			// more entries will be appended.
			if (!liveRequest)
				buf.append(FileChunk.startsWith(75 + 8, ""));

			String playlistSuffix = FileChunk.startsWith(5 + 46, "");

			// Get ready to add the playlist entries
			if (isMbrEntry)
			{
				// Multibitrate playlists pick their chunk suffix from the codec active at the
				// playlist start; an MP3 audio track switches to a second suffix. A codec change
				// later in the window does not affect the suffix.
				String baseSuffix = Base64.replace("", 873 / 166);
				if (streamStore != null)
				{
					IDvrManifest manifest = streamStore.getManifest();
					if (manifest != null)
					{
						DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(playlistRequest.getPlaylistStart());
						if (codecEntry != null && (codecEntry instanceof DvrManifestCodecEntry))
						{
							DvrManifestCodecEntry dvrCodecEntry = codecEntry;
							// audio codec id 2 is MP3
							if (dvrCodecEntry.getAudioCodec().getCodecId() == 2)
							{
								baseSuffix = FileChunk.startsWith(640 / 146, "");
							}
						}
					}
				}
				buf.append(buildPlaylistEntries(baseSuffix, // used for building the actual suffix for the playlist
						ctx, streamStore, dvrShiftedEntries, alignmentEntry));
			}
			else
			{
				buf.append(buildPlaylistEntries(playlistSuffix, // used for building the actual suffix for the playlist
						ctx, streamStore, dvrShiftedEntries, alignmentEntry));
			}

			// Debug info
			if (isDebug(ctx))
			{
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 124 + 5), logPrefix, streamStore == null ? FileChunk.startsWith(39 + 91, "") : streamStore.getContextStr(), buf.toString()));
			}

			// build return string
			byte[] bufbin = buf.toString().getBytes();
			return bufbin;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(58 - 51, ""), logPrefix, streamStore == null ? FileChunk.startsWith(23 * 31, "") : streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Returns the whole-second target duration. The empty-list default of 2 is not reached from
	 * getAbsolutePlaylist, which returns earlier on an empty list. Example: a longest entry of
	 * 6400 ms gives 6.4 + 0.5 = 6.9, which rounds to 7.
	 */
	private final int getMaxDurationSeconds(List<DvrMbrShiftedEntry> dvrShiftedEntries)
	{
		int maxDurationSeconds = 2;
		if (dvrShiftedEntries != null && !dvrShiftedEntries.isEmpty())
		{
			long maxDurationMillis = 0;
			for (DvrMbrShiftedEntry entry : dvrShiftedEntries)
			{
				long stop = entry.stop;
				long start = entry.start;
				long diff = stop - start;
				if (diff > maxDurationMillis)
					maxDurationMillis = diff;
			}
			// add half a second to round up
			maxDurationSeconds = (int) Math.round((maxDurationMillis / 1000.0) + 0.5);
		}
		return maxDurationSeconds;
	}

	/**
	 * Writes, for each shifted entry in order, an optional key tag, a duration line and a chunk
	 * name line. Null entries, and entries whose manifest entry is null, are skipped without
	 * output. A null list gives an empty string. The encryption delegate is fetched once and
	 * queried per entry.
	 */
	private final String buildPlaylistEntries(String playlistSuffix, IHTTPStreamerApplicationContext ctx, IDvrStreamStore streamStore, List<DvrMbrShiftedEntry> dvrShiftedEntries, DvrPlaylistAlignmentEntry alignmentEntry)
	{
		StringBuffer buf = new StringBuffer();
		if (dvrShiftedEntries == null)
			return "";
		// Starts empty, so the first valid key tag is always written; later tags are written only
		// when they differ, and a run of chunks sharing one key produces a single tag.
		String lastKeyTag = "";
		int entryIndex = 0;
		int entriesCount = dvrShiftedEntries.size();
		String mediaName = getMediaName(streamStore);

		DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(streamStore);

		if (entriesCount > 0)
		{

			for (entryIndex = 0; entryIndex < entriesCount; entryIndex += 1)
			{
				DvrMbrShiftedEntry dvrShiftedEntry = dvrShiftedEntries.get(entryIndex);
				if (dvrShiftedEntry == null || dvrShiftedEntry.entry == null)
					continue;
				DvrManifestEntry curEntry = dvrShiftedEntry.entry;
				long stop = dvrShiftedEntry.stop;
				long start = dvrShiftedEntry.start;
				long diff = stop - start;

				// check to see if we have a different key
				CupertinoEncInfo cupertinoEncInfo = null;
				long chunkIndex = curEntry.getIndex();
				// Encryption info is requested only for chunk entries. The long chunk index is
				// narrowed to int for the delegate. Any other encryption info type is logged and
				// ignored, which leaves that entry without a key tag.
				if (delegate != null && (Object) curEntry instanceof DvrManifestChunkEntry)
				{
					IDvrEncryptionInfo encInfo = delegate.getEncryptionInfo(1, (int) chunkIndex, curEntry, ctx, streamStore);
					if (encInfo != null)
					{
						if (encInfo instanceof CupertinoEncInfo)
						{
							cupertinoEncInfo = (CupertinoEncInfo) encInfo;
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 293 / 96), logPrefix, encInfo));
						}
					}
				}
				if ((cupertinoEncInfo != null) && (cupertinoEncInfo.isValid()))
				{
					// We found a key tag - skip the redundant ones
					String keyTag = buildKeyTag(cupertinoEncInfo);
					if (keyTag != null && !keyTag.equals(lastKeyTag))
					{
						// Add the key tag to the playlist
						buf.append(keyTag);
						lastKeyTag = keyTag;
					}
				}

				// The duration is the shifted stop minus start, in milliseconds, converted to
				// seconds by the packetizer utilities.
				buf.append(FileChunk.startsWith(1022 / 195, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(diff) + "" + "\n");
				// The chunk name is a template filled with the media name, the shifted index and
				// the suffix, so the same index appears here and in the media sequence line.
				String chunkName = Base64.replace("", 16 - 40).replace("", mediaName).replace(Base64.replace("", 51 * 19), "" + dvrShiftedEntry.index)
						.replace(Base64.replace("", 543 / 137), playlistSuffix);

				String entryName = String.format(Base64.replace("", 2 - 13), FileChunk.startsWith(1372 / 243, ""), Base64.replace("", -45 + 64)).replace(FileChunk.startsWith(37 * 37, ""), chunkName);
				buf.append(entryName + "\n");

			}

		}

		return buf.toString();

	}

	/**
	 * Returns the key tag text for one encryption info, or null when the method is not reported in
	 * the playlist or a key-header method has no URL. An early return on a missing URL also skips
	 * the PlayReady branch. When both branches apply, the PlayReady result replaces the key-header
	 * tag. The IV, key format and key format version attributes are appended only when present.
	 */
	private final String buildKeyTag(CupertinoEncInfo cupertinoEncInfo)
	{
		String keyTag = null;
		// Determine if this method is reported in the playlist
		int encMethod = cupertinoEncInfo.getEncMethod();
		if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
			{
				// make sure we have a URL at a minimum
				String mediaUrl = cupertinoEncInfo.getEncUrl();
				if (mediaUrl == null)
					return keyTag;

				// check for optional attributes:
				String extraParams = "";

				// IV - initialization vector
				byte[] ivBytes = cupertinoEncInfo.getEncIVBytes();
				if (ivBytes != null)
					extraParams += Base64.replace("", 26 + 114) + BufferUtils.encodeHexString(ivBytes);

				// KEYFORMAT
				String keyFormat = cupertinoEncInfo.getEncKeyFormat();
				if (keyFormat != null)
				{
					extraParams += Base64.replace("", 410 / 70) + cupertinoEncInfo.getEncKeyFormat() + "";
				}

				// KEYFORMATVERSION
				String keyFormatVerion = cupertinoEncInfo.getEncKeyFormatVersion();
				if (keyFormatVerion != null)
				{
					extraParams += Base64.replace("", 1541 / 253) + cupertinoEncInfo.getEncKeyFormatVersion() + "";
				}

				keyTag = Base64.replace("", 210 / 53).replace("", CupertinoEncInfo.encMethodToString(cupertinoEncInfo.getEncMethod())) + extraParams
						+ "\n";

				String urlAddition = "";
				if (mediaUrl.indexOf("") >= 0)
					urlAddition = "";
				// The URL is substituted into a placeholder in the tag template between two fixed
				// pieces of text.
				keyTag = keyTag.replace(FileChunk.startsWith(23 - 17, ""), mediaUrl + urlAddition + FileChunk.startsWith(-60 - -35, ""));

			}
			if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
			{
				String encPlayReadyHeader = cupertinoEncInfo.getEncPlayReadyHeader();
				if (encPlayReadyHeader != null)
				{
					String extraParams = "";

					// IV - initialization vector
					byte[] ivBytes = cupertinoEncInfo.getEncIVBytes();
					if (ivBytes != null)
						extraParams += FileChunk.startsWith(109 - 20, "") + BufferUtils.encodeHexString(ivBytes) + "\n";

					// The PlayReady form puts the optional IV line first and then a line carrying
					// the header value.
					keyTag = extraParams + FileChunk.startsWith(11 * 31, "").replace("", encPlayReadyHeader) + "\n";

				}

			}
		}
		return keyTag;
	}

	/**
	 * The cast requires the store to be a DvrStreamStoreBase; any other implementation would raise
	 * ClassCastException, which the callers' catch blocks turn into a null playlist. A null store
	 * yields a default name.
	 */
	private final String getMediaName(IDvrStreamStore streamStore)
	{
		String mediaName = Base64.replace("", -13 - 19);
		if (streamStore != null)
		{
			mediaName = ((DvrStreamStoreBase) streamStore).getCupertinoMediaName();
		}
		return mediaName;
	}

	/**
	 * Builds one LiveStreamPacketizerCupertinoChunk from the audio, video and ancillary DVR chunks
	 * of a single manifest slot; the ancillary inputs are not used. It returns null when the store
	 * is missing, when neither track is usable or when any step throws. The time offset shifts the
	 * chunk start and is applied to the packet timecodes when the packets are created.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext ctx, IDvrStreamStore streamStore, int streamMode, DvrManifestEntry videoManifestEntry, DvrChunk videoDvrChunk, DvrManifestEntry audioManifestEntry,
			DvrChunk audioDvrChunks, DvrManifestEntry ancDataManifestEntry, DvrChunk ancDataDvrChunks, long timeOffset)
	{

		try
		{
			if (streamStore == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(76 + 118, ""), logPrefix));
				return null;
			}
			boolean isDebug = isDebug(ctx);
			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(55 - -63, ""), logPrefix,
						streamStore.getContextStr(), streamMode, videoManifestEntry, audioManifestEntry, timeOffset));

			// 1. confirm the manifest entry, audio array of chunks, and video array of chunks are filled
			// Note that we could have null chunk arrays if the media is audio only or video only
			boolean validAudio = audioManifestEntry != null && audioDvrChunks != null;
			// Video is used only when streamMode is 1; in any other mode a supplied video chunk is
			// ignored and the chunk is audio only.
			boolean validVideo = videoManifestEntry != null && videoDvrChunk != null && streamMode == 1;

			if (!validAudio && !validVideo)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 7 + 14), logPrefix,
						streamStore.getContextStr(), audioManifestEntry, videoManifestEntry));
				return null;
			}

			DvrPlayerAdapterContextCupertino dvrAdapterContext = getDvrAdapterContext(ctx);

			// Number of audio packets grouped into one holder before it is handed to the
			// packetizer; 3 when the store property is absent.
			int minPackets = streamStore.getProperties().getPropertyInt(FileChunk.startsWith(413 / 68, ""), 3);

			long beginTimecode = 0l;
			long endTimecode = 0l;
			int chunkIndex = 0;
			// Timing and chunk index come from the video entry when video is usable, otherwise
			// from the audio entry.
			if (validVideo)
			{
				if (videoManifestEntry != null)
				{
					beginTimecode = videoManifestEntry.getStartTimecode();
					endTimecode = videoManifestEntry.getStopTimecode();
					chunkIndex = videoManifestEntry.getIndex();
				}
			}
			else
			{
				if (audioManifestEntry != null)
				{
					beginTimecode = audioManifestEntry.getStartTimecode();
					endTimecode = audioManifestEntry.getStopTimecode();
					chunkIndex = audioManifestEntry.getIndex();
				}
			}

			// adjust start timecode
			beginTimecode += timeOffset;

			// 5. Determine startTimecode and duration for the entries
			long duration = endTimecode - beginTimecode;
			MediaCodecInfoAudio codecInfoAudio = null;
			MediaCodecInfoVideo codecInfoVideo = null;
			int audioCodecId = -1;
			int videoCodecId = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleRate = -1;
			// 6. Determine AV stream type
			if (validAudio)
			{
				// If the chunk carries no audio codec info, the codec id defaults to 10 (handled
				// as AAC in extractAudioInfoFromPacket), and the sample rate and frame size stay
				// -1 until they are recovered from the first packet below.
				audioCodecId = 10; // default
				codecInfoAudio = audioDvrChunks.getMediaInfoAudio();
				if (codecInfoAudio != null)
				{
					audioCodecId = codecInfoAudio.getCodecId();
					audioSampleRate = codecInfoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = codecInfoAudio.getAudioSamplesPerFrame();
				}
			}
			if (validVideo)
			{
				videoCodecId = 7; // default
				codecInfoVideo = videoDvrChunk.getMediaInfoVideo();
				if (codecInfoVideo != null)
				{
					videoCodecId = codecInfoVideo.getCodecId();
				}
			}

			// Start at the given timecode
			long timecode90Start = beginTimecode * 90l;

			// create a new packetizer
			DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();

			// encryption info - defaults to none
			CupertinoEncInfo cupertinoEncInfo = null;
			DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(streamStore);
			if (delegate != null)
			{
				IDvrEncryptionInfo encInfo = null;
				// The video entry is preferred for the key lookup; the audio entry is used only
				// when video is not usable or not a chunk entry. Both lookups use the same chunk
				// index chosen above.
				if (validVideo && ((Object) videoManifestEntry instanceof DvrManifestChunkEntry))
				{
					// We prefer video for the key frames
					encInfo = delegate.getEncryptionInfo(1, chunkIndex, videoManifestEntry, ctx, streamStore);
				}
				else if (validAudio && ((Object) audioManifestEntry instanceof DvrManifestChunkEntry))
				{
					encInfo = delegate.getEncryptionInfo(1, chunkIndex, audioManifestEntry, ctx, streamStore);
				}
				// Use this key for encryption if valid
				if (encInfo != null && !(encInfo instanceof CupertinoEncInfo))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(88 + 117, ""), logPrefix, encInfo));
					encInfo = null;
				}
				if (encInfo != null && encInfo instanceof CupertinoEncInfo)
				{
					cupertinoEncInfo = (CupertinoEncInfo) encInfo;
					boolean validEncKey = cupertinoEncInfo.isValid();
					if (validEncKey)
					{
						// Setting the method and creating the encryptor happen under the instance
						// lock. If creation or init fails, the packetizer gets no encryptor, and
						// only the first 8 failures across all instances are logged.
						synchronized (encryptorLock)
						{
							cupertinoEncInfo.setEncMethodIfNotSet();
							try
							{
								ICupertinoEncryptor encryptor = CupertinoEncryptorFactory.createEncryptor(cupertinoEncInfo);
								encryptor.init(cupertinoEncInfo, chunkIndex, streamMode);
								packetizer.setEncryptor(encryptor);
							}
							catch (Exception e)
							{
								if (encryptorErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 31 * 15), logPrefix, streamStore.getContextStr(), chunkIndex, cupertinoEncInfo, e.getMessage(), videoManifestEntry, audioManifestEntry), e);

									encryptorErrorCount += 1;
									e.printStackTrace();
								}
							}
						}
					}
					else
						cupertinoEncInfo = null; // not valid
				}
			}

			// create DvrCupertinoStreamChunk for this set of DvrChunks
			LiveStreamPacketizerCupertinoChunk cupertinoStreamChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
			cupertinoStreamChunk.setStartTimecode(beginTimecode);
			// DVR output chunks are marked non-cacheable and carry the start and duration computed
			// above.
			cupertinoStreamChunk.setCacheable(false);
			cupertinoStreamChunk.setStreamMode(streamMode);
			cupertinoStreamChunk.setDuration(duration);
			if (cupertinoEncInfo != null)
			{
				// The chunk copies every encryption attribute, so later consumers of the chunk can
				// reproduce the same key settings without the original info object.
				cupertinoStreamChunk.setEncUrl(cupertinoEncInfo.getEncUrl());
				cupertinoStreamChunk.setEncRepeaterBytes(cupertinoEncInfo.getEncRepeaterBytes());
				cupertinoStreamChunk.setEncMethod(cupertinoEncInfo.getEncMethod());
				cupertinoStreamChunk.setEncIVBytes(cupertinoEncInfo.getEncIVBytes());
				cupertinoStreamChunk.setEncKeyFormat(cupertinoEncInfo.getEncKeyFormat());
				cupertinoStreamChunk.setEncKeyFormatVersion(cupertinoEncInfo.getEncKeyFormatVersion());
				cupertinoStreamChunk.setEncPlayReadyHeader(cupertinoEncInfo.getEncPlayReadyHeader());
			}
			// fill in audio values
			if (validAudio)
			{
				cupertinoStreamChunk.setCodecInfoAudio(codecInfoAudio);
			}
			// fill in video values
			if (validVideo)
			{
				cupertinoStreamChunk.setCodecInfoVideo(codecInfoVideo);
			}

			// initialize packetizer with the chunk and codec info
			packetizer.init(cupertinoStreamChunk, // the chunk
					dvrAdapterContext, // the context
					streamMode, // stream mode
					videoCodecId, // video codec id
					codecInfoVideo, // video codec info
					audioCodecId, // audio codec id
					codecInfoAudio, // audio codec info
					beginTimecode);

			DvrChunkToAMFPacketParser dvrChunkInfo = new DvrChunkToAMFPacketParser();

			// 7. create AMF packets from chunks
			List<AMFPacket> videoPackets = null;
			if (validVideo)
			{
				// The same time offset that moved the chunk start is applied to the packet
				// timecodes.
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoDvrChunk, timeOffset);
			}

			long audioPts90Offset = 0l;
			List<AMFPacket> audioPackets = null;
			if (validAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioDvrChunks, timeOffset);

				// Grab the actual start time if available
				UUIDDvrHeaderData header = dvrChunkInfo.extractHeaderInfo(audioDvrChunks);
				if (header != null)
				{
					// The audio header stores both a 90 kHz start and a millisecond start. Their
					// difference becomes a PTS correction, discarded if larger than 180 ticks (2
					// ms). Example: packetStart 1000 and packetStart90 90045 give an offset of
					// 90045 - 90000 = 45.
					long expectedTimecode90 = header.packetStart90;
					long headerTimecode = header.packetStart;
					long actualStartTimecode90 = headerTimecode * 90l;
					audioPts90Offset = expectedTimecode90 - actualStartTimecode90;
					if (Math.abs(audioPts90Offset) > 180l)
						audioPts90Offset = 0l;
				}
			}
			// capture the audio samples per frame for audio time adjustments
			if (validAudio && audioPackets != null && (audioSampleRate == -1 || audioSamplesPerFrame == -1))
			{
				MediaCodecInfoAudio mediaCodecInfoAudio = extractAudioInfoFromPacket(audioCodecId, audioPackets.get(0));
				if (mediaCodecInfoAudio != null)
				{
					audioSampleRate = mediaCodecInfoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = mediaCodecInfoAudio.getAudioSamplesPerFrame();
				}
			}

			// Audio is added before video. Collections.sort is stable, so at equal timecodes audio
			// packets stay ahead of video packets.
			List<AMFPacket> packets = new ArrayList<AMFPacket>();

			// 8. loop through all the packets and add them to the chunk
			// add audio packets
			if (audioPackets != null && !audioPackets.isEmpty())
			{
				if (audioCodecId == 2)
				{
					// drop the first audio packet for this codec
					AMFPacket audioCodecConfigPacket = audioPackets.remove(0);
				}
				packets.addAll(audioPackets);
			}

			// add video packets
			if (videoPackets != null && !videoPackets.isEmpty())
			{
				packets.addAll(videoPackets);
			}

			// sort the packets by timecode
			Collections.sort(packets, new PacketTimeComparator());
			CupertinoPacketHolder audioHolder = null;
			int audioCount = 0;
			int lastEntrySampleRate = -1;
			long audioTimecode90 = 0;
			long lastAudioTimecode = 0;
			for (AMFPacket packet : packets)
			{
				int packetType = packet.getType();
				CupertinoPacketHolder curHolder = packetToHolder(packet);
				packet.setAbsTimecode(curHolder.getTimecode());
				if (packetType == 8)
				{
					// Audio packets are forwarded only when both sample rate and samples per frame
					// are known; otherwise every audio packet is skipped and the chunk carries no
					// audio.
					if (audioSampleRate > 0 && audioSamplesPerFrame > 0)
					{
						long audioTimecode = curHolder.getTimecode();
						long audioTimecode90Value = audioTimecode * 90l + audioPts90Offset;
						// Keep the audio timestamps on the sample clock while they stay close to the packet timecodes
						if (audioCodecId == 10 || audioCodecId == 2)
						{
							// The first packet, or a change in sample rate, anchors a sample
							// counter at the packet time. Example at 44100 Hz and timecode 1000 ms
							// with no offset: 90000 ticks times 44100 / 90000 gives 44100 samples.
							if (lastEntrySampleRate == -1 || (lastEntrySampleRate != audioSampleRate))
							{
								lastEntrySampleRate = audioSampleRate;
								lastAudioTimecode = Math.round((audioTimecode * 90l + audioPts90Offset) * lastEntrySampleRate / 90000.0);
							}
							else
							{
								// Each later frame advances the counter by one frame's samples,
								// and the sample-clock time is used only if it rounds to within 1
								// ms of the packet time. Example: 1024 samples per frame and
								// packet time 1023 ms give counter 45124, which is 1023.2 ms, so
								// the tick value becomes round(45124 * 90000 / 44100) = 92090
								// instead of 92070.
								long newAudioTimecode = lastAudioTimecode + audioSamplesPerFrame;
								double time1 = newAudioTimecode * 1000.0 / lastEntrySampleRate;
								double time2 = audioTimecode;
								double deltaTimeRounded = Math.abs(Math.round(time1) - time2);
								if (((int) deltaTimeRounded) <= 1)
								{
									// Let it drift by 1 ms at most
									audioTimecode90Value = Math.round(newAudioTimecode * 90000l / ((double) lastEntrySampleRate));
									lastAudioTimecode = newAudioTimecode;
								}
								else
								{
									// correct the drift
									lastAudioTimecode = Math.round((audioTimecode * 90l + audioPts90Offset) * lastEntrySampleRate / 90000.0);
									audioTimecode90Value = audioTimecode * 90l + audioPts90Offset;
								}
							}
						}
						curHolder.setTimecode90(audioTimecode90Value);

						// A group holder takes its type, codec info and timestamps from its first
						// audio packet.
						if (audioHolder == null)
						{
							audioHolder = new CupertinoPacketHolder();
							audioHolder.setType(8);
							audioHolder.setCodecInfo(codecInfoAudio);
							audioHolder.setTimecode(audioTimecode);
							audioHolder.setTimecode90(audioTimecode90Value);
						}
						audioHolder.addHolder(curHolder);
						// A group is flushed when it reaches exactly minPackets entries. With
						// minPackets of zero or less that size is never matched, so all audio
						// accumulates in one holder that is flushed after the loop.
						if (audioHolder.getHolders().size() == minPackets)
						{
							packetizer.addToChunk(audioHolder, streamMode);
							audioCount += 1;
							audioHolder = null;
						}
					}
				}
				else if (packetType == 9)
				{
					curHolder.setCodecInfo(codecInfoVideo);
					// Video packets are not grouped; each goes straight to the packetizer with the
					// video codec info attached.
					packetizer.addToChunk(curHolder, streamMode);
				}
			}
			// Get the last remaining audio packet and add it if available
			if (audioHolder != null)
			{
				packetizer.addToChunk(audioHolder, streamMode);
				audioCount += 1;
			}

			// The audio count is the number of audio holders handed to the packetizer, not the
			// number of audio packets.
			cupertinoStreamChunk.setAudioCount(audioCount);

			// Called once, after every holder has been handed to the packetizer, before the chunk
			// is returned.
			packetizer.replaceHolder(null, true);

			if (isDebug)
				WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 51 * 49), logPrefix,
						streamStore == null ? Base64.replace("", 37 * 59) : streamStore.getContextStr(), cupertinoStreamChunk.getAudioCount(), cupertinoStreamChunk.getVideoCount(), cupertinoStreamChunk.getBlockCount(),
						cupertinoStreamChunk.getDataSize()));
			return cupertinoStreamChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 21 * 3), logPrefix, streamStore == null ? FileChunk.startsWith(1162 / 171, "") : streamStore.getContextStr()), e);
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Recovers audio codec settings from one packet, only for codec ids 10 (AAC) and 2 (MP3); any
	 * other id, a packet that is too short or an undecodable header yields null.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio mediaCodecInfoAudio = null;
		if (audioCodecId == 10)
		{
			// AAC needs at least 4 bytes; the codec config is decoded starting after the first two
			// bytes of packet data.
			AACFrame aacFrame = audioPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(audioPacket.getData(), 2) : null;
			if (aacFrame != null)
			{
				// copy the codec config, skipping the first two bytes of the packet
				byte[] audioCodecConfig = new byte[audioPacket.getSize() - 2];
				System.arraycopy(audioPacket.getData(), 2, audioCodecConfig, 0, audioCodecConfig.length);
				mediaCodecInfoAudio = new MediaCodecInfoAudio();
				mediaCodecInfoAudio.setCodecId(10);
				mediaCodecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
				mediaCodecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				mediaCodecInfoAudio.setAudioChannels(aacFrame.getChannels());
				mediaCodecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
				mediaCodecInfoAudio.setCodecConfig(audioCodecConfig);
			}
		}
		else if (audioCodecId == 2)
		{
			if (audioPacket.getSize() >= 5)
			{
				// For MP3, the four header bytes after the first data byte are copied out and
				// given to the decoder's sync check; a zero result means no frame header was
				// found.
				byte[] header = new byte[4];
				int firstByte = 0;
				MP3HeaderData mp3HeaderData = new MP3HeaderData();
				System.arraycopy(audioPacket.getData(), 1, header, 0, header.length);
				int sync = MP3BufferedDecoder.syncHeader((byte) firstByte, header, mp3HeaderData);
				if (sync != 0)
				{
					MP3BufferedDecoder.decodeHeader(sync, 0, mp3HeaderData);

					int channels = 2;
					// Only mode 3 is treated as mono; every other mode, and any value outside 0 to
					// 3, gives 2 channels.
					switch (mp3HeaderData.h_mode)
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
							channels = 1; // mono
							break;
					}

					mediaCodecInfoAudio = new MediaCodecInfoAudio();
					mediaCodecInfoAudio.setCodecId(2);
					mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
					mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
					mediaCodecInfoAudio.setAudioChannels(channels);
					mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
				}
			}
		}

		return mediaCodecInfoAudio;
	}

	/**
	 * Wraps a packet in a holder carrying its type, codec id, config flag, millisecond timecode
	 * and the same time times 90 on the 90 kHz clock. The codec id stays 0 for types other than 8
	 * (audio) and 9 (video), and the key-frame flag is set only for video.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();
		boolean isConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int packetType = packet.getType();
		int codecId = 0;
		if (packetType == 8)
		{
			codecId = FLVUtils.getAudioCodec(packet);
		}
		else if (packetType == 9)
		{
			codecId = FLVUtils.getVideoCodec(packet);
		}
		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType, codecId, isConfig, timecode, timecode * 90l);
		if (packetType == 9)
		{
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		}

		return holder;
	}

	/**
	 * A new context is built on every call from the current DVR properties, so property changes
	 * take effect on the next request.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext ctx)
	{
		WMSProperties props = getDvrProperties(ctx);
		return new DvrPlayerAdapterContextCupertino(props, ctx);
	}

	/**
	 * Orders packets by absolute timecode. The sign of the long difference is returned instead of
	 * casting it to int, which would overflow for gaps beyond the int range.
	 */
	private final class PacketTimeComparator implements Comparator<AMFPacket>
	{
		public int compare(AMFPacket packet1, AMFPacket packet2)
		{
			long diff = packet1.getAbsTimecode() - packet2.getAbsTimecode();
			if (diff < 0)
				return -1;
			else if (diff > 0)
				return 1;
			else
				return 0;
		}
	}

}
