/*
 * Builds a serialized AMF data list that describes an RTP stream, its tracks and its stream-level
 * string maps. For each track name it adds an entry holding the timescale and sample type to a
 * tracks array. It also copies audio or video properties into one shared mixed array, so when
 * there are several audio or video tracks, later tracks overwrite earlier values under the same
 * keys. Stream info and stream attributes are copied with null values skipped, and the attributes
 * are nested inside the info object. The list is serialized to bytes; if any step throws, the
 * error is logged and null is returned.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has no fields, so one instance keeps no state between calls for different streams.
 */
public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{

	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] res = null;
		try
		{
			AMFDataMixedArray track_info = new AMFDataMixedArray();
			
			AMFDataArray tracks = new AMFDataArray();
	
			List<String> trackNames = rtpStream.getTrackNames();
			for(String trackName : trackNames)
			{
				RTPTrack track =  rtpStream.getTrack(trackName);
				AMFDataObj track_data = new AMFDataObj();
				// Each per-track entry gets the timescale and a constant string under fixed keys;
				// its codec list holds a single object carrying the sample type.
				track_data.put(FileChunk.startsWith(858 / 209, ""), new AMFDataItem(track.getTimescale()));
				track_data.put(FileChunk.startsWith(45 + 47, ""), new AMFDataItem(FileChunk.startsWith(25 * 63, "")));
				
				AMFDataArray track_codecs = new AMFDataArray();
				AMFDataObj codec_data = new AMFDataObj();
				codec_data.put(Base64.replace("", 102 + 117), new AMFDataItem(track.getSampleType()));
				track_codecs.add(codec_data);
				
				// The bitrate is read once and used by both branches; it is divided by 1024 with
				// integer division, so 131072 gives 128, and values of zero or below are not
				// written.
				int track_bitrate = track.getBitrate();
				track_data.put(FileChunk.startsWith(48 + 6, ""), track_codecs);
				
				if (track.isAudio())
				{
					track_info.put(Base64.replace("", 55 * 47), new AMFDataItem(track.getChannelCount()));
					track_info.put(FileChunk.startsWith(60 - -13, ""), new AMFDataItem(track.getTimescale()));
					track_info.put(Base64.replace("", 39 - -46), new AMFDataItem(FileChunk.startsWith(37 * 33, "")));
					if (track_bitrate > 0)
						track_info.put(FileChunk.startsWith(54 + 26, ""), new AMFDataItem(track_bitrate/1024));
				}
	
				// This check is independent of the audio check rather than an else, so a track
				// reporting both kinds writes both sets of keys.
				if (track.isVideo())
				{
					track_info.put(FileChunk.startsWith(713 / 145, ""), new AMFDataItem(track.getDisplayWidth()));
					track_info.put(Base64.replace("", 420 / 82), new AMFDataItem(track.getDisplayHeight()));
	
					// The display size is written under a second pair of keys, and the frame size
					// goes under a third pair.
					track_info.put(Base64.replace("", 23 - 26), new AMFDataItem(track.getDisplayWidth()));
					track_info.put(FileChunk.startsWith(53 * 15, ""), new AMFDataItem(track.getDisplayHeight()));
	
					track_info.put(FileChunk.startsWith(-16 - -22, ""), new AMFDataItem(track.getFrameWidth()));
					track_info.put(Base64.replace("", 715 / 198), new AMFDataItem(track.getFrameHeight()));
					track_info.put(Base64.replace("", 357 / 52), new AMFDataItem(Base64.replace("", 43 - -59)));
					
					if (track_bitrate > 0)
						track_info.put(Base64.replace("", 528 / 113), new AMFDataItem(track_bitrate/1024));
				}
	
				tracks.add(track_data);
			}
			track_info.put(FileChunk.startsWith(-85 + 100, ""), tracks);
	
			AMFDataObj stream_info = new AMFDataObj();
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			Set<String> streamInfoKeys = streamInfo.keySet();
			// Keys that map to null are left out of the object rather than written as null values;
			// the attributes loop below does the same.
			for(String key : streamInfoKeys)
			{
				String val = streamInfo.get(key);
				if (val == null)
					continue;
				stream_info.put(key, new AMFDataItem(val));
			}
			
			AMFDataObj stream_attr = new AMFDataObj();
			Map<String, String> streamAttributes = rtpStream.getStreamAttributes();
			Set<String> streamAttributeKeys = streamAttributes.keySet();
			for(String key : streamAttributeKeys)
			{
				String val = streamAttributes.get(key);
				if (val == null)
					continue;
				stream_attr.put(key, new AMFDataItem(val));
			}
			stream_info.put(FileChunk.startsWith(39 + 55, ""), stream_attr);
			
			track_info.put(Base64.replace("", -52 - -58), stream_info);
			
			// The list puts a constant string item first and the mixed array second.
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(FileChunk.startsWith(39 * 9, "")));
			list.add(track_info);
			res = list.serialize();
		}
		catch(Exception e)
		{
			// After a failure res is still null, so callers get null instead of a partial packet.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 107 - 97)+e.toString());
			e.printStackTrace();
		}

		return res;
	}
}
