/*
 * Wraps a byte array as an AMFDataItem of byte-array type, or of null type when given null.
 */
package com.lanteza.wms.amf;

/**
 * An AMF3 ByteArray; a message holding one is written in AMF3.
 */
public class AMFDataByteArray extends AMFDataItem
{
	public AMFDataByteArray(byte[] value)
	{
		super(value);
	}
}
