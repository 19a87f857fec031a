/*
 * Stores live fragments in a TreeMap keyed by start timecode, with one lock object shared by the
 * producers and the readers. addFragment inserts a fragment and wakes any reader blocked in
 * getFragmentBytes, and trim drops old entries. The query methods derive time spans and start/stop
 * pairs from the map, and the latest non-null audio and video info is kept.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

// The live fragments of one track (8 audio, 9 video, 18 data), ordered by start time (100ns units).
// Target durations are in milliseconds.
public class SmoothStreamingFragments
{
	private int type = 0;
	/**
	 * getLock exposes it so callers can hold it across several calls; wait and notifyAll also use
	 * it.
	 */
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private String contextStr = null;
	/**
	 * Milliseconds: the trim window, converted by times 10000 into 100ns units, and the default
	 * wait in getFragmentBytes.
	 */
	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment at an existing start timecode replaces the old one.
			fragments.put(startTimecode, fragment);
			if (fragment.getMediaInfoAudio() != null)
				mediaInfoAudio = fragment.getMediaInfoAudio();
			if (fragment.getMediaInfoVideo() != null)
				mediaInfoVideo = fragment.getMediaInfoVideo();
			// Wakes readers in getFragmentBytes so they look again for their timecode.
			lock.notifyAll();
		}
	}

	// drops the oldest fragments that start before the buffer window, keeping at least the minimum count
	public void trim(long latestTimecode)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return;
			// A negative argument measures from the newest fragment's start.
			long latest = latestTimecode >= 0 ? latestTimecode : fragments.lastKey();
			// With the 50000 ms default the window is 500,000,000 units: at latest 600,000,000,
			// fragments starting before 100,000,000 go while more than four remain. The long
			// literal keeps the product from overflowing int.
			long windowStart = latest - smoothBufferTargetDuration * 10000L;
			while (fragments.size() > smoothBufferMinFragmentCount && fragments.firstKey() < windowStart)
				fragments.remove(fragments.firstKey());
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			return fragments.isEmpty() ? -1 : fragments.lastKey();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey();
		}
	}

	// {first start, last stop, span of the newest minCount fragments}, or null when empty
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			long stop = fragments.lastEntry().getValue().getStopTimecode();
			List<Long> starts = new ArrayList<Long>(fragments.keySet());
			// The minCount-th newest start, clamped to 0: with 6 fragments and minCount 4 it takes
			// the third start, and with fewer than minCount it takes the first.
			long minStart = starts.get(Math.max(0, starts.size() - minCount));
			return new long[]{fragments.firstKey(), stop, stop - minStart};
		}
	}

	// {start, stop} of each fragment that starts inside [startTime, endTime), at least the newest minCount
	public List<long[]> getTimeInfo(long startTime, long endTime, int minCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			List<SmoothStreamingFragment> list = new ArrayList<SmoothStreamingFragment>(fragments.values());
			// Past the end by default, so when nothing starts at or after startTime only the
			// newest minCount are returned.
			int first = list.size();
			for (int i = 0; i < list.size(); i++)
			{
				if (list.get(i).getStartTimecode() >= startTime)
				{
					first = i;
					break;
				}
			}
			// Moves the start back so at least minCount are listed: with 10 fragments, a match at
			// 8 and minCount 4, first becomes 6.
			first = Math.min(first, Math.max(0, list.size() - minCount));
			for (int i = first; i < list.size(); i++)
			{
				SmoothStreamingFragment fragment = list.get(i);
				// The end bound applies only once minCount have been added, and a negative endTime
				// means no bound.
				if (i - first >= minCount && endTime >= 0 && fragment.getStartTimecode() >= endTime)
					break;
				ret.add(new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return ret;
	}

	public PacketFragmentList getFragmentBytes(long startTimecode, boolean waitForData)
	{
		return getFragmentBytes(startTimecode, waitForData, 0);
	}

	// waits for a fragment newer than the last one when asked to (timeout 0: the buffer target)
	public PacketFragmentList getFragmentBytes(long startTimecode, boolean waitForData, int timeoutMillis)
	{
		synchronized(lock)
		{
			// The deadline is fixed on entry, so wake-ups for other fragments only use up the
			// remaining time.
			long waitUntil = System.currentTimeMillis() + (timeoutMillis > 0 ? timeoutMillis : smoothBufferTargetDuration);
			while (true)
			{
				SmoothStreamingFragment fragment = fragments.get(startTimecode);
				if (fragment != null)
					return fragment.getFragmentList();
				long now = System.currentTimeMillis();
				// Returns null at once when not asked to wait, at the deadline, or when the
				// requested time is not newer than the newest stored start, so only future
				// fragments are waited for.
				if (!waitForData || now >= waitUntil || (!fragments.isEmpty() && startTimecode <= fragments.lastKey()))
					return null;
				try
				{
					// wait releases the lock so addFragment can insert and notify; the time left
					// is positive here because now is before the deadline.
					lock.wait(waitUntil - now);
				}
				catch (InterruptedException e)
				{
					// An interrupt ends the wait with null, as a timeout does.
					return null;
				}
			}
		}
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}
}
