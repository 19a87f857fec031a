/*
 * Holds an ordered list of MediaListSegment objects plus an optional WMSProperties map and a name,
 * all guarded by one lock object. Each segment that is added receives this list's lock and a back
 * reference, so list, segments and their renditions can synchronize on one monitor. A segment
 * hands its current lock to each rendition only when that rendition is added, so renditions added
 * before the segment joins a list keep the segment's earlier lock. toString and toSMILString build
 * their text by calling the matching method on each segment in list order.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaList
{
	/**
	 * Null until setName is called.
	 */
	protected String name = null;
    protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
    /**
     * Null until reset-free lazy creation through getProperties(true); reset sets it back to null.
     */
    protected WMSProperties properties = null;
	/**
	 * Shared monitor: addSegment passes this same object to each segment, which passes it on to
	 * renditions added afterwards.
	 */
	protected Object lock = new Object();

	@Override
	public String toString()
	{
		StringBuffer str = new StringBuffer();

		str.append(Base64.replace("", 42 - 41));
		str.append(Base64.replace("", 47 * 17) + name + Base64.replace("", -36 - -15));
		if (properties != null)
		{
			str.append(FileChunk.startsWith(15 - -6, ""));
			
			// The key set is cast to Set of String so each key can be looked up in properties; a
			// null value is printed as a fixed text piece instead of calling toString.
			Iterator<String> keys = ((Set<String>) properties.keySet()).iterator();
			while(keys.hasNext())
			{
				String key = keys.next();
				Object val = properties.get(key);
				str.append(key + Base64.replace("", -60 - -16) + (val==null?Base64.replace("", 51 * 17):(""+val.toString()+"")) + "");
			}
			
			str.append(FileChunk.startsWith(115 - 57, ""));
		}
		
		str.append(Base64.replace("", 17 + 61));
		Iterator<MediaListSegment> segmentIterator = this.segments.iterator();
		while (segmentIterator.hasNext())
		{
			MediaListSegment segment = segmentIterator.next();
			str.append( segment.toString() + "");
		}
		str.append("");
		str.append("");
	
		return str.toString();
	}

	
	public String toSMILString()
	{
		StringBuffer str = new StringBuffer();
		
		// Segments are appended in list order between an opening and a closing text piece, each
		// through its own toSMILString.
		str.append(FileChunk.startsWith(52 - 54, ""));		
		
		Iterator<MediaListSegment> segmentIterator = this.segments.iterator();
		while (segmentIterator.hasNext())
		{
			MediaListSegment segment = segmentIterator.next();
			str.append(segment.toSMILString());
		}
		
		str.append(Base64.replace("", 2 - -20));

		return str.toString();
	}
	
	/**
	 * Unlike clearSegments, this also drops the properties map; the name is kept.
	 */
	public void reset()
	{
	    synchronized(lock)
	    {
	    	segments.clear();
	    	properties = null;
	    }
	}
		
	/**
	 * @return the segments
	 */
	public List<MediaListSegment> getSegment() {
	    // Returns a snapshot copy taken under the lock, so callers can iterate or change it
	    // without affecting the list.
	    List<MediaListSegment> list = new ArrayList<MediaListSegment>();
	    synchronized(lock)
	    {
	    	list.addAll(segments);
	    }
		return list;
	}
	
	/**
	 * @param segment the segment to add
	 */
	public void addSegment(MediaListSegment segment) {
	    synchronized(lock)
	    {
	    	segments.add(segment);
	    	// The lock is set before the back reference, so setMediaList already synchronizes on
	    	// the shared lock.
	    	segment.setLock(lock);
	    	segment.setMediaList(this);
	    }
	}
	
	public void addSegment(int index, MediaListSegment segment)
	{
		synchronized(lock)
		{
			// An index at or past the end appends instead of throwing; with 3 segments, index 5
			// puts the segment at position 3. A negative index reaches ArrayList.add and throws
			// IndexOutOfBoundsException.
			if(index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
    }

	/**
	 * @param segment the segment to remove
	 */
	public void removeSegment(MediaListSegment segment) {
	    synchronized(lock)
	    {
	    	// The removed segment keeps the shared lock and its reference to this list.
	    	segments.remove(segment);
	    }
	}

	public MediaListSegment removeSegment(int index)
	{
		MediaListSegment segment = null;
		
		synchronized(lock)
		{
			// An index at or past the size returns null; a negative index reaches ArrayList.remove
			// and throws IndexOutOfBoundsException.
			if(segments.size()>index)
				segment = segments.remove(index);
		}
		
		return segment;
    }

	public void clearSegments()
	{
	    synchronized(lock)
	    {
	    	segments.clear();
	    }
	}
	
	/**
	 * @return the first segment
	 */
	public MediaListSegment getFirstSegment()
	{
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if(segments.size()>0)
				segment = segments.get(0);
		}
		return segment;
	}
	
	public MediaListSegment getSegment(int index)
	{
		MediaListSegment segment = null;

		synchronized(lock)
		{
			if(segments.size()>index)
				segment = segments.get(index);
		}
		
		return segment;
	}

	public Object getLock()
	{
		return lock;
	}
	
	
	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return this.properties;
		}
	}

	/**
	 * With create true, a missing map is created under the lock, so concurrent callers receive the
	 * same instance; with create false this may return null.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if(create && this.properties == null)
				this.properties = new WMSProperties();
			return this.properties;
		}
	}

	/**
	 * @return the name
	 */
	public String getName() {
	    synchronized(lock)
	    {
	    	return name;
	    }
	}
	
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
	    synchronized(lock)
	    {
	    	this.name = name;
	    }
	}
	
}
