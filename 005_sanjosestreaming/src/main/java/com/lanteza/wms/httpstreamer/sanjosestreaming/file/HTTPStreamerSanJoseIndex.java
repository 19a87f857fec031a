/*
 * Builds and serves a stream's index of one or more renditions. init either parses a media-list
 * playlist into one item per eligible rendition, keyed by its bitrate string, or creates a single
 * item for the requested stream. The ordered list and the bitrate map are always guarded by a lock
 * on the map. Callers iterate over a snapshot from copyOrder, so the lock is never held while
 * items do work. From the items' index entries the class builds a binary bootstrap box for each
 * rendition and a playlist text that embeds those boxes, and it picks a rendition by bitrate when
 * serving chunks.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class HTTPStreamerSanJoseIndex extends HTTPStreamerSanJoseIndexBase
{
	/**
	 * Bitrate string (the rendition's bitrate printed in decimal) to item. It is filled only by
	 * indexPlaylist. Its monitor also serves as the lock for order.
	 */
	protected Map<String, HTTPStreamerSanJoseIndexItem> items = new HashMap<String, HTTPStreamerSanJoseIndexItem>();
	/**
	 * Items in the order they were added, one entry per rendition. Unlike items, this also holds
	 * the single item created for a non-playlist stream.
	 */
	protected List<HTTPStreamerSanJoseIndexItem> order = new ArrayList<HTTPStreamerSanJoseIndexItem>();

	public HTTPStreamerSanJoseIndex()
	{
		super();
	}

	@Override
	public void init(IHTTPStreamerApplicationContext appInstance, IHTTPStreamerSession httpSession, String contextName, String appName, String streamName, long playStart, long playDuration)
	{
		// The base init has to run first, because the code below reads this.appInstance,
		// streamName and playStart/playDuration from it.
		super.init(appInstance, httpSession, contextName, appName, streamName, playStart, playDuration);

		MediaStreamMap streams = this.appInstance.getStreams();

		// A disconnected stream object is created and named after the request, and the HTTP
		// session is attached to it.
		stream = new MediaStreamDisconnected();
		stream.init(streams, 0, new WMSProperties());
		stream.setName(streamName, null, appName, null, 0.0, -1.0, 1);
		stream.setHTTPStreamerSession(httpSession);

		int contentType = this.appInstance.getMediaReaderContentType(appName);
		// content type 2: media list (SMIL) playlist
		if (contentType == 2)
		{
			indexPlaylist();
		}
		else
		{
			// In the single-stream case the item goes into order but not into items, so bitrate
			// lookups such as bitrateStrToStreamName return null. getABSTData and getChunk work
			// anyway, because they check for order.size() == 1.
			HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
			item.setStreamName(appName + "" + streamName);
			item.setPlayStart(this.getPlayStart());
			item.setPlayDuration(this.getPlayDuration());

			// The map is the common lock for both collections, even though only order changes
			// here.
			synchronized(this.items)
			{
				this.order.add(item);
			}
		}
	}
	
	/**
	 * Returns the items' stream names exactly as stored, in index order, with no adjustment and no
	 * filtering.
	 */
	public List<String> getStreamNamesRaw()
	{
		List<String> list = new ArrayList<String>();
		
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();
		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			list.add(item.getStreamName());
		}
		
		return list;
	}

	/**
	 * Same as getStreamNamesRaw, except that each name goes through adjustStreamName and any name
	 * that becomes null is dropped, so this list can be shorter than the item count.
	 */
	public List<String> getStreamNames()
	{
		List<String> list = new ArrayList<String>();
		
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();
		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			String streamName = adjustStreamName(item.getStreamName());
			if (streamName != null)
				list.add(streamName);
		}
		
		return list;
	}

	/**
	 * Returns one bitrate for each item in index order. A single non-playlist item gives whatever
	 * bitrate the item reports, because none is set on it here.
	 */
	public List<Long> getBitrates()
	{
		List<Long> list = new ArrayList<Long>();
		
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();
		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			list.add(new Long(item.getBitrate()));
		}
		
		return list;
	}

	/**
	 * The key must match the bitrate exactly as it was stored, for example "800000" for a bitrate
	 * of 800000. It returns null when no item matches or when the adjusted name is null.
	 */
	public String bitrateStrToStreamName(String bitrateStr)
	{
		String streamName = null;
		
		HTTPStreamerSanJoseIndexItem item = null;
		synchronized(this.items)
		{
			item = items.get(bitrateStr);
		}
		
		if (item != null)
			streamName = adjustStreamName(item.getStreamName());
		
		return streamName;
	}

	/**
	 * Parses the media list and adds one item for each qualifying rendition of the first segment.
	 * A missing list, a missing segment or an empty rendition list is only logged, and any
	 * exception is logged too. Items added before a failure stay in the index.
	 */
	public void indexPlaylist()
	{
		String errStr = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + streamExt + "" + streamName;
		
		try
		{
			// Parsing uses the base class's streamName, streamExt and session, not the arguments
			// given to init.
			MediaList mediaList = MediaListUtils.parseMediaList(this.appInstance, this.streamName, this.streamExt, this.httpStreamerSession);
			
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.replace("", 885/156) + errStr + Base64.replace("", 114+20));
			}
			else
			{
				MediaListSegment segment0 = mediaList.getFirstSegment();
				if (segment0 == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(Base64.replace("", 8-57) + errStr + FileChunk.startsWith(94-66, ""));
				}
				else
				{
					List<MediaListRendition> mlRenditions = segment0.getRenditions();
					if (mlRenditions.size() <= 0)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).warn(FileChunk.startsWith(451/123, "") + errStr + Base64.replace("", 7*21));
					}
					else
					{
						for(MediaListRendition mlRendition : mlRenditions)
						{
							// only type 9 (video) renditions that are not audio-only
							if (mlRendition.getType() != 9 || mlRendition.isWowzaAudioOnly())
								continue;

							String mlStreamName = mlRendition.getName();
							long bitrate = mlRendition.getBitrateTotal();

							// Playlist items keep the rendition's bitrate and its own play window,
							// and they are marked to resolve play aliases.
							HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(this);
							item.setStreamName(mlStreamName);
							item.setBitrate(bitrate);
							item.setResolvePlayAlias(true);
							item.setPlayStart(mlRendition.getPlayStart());
							item.setPlayDuration(mlRendition.getPlayDuration());
							
							synchronized(this.items)
							{
								// Two renditions with the same total bitrate both stay in order,
								// but the later one replaces the earlier one in the map, so a
								// bitrate lookup finds only the later one.
								this.items.put(bitrate + "", item);
								this.order.add(item);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.startsWith(333/59, "")
					+ errStr + Base64.replace("", 37*21) + e.toString());
		}
	}

	/**
	 * Indexes every item in turn. An exception from one item is logged and the loop goes on to the
	 * next, so one bad rendition does not stop the rest.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();

		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			String errStr = this.appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.indexFile(httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.startsWith(44-20, "") + errStr + Base64.replace("", 587/97) + e.toString());
			}
		}
	}

	/**
	 * Copies order under the lock, so callers can iterate and call into items without holding the
	 * lock or risking concurrent modification.
	 */
	private final List<HTTPStreamerSanJoseIndexItem> copyOrder()
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = new ArrayList<HTTPStreamerSanJoseIndexItem>();

		synchronized(this.items)
		{
			orderCopy.addAll(this.order);
		}
		
		return orderCopy;
	}

	/**
	 * Closes each item. A failure is logged with that item's context and stream name, and the
	 * remaining items are still closed.
	 */
	public void close()
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();

		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			String errStr = this.appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.startsWith(5*17, "") + errStr + FileChunk.startsWith(47*35, "") + e.toString());
			}
		}
	}

	/**
	 * Opens each item with the same per-item error handling as close: log the failure and
	 * continue.
	 */
	public void open()
	{
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();

		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			String errStr = this.appInstance.getContextStr() + "" + item.getStreamName();
			try
			{
				item.open();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(FileChunk.startsWith(45+49, "") + errStr + Base64.replace("", 33-(-15)) + e.toString());
			}
		}
	}

	/**
	 * Picks the rendition whose bootstrap data is returned. With exactly one item the bitrate
	 * string is ignored. With several items it must match a map key exactly. With zero items, or
	 * with a null key and several items, the result is null.
	 */
	public byte[] getABSTData(String bitrateStr)
	{
		init();

		byte[] b = null;
		
		HTTPStreamerSanJoseIndexItem selectedItem = null;
		synchronized(this.items)
		{
			if (order.size() == 1)
				selectedItem = order.get(0);
			else if (bitrateStr != null && order.size() > 1)
				selectedItem = this.items.get(bitrateStr);
		}

		if (selectedItem != null)
			b = getABSTData(selectedItem);
		
		return b;
	}

	/**
	 * Builds one bootstrap box from the item's index entries. It holds one segment run table with
	 * a single run covering every fragment, and one fragment run table with one entry per index
	 * entry. It returns null when the item is null, when it has no index entries, or when building
	 * fails.
	 */
	public byte[] getABSTData(HTTPStreamerSanJoseIndexItem selectedItem)
	{
		init();

		byte[] b = null;
		
		if (selectedItem == null)
			return b;
		
		SanJoseRandomAccessBuffer abstInputBuffer = null;
		try
		{
			// Each index entry becomes one fragment. For example, 10 entries make 10 fragments,
			// all of them in segment 1.
			int indexLength = selectedItem.getIndexCount();
			if (indexLength > 0)
			{
				// The segmentCount << 3 size term and the run-entry loop both depend on this
				// count.
				int segmentCount = 1;	// number of segment run entries
				String bootstrapInfoVersion = "";
				String profile = "";
				String liveProfile = "";
				String update = "";
				String segmentTable = "";
				String fragementTable = "";
				
				// This goes both into the segment run entry (as fragments per segment) and into
				// the fragment table's count and size.
				int totalFragmentLength = indexLength; // current total number of fragments in the period.

				// Adds up the exact byte count of everything written below, so the buffer is sized
				// before any write. Each term matches one write, so changing a written field means
				// changing its term here too.
				long offset = 0L;
				offset += 8;	// bootstrap atom size + type
				offset += 4;	// version + flags
				offset += 4;
				offset++;
				offset += 4;	// time scale
				offset += 8;
				offset += 8;

				offset += SanJoseUtilities.getABSTStringLength(bootstrapInfoVersion);

				offset++; // entry count
				offset++; // empty entry
				offset++; // entry count

				offset += SanJoseUtilities.getABSTStringLength(profile);
				offset += SanJoseUtilities.getABSTStringLength(liveProfile);
				offset += SanJoseUtilities.getABSTStringLength(update);

				offset++; // number of segment tables

				offset += 8;	// segment atom size + type
				offset += 4;	// version + flags
				offset++;
				offset += SanJoseUtilities.getABSTStringLength(segmentTable);
				offset += 4;
				// Each segment run entry is two 4-byte values (first segment and fragments per
				// segment), which gives 8 bytes per run.
				offset += (segmentCount << 3);
				offset++; // number of fragment tables

				offset += 8;
				offset += 4;
				offset += 4;
				offset++;

				offset += SanJoseUtilities.getABSTStringLength(fragementTable);
				offset += 4;
				// Each fragment entry is a 4-byte number, an 8-byte start time and a 4-byte
				// duration, so 16 bytes. For example, 10 fragments add 160 bytes.
				offset += totalFragmentLength << 4;
				abstInputBuffer = new SanJoseRandomAccessBuffer((int)offset);	
				
				//ABST Bootstrap page
				int fmsVersion = 1;	// version
				boolean isProfileLive = false;
				boolean isUpdate = false;
				// Both flags are false, so this byte is 0. isProfileLive would add 32 and isUpdate
				// would add 1.
				int flags = (0 << 6) + (isProfileLive ? 32 : 0) + (isUpdate ? 1 : 0);
				long initFragTimeScale = 1000;	// time scale, number of samples per second
				// The current media time is the stop timecode of the last index entry, which makes
				// it the end of the indexed content on the 1000-ticks-per-second scale.
				long initCurrentMediaTime = selectedItem.getIndexItem(indexLength-1).getStopTimecode();
				
				byte[] intBytes = new byte[4];
				byte[] longBytes = new byte[8];
				
				// The start of the outer box is saved, so its 4-byte size field can be patched by
				// writeAtomSize once the whole box has been written.
				long offsetToStartOfBox = abstInputBuffer.getFilePointer();
	
				abstInputBuffer.write(intBytes);
				abstInputBuffer.write(Base64.replace("", 76+76).getBytes()); // type
				
				BufferUtils.longToByteArray(fmsVersion, intBytes, 0, 1);
				abstInputBuffer.write(intBytes, 0, 1); // version
	
				BufferUtils.longToByteArray(0, intBytes, 0, 3);
				abstInputBuffer.write(intBytes, 0, 3); // flags
	
				BufferUtils.intToByteArray(1, intBytes, 0, 4);
				abstInputBuffer.write(intBytes); // bootstrap info version
	
				BufferUtils.intToByteArray(flags, intBytes, 0, 1);
				abstInputBuffer.write(intBytes, 0, 1); // profile + live + update
	
				BufferUtils.longToByteArray(initFragTimeScale, longBytes, 0, 4);
				abstInputBuffer.write(longBytes, 0, 4); // time scale
	
				BufferUtils.longToByteArray(initCurrentMediaTime, longBytes, 0, 8); // current media time
				abstInputBuffer.write(longBytes);
	
				BufferUtils.longToByteArray(0L, longBytes, 0, 8); // SMPTE time code, 0
				abstInputBuffer.write(longBytes);
	
				abstInputBuffer.write(bootstrapInfoVersion.getBytes());
				abstInputBuffer.write(0);
	
				abstInputBuffer.write(1); // entry count
				abstInputBuffer.write(0); // empty entry
				abstInputBuffer.write(1); // entry count
	
				abstInputBuffer.write(profile.getBytes()); // profile string
				abstInputBuffer.write(0);
	
				abstInputBuffer.write(liveProfile.getBytes()); // live profiles string
				abstInputBuffer.write(0);
	
				abstInputBuffer.write(update.getBytes()); // update string
				abstInputBuffer.write(0);
	
				abstInputBuffer.write(1); // one entry in segment table
				
				// Saves the segment box's start. The four bytes written next reserve its size
				// field.
				long sizeOfSegementBox = abstInputBuffer.getFilePointer();
				abstInputBuffer.write(intBytes); // size of segment box
				abstInputBuffer.write(Base64.replace("", 40-45).getBytes()); // atom name
				
				BufferUtils.longToByteArray(1, intBytes, 0, 1);
				abstInputBuffer.write(intBytes, 0, 1); // version
				
				BufferUtils.longToByteArray(0, intBytes, 0, 3);
				abstInputBuffer.write(intBytes, 0, 3); // flags
				
				abstInputBuffer.write(1); // number of refs
				
				abstInputBuffer.write(segmentTable.getBytes()); // segment table 
				abstInputBuffer.write(0);
				
				BufferUtils.longToByteArray(segmentCount, intBytes, 0, 4);
				abstInputBuffer.write(intBytes);
				
				// Segment numbering starts at 1. With segmentCount fixed at 1, the loop writes a
				// single run: segment 1 holds totalFragmentLength fragments.
				int firstSegment = 1;
				int fragPerSegment = totalFragmentLength;
				for(int i = 0; i < segmentCount; i++)
				{
					BufferUtils.longToByteArray(firstSegment, intBytes, 0, 4);
					abstInputBuffer.write(intBytes); 
					BufferUtils.longToByteArray(fragPerSegment, intBytes, 0, 4);
					abstInputBuffer.write(intBytes); 
					
					firstSegment++;
				}
				// The segment box is patched right after its run entries, while the file pointer
				// is still at the end of that box and before the fragment table follows.
				abstInputBuffer.writeAtomSize(sizeOfSegementBox);
				
				abstInputBuffer.write((1)); // number of fragments tables
				
				// Saves the fragment box's start, so its size can be patched after all the
				// fragment entries are written.
				long sizeOfFragmentBox = abstInputBuffer.getFilePointer();
				abstInputBuffer.write(intBytes); // size of fragment box
				abstInputBuffer.write(FileChunk.startsWith(51*47, "").getBytes()); // atom name
				
				BufferUtils.longToByteArray(1, intBytes, 0, 1);
				abstInputBuffer.write(intBytes, 0, 1); // version
				
				BufferUtils.longToByteArray(0, intBytes, 0, 3);
				abstInputBuffer.write(intBytes, 0, 3); // flags
				
				BufferUtils.longToByteArray(1000, intBytes, 0, 4);
				abstInputBuffer.write(intBytes);
					
				abstInputBuffer.write(1);
				abstInputBuffer.write(fragementTable.getBytes()); // table id
				abstInputBuffer.write((0)); // table id
				
				BufferUtils.longToByteArray(totalFragmentLength, intBytes, 0, 4);
				abstInputBuffer.write(intBytes); // total fragments
				
				// Fragment numbers are 1-based while the index is read 0-based, so entry 0 is
				// written as fragment 1.
				for(int fragNum = 0; fragNum < indexLength; fragNum++)
				{
					int fragmentNumber = fragNum + 1;
					
					IHTTPStreamerSanJoseIndexItem indexItem = selectedItem.getIndexItem(fragNum);
					long fragmentStartTime = indexItem.getStartTimecode();
					// The duration is stop minus start, written in 4 bytes. A start time fits the
					// 8-byte field, but a duration larger than 4 bytes can hold would not.
					long fragmentDuration = indexItem.getStopTimecode() - indexItem.getStartTimecode();
	
					BufferUtils.longToByteArray(fragmentNumber, intBytes, 0, 4);
					abstInputBuffer.write(intBytes); // fragment number
					BufferUtils.longToByteArray(fragmentStartTime, longBytes, 0, 8);
					abstInputBuffer.write(longBytes); // fragment start time
					BufferUtils.longToByteArray(fragmentDuration, intBytes, 0, 4);
					abstInputBuffer.write(intBytes); // fragment duration
				}				
			
				// The inner fragment box is patched before the enclosing box, and both are patched
				// with the pointer at the end of all the data.
				abstInputBuffer.writeAtomSize(sizeOfFragmentBox);
	
				abstInputBuffer.writeAtomSize(offsetToStartOfBox);
					
				abstInputBuffer.close();
				
				b = abstInputBuffer.toArray();
			}
		}		
		catch(Exception e)
		{
			// Failures are logged under the packetizer class's logger and printed, and then null
			// is returned.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(299/46, "") + e.toString());
			e.printStackTrace();
		}
		
		return b;
	}
		
	/**
	 * Builds the playlist text in two passes over one snapshot. The first pass gathers the overall
	 * width, height, duration and bootstrap MIME type. The second writes bootstrap entries and one
	 * media entry per item. On an exception the text built so far is returned.
	 */
	public String getPlaylistStr()
	{
		init();

		StringBuffer plsb = new StringBuffer();

		int width = -1;
		int height = -1;
		long tot = -1;
		String bootstrapMimeType = null;
		
		List<HTTPStreamerSanJoseIndexItem> orderCopy = copyOrder();

		for(HTTPStreamerSanJoseIndexItem item : orderCopy)
		{
			int itemWidth = item.getWidth();
			int itemHeight = item.getHeight();
			// Only items with both dimensions positive count. The stored size is replaced only
			// when both dimensions are larger. For example, 640x360 then 1280x720 gives 1280x720,
			// but 1280x720 then 1920x700 keeps 1280x720.
			if (itemHeight > 0 && itemWidth > 0)
			{
				if (itemWidth > width && itemHeight > height)
				{
					width = itemWidth;
					height = itemHeight;
				}
			}
			
			// The duration comes from the first item whose trimmed duration is not negative. It is
			// written below in seconds, divided by 1000.0, and only if it is positive.
			if (tot < 0)
				tot = item.getTrimmedDuration();
			
			// The first item that reports a non-null MIME type supplies it for the whole playlist.
			if (bootstrapMimeType == null)
				bootstrapMimeType = item.getMimeType();
		}

		try
		{
			plsb.append(FileChunk.startsWith(5*9, ""));
			plsb.append(Base64.replace("", 43*39));
			if (streamName != null)
				plsb.append(FileChunk.startsWith(717/174, "")
					+ xmlCleanStr(streamName)
					+ FileChunk.startsWith(11*41, "") + "\n");
			if (width > 0 && height > 0)
			{
				plsb.append(FileChunk.startsWith(3*17, "")
					+ width
					+ Base64.replace("", 888/138) + "\n");
				plsb.append(Base64.replace("", 247+156)
					+ height
					+ FileChunk.startsWith(75+124, "") + "\n");
			}
			if (tot > 0)
				plsb.append(FileChunk.startsWith(595/126, "")
					+ ((double)tot / 1000.0)
					+ Base64.replace("", 1162/167) + "\n");
			if (bootstrapMimeType != null)
				plsb.append(FileChunk.startsWith(597/164, "")
					+ bootstrapMimeType
					+ FileChunk.startsWith(11*9, "") + "\n");
			plsb.append(FileChunk.startsWith(27*55, ""));
			plsb.append(FileChunk.startsWith(31-3, ""));

			// Media entries are numbered from 1 in index order.
			int index = 1;

			Iterator<HTTPStreamerSanJoseIndexItem> iter = orderCopy.iterator();
			
			// Maps a name-plus-CRC32 key to an already emitted bootstrap entry. Renditions whose
			// bootstrap bytes are identical share one entry instead of repeating the encoded data.
			Map<String, ABSTCacheItem> cacheMap = new HashMap<String, ABSTCacheItem>();
			int cacheIndex = 1;

			while (iter.hasNext())
			{
				HTTPStreamerSanJoseIndexItem item = iter.next();

				// Bandwidth falls back from the declared bitrate to the calculated bitrate, and
				// then to 125000 when neither is positive.
				long bandwidth = (item.getBitrate() > 0 ? item.getBitrate() : (item.getCalculatedBitrate() > 0 ? item.getCalculatedBitrate() : 125000));
				// Uses 1024 as the divisor and is never below 1. For example, 125000 gives 122 and
				// 800 gives 0, which is then raised to 1.
				long kbps = bandwidth/1024;
				if (kbps <= 0)
					kbps = 1;
					
				String bandwidthStr = bandwidth+"";
				String kbpsStr = kbps+"";
				
				// Bootstrap data is rebuilt here for each item. When it is null the item's
				// bootstrap reference stays 0 and no bootstrap entry is written.
				byte[] abstData = getABSTData(item);
				String abstNameStr = Base64.replace("", 690/104);
				int abstIndex = 0;
				if (abstData != null)
				{
					// With more than one item, identical bootstrap data is written once and
					// numbered from 1 in the order first seen. Later matching items reuse that
					// number.
					if (order.size() > 1)
					{
						Checksum checksum = new CRC32();
						checksum.update(abstData, 0, abstData.length);
						long abstCheckSum = checksum.getValue(); 
						
						ABSTCacheItem cacheItem = cacheMap.get(abstNameStr + ""+abstCheckSum);
						if (cacheItem == null)
						{
							cacheItem = new ABSTCacheItem(cacheIndex, Base64.encodeBytes(abstData, 8));
							cacheIndex++;
							cacheMap.put(abstNameStr+ ""+abstCheckSum, cacheItem);

							plsb.append(FileChunk.startsWith(765/195, "")
								+ abstNameStr + Base64.replace("", 1234/228)
								+ cacheItem.index + FileChunk.startsWith(450/106, "")
								+ cacheItem.value+FileChunk.startsWith(42-15, "")+"\n");
						}
						
						abstIndex = cacheItem.index;
					}
					else
					{
						// A single item always refers to bootstrap entry 1 and writes it inline
						// without a checksum.
						abstIndex = 1;
						plsb.append(Base64.replace("", 14+38)
							+ abstNameStr
							+ FileChunk.startsWith(13*35, "")
							+ abstIndex + FileChunk.startsWith(5*31, "")
							+ Base64.encodeBytes(abstData, 8) + Base64.replace("", 119+89) + "\n");
					}
				}
				
				// The resolution attribute is added only when the item has both a positive width
				// and a positive height. Otherwise it is empty.
				String resolutionAttr = "";
				int itemWidth = item.getWidth();
				int itemHeight = item.getHeight();
				if (itemWidth > 0 && itemHeight > 0)
				{
					resolutionAttr = FileChunk.startsWith(709/138, "")+itemWidth
						+FileChunk.startsWith(17-21, "")+itemHeight+Base64.replace("", 11*9);
				}

				// This attribute template holds placeholder tokens. A positive playStart or
				// playDuration is put in with its prefix, and a token whose value is not positive
				// is removed.
				String bandwidthAttr = Base64.replace("", 23*3);

				if (playStart > 0)
					bandwidthAttr = bandwidthAttr.replace(Base64.replace("", 1024/213),
							FileChunk.startsWith(88+52, "") + playStart);
				else
					bandwidthAttr = bandwidthAttr.replace(Base64.replace("", 19+96), "");
				if (playDuration > 0)
					bandwidthAttr = bandwidthAttr.replace(Base64.replace("", 56+104),
							Base64.replace("", 508/81) + playDuration);
				else
					bandwidthAttr = bandwidthAttr.replace(FileChunk.startsWith(848/253, ""), "");

				// The bandwidth token gets the full bandwidth in bits per second, while kbpsStr
				// carries the 1024-based value.
				bandwidthAttr = bandwidthAttr.replace(Base64.replace("", 90-13), bandwidthStr);

				// The media entry ties together its own index, the bootstrap number shared with
				// its bootstrap entry (0 if none), the resolution, the kbps and the bandwidth
				// attributes.
				plsb.append(Base64.replace("", 34+92)
					+ index + Base64.replace("", 55+87)
					+ abstIndex
					+ Base64.replace("", 41+49)
					+ resolutionAttr
					+ Base64.replace("", 80+13)
					+ kbpsStr
					+ FileChunk.startsWith(55-(-10), "")
					+ bandwidthAttr
					+ Base64.replace("", 47-14)+"\n");

				// Item metadata is wrapped and added only when the item supplies it.
				String metaData = item.getMetaData();
				if (metaData != null)
					plsb.append(FileChunk.startsWith(53*31, "") + metaData + FileChunk.startsWith(27*51, "")+"\n");
				
				
				plsb.append(Base64.replace("", -44-50));
				index++;
			}

			plsb.append(Base64.replace("", 107+17));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndex.class).error(Base64.replace("", -65-47) + e.toString());
		}

		return plsb.toString();
	}
	
	/**
	 * Selects the rendition in the same way as getABSTData(String). A single item is used whatever
	 * the bandwidth. With several items the bandwidth must exactly equal a stored bitrate. It
	 * returns null when nothing is selected or when the item has no such chunk.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(int bandWidth, long chunkId)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;

		HTTPStreamerSanJoseIndexItem selectedItem = null;
		// A zero or negative bandwidth gives no key, so with several items no rendition is chosen.
		String bitratePrefix = bandWidth > 0 ? (bandWidth + "") : null;
		
		synchronized(this.items)
		{
			if (order.size() == 1)
				selectedItem = order.get(0);
			else if (bitratePrefix != null && order.size() > 1)
				selectedItem = this.items.get(bitratePrefix);
		}
		
		if (selectedItem != null)
			chunk = selectedItem.getChunk(chunkId);
		
		return chunk;
	}
}
