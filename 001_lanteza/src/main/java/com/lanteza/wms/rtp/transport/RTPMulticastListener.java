/*
 * A thread that joins one multicast group and either receives datagrams for a message handler or,
 * in send-only mode, sends queued datagrams to the group. The caller must call bind first to store
 * the config, handler, address, port and mode, then start the thread. run opens and joins the
 * socket, creates a session, tells the handler it opened, and loops. Other threads queue datagrams
 * with write, and the loop sends them through flushSendQueue. unbind leaves the group and sets a
 * flag that the receive loop checks after each packet, timeout or error. running and
 * unbindRequested are guarded by this object's monitor, and sendQueue by its own monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * Only run sets this to false, when its loop ends or when no socket could be opened.
	 */
	private boolean running = true;
	private boolean unbindRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong receivedPacketCount = new AtomicLong();
	private AtomicLong sentPacketCount = new AtomicLong();
	/**
	 * Applied only in openSocket, so a change takes effect only if made before the thread starts.
	 */
	private int timeToLive = 63;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private UDPRunner udpRunner = new UDPRunner();
	/**
	 * Mode 2 opens a send-only socket on an ephemeral port; any other value receives on the given
	 * port.
	 */
	private int socketMode = 1;
	private InetAddress groupAddress = null;
	private InetAddress interfaceAddress = null;
	private String loggingContextStr = "";
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
	/**
	 * The flag is set in finally, so the receive loop still stops even if leaving the group fails.
	 * The loop notices the flag only after its next receive returns or times out.
	 */
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
			
			long rpc = receivedPacketCount.get();
			long spc = sentPacketCount.get();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.replace("", 706 / 213)+loggingContextStr+Base64.replace("", -61 - -64)+address+""+port+FileChunk.startsWith(61 * 11, "")+spc+FileChunk.startsWith(48 - -11, "")+rpc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.startsWith(727 / 113, "")+e.toString());
		}
		finally
		{
			unbindRequested = true;
		}
	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores the parameters; the socket is opened later by run, so bind must be called before
	 * start.
	 */
	public synchronized void bind(RTPUDPDatagramConfig datagramConfig, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int socketMode)
	{
		try
		{
			this.datagramConfig = datagramConfig;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.socketMode = socketMode;
			
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.startsWith(32 - 18, "")+e.toString());
		}
	}
	
	/**
	 * Each MulticastSocket constructor failure is swallowed so that the next option can be tried.
	 * If every option fails, socket stays null, the first setter throws, the outer catch logs it,
	 * and run then ends at once.
	 */
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(72 - 15, "")+loggingContextStr+FileChunk.startsWith(825 / 131, "")+address+""+port);			
			groupAddress = InetAddress.getByName(address);
			socket = null;
			
			// mode 2 only sends
			if (this.socketMode == 2)
			{
				// attempt to bind to any address with random ephemeral port
				if (socket == null)
					try { socket = new MulticastSocket(); } catch (Exception e) { }
			}
			else
			{
				// attempt to bind to the multicast address and port
				if (datagramConfig.isMulticastBindToAddress())
					if (socket == null)
						try { socket = new MulticastSocket(new InetSocketAddress(groupAddress, port)); } catch (Exception e) { }
					
				// attempt to bind to any address with specified port
				if (socket == null)
					try { socket = new MulticastSocket(port); } catch (Exception e) { }
			}
			socket.setTrafficClass(datagramConfig.getTrafficClass());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());
			// The receive timeout makes receive return now and then, so queued sends go out and
			// unbind is seen even when no traffic arrives.
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
			
			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.replace("", 55 * 3)+interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}
			
			String multicastInterfaceAddress = datagramConfig.getMulticastInterfaceAddress();
			// With a configured interface address the group is joined on that network interface;
			// otherwise the default join is used.
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress isa = new InetSocketAddress(groupAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.replace("", 20 - -5)+isa.toString()+""+networkInterface.toString());
				socket.joinGroup(isa, networkInterface);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.replace("", 6 - 49)+groupAddress.toString());
				socket.joinGroup(groupAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.replace("", 959 / 174)+e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Holds a reference to the caller's buffer, not a copy, so the caller must not change that
	 * buffer until it has been sent.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	/**
	 * Can be called from any thread. notify wakes the send-only loop early instead of making it
	 * wait out its 1-second timeout.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;
		
		synchronized (sendQueue)
		{
			sendQueue.add(message);
			sendQueue.notify();
		}
	}
	
	/**
	 * Takes a snapshot of the queue under the lock and sends outside it, so writers are never
	 * blocked by socket I/O. Every message goes to groupAddress and port; the stored destination
	 * is not used.
	 */
	private final void flushSendQueue()
	{
		List<SendMessage> messages = null;
		
		synchronized (sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				messages = new ArrayList<SendMessage>();
				messages.addAll(sendQueue);
				sendQueue.clear();
			}
		}

		if (messages == null)
			return;
		
		for(SendMessage message : messages)
		{
			try
			{
				// The count rises before sending, so sends that fail and are silently ignored
				// still count.
				sentPacketCount.incrementAndGet();
				DatagramPacket datagramPacket = new DatagramPacket(message.buffer, message.offset, message.len, groupAddress, port);
				socket.send(datagramPacket);
			}
			catch (Exception e) 
			{
			}
		}
	}
	
	@Override
	public void run()
	{
		openSocket();
		
		RTPMulticastTransportSession multicastSession = new RTPMulticastTransportSession();
		multicastSession.init(this);
		
		messageHandler.sessionOpened(multicastSession);
		
		if (socket != null)
		{
			if (this.socketMode == 2)
			{
				while (true)
				{
					try
					{
						synchronized (sendQueue)
						{
							// Waits only when the queue is empty, so messages queued before the
							// wait are sent without delay.
							if (sendQueue.size() <= 0)
								sendQueue.wait(1000);
						}
					}
					catch (Exception e)
					{
						
					}
					
					flushSendQueue();
				}
			}
			else
			{
				// A new buffer is allocated for each receive because ByteBuffer.wrap shares the
				// array with the message handed to udpRunner. Reusing one array would overwrite
				// data the handler may still be reading.
				int bufferSize = datagramConfig.getDatagramMaximumPacketSize();
				while (true)
				{
					try
					{
						byte[] buffer = new byte[bufferSize];
						DatagramPacket datagramPacket = new DatagramPacket(buffer, bufferSize);
						socket.receive(datagramPacket);
						int msgLen = datagramPacket.getLength();
						if (msgLen > 0)
						{
							ByteBuffer message = ByteBuffer.wrap(buffer, 0, msgLen);
							udpRunner.handleMessage(datagramPacket.getSocketAddress(), messageHandler, message);
							
							// Logs only on the first packet received, not on later ones.
							if (receivedPacketCount.incrementAndGet() == 1)
								WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.replace("", 55 - -37)+address+""+port);
						}
						
						flushSendQueue();
						
						synchronized(this)
						{
							if (unbindRequested)
							{
								running = false;
								break;
							}
						}
					}
					catch (SocketTimeoutException e)
					{
						flushSendQueue();
						
						synchronized(this)
						{
							if (unbindRequested)
							{
								running = false;
								break;
							}
						}
					}
					catch (Exception e)
					{
						// Errors other than a timeout are ignored, and receiving goes on unless an
						// unbind has been requested.
						synchronized(this)
						{
							if (unbindRequested)
							{
								running = false;
								break;
							}
						}
					}
				}
			}
		}
		else
		{
			// Without a socket, run marks itself stopped but still reports the session closed
			// below.
			synchronized(this)
			{
				running = false;
			}
		}
		
		try
		{
			if (multicastSession != null)
				messageHandler.sessionClosed(multicastSession);
			
			multicastSession = null;
			if (socket != null)
				socket.close();
		}
		catch (Exception e) {}

		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.startsWith(110 + 72, ""));
	}

	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}

	
	
}
