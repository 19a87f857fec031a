/*
 * Extends ThreadPoolExecutor only to hook beforeExecute, which runs on the worker thread just
 * before each task.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A thread pool whose worker threads clear what a task left on them before they run the next one.
 */
public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	protected void beforeExecute(Thread thread, Runnable task)
	{
		// Threads that don't implement IWorkerThreadClear, such as those from the default thread
		// factory, run their tasks without clearing.
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
		super.beforeExecute(thread, task);
	}
}
