/*
 * Lets a caller reset a stream's timecodes through its single method.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}
