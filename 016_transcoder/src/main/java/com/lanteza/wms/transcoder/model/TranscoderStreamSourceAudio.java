package com.lanteza.wms.transcoder.model;

/**
 * The audio input of a transcoder stream.
 */
public class TranscoderStreamSourceAudio extends TranscoderStreamSourceBase
{
}
