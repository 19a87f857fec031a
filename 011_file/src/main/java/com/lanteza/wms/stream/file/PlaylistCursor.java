/*
 * Mutable state of one playback with no synchronization, read and written by the player and the
 * reader between them, mostly through plain getters and setters. enterReader and leaveReader
 * bracket a reader's write so that setInterruptPlay raises breakLoop only while a write runs.
 * reset ends a write, resetSampleDesc forgets the descriptions and configurations last seen, and
 * the write control and write results are single instances reused for every write.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where the playback of a file stream stands, shared by the playlist player and the media reader
 * that writes the packets: the item played, the timecodes sent so far, the pending seek, and the
 * flags that start, fill and stop a write. All timecodes are the reader's own; startTCOffset moves
 * them onto the timeline of the whole playlist.
 */
public class PlaylistCursor
{
	/**
	 * The item played; null until setNode.
	 */
	private PlaylistNode node = null;
	/**
	 * True at construction; reset leaves it alone, and only setFirstStream changes it.
	 */
	private boolean firstStream = true;
	private boolean playlistReset = false;
	private boolean startPlaying = false;
	private boolean fillBuffer = false;
	private boolean delayedFillBuffer = false;
	private boolean waitForKeyFrame = false;
	/**
	 * The three absolute-timecode flags start true but reset sets them false, so after the first
	 * reset they stay off until set again.
	 */
	private boolean sendAbsAudioTC = true;
	private boolean sendAbsVideoTC = true;
	private boolean sendAbsBroadcastTC = true;
	private boolean lastAudioWasZero = false;
	private boolean videoCanPFrame = true;
	private boolean videoCanDFrame = true;
	private long startTC = 0;
	private long startTCOffset = 0;
	/**
	 * -1 is the value both construction and reset give it.
	 */
	private long endTC = -1;
	private long realStartTC = 0;
	private long realStartTime = 0;
	private long lastAudioTC = 0;
	private long lastVideoTC = 0;
	private long lastBroadcastTC = 0;
	private long lastVideoFastTC = 0;
	/**
	 * Also -1 at construction and after reset.
	 */
	private long forceVideoTC = -1;
	/**
	 * Both descriptions are -1 at construction and after resetSampleDesc.
	 */
	private long audioSampleDesc = -1;
	private long videoSampleDesc = -1;
	/**
	 * Null until the first compareAndSet call; the array is stored by reference, not copied, so a
	 * caller must not change an array after passing it.
	 */
	private byte[] lastAudioCodecConfig = null;
	private byte[] lastVideoCodecConfig = null;
	private int lastSendBufferTime = 0;
	private int sendSeqCount = 0;
	/**
	 * seekType 0, seekTarget 1 and seekVideoTarget 3 are the starting values; reset leaves every
	 * seek field as it is.
	 */
	private int seekType = 0;
	private int seekTarget = 1;
	private int seekVideoTarget = 3;
	private long seekReqLocation = 0;
	private long seekResLocation = 0;
	private IMediaReaderStreamPosition seekVideoStreamPos = null;
	private IMediaReaderStreamPosition seekStartStreamPos = null;
	private FastPlaySettings fastPlaySettings = null;
	/**
	 * Follows whichever of the per-kind setters ran last, or setLastTC itself.
	 */
	private long lastTC = 0;
	/**
	 * The packet counts only grow until resetPacketCounts; reset does not clear them.
	 */
	private int audioPacketCount = 0;
	private int videoPacketCount = 0;
	private int dataPacketCount = 0;
	/**
	 * getSeekTypes hands out this list itself, so changes a caller makes show here.
	 */
	private List<Integer> seekTypes = new ArrayList<Integer>();
	private boolean seeking = false;
	/**
	 * True between enterReader and leaveReader.
	 */
	private boolean inReader = false;
	/**
	 * Raised by setInterruptPlay only while inReader; both bracketing calls clear it.
	 */
	private boolean breakLoop = false;
	/**
	 * getWriteControl returns this same instance every time.
	 */
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	/**
	 * Same instance for every write; getWriteResults empties it before returning it.
	 */
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	/**
	 * Ends the write of the item played: clears the flags that start, fill and pace a write. The
	 * timecodes sent, the seek and the first-stream flag stay.
	 */
	public void reset()
	{
		startPlaying = false;
		fillBuffer = false;
		delayedFillBuffer = false;
		waitForKeyFrame = false;
		sendAbsAudioTC = false;
		sendAbsVideoTC = false;
		sendAbsBroadcastTC = false;
		forceVideoTC = -1;
		endTC = -1;
	}

	public void enterReader()
	{
		inReader = true;
		// Clears an interrupt left over from before, so it cannot end the new write at once.
		breakLoop = false;
	}

	public void leaveReader()
	{
		inReader = false;
		// Clears breakLoop again so an interrupt raised near the end of one write does not carry
		// into the next.
		breakLoop = false;
	}

	/**
	 * Stops a write that is running: the reader checks isBreakLoop between packets.
	 */
	public void setInterruptPlay()
	{
		// Outside a write the call is dropped, not remembered for the next one.
		if (inReader)
			breakLoop = true;
	}

	public boolean isBreakLoop()
	{
		// A running seek breaks the loop too, until setSeeking(false).
		return breakLoop || seeking;
	}

	public void setSeeking(boolean seeking)
	{
		this.seeking = seeking;
	}

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	/**
	 * Returns the results emptied for the write that follows.
	 */
	public PlaylistReaderWriteResults getWriteResults()
	{
		// Every call empties the shared object, so take it once per write and read its values
		// before calling again.
		writeResults.reset();
		return writeResults;
	}

	/**
	 * A timecode moved onto the timeline of a fast play: the distance from where it started is
	 * divided by the multiplier.
	 */
	public long calcTCAdj(long timecode)
	{
		// Without fast play the timecode passes unchanged.
		if (fastPlaySettings == null)
			return timecode;
		long start = fastPlaySettings.getStartTC();
		// Example: start 1000, multiplier 4 and timecode 5000 give 1000 + 4000 / 4 = 2000; the
		// absolute value maps timecode 600, 400 before start, to 1100, also after it.
		return start + Math.round(Math.abs(timecode - start) / fastPlaySettings.getMultiplier());
	}

	public long getLastTCAdj()
	{
		return calcTCAdj(lastTC);
	}

	/**
	 * Returns true when the configuration is the one sent last; else keeps it and returns false.
	 */
	public boolean compareAndSetAudioCodecConfig(byte[] config)
	{
		// Arrays.equals counts two nulls as equal, so null matches while nothing has been kept
		// yet.
		if (Arrays.equals(config, lastAudioCodecConfig))
			return true;
		lastAudioCodecConfig = config;
		return false;
	}

	public boolean compareAndSetVideoCodecConfig(byte[] config)
	{
		if (Arrays.equals(config, lastVideoCodecConfig))
			return true;
		lastVideoCodecConfig = config;
		return false;
	}

	/**
	 * After a switch to another file the codec configurations are sent again.
	 */
	public void resetSampleDesc()
	{
		// With null kept, the next non-null configuration fails compareAndSet and is kept again.
		audioSampleDesc = -1;
		videoSampleDesc = -1;
		lastAudioCodecConfig = null;
		lastVideoCodecConfig = null;
	}

	public void resetPacketCounts()
	{
		audioPacketCount = 0;
		videoPacketCount = 0;
		dataPacketCount = 0;
	}

	public void incAudioPacketCount()
	{
		audioPacketCount++;
	}

	public void incVideoPacketCount()
	{
		videoPacketCount++;
	}

	public void incDataPacketCount()
	{
		dataPacketCount++;
	}

	public void incSendSeqCount()
	{
		sendSeqCount++;
	}

	public void incLastVideoFastTC(long delta)
	{
		// Adds to the running value; setLastVideoFastTC replaces it.
		lastVideoFastTC += delta;
	}

	public List<Integer> getSeekTypes()
	{
		return seekTypes;
	}

	public void addSeekType(int seekType)
	{
		// Appends, so seek types queue in the order added until clearSeekTypes.
		seekTypes.add(new Integer(seekType));
	}

	public void clearSeekTypes()
	{
		seekTypes.clear();
	}

	/**
	 * The timecode of the last packet written, of any kind.
	 */
	public long getLastTC()
	{
		return lastTC;
	}

	public void setLastTC(long lastTC)
	{
		this.lastTC = lastTC;
	}

	public void setLastAudioTC(long lastAudioTC)
	{
		this.lastAudioTC = lastAudioTC;
		// Each per-kind setter also moves lastTC, so lastTC follows the newest packet of any kind;
		// setLastTC alone leaves the per-kind values as they are.
		this.lastTC = lastAudioTC;
	}

	public void setLastVideoTC(long lastVideoTC)
	{
		this.lastVideoTC = lastVideoTC;
		this.lastTC = lastVideoTC;
	}

	public void setLastBroadcastTC(long lastBroadcastTC)
	{
		this.lastBroadcastTC = lastBroadcastTC;
		this.lastTC = lastBroadcastTC;
	}

	public PlaylistNode getNode()
	{
		return node;
	}

	public void setNode(PlaylistNode node)
	{
		this.node = node;
	}

	public boolean isFirstStream()
	{
		return firstStream;
	}

	public void setFirstStream(boolean firstStream)
	{
		this.firstStream = firstStream;
	}

	public boolean isPlaylistReset()
	{
		return playlistReset;
	}

	public void setPlaylistReset(boolean playlistReset)
	{
		this.playlistReset = playlistReset;
	}

	public boolean isStartPlaying()
	{
		return startPlaying;
	}

	public void setStartPlaying(boolean startPlaying)
	{
		this.startPlaying = startPlaying;
	}

	public boolean isFillBuffer()
	{
		return fillBuffer;
	}

	public void setFillBuffer(boolean fillBuffer)
	{
		this.fillBuffer = fillBuffer;
	}

	public boolean isDelayedFillBuffer()
	{
		return delayedFillBuffer;
	}

	public void setDelayedFillBuffer(boolean delayedFillBuffer)
	{
		this.delayedFillBuffer = delayedFillBuffer;
	}

	public boolean isWaitForKeyFrame()
	{
		return waitForKeyFrame;
	}

	public void setWaitForKeyFrame(boolean waitForKeyFrame)
	{
		this.waitForKeyFrame = waitForKeyFrame;
	}

	public boolean isSendAbsAudioTC()
	{
		return sendAbsAudioTC;
	}

	public void setSendAbsAudioTC(boolean sendAbsAudioTC)
	{
		this.sendAbsAudioTC = sendAbsAudioTC;
	}

	public boolean isSendAbsVideoTC()
	{
		return sendAbsVideoTC;
	}

	public void setSendAbsVideoTC(boolean sendAbsVideoTC)
	{
		this.sendAbsVideoTC = sendAbsVideoTC;
	}

	public boolean isSendAbsBroadcastTC()
	{
		return sendAbsBroadcastTC;
	}

	public void setSendAbsBroadcastTC(boolean sendAbsBroadcastTC)
	{
		this.sendAbsBroadcastTC = sendAbsBroadcastTC;
	}

	public void setLastAudioWasZero(boolean lastAudioWasZero)
	{
		this.lastAudioWasZero = lastAudioWasZero;
	}

	public void setVideoCanPFrame(boolean videoCanPFrame)
	{
		this.videoCanPFrame = videoCanPFrame;
	}

	public void setVideoCanDFrame(boolean videoCanDFrame)
	{
		this.videoCanDFrame = videoCanDFrame;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}

	public long getEndTC()
	{
		return endTC;
	}

	public void setEndTC(long endTC)
	{
		this.endTC = endTC;
	}

	public void setRealStartTC(long realStartTC)
	{
		this.realStartTC = realStartTC;
	}

	public long getRealStartTime()
	{
		return realStartTime;
	}

	public void setRealStartTime(long realStartTime)
	{
		this.realStartTime = realStartTime;
	}

	public long getLastAudioTC()
	{
		return lastAudioTC;
	}

	public long getLastVideoTC()
	{
		return lastVideoTC;
	}

	public long getLastBroadcastTC()
	{
		return lastBroadcastTC;
	}

	public long getLastVideoFastTC()
	{
		return lastVideoFastTC;
	}

	public void setLastVideoFastTC(long lastVideoFastTC)
	{
		this.lastVideoFastTC = lastVideoFastTC;
	}

	public long getForceVideoTC()
	{
		return forceVideoTC;
	}

	public void setForceVideoTC(long forceVideoTC)
	{
		this.forceVideoTC = forceVideoTC;
	}

	public long getAudioSampleDesc()
	{
		return audioSampleDesc;
	}

	public void setAudioSampleDesc(long audioSampleDesc)
	{
		this.audioSampleDesc = audioSampleDesc;
	}

	public long getVideoSampleDesc()
	{
		return videoSampleDesc;
	}

	public void setVideoSampleDesc(long videoSampleDesc)
	{
		this.videoSampleDesc = videoSampleDesc;
	}

	public void setLastAudioCodecConfig(byte[] lastAudioCodecConfig)
	{
		this.lastAudioCodecConfig = lastAudioCodecConfig;
	}

	public void setLastVideoCodecConfig(byte[] lastVideoCodecConfig)
	{
		this.lastVideoCodecConfig = lastVideoCodecConfig;
	}

	public int getLastSendBufferTime()
	{
		return lastSendBufferTime;
	}

	public void setLastSendBufferTime(int lastSendBufferTime)
	{
		this.lastSendBufferTime = lastSendBufferTime;
	}

	public int getSendSeqCount()
	{
		return sendSeqCount;
	}

	public void setSendSeqCount(int sendSeqCount)
	{
		this.sendSeqCount = sendSeqCount;
	}

	public int getSeekType()
	{
		return seekType;
	}

	public void setSeekType(int seekType)
	{
		this.seekType = seekType;
	}

	public int getSeekTarget()
	{
		return seekTarget;
	}

	public void setSeekTarget(int seekTarget)
	{
		this.seekTarget = seekTarget;
	}

	public int getSeekVideoTarget()
	{
		return seekVideoTarget;
	}

	public void setSeekVideoTarget(int seekVideoTarget)
	{
		this.seekVideoTarget = seekVideoTarget;
	}

	public long getSeekReqLocation()
	{
		return seekReqLocation;
	}

	public void setSeekReqLocation(long seekReqLocation)
	{
		this.seekReqLocation = seekReqLocation;
	}

	public long getSeekResLocation()
	{
		return seekResLocation;
	}

	public void setSeekResLocation(long seekResLocation)
	{
		this.seekResLocation = seekResLocation;
	}

	public IMediaReaderStreamPosition getSeekVideoStreamPos()
	{
		return seekVideoStreamPos;
	}

	public void setSeekVideoStreamPos(IMediaReaderStreamPosition seekVideoStreamPos)
	{
		this.seekVideoStreamPos = seekVideoStreamPos;
	}

	public IMediaReaderStreamPosition getSeekStartStreamPos()
	{
		return seekStartStreamPos;
	}

	public void setSeekStartStreamPos(IMediaReaderStreamPosition seekStartStreamPos)
	{
		this.seekStartStreamPos = seekStartStreamPos;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		// Passing null turns off the adjustment in calcTCAdj.
		this.fastPlaySettings = fastPlaySettings;
	}
}
