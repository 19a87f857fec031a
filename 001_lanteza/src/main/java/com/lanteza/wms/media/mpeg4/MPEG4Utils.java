/*
 * Scans MPEG-4 Part 2 bytes for 00 00 01 start codes. decodeConfigBytes reads profile and level
 * from a VOS header and hands each VOL header to decodeVOL through a BitReader. All fields go into
 * one MPEG4CodecConfigInfo, and display size and frame rate are derived from them at the end.
 * extractCodecBytes and formatPacket work on a whole RTP packet. The first copies the headers in
 * front of the first VOP. The second sets the packet's frame type from that VOP and replaces the
 * packet's fragments with the full packet.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.util.BitReader;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/**
 * MPEG-4 Part 2 (ISO/IEC 14496-2) video: configuration headers (VOS, VO, VOL) and VOP frame types
 */
public class MPEG4Utils
{
	public static final int VOS_START_CODE = 0xB0;
	public static final int VOP_START_CODE = 0xB6;

	// pixel aspect ratios indexed by aspect_ratio_info (Table 6-12)
	private static final int[][] PIXEL_ASPECT = {{0, 1}, {1, 1}, {12, 11}, {10, 11}, {16, 11}, {40, 33}};

	/**
	 * Reads bytes pos to pos + 2. Every caller stops its loop while pos + 4 is still below the
	 * end, so these reads stay in range.
	 */
	private static boolean isStartCode(byte[] bytes, int pos)
	{
		return bytes[pos] == 0 && bytes[pos + 1] == 0 && bytes[pos + 2] == 1;
	}

	public static MPEG4CodecConfigInfo decodeConfigBytes(byte[] bytes, int offset, int len)
	{
		MPEG4CodecConfigInfo info = new MPEG4CodecConfigInfo();
		int end = offset + len;
		// The bound keeps bytes[pos + 4], the byte after the start code id, inside the buffer. If
		// there are several VOLs, a later one overwrites the fields set by an earlier one.
		for (int pos = offset; pos + 4 < end; pos++)
		{
			if (!isStartCode(bytes, pos))
				continue;
			int code = bytes[pos + 3] & 0xff;
			if (code == VOS_START_CODE)
			{
				// The high nibble is the profile and the low nibble the level, so 0xF5 gives
				// profile 15 and level 5.
				info.profile_and_level_indication = bytes[pos + 4] & 0xff;
				info.profile = info.profile_and_level_indication >> 4;
				info.level = info.profile_and_level_indication & 0x0f;
			}
			else if (code >= 0x20 && code <= 0x2f)
				decodeVOL(new BitReader(bytes, pos + 4, end - (pos + 4)), info);
		}
		info.displayWidth = info.frameWidth;
		info.displayHeight = info.frameHeight;
		// Only the width is scaled: frameWidth 352 with a 12:11 ratio gives 352 * 12 / 11 = 384. A
		// zero numerator or denominator leaves the display size equal to the frame size.
		if (info.aspect_ratio_info_num > 0 && info.aspect_ratio_info_den > 0)
			info.displayWidth = (info.frameWidth * info.aspect_ratio_info_num) / info.aspect_ratio_info_den;
		// A fixed rate with resolution 30000 and increment 1001 gives 29.97. In any other case
		// frameRate is not set here.
		if (info.fixed_vop_rate > 0 && info.time_base_num > 0)
			info.frameRate = ((double)info.time_base_den) / info.time_base_num;
		return info;
	}

	// video_object_layer header (6.2.3)
	private static void decodeVOL(BitReader br, MPEG4CodecConfigInfo info)
	{
		// Fields are read in stored order, so each skip width must match its field exactly;
		// otherwise every later value shifts.
		br.skip(1); // random_accessible_vol
		info.vo_type = br.getInt(8);
		info.vo_ver_id = 1;
		if (br.getInt(1) == 1) // is_object_layer_identifier
		{
			info.vo_ver_id = br.getInt(4);
			br.skip(3);
		}
		info.aspect_ratio_info = br.getInt(4);
		// Value 15 stores the ratio as two 8-bit fields. A value beyond the table leaves num and
		// den as they were.
		if (info.aspect_ratio_info == 15)
		{
			info.aspect_ratio_info_num = br.getInt(8);
			info.aspect_ratio_info_den = br.getInt(8);
		}
		else if (info.aspect_ratio_info < PIXEL_ASPECT.length)
		{
			info.aspect_ratio_info_num = PIXEL_ASPECT[info.aspect_ratio_info][0];
			info.aspect_ratio_info_den = PIXEL_ASPECT[info.aspect_ratio_info][1];
		}
		info.vol_control_parameters = br.getInt(1);
		if (info.vol_control_parameters == 1)
		{
			br.skip(3); // chroma_format, low_delay
			// The 79 skipped bits are the VBV parameter block together with its marker bits.
			if (br.getInt(1) == 1) // vbv_parameters
				br.skip(79);
		}
		info.shape = br.getInt(2);
		if (info.shape == 3 && info.vo_ver_id != 1)
			br.skip(4);
		br.skip(1); // marker
		info.time_base_den = br.getInt(16);
		br.skip(1); // marker
		info.fixed_vop_rate = br.getInt(1);
		if (info.fixed_vop_rate == 1)
		{
			// The increment field is just wide enough for values below the resolution: 30000 needs
			// 15 bits, since 1 << 15 = 32768.
			int bits = 1;
			while ((1 << bits) < info.time_base_den)
				bits++;
			info.time_base_num = br.getInt(bits);
		}
		// Only shape 0 carries width and height. Any other shape leaves frameWidth and frameHeight
		// untouched.
		if (info.shape == 0)
		{
			br.skip(1);
			info.frameWidth = br.getInt(13);
			br.skip(1);
			info.frameHeight = br.getInt(13);
			br.skip(1);
			// The bit read here is the interlaced flag, so progressive_frame stores its inverse.
			info.progressive_frame = br.getInt(1) == 1 ? 0 : 1;
		}
	}

	// the configuration headers in front of the packet's first VOP, null if it holds none
	public static byte[] extractCodecBytes(RTPPacket inPkt)
	{
		int len = inPkt.getSize();
		byte[] bytes = inPkt.toArray();
		if (bytes == null)
			return null;
		int configStart = -1;
		int configEnd = len;
		// The scan stops at the first VOP. configStart marks the first VOS, video object or VOL
		// code (0x00 to 0x2f), or 0xB5, found before it. If there is no VOP, the copy runs to len.
		for (int pos = 0; pos + 4 < len; pos++)
		{
			if (!isStartCode(bytes, pos))
				continue;
			int code = bytes[pos + 3] & 0xff;
			if (code == VOP_START_CODE)
			{
				configEnd = pos;
				break;
			}
			if (configStart < 0 && (code == VOS_START_CODE || code <= 0x2f || code == 0xB5))
				configStart = pos;
		}
		if (configStart < 0 || configEnd <= configStart)
			return null;
		byte[] ret = new byte[configEnd - configStart];
		System.arraycopy(bytes, configStart, ret, 0, ret.length);
		return ret;
	}

	// sets the packet's frame type from its first VOP: I key, P inter, B disposable
	public static boolean formatPacket(RTPPacket inPkt, byte[] codecConfig)
	{
		int len = inPkt.getSize();
		byte[] bytes = inPkt.toArray();
		if (bytes == null)
			return false;
		int frameType = FLVUtils.FLV_PFRAME;
		for (int pos = 0; pos + 4 < len; pos++)
		{
			if (isStartCode(bytes, pos) && (bytes[pos + 3] & 0xff) == VOP_START_CODE)
			{
				// The mask removes sign extension: 0x80 shifts to -2 and masks to 2, which is a
				// disposable frame. Coding type 3 falls through to inter.
				int codingType = (bytes[pos + 4] >> 6) & 0x03;
				frameType = codingType == 0 ? FLVUtils.FLV_KFRAME : (codingType == 2 ? FLVUtils.FLV_DFRAME : FLVUtils.FLV_PFRAME);
				break;
			}
		}
		inPkt.setFrameType(frameType);
		// One fragment covering bytes 0 to len of the toArray result replaces all earlier
		// fragments.
		inPkt.clearFragments();
		inPkt.addFragment(new PacketFragment(bytes, 0, len));
		return true;
	}
}
