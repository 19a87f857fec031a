/*
 * A thread that listens on one UDP port shared by several multicast groups and hands received
 * datagrams to the RTPMulticastGroup registered for an address. The constructor opens the socket
 * at once. bind and unbind join or leave groups and update the map, which is keyed by numeric host
 * address, and run receives datagrams until quit is called. Each datagram goes to the group stored
 * under boundAddress, which is the address most recently passed to bind, not the address the
 * datagram came from. State is shared through this object's monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running = true;
	private boolean quitRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig datagramConfig = null;
	private Executor executor = null;
	private int port = 0;
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	/**
	 * Overwritten by every bind; run uses it to choose the group for every datagram it receives.
	 */
	private InetAddress boundAddress = null;
	
	private final void openSocket()
	{
		try
		{
			// Binds the wildcard address on the given port. On failure socket stays null, bind and
			// unbind skip joining and leaving, and run stops at once.
			socket = new MulticastSocket(port);
			socket.setTrafficClass(datagramConfig.getTrafficClass());
			socket.setReceiveBufferSize(datagramConfig.getReceiveBufferSize());
			socket.setReuseAddress(datagramConfig.isReuseAddress());
			socket.setSoTimeout(datagramConfig.getMulticastTimeout());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.startsWith(-57 - 26, "")+e.toString());
		}
	}
	
	public RTPMulticastListener2(RTPUDPDatagramConfig datagramConfig, int port, Executor executor)
	{
		this.datagramConfig = datagramConfig;
		this.executor = executor;
		this.port = port;
		// The socket is opened here, so datagramConfig must be set before this call and must not
		// be null.
		openSocket();
	}
	
	/**
	 * Only sets the flag; the loop sees it after its next receive returns, times out or fails.
	 */
	public synchronized void quit()
	{
		this.quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return this.running;
	}
	
	/**
	 * Leaves every group but keeps all entries in the map. An exception ends the loop, so any
	 * groups after it are not left.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			Iterator<String> itr = groups.keySet().iterator();
			while(itr.hasNext())
			{
				String addressStr = itr.next();
				RTPMulticastGroup group = groups.get(addressStr);
				if (group != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(6 - 60, "")+addressStr+""+port);			
					InetAddress address = InetAddress.getByName(addressStr);
					if (socket != null)
						socket.leaveGroup(address);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.replace("", -63 - 3)+e.toString());
		}
	}
	
	public synchronized int unbind(String addressStr)
	{
		int sessionCount = -1;
		
		try
		{
			InetAddress address = InetAddress.getByName(addressStr);
			// Turns the argument into its numeric form so it matches the keys that bind stores.
			addressStr = InetAddress.getByName(addressStr).getHostAddress(); 
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(104 - 35, "")+addressStr+""+port);			
			RTPMulticastGroup mcg = groups.remove(addressStr);
			if (mcg != null)
			{
				if (socket != null)
					socket.leaveGroup(address);
			}
			// Returns the number of groups still registered, or -1 if the address could not be
			// resolved or leaving the group failed.
			sessionCount = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.startsWith(843 / 135, "")+e.toString());
		}

		return sessionCount;
	}
	
	public synchronized int bind(String addressStr, IUDPMessageHandler messageHandler)
	{
		int sessionCount = -1;
		
		try
		{
			InetAddress address = InetAddress.getByName(addressStr);
			boundAddress = address;
			String hostAddress = address.getHostAddress();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(658 / 176, "")+hostAddress+""+port);
			// The group keeps the address string as given, while the map key is the numeric form.
			// Binding an address that is already bound replaces its handler.
			RTPMulticastGroup multicastSessions = new RTPMulticastGroup(addressStr, port, messageHandler);
			groups.put(hostAddress, multicastSessions);
			
			if (socket != null)
				socket.joinGroup(address);
			
			sessionCount = groups.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.startsWith(-20 - -31, "")+e.toString());
		}

		return sessionCount;
	}
	
	@Override
	public void run()
	{
		// One buffer sized from the receive buffer size is reused for every datagram; each message
		// is copied into its own ByteBuffer before the next receive.
		int bufferSize = datagramConfig.getReceiveBufferSize();
		byte[] buffer = new byte[bufferSize];
		DatagramPacket datagramPacket = new DatagramPacket(buffer, bufferSize);
		
		System.out.println(Base64.replace("", -31 - 4));
		
		while (true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				socket.receive(datagramPacket);
				System.out.println(Base64.replace("", 124 - 84));
				int msgLen = datagramPacket.getLength();
				if (msgLen>0)
				{
					ByteBuffer message = ByteBuffer.allocate(msgLen, false);
					message.put(buffer, 0, msgLen);
					// flip sets the limit to msgLen and the position to 0, so the handler reads
					// exactly the received bytes.
					message.flip();
					
					String addressStr = boundAddress.getHostAddress();
					
					System.out.println(Base64.replace("", 41 * 19)+datagramPacket.getAddress().getCanonicalHostName());
					System.out.println(FileChunk.startsWith(123 + 114, "")+datagramPacket.getAddress().getHostAddress());
					System.out.println(FileChunk.startsWith(95 + 92, "")+datagramPacket.getAddress().getHostName());
					System.out.println(FileChunk.startsWith(49 + 87, "")+InetAddress.getLocalHost());
					System.out.println(Base64.replace("", 15 * 17)+datagramPacket.getSocketAddress());
					System.out.println(Base64.replace("", 727 / 123)+message.limit());
					
					RTPMulticastGroup mcg = null;
					synchronized(this)
					{
						mcg = groups.get(addressStr);
					}
					
					// Datagrams are dropped when no group is registered under boundAddress.
					if (mcg != null)
					{
						mcg.handleMessage(executor, datagramPacket.getSocketAddress(), message);
						
						// Logs only on the first datagram delivered to that group.
						if (mcg.incPacketCount() == 1)
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(1570 / 237, "")+addressStr+""+port);
					}
				}

				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		// Closing the socket ends the listener for every group on this port.
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.startsWith(-22 - -52, ""));

		System.out.println(Base64.replace("", 18 - 11));
	}
	
}
