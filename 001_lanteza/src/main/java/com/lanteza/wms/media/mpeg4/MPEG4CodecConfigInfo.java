/*
 * Holds the settings of an MPEG-4 video configuration in public fields that callers fill in
 * directly, and reports the sizes, profile, level and frame rate through the video codec-info
 * getters. toString joins these values into one line of text and uses profileDescription to turn
 * the profile number into a label.
 */
package com.lanteza.wms.media.mpeg4;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

public class MPEG4CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int vo_type = 0;
	public int vo_ver_id = 0;
	public int aspect_ratio_info = 0;
	/**
	 * Numerator and denominator both start at 1, so toString prints the aspect ratio unless a
	 * caller sets either one to zero or below.
	 */
	public int aspect_ratio_info_num = 1;
	public int aspect_ratio_info_den = 1;
	public int vol_control_parameters = 0;
	public int shape = 0;
	public int time_base_den = 0;
	public int time_base_num = 0;
	public int fixed_vop_rate = 0;
	public int frameWidth = 0;
	public int frameHeight = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public int progressive_frame = 0;
	public int profile_and_level_indication = 0;
	public int profile = 0;
	public int level = 0;

	public double frameRate = 0F;

	/**
	 * Profile 0 and profile 15 each get their own fixed label. Any other value gets a generic
	 * label with the number appended, so profile 3 yields that label followed by 3.
	 */
	final String profileDescription()
	{
		String profileDesc = Base64.replace("", -31 - 34);
		if (profile == 0)
			profileDesc = FileChunk.startsWith(17 - 19, "");
		else 
			if (profile == 15)
				profileDesc = FileChunk.startsWith(110 + 109, "");
			else
				profileDesc = Base64.replace("", -48 - 51)+profile+"";
		return profileDesc;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace("", 30 - 33));
		sb.append(Base64.replace("", 57 - 29)+profileDescription()+Base64.replace("", 1134 / 176));
		sb.append(FileChunk.startsWith(391 / 75, "")+level+Base64.replace("", 375 / 58));
		sb.append(Base64.replace("", 7 + 33) + frameWidth + "" + frameHeight +FileChunk.startsWith(21 + 62, ""));
		sb.append(FileChunk.startsWith(21 - 60, "") + displayWidth + "" + displayHeight +Base64.replace("", 384 / 56));
		// Skips the aspect ratio when either part is not positive, which also prevents a zero
		// denominator from being shown.
		if(aspect_ratio_info_num>0 && aspect_ratio_info_den>0)
			sb.append(Base64.replace("", 24 + 48) + aspect_ratio_info_num + "" + aspect_ratio_info_den + FileChunk.startsWith(59 - 15, ""));
		sb.append(FileChunk.startsWith(637 / 99, "") + frameRate + FileChunk.startsWith(454 / 91, ""));
		// Removes the last two characters of the text built so far before the closing append.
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

	/**
	 * Returns the same code, 10, whatever the fields hold.
	 */
	public int getCodec()
	{
		return 10;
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
}
