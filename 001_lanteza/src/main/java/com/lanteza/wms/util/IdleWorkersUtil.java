/*
 * Keeps the worker threads, a map from client to worker and the worker listeners, all behind the
 * object's monitor. start builds the workers and assigns the clients that were waiting, and halt
 * stops them and forgets every client. The setters take effect only at the next start.
 */
package com.lanteza.wms.util;

import com.lanteza.util.NoMBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The pool of idle worker threads of a virtual host. Each registered client is handed to one worker
 * in turn, and called on that worker until it is unregistered; clients registered before start wait
 * for it.
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> workersByClient = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();
	private int nextWorker = 0;

	public synchronized void start()
	{
		// There is always at least one worker: a count of 0 still starts one.
		for (int i = 0; i < Math.max(1, workerCount); i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, 0);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			// Listeners hear of each worker only after it has started.
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
		// Loops over a copy of the keys because assign writes to the map during the loop.
		for (IIdleNotify client : new ArrayList<IIdleNotify>(workersByClient.keySet()))
			assign(client);
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		// Clients are dropped as well, so they must register again after a restart.
		workersByClient.clear();
	}

	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// A client already on a worker stays where it is and is not added twice.
		if (workersByClient.get(client) == null)
			assign(client);
	}

	/**
	 * Hands the client to the next worker; before start it waits in the map without one.
	 */
	private void assign(IIdleNotify client)
	{
		// Round robin: with three workers, successive clients go to workers 0, 1, 2, then 0.
		IdleWorkerUtil worker = workers.isEmpty() ? null : workers.get(nextWorker++ % workers.size());
		workersByClient.put(client, worker);
		if (worker != null)
			worker.registerIdleClient(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		// A waiting client has no worker, so only its map entry is removed.
		IdleWorkerUtil worker = workersByClient.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
}
