/*
 * Decides, for each local UDP address it binds, whether packets arrive through a shared
 * port-sharing manager or through a single dedicated RTP transport, and remembers that choice so
 * unbinding goes back down the same path. init must be called before bind, because bind asks the
 * port-sharing manager whether a port was auto-assigned. The dedicated transport is created lazily
 * on first need, as a multicast or unicast implementation according to the multicast flag. One
 * lock guards both that transport and the map of bound addresses.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport 
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;
	
	/**
	 * Records whether one bound address was handed to the port-sharing manager, so unbind can
	 * route it back to the same owner.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean usesPortSharing = false;
		AddressHolder(InetSocketAddress address, boolean usesPortSharing)
		{
			this.address = address;
			this.usesPortSharing = usesPortSharing;
		}
	}
	/**
	 * Keyed by local address, so binding an address that is already present replaces its earlier
	 * holder.
	 */
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();
	private Object lock = new Object();
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * The multicast flag is read only on first creation, so the transport type is fixed from then
	 * on. The new transport receives this object's context through copyContext before any caller
	 * can use it.
	 */
	private final IUDPTransport getTransport()
	{
		IUDPTransport transport = null;
		
		// Java monitors are reentrant, so bind, unbind and unbindAll can call this while they
		// already hold the same lock.
		synchronized(lock)
		{
			if (this.transport == null)
			{
				if (multicast)
				{
					this.transport = new RTPMulticastTransport();
				}
				else
				{
					this.transport = new RTPUDPTransportMina();		
				}
				
				this.transport.copyContext(this);
			}
			transport = this.transport;
		}
		
		return transport;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig rtpUDPDatagramConfig, IUDPMessageHandler udpMessageHandler, String address, int port, String networkInterface, int audioOrVideo, int defaultTTL)
	{
		IUDPTransport udpTransport = null;
		
		InetSocketAddress localAddress = (address==null) ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
		// Example: with defaultTTL 1 and port 5000 not auto-assigned, port sharing is used. With
		// defaultTTL 1 and an auto-assigned port, or with any TTL other than 1, the dedicated
		// transport is used.
		boolean usesPortSharing = (defaultTTL==1) && (!portSharingManager.isPortAutoAssigned(port));	// check if port sharing needs to be used to receive the packets

		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(FileChunk.startsWith(455 / 83, "") + getLoggingContextStr() + Base64.replace("", 9 * 21) + port + Base64.replace("", 1299 / 212) + (defaultTTL==1) + FileChunk.startsWith(77 + 123, "") + portSharingManager.isPortAutoAssigned(port) + Base64.replace("", 9 * 25) + usesPortSharing);
		
		synchronized(lock)
		{
			if (!usesPortSharing)
				udpTransport = getTransport();
			addressHolders.put(localAddress, new AddressHolder(localAddress, usesPortSharing));
		}
		
		Executor executor = getExecutor();
		
		// The actual bind runs after the lock is released. The holder is already registered, so an
		// unbind that arrives during the bind still finds it.
		if (udpTransport != null)
			udpTransport.bind(rtpUDPDatagramConfig, udpMessageHandler, address, port, networkInterface, audioOrVideo, defaultTTL);
		else
			portSharingManager.bind(this, localAddress, udpMessageHandler, executor, rtpUDPDatagramConfig);
		
		return localAddress;
	}

	protected void unbind(AddressHolder addressHolder, IUDPTransport udpTransport)
	{
		if (addressHolder != null)
		{
			if (!addressHolder.usesPortSharing)
				udpTransport.unbind(addressHolder.address);	
			else
				portSharingManager.unbind(this, addressHolder.address);
		}
	}
	
	/**
	 * An address that was never bound, or was already unbound, gives a null holder, and the
	 * protected unbind then does nothing.
	 */
	public void unbind(InetSocketAddress address)
	{
		IUDPTransport udpTransport = null;
		AddressHolder addressHolder = null;
		
		synchronized(lock)
		{
			addressHolder = addressHolders.remove(address);
			if (addressHolder != null && addressHolder.usesPortSharing == false)
				udpTransport = getTransport();
		}
		
		unbind(addressHolder, udpTransport);
	}

	public void unbindAll()
	{
		List<AddressHolder> addressHolderList = new ArrayList<AddressHolder>();
		IUDPTransport udpTransport = null;
	
		synchronized(lock)
		{
			for(AddressHolder addressHolder : addressHolders.values())
			{
				if (addressHolder != null)
				{
					if (addressHolder.usesPortSharing == false)
						udpTransport = getTransport();
					addressHolderList.add(addressHolder);
				}
			}
			// The map is emptied while the lock is held and the holders are unbound after it is
			// released. Later binds start fresh while the old addresses are still being released.
			addressHolders.clear();
		}
		for(AddressHolder addressHolder : addressHolderList)
		{
			unbind(addressHolder, udpTransport);	
		}
	}

	@Override
	public boolean isMulticast()
	{
		return multicast;
	}


	/**
	 * Changing this after the transport exists alters only what isMulticast reports, not the
	 * transport that was already built.
	 */
	@Override
	public void setMulticast(boolean multicast) 
	{
		this.multicast = multicast;
	}
}
