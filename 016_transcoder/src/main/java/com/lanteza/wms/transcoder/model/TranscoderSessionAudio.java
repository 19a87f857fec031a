/*
 * Controls the audio path's flow. Source packets queue in arrival order, and the decoder may take
 * one only while fewer than decoderTotalFrames decoded frames are still held by encoders. A frame
 * is sent with incDecoderSentFrames and registered with addEncoderFrameCounter, and each encoder
 * then calls markEncoderFrameDone. The last of those calls advances decoderCurrentFrame, which
 * reopens a slot. No method synchronizes itself; getLock() exposes an object for callers to
 * synchronize on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The audio side of a transcoding session: source packets waiting for the decoder, the ring of decoder buffers (a buffer
 * is free again once every encoder that took it is done) and the destinations' encodes.
 */
public class TranscoderSessionAudio
{
	private Object lock = new Object();
	private LinkedList<TranscoderAMFPacketHolder> packets = new LinkedList<TranscoderAMFPacketHolder>();
	private MediaCodecInfoAudio codecInfo = null;
	private int decoderFilter = 0;
	/**
	 * By default one decoded frame may be outstanding at a time; setDecoderTotalFrames widens the
	 * window.
	 */
	private int decoderTotalFrames = 1;
	/**
	 * decoderSentFrames counts frames handed out and decoderCurrentFrame counts frames fully
	 * released, so their difference is the number in flight.
	 */
	private long decoderSentFrames = 0;
	private long decoderCurrentFrame = 0;
	private int encoderCount = 0;
	private int passThroughCount = 0;
	private int channels = 0;
	private int sampleRate = 0;
	/**
	 * Maps a frame number to the number of encoders still holding that frame.
	 */
	private Map<Long, Integer> encoderFrameCounters = new HashMap<Long, Integer>();
	private Map<String, TranscoderSessionAudioEncode> encodes = new LinkedHashMap<String, TranscoderSessionAudioEncode>();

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
		// Example with decoderTotalFrames 2: sent 5 and current 4 give 1 < 2, so it returns 5.
		// After one more send, 6 - 4 = 2 is not below 2, so it returns -1 until a release.
		return decoderSentFrames - decoderCurrentFrame < decoderTotalFrames ? decoderSentFrames : -1;
	}

	public boolean isDecoderWorkWaiting()
	{
		// Work needs both a queued packet and a free slot.
		return packets.size() > 0 && getDecoderNextFrame() >= 0;
	}

	public void incDecoderSentFrames()
	{
		decoderSentFrames++;
	}

	public void incDecoderCurrentFrame()
	{
		// The guard keeps current from passing sent, so a stray release cannot create extra slots.
		if (decoderCurrentFrame < decoderSentFrames)
			decoderCurrentFrame++;
	}

	public void markEncoderAllFramesDone()
	{
		// Frees the whole window at once; counters already in encoderFrameCounters stay in place.
		decoderCurrentFrame = decoderSentFrames;
	}

	public void addEncoderFrameCounter(long frame, int count)
	{
		// Registering the same frame again replaces its count rather than adding to it.
		encoderFrameCounters.put(new Long(frame), new Integer(count));
	}

	/**
	 * One encoder is done with a decoder buffer; the last one frees it.
	 */
	public void markEncoderFrameDone(long frame)
	{
		// Unknown frames, including ones already fully released, are ignored.
		Integer count = encoderFrameCounters.get(new Long(frame));
		if (count == null)
			return;
		if (count.intValue() > 1)
			encoderFrameCounters.put(new Long(frame), new Integer(count.intValue() - 1));
		else
		{
			encoderFrameCounters.remove(new Long(frame));
			// The release advances decoderCurrentFrame by one, whichever frame number finished.
			incDecoderCurrentFrame();
		}
	}

	public TranscoderSessionAudioEncode addEncodeSession(String name)
	{
		TranscoderSessionAudioEncode encode = new TranscoderSessionAudioEncode(name);
		// Reusing a name replaces the earlier encode, and LinkedHashMap keeps insertion order.
		encodes.put(name, encode);
		return encode;
	}

	public TranscoderSessionAudioEncode getEncode(String name)
	{
		return encodes.get(name);
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public int getDecoderFilter()
	{
		return decoderFilter;
	}

	public void setDecoderFilter(int decoderFilter)
	{
		this.decoderFilter = decoderFilter;
	}

	public int getDecoderTotalFrames()
	{
		return decoderTotalFrames;
	}

	public void setDecoderTotalFrames(int decoderTotalFrames)
	{
		this.decoderTotalFrames = decoderTotalFrames;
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

	public void setDecoderAudioInfo(int channels, int sampleRate)
	{
		this.channels = channels;
		this.sampleRate = sampleRate;
	}
}
