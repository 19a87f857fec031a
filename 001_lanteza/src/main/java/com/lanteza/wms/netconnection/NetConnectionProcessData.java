/*
 * Parses incoming bytes laid out in the RTMP chunk format and reassembles the chunks into whole
 * messages per chunk stream. The newest size bytes at the end of the buffer are joined to any
 * bytes held over from the previous call. Each chunk header is then decoded into a per-stream
 * AMFObj, which keeps the header fields that shorter headers omit. When a message is complete it
 * is dispatched: audio, video and data go to the media stream, chunk-size and user-control
 * messages are handled here, and command messages become RequestFunctions run through
 * NetConnectionProcessFunctions. Unparsed trailing bytes are stored as leftover on the connection.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * functions is both input and output: it receives previously partial functions, and on return
	 * holds only functions that were not processed and are not partial. The buffer is released in
	 * every case, so callers must not use in afterwards.
	 */
	public static void processNextRequest(INetConnection nc, ByteBuffer in, int previousChunkHeaderSize, int size, List functions)
	{
		
		try
		{
			int pos = 0;
			int len = 0;
			byte inBuf[] = null;
	
			// Leftover bytes are cleared at once; whatever is still unparsed at the end is stored
			// again, so a chunk split across two reads is parsed whole on the second.
			byte[] lod = nc.getLeftOverData();
			nc.clearLeftOverData();
			int lodl = 0;
			if (lod != null)
			{
				lodl = lod.length;
				len += lod.length + size;
				inBuf = new byte[len];
		        System.arraycopy(lod, 0, inBuf, 0, lodl);
		        // Only the last size bytes of in are new; they are copied right after the leftover
		        // bytes.
		        in.position(in.limit()-size);
				in.get(inBuf, lodl, size);
			}
			else
			{
				len += size;
				try
				{
					// With no leftover, parsing works directly on the backing array: pos starts at
					// limit - size and len becomes limit, so with limit 100 and size 40 bytes 60
					// to 99 are read. If array() throws, the new bytes are copied into a fresh
					// array and pos stays 0.
					inBuf = in.array();
					pos = in.limit()-size;
					len += pos;
				}
				catch (Exception e)
				{
				}
				
				if (inBuf == null)
				{
					inBuf = new byte[size];
					in.position(in.limit()-size);
					in.get(inBuf);
				}
			}
			
			// Functions left partial by the previous call are put back into functions, keyed here
			// by chunk stream id; the set on nc is cleared and rebuilt at the end from whatever is
			// still partial.
			Map partialFunctions_temp = new HashMap();
			
			Map partialFunctions = nc.getPartialFunctions();
			Set keys = partialFunctions.keySet();
			Iterator keyIter = keys.iterator();
			while(keyIter.hasNext())
			{
				Integer tempKey = (Integer)keyIter.next();
				partialFunctions_temp.put(tempKey, partialFunctions.get(tempKey));
				functions.add(partialFunctions.get(tempKey));
			}
			nc.clearPartialFunctions();
			
			// List indexed by chunk stream id that holds each stream's AMFObj across calls,
			// because 4- and 1-byte headers reuse the size, type, src and timestamp of the
			// stream's previous header.
			List AMFObjs = nc.getReqAMFObjs();
			
			int lastSrc = -1;
	        IMediaStream stream = null;
	        int chunkHeaderType = 0;
	        int wmsNumber = -1;
	        int wmsNumberLast = -1;
	        AMFObj amfObj = null;
	        long rawTimecode = 0;
	        long timecode = 0;
	        boolean badEncoder = false;
	        
			MediaStreamMap hostMediaStreams = nc.getStreams();
			// Local copy, so a chunk-size message takes effect for the rest of this buffer; it is
			// also written back to nc.
			int receiveChunkSize = nc.getReceiveChunkSize();
					
        	do
	        {
        		int posStart = pos;
        		
        		// the two high bits of the first byte select the chunk header size
        		byte byte1 = inBuf[pos];
        		// Header size in bytes, first byte included: for example 0x43 has top bits 0x40,
        		// giving an 8-byte header.
        		chunkHeaderType = byte1 & 0xc0;
        		switch (chunkHeaderType)
        		{
        		case 0x00: chunkHeaderType = 12; break;
        		case 0x40: chunkHeaderType = 8; break;
        		case 0x80: chunkHeaderType = 4; break;
        		case 0xc0: chunkHeaderType = 1; break;
        		default:
        			String hex = Integer.toHexString(0xff & byte1);
					WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.replace("", 120 - 66)+hex+FileChunk.startsWith(39 - -53, "")+pos);
        			if (!badEncoder)
        			{
        				nc.close();
            			badEncoder = true;
        			}
        			
        			break;
        		}
        			
        		int numIdBytes = 0;
        		// The low six bits are the chunk stream id; 0 or 1 means the id follows in 1 or 2
        		// extra bytes plus 64, so 0x00 followed by 5 gives id 69. pos is left on the last
        		// id byte so the common step below moves past it.
        		wmsNumber = byte1&0x3F;
        		if (wmsNumber <= 1)
        		{
        			pos++;
        			numIdBytes = wmsNumber+1;
        			// Too few bytes for the id: rewind to the start of this chunk and stop, and
        			// the bytes are kept as leftover.
        			if ((pos+numIdBytes) > len)
        			{
        				pos = posStart;
        				break;
        			}
        			wmsNumber = 64 + BufferUtils.byteArrayToInt(inBuf, pos, numIdBytes, true);
        			pos += numIdBytes-1;
        		}
    			
        		// Consecutive chunks on the same stream reuse the AMFObj already looked up.
        		if (wmsNumberLast != wmsNumber)
        		{
        			amfObj = wmsNumber < AMFObjs.size() ? (AMFObj)AMFObjs.get(wmsNumber) : null;
        			if (amfObj == null)
        			{
        				amfObj = new AMFObj(wmsNumber, nc.getObjectEncoding());
        				// The list is padded with nulls so set can place the new object at index
        				// wmsNumber.
        				while(AMFObjs.size()<= wmsNumber)
        					AMFObjs.add(null);
        				AMFObjs.set(wmsNumber, amfObj);
        			}
        			wmsNumberLast = wmsNumber;
        		}
    			
        		// chunkHeaderType counts the first byte; numIdBytes adds the extended id bytes.
        		if ((pos+chunkHeaderType+numIdBytes) > len)
        		{
        			pos = posStart;
        			break;
        		}
        		
        		pos++; 
        		
				rawTimecode = -1;
				// Headers of 4, 8 and 12 bytes carry a 3-byte timestamp; 0xffffff marks a 4-byte
				// extended timestamp after the header. rawTimecode stays -1 for 1-byte headers.
				if (chunkHeaderType >= 4)
        		{
    				rawTimecode = BufferUtils.byteArrayToInt(inBuf, pos, 3, false);
        			amfObj.setLongTimecode(rawTimecode == 0xffffff);
    				pos += 3;
        		}

        		// 8- and 12-byte headers add a 3-byte message length and a 1-byte message type.
        		if (chunkHeaderType >= 8)
        		{
        			int rawSize = BufferUtils.byteArrayToInt(inBuf, pos, 3, false);
        			pos += 3;
        			amfObj.setSize(rawSize);
        			
        			amfObj.setType(inBuf[pos]&0xff);
        			pos++;
        		}
        		
				// Only the 12-byte header carries the 4-byte src, the message stream id.
				if (chunkHeaderType == 12)
				{
        			amfObj.setSrc(BufferUtils.byteArrayToInt(inBuf, pos, 4, true));
        			pos += 4;
        		}
				
				// On a 1-byte header the long-timecode flag carries over from the stream's earlier
				// chunk, so continuation chunks also read the 4 extra bytes.
				if (amfObj.isLongTimecode())
				{
					if (len < (pos + 4))	// not ready yet, exit and attempt again later.
					{
						pos = posStart;
						break;
					}
    				rawTimecode = BufferUtils.byteArrayToLong(inBuf, pos, 4, false);
        			amfObj.setTimecode(rawTimecode);
    				pos += 4;
				}
				
        		int src = amfObj.getSrc();
				int type = amfObj.getType();
				int chunkLen = receiveChunkSize;

				// A header with a timestamp starts a new message, so any partly collected bytes
				// are discarded.
				if (chunkHeaderType >= 4)
				{
					amfObj.clearByteContainer();
				}
				// Payload of this chunk is min(chunk size, bytes still missing): a 300-byte
				// message with 128-byte chunks and 256 bytes collected takes 44.
				int remainingAmfObjSize = amfObj.getSize()-amfObj.getByteContainerLevel();
				if (remainingAmfObjSize < 0)
				{
					WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.startsWith(21 - 60, "")+remainingAmfObjSize);
					// A negative remainder means the collected bytes exceed the message size; the
					// connection is closed once and parsing stops.
					if (!badEncoder)
					{
						nc.close();
						badEncoder = true;
						break;
					}
					remainingAmfObjSize = 0;
				}
				if (chunkLen > remainingAmfObjSize)
					chunkLen = remainingAmfObjSize;
				
				// Payload not fully received yet: rewind and keep the chunk as leftover.
				if ((pos+chunkLen) > len)
				{
					pos = posStart;
					break;
				}

				// Without a timestamp in the header the stored one is reused; 4- and 8-byte
				// headers store theirs as the new value.
				timecode = rawTimecode;
				if (rawTimecode == -1)
				{
					timecode = amfObj.getTimecode();
				}
				else if (chunkHeaderType < 12 && !amfObj.isLongTimecode())
				{
					amfObj.setTimecode(timecode);
				}
				// The absolute time is computed only on a message's first chunk: a 12-byte header
				// sets it, and shorter headers add their value as a delta.
				if (amfObj.isByteContainerEmpty())
				{
					long oldTimecode = amfObj.getAbsTimecode();
					String tcStr = "";
					if (amfObj.isLongTimecode())
					{
						amfObj.setAbsTimecodeLong(timecode);
						tcStr = Base64.replace("", 80 + 36);
					}
					else if (chunkHeaderType == 12)
					{
						long aTC = amfObj.getAbsTimecode();
						long aTCSHigh = aTC & ~0xffffffl;
						long aTCSLow = aTC & 0x000000ffffffl;
						// absolute timecode just wrapped but the new timecode still lies before the wrap
						if (aTCSHigh > 0 && aTCSLow <= 250 && timecode >= 0x00ffff06l) 
						{
							// Example: absolute 0x1000064 gives high 0x1000000 and low 100, and a
							// new 0xffff10 becomes 0 + 0xffff10, so time stays just before the
							// wrap instead of jumping forward a full cycle.
							timecode = (aTCSHigh-0x1000000l)+timecode;
							amfObj.setAbsTimecodeLong(timecode);
							tcStr = FileChunk.startsWith(120 - 100, "");
							WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.replace("", 48 - -36)+aTCSHigh+Base64.replace("", 49 * 43)+aTCSLow+FileChunk.startsWith(54 + 25, "")+rawTimecode+FileChunk.startsWith(-66 - -18, "")+timecode);
						}
						else
						{
							amfObj.setAbsTimecodeShort(timecode);
							if (oldTimecode == 0)
								amfObj.setTimecode(timecode);
							tcStr = Base64.replace("", 59 * 49);
						}
					}
					else
					{
						amfObj.incAbsTimecode(timecode);
						tcStr = Base64.replace("", 51 + 31);
					}
				}
				
				AMFObjChunk newAMFObjChunk = null;
				List chunks = null;
				
				amfObj.addChunk(inBuf, pos, chunkLen);
				amfObj.incByteContainerLevel(chunkLen);
				
				// When the message is complete its chunks are taken before the container is reset,
				// and the long-timecode flag is cleared for the stream's next message.
				boolean handleByteContainer = amfObj.isByteContainerFull();
				if (handleByteContainer)
				{
					chunks = amfObj.getChunks();
					if (chunks.size() > 0)
						newAMFObjChunk = (AMFObjChunk)chunks.get(0);
					
					amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}
				
				if (handleByteContainer)
				{
					// Media and data messages with a nonzero src go to a stream: the connection's
					// target stream wins, otherwise the lookup is by src; lastSrc avoids a
					// repeated lookup for the same src. nc must be a NetConnection here.
					if ((type == 0x08 || type == 0x09 || type == 0x12 || type == 0x0f) && src > 0)
					{
						if (src != lastSrc)
						{
							NetConnection netConnection = (NetConnection)nc;
							IMediaStream targetStream = netConnection.getTargetStream();
							if (targetStream != null)
								stream = targetStream;
							else
								stream = hostMediaStreams.getStream(nc, src);
						}
						if (stream != null)
						{
				        	lastSrc = src;
							
							// Size and absolute timestamp are set before the packet starts; each
							// chunk is then appended and counted as media input bytes.
							int amfObjSize = amfObj.getSize();
							if (type == 0x08)
							{
					        	stream.setAudioSize(amfObjSize);
					        	stream.setAudioTC(amfObj.getAbsTimecode());
					        	stream.startAudioPacket();
					        	
					        	for(Iterator it = chunks.iterator(); it.hasNext();)
					        	{
					        		AMFObjChunk amfObjChunk = (AMFObjChunk)it.next();
					        		stream.addAudioData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
					        		((NetConnection)nc).incrementMediaInBytes(amfObjChunk.len);
					        	}
							}
							else if (type == 0x09)
							{
					        	stream.setVideoSize(amfObjSize);
					        	stream.setVideoTC(amfObj.getAbsTimecode());
					        	stream.startVideoPacket();
					        	
					        	for(Iterator it = chunks.iterator(); it.hasNext();)
					        	{
					        		AMFObjChunk amfObjChunk = (AMFObjChunk)it.next();
					        		stream.addVideoData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
					        		((NetConnection)nc).incrementMediaInBytes(amfObjChunk.len);
					        	}
							}
							else if (type == 0x12 || type == 0x0f)
							{
					        	stream.setDataType(type);
					        	stream.setDataSize(amfObjSize);
					        	stream.setDataTC(amfObj.getAbsTimecode());
					        	stream.startDataPacket();
					        	
					        	for(Iterator it = chunks.iterator(); it.hasNext();)
					        	{
					        		AMFObjChunk amfObjChunk = (AMFObjChunk)it.next();
					        		stream.addDataData(amfObjChunk.buffer, amfObjChunk.offset, amfObjChunk.len);
					        		((NetConnection)nc).incrementMediaInBytes(amfObjChunk.len);
					        	}
							}
							
						}
						else
						{
			        		// No stream was found, so the next media message looks one up again.
			        		lastSrc = -1;
						}
					}
					
		        	
					// Audio and video were already delivered above; these empty branches only keep
					// them out of the cases below.
					if (type == 0x08)		//audio data
					{
					}
					else if (type == 0x09)	//video data
					{
					}
					else if (type == 0x01)	//chunk size
					{
			        	if (newAMFObjChunk != null)
			        	{
			        		// The first 4 bytes hold the new chunk size; values of 0 or less are
			        		// ignored, and the result is written back to nc for later calls.
			        		int newChunkSize = BufferUtils.byteArrayToInt(newAMFObjChunk.buffer, newAMFObjChunk.offset);
			        		if (newChunkSize > 0)
			        			receiveChunkSize = newChunkSize;
			        	}
			        	
			    		nc.setReceiveChunkSize(receiveChunkSize);
			    		WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.startsWith(27 * 43, "")+receiveChunkSize);
					}
					else if (type == 0x03)	// acknowledgement
					{
			           	int bandwidth = 0;
			        	if (newAMFObjChunk != null)
			        		bandwidth = BufferUtils.byteArrayToInt(newAMFObjChunk.buffer, newAMFObjChunk.offset);
					}
					else if (type == 0x04)	// pings
					{
	    				// User-control messages start with a 2-byte event type followed by its
	    				// parameters.
	    				int evt = 0;
	    	        	if (newAMFObjChunk != null)
	    	        		evt = BufferUtils.byteArrayToInt(newAMFObjChunk.buffer, newAMFObjChunk.offset, 2);
						if (evt == 0x03)
						{
        					int fid = 0;
    	        			int ts = 0;
        					if (newAMFObjChunk != null)
        					{
        						// Event 3 carries a 4-byte stream id and a 4-byte value; a
        						// synthetic type 0x14 function is built from a serialized list
        						// holding that value and run at once.
        						fid = BufferUtils.byteArrayToInt(newAMFObjChunk.buffer, newAMFObjChunk.offset+2, 4);
        						ts = BufferUtils.byteArrayToInt(newAMFObjChunk.buffer, newAMFObjChunk.offset+6, 4);
        					}
        					AMFDataList list = new AMFDataList();
        					list.add(new AMFDataItem(FileChunk.startsWith(52 - 39, "")));
        					list.add(new AMFDataItem(0.0));
        					list.add(new AMFDataItem());
        					list.add(new AMFDataItem((double)ts));
        					
        		        	byte berror[] = list.serialize();
        		        	RequestFunction function = new RequestFunction();
        		        	function.setSize(berror.length);
        		        	function.setSrc(fid);
        		        	function.setType(0x14);
        		        	function.setTimecode(amfObj.getAbsTimecode());
        		        	function.setWmsNumber(wmsNumber);
        		        	function.addData(berror, 0, berror.length);
        		        	
        		        	List listFunctions = new ArrayList();
        		        	listFunctions.add(function);
        		        	NetConnectionProcessFunctions.processFunctions(nc, listFunctions);				        		
						}
						else if (evt == 0x06)
						{
        					int fid = 0;
        					if (newAMFObjChunk != null)
        					{
        						// Event 6: the 4-byte value is written into bytes 14 to 17 of the
        						// fixed reply, which is queued on nc's response functions.
        						fid = BufferUtils.byteArrayToInt(newAMFObjChunk.buffer, newAMFObjChunk.offset+2, 4);
        					}
        		        	byte berror[] = new byte [] {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0};
        		        	BufferUtils.intToByteArray(fid, berror, 14, 4);
        		        	ResponseFunction respFunction = new ResponseFunction(nc);
        		        	respFunction.addBytes(berror);
        		        	nc.getRespFunctions().add(respFunction);
						}
						else if (evt == 0x07)
						{
							// pong response to ping request
        					int fid = 0;
    						if (newAMFObjChunk != null)
    							fid = BufferUtils.byteArrayToInt(newAMFObjChunk.buffer, newAMFObjChunk.offset+2, 4);
    						// Event 7: the 4-byte id goes to the connection's ping tracking as a
    						// successful result.
    						nc.handlePingResult(fid, true);
						}
					}
					else if (type == 0x12 || type == 0x0f || type == 0x14 || type == 0x11 || type == 0x13 || type == 0x10) // AMF0/AMF3 types
					{
						// Command and shared-object messages: every completed message gets a new
						// RequestFunction that is run right away, then dropped from functions and
						// from the partial map.
						RequestFunction function = (RequestFunction)partialFunctions_temp.get(new Integer(wmsNumber));
						
						// A non-positive size closes the connection once and stops parsing.
						if (amfObj.getSize() <= 0)
						{
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.startsWith(316 / 81, "")+type+Base64.replace("", 61 * 29)+amfObj.getSize());
							if (!badEncoder)
							{
			        			nc.close();
	        					badEncoder = true;;
	        					break;
							}
						}
						boolean newFunction = (function == null);
						if (!newFunction)
							newFunction = true;
						if (newFunction)
						{
							function = new RequestFunction();
							function.setSize(amfObj.getSize());
							function.setSrc(amfObj.getSrc());
							function.setType(type);
							function.setTimecode(amfObj.getAbsTimecode());
							function.setWmsNumber(wmsNumber);
							partialFunctions_temp.put(new Integer(wmsNumber), function);
							if (amfObj.getSize() > 0)
								functions.add(function); 
						}
						if (function != null)
						{
		                	for(Iterator it = chunks.iterator(); it.hasNext();)
		                	{
		                		AMFObjChunk chunk = (AMFObjChunk)it.next();
		                		function.addData(chunk.buffer, chunk.offset, chunk.len);
		                	}
			                if (handleByteContainer)
			                {
				            	List listFunction = new ArrayList();
				            	listFunction.add(function);
				            	NetConnectionProcessFunctions.processFunctions(nc, listFunction);
				            	functions.remove(function);
			                	partialFunctions_temp.remove(new Integer(wmsNumber));
			                }
							
						}
						else
							WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.startsWith(21 + 111, ""));
					}
				}
				// Move past this chunk's payload to the next chunk header.
				pos += chunkLen;			
	        }
        	while (pos < len);

			if (pos < len)
        	{
				// Bytes from pos to len are an incomplete chunk and are kept for the next call.
				nc.setLeftOverData(inBuf, pos, len-pos);
        	}
					
			// Functions still marked partial move back onto nc, keyed by chunk stream id, and
			// leave functions.
			Iterator iterator = functions.iterator();
			while (iterator.hasNext())
			{
				RequestFunction function = (RequestFunction)iterator.next();
				if (function.isPartial())
				{
					nc.addPartialFunction(new Integer(function.getWmsNumber()), function);
					iterator.remove();
				}
			}
		}
		catch (Exception e)
		{
			// Any exception ends parsing for this buffer and is logged; leftover data set before
			// the failure stays on nc.
			WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.startsWith(-52 - 30, "")+e.toString());
			e.printStackTrace();
		}
		finally
		{
			in.release();			
		}
	}
	
}
