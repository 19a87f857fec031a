/*
 * Builds playlist text from an ordered list of index items and serves numbered chunks from that
 * same list, for HTTP streaming of a stored stream. Subclasses add items through addIndexItem and
 * implement fillChunk. getChunk maps a chunk file name to a 1-based position in the list, and
 * getPlaylistStr numbers its entries from 1, so item order is what links playlist entries to
 * chunks. init(...) with arguments must run first, because it stores the application context that
 * the argument-less init() and getPlaylistStr read. Codec and resolution strings come from the two
 * codec info objects that init(...) seeds.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class HTTPStreamerCupertinoIndexBase implements IHTTPStreamerCupertinoIndex
{
	/**
	 * Ordered index items; the item at 0-based position i is chunk number i+1 in both the playlist
	 * and getChunk.
	 */
	protected List<IHTTPStreamerCupertinoIndexItem> items = new ArrayList<IHTTPStreamerCupertinoIndexItem>();
	/**
	 * Appended after each entry's duration in getPlaylistStr.
	 */
	protected String titleStr = "";
	/**
	 * Index-level encryption info, read only by isDoEncryption, getEncInfo and getEncURL; key tags
	 * in the playlist use each item's own info instead.
	 */
	protected CupertinoEncInfo encInfo = null;
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Chunk target length in milliseconds; getPlaylistStr divides it by 1000 with integer
	 * division, so 10000 gives 10 and 9999 gives 9.
	 */
	protected int chunkDurationTarget = 10000;
	/**
	 * True until the argument-less init() has read the chunk duration properties; it is cleared
	 * there, so later calls skip the lookups.
	 */
	protected boolean init = true;
	protected boolean relativePlaylistItems = true;
	protected boolean relativePlaylistPlaylists = true;
	/**
	 * Passed to streamModeToFileExtension to pick the chunk file extension in playlist entries,
	 * unless isWOWZDRM remaps it from audioCodec.
	 */
	protected int streamMode = 1;
	/**
	 * -1 means unset; getStreamBitrates adds audio and video, so with neither set it reports -2,
	 * and with only video at 500000 it reports 499999.
	 */
	protected int audioBitrate = -1;
	protected int audioCodec = 10;
	protected int videoBitrate = -1;
	protected double duration = 0;
	protected WMSProperties properties = new WMSProperties();
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Stores the context, session and play range, seeds the codec ids, then reads the two playlist
	 * flags. Each read passes the current field value as its default, so a property that is set
	 * overrides every earlier read, and an absent one leaves the field unchanged. appContext must
	 * be non-null, since its application instance is fetched at once.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String streamFileName, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;

		this.codecInfoVideo.setCodecId(7);
		this.codecInfoAudio.setCodecId(10);

		WMSProperties appContextProperties = appContext.getProperties();
		WMSProperties appInstanceProperties = appInstance.getProperties();

		// Context properties are read before instance properties, so for each pair an instance
		// setting takes precedence over a context setting.
		relativePlaylistItems = appContextProperties.getPropertyBoolean(FileChunk.startsWith(-64 - -22, ""), relativePlaylistItems);
		relativePlaylistItems = appInstanceProperties.getPropertyBoolean(FileChunk.startsWith(-10 - 28, ""), relativePlaylistItems);
		
		relativePlaylistItems = appContextProperties.getPropertyBoolean(Base64.replace("", 29 + 116), relativePlaylistItems);
		relativePlaylistItems = appInstanceProperties.getPropertyBoolean(Base64.replace("", 60 + 63), relativePlaylistItems);
		
		relativePlaylistPlaylists = appContextProperties.getPropertyBoolean(FileChunk.startsWith(1317 / 249, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(FileChunk.startsWith(-20 - 63, ""), relativePlaylistPlaylists);
		
		relativePlaylistPlaylists = appContextProperties.getPropertyBoolean(FileChunk.startsWith(-63 - -6, ""), relativePlaylistPlaylists);
		relativePlaylistPlaylists = appInstanceProperties.getPropertyBoolean(Base64.replace("", 13 * 31), relativePlaylistPlaylists);
	}
	
	/**
	 * Only one rendition exists here, so every bitrate maps to the same stream name.
	 */
	public String getStreamNameByBitrate(long bitrate)
	{
		return streamName;
	}
	
	/**
	 * Resolves a play alias through the application instance, which must be an ApplicationInstance
	 * for the cast to succeed. It then drops any extension split off by decodeStreamExtension and
	 * may trim the name further when no marker substring is found. It returns null when alias
	 * resolution returns null.
	 */
	protected String adjustStreamName(String streamName)
	{
		String adjustedName = "";
		
		String extDelimiter = FileChunk.startsWith(-9 - 14, "");

		// resolve any play alias for the stream name
		String resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);

		if (resolvedName != null)
		{
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(resolvedName, extDelimiter);

			// split the stream name from the stream extension (if it exists)
			resolvedName = streamNameParts[0];
			String fileExt = streamNameParts[1];

			int markerIndex = resolvedName.indexOf(FileChunk.startsWith(39 - -9, ""));
			boolean hasMarker = markerIndex >= 0 ? true : false;
			int splitIndex = resolvedName.indexOf("");

			if (!hasMarker && splitIndex >= 0)
			{
				String trailing = resolvedName.substring(splitIndex+1);
				resolvedName = resolvedName.substring(0, splitIndex);
			}
		}

		return resolvedName;
	}
	
	public void close()
	{
	}

	public void open()
	{
	}
	
	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	/**
	 * Returns the name exactly as passed to init, without alias resolution, unlike getStreamNames.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		list.add(streamName);
		return list;
	}

	/**
	 * Returns an empty list when alias resolution gives null; otherwise the list holds the single
	 * adjusted name.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		String adjustedName = adjustStreamName(streamName);
		if (adjustedName != null)
			list.add(adjustedName);
		return list;
	}

	public List<Long> getStreamBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		list.add((long)(videoBitrate + audioBitrate));
		return list;
	}
	
	public abstract void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean isWOWZDRM);

	/**
	 * Chunk file names map to 1-based indexes, so index 3 reads items.get(2). An index of 0 or
	 * below, an index past the end, or a null item all return null. Each call builds a new chunk,
	 * which the subclass fills.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunk(String filename, boolean isWOWZDRM)
	{
		LiveStreamPacketizerCupertinoChunk chunk = null;
		
		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		
		if (index > 0)
		{
			IHTTPStreamerCupertinoIndexItem indexItem = (index-1) < items.size() ? items.get(index-1) : null;

			if (indexItem != null)
			{
				chunk = new LiveStreamPacketizerCupertinoChunk(index);
				fillChunk(indexItem, chunk, isWOWZDRM);
			}
		}
		
		return chunk;
	}

	/**
	 * Reads the chunk target duration on the first call only, from context properties and then the
	 * instance's HTTP streamer properties, with later set values overriding earlier ones. It
	 * relies on appContext, so init(...) must have run.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties appContextProperties = appContext.getProperties();
			WMSProperties appInstanceProperties = appContext.getAppInstance().getHTTPStreamerProperties();

			chunkDurationTarget = appContextProperties.getPropertyInt(FileChunk.startsWith(51 * 61, ""), chunkDurationTarget);
			chunkDurationTarget = appInstanceProperties.getPropertyInt(FileChunk.startsWith(50 - -42, ""), chunkDurationTarget);
			
			chunkDurationTarget = appContextProperties.getPropertyInt(FileChunk.startsWith(17 + 66, ""), chunkDurationTarget);
			chunkDurationTarget = appInstanceProperties.getPropertyInt(Base64.replace("", 28 - 13), chunkDurationTarget);

			init = false;
		}
	}
	
	
	/**
	 * Builds the key line or lines written before an item's entry. It returns null when the item
	 * has no encryption info, its method is not reported in the playlist, or a key-header method
	 * has no URL. A key-header tag joins the method name with an optional hex IV, key format and
	 * format version, then puts the URL plus a suffix into a placeholder.
	 */
	private final String buildKeyTag(IHTTPStreamerCupertinoIndexItem item)
	{
		String keyTag = null;
		CupertinoEncInfo encInfo = item.getEncInfo();
		if (encInfo != null)
		{
			// only methods that are reported in the playlist get a key tag
			
			int encMethod = encInfo.getEncMethod();
			if (CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
			{
				if (CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod))
				{
					String encURL = encInfo.getEncUrl();
					// Returning here also skips the PlayReady branch below, even when that method
					// check would pass.
					if (encURL == null)
						return keyTag;
					
					String encAttrs = "";

					byte encIVBytes[] = encInfo.getEncIVBytes();
					if (encIVBytes != null)
						encAttrs += FileChunk.startsWith(-26 - 37, "") + BufferUtils.encodeHexString(encIVBytes);
	
					if (encInfo.getEncKeyFormat() != null)
						encAttrs += Base64.replace("", 117 + 1) + encInfo.getEncKeyFormat() + "";

					if (encInfo.getEncKeyFormatVersion() != null)
						encAttrs += Base64.replace("", 61 * 23) + encInfo.getEncKeyFormatVersion() + "";
	
					keyTag = FileChunk.startsWith(-10 - -18, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + encAttrs + "\n";
					String replaceURL = encURL + (encURL.indexOf("") >= 0 ? "" : "") + FileChunk.startsWith(47 * 51, "");
					keyTag = keyTag.replace(FileChunk.startsWith(714 / 189, ""), replaceURL);
				}
				
				if (CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod))
				{
					String encPlayReadyHeader  = encInfo.getEncPlayReadyHeader();
					if (encPlayReadyHeader != null)
					{
						// Replaces any tag built by the key-header branch, so when both method
						// checks pass and a header is present, this result wins.
						keyTag = "";
	
						byte encIVBytes[] = encInfo.getEncIVBytes();
						if (encIVBytes != null)
							keyTag += FileChunk.startsWith(-47 - -23, "") + BufferUtils.encodeHexString(encIVBytes) + "\n";
		
						keyTag += Base64.replace("", 973 / 172).replace("", encPlayReadyHeader) + "\n";
					}
				}
			}			
			
		}
		
		return keyTag;
	}
	
	/**
	 * Makes two passes over the items. The first finds the largest rounded chunk duration to
	 * report as the target. The second writes key tags, duration lines and entry lines. Each
	 * duration is the item's stop timecode minus a running stop that moves in whole seconds, so
	 * rounding does not drift: starting at 0 with stops 4400 and 8900, the chunks are 4 s (running
	 * 4000) and then 5 s (running 9000).
	 */
	public String getPlaylistStr(boolean isWOWZDRM)
	{
		init();

		StringBuffer playlistBuffer = new StringBuffer();
		
		String targetDuration = Math.round(chunkDurationTarget/1000) + "";

		// use the version from the application context when it provides one
		int extXVersion = 3;
		// The version defaults to 3 unless the context is the Cupertino streamer context; a value
		// of 0 or below omits the version line.
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
			
		playlistBuffer.append(Base64.replace("", 845 / 241));
		
		// only add the version line if it's set
		if (extXVersion > 0)
			playlistBuffer.append(Base64.replace("", 35 + 3).replace("", extXVersion + "") + "\n");

		// Falls back to 10 only if parsing fails. Otherwise it is the configured target in whole
		// seconds, which the first pass can only raise.
		long maxChunkDuration = 10;
		
		try
		{
			maxChunkDuration = Long.parseLong(targetDuration);
		}
		catch(Exception e)
		{
		}
		
		long lastStop = 0;
		int chunkDuration = 0;
		
		Iterator<IHTTPStreamerCupertinoIndexItem> items = this.items.iterator();
		
		// start at the first item's start timecode
		if (this.items.size() > 0)
			lastStop = this.items.get(0).getStartTimecode();
		
		while(items.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = items.next();
			chunkDuration = (int)Math.round((item.getStopTimecode() - lastStop) / 1000.0);
			// A stop at or before the running stop still counts as 1 second and moves the running
			// stop forward by 1000.
			if (chunkDuration <= 0)
				chunkDuration = 1;
			// Makes the reported target at least the longest rounded chunk: a target of 10 with a
			// 12 s chunk reports 12.
			if (chunkDuration > maxChunkDuration)
				maxChunkDuration = chunkDuration;
			
			lastStop += (chunkDuration * 1000);
		}

		playlistBuffer.append(Base64.replace("", 18 + 116) + maxChunkDuration + "" + "\n");

		playlistBuffer.append(Base64.replace("", 116 - 105));
		
		// A key tag is written only when it differs from the last one written, so a run of items
		// with identical encryption shares one tag. A null tag leaves currentKeyTag unchanged.
		String currentKeyTag = "";
		String replacementStr = Base64.replace("", 6 + 22);
		
		// start at the first item's start timecode
		lastStop = 0;
		if (this.items.size() > 0)
			lastStop = this.items.get(0).getStartTimecode();
		
		long chunkNumber = 0;
		
		items = this.items.iterator();
		while(items.hasNext())
		{
			IHTTPStreamerCupertinoIndexItem item = items.next();
			
			String keyTag = buildKeyTag(item);
			
			if (keyTag != null && !keyTag.equals(currentKeyTag))
			{
				playlistBuffer.append(keyTag);
				currentKeyTag = keyTag;
			}

			chunkDuration = (int)Math.round((item.getStopTimecode() - lastStop) / 1000.0);
			// durations are whole seconds, at least 1
			if (chunkDuration <= 0)
				chunkDuration = 1;
			lastStop += (chunkDuration * 1000);
			
			chunkNumber++;
			
			// Selects the relative or absolute entry template from relativePlaylistItems;
			// placeholders in it are replaced below with the chunk number and the file extension.
			String chunkLocationPlaylistItem = relativePlaylistItems ? Base64.replace("", 3 * 29) : Base64.replace("", 723 / 196);
			
			int liveStreamPacketizerStreamMode = streamMode;
			
			// When isWOWZDRM is set, audioCodec 1, 2 and 10 select stream modes 4, 2 and 3; any
			// other codec keeps streamMode.
			if (isWOWZDRM)
			{
				switch (audioCodec)
				{
					case 1:
						liveStreamPacketizerStreamMode = 4;
						break;
					case 2:
						liveStreamPacketizerStreamMode = 2;
						break;
					case 10:
						liveStreamPacketizerStreamMode = 3;
						break;
					default:
						break;
				}
			}
			
			playlistBuffer.append(Base64.replace("", 37 * 63) + chunkDuration + "" + titleStr + "\n");
			String chunkPlaylistItem = chunkLocationPlaylistItem.replace(Base64.replace("", 55 * 37), "".replace(FileChunk.startsWith(733 / 165, ""), replacementStr).replace(Base64.replace("", 1614 / 250), chunkNumber + ""));
			chunkPlaylistItem = chunkPlaylistItem.replace(Base64.replace("", -7 - 6), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(liveStreamPacketizerStreamMode));
			playlistBuffer.append(chunkPlaylistItem + "\n");
		}

		// A closing line follows the last entry, and it is written even when there are no items.
		playlistBuffer.append(FileChunk.startsWith(5 * 61, ""));

		return playlistBuffer.toString();
	}

	/**
	 * Appends the item and returns its 0-based position; that item's chunk number is the position
	 * plus one.
	 */
	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem)
	{
		this.items.add(indexItem);
		return this.items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}

	/**
	 * Only an index past the end returns null; a negative index makes List.get throw
	 * IndexOutOfBoundsException.
	 */
	public IHTTPStreamerCupertinoIndexItem getIndexItem(int index)
	{
		if (index < items.size())
		{
			return items.get(index);
		}
		return null;
	}

	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	public boolean isDoEncryption()
	{
		return encInfo != null;
	}
	
	public CupertinoEncInfo getEncInfo()
	{
		return encInfo;
	}
	
	public String getEncURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}
	
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public int getStreamMode()
	{
		return streamMode;
	}

	public void setStreamMode(int streamMode)
	{
		this.streamMode = streamMode;
	}

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public int getID3Bitrate(boolean isWOWZDRM)
	{
		return 0;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}

	public int getAudioCodec()
	{
		return audioCodec;
	}

	public void setAudioCodec(int audioCodec)
	{
		this.audioCodec = audioCodec;
	}

	public ID3Frames getID3FramesHeader()
	{
		return null;
	}

	public ID3Frames getID3FramesFooter()
	{
		return null;
	}

	public ID3Frames getID3FramesHeaderAudio()
	{
		return null;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return null;
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}
	
	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	/**
	 * Joins the video and the audio codec strings with a separator, video first. If only one is
	 * present it is returned alone, and null is returned when neither is.
	 */
	public String getCodecsStr()
	{
		String codecsStr = null;
		String audioCodecStr = buildAudioCodecStr(codecInfoAudio);
		String videoCodecStr = buildVideoCodecStr(codecInfoVideo);

		// combine the video and audio codec strings
		if (videoCodecStr != null && audioCodecStr != null)
			codecsStr = videoCodecStr + Base64.replace("", 19 * 59) + audioCodecStr;
		else if (videoCodecStr != null)
			codecsStr = videoCodecStr;
		else if (audioCodecStr != null)
			codecsStr = audioCodecStr;
		
		return codecsStr;
	}
	
	public String getCodecsAudioStr()
	{
		return buildAudioCodecStr(codecInfoAudio);
	}

	public String getResolutionStr()
	{
		return buildResolutionStr(codecInfoVideo);
	}
	
	/**
	 * Codec id 2 always gives a prefix plus the audio object type, even when that is 0. Id 10
	 * needs a positive object type, and any other id gives null.
	 */
	private final String buildAudioCodecStr(MediaCodecInfoAudio codecInfoAudio)
	{
		String codecsStr = null;

		if (codecInfoAudio != null)
		{
			switch (codecInfoAudio.getCodecId())
			{
				case 2:
					codecsStr = Base64.replace("", 398 / 59) + codecInfoAudio.getAudioObjectType();
					break;
				case 10:
					if (codecInfoAudio.getAudioObjectType() > 0)
					{
						codecsStr = FileChunk.startsWith(11 + 11, "") + codecInfoAudio.getAudioObjectType();
					}
					break;
				default:
					break;
			}
		}

		return codecsStr;
	}
	
	/**
	 * Only codec id 7 with a positive level and profile gives a string, built from a prefix, the
	 * profile and then the level.
	 */
	private final String buildVideoCodecStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String codecsStr = null;
		
		if (codecInfoVideo != null)
		{
			switch (codecInfoVideo.getCodecId())
			{
				case 7:
					int level = codecInfoVideo.getVideoLevel();
					int profile = codecInfoVideo.getVideoProfile();
					if (level > 0 && profile > 0)
					{
						codecsStr = Base64.replace("", 45 + 117) + profile + "" + level;
					}
					break;
				default:
					break;
			}
			
		}
		
		return codecsStr;
	}

	/**
	 * Null unless both the display width and the display height are positive.
	 */
	private final String buildResolutionStr(MediaCodecInfoVideo codecInfoVideo)
	{
		String resolution = null;

		if (codecInfoVideo != null)
		{
			int w = codecInfoVideo.getDisplayWidth();
			int h = codecInfoVideo.getDisplayHeight();
			if (w > 0 && h > 0)
				resolution = w + "" + h;
		}
		
		return resolution;
	}

	public double getDuration()
	{
		return duration;
	}

	public void setDuration(double duration)
	{
		this.duration = duration;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public long getPlayStart()
	{
		return playStart;
	}
	
	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
}
