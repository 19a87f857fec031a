/*
 * Holds parsed H.264 configuration values in public fields, and exposes frame size, display size
 * and frame rate through the video codec info getters.
 */
package com.lanteza.wms.media.h264;

import com.lanteza.wms.media.model.ICodecConfigInfoVideo;

/**
 * What an AVCDecoderConfigurationRecord and its first sequence parameter set tell of an H.264 stream
 */
public class H264CodecConfigInfo implements ICodecConfigInfoVideo
{
	public int profileIDC = 0;
	public int levelIDC = 0;
	public int nalUnitLen = 4;
	/**
	 * Frame width and height are kept apart from the display width and height, which can differ.
	 */
	public int width = 0;
	public int height = 0;
	public int displayWidth = 0;
	public int displayHeight = 0;
	public double frameRate = 0;

	public int getFrameWidth()
	{
		return width;
	}

	public int getFrameHeight()
	{
		return height;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
}
