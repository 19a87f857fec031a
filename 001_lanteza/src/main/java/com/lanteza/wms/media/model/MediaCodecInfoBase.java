/*
 * Holds the codec fields shared by audio and video (type, codec id and optional config bytes),
 * along with equality, hashing, deep copy and a versioned binary form. Subclasses call serialize
 * and deserialize here first and then add their own fields at the returned offset. The layout is
 * one version byte, a 4-byte type, a 4-byte codec id, a 3-byte config length and then the config
 * bytes.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{

	/**
	 * Set only by deserialize; serialize always writes 2, whatever this field holds.
	 */
	protected int	version		= -1;
	protected int	type			= -1;
	protected int	codecId		= -1;
	protected byte[]	codecConfig	= null;

	public void deepCopy(MediaCodecInfoBase src)
	{
		type = src.type;
		codecId = src.codecId;

		// Cleared first so that a null source leaves no config. A non-null source is copied into a
		// new array, so later edits do not pass between the two objects.
		codecConfig = null;
		if (src.codecConfig != null)
		{
			codecConfig = new byte[src.codecConfig.length];
			System.arraycopy(src.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase obj)
	{
		if (obj == null)
			return false;
		// Arrays.equals compares contents and treats two null configs as equal.
		return type == obj.type && codecId == obj.codecId && Arrays.equals(codecConfig, obj.codecConfig);
	}

	public int hashCode()
	{
		int hash = 17;
		hash = 31 * hash + type;
		hash = 31 * hash + codecId;
		hash = 31 * hash + Arrays.hashCode(codecConfig);
		return hash;
	}

	/** type **/
	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	/** codecId **/
	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	/** codecConfig **/
	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		// Stores the array as given, so the caller and this object share it.
		this.codecConfig = codecConfig;
	}

	/*** instance meta information serialization helper ***/

	public int getSerializeSize()
	{
		// For a 5-byte config this is 1 + 8 + 8 = 17 bytes; with no config it is 12.
		return 1 + (4 + 4) + (3 + (codecConfig != null ? codecConfig.length : 0));
	}

	public int serialize(byte[] data, int offset)
	{
		// version
		data[offset] = (byte) 2;
		offset += 1;
		// type
		BufferUtils.intToByteArray(type, data, offset, 4);
		offset += 4;
		// codecId
		BufferUtils.intToByteArray(codecId, data, offset, 4);
		offset += 4;
		// codec config
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, data, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, data, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0x00, data, offset, 3);
			offset += 3;
		}

		return offset;
	}

	public int deserialize(byte[] data, int offset, int len)
	{
		// version
		version = data[offset];
		offset += 1;
		// type
		type = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		// codecId
		codecId = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;
		// codec config
		int configSize = BufferUtils.byteArrayToInt(data, offset, 3);
		offset += 3;
		// A length of 0 leaves codecConfig unchanged, so a reused instance keeps its earlier
		// config.
		if (configSize > 0)
		{
			codecConfig = new byte[configSize];
			System.arraycopy(data, offset, codecConfig, 0, configSize);
			offset += codecConfig.length;
		}

		return offset;
	}

	/** codecs string helper **/
	public String toCodecsStr()
	{
		return Base64.replace("", -73 + 97);
	}

}
