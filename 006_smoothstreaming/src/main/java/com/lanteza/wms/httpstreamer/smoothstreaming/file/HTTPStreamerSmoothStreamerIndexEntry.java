/*
 * Describes one rendition in a Smooth Streaming index: the stream file name and extension,
 * bitrates, type, play range, media info, PlayReady data and the fragment maps, most of which
 * callers set. open builds a disconnected stream, gets a reader from the factory by a name derived
 * from the extension, configures and opens it, then publishes it under mediaReaderLock.
 * getAudioFragment and getVideoFragment read through that reader until close drops it. When open
 * ends with no Smooth reader held, the entry is marked as neither audio nor video.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{
	protected boolean isVideo = false;
	protected boolean isAudio = false;

	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;
	protected int entryBitrateAudio = 0;
	protected int entryBitrateVideo = 0;
	protected int entryBitrateTotal = 0;
	/**
	 * The playlist indexer stores the rendition type here; it builds audio entries from type 8 and
	 * video entries from type 9.
	 */
	protected int entryType = 9;

	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();

	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = null;

	protected IMediaStream stream = null;
	protected IMediaReader baseReader = null;
	/**
	 * After a successful open, baseReader and mediaReader point to the same object, and
	 * mediaReader is its Smooth-typed view. Both are read and written only inside mediaReaderLock.
	 */
	protected IMediaReaderSmoothStreamer mediaReader = null;
	protected Object mediaReaderLock = new Object();
	
	protected int index = 0;

	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;

	protected IHTTPStreamerSmoothStreamerIndex streamerIndex = null;

	protected long playStart = 0;
	/**
	 * These are copied from the index or the playlist rendition before open; they start at 0 and
	 * -1.
	 */
	protected long playDuration = -1;

	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * Returns false when this entry's name or extension is null. Otherwise it compares both with
	 * equals, so a null argument throws NullPointerException.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry indexEntry)
	{
		if (this.streamName == null)
			return false;
		if (this.streamExt == null)
			return false;
		return this.streamName.equals(indexEntry.streamName) && this.streamExt.equals(indexEntry.streamExt);
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}

	public boolean isVideo()
	{
		return isVideo;
	}

	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}

	public boolean isAudio()
	{
		return isAudio;
	}

	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getVideoFrags()
	{
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags)
	{
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long, SmoothStreamerIndexBaseFrag> getAudioFrags()
	{
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags)
	{
		this.audioFrags = audioFrags;
	}

	/**
	 * Exceptions from the reader's own close are ignored, and both references are cleared either
	 * way. Afterwards isOpen returns false and both fragment getters return null. The outer catch
	 * logs under the base index class's logger.
	 */
	public void close()
	{
		try
		{
			synchronized (mediaReaderLock)
			{
				if (this.baseReader != null)
				{
					try
					{
						this.baseReader.close();
					}
					catch (Exception e)
					{
					}
				}
				this.baseReader = null;
				this.mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.replace("", 281 / 63) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The read happens under the lock, so this sees a reader that open published from another
	 * thread.
	 */
	public boolean isOpen()
	{
		boolean ret = false;
		synchronized (mediaReaderLock)
		{
			ret = this.mediaReader != null;
		}
		return ret;
	}

	/**
	 * All reader setters run before init and open, and indexEntry(this) hands this entry to the
	 * reader. The reader is stored only after those calls return. If the factory returns null or a
	 * reader of another type, nothing is stored. An exception is logged and leaves the fields and
	 * the audio and video flags as they were.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smMajorVersion, int smMinorVersion)
	{
		try
		{
			String streamName = this.getStreamName();
			String streamExt = this.getStreamExt();

			MediaStreamMap streams = appInstance.getStreams();
			stream = new MediaStreamDisconnected();
			stream.init(streams, 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0, -1, 1);
			stream.setHTTPStreamerSession(httpSession);

			String mediaReaderName = this.streamExt + Base64.replace("", 59 - -2);

			IMediaReader mediaReader = null;
			IMediaReaderSmoothStreamer mediaReaderSmooth = null;
			mediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), mediaReaderName);
			if (mediaReader != null && mediaReader instanceof IMediaReaderSmoothStreamer)
			{
				String mediaFolder = appInstance.getStreamStoragePath();

				mediaReaderSmooth = (IMediaReaderSmoothStreamer) mediaReader;
				mediaReaderSmooth.setSmoothVideo(this.isVideo);
				mediaReaderSmooth.setSmoothAudio(this.isAudio);
				mediaReaderSmooth.setSmoothStreamingMediaMajorVersion(smMajorVersion);
				mediaReaderSmooth.setSmoothStreamingMediaMinorVersion(smMinorVersion);
				mediaReaderSmooth.setHttpStreamerSession(httpSession);
				mediaReaderSmooth.init(appInstance, stream, mediaReaderName, mediaFolder, streamName);
				mediaReaderSmooth.open(mediaFolder, streamName);
				mediaReaderSmooth.indexEntry(this);
				
				synchronized (mediaReaderLock)
				{
					this.baseReader = mediaReader;
					this.mediaReader = mediaReaderSmooth;
				}
			}

			// When no reader is held afterwards, both flags are cleared so this entry reports
			// neither audio nor video.
			boolean isBaseReaderNull = false;
			synchronized (mediaReaderLock)
			{
				isBaseReaderNull = this.mediaReader == null;
			}
			if (isBaseReaderNull)
			{
				this.setVideo(false);
				this.setAudio(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(FileChunk.startsWith(49 - -51, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only the first fragment is carried over, minus its first 8 bytes. For example, offset 100
	 * and length 500 become offset 108 and length 492. A first fragment of 8 bytes or fewer, or an
	 * empty input, gives an empty list.
	 */
	private final PacketFragmentList stripFragmentHeader(PacketFragmentList pfl)
	{
		PacketFragmentList strippedPfl = new PacketFragmentList();
		List<IPacketFragment> fragments = pfl.getFragments();
		if (fragments.size() > 0)
		{
			IPacketFragment fragment = fragments.get(0);
			int skipBytes = 8;
			if (fragment.getLen() > skipBytes)
			{
				strippedPfl.addPacketFragment(new PacketFragment(fragment.getBuffer(), fragment.getOffset() + skipBytes, fragment.getLen() - skipBytes));
			}
		}
		return strippedPfl;
	}

	/**
	 * The lock covers only the reader call, and stripping happens outside it. Returns null when
	 * the entry is closed or the reader gives no fragment.
	 */
	public PacketFragmentList getAudioFragment(long fragTime, boolean stripHeader)
	{
		PacketFragmentList audioFragment = null;
		synchronized (mediaReaderLock)
		{
			if (this.mediaReader != null)
			{
				audioFragment = this.mediaReader.getAudioFragment(this, fragTime);
			}
		}			
		if (audioFragment != null && stripHeader)
			audioFragment = stripFragmentHeader(audioFragment);
		return audioFragment;
	}

	/**
	 * Works the same way as getAudioFragment, but asks the reader for the video fragment at
	 * fragTime.
	 */
	public PacketFragmentList getVideoFragment(long fragTime, boolean stripHeader)
	{
		PacketFragmentList videoFragment = null;
		synchronized (mediaReaderLock)
		{
			if (this.mediaReader != null)
			{
				videoFragment = this.mediaReader.getVideoFragment(this, fragTime);
			}
		}
		if (videoFragment != null && stripHeader)
			videoFragment = stripFragmentHeader(videoFragment);
		return videoFragment;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public void setIndex(int index)
	{
		this.index = index;
	}
	
	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate()
	{
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so callers only need to check for null.
	 */
	public void setPlaylistBitrate(String playlistBitrate)
	{
		if (playlistBitrate != null && playlistBitrate.length() == 0)
			playlistBitrate = null;
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo()
	{
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo)
	{
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex()
	{
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex)
	{
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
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

	public boolean isPlayReadyDecrypt()
	{
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt)
	{
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

}
