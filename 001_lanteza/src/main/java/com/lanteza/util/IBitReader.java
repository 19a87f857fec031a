/*
 * Bit-field reading contract that BitReader implements; all counts are in bits.
 */
package com.lanteza.util;

public interface IBitReader
{
	public int getInt(int bits);
	public int peekInt(int bits);
	public void skip(int bits);
	public int remaining();
}
