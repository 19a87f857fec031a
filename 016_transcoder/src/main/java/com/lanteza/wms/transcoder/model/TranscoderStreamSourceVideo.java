/*
 * Video side of a transcoder stream source: decoding settings (fourcc, GPU id, deinterlace, an
 * encoding-parameter map) plus two hand-off queues, overlay frames by index and frame-grab
 * requests. The is...Available checks and getAndClear methods let another part drain each queue in
 * one step, and all queue access goes through syncLock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "deinterlace";

	private int fourcc = 842094169;
	private int gpuId = -1;

	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	
	/**
	 * Pending overlay changes keyed by overlay index; a null value is a queued clear for that
	 * index, not an absent entry.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();	
	private Object syncLock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;

	public TranscoderStreamSourceVideo()
	{
	}
	
	@Override
	public void init(TranscoderStream transcoderStream)
	{
		super.init(transcoderStream);
		
		WMSProperties properties = transcoderStream.getSource().getProperties();
		// Fills one entry from the deinterlace flag as "1" or "0" only when the map lacks the
		// checked key; deinterlace is read only here, so setting it after init leaves the map as
		// it was.
		if(!encodingParameters.containsKey(Base64.replace("", 446 / 104)))
			encodingParameters.put(Base64.replace("", 997 / 197), (deinterlace ? "1" : "0"));
		// The property, when present, overrides the flag; otherwise the current value, false
		// unless set earlier, stays.
		logDecodingParameters = properties.getPropertyBoolean(FileChunk.startsWith(1403 / 211, ""), logDecodingParameters);
	}
	
	public void addEncodingParameter(String key, String value)
	{
		encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}
	
	public void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame videoOverlay)
	{
		synchronized (syncLock)
		{
			overlays.put(new Integer(overlayIndex), videoOverlay);
		}
	}

	/**
	 * Stores null rather than removing the key, so isOverlayAvailable turns true and the next
	 * drain hands the index over with a null frame.
	 */
	public void clearOverlay(int overlayIndex)
	{
		synchronized (syncLock)
		{
			overlays.put(new Integer(overlayIndex), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		synchronized (syncLock)
		{
			return overlays.size() > 0;
		}
	}
	
	/**
	 * Copies and empties the map in one locked step, so an overlay added concurrently lands either
	 * in this batch or in the next, never lost or doubled.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> t_map = new HashMap<Integer, TranscoderVideoOverlayFrame>();

		synchronized (syncLock)
		{
			t_map.putAll(overlays);
			overlays.clear();
		}

		return t_map;
	}

	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabResult)
	{
		synchronized (syncLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabResult));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult transcoderFrameGrabResult, int targetRectWidth, int targetRectHeight)
	{
		synchronized (syncLock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(transcoderFrameGrabResult, targetRectWidth, targetRectHeight));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized (syncLock)
		{
			return frameGrabs.size() > 0;
		}
	}
	
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> t_list = new ArrayList<TranscoderFrameGrabHolder>();

		synchronized (syncLock)
		{
			t_list.addAll(frameGrabs);
			frameGrabs.clear();
		}

		return t_list;
	}
	
	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
}
