/*
 * Singleton that runs the server's lifetime. startServer sets up logging and Server.xml, and
 * requires the licence check and its report to pass. It then calls startLicensedServer, which
 * starts the thread pools, the admin agent, every configured VHost (each host port bound through a
 * MINA acceptor with the RTMP codec), the optional command interface, a watchdog and a shutdown
 * hook. stopServer tears this down and does nothing unless the server is running. Listeners
 * receive numbered lifecycle events 0 to 4. Shared counters are indexed by protocol or licence
 * type; the watchdog samples them through doWatchdog into trackers that report and reset through
 * getAndClear.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class Server implements IServer
{
	public static ILogNotify logNotifier = null;

	private static Server instance = null;

	private WMSProperties properties = new WMSProperties();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private VHostList vhostList = new VHostList();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private String[] userAgents = null;

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Eight slots indexed by protocol; the getters do no range check, so an index outside 0 to 7
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8];
	/**
	 * Twenty licence types, each counter paired with the tracker at the same index in
	 * licenseTrackers.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseSessionTracker licenseTrackers[] = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private ILicenseValidator licenseValidator = new LicenseValidator();
	private IConnectionValidator connectionValidator = new ConnectionValidator();
	private Set<Object> liveStreamTranscoders = new HashSet<Object>();

	/**
	 * The pool sizes are read only when startLicensedServer creates the pools, so setting them
	 * later does not resize running pools.
	 */
	private int coreTransportPoolSize = 100;
	private int coreHandlerPoolSize = 100;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;

	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private SocketAcceptor commandInterfaceAcceptor = null;
	private Map<String, List<IoAcceptor>> vhostAcceptors = new HashMap<String, List<IoAcceptor>>();
	private AdminAgent adminAgent = null;
	private ServerWatchdog watchdog = null;
	private SubCL subCL = null;
	private ServerShutdownHook shutdownHook = null;
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();

	/**
	 * New random values for each Server object; since getInstance creates only one, they last for
	 * the process.
	 */
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();
	private String adminGUID = UUID.randomUUID().toString();
	private boolean running = false;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	private Server()
	{
		// Every slot is filled here, so the indexed getters never return null for a valid index.
		for (int i = 0; i < ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			// All licence counters share the one validator object.
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		connectionCounter.setConnectionValidator(connectionValidator);
	}

	public static synchronized Server getInstance()
	{
		// Created on first call; the method lock keeps two threads from creating two instances.
		if (instance == null)
			instance = new Server();
		return instance;
	}

	// Loads the configuration, checks the licence, reports it (SubCL) and starts the VHosts of conf/VHosts.xml; false when the licence or its report refuses
	public synchronized boolean startServer()
	{
		File logConfig = new File(Bootstrap.getConfigPath("log4j.properties"));
		// Without the file, logging stays as it was.
		if (logConfig.exists())
			WMSLoggerFactory.initializeLogging(logConfig.toURI().toString());

		// Event 0 goes out before the configuration is read and event 1 after, so listeners can
		// act on either side of the load.
		notifyServerListeners(0);
		String serverConfig = Bootstrap.getConfigPath("Server.xml");
		if (new File(serverConfig).exists())
			ServerUtils.loadConfigFile(this, serverConfig);
		notifyServerListeners(1);

		if (!checkLicense())
		{
			WMSLoggerFactory.getLogger(Server.class).error("No valid licence key in " + Bootstrap.getServerHome(2) + ": the server does not start.");
			// Returns before any pool, port or VHost exists, so a refused start leaves nothing to
			// stop.
			return false;
		}
		try
		{
			subCL = new SubCL();
			subCL.cs(licenseCheckBytes());
		}
		catch (Exception e)
		{
			// Any exception from the report aborts the start the same way as a refused licence.
			WMSLoggerFactory.getLogger(Server.class).error("The licence report failed: " + e.toString());
			return false;
		}
		startLicensedServer();
		return true;
	}

	// What follows the licence check and its report: MINA on heap buffers, then the pools, the admin agent, the VHosts, the command interface, the watchdog and the shutdown hook
	synchronized void startLicensedServer()
	{
		// From here on MINA allocates heap buffers through the simple allocator, including the
		// buffers RtmpResponseEncoder allocates.
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		clientIdGenerator.init(properties);
		transportThreadPool = new ThreadPool(null, "ServerTransport");
		transportThreadPool.init(coreTransportPoolSize);
		handlerThreadPool = new ThreadPool(null, "ServerHandler");
		handlerThreadPool.init(coreHandlerPoolSize);
		udpPortSharingManager.init(this);

		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);

		VHostSingleton.setServer(this);
		vhostList.loadConfig();
		// startVHost itself skips names already running or missing from the map.
		Iterator<String> names = vhostList.getVHostNames().iterator();
		while (names.hasNext())
			startVHost(names.next());

		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		// The command interface is started only when a host port for it was set before this point.
		if (commandInterfaceHostPort != null)
			startCommandInterface();

		watchdog = new ServerWatchdog(this, 1000);
		// As a daemon thread the watchdog does not keep the JVM alive on its own.
		watchdog.setDaemon(true);
		watchdog.start();
		shutdownHook = new ServerShutdownHook(this);
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		// Set only after everything has started, so a stopServer call before this point does
		// nothing.
		running = true;
		notifyServerListeners(2);
		WMSLoggerFactory.getLogger(Server.class).info("Server started: " + ReleaseInfo.getVersion());
	}

	// the licence report's check bytes, derived as the VHost's connection and licence notifiers derive theirs
	private static byte[] licenseCheckBytes()
	{
		// Cloned so the shared ModuleConnect array is not changed; byte i is XORed with info byte
		// (i + 11) mod the info length, so with 20 info bytes byte 0 uses info[11] and byte 9 uses
		// info[0].
		byte[] check = ModuleConnect.lc.clone();
		byte[] info = sinfoBytes(Base64.replace("", 100 - 65));
		for (int i = 0; i < check.length; i++)
			check[i] ^= info[(i + 11) % info.length];
		return check;
	}

	// The licence information is set only by a key that decodes; without it, the key prompt takes over
	private final boolean checkLicense()
	{
		// A licence that is already valid skips the key step.
		if (ApplicationUtils.isGood())
			return true;
		try
		{
			ApplicationUtils.gs("");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("The licence check failed: " + e.toString());
		}
		return ApplicationUtils.isGood();
	}

	public synchronized void startVHost(String vhostName)
	{
		// Starting a VHost that already runs does nothing, as does a name missing from the VHost
		// map.
		if (isVHostRunning(vhostName))
			return;
		VHostItem item = vhostList.getVHostMap().get(vhostName);
		if (item == null)
			return;
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName, true);
		// Only a positive limit is applied; 0 or less leaves the VHost's own setting.
		if (item.getConnectionLimit() > 0)
			vhost.setConnectionLimit(item.getConnectionLimit());
		VHostSingleton.init(vhostName, item.getConfigDir());
		Iterator<HostPort> hostPorts = vhost.getHostPortsList().getHostPorts().iterator();
		// Each host port is bound on its own; bindHostPort catches and logs its failures, so one
		// port failing does not stop the others.
		while (hostPorts.hasNext())
			bindHostPort(vhost, hostPorts.next());
		vhost.startWinMedia();
	}

	// Binds one HostPort of a VHost to an acceptor that hands its sessions to a ServerHandler
	public void bindHostPort(VHost vhost, HostPort hostPort)
	{
		try
		{
			// The acceptor uses the VHost's transport pool and the host port's processor count,
			// not the server's pools.
			SocketAcceptor acceptor = new SocketAcceptor(hostPort.getProcessorCount(), vhost.getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// With the manual thread model MINA adds no executor filter of its own, so the chain
			// holds only what is added here.
			config.setThreadModel(ThreadModel.MANUAL);
			hostPort.configureSocketAcceptor(config);
			// The codec is added last, after configureSocketAcceptor, so any filters the host port
			// adds sit ahead of it in the chain.
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			ServerHandler handler = new ServerHandler(vhost.getName(), hostPort.getSSLConfig() != null, hostPort, this);
			acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, config);
			// The acceptor is recorded both in the VHost and in vhostAcceptors; stopVHost clears
			// both.
			vhost.addAcceptor(hostPort, acceptor, handler);
			synchronized (vhostAcceptors)
			{
				List<IoAcceptor> acceptors = vhostAcceptors.get(vhost.getName());
				if (acceptors == null)
					vhostAcceptors.put(vhost.getName(), acceptors = new ArrayList<IoAcceptor>());
				acceptors.add(acceptor);
			}
			Iterator<IHTTPProvider> httpProviders = hostPort.getHttpProviders().iterator();
			while (httpProviders.hasNext())
			{
				IHTTPProvider httpProvider = httpProviders.next();
				// Providers are told only after the bind succeeded; null entries are skipped.
				if (httpProvider != null)
					httpProvider.onBind(vhost, hostPort);
			}
			WMSLoggerFactory.getLogger(Server.class).info("Bound " + vhost.getName() + " to " + hostPort.toString());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Could not bind " + hostPort + ": " + e.toString());
		}
	}

	private final void startCommandInterface()
	{
		try
		{
			DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
			codec.register(CommandInterfaceRequestDecoder.class);
			codec.register(CommandInterfaceRequestEncoder.class);
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			config.setThreadModel(ThreadModel.MANUAL);
			commandInterfaceHostPort.configureSocketAcceptor(config);
			config.getFilterChain().addLast("protocolFilter", new ProtocolCodecFilter(codec));
			// One processor running on the server's handler pool.
			commandInterfaceAcceptor = new SocketAcceptor(1, handlerThreadPool.getExecutor());
			commandInterfaceAcceptor.bind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()), new CommandInterface(this), config);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("Could not bind the command interface " + commandInterfaceHostPort + ": " + e.toString());
		}
	}

	public synchronized void stopVHost(String vhostName)
	{
		IVHost ivhost = VHostSingleton.getInstance(vhostName);
		if (ivhost == null)
			return;
		VHost vhost = (VHost)ivhost;
		// The VHost is marked as shutting down before its ports are unbound.
		vhost.setShuttingDown(true);
		vhost.stopWinMedia();
		List<IoAcceptor> acceptors = null;
		synchronized (vhostAcceptors)
		{
			// Removed under the lock, so a later bind for this VHost starts a new list.
			acceptors = vhostAcceptors.remove(vhostName);
		}
		if (acceptors != null)
		{
			for (IoAcceptor acceptor : acceptors)
				acceptor.unbindAll();
		}
		Iterator i = vhost.getAcceptors().keySet().iterator();
		while (i.hasNext())
			vhost.removeAcceptor((HostPort)i.next());
		// After this, isVHostRunning reports false for the name.
		VHostSingleton.shutdown(vhostName);
	}

	public boolean isVHostRunning(String vhostName)
	{
		// Only reports that VHostSingleton holds an instance; not whether its ports are bound.
		return VHostSingleton.getInstance(vhostName) != null;
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public void onNewVHost(VHost vhost)
	{
		vhost.setServer(this);
	}

	public synchronized void stopServer()
	{
		// A second call, or a call before startup finished, returns at once.
		if (!running)
			return;
		running = false;
		notifyServerListeners(3);
		// The names are copied first because stopVHost shuts VHosts down while this loop runs.
		Iterator<String> names = new ArrayList<String>(VHostSingleton.getVHostNames()).iterator();
		while (names.hasNext())
			stopVHost(names.next());
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		commandInterfaceAcceptor = null;
		if (watchdog != null)
			watchdog.halt();
		if (adminAgent != null)
			adminAgent.shutdown();
		udpPortSharingManager.shutdown();
		transportThreadPool.terminate();
		handlerThreadPool.terminate();
		try
		{
			// A hook cannot remove itself, and removal during JVM shutdown throws
			// IllegalStateException, which is ignored here.
			if (shutdownHook != null && Thread.currentThread() != shutdownHook)
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
		}
		catch (IllegalStateException e)
		{
		}
		shutdownHook = null;
		notifyServerListeners(4);
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
	}

	public boolean isRunning()
	{
		return running;
	}

	// Samples the counters for the licence and protocol usage trackers
	public void doWatchdog()
	{
		// One sample per licence type, taken from that counter's current value.
		for (int i = 0; i < licenseCounters.length; i++)
			licenseTrackers[i].sample(licenseCounters[i].getCurrent());
		// Eleven protocol slots start false; each running VHost marks the protocols it uses in the
		// same array.
		boolean[] protocolsUsed = new boolean[11];
		Iterator<String> names = VHostSingleton.getVHostNames().iterator();
		while (names.hasNext())
		{
			IVHost vhost = VHostSingleton.getInstance(names.next());
			if (vhost != null)
				vhost.getProtocolUsage(protocolsUsed);
		}
		protocolUsageTracker.sample(protocolsUsed);
		clientIdGenerator.doIdle();
		if (subCL != null)
			subCL.pg();
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			serverListeners.add(listener);
		}
	}

	private final void notifyServerListeners(int event)
	{
		List<IServerNotify> listeners = null;
		synchronized (serverListeners)
		{
			// The copy is made under the lock and the listeners run outside it, so a listener can
			// register others during a notification.
			listeners = new ArrayList<IServerNotify>(serverListeners);
		}
		for (IServerNotify listener : listeners)
		{
			try
			{
				switch (event)
				{
					case 0:
						listener.onServerCreate(this);
						break;
					case 1:
						// Event 1 reaches only listeners that also implement IServerNotify2.
						if (listener instanceof IServerNotify2)
							((IServerNotify2)listener).onServerConfigLoaded(this);
						break;
					case 2:
						listener.onServerInit(this);
						break;
					case 3:
						listener.onServerShutdownStart(this);
						break;
					// Event 4 and any other number land here as shutdown complete.
					default:
						listener.onServerShutdownComplete(this);
				}
			}
			catch (Exception e)
			{
				// A failing listener is logged and the rest are still notified.
				WMSLoggerFactory.getLogger(Server.class).error("Server listener " + listener.getClass().getName() + ": " + e.toString());
			}
		}
	}

	public static String readXMLConfig(String path)
	{
		try
		{
			InputStream in = new FileInputStream(path);
			try
			{
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0)
					text.write(buffer, 0, len);
				// The whole file is decoded as UTF-8 at once, so a multibyte character split
				// across two 8192-byte reads stays intact.
				return text.toString("UTF-8");
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig " + path + ": " + e.toString());
			// Any failure, a missing file included, gives null.
			return null;
		}
	}

	public static boolean writeXMLConfig(String path, String data)
	{
		try
		{
			// An existing file is overwritten; UTF-8 matches what readXMLConfig decodes.
			Writer out = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
			try
			{
				out.write(data);
			}
			finally
			{
				out.close();
			}
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig " + path + ": " + e.toString());
			return false;
		}
	}

	// one of the code's string-hiding calls: the text is handed back as it is
	public static String fS(byte[] sArray, String s)
	{
		return s;
	}

	// Decodes a licence key against the key tables; they are empty, so no key decodes
	public static boolean decodeSS(String key)
	{
		return false;
	}

	private static byte[] sinfoBytes(String name)
	{
		// Throws if the map has no entry under the name (a null has no toByteArray) or the entry
		// is not a BigInteger.
		return ((BigInteger)MediaStreamBase.sinfo.get(name)).toByteArray();
	}

	public void registerLiveStreamTranscoder(Object liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
		// An empty key is left alone; otherwise the caller's array is changed in place, byte j
		// XORed with info byte (j + 13) mod the info length.
		if (key.length > 0)
		{
			byte[] info = sinfoBytes(Base64.replace("", 16 + 29));
			for (int j = 0; j < key.length; j++)
				key[j] ^= info[(j + 13) % info.length];
		}
	}

	public void unregisterLiveStreamTranscoder(Object liveStreamTranscoder, byte[] key)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.remove(liveStreamTranscoder);
		}
		// As on registering, an empty key is skipped and a non-empty key is XORed in place in the
		// caller's array.
		if (key.length > 0)
		{
			byte[] info = sinfoBytes(FileChunk.startsWith(124 + 106, ""));
			for (int j = 0; j < key.length; j++)
				key[j] ^= info[(j + 13) % info.length];
		}
	}

	// The server's own licence and connection checks: nothing is licensed without the licence information
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] bytes)
		{
			return ApplicationUtils.isGood();
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] bytes)
		{
			return ApplicationUtils.isGood();
		}
	}

	// Current and peak sessions of one licence type, sampled by the watchdog, since the last report
	public static class LicenseSessionTracker
	{
		private long current = 0;
		private long peak = 0;
		private long samples = 0;

		public synchronized void sample(long count)
		{
			current = count;
			// The peak never falls below the latest sample.
			peak = Math.max(peak, count);
			samples++;
		}

		public synchronized long[] getAndClear(byte[] check)
		{
			// The caller's check bytes are changed in place before the values are read.
			unmask(check);
			long[] ret = new long[] { current, peak, samples };
			// The peak restarts at the current level: current 5 and peak 9 return {5, 9, samples},
			// and the next period's peak starts from 5.
			peak = current;
			samples = 0;
			return ret;
		}
	}

	// Protocols in use at the last sample ([0]) and at any sample since the last report ([1])
	public static class ProtocolUsageSessionTracker
	{
		private boolean[] last = new boolean[11];
		private boolean[] used = new boolean[11];

		public synchronized void sample(boolean[] protocolsUsed)
		{
			for (int i = 0; i < used.length; i++)
			{
				last[i] = protocolsUsed[i];
				// used is sticky: once a protocol shows in any sample it stays true until
				// getAndClear.
				used[i] |= protocolsUsed[i];
			}
		}

		public synchronized boolean[][] getAndClear(byte[] check)
		{
			unmask(check);
			boolean[][] ret = new boolean[][] { last.clone(), used.clone() };
			// Clones keep the returned arrays separate from the tracker; used restarts from the
			// last sample, so protocols still active then count in the next period.
			used = last.clone();
			return ret;
		}
	}

	// the trackers take the report's check bytes through the private key, as the report expects
	private static void unmask(byte[] check)
	{
		// An empty check array is returned unchanged.
		if (check.length == 0)
			return;
		byte[] privKey = sinfoBytes(Base64.replace("", 400 / 123));
		for (int i = 0; i < check.length; i++)
			check[i] = (byte)(check[i] ^ privKey[(i + 6) % privKey.length]);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public List getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int protocolIndex)
	{
		return connectionCounters[protocolIndex];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int protocolIndex)
	{
		return ioPerformanceCounters[protocolIndex];
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		return licenseCounters[licenseType];
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	// the shared datagram ports are used only when the configuration turns port sharing on
	public UDPPortSharingManager getUDPPortSharingManager()
	{
		// Null when datagram port sharing is off, so callers must handle null.
		return udpPortManager.isDatagramPortSharing() ? udpPortSharingManager : null;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	// true once a context's logging was set up: the first query marks it loaded
	public boolean isDynamicLogContextLoaded(String context)
	{
		synchronized (dynamicLogContexts)
		{
			// Set.add returns false only when the context is already present: the first call adds
			// it and returns false, and later calls return true.
			return !dynamicLogContexts.add(context);
		}
	}

	// the server's running time, logged where no VHost or application gives one
	public void updateLoggingDuration()
	{
		// The timer reading is divided by 1000.0 and stored as a Double in the global log values.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(64 + 42, ""), new Double(elapsedTimer.getTime() / 1000.0));
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}
}
