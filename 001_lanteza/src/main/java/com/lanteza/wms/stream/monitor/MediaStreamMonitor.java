/*
 * Samples a media stream's current list of play packets on each monitor() call and turns what it
 * finds into a single integer health state. Each call looks only at packets whose sequence numbers
 * are newer than the last one seen. It tracks the absolute timecode and the sampling time per
 * audio, video and data track, and counts timecode jumps and audio/video drift beyond configurable
 * tolerances. Startup and timeout checks run first, then tolerance checks, and they pick at most
 * one new state per call. All mutable state and settings share one lock, which is exposed through
 * getLock().
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

public class MediaStreamMonitor
{
	/**
	 * Set to true by init() when the class logger has debug enabled; init() never sets it back to
	 * false. When true, monitor() writes a status line on every call.
	 */
	public boolean debugLog = false; 

	/**
	 * Health codes run from 0 to 14, and 0 is the only healthy value; healthStateToName() maps
	 * each code to a display string.
	 */
	public static final int MONITORSTATE_HEALTHY = 0; 
	public static final int MONITORSTATE_NOTSTARTED = 1;
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	/**
	 * Guards the stream reference, the tracking marks, the counters, the health state and every
	 * setting; monitor() holds it for the whole sample.
	 */
	protected Object lock = new Object();
	protected IMediaStream stream = null;

	/**
	 * Starts as not-started and is changed only by monitor() and reset().
	 */
	protected int healthState = MONITORSTATE_NOTSTARTED;
	
	/**
	 * Sequence number of the last packet processed, or -1 when none has been; monitor() uses it to
	 * find the first unseen packet in the list.
	 */
	protected long lastSeq = -1;
	/**
	 * Absolute timecode of the last packet of each track, -1 until one is seen; while it is -1 the
	 * first packet of that track is not checked for a jump.
	 */
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	/**
	 * Wall-clock time of the monitor() call that last saw a packet of each track. It is the
	 * sampling time, not the packet's own arrival time.
	 */
	protected long lastVideoRT = -1;
	protected long lastAudioRT = -1;
	protected long lastDataRT = -1;
	/**
	 * Wall-clock time of the last monitor() call that found new packets; the stream-timeout check
	 * measures from here.
	 */
	protected long lastNewPacketsRT = -1;
	
	/**
	 * Time of the first monitor() call since construction or reset(), the baseline for every
	 * startup timeout; lastMonitorTC only feeds the elapsed value in the debug line.
	 */
	protected long firstMonitorTC = -1;
	protected long lastMonitorTC = -1;
	
	protected boolean isStreamStarted = false;
	
	/**
	 * Cumulative violation counts, one per offending packet; only reset() clears them.
	 */
	protected int audioOutOfToleranceCount = 0;
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	/**
	 * Timeouts in milliseconds, where zero or a negative value turns a check off. Stream startup
	 * and stream timeouts are on by default, at 20 s and 12 s; the per-track timeouts start off.
	 */
	protected int streamMonitorStreamStartTimeout = 20000;
	protected int streamMonitorStreamTimeout = 12000;
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * Per track, the positive tolerance is the largest allowed forward step between consecutive
	 * timecodes and the negative one is the most backward step allowed. For example, video
	 * timecodes of 10000 then 13500 step 3500, which exceeds 3000; 10000 then 9400 step -600,
	 * which is below -500. The enable flags only decide whether a violation changes the health
	 * state; violations are counted either way.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int streamMonitorVideoTCPosTolerance = 3000;
	protected int streamMonitorVideoTCNegTolerance = -500;
	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;
	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	/**
	 * Largest allowed absolute gap in milliseconds between the latest video and latest audio
	 * timecodes.
	 */
	protected int streamMonitorAVSyncTolerance = 1500;
	
	/**
	 * Stores the stream and reads the logger's debug level once, so a later change to that level
	 * is not noticed until init() runs again.
	 */
	public void init(IMediaStream stream)
	{
		this.stream = stream;
		
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}

	public Object getLock()
	{
		return lock;
	}
	
	/**
	 * Drops the stream. Later monitor() calls find no packets, so a started stream moves on to the
	 * stream-timeout path.
	 */
	public void close()
	{
		this.stream = null;
	}
	
	/**
	 * Forgets the sequence and per-track marks but keeps the counters, the health state and the
	 * monitor start time. reset() calls it, and so does monitor() when the sequence no longer
	 * lines up.
	 */
	private final void clearLastTimecodes()
	{
		lastSeq = -1;
		lastVideoTC = -1;
		lastAudioTC = -1;
		lastDataTC = -1;
		lastVideoRT = -1;
		lastAudioRT = -1;
		lastDataRT = -1;
		lastNewPacketsRT = -1;
		
	}
	
	/**
	 * Logs before taking the lock, then restores the not-started state. Clearing firstMonitorTC
	 * makes the next monitor() call restart every startup-timeout clock.
	 */
	public void reset()
	{
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(FileChunk.startsWith(-2 - 46, "") + getStreamContext()+ "");
		synchronized(lock)
		{
			healthState = MONITORSTATE_NOTSTARTED;
			clearLastTimecodes();
			firstMonitorTC = -1;
			lastMonitorTC = -1;
			
			isStreamStarted = false;
			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}
	
	/**
	 * Returns the stream's context string, or a fixed string once close() has cleared the stream.
	 */
	private final String getStreamContext()
	{
		return ((stream != null) ? stream.getContextStr() : FileChunk.startsWith(44 - 37, ""));
	}
	
	/**
	 * Meant to be called repeatedly on a timer; each call samples the packet list once and may
	 * update healthState.
	 */
	public void monitor()
	{
		// A single timestamp is used for every packet and check in this call.
		long cts = System.currentTimeMillis();
		long monitorElapsed = 0;

		long firstPacketSeq = -1;
		long lastPacketSeq = -1;
		
		// monitorElapsed stays 0 on the first call and is only written to the debug line.
		if (lastMonitorTC > 0)
			monitorElapsed = cts - lastMonitorTC;
		lastMonitorTC = cts;
		
		if (firstMonitorTC < 0)
			firstMonitorTC = cts;
		
		try
		{
			boolean gotStreamPackets = false;
			boolean gotNewPackets = false;
			
			boolean videoTCOutOfPosTolerance = false;
			boolean audioTCOutOfPosTolerance = false;
			boolean dataTCOutOfPosTolerance = false;
			boolean videoTCOutOfNegTolerance = false;
			boolean audioTCOutOfNegTolerance = false;
			boolean dataTCOutOfNegTolerance = false;
			boolean avSyncOutOfTolerance = false;
			
			int packetCount = 0;
			int videoPacketCount = 0;
			int audioPacketCount = 0;
			int dataPacketCount = 0;
			long audioDiff = 0;
			long videoDiff = 0;
			long dataDiff = 0;
	
			synchronized(lock)
			{
				if (stream != null)
				{
					// The index arithmetic below assumes the list is ordered by consecutive
					// sequence numbers, with the newest packet last.
					List<AMFPacket> currentPackets = stream.getPlayPackets();
					if (currentPackets != null)
					{
						int len = currentPackets.size();
						if (len > 0)
						{
							gotStreamPackets = true;
							
							AMFPacket lastAMFPacket = currentPackets.get(len - 1);
							
							int packetIndex = 0;
							
							// Example: len 50, newest seq 1049 and lastSeq 1040 give 50 - 9 = 41,
							// so indices 41..49 hold seqs 1041..1049. With no new packets the
							// index equals len and the loop is skipped. If the newest seq is below
							// lastSeq, the index exceeds len and nothing is processed.
							if (lastSeq < 0)
								packetIndex = 0;
							else
								packetIndex = (int)(len - (lastAMFPacket.getSeq() - lastSeq));
							
							// A negative index means more packets arrived than the list still
							// holds.
							if (packetIndex < 0)
							{
								// sequence no longer lines up with the last one seen: start over from the first packet
								clearLastTimecodes();
								// The per-track timecodes were cleared as well, so no jump is
								// measured across the gap.
								packetIndex = 0;
							}
							
							for(int i=packetIndex; i<len; i++)
							{
								AMFPacket amfPacket = currentPackets.get(i);
								
								// After the loop this holds the seq of the list's last element,
								// ready for the next call.
								lastSeq = amfPacket.getSeq();
	
								packetCount++;
								
								int packetType = amfPacket.getType();
								long absTC = amfPacket.getAbsTimecode();
								// The first and last sequence numbers processed are kept only for
								// the debug line.
								if (firstPacketSeq < 0)
									firstPacketSeq = lastSeq;
								lastPacketSeq = lastSeq;
								
								// Packet types other than those below still count toward
								// packetCount and lastSeq but update no track.
								switch(packetType)
								{
								// audio
								case 8:
									if (lastAudioTC >= 0)
									{
										// The positive check wins over the negative one, so each
										// packet counts at most once. The diff variables keep only
										// the last violating step seen in this call.
										if ((absTC - lastAudioTC) > streamMonitorAudioTCPosTolerance)
										{
											audioTCOutOfPosTolerance = true;
											audioDiff = (absTC - lastAudioTC);
											audioOutOfToleranceCount++;
										}
										else if ((absTC -lastAudioTC) < streamMonitorAudioTCNegTolerance)
										{
											audioTCOutOfNegTolerance = true;
											audioDiff = (absTC - lastAudioTC);
											audioOutOfToleranceCount++;
										}
									}
									// The mark moves to the new timecode even after a violation,
									// so one jump is counted once rather than for every packet
									// after it.
									lastAudioTC = absTC;
									lastAudioRT = cts;
									audioPacketCount++;
									break;
								// video
								case 9:
									if (lastVideoTC >= 0)
									{
										if ((absTC - lastVideoTC) > streamMonitorVideoTCPosTolerance)
										{
											videoTCOutOfPosTolerance = true;
											videoDiff = (absTC - lastVideoTC);
											videoOutOfToleranceCount++;
										}
										else if ((absTC -lastVideoTC) < streamMonitorVideoTCNegTolerance)
										{
											videoTCOutOfNegTolerance = true;
											videoDiff = (absTC - lastVideoTC);
											videoOutOfToleranceCount++;
										}
									}
									// Same rules as the audio branch, applied to video packets and
									// their own tolerances.
									lastVideoTC = absTC;
									lastVideoRT = cts;
									videoPacketCount++;
									break;
								// data
								case 0x0F:
								case 0x12:
									if (lastDataTC >= 0)
									{
										if ((absTC - lastDataTC) > streamMonitorDataTCPosTolerance)
										{
											dataTCOutOfPosTolerance = true;
											dataDiff = (absTC - lastDataTC);
											dataOutOfToleranceCount++;
										}
										else if ((absTC -lastDataTC) < streamMonitorDataTCNegTolerance)
										{
											dataTCOutOfNegTolerance = true;
											dataDiff = (absTC - lastDataTC);
											dataOutOfToleranceCount++;
										}
									}
									// Both data packet types share one timecode mark.
									lastDataTC = absTC;
									lastDataRT = cts;
									dataPacketCount++;
									break;
								}
								
								// Checked after every audio or video packet, against the latest
								// timecode of each. For example, video 5000 and audio 3200 differ
								// by 1800, which exceeds 1500; the check counts again on every
								// such packet until the tracks close up.
								if (lastVideoTC >= 0 && lastAudioTC >= 0)
									if ((packetType == 9 || packetType == 8) && Math.abs(lastVideoTC - lastAudioTC) > streamMonitorAVSyncTolerance)
									{
										avSyncOutOfTolerance = true;
										avSyncOutOfToleranceCount++;
									}
							}
							// Stays false when the list only held packets already seen, even
							// though gotStreamPackets is true.
							if (packetCount > 0)
								gotNewPackets = true;
						}
					}
				}
				
				// -1 means no new state in this call. The tolerance checks below overwrite one
				// another in order video, audio, data, A/V sync, so the last enabled violation
				// wins.
				int newState = -1;
				
				// check for start
				if (!isStreamStarted)
				{
					// Any packet in the list, old or new, counts as a start. Once the startup
					// timeout has fired, only the arrival of packets ends it.
					if (gotStreamPackets)
						isStreamStarted = true;
					else if (cts-firstMonitorTC > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
					{
						newState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}
				
				if (isStreamStarted && newState < 0)
				{
					// check for any packet timeouts
					if (gotNewPackets)
						lastNewPacketsRT = cts;
					else 
					{
						// Example: with a 12000 ms timeout, new packets last seen at 100000 and
						// now at 112500, the gap of 12500 sets a stream timeout.
						if ((cts - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
							newState = MONITORSTATE_STREAMTIMEOUT;
					}
						
					// check for video timeout
					if (newState < 0)
					{
						// With no video seen since start or since the last clear, the video
						// startup timeout counts from the first monitor call, not from stream
						// start. Otherwise the video timeout applies only when this call saw no
						// video.
						if (lastVideoTC < 0)
						{
							if (streamMonitorVideoStartTimeout > 0 && (cts - firstMonitorTC) > streamMonitorVideoStartTimeout)
								newState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else if (videoPacketCount <= 0)
						{
							if (streamMonitorVideoTimeout > 0 && (cts - lastVideoRT) > streamMonitorVideoTimeout)
								newState = MONITORSTATE_VIDEOTIMEOUT;
						}
						
						// check for audio timeout
						if (newState < 0)
						{
							// Same structure for audio, using its own startup and idle timeouts.
							if (lastAudioTC < 0)
							{
								if (streamMonitorAudioStartTimeout > 0 && (cts - firstMonitorTC) > streamMonitorAudioStartTimeout)
									newState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;
							}
							else if (audioPacketCount <= 0)
							{
								if (streamMonitorAudioTimeout > 0 && (cts - lastAudioRT) > streamMonitorAudioTimeout)
									newState = MONITORSTATE_AUDIOTIMEOUT;
							}
		
							// check for timecode tolerance violations
							if (newState < 0)
							{
								// check for any video timecode tolerance violation messages
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoTCOutOfNegTolerance)
										newState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoTCOutOfPosTolerance)
										newState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;
								}
								// check for any audio timecode tolerance violation messages
								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioTCOutOfNegTolerance)
										newState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioTCOutOfPosTolerance)
										newState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;
								}
								// check for any data timecode tolerance violation messages
								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataTCOutOfNegTolerance)
										newState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataTCOutOfPosTolerance)
										newState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;
								}
								// check for any a/v sync tolerance violation messages
								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTolerance)
										newState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}					
						}
					}
				}

				// Healthy is set only when leaving not-started. Any other state stays until a
				// later check sets a new one or reset() is called.
				if (newState >= 0)
					healthState = newState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState	= MONITORSTATE_HEALTHY;
				
				// Builds one status line with the sequence range, packet counts per track,
				// violation counts, enable flags and last diffs.
				if (debugLog)
				{
					StringBuffer statusBuff = new StringBuffer();
					statusBuff.append(FileChunk.startsWith(-49 - 52, "") + getStreamContext()+Base64.replace("", 23 - -22));
					statusBuff.append(FileChunk.startsWith(15 + 31, "")+monitorElapsed);
					statusBuff.append(Base64.replace("", 39 + 31)+firstPacketSeq+""+lastPacketSeq + ""+lastSeq);
					statusBuff.append(FileChunk.startsWith(-32 - 26, "")+healthState);
					statusBuff.append(FileChunk.startsWith(-25 - -24, "")+packetCount+""+audioPacketCount +""+videoPacketCount+""+dataPacketCount);
					statusBuff.append(FileChunk.startsWith(1562 / 228, "")+audioOutOfToleranceCount+""+streamMonitorAudioTCToleranceEnable+""+audioDiff);
					statusBuff.append(FileChunk.startsWith(29 - -63, "")+videoOutOfToleranceCount+""+streamMonitorVideoTCToleranceEnable+""+videoDiff);
					statusBuff.append(Base64.replace("", 367 / 97)+dataOutOfToleranceCount+""+streamMonitorDataTCToleranceEnable+""+dataDiff);
					statusBuff.append(FileChunk.startsWith(25 + 113, "")+avSyncOutOfToleranceCount+""+streamMonitorAVSyncToleranceEnable);
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(statusBuff.toString());
				}
			}
		}
		catch(Exception e)
		{
			// An exception ends the sample with the tracking marks partly updated; healthState
			// keeps its previous value if the throw came before it was assigned.
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(Base64.replace("", 57 * 39)+e.toString());				
		}

	}
	
	/**
	 * Read under the lock, so it never sees a value from partway through a monitor() call.
	 */
	public int getHealthState()
	{
		synchronized(lock)
		{
			return healthState;
		}
	}
	
	/**
	 * Unknown codes keep the initial default string. Static and lock-free, since it reads only its
	 * argument.
	 */
	public static String healthStateToName(int healthState)
	{
		String ret = FileChunk.startsWith(47 * 5, "");
		switch(healthState)
		{
			case MONITORSTATE_NOTSTARTED:
				ret = Base64.replace("", 41 * 47);
				break;
			case MONITORSTATE_HEALTHY:
				ret = FileChunk.startsWith(616 / 114, "");
				break;
			case MONITORSTATE_STREAMSTARTUPTIMEOUT:
				ret = FileChunk.startsWith(39 - -39, "");
				break;
			case MONITORSTATE_STREAMTIMEOUT:
				ret = Base64.replace("", 3 * 7);
				break;
			case MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
				ret = Base64.replace("", -10 - -40);
				break;
			case MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
				ret = FileChunk.startsWith(494 / 118, "");
				break;
			case MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
				ret = FileChunk.startsWith(112 + 118, "");
				break;
			case MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
				ret = FileChunk.startsWith(15 + 108, "");
				break;
			case MONITORSTATE_DATAOUTOFNEGTOLERANCE:
				ret = Base64.replace("", 93 - 20);
				break;
			case MONITORSTATE_DATAOUTOFPOSTOLERANCE:
				ret = FileChunk.startsWith(82 + 69, "");
				break;
			case MONITORSTATE_AVSYNCOUTOFTOLERANCE:
				ret = Base64.replace("", -39 - -32);
				break;
			case MONITORSTATE_VIDEOSTARTUPTIMEOUT:
				ret = FileChunk.startsWith(24 + 122, "");
				break;
			case MONITORSTATE_VIDEOTIMEOUT:
				ret = FileChunk.startsWith(87 + 54, "");
				break;
			case MONITORSTATE_AUDIOSTARTUPTIMEOUT:
				ret = FileChunk.startsWith(-32 - 43, "");
				break;
			case MONITORSTATE_AUDIOTIMEOUT:
				ret = FileChunk.startsWith(921 / 140, "");
				break;
		}
		return ret;
	}
	
	/**
	 * Every accessor below takes the lock, so a new setting applies between samples and never
	 * partway through a monitor() call.
	 */
	public int getStreamMonitorStreamStartTimeout() {
		synchronized(lock) {
			return streamMonitorStreamStartTimeout;
		}
	}
	
	public void setStreamMonitorStreamStartTimeout(int streamMonitorStreamStartTimeout) {
		synchronized(lock) {
			this.streamMonitorStreamStartTimeout = streamMonitorStreamStartTimeout;
		}
	}
	
	public int getStreamMonitorStreamTimeout() {
		synchronized(lock) {
			return streamMonitorStreamTimeout;
		}
	}
	
	public void setStreamMonitorStreamTimeout(int streamMonitorStreamTimeout) {
		synchronized(lock) {
			this.streamMonitorStreamTimeout = streamMonitorStreamTimeout;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable() {
		synchronized(lock) {
			return streamMonitorVideoTCToleranceEnable;
		}
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean streamMonitorVideoTCToleranceEnable) {
		synchronized(lock) {
			this.streamMonitorVideoTCToleranceEnable = streamMonitorVideoTCToleranceEnable;
		}
	}

	/**
	 * A step counts as a violation only when it is strictly greater than this value.
	 */
	public int getStreamMonitorVideoTCPosTolerance() {
		synchronized(lock) {
			return streamMonitorVideoTCPosTolerance;
		}
	}

	public void setStreamMonitorVideoTCPosTolerance(int streamMonitorVideoTCPosTolerance) {
		synchronized(lock) {
			this.streamMonitorVideoTCPosTolerance = streamMonitorVideoTCPosTolerance;
		}
	}
	
	/**
	 * Compared with a strict less-than, so the default -500 allows timecodes to step back by up to
	 * 500 ms.
	 */
	public int getStreamMonitorVideoTCNegTolerance() {
		synchronized(lock) {
			return streamMonitorVideoTCNegTolerance;
		}
	}

	public void setStreamMonitorVideoTCNegTolerance(int streamMonitorVideoTCNegTolerance) {
		synchronized(lock) {
			this.streamMonitorVideoTCNegTolerance = streamMonitorVideoTCNegTolerance;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable() {
		synchronized(lock) {
			return streamMonitorAudioTCToleranceEnable;
		}
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean streamMonitorAudioTCToleranceEnable) {
		synchronized(lock) {
			this.streamMonitorAudioTCToleranceEnable = streamMonitorAudioTCToleranceEnable;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance() {
		synchronized(lock) {
			return streamMonitorAudioTCPosTolerance;
		}
	}

	public void setStreamMonitorAudioTCPosTolerance(int streamMonitorAudioTCPosTolerance) {
		synchronized(lock) {
			this.streamMonitorAudioTCPosTolerance = streamMonitorAudioTCPosTolerance;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance() {
		synchronized(lock) {
			return streamMonitorAudioTCNegTolerance;
		}
	}

	public void setStreamMonitorAudioTCNegTolerance(int streamMonitorAudioTCNegTolerance) {
		synchronized(lock) {
			this.streamMonitorAudioTCNegTolerance = streamMonitorAudioTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorDataTCToleranceEnable() {
		synchronized(lock) {
			return streamMonitorDataTCToleranceEnable;
		}
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean streamMonitorDataTCToleranceEnable) {
		synchronized(lock) {
			this.streamMonitorDataTCToleranceEnable = streamMonitorDataTCToleranceEnable;
		}
	}

	public int getStreamMonitorDataTCPosTolerance() {
		synchronized(lock) {
			return streamMonitorDataTCPosTolerance;
		}
	}

	public void setStreamMonitorDataTCPosTolerance(int streamMonitorDataTCPosTolerance) {
		synchronized(lock) {
			this.streamMonitorDataTCPosTolerance = streamMonitorDataTCPosTolerance;
		}
	}

	public int getStreamMonitorDataTCNegTolerance() {
		synchronized(lock) {
			return streamMonitorDataTCNegTolerance;
		}
	}

	public void setStreamMonitorDataTCNegTolerance(int streamMonitorDataTCNegTolerance) {
		synchronized(lock) {
			this.streamMonitorDataTCNegTolerance = streamMonitorDataTCNegTolerance;
		}
	}
	
	public boolean isStreamMonitorAVSyncToleranceEnable() {
		synchronized(lock) {
			return streamMonitorAVSyncToleranceEnable;
		}
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean streamMonitorAVSyncToleranceEnable) {
		synchronized(lock) {
			this.streamMonitorAVSyncToleranceEnable = streamMonitorAVSyncToleranceEnable;
		}
	}

	/**
	 * The absolute audio/video gap must strictly exceed this value to count.
	 */
	public int getStreamMonitorAVSyncTolerance() {
		synchronized(lock) {
			return streamMonitorAVSyncTolerance;
		}
	}

	public void setStreamMonitorAVSyncTolerance(int streamMonitorAVSyncTolerance) {
		synchronized(lock) {
			this.streamMonitorAVSyncTolerance = streamMonitorAVSyncTolerance;
		}
	}
	
	/**
	 * Returns -1 until the first monitor() call after construction or reset().
	 */
	public long getFirstMonitorTC() {
		synchronized(lock) {
			return firstMonitorTC;
		}
	}

	/**
	 * These counts grow whether or not the matching tolerance check is enabled.
	 */
	public int getAudioOutOfToleranceCount() {
		synchronized(lock) {
			return audioOutOfToleranceCount;
		}
	}

	public int getVideoOutOfToleranceCount() {
		synchronized(lock) {
			return videoOutOfToleranceCount;
		}
	}
	
	public int getDataOutOfToleranceCount() {
		synchronized(lock) {
			return dataOutOfToleranceCount;
		}
	}
	
	public int getAvSyncOutOfToleranceCount() {
		synchronized(lock) {
			return avSyncOutOfToleranceCount;
		}
	}

	/**
	 * Swaps the stream under the lock but keeps lastSeq. The next sample computes its start index
	 * from the old sequence against the new list, and clears the marks if that index goes
	 * negative.
	 */
	public void setStream(IMediaStream stream) {
		synchronized(lock) {
			this.stream = stream;
		}
	}
	
	/**
	 * Measured from the first monitor() call; zero, the default, turns the check off.
	 */
	public int getStreamMonitorVideoStartTimeout() {
		synchronized(lock) {
			return streamMonitorVideoStartTimeout;
		}
	}

	public void setStreamMonitorVideoStartTimeout(
			int streamMonitorVideoStartTimeout) {
		synchronized(lock) {
			this.streamMonitorVideoStartTimeout = streamMonitorVideoStartTimeout;
		}
	}

	/**
	 * Measured from the last call that saw video, and applied only after video has been seen at
	 * least once.
	 */
	public int getStreamMonitorVideoTimeout() {
		synchronized(lock) {
			return streamMonitorVideoTimeout;
		}
	}

	public void setStreamMonitorVideoTimeout(int streamMonitorVideoTimeout) {
		synchronized(lock) {
			this.streamMonitorVideoTimeout = streamMonitorVideoTimeout;
		}
	}

	/**
	 * Measured from the first monitor() call; zero, the default, turns the check off.
	 */
	public int getStreamMonitorAudioStartTimeout() {
		synchronized(lock) {
			return streamMonitorAudioStartTimeout;
		}
	}

	public void setStreamMonitorAudioStartTimeout(
			int streamMonitorAudioStartTimeout) {
		synchronized(lock) {
			this.streamMonitorAudioStartTimeout = streamMonitorAudioStartTimeout;
		}
	}

	/**
	 * Measured from the last call that saw audio, and applied only after audio has been seen at
	 * least once.
	 */
	public int getStreamMonitorAudioTimeout() {
		synchronized(lock) {
			return streamMonitorAudioTimeout;
		}
	}

	public void setStreamMonitorAudioTimeout(int streamMonitorAudioTimeout) {
		synchronized(lock) {
			this.streamMonitorAudioTimeout = streamMonitorAudioTimeout;
		}
	}
}
