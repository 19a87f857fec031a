/*
 * Index entry for a media file. It can be cloned and holds a checksum set from a reader, its
 * extent, whether the end was hit, and the last access time.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public IMediaIndexItem clone();
	public String getChecksum();
	public void setChecksum(IRandomAccessReader file);
	public long getExtent();
	public boolean isHitEnd();
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
}
