/*
 * Reads stored media for duration and bitrate, writes media packets to an output stream as chunked
 * packets with compact headers, and loads stream definitions from an XML file. Each probe method
 * gets a media reader for an extension from the virtual host's reader list, initialises it against
 * the application's storage path, reads its figures and closes it; failures are logged, not
 * thrown. The two output methods share one header layout and rely on an AMFObj per channel that
 * remembers the last size, type, timecode and src, so calls for one channel must be made in send
 * order with the same AMFObj. Both build headers in a caller-supplied scratch array, which must
 * hold at least 12 bytes, and return the count of bytes they wrote, which is partial if a write
 * throws. The XML loader fills the StreamList passed to it.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * All members are static and keep no state of their own; per-channel state lives in the AMFObj
 * passed in and header bytes in tmpHeaderBuffer, so one buffer must not be shared by calls running
 * at the same time.
 */
public class StreamUtils
{
	
	/**
	 * Builds a new reader for the stream's own extension and name and returns its duration divided
	 * by 1000, so a reader duration of 8000 gives 8.0; the result stays 0 when no reader matches
	 * the extension or init throws.
	 */
	static public double getStreamLength(IMediaStream stream)
	{
		double streamLength = 0;  // default to 0 for invalid stream
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String rootPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), rootPath, stream.getName());
				streamLength = ((double)mediaReader.getDuration() / 1000.0);
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			// The failure is logged with the application instance and stream name and swallowed,
			// so callers get a number, never an exception.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(33 - -1, "") + appInstance + "" + streamName + FileChunk.startsWith(-59 - -44, "") + e.toString());
		}
		
		return streamLength;
	}
	
	/**
	 * Same reader setup as getStreamLength, then treats the reader length as bytes: length times 8
	 * over duration in seconds. For example, length 1,000,000 with duration 8000 gives 8.0 s and a
	 * bitrate of 1,000,000. A zero duration leaves 0 rather than producing Infinity or NaN.
	 */
	static public double getStreamBitrate(IMediaStream stream)
	{
		double bitrate = 0;  // default to 0 for invalid stream
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamName = stream.getName();
		
		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
			if (mediaReader != null)
			{
				String rootPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, stream, stream.getExt(), rootPath, stream.getName());
				double duration = ((double)mediaReader.getDuration() / 1000.0);
				long       length   = mediaReader.getLength();
				if (duration != 0)
					bitrate = (length * 8.0) / duration;
				
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(58 + 35, "") + appInstance + "" + streamName + Base64.replace("", -58 - -44) + e.toString());
		}
		
		return bitrate;
	}

	/**
	 * Variant for a stream that is not open, addressed by name within appInstance; the extension
	 * in the name picks the reader, with defaultStreamExt used when decodeStreamExtension finds
	 * none.
	 */
	static public double getStreamLength(IApplicationInstance appInstance, String streamNameOrig)
	{
		double streamLength = 0;  // default to 0 for invalid stream

		String defaultStreamExt = Base64.replace("", 21 * 23);
		String streamNameQuery = "";
		
		// Element 0 is the bare stream name and element 1 the extension passed to
		// MediaReaderFactory and to the reader.
		String[] streamNameParts = com.lanteza.wms.util.ModuleUtils.decodeStreamExtension(streamNameOrig, defaultStreamExt);
		String streamName = streamNameParts[0];
		String streamExt = streamNameParts[1];
		
		boolean isLocalPath = false;
		int indexOfPathMarker = streamName.indexOf(Base64.replace("", 8 - 24));
		if (indexOfPathMarker >= 0)
			isLocalPath = true;
		
		// split off the query part unless the name is a local path
		int indexOfQuery = streamName.indexOf("");
		if (!isLocalPath && indexOfQuery >= 0)
		{
			streamNameQuery = streamName.substring(indexOfQuery+1);
			streamName = streamName.substring(0, indexOfQuery);
		}

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				// Reader init needs an IMediaStream, so a MediaStreamDisconnected bound to the
				// application's stream map carries the name, extension and query for the reader to
				// open.
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());

				stream.setName(streamName, null, streamExt, streamNameQuery, 0, -1, 1);
				mediaReader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamName);
				streamLength = ((double)mediaReader.getDuration() / 1000.0);
				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(507 / 147, "") + appInstance + "" + streamName + Base64.replace("", -19 + 115) + e.toString());
		}
		
		return streamLength;
	}
	
	/**
	 * Name-based counterpart of getStreamBitrate(IMediaStream): resolves name and extension as
	 * getStreamLength(IApplicationInstance, String) does, then applies the same length*8/duration
	 * rule, leaving 0 on zero duration.
	 */
	static public double getStreamBitrate(IApplicationInstance appInstance, String streamNameOrig)
	{
		double bitrate = 0;  // default to 0 for invalid stream

		String defaultStreamExt = FileChunk.startsWith(1104 / 254, "");
		String streamNameQuery = "";

		String[] streamNameParts = com.lanteza.wms.util.ModuleUtils.decodeStreamExtension(streamNameOrig, defaultStreamExt);
		String streamName = streamNameParts[0];
		String streamExt = streamNameParts[1];
		
		boolean isLocalPath = false;
		int indexOfPathMarker = streamName.indexOf(FileChunk.startsWith(85 - 57, ""));
		if (indexOfPathMarker >= 0)
			isLocalPath = true;
		
		// split off the query part unless the name is a local path
		int indexOfQuery = streamName.indexOf("");
		if (!isLocalPath && indexOfQuery >= 0)
		{
			streamNameQuery = streamName.substring(indexOfQuery+1);
			streamName = streamName.substring(0, indexOfQuery);
		}

		try
		{
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader != null)
			{
				MediaStreamMap streams = appInstance.getStreams();
				IMediaStream stream = new MediaStreamDisconnected();
				stream.init(streams, 0, new WMSProperties());

				stream.setName(streamName, null, streamExt, streamNameQuery, 0, -1, 1);
				mediaReader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamName);
				double duration = ((double)mediaReader.getDuration() / 1000.0);
				long       length   = mediaReader.getLength();
				if (duration != 0)
					bitrate = (length * 8.0) / duration;

				mediaReader.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.replace("", 676 / 113) + appInstance + "" + streamName + Base64.replace("", 1314 / 215) + e.toString());
		}
		
		return bitrate;
	}

	/**
	 * Writes one packet described by packetInfo (type at index 0, length at 1, timecode at 2) as a
	 * header followed by the payload in pieces of at most chunkSize bytes, each piece after the
	 * first preceded by a continuation header. The timecode is written as given, never as a delta.
	 */
	static public int directOutput(byte[]       data, 
								   int[]        packetInfo, 
								   boolean      allowShortHeader, 
								   int          src, 
								   OutputStream outputStream,
								   AMFObj       fileChannel, 
								   byte[]       tmpHeaderBuffer,
								   int          chunkSize)
	{
		
		int numBytes = 0;
		try
		{
	    	// Masking reads the int as unsigned, so -1 becomes 4294967295 instead of a negative
	    	// timecode.
	    	long packetTimecode = (packetInfo[2] & 0x0FFFFFFFFL);
	    	int  packetLength = packetInfo[1];
	    	int  packetType = packetInfo[0];
	    	int  streamId = fileChannel.getId();
	    	// If either allowShortHeader or the channel's new flag is true, the src bytes below
	    	// are added, giving the full 12-byte header.
	    	boolean isNew = allowShortHeader | fileChannel.isNew();
	    	
	    	boolean isExtendedTimeStamp = false;
	    	// Cleared here so the next packet on this channel gets the 8-byte header unless src
	    	// changes or allowShortHeader is set.
	    	fileChannel.setNew(false);
	    	int offset = 0;
	    	
	    	tmpHeaderBuffer[offset + 0] = (byte)(streamId&0xFF);
	
	    	// Timecodes of 0xFFFFFF and above do not fit the three-byte field, which then holds FF
	    	// FF FF while the full value follows the header; 0x01000000 sends FF FF FF here and 01
	    	// 00 00 00 after it.
	    	if (packetTimecode >= 0x0FFFFFF)
	    	{
	    		tmpHeaderBuffer[offset + 1] = (byte)0xFF;
	    		tmpHeaderBuffer[offset + 2] = (byte)0xFF;
	    		tmpHeaderBuffer[offset + 3] = (byte)0xFF;
	    		isExtendedTimeStamp = true;
	    	}
	    	else
	    	{
	    		tmpHeaderBuffer[offset + 1] = (byte)((packetTimecode>>16) & 0xFF);
	    		tmpHeaderBuffer[offset + 2] = (byte)((packetTimecode>>8) & 0xFF);
	    		tmpHeaderBuffer[offset + 3] = (byte)(packetTimecode & 0xFF);
	    	}
	    	
	    	// Length takes three big-endian bytes, e.g. 300 is 00 01 2C, then one type byte.
	    	tmpHeaderBuffer[offset + 4] = (byte)((packetLength>>16) & 0xFF);
	    	tmpHeaderBuffer[offset + 5] = (byte)((packetLength>>8) & 0xFF);
	    	tmpHeaderBuffer[offset + 6] = (byte)(packetLength & 0xFF);
	    	tmpHeaderBuffer[offset + 7] = (byte)packetType;
	    	offset += 8;
	    	
	    	fileChannel.setSize(packetLength);
	    	fileChannel.setType(packetType);
	    	fileChannel.setTimecode(packetTimecode);
	
	    	// src goes out as four little-endian bytes, e.g. 0x01020304 as 04 03 02 01; the
	    	// channel keeps it so an unchanged src can be left out next time.
	    	if (isNew || (fileChannel.getSrc() != src))
	    	{
	    		tmpHeaderBuffer[offset + 0] = (byte)(src&0xFF);
	    		tmpHeaderBuffer[offset + 1] = (byte)((src>>8)&0xFF);
	    		tmpHeaderBuffer[offset + 2] = (byte)((src>>16)&0xFF);
	    		tmpHeaderBuffer[offset + 3] = (byte)((src>>24)&0xFF);
	    		offset += 4;
	    		fileChannel.setSrc(src);
	    	}	
	    	
	    	// offset is 12 with src and 8 without; without src the top two bits of the first byte
	    	// become 01 (0x40) to mark the shorter header. For ids of 64 and above a separate byte
	    	// holds id-64, e.g. id 70 gives 40 06, and the buffer is sent from index 1 so its own
	    	// id byte is dropped.
	    	if (streamId >= 64) // >= 64 use a seperate byte, write the original header
	    	{
	    		byte[] b = new byte[2];
	    		
	    		if (offset < 12)
	    			b[0] = (byte)((1 << 6) + 0);
	    		
	    		b[1] = (byte)((streamId-64) & 0xFF);
	
	    		outputStream.write(b,0,2);
	    		outputStream.write(tmpHeaderBuffer, 1, offset-1);
	    		
	    		// Two id bytes plus offset-1 header bytes.
	    		numBytes += offset + 1;
	    	}
	    	else
	    	{	    		
	    		// Ids below 64 share the first byte with the header-type bits: id 3 gives 0x03
	    		// with a 12-byte header and 0x43 with an 8-byte one.
	    		if (offset < 12)
	    			tmpHeaderBuffer[0] |= (1<<6);
	
	    		outputStream.write(tmpHeaderBuffer, 0, offset);
	    		
	    		numBytes += offset;
	    	}
	    	
	    	// The full 32-bit timecode follows straight after the header, before any payload.
	    	if (isExtendedTimeStamp)
	    	{
	    		tmpHeaderBuffer[0] = (byte)((packetTimecode>>24) & 0xFF);
	    		tmpHeaderBuffer[1] = (byte)((packetTimecode>>16) & 0xFF);
	    		tmpHeaderBuffer[2] = (byte)((packetTimecode>>8) & 0xFF);
	    		tmpHeaderBuffer[3] = (byte)(packetTimecode & 0xFF);
	    		outputStream.write(tmpHeaderBuffer, 0, 4);
	    		numBytes += 4;
	    	}
	    	
	    	// A zero-length packet sends only its header.
	    	if (packetLength > 0)
	    	{
		    	boolean sendFirstChunk = true;
		    	int byteCntRem = 0;
		    	int sendOnce = 0;
		    	
		    	// Example: packetLength 300 and chunkSize 128 send 128, 128 and 44 bytes, with a
		    	// continuation header before the second and third piece; for id 3 that header is
		    	// the single byte 0xC3, so a full-header packet totals 12 + 300 + 2 = 314 bytes.
		    	do
		    	{
		    		if (!sendFirstChunk)
		    		{
			    		if (streamId >= 64) // >= 64 use a seperate byte
			    		{
			    			// Continuation headers carry only type bits 11 and the id, with no
			    			// timecode, length or type; ids of 64 and above use C0 followed by
			    			// id-64.
			    			tmpHeaderBuffer[0] = (byte)((3 << 6) + 0);
			    			tmpHeaderBuffer[1] = (byte)((streamId-64) & 0xFF);
			    			outputStream.write(tmpHeaderBuffer, 0, 2);
			    			numBytes += 2;
			    		}
			    		else
			    		{
			    			tmpHeaderBuffer[0] = (byte)(((3 << 6) + (streamId&0xFF)) & 0xFF);
			    			outputStream.write(tmpHeaderBuffer, 0, 1);
			    			numBytes += 1;
			    		}
			    		
			    		// The extended timecode is repeated after every continuation header as
			    		// well.
			    		if (isExtendedTimeStamp)
			    		{
			    			tmpHeaderBuffer[0] = (byte)((packetTimecode>>24) & 0xFF);
			    			tmpHeaderBuffer[1] = (byte)((packetTimecode>>16) & 0xFF);
			    			tmpHeaderBuffer[2] = (byte)((packetTimecode>>8) & 0xFF);
			    			tmpHeaderBuffer[3] = (byte)(packetTimecode & 0xFF);
			    			outputStream.write(tmpHeaderBuffer, 0, 4);
			    			numBytes += 4;
			    		}		
		    		}
		    		else
		    			sendFirstChunk = false;
		    		sendOnce = chunkSize;
		    		// The last piece is cut to what remains, and the loop stops when byteCntRem
		    		// equals packetLength exactly.
		    		sendOnce = (sendOnce > (packetLength-byteCntRem)) ? packetLength-byteCntRem : sendOnce;
		    		outputStream.write(data,byteCntRem,sendOnce);
		    		numBytes += sendOnce;
		    		byteCntRem += sendOnce;
		    	} while (byteCntRem != packetLength);	
	    	}
	    	
		}
		catch (Exception e)
		{
			// Errors, including write failures, are logged and printed; numBytes then counts only
			// what was written before the failure.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.replace("", 61 * 15) + e.toString());
			e.printStackTrace();
		}
		return numBytes;
	}	
	
	/**
	 * Convenience overload that passes allowTransform as true, so the fast-write path is used
	 * whenever outputStream supports it.
	 */
	static public int packetOutput(OutputStream outputStream, IMediaStream stream, AMFPacket packet, long absTimecode, AMFObj packetInfo, byte[] tmpHeaderBuffer, int chunkSize)
	{
		return packetOutput(outputStream, stream, packet, absTimecode, packetInfo, tmpHeaderBuffer, chunkSize, true);
	}

	/**
	 * Writes one AMFPacket on the channel described by packetInfo. Unlike directOutput it takes
	 * the length from the data array, sends timecodes as deltas from the channel's last absolute
	 * timecode where it can, and splits the payload only when it exceeds chunkSize. With
	 * allowTransform true and an IFasterByteArrayWriteReference stream, every write goes through
	 * its four-argument write.
	 */
	static public int packetOutput(OutputStream outputStream, IMediaStream stream, AMFPacket packet, long absTimecode, AMFObj packetInfo, byte[] tmpHeaderBuffer, int chunkSize, boolean allowTransform)
	{
		int numBytes = 0;
		try
		{
			byte[] data = packet.getData();
			int streamId = packetInfo.getId();
			int src = stream.getSrc();
			// A null payload counts as length 0 and yields a header only.
			int packetLength = (data != null) ? data.length : 0;
			int packetType = packet.getType();;

			boolean isNewTimecode = packetInfo.isNew();
			IFasterByteArrayWriteReference wowzaOutputStream = null;

			if (allowTransform && outputStream instanceof IFasterByteArrayWriteReference)
				wowzaOutputStream = (IFasterByteArrayWriteReference)outputStream;

			// A timecode that goes backwards also forces absolute mode: with last 1000, a packet
			// at 900 sends 900, while one at 1040 sends the delta 40.
			if (!isNewTimecode)
			{
				isNewTimecode = (absTimecode < packetInfo.getAbsTimecode());
			}

			long packetTimecode = (isNewTimecode ? absTimecode : (absTimecode - packetInfo.getAbsTimecode()));
			// Stored before the header is built, so the next call takes its delta from this
			// packet.
			packetInfo.setAbsTimecodeLong(absTimecode);

			byte[] b = null;

			boolean isExtendedTimeStamp = false;
			// In absolute mode the src bytes are always written, so the header is the full 12
			// bytes.
			boolean isForcedSrc = isNewTimecode;

			long tcMax = 0x0FFFFFF;
			// Only the low 24 bits go into the header field, and a field equal to 0xFFFFFF is
			// written as 0.
			long ptc = packetTimecode&tcMax;
			if (ptc == tcMax)
			{
				ptc = 0;
			}
			packetInfo.setNew(false);

			int offset = 0;
			tmpHeaderBuffer[offset + 0] = (byte)(streamId&0xFF);

			if (ptc >= 0x0FFFFFF)
			{
				tmpHeaderBuffer[offset + 1] = (byte)0xFF;
				tmpHeaderBuffer[offset + 2] = (byte)0xFF;
				tmpHeaderBuffer[offset + 3] = (byte)0xFF;
				isExtendedTimeStamp = true;
			}
			else
			{
				tmpHeaderBuffer[offset + 1] = (byte)((ptc>>16) & 0xFF);
				tmpHeaderBuffer[offset + 2] = (byte)((ptc>>8) & 0xFF);
				tmpHeaderBuffer[offset + 3] = (byte)(ptc & 0xFF);
			}
			
			tmpHeaderBuffer[offset + 4] = (byte)((packetLength>>16) & 0xFF);
			tmpHeaderBuffer[offset + 5] = (byte)((packetLength>>8) & 0xFF);
			tmpHeaderBuffer[offset + 6] = (byte)(packetLength & 0xFF);
			tmpHeaderBuffer[offset + 7] = (byte)packetType;
			offset += 8;

			packetInfo.setSize(packetLength);
			packetInfo.setType(packetType);
			// After an absolute-mode packet the channel keeps 0 as its timecode, otherwise the
			// delta just sent.
			packetInfo.setTimecode(isNewTimecode ? 0 : packetTimecode);
			
			if (isForcedSrc || (packetInfo.getSrc() != src))
			{
				tmpHeaderBuffer[offset + 0] = (byte)(src&0xFF);
				tmpHeaderBuffer[offset + 1] = (byte)((src>>8)&0xFF);
				tmpHeaderBuffer[offset + 2] = (byte)((src>>16)&0xFF);
				tmpHeaderBuffer[offset + 3] = (byte)((src>>24)&0xFF);
				offset += 4;
				packetInfo.setSrc(src);
			}

			packetInfo.setLastSentAbsTimecode(isNewTimecode);

			// Same layout as directOutput, except that an id-64 above 255 takes a three-byte form:
			// the first byte's low bits are 1 and the next two hold id-64 low byte first, so id
			// 400 with the shorter header gives 41 50 01.
			if (streamId >= 64) // >= 64 use a seperate byte, write the original header
			{
				int nHeaderLen = (streamId-64) > 255 ? 3 : 2;
				b = new byte[nHeaderLen];

				if (offset < 12)
					b[0] = (byte)(((nHeaderLen-2) < 64) ? (nHeaderLen-2 + (byte)(1 << 6)) : nHeaderLen-2);

				b[1] = (byte)((streamId-64) & 0xFF);
				if (nHeaderLen == 3)
					b[2] = (byte)(((streamId-64) >> 8) & 0xFF);

				// On the fast-write path each header piece is copied into a new array before it is
				// written; the plain path writes straight from tmpHeaderBuffer.
				if (wowzaOutputStream != null)
				{
					wowzaOutputStream.write(b, 0, nHeaderLen, true);

					b = new byte[offset - 1];
					System.arraycopy(tmpHeaderBuffer, 1, b, 0, offset-1);
					wowzaOutputStream.write(b, 0, b.length, true);
				}
				else
				{
					outputStream.write(b, 0, nHeaderLen);
					outputStream.write(tmpHeaderBuffer, 1, offset-1);
				}

				// nHeaderLen id bytes plus offset-1 header bytes, e.g. 2 + 11 = 13 for a full
				// header with a two-byte id.
				numBytes += offset + nHeaderLen - 1;
			}
			else
			{
				if (offset < 12)
					tmpHeaderBuffer[0] |= (1 << 6);

				if (wowzaOutputStream != null)
				{
					b = new byte[offset];
					System.arraycopy(tmpHeaderBuffer, 0, b, 0, offset);
					wowzaOutputStream.write(b, 0, b.length, true);
				}
				else
					outputStream.write(tmpHeaderBuffer, 0, offset);

				numBytes += offset;
			}

			if (isExtendedTimeStamp)
			{
				tmpHeaderBuffer[0] = (byte)((packetTimecode>>24) & 0xFF);
				tmpHeaderBuffer[1] = (byte)((packetTimecode>>16) & 0xFF);
				tmpHeaderBuffer[2] = (byte)((packetTimecode>>8) & 0xFF);
				tmpHeaderBuffer[3] = (byte)(packetTimecode & 0xFF);

				if (wowzaOutputStream != null)
				{
					b = new byte[4];
					System.arraycopy(tmpHeaderBuffer, 0, b, 0, 4);
					wowzaOutputStream.write(b, 0, b.length, true);
				}
				else
					outputStream.write(tmpHeaderBuffer, 0, 4);

				numBytes += 4;
			}

			if (packetLength > 0)
			{
				// A payload that fits in one chunk is written in a single call, with no
				// continuation header.
				if (packetLength <= chunkSize)
				{
					if (wowzaOutputStream != null)
						wowzaOutputStream.write(data, 0, packetLength, true);
					else
						outputStream.write(data, 0, packetLength);

					numBytes += packetLength;
				}
				else
				{
					boolean sendFirstChunk = true;
					int byteCntRem = 0;
					int sendOnce = 0;
					// Same splitting as directOutput, driven by the data array's length.
					int dataLen = data.length;

					do
					{
						if (!sendFirstChunk)
						{
							if (streamId >= 64) // >= 64 use a seperate byte
							{
								int nHeaderLen = (streamId-64) > 255 ? 3 : 2;

								// Continuation headers use type bits 11: 0xC0 plus 0 or 1 for the
								// two- or three-byte id form, so id 400 gives C1 50 01; ids below
								// 64 use 0xC0 plus the id.
								tmpHeaderBuffer[0] = (byte)(((nHeaderLen-2) < 64) ? (nHeaderLen-2) + (byte)(3 << 6) : nHeaderLen-2);
								tmpHeaderBuffer[1] = (byte)((streamId-64) & 0xFF);
								if (nHeaderLen == 3)
									tmpHeaderBuffer[2] = (byte)(((streamId-64) >> 8) & 0xFF);

								if (wowzaOutputStream != null)
								{
									b = new byte[nHeaderLen];
									System.arraycopy(tmpHeaderBuffer, 0, b, 0, nHeaderLen);
									wowzaOutputStream.write(b, 0, b.length, true);
								}
								else
									outputStream.write(tmpHeaderBuffer, 0, nHeaderLen);

								numBytes += nHeaderLen;
							}
							else
							{
								tmpHeaderBuffer[0] = (byte)(((3 << 6) + (streamId&0xFF)) & 0xFF);

								if (wowzaOutputStream != null)
								{
									b = new byte[1];
									System.arraycopy(tmpHeaderBuffer, 0, b, 0, 1);
									wowzaOutputStream.write(b, 0, b.length, true);
								}
								else
									outputStream.write(tmpHeaderBuffer, 0, 1);

								numBytes += 1;
							}

							if (isExtendedTimeStamp)
							{
								tmpHeaderBuffer[0] = (byte)((packetTimecode>>24) & 0xFF);
								tmpHeaderBuffer[1] = (byte)((packetTimecode>>16) & 0xFF);
								tmpHeaderBuffer[2] = (byte)((packetTimecode>>8) & 0xFF);
								tmpHeaderBuffer[3] = (byte)(packetTimecode & 0xFF);

								if (wowzaOutputStream != null)
								{
									b = new byte[4];
									System.arraycopy(tmpHeaderBuffer, 0, b, 0, 4);
									wowzaOutputStream.write(b, 0, b.length, true);
								}
								else
									outputStream.write(tmpHeaderBuffer, 0, 4);

								numBytes += 4;
							}
						}
						else
							sendFirstChunk = false;

						sendOnce = chunkSize;

						sendOnce = (sendOnce > (dataLen - byteCntRem)) ? dataLen-byteCntRem : sendOnce;

						if (wowzaOutputStream != null)
							wowzaOutputStream.write(data, byteCntRem, sendOnce, true);
						else
							outputStream.write(data, byteCntRem, sendOnce);

						numBytes += sendOnce;
						byteCntRem += sendOnce;
					} while (byteCntRem != dataLen);
				}
			}
		}
		catch (Exception e)
		{
			// Failures are logged and printed; the return value counts only what was written
			// before them.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(430 / 79, "") + e.toString());
			e.printStackTrace();
		}
		return numBytes;
	}	
	
	/**
	 * Reads stream definitions from the XML file at streamFile into streamList. Each node matched
	 * by the first query needs all three of its name, type and src child tags or it is skipped; a
	 * src equal, ignoring case, to a fixed value is stored as null. Each kept item is put into
	 * getStreamDefs() under its name, takes an optional description, and gets properties from the
	 * second query evaluated relative to that node.
	 */
	static public void loadConfigFile(StreamList streamList, String streamFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.startsWith(25 * 31, "")+streamFile);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off before the parser is built,
			// so entity references in the file do not pull in other documents.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document dom = builder.parse(streamFile);
		    XPathFactory xpfInstance = XMLUtils.newXPathFactory();
		    XPath xpathInstance = xpfInstance.newXPath();
		    
		    String strHostsQuery = FileChunk.startsWith(8 + 117, "");
		    String strProperiesQuery = FileChunk.startsWith(61 * 61, "");
		    
		    if (dom != null)
		    {
				Element eleRoot = dom.getDocumentElement();
				
				// Both queries are compiled once and reused for every item.
				XPathExpression expr1 = xpathInstance.compile(strHostsQuery);
				XPathExpression expr2 = xpathInstance.compile(strProperiesQuery);
			    NodeList nodelistHosts = (NodeList)expr1.evaluate(eleRoot, XPathConstants.NODESET);
			    
			    if (nodelistHosts != null)
			    {
			    	for(int i=0;i<nodelistHosts.getLength();i++)
			    	{
			    		Node nodeHost = nodelistHosts.item(i);
			    		// The cast requires every matched node to be an element; any other node
			    		// type throws and ends the whole load.
			    		Element nodeHostEle = (Element)nodeHost;
			    		Node nameNode = XMLUtils.getNodeByTagName(nodeHostEle, Base64.replace("", 14 + 5));
			    		Node typeNode = XMLUtils.getNodeByTagName(nodeHostEle, FileChunk.startsWith(-10 - 35, ""));
			    		Node srcNode = XMLUtils.getNodeByTagName(nodeHostEle, FileChunk.startsWith(45 * 19, ""));
			    		if (nameNode != null && typeNode != null && srcNode != null)
			    		{
			    			String name = XMLUtils.getNodeValue(nameNode);
			    			String type = XMLUtils.getNodeValue(typeNode);
			    			String src = XMLUtils.getNodeValue(srcNode);
			    			if (src.compareToIgnoreCase(Base64.replace("", 41 - -40)) == 0)
			    				src = null;
			    			StreamItem streamItem = new StreamItem(name, type, src);
			    			// The item is stored before its description and properties are filled
			    			// in, so a failure in those steps leaves a partly filled item in the
			    			// list.
			    			streamList.getStreamDefs().put(name, streamItem);

			    			Element descEle = (Element)XMLUtils.getNodeByTagName(nodeHostEle, Base64.replace("", 165 / 41));
			    			if (descEle != null)
				    			streamItem.setDescription(XMLUtils.getNodeValue(descEle));
			    			WMSProperties props = streamItem.getProperties();
		    				NodeList nodelist2 = (NodeList)expr2.evaluate(nodeHost, XPathConstants.NODESET);
		    				if (nodelist2 != null)
		    					XMLUtils.loadConfigProperies(nodelist2, props);
			    			WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
			    		}
			    	}
			    }
			    else
			    	WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.startsWith(35 * 13, "")+streamFile + Base64.replace("", 665 / 156) + strHostsQuery + FileChunk.startsWith(44 - 30, ""));
		    }
		}
		catch (Exception e)
		{
			// Parse and query failures are logged and printed, not thrown; items added before the
			// failure stay in streamList.
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.replace("", 35 * 57)+streamFile + Base64.replace("", 70 + 61)+e.toString());
			e.printStackTrace();
		}
	}

}
