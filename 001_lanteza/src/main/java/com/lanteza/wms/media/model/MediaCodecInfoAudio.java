/*
 * Describes an audio codec by adding sample frequency, channel count, samples per frame and object
 * type to the base codec fields, and fixes its type at 8 so isAudio reports true. equals, hashCode
 * and deepCopy each run the base class logic first and then handle the four audio ints. serialize
 * and deserialize extend the base binary layout with the four ints as 4-byte fields in the same
 * order, so the two methods must change together. toString and toCodecsStr render the fields as
 * text, with the format chosen by codec id.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{

	protected int		audioSampleFrequency	= 0;
	protected int		audioChannels			= 0;
	protected int		audioSamplesPerFrame	= 0;
	protected int		audioObjectType			= 0;

	public MediaCodecInfoAudio()
	{
		super();

		// 8 is the value isAudio tests, so every instance built here reports as audio unless
		// setType changes it.
		type = 8;
	}

	/**
	 * @see Object#equals(Object)
	 */
	public boolean equals(MediaCodecInfoAudio obj)
	{
		// equal if base class equal and has the same audio meta information
		return super.equals(obj) && audioSampleFrequency == obj.audioSampleFrequency && audioChannels == obj.audioChannels && audioSamplesPerFrame == obj.audioSamplesPerFrame && audioObjectType == obj.audioObjectType;
	}

	public boolean equals(Object obj)
	{
		// Only a MediaCodecInfoAudio reaches the typed overload; null or any other class gives
		// false, even a base or video info whose base fields match.
		return obj instanceof MediaCodecInfoAudio && equals((MediaCodecInfoAudio) obj);
	}

	public int hashCode()
	{
		// Starts from the base hash of type, codec id and config bytes, then folds in the four
		// fields that equals compares, so equal objects hash equally.
		int hash = super.hashCode();
		hash = 31 * hash + audioSampleFrequency;
		hash = 31 * hash + audioChannels;
		hash = 31 * hash + audioSamplesPerFrame;
		hash = 31 * hash + audioObjectType;
		return hash;
	}

	public void deepCopy(MediaCodecInfoAudio src)
	{
		// The cast selects the base deepCopy, which duplicates the config array instead of sharing
		// it.
		super.deepCopy((MediaCodecInfoBase) src);
		audioSampleFrequency = src.audioSampleFrequency;
		audioChannels = src.audioChannels;
		audioSamplesPerFrame = src.audioSamplesPerFrame;
		audioObjectType = src.audioObjectType;
	}

	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}

	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	/*** instance meta information serialization helper ***/

	public int getSerializeSize()
	{
		// Sixteen bytes for the four audio ints; with no codec config the total is 12 + 16 = 28
		// bytes.
		return super.getSerializeSize() + 4 + 4 + 4 + 4; // audio properties
	}

	public int serialize(byte[] data, int offset)
	{
		// The base returns the offset just past its own fields, and the audio ints are written
		// from there in the order deserialize reads them.
		offset = super.serialize(data, offset); // version + base props

		BufferUtils.intToByteArray(audioSampleFrequency, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(audioChannels, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(audioSamplesPerFrame, data, offset, 4);
		offset += 4;

		BufferUtils.intToByteArray(audioObjectType, data, offset, 4);
		offset += 4;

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

		audioSampleFrequency = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		audioChannels = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		audioSamplesPerFrame = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		audioObjectType = BufferUtils.byteArrayToInt(data, offset, 4);
		offset += 4;

		return offset;
	}

	/*** others ***/
	public String toString()
	{
		String msg = FileChunk.startsWith(21 * 59, "");

		// Codec ids 2 and 10 show the object type as an AACUtils profile name; any other id shows
		// it as a plain number.
		return String.format(msg, FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, codecId != 10 && codecId != 2 ? audioObjectType + "" : AACUtils.profileObjectTypeToString(audioObjectType));
	}

	/** codecs string helper **/
	public String toCodecsStr()
	{
		// Default result for any codec id with no case below, such as 12 or a negative id.
		String codecsStr = FileChunk.startsWith(-6 - 29, "");

		switch (getCodecId())
		{
			case 0:
				codecsStr = FileChunk.startsWith(14 + 108, "");
				break;
			case 1:
				codecsStr = FileChunk.startsWith(368 / 113, "");
				break;
			case 2:
				codecsStr = FileChunk.startsWith(397 / 61, "") + getAudioObjectType();
				break;
			case 3:
				codecsStr = FileChunk.startsWith(70 + 15, "");
				break;
			case 4:
				codecsStr = Base64.replace("", 595 / 182);
				break;
			case 5:
				codecsStr = Base64.replace("", 63 - 2);
				break;
			case 6:
				codecsStr = FileChunk.startsWith(-37 - 45, "");
				break;
			case 7:
				codecsStr = Base64.replace("", 9 * 17);
				break;
			case 8:
				codecsStr = Base64.replace("", 58 - 45);
				break;
			case 9:
				codecsStr = Base64.replace("", 101 - 69);
				break;
			case 10:
				// An object type of 0 or less uses a fixed string with no numeric suffix.
				if (getAudioObjectType() > 0)
				{
					codecsStr = FileChunk.startsWith(-48 - 29, "") + getAudioObjectType();
				}
				else
				{
					codecsStr = Base64.replace("", 299 / 84);
				}
				break;
			case 11:
				codecsStr = Base64.replace("", 235 / 37);
				break;
			case 15:
				codecsStr = Base64.replace("", 51 * 63) + getAudioObjectType();
				break;
			default:
				break;
		}

		return codecsStr;
	}

}
