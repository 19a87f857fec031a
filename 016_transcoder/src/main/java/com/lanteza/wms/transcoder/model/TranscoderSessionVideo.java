/*
 * Coordinates the video decoder, scaler and encoders through two bounded windows. The decoder
 * takes queued packets while fewer than decoderTotalFrames decoded frames are outstanding, and
 * decoded frames wait in scalerFrames. The scaler may run only while encoderFrameCounters holds
 * fewer than encoderTotalFrames entries. Each scaled frame is registered with the number of
 * encoders that will read it and stays counted until markEncoderFrameDone has been called that
 * many times. Distinct output frame sizes are kept once each, numbered in the order they were
 * first added. No method synchronizes itself; getLock() is the object for callers.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The video side of a transcoding session: source packets waiting for the decoder, the ring of decoder buffers, decoded
 * frames waiting for the scaler, the ring of encoder buffers (free again once every encoder that took one is done), the
 * encoders' frame sizes and the destinations' encodes.
 */
public class TranscoderSessionVideo
{
	private Object lock = new Object();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private LinkedList<TranscoderDecodedFrame> scalerFrames = new LinkedList<TranscoderDecodedFrame>();
	private MediaCodecInfoVideo codecInfo = null;
	private Object decoderConfigInfo = null;
	private int decoderFilter = 0;
	private double decoderFrameRate = 0;
	private int decoderWidth = 0;
	private int decoderHeight = 0;
	private int decoderTotalFrames = 1;
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	/**
	 * The encoder window counts live entries in encoderFrameCounters, unlike the decoder window,
	 * which uses sent minus released.
	 */
	private int encoderTotalFrames = 1;
	/**
	 * Only grows: it supplies the next encoder frame number but does not bound the window.
	 */
	private long encoderSentFrames = 0;
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private boolean lastDecodeKeyFrame = false;
	/**
	 * Callers read and write these two flags and this class only stores them; waitForKeyFrame
	 * starts true.
	 */
	private boolean waitForKeyFrame = true;
	/**
	 * Lets isDecoderWorkWaiting report work with an empty queue when a caller has marked a packet
	 * as still in process.
	 */
	private boolean packetInProcess = false;
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	/**
	 * Sizes are only appended, never removed, so the holder at position i has frameIndex i.
	 */
	private List<TranscoderVideoFrameSizeHolder> encoderFrameSizes = new ArrayList<TranscoderVideoFrameSizeHolder>();
	private Map<String, TranscoderSessionVideoEncode> encodes = new LinkedHashMap<String, TranscoderSessionVideoEncode>();

	public Object getLock()
	{
		return lock;
	}

	public void addPacket(TranscoderAMFPacketHolder holder)
	{
		packets.add(holder);
	}

	public TranscoderAMFPacketHolder peekPacket()
	{
		return packets.peek();
	}

	public TranscoderAMFPacketHolder popPacket()
	{
		return packets.poll();
	}

	/**
	 * The next decoder buffer when one is free, else -1.
	 */
	public long getDecoderNextFrame()
	{
		// With the default window of 1: sent 7 and current 7 return 7. Once sent reaches 8, 8 - 7
		// = 1 is not below 1, so it returns -1 until incDecoderCurrentFrame or
		// markEncoderAllFramesDone.
		return decoderSentFrames - decoderCurrentFrame < decoderTotalFrames ? decoderSentFrames : -1;
	}

	public boolean isDecoderWorkWaiting()
	{
		// A packet in process counts as waiting work, but nothing proceeds without a free decoder
		// slot.
		return (packets.size() > 0 || packetInProcess) && getDecoderNextFrame() >= 0;
	}

	public void incDecoderSentFrames()
	{
		decoderSentFrames++;
	}

	public void incDecoderCurrentFrame()
	{
		// Clamped so released never exceeds sent.
		if (decoderCurrentFrame < decoderSentFrames)
			decoderCurrentFrame++;
	}

	public void markEncoderAllFramesDone()
	{
		// Frees the whole decoder window; the encoder counters are untouched.
		decoderCurrentFrame = decoderSentFrames;
	}

	public void addScalerDecodedFrame(TranscoderDecodedFrame frame)
	{
		scalerFrames.add(frame);
	}

	public TranscoderDecodedFrame popScalerDecodedFrame()
	{
		return scalerFrames.poll();
	}

	public boolean isScalerWorkWaiting()
	{
		// Scaling needs both a decoded frame and a free encoder entry, so encoders that lag hold
		// the scaler back.
		return scalerFrames.size() > 0 && getEncoderNextFrame() >= 0;
	}

	/**
	 * The next encoder buffer when one is free, else -1.
	 */
	public long getEncoderNextFrame()
	{
		// Example with encoderTotalFrames 3: two frames still held give 2 < 3 and return
		// encoderSentFrames. A third registered frame makes it -1 until one frame is fully
		// released.
		return encoderFrameCounters.size() < encoderTotalFrames ? encoderSentFrames : -1;
	}

	public void incEncoderSentFrames()
	{
		encoderSentFrames++;
	}

	public void addEncoderFrameCounter(long frame, int count)
	{
		// The count is the number of markEncoderFrameDone calls this frame needs; a count of 1
		// frees it on the first call. Registering the frame again replaces its count.
		encoderFrameCounters.put(new Long(frame), new Integer(count));
	}

	/**
	 * One encoder is done with an encoder buffer; the last one frees it.
	 */
	public void markEncoderFrameDone(long frame)
	{
		// Unknown frames are ignored, so extra calls after the last release do nothing.
		Integer count = encoderFrameCounters.get(new Long(frame));
		if (count == null)
			return;
		// Above one the count drops by one; at one the entry is removed, and that removal is what
		// reopens a slot in getEncoderNextFrame.
		if (count.intValue() > 1)
			encoderFrameCounters.put(new Long(frame), new Integer(count.intValue() - 1));
		else
			encoderFrameCounters.remove(new Long(frame));
	}

	public void addEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		// An equal size is added only once; the first one keeps its holder and index.
		if (getEncoderFrameSize(frameSize) == null)
		{
			TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(frameSize);
			// Example: the first distinct size gets 0 and the second gets 1, while a repeat of the
			// first adds nothing.
			holder.setFrameIndex(encoderFrameSizes.size());
			encoderFrameSizes.add(holder);
		}
	}

	/**
	 * The holder of an equal frame size (same size, fit, crop, source rectangle, fourcc and rounding).
	 */
	public TranscoderVideoFrameSizeHolder getEncoderFrameSize(TranscoderVideoFrameSize frameSize)
	{
		for (TranscoderVideoFrameSizeHolder holder : encoderFrameSizes)
		{
			TranscoderVideoFrameSize size = holder.getVideoFrameSize();
			// Arrays.equals treats two null arrays as equal, and a null array against a non-null
			// one as different.
			if (size.getWidth() == frameSize.getWidth() && size.getHeight() == frameSize.getHeight() && size.getFitMode() == frameSize.getFitMode()
				&& size.getFourcc() == frameSize.getFourcc() && size.getRound() == frameSize.getRound() && Arrays.equals(size.getCrop(), frameSize.getCrop())
				&& Arrays.equals(size.getSrcRect(), frameSize.getSrcRect()))
				return holder;
		}
		return null;
	}

	public List<TranscoderVideoFrameSizeHolder> getEncoderFrameSizes()
	{
		// Returns the live list, so callers see later additions.
		return encoderFrameSizes;
	}

	public TranscoderSessionVideoEncode addEncodeSession(String name)
	{
		TranscoderSessionVideoEncode encode = new TranscoderSessionVideoEncode(name);
		encodes.put(name, encode);
		return encode;
	}

	public TranscoderSessionVideoEncode getEncode(String name)
	{
		return encodes.get(name);
	}

	public List<TranscoderSessionVideoEncode> getEncodes()
	{
		// Returns a copy of the values in insertion order; changing the copy does not change the
		// map.
		return new ArrayList<TranscoderSessionVideoEncode>(encodes.values());
	}

	/**
	 * Per-frame notices; the program registers no frame listener, so there is no one to tell.
	 */
	public void notifyOnBeforeDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterDecodeFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnBeforeScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public void notifyOnAfterScaleFrame(TranscoderStreamSourceVideo sourceVideo, long frameCount)
	{
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	/**
	 * The decoder's codec configuration (H.264, MPEG-2 or MPEG-4 config info).
	 */
	public void setDecoderConfigInfo(Object decoderConfigInfo)
	{
		this.decoderConfigInfo = decoderConfigInfo;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public double getDecoderFrameRate()
	{
		return decoderFrameRate;
	}

	public void setDecoderFrameRate(double decoderFrameRate)
	{
		this.decoderFrameRate = decoderFrameRate;
	}

	public void setDecoderWidth(int decoderWidth)
	{
		this.decoderWidth = decoderWidth;
	}

	public void setDecoderHeight(int decoderHeight)
	{
		this.decoderHeight = decoderHeight;
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
	}

	public int getEncoderTotalFrames()
	{
		return encoderTotalFrames;
	}

	public void setEncoderTotalFrames(int encoderTotalFrames)
	{
		this.encoderTotalFrames = encoderTotalFrames;
	}

	public int getEncoderCount()
	{
		return encoderCount;
	}

	public void setEncoderCount(int encoderCount)
	{
		this.encoderCount = encoderCount;
	}

	public int getPassThroughCount()
	{
		return passThroughCount;
	}

	public void setPassThroughCount(int passThroughCount)
	{
		this.passThroughCount = passThroughCount;
	}

	public boolean isLastDecodeKeyFrame()
	{
		return lastDecodeKeyFrame;
	}

	public void setLastDecodeKeyFrame(boolean lastDecodeKeyFrame)
	{
		this.lastDecodeKeyFrame = lastDecodeKeyFrame;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isPacketInProcess()
	{
		return packetInProcess;
	}

	public void setPacketInProcess(boolean packetInProcess)
	{
		this.packetInProcess = packetInProcess;
	}
}
