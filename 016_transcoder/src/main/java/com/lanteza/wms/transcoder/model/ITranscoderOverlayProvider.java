package com.lanteza.wms.transcoder.model;

import java.util.Map;

/**
 * A video stage that takes overlay images by index.
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int index, TranscoderVideoOverlayFrame overlayFrame);

	public void clearOverlay(int index);

	public boolean isOverlayAvailable();

	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays();
}
