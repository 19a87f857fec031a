/*
 * Cloneable encryption settings that report their type and serialize into a new or given byte
 * array.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public Object clone() throws CloneNotSupportedException;
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public int serialize(byte[] outBuff, int offset);
}
