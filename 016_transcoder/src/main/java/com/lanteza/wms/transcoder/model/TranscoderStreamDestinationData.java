/*
 * Data-track settings of a destination; this class adds no fields to
 * TranscoderStreamDestinationBase, and its text form is a fixed string.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace("", 13 * 59));
		return sb.toString();
	}
}
