/*
 * Writes a byte slice, with a flag that chooses whether it is taken by reference.
 */
package com.lanteza.util;

public interface IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int offset, int len, boolean byReference);
}
