/*
 * Every RTP packet that arrives updates the source's SSRC, its 16-bit sequence number carried in a
 * RolloverLong, a packet count and a running jitter estimate. fillInRTCP turns these counters into
 * a 24-byte report block and starts a new loss interval. Both methods are synchronized, so one
 * thread can receive packets while another builds reports on the same instance. fillInRTCP writes
 * nothing until at least one packet has been counted.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// keeps the RFC 3550 reception statistics of one source and fills in the report block of a receiver report
public class RTPReceiverReportHandler
{
	private long ssrc = -1;
	private RolloverLong sequence = new RolloverLong(16);
	private long baseSequence = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;

	public synchronized void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] data, int offset, int len)
	{
		// Packets shorter than the 12-byte fixed RTP header are ignored and are not counted.
		if (len < 12)
			return;
		// The SSRC comes from header bytes 8-11 and is overwritten on every packet, so the report
		// carries the most recent value.
		ssrc = BufferUtils.byteArrayToLong(data, offset + 8, 4);
		sequence.set(BufferUtils.byteArrayToInt(data, offset + 2, 2));
		// The first sequence number seen becomes the base, and expected packets are counted from
		// it.
		if (baseSequence < 0)
			baseSequence = sequence.get();
		received++;

		int timescale = rtpTrack == null ? 0 : rtpTrack.getTimescale();
		if (timescale > 0)
		{
			// Wall-clock time is turned into timestamp units so that transit can be compared with
			// the RTP timestamp at bytes 4-7. For example, a timescale of 90000 gives 90 units per
			// millisecond.
			long arrival = System.currentTimeMillis() * timescale / 1000;
			long transit = arrival - BufferUtils.byteArrayToLong(data, offset + 4, 4);
			if (lastTransit != Long.MIN_VALUE)
				jitter += (Math.abs(transit - lastTransit) - jitter) / 16.0;
			lastTransit = transit;
		}
	}

	public synchronized boolean fillInRTCP(byte[] buf, int offset, long lastSRTimestamp)
	{
		// The buffer must hold 24 bytes from offset for the report block.
		if (baseSequence < 0 || buf.length < offset + 24)
			return false;

		long expected = sequence.get() - baseSequence + 1;
		// Cumulative loss is clamped to 0..0x7fffff so that it fits the 3-byte field. Duplicates
		// that push received above expected give 0.
		long lost = Math.max(0, Math.min(expected - received, 0x7fffff));
		long expectedInterval = expected - expectedPrior;
		long lostInterval = expectedInterval - (received - receivedPrior);
		expectedPrior = expected;
		receivedPrior = received;
		// The fraction lost in this interval is in 1/256 units. For example, 10 lost of 100
		// expected gives (10<<8)/100 = 25. Zero or negative loss gives 0.
		int fraction = (expectedInterval <= 0 || lostInterval <= 0) ? 0 : (int) ((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(ssrc, buf, offset, 4);
		buf[offset + 4] = (byte) Math.min(fraction, 255);
		BufferUtils.longToByteArray(lost, buf, offset + 5, 3);
		BufferUtils.longToByteArray(sequence.get() & 0xffffffffL, buf, offset + 8, 4);
		BufferUtils.longToByteArray((long) jitter, buf, offset + 12, 4);
		// A negative lastSRTimestamp is written as 0.
		BufferUtils.longToByteArray(lastSRTimestamp < 0 ? 0 : lastSRTimestamp, buf, offset + 16, 4);
		// The last 4 bytes of the block are always written as zero.
		BufferUtils.longToByteArray(0, buf, offset + 20, 4);
		return true;
	}
}
