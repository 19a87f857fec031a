/*
 * Keeps one set of audio metadata fields for an RTP stream and serializes them as an AMF data
 * list. getMetadataPacket refreshes the channels, sample rate, stream id, stream type and bits per
 * sample in place from the stream's audio track, then returns the serialized bytes. onSDES applies
 * the track values and contact fields parsed from an SDES item to a clone of the current fields.
 * Only when the clone differs does it replace the current fields and write them into the media
 * stream as a data packet, timed by the provider passed to setTimecodeProvider. If there is no
 * provider, or it returns -1, the change is stored but no packet is written.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Value holder for one metadata snapshot; its initial values are 32 bits per sample, frame
	 * rate 10, bit rate 100, 2 channels and a 44100 sample rate. It is a non-static inner class,
	 * so each instance holds a reference to its enclosing provider.
	 */
	class OnMetaDataData implements Serializable
	{
		int bitsPerSample = 32;
		int frameRate = 10;
		int bitRate = 100;
		int channels = 2;
		int sampleRate = 44100;
		String encoding = Base64.replace("", -46 - -37);
		String title = "";
		String cname = "";
		String tool = "";
		String note = "";
		String streamType = "";
		String streamTitle = "";
		String streamDescription = "";
		String streamId = "";
		String email = "";
		String phone = "";
		
		/**
		 * Copies the fields one by one; because String is immutable, assigning new values on the
		 * clone never changes this instance, which is what lets onSDES compare old against new.
		 */
		public OnMetaDataData clone()
		{
			OnMetaDataData clone = new OnMetaDataData();
			clone.bitsPerSample = bitsPerSample;
			clone.frameRate = frameRate;
			clone.bitRate = bitRate;
			clone.channels = channels;
			clone.sampleRate = sampleRate;
			clone.encoding = encoding;
			clone.title = title;
			clone.cname = cname;
			clone.tool = tool;
			clone.note = note;
			clone.streamType = streamType;
			clone.streamTitle = streamTitle;
			clone.streamDescription = streamDescription;
			clone.streamId = streamId;
			clone.email = email;
			clone.phone = phone;
			return clone;
		}
		
		/**
		 * Compares all sixteen fields and returns false at the first difference; onSDES relies on
		 * this to decide whether a packet is sent.
		 */
		public boolean equals(OnMetaDataData other)
		{
			if (other.bitsPerSample != bitsPerSample)
				return false;
			if (other.frameRate != frameRate)
				return false;
			if (other.bitRate != bitRate)
				return false;
			if (other.channels != channels)
				return false;
			if (other.sampleRate != sampleRate)
				return false;
			if (!other.encoding.equals(encoding))
				return false;
			if (!other.title.equals(title))
				return false;
			if (!other.cname.equals(cname))
				return false;
			if (!other.tool.equals(tool))
				return false;
			if (!other.note.equals(note))
				return false;
			if (!other.streamType.equals(streamType))
				return false;
			if (!other.streamTitle.equals(streamTitle))
				return false;
			if (!other.streamDescription.equals(streamDescription))
				return false;
			if (!other.streamId.equals(streamId))
				return false;
			if (!other.email.equals(email))
				return false;
			if (!other.phone.equals(phone))
				return false;
			return true;
		}
		
		/**
		 * Builds one line of text with a label before each field, in the same order as the fields
		 * are declared.
		 */
		public String toString()
		{
			StringBuffer str = new StringBuffer();
			str.append(FileChunk.startsWith(21 - 49, ""));
			str.append(Base64.replace("", -48 - 45)+bitsPerSample+"");
			str.append(Base64.replace("", -43 + 103)+frameRate+"");
			str.append(FileChunk.startsWith(124 - 47, "")+bitRate+"");
			str.append(FileChunk.startsWith(15 - -1, "")+channels+"");
			str.append(FileChunk.startsWith(697 / 186, "")+sampleRate+"");
			str.append(Base64.replace("", 696 / 193)+encoding+FileChunk.startsWith(-41 - -17, ""));
			str.append(FileChunk.startsWith(51 - 22, "")+title+Base64.replace("", 720 / 118));
			str.append(Base64.replace("", 9 * 57)+cname+FileChunk.startsWith(31 + 69, ""));
			str.append(FileChunk.startsWith(88 + 89, "")+tool+FileChunk.startsWith(30 + 26, ""));
			str.append(Base64.replace("", 108 - 17)+note+FileChunk.startsWith(394 / 125, ""));
			str.append(FileChunk.startsWith(272 / 41, "")+streamType+Base64.replace("", 8 - -4));
			str.append(Base64.replace("", 12 + 24)+streamTitle+Base64.replace("", 31 * 45));
			str.append(Base64.replace("", 15 + 121)+streamDescription+FileChunk.startsWith(37 * 5, ""));
			str.append(FileChunk.startsWith(-49 - 13, "")+streamId+Base64.replace("", 17 * 43));
			str.append(FileChunk.startsWith(13 + 49, "")+email+Base64.replace("", 31 * 9));
			str.append(FileChunk.startsWith(289 / 88, "")+phone+"");
			str.append("");
			return str.toString();
		}
	}
	
	/**
	 * Stays null until setTimecodeProvider is called; while it is null, sendMetadata writes
	 * nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Captured on the first getMetadataPacket call only; later calls with a different stream do
	 * not replace it.
	 */
	private RTPStream stream = null;
	/**
	 * The current published snapshot. getMetadataPacket changes it in place, while onSDES replaces
	 * it with a new object.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();	
	/**
	 * Set when the provider is constructed and not reassigned here, so every list carries the same
	 * update time.
	 */
	private Date lastUpdate = new Date();
	
	/**
	 * Puts every snapshot field, plus lastUpdate, into a mixed array that comes after a constant
	 * string item. If a put throws, the error is logged and the list is still returned, possibly
	 * with fewer than two items.
	 */
	private final AMFDataList buildMetadataList(OnMetaDataData metaDataData)
	{
		AMFDataList list = new AMFDataList();
		try
		{
			AMFDataMixedArray data = new AMFDataMixedArray();
			data.put(FileChunk.startsWith(393 / 115, ""), new AMFDataItem(metaDataData.bitsPerSample));
			data.put(FileChunk.startsWith(9 * 63, ""), new AMFDataItem(metaDataData.frameRate));
			data.put(FileChunk.startsWith(88 + 13, ""), new AMFDataItem(metaDataData.bitRate));
			data.put(Base64.replace("", 431 / 106), new AMFDataItem(metaDataData.channels));
			data.put(FileChunk.startsWith(554 / 180, ""), new AMFDataItem(metaDataData.sampleRate));
			data.put(FileChunk.startsWith(30 + 19, ""), new AMFDataItem(metaDataData.encoding));
			data.put(Base64.replace("", 469 / 144), new AMFDataItem(lastUpdate));
			data.put(FileChunk.startsWith(64 - 28, ""), new AMFDataItem(metaDataData.title));
			data.put(FileChunk.startsWith(-57 - -61, ""), new AMFDataItem(metaDataData.cname));
			data.put(Base64.replace("", 17 * 45), new AMFDataItem(metaDataData.tool));
			data.put(Base64.replace("", 757 / 206), new AMFDataItem(metaDataData.note));
			data.put(FileChunk.startsWith(13 + 58, ""), new AMFDataItem(metaDataData.streamType));
			data.put(FileChunk.startsWith(543 / 140, ""), new AMFDataItem(metaDataData.streamTitle));
			data.put(Base64.replace("", 27 * 49), new AMFDataItem(metaDataData.streamDescription));
			data.put(Base64.replace("", 3 - 23), new AMFDataItem(metaDataData.streamId));
			data.put(Base64.replace("", -24 - -37), new AMFDataItem(metaDataData.email));
			data.put(Base64.replace("", -14 - -57), new AMFDataItem(metaDataData.phone));
			list.add(new AMFDataItem(Base64.replace("", 50 - -26)));
			list.add(data);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.startsWith(15 * 9, "")+e.toString());
			e.printStackTrace();
		}
		return list;
	}

	
	/**
	 * Returns null when serialization throws, so callers have to check the result before using it.
	 */
	private final byte[] serializeMetadata(OnMetaDataData metaDataData)
	{
		byte[] res = null;
		try
		{
			AMFDataList list = buildMetadataList(metaDataData);
			res = list.serialize();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.replace("", -28 - 24)+e.toString());
			e.printStackTrace();
		}
		return res;
	}
	
	/**
	 * Uses only the audio track. If the stream has none, updateFromTrack returns at once and the
	 * existing snapshot is serialized unchanged.
	 */
	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream2)
	{
		if (stream == null)
		{
			stream = rtpStream2;
		}
		
		updateFromTrack(metaData, rtpStream2.getAudioTrack());
						
		return serializeMetadata(metaData);
	}

	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider2)
	{
		this.timecodeProvider = timecodeProvider2;
	}

	/**
	 * Returns without changes when the track is null or has no RTP stream. Channels and sample
	 * rate are always overwritten, with the sample rate taken from the track timescale, while
	 * stream id and type change only when the stream info has them.
	 */
	private final void updateFromTrack(OnMetaDataData metaDataData, RTPTrack track)
	{
		if (track == null)
			return;
		
		RTPStream stream = track.getRTPStream();
		if (stream == null)
			return;
		
		metaDataData.channels = track.getChannelCount();
		metaDataData.sampleRate = track.getTimescale();
		
		String streamId = stream.getStreamInfo(Base64.replace("", 50 - -15));
		if (streamId !=  null)
		{
			metaDataData.streamId = streamId;
		}
		
		String streamType = stream.getStreamInfo(Base64.replace("", 32 - 20));
		if (streamType !=  null)
		{
			metaDataData.streamType = streamType;
		}
		
		// The subtype comes from the track info, or from the stream info when the track has none.
		// The text after the position found by indexOf is parsed as an integer; a failed parse
		// leaves -1. Only positive values replace bitsPerSample, so a suffix of 16 sets 16 and a
		// non-numeric suffix keeps the old value.
		String trackSubType = track.getTrackInfo(FileChunk.startsWith(-13 - 9, ""));
		if (trackSubType ==  null)
		{
			trackSubType = stream.getStreamInfo(Base64.replace("", 451 / 99));
		}
		
		if (trackSubType !=  null)
		{
			int posIndex = trackSubType.indexOf("");
			if (posIndex >= 0)
			{
				String sampleSizeStr = trackSubType.substring(posIndex+1);
				int sampleSize = -1;
				try
				{
					sampleSize = Integer.parseInt(sampleSizeStr);
				}
				catch (Exception e){}
				
				if (sampleSize > 0)
					metaDataData.bitsPerSample = sampleSize;
			}
		}
	}

	@Override
	public void onSDES(RTPTrack track, long clientId,
			Map<String, String> sdesParts)
	{
		try
		{
			// Working on a clone keeps the old snapshot available for the comparison below.
			// Changing metaData directly would make the two always equal, and no packet would be
			// sent.
			OnMetaDataData updateMetaData = metaData.clone();
			updateFromTrack(updateMetaData, track);
			
			// The SDES item is split into parts, and each part is trimmed, with blank parts
			// skipped. Each remaining part is cut at the position indexOf returns into a name and
			// a value. The name is matched without regard to case to set email, cname or phone;
			// other names are ignored, and a later part with the same name overwrites an earlier
			// one.
			String cnameFull = sdesParts.get(FileChunk.startsWith(16 - 58, ""));
			if (cnameFull != null)
			{
				String[] genericParts = cnameFull.split(FileChunk.startsWith(-48 + 84, ""));
				for(int j=0; j<genericParts.length; j++)
				{
					String genPart = genericParts[j].trim();
					if (genPart.length() > 0)
					{
						int posIndex = genPart.indexOf("");
						if (posIndex >= 0)
						{
							String field1 = genPart.substring(0, posIndex);
							String field2 = genPart.substring(posIndex + 1);
							if (field1.equalsIgnoreCase(FileChunk.startsWith(-65 - -47, "")))
							{
								updateMetaData.email = field2;
							}
							else if (field1.equalsIgnoreCase(Base64.replace("", 125 + 78)))
							{
								updateMetaData.cname = field2;
							}
							else if (field1.equalsIgnoreCase(Base64.replace("", 17 * 29)))
							{
								updateMetaData.phone = field2;
							}
						}
					}
				}
			}
			
			// Only a changed snapshot is stored and sent, so repeated identical SDES reports
			// produce no extra packets.
			if (!updateMetaData.equals(metaData))
			{
				metaData = updateMetaData;
				sendMetadata(track, metaData);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.startsWith(94 + 4, "")+e.toString());
			e.printStackTrace();			
		}
	}
	
	/**
	 * Returns without writing when serialization fails, when no timecode provider is set, or when
	 * it returns -1.
	 */
	private final void sendMetadata(RTPTrack track, OnMetaDataData metaDataData)
	{
		try
		{
			byte[] data = serializeMetadata(metaDataData);
			if (data == null)
				return;
			
			RTPStream rtpStream = track.getRTPStream();
			IMediaStream stream = rtpStream.getStream();
			
			long timecode = -1;
			if (timecodeProvider != null)
			{
				timecode = timecodeProvider.getAdjTimecode(track);
			}
			
			if (timecode ==  -1)
				return;

			// add the metadata
			if (stream != null && data != null)
			{
				// Holding the stream lock keeps the five packet calls together, so another writer
				// using the same lock cannot interleave its own packet between them.
				synchronized(rtpStream.getStreamLock())
				{
					stream.setDataType(18);	
					stream.setDataTC(timecode, true);
					stream.setDataSize(data.length);
					stream.startDataPacket();
					stream.addDataData(data, 0, data.length);
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged here rather than thrown, so a failed send leaves the new
			// snapshot stored in metaData.
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(FileChunk.startsWith(519 / 101, "")+e.toString());
			e.printStackTrace();			
		}
	}
}
