package com.lanteza.io;

public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);
	public void addRequest(long position, int length, byte[] buffer, int offset);
	public void flushReads();
}
