/*
 * Lets a reader or writer be given IOPerformanceCounter objects for client-side and stream-side
 * I/O.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter clientIOPerformanceCounter);
	public void setStreamIOTracker(IOPerformanceCounter streamIOPerformanceCounter);
}
