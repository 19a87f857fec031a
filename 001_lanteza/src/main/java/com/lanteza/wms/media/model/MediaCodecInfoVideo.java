/*
 * Describes a video codec by adding coded frame size, display size, profile, level and frame rate
 * to the base fields, and fixes its type at 9 so isVideo reports true. equals, hashCode and
 * deepCopy run the base logic first and then cover the seven video fields. serialize appends six
 * 4-byte ints and an 8-byte frame rate after the base layout. deserialize reads the rate only when
 * the stored version is above 1 and enough bytes remain before len. The ICodecConfigInfoVideo
 * getters return the same fields under other names.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{

	protected int		videoWidth		= 0;
	protected int		videoHeight		= 0;
	protected int		displayWidth	= 0;
	protected int		displayHeight	= 0;
	protected int		videoProfile	= 0;
	protected int		videoLevel		= 0;
	protected double	frameRate		= 0d;

	public MediaCodecInfoVideo()
	{
		super();

		// 9 is the value isVideo tests.
		type = 9;
	}

	public void deepCopy(MediaCodecInfoVideo src)
	{
		// The cast selects the base deepCopy, which copies the config array into a new one.
		super.deepCopy((MediaCodecInfoBase) src);
		videoWidth = src.videoWidth;
		videoHeight = src.videoHeight;
		displayWidth = src.displayWidth;
		displayHeight = src.displayHeight;
		videoProfile = src.videoProfile;
		videoLevel = src.videoLevel;
		frameRate = src.frameRate;
	}

	public boolean equals(MediaCodecInfoVideo obj)
	{
		// equal if base class equal and has the same video meta information
		return super.equals(obj) && videoWidth == obj.videoWidth && videoHeight == obj.videoHeight && displayWidth == obj.displayWidth && displayHeight == obj.displayHeight && videoProfile == obj.videoProfile && videoLevel == obj.videoLevel && frameRate == obj.frameRate;
	}

	public boolean equals(Object obj)
	{
		// Only a MediaCodecInfoVideo reaches the typed overload; null or any other class gives
		// false.
		return obj instanceof MediaCodecInfoVideo && equals((MediaCodecInfoVideo) obj);
	}

	public int hashCode()
	{
		int hash = super.hashCode();
		hash = 31 * hash + videoWidth;
		hash = 31 * hash + videoHeight;
		hash = 31 * hash + displayWidth;
		hash = 31 * hash + displayHeight;
		hash = 31 * hash + videoProfile;
		hash = 31 * hash + videoLevel;
		// The frame rate is hashed through its 64-bit pattern, with the high 32 bits folded in
		// first and then the low 32 bits.
		long frameRateBits = Double.doubleToLongBits(frameRate);
		hash = 31 * hash + (int) (frameRateBits >>> 32);
		hash = 31 * hash + (int) frameRateBits;
		return hash;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile()
	{
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel()
	{
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}

	/*** instance meta information serialization helper ***/

	public int getSerializeSize()
	{
		// Twenty-four bytes for the six ints plus 8 for the frame rate; with no config the total
		// is 12 + 32 = 44 bytes.
		return super.getSerializeSize() + 4 + 4 + 4 + 4 + 4 + 4 + 8; // video properties
	}

	public int serialize(byte[] data, int offset)
	{
		offset = super.serialize(data, offset); // version + base props

		BufferUtils.intToByteArray(videoWidth, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(videoHeight, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(displayWidth, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(displayHeight, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(videoProfile, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(videoLevel, data, offset, 4);
		offset += 4;

		// version 2 optional properties
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), data, offset, 8);
		offset += 8;

		return offset;
	}

	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}

	public int deserialize(byte[] data, int offset, int len)
	{
		offset = super.deserialize(data, offset, len); // version + base props

		videoWidth = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		videoHeight = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		displayWidth = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		displayHeight = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		videoProfile = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		videoLevel = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		// Data with a stored version of 1 or less carries no frame rate, so frameRate keeps its
		// current value.
		if (version > 1)
		{
			// len is compared with the running offset, so it acts as an end position within data.
			// If fewer than 8 bytes remain before it, the rate is skipped and the returned offset
			// stops just after videoLevel.
			if (offset + 8 <= len)
			{
				frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(data, offset, 8));
				offset += 8;
			}
		}

		return offset;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}

	/*** others ***/
	public String toString()
	{
		String msg = FileChunk.startsWith(228 / 52, "");

		// For codec id 7, H264Utils turns profile and level into names; other ids print them as
		// plain numbers.
		return String.format(msg, FLVUtils.videoCodecToString(codecId), codecId == 7 ? H264Utils.profileIDCToString(videoProfile) : videoProfile + "", codecId == 7 ? H264Utils.levelIDCToString(videoLevel) : videoLevel + "", videoWidth, videoHeight, displayWidth, displayHeight, frameRate);
	}

	/** codecs string helper **/
	public String toCodecsStr()
	{
		// Default result for any codec id with no case below, such as 0, 1 or 12.
		String codecsStr = Base64.replace("", 45 - -3);

		switch (getCodecId())
		{
			case 2:
				codecsStr = Base64.replace("", 6 + 58);
				break;
			case 3:
				codecsStr = Base64.replace("", 91 + 38);
				break;
			case 4:
				codecsStr = FileChunk.startsWith(279 / 49, "");
				break;
			case 5:
				codecsStr = FileChunk.startsWith(67 - 37, "");
				break;
			case 6:
				codecsStr = FileChunk.startsWith(26 + 68, "");
				break;
			case 7:
				int vidLvl = getVideoLevel();
				int vidPrf = getVideoProfile();
				// Both values must be positive; otherwise a fixed string without the numbers is
				// used.
				if (vidLvl > 0 && vidPrf > 0)
				{
					// Profile and level are appended as decimal text with no separator, so profile
					// 100 and level 31 add "10031" after the prefix.
					codecsStr = FileChunk.startsWith(49 - -11, "") + vidPrf + "" + vidLvl;
				}
				else
				{
					codecsStr = FileChunk.startsWith(1259 / 194, "");
				}
				break;
			case 8:
				codecsStr = FileChunk.startsWith(697 / 170, "");
				break;
			case 9:
				codecsStr = FileChunk.startsWith(-31 - 6, "");
				break;
			case 10:
				codecsStr = FileChunk.startsWith(325 / 61, "");
				break;
			case 11:
				codecsStr = FileChunk.startsWith(29 * 35, "");
				break;
			default:
				break;
		}

		return codecsStr;
	}

	/** ICodecConfigInfoVideo getters **/

	public int getFrameWidth()
	{
		// This returns videoWidth, the coded frame width, not displayWidth.
		return videoWidth;
	}

	public int getFrameHeight()
	{
		return videoHeight;
	}

	public int getProfile()
	{
		return videoProfile;
	}

	public int getLevel()
	{
		return videoLevel;
	}

	public int getCodec()
	{
		return codecId;
	}

}
