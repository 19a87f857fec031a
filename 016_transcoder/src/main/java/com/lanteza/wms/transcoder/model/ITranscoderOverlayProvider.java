package com.lanteza.wms.transcoder.model;

/**
 * A video stage that takes overlay images by index.
 */
public interface ITranscoderOverlayProvider
{
}
