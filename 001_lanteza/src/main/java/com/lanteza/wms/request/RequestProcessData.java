/*
 * Splits a client's incoming bytes into chunks, rebuilds each message per channel number, and
 * hands finished messages to media streams, control handling or the caller. processNextRequest
 * first joins bytes left over from the previous call with the new window of msg into one or two
 * ContentChunk views. It then parses one chunk header after another, adds each payload slice to
 * that channel's AMFObj, and acts once the object is full. Bytes that do not yet form a whole
 * chunk are saved on the client with the count still missing, and functions still partial go back
 * to the client for the next call. disconnectClient closes the session and drops the client when
 * headers disagree or too many bytes pile up.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RequestProcessData
{
	/**
	 * Window on each side of the 24-bit timecode wrap. Example: the previous absolute value is
	 * 0x01000064 (so = 16777216, ao = 100) and a full header brings 16777200. Because 100 <= 250
	 * and 16777200 >= 16777216 - 250, the new value becomes 16777216 - 16777216 + 16777200 =
	 * 16777200 rather than a jump forward.
	 */
	public static final long TIMEROLLOVERSLOP = 250;
	
	/**
	 * Logs first, and does nothing more when vhost or client is null; otherwise it closes the
	 * session and removes the client from the vhost by id.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.replace("",30- -45));
		if (vhost != null && client != null)
		{
			IoSession io = client.getIoSession();
			if (io != null)
			{
				try{
					// Errors from close are ignored so that the removal below still runs.
					io.close();
				}catch(Exception e){}
			}
			vhost.removeClient(client.getClientId());
		}
	}
 
	
	/**
	 * offset and length mark the new bytes inside msg.array(). respFunctions gets the carried-over
	 * partial functions first, then the new functions in parse order. msg is released in every
	 * case by the finally block.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer msg, int offset, int length, List respFunctions)
	{
		int disconnected = 0;
		try{
			ContentChunk[] chunks = null;
			
			// The leftover is taken and cleared at once, so a later early stop in this call stores
			// only its own fresh tail.
			byte[] leftOverData = client.getLeftOverData();
			int leftOverMissing = client.getLeftOverMissing();
			client.clearLeftOverData();
			
			msg.position(0);
			int dataIndex = offset;
			// Indices are absolute into the backing array, so a view's myDataLen is the end
			// position offset+length, not a length.
			byte[] rdata = msg.array();
			
			if (leftOverData != null)
			{
				// The previous call knew exactly how many payload bytes its cut chunk lacked.
				// Example: 5 leftover bytes, 3 missing, 10 new bytes: chunk 0 gets 8 copied bytes,
				// and chunk 1 views rdata from offset+3 to offset+10.
				if (leftOverMissing > 0 && leftOverMissing <= length)
				{
					int chunkCt = 1;
					if (leftOverMissing < length)
						chunkCt = 2;
					chunks = new ContentChunk[chunkCt];
					
					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = leftOverData.length + leftOverMissing;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, chunks[0].myData, 0, leftOverData.length);
					System.arraycopy(rdata, dataIndex, chunks[0].myData, leftOverData.length, leftOverMissing);
					if (chunkCt > 1)
					{
						chunks[1] = new ContentChunk();
						chunks[1].myDataLen = dataIndex+length;
						chunks[1].myData = rdata;
						chunks[1].index = dataIndex+leftOverMissing;
					}
				}
				else
				{
					// If the missing count is zero or larger than what arrived, all new bytes are
					// appended to the leftover; the parse simply stops again if the chunk is still
					// short.
					chunks = new ContentChunk[1];
					chunks[0] = new ContentChunk();
					chunks[0].myDataLen = leftOverData.length + length;
					chunks[0].myData = new byte[chunks[0].myDataLen];
					System.arraycopy(leftOverData, 0, chunks[0].myData, 0, leftOverData.length);
					System.arraycopy(rdata, dataIndex, chunks[0].myData, leftOverData.length, length);
				}
			}
			else
			{
				chunks = new ContentChunk[1];
				chunks[0] = new ContentChunk();
				chunks[0].myDataLen = dataIndex+length;
				chunks[0].myData = rdata;
				chunks[0].index = dataIndex;
			}
			
			// The client's partial functions are added to respFunctions before any new ones, so
			// they keep their earlier place in the order. Their client map is cleared, and the
			// loop at the end puts back the ones still unfinished.
			Map partialFuncs = new HashMap();
			Map clientPartialFuncs = client.getPartialFunctions();
			
			Iterator partialIterator = clientPartialFuncs.keySet().iterator();
			
			while(partialIterator.hasNext())
			{
				Integer wmsNumber = (Integer)partialIterator.next();
				partialFuncs.put(wmsNumber, clientPartialFuncs.get(wmsNumber));
				respFunctions.add(clientPartialFuncs.get(wmsNumber));
			}
			client.clearPartialFunctions();
			
			List reqAMFObjs = client.getReqAMFObjs();
			IApplicationInstance appInstance = client.getAppInstance();
			MediaStreamMap streams = null;
			if (appInstance != null)
				streams = appInstance.getStreams();
			// Local copy, changed by a type 1 message and written back to the client there.
			int receiveChunkSize = client.getReceiveChunkSize();
		
			// lastSrc and stream cache the stream lookup, so back-to-back media messages from one
			// source call getStream once.
			int lastSrc = -1;
			IMediaStream stream = null;
			int i = -1;
			AMFObj obj = null;
			int lastObjNum = -1;
			int src = -1;
			int pkttype = -1;
			
			for(i=0; i < chunks.length; i++)
			{
				int index = chunks[i].index;
				byte[] data = chunks[i].myData;
				int dataLen = chunks[i].myDataLen;
				int missingBytes;
				
				// Each pass parses one chunk from index. On any shortage the pass resets index to
				// oldDataIndex and breaks, and the tail is saved below.
				do
				{
					int oldDataIndex = index;
					missingBytes = 0;
					int len;
					int hdrBytes = 1;
					// The top two bits pick the header length: 12 bytes with timecode, size, type
					// and source; 8 without source; 4 with timecode only; or just the first byte.
					switch(0xC0 & data[index])
					{
						case 0x00:
							hdrBytes = 12;
							break;
						case 0x40:
							hdrBytes = 8;
							break;
						case 0x80:
							hdrBytes = 4;
							break;
						case 0xC0:
							hdrBytes = 1;
							break;
						default:
							String flashVersion = client.getFlashVer();
							if (flashVersion == null)
								flashVersion = Base64.replace("",307/76);
							String disconnectData = "";
							if (oldDataIndex >= 0)
							{
								// The hex dump in the log is capped at 128 bytes, or at what
								// remains of the buffer.
								int maxDisconnectDumpLen = 128;
								if (maxDisconnectDumpLen > (dataLen - oldDataIndex))
									maxDisconnectDumpLen = dataLen - oldDataIndex;
								if (maxDisconnectDumpLen > 0)
									disconnectData = BufferUtils.encodeHexString(data, oldDataIndex, maxDisconnectDumpLen);
							}
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.startsWith(1616 / 237,"")+client.getClientId()+""+flashVersion+FileChunk.startsWith(63*23,"")+(0xC0 & data[index])+FileChunk.startsWith(45-15,"")+disconnectData);
							if (disconnected == 0)
								disconnected = 1;
							disconnectClient(vhost,client);
							break;
					}
	
					int extBytes = 0;
					// The low six bits give the channel number. The values 0 and 1 mean that 1 or
					// 2 extra bytes follow, offset by 64; for example 0x00 followed by 0x05 gives
					// 69.
					int wmsNumber = 0x3f & data[index];
					if (wmsNumber <= 1)
					{
						index++;
						extBytes = wmsNumber + 1;
						if ((index+extBytes) > dataLen)
						{
							index = oldDataIndex;
							break;
						}
						wmsNumber = 64 + BufferUtils.byteArrayToInt(data, index, extBytes, true);
						// index is left on the last extension byte, so the shared index++ below
						// steps past it, just as it steps past a one-byte start.
						index = index + extBytes - 1;
					}
					
					// One AMFObj per channel number lives in the client's reqAMFObjs across calls.
					// The list is padded with nulls up to the number, and the lookup is skipped
					// while the same channel repeats.
					if (lastObjNum != wmsNumber)
					{
						if (wmsNumber < reqAMFObjs.size())
							obj = (AMFObj) reqAMFObjs.get(wmsNumber);
						else 
							obj = null;
						
						if (obj == null)
						{
							obj = new AMFObj(wmsNumber, client.getObjectEncoding());
							while(reqAMFObjs.size() <= wmsNumber)
								reqAMFObjs.add(null);
							reqAMFObjs.set(wmsNumber, obj);
						}
						
						lastObjNum = wmsNumber;
					}
					
					// The whole header must be present, or the chunk waits for the next call.
					if ((index+hdrBytes+extBytes) > dataLen)
					{
						index = oldDataIndex;
						break;
					}
					
					index++;
					
					// A value of -1 means this header carried no timecode.
					long pktTime = -1;
					if (hdrBytes >= 4)
					{
						pktTime = BufferUtils.byteArrayToInt(data, index, 3, false);
						// The marker 0xFFFFFF means a 4-byte timecode follows. The flag stays set
						// until the message completes, so continuation chunks with one-byte
						// headers read those 4 bytes too.
						obj.setLongTimecode(pktTime == 0x00FFFFFF);
						index += 3;
					}
					if (hdrBytes >= 8)
					{
						len = BufferUtils.byteArrayToInt(data, index, 3, false);
						index += 3;
						obj.setSize(len);
						len = 0xFF & data[index];
						obj.setType(len);
						index++;
					}
					if (hdrBytes == 12)
					{
						len = BufferUtils.byteArrayToInt(data, index, 4, true);
						index += 4;
						obj.setSrc(len);
					}
					
					if (obj.isLongTimecode())
					{
						if ((index+4) > dataLen)
						{
							index = oldDataIndex;
							break;
						}
						pktTime = BufferUtils.byteArrayToLong(data, index, 4, false);
						index += 4;
					}
					
					src = obj.getSrc();
					pkttype = obj.getType();
	
					int size = receiveChunkSize;
	
					// Any header of 4 bytes or more starts a new message, so bytes already
					// gathered on this channel are dropped.
					if (hdrBytes >= 4)
						obj.clearByteContainer();
					
					// len is what the message still needs. A negative value means more arrived
					// than the declared size, so the client is disconnected and the value is
					// forced to 0.
					len = obj.getSize()-obj.getByteContainerLevel();
					if (len < 0)
					{
						String flashVersion = client.getFlashVer();
						if (flashVersion == null)
							flashVersion = FileChunk.startsWith(-34 - -48,"");
						String disconnectData = "";
						if (oldDataIndex >= 0)
						{
							int maxDisconnectDumpLen = 128;
							if (maxDisconnectDumpLen > (dataLen - oldDataIndex))
								maxDisconnectDumpLen = dataLen - oldDataIndex;
							if (maxDisconnectDumpLen > 0)
								disconnectData = BufferUtils.encodeHexString(data, oldDataIndex, maxDisconnectDumpLen);
						}
						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.startsWith(44+ 113,"")+client.getClientId()+""+flashVersion+Base64.replace("",59*35)+hdrBytes+""+obj.getByteContainerLevel()+""+disconnectData);
						if (disconnected == 0)
							disconnected = 1;
						disconnectClient(vhost,client);
						len = 0;
					}
					
					// The payload is the lesser of the receive chunk size and the remainder.
					// Example: size 300, level 256, chunk size 128 gives 44.
					if (size > len)
						size = len;
							
					// missingBytes counts only the payload shortfall. The saved tail still
					// includes the header, which matches leftover.length + missing at the top of
					// this method.
					if ((index+size) > dataLen)
					{
						missingBytes = size - (dataLen-index);
						index = oldDataIndex;
						break;
					}
					
					// 4- and 8-byte headers store their timecode on the channel, so a later header
					// without one reuses it.
					if (pktTime == -1)
						pktTime = obj.getTimecode();
					else if (hdrBytes < 12 && !obj.isLongTimecode())
						obj.setTimecode(pktTime);
				
					// The absolute timecode moves only on a message's first chunk. It is set
					// outright for extended and full headers, and advanced by the delta otherwise.
					if (obj.isByteContainerEmpty())
					{
						long oldTime = obj.getAbsTimecode();
						String eMsg = "";
						if (obj.isLongTimecode())
						{
							obj.setAbsTimecodeLong(pktTime);
							eMsg = Base64.replace("",12- -42);
						}
						else if (hdrBytes == 12)
						{
							long deltaTime = obj.getAbsTimecode();
							long so = deltaTime & 0xFF000000;
							long ao = deltaTime & 0xFFFFFF;
							// timecode wrapped past 24 bits
							if (so > 0 && (ao <= TIMEROLLOVERSLOP && pktTime >= ((1<<24)-TIMEROLLOVERSLOP)))
							{
								deltaTime = so - (1<<24) + pktTime;
								obj.setAbsTimecodeLong(deltaTime);
								eMsg = Base64.replace("",1179/215);
								WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.replace("",39*37)+so+Base64.replace("",43-42)+ao+FileChunk.startsWith(1012/192,"")+pktTime+Base64.replace("",-46- -6)+deltaTime);
							}
							else
							{
								obj.setAbsTimecodeShort(pktTime);
								if (oldTime == 0)
									obj.setTimecode(pktTime);
								eMsg = Base64.replace("",37*13);
							}
						}
						else
						{
							obj.incAbsTimecode(pktTime);
							eMsg = FileChunk.startsWith(47*43,"");
						}
					}
					
					AMFObjChunk chunk = null;
					List chunkList = null;
					
					// This per-client chunk counter is stored on the object as its last-touched
					// time, and drives the pending-bytes scan.
					long reqChunkTime = client.incAndGetLastReqChunkCounter();
					
					obj.addChunk(data, index, size);
					obj.incByteContainerLevel(size);
					obj.setChunkCounter(reqChunkTime);
					
					boolean contentDone = obj.isByteContainerFull();
					
					// chunkList is taken before the container is cleared. chunk is the first
					// slice, which the control types read their fields from.
					if (contentDone)
					{
						chunkList = obj.getChunks();
						if (chunkList.size() > 0)
							chunk = (AMFObjChunk)chunkList.get(0);
						obj.clearByteContainer();
						obj.setLongTimecode(false);
					}
					
					// Every 100th chunk, waitingBytes sums the bytes held by channels numbered
					// above 63 that this chunk did not touch. A limit of zero or less turns the
					// disconnect off.
					if (reqChunkTime%100 == 0)
					{
						long pendingTotal = 0;
						long waitingBytes = 0;
						long waitingChunks = 0;
						Iterator objIterator = reqAMFObjs.iterator();
						while(objIterator.hasNext())
						{
							AMFObj cobj = (AMFObj)objIterator.next();
							if (cobj == null)
								continue;
							long clevel = cobj.getByteContainerLevel();
							if (clevel <= 0)
								continue;
							pendingTotal += clevel;
							long cchunk = cobj.getChunkCounter();
							if (cchunk == reqChunkTime)
								continue;
							int cobjType = cobj.getId();
							if (cobjType <= 63)
								continue;
							long since = reqChunkTime - cobj.getChunkCounter();
							if (since > waitingChunks)
								waitingChunks = since;
							waitingBytes += clevel;
						}
						long maxPendingAllowed = client.getMaximumPendingReadBytes();
						if (maxPendingAllowed > 0 && waitingBytes > maxPendingAllowed)
						{
							String flashVersion = client.getFlashVer();
							if (flashVersion == null)
								flashVersion = Base64.replace("",390/130);
							WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.startsWith(-14- -45,"")+client.getClientId()+""+flashVersion+FileChunk.startsWith(640/166,"")+pkttype+FileChunk.startsWith(45- -61,"")+obj.getSize()+FileChunk.startsWith(64+105,"")+waitingBytes+""+maxPendingAllowed);
							disconnectClient(vhost,client);
						}
					}
					
					if (contentDone)
					{
						// Types 8 (audio), 9 (video), 18 and 15 (data) with a source above zero go
						// to the matching stream. A stream owned by another client is ignored, and
						// lastSrc is reset so the next message looks it up again.
						if ((pkttype == 8 || pkttype == 9 || pkttype == 18 || pkttype == 15) && src > 0)
						{
							if (src != lastSrc)
								stream = streams.getStream(client, src);
							
							if (stream != null)
							{
								IClient streamClient = stream.getClient();
								if (streamClient != null && streamClient.getClientId() != client.getClientId())
									stream = null;
							}
							
							if (stream != null)
							{
								lastSrc = src;
								int objSize = obj.getSize();
								if (pkttype == 8)
								{
									stream.setAudioSize(objSize);
									stream.setAudioTC(obj.getAbsTimecode());
									stream.setHeaderSize(hdrBytes);
									stream.startAudioPacket();
									for(int v=0; v<chunkList.size(); v++)
									{
										AMFObjChunk audioChunk = (AMFObjChunk)chunkList.get(v);
										stream.addAudioData(audioChunk.buffer, audioChunk.offset, audioChunk.len);
									}
								}
								else if (pkttype == 9)
								{
									stream.setVideoSize(objSize);
									stream.setVideoTC(obj.getAbsTimecode());
									stream.setHeaderSize(hdrBytes);
									stream.startVideoPacket();
	
									for(int v=0; v<chunkList.size(); v++)
									{
										AMFObjChunk videoChunk = (AMFObjChunk)chunkList.get(v);
										stream.addVideoData(videoChunk.buffer, videoChunk.offset, videoChunk.len);
									}
								}
								else if (pkttype == 18 || pkttype == 15)
								{
									stream.setDataType(pkttype);
									stream.setDataSize(objSize);
									stream.setDataTC(obj.getAbsTimecode());
									stream.setHeaderSize(hdrBytes);
									stream.startDataPacket();
	
									for(int v=0; v<chunkList.size(); v++)
									{
										AMFObjChunk dataChunk = (AMFObjChunk)chunkList.get(v);
										stream.addDataData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
									}
								}
								// Counts the bytes on the wire as payload plus header plus one
								// byte per chunk boundary. Example: 1000 bytes, 12-byte header,
								// chunk size 128 gives 1000+12+7 = 1019.
								int plen = objSize+hdrBytes+(objSize/receiveChunkSize);
								client.incrementMediaInBytes(plen);
								stream.incrementMediaInBytes(plen);
							}
							else
							{
								lastSrc = -1;
							}
						}
						
						if (pkttype != 8 && pkttype != 9)
						{
							if (pkttype == 1)
							{
								if (chunk != null)
								{
									// The new size is read from the start of the first slice only;
									// zero or negative values keep the current size.
									int newChunkSize = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
									if (newChunkSize > 0)
										receiveChunkSize = newChunkSize;
								}
								
								client.setReceiveChunkSize(receiveChunkSize);
							}
							else if (pkttype == 3)
							{
								int newBW = 0;
								if (chunk != null)
									newBW = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset);
							}
							else if (pkttype == 4)
							{
								int msgType = 0;
								// A 2-byte event type comes first. Event 3 carries a 4-byte stream
								// id and a 4-byte time after it.
								if (chunk != null)
									msgType = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset, 2);
								if (msgType == 3)
								{
									int streamId = 0;
									int streamTime = 0;
									if (chunk != null)
									{
										streamId = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
										streamTime = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+6, 4);
									}
									if (streamId == 0)
									{
										// Stream id 0 sets the client's own buffer time.
										client.setBufferTime(streamTime);
									}
									else // send this back to the client
									{
										// The reply is a serialized list and is queued as a type
										// 20 function to that stream id on this channel.
										AMFDataList cresp = new AMFDataList();
										cresp.add(new AMFDataItem(FileChunk.startsWith(39-22,"")));
										cresp.add(new AMFDataItem(0.0));
										cresp.add(new AMFDataItem());
										cresp.add(new AMFDataItem((double)streamTime));
										byte[] bresp = cresp.serialize();
										RequestFunction req = new RequestFunction();
										req.setSize(bresp.length);
										req.setSrc(streamId);
										req.setType(20);
										req.setTimecode(obj.getAbsTimecode());
										req.setWmsNumber(wmsNumber);
										req.addData(bresp, 0, bresp.length);
										respFunctions.add(req);
									}
								}
								else if (msgType == 6)
								{
									int timeStamp = 0;
									if (chunk != null)
										timeStamp = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
									// The fixed reply gets the received timestamp written at
									// offset 14. It goes on the client's response list, not on
									// respFunctions.
									byte[] bresp = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 7, 0, 0, 0, 0};
									BufferUtils.intToByteArray(timeStamp, bresp, 14, 4);

									ResponseFunction resp = new ResponseFunction(client);
									resp.addBytes(bresp);
									client.getRespFunctions().add(resp);
								}
								else if (msgType == 7)
								{
									int timeStamp = 0;
									if (chunk != null)
										timeStamp = BufferUtils.byteArrayToInt(chunk.buffer, chunk.offset+2, 4);
									client.handlePingResult(timeStamp, true);
								}
							}
							else if(pkttype == 20 || pkttype == 17 || pkttype == 18 || pkttype == 15 || pkttype == 19 || pkttype == 16)
							{
								// Messages with a size of zero or less are logged and cause a
								// disconnect.
								Integer wmsNumberObj = new Integer(wmsNumber);
								RequestFunction req = (RequestFunction)partialFuncs.get(wmsNumberObj);
								if (obj.getSize() <= 0)
								{
									String flashVersion = client.getFlashVer();
									if (flashVersion == null)
										flashVersion = FileChunk.startsWith(540/146,"");
									String disconnectData = "";
									int maxDisconnectDumpLen = 0;
									if (oldDataIndex >= 0 && chunk != null)
										disconnectData = BufferUtils.encodeHexString(chunk.buffer, chunk.offset, chunk.len);
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.replace("",49*47)+client.getClientId()+""+flashVersion+FileChunk.startsWith(7+30,"")+pkttype+Base64.replace("",13*7)+obj.getSize()+""+disconnectData);
									if (disconnected == 0)
										disconnected = 1;
									disconnectClient(vhost,client);
								}
								// a new function is always started here
								boolean newReq = (req == null);
								if (!newReq)
									newReq = true;
								
								if (newReq)
								{
									req = new RequestFunction();
									req.setSize(obj.getSize());
									req.setSrc(obj.getSrc());
									req.setType(pkttype);
									req.setTimecode(obj.getAbsTimecode());
									req.setWmsNumber(wmsNumber);
									req.setHeaderSize(hdrBytes);
									partialFuncs.put(wmsNumberObj,req);
									// A function is queued only if its size is positive, but its
									// data is still copied into it.
									if (obj.getSize() > 0)
										respFunctions.add(req);
								}
								if (req != null)
								{
									for(int v=0; v<chunkList.size(); v++)
									{
										AMFObjChunk dataChunk = (AMFObjChunk)chunkList.get(v);
										req.addData(dataChunk.buffer, dataChunk.offset, dataChunk.len);
									}
									if (contentDone)
										partialFuncs.remove(wmsNumberObj);
								}
								else
								{
									WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.replace("",63-31));
									if (disconnected == 0)
										disconnected = 1;
								}
							}							
						}
					}
					// Moves past the payload; the do-loop ends once the buffer is used up.
					index += size;
				}
				while(index < dataLen);
				
				// Reached only after a break, so the bytes from the cut chunk's header onward are
				// kept with the missing count.
				if (index < dataLen)
					client.setLeftOverData(data, index, dataLen-index, missingBytes);
			}
			
			// keep partial functions on the client until the rest of their data arrives
			
			Iterator iterator = respFunctions.iterator();
			// Each entry is cast to RequestFunction. Any still waiting for data is moved to the
			// client under its channel number and taken out of the list handed back.
			while(iterator.hasNext())
			{
				RequestFunction req = (RequestFunction)iterator.next();
				if (req.isPartial())
				{
					client.addPartialFunction(new Integer(req.getWmsNumber()), req);
					iterator.remove();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.startsWith(57- -13,"")+e.toString());
			e.printStackTrace();
			return;
		}
		finally{
			msg.release();
		}
	}
	
	/**
	 * A window onto a byte array: parsing runs from index up to myDataLen, which is an end
	 * position rather than a length. For copied buffers index is 0, so the two are the same.
	 */
	public static class ContentChunk
	{
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
	}
}
