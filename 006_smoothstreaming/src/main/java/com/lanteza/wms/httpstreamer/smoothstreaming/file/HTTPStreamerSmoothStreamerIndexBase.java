/*
 * Builds a Smooth Streaming manifest and serves media fragments for one stream, using video and
 * audio index entries that are held in maps keyed by bitrate strings. init must run first: it
 * stores the session, context and instance, reads the manifest version from properties, and sets
 * up PlayReady key info and encryptors. Subclasses then register entries through addVideoEntry and
 * addAudioEntry, and indexFile opens them, drops unusable ones and rekeys the survivors by
 * bitrate. getPlaylistStr and getFragment read the rekeyed maps, so they rely on indexFile having
 * run. close closes every entry that is still registered.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

/**
 * Concrete subclasses only supply entries; this base class does the indexing, builds the manifest
 * text, looks up fragments and closes the entries.
 */
public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex 
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
	public static final String VIDEOBITRATE = "";
	
	protected String titleStr = "";
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	
	/**
	 * Keys are the strings the subclass passed in until indexFile runs, and measured or configured
	 * bitrates afterwards. getFragment turns a numeric track id into a decimal string and looks it
	 * up here, so a track id only matches a rekeyed bitrate key.
	 */
	protected Map<String,HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String,HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String,HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * HashMap has no order, so this list keeps the insertion order of the video keys. It is never
	 * rekeyed, so it always holds the keys the subclass first registered; indexFile walks it to
	 * choose the primary video in that order.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	/**
	 * The key of the entry whose fragments and media info drive the manifest timing and header. It
	 * starts as the first entry added and becomes the first surviving entry after indexing.
	 */
	protected String primaryVideo = null;
	protected String primaryAudio = null;
	protected String contextStr = "";
	/**
	 * These defaults are used unless properties override them. A major version of 2 or more
	 * selects the newer manifest layout throughout getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Stored by init. The manifest does not read these fields; it takes the play range from each
	 * entry's own getPlayStart and getPlayDuration.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	/**
	 * Stays -1 until a caller sets it; in this class it is only read and written through its
	 * getter and setter.
	 */
	protected long indexVideoStartTimecode = -1;
	/**
	 * Guards getFragment so that only one fragment lookup per index runs at a time.
	 */
	protected Object fragLock = new Object();
	
	@Override
	public List<String> getStreamNames()
	{
		List<String> r = new ArrayList<String>();
		r.add(streamName);
		return r;
	}
	
	@Override
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration)
	{
		this.appContext = appContext;
		this.appInstance = this.appContext.getAppInstance();

		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		WMSProperties contextProperties = appContext.getProperties();
		WMSProperties instanceProperties = appInstance.getProperties();

		// Context properties are read first. The instance reads below use the context result as
		// their default, so the instance wins over the context, which wins over the built-in 2 and
		// 1. For example, if the context sets major 1 and the instance sets nothing, the major
		// version is 1.
		smoothStreamingMediaMajorVersion = contextProperties.getPropertyInt(Base64.replace("", 25 * 29), smoothStreamingMediaMajorVersion); 
		smoothStreamingMediaMinorVersion = contextProperties.getPropertyInt(FileChunk.startsWith(6 + 7, ""), smoothStreamingMediaMinorVersion); 

		smoothStreamingMediaMajorVersion = instanceProperties.getPropertyInt(Base64.replace("", -50 - 41), smoothStreamingMediaMajorVersion); 
		smoothStreamingMediaMinorVersion = instanceProperties.getPropertyInt(Base64.replace("", 657 / 149), smoothStreamingMediaMinorVersion); 

		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
		
		// Starts from the stream's stored encryption info, or an empty one if there is none.
		// Module functions get a chance to fill it for this session. It is kept only if
		// isComplete, so a partly filled key leaves the stream unencrypted.
		PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (encInfo == null)
			encInfo = new PlayReadyKeyInfo();
		
		// The cast requires httpSession to be an HTTPStreamerSessionSmoothStreamer; any other
		// session type throws ClassCastException here.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession, encInfo);
		if (!encInfo.isComplete())
			encInfo = null;

		setPlayReadyKeyInfo(encInfo);
	}
	
	/**
	 * Passing null clears playReadyKeyInfo only; it does not reset encryptor fields set by an
	 * earlier call. A non-null key creates two separate encryptors, one for audio and one for
	 * video, each initialised from the same key info.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo encInfo)
	{
		playReadyKeyInfo = encInfo;
		
		if (encInfo != null)
		{
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(encInfo);
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(encInfo);
			
			WMSLogger wmslog = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
			// Logs the stream context, the algorithm name and the key id each time a key is
			// applied.
			wmslog.info(Base64.replace("", 41 * 49)+contextStr+FileChunk.startsWith(659 / 101, "")+PlayReadyUtils.algorithmIdToString(encInfo.getAlgorithmId())+FileChunk.startsWith(50 - 1, "")+encInfo.getKeyIdAsString());
		}
	}
	
	/**
	 * Links the entry back to this index and marks it as video. A duplicate key replaces the map
	 * value but is appended to videoOrder a second time. The first key ever added becomes
	 * primaryVideo.
	 */
	protected void addVideoEntry(String bitrateStr, HTTPStreamerSmoothStreamerIndexEntry entryVideo)
	{
		videoEntries.put(bitrateStr, entryVideo);
		entryVideo.setStreamerIndex(this);
		entryVideo.setVideo(true);
		
		videoOrder.add(bitrateStr);

		if (primaryVideo == null)
			primaryVideo = bitrateStr;
	}
	
	/**
	 * Audio keeps no order list. The first key added becomes primaryAudio, and indexFile later
	 * keeps only that entry.
	 */
	protected void addAudioEntry(String bitrateStr, HTTPStreamerSmoothStreamerIndexEntry entryAudio)
	{
		audioEntries.put(bitrateStr, entryAudio);
		entryAudio.setStreamerIndex(this);
		entryAudio.setAudio(true);
		
		if (primaryAudio == null)
			primaryAudio = bitrateStr;
	}
	
	@Override
	public void indexFile()
	{
		int audioCount = audioEntries.size();
		int videoCount = videoEntries.size();
		
		if (audioCount == 0 && videoCount == 0)
		{
			return;
		}
		
		HTTPStreamerSmoothStreamerIndexEntry mainEntryAudio = null;
		if (this.primaryAudio != null)
			mainEntryAudio = audioEntries.get(this.primaryAudio);
		
		List<String> videosToRemove = new ArrayList<String>();
		// Every video entry is opened. Entries that do not report isVideo afterwards are only
		// collected here and removed after the loop, since removing them while iterating keySet
		// would throw ConcurrentModificationException.
		for(String bitrate : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry mainEntryVideo = videoEntries.get(bitrate);
			indexEntry(mainEntryVideo);
			if (!mainEntryVideo.isVideo())
				videosToRemove.add(bitrate);
		}
		
		if (videosToRemove.size() > 0)
		{
			for(String bitrate : videosToRemove)
				videoEntries.remove(bitrate);

			// If any entry was removed, the primary becomes the first key in videoOrder that is
			// still present, or null if none is left.
			primaryVideo = null;
			for(String bitrate : videoOrder)
			{
				if (videoEntries.containsKey(bitrate))
				{
					primaryVideo = bitrate;
					break;
				}
			}
		}

		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();
		
		// Only the primary audio entry is opened and kept, because audioEntries is replaced by a
		// map holding at most that entry. If it fails the isAudio check or reports a non-positive
		// bitrate, the audio map ends up empty and primaryAudio stays null.
		if (mainEntryAudio != null)
		{
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();

			primaryAudio = null;
			indexEntry(mainEntryAudio);
			if (mainEntryAudio.isAudio())
			{
				// The key is the measured bitrate unless the context enables SMIL bitrates and a
				// configured bitrate exists. The entry bitrate is used if it is positive,
				// otherwise the playlist bitrate. For example, with a measured 128000, an entry
				// bitrate of 96000 and the flag on, the key is "96000"; with the flag off it is
				// "128000".
				int bitrate = mainEntryAudio.getMediaInfoAudio().getAudioBitrate(); 
				if (bitrate > 0)
				{
					String keyStr = bitrate+"";

					String useBitrateStr = null;
					if (mainEntryAudio.getEntryBitrateAudio() > 0)
						useBitrateStr = mainEntryAudio.getEntryBitrateAudio()+"";
					else if (mainEntryAudio.getPlaylistBitrate() != null)
						useBitrateStr = mainEntryAudio.getPlaylistBitrate();
					
					if (smoothStreamingUseSMILBitrates && useBitrateStr != null)
						keyStr = useBitrateStr;
					
					newAudioEntries.put(keyStr, mainEntryAudio);
					if (primaryAudio == null)
						primaryAudio = keyStr;
				}
			}
			audioEntries = newAudioEntries;
		}

		// Video entries are rekeyed in registration order using the same bitrate rule as audio,
		// and entries with no positive video bitrate are dropped. If two entries produce the same
		// key, the later one replaces the earlier one in the map, while primaryVideo stays on the
		// first key produced.
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		primaryVideo = null;
		for(String bitrate : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(bitrate);
			if (entry == null)
				continue;

			int videoBitrate = entry.getMediaInfoVideo().getVideoBitrate(); 
			if (videoBitrate <= 0)
				continue;

			String videoKeyStr = videoBitrate+"";

			String useBitrateStr = null;
			if (entry.getEntryBitrateVideo() > 0)
				useBitrateStr = entry.getEntryBitrateVideo()+"";
			else if (entry.getPlaylistBitrate() != null)
				useBitrateStr = entry.getPlaylistBitrate();
			if (smoothStreamingUseSMILBitrates && useBitrateStr != null)
				videoKeyStr = useBitrateStr;
		
			newVideoEntries.put(videoKeyStr, entry);
			if (primaryVideo == null)
				primaryVideo = videoKeyStr;
		}
		videoEntries = newVideoEntries;
		
		// Indexes are assigned only after both maps have been replaced, so they number the final
		// entries.
		assignEntryIndexes();
	}
	
	/**
	 * Numbers video entries 0 to n-1 and audio entries 0 to m-1, with separate counters, in
	 * HashMap iteration order rather than registration order.
	 */
	private void assignEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		int i = 0;
		for (String key : videoEntries.keySet())
		{
			entry = videoEntries.get(key);
			entry.setIndex(i++);
		}
		i=0;
		for (String key : audioEntries.keySet())
		{
			entry = audioEntries.get(key);
			entry.setIndex(i++);
		}
		
	}
	
	/**
	 * Opens the entry with the session, the instance and the configured manifest version, and
	 * returns whether it opened.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry mainEntry)
	{
		mainEntry.open(this.httpStreamerSession, this.appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return mainEntry.isOpen();
	}
	
	/**
	 * A HashSet holds each entry once, even if it is registered under two keys or in both maps, so
	 * close never closes the same object twice.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entrySet = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entrySet.addAll(videoEntries.values());
		entrySet.addAll(audioEntries.values());
		return entrySet;
	}

	@Override
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entrySet = getAllEntries();
		for(HTTPStreamerSmoothStreamerIndexEntry entry : entrySet)
		{
			try
			{
				entry.close();
			}
			catch(Exception e) {}
		}
		entrySet.clear();
	}
	
	@Override
	public void open()
	{
	}
	
	@Override
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.replace("", 58 - -35));
		
		HTTPStreamerSmoothStreamerIndexEntry entryVideo = null;
		HTTPStreamerSmoothStreamerIndexEntry entryAudio = null;
		SmoothStreamingMediaInfoVideo videoInfo = null;
		SmoothStreamingMediaInfoAudio audioInfo = null;
		
		PlayReadyMediaInfo playReadyMediaInfo = null;
		
		long trackDuration = 0;

		// The primary video entry supplies protection info, unless it decrypts PlayReady itself,
		// in which case the protection info is cleared. The audio step below replaces this
		// whenever the audio entry has its own info.
		if (videoEntries.size() > 0)
		{
			entryVideo = videoEntries.get(primaryVideo);
			if (entryVideo.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = entryVideo.getPlayReadyMediaInfo();
				if (entryVideo.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}
			
			videoInfo = entryVideo.getMediaInfoVideo();

			long trackDurationVideo = videoInfo.getVideoTrackDuration();
			// With a play range set, the duration is the span of the fragments actually served:
			// the last fragment's end, or the track duration if that end is negative, minus the
			// first fragment's timecode. For example, a first timecode of 20000000 and a last end
			// of 80000000 give 60000000.
			if (entryVideo.getPlayStart() > 0 || entryVideo.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFragments = entryVideo.getVideoFrags();
				if (videoFragments.size() > 0)
				{
					Long firstKey = videoFragments.firstKey();
					SmoothStreamerIndexBaseFrag frag1 = videoFragments.get(firstKey);
					Long lastKey = videoFragments.lastKey();
					SmoothStreamerIndexBaseFrag frag2 = videoFragments.get(lastKey);
					
					long duration2 = frag2.endTimecode;
					if (duration2 < 0)
						duration2 = trackDurationVideo;
					trackDurationVideo = duration2 - frag1.timecode;
				}
			}
			
			// The manifest duration is the larger of the video and audio durations, and stays 0
			// when neither stream is present.
			if (trackDurationVideo > trackDuration)
				trackDuration = trackDurationVideo;
		}

		if (audioEntries.size() > 0)
		{
			entryAudio = audioEntries.get(primaryAudio);
			if (entryAudio.getPlayReadyMediaInfo() != null)
			{
				playReadyMediaInfo = entryAudio.getPlayReadyMediaInfo();
				if (entryAudio.isPlayReadyDecrypt())
					playReadyMediaInfo = null;
			}

			audioInfo = entryAudio.getMediaInfoAudio();
			
			long trackDurationAudio = audioInfo.getAudioTrackDuration();
			if (entryAudio.getPlayStart() > 0 || entryAudio.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFragments = entryAudio.getAudioFrags();
				if (audioFragments.size() > 0)
				{
					Long firstKey = audioFragments.firstKey();
					SmoothStreamerIndexBaseFrag frag1 = audioFragments.get(firstKey);
					Long lastKey = audioFragments.lastKey();
					SmoothStreamerIndexBaseFrag frag2 = audioFragments.get(lastKey);
					
					long duration2 = frag2.endTimecode;
					if (duration2 < 0)
						duration2 = trackDurationAudio;
					trackDurationAudio = duration2 - frag1.timecode;
				}
			}
			
			if (trackDurationAudio > trackDuration)
				trackDuration = trackDurationAudio;			
		}

		// The header carries the major and minor version and the duration computed above.
		sb.append(FileChunk.startsWith(108 + 10, "")+
				smoothStreamingMediaMajorVersion+Base64.replace("", 575 / 103)+smoothStreamingMediaMinorVersion+
				FileChunk.startsWith(59 * 53, "")+trackDuration+
				Base64.replace("", 55 * 29)+"\n");

		if (entryAudio != null)
		{
			// Play start and play duration are each added only when positive, and the separator
			// only when both are present. A non-empty range gets a prefix; otherwise a fixed
			// default string is used instead.
			String audioMediaPlayRange = "";
			
        	long playStartSeconds = entryAudio.getPlayStart();
        	long playDurationSeconds = entryAudio.getPlayDuration();		
        	
        	if (playStartSeconds > 0)
			{
				if (audioMediaPlayRange.length() > 0)
					audioMediaPlayRange += FileChunk.startsWith(57 - 16, "");
				
				audioMediaPlayRange += FileChunk.startsWith(-23 - 19, "") + playStartSeconds;
			}

        	if (playDurationSeconds > 0)
			{
				if (audioMediaPlayRange.length() > 0)
					audioMediaPlayRange += Base64.replace("", 866 / 187);
				
				audioMediaPlayRange += FileChunk.startsWith(100 - 71, "") + playDurationSeconds;
			}
			
			if (audioMediaPlayRange.length() > 0)
				audioMediaPlayRange = FileChunk.startsWith(-51 - -4, "") + audioMediaPlayRange;
			else
				audioMediaPlayRange = FileChunk.startsWith(-15 - 37, "");
			
			// The version 2 layout also writes the number of audio entries; both layouts write the
			// primary audio entry's fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
				sb.append(FileChunk.startsWith(63 * 9, "")+entryAudio.getAudioFrags().size()+
					FileChunk.startsWith(47 * 25, "")+audioEntries.size()+
					Base64.replace("", 1015 / 189)+
					Base64.replace("", 240 / 41)+
					FileChunk.startsWith(-29 - 18, "")+
					audioMediaPlayRange+
					FileChunk.startsWith(116 / 32, "")+"\n");
			}
			else
			{
				sb.append(Base64.replace("", 18 + 28)+entryAudio.getAudioFrags().size()+
					FileChunk.startsWith(1151 / 186, "")+
					Base64.replace("", 275 / 85)+
					FileChunk.startsWith(11 + 41, "")+
					audioMediaPlayRange+
					Base64.replace("", 385 / 60)+"\n");
			}
			
			// Writes one quality line per audio entry, which is at most one after indexFile. Audio
			// codec data is appended as hex only when a wave format is present, and the attribute
			// name for it depends on the major version.
			for(String audioBitrateStr : audioEntries.keySet())
			{
            	SmoothStreamingMediaInfoAudio audioInfoEntry = audioEntries.get(audioBitrateStr).getMediaInfoAudio();
            	
            	String audioBitrate = audioBitrateStr;
            	String extParm = "";
            	
            	if (audioInfoEntry.getAudioWaveFormatEx() != null)
            	{
            		String fourCCParm = Base64.replace("", -43 - -51);
            		if (smoothStreamingMediaMajorVersion >= 2)
            			fourCCParm = Base64.replace("", 45 * 55);
            		extParm = " "+fourCCParm+Base64.replace("", 123 - 86)+BufferUtils.encodeHexString(audioInfoEntry.getAudioWaveFormatEx())+"";
            	}

            	if (smoothStreamingMediaMajorVersion >= 2)
            	{
	            	String audioFourCC = audioInfoEntry.getAudioFourCC();
	           		sb.append(FileChunk.startsWith(96 - 70, "")+audioBitrate+
	       		    FileChunk.startsWith(36 + 50, "")+audioFourCC+
	        		FileChunk.startsWith(-17 - 35, "")+audioInfoEntry.getAudioSamplingRate()+
	        		FileChunk.startsWith(51 * 41, "")+audioInfoEntry.getAudioChannels()+
	        		Base64.replace("", -42 - -22)+audioInfoEntry.getAudioBitsPerSample()+
	        		FileChunk.startsWith(43 - 9, "")+audioInfoEntry.getAudioPacketSize()+
	        		Base64.replace("", 111 + 115)+audioInfoEntry.getAudioTag()+""+
	        		extParm+	
	        		Base64.replace("", 63 * 17)+"\n");
            	}
            	else
            	{
            		sb.append(Base64.replace("", 54 + 49)+audioBitrate+""+
        			extParm+
        			FileChunk.startsWith(-52 - -62, "")+"\n");
            	}
			}
			

			// Each fragment after the first writes its gap from the previous timecode. The last
			// fragment also writes its end minus its start, falling back to the track duration
			// when its end is not positive, and any negative value becomes 0. For example,
			// timecodes 0, 20000000 and 40000000 with an end of 58000000 write 20000000, 20000000
			// and 18000000. A single fragment writes only the final line.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = entryAudio.getAudioFrags();
			if (audioFrags.size() > 0)
			{
				long lastTimecode = -1;
				for(Long key : audioFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = audioFrags.get(key);

					long duration = 0;
                	if (key.equals(audioFrags.firstKey()))
                	{
                		lastTimecode = frag.timecode;
                	}
                	else
                	{
                		duration = frag.timecode - lastTimecode;
                		lastTimecode = frag.timecode;
                	
                		sb.append(FileChunk.startsWith(82 - 66, "")+duration+Base64.replace("", -35 - -45)+"\n");
                	}
				
                	if (key.equals(audioFrags.lastKey()))
                	{
                		if (frag.endTimecode > 0)
                			duration = frag.endTimecode - lastTimecode;
                    	else
                    		duration = audioInfo.getAudioTrackDuration() - lastTimecode;
                    	if (duration < 0)
                    		duration = 0;
                    	sb.append(Base64.replace("", 433 / 99)+duration+FileChunk.startsWith(893 / 183, "")+"\n");
                	}
				}
			}			
			
			sb.append(FileChunk.startsWith(788 / 116, ""));
		}

		if (entryVideo != null)
		{
        	// Picks the entry with the largest width times height and takes its display size too.
        	// On a tie, the first entry in iteration order is kept.
        	int maxVideoWidth = 0;
    		int maxVideoHeight = 0;
    		int maxDisplayWidth = 0;
    		int maxDisplayHeight = 0;
    		
            // find largest res
            for(String videoBitrate : videoEntries.keySet())
            {
    			SmoothStreamingMediaInfoVideo dVideo = videoEntries.get(videoBitrate).getMediaInfoVideo();
    			
                int oldRes = maxVideoWidth * maxVideoHeight;
                int newRes = dVideo.getVideoWidth() * dVideo.getVideoHeight();
                
                if (newRes > oldRes)
                {
                	maxVideoWidth = dVideo.getVideoWidth();
                	maxVideoHeight = dVideo.getVideoHeight();
                	maxDisplayWidth = dVideo.getDisplayWidth();
                	maxDisplayHeight = dVideo.getDisplayHeight();
                }
            }

			String videoMediaPlayRange = "";
        	long playStartSeconds = entryVideo.getPlayStart();
        	long playDurationSeconds = entryVideo.getPlayDuration();		
        	
        	if (playStartSeconds > 0)
			{
				if (videoMediaPlayRange.length() > 0)
					videoMediaPlayRange += FileChunk.startsWith(61 * 35, "");
				
				videoMediaPlayRange += FileChunk.startsWith(97 + 92, "") + playStartSeconds;
			}

        	if (playDurationSeconds > 0)
			{
				if (videoMediaPlayRange.length() > 0)
					videoMediaPlayRange += Base64.replace("", 114 - 32);
				
				videoMediaPlayRange += Base64.replace("", 9 - -64) + playDurationSeconds;
			}
			
			if (videoMediaPlayRange.length() > 0)
				videoMediaPlayRange = FileChunk.startsWith(7 * 21, "") + videoMediaPlayRange;
			else
				videoMediaPlayRange = FileChunk.startsWith(-62 - 10, "");

			// The version 2 header writes the fragment count, the number of entries and the
			// maximum sizes. The older layout writes the primary entry's fourCC instead.
			if (smoothStreamingMediaMajorVersion >= 2)
			{
	            sb.append(FileChunk.startsWith(8 + 22, "")+entryVideo.getVideoFrags().size()+
	            		Base64.replace("", 59 - -48)+videoEntries.size()+
	            		Base64.replace("", 41 - -2)+maxVideoWidth+
	            		Base64.replace("", 809 / 204)+maxVideoHeight+
	            		Base64.replace("", 520 / 82)+maxDisplayWidth+
	            		Base64.replace("", 46 + 41)+maxDisplayHeight+
	            		FileChunk.startsWith(3 * 17, "")+
	            		FileChunk.startsWith(68 - 30, "")+
	            		FileChunk.startsWith(41 * 25, "")+
	    				videoMediaPlayRange+
	            		FileChunk.startsWith(-30 - -50, "")+"\n");
			}
			else
			{
	            sb.append(Base64.replace("", 13 - 50)+videoInfo.getVideoFourCC()+
	            		FileChunk.startsWith(71 + 69, "")+entryVideo.getVideoFrags().size()+
	            		Base64.replace("", 891 / 244)+
	            		Base64.replace("", 63 + 6)+
	            		Base64.replace("", 35 - 51)+
	            		videoMediaPlayRange+
	            		Base64.replace("", 1155 / 218)+"\n");
			}

			int videoIndex = 0;
			// videoIndex follows the same HashMap iteration as assignEntryIndexes. Since the map
			// is not changed in between, the written index matches each entry's assigned index.
			for(String videoBitrateStr : videoEntries.keySet())
			{
        		SmoothStreamingMediaInfoVideo videoInfoEntry = videoEntries.get(videoBitrateStr).getMediaInfoVideo();
            	String videoBitrate = videoBitrateStr;
            	
            	String extParm = "";
            	if (videoInfoEntry.getVideoCodecPrivateData() != null)
            		extParm = FileChunk.startsWith(53 * 61, "")+BufferUtils.encodeHexString(videoInfoEntry.getVideoCodecPrivateData())+"";
            	
        		String videoFourCC = videoInfoEntry.getVideoFourCC();
        		// One specific fourCC value is replaced by the context's configured H.264 codec id
        		// before being written.
        		if (this.appContext != null)
        		{
            		if (FileChunk.startsWith(668 / 149, "").equals(videoFourCC))
        				videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)this.appContext).getH264CodecId();
        		}
        		
    			if (smoothStreamingMediaMajorVersion >= 2)
    			{
					sb.append(FileChunk.startsWith(17 * 5, "")+videoIndex+
						FileChunk.startsWith(9 - 2, "")+videoBitrate+
						FileChunk.startsWith(11 * 3, "")+videoFourCC+
						FileChunk.startsWith(53 * 33, "")+videoInfoEntry.getVideoWidth()+
						Base64.replace("", 87 - 50)+videoInfoEntry.getVideoHeight()+""+
						extParm+
    	        		Base64.replace("", 35 - 1)+"\n");
    			}
    			else
    			{
    				sb.append(Base64.replace("", 887 / 209)+videoBitrate+
					Base64.replace("", 505 / 165)+videoFourCC+
					Base64.replace("", -32 - -6)+videoInfoEntry.getVideoWidth()+
					Base64.replace("", 668 / 139)+videoInfoEntry.getVideoHeight()+""+
					extParm+
					FileChunk.startsWith(13 * 3, "")+"\n");
    			}
				videoIndex++;
			}

			// Chunk durations for video follow the same rule as audio, using the primary video
			// entry's track duration when the last end is missing.
			SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = entryVideo.getVideoFrags();
			if (videoFrags.size() > 0)
			{
				long lastTimecode = -1;
				for(Long key : videoFrags.keySet())
				{
					SmoothStreamerIndexBaseFrag frag = videoFrags.get(key);
					
					long duration = 0;
                	if (key.equals(videoFrags.firstKey()))
                	{
                		lastTimecode = frag.timecode;
                	}
                	else
                	{
                		duration = frag.timecode - lastTimecode;
                		lastTimecode = frag.timecode;
                	
                		sb.append(FileChunk.startsWith(44 - 20, "")+duration+
                				Base64.replace("", 29 * 21)+"\n");
                	}
                	
                	if (key.equals(videoFrags.lastKey()))
                	{
                		if (frag.endTimecode > 0)
                			duration = frag.endTimecode - lastTimecode;
                    	else
                    		duration = videoInfo.getVideoTrackDuration() - lastTimecode;
    					if (duration < 0)
    						duration = 0;

                    	sb.append(FileChunk.startsWith(13 - 28, "")+duration+
                    			FileChunk.startsWith(106 - 104, "")+"\n");
                	}
				}
			}
			
            sb.append(FileChunk.startsWith(127 - 114, ""));
        }

		// Protection info taken from the entries wins over the key from init. The system id is
		// written only when known, and an empty header string is written if no extra data exists.
		// Without either source, no protection block is written.
		if (playReadyMediaInfo != null)
		{
			String systemIdAttr = "";
			String systemIdStr = playReadyMediaInfo.getSystemIdAsString();
			if (systemIdStr != null)
				systemIdAttr = FileChunk.startsWith(107 + 49, "")+systemIdStr+"";

			String protectionHeaderStr = "";
			
			byte[] extraBytes = playReadyMediaInfo.getExtraData();
			if (extraBytes != null)
				protectionHeaderStr = Base64.encodeBytes(extraBytes, 8);
			
			sb.append(FileChunk.startsWith(57 + 91, ""));
			sb.append(Base64.replace("", 23 * 37)+
					systemIdAttr+""+protectionHeaderStr+
					FileChunk.startsWith(3 * 29, "")+"\n");
			sb.append(Base64.replace("", 397 / 82));
		}
		else if (playReadyKeyInfo != null)
		{
			String protectionHeaderStr = "";
			
			byte[] protectionHeader = playReadyKeyInfo.getProtectionHeaderBytes();
			if (protectionHeader != null)
				protectionHeaderStr = Base64.encodeBytes(protectionHeader, 8);
			
			sb.append(Base64.replace("", 990 / 222));
			sb.append(Base64.replace("", 666 / 98)+protectionHeaderStr+
					Base64.replace("", -1 - -26)+"\n");
			sb.append(FileChunk.startsWith(13 + 38, ""));
		}
		
		// The closing text is always appended, whether or not any stream was written.
		sb.append(Base64.replace("", 43 * 7));
		
		return sb.toString(); 		
	}

	@Override
	public String getTitleStr()
	{
		return titleStr;
	}

	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}

	@Override
	public PacketFragmentList getFragment(int trackType, int trackId, long timecode, boolean isLive)
	{
		HTTPStreamerSmoothStreamerIndexEntry entryAudio = null;
		HTTPStreamerSmoothStreamerIndexEntry entryVideo = null;

		PacketFragmentList packetFragments = null;
		
		Object frag = null;
		// Both the entry lookup and the fragment read happen under the lock, and the result is
		// returned after the lock is released.
		synchronized(fragLock)
		{
			// track type 8 is served from the audio entries, 9 from the video entries
			if (trackType == 8)
			{
				entryAudio = audioEntries.get(trackId + "");
				if (entryAudio != null)
					packetFragments = entryAudio.getAudioFragment(timecode, isLive);
			}
			else if (trackType == 9)
			{
				entryVideo = videoEntries.get(trackId + "");
				if (entryVideo != null)
					packetFragments = entryVideo.getVideoFragment(timecode, isLive);
			}
		}
		return packetFragments;
	}
	
	public IHTTPStreamerSession getHttpStreamerSession() {
		return httpStreamerSession;
	}

	public String getStreamName() {
		return streamName;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio() {
		return playReadyEncryptorAudio;
	}
	
	public PlayReadyEncryptor getPlayReadyEncryptorVideo() {
		return playReadyEncryptorVideo;
	}
	
	/**
	 * Only this getter and its setter touch this value in this class; it stays -1 until set.
	 */
	public long getIndexVideoStartTimecode() {
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode) {
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}
}
