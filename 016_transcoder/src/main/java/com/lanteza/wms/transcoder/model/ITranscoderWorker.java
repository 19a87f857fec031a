/*
 * Exposes only isRunning, the state a waiting caller checks.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A transcoder worker whose end a shutdown waits for.
 */
public interface ITranscoderWorker
{
	public boolean isRunning();
}
