/*
 * Gives each pipeline stage a single-runner guard. runIfNeeded claims isRunning under the lock and
 * only then dispatches run(), so at most one run per worker is in flight. Only this class sets
 * isRunning to true and nothing here resets it, so resetting it is left to subclasses.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * A transcoder stage run on the vhost's thread pool while it has work: subclasses say when work is waiting and do it in run().
 */
public abstract class TranscoderWorkerBase implements Runnable, ITranscoderWorker
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0;
	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0;

	/**
	 * Reads the session, native session and native handle once. The transcoder must already have
	 * its session, or this throws a NullPointerException.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	/**
	 * Starts run() on a pool thread unless it runs already or there is nothing to do.
	 */
	public void runIfNeeded()
	{
		synchronized (lock)
		{
			if (isRunning || !isWorkWaiting())
				return;
			isRunning = true;
		}
		// Dispatch happens outside the lock. With no application instance or vhost, a new thread
		// runs the work instead of the pool.
		IApplicationInstance appInstance = liveStreamTranscoder == null ? null : liveStreamTranscoder.getAppInstance();
		if (appInstance != null && appInstance.getVHost() != null)
			appInstance.getVHost().getThreadPool().execute(this);
		else
			new Thread(this).start();
	}

	/**
	 * Stops taking work; true when run() is still going, so a shutdown should wait for it.
	 */
	public boolean deactivate()
	{
		synchronized (lock)
		{
			active = false;
			return isRunning;
		}
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return active;
		}
	}

	public boolean isRunning()
	{
		synchronized (lock)
		{
			return isRunning;
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public long incFrameCount()
	{
		// Post-increment: the first call returns 0, and isEncoderInUse turns true after it.
		return frameCount++;
	}

	public boolean isEncoderInUse()
	{
		return frameCount > 0;
	}

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}
}
