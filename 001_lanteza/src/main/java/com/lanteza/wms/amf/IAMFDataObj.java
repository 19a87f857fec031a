/*
 * Declares keyed get, put and remove for AMF members; AMFDataObj implements it and keeps the keys
 * in order.
 */
package com.lanteza.wms.amf;

/**
 * Named members of an AMF object or mixed array.
 */
public interface IAMFDataObj
{
	public AMFData get(String key);

	public void put(String key, AMFData value);

	public void put(String key, String value);

	public AMFData remove(String key);
}
