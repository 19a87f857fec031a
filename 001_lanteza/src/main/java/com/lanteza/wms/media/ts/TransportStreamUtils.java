/*
 * Builds the PAT and PMT of a one-program MPEG-2 transport stream, each as a single 188-byte
 * packet. The codec-number mappers supply stream_type values for fillPMT. Both table writers pass
 * their section to fillSection, which writes the packet header, copies the section, appends crc32
 * of it and pads the rest with 0xFF. The caller owns the continuity counter; only its low four
 * bits are written.
 */
package com.lanteza.wms.media.ts;

import com.lanteza.util.FLVUtils;

import java.util.Arrays;

/**
 * MPEG-2 transport stream (ISO/IEC 13818-1) program tables: one program, its PAT and PMT
 */
public class TransportStreamUtils
{
	public static final int TS_PACKETLEN = 188;
	public static final int PID_PAT = 0;
	public static final int PID_PMT = 0x1000;

	// stream_type for a video codec: 7 H.264, 10 MPEG-4 Part 2, 11 MPEG-2; -1 for none
	public static int videoCodecToStreamType(int videoCodec)
	{
		switch (videoCodec)
		{
			case FLVUtils.CODEC_VIDEO_H264:
				// 0x1B is AVC, 0x10 is MPEG-4 visual and 0x02 is MPEG-2 video.
				return 0x1B;
			case 10:
				return 0x10;
			case 11:
				return 0x02;
			default:
				return -1;
		}
	}

	// stream_type for an audio codec: 10 AAC in ADTS (any object type), 2 MP3, 1 AC-3; -1 for none
	public static int audioCodecToStreamType(int audioCodec, int audioObjectType)
	{
		switch (audioCodec)
		{
			case FLVUtils.CODEC_AUDIO_AAC:
				// 0x0F is ADTS AAC, 0x03 is MPEG-1 audio and 0x81 is AC-3.
				return 0x0F;
			case 2:
				return 0x03;
			case 1:
				return 0x81;
			default:
				return -1;
		}
	}

	public static void fillPAT(byte[] block, int offset, long continuityCounter)
	{
		byte[] section = {0x00, (byte)0xB0, 13, 0x00, 0x01, (byte)0xC1, 0x00, 0x00, 0x00, 0x01, (byte)(0xE0 | (PID_PMT >> 8)), (byte)PID_PMT};
		fillSection(block, offset, PID_PAT, continuityCounter, section, section.length);
	}

	// the program's streams; the video stream carries the PCR when there is one
	public static void fillPMT(byte[] block, int offset, long continuityCounter, int videoPID, int audioPID, int videoStreamType, int audioStreamType)
	{
		byte[] section = new byte[32];
		int pcrPID = videoStreamType > 0 ? videoPID : audioPID;
		// Bytes 0 to 2 are written last, once pos gives the length.
		int pos = 3;
		section[pos++] = 0x00;
		section[pos++] = 0x01; // program number
		section[pos++] = (byte)0xC1;
		section[pos++] = 0x00;
		section[pos++] = 0x00;
		section[pos++] = (byte)(0xE0 | (pcrPID >> 8));
		section[pos++] = (byte)pcrPID;
		section[pos++] = (byte)0xF0;
		section[pos++] = 0x00; // program info length
		int[][] streams = {{videoStreamType, videoPID}, {audioStreamType, audioPID}};
		for (int[] stream : streams)
		{
			// A stream type of 0 or -1 is left out, so an audio-only program lists one entry.
			if (stream[0] <= 0)
				continue;
			section[pos++] = (byte)stream[0];
			section[pos++] = (byte)(0xE0 | (stream[1] >> 8));
			section[pos++] = (byte)stream[1];
			section[pos++] = (byte)0xF0;
			section[pos++] = 0x00;
		}
		section[0] = 0x02;
		// Both streams end pos at 22, which gives a length field of 23: 19 bytes plus the CRC. The
		// 32-byte array holds both entries.
		section[1] = (byte)(0xB0 | ((pos + 1) >> 8));
		section[2] = (byte)(pos + 1); // section length: what follows it, CRC included
		fillSection(block, offset, PID_PMT, continuityCounter, section, pos);
	}

	// one transport packet: header, pointer field, the section with its CRC, stuffing
	private static void fillSection(byte[] block, int offset, int pid, long continuityCounter, byte[] section, int len)
	{
		// The 0xFF prefill becomes the stuffing after the CRC. The section plus 9 header, pointer
		// and CRC bytes must fit in 188.
		Arrays.fill(block, offset, offset + TS_PACKETLEN, (byte)0xFF);
		block[offset] = 0x47;
		// 0x40 sets payload_unit_start because a section begins in this packet. The 0x10 below
		// means payload only, with no adaptation field.
		block[offset + 1] = (byte)(0x40 | (pid >> 8));
		block[offset + 2] = (byte)pid;
		block[offset + 3] = (byte)(0x10 | (continuityCounter & 0x0F));
		block[offset + 4] = 0x00;
		System.arraycopy(section, 0, block, offset + 5, len);
		// The CRC covers only the section bytes and is written big-endian right after them.
		long crc = crc32(section, 0, len);
		for (int i = 0; i < 4; i++)
			block[offset + 5 + len + i] = (byte)(crc >> (24 - 8 * i));
	}

	// CRC-32/MPEG-2 of the section
	public static long crc32(byte[] data, int offset, int len)
	{
		// Starts from all ones, shifts most significant bit first, and has no final inversion. The
		// mask returns the 32 bits as a non-negative long.
		int crc = 0xFFFFFFFF;
		for (int i = offset; i < offset + len; i++)
		{
			crc ^= (data[i] & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
		}
		return crc & 0xFFFFFFFFL;
	}
}
