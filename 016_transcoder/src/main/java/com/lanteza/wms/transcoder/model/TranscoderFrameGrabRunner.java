/*
 * Runnable that delivers one grabbed frame to holder.grabResult; it does nothing when the frame or
 * the result is null, and it logs any exception thrown by the callback instead of letting it end
 * the thread.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;

public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder holder = null;
	private TranscoderNativeVideoFrame frame = null;
	
	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder, TranscoderNativeVideoFrame frame)
	{
		this.holder = holder;
		this.frame = frame;
	}
	
	@Override
	public void run()
	{
		if (frame != null && holder.grabResult != null)
		{
			try
			{
				holder.grabResult.onGrabFrame(frame);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.replace("", 11 * 57)+e.toString());
			}
		}
	}
}
