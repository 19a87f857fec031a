/*
 * Sizes and writes two uuid boxes that a DVR chunk's MP4 fragment carries on top of what
 * MP4FragmentWriter produces. The first is a chunk header box holding a sequence number, three
 * timecodes, a duration, a segment number and optional serialized encryption info. The second is a
 * codec info box holding a media type, a codec id and serialized codec info. getFragmentSize adds
 * the byte counts of both boxes to the base fragment size so a buffer can be allocated. The two
 * write methods then fill that buffer from a given offset, each bracketing its fields between the
 * base class's startAtom and stopAtom with the shared writer context, and return the next free
 * position.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class DvrChunkCreator extends MP4FragmentWriter
{
	public static final String CODEC_INFO_GUID = "";
	/**
	 * Identifier bytes that DvrChunkToAMFPacketParser passes to getAtom to find the codec info
	 * box.
	 */
	public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.replace("", 3 - -58));
	public static final String DVR_HEADER_INFO_GUID = "";
	/**
	 * Identifier bytes that extractHeaderInfo in DvrChunkToAMFPacketParser matches to locate its
	 * header box.
	 */
	public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.startsWith(30 - -43, ""));

	/**
	 * Starts from the base writer's size for the media and adds the fixed header box fields, the
	 * encryption holder's serialized size whenever a holder exists, the fixed codec info fields,
	 * and the codec info's serialized size when present.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media,DvrPacketHolder packetHolder, boolean videoOnly)
	{
		int fsize = MP4FragmentWriter.getFragmentSize(media,videoOnly);
	//    AtomHeaderSize + UUIDSize + Version + Flags + sequenceNumber + utcTimecode + packetTimecode + packetTimecode90 + trackID + reserved32 + encryptionSize, encryption	
		fsize += 8 + 16 + 1 + 3 + 8 + 8 + 8 + 8 + 4 + 4 + 4;

		int encSize = 0;
		DvrEncryptionInfoHolder info = packetHolder.getEncryptions();
		if(info!=null)
			encSize += info.getSerializeSize();
		fsize += encSize;
		
	// codec info atom size
		int recordSize = 8 + 16 + 1 + 3 + 2 + 4 + 2;
		fsize += recordSize;
		
		IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
		if(codecInfo!=null)
			fsize += codecInfo.getSerializeSize();
		
		return fsize;
	}
	
	/**
	 * Writes the header box into b from bi and returns the position just past it; b must already
	 * be large enough, as sized by getFragmentSize. After the identifier come version 3 and zero
	 * flags, then the sequence number and the UTC, packet and 90 timecodes as 8-byte values, then
	 * duration, segment number and encryption length as 4-byte values, then the encryption bytes.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] b, int bi,MP4FragmentWriterContext ctx,DvrPacketHolder packetHolder,long sequenceNumber,int duration,int segNum)
	{
		int pos = bi;
		pos = startAtom(b,pos, ctx);
		// startPos is the position startAtom returns; stopAtom needs it together with the final
		// pos to close the box.
		int startPos = pos;
		
		byte[] UUIDBytes = BufferUtils.decodeHexString(Base64.replace("", -32 - 15));;
		System.arraycopy(UUIDBytes, 0, b, pos, UUIDBytes.length);
		pos += UUIDBytes.length;
		
		b[pos++] = 3;	// version
		BufferUtils.intToByteArray(0,b,pos,3);	// flags
		pos += 3;
		
		BufferUtils.longToByteArray(sequenceNumber,b,pos,8);
		pos+=8;
		BufferUtils.longToByteArray(packetHolder.getUtcTimecode(),b,pos,8);
		pos+=8;
		BufferUtils.longToByteArray(packetHolder.getPacketTimecode(),b,pos,8);
		pos+=8;
		BufferUtils.longToByteArray(packetHolder.getPacketTimecode90(),b,pos,8);
		pos+=8;
		
		BufferUtils.intToByteArray(duration,b,pos,4);
		pos+=4;
		BufferUtils.intToByteArray(segNum,b,pos,4);
		pos+=4;
		
		int encSize = 0;
		byte[] encBytes = null;
		DvrEncryptionInfoHolder info = packetHolder.getEncryptions();
		// A missing or empty encryption holder writes length 0 and no body, so the 4-byte length
		// field is always present for readers.
		if(info!=null && !info.isEmpty())
		{
			encBytes = info.serialize();
			encSize = encBytes.length;
		}
		
		BufferUtils.intToByteArray(encSize,b,pos,4);
		pos+=4;
		if(encSize>0)
		{
			System.arraycopy(encBytes,0,b,pos,encSize);
			pos += encSize;
		}
		

		stopAtom(b,pos, ctx,Base64.replace("", 48 + 105),startPos);
		return pos;
	}

	/**
	 * Writes the codec info box: identifier, version 1, zero flags, 2-byte type, 4-byte codec id
	 * and 2-byte codec info length, then the body. A null codecInfo writes length 0 and no body.
	 * Returns the position after the box.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] b, int bi, MP4FragmentWriterContext ctx, IMediaCodecInfo codecInfo,int type,int codecId)
	{
		int pos = bi;
		pos = startAtom(b,pos, ctx);
		int startPos = pos;
		
		byte[] UUIDBytes = BufferUtils.decodeHexString(FileChunk.startsWith(61 * 63, ""));
		System.arraycopy(UUIDBytes, 0, b, pos, UUIDBytes.length);
		pos += UUIDBytes.length;
		
		b[pos++] = 1;	// version
		BufferUtils.intToByteArray(0,b,pos,3);	// flags
		pos += 3;
		BufferUtils.intToByteArray(type,b,pos,2);
		pos+=2;
		BufferUtils.intToByteArray(codecId,b,pos,4);
		pos+=4;
		
		int csize = 0;
		if (codecInfo != null)
			csize = codecInfo.getSerializeSize();
		BufferUtils.intToByteArray(csize, b, pos, 2);
		pos+=2;
		if(csize>0 && codecInfo!=null)
		{
			// serialize writes straight into b and returns the new position, so pos advances by
			// exactly what it wrote.
			pos = codecInfo.serialize(b,pos);
		}

		stopAtom(b,pos, ctx,Base64.replace("", -5 - -57),startPos);
		return pos;
	}
}
