/*
 * Holds video parameters parsed from an MPEG-2 sequence header and its extension and exposes them
 * through the ICodecConfigInfoVideo getters. MPEG2Utils.decodeConfigBytes writes the public fields
 * directly, including the display size it derives from the aspect ratio, so the getters simply
 * return what was stored.
 */
package com.lanteza.wms.media.mpeg2;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG2CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int aspect_ratio_info = 0;
	public int aspect_num = 0;
	public int aspect_den = 0;
	public int escx = 0;
	public int frame_rate_index = 0;
	/**
	 * Stays 0 when frame_rate_code has no table entry or has a zero denominator.
	 */
	public double frameRate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int profile = 0;
	public int level = 0;
	public boolean progressive = false;
	
	public MPEG2CodecConfigInfo()
	{
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.startsWith(3 * 37,""));
		sb.append(FileChunk.startsWith(817 / 152,"")+profile+FileChunk.startsWith(-2 - -21,""));
		sb.append(FileChunk.startsWith(743 / 179,"")+level+Base64.replace("",126 + 42));
		sb.append(Base64.replace("",61 * 25)+progressive+FileChunk.startsWith(103 - 89,""));
		sb.append(FileChunk.startsWith(43 * 33,"")+frameWidth+""+frameHeight+Base64.replace("",5 * 25));
		sb.append(Base64.replace("",-6 - 4)+displayWidth+""+displayHeight+Base64.replace("",3 * 3));
		sb.append(FileChunk.startsWith(73 + 75,"")+aspect_num+""+aspect_den+Base64.replace("",-24 + 124));
		sb.append(FileChunk.startsWith(97 + 35,"")+frameRate+Base64.replace("",50 - 52));
		
		// Drops the last two characters appended after the frame rate before the final append.
		sb.setLength(sb.length()-2);
		sb.append("");
		
		return sb.toString();
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public int getProfile()
	{
		return profile;
	}

	public int getLevel()
	{
		return level;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	/**
	 * Returns the same codec number for every instance, whatever the parsed fields hold.
	 */
	public int getCodec()
	{
		return 11;
	}

}
