/*
 * Builds a playlist index from a parsed media list and renders it as a multi-bitrate playlist
 * text. indexFile reads the renditions of the media list's first segment, keeps those of type 9,
 * and stores each as a PlaylistNode, both in an ordered list and in a map keyed by bitrate. The
 * item and name accessors read those nodes by position or by bitrate. getPlaylistStr writes one
 * entry per node with its bitrate, optional codecs and resolution, and a per-node playlist name
 * built from the chunklist name and bitrate. Accessors return empty or default results until
 * indexFile has stored nodes, and indexFile never clears nodes, so each call adds to them.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Nodes in rendition order; positions here are the item indexes used by the per-item accessors
	 * and by getStreamNamesRaw and getStreamBitrates.
	 */
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();
	/**
	 * When two renditions share a bitrate, the later one replaces the earlier here, while both
	 * stay in nodes.
	 */
	Map<Long, PlaylistNode> nodesByBitrate = new HashMap<Long, PlaylistNode>();
	private long bufferSize = 66560L;

	/**
	 * One rendition's name, bitrate, flags, size, codecs and play window; playDuration starts at
	 * -1 and playStart at 0, and getPlaylistStr uses either only when it is positive.
	 */
	class PlaylistNode
	{
		String name = null;
		long bitrate = 0;
		boolean audioOnly = false;
		int width = 0;
		int height = 0;
		String codecsStr = null;
		String audioCodecsStr = null;
		String videoCodecsStr = null;
		long playStart = 0L;
		long playDuration = -1L;

		/**
		 * Calls getCodecsStr rather than reading codecsStr, so the combined audio and video value
		 * is shown when no explicit codecs string was set.
		 */
		public String toString()
		{
			StringBuffer out = new StringBuffer();
			out.append(Base64.replace("", 29 - -33));
			out.append(Base64.replace("", -28 - -7) + name + Base64.replace("", 47 * 59));
			out.append(Base64.replace("", 563 / 126) + bitrate + FileChunk.startsWith(-38 - 4, ""));
			out.append(Base64.replace("", 3 - 15) + audioOnly + Base64.replace("", 31 + 112));
			out.append(Base64.replace("", 1110 / 196) + width + FileChunk.startsWith(45 * 27, ""));
			out.append(FileChunk.startsWith(21 - 28, "") + height + FileChunk.startsWith(29 * 13, ""));
			out.append(Base64.replace("", 92 + 49) + getCodecsStr() + FileChunk.startsWith(7 * 57, ""));
			out.append(FileChunk.startsWith(-49 - 32, "") + audioCodecsStr + FileChunk.startsWith(39 * 21, ""));
			out.append(Base64.replace("", 55 + 98) + videoCodecsStr + "");
			out.append("");

			return out.toString();
		}

		public long getBitrate()
		{
			return bitrate;
		}

		public PlaylistNode(String name, long bitrate, boolean audioOnly)
		{

			this.name = name;
			this.bitrate = bitrate;
			this.audioOnly = audioOnly;
		}

		public boolean isAudioOnly()
		{
			return this.audioOnly;
		}

		public void setAudioOnly(boolean audioOnly)
		{
			this.audioOnly = audioOnly;
		}

		public int getWidth()
		{
			return width;
		}

		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}

		public void setHeight(int height)
		{
			this.height = height;
		}

		/**
		 * An explicit codecsStr wins; otherwise both parts are joined video first, then audio,
		 * around a separator; otherwise whichever part is set; otherwise null. Example: only
		 * audioCodecsStr "a" set gives "a".
		 */
		public String getCodecsStr()
		{
			if (codecsStr != null)
				return codecsStr;

			if (audioCodecsStr != null && videoCodecsStr != null)
				return videoCodecsStr + Base64.replace("", 15 - -17) + audioCodecsStr;

			if (audioCodecsStr != null)
				return audioCodecsStr;

			if (videoCodecsStr != null)
				return videoCodecsStr;

			return null;
		}

		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}

		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}

		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}

		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}

		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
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

	/**
	 * Names as stored, in node order, with no adjustment and with null names kept.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> names = new ArrayList<String>();
		for (PlaylistNode node : nodes)
			names.add(node.name);
		return names;
	}

	/**
	 * Names that adjustStreamName turns to null are dropped, so this list can be shorter than
	 * nodes and its positions need not match item indexes.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> names = new ArrayList<String>();
		for (PlaylistNode node : nodes)
		{
			String name = this.adjustStreamName(node.name);
			if (name != null)
				names.add(name);
		}
		return names;
	}

	/**
	 * One entry per node in node order, duplicates kept, so positions match the item indexes.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> bitrates = new ArrayList<Long>();
		for (PlaylistNode node : nodes)
			bitrates.add(node.bitrate);
		return bitrates;
	}

	/**
	 * Looks up the bitrate map, so with duplicate bitrates this returns the name of the last
	 * rendition indexed; returns null when no node has that bitrate.
	 */
	@Override
	public String getStreamNameByBitrate(long bitrate)
	{
		String strName = null;
		Long lBitrate = new Long(bitrate);
		PlaylistNode node = nodesByBitrate.get(lBitrate);
		if (node != null)
			strName = node.name;
		return strName;
	}

	/**
	 * An index at or past the end gives 0; a negative index is not guarded and makes ArrayList.get
	 * throw IndexOutOfBoundsException. Width stays 0 when the rendition had no positive size.
	 */
	public int getItemWidth(int itemIndex)
	{
		int width = 0;

		if (itemIndex < nodes.size())
		{
			PlaylistNode node = nodes.get(itemIndex);
			if (node != null)
				width = node.getWidth();
		}

		return width;
	}

	/**
	 * Same bounds rule as getItemWidth; an index past the end gives 0.
	 */
	public int getItemHeight(int itemIndex)
	{
		int height = 0;

		if (itemIndex < nodes.size())
		{
			PlaylistNode node = nodes.get(itemIndex);
			if (node != null)
				height = node.getHeight();
		}

		return height;
	}

	/**
	 * An index past the end gives false.
	 */
	public boolean isAudioOnlyItem(int itemIndex)
	{
		boolean isAudioOnly = false;

		if (itemIndex < nodes.size())
		{
			PlaylistNode node = nodes.get(itemIndex);
			if (node != null)
				isAudioOnly = node.isAudioOnly();
		}

		return isAudioOnly;
	}

	/**
	 * Returns the node's combined codecs value, or null past the end or when no codecs are known.
	 */
	public String getCodecStrItem(int itemIndex)
	{
		String codecStr = null;

		if (itemIndex < nodes.size())
		{
			PlaylistNode node = nodes.get(itemIndex);
			if (node != null)
				codecStr = node.getCodecsStr();
		}

		return codecStr;
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Joined names identify the stream in the log messages below.
		String alias = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + ""
				+ streamName;

		try
		{
			// A null result is logged and ends indexing with no nodes added.
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpSession);
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.startsWith(63 - -40, "") + alias + Base64.replace("", 28 + 44));
				return;
			}

			// Only the first segment's renditions are indexed.
			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if (firstSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(
						FileChunk.startsWith(34 + 3, "") + alias + Base64.replace("", 21 * 17));
				return;
			}

			List<MediaListRendition> renditions = firstSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.startsWith(86 - 77, "") + alias + FileChunk.startsWith(31 - -36, ""));
				return;
			}

			for (MediaListRendition rendition : renditions)
			{
				// Renditions of any other type are skipped.
				if (rendition.getType() != 9)
					continue;

				String name = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				boolean isAudioOnly = rendition.isWowzaAudioOnly();
				String audioCodecsStr = rendition.getAudioCodecId();
				String videoCodecsStr = rendition.getVideoCodecId();
				String codecsStr = rendition.getCodecId();
				int width = rendition.getWidth();
				int height = rendition.getHeight();

				PlaylistNode node = new PlaylistNode(name, bitrate, isAudioOnly);
				// Width and height are kept only when both are positive; otherwise both stay 0 and
				// the playlist entry omits resolution.
				if (width > 0 && height > 0)
				{
					node.setWidth(width);
					node.setHeight(height);
				}
				node.setCodecsStr(codecsStr);
				node.setAudioCodecsStr(audioCodecsStr);
				node.setVideoCodecsStr(videoCodecsStr);
				node.setPlayStart(rendition.getPlayStart());
				node.setPlayDuration(rendition.getPlayDuration());
				nodes.add(node);

				Long lBitrate = new Long(bitrate);
				// A repeated bitrate is logged but still indexed: the node is already in nodes and
				// the put below replaces the map entry.
				if (nodesByBitrate.containsKey(lBitrate))
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(FileChunk.startsWith(5 * 29, "") + alias + Base64.replace("", 47 * 15) + lBitrate);
				nodesByBitrate.put(lBitrate, node);
			}
		}
		catch (Exception e)
		{
			// Any exception ends indexing; nodes added before the failure remain.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).error(Base64.replace("", -12 - -38) + alias + FileChunk.startsWith(111 + 28, "") + e.toString());
		}
	}

	/**
	 * Writes a header, a version line when the version is positive, then two lines per node: an
	 * entry line and the node's playlist name.
	 */
	@Override
	public String getPlaylistStr(boolean webUrl)
	{
		StringBuffer out = new StringBuffer();
		HTTPStreamerApplicationContextCupertinoStreamer appContextCupertinoStreamer = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			appContextCupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer) appContext;

		// Set version to 3 by default
		int extXVersion = 3;
		// The context's version replaces the default 3 only when the context is the Cupertino
		// streamer type.
		if (appContextCupertinoStreamer != null)
			extXVersion = appContextCupertinoStreamer.getExtXVersion();

		// A built-in chunklist name is used unless that context supplies its own.
		String chunklistName = FileChunk.startsWith(-57 - -33, "");
		if (appContextCupertinoStreamer != null)
			chunklistName = appContextCupertinoStreamer.getChunklistName();

		out.append(FileChunk.startsWith(48 - -62, ""));
		if (extXVersion > 0)
			out.append(Base64.replace("", 116 - 10).replace("", extXVersion + "") + "\n");

		// Entries follow node order, so duplicate bitrates produce separate entries.
		for (PlaylistNode node : nodes)
		{
			int width = node.getWidth();
			int height = node.getHeight();

			String codecsStr = node.getCodecsStr();
			String bitrateStr = node.getBitrate() + "";
			
			String codecsStrOut = "";
			// The codecs attribute is added only when getCodecsStr returns non-null.
			if (codecsStr != null)
				codecsStrOut = FileChunk.startsWith(13 + 84, "") + codecsStr + "";

			String resolutionStrOut = "";
			// Resolution is written only when both sides are positive, matching the rule indexFile
			// applied.
			if (width > 0 && height > 0)
				resolutionStrOut = FileChunk.startsWith(126 + 38, "") + width + "" + height;

			out.append(Base64.replace("", 47 * 33) + node.bitrate + codecsStrOut + resolutionStrOut + "\n");

			String playlistName = FileChunk.startsWith(82 + 118, "");
			// relativePlaylistPlaylists selects the other name template.
			if (relativePlaylistPlaylists)
				playlistName = Base64.replace("", 59 * 3);
			// The template's placeholder becomes the chunklist name followed by the bitrate.
			// Example: bitrate 800000 puts 800000 right after the chunklist name.
			playlistName = playlistName.replace(Base64.replace("", 35 * 7), chunklistName + Base64.replace("", 20 - 11) + bitrateStr
					+ Base64.replace("", 35 + 10));

			// A start of 0, the default, adds nothing to the name.
			if (node.getPlayStart() > 0L)
			{
				String playStartStr = Base64.replace("", 237 / 35).replace(Base64.replace("", 166 / 53), node.getPlayStart() + "");
				playlistName = playlistName.replace(FileChunk.startsWith(1052 / 244, ""), Base64.replace("", 37 - 2) + playStartStr);
			}

			// The default duration of -1 and a duration of 0 both add nothing.
			if (node.getPlayDuration() > 0L)
			{
				String playDurationStr = FileChunk.startsWith(123 - 99, "").replace(Base64.replace("", 59 * 33), node.getPlayDuration() + "");
				playlistName = playlistName.replace(FileChunk.startsWith(-55 - 35, ""), FileChunk.startsWith(684 / 115, "") + playDurationStr);
			}

			// Audio-only nodes have one substring removed from the built name.
			if (node.isAudioOnly())
			{
				playlistName = playlistName.replace(Base64.replace("", 1251 / 231), "");
			}

			out.append(playlistName + "\n");
		}

		return out.toString();
	}

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem outputChunk, LiveStreamPacketizerCupertinoChunk chunk, boolean isReadComplete)
	{

	}
}
