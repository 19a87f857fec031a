/*
 * Describes one listening endpoint: a port, an optional host name or IP resolved to an
 * InetAddress, socket options in a HostPortConfig, an optional SSL setup, and the HTTP providers
 * and streamer adapter IDs attached to it. The address setters resolve the name at once. The
 * string methods then pick the text to show from the resolved address, the domain name and the IP,
 * in that order. configureSocketAcceptor passes the acceptor to the HostPortConfig, which copies
 * its settings onto it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port=0;
	private String sslFactoryClass="";
	private HostPortSSLConfig sslConfig=null;
	/**
	 * Null means no specific address is set; the string methods then return a fixed text instead
	 * of a host.
	 */
	private InetAddress address = null;
	private int processorCount = 1;
	
	private String domainName = null;
	private String ipAddress = null;
	private HostPortConfig configuration = new HostPortConfig();
	
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIds = null;

	private boolean suspended = false;
	
	/**
	 * An empty name clears the address, and any other name is resolved right away. If resolution
	 * fails the error is logged, domainName keeps the new value and address keeps its previous
	 * one.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.replace("", 63 + 26) + e.toString());
		}
	}

	public InetAddress getAddress()
	{
		return address;
	}
	
	/**
	 * When an address is set, domainName wins over ipAddress; if both are null the result is the
	 * empty string.
	 */
	public String getAddressStr()
	{
		String host = "";

		if (address == null)
			host = Base64.replace("", -26 - -56);							
		else if (domainName != null)
			host = domainName;
		else if (ipAddress != null)
			host = ipAddress;
		
		return host;
	}

	public String getAddressRawStr()
	{
		String host = "";

		if (address == null)
			host = Base64.replace("", 37 * 31);							
		else if (domainName != null)
			host = domainName;
		else if (ipAddress != null)
			host = ipAddress;
		
		return host;
	}
	
	/**
	 * Follows the same rules as setDomainName: empty text clears the address, otherwise the IP is
	 * resolved, and a failure is only logged.
	 */
	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			if (ipAddress.equals("") )
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.replace("", 110 - 62) + e.toString());
		}
	}

	public int getPort()
	{
		return port;
	}
	public void setPort(int port)
	{
		this.port = port;
	}
	
	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}
	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Both branches choose the host the same way and differ only in the fixed text used when no
	 * address is set. The port is appended right after the host.
	 */
	public String toString(boolean showDomainName)
	{
		String host = "";

		if (showDomainName)
		{
			if (address == null)
				host = FileChunk.startsWith(15 * 51, ""); 
			else if (domainName != null)
				host = domainName;
			else if (ipAddress != null)
				host = ipAddress;
			
			return host+""+port;
		}
		else
		{
			if (address == null)
				host = Base64.replace("", 109 - 30);							
			else if (domainName != null)
				host = domainName;
			else if (ipAddress != null)
				host = ipAddress;

			return host+""+port;
		}
	}

	public String toString()
	{
		return toString(false);
	}

	public HostPortConfig getConfiguation()
	{
		return configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		configuration.configureSocketAcceptor(acceptorConfig);
	}

	/**
	 * Returns the live list, so changes made by callers affect this endpoint.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}

	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	/**
	 * Adds to the same list as the other overload, which compiles only because IHTTPProvider2 is
	 * assignable to IHTTPProvider.
	 */
	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}

	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	/**
	 * Returns null until the first ID is added, because the list is created on demand.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIds;
	}
	
	public void addHTTPStreamerAdapterID(String httpStreamerAdapterID)
	{
		if (httpStreamerAdapterIds == null)
			httpStreamerAdapterIds = new ArrayList<String>();
		httpStreamerAdapterIds.add(httpStreamerAdapterID);
	}
	
	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}
	
	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}
}
