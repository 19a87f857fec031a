/*
 * A thread that owns one DatagramSocket, receives datagrams, passes them to a UDPRunner with the
 * message handler, and sends writes queued by other threads. run opens the socket and announces a
 * session. It then loops on a receive that times out, flushing the send queue after each packet or
 * timeout. The loop exits when the socket is gone, or after a packet, timeout or error once quit()
 * has been called. running and quitRequested are guarded by the listener's own monitor, and the
 * send queue by its own lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	private boolean running = true;
	private boolean quitRequested = false;

	private DatagramSocket socket = null;
	
	private RTPUDPDatagramConfig config = null;
	
	private InetSocketAddress bindAddress = null;
	/**
	 * Starts equal to bindAddress and is replaced by the wildcard address if binding to the
	 * specific host fails.
	 */
	private InetSocketAddress localAddress = null;
	
	private AtomicLong receivedCount = new AtomicLong();
	private UDPRunner runner = null;
	
	private IUDPMessageHandler messageHandler = null;
	
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	/**
	 * Source of the last received packet. It is written and read only on the listener thread.
	 */
	private SocketAddress defaultDestination = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
		this.config = config;
		this.bindAddress = bindAddress;
		this.localAddress = bindAddress;
		this.messageHandler = messageHandler;
		this.runner = runner;
	}
	
	/**
	 * If both binds fail, socket stays null and run ends on its first loop pass. The socket
	 * options are applied only after a successful bind.
	 */
	private final void openSocket()
	{
		try
		{
			String exceptionMessage = FileChunk.startsWith(-16 - -41, "");
			
			try
			{
				socket = new DatagramSocket(localAddress);
			}
			catch (Exception e)
			{
				exceptionMessage = e.toString();
			}
			
			// fall back to the wildcard address on the same port
			if (socket == null && localAddress.getAddress() != null)
			{
				localAddress = new InetSocketAddress(localAddress.getPort());
				
				try
				{
					socket = new DatagramSocket(localAddress);
				}
				catch (Exception e)
				{
					exceptionMessage = e.toString();
				}
			}
			
			if (socket != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.replace("", 551 / 91) + localAddress.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.startsWith(74 + 80, "") + this.bindAddress.toString() + "" + localAddress.toString() + Base64.replace("", 144 / 41) + exceptionMessage);			
			}
			
			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				// The receive timeout lets the loop wake up periodically to flush writes and check
				// for quit, even when no traffic arrives.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.replace("", 43 * 31) + e.toString());
		}
	}
	
	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Closing the socket makes a blocked receive throw. The loop then finds socket null and stops.
	 * The return value is always -1.
	 */
	public synchronized int unbind()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.replace("", 5 * 13) + e.toString());
		}

		return -1;
	}
	
	/**
	 * Only enqueues. The datagram is sent by the listener thread at its next flush, so it may wait
	 * up to one receive timeout. The buffer is referenced, not copied.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;
		
		synchronized(sendQueue)
		{
			sendQueue.add(message);
		}
	}

	/**
	 * The queue is moved to a local list under the lock, so writers are not blocked while
	 * datagrams are sent.
	 */
	private final void flushSendQueue()
	{
		List<SendMessage> localSendQueue = null;
		
		synchronized (sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				localSendQueue = new ArrayList<SendMessage>();
				localSendQueue.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if (localSendQueue == null)
			return;
		
		for (SendMessage message : localSendQueue)
		{
			// without an explicit destination, reply to the last sender
			if (message.destination == null)
				message.destination = defaultDestination;
			
			// A message with no destination, queued before any packet was received, is dropped.
			if (message.destination == null)
				continue;
			
			try
			{
				// Send failures are ignored per message, so one bad destination does not stop the
				// rest.
				DatagramPacket dp = new DatagramPacket(message.buffer, message.offset, message.len, message.destination);
				socket.send(dp);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	public void run()
	{
		openSocket();
		
		RTPUDPTransportSession rtpsession = null;
		
		int readBufferSize = config.getDatagramMaximumPacketSize();
		
		rtpsession = new RTPUDPTransportSession();
		rtpsession.init(this);
		
		// The handler sees sessionOpened even if the socket could not be opened. In that case
		// sessionClosed follows at once.
		messageHandler.sessionOpened(rtpsession);

		while (true)
		{
			if (this.socket == null)
			{
				synchronized(this)
				{
					this.running = false;
				}
				break;
			}
			
			try
			{
				// A fresh array per packet is needed because the wrapped ByteBuffer shares it with
				// the handler.
				byte[] buffer = new byte[readBufferSize];
				DatagramPacket dgram = new DatagramPacket(buffer, buffer.length);
				
				this.socket.receive(dgram);
				
				int pktLen = dgram.getLength();
				// Empty datagrams are not dispatched or counted, but the queue is still flushed.
				if (pktLen > 0)
				{
					ByteBuffer bb2 = ByteBuffer.wrap(buffer, 0, pktLen);
					
					defaultDestination = dgram.getSocketAddress();
					runner.handleMessage(defaultDestination, messageHandler, bb2);
					
					long cnt = receivedCount.incrementAndGet();
					if (cnt == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(47 + 6, "") + localAddress.toString());
					}
				}
				
				flushSendQueue();
				
				synchronized(this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				flushSendQueue();
				
				synchronized(this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized(this)
				{
					if (this.quitRequested)
					{
						this.running = false;
						break;
					}
				}
			}
		}
			
		// Closes the session and then the socket, if unbind did not already close it.
		try
		{
			if (rtpsession != null)
				messageHandler.sessionClosed(rtpsession);
			
			DatagramSocket cleanupSocket = null;
			
			synchronized(this)
			{
				cleanupSocket = this.socket;
				if (cleanupSocket != null)
					cleanupSocket.close();
				this.socket = null;
			}
		}
		catch (Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.startsWith(117 + 20, "") + (this.bindAddress == null ? "" : this.bindAddress.toString()));
	}

	
	/**
	 * One queued datagram: a slice of a buffer plus a target address, which is null to mean the
	 * last sender.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
}
