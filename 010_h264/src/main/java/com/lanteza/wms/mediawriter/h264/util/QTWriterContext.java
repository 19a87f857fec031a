/*
 * Holds the shared state for writing one QuickTime-style movie: brand values, the movie timescale
 * (90000 ticks per second by default), a creation time in seconds since 1904, the tracks, and the
 * offsets and duration that describe an existing file being appended to. Tracks are created on
 * first lookup by type and kept both in a type map and in an insertion-ordered list. Each track
 * reports every packet time, in movie ticks, through addPacket. Once a flush interval has passed
 * since the last flush, all tracks write their queued packets to the output. Start locations
 * pushed on the stack must be popped in reverse order.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class QTWriterContext
{
	/**
	 * Equals 2^32, the first value that no longer fits in an unsigned 32-bit field.
	 */
	public static final long MAXVERSIONZERO_VALUE = 4294967296L;
	
	/**
	 * One 64-byte scratch array is handed to every caller, so its contents only last until the
	 * next user writes into it.
	 */
	private byte[] workBuffer = new byte[64];

	private String majorBrand = FileChunk.startsWith(51*53,"");
	private int majorBrandVersion = 0;
	private String[] compatibleBrands = new String[]{FileChunk.startsWith(777/120,""), Base64.replace("",	42-(-25)), FileChunk.startsWith(624/150,"")};
	/**
	 * The map and the list are updated together: the map gives lookup by track type, and the list
	 * keeps creation order for getTracks.
	 */
	private Map<Integer,QTWriterContextTrack> tracksByType = new HashMap<Integer,QTWriterContextTrack>();
	private List<QTWriterContextTrack> tracks = new ArrayList<QTWriterContextTrack>();
	private Stack<Long> startLocStack = new Stack<Long>();
	private long timescale = 90000L;
	private long time = 0L;
	/**
	 * Holds -1 until a writer records where the media data begins.
	 */
	private long mdatLocation = -1;
	/**
	 * A value of -1 means no packet has been seen yet, so the next packet becomes the flush
	 * reference time.
	 */
	private long lastPacketTime = -1;
	/**
	 * Taken from the initial timescale, so a flush happens every 90000 movie ticks; setTimescale
	 * does not change it.
	 */
	private long flushIntervalTicks = timescale;
	private RandomAccessFile tmpOut = null;
	private boolean append = false;
	private QTWriterTmpItem moovAtomTmpItem = null;
	/**
	 * Both append offsets stay at -1 until an existing file's layout is loaded; isAppendLoaded and
	 * isMoovAboveMDat test for that.
	 */
	private long mdatAppendOffset = -1;
	private QTAtom mdatAppendAtom = null;
	private long moovAppendOffset = -1;
	private long appendDuration = 0L;
	private boolean debugLog = false;
	private String outPath = "";
	/**
	 * Only ever raised, through updateHighestAtomVersion.
	 */
	private int highestAtomVersion = 0;
	
	public QTWriterContext()
	{
		debugLog = WMSLoggerFactory.getLogger(QTWriterContext.class).isDebugEnabled();
		// The value is in milliseconds since 1970. For example, 1,000,000,000,000 ms becomes
		// 1,000,000,000 s, and adding the 1904 offset gives 3,082,844,800.
		time = new Date().getTime();
		// seconds since 01-01-1904; 2082844800 is the offset between 01-01-1904 and 01-01-1970
		time = (int)(time/1000)+2082844800L;
	}
	
	public void updateHighestAtomVersion(int currVersion)
	{
		if (currVersion > highestAtomVersion)
			highestAtomVersion = currVersion;
	}
	
	public void setIsAppend(boolean append)
	{
		this.append = append;
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setTmpOut(RandomAccessFile tmpOut)
	{
		this.tmpOut = tmpOut;
	}
	
	public RandomAccessFile getTmpOut()
	{
		return tmpOut;
	}
	
	public long getTime()
	{
		return time;
	}

	public byte[] getWorkBuffer()
	{
		return workBuffer;
	}
	
	public String[] getCompatibleBrands()
	{
		return compatibleBrands;
	}

	public String getMajorBrand()
	{
		return majorBrand;
	}

	public int getMajorBrandVersion()
	{
		return majorBrandVersion;
	}

	public QTWriterContextTrack getVideoTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_VIDEO);
	}

	public QTWriterContextTrack getAudioTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_AUDIO);
	}
	
	public QTWriterContextTrack getDataTrack()
	{
		return getTrack(QTWriterContextTrack.TRACK_DATA);
	}
	
	public List<QTWriterContextTrack> getTracks()
	{
		// Returns a copy, so callers cannot add or remove tracks behind the map's back.
		return new ArrayList<QTWriterContextTrack>(tracks);
	}
	
	public void addTrack(QTWriterContextTrack track)
	{
		Integer trackType = Integer.valueOf(track.getTrackType());
		// A second track of the same type replaces the map entry, but both tracks stay in the
		// list.
		tracksByType.put(trackType,track);
		tracks.add(track);
	}

	public QTWriterContextTrack getTrack(int trackType)
	{
		Integer trackTypeObj = Integer.valueOf(trackType);
		QTWriterContextTrack track = tracksByType.get(trackTypeObj);
		if (track == null)
		{
			// Creates the track on first request, so getVideoTrack, getAudioTrack and getDataTrack
			// never return null. Each call for a new type registers a track, which raises
			// getNextTrackId and appears in getTracks.
			track = new QTWriterContextTrack(this,trackType);
			tracksByType.put(trackTypeObj,track);
			tracks.add(track);
		}
		
		return track;
	}
	
	public void addPacket(RandomAccessFile out, long size, long pktTime)
	{
		if (lastPacketTime < 0)
			lastPacketTime = pktTime;
		
		// With packets at 0, 45000 and 90000, the third reaches the 90000-tick interval. All
		// tracks then flush with lastFlush false, and 90000 becomes the new reference.
		if (pktTime - lastPacketTime >= flushIntervalTicks)
		{
			flush(out,false);
			lastPacketTime = pktTime;
		}
	}

	public void flush(RandomAccessFile out)
	{
		// The one-argument form is the final flush: every track also closes its sample tables.
		flush(out, true);
	}
	
	public void flush(RandomAccessFile out, boolean lastFlush)
	{
		// Tracks flush in HashMap order, not in creation order.
		for(QTWriterContextTrack track : tracksByType.values())
			track.flush(out, lastFlush);
	}
	
	public void pushStartLoc(long startLoc)
	{
		startLocStack.push(startLoc);
	}
	
	public long popStartLoc()
	{
		// Throws EmptyStackException if nothing was pushed.
		return startLocStack.pop();
	}
	
	public long getTimescale()
	{
		return timescale;
	}
	
	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}
	
	public long getDuration()
	{
		long duration = 0;
		// The movie duration is the longest track, each converted to the movie timescale; it is 0
		// when there are no tracks.
		for(QTWriterContextTrack track : tracksByType.values())
		{
			long trackDur = track.getDuration(this.timescale);
			if (trackDur > duration)
				duration = trackDur;
		}
		
		return duration;
	}
	
	public int getNextTrackId()
	{
		return tracksByType.size() + 1;
	}
	
	public long getMdatLocation()
	{
		return mdatLocation;
	}
	
	public void setMdatLocation(long mdatLocation)
	{
		this.mdatLocation = mdatLocation;
	}
	
	public QTWriterTmpItem getMoovAtomTmpItem()
	{
		return moovAtomTmpItem;
	}

	public void setMoovAtomTmpItem(QTWriterTmpItem moovAtomTmpItem)
	{
		this.moovAtomTmpItem = moovAtomTmpItem;
	}

	public long getMdatAppendOffset()
	{
		return mdatAppendOffset;
	}

	public void setMdatAppendOffset(long appendMDATOffset)
	{
		this.mdatAppendOffset = appendMDATOffset;
	}

	public long getMoovAppendOffset()
	{
		return moovAppendOffset;
	}

	public void setMoovAppendOffset(long appendMoovOffset)
	{
		this.moovAppendOffset = appendMoovOffset;
	}

	public boolean isAppendLoaded()
	{
		return (moovAppendOffset != -1L && mdatAppendOffset != -1L);
	}
	
	public boolean isMoovAboveMDat()
	{
		// True only when both append offsets are loaded and the moov atom lies before the mdat
		// atom in the existing file.
		if ( moovAppendOffset != -1L && mdatAppendOffset != -1L && moovAppendOffset < mdatAppendOffset)
			return true;
		
		return false;
	}
	
	public long getAppendDuration()
	{
		return appendDuration;
	}
	
	public long getAppendDurationMillis()
	{
		// For example, 180000 ticks at 90000 gives 2000 ms. A zero timescale returns 0 instead of
		// dividing by zero.
		if (this.timescale != 0)
			return appendDuration * 1000L / timescale;
		
		return 0;
	}
	
	public void setAppendDuration(long appendDuration)
	{
		this.appendDuration = appendDuration;
	}

	public QTAtom getMdatAppendAtom()
	{
		return mdatAppendAtom;
	}

	public void setMdatAppendAtom(QTAtom mdatAppendAtom)
	{
		this.mdatAppendAtom = mdatAppendAtom;
	}
	
	public boolean isDebugLog()
	{
		return debugLog;
	}

	public String getOutPath()
	{
		return outPath;
	}

	public void setOutPath(String outPath)
	{
		this.outPath = outPath;
	}

	public int getHighestAtomVersion()
	{
		return highestAtomVersion;
	}
	
}
