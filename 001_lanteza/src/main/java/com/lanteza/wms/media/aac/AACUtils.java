/*
 * Reads and writes 7-byte ADTS AAC frame headers and the two-byte AAC codec config, using two
 * lookup tables that map header indexes to sample rates and channel counts. decodeFrame parses a
 * header into an AACFrame, and frameToDTSBuffer writes such a frame back as header bytes.
 * encodeAACCodecConfig and decodeAACCodecConfig convert between AACFrame fields and the config
 * bytes. decodeFirstChunkAACP scans a buffer for two back-to-back decodable headers to find where
 * framing begins. All members are static and keep no state, and callers must supply buffers long
 * enough for every byte read or written.
 */
package com.lanteza.wms.media.aac;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class AACUtils
{
	/**
	 * Header length without a CRC; used as the scan margin and as the number of bytes
	 * frameToDTSBuffer writes.
	 */
	public static final int AAC_HEADER_SIZE = 7;
	
	/**
	 * Position in this array is the 4-bit sampling frequency index from the header, e.g. index 4
	 * is 44100.
	 */
	public final static int AAC_SAMPLERATES[] =     {
		96000,
		88200,
		64000,
		48000,
		44100,
		32000,
		24000,
		22050,
		16000,
		12000,
		11025,
		8000,
		7350
	};

	// Meaning monophonic to 7.1 audio
	public final static int AAC_CHANNELS[] = 		{
		0, // inband
		1,
		2,
		3,
		4,
		5,
		6,
		8
	};

	/**
	 * Linear search; a rate not in the table returns 0, the same as 96000, so a miss cannot be
	 * told apart from that match.
	 */
	public static int sampleRateToIndex(int sampleRate)
	{
		int idx = 0;
		for (int i = 0; i < AAC_SAMPLERATES.length; i++)
		{
			if (sampleRate == AAC_SAMPLERATES[i])
			{
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * A count not in the table returns 0, the in-band entry; e.g. 8 channels gives 7.
	 */
	public static int channelCountToIndex(int channels)
	{
		int index = 0;
		for (int i = 0; i < AAC_CHANNELS.length; i++)
		{
			if (channels == AAC_CHANNELS[i])
			{
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Returns the absolute offset of the first position where a header decodes and a second header
	 * decodes exactly frame-size bytes later, or the given offset if none is found. Requiring two
	 * headers in a row rejects payload bytes that merely look like a syncword.
	 */
	public static int decodeFirstChunkAACP(byte[] buf, int offset, long length)
	{
		int off = offset;
		
		for (int i = 0; i < (length-AAC_HEADER_SIZE); i++)
		{
			AACFrame frame1 = AACUtils.decodeFrame(buf, offset+i);
			// The second header's 7 bytes must end before length, so the second decodeFrame stays
			// in range.
			if (frame1 != null && (offset+i+frame1.getSize()+AAC_HEADER_SIZE < length))
			{
				AACFrame frame2 = AACUtils.decodeFrame(buf, offset+i+frame1.getSize());
				if (frame2 != null)
				{
					off = offset + i;
					break;
				}
			}
		}
		
		return off;
	}

	public static boolean compareFrameParams(byte[] buf, long offset, int profileObjectType, int channelIndex)
	{
		boolean ret = false;
		
		int off = (int)offset;
		if ((buf[off+0]&(0xff)) == 0xff && (buf[off+1]&(0xf0)) == 0xf0)
		{
			int pOT = ((buf[off+2]&0x3c) >> 2);
			// The channel config spans the low bit of byte 2 and the top two bits of byte 3; the
			// byte cast and the mask drop sign-extended bits, e.g. a low bit of 0 and byte 3 of
			// 0x80 give 2.
			int cIdx = (((buf[off+2]&1)) << 2) + (((byte)(buf[off+3]>>6)&3));
			if (profileObjectType == pOT && channelIndex == cIdx)
				ret = true;
		}

		return ret;
	}
	
	/**
	 * Writes bytes offset to offset+6 with no CRC; the profile is stored minus one, matching the
	 * plus one in decodeFrame.
	 */
	public static void frameToDTSBuffer(AACFrame frame, byte[] target, int offset)
	{
		int rateIndex = frame.getRateIndex();
		int profileObjectType = frame.getProfileObjectType();
		int channelIndex = frame.getChannelIndex();
		int size = frame.getSize();
		boolean errorBitsAbsent = frame.isErrorBitsAbsent();
		
		//syncword
		target[offset+0] = (byte) 0xFF;

		//syncword
		//ID
		//layer
		//protection absent
		target[offset+1] = (byte)(0xf0 + (errorBitsAbsent ? 1 : 0));

		//profile
		//sampling frequency index
		//private bit
		//channel configuration
		target[offset+2] = (byte)((profileObjectType-1&0x3)<<6);
		target[offset+2] += (byte)((rateIndex << 2)&0x3c);
		target[offset+2] += (byte)((channelIndex >> 2)&0x01);
		//original/copy
		//home
		//size of frame (incl header)
		target[offset+3] = (byte)(((channelIndex)&0x03)<<6);
		// The 13-bit size is split into 2 bits in byte 3, 8 bits in byte 4 and 3 bits at the top
		// of byte 5; e.g. size 371 gives byte 4 = 0x2E and top bits 011 in byte 5.
		target[offset+5] = (byte)((size&0x7)<<5);
		target[offset+4] = (byte)((size>>3)&0xff);
		target[offset+3] += (byte)((size>>11)&0x03);
		// The fixed 11-bit value 0x7FF is split into its top 5 bits in the low bits of byte 5 and
		// its low 6 bits as 0xFC in byte 6.
		target[offset+5] += (byte)((0x7ff >> 6)&0x1f);
		target[offset+6] = (byte)((0x7ff << 2)&0xff);

		//number of RDB - 1
		int rdb = frame.getRdb();
		// Fills the two low bits of byte 6 that the line above left zero.
		target[offset+6] += (byte)(rdb&0x3);
	}

	/**
	 * Returns null if the syncword is absent, the rate index is outside the table or the size is
	 * zero; otherwise every header field is set. Bytes off to off+6 are read without a bounds
	 * check.
	 */
	public static AACFrame decodeFrame(byte[] data, long offset)
	{
		AACFrame frame = null;
		
		int off = (int)offset;

		//check for ADTS syncword (1111 1111 1111)
		if ((data[off+0]&(0xff)) == 0xff && (data[off+1]&(0xf0)) == 0xf0)
		{				
			//decode header
			//0      id
			//0      layer
			//1      protection absent
			boolean errorBitsAbsent = false;
			// A set bit means no CRC follows the header.
			errorBitsAbsent = (data[off+1]&1) == 1;

			//00      profile
			int profileObjectType = ((data[off+2]>>6)&3)+1;
			//0000    sampling frequency
			int samplingFreqIndex = ((data[off+2]&0x3c) >> 2);
			// The index has 4 bits, so values 13 to 15 fall outside the 13-entry table.
			if (samplingFreqIndex < 0 || samplingFreqIndex >=  AAC_SAMPLERATES.length)
				return null;
			int sampleRate = AAC_SAMPLERATES[samplingFreqIndex];

			//0      channel configuration
			int channelConfig = (((data[off+2]&1)) << 2) + (((byte)(data[off+3]>>6)&3));
			if (channelConfig < 0 || channelConfig >= AAC_CHANNELS.length)
				return null;
			int channels = AAC_CHANNELS[channelConfig];

			//0000000000000       size, including the size of the header
			int size = (((data[off+3]&0x03) << 8)+(data[off+4]&0xff) << 3)+((data[off+5]>>5)&7);
			// The size counts the header itself.
			if (size <= 0)
				return null;

			//number of RDB - 1
			int rdb = data[off+6]&3;

			frame = new AACFrame();
			frame.setChannelIndex(channelConfig);
			frame.setChannels(channels);
			frame.setRdb(rdb);
			frame.setRateIndex(samplingFreqIndex);
			frame.setSampleRate(sampleRate);
			frame.setSize(size);
			frame.setErrorBitsAbsent(errorBitsAbsent);
			frame.setProfileObjectType(profileObjectType);
		}

		return frame;		
	}

	/**
	 * Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel config, leaving 3
	 * zero bits. The type is stored as is, e.g. type 2, rate 4, channel 2 gives 0x12 0x10.
	 */
	public static void encodeAACCodecConfig(AACFrame frame, byte[] target, int offset)
	{
		int profileObjectType = frame.getProfileObjectType();
		int rateIndex = frame.getRateIndex();
		int channelIndex = frame.getChannelIndex();
		
		target[offset+0] = (byte)(profileObjectType<<3);
		target[offset+0] += (byte)(rateIndex>>1);
		target[offset+1] = (byte)(rateIndex<<7);
		target[offset+1] += (byte)(channelIndex<<3);
	}

	/**
	 * Cases 0 to 34 replace the default; any other value keeps the default, a looked-up string
	 * followed by the number. Each string comes from a Base64.replace or FileChunk.startsWith call
	 * with constant arguments.
	 */
	public static String profileObjectTypeToString(int profileObjectType)
	{
		String descStr = Base64.replace("", 13 * 33)+profileObjectType+"";

		switch (profileObjectType)
		{
		case 0:               descStr = Base64.replace("", -14 - -56);               break;
		case 1:               descStr = Base64.replace("", 11 + 69);               break;
		case 2:               descStr = Base64.replace("", -12 - 2);               break;
		case 3:            descStr = Base64.replace("", 60 + 119);        break;
		case 4:               descStr = Base64.replace("", 25 * 31);               break;
		case 5:             descStr = FileChunk.startsWith(21 * 59, "");             break;
		case 6:               descStr = Base64.replace("", 13 * 47);               break;
		case 7:            descStr = FileChunk.startsWith(57 * 63, "");          break;
		case 8:              descStr = Base64.replace("", -44 - 62);              break;
		case 9:              descStr = Base64.replace("", 4 - -43);        break;
		case 10:      descStr = FileChunk.startsWith(719/231, "");       break;
		case 11:         descStr = Base64.replace("", -53 - 32);         break;
		case 12:        descStr = Base64.replace("", -33 - 49);        break;
		case 13:              descStr = FileChunk.startsWith((-10 - 28), "");               break;
		case 14: descStr = Base64.replace("", -86 + 89);  break;
		case 15:              descStr = Base64.replace("", 33 * 57);               break;
		case 16:           descStr = FileChunk.startsWith(57 * 59, "");              break;
		case 17:       descStr = Base64.replace("", 33 * 49);       break;
		case 18:               descStr = Base64.replace("", 13 + 38);               break;
		case 19:         descStr = FileChunk.startsWith(891 / 181, "");         break;
		case 20:          descStr = FileChunk.startsWith(123-46, "");           break;
		case 21:       descStr = Base64.replace("", 474 / 97);       break;
		case 22:     descStr = Base64.replace("", 61 - 52);        break;
		case 23:              descStr = Base64.replace("", -11 - -29);               break;
		case 24:         descStr = FileChunk.startsWith(35 + 11, "");           break;
		case 25:             descStr = FileChunk.startsWith(24 - -4, "");               break;
		case 26:          descStr = FileChunk.startsWith(55 * 61, "");          break;
		case 27:        descStr = Base64.replace("", 45+57);        break;
		case 28:         descStr = FileChunk.startsWith(57 - -44, "");         break;
		case 29:        descStr = Base64.replace("", 12 + 85);        break;
		case 30:       descStr = Base64.replace("", 512 / 115);       break;
		case 31:        descStr = Base64.replace("", -32 + 181);        break;
		case 32:        descStr = Base64.replace("", 88 + 100);        break;
		case 33:              descStr = Base64.replace("", -9 + 87);               break;
		case 34:      descStr = Base64.replace("", 741 / 204);       break;
		}
		return descStr;
	}

	/**
	 * Inverse of encodeAACCodecConfig. Out-of-range indexes leave sampleRate or channels at 0
	 * instead of returning null; size and rdb are left unset.
	 */
	public static AACFrame decodeAACCodecConfig(byte[] buf, int offset)
	{
		int profileObjectType = (buf[offset]&0xf8)>>3;
		// The rate index straddles the two bytes: the low 3 bits of the first and the top bit of
		// the second.
		int samplingFreqIndex = ((buf[offset]&0x07)<<1) + (((buf[offset+1]&(0x80))>>7)&0x01);
		int channelConfig = ((buf[offset+1]&0x7f) >> 3);

		int sampleRate = 0;
		if (samplingFreqIndex >= 0 && samplingFreqIndex < AAC_SAMPLERATES.length)
			sampleRate = AAC_SAMPLERATES[samplingFreqIndex];
		
		int channels = 0;
		if (channelConfig >= 0 && channelConfig < AAC_CHANNELS.length)
			channels = AAC_CHANNELS[channelConfig];

		AACFrame frame = new AACFrame();
		frame.setProfileObjectType(profileObjectType);
		frame.setChannelIndex(channelConfig);
		frame.setChannels(channels);
		frame.setRateIndex(samplingFreqIndex);
		frame.setSampleRate(sampleRate);
		
		return frame;
	}

	/**
	 * The returned array is a copy of size bytes starting at offset.
	 */
	public static byte[] codecConfigToWaveFormatEX(byte[] data, int offset, int size)
	{
		AACUtils.decodeAACCodecConfig(data, offset);
		
		byte[] ret = new byte[size];
		System.arraycopy(data, offset, ret, 0, size);
		return ret;
	}
}
