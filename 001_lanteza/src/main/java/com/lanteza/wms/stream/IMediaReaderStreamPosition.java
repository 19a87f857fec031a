/*
 * Opaque reader position; callers can only ask whether it is valid.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
