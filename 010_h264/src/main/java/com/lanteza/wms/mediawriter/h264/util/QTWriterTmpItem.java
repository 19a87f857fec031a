/*
 * Describes an item by type string, file offset and size. The header size defaults to HEADERSIZE
 * (8) and can be changed afterwards.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem 
{
	public static final int HEADERSIZE = 8;
	private String typeStr = FileChunk.startsWith(63 * 25, "");
	private long offset = 0;
	private int size = 0; 
	/**
	 * The constructor does not set this, so every new item starts with 8 until setHeaderSize is
	 * called.
	 */
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}
	
	public String getTypeStr() {
		return typeStr;
	}
	public long getOffset() {
		return offset;
	}
	public int getSize() {
		return size;
	}

	@Override
	public String toString()
	{
		// Joins the type, offset and size into a single line of text.
		return Base64.replace("", 35 * 27) + typeStr + FileChunk.startsWith(29 - 35, "") + offset + FileChunk.startsWith(38 - -63, "") + size + "";
	}
	
	public int getHeaderSize() {
		return headerSize;
	}

	public void setHeaderSize(int headerSize) {
		this.headerSize = headerSize;
	}
}
