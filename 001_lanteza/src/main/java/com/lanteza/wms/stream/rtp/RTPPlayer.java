/*
 * Sends an RTP stream's media to its tracks, each packet going through the packetizer of the
 * matching track. For a live stream, play finds the source stream by name and forwards the packets
 * it has not yet handled, holding back those before an RTP-Info target. For a file, play reads the
 * media reader up to a timecode that grows with wall-clock time, so the file goes out at real-time
 * pace. The play paths and resetNoLookup all hold one lock.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.live.ILivePlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// plays a live stream or a file to the tracks of an RTP stream: each packet goes to its track's packetizer
public class RTPPlayer implements ILivePlayer
{
	private IMediaStream parent = null;
	/**
	 * Guards lastSeq, the throttle clock and the cursor; setLock swaps it for a shared object and
	 * should run before play.
	 */
	private Object lock = new Object();
	/**
	 * Stays -1 until the first live packet after a reset.
	 */
	private long lastSeq = -1;
	/**
	 * -1 means no target; it is set from RTP-Info and cleared once a packet reaches it.
	 */
	private long targetAudioSeq = -1;
	private long targetVideoSeq = -1;
	private PlaylistCursor cursor = new PlaylistCursor();
	/**
	 * Wall-clock ms paired with vodStartTC; -1 makes the next file play restart the clock at the
	 * VOD start timecode.
	 */
	private long vodStartTime = -1;
	private long vodStartTC = 0;
	private int bufferTime = 0;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public void setTargetAudioSeq(long seq)
	{
		targetAudioSeq = seq;
	}

	public void setTargetVideoSeq(long seq)
	{
		targetVideoSeq = seq;
	}

	private int nextSequence(RTPTrack track)
	{
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	public int getNextAudioSequence()
	{
		RTPStream rtpStream = parent.getRTPStream();
		return nextSequence(rtpStream == null ? null : rtpStream.getAudioTrack());
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = parent.getRTPStream();
		return nextSequence(rtpStream == null ? null : rtpStream.getVideoTrack());
	}

	// reads the file's packets up to the given time past the last sent one, leaving the read position unchanged
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int durationMs)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader mediaReader = rtpStream.getMediaReader();
		if (mediaReader == null)
			return packets;
		PlaylistCursor peekCursor = new PlaylistCursor();
		IMediaReaderStreamPosition position = mediaReader.getStreamPosition();
		// Example: last sent at 10000 with durationMs 2000 reads up to 12000; a fresh cursor
		// leaves the playing cursor untouched.
		peekCursor.getWriteControl().setMaxTC(rtpStream.getVODLastTimeTC() + durationMs);
		mediaReader.writePackets(packets, peekCursor, peekCursor.getWriteControl(), peekCursor.getWriteResults(), new long[8], null);
		// Restoring the saved position lets the next play continue from where it was.
		mediaReader.setStreamPosition(position);
		return packets;
	}

	public void resetVODThrottling(long absTimecode)
	{
		synchronized (lock)
		{
			vodStartTime = System.currentTimeMillis();
			vodStartTC = absTimecode;
		}
	}

	private int sendPacket(RTPStream rtpStream, OutputStream out, AMFPacket packet)
	{
		// A stream-wide track, when there is one, takes every packet; otherwise audio and video go
		// to their own tracks and other types get none.
		RTPTrack track = rtpStream.getStreamTrack();
		if (track == null)
			track = packet.getType() == AMFPacket.TYPE_AUDIO ? rtpStream.getAudioTrack() : (packet.getType() == AMFPacket.TYPE_VIDEO ? rtpStream.getVideoTrack() : null);
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		// Without a packetizer the packet is dropped and counts as 0 bytes.
		if (packetizer == null)
			return 0;
		return packetizer.handleAMFPacket(out, parent, track, packet, packet.getAbsTimecode());
	}

	// a packet before the target sequence that RTP-Info announced is not sent
	private boolean beforeTarget(AMFPacket packet)
	{
		long target = packet.getType() == AMFPacket.TYPE_AUDIO ? targetAudioSeq : (packet.getType() == AMFPacket.TYPE_VIDEO ? targetVideoSeq : -1);
		if (target < 0)
			return false;
		if (packet.getSeq() < target)
			return true;
		// The first packet at or past the target clears it. Example: target 100 drops 98 and 99,
		// then 100 passes and resets it to -1.
		if (packet.getType() == AMFPacket.TYPE_AUDIO)
			targetAudioSeq = -1;
		else
			targetVideoSeq = -1;
		return false;
	}

	public int play(OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, long[] outputCounts)
	{
		RTPStream rtpStream = parent.getRTPStream();
		if (rtpStream == null || !parent.isOpen())
			return 0;
		if (rtpStream.isLive())
		{
			// The source is the parent's stream with the RTP stream's name; when none is found,
			// nothing is sent.
			IMediaStream source = parent.getStreams().getStream(rtpStream.getStreamName());
			return source == null ? 0 : play(source, out, audioHdr, videoHdr, dataHdr, outputCounts);
		}

		int bytesSent = 0;
		synchronized (lock)
		{
			IMediaReader mediaReader = rtpStream.getMediaReader();
			if (mediaReader == null)
				return 0;
			long now = System.currentTimeMillis();
			// The first file play after a reset starts the clock at the VOD start timecode.
			if (vodStartTime < 0)
				resetVODThrottling(rtpStream.getVODStartTimeTC());
			// Example: start timecode 5000, 3000 ms elapsed and bufferTime 1000 give 9000.
			long maxTC = vodStartTC + (now - vodStartTime) + bufferTime;
			long playLen = rtpStream.getVODPlayLen();
			// A positive play length caps the read at its end: start 5000 with length 2000 caps it
			// at 7000.
			if (playLen > 0)
				maxTC = Math.min(maxTC, rtpStream.getVODStartTimeTC() + playLen);
			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			cursor.getWriteControl().setMaxTC(maxTC);
			mediaReader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), outputCounts, null);
			for (AMFPacket packet : packets)
			{
				bytesSent += sendPacket(rtpStream, out, packet);
				// Recorded even when no track took the packet, so peekVODPackets counts from the
				// last packet read.
				rtpStream.setVODLastTimeTC(packet.getAbsTimecode());
			}
		}
		return bytesSent;
	}

	public int play(IMediaStream source, OutputStream out, AMFObj audioHdr, AMFObj videoHdr, AMFObj dataHdr, long[] outputCounts)
	{
		RTPStream rtpStream = parent.getRTPStream();
		if (rtpStream == null)
			return 0;
		int bytesSent = 0;
		synchronized (lock)
		{
			List<AMFPacket> packets = source.getPlayPackets();
			if (packets == null)
				return 0;
			for (AMFPacket packet : new ArrayList<AMFPacket>(packets))
			{
				// Packets at or below lastSeq were handled on an earlier call and are skipped.
				if (packet.getSeq() <= lastSeq)
					continue;
				// Advanced before the target check, so a held-back packet is never offered again.
				lastSeq = packet.getSeq();
				if (!beforeTarget(packet))
					bytesSent += sendPacket(rtpStream, out, packet);
			}
		}
		return bytesSent;
	}

	public boolean play(IMediaStream stream)
	{
		return parent.isOpen();
	}

	public boolean play()
	{
		return parent.isOpen();
	}

	public void startPlay()
	{
	}

	public void switchPlay()
	{
	}

	public void interruptPlay()
	{
	}

	public void seek(int timecode)
	{
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	public void reset(boolean sendStop)
	{
		resetNoLookup();
	}

	public void resetNoLookup()
	{
		synchronized (lock)
		{
			lastSeq = -1;
			vodStartTime = -1;
			cursor = new PlaylistCursor();
		}
	}

	public void close()
	{
	}

	public void shutdown()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		RTPStream rtpStream = parent.getRTPStream();
		// The reader's duration divided by 1000, so 90500 gives 90.5; 0.0 when there is no stream
		// or reader.
		return (rtpStream == null || rtpStream.getMediaReader() == null) ? 0.0 : rtpStream.getMediaReader().getDuration() / 1000.0;
	}

	public long size()
	{
		RTPStream rtpStream = parent.getRTPStream();
		return (rtpStream == null || rtpStream.getMediaReader() == null) ? 0 : rtpStream.getMediaReader().getLength();
	}

	public void setName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void switchName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}

	public void stopName(String name, String oldName, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
	}
}
