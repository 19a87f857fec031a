package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int limit = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();
	
	private long nextSequence = 0;
	private FragmentHolder currentFragment = null;
	private List<FragmentHolder> completedFragments = new ArrayList<FragmentHolder>();
	private long totalDuration = 0;
	private Map<Long, FragmentHolder> pendingFragments = new HashMap<Long, FragmentHolder>();
	private int counter = 0;
	
	public SmoothStreamingRepeaterList(Object lock, int limit)
	{
		this.lock = lock;
		this.limit = limit;
	}
 		
	public long getRepeaterLastSeqence()
	{
		long lastSeq = -1;
		synchronized(lock)
		{
			int cnt = repeaterItems.size();
			if (cnt > 0)
				lastSeq = repeaterItems.get(cnt - 1).getSequence();
		}
		return lastSeq;
	}
	
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> repeaterBuffers, long lastSequence)
	{
		synchronized(lock)
		{
			if (lastSequence < 0)							
				repeaterBuffers.addAll(repeaterItems);		// add all items from the list to the output list
			else
			{
				int cnt = repeaterItems.size();
				if (cnt > 0)
				{
					long firstSeq = repeaterItems.get(0).getSequence();
					int copyIndex = (int)(lastSequence - firstSeq);		// index to start copying 
					if (copyIndex >= 0)		
					{
						for(int i=copyIndex; i<cnt; i++)				// copy items from the index to end of list
							repeaterBuffers.add(repeaterItems.get(i));
					}						
				}
			}
		}
	}

	class FragmentHolder
	{
		long startTime = -1;
		long lastStartTime = -1;
		long endTime = -1;
		long duration = 0;
		long startSequence = -1;
		long endSequence = -1;
	}
	
	public void trim(int maxFragments, int maxDuration, long hardTimeout) 
	{
		synchronized(lock)
		{			
			// Are there enough fragments to perform a trim?
			if (completedFragments.size() > maxFragments)
			{
				FragmentHolder lastFragmentHolder = completedFragments.get(completedFragments.size() - 1);
				// Get our deadline time for expired fragments
				long lastEndTime = lastFragmentHolder.endTime;
				// figure out the hard timeout that will allow us to purge fragments even if the duration would let us keep them
				long hardDuration = (1 * maxDuration * 3) / 2;	// this value should always be more than the duration value
				int trimCount = completedFragments.size() - maxFragments;	// number of fragments we will try to trim				
				long endSequence = -1;
				for(int trimIndex=0; trimIndex<trimCount; trimIndex++)
				{
					// Get the fragment from the completed fragments list
					FragmentHolder holder = completedFragments.get(0);
					// Keep the fragment if removing it would bring us under the duration limit
					if (totalDuration - holder.duration > maxDuration * 10000)
					{
						totalDuration -= holder.duration;	// subtract fragment duration from total duration
						completedFragments.remove(0);		// remove holder from completed fragments list
						endSequence = Math.max(endSequence, holder.endSequence);	// Make sure we're keeping the highest end sequence						
					}
					else
					{
						// We have hit our minimum for time/duration. Don't try more trimming
						break;
					}
				}
				if(endSequence >= 0)	// we were actually able to trim something
				{
					int trimSeqCount = 0;
					SmoothStreamingRepeaterHolder repHolder;
					do
					{
						repHolder = repeaterItems.remove(0);	
						trimSeqCount++;
						
					} while (repHolder.getSequence() <= endSequence);
					repeaterItems.add(0, repHolder);
					// Remove the last one added since that it's actually going to go past the final sequence in the fragment
					trimSeqCount--;
				}
			}
		}
	}
	
	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder)
	{
		synchronized(lock)
		{
			int repeaterType = repeaterHolder.getRepeaterType();
			if(repeaterType == 5)
			{
				repeaterItems.clear();
				completedFragments.clear();
				totalDuration = 0;
				currentFragment = null;
				pendingFragments.clear();
			}
			
			repeaterHolder.setSequence(nextSequence++);				// update sequence# in the repeater
			this.repeaterItems.add(repeaterHolder);					// add item to repeater list
			long timeCode = repeaterHolder.getStartTime();
			switch(repeaterType)
			{
				case 1:
				{
					if(currentFragment != null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(-66 - 16, "") + timeCode);
					}
					
					// Start our fragment
					currentFragment = new FragmentHolder();
					currentFragment.startTime = timeCode;
					currentFragment.lastStartTime = timeCode;
					currentFragment.startSequence = nextSequence - 1;
					
					break;
				}
				case 2:
				{
					if(currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(-35 - -40, "") + timeCode);
						break;
					}
					else if(currentFragment.startTime != timeCode)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(704 / 102, "") + currentFragment.startTime + "" + timeCode);
					}
					
					// Accumulate the duration since the last start time
					long chunkTime = repeaterHolder.getStartTime();
					if(currentFragment.lastStartTime >= 0)
					{
						long durationDelta = chunkTime - currentFragment.lastStartTime;
						if(durationDelta < 0)
							durationDelta = 0;
						
						currentFragment.duration += durationDelta;
					}
					
					currentFragment.lastStartTime = chunkTime;
					break;
				}
				case 4:
				{
					// Make sure we were actually tracking the fragment this chunk belongs to
					if(currentFragment == null)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace("", 43 - 49) + timeCode);
						break;
					}
					else if(currentFragment.startTime != timeCode)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace("", 4 - -27) + currentFragment.startTime + "" + timeCode);
					}
					
					// Update our duration with the fragment chunk start time
					long chunkTime = repeaterHolder.getStartTime();
					if(currentFragment.lastStartTime >= 0)
					{
						long durationDelta = chunkTime - currentFragment.lastStartTime;
						if(durationDelta < 0)
							durationDelta = 0;
						
						currentFragment.duration += durationDelta;
						
						// Add the portion of the current delta that is the duration of the fragment that we're adding
						durationDelta = repeaterHolder.getEndTime() - chunkTime;
						if(durationDelta < 0)
							durationDelta = 0;
						
						currentFragment.duration += durationDelta;
					}
					
					if(currentFragment.duration < 0)
						currentFragment.duration = 0;
					
					// Update our fragment's data
					currentFragment.endTime = repeaterHolder.getEndTime();				
					currentFragment.endSequence = nextSequence - 1;
					
					// Finalize our fragment as a pending fragment
					pendingFragments.put(new Long(currentFragment.startTime), currentFragment);
					
					currentFragment = null;
					
					break;
				}
				case 3:
				{
					// Try to mark this fragment as done
					FragmentHolder fragment = pendingFragments.remove(new Long(timeCode));
					if(fragment != null)
					{
						completedFragments.add(fragment);
						totalDuration += fragment.duration;
					}
					break;
				}
				default:
					break;
			}
			
		}
	}
}
