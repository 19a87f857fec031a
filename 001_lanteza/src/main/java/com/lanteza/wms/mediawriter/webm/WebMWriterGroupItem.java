/*
 * Returned by WebMWriterUtils.pushGroupStart and handed back to popGroupStart, which writes at
 * sizePosition the count of bytes written since dataPosition.
 */
package com.lanteza.wms.mediawriter.webm;

/**
 * An open EBML master element: where its size field and its data start
 */
public class WebMWriterGroupItem
{
	public long id;
	public int sizePosition;
	public int dataPosition;

	public WebMWriterGroupItem(long id, int sizePosition, int dataPosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
		this.dataPosition = dataPosition;
	}
}
