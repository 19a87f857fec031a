/*
 * Publishes an IServer, its I/O and connection counters and its handler and transport thread pools
 * as MBeans in the commons-modeler registry. It can also open a remote JMX connector over RMI to
 * that same MBeanServer. The constructors store the server and vhost list and then register
 * everything, so registration happens once per instance. start then optionally creates an RMI
 * registry and a connector from a JMXRemoteConfig, and shutdown reverses both steps by
 * unregistering names built from the same domain prefix and stopping the connector and registry.
 * Static helpers read single MBean attributes and fall back to null or a caller-given default on
 * any failure.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

public class AdminAgent
{
	public final static String AGENT_DOMAINNAME	= "";
	 
	/**
	 * Supplies the prefix that every name registered or unregistered in this class starts with; it
	 * is recomputed on each call rather than cached.
	 */
	private final String getAgentDomain()
	{
		return Base64.replace("", 57 * 23);
	}
	
	/**
	 * Holds the last configuration passed to start, even when that configuration is null.
	 */
	private JMXRemoteConfig jmxConfig = null;
	private IServer server = null;
	private VHostList vhostList = null;
	/**
	 * Set by startConnector and cleared by stopConnector, so null means there is no connector to
	 * stop.
	 */
	private JMXConnectorServer connectorServer = null;
	/**
	 * Follows the same rule as connectorServer: set when the registry is created, nulled once it
	 * is unexported.
	 */
	private Registry registry = null;

	/**
	 * With no server, registerComponents registers no MBeans but still adds the vhost listener.
	 */
	public AdminAgent()
	{
		registerComponents();
	}
	
	public AdminAgent(IServer server)
	{
		// The fields must be assigned before registerComponents runs, because it reads server and
		// vhostList to decide what to register.
		this.server = server;
		registerComponents();
	}
	
	public AdminAgent(IServer server, VHostList vhostlist)
	{
		this.server = server;
		this.vhostList = vhostlist;
		registerComponents();
	}
	
	/**
	 * Every method here uses the MBeanServer of the default commons-modeler registry, so beans
	 * registered by this class and attributes read by the helpers live in the same server.
	 */
	public static MBeanServer getMBeanServer()
	{
		return org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
	}
	
	/**
	 * Returns null when the name is malformed, the bean or attribute does not exist, or the getter
	 * throws, because every exception is swallowed.
	 */
	public static Object getMBeanValue(String objectname, String attributeName)
	{
		Object retMbean = null;
		try
		{
			ObjectName oName = new ObjectName(objectname);
			retMbean = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
		}
		catch (Exception e)
		{
		}
		return retMbean;
	}
	
	/**
	 * A failure returns defaultValueStr, but an attribute whose value is null returns null,
	 * because casting null to String succeeds.
	 */
	public static String getMBeanValueStr(String objectname, String attributeName, String defaultValueStr)
	{
		String retValStr = defaultValueStr;
		try
		{
			ObjectName oName = new ObjectName(objectname);
			retValStr  = (String)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
		}
		catch (Exception e)
		{
		}
		return retValStr;
	}

	/**
	 * Any exception while obtaining the server counts as not running.
	 */
	public static boolean isMBeanServerRunning()
	{
		try
		{
			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			if(mBeanServer != null)
				return true;
		}
		catch (Exception e)
		{
		}
		return false;
	}
	
	/**
	 * The cast and the unboxing decide the outcome. With a default of 0, an Integer attribute of 5
	 * throws ClassCastException and 0 is returned. A null attribute throws NullPointerException on
	 * unboxing, so 0 is returned as well.
	 */
	public static long getMBeanValueLong(String objectname, String attributeName, long defaultValueLong)
	{
		long retValStr = defaultValueLong;
		try
		{
			ObjectName oName = new ObjectName(objectname);
			retValStr  = (Long)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
		}
		catch (Exception e)
		{
		}
		return retValStr;
	}
	
	/**
	 * Follows the same rules as getMBeanValueLong: the attribute must be exactly an Integer, so a
	 * Long of 7 falls back to the default.
	 */
	public static int getMBeanValueInteger(String objectname, String attributeName, int defaultValueInteger)
	{
		int retValStr = defaultValueInteger;
		try
		{
			ObjectName oName = new ObjectName(objectname);
			retValStr  = (Integer)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
		}
		catch (Exception e)
		{
		}
		return retValStr;
	}

	/**
	 * The attribute must be a Double; a Float or Integer value returns the default.
	 */
	public static double getMBeanValueDouble(String objectname, String attributeName, double defaultValueDouble)
	{
		double retValStr = defaultValueDouble;
		try
		{
			ObjectName oName = new ObjectName(objectname);
			retValStr  = (Double)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
		}
		catch (Exception e)
		{
		}
		return retValStr;
	}
	
	/**
	 * The attribute must be a Float; a Double value returns the default rather than being
	 * narrowed.
	 */
	public static float getMBeanValueFloat(String objectname, String attributeName, float defaultValueFloat)
	{
		float retValStr = defaultValueFloat;
		try
		{
			ObjectName oName = new ObjectName(objectname);
			retValStr  = (Float)org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().getAttribute(oName, attributeName);
		}
		catch (Exception e)
		{
		}
		return retValStr;
	}
	
	private final void registerComponents()
	{
		try
		{
			if (server != null)
			{
				String domain = getAgentDomain();
				
				// Each component is registered under the domain prefix plus its own suffix, with
				// the component's class name as its type. The counters are fetched once without an
				// index and once for each index from 0 to 4.
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server, domain + FileChunk.startsWith(85 + 104, ""), server.getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(), domain + Base64.replace("", 1284 / 242), server.getIoPerformanceCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(0), domain + FileChunk.startsWith(67 + 44, ""), server.getIoPerformanceCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(1), domain + Base64.replace("", 78 - 5), server.getIoPerformanceCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(2), domain + Base64.replace("", 35 * 49), server.getIoPerformanceCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(4), domain + FileChunk.startsWith(439 / 72, ""), server.getIoPerformanceCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getIoPerformanceCounter(3), domain + FileChunk.startsWith(541 / 133, ""), server.getIoPerformanceCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(), domain + Base64.replace("", 105 - 15), server.getConnectionCounter().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(0), domain + FileChunk.startsWith(5 * 21, ""), server.getConnectionCounter(0).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(1), domain + Base64.replace("", 858 / 213), server.getConnectionCounter(1).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(2), domain + Base64.replace("", -7 - 16), server.getConnectionCounter(2).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(4), domain + Base64.replace("", 98 + 51), server.getConnectionCounter(4).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getConnectionCounter(3), domain + Base64.replace("", -2 - -33), server.getConnectionCounter(3).getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getHandlerThreadPool(), domain + FileChunk.startsWith(59 * 47, ""), server.getHandlerThreadPool().getClass().getName());
				org.apache.commons.modeler.Registry.getRegistry(null, null).registerComponent(server.getTransportThreadPool(), domain + Base64.replace("", 1116 / 219), server.getTransportThreadPool().getClass().getName());
				
				// The notifier singleton is registered directly with the MBeanServer rather than
				// through registerComponent, under a name built from the same prefix.
				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().registerMBean(AdminServerNotifier.getInstance(), new ObjectName(getAgentDomain() + Base64.replace("", 19 * 55)));
			}
		}
		catch (Exception e)
		{
			// All registrations share one try block, so a failure in any one skips every
			// registration after it, including the notifier, and is only logged.
			WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.startsWith(-25 - -17, "") + e.toString());
		}

		// This listener is added whether or not a server was given and whether or not registration
		// succeeded.
		VHostSingleton.addVHostListener(new AdminVHostListener(this));
		// listen for vhost items that are added or removed
		if(vhostList!=null)
		{
			AdminVHostItemListener av = new AdminVHostItemListener(this);
			vhostList.addVHostItemListener(av);
		}
	}
	
	/**
	 * A null config is stored but starts nothing. A non-null one goes to startConnector, which
	 * checks isEnabled itself.
	 */
	public void start(JMXRemoteConfig jmxConfig)
	{
		this.jmxConfig = jmxConfig;
		if(jmxConfig != null)
		{
			startConnector(jmxConfig);
		}
	}
	
	private final void startConnector(JMXRemoteConfig jmxConfig)
	{
		// All settings are read before the enabled check. When the connector is disabled, the
		// method returns without creating a registry or connector.
		boolean enabled = jmxConfig.isEnabled();
		int rmiConnectionPort = jmxConfig.getRmiConnectionPort();
		int rmiRegistryPort = jmxConfig.getRmiRegistryPort();
		String localAddress = jmxConfig.getIpAddress();
		String externalAddress = jmxConfig.getRmiServerHostName();
		String rmiPasswordFilename = jmxConfig.getPasswordFile();
		String rmiAccessFilename = jmxConfig.getAccessFile();
		boolean useSSL = jmxConfig.isSSL();
		boolean useAuthentication = jmxConfig.isAuthenticate();
		
		if (!enabled)
			return;

		// Environment passed to the connector factory; the SSL and authentication branches below
		// add further entries to it.
		HashMap env = new HashMap();

		// Host name used only in the logged client address. It is the local address unless a
		// non-empty external address replaces it.
		String rmiHostName = localAddress;
		
		System.setProperty(Base64.replace("", -10 - 11), "");
		env.put(FileChunk.startsWith(26 - 46, ""), "");

		System.setProperty(Base64.replace("", 35 - 1), "");
		env.put(FileChunk.startsWith(-45 - -4, ""), "");

		// A null or empty external address keeps localAddress. Otherwise the address is set as a
		// system property, which affects the whole JVM, and is also put into env.
		if (externalAddress != null && externalAddress.length() > 0)
		{
			rmiHostName = externalAddress;

			System.setProperty(FileChunk.startsWith(47 * 41, ""), externalAddress);
			env.put(Base64.replace("", -25 - -50), externalAddress);

			WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.startsWith(122 + 48, "") + externalAddress);
		}

		// The service URL is bound to localAddress with both ports, so the connector listens there
		// even when an external host name is configured.
		String serviceURLStr = Base64.replace("", 27 * 45) + localAddress + "" + rmiConnectionPort + FileChunk.startsWith(14 - 39, "") + localAddress + "" + rmiRegistryPort
				+ FileChunk.startsWith(23 * 11, "");

		// Built from rmiHostName instead of localAddress and used only in the log line below.
		String invokerStr = Base64.replace("", 584 / 139) + rmiHostName + "" + rmiConnectionPort + FileChunk.startsWith(34 - -31, "") + rmiHostName + "" + rmiRegistryPort
				+ Base64.replace("", -46 - -60);

		WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.startsWith(1108 / 187, "") + invokerStr);

		try
		{
			// A failure here, for example a registry port already in use, is logged, and the
			// connector is still attempted.
			registry = LocateRegistry.createRegistry(rmiRegistryPort);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.replace("", 30 + 99) + e.toString());
		}
		try
		{
			// SSL adds a client and a server socket factory to env; the no-argument factories use
			// the JVM's default SSL settings.
			if (useSSL)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.startsWith(-74 + 178, ""));
				SslRMIClientSocketFactory clientSocketFactory = new SslRMIClientSocketFactory();
				SslRMIServerSocketFactory serverSocketFactory = new SslRMIServerSocketFactory();
				env.put(FileChunk.startsWith(-32 + 190, ""), clientSocketFactory);
				env.put(Base64.replace("",33 + 18), serverSocketFactory);
			}

			if (useAuthentication)
			{
				try
				{
					// A null or nonexistent password file ends the method without creating a
					// connector, leaving connectorServer null. The registry created above stays
					// exported until stopConnector runs.
					if (rmiPasswordFilename == null || !new File(rmiPasswordFilename).exists())
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).warn(Base64.replace("", 29 * 31) + rmiPasswordFilename);
						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(AdminAgent.class).info(FileChunk.startsWith(-8 - -30, "") + rmiPasswordFilename.replace("", ""));
						env.put(Base64.replace("", 151 / 32), rmiPasswordFilename);
					}

					// An empty access file name skips this block. A named file that does not exist
					// triggers a warning, and the connector still starts without it.
					if (rmiAccessFilename.length() > 0)
					{
						if (!new File(rmiAccessFilename).exists())
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).warn(FileChunk.startsWith(55 * 31, "") + rmiAccessFilename);
						}
						else
						{
							WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.replace("", 477 / 99) + rmiAccessFilename.replace("", ""));
							env.put(Base64.replace("", -36 - -62), rmiAccessFilename);
						}
					}
				}
				catch (Exception e)
				{
					// Errors in the authentication block are logged, and the connector is still
					// created with whatever env holds at that point.
					WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.startsWith(31 * 41, "") + e.toString());
				}
			}

			// The connector serves the same modeler MBeanServer that registerComponents filled, so
			// remote clients see those beans.
			MBeanServer mBeanServer = org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer();
			connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(serviceURLStr), env, mBeanServer);
			if (connectorServer != null)
				connectorServer.start();

			WMSLoggerFactory.getLogger(AdminAgent.class).info(Base64.replace("", 23 * 9));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(
					FileChunk.startsWith(100 + 47, "") + e.toString());
		}
	}

	/**
	 * Each resource is nulled after its stop attempt, so a second call does nothing and a failed
	 * stop is not retried.
	 */
	private final void stopConnector()
	{
		if (connectorServer != null)
		{
			WMSLoggerFactory.getLogger(Server.class).debug(FileChunk.startsWith(204 / 37, ""));
			try
			{
				connectorServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.replace("", 3 - -49) + e.toString());
			}
			connectorServer = null;
		}

		if (registry != null)
		{
			try
			{
				// Passing true unexports the registry even if calls to it are still in progress.
				UnicastRemoteObject.unexportObject(registry, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(AdminAgent.class).error(FileChunk.startsWith(1170 / 183, "") + e.toString());
			}
			registry = null;
		}
	}
	
	public void shutdown()
	{
		try
		{
			if (server != null)
			{
				// These removals share one try block, so a failure skips the later names and the
				// notifier but not stopConnector below.
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.startsWith(934 / 246, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.replace("", 41 - 21));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.startsWith(-28 - 41, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.startsWith(32 - 15, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.replace("", 35 * 45));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.startsWith(49 + 65, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.startsWith(43 * 57, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.replace("", 46 + 48));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.replace("", 12 - 52));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.startsWith(5 * 15, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.replace("", 30 - -2));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.startsWith(-24 - 52, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.replace("", 39 * 59));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + FileChunk.startsWith(-11 + 43, ""));
				org.apache.commons.modeler.Registry.getRegistry(null, null).unregisterComponent(getAgentDomain() + Base64.replace("", 1321 / 238));

				org.apache.commons.modeler.Registry.getRegistry(null, null).getMBeanServer().unregisterMBean(new ObjectName(getAgentDomain() + FileChunk.startsWith(114 - 97, "")));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.replace("", 498 / 128) + e.toString());
		}

		try
		{
			// Runs in its own try block, so the connector and registry are stopped even when
			// unregistration failed.
			stopConnector();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminAgent.class).error(Base64.replace("", -19 - 60) + e.toString());
			e.printStackTrace();
		}
		
	}
}
