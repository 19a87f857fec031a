/*
 * Public fields filled before the settings are passed on. videoCodec and videoGPUID default to -1,
 * and the others to 0 or null.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Video settings of a file (VOD) transcode handed to the transcoder engine.
 */
public class TranscoderNativeVODTranscoderSettings
{
	public int videoCodec = -1;
	public int videoImplementation = 0;
	public int videoGPUID = -1;
	public int videoProfile = 0;
	public int videoFitMode = 0;
	public int videoWidth = 0;
	public int videoHeight = 0;
	public int videoBitrate = 0;
	public byte[] videoHeader = null;
}
