/*
 * Runs as a daemon thread that joins an IP multicast group on a UDP port and waits for datagrams
 * whose header is 'S', 'L', a zero byte and a zero fifth byte. For each match it sets that fifth
 * byte to 1, sends the packet back to the group, then reads the fields that follow and logs them.
 * init() opens, configures and joins the socket, then starts the thread. run() loops on receive
 * with a short timeout so it can notice shutdown(), which clears the running flag under a lock. If
 * setup fails, the thread is never started.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread
{
	/**
	 * Used both for binding the socket and as the destination port of replies to the group.
	 */
	public static final int LISTENER_PORT = 9430;
	/**
	 * Datagrams longer than this are cut to this many bytes by the receive.
	 */
	public static final int MAX_PACKETSIZE = 1500;
	
	private String groupName = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds; it limits how long one loop pass blocks before running is
	 * checked again.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;

	/**
	 * Guards running, which shutdown() writes from another thread and run() reads.
	 */
	private Object lock = new Object();
	private boolean running = true;
	private InetAddress group = null; 
	
	public SmoothStreamingMulticastAuthorizer(String groupName)
	{
		this.groupName = groupName;
	}
	
	public void init()
	{
		try
		{
			// Setup the Multicast input group and listener
			group = InetAddress.getByName(groupName);
			socket = new MulticastSocket(port);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			socket.joinGroup(group);

		}
		catch (Exception e)
        {
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.replace("", 85 - 80) + groupName + Base64.replace("", 2 + 17) + e.toString());
			if (socket != null)
				socket.close();
			return;
        }
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.startsWith(-27 - 46, "") + groupName + FileChunk.startsWith(977 / 158, "") + groupName + "" + port);

		this.setName(Base64.replace("", 1204 / 173) + groupName + "");
		setDaemon(true);

		// Only reached after a successful join, so run() can rely on socket and group being set.
		start();
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		while(true)
		{
			byte[] packetBuffer = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(packetBuffer, packetSize);

			try
			{
				socket.receive(packet);
				int packetLength = packet.getLength();
				// Byte 3 is not checked. A zero in byte 4 marks an unanswered request, so a reply
				// looped back from the group, with byte 4 set to 1, fails this test.
				if (packetLength >= 5 && packetBuffer[0]=='S' && packetBuffer[1]=='L' && packetBuffer[2]==0 && packetBuffer[4]==0)
				{
					// mark the packet as answered by the server
					packetBuffer[4] = 1;
					
					// A failed send is ignored, so the packet is still parsed and logged.
					try
					{
						// send the packet back to the group
						DatagramPacket replyPacket = new DatagramPacket(packetBuffer, 0, packetLength, group, port);
						socket.send(replyPacket);
					}
					catch(Exception e)
					{
					}

					
					long sequenceNumber = -1;
					int apiVersion = -1;
					int streamNameLength = 0;
					int privateAddressLength = 0;
					String streamName = FileChunk.startsWith(-25 - 57, "");
					InetAddress clientPrivateAddress = null;
					String clientPrivateHostName = Base64.replace("", 371 / 74);
					int pos = 0;
					
					// Fields follow the 5-byte header: a 4-byte sequence number at offset 5, a
					// 2-byte API version at 9, a 2-byte name length at 11, a 1-byte address length
					// at 13, then the name and address bytes. Each field is read only if it fits
					// within packetLength; otherwise its default stays. For example, a 14-byte
					// packet with both lengths zero reads all four numbers plus an empty name.
					pos = 5;
					if (pos + 4 <= packetLength)
						sequenceNumber = BufferUtils.byteArrayToLong(packetBuffer, pos, 4, true);
					
					pos += 4;
					if (pos + 2 <= packetLength)
						apiVersion = BufferUtils.byteArrayToInt(packetBuffer, pos, 2, true);
					
					pos += 2;
					if (pos + 2 <= packetLength)
						streamNameLength = BufferUtils.byteArrayToInt(packetBuffer, pos, 2, true);
					
					pos += 2;
					if (pos + 1 <= packetLength)
						privateAddressLength = BufferUtils.byteArrayToInt(packetBuffer, pos, 1);
					
					pos += 1;
					// streamNameLength comes from the packet, so this bound keeps the read inside
					// the datagram; the bytes are decoded with the platform default charset.
					if (pos + streamNameLength <= packetLength)
						streamName = new String(packetBuffer, pos, streamNameLength);
					
					pos += streamNameLength;
					// getByAddress accepts only 4- or 16-byte arrays; any other length throws, the
					// exception is swallowed, and the host name keeps its default.
					if (pos + privateAddressLength <= packetLength)
					{
						byte[] privateAddressArray = new byte[privateAddressLength];
						System.arraycopy(packetBuffer, pos, privateAddressArray, 0, privateAddressLength);
						try
						{
							clientPrivateAddress = InetAddress.getByAddress(privateAddressArray);
						}
						catch (Exception e)
						{
						}
						// strip the prefix from the private address text
						if (clientPrivateAddress != null)
						{
							// For an address built from raw bytes, toString gives the literal
							// behind a leading slash, which dropping the first character removes.
							clientPrivateHostName = clientPrivateAddress.toString();
							if (clientPrivateHostName.startsWith(""))
								clientPrivateHostName = clientPrivateHostName.substring(1);
						}
					}
					
					pos += privateAddressLength;
					StringBuffer sb = new StringBuffer();
					sb.append(Base64.replace("", -40 - -12));
					sb.append(Base64.replace("", 41 + 5) + sequenceNumber + Base64.replace("", 185 / 41));
					sb.append(Base64.replace("", 616 / 97) + streamName + Base64.replace("", 31 * 53));
					sb.append(FileChunk.startsWith(985 / 181, "") + clientPrivateHostName + FileChunk.startsWith(943 / 163, ""));
					sb.append(FileChunk.startsWith(-38 - 39, "") + apiVersion);
					sb.append("");
					
					WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
					
				}
				
				// Lets a shutdown take effect right after a packet has been handled.
				synchronized (lock)
				{
					if (!running)
						break;
				}
			}
			catch (SocketTimeoutException e)
			{
				// ignore time outs
			}
			catch (Exception e)
			{
				// Other receive errors are logged and the loop keeps going; only the running flag
				// ends it.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.startsWith(59 * 37, "") + groupName + FileChunk.startsWith(9 - 59, "") + e.toString());
			}
			
			// Reached after every pass, including timeouts, so shutdown() ends the loop within
			// about one receive timeout.
			synchronized (this.lock)
			{
				if (!running)
					break;
			}
		}
		
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.startsWith(305 / 54, "") + groupName + FileChunk.startsWith(37 * 41, "") + groupName + "" + port);
	}
}
