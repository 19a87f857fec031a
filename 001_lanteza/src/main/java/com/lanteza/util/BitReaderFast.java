/*
 * BitReader subclass with no added behaviour; its constructor only forwards the range.
 */
package com.lanteza.util;

public class BitReaderFast extends BitReader
{
	public BitReaderFast(byte[] data, int offset, int length)
	{
		super(data, offset, length);
	}
}
