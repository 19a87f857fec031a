/*
 * Adds up byte counts and first and last timecodes per media type as packets arrive, until
 * MEASURE_TIME ms of timeline have passed. The bitrates are derived from those totals on request.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Measures the source's audio and video bitrates (bits per second) over the first few seconds of media.
 */
public class TranscoderSessionBitrateCalculator
{
	public static final long MEASURE_TIME = 5000;

	private boolean calculating = false;
	private long[] bytes = new long[2];
	private long[] firstTimecode = { -1, -1 };
	private long[] lastTimecode = { -1, -1 };

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		calculating = true;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Index 0 is audio and 1 is video; other packet types are skipped.
		int index = packet.getType() == AMFPacket.TYPE_AUDIO ? 0 : packet.getType() == AMFPacket.TYPE_VIDEO ? 1 : -1;
		if (index < 0)
			return;
		long timecode = packet.getAbsTimecode();
		if (firstTimecode[index] < 0)
			firstTimecode[index] = timecode;
		lastTimecode[index] = timecode;
		bytes[index] += packet.getSize();
		// Measuring ends once this packet is MEASURE_TIME ms past the earlier of the two first
		// timecodes, where a type not yet seen counts as this timecode. handlePacket itself never
		// checks calculating.
		if (timecode - Math.min(firstTimecode[0] < 0 ? timecode : firstTimecode[0], firstTimecode[1] < 0 ? timecode : firstTimecode[1]) >= MEASURE_TIME)
			calculating = false;
	}

	private long getBitrate(int index)
	{
		long duration = lastTimecode[index] - firstTimecode[index];
		// Bytes times 8000 over milliseconds gives bits per second: 62,500 bytes over 5,000 ms is
		// 100,000. One packet or none gives zero duration and returns 0.
		return duration > 0 ? bytes[index] * 8000 / duration : 0;
	}

	public long getAudioBitrate()
	{
		return getBitrate(0);
	}

	public long getVideoBitrate()
	{
		return getBitrate(1);
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
}
