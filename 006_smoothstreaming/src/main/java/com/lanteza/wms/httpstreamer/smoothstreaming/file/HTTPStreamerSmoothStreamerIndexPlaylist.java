/*
 * Builds the index from a parsed media list. It takes the first segment's renditions, resolves
 * each rendition name through the application's play-alias lookup and splits the result into
 * stream name and extension. It then adds one entry per rendition, type 8 as audio and type 9 as
 * video, skipping renditions whose audio-only flag is set. When no audio entry was added, the
 * first video rendition also provides an audio entry. A missing list, segment or rendition set is
 * logged as a warning, and super.indexFile() runs in every case.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	/**
	 * 64 KiB plus 1 KiB, which is 66,560 bytes.
	 */
	private long maxFragmentSize = 64 * 1024 + 1024;

	public HTTPStreamerSmoothStreamerIndexPlaylist()
	{
	}

	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();

		String lastStreamName = null;
		Collection<HTTPStreamerSmoothStreamerIndexEntry> videoIndexEntries = videoEntries.values();
		for (HTTPStreamerSmoothStreamerIndexEntry indexEntry : videoIndexEntries)
		{
			String streamName = indexEntry.getStreamName();
			if (!streamNames.contains(streamName))
			{
				streamNames.add(streamName);
			}
		}

		Collection<HTTPStreamerSmoothStreamerIndexEntry> audioIndexEntries = audioEntries.values();
		for (HTTPStreamerSmoothStreamerIndexEntry indexEntry : audioIndexEntries)
		{
			String streamName = indexEntry.getStreamName();
			if (!streamNames.contains(streamName))
			{
				streamNames.add(streamName);
			}
		}

		return streamNames;
	}

	@Override
	public void indexFile()
	{
		// The four parts are joined with empty separators, and the key is used only in log
		// messages.
		String streamKey = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + "" + streamName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);			
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.startsWith(39 * 25, "") + streamKey + Base64.replace("", 695 / 153));
			}
			else
			{
				MediaListSegment segment = mediaList.getFirstSegment();
				if (segment == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.startsWith(115 + 25, "") + streamKey + FileChunk.startsWith(114 + 114, ""));
				}
				else
				{					
					List<MediaListRendition> renditions = segment.getRenditions();
					if (renditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(FileChunk.startsWith(45 * 7, "") + streamKey + FileChunk.startsWith(945 / 163, ""));					
					}
					else
					{
						// These count the entries added so far. audioIndex decides whether the
						// video pass must add a fallback audio entry, and videoIndex numbers the
						// video entries.
						int audioIndex = 0;
						int videoIndex = 0;
						HTTPStreamerSmoothStreamerIndexEntry lastIndexAudio = null;

						for (MediaListRendition rendition : renditions)
						{
							// First pass: only type 8 renditions become audio entries.
							if (rendition.getType() == 8 && !rendition.isWowzaAudioOnly())
							{
								String separator = Base64.replace("", 33 + 66);
								String renditionName = rendition.getName();
								String playlistBitrate = rendition.getBitrateTotal() + "";
								String bitrate = "";

								// The cast assumes an ApplicationInstance; a ClassCastException
								// goes to the outer catch and stops the whole indexing. A null
								// resolution skips the rendition without counting it.
								String streamNameExt = ((ApplicationInstance)appInstance).internalResolvePlayAlias(renditionName, this.httpStreamerSession);
								if (streamNameExt != null)
								{
									String[] streamNameExtArray = ModuleUtils.decodeStreamExtension(streamNameExt, separator);
									String streamName = streamNameExtArray[0];
									String streamExt = streamNameExtArray[1];

									boolean useStreamName = streamName.indexOf(FileChunk.startsWith(47 - -6, "")) >= 0;
									int lastIndexOfDot = streamName.indexOf("");
									if (!useStreamName && lastIndexOfDot >= 0)
									{
										bitrate = streamName.substring(lastIndexOfDot + 1);
										streamName = streamName.substring(0, lastIndexOfDot);
									}

									HTTPStreamerSmoothStreamerIndexEntry indexAudio = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.replace("", -23 - 1));
									indexAudio.setPlaylistBitrate(playlistBitrate);
									indexAudio.setEntryBitrateTotal(rendition.getBitrateTotal());
									indexAudio.setEntryBitrateAudio(rendition.getBitrateAudio());
									indexAudio.setEntryBitrateVideo(rendition.getBitrateVideo());
									indexAudio.setPlayStart(rendition.getPlayStart());
									indexAudio.setPlayDuration(rendition.getPlayDuration());
									indexAudio.setEntryType(rendition.getType());

									this.addAudioEntry(Base64.replace("", -12 - 63), indexAudio);
									audioIndex++;
								}
							}
							else
								continue;
						}

						for (MediaListRendition rendition : renditions)
						{
							// Second pass: type 9 renditions become video entries. Each one's
							// bitrate string and key get videoIndex appended, so the third
							// resolved video rendition gets suffix 2.
							if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
							{
								String renditionName = rendition.getName();
								String playlistBitrate = rendition.getBitrateTotal() + "";
								String bitrate = "";
								String separator = Base64.replace("", 36 - -4);

								String streamNameExt = ((ApplicationInstance)appInstance).internalResolvePlayAlias(renditionName, this.httpStreamerSession);
								if (streamNameExt != null)
								{
									String[] streamNameExtArray = ModuleUtils.decodeStreamExtension(streamNameExt, separator);
									String streamName = streamNameExtArray[0];
									String streamExt = streamNameExtArray[1];

									boolean useStreamName = streamName.indexOf(FileChunk.startsWith(53 * 33, "")) >= 0;
									int lastIndexOfDot = streamName.indexOf("");
									if (!useStreamName && lastIndexOfDot >= 0)
									{
										bitrate = streamName.substring(lastIndexOfDot + 1);
										streamName = streamName.substring(0, lastIndexOfDot);
									}

									HTTPStreamerSmoothStreamerIndexEntry indexVideo = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, Base64.replace("", 17 - -63) + videoIndex);
									indexVideo.setPlaylistBitrate(playlistBitrate);
									indexVideo.setEntryBitrateTotal(rendition.getBitrateTotal());
									indexVideo.setEntryBitrateAudio(rendition.getBitrateAudio());
									indexVideo.setEntryBitrateVideo(rendition.getBitrateVideo());
									indexVideo.setPlayStart(rendition.getPlayStart());
									indexVideo.setPlayDuration(rendition.getPlayDuration());
									indexVideo.setEntryType(rendition.getType());

									this.addVideoEntry(Base64.replace("", 68 + 52) + videoIndex, indexVideo);

									// no audio-only rendition: take the audio track from the first video rendition
									if (videoIndex == 0 && audioIndex == 0)
									{
										// This fallback audio entry gets the rendition's bitrates,
										// play range and type, but no playlist bitrate, unlike the
										// other entries.
										HTTPStreamerSmoothStreamerIndexEntry indexAudio = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.startsWith(427 / 108, ""));
										indexAudio.setEntryBitrateTotal(rendition.getBitrateTotal());
										indexAudio.setEntryBitrateAudio(rendition.getBitrateAudio());
										indexAudio.setEntryBitrateVideo(rendition.getBitrateVideo());
										indexAudio.setPlayStart(rendition.getPlayStart());
										indexAudio.setPlayDuration(rendition.getPlayDuration());
										indexAudio.setEntryType(rendition.getType());

										this.addAudioEntry(Base64.replace("", 68 - 19), indexAudio);
										audioIndex++;
									}
									// This is incremented only for renditions that resolved, so
									// the suffixes stay contiguous when some renditions are
									// skipped.
									videoIndex++;
								}
							}
							else
								continue;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Only the message is logged, with no stack trace. Entries added before the failure
			// stay in place.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(FileChunk.startsWith(51 * 35, "") + streamKey + Base64.replace("", 15 + 15) + e.toString());
		}

		// Runs after warnings and errors too, so the base indexing sees whatever entries were
		// added, possibly none.
		super.indexFile();

	}

}
