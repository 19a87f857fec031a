package com.lanteza.wms.transcoder.model;

import java.util.List;

/**
 * A video stage whose next frame can be grabbed.
 */
public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult result);

	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height);

	public boolean isFrameGrabAvailable();

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
