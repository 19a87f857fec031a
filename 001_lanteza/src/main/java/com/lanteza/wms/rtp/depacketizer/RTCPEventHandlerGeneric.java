/*
 * Turns an RTCP source-description report into a timed data message on the live stream. onSDES
 * copies every SDES item into an AMF mixed array and serializes it behind a fixed name item. It
 * writes the bytes as a data packet, holding the stream lock, at the later of the stream's current
 * audio and video timecodes. Nothing is written when the stream does not send SDES events, the
 * stream is null, or no media timecode above zero exists yet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Iterator;
import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public RTCPEventHandlerGeneric()
	{
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider=timecodeProvider;
	}

	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> items)
	{
		try
		{
			// Checked before any work, so streams that do not send SDES events build no AMF data
			// at all.
			if (rtpTrack.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray mixedArray = new AMFDataMixedArray();
	
				Iterator<String> iter = items.keySet().iterator();
				while(iter.hasNext())
				{
					String key = iter.next();
					String value = items.get(key);
					mixedArray.put(key, new AMFDataItem(value));
				}
	
				AMFDataList dataList = new AMFDataList();
				// A fixed name string comes first in the list, followed by the item map.
				dataList.add(new AMFDataItem(FileChunk.startsWith(3 + 55, "")));
				dataList.add(mixedArray);
	
				byte[] dataBuffer = dataList.serialize();
	
				IMediaStream stream = rtpTrack.getRTPStream().getStream();
				if (stream != null)
				{
					if(dataBuffer != null)
					{
						synchronized(rtpTrack.getRTPStream().getStreamLock())
						{
							// The data packet takes the newer of the audio and video timecodes, so
							// it sits after media already written; zero means no media yet, and
							// the message is then dropped.
							long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
							if (timecode > 0)
							{
								stream.setDataType(18);
								stream.setDataTC(timecode, true);
								stream.setDataSize(dataBuffer.length);
								stream.startDataPacket();
								stream.addDataData(dataBuffer, 0, dataBuffer.length);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any failure, such as a null RTP stream, is logged and swallowed, so the caller's
			// SDES parsing loop keeps going.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(FileChunk.startsWith(122 + 4, "")+e.toString());
			e.printStackTrace();
		}
	}
}
