package com.lanteza.wms.transcoder.model;

/**
 * A video stage whose next frame can be grabbed.
 */
public interface ITranscoderFrameGrabProvider
{
}
