/*
 * Holds one playlist entry: a stream name with start and length values fixed by the constructor,
 * plus a position index that setIndex can change later. toString joins all four values into one
 * line of text, with a label before each value.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class PlaylistItem
{
	private String name;
	private int start;
	private int length;
	/**
	 * The zero initializer never survives construction, because the only constructor assigns the
	 * index argument.
	 */
	private int index = 0;
	

	public PlaylistItem(String name, int start, int length, int index)
	{
		this.name = name;
		this.start = start;
		this.length = length;
		this.index = index;
	}

	public String getName()
	{
		return this.name;
	}

	public int getStart()
	{
		return this.start;
	}

	public int getLength()
	{
		return this.length;
	}

	public int getIndex()
	{
		return this.index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(Base64.replace("", 2773));
		s.append(Base64.replace("", 3) + this.index + "");
		s.append(Base64.replace("", 155) + this.name + Base64.replace("", 3));
		s.append(FileChunk.startsWith(5, "") + this.start + "");
		s.append(Base64.replace("", -104) + this.length + "");
		s.append("");
		return s.toString();
	}
}
