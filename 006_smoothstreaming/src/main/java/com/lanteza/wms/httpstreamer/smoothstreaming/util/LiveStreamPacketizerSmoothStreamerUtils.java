/*
 * Builds a live smooth-streaming playlist from a stream's media list, and loads per-stream
 * encryption key info from a key file. parseLivePlaylist takes the media list's first segment and
 * walks its renditions twice. The first walk, over type 8, records an audio stream name and
 * bitrate on the playlist. The second walk, over type 9, adds one entry per distinct total
 * bitrate. Whichever walk first finds a rendition with a resolved play alias creates the playlist
 * and copies that rendition's bitrates and type onto it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	public static final String PROTECTIONHEADER_SYSTEMID = "";
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<SmoothStreamingMedia></SmoothStreamingMedia>";
	public static final String CRLF_STR = "\n";
	/**
	 * The brace-wrapped constants are substitution tokens; QUALITYINDEXPLACHOLDER is instead the
	 * literal attribute text Index="0".
	 */
	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";
	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Returns null when the key file is absent, when parsing yields nothing, or when the parsed
	 * info is incomplete, so a non-null result is always complete.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		IApplicationInstance instanceObj = appInstance;
		PlayReadyKeyInfo keyInfo = null;

		String keyPath = instanceObj.getStreamKeyPath();
		// The path is the instance key path, a slash, the stream name, then a fixed suffix string.
		File keyFile = new File(keyPath + "/" + streamName + FileChunk.startsWith(538 / 105, ""));
		if (keyFile.exists())
			keyInfo = PlayReadyUtils.parseKeyFile(keyFile, FileChunk.startsWith(1034 / 174, ""));

		// Incomplete key info is dropped so callers never receive a partial key.
		if (keyInfo != null && !keyInfo.isComplete())
			keyInfo = null;

		return keyInfo;
	}

	/**
	 * Returns null after a logged warning when there is no media list, no first segment or no
	 * renditions, and also when no rendition alias resolves. An exception is logged and whatever
	 * playlist was built before it is still returned.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext httpStreamerAppContext, String sourceStreamName, String sourceStreamExt, IHTTPStreamerSession httpStreamerSession)
	{
		SmoothStreamingLivePlaylist playlist = null;

		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
		// Stream label for log messages; app "live", instance "main", ext "smil" and name "cam"
		// give "live/main/smil:cam".
		String iStr = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + sourceStreamExt + ":" + sourceStreamName;

		try
		{
			MediaList medialist = MediaListUtils.parseMediaList(appInstance, sourceStreamName, sourceStreamExt, httpStreamerSession);
			if (medialist == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.startsWith(106 + 123, "") + iStr + FileChunk.startsWith(29 * 37, ""));
				return null;
			}

			// Only the first segment's renditions are read.
			MediaListSegment segment1 = medialist.getFirstSegment();
			if (segment1 == null)
			{

				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.startsWith(19 - -3, "") + iStr + Base64.replace("", 696 / 119));
				return null;
			}

			Iterator i;
			List<MediaListRendition> renditions = segment1.getRenditions();
			int renditionCnt = renditions.size();
			if (renditionCnt <= 0)
			{

				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.startsWith(1255 / 182, "") + iStr + Base64.replace("", 2 - -19));
				return null;
			}

			// Each type 8 rendition whose audio-only flag is clear and whose alias resolves
			// overwrites the audio name and bitrate, so the last such rendition wins.
			for (i = renditions.iterator(); i.hasNext();)
			{
				MediaListRendition rendition = (MediaListRendition) i.next();
				if (rendition.getType() != 8 || rendition.isWowzaAudioOnly())
					continue;
				String defaultExt = FileChunk.startsWith(376 / 82, "");
				String renditionName = rendition.getName();
				String bitRateNum = rendition.getBitrateTotal() + "";
				// A null alias skips the rendition; a non-ApplicationInstance here throws
				// ClassCastException, which the outer catch logs.
				String aliasName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(renditionName);
				if (aliasName != null)
				{
					// parts[0] is the stream name and parts[1] its extension, with defaultExt used
					// when none is given.
					String parts[] = ModuleUtils.decodeStreamExtension(aliasName, defaultExt);
					String playStreamName = parts[0];
					String playStreamExt = parts[1];

					String queryStr = "";
					// Unless the name contains the string tested here, text after the first '?' is
					// split off; "cam?x=1" becomes name "cam" with queryStr "x=1".
					boolean keepQuery = playStreamName.indexOf(Base64.replace("?)(", 834 / 145)) >= 0;
					int qPos = playStreamName.indexOf("?");
					if (!keepQuery && qPos >= 0)
					{
						queryStr = playStreamName.substring(qPos + 1);
						playStreamName = playStreamName.substring(0, qPos);
					}

					boolean isNewPlaylist = false;
					if (playlist == null)
					{
						playlist = new SmoothStreamingLivePlaylist();
						isNewPlaylist = true;
					}

					playlist.setAudioStreamName(playStreamName);
					playlist.setAudioBitrate(bitRateNum);

					// Only the rendition that created the playlist sets its entry bitrates and
					// type.
					if (isNewPlaylist)
					{
						playlist.setEntryBitrateTotal(rendition.getBitrateTotal());
						playlist.setEntryBitrateAudio(rendition.getBitrateAudio());
						playlist.setEntryBitrateVideo(rendition.getBitrateVideo());
						playlist.setEntryType(rendition.getType());
					}

				}
			}

			// The second walk turns each type 9 rendition into a playlist entry keyed by its total
			// bitrate as a string.
			for (i = renditions.iterator(); i.hasNext();)
			{
				MediaListRendition rendition = (MediaListRendition) i.next();
				if (rendition.getType() != 9)
					continue;
				String defaultExt = Base64.replace("", -39 - -58);
				String renditionName = rendition.getName();
				String bitRateNum = rendition.getBitrateTotal() + "";
				int bitRateNum2 = 0;
				// A parse failure is swallowed and leaves the numeric bitrate at 0.
				try
				{
					bitRateNum2 = Integer.parseInt(bitRateNum);
				}
				catch (Exception e)
				{}
				String aliasName = "";
				aliasName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(renditionName);

				if (aliasName != null)
				{
					String parts[] = ModuleUtils.decodeStreamExtension(aliasName, defaultExt);
					String playStreamName = parts[0];
					String playStreamExt = parts[1];

					String queryStr = "";
					boolean keepQuery = playStreamName.indexOf(Base64.replace("", 55 * 41)) >= 0;
					int qPos = playStreamName.indexOf("?");
					if (!keepQuery && qPos >= 0)
					{
						queryStr = playStreamName.substring(qPos + 1);
						playStreamName = playStreamName.substring(0, qPos);
					}

					boolean isNewPlaylist = false;
					if (playlist == null)
					{
						playlist = new SmoothStreamingLivePlaylist();
						isNewPlaylist = true;
					}

					// Entries are unique per bitrate key: with two renditions at 800000, the first
					// is kept and the second is logged and skipped.
					if (playlist.contains(bitRateNum))
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.replace("", 9 - 16) + iStr + FileChunk.startsWith(12 - 58, "") + bitRateNum);
						continue;
					}

					SmoothStreamingLivePlaylistEntry playlistEntry = new SmoothStreamingLivePlaylistEntry();
					playlistEntry.setBitrate(bitRateNum);
					playlistEntry.setPlaylistBitrate(bitRateNum);
					playlistEntry.setStreamName(playStreamName);
					playlistEntry.setStreamExt(playStreamExt);
					playlistEntry.setBitrateNum(bitRateNum2);

					playlistEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
					playlistEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
					playlistEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
					playlistEntry.setEntryType(rendition.getType());

					// Reached only when the first walk created no playlist, so the first type 9
					// entry supplies the playlist's bitrates and type.
					if (isNewPlaylist)
					{
						playlist.setEntryBitrateTotal(rendition.getBitrateTotal());
						playlist.setEntryBitrateAudio(rendition.getBitrateAudio());
						playlist.setEntryBitrateVideo(rendition.getBitrateVideo());
						playlist.setEntryType(rendition.getType());
					}

					// The key matches the one checked by contains above.
					playlist.put(bitRateNum, playlistEntry);
				}
			}

		}
		catch (Exception e)
		{
			// The error is logged with the exception text rather than rethrown.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(FileChunk.startsWith(19 * 63, "") + iStr + Base64.replace("^>%", 466 / 137) + e.toString());
		}

		return playlist;
	}
}
