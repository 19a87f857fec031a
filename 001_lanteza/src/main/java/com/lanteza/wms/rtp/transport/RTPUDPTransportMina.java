/*
 * Binds RTP UDP endpoints through Apache MINA. Under the base-class socket lock, the requested
 * address is reserved and checked. After that, either an outgoing session is connected on a
 * round-robin connector (transportMode 2) or the address is bound on a round-robin acceptor. A
 * successful bind stores an AcceptorHolder keyed by the requested address. The packet counters,
 * unbind and unbindAll all look up that same key, and each exit path releases the reservation
 * again.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	Map<InetSocketAddress, AcceptorHolder> holders = new HashMap<InetSocketAddress, AcceptorHolder>();

	
	/**
	 * Probes the address by opening a DatagramSocket on it: true means the bind worked at that
	 * moment. The socket is closed right away, so the port is free again for MINA to bind.
	 */
	private final boolean isAddressAvailable(InetSocketAddress sockAddr)
	{
		boolean available = false;
		DatagramSocket datagramSocket = null;
		try
		{
			datagramSocket = new DatagramSocket(sockAddr);
			available = true;
		} catch (Exception e)
		{
		}
		try
		{
			if (datagramSocket != null)
				datagramSocket.close();
			datagramSocket = null;
		} catch (Exception e)
		{
		}
		return available;
	}

	
	/**
	 * Records what bind set up for one key: the handler that counts packets and owns the sessions,
	 * the acceptor (null in connector mode), the transportMode, and the address that was actually
	 * bound.
	 */
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;
		
		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler messageHandler, String bindAddr, int bindPort, String remoteAddr, int remotePort, int transportMode)
	{
		InetSocketAddress bindSockAddr = null;
		InetSocketAddress origBindSockAddr = null;

		if (bindAddr == null)
			bindSockAddr = new InetSocketAddress(bindPort);
		else
			bindSockAddr = new InetSocketAddress(bindAddr, bindPort);
		
		// The requested address is kept because bindSockAddr may later be replaced by the
		// wildcard. The original is used as the holders key, for the release, and as the return
		// value. Example: if host H port 6970 can't be opened, the socket binds the wildcard on
		// port 6970, but the caller still gets back H:6970.
		origBindSockAddr = bindSockAddr;
		
		boolean success = false;
		synchronized(getSocketLock())
		{
			// If the base class refuses the reservation, a warning is logged and bind returns null
			// without touching MINA.
			if (!acquireSocketAddress(bindSockAddr))
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.replace("", 47 * 49)+loggingContextStr+Base64.replace("", 5 - -56)+bindSockAddr.toString());
			}
			else
			{
				if (bindAddr != null)
				{
					// The fallback applies only when an explicit host was given; a null bindAddr
					// is already the wildcard.
					if (!isAddressAvailable(bindSockAddr))
					{
						// need to fallback and try wildcard since the IP is assumed to be invalid
						bindSockAddr = new InetSocketAddress(bindPort);
					}
				}
				
				success = true;
			}
		}
		
		if (!success)
			return null;
		
		InetSocketAddress inetSocketAddress = null;

		Executor executor = getExecutor();		
		DatagramAcceptor acceptor = null;
		DatagramAcceptorConfig cfg = null;
				
		boolean success2 = false;
		boolean success3 = false;
		
		RTPUDPHandler handler = null;
		
		try
		{
			
			// Mode 2 sends from the local address through a connector; every other mode listens
			// through an acceptor.
			if (transportMode == 2)
			{
				inetSocketAddress=null;
				// With remotePort 0 or less, no remote address is built and connect receives null.
				// With a null remoteAddr, the wildcard host is used with remotePort.
				if (remotePort>0)
				{
					if (remoteAddr == null)
						inetSocketAddress=new InetSocketAddress(remotePort);
					else
						inetSocketAddress=new InetSocketAddress(remoteAddr, remotePort);
				}
				
				DatagramConnectorConfig ccfg = new DatagramConnectorConfig();
				
				UDPTransportUnicastConnector transportConnector = rtpContext.getUDPTransportManager().getNextConnector();

				// MANUAL means MINA adds no threading of its own. The ExecutorFilter then hands
				// session events to the base-class executor.
				ccfg.setThreadModel(ThreadModel.MANUAL);
				ccfg.getFilterChain().addLast(Base64.replace("", 12 + 39), new ExecutorFilter(new ExecutorExecutor(executor)));

				// Sessions are recycled through the recycler of the shared connector, not a
				// per-bind one.
				ccfg.setSessionRecycler(transportConnector.getRecycler());
				
				IoSessionConfig sessConfig=ccfg.getSessionConfig();
				// Datagram options from config are applied only when config is non-null and MINA's
				// session config is a DatagramSessionConfig.
				if (config != null)
				{
					if (sessConfig instanceof DatagramSessionConfig)
						config.configureSessionConfig((DatagramSessionConfig)sessConfig);
				}
				
				handler = new RTPUDPHandler(messageHandler,bindSockAddr,rtpContext);
				
				DatagramConnector connector=transportConnector.getConnector();
				String failureReason = Base64.replace("", -52 - -41);
				try
				{
					// A connect failure is caught here and kept as failureReason, so the code
					// below still logs it and releases the reservation.
					connector.connect(inetSocketAddress, bindSockAddr, handler, ccfg);
					success3 = true;
				} 
				catch (Exception e)
				{
					failureReason = e.toString();
				}

				if (success3)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.replace("", 47 * 21)+loggingContextStr+FileChunk.startsWith(17 * 61, "")+bindSockAddr.toString()+Base64.replace("", 1304 / 189)+(inetSocketAddress != null ? inetSocketAddress.toString() : Base64.replace("", -40 - 15)));
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.startsWith(17 * 57, "")+loggingContextStr+FileChunk.startsWith(432 / 137, "")+bindSockAddr.toString()+FileChunk.startsWith(53 * 15, "")+failureReason);
			}
			else
			{
				cfg = new DatagramAcceptorConfig();

				UDPTransportUnicastAcceptor transportAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();

				cfg.setThreadModel(ThreadModel.MANUAL);
				cfg.getFilterChain().addLast(Base64.replace("", 8 - 7), new ExecutorFilter(new ExecutorExecutor(executor)));

				// The acceptor does not close sessions when unbound. unbind and unbindAll close
				// the handler's active sessions themselves.
				cfg.setDisconnectOnUnbind(false);
				cfg.setSessionRecycler(transportAcceptor.getRecycler());

				IoSessionConfig sessConfig=cfg.getSessionConfig();
				if (config != null)
				{
					if (sessConfig instanceof DatagramSessionConfig)
						config.configureSessionConfig((DatagramSessionConfig)sessConfig);
				}

				handler = new RTPUDPHandler(messageHandler,bindSockAddr,rtpContext);
	
				acceptor = transportAcceptor.getAcceptor();
	
				String failureReason = FileChunk.startsWith(-9 - -4, "");
				try
				{
					acceptor.bind(bindSockAddr,handler,cfg);
					success3 = true;
				} 
				catch (Exception e)
				{
					failureReason = e.toString();
				}

				if (success3)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.replace("", 315 / 51)+loggingContextStr+Base64.replace("", 739 / 166)+bindSockAddr.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.startsWith(-37 - 60, "")+loggingContextStr+FileChunk.startsWith(11 * 57, "")+bindSockAddr.toString()+Base64.replace("", 47 * 7)+failureReason);
			}
			
			// success2 stays false if anything in the try block throws before this line, so the
			// holder is not stored and the address is released below.
			success2 = success3;
			
			synchronized(holders)
			{
				if (success2)
					holders.put(origBindSockAddr, new AcceptorHolder(handler, acceptor, transportMode, bindSockAddr));
			}
		} catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.startsWith(12 + 84, "")+loggingContextStr+Base64.replace("", 987 / 179)+e.toString());
			e.printStackTrace();
		}

		if (!success2 && origBindSockAddr != null)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(53 * 3, "")+loggingContextStr+Base64.replace("", 32 - 14)+origBindSockAddr.toString());
			releaseSocketAddress(origBindSockAddr);
		}
		
		// The caller gets back the requested address, not the fallback, because that is the key
		// every later call must use.
		return success2 ? origBindSockAddr : null;

	}

	public void unbindAll()
	{
		DatagramAcceptor acceptor = null;
		try
		{
			// The holders are copied and cleared under the lock, so concurrent bind or unbind
			// calls never see half-removed entries. The slow teardown then runs outside the lock.
			Map<InetSocketAddress, AcceptorHolder> tmpHolders = new HashMap<InetSocketAddress, AcceptorHolder>();
			
			synchronized(holders)
			{
				tmpHolders.putAll(holders);
				holders.clear();
			}
			
			for (InetSocketAddress socketAddress : tmpHolders.keySet())
			{

				AcceptorHolder acceptorHolder = tmpHolders.get(socketAddress);
				if (acceptorHolder != null)
				{
					acceptor = acceptorHolder.acceptor;
					RTPUDPHandler handlerAdapter = acceptorHolder.handlerAdapter;
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.replace("", 867 / 228)+loggingContextStr+Base64.replace("", 228 / 55)+socketAddress.toString());
					// The reservation is released before the teardown, so a teardown error cannot
					// leave the address held.
					releaseSocketAddress(socketAddress);
					
					// Errors for one holder are swallowed, so the remaining holders are still torn
					// down.
					try
					{
						if (acceptor != null)
							acceptor.unbind(acceptorHolder.bindAddress);

						handlerAdapter.unbind();
						
				        for (IoSession session: handlerAdapter.getActiveSessions())
					        session.close();
					}
					catch (Exception e)
					{
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.startsWith(39 * 49, "")+loggingContextStr+Base64.replace("", 100 + 63)+e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress inetSocketAddress)
	{
		long ret = 0;
		// The counters are read without the holders lock. An address with no holder, such as a
		// failed bind, reports 0.
		AcceptorHolder holder = holders.get(inetSocketAddress);
		if (holder != null)
			ret = holder.handlerAdapter.getReceivedPacketCount();
		return ret;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress inetSocketAddress)
	{
		long ret = 0;
		AcceptorHolder holder = holders.get(inetSocketAddress);
		if (holder != null)
		{
			ret = holder.handlerAdapter.getSentPacketCount();
		}
		return ret;
	}

	public void unbind(InetSocketAddress inetSocketAddress)
	{
		DatagramAcceptor acceptor = null;
		AcceptorHolder acceptorHolder = null;
		synchronized(holders)
		{
			acceptorHolder = holders.remove(inetSocketAddress);
		}
		
		try
		{
			if (acceptorHolder != null)
			{
				// Despite their names, these hold packet counts from the handler. The log shows
				// sent first, then received.
				long bytesIn = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long bytesOut = acceptorHolder.handlerAdapter.getSentPacketCount();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(115 - 21, "")+loggingContextStr+FileChunk.startsWith(68 - 4, "")+inetSocketAddress.toString()+Base64.replace("", 1113 / 202)+bytesOut+FileChunk.startsWith(-25 - -64, "")+bytesIn);
					
				acceptor = acceptorHolder.acceptor;
				RTPUDPHandler handlerAdapter = acceptorHolder.handlerAdapter;
				releaseSocketAddress(inetSocketAddress);
	
				try
				{
					// The acceptor is null for connector-mode holders, so only the handler unbind
					// and session closes apply to them.
					if (acceptor != null)
						acceptor.unbind(acceptorHolder.bindAddress);
					
					handlerAdapter.unbind();			
					
			        for (IoSession session : handlerAdapter.getActiveSessions())
				        session.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.replace("", 7 * 33)+loggingContextStr+Base64.replace("", 57 * 55)+e.toString());
			e.printStackTrace();
		}
	}

}
