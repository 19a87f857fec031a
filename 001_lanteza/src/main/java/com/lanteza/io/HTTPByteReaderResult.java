/*
 * Result holder for a byte read: the buffer plus its content and header lengths.
 */
package com.lanteza.io;

public class HTTPByteReaderResult
{
	public byte[] buffer = null;
	public long contentLength = 0;
	public long headerLength = 0;
}
