// Part of the code's MINA fork (not in MINA 1.1.7): the executor an ExecutorFilter hands its events
// to, running them on the given thread pool.
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
