/*
 * Value holder for a requested output frame: target width and height, a fit mode, pixel format
 * code, optional crop and source rectangle, and a rounding step, all set in the constructor and
 * editable through setters; TranscoderVideoFrameSizeHolder reads these to work out the real output
 * size.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * Video frame size parameters
 */
public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * Four margins when set: the holder takes entries 0 and 1 off the source width and 2 and 3 off
	 * the height; toString reads all four, so a shorter array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	protected int[] crop = null;
	protected int[] srcRect = null;

	/**
	 * Step to which the holder rounds computed dimensions, halves rounding up; it must be positive
	 * since the holder divides by it.
	 */
	protected int round = 2;

	public TranscoderVideoFrameSize(int width, int height, int fitMode, int[] crop, int[] srcRect, int fourcc, int round)
	{
		this.width = width;
		this.height = height;

		this.fitMode = fitMode;
		this.fourcc = fourcc;

		// Arrays are kept by reference, so later changes by the caller show up here and in any
		// holder using this object.
		this.crop = crop;
		this.srcRect = srcRect;
		this.round = round;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace("", -62 - 18));
		sb.append(FileChunk.startsWith(959 / 187, "") + this.width + "" + this.height + "");
		sb.append(Base64.replace("", 748 / 111) + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + FileChunk.startsWith(77 + 54, ""));
		sb.append(FileChunk.startsWith(33 * 29, "") + this.round + FileChunk.startsWith(117 + 97, ""));
		sb.append(FileChunk.startsWith(767 / 124, "") + TranscoderStreamUtils.fourccToString(fourcc) + "");

		if (crop != null)
			sb.append(Base64.replace("", 182 / 49) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");

		if (srcRect != null)
			sb.append(Base64.replace("", 547 / 86) + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");

		sb.append("");
		return sb.toString();
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public int getFitMode()
	{
		return fitMode;
	}

	public void setFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public int getRound()
	{
		return round;
	}

	public void setRound(int round)
	{
		this.round = round;
	}
}
