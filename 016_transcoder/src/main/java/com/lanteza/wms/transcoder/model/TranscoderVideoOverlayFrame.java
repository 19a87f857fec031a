/*
 * Converts an image file into a raw frame for overlaying, only when first needed. After one
 * success loadImage does nothing more, and a failure clears imagePath so later calls stop
 * retrying.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * An overlay picture laid on the video while it is enabled; the image file (relative paths from the application
 * instance's content folder) is read into a 4-byte BGRA frame the first time it is needed.
 */
public class TranscoderVideoOverlayFrame
{
	private String imagePath = null;
	private TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	private boolean enabled = true;

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public void loadImage(IApplicationInstance appInstance)
	{
		if (videoFrame.isValid() || imagePath == null)
			return;
		try
		{
			File file = new File(imagePath);
			// Relative paths resolve against getStreamStoragePath(). Without an application
			// instance they stay relative to the working directory.
			if (!file.isAbsolute() && appInstance != null)
				file = new File(appInstance.getStreamStoragePath(), imagePath);
			// ImageIO.read returns null when no reader fits the file, and the getWidth call on
			// that null lands in the catch like any other read error.
			BufferedImage image = ImageIO.read(file);
			byte[] bytes = new byte[image.getWidth() * image.getHeight() * 4];
			for (int y = 0; y < image.getHeight(); y++)
			{
				for (int x = 0; x < image.getWidth(); x++)
				{
					int argb = image.getRGB(x, y);
					// Each pixel takes four bytes in row order, written blue, green, red, alpha:
					// ARGB 0x80FF0000 becomes 00 00 FF 80.
					int i = (y * image.getWidth() + x) * 4;
					bytes[i] = (byte)argb;
					bytes[i + 1] = (byte)(argb >> 8);
					bytes[i + 2] = (byte)(argb >> 16);
					bytes[i + 3] = (byte)(argb >> 24);
				}
			}
			videoFrame.setWidth(image.getWidth());
			videoFrame.setHeight(image.getHeight());
			videoFrame.bytes = bytes;
		}
		catch (Exception e)
		{
			imagePath = null;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
