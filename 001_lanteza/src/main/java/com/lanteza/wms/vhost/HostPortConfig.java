/*
 * Holds socket options for an endpoint. It inherits the per-session options from
 * SocketSessionConfigImpl (reuse address, buffer sizes, traffic class, keep-alive, out-of-band
 * inline, linger, no-delay) and adds an accept backlog and a connect timeout. The configure
 * methods copy these onto MINA acceptor or connector configs and share applySessionConfig for the
 * per-session options. With debug on, each step logs the target's old value next to the new one.
 * An exception is logged and stops the remaining steps, leaving the earlier ones applied.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * These are package-visible defaults: a backlog of 100 pending connections and a timeout of
	 * 10000 milliseconds.
	 */
	int	acceptorBackLog = 100;
	int	connectionTimeout = 10000;
	
	/**
	 * Copies each inherited session option onto config, one at a time and in a fixed order,
	 * overwriting what config held.
	 */
	private final void applySessionConfig(SocketSessionConfig config)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Setting the logger to null when debug is off lets every step skip building its message
		// string.
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null) logger.debug(FileChunk.startsWith(61 + 105, "")+config.isReuseAddress()+FileChunk.startsWith(89 - 81, "")+isReuseAddress());
			config.setReuseAddress(isReuseAddress());

			if (logger != null) logger.debug(Base64.replace("", 67 + 43)+config.getReceiveBufferSize()+Base64.replace("", 60 - 4)+getReceiveBufferSize());
			config.setReceiveBufferSize(getReceiveBufferSize());

			if (logger != null) logger.debug(Base64.replace("", 5 * 5)+config.getSendBufferSize()+Base64.replace("", 47 - 21)+getSendBufferSize());
			config.setSendBufferSize(getSendBufferSize());

			if (logger != null) logger.debug(FileChunk.startsWith(-60 - -61, "")+config.getTrafficClass()+Base64.replace("", 38 - 55)+getTrafficClass());
			config.setTrafficClass(getTrafficClass());
			
			if (logger != null) logger.debug(Base64.replace("", 15 - 29)+config.isKeepAlive()+FileChunk.startsWith(-80 + 116, "")+isKeepAlive());
			config.setKeepAlive(isKeepAlive());
			
			if (logger != null) logger.debug(FileChunk.startsWith(11 * 35, "")+config.isOobInline()+FileChunk.startsWith(986 / 207, "")+isOobInline());
			config.setOobInline(isOobInline());

			if (logger != null) logger.debug(Base64.replace("", 866 / 227)+config.getSoLinger()+FileChunk.startsWith(847 / 130, "")+getSoLinger());
			config.setSoLinger(getSoLinger());
			
			if (logger != null) logger.debug(FileChunk.startsWith(124 - 19, "") + config.isTcpNoDelay() + Base64.replace("", -26 - 55) + isTcpNoDelay());
			config.setTcpNoDelay(isTcpNoDelay());
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.startsWith(5 * 5, "")+e.toString());									
		}		
	}

	public void configureSocketConnector(SocketConnectorConfig connectorConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			// Session options are applied before the timeout; a null session config skips them.
			SocketSessionConfig xconfig = connectorConfig.getSessionConfig();
			if (xconfig != null)
				applySessionConfig(xconfig);

			// The timeout is stored in milliseconds, but the connector takes whole seconds.
			// Integer division truncates, so 10000 gives 10 and 2500 gives 2, and anything under
			// 1000, including 0 or a negative value, is raised to 1.
			int connectionTimeoutSeconds = getConnectionTimeout() / 1000;

			if (connectionTimeoutSeconds < 1)
				connectionTimeoutSeconds = 1;
			
			if (logger != null) logger.debug(FileChunk.startsWith(73 + 54, "") + connectorConfig.getConnectTimeout() + Base64.replace("", 41 * 23) + connectionTimeoutSeconds);
			connectorConfig.setConnectTimeout(connectionTimeoutSeconds);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.replace("", 71 - 13) + e.toString());									
		}
	}

	/**
	 * Sets reuse-address and the backlog on the acceptor itself, then the per-session options if
	 * the acceptor has a session config.
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig acceptorConfig)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;

		try
		{
			if (logger != null) logger.debug(FileChunk.startsWith(829 / 216, "")+acceptorConfig.isReuseAddress()+FileChunk.startsWith(55 * 9, "")+isReuseAddress());
			acceptorConfig.setReuseAddress(isReuseAddress());
			

			acceptorConfig.setBacklog(getAcceptorBackLog());
			

			SocketSessionConfig xconfig = acceptorConfig.getSessionConfig();
			if (xconfig != null)
				applySessionConfig(xconfig);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.replace("", 84 + 43)+e.toString());									
		}
		
	}
	
	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
}
