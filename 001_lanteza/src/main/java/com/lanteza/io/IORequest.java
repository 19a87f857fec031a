/*
 * Wraps a target so its I/O job can run on another thread. run marks the request running, calls
 * the target, then resets the request.
 */
package com.lanteza.io;

/**
 * One scheduled I/O job for a target. State 0 is idle, 1 queued, 2 running; waiters on this object
 * are woken when the job is done.
 */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		setState(2);
		try
		{
			// Called without holding the lock, so getState and setState from other threads do not
			// block while the job runs.
			target.executeIORequest();
		}
		finally
		{
			// The reset to idle and notifyAll happen under the lock in finally, so waiters wake
			// even when executeIORequest throws.
			synchronized (this)
			{
				state = 0;
				notifyAll();
			}
		}
	}
}
