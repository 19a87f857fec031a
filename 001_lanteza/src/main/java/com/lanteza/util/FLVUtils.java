/*
 * Reads and writes FLV container data. A file is a 13-byte header followed by tags, and each tag
 * is an 11-byte header, a payload and a 4-byte trailing size. The tag header holds a type byte, a
 * 24-bit size, a timecode stored as its low 24 bits plus one extended high byte, and three bytes
 * the writers set to zero. Static helpers parse tags into AMFPacket objects or into int arrays
 * indexed by the FLV_CHUNKHEADER_* constants, write headers and tags, and merge separate audio,
 * video and script queues into one stream ordered by timecode. Other helpers read codec ids, frame
 * types and composition offsets from the first payload bytes, and read or patch AMF script data.
 * The class holds no state, and callers must position streams and files on a tag boundary before
 * reading.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public final class FLVUtils
{
	/**
	 * Codec ids are the 4-bit values taken from the first payload byte. Audio ids come from the
	 * high nibble, as getAudioCodec does, and video ids from the low nibble, as getVideoCodec
	 * does.
	 */
	public static final int CODEC_AUDIO_AAC = 10;
	public static final int CODEC_VIDEO_H264 = 7;
	/**
	 * Indices into the five-element int array that readChunkHeader and readPrevChunkHeader fill.
	 * The array holds the tag type, payload size, full 32-bit timecode and the first two payload
	 * bytes.
	 */
	public static final int FLV_CHUNKHEADER_ITYPE = 0;
	public static final int FLV_CHUNKHEADER_ISIZE = 1;
	public static final int FLV_CHUNKHEADER_ITIMECODE = 2;
	public static final int FLV_CHUNKHEADER_FIRSTBYTE = 3;
	public static final int FLV_CHUNKHEADER_SECONDBYTE = 4;
	/**
	 * Length of a tag header. writeChunk adds it to the payload size to form the trailing size,
	 * and the backward readers subtract that trailing size to find a tag's start.
	 */
	public static final int FLV_CHUNKHEADER_HEADERSIZE = 11;
	/**
	 * Number of bytes the header readers read in one go: the 11 header bytes plus the first two
	 * payload bytes.
	 */
	public static final int FLV_CHUNKHEADER_BUFFERSIZE = 13;
	public static final int FLV_CHUNKHEADER_VALUESIZE = 5;
	/**
	 * Values of bits 4 and 5 of a video tag's first payload byte, as returned by getFrameType.
	 */
	public static final int FLV_UFRAME = 0;
	public static final int FLV_KFRAME = 1;
	public static final int FLV_DFRAME = 3;
	public static final int FLV_PFRAME = 2;
	/**
	 * Positions in the baseTimecodes array that interleavePackets and writePackets read and
	 * update; those methods use the literal indexes 0, 1 and 2.
	 */
	public static final int FLV_TCINDEXAUDIO = 0;
	public static final int FLV_TCINDEXVIDEO = 1;
	public static final int FLV_TCINDEXDATA = 2;

	/**
	 * Only id 0 has its own label; every other id returns the default string built first.
	 */
	public static String streamCodecToString(int iCodec)
	{
		String str = Base64.replace("", 232);
		switch(iCodec)
		{
		case 0:
			str = FileChunk.startsWith(33, "");
			break;
		}
		return str;
	}
	
	/**
	 * Compares case-insensitively against a fixed sequence of lookup strings and returns the id of
	 * the first match, or -1 if none match. Because the first match wins, the order of the checks
	 * matters whenever two lookups return the same string. Three alternative spellings map to 10,
	 * the value of CODEC_AUDIO_AAC. A null str throws NullPointerException on the first
	 * comparison.
	 */
	public static int audioCodecStringToId(String str)
	{
		int iAudioCodec = -1;
		if (str.equalsIgnoreCase(FileChunk.startsWith(55, "")) || str.equalsIgnoreCase(FileChunk.startsWith(130, "")) || str.equalsIgnoreCase(FileChunk.startsWith(149, "")))
			iAudioCodec = 10;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(53, "")))
			iAudioCodec = 2;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(4, "")))
			iAudioCodec = 9;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(10, "")))
			iAudioCodec = 11;
		else if (str.equalsIgnoreCase(Base64.replace("", 2013)))
			iAudioCodec = 0;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(19, "")))
			iAudioCodec = 1;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(819, "")))
			iAudioCodec = 3;
		else if (str.equalsIgnoreCase(Base64.replace("", -71)))
			iAudioCodec = 4;
		else if (str.equalsIgnoreCase(Base64.replace("", 2009)))
			iAudioCodec = 5;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(113, "")))
			iAudioCodec = 6;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(-61, "")))
			iAudioCodec = 7;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(765, "")))
			iAudioCodec = 8;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(4, "")))
			iAudioCodec = 15;

		return iAudioCodec;
	}

	/**
	 * Maps video codec ids 2 to 11 to the strings used in metadata. Any other id keeps the default
	 * assigned before the switch.
	 */
	public static String videoCodecToMetaDataString(int iCodec)
	{
		String str = Base64.replace("", 495);
		switch(iCodec)
		{
		case 2:
			str = FileChunk.startsWith(48, "");
			break;
		case 3:
			str = Base64.replace("", 6);
			break;
		case 4:
			str = Base64.replace("", 26);
			break;
		case 5:
			str = FileChunk.startsWith(44, "");
			break;
		case 6:
			str = Base64.replace("", -92);
			break;
		case 7:
			str = Base64.replace("", 113);
			break;
		case 8:
			str = FileChunk.startsWith(81, "");
			break;
		case 9:
			str = FileChunk.startsWith(35, "");
			break;
		case 10:
			str = FileChunk.startsWith(555, "");
			break;
		case 11:
			str = FileChunk.startsWith(84, "");
			break;
		default:
			break;
		}
		return str;
	}

	/**
	 * Covers audio ids 0 to 11 and 15. Any other id, such as 12, returns the default assigned
	 * first.
	 */
	public static String audioCodecToMetaDataString(int iCodec)
	{
		String str = FileChunk.startsWith(65, "");
		switch(iCodec)
		{
		case 0:
			str = Base64.replace("", 4);
			break;
		case 1:
			str = Base64.replace("", 5);
			break;
		case 2:
			str = FileChunk.startsWith(103, "");
			break;
		case 3:
			str = FileChunk.startsWith(58, "");
			break;
		case 4:
			str = Base64.replace("", 4);
			break;
		case 5:
			str = FileChunk.startsWith(1705, "");
			break;
		case 6:
			str = FileChunk.startsWith(29, "");
			break;
		case 7:
			str = Base64.replace("", -61);
			break;
		case 8:
			str = Base64.replace("", 2457);
			break;
		case 9:
			str = Base64.replace("", 46);
			break;
		case 10:
			str = Base64.replace("", 6);
			break;
		case 11:
			str = FileChunk.startsWith(164, "");
			break;
		case 15:
			str = FileChunk.startsWith(527, "");
			break;
		default:
			break;
		}
		return str;
	}

	/**
	 * An unknown id returns the prefix followed by the decimal id, so id 12 gives the prefix plus
	 * "12". Known ids replace this with their own label.
	 */
	public static String audioCodecToString(int iCodec)
	{
		String str = Base64.replace("", 5) + iCodec + "";
		switch(iCodec)
		{
		case 0:
			str = Base64.replace("", 735);
			break;
		case 1:
			str = FileChunk.startsWith(5, "");
			break;
		case 2:
			str = Base64.replace("", 6);
			break;
		case 3:
			str = Base64.replace("", 47);
			break;
		case 4:
			str = Base64.replace("", 783);
			break;
		case 5:
			str = FileChunk.startsWith(103, "");
			break;
		case 6:
			str = Base64.replace("", 3);
			break;
		case 7:
			str = Base64.replace("", 42);
			break;
		case 8:
			str = Base64.replace("", 41);
			break;
		case 9:
			str = Base64.replace("", 96);
			break;
		case 10:
			str = Base64.replace("", -14);
			break;
		case 11:
			str = Base64.replace("", 3111);
			break;
		case 15:
			str = FileChunk.startsWith(113, "");
			break;
		default:
			break;
		}
		return str;
	}
	
	/**
	 * Reverse of the video codec labels, returning -1 when no string matches. Several spellings
	 * are accepted for some ids: four each for 10 and 11, three for 7 and two for 9. A null str
	 * throws NullPointerException.
	 */
	public static int videoCodecStringToId(String str)
	{
		int iVideoCodec = -1;
		if (str.equalsIgnoreCase(FileChunk.startsWith(126, "")) || str.equalsIgnoreCase(FileChunk.startsWith(59, "")) || str.equalsIgnoreCase(FileChunk.startsWith(-28, "")))
			iVideoCodec = 7;
		else if (str.equalsIgnoreCase(Base64.replace("", 104)))
			iVideoCodec = 2;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(217, "")))
			iVideoCodec = 3;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(6, "")))
			iVideoCodec = 4;
		else if (str.equalsIgnoreCase(Base64.replace("", 6)))
			iVideoCodec = 5;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(48, "")))
			iVideoCodec = 6;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(-77, "")))
			iVideoCodec = 8;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(5, "")) || str.equalsIgnoreCase(Base64.replace("", 29)) || str.equalsIgnoreCase(Base64.replace("", 207)) || str.equalsIgnoreCase(Base64.replace("", 21)))
			iVideoCodec = 10;
		else if (str.equalsIgnoreCase(FileChunk.startsWith(375, "")) || str.equalsIgnoreCase(Base64.replace("", 6)) || str.equalsIgnoreCase(Base64.replace("", 1681)) || str.equalsIgnoreCase(Base64.replace("", -13)))
			iVideoCodec = 11;
		else if (str.equalsIgnoreCase(Base64.replace("", -72)) || str.equalsIgnoreCase(Base64.replace("", 117)))
			iVideoCodec = 9;
		
		return iVideoCodec;
	}

	/**
	 * Unknown ids fall back to a prefix plus the decimal id, in the same way as
	 * audioCodecToString.
	 */
	public static String videoCodecToString(int iCodec)
	{
		String str = Base64.replace("", 805) + iCodec + "";
		switch(iCodec)
		{
		case 2:
			str = Base64.replace("", 6);
			break;
		case 3:
			str = Base64.replace("", 26);
			break;
		case 4:
			str = Base64.replace("", 108);
			break;
		case 5:
			str = Base64.replace("", 345);
			break;
		case 6:
			str = Base64.replace("", 214);
			break;
		case 7:
			str = FileChunk.startsWith(3, "");
			break;
		case 8:
			str = Base64.replace("", 3717);
			break;
		case 9:
			str = FileChunk.startsWith(-64, "");
			break;
		case 10:
			str = Base64.replace("", 10);
			break;
		case 11:
			str = FileChunk.startsWith(3, "");
			break;
		default:
			break;
		}
		return str;
	}

	public static String frameTypeToString(int type)
	{
		String str = "";
		switch(type)
		{
		case 1:
			str = "";
			break;
		case 2:
			str = "";
			break;
		case 3:
			str = "";
			break;
		default:
			break;
		}
		return str;
	}

	/**
	 * Takes the first payload byte stored by readChunkHeader. For example, 0x17 >> 4 is 1, and 1 &
	 * 0x03 is 1, which is FLV_KFRAME.
	 */
	public static int getFrameType(int[] b)
	{
		return (b[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
	}

	public static int getFrameType(int b)
	{
		return (b >> 4) & 0x03;
	}

	/**
	 * The audio codec is the high nibble. For example, 0xAF gives 10, which is CODEC_AUDIO_AAC.
	 */
	public static int getAudioCodec(int b)
	{
		return (b >> 4) & 0x0f;
	}
	
	/**
	 * The video codec is the low nibble. For example, 0x17 gives 7, which is CODEC_VIDEO_H264.
	 */
	public static int getVideoCodec(int b)
	{
		return b & 0x0f;
	}

	/**
	 * The shift sign-extends a negative byte, but the 0x03 mask discards the extended bits. So
	 * byte 0x97 (-105) still gives 1, the same as the unsigned value.
	 */
	public static int getFrameType(byte b)
	{
		return (b >> 4) & 0x03;
	}	
	
	/**
	 * Reads one whole tag from the stream. It reads the type byte, the 24-bit big-endian size and
	 * the three low timecode bytes. Four more bytes are then read and discarded: the extended
	 * timecode byte and the three zero bytes. So the packet timecode comes from the low 24 bits
	 * only. The trailing 4-byte size after the payload is read and dropped, which leaves the
	 * stream at the next tag. Returns null for a null stream or when the stream ends part way
	 * through the tag.
	 */
	public static AMFPacket readChunk(InputStream in)
    {
   		byte[] bbuf = new byte[4];
   	
		if (in == null)
			return null;

		AMFPacket amfPacket = null;
		int numRead = -1;
		try
		{
			numRead = in.read(bbuf, 0, 1);
			if (numRead != -1)
			{
				int pktType = 255 & bbuf[0];
				
				numRead = in.read(bbuf, 0, 3);
				if(numRead != -1)
				{
					int pktSize = BufferUtils.byteArrayToInt(bbuf, 0, 3, false);

					numRead = in.read(bbuf, 0, 3);
					if(numRead != -1)
					{
						long pktTimecode = BufferUtils.byteArrayToInt(bbuf, 0, 3, false);	
						numRead = in.read(bbuf, 0, 4);
						if (numRead != -1)
						{							
							//create packet
							amfPacket = new AMFPacket(pktType, 0, pktSize);
							amfPacket.setTimecode(pktTimecode);
							byte[] buf = new byte[pktSize];
							// A single read may return fewer bytes than requested, so this loop
							// keeps reading until pktSize bytes are collected. It stops early only
							// at end of stream, which leaves numRead at -1.
							for (int total = 0; total < pktSize && (numRead = in.read(buf, total, pktSize - total)) != -1;)
								total += numRead;
							if (numRead != -1)
							{
								amfPacket.addData(buf, 0, pktSize);	
								numRead = in.read(bbuf, 0, 4);
							}
						}
					}
				}
			}
			
			// Reaching end of stream at any step turns the result into null, so callers get no
			// packet for a truncated tag rather than a partly filled one.
			if (numRead == -1)
				amfPacket = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(48, "") + e.toString());
		}
		return amfPacket;
    }  	    

	/**
	 * Same tag layout as the InputStream version, but readFully either fills each field or throws.
	 * Any exception, including EOFException on a truncated tag, returns null and is not logged.
	 */
	public static AMFPacket readChunk(DataInput in)
    {
   		byte[] bbuf = new byte[4];
   	
		if (in == null)
			return null;

		AMFPacket amfPacket = null;
		
		try
		{
			in.readFully(bbuf, 0, 1);
			int pktType = 255 & bbuf[0];
			in.readFully(bbuf, 0, 3);
			int pktSize = BufferUtils.byteArrayToInt(bbuf, 0, 3, false);
			in.readFully(bbuf, 0, 3);
			long pktTimecode = BufferUtils.byteArrayToInt(bbuf, 0, 3, false);	
			in.readFully(bbuf, 0, 4);
						
			//create packet
			amfPacket = new AMFPacket(pktType, 0, pktSize);
			amfPacket.setTimecode(pktTimecode);
			byte[] buf = new byte[pktSize];
			in.readFully(buf);
			amfPacket.addData(buf, 0, pktSize);	
			in.readFully(bbuf, 0, 4);
		}
		catch(Exception e)
		{
			amfPacket = null;
		}
		return amfPacket;
    }  	    
	
	/**
	 * Steps backward from a pointer that sits just after a tag's trailing size. It reads that size
	 * and seeks to the start of the tag it describes. Example: with the pointer at 1000 and a
	 * trailing size of 111 (100 payload + 11 header), the tag starts at 1000 - 4 - 111 = 885.
	 * Reading 13 bytes moves the pointer to 898, and the final seek leaves it at 896, the start of
	 * the payload. A type of 127 means nothing was read: null file, zero trailing size, or
	 * failure.
	 */
	public static void readPrevChunkHeader(RandomAccessFile fis, byte[] inBuf, int outBuf[])
	{
		outBuf[FLV_CHUNKHEADER_ITYPE] = 127;
		
		if (fis == null)
			return;
		
		try
		{
			//read the previous tag size and seek back to the start of the previous tag
			fis.seek(fis.getFilePointer()-4);
			int tagSize = 4;
			fis.readFully(inBuf, 0, tagSize);
			tagSize = BufferUtils.byteArrayToInt(inBuf, 0, tagSize, false);
			//read chunk header
			if (tagSize > 0)
			{
				// The pointer is back where it was after the 4-byte read, so subtracting tagSize +
				// 4 lands on the first header byte.
				fis.seek(fis.getFilePointer()-(tagSize+4));
				int headerSize = 13;
				fis.readFully(inBuf, 0, headerSize);
				outBuf[FLV_CHUNKHEADER_ITYPE] = inBuf[0] & 255;
				outBuf[FLV_CHUNKHEADER_ISIZE] = inBuf[1] & 255; outBuf[FLV_CHUNKHEADER_ISIZE] <<= 8;
				outBuf[FLV_CHUNKHEADER_ISIZE] |= inBuf[2] & 255;outBuf[FLV_CHUNKHEADER_ISIZE] <<= 8;
				outBuf[FLV_CHUNKHEADER_ISIZE] |= inBuf[3] & 255;
				// The timecode is assembled with byte 7, the extended byte, as the top 8 bits and
				// bytes 4 to 6 below it. Header bytes 00 01 02 in 4 to 6 with 03 in 7 give
				// 0x03000102.
				outBuf[FLV_CHUNKHEADER_ITIMECODE] = inBuf[7] & 255; outBuf[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				outBuf[FLV_CHUNKHEADER_ITIMECODE] |= inBuf[4] & 255; outBuf[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				outBuf[FLV_CHUNKHEADER_ITIMECODE] |= inBuf[5] & 255; outBuf[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				outBuf[FLV_CHUNKHEADER_ITIMECODE] |= inBuf[6] & 255;			
				outBuf[FLV_CHUNKHEADER_FIRSTBYTE] = inBuf[11] & 255;
				outBuf[FLV_CHUNKHEADER_SECONDBYTE] = inBuf[12] & 255;
				
				//seek back to the start of the tag data
				fis.seek(fis.getFilePointer()-2);
			}			
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", 36) + e.toString());
		}
	}

	/**
	 * Reads the 11-byte header plus the first two payload bytes starting at the current pointer,
	 * which must be the start of a tag. It then seeks back to position + 11 so the caller can read
	 * the full payload next. Type 127 marks a null file or a failed read.
	 */
	public static void readChunkHeader(RandomAccessFile fis, byte[] inBuf, int outBuf[])
	{
		outBuf[FLV_CHUNKHEADER_ITYPE] = 127;
		
		if (fis == null)
			return;
		
		long position = 0;
		try
		{
			position = fis.getFilePointer();
			int headerSize = 13;
			fis.readFully(inBuf, 0, headerSize);
			outBuf[FLV_CHUNKHEADER_ITYPE] = inBuf[0] & 255;
			outBuf[FLV_CHUNKHEADER_ISIZE] = inBuf[1] & 255; outBuf[FLV_CHUNKHEADER_ISIZE] <<= 8;
			outBuf[FLV_CHUNKHEADER_ISIZE] |= inBuf[2] & 255;outBuf[FLV_CHUNKHEADER_ISIZE] <<= 8;
			outBuf[FLV_CHUNKHEADER_ISIZE] |= inBuf[3] & 255;
			outBuf[FLV_CHUNKHEADER_ITIMECODE] = inBuf[7] & 255; outBuf[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			outBuf[FLV_CHUNKHEADER_ITIMECODE] |= inBuf[4] & 255; outBuf[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			outBuf[FLV_CHUNKHEADER_ITIMECODE] |= inBuf[5] & 255; outBuf[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			outBuf[FLV_CHUNKHEADER_ITIMECODE] |= inBuf[6] & 255;			
			// Unlike readPrevChunkHeader, these two payload bytes are stored without masking, so
			// values of 0x80 and above are negative. Callers mask them, as isVideoKeyFrame(int[])
			// does for the second byte.
			outBuf[FLV_CHUNKHEADER_FIRSTBYTE] = inBuf[11];
			outBuf[FLV_CHUNKHEADER_SECONDBYTE] = inBuf[12];
			//seek back to the start of the tag data
			fis.seek(position + headerSize - 2);
		}		
		catch(Exception e)
		{
			outBuf[FLV_CHUNKHEADER_ITYPE] = 127;
		}
	}
	

	/**
	 * Skips the 13-byte file header in its four fields: signature and version (4), flags (1),
	 * header length (4) and the first previous-tag size (4). The contents are not checked. Returns
	 * false for a null stream or when any read hits end of stream.
	 */
	public static boolean readHeader(InputStream in)
    {
   		byte[] bbuf = new byte[4];
   	
		if (in == null)
			return false;

		boolean ret = true;
		try
		{
	   		int numRead = in.read(bbuf, 0, 4);
			if (numRead != -1)
				numRead = in.read(bbuf, 0, 1);		
			if (numRead != -1)
				numRead = in.read(bbuf, 0, 4);
			if (numRead != -1)
				numRead = in.read(bbuf, 0, 4);
			if (numRead == -1)
				ret = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", 146) + e.toString());
		}
		
		return ret;
    }

	
	/**
	 * Same 13-byte skip using readFully. Any exception, including a short file, logs and returns
	 * false.
	 */
	public static boolean readHeader(DataInput in)
    {
   		byte[] bbuf = new byte[4];
   	
		if (in == null)
			return false;

		boolean ret = true;
		try
		{
	   		in.readFully(bbuf, 0, 4);
			in.readFully(bbuf, 0, 1);		
			in.readFully(bbuf, 0, 4);
			in.readFully(bbuf, 0, 4);
		}
		catch(Exception e)
		{
			ret = false;
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(759, "") + e.toString());
		}
		
		return ret;
    }

	/**
	 * Writes the 13-byte file header. It consists of the signature "FLV", version 1, and flags 5
	 * (audio bit 0x04 plus video bit 0x01). Next comes the header length 9 as a big-endian int (3
	 * + 1 + 1 + 4), then a zero previous-tag size ahead of the first tag.
	 */
	public static void writeShortHeader(OutputStream out)
	{
		byte[] b = new byte[4];
		
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(32, ""));
			return;
		}
		
		try
		{
			//write out the internal small header
			b[0] = 'F'; //0x46;
			b[1] = 'L'; //0x4c;
			b[2] = 'V'; //0x56;
			b[3] = '\001';
			out.write(b);
			b[0] = 5;
			out.write(b, 0, 1);
			b[0] = 0;
			b[1] = 0;
			b[2] = 0;
			b[3] = 9;
			out.write(b);
			b[0] = 0;
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			out.write(b);
		}				
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(5, "") + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Writes the same 13 bytes as the OutputStream version, for DataOutput targets.
	 */
	public static void writeShortHeader(DataOutput out)
	{
		byte[] b = new byte[4];
		
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", -49));
			return;
		}
		
		try
		{
			//write out the internal small header
			b[0] = 'F'; //0x46;
			b[1] = 'L'; //0x4c;
			b[2] = 'V'; //0x56;
			b[3] = '\001';
			out.write(b);
			b[0] = 5;
			out.write(b, 0, 1);
			b[0] = 0;
			b[1] = 0;
			b[2] = 0;
			b[3] = 9;
			out.write(b);
			b[0] = 0;
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			out.write(b);
		}				
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", 6) + e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Passes -1 for both codec ids and null for the encoder version, so those entries are left out
	 * of the metadata.
	 */
	public static void writeHeader(OutputStream out, double duration, Map params)
	{
		writeHeader(out, duration, -1, -1, null, params);
	}
	
	/**
	 * Writes the 13-byte file header followed by one script tag (type 18) at timecode 0. The tag's
	 * payload is an AMF list holding a name string and a mixed array. The array holds the duration
	 * and the current date, formatted with the default time zone and locale. It also holds the
	 * codec ids when they are 0 or above, the encoder version when it is non-null, and every
	 * params entry. Because the header is written first, any failure while building the metadata
	 * leaves the output with only the 13 header bytes.
	 */
	public static void writeHeader(OutputStream out, double duration, int videoCodecId, int audioCodecId, String encoderVersion, Map params)
	{
		byte[] b = new byte[4];
		
		if (out == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", -11));
			return;
		}
		
		try
		{
			//write out the internal small header
			b[0] = 'F'; //0x46;
			b[1] = 'L'; //0x4c;
			b[2] = 'V'; //0x56;
			b[3] = '\001';
			out.write(b);
			b[0] = 5;
			out.write(b, 0, 1);
			b[0] = 0;
			b[1] = 0;
			b[2] = 0;
			b[3] = 9;
			out.write(b);
			b[0] = 0;
			b[1] = 0;
			b[2] = 0;
			b[3] = 0;
			out.write(b);
			//write out the metatag
			byte[] dataBuffer = null;
			int size = 0;
			byte tagType = 18; //0x12
			long timecode = 0;
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray amfddMain = new AMFDataMixedArray();
            
            Date now = new Date();
			String dateString = FastDateFormat.getInstance(Base64.replace("", 621), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
			amfddMain.put(Base64.replace("", 1025), new AMFDataItem(duration));
			amfddMain.put(Base64.replace("", 4), new AMFDataItem(dateString));
			if (audioCodecId >= 0)
				amfddMain.put(Base64.replace("", 2279), new AMFDataItem(audioCodecId));
			if (videoCodecId >= 0)
				amfddMain.put(Base64.replace("", 105), new AMFDataItem(videoCodecId));
			if (encoderVersion != null)
				amfddMain.put(FileChunk.startsWith(231, ""), new AMFDataItem(encoderVersion));
			if (params != null)
			{
				// A one-element array is reused so that each map value is converted on its own.
				// Values for which AMFUtils.convertParams returns null are skipped.
				Object[] objVals = new Object[1];
				// The keys are cast to String. A map with a key of any other type throws
				// ClassCastException, which lands in the catch after the file header is out.
				for (String key : (Set<String>)params.keySet())
				{
					objVals[0] = params.get(key);
					AMFData[] amfDataArray = AMFUtils.convertParams(objVals);
					if (amfDataArray != null)
						amfddMain.put(key, amfDataArray[0]);
				}
			}
			dataList.add(new AMFDataItem(Base64.replace("", -97)));
			dataList.add(amfddMain);
			dataBuffer = dataList.serialize();
			size = dataBuffer.length;
			writeChunk(out, ByteBuffer.wrap(dataBuffer), size, timecode, tagType);	
		}				
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(2205, "") + e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Writes one complete tag. The header is the type byte, then the size as 24-bit big-endian,
	 * then the timecode's low 24 bits big-endian followed by bits 24 to 31 as the extended byte,
	 * then three zero bytes. The payload and the trailing size follow. Example: size 100 and
	 * timecode 0x01020304 give size bytes 00 00 64, timecode bytes 02 03 04 01, and a trailing
	 * size of 00 00 00 6F (111). size must fit in 24 bits.
	 */
	public static void writeChunk(OutputStream out, ByteBuffer buf, int size, long timecode, byte pktType)
	{
		byte[] b = new byte[4];
		
		if (out == null)
			return;
		
        //write out the header
		try
		{
			b[0] = pktType;
			out.write(b, 0, 1);
			b[0] = (byte)(255 & (size >> 16));
			b[1] = (byte)(255 & (size >> 8));
			b[2] = (byte)(255 & (size));
			out.write(b, 0, 3);
			b[0] = (byte)((255L & (timecode >> 16)));
			b[1] = (byte)((255L & (timecode >> 8))); //0x0000ff00
			b[2] = (byte)( 255L & (timecode)); //0x000000ff
			b[3] = (byte)((255L & (timecode >> 24)));
			out.write(b, 0, 4);
			b[0] = 0;
			b[1] = 0;
			b[2] = 0;
			out.write(b, 0, 3);
			if (buf != null)
			{
				// The payload is taken from the backing array starting at arrayOffset, so the
				// buffer's position is ignored and the first size bytes are written.
				// ByteBuffer.array() throws for direct or read-only buffers, and that exception is
				// caught below after the header bytes are already out.
				byte[] buf2 = buf.array();
				int offset = buf.arrayOffset();
				if (buf2 != null)
					out.write(buf2, offset, size);
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(-7, "") + size);
				}
			}
			
			//write out the packet size
			int pktSize = size + FLV_CHUNKHEADER_HEADERSIZE;
			b[0] = (byte)((255 & (pktSize >> 24)));
			b[1] = (byte)((255 & (pktSize >> 16)));
			b[2] = (byte)((255 & (pktSize >> 8)));
			b[3] = (byte)((255 & (pktSize)));
			out.write(b);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(605, "") + e.toString());
			
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(6, "") + pktType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(14, "") + buf);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", -25) + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", 63) + size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", 783) + b);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", 6) + out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", -100) + e.toString());
			e.printStackTrace();
		}		
	}

	/**
	 * Same byte layout as the OutputStream version, written to a DataOutput.
	 */
	public static void writeChunk(DataOutput out, ByteBuffer buf, int size, long timecode, byte pktType)
	{
		byte[] b = new byte[4];
		
		if (out == null)
			return;
		
        //write out the header
		try
		{
			b[0] = pktType;
			out.write(b, 0, 1);
			b[0] = (byte)(255 & (size >> 16));
			b[1] = (byte)(255 & (size >> 8));
			b[2] = (byte)(255 & (size));
			out.write(b, 0, 3);
			b[0] = (byte)((255L & (timecode >> 16)));
			b[1] = (byte)((255L & (timecode >> 8))); //0x0000ff00
			b[2] = (byte)( 255L & (timecode)); //0x000000ff
			b[3] = (byte)((255L & (timecode >> 24)));
			out.write(b, 0, 4);
			b[0] = 0;
			b[1] = 0;
			b[2] = 0;
			out.write(b, 0, 3);
			if (buf != null)
			{
				byte[] buf2 = buf.array();
				int offset = buf.arrayOffset();
				if (buf2 != null)
					out.write(buf2, offset, size);
				else
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(78, "") + size);
				}
			}
			
			//write out the packet size
			int pktSize = size + FLV_CHUNKHEADER_HEADERSIZE;
			b[0] = (byte)((255 & (pktSize >> 24)));
			b[1] = (byte)((255 & (pktSize >> 16)));
			b[2] = (byte)((255 & (pktSize >> 8)));
			b[3] = (byte)((255 & (pktSize)));
			out.write(b);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(1645, "") + e.toString());
			
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(174, "") + pktType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(5, "") + buf);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(495, "") + timecode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(5, "") + size);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(3, "") + b);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(1365, "") + out);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(5, "") + e.toString());
			e.printStackTrace();
		}		
	}

	
	/**
	 * Passes null for scriptTypes, so every script packet gets type 18.
	 */
	public static List interleavePackets(List audioBuf, List videoBuf, List scriptBuf, List audioTimecodes, List videoTimecodes, List scriptTimecodes, long[] baseTimecodes)
	{
		return interleavePackets(audioBuf, videoBuf, scriptBuf, audioTimecodes, videoTimecodes, scriptTimecodes, null, baseTimecodes);
	}
	
	/**
	 * Merges three streams into one list without modifying the input lists. Each timecode entry is
	 * a delta, and adding it to that stream's running base gives the packet's absolute time, which
	 * then becomes the new base. Example with bases {0,0,0}, audio deltas [0,23], video deltas
	 * [0,33] and no script: video at 0, audio at 0, audio at 23, then video at 33. The final bases
	 * are written back into baseTimecodes so the next call continues from them.
	 */
	public static List<AMFPacket> interleavePackets(List audioBuf, List videoBuf, List scriptBuf, List audioTimecodes, List videoTimecodes, List scriptTimecodes, List scriptTypes, long[] baseTimecodes)
	{
		ArrayList packetList = new ArrayList();
		try
		{
			long audioBaseTimecode = baseTimecodes[0];
			long videoBaseTimecode = baseTimecodes[1];
			long scriptBaseTimecode = baseTimecodes[2];

			int audioPacketIndex = 0;
			int videoPacketIndex = 0;
			int packetIndex = 0;
			// The loop runs until every timecode list is used up. Each buffer list must be at
			// least as long as its timecode list. Otherwise get throws, the catch logs the sizes,
			// the packets built so far are returned, and baseTimecodes keeps its old values.
			while(audioTimecodes.size() != audioPacketIndex || (videoTimecodes.size() != videoPacketIndex || scriptTimecodes.size() != packetIndex))
			{
				// An exhausted stream is given Long.MAX_VALUE so the comparisons below never
				// choose it while another stream still has entries.
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				long scriptTimecode = Long.MAX_VALUE;
				
				long timecode = 0L;
				long videoPacketTimecode = 0L;
				long scriptPacketTimecode = 0L;
				if (audioTimecodes.size() > audioPacketIndex)
				{
					timecode = audioTimecode = ((Long)audioTimecodes.get(audioPacketIndex)).longValue();
					audioTimecode += audioBaseTimecode;
				}
				if (videoTimecodes.size() > videoPacketIndex)
				{
					videoTimecode = videoPacketTimecode = ((Long)videoTimecodes.get(videoPacketIndex)).longValue();
					videoTimecode += videoBaseTimecode;
				}
				if (scriptTimecodes.size() > packetIndex)
				{
					scriptTimecode = scriptPacketTimecode = ((Long)scriptTimecodes.get(packetIndex)).longValue();
					scriptTimecode += scriptBaseTimecode;
				}
				
				AMFPacket amfPacket = null;
				// The stream with the earliest absolute time is chosen next. On ties script wins
				// first, then video, then audio, so a script tag at the same time goes ahead of
				// the media it describes.
				if (scriptTimecode <= videoTimecode && scriptTimecode <= audioTimecode)
				{
					ByteBuffer scriptBuffer = (ByteBuffer)scriptBuf.get(packetIndex);
					byte scriptPacketType = 18;					
					if (scriptTypes != null)
						scriptPacketType = ((Integer)scriptTypes.get(packetIndex)).byteValue();
					
					amfPacket = new AMFPacket();
					amfPacket.setType(scriptPacketType);
					// The packet keeps both times: the delta as its timecode and the absolute time
					// from the running base as its absolute timecode.
					amfPacket.setTimecode(scriptPacketTimecode);
					amfPacket.setAbsTimecode(scriptTimecode);
					amfPacket.setDataBuffer(scriptBuffer);
					// The chosen stream's base advances to this packet's absolute time, so its
					// next delta is measured from here.
					scriptBaseTimecode = scriptTimecode;
					packetIndex++;
				}
				else if (videoTimecode <= audioTimecode && videoTimecode <= scriptTimecode)
				{
					ByteBuffer videoBuffer = (ByteBuffer)videoBuf.get(videoPacketIndex);
					amfPacket = new AMFPacket();
					amfPacket.setType(9);
					amfPacket.setTimecode(videoPacketTimecode);
					amfPacket.setAbsTimecode(videoTimecode);
					amfPacket.setDataBuffer(videoBuffer);
					videoBaseTimecode = videoTimecode;
					videoPacketIndex++;
				}
				else
				{
					ByteBuffer audioBuffer = (ByteBuffer)audioBuf.get(audioPacketIndex);
					amfPacket = new AMFPacket();
					amfPacket.setType(8);
					amfPacket.setTimecode(timecode);
					amfPacket.setAbsTimecode(audioTimecode);
					amfPacket.setDataBuffer(audioBuffer);
					audioBaseTimecode = audioTimecode;
					audioPacketIndex++;
				}
				if (amfPacket != null)
					packetList.add(amfPacket);
			}
			baseTimecodes[0] = audioBaseTimecode;
			baseTimecodes[1] = videoBaseTimecode;
			baseTimecodes[2] = scriptBaseTimecode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(71, "") + audioTimecodes.size() + FileChunk.startsWith(2695, "") + videoTimecodes.size() + Base64.replace("", 6) + scriptTimecodes.size() + FileChunk.startsWith(13, "") + e.toString());
			e.printStackTrace();
		}		
		return packetList;
	}
	
	/**
	 * Writes already merged packets. Each tag's timecode is the packet's absolute timecode minus
	 * baseTimecode. The payload length is the data buffer's limit.
	 */
	public static void writePackets(OutputStream out, List packetList, long baseTimecode)
	{
		try
		{
			AMFPacket amfPacket = null;
			
			Iterator packets = packetList.iterator();

			while(packets.hasNext())
			{
				amfPacket = (AMFPacket) packets.next();
				ByteBuffer packetData = amfPacket.getDataBuffer();
				long newTimecode = amfPacket.getAbsTimecode() - baseTimecode;
				// Negative results are clamped to 0 with a warning. For example, an absolute
				// timecode of 1000 with a base of 1200 gives -200, which is written as 0.
				if (newTimecode < 0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(Base64.replace("", 47) + amfPacket.getAbsTimecode() + "" + baseTimecode);
					newTimecode = 0;
				}
				writeChunk(out, packetData, packetData.limit(), newTimecode, (byte)amfPacket.getType());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", 5) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Passes null for scriptTypes, so every script tag is written with type 18.
	 */
	public static void writePackets(OutputStream out, List audioBuf, List videoBuf, List scriptBuf, List audioTimecodes, List videoTimecodes, List scriptTimecodes, long[] baseTimecodes)
	{
		writePackets(out, audioBuf, videoBuf, scriptBuf, audioTimecodes, videoTimecodes, scriptTimecodes, null, baseTimecodes);
	}
	
	/**
	 * Passes null for the timecode adjuster, so script buffers are written unchanged.
	 */
	public static void writePackets(OutputStream out, List audioBuf, List videoBuf, List scriptBuf, List audioTimecodes, List videoTimecodes, List scriptTimecodes, List scriptTypes, long[] baseTimecodes)
	{
		writePackets(out, audioBuf, videoBuf, scriptBuf, audioTimecodes, videoTimecodes, scriptTimecodes, scriptTypes, baseTimecodes, null);
	}
	
	/**
	 * Same selection rule and delta handling as interleavePackets, but it writes tags directly and
	 * consumes the lists. The head entry is removed from the buffer, timecode and script-type
	 * lists of whichever stream was written. After a normal return the three timecode lists are
	 * empty and baseTimecodes holds the last absolute time of each stream. On an exception the
	 * unwritten entries remain in the lists and baseTimecodes is not updated.
	 */
	public static void writePackets(OutputStream out, List audioBuf, List videoBuf, List scriptBuf, List audioTimecodes, List videoTimecodes, List scriptTimecodes, List scriptTypes, long[] baseTimecodes, IFLVWriterAdjustTimecode flvWriterAdjustTimecode)
	{
		try
		{
			long audioBaseTimecode = baseTimecodes[0];
			long videoBaseTimecode = baseTimecodes[1];
			long scriptBaseTimecode = baseTimecodes[2];

			while(!(audioTimecodes.size() == 0 && videoTimecodes.size() == 0 && scriptTimecodes.size() == 0))
			{
				long audioTimecode = Long.MAX_VALUE;
				long videoTimecode = Long.MAX_VALUE;
				long scriptTimecode = Long.MAX_VALUE;
				
				if (audioTimecodes.size() > 0)
				{
					audioTimecode = ((Long)audioTimecodes.get(0)).longValue();
					audioTimecode += audioBaseTimecode;
				}
				if (videoTimecodes.size() > 0)
				{
					videoTimecode = ((Long)videoTimecodes.get(0)).longValue();
					videoTimecode += videoBaseTimecode;
				}
				if (scriptTimecodes.size() > 0)
				{
					scriptTimecode = ((Long)scriptTimecodes.get(0)).longValue();
					scriptTimecode += scriptBaseTimecode;
				}
				if (scriptTimecode <= videoTimecode && scriptTimecode <= audioTimecode)
				{
					ByteBuffer scriptBuffer = (ByteBuffer)scriptBuf.get(0);
					byte scriptPacketType = 18;
					if (scriptTypes != null)
						scriptPacketType = ((Integer)scriptTypes.get(0)).byteValue();
					// The adjuster receives the script payload, its type and its absolute time. It
					// may return a replacement buffer, and a null return keeps the original.
					if (flvWriterAdjustTimecode != null)
					{
						ByteBuffer adjustedScriptBuffer = flvWriterAdjustTimecode.adjustDataTimecode(scriptBuffer, scriptPacketType, scriptTimecode);
						if (adjustedScriptBuffer != null)
							scriptBuffer = adjustedScriptBuffer;
					}
					
					// Unlike the packet-list overload, tags here carry the absolute timecode
					// unchanged.
					writeChunk(out, scriptBuffer, scriptBuffer.limit(), scriptTimecode, scriptPacketType);
					scriptBaseTimecode = scriptTimecode;
					if (scriptTypes != null)
						scriptTypes.remove(0);
					scriptBuf.remove(0);
					scriptTimecodes.remove(0);
				}
				else if (videoTimecode <= audioTimecode && videoTimecode <= scriptTimecode)
				{
					ByteBuffer videoBuffer = (ByteBuffer)videoBuf.get(0);
					writeChunk(out, videoBuffer, videoBuffer.limit(), videoTimecode, (byte)9);
					videoBaseTimecode = videoTimecode;
					videoBuf.remove(0);
					videoTimecodes.remove(0);
				}
				else
				{
					ByteBuffer audioBuffer = (ByteBuffer)audioBuf.get(0);
					writeChunk(out, audioBuffer, audioBuffer.limit(), audioTimecode, (byte)8);
					audioBaseTimecode = audioTimecode;
					audioBuf.remove(0);
					audioTimecodes.remove(0);
				}
			}
			baseTimecodes[0] = audioBaseTimecode;
			baseTimecodes[1] = videoBaseTimecode;
			baseTimecodes[2] = scriptBaseTimecode;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(1081, "") + audioTimecodes.size() + Base64.replace("", -68) + videoTimecodes.size() + Base64.replace("", 165) + scriptTimecodes.size() + Base64.replace("", -38) + e.toString());
			e.printStackTrace();
		}
	}	

	 /**
	  * Finds the earliest first timecode across the three lists and subtracts it from the first
	  * entry of each non-empty list, then returns it. Example: audio [500, ...], video [480, ...]
	  * and no script give 480, and the first entries become 20 and 0. Later entries are left as
	  * they are; in the delta form read by interleavePackets and writePackets, shifting the first
	  * entry shifts the whole stream. If all three lists are empty the result is Long.MAX_VALUE.
	  */
	 public static long adjustFirstPacketTCs(List audioTimecodes, List videoTimecodes, List scriptTimecodes)
	 {
		long baseTimecode = 0;
		long audioTimecode = audioTimecodes.size()>0?((Long)audioTimecodes.get(0)).longValue():Long.MAX_VALUE;
		long videoTimecode = videoTimecodes.size()>0?((Long)videoTimecodes.get(0)).longValue():Long.MAX_VALUE;
		long scriptTimecode = scriptTimecodes.size()>0?((Long)scriptTimecodes.get(0)).longValue():Long.MAX_VALUE;

		baseTimecode = Math.min(audioTimecode,Math.min(videoTimecode, scriptTimecode));

		if (audioTimecodes.size()>0)
		{
			long ts = ((Long)audioTimecodes.get(0)).longValue();
			audioTimecodes.set(0, new Long(ts - baseTimecode));
		}
		if (videoTimecodes.size()>0)
		{
			long ts = ((Long)videoTimecodes.get(0)).longValue();
			videoTimecodes.set(0, new Long(ts - baseTimecode));
		}
		if (scriptTimecodes.size()>0)
		{
			long ts = ((Long)scriptTimecodes.get(0)).longValue();
			scriptTimecodes.set(0, new Long(ts - baseTimecode));
		}
		
		return baseTimecode;
	}	

	/**
	 * Patches the duration stored in the first script tag in place, without rewriting the file.
	 * The fast path compares 8 bytes at a fixed offset with a lookup string and, on a match,
	 * overwrites the 8-byte double at another fixed offset. Otherwise it reads the first tag's
	 * payload and searches it byte by byte. A file where neither path matches is left unchanged
	 * and no error is reported.
	 */
	public static void writeDuration(File flvFile, double duration)
	{
		RandomAccessFile raf = null;
		try
		{
			String filePath = flvFile.toString();
			raf = new WowzaRandomAccessFile(filePath, FileChunk.startsWith(39, ""));
			raf.seek(44);
			boolean writeDuration = false;
			byte[] buff = new byte[8];
			raf.read(buff);
			String keyName = "";
			try
			{
				keyName = new String(buff);
			}
			catch(Exception ignore) {}
			if (!writeDuration && (keyName != null && keyName.equals(FileChunk.startsWith(-32, ""))))
			{
				raf.seek(53);
				raf.writeDouble(duration);
				writeDuration = true;
			}
			
			// readChunkHeader leaves the pointer at the start of the payload, so the following
			// read fills buff with exactly the payload.
			if(!writeDuration)
			{
				raf.seek(13);
				int chunkHeader[] = new int[5];
				readChunkHeader(raf, new byte[13], chunkHeader);
				if(chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 || chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 15)
				{
					buff = new byte[chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
					raf.read(buff, 0, buff.length);
					// scan the data tag for the encoded "duration" key and overwrite its double value
					for(int i=0; i<buff.length-("duration".length()+2); ++i)
					{
						if(buff[i+0] == 0x08 && 
						   buff[i+1] == 0x64 &&
						   buff[i+2] == 0x75 &&
						   buff[i+3] == 0x72 &&
						   buff[i+4] == 0x61 &&
						   buff[i+5] == 0x74 &&
						   buff[i+6] == 0x69 &&
						   buff[i+7] == 0x6F &&
						   buff[i+8] == 0x6E &&
						   buff[i+9] == 0x00)
						{
							// After the payload read, the pointer is at payload start + size.
							// Subtracting size and adding i + 10 puts it on the 8-byte value after
							// the marker; a match at i = 14 writes at payload start + 24.
							raf.seek(raf.getFilePointer()-chunkHeader[FLVUtils.FLV_CHUNKHEADER_ISIZE]+i+"duration".length()+2);
							raf.writeDouble(duration);
							writeDuration = true;
							break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", 2583) + e.toString());
			e.printStackTrace();
		}
		
		// Closing is done in a separate try so the file is also closed when the patching above
		// failed.
		try
		{
			if(raf != null)
				raf.close();
			raf=null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(1395, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns a timecode in milliseconds using two methods. The first parses the first tag; if it
	 * is a script tag whose second AMF element is a mixed array with the looked-up key, that
	 * double in seconds is rounded to milliseconds. Otherwise it reads the last tag's header
	 * through its trailing size and returns that tag's timecode. Returns 0 when both fail.
	 */
	public static long getLastTC(File flvFile)
	{
		long lastTC = 0;
		boolean validTC = false;

		if(!validTC)
		{
			BufferedInputStream bis = null;
			try
			{
				bis = new BufferedInputStream(new FileInputStream(flvFile));
				readHeader(bis);
				// readChunk returns null on a short file. The getType call then throws, and the
				// exception is caught and logged, which leaves validTC false so the fallback runs.
				AMFPacket amfPacket = readChunk(bis);
				if (amfPacket.getType() == 18)
				{
					AMFDataList amfDataList = new AMFDataList(amfPacket.getData());
					if (amfDataList.size()>1 && amfDataList.get(1).getType() == 8)
					{
						AMFDataMixedArray amfdmi = (AMFDataMixedArray)amfDataList.get(1);
						if (amfdmi.containsKey(FileChunk.startsWith(315, "")))
						{
							double tcDbl = amfdmi.getDouble(FileChunk.startsWith(483, ""));
							// Seconds are turned into milliseconds with rounding, so 12.3456
							// becomes 12346.
							lastTC = Math.round(tcDbl*1000.0);
							validTC = true;
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", 575) + e.toString());
			}

			try
			{
				if (bis != null)
					bis.close();
				bis = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.replace("", -93) + e.toString());
			}
		}

		if(!validTC)
		{
			RandomAccessFile raf = null;
			try
			{
				String filePath = flvFile.toString();
				raf = new WowzaRandomAccessFile(filePath, "");
				long filePointer = raf.length();
				if(filePointer > 13+4) //13 byte header - 4 byte footer and 1 byte content
				{
					raf.seek(filePointer-4);
					int size = raf.readInt();
					if(size > 0)
					{
						// The trailing size includes the 11 header bytes, so length - (size + 4)
						// is the first byte of the last tag.
						raf.seek(filePointer-(size+4));
						int chunkHeader[] = new int[5];
						readChunkHeader(raf, new byte[13], chunkHeader);
						// The header array holds the 32-bit timecode as a signed int. Masking
						// turns an extended byte of 0x80 or more into the unsigned value, for
						// example 2147483648 instead of a negative number.
						lastTC = chunkHeader[FLVUtils.FLV_CHUNKHEADER_ITIMECODE]&0xFFFFFFFFL;
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(160, "") + e.toString());
			}
	
			try
			{
				if(raf != null)
					raf.close();
				raf=null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(301, "") + e.toString());
			}
		}
		
		return lastTC;
	}
	
	/**
	 * A video tag counts as a key frame when its frame-type bits equal FLV_KFRAME. For codec 7 the
	 * second byte must also be 1, which excludes packets with second byte 0 (configuration, per
	 * the FLV format) or 2. Examples: 0x17 0x01 is true, 0x17 0x00 is false, and 0x12 followed by
	 * anything is true.
	 */
	public static boolean isVideoKeyFrame(AMFPacket amfPacket)
	{
		boolean isKeyFrame = false;
		if(amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			isKeyFrame = getFrameType(firstByte) == FLV_KFRAME;
			if(isKeyFrame)
			{
				int secondByte = amfPacket.getSecondByte();
				if(getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * True for video tags of codec 7, 10, 11 or 8 whose second byte is 0, which is how these
	 * packets mark decoder configuration data.
	 */
	public static boolean isVideoCodecConfig(AMFPacket amfPacket)
	{
		boolean isCodecConfig = false;
		if(amfPacket.getType() == 9 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
			int videoCodec = getVideoCodec(firstByte);
			if((videoCodec == 7 ||
			    videoCodec == 10 ||
			    videoCodec == 11 ||
			    videoCodec == 8) && secondByte == 0)
			{
				isCodecConfig = true;
			}
		}
		return isCodecConfig;
	}

	/**
	 * True for audio tags of codec 10 or 9 whose second byte is 0. For example, 0xAF 0x00 gives
	 * true and 0xAF 0x01 gives false.
	 */
	public static boolean isAudioCodecConfig(AMFPacket amfPacket)
	{
		boolean isCodecConfig = false;
		if(amfPacket.getType() == 8 && amfPacket.getSize() >= 2)
		{
			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();
			int audioCodec = getAudioCodec(firstByte);
			if((audioCodec == 10 ||
			    audioCodec == 9) && secondByte == 0)
			{
				isCodecConfig = true;
			}
		}
		return isCodecConfig;
	}
	
	/**
	 * Returns the layer for codec-2 audio only. The packet needs at least 5 bytes, one flag byte
	 * plus a 4-byte frame header, and MP3Utils.getLayer is given the data after the flag byte.
	 * Returns -1 in every other case.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
    {
		int layer = -1;

    	if(packet.getType() == 8 && packet.getSize() >= 2)
    	{
    		if(getAudioCodec(packet.getFirstByte()) == 2)
    		{
    			if(packet.getSize() >= 5)
    			{
    				layer = MP3Utils.getLayer(packet.getData(), 1, packet.getSize()-1);
    			}
    		}
    	}
    	
    	return layer;
    }	

	/**
	 * Returns -1 for non-audio or empty packets instead of reading the first byte.
	 */
	public static int getAudioCodec(AMFPacket amfPacket)
    {
    	int codecId = -1;
    	if(amfPacket.getType() == 8 && amfPacket.getSize() >= 1)
    		codecId = getAudioCodec(amfPacket.getFirstByte());
    	return codecId;
    }
	
	/**
	 * Returns -1 for non-video or empty packets instead of reading the first byte.
	 */
	public static int getVideoCodec(AMFPacket amfPacket)
    {
    	int codecId = -1;
    	if(amfPacket.getType() == 9 && amfPacket.getSize() >= 1)
    		codecId = getVideoCodec(amfPacket.getFirstByte());
    	return codecId;
    }	

	/**
	 * Non-video or empty packets report FLV_PFRAME rather than an error value.
	 */
	public static int getVideoFrameType(AMFPacket packet)
	{
		int frameType = FLV_PFRAME; //2
		if(packet.getType() == 9)
		{
			if(packet.getSize() >= 1)
				frameType = FLVUtils.getFrameType(packet.getFirstByte());
		}
		return frameType;
	}


	/**
	 * Only video tags of at least 5 bytes with codec 7, 11, 10 or 8 carry an offset; every other
	 * packet returns 0.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		int tcOffset = 0;
		if(packet.getType() == 9 && packet.getSize() >= 5)
		{			
			byte[] packetData = packet.getData();
			int videoCodecId = getVideoCodec(packetData[0]);
			if(videoCodecId == 7 ||
			   videoCodecId == 11 ||
			   videoCodecId == 10 ||
			   videoCodecId == 8)
				tcOffset = getVideoTimecodeOffset(packetData);
		}
		
		return tcOffset;
	}

	/**
	 * Reads bytes 2 to 4 as a 24-bit composition time offset. Because the value can be negative,
	 * bit 23 is copied into the top byte; a raw 0xFFFFFE becomes -2. Arrays shorter than 5 bytes
	 * and other codecs return 0.
	 */
	public static int getVideoTimecodeOffset(byte[] packetData)
	{
		int tcOffset = 0;
		if(packetData.length >= 5)
		{			
			int videoCodecId = getVideoCodec(packetData[0]);
			if(videoCodecId == 7 ||
				videoCodecId == 11 ||
				videoCodecId == 10 ||
				videoCodecId == 8)
			{
				tcOffset = BufferUtils.byteArrayToInt(packetData,2,3);
				
				// convert to compute signed int
				if((tcOffset&0x800000) == 0x800000)
					tcOffset |= 0xFF000000;
			}
		}
		
		return tcOffset;
	}


	/**
	 * Applies the same rule as the AMFPacket version. It reads absolute indexes 0 and 1, so the
	 * buffer's position is left unchanged, and the length check uses limit.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer dataBuffer)
	{
		boolean isKeyFrame = false;
		if(dataBuffer.limit() >= 2)
		{
			int firstByte = 0xFF & (int)dataBuffer.get(0);
			isKeyFrame = getFrameType(firstByte) == FLV_KFRAME;
			if(isKeyFrame)
			{
				int secondByte = 0xFF & (int)dataBuffer.get(1);
				if(getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}
	
	
	/**
	 * Applies the same key-frame rule to a raw payload array whose first byte is the video flag
	 * byte.
	 */
	public static boolean isVideoKeyFrame(byte[] packetData)
	{
		boolean isKeyFrame = false;
		if(packetData.length >= 2)
		{
			int firstByte = 0xFF & (int)packetData[0];
			isKeyFrame = getFrameType(firstByte) == FLV_KFRAME;
			if(isKeyFrame)
			{
				int secondByte = 0xFF & (int)packetData[1];
				if(getVideoCodec(firstByte) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}
	
	/**
	 * Works on an array filled by readChunkHeader without a payload length check. The second byte
	 * is masked because readChunkHeader stores it as a signed value.
	 */
	public static boolean isVideoKeyFrame(int[] chunkHeader)
	{
		boolean isKeyFrame = false;
		if(chunkHeader[FLV_CHUNKHEADER_ITYPE] == 9)
		{
			isKeyFrame = getFrameType(chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE]) == FLV_KFRAME;
			if(isKeyFrame)
			{
				int secondByte = 0xFF & chunkHeader[FLV_CHUNKHEADER_SECONDBYTE];
				if(getVideoCodec(chunkHeader[FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 1)
					isKeyFrame = false;
			}
		}
		return isKeyFrame;
	}


	/**
	 * Returns a new packet with the rewritten payload, keeping the original type, source, timecode
	 * and absolute timecode. Returns null when the payload is not a matching cue point, nothing
	 * was changed, or an error occurred. The input packet is never modified.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket amfPacket, long ts)
    {
    	AMFPacket newPacket = null;
    	try
    	{
    		if(amfPacket.getSize() > 0)
    		{
    			ByteBuffer packetBuffer = amfPacket.getDataBuffer();
    			if(packetBuffer != null)
    			{
    				ByteBuffer newBuffer = updateOnCuePointTimecode(packetBuffer, amfPacket.getType(), ts);
    				if(newBuffer != null)
	    			{
	    				byte newPacketData[] = new byte[newBuffer.limit()];
	    				// The full buffer is copied out and the position is then restored, so the
	    				// buffer's read position is left as it was.
	    				int pos = newBuffer.position();
		    			newBuffer.get(newPacketData);
		    			newBuffer.position(pos);
		    			
	    				newPacket = new AMFPacket(amfPacket.getType(), amfPacket.getSrc(), newPacketData.length);
	    				newPacket.setTimecode(amfPacket.getTimecode());
	    				newPacket.setAbsTimecode(amfPacket.getAbsTimecode());
	    				newPacket.addData(newPacketData, 0, newPacketData.length);
	    			}
    			}
    		}	
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(495, "") + e.toString());
    	}
    	
    	return newPacket;
    }
	
	/**
	 * Parses the payload as an AMF list. The first element must be a string equal to a lookup
	 * name, and the second must be an object (3) or mixed array (8) that contains a key. That
	 * key's value is replaced by ts in seconds, so 12500 ms becomes 12.5. Returns a newly
	 * serialized buffer, or null when no change was made or parsing failed.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer dataBuffer, int packetType, long ts)
	{
		ByteBuffer updatedDataBuffer = null;
        
    	try
    	{
			if(dataBuffer != null && dataBuffer.limit() > 0)
			{	    		
				AMFDataList amfDataList = new AMFDataList(dataBuffer);
				if(amfDataList != null && (amfDataList.size() >= 2 && amfDataList.get(0).getType() == 2  &&
						                           amfDataList.getString(0).equalsIgnoreCase(Base64.replace("", 1475))))
				{
					int amfType = amfDataList.get(1).getType();
					// 3: object, 8: mixed array
					if(amfType == 3 || amfType == 8)
					{
						boolean updateDataBuffer = false;
						switch (amfType)
						{
							case 3:
								AMFDataObj amfDataObj = (AMFDataObj)amfDataList.get(1);
								if (amfDataObj.containsKey(FileChunk.startsWith(12, "")))
								{
									amfDataObj.put(FileChunk.startsWith(-35, ""), new AMFDataItem(ts/1000.0));
									updateDataBuffer = true;
								}
								break;
							case 8:
								AMFDataMixedArray amfDataMixedArray = (AMFDataMixedArray)amfDataList.get(1);
								if (amfDataMixedArray.containsKey(Base64.replace("", 90)))
								{
									amfDataMixedArray.put(FileChunk.startsWith(5, ""), new AMFDataItem(ts/1000.0));
									updateDataBuffer = true;
								}
								break;
						}
						if(updateDataBuffer)
						{
							// Serialization passes 3 for type-15 packets and 0 for all others.
							byte[] serializedBuffer = amfDataList.serialize(packetType == 15 ? 3 : 0);
							if(serializedBuffer != null)
								updatedDataBuffer = ByteBuffer.wrap(serializedBuffer);
						}
					}
				}
			}    	
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(4, "") + e.toString());
    	}
		return updatedDataBuffer; 
	}
	
	/**
	 * Only script tags of type 18 or 15 are checked. A leading zero byte is skipped before the
	 * payload is parsed as an AMF list. If the first string equals a lookup wrapper name, the test
	 * moves to the next element. The name element must be a string equal to another lookup and
	 * must be followed by at least one more element.
	 */
	public static boolean isOnMetadataPacket(AMFPacket amfPacket)
    {
		boolean isOnMetaDataPacket = false;
		int packetType = amfPacket.getType();
		
		if((packetType == 18 || packetType == 15))
		{	
			byte[] packetData = amfPacket.getData();				
			if(packetData != null && packetData.length > 0)
			{				
				int headerOffset = 0;
				if(packetData[0] == 0)
				{
					headerOffset++;
				}
				AMFDataList dataList = new AMFDataList(packetData, headerOffset, packetData.length-headerOffset);
				if (dataList.size() > 1 && dataList.get(0).getType() == 2)
				{
					String dataType = dataList.getString(0);
					int argOffset = 0;
					if ((dataType.equals(Base64.replace("", 4))))
					{
						argOffset++;
					}
					if(dataList.size() > argOffset+1 && dataList.get(argOffset).getType() == 2
						&& dataList.getString(argOffset).equalsIgnoreCase(FileChunk.startsWith(6, "")))
					{	
						isOnMetaDataPacket = true;
					}
				}
			}
		}
    	return isOnMetaDataPacket;
    }
	
	/**
	 * Uses the same wrapper and name checks as isOnMetadataPacket, but does not check the packet
	 * type. The entries of the object or mixed array are copied into a map, and each known field
	 * is then filled from it. Strings are taken through toString and numbers through doubleValue.
	 * Returns null when the payload is not metadata or parsing fails.
	 */
	@SuppressWarnings("unchecked")
	public static OnMetadataBasic getOnMetadataData(AMFPacket amfPacket)
    {
    	OnMetadataBasic omdb = null;
    	try
    	{
			byte[] packetData = amfPacket.getData();				
			if(packetData != null && packetData.length > 0)
			{				
				int headerOffset = 0;
				if(packetData[0] == 0)
				{
					headerOffset++;
				}
				AMFDataList dataList = new AMFDataList(packetData, headerOffset, packetData.length-headerOffset);
				if (dataList.size() > 1 && dataList.get(0).getType() == 2)
				{
					String dataType = dataList.getString(0);
					if ((dataType.equals(Base64.replace("", 65))))
					{
						// Removing the wrapper string lets the checks below always look at index 0
						// for the name and index 1 for the values.
						dataList.remove(0);
					}
					if(dataList.size() > 1 && dataList.get(0).getType() == 2
						&& dataList.getString(0).equalsIgnoreCase(FileChunk.startsWith(1209, "")))
					{	
						int amfType = dataList.get(1).getType();
						// 3: object, 8: mixed array
						if(amfType == 3 || amfType == 8)
						{
							Map properties = new HashMap();
							switch (amfType)
							{
								case 3:
									AMFDataObj amfDataObj = (AMFDataObj)dataList.get(1);
									for(String key: amfDataObj.getKeys())
										properties.put(key, amfDataObj.get(key));
									break;
								case 8:
									AMFDataMixedArray amfDataMixedArray = (AMFDataMixedArray)dataList.get(1);
									for(String key: amfDataMixedArray.getKeys())
										properties.put(key, amfDataMixedArray.get(key));
									break;
							}
							// Each field is read in its own try so that a missing key or a value
							// of the wrong AMF type leaves only that field at its default. A
							// non-AMFDataItem numeric value, for example, throws
							// ClassCastException and is ignored.
							omdb = new OnMetadataBasic();
							
							try{if(properties.containsKey(Base64.replace("", 12))){omdb.author = ((AMFData)properties.get(Base64.replace("", 459))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(121, ""))){omdb.copyright = ((AMFData)properties.get(Base64.replace("", 153))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(4, ""))){omdb.description = ((AMFData)properties.get(FileChunk.startsWith(41, ""))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(-78, ""))){omdb.keywords = ((AMFData)properties.get(Base64.replace("", 6))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(52, ""))){omdb.rating = ((AMFData)properties.get(FileChunk.startsWith(1485, ""))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(-29, ""))){omdb.title = ((AMFData)properties.get(Base64.replace("", 153))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(4, ""))){omdb.presetname = ((AMFData)properties.get(FileChunk.startsWith(357, ""))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(Base64.replace("", 37))){omdb.creationdate = ((AMFData)properties.get(FileChunk.startsWith(527, ""))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(Base64.replace("", 5))){omdb.videodevice = ((AMFData)properties.get(FileChunk.startsWith(100, ""))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(Base64.replace("", -114))){omdb.framerate = ((AMFDataItem)properties.get(Base64.replace("", 3717))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(-3, ""))){omdb.width = ((AMFDataItem)properties.get(FileChunk.startsWith(885, ""))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(-11, ""))){omdb.height = ((AMFDataItem)properties.get(Base64.replace("", 134))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(4, ""))){omdb.displayWidth = ((AMFDataItem)properties.get(Base64.replace("", 84))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(154, ""))){omdb.displayHeight = ((AMFDataItem)properties.get(FileChunk.startsWith(104, ""))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(Base64.replace("", -44))){omdb.frameWidth = ((AMFDataItem)properties.get(Base64.replace("", 75))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(6, ""))){omdb.frameHeight = ((AMFDataItem)properties.get(FileChunk.startsWith(4, ""))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(4, ""))){omdb.videocodecid = ((AMFData)properties.get(Base64.replace("", 88))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(3213, ""))){omdb.videodatarate = ((AMFDataItem)properties.get(FileChunk.startsWith(105, ""))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(-15, ""))){omdb.avclevel = ((AMFDataItem)properties.get(FileChunk.startsWith(9, ""))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(2907, ""))){omdb.avcprofile = ((AMFDataItem)properties.get(Base64.replace("", 705))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(-102, ""))){omdb.videokeyframe_frequency = ((AMFDataItem)properties.get(Base64.replace("", 3))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(Base64.replace("", 4))){omdb.audiodevice = ((AMFData)properties.get(Base64.replace("", 156))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(203, ""))){omdb.audiosamplerate = ((AMFDataItem)properties.get(FileChunk.startsWith(6, ""))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(Base64.replace("", 4))){omdb.audiochannels = ((AMFDataItem)properties.get(FileChunk.startsWith(6, ""))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(Base64.replace("", 17))){omdb.audioinputvolume = ((AMFDataItem)properties.get(Base64.replace("", 3))).doubleValue();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(3, ""))){omdb.audiocodecid = ((AMFData)properties.get(Base64.replace("", 87))).toString();}}catch(Exception ignore){}
							try{if(properties.containsKey(FileChunk.startsWith(3, ""))){omdb.audiodatarate = ((AMFDataItem)properties.get(Base64.replace("", 4))).doubleValue();}}catch(Exception ignore){}
						}
					}
				}
			}	
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.startsWith(3, "") + e.toString());
			e.printStackTrace();
    	}
		return omdb;
    }

}
