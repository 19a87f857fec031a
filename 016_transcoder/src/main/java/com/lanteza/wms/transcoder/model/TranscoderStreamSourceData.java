package com.lanteza.wms.transcoder.model;

/**
 * The data input of a transcoder stream.
 */
public class TranscoderStreamSourceData extends TranscoderStreamSourceBase
{
}
