package com.lanteza.wms.request;

/**
 * An RTMPT request that arrived out of sequence and waits for the ones before it.
 */
public class RequestRTMPTHolder
{
	public long sequence = 0;
	public int reqType = 0;
	public byte[] buffer = null;
}
