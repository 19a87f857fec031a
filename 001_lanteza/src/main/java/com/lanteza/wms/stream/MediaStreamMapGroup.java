/*
 * A named group of stream names with an optional media list and lazily created properties. The
 * name set is guarded by its own monitor, and every mutation clears the cached hash string.
 * toHashString rebuilds that string from the group name plus the names in sorted order, so two
 * groups with the same name and members give the same string whatever their insertion order.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * Guarded by synchronizing on this set in every method that touches it.
	 */
	private Set<String> names = new HashSet<String>();
	private String name = Base64.replace("", 53 + 90);
	private long id = -1;
	/**
	 * Cache for toHashString; null means it must be rebuilt.
	 */
	private String hashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	
	public MediaStreamMapGroup()
	{
		
	}

	/**
	 * Returns false for a duplicate name, but the cached hash string is cleared either way.
	 */
	public boolean add(String e)
	{
		synchronized(names)
		{
			hashString = null;
			return names.add(e);
		}
	}

	public boolean addAll(Collection<String> c)
	{
		synchronized(names)
		{
			hashString = null;
			return names.addAll(c);
		}
	}

	public boolean remove(String o)
	{
		synchronized(names)
		{
			hashString = null;
			return names.remove(o);
		}
	}

	public boolean contains(String o)
	{
		synchronized(names)
		{
			return names.contains(o);
		}
	}

	/**
	 * Copies into the caller's set under the lock instead of allocating a new one.
	 */
	public void addNamesToSet(Set<String> names)
	{
		synchronized(this.names)
		{
			names.addAll(this.names);
		}
	}
	
	public Set<String> getNames()
	{
		// Returns a copy, so callers can iterate without holding the lock or seeing later changes.
		Set<String> names = new HashSet<String>();
		synchronized(this.names)
		{
			names.addAll(this.names);
		}
		return names;
	}

	public String toHashString()
	{
		synchronized(names)
		{
			if (hashString != null)
				return hashString;
		}
		
		// Name and sorted members are joined with no separator, e.g. name "g" with members
		// {"b","a"} gives "gab".
		String hashStr=name+"";
		List<String> sortNames = new ArrayList<String>();
		synchronized(names)
		{
			sortNames.addAll(names);
			Collections.sort(sortNames);
			
			Iterator<String> i = sortNames.iterator();
			while(i.hasNext())
			{
				String streamName = i.next();
				hashStr+=streamName+"";
			}
			hashString = hashStr;
		}
		
		return hashStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}


	/**
	 * @return the mediaList
	 */
	public MediaList getMediaList()
	{
		return mediaList;
	}

	/**
	 * @param mediaList the mediaList to set
	 */
	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	/**
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * @param create whether to create the properties if they do not exist yet
	 * @return the properties
	 */
	public WMSProperties getProperties(boolean create)
	{
		// Creates the property set on first request only when create is true; otherwise null is
		// returned until one exists.
		if(create && properties == null)
			properties = new WMSProperties();
			
		return properties;
	}
	
}
