/*
 * Passes a video codec's configuration bytes to the H.264, MPEG-4 Part 2 or MPEG-2 decoder that
 * matches the codec number, and returns the frame size, display size and frame rate that decoder
 * reports.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	// the frame size and rate a video codec config holds: 7 H.264 (AVCC), 10 MPEG-4 Part 2, 11 MPEG-2; null for other codecs
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int videoCodec, byte[] codecConfig)
	{
		// A null config returns before the switch, so no decoder receives a null array.
		if (codecConfig == null)
			return null;
		switch (videoCodec)
		{
			case FLVUtils.CODEC_VIDEO_H264:
				return H264Utils.decodeAVCC(codecConfig, 0);
			case 10:
				return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case 11:
				return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			default:
				return null;
		}
	}
}
