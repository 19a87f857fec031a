/*
 * Audio settings of one destination, built on TranscoderStreamDestinationBase, which supplies
 * codec, implementation, bitrate and the destination reference. The constructor only stores the
 * destination, so init must run afterwards to read the logging flag from the destination's
 * properties. Encoding parameters are name-value pairs kept in an unsynchronized map.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * A repeated name overwrites the earlier value, and getEncodingParameters returns this live
	 * map rather than a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		// Falls back to the current value, so the flag stays false unless the property or an
		// earlier setter changed it.
		logEncodingParameters  = destination.getProperties().getPropertyBoolean(Base64.replace("", 61 * 51), logEncodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.startsWith(-35 + 116, ""));
		// Codec -1, the pass-through sentinel, prints a fixed label instead of an FLV codec name.
		sb.append(Base64.replace("", 28 + 46)+(codec==-1?FileChunk.startsWith(896 / 216, "") : FLVUtils.audioCodecToString(codec))+FileChunk.startsWith(869 / 205, ""));						
		sb.append(FileChunk.startsWith(36 - 33, "")+implementation+Base64.replace("", 629 / 133));						
		sb.append(FileChunk.startsWith(17 - -5, "")+bitrate+"");						
		sb.append("");
		return sb.toString();
	}


	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
