/*
 * Builds H.264 sequence parameter sets bit by bit, wraps them in an avcC record with a fixed
 * picture parameter set, and checks what decodeAVCC and breakApartAVCC read from them. SPSWriter
 * writes fields through BitWriter and counts the bits, so toNAL can add the stop bit and round up
 * to whole bytes. avcc then copies the profile, compatibility and level bytes from the SPS into
 * the record header.
 */
package com.lanteza.wms.media.h264;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.BitWriter;

import org.junit.Test;

public class H264UtilsTest
{
	/**
	 * A fixed picture parameter set NAL unit; the second sprop-parameter-sets entry checked below
	 * is the base64 form of these six bytes.
	 */
	private static final byte[] PPS = {0x68, (byte)0xEB, (byte)0xE3, (byte)0xCB, 0x22, (byte)0xC0};

	// writes the fields of a sequence parameter set, Exp-Golomb coded where the standard says ue(v)
	private static class SPSWriter
	{
		/**
		 * 64 bytes is more than either SPS built here needs.
		 */
		byte[] buf = new byte[64];
		BitWriter bw = new BitWriter(buf);
		int bits = 0;

		SPSWriter u(int count, int value)
		{
			bw.putInt(count, value);
			bits += count;
			return this;
		}

		SPSWriter ue(int value)
		{
			// Exp-Golomb coding writes value + 1 in len bits after len - 1 zeros. For 119, 120 is
			// 1111000 (7 bits), so six zeros come first.
			int len = 32 - Integer.numberOfLeadingZeros(value + 1);
			return u(len - 1, 0).u(len, value + 1);
		}

		// NAL header, the payload with its stop bit, emulation prevention bytes inserted
		byte[] toNAL()
		{
			u(1, 1);
			// Rounds the bit count up to whole bytes; the padding after the stop bit is zero
			// because buf starts zeroed.
			int len = (bits + 7) / 8;
			// Only the payload is escaped; the header byte 0x67 (NAL type 7) is put in front
			// afterwards.
			byte[] escaped = H264Utils.nalEscape(buf, 0, len);
			byte[] nal = new byte[escaped.length + 1];
			nal[0] = 0x67;
			System.arraycopy(escaped, 0, nal, 1, escaped.length);
			return nal;
		}
	}

	private static byte[] avcc(byte[] sps)
	{
		// Eleven fixed bytes: version, profile, compatibility, level, length size byte, SPS count,
		// a 2-byte SPS length, then after the SPS a PPS count and a 2-byte PPS length.
		byte[] ret = new byte[11 + sps.length + PPS.length];
		ret[0] = 1;
		System.arraycopy(sps, 1, ret, 1, 3);
		// The low two bits of 0xFF give 3 + 1 = 4-byte NAL lengths, and 0xE1 announces one SPS.
		ret[4] = (byte)0xFF;
		ret[5] = (byte)0xE1;
		// Only the low byte of the two-byte length is set, so an SPS must stay under 256 bytes.
		ret[7] = (byte)sps.length;
		System.arraycopy(sps, 0, ret, 8, sps.length);
		ret[8 + sps.length] = 1;
		ret[10 + sps.length] = (byte)PPS.length;
		System.arraycopy(PPS, 0, ret, 11 + sps.length, PPS.length);
		return ret;
	}

	private static byte[] highProfile1080SPS()
	{
		SPSWriter w = new SPSWriter();
		// profile_idc 100, constraint flags 0, level_idc 40, seq_parameter_set_id 0.
		w.u(8, 100).u(8, 0).u(8, 40).ue(0);
		w.ue(1).ue(0).ue(0).u(1, 0).u(1, 0); // 4:2:0, 8 bit, no scaling matrices
		w.ue(0).ue(0).ue(2); // frame_num, pic_order_cnt type 0
		// max_num_ref_frames 4, gaps_in_frame_num_value_allowed_flag 0.
		w.ue(4).u(1, 0);
		w.ue(119).ue(67).u(1, 1).u(1, 1); // 120 x 68 macroblocks, frames only
		// In 4:2:0 each crop unit is two lines, so a bottom offset of 4 removes 8 lines: 68 * 16 -
		// 8 = 1080.
		w.u(1, 1).ue(0).ue(0).ue(0).ue(4); // crop 8 lines at the bottom
		w.u(1, 1); // VUI
		// aspect_ratio_idc 255 means an explicit ratio follows, so the display width is 1920 * 4 /
		// 3 = 2560.
		w.u(1, 1).u(8, 255).u(16, 4).u(16, 3); // sample aspect 4:3
		// The overscan, video signal type and chroma location flags are all off.
		w.u(1, 0).u(1, 0).u(1, 0);
		// num_units_in_tick and time_scale are 32-bit values written as two 16-bit halves. The
		// frame rate is 60000 / (2 * 1001) = 29.97, and fixed_frame_rate_flag follows.
		w.u(1, 1).u(16, 0).u(16, 1001).u(16, 0).u(16, 60000).u(1, 1); // 30000/1001 frames a second
		return w.toNAL();
	}

	@Test
	public void spsGivesProfileLevelAndFrameSize()
	{
		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc(highProfile1080SPS()), 0);

		assertEquals(100, info.profileIDC);
		assertEquals(40, info.levelIDC);
		assertEquals(1920, info.width);
		assertEquals(1080, info.height);
		assertEquals(2560, info.displayWidth);
		assertEquals(1080, info.displayHeight);
		assertEquals(29.97, info.frameRate, 0.01);
		// Taken from the 0xFF length size byte: (0xFF & 3) + 1.
		assertEquals(4, info.nalUnitLen);
	}

	@Test
	public void baselineSpsWithoutVUIShowsFrameSize()
	{
		SPSWriter w = new SPSWriter();
		w.u(8, 66).u(8, 0xC0).u(8, 30).ue(0);
		// Profile 66 has no chroma fields, so after the SPS id come log2_max_frame_num_minus4 0,
		// the order count type (which adds no fields), one reference frame and the gaps flag.
		w.ue(0).ue(2).ue(1).u(1, 0); // pic_order_cnt type 2
		w.ue(39).ue(29).u(1, 1).u(1, 1).u(1, 0).u(1, 0); // 40 x 30 macroblocks, no cropping, no VUI
		byte[] avcc = avcc(w.toNAL());
		// 0xFD & 3 is 1, so NAL lengths are 1 + 1 = 2 bytes.
		avcc[4] = (byte)0xFD; // 2 byte NAL unit lengths

		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc, 0);

		assertEquals(66, info.profileIDC);
		assertEquals(640, info.width);
		// 40 * 16 = 640 and 30 * 16 = 480, with no cropping.
		assertEquals(480, info.height);
		assertEquals(640, info.displayWidth);
		// Without VUI there is no timing information, so the frame rate stays 0.
		assertEquals(0, info.frameRate, 0);
		assertEquals(2, info.nalUnitLen);
	}

	@Test
	public void configPartsGiveSdpParameters()
	{
		byte[] sps = highProfile1080SPS();

		// profile-level-id is the profile, compatibility and level bytes in hex: 100, 0, 40 gives
		// 64 00 28.
		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc(sps), 0, avcc(sps).length);

		assertEquals("640028", parts.getProfileLevelIdStr());
		assertEquals(1, parts.ppss.size());
		// The base64 SPS and PPS are joined by a comma, SPS first.
		String[] sets = parts.getSpropParameterSetsStr().split(",");
		assertEquals(2, sets.length);
		assertEquals("aOvjyyLA", sets[1]);
	}
}
