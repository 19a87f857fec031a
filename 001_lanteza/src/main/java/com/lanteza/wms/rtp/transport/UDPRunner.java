/*
 * Runs queued UDP messages on an executor, one pass at a time. handleMessage and handleMessages
 * add to a FIFO queue under lock and submit the runner only when no pass is pending. run hands
 * messages to their handlers in batches. setExecutor must be called before the first message
 * arrives.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;

public class UDPRunner implements Runnable
{
	private long packetCount = 0;
	/**
	 * True from the moment a pass is submitted until a pass finds the queue empty, so at most one
	 * pass is queued or running.
	 */
	private boolean scheduled = false;
	private LinkedList<UDPMessage> messages = new LinkedList<UDPMessage>();
	private Executor executor = null;
	private Object lock = new Object();
		
	public class UDPMessage
	{
		public SocketAddress socketAddr = null;
		public Object message = null;
		private IUDPMessageHandler handler = null;
		
		public UDPMessage (SocketAddress socketAddr, IUDPMessageHandler handler, Object message)
		{
			this.socketAddr = socketAddr;
			this.handler = handler;
			this.message = message;
		}
	}
	
	public long incPacketCount()
	{
		// Pre-increment: the first call returns 1.
		return ++packetCount;
	}
	
	public void handleMessages(List<UDPMessage> messages)
	{		
		boolean schedule = false;
		
		synchronized(lock)
		{
			this.messages.addAll(messages);
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			executor.execute(this);
	}
	
	public void handleMessage(SocketAddress socketAddr, IUDPMessageHandler handler, Object message)
	{
		UDPMessage udpMessage = new UDPMessage(socketAddr, handler, message);
		
		boolean schedule = false;
		
		synchronized(lock)
		{
			this.messages.add(udpMessage);
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
			executor.execute(this);

	}
	
	public Executor getExecutor() {
		return executor;
	}

	public void setExecutor(Executor executor) {
		this.executor = executor;
	}

	/**
	 * Dispatch queued messages to their handlers, rescheduling itself
	 * after a batch so other tasks on the executor get a turn.
	 *
	 * @see Runnable#run()
	 */
	public void run()
	{

		boolean reschedule = false;
		int count = 0;

		while (true) {
			
			UDPMessage message = null;
			
			synchronized(lock)
			{
				if (!messages.isEmpty())
				{
					// The check comes before each removal, so a pass handles 51 messages (count 0
					// through 50) and then resubmits itself. scheduled stays true while it does.
					if (count>50)
					{
						reschedule = true;
						break;
					}
					
					message = messages.remove();
				}
				else
				{
					// The flag is cleared in the same locked step that sees the empty queue, so a
					// message added right after starts a new pass instead of being stranded.
					scheduled = false;
					break;
				}
			}
			
			if (message != null)
			{
				try
				{
					// Handlers run outside the lock so producers are never blocked by them; an
					// exception is logged and the loop moves on.
					message.handler.handleMessage(message.socketAddr, message.message);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: " + e.toString());
				}
				count++;
			}
			
		}

		if (reschedule)
			executor.execute(this);
	}


}
