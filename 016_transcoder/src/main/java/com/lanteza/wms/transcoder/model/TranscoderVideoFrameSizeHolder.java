/*
 * Turns a requested TranscoderVideoFrameSize into the real output size for a given source
 * resolution. The constructor seeds the actual size and rounding step from the request;
 * calculateActualSize then applies crop or source rectangle, derives one dimension by fit mode,
 * snaps both to the step and logs the outcome. Results stay in fields, so a second call starts
 * from the previous actual value for any dimension the fit mode does not recompute.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize videoFrameSize = null;
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;

	private int round = 2;

	/**
	 * The frame size must be non-null, since its fields are read here; round is copied once, so a
	 * later setVideoFrameSize keeps the old step.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;

		actualWidth = videoFrameSize.width;
		actualHeight = videoFrameSize.height;

		round = videoFrameSize.round;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace("", 47 - 7));
		sb.append(Base64.replace("", 51 * 3) + this.frameIndex + Base64.replace("", 9 * 35));
		sb.append(Base64.replace("", 54 - -5) + ((videoFrameSize == null) ? Base64.replace("", 57 * 39) : videoFrameSize.width + "" + videoFrameSize.height) + FileChunk.startsWith(540 / 131, ""));
		sb.append(Base64.replace("", 29 * 45) + this.actualWidth + "" + this.actualHeight + FileChunk.startsWith(53 * 37, ""));
		sb.append(Base64.replace("", 43 * 37) + ((videoFrameSize == null) ? Base64.replace("", 49 + 90) : TranscoderStreamUtils.frameSizeFitModeToString(videoFrameSize.fitMode)) + FileChunk.startsWith(925 / 144, ""));
		if (videoFrameSize != null)
			sb.append(FileChunk.startsWith(-38 - 63, "") + TranscoderStreamUtils.fourccToString(videoFrameSize.getFourcc()));
		sb.append("");
		return sb.toString();
	}

	public void calculateActualSize(long actualSrcWidth, long actualSrcHeight)
	{

		int[] crop = this.videoFrameSize.getCrop();
		int[] srcRect = this.videoFrameSize.getSrcRect();

		// Crop wins over srcRect when both are set; each path clamps to at least 1 so the fit-mode
		// divisions below cannot divide by zero.
		if (crop != null)
		{
			actualSrcWidth = actualSrcWidth - crop[0] - crop[1];
			actualSrcHeight = actualSrcHeight - crop[2] - crop[3];

			if (actualSrcWidth <= 0)
				actualSrcWidth = 1;
			if (actualSrcHeight <= 0)
				actualSrcHeight = 1;
		}
		else if (srcRect != null)
		{
			// Entries 2 and 3 give the rectangle's width and height; its offsets do not affect the
			// size.
			actualSrcWidth = srcRect[2];
			actualSrcHeight = srcRect[3];

			if (actualSrcWidth <= 0)
				actualSrcWidth = 1;
			if (actualSrcHeight <= 0)
				actualSrcHeight = 1;
		}

		boolean widthIsOk = false;
		boolean heightIsOk = false;

		switch (this.videoFrameSize.fitMode)
		{
			// Example: target width 426 from a 1280x720 source gives 426*720/1280 = 239 after
			// integer division, which the rounding below lifts to 240 with a step of 2.
			case 2:
				// height derived from target width and source aspect
				this.actualHeight = this.videoFrameSize.width * actualSrcHeight / actualSrcWidth;
				heightIsOk = true;
				break;

			// Example: target height 360 from 1920x1080 gives 360*1920/1080 = 640.
			case 3:
				// width derived from target height and source aspect
				this.actualWidth = this.videoFrameSize.height * actualSrcWidth / actualSrcHeight;
				widthIsOk = true;
				break;

			case 6:
				// keep the source size
				this.actualWidth = actualSrcWidth;
				this.actualHeight = actualSrcHeight;
				break;

			// Other fit modes leave both actual values as they were, the target size on first use.
			default:
				break;
		}

		long tmpPrevWidth = this.actualWidth;
		long tmpPrevHeight = this.actualHeight;

		// Rounds to the nearest multiple of round, halves up: with 16, 854 has remainder 6, below
		// 8, and becomes 848, while 858 has remainder 10 and becomes 864.
		this.actualWidth = (this.actualWidth / round) * round + ((this.actualWidth % round) >= (round / 2) ? round : 0);
		this.actualHeight = (this.actualHeight / round) * round + ((this.actualHeight % round) >= (round / 2) ? round : 0);
		
		
		// Warns only for steps above 2 and only when rounding moved a dimension that the fit mode
		// did not just derive.
		if (round > 2 && ((!widthIsOk && tmpPrevWidth != this.actualWidth) || (!heightIsOk && tmpPrevHeight != this.actualHeight)))
		{
			WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class).warn(FileChunk.startsWith(55 - -13, "") + round + Base64.replace("", 27 * 43) + tmpPrevWidth + "" + tmpPrevHeight + FileChunk.startsWith(1678 / 250, "") + this.actualWidth + "" + this.actualHeight);
		}


		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.startsWith(898 / 246, "") + frameIndex + Base64.replace("", 111 + 120) + actualSrcWidth + "" + actualSrcHeight + FileChunk.startsWith(38 + 79, "") + this.actualWidth + "" + this.actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize()
	{
		return videoFrameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize videoFrameSize)
	{
		this.videoFrameSize = videoFrameSize;
	}

	public long getFrameIndex()
	{
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex)
	{
		this.frameIndex = frameIndex;
	}

	public long getActualWidth()
	{
		return actualWidth;
	}

	public void setActualWidth(long actualWidth)
	{
		this.actualWidth = actualWidth;
	}

	public long getActualHeight()
	{
		return actualHeight;
	}

	public void setActualHeight(long actualHeight)
	{
		this.actualHeight = actualHeight;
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
