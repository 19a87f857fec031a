package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * This class helps manage the UDP acceptors and connectors used for RTP incoming and outgoing traffic.
 */
public class UDPTransportManager {
	
	private IVHost vhost = null;
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;
	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int nextAcceptorIndex = 0;
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int nextConnectorIndex = 0;
	private List<IoSession> sessionsToKill = new ArrayList<IoSession>();

	public UDPTransportManager()
	{
	}
	
	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session)
	{
		synchronized(sessionsToKill)
		{
			sessionsToKill.add(session);
		}
	}
	
	public void doIdle()
	{
		// close the sessions queued by killSession
		List<IoSession> tmpSessions = new ArrayList<IoSession>();
		
		synchronized(sessionsToKill)
		{
			tmpSessions.addAll(sessionsToKill);
			sessionsToKill.clear();
		}		
		for (IoSession session: tmpSessions)
		{
			try
			{
				session.close();
			}
			catch (Exception e)
			{
				
			}
		}
		
		tmpSessions.clear();	
	}
	
	/**
	 * This method round-robin the unicast acceptors for each request.  It makes sure that we spread the demand to accept connections over multiple threads rather than overloading one thread (core).
	 * @return UDPTransportUnicastAcceptor
	 */
	public UDPTransportUnicastAcceptor getNextAcceptor()
	{
		UDPTransportUnicastAcceptor ret = null;
		
		synchronized(lock)
		{
			if (nextAcceptorIndex >= unicastAcceptors.size())
			{
				UDPTransportUnicastAcceptor acceptor = UDPTransportUnicastAcceptor.newInstance(vhost);
				unicastAcceptors.add(acceptor);
			}
			
			ret = unicastAcceptors.get(nextAcceptorIndex);
			nextAcceptorIndex=(nextAcceptorIndex+1)%unicastIncomingProcessorCount;
		}
		
		return ret;
	}
	
	/**
	 * This method round-robin the unicast connectors for each request.  It makes sure that we spread the demand to connect over multiple threads rather than overloading one thread (core).
	 * @return UDPTransportUnicastConnector
	 */
	public UDPTransportUnicastConnector getNextConnector()
	{
		UDPTransportUnicastConnector ret = null;
		
		synchronized(lock)
		{
			if (nextConnectorIndex >= unicastConnectors.size())
			{
				UDPTransportUnicastConnector connector = UDPTransportUnicastConnector.newInstance(vhost);
				unicastConnectors.add(connector);
			}
			
			ret = unicastConnectors.get(nextConnectorIndex);
			nextConnectorIndex=(nextConnectorIndex+1)%unicastOutgoingProcessorCount;
		}

		return ret;
	}	
	

	// GETTERS AND SETTERS
	
	/**
	 * @default 2
	 * @return number of processors allocated to incoming UDP RTP packets
	 */
	public int getUnicastIncomingProcessorCount()
	{
		return unicastIncomingProcessorCount;
	}

	/**
	 * @default 2
	 * @param Set number of processors allocated to incoming UDP RTP packets
	 */
	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount)
	{
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	
	/**
	 * @default 4
	 * @return number of processors allocated to outgoing UDP RTP packets
	 */
	public int getUnicastOutgoingProcessorCount()
	{
		return unicastOutgoingProcessorCount;
	}

	/**
	 * @default 4
	 * @param Set number of processors allocated to outgoing UDP RTP packets
	 */
	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount)
	{
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	
	/**
	 * @default 1
	 * @return number of processors allocated to incoming UDP Multicast RTP packets
	 */
	public int getMulticastIncomingProcessorCount()
	{
		return multicastIncomingProcessorCount;
	}

	/**
	 * @default 1
	 * @param Set number of processors allocated to incoming UDP Multicast RTP packets
	 */
	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount)
	{
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	
	/**
	 * @default 1
	 * @return number of processors allocated to outgoing UDP Multicast RTP packets
	 */
	public int getMulticastOutgoingProcessorCount()
	{
		return multicastOutgoingProcessorCount;
	}

	/**
	 * @default 1
	 * @param Set number of processors allocated to outgoing UDP Multicast RTP packets
	 */
	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount)
	{
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.replace("", -41 - 35));
		sb.append(Base64.replace("", 39 * 47)+unicastIncomingProcessorCount+"");
		sb.append(Base64.replace("", 1555 / 236)+unicastOutgoingProcessorCount+"");
		sb.append(FileChunk.startsWith(21 * 35, "")+multicastIncomingProcessorCount+"");
		sb.append(Base64.replace("", -52 - -18)+multicastOutgoingProcessorCount+"");
		sb.append("");
		
		return sb.toString();
	}

}
