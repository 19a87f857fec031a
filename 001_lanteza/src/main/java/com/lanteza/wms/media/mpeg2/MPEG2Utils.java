/*
 * Static helpers for MPEG-2 video bytes, each of which scans for 00 00 01 start codes.
 * decodeConfigBytes parses a sequence header, and an extension directly after it, into an
 * MPEG2CodecConfigInfo, while extractCodecBytes copies that header and extension out of an
 * RTPPacket. Both formatPacket variants label RTPPackets with a frame type taken from
 * picture_coding_type; the list variant also splits a multi-picture packet into timed per-picture
 * packets. debugPacket prints start-code positions.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MPEG2Utils
{
	// display aspect numerator/denominator pairs indexed by aspect_ratio_information (square samples: 0, the frame size is shown)
	public final static int[][] ff_mpeg2_aspect =
	{
		{0, 1}, {0, 1}, {4, 3}, {16, 9}, {221, 100}
	};

	// MPEG-1 pixel aspect ratios indexed by aspect_ratio_information
	public final static double[] ff_mpeg1_aspect = 
	{
		0.0000,
		1.0000,
		0.6735,
		0.7031,
		0.7615,
		0.8055,
		0.8437,
		0.8935,
		0.9157,
		0.9815,
		1.0255,
		1.0695,
		1.0950,
		1.1575,
		1.2015
	};

	// frame rate numerator/denominator pairs indexed by frame_rate_code
	public final static int[][] ff_frame_rate_tab =
	{
		{0, 0}, {24000, 1001}, {24, 1}, {25, 1}, {30000, 1001}, {30, 1}, {50, 1}, {60000, 1001}, {60, 1}
	};
	
	static long unsetValue = -1;

	/**
	 * Scans offset to offset+len for 00 00 01 B3 and parses the bits after it; the scan continues
	 * after a header, so later headers overwrite earlier values, and fields left at 0 mean no
	 * header was found.
	 */
	public static MPEG2CodecConfigInfo decodeConfigBytes(byte[] bytes, int offset, int len)
	{
		int pos;

		MPEG2CodecConfigInfo mpeg2CodecInfo = new MPEG2CodecConfigInfo();

		for(pos=0; pos<(len-5); pos++)
		{
			if (		(bytes[pos + offset + 0] == (byte) 0) 
					&&	(bytes[pos + offset + 1] == (byte) 0)
					&&	(bytes[pos + offset + 2] == (byte) 1)
					&&	(bytes[pos + offset + 3] == (byte) 0xB3)	// sequence header
				)
			{
				//parse seq header 
				int size = len-(pos+4);
				if (size <= 0)
					break;
				byte[] sequenceHeaderData = new byte[size];
				System.arraycopy(bytes, pos + offset + 4, sequenceHeaderData, 0, sequenceHeaderData.length);
		
				BitReader sequenceBR = new BitReader(sequenceHeaderData);
				mpeg2CodecInfo.frameWidth = sequenceBR.getInt(12); // horizontal_size_value 
				mpeg2CodecInfo.frameHeight = sequenceBR.getInt(12); // vertical_size_value 

				//  int aspect_ratio_info
				// 		Sample aspect ratio information
				// 		0000	Reserved
				// 		0001	1/1 (square samples)
				// 		0010	4/3 display aspect ratio
				// 		0011	16/9 display aspect ratio
				// 		0100	2.21/1 display aspect ratio
				// 		0101-1111	Reserved

				mpeg2CodecInfo.aspect_ratio_info = sequenceBR.getInt(4); 
				// Codes outside the table leave aspect_num and aspect_den at 0, which keeps the
				// display size equal to the frame size.
				if (mpeg2CodecInfo.aspect_ratio_info < ff_mpeg2_aspect.length)
				{
					mpeg2CodecInfo.aspect_num = ff_mpeg2_aspect[mpeg2CodecInfo.aspect_ratio_info][0];
					mpeg2CodecInfo.aspect_den = ff_mpeg2_aspect[mpeg2CodecInfo.aspect_ratio_info][1];
				}
	
				mpeg2CodecInfo.frame_rate_index = sequenceBR.getInt(4); // frame_rate_code  
				// For example, code 4 gives 30000/1001, about 29.97; code 0 has a zero denominator
				// and code 9 or above has no entry, so frameRate stays 0.
				if (mpeg2CodecInfo.frame_rate_index < ff_frame_rate_tab.length)
				{
					if (ff_frame_rate_tab[mpeg2CodecInfo.frame_rate_index][1] > 0)
						mpeg2CodecInfo.frameRate = ((double)ff_frame_rate_tab[mpeg2CodecInfo.frame_rate_index][0])/((double)ff_frame_rate_tab[mpeg2CodecInfo.frame_rate_index][1]);
				}
	
				sequenceBR.skip(29);  // bit_rate_value, marker_bit, VBV buffer size 
				sequenceBR.skip(1); // constrained_parameters_flag 
				
				/* matrix transmitted if 1 */
				if (sequenceBR.getInt(1) > 0)
				{
					// load_intra_quantizer_matrix  
					sequenceBR.skip(512);
				}
				
				// Each quantiser matrix present is 64 eight-bit entries, or 512 bits; the earlier
				// flag guards the intra matrix and this one the non-intra matrix.
				if (sequenceBR.getInt(1) > 0)
					sequenceBR.skip(512);
	
				// Data that ends right after the header leaves the extension unread, and the break
				// also stops the search for further headers.
				if (sequenceBR.remaining() <= 0)
					break;
				
				// The header fields fill a whole number of bytes, so the next start code is read
				// as two 16-bit halves: the first half is discarded unchecked, and only a second
				// half of 0x01B5 counts as an extension.
				sequenceBR.getInt(16); // start code prefix
				
				// Sequence header extension
				if (sequenceBR.getInt(16) == 0x01B5)
				{
					sequenceBR.skip(4); // ext. start code
					mpeg2CodecInfo.escx = sequenceBR.getInt(1); 
					mpeg2CodecInfo.profile = sequenceBR.getInt(3); 
					mpeg2CodecInfo.level = sequenceBR.getInt(4); 
					mpeg2CodecInfo.progressive = sequenceBR.getInt(1) > 0;
					sequenceBR.skip(2); // chroma_format  
					int horizExt = sequenceBR.getInt(2);
					// The 2-bit size extensions become bits 12 and 13, so a horizontal_size_value
					// of 0 with an extension of 1 gives a width of 4096.
					if (horizExt > 0)
						mpeg2CodecInfo.frameWidth |= (horizExt << 12);
					int vertExt = sequenceBR.getInt(2);
					if (vertExt > 0)
						mpeg2CodecInfo.frameHeight |= (vertExt << 12);
				}
			}
		}
		
		mpeg2CodecInfo.displayWidth = mpeg2CodecInfo.frameWidth;
		mpeg2CodecInfo.displayHeight = mpeg2CodecInfo.frameHeight;

		// Only the width is rescaled from the height: a 720x480 frame coded 4/3 shows as 640x480,
		// and one coded 16/9 shows as 853x480 after integer division.
		if (mpeg2CodecInfo.aspect_num > 0 && mpeg2CodecInfo.aspect_den > 0)
		{
			mpeg2CodecInfo.displayWidth = (mpeg2CodecInfo.displayHeight * mpeg2CodecInfo.aspect_num) / mpeg2CodecInfo.aspect_den;
		}
		return mpeg2CodecInfo;
	}
	  
	/**
	 * Returns the sequence header plus the one extension directly after it, joined together, or
	 * null when there are no bytes or no sequence header. Each start code closes the region begun
	 * at the previous one; for example, B3 at 0, B5 at 12, B8 at 22 and a picture at 30 keep the
	 * first two regions and return 22 bytes.
	 */
	public static byte[] extractCodecBytes(RTPPacket inPkt)
	{
		int len = inPkt.getSize();
		byte[] bytes = inPkt.toArray();
		if(bytes == null)
			return null;
		
		boolean foundSEQ = false;
	    int sequenceHeaderOffset = -1;
	    List<PacketFragment> packetFragments = new ArrayList<PacketFragment>();

		int totalSize = 0;
	    int pos;
		boolean firstExtension = false;
	    // Only these start codes end a region, so other slice codes stay inside the region they
	    // fall in, and start codes that begin in the last five bytes are not seen.
	    for(pos=0; pos<(len-5); pos++)
	    {
			// 0xB0-0xBF, picture start code, first and last slice start codes
			if (		(bytes[pos + 0] == (byte) 0)
					&&	(bytes[pos + 1] == (byte) 0)
					&&	(bytes[pos + 2] == (byte) 1)
					&&	(	((bytes[pos + 3] & 0xf0) == 0xB0)
						||	bytes[pos + 3] == (byte) 0x00
						||	bytes[pos + 3] == (byte) 0x01
						||	bytes[pos + 3] == (byte) 0xAF
					)
				)
			{
				if (sequenceHeaderOffset >= 0)
				{
				     if (		bytes[sequenceHeaderOffset + 0] == (byte) 0
					    	&& 	bytes[sequenceHeaderOffset + 1] == (byte) 0
					    	&& 	bytes[sequenceHeaderOffset + 2] == (byte) 1
	  						&&	(	(bytes[sequenceHeaderOffset + 3] == (byte) 0xB3)	// sequence header
	  							||	(bytes[sequenceHeaderOffset + 3] == (byte) 0xB5)	// extension
	  						))
					{
						if (bytes[sequenceHeaderOffset + 3] == (byte) 0xB3)
						{
							foundSEQ = true;
						}
						// An extension is kept only when the region before it was a sequence
						// header; any other region clears the flag, so later extensions are
						// dropped.
						if (bytes[sequenceHeaderOffset + 3] == (byte) 0xB3 || firstExtension)
						{
							packetFragments.add(new PacketFragment(bytes, sequenceHeaderOffset, pos - sequenceHeaderOffset));
							totalSize += (pos - sequenceHeaderOffset);
						}
						
						// only the extension directly following a sequence header is kept
						firstExtension = bytes[sequenceHeaderOffset + 3] == (byte) 0xB3;
					}
					else
						firstExtension = false;
				}

				sequenceHeaderOffset = pos;
	        }
	    }

	    // The last region has no following start code, so it runs to the end of the packet under
	    // the same rules.
	    if (sequenceHeaderOffset >= 0)
	    {
			if (		bytes[sequenceHeaderOffset + 0] == (byte) 0
			    	&& 	bytes[sequenceHeaderOffset + 1] == (byte) 0
			    	&& 	bytes[sequenceHeaderOffset + 2] == (byte) 1
	    			&&	(	(bytes[sequenceHeaderOffset + 3] == (byte) 0xB3)
	    				||	(bytes[sequenceHeaderOffset + 3] == (byte) 0xB5)
	    				))
			{
				if (bytes[sequenceHeaderOffset + 3] == (byte) 0xB3)
				{
					foundSEQ = true;
				}
					
				if (bytes[sequenceHeaderOffset + 3] == (byte) 0xB3 || firstExtension)
				{
					packetFragments.add(new PacketFragment(bytes, sequenceHeaderOffset, len - sequenceHeaderOffset));
					totalSize += (len - sequenceHeaderOffset);
				}
			}
	    }

	    byte[] upperData = null;
	    
	    if (foundSEQ && packetFragments.size() >= 1)
	    {
	    	upperData = new byte[totalSize];
	    	pos = 0;
		    for (PacketFragment pckt : packetFragments)
		    {
		    	byte[] packetBytes = pckt.getBuffer();
		    	System.arraycopy(packetBytes, pckt.getOffset(), upperData, pos, pckt.getLen());
		    	pos += pckt.getLen();
		    }
	    }

		return upperData;
	}
	
	/**
	 * Prints the packet timecode and offset, the position of each known start code, and a frame
	 * type taken from the last picture header in the packet.
	 */
	public static void debugPacket(RTPPacket inPkt)
	{
		int len = inPkt.getSize();
		byte[] bytes = inPkt.toArray();
		if(bytes == null)
			return;
		
		Map<Long, String> codes = new HashMap<Long, String>();
		codes.put(0x000001B7L,FileChunk.startsWith(113 + 57,""));
		codes.put(0x000001B3L,FileChunk.startsWith(63 * 15,""));
		codes.put(0x000001B8L,Base64.replace("",1 + 92));
		codes.put(0x00000100L,FileChunk.startsWith(72 + 24,""));
		codes.put(0x00000101L,Base64.replace("",49 - -24));
		codes.put(0x000001AFL,FileChunk.startsWith(5 * 39,""));
		codes.put(0x000001B5L,FileChunk.startsWith(34 - 22,""));
		codes.put(0x000001B2L,Base64.replace("",76 + 33));
	
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace("",14 + 124)+inPkt.getTimecode()+FileChunk.startsWith(217 / 55,"")+inPkt.getTimeoffset()+Base64.replace("",-61 - -30));
		long code = 0;
		int defaultFrameType = 2;
		int i = 0;
		for(i=0; i<(len-3); i++)
		{
			code = BufferUtils.byteArrayToLong(bytes, i, 4);
			
			String secsName = codes.get(code);
			if(secsName!=null)
				sb.append(secsName+FileChunk.startsWith(1159 / 211,"")+i+"\n");
			if(		(bytes[i + 0] == (byte) 0) 
					&&	(bytes[i + 1] == (byte) 0)
					&&	(bytes[i + 2] == (byte) 1)
					&&	(bytes[i + 3] == (byte) 0)	// picture
				)
			{
				// parse header
				BitReader br = new BitReader(bytes, i+4, bytes.length - (i+4));
				// picture_coding_type follows the 10-bit temporal_reference directly after the
				// picture start code.
				br.skip(10); // temporal_reference 
				int pic_cod_ty = br.getInt(3);
				if(pic_cod_ty==1)	// I picture
					defaultFrameType = 1;
				else if(pic_cod_ty==3 || pic_cod_ty==4)	// B or D picture
					defaultFrameType = 3;
			}
		}
		sb.append(Base64.replace("",315 / 99));
		System.out.println(sb.toString().replace(FileChunk.startsWith(-36 - 62,""), FLVUtils.frameTypeToString(defaultFrameType)));
	}
	  
	/**
	 * Splits a packet holding several pictures into one packet per picture, each one a clone
	 * carrying a fragment of the shared byte array. A single picture reuses inPkt with its
	 * timecode untouched, and a packet with no picture start code yields an empty list.
	 */
	public static List<RTPPacket> formatPacket(RTPPacket inPkt, long firstMillis)
	{
		ArrayList<RTPPacket> packets = new ArrayList<RTPPacket>();
		
		int len = inPkt.getSize();
		byte[] bytes = inPkt.toArray();
		if(bytes == null)
			return packets;
		
		RTPPacket pkt = null;
		int numframes = 0;
		int lastframeoffset = 0;
		// startcode holds the frame type of the picture being collected and is written out when
		// the next picture starts; startcodeoffset marks a sequence header not yet attached to a
		// frame.
		int startcode = 2;
		int startcodeoffset = -1;
		int frameduration = 0;
		int frameticks = 0;
		int i = 0;
		// Stepping by 3 always lands on one of the three bytes of any 00 00 01 prefix; a 00 or 01
		// there triggers a look back of up to two bytes, and i is realigned to the start of the
		// prefix.
		for(i=0; i<(len-3); i+=3)
		{
			if((bytes[i]&0xff)<=0x01)
			{
				// scan backwards for a 00 00 01 start code prefix
				boolean tripleZeros = false;
				for(int j=0; j<=2; j++)
				{
					if(i-j<0)
						break;
					
					if(		(bytes[i-j + 0] == (byte) 0) 
							&&	(bytes[i-j + 1] == (byte) 0)
							&&	(bytes[i-j + 2] == (byte) 1))
					{
						tripleZeros = true;
						i-=j;
						break;
					}
				}			
				
				if(!tripleZeros)
					continue;
				
				if(		(bytes[i + 0] == (byte) 0) 
					&&	(bytes[i + 1] == (byte) 0)
					&&	(bytes[i + 2] == (byte) 1)
					&&	(bytes[i + 3] == (byte) 0xB3)	// sequence header
				)
				{
					// frame_rate_code is the low nibble of the fourth header byte
					if(len-i>=8)
					{
						int index = bytes[i+7]&0xf;
						if(index < ff_frame_rate_tab.length)
						{
							frameduration = ff_frame_rate_tab[index][0];
							frameticks = ff_frame_rate_tab[index][1];
						}
					}
					startcodeoffset = i;
				}
				if(		(bytes[i + 0] == (byte) 0) 
					&&	(bytes[i + 1] == (byte) 0)
					&&	(bytes[i + 2] == (byte) 1)
					&&	(bytes[i + 3] == (byte) 0)	// picture
				)
				{
					int defaultFrameType = 2;
					if(len-i>=6)
					{
						// Byte 5 holds the last two temporal_reference bits followed by the 3-bit
						// picture_coding_type, hence the shift by 3.
						int pic_cod_ty = (bytes[i + 5] >> 3)&7; 
						if(pic_cod_ty==1)	// I picture
							defaultFrameType = 1;
						else if(pic_cod_ty==3 || pic_cod_ty==4)	// B or D picture
							defaultFrameType = 3;
					}
					
					numframes++;
					
					if(numframes>1)
					{
						pkt = inPkt.clone();
						// A recorded sequence header moves the start of the emitted slice to that
						// header, so a header before the first picture travels with the first
						// frame.
						if(startcodeoffset>=0)
							lastframeoffset = startcodeoffset;
						startcodeoffset = -1;
						pkt.setFrameType(startcode);
						pkt.clearFragments();
						pkt.addFragment(new PacketFragment(bytes, lastframeoffset, i - lastframeoffset));
						packets.add(pkt);
					}
					
					startcode = defaultFrameType;
					lastframeoffset = i;
				}
				
			}
		}
		
		if(numframes==1)
		{
			inPkt.setFrameType(startcode);
			inPkt.clearFragments();
			inPkt.addFragment(new PacketFragment(bytes, 0, len));
			packets.add(inPkt);
		}
		else if(numframes>1)
		{
			pkt = inPkt.clone();
			pkt.setFrameType(startcode);
			pkt.clearFragments();
			pkt.addFragment(new PacketFragment(bytes, lastframeoffset, len - lastframeoffset));
			packets.add(pkt);
			
			// Without a usable frame rate, 25 frames per second is assumed, which gives 40 ms per
			// frame.
			if(frameduration<=0 || frameticks<=0)
			{
				frameduration = 25;
				frameticks=1;
			}
			
			int IPBFrameCount = 0;

			for(i=packets.size()-1; i>=0; i--)
			{
				pkt = packets.get(i);
				int frameType = pkt.getFrameType();
				long presentationTimecode = firstMillis + ((i * frameticks * 1000) / frameduration);
				long currTimecode = presentationTimecode;
				
				if(frameType == 3)
					IPBFrameCount++;
				else
				{
					// a reference frame is presented after the disposable frames that follow it
					presentationTimecode = firstMillis + (((i + (IPBFrameCount > 0 ? IPBFrameCount + 1 : 0)) * frameticks * 1000) / frameduration);
					IPBFrameCount = 0;
				}
				
				pkt.setTimecodeMillis(currTimecode);
				pkt.setTimeoffset(presentationTimecode - currTimecode);
			}
		}
		
		return packets;
	}
	
	/**
	 * Tags inPkt with the frame type of its first picture header, or 2 when none is found, and
	 * resets its fragments to the whole packet; only missing packet bytes return false.
	 */
	public static boolean formatPacket(RTPPacket inPkt, byte[] outData)
	{
		int len = inPkt.getSize();
		byte[] bytes = inPkt.toArray();
		if(bytes == null)
			return false;
		
		int frameType = 2;
		for(int i=0; i<(len-5); i++)
		{
			if(		(bytes[i + 0] == (byte) 0) 
				&&	(bytes[i + 1] == (byte) 0)
				&&	(bytes[i + 2] == (byte) 1)
				&&	(bytes[i + 3] == (byte) 0)	// picture
			)
			{
				if(len-i>=6)
				{
					int pic_cod_ty = (bytes[i + 5] >> 3)&7; 
					if(pic_cod_ty==1)	// I picture
						frameType = 1;
					else if(pic_cod_ty==3 || pic_cod_ty==4)	// B or D picture
						frameType = 3;
				}
				break;
			}
		}

		inPkt.setFrameType(frameType);
		inPkt.clearFragments();
		inPkt.addFragment(new PacketFragment(bytes, 0, len));
		
		return true;
	}
	
}
