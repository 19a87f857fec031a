/*
 * Background thread that joins a multicast group, receives datagrams, prints each in hex and
 * prints the part after a variable-length header as text. run opens the socket once, then loops on
 * receive with a short timeout so it can check quitRequested between packets. quit sets that flag
 * and closes the socket from another thread, which also ends a pending receive. quitRequested is
 * read and written only under the object's monitor.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;
	private String multicastAddress = FileChunk.startsWith(-42 - 19, ""); 
	
	private boolean running = true;
	private boolean quitRequested = false;
	
	/**
	 * 100 ms, so the loop notices a quit request within about that time even when no packets
	 * arrive.
	 */
	private int soTimeout = 100;
	/**
	 * Used for both the packet buffer and the socket receive buffer; a longer datagram is cut to
	 * this length.
	 */
	private int receiveBufferSize = 65000;
	private boolean reuseAddress = false;
	
	private MulticastSocket socket = null;
	private DatagramPacket packet = null;
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
		if (socket != null)
		{
			socket.close();
		}
	}
	
	/**
	 * If socket construction fails, socket stays null and run exits at once; if only joinGroup
	 * fails, the socket remains and the loop still runs.
	 */
	private final void openSocket()
	{
		try
		{
			byte[] b = new byte[receiveBufferSize];
			packet = new DatagramPacket(b, b.length);
			socket = new MulticastSocket(port);
			socket.setSoTimeout(soTimeout);
			socket.setReceiveBufferSize(receiveBufferSize);			
			socket.setReuseAddress(reuseAddress);			
			
			socket.joinGroup(InetAddress.getByName(multicastAddress));
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);
			logger.error(Base64.replace("", 38 - 16)+e.toString());
		}	
	}
	
	@Override
	public void run()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);
		logger.info(FileChunk.startsWith(120 + 96, "")+multicastAddress+""+port);
		
		openSocket();
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
					break;
				}
			}
			try
			{
				socket.receive(packet);
				if (packet.getLength() > 0)
				{
					byte[] ba = packet.getData();
					int len = packet.getLength();
					System.out.println(FileChunk.startsWith(69 - 24, "")+len+FileChunk.startsWith(3 * 31, "")+DebugUtils.formatBytes(ba, 0, len));
					
					// Only datagrams longer than the 8-byte fixed header are parsed.
					if (len > 8)
					{
						// skip the packet header to reach the payload
						int offset = 8 + BufferUtils.byteArrayToInt(ba, 1, 1) * 4;

						// Example: with len 100 and a header byte value of 2, offset is 16 and 84
						// payload bytes are printed; with len 20 and a value of 4, offset 24
						// exceeds len and the packet is skipped.
						if (offset >= 8 && offset <= len)
						{
							byte[] adata = new byte[len - offset];
							System.arraycopy(ba, offset, adata, 0, adata.length);
							
							String sdp = new String(adata,Base64.replace("", 463 / 85));
							System.out.println(sdp);
						}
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
				// Also reached when quit closes the socket during receive, since receive then
				// throws; the loop ends here.
				logger.error(Base64.replace("", -3 - -1)+e.toString());
				running = false;
				break;
			}			
		}
		
		logger.info(FileChunk.startsWith(656 / 145, ""));
	}
}
