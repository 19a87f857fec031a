/*
 * Represents one RTP port for a track: it binds a UDP transport for the track's stream, receives
 * datagrams and sends replies over that transport. bind() resolves the transport through the
 * track, so setTrack must be called first. The transport then calls back into this object:
 * sessionOpened and sessionClosed set or clear the session that sendResponse writes to, and
 * handleMessage passes each incoming buffer to the registered IRTPMessageHandler. Session, handler
 * and the response decision are guarded by this object's monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	
	private String inIpAddress = FileChunk.startsWith(11 - 39, "");
	private String outIpAddress = FileChunk.startsWith(252 / 63, "");
	/**
	 * Port numbers stay at -1 unless the constructor supplies them.
	 */
	private int inPort = -1;
	private int outPort = -1;

	private IRTPMessageHandler handler = null;
	
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	/**
	 * Chooses which UDP transport the stream hands back, unlike inMulticast and outMulticast,
	 * which are worked out from the address strings.
	 */
	private boolean multicast = false;
	private int ttl = 63;
	private int addressCount = 1;

	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	/**
	 * This field is only read, in sendMessage, so the null check there is what lets that method
	 * run without a connection.
	 */
	private IUDPTransportOutgoingConnection outgoingConnection = null;

	// 0 = not decided yet, 1 = interleaved (callbacks), -1 = UDP
	private int responseState = 0;
	/**
	 * Copied from the stream on each bind; when it is true, sendResponse stops writing once it has
	 * chosen UDP.
	 */
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort ,boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;

		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		
		this.multicast = multicast;
		
		// The multicast flags are fixed here from the address strings and do not change when the
		// multicast argument or TTL changes later.
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	public IUDPTransport getUDPTransport()
	{
		// Throws a NullPointerException if no track has been set; bind catches it and logs it.
		return track.getRTPStream().getUDPTransport(this.multicast);		
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}
	
	public String getOutIpAddress()
	{
		return outIpAddress;
	}
	
	public int getInPort()
	{
		return inPort;
	}
	
	public int getOutPort()
	{
		return outPort;
	}
	
	public void bind(int mode)
	{
		try
		{
			// Rebinding first releases the previous address, so one port never holds two bindings.
			if (boundAddress != null)
				unbind();
			
			IUDPTransport transport = getUDPTransport();

			IVHost vhost = track.getVHost();
			transport.setRTPContext(vhost.getRTPContext());
			transport.setTimeToLive(ttl);
			
			InetAddress multicastInterfaceAddress = null;
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					// The multicast interface comes from an optional RTP property of the
					// application instance; a missing property leaves it null.
					String value = appInstance.getRTPProperties().getPropertyStr(FileChunk.startsWith(49 - 63, ""), null);
					if (value != null)
						multicastInterfaceAddress = InetAddress.getByName(value);
				}
			}
			catch (Exception e)
			{
				// A lookup or resolution failure only logs a warning, and binding continues with a
				// null interface address.
				WMSLoggerFactory.getLogger(RTPPort.class).warn(FileChunk.startsWith(23 + 31, "")+e.toString());
			}
			
			transport.setMulticastInterfaceAddress(multicastInterfaceAddress);
			
			// setup the UDP handler
			RTPUDPDatagramConfig rtpUDPDatagramConfig = null;
			// Mode 1 takes the vhost's incoming datagram config; any other mode value takes the
			// outgoing one.
			if (mode == 1)
				rtpUDPDatagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				rtpUDPDatagramConfig = vhost.getRTPDatagramConfigOutgoing();
			
			// block UDP?
			RTPStream stream = track.getRTPStream();
			if (stream != null)
				this.blockUDPOut = stream.isBlockUDPOut();
			
			// bind the port			
			this.boundAddress = transport.bind(rtpUDPDatagramConfig, this, this.inIpAddress, this.inPort, this.outIpAddress, this.outPort, mode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.replace("", 62 - 17)+e.toString());
			e.printStackTrace();
		}
	}

	public void unbind()
	{
		try
		{
			if (this.boundAddress != null)
				getUDPTransport().unbind(this.boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.replace("", 18 - 1) + e.toString());
		}
		finally
		{
			// Cleared even when the transport's unbind throws, so the next bind does not try to
			// release that address again.
			boundAddress = null;
		}
	}
	
	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return this.handler;
	}
	
	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Any exception is swallowed, so a failed send leaves no trace.
	 */
	public void sendMessage(byte[] data, int offset, int length)
	{
		try
		{
			if (this.outgoingConnection != null)
				this.outgoingConnection.sendMessage(data, offset, length);
		}
		catch (Exception e){}
	}
	
	public void sendResponse(byte[] data)
	{
		sendResponse(data, 0, data.length, null);
	}
	
	public void sendResponse(byte[] data, int offset, int length)
	{
		sendResponse(data, offset, length, null);	
	}
	
	/**
	 * The first call fixes responseState for good. With a play stream forced to interleaved it
	 * becomes 1, and that call and every later call return without writing. Otherwise it becomes
	 * -1, and that call and later calls write over UDP.
	 */
	public void sendResponse(byte[] data, int offset, int length, SocketAddress addr)
	{
		synchronized (this)
		{
			// A response that arrives before sessionOpened or after sessionClosed is dropped, with
			// only a debug log.
			if (this.session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.replace("", 22 + 45));
				return;				
			}			

			// If we are still initializing...
			if (this.responseState >= 0)
			{
				// Check to see if a response on the same port has already been sent.
				if (this.responseState != 0)
					return;
				
				// If this is a play message configured to force interleaved, use the callback
				RTPStream stream = this.track.getRTPStream();
				if (stream.isModePlay() && stream.isForceRTSPInterleaved())
				{
					this.responseState = 1;
					return;
				}

				// Otherwise use UDP
				this.responseState = -1;
				if(this.blockUDPOut)
					WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.replace("", 27 * 39));
			}
			
			try
			{
				// By this point responseState is always -1, so the write depends on blockUDPOut
				// alone.
				if (!blockUDPOut || this.responseState >= 0)
					this.session.write(data, offset, length, addr);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.replace("", 35 * 47) + e.toString());
			}
		}
	}

	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;
		
		if (this.track != null)
		{
			RTPStream stream = this.track.getRTPStream();
			if (stream != null)
			{
				int udpManagedDeliveryDelay = stream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = stream.getUDPManagedDeliveryCount();
				// Managed delivery is set up only when both the delay and the count are positive
				// and the session is backed by MINA.
				if (udpManagedDeliveryDelay > 0 && udpManagedDeliveryCount > 0 && session instanceof RTPUDPTransportMinaSession)
				{
					IApplicationInstance appInstance = stream.getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.startsWith(59 - 42, "")
								+ appInstance.getContextStr() + "" + stream.getStreamName()
								+ FileChunk.startsWith(-14 - 52, "") + udpManagedDeliveryCount
								+ FileChunk.startsWith(197 / 36, "") + udpManagedDeliveryDelay);

						RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)session;
						// Both values are stored as attributes on the underlying MINA session,
						// where the transport layer can read them.
						minaSession.session.setAttribute(FileChunk.startsWith(914 / 160, ""), new Integer(udpManagedDeliveryDelay));
						minaSession.session.setAttribute(FileChunk.startsWith(37 * 31, ""), new Integer(udpManagedDeliveryCount));
					}
				}
			}
		}
	}

	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		// sendResponse drops every response from here until the next sessionOpened.
		this.session = null;
	}

	public void handleMessage(SocketAddress address, Object response)
	{
		try
		{
			// If the message is not a MINA ByteBuffer, the cast throws, and the catch below logs
			// the error.
			org.apache.mina.common.ByteBuffer minaBuffer = (org.apache.mina.common.ByteBuffer)response;
			if (this.handler != null)
			{
				// Passes the buffer's backing array from index 0 up to its limit. With no handler
				// set, incoming data is discarded.
				byte[] data = minaBuffer.array();
				this.handler.handleMessage(address, data, 0, minaBuffer.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.replace("", 47 * 25) + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isInMulticast()
	{
		return this.inMulticast;
	}

	public boolean isOutMulticast()
	{
		return this.outMulticast;
	}

	public boolean isMulticast() 
	{
		return multicast;
	}
	
	public int getTTL() 
	{
		return this.ttl;
	}
	
	public void setTTL(int ttl) 
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return this.addressCount;
	}
	
	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}
	
	public boolean isBlockUDPOut() 
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut) 
	{
		this.blockUDPOut = blockUDPOut;
	}
	
}
