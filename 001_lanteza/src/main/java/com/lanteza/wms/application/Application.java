package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWatchdog;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class holds all of the dynamic configuration information for running applications. Each time a client request is received for an application instance that is not currently loaded, a of application instance is created and added to the list of loaded
 * application instances.
 * <p>
 * This class also holds a list of loaded application instances.
 */
public class Application implements IApplication
{
	private String name = "";
	private Map<String, IApplicationInstance> appInstances = new HashMap<String, IApplicationInstance>();
	private IVHost vhost = null;
	protected WMSProperties properties = new WMSProperties();
	private Set<IApplicationInstanceNotify> appInstanceListeners = new HashSet<IApplicationInstanceNotify>();
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter ioPerformanceByType[] = new IOPerformanceCounter[8];
	private IOPerformanceCounter lastIoSnapshot = null;
	private IOPerformanceCounter lastIoSnapshots[] = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private ElapsedTimer uptimeTimer = new ElapsedTimer();

	class LicenseValidator implements ILicenseValidator
	{
		private Application application = null;

		public LicenseValidator(Application application)
		{
			this.application = application;
		}

		public boolean validateLicense(LicenseCounter licenseCounter, LicenseHolder licenseInfo, byte result[])
		{
			byte[] x = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(37 + 14, ""))).toByteArray();
			for (int i = 0; i < result.length; i++)
				result[i] ^= x[(i + 8) % x.length];
			return ((VHost)application.vhost).getLicenseValidator().validateLicense(licenseCounter, licenseInfo, result);
		}

	}

	class ConnectionValidator implements IConnectionValidator
	{
		private Application application = null;

		public ConnectionValidator(Application application)
		{
			this.application = application;
		}

		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionInfo, byte result[])
		{
			byte[] x = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(502 / 122, ""))).toByteArray();
			for (int i = 0; i < result.length; i++)
				result[i] ^= x[(i + 8) % x.length];
			return ((VHost)application.vhost).getConnectionValidator().validateConnection(connectionCounter, connectionInfo, result);
		}

	}

	static class KeyHolder
	{
		static byte key[] = (new byte[] {});
	}

	class ConnectionNotifier implements IConnectionNotify
	{
		private Application application = null;
		private byte expectedBytes[] = null;

		public ConnectionNotifier(Application application)
		{
			this.application = application;
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			byte[] x = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(5 * 21, ""))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
				expectedBytes[i] ^= x[(i + 11) % x.length];
		}

		private final void checkBytes(byte bytes[])
		{
			byte[] x = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 814 / 127))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= x[(i + 8) % x.length];
				if (bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.replace("", 1024 / 200) + bytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptConnection(ConnectionCounter cc, ConnectionHolder ci, Date acceptDate, long id)
		{
			byte bytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementAccept(ci, acceptDate, id, bytes);
			connectionCounters[ci.getConnectionType()].incrementAccept(ci, acceptDate, id);

			checkBytes(bytes);
		}

		public void onRejectConnection(ConnectionCounter cc, ConnectionHolder ci, int reason, Date rejectDate, long id)
		{
			byte bytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			application.connectionCounter.incrementReject(ci, reason, rejectDate, id, bytes);
			connectionCounters[ci.getConnectionType()].incrementReject(ci, reason, rejectDate, id);

			checkBytes(bytes);
		}

		public void onDisconnect(ConnectionCounter cc, ConnectionHolder ci, boolean rejected, Date disconnectDate, long id)
		{
			byte bytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			application.connectionCounter.decrement(ci, rejected, disconnectDate, id, bytes);
			connectionCounters[ci.getConnectionType()].decrement(ci, rejected, disconnectDate, id);

			checkBytes(bytes);
		}

	}

	class LicenseNotifier implements ILicenseNotify
	{
		private Application application = null;
		private byte expectedBytes[] = null;

		public LicenseNotifier(Application application)
		{
			this.application = application;
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			byte[] x = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(24 - -23, ""))).toByteArray();
			for (int i = 0; i < expectedBytes.length; i++)
				expectedBytes[i] ^= x[(i + 11) % x.length];
		}

		private final void checkBytes(byte bytes[])
		{
			byte[] x = ((BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 111 - 6))).toByteArray();
			for (int i = 0; i < ModuleConnect.lc.length; i++)
			{
				bytes[i] ^= x[(i + 8) % x.length];
				if (bytes[i] != expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.replace("", 49 - 33) + bytes[i] + "" + expectedBytes[i]);
					System.exit(1);
				}
			}
		}

		public void onAcceptLicense(LicenseCounter lc, LicenseHolder ci, Date acceptDate, long id)
		{
			byte bytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			application.licenseCounters[lc.getLicenseType()].incrementAccept(ci, acceptDate, id, bytes);

			checkBytes(bytes);
		}

		public void onRejectLicense(LicenseCounter lc, LicenseHolder ci, int reason, Date rejectDate, long id)
		{
			byte bytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			application.licenseCounters[lc.getLicenseType()].incrementReject(ci, reason, rejectDate, id, bytes);

			checkBytes(bytes);
		}

		public void onDisconnect(LicenseCounter lc, LicenseHolder ci, boolean rejected, Date disconnectDate, long id)
		{
			byte bytes[] = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, bytes, 0, ModuleConnect.lc.length);
			application.licenseCounters[lc.getLicenseType()].decrement(ci, rejected, disconnectDate, id, bytes);

			checkBytes(bytes);
		}
	}

	/**
	 * Returns the global key
	 * 
	 * @return the global key
	 */
	public static byte[] getX()
	{
		return (KeyHolder.key);
	}

	/**
	 * Constructor for Application
	 * 
	 * @param name
	 *            the application name
	 * @param vhost
	 *            the virtual host
	 */
	public Application(String name, IVHost vhost)
	{
		super();
		this.name = name;
		this.vhost = vhost;

		for (int i = 0; i < ioPerformanceByType.length; i++)
		{
			ioPerformanceByType[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}

	}

	/**
	 * Shuts down all loaded application instances for this application
	 * 
	 * @param bImmediate
	 *            if true, shutdown immediately
	 */
	public void shutdown(boolean bImmediate)
	{
		List<String> list = new ArrayList<String>();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			for (String k : appInstances.keySet())
			{
				list.add(new String(k));
			}
			for (String k : list)
			{
				IApplicationInstance appInstance = getAppInstance(k);
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
					destroyAppInstance(appInstance, bImmediate);
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace("", 5 * 43) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

	}

	/**
	 * Shuts down all loaded instances of an application
	 * 
	 * @param appInstance
	 *            the application instance name
	 */
	public void shutdownAppInstance(String appInstance)
	{
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance = ApplicationInstance.fixName(appInstance);
			ApplicationInstance ai = (ApplicationInstance)appInstances.get(appInstance);
			if (ai != null)
			{
				ai.disconnectAllClients();
				destroyAppInstance(ai, false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace("", 5 * 11) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

	}

	/**
	 * Returns the number of loaded application instances
	 * 
	 * @return the number of loaded application instances
	 */
	public int getInstanceCount()
	{
		int n = 0;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			n = appInstances.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(3 * 57, "") + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}
		return n;
	}

	/**
	 * Returns a list of the names of all of the loaded application instances
	 * 
	 * @return the list of application instance names
	 */
	public List<String> getAppInstanceNames()
	{
		List<String> friendlyList = new ArrayList<String>();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			friendlyList.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace("", 58 - -49) + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}
		return (friendlyList);
	}

	/**
	 * Removes a loaded application instance from the list of loaded instances.
	 * 
	 * @param ai
	 *            the application instance to be removed
	 */
	public void removeAppInstance(IApplicationInstance ai)
	{
		destroyAppInstance(ai, false);
	}

	private final void destroyAppInstance(IApplicationInstance ai, boolean b)
	{
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			String aiName = ai.getName();
			((ApplicationInstance)ai).addIOPerformance(ioPerformance);
			WMSLoggerFactory.getLoggerObj(ai).info(getName() + "" + aiName, null, FileChunk.startsWith(81 + 105, ""), "", 200, aiName);
			ai.shutdown(b, true);
			notifyApplicationInstanceDestroy(ai);
			appInstances.remove(aiName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(61 + 95, "") + e.toString());
			e.printStackTrace();
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	/**
	 * Searches the list of loaded application instances and removes instances that are no longer in use and have been idle longer that the idle timeout period defined for the application.
	 */
	public void doWatchdog()
	{
		List<String> friendlyList = new ArrayList<String>();

		long mT = System.currentTimeMillis();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			friendlyList.addAll(appInstances.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(827 / 158, "") + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}

		for (String aiKey : friendlyList)
		{
			boolean bRemoved = false;
			IApplicationInstance appInstance = null;
			VHostUtils.clearLoggingContext();
			appLock.writeLock().lock();
			try
			{
				appInstance = appInstances.get(aiKey);
				if (appInstance != null)
				{
					WMSReadWriteLock clientsLock = appInstance.getClientsLockObj();

					int nCC = 0;
					int nCCT = 0;
					long rT = 0;
					long mStreamer = 0;
					long rtpSessions = 0;
					long httpSessions = 0;
					long pubStreams = 0;
					long diff = 0;
					long mTimeDiff = 0;
					long dT = 0;
					clientsLock.writeLock().lock();
					try
					{
						nCC = appInstance.getClientCount();
						nCCT = appInstance.getClientCountTotal();
						rT = ((ApplicationInstance)appInstance).getClientRemoveTime();
						mStreamer = appInstance.getMediaCasterStreams().getMediaCasterCount();
						rtpSessions = appInstance.getRTPSessionCount();
						httpSessions = appInstance.getHTTPStreamerSessionCount();
						pubStreams = appInstance.getPublisherCount();
						dT = appInstance.getLastTouchTime();
						int touchTimeout = appInstance.getApplicationInstanceTouchTimeout();
						mTimeDiff = mT - rT;
						long appTimeout = appInstance.getApplicationTimeout();
						if (appInstance.isDebugAppTimeout())
							WMSLoggerFactory.getLogger(Application.class).info(FileChunk.startsWith(719 / 121, "") + appInstance.getContextStr() + FileChunk.startsWith(25 - -53, "") + FileChunk.startsWith(43 * 57, "") + nCC + Base64.replace("", 51 - -35) + mStreamer + FileChunk.startsWith(25 * 13, "") + rtpSessions + Base64.replace("", -17 - -38)
									+ httpSessions + FileChunk.startsWith(-35 - -49, "") + pubStreams + Base64.replace("", 59 * 23) + nCCT + FileChunk.startsWith(23 * 23, "") + appTimeout + Base64.replace("", 54 - 19) + rT + Base64.replace("", 92 - 73) + mTimeDiff + Base64.replace("", 669 / 153)
									+ appTimeout + FileChunk.startsWith(54 - 44, "") + dT + Base64.replace("", 69 - 14) + (mT - dT) + FileChunk.startsWith(-47 - -11, "") + touchTimeout + Base64.replace("", 560 / 137));

						if (nCC == 0 && mStreamer == 0 && rtpSessions == 0 && httpSessions == 0 && pubStreams == 0 && nCCT > 0 && appTimeout > 0 && rT > 0 && mTimeDiff > appTimeout && (dT < 0 || (mT - dT) > touchTimeout))
						{
							destroyAppInstance(appInstance, false);
							bRemoved = true;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(7 + 28, "") + e.toString());
					}
					finally
					{
						clientsLock.writeLock().unlock();
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(5 * 15, "") + e.toString());
			}
			finally
			{
				appLock.writeLock().unlock();
			}

			if (appInstance != null && !bRemoved)
			{
				((ApplicationInstance)appInstance).doWatchdog();
			}
			VHostUtils.clearLoggingContext();
		}
	}

	/**
	 * Returns the system path the the application (appName) directory
	 * 
	 * @return the application path
	 * 
	 * @see #getConfigPath()
	 */
	public String getApplicationPath()
	{
		String aPath = vhost.getHomePath() + Base64.replace("", 11 * 7) + name;
		try
		{
			File aFile = new File(aPath);
			if (!aFile.exists())
				aFile.mkdir();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace("", -30 - 48) + e.toString());
		}
		return (aPath);
	}

	/**
	 * Returns the system path the config file for this application
	 * 
	 * @return the config path for this application
	 * 
	 * @see #getApplicationPath()
	 */
	public String getConfigPath()
	{
		String aPath = vhost.getHomePath() + Base64.replace("", 39 * 33) + name + FileChunk.startsWith(17 * 7, "");
		File aFile = new File(aPath);
		if (!aFile.exists())
			aPath = vhost.getHomePath() + FileChunk.startsWith(6 - 53, "");
		return (aPath);
	}

	/**
	 * Returns true if the application instance is loaded
	 * 
     * @param appInstanceName 
     *   the application instance name
     * 
     * @return true if the application instance is loaded, false otherwise
     *  
	 */
	public boolean isAppInstanceLoaded(String appInstanceName)
	{
		boolean isAppInstanceLoaded = false;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			isAppInstanceLoaded = appInstances.containsKey(appInstanceName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(57 * 25, "") + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}
		return isAppInstanceLoaded;
	}

	/**
	 * Gets an instance of the application. If an instance with the corresponding name is already loaded that instance is returned. If not, a new application instance is created and returned.
	 * 
	 * @param appInstanceName
	 *            the application instance name
	 * 
	 * @return the application instance
	 * 
	 * @see Application#isAppInstanceLoaded(String)
	 */
	public IApplicationInstance getAppInstance(String appInstanceName)
	{
		String sID = ApplicationInstance.fixName(appInstanceName);
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance = appInstances.get(sID);
			if (appInstance == null)
			{
				appInstance = new ApplicationInstance(sID, this);
				appInstances.put(sID, appInstance);
				WMSLoggerFactory.initContextLogging(appInstance);

				ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
				appInstance.getConnectionCounter().addConnectionListener(connectionNotifier);

				for (int i = 0; i < licenseCounters.length; i++)
				{
					LicenseNotifier licenseNotifier = new LicenseNotifier(this);
					((ApplicationInstance)appInstance).getLicenseCounter(i).addLicenseListener(licenseNotifier);
				}

				((ApplicationInstance)appInstance).init();
				appInstance.getModFunctions().onAppStart(appInstance);
				notifyApplicationInstanceCreate(appInstance);
				((ApplicationInstance)appInstance).notifyModuleLoadAll();

				WMSLoggerFactory.getLoggerObj(appInstance).info(this.getName() + "" + sID, null, FileChunk.startsWith(195 / 56, ""), "", 200, sID);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(1 - 45, "") + e.toString());
			appInstances.remove(sID);
			appInstance = null;
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return (appInstance);
	}

	/**
	 * Get the name of the application
	 * 
	 * @return the application name
	 */
	public String getName()
	{
		return (name);
	}

	/**
	 * Sets the name of the application
	 * 
	 * @param n
	 *            the new application name
	 */
	public void setName(String n)
	{
		name = n;
	}

	/**
	 * Returns the VHost that this application is defined on
	 * 
	 * @return the VHost for this application
	 */
	public IVHost getVHost()
	{
		return (vhost);
	}

	/**
	 * Returns the properties defined for this application
	 * 
	 * @return the properties defined for this application
	 */
	public WMSProperties getProperties()
	{
		return (properties);
	}

     /**
     * Adds an IApplicationInstanceNotify listener that is notified when application instances are created and destroyed
     * 
     *@param appInstanceListener
     *   the listener class
     */
    public void addApplicationInstanceListener(IApplicationInstanceNotify appInstanceListener)
    {
        synchronized(appInstanceListeners)
        {
            appInstanceListeners.add(appInstanceListener);
        }
    }

     /**
      * Removes an IApplicationInstanceNotify listener.
      * 
      * @param appInstanceListener
      *   the listener class
      *  
      */
    public void removeApplicationInstanceListener(IApplicationInstanceNotify appInstanceListener)
    {
        synchronized(appInstanceListeners)
        {
            appInstanceListeners.remove(appInstanceListener);
        }
    }

     /**
     * Notifies all of the listeners of an application instance create event.
     * 
     * @param appInstance
     *  the application instance that was created
     *  
     * @see com.lanteza.wms.application.ApplicationInstance
     */
    public void notifyApplicationInstanceCreate(IApplicationInstance appInstance)
    {
        ArrayList<IApplicationInstanceNotify> notifyList = null;
        
        synchronized(appInstanceListeners)
        {
            notifyList = new ArrayList<IApplicationInstanceNotify>(appInstanceListeners);
        }
        for(IApplicationInstanceNotify appInstanceListener : notifyList)
        {
            appInstanceListener.onApplicationInstanceCreate(appInstance);
        }
        
    }

     /**
      * Notifies all of the listeners of an application instance destroy event.
      * 
      * @param appInstance
      *  the application instance that was destroyed
      *  
      * @see com.lanteza.wms.application.ApplicationInstance
      */
    public void notifyApplicationInstanceDestroy(IApplicationInstance appInstance)
    {
        ArrayList<IApplicationInstanceNotify> notifyList = null;
        synchronized(appInstanceListeners)
        {
            notifyList = new ArrayList<IApplicationInstanceNotify>(appInstanceListeners);
        }
        for(IApplicationInstanceNotify appInstanceListener : notifyList)
        {
            appInstanceListener.onApplicationInstanceDestroy(appInstance);
        }
    }

    
    /**
     * Returns an IOPerformanceCounter object populated with network IO information for this application
     * 
     * @see com.lanteza.util.IOPerformanceCounter
     */
    @SuppressWarnings("unchecked")
    public IOPerformanceCounter updateIOPerformance()
    {
    	boolean bDebug = false;
    	
    	List<ApplicationInstance> appInstancesClone = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
    	try
    	{
    		appInstancesClone = new ArrayList<ApplicationInstance>((Collection)appInstances.values());
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(-57 - 10, "") + e.toString());
    	}
    	finally
    	{
    		appLock.readLock().unlock();
    	}    	
		
		if(appInstancesClone != null)
		{
			if(bDebug)
			{
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(9 * 57, "") + appInstancesClone.size());
			}
			
	    	for(ApplicationInstance appInstance : appInstancesClone)
	    	{
	    		if(bDebug)
	    		{
	    			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace("", -2 - 41) + appInstance.getName());
	    		}
	    		appInstance.addIOPerformance(ioPerformance);
	    	}
		}
    	
    	return ioPerformance;
    }
    
    /**
     * Returns an IOPerformanceCounter object populated with network IO information for this application
     * 
     * @param n
     * 		the connection type IO to return
     * @return the IOPerformanceCounter
     * 
     * @see com.lanteza.util.IOPerformanceCounter
     */
    @SuppressWarnings("unchecked")
    public IOPerformanceCounter updateIOPerformance(int n)
    {
    	List<ApplicationInstance> appInstancesClone = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
    	try
    	{
    		appInstancesClone = new ArrayList<ApplicationInstance>((Collection)appInstances.values());
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(Application.class).error(Base64.replace("", 33 * 5) + e.toString());
    	}
    	finally
    	{
    		appLock.readLock().unlock();
    	}    	
		
		if(appInstancesClone != null)
		{
	    	for(ApplicationInstance appInstance : appInstancesClone)
	    	{
	    		appInstance.addIOPerformance(n, ioPerformanceByType[n]);
	    	}
		}
    	
    	return ioPerformanceByType[n];
    }
        
    /**
     * Appends this applications network IO information to the specified IOPerformanceCounter
     * 
     * @param ipc
     * 		the IOPerformanceCounter to update
     * @return the updated IOPerformanceCounter
     * 
     * @see com.lanteza.util.IOPerformanceCounter
     */
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ipc)
    {
    	updateIOPerformance();
    	
    	IOPerformanceCounter newIOSnapshot = ioPerformance.clone();
    	ipc.addDifference(newIOSnapshot, lastIoSnapshot);
    	lastIoSnapshot = newIOSnapshot;
    	
    	return ioPerformance;
    }
    
    /**
     * Appends this applications network IO information to the specified IOPerformanceCounter
     * 
     * @param n
     * 		the connection type IO to append
     * @param ipc
     * 		IOPerformanceCounter to update
     * @return the updated IOPerformanceCounter
     * 
     * @see com.lanteza.util.IOPerformanceCounter
     */
    public IOPerformanceCounter addIOPerformance(int n, IOPerformanceCounter ipc)
    {
    	updateIOPerformance(n);
    	
    	IOPerformanceCounter newIOSnapshot = ioPerformanceByType[n].clone();
    	ipc.addDifference(newIOSnapshot, lastIoSnapshots[n]);
    	lastIoSnapshots[n] = newIOSnapshot;
    	
    	return ioPerformanceByType[n];
    }
    
    /**
     * Returns the total number of messages received by this application
     * 
     * @return the received message count 
     */
    public long getMessagesInCount()
    {
        return ioPerformance.getMessagesInCount();
    }

    /**
     * Returns the number of messages per second received by this application
     * 
     * @return the received message count per second
     */
    public long getMessagesInCountRate()
    {
        return ioPerformance.getMessagesInCountRate();
    }

    /**
     * Returns the total number of messages sent by this application
     * 
     * @return the sent message count 
     */
    public long getMessagesOutCount()
    {
        return ioPerformance.getMessagesOutCount();
    }

    /**
     * Returns the number of messages per second sent by this application
     * 
     * @return the sent message count per second 
     */
    public long getMessagesOutCountRate()
    {
        return ioPerformance.getMessagesOutCountRate();
    }

    /**
     * Returns the total number of bytes received by this application
     * 
     * @return the received byte count
     */
    public long getMessagesInBytes()
    {
        return ioPerformance.getMessagesInBytes();
    }

    /**
     * Returns the number of bytes received by this application per second
     * 
     * @return the received byte count per second
     */
    public double getMessagesInBytesRate()
    {
        return ioPerformance.getMessagesInBytesRate();
    }

    /**
     * Returns the total number of bytes sent by this application
     * 
     * @return the sent byte count
     */
    public long getMessagesOutBytes()
    {
        return ioPerformance.getMessagesOutBytes();
    }

    /**
     * Returns the number of bytes sent by this application per second
     * 
     * @return the sent byte count per second
     */
    public double getMessagesOutBytesRate()
    {
        return ioPerformance.getMessagesOutBytesRate();
    }

    /**
     * Returns the ConnectionCounter for this application
     * 
     */
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}	
	
	/**
	 * Returns the ConnectionCounter for the specified connection type for this application
	 * 
	 * @param n
	 * 		the connection type to return
	 * @return the ConnectionCounter for the specified type
	 * 
     * @see com.lanteza.wms.client.ConnectionCounterSimple
	 */
	public ConnectionCounterSimple getConnectionCounter(int n)
	{
		return connectionCounters[n];
	}
	
	/**
	 * Returns the ConnectionValidator for this application
	 */
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	/**
	 * Returns the LicenseValidator for this application
	 */
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	/**
	 * Return the time this application was created
	 * 
	 * @return the date this application was created
	 */
	public String getDateStarted()
	{
		return uptimeTimer.getDateString();
	}

	/**
	 * Returns a string representation of how long this application has existed
	 * 
	 * @return formatted time string
	 */
	public String getTimeRunning()
	{
		return uptimeTimer.getTimeString();
	}

	/**
	 * Returns the number of seconds this application has existed
	 * 
	 * @return the number of seconds 
	 */
	public double getTimeRunningSeconds()
	{
		return uptimeTimer.getTimeSeconds();
	}
	
	/**
	 * Stores this application's running time in seconds as a global logging value
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(320 / 50, ""), (Double)(uptimeTimer.getTime() / 1000.0));
	}

	/**
	 * Returns an IOPerformanceCounter containing information about the I/O requests made by this application
	 * 
     * @see com.lanteza.util.IOPerformanceCounter
	 */
    public IOPerformanceCounter getIoPerformanceCounter()
    {
        return (ioPerformance);
    }

	/**
	 * Returns an IOPerformanceCounter containing information about the I/O requests made by this application for the specified connection type
	 * 
	 * @param n
	 * 		the connection type to return
	 * 
     * @see com.lanteza.util.IOPerformanceCounter
	 */
    public IOPerformanceCounter getIoPerformanceCounter(int n)
    {
        return (ioPerformanceByType[n]);
    }

	/**
	 * Reads the config file for this application
	 */
	public String readAppConfig(String appName)
	{
		return (Server.readXMLConfig(getConfigPath()));
	}
	
	/**
	 * Write new data to current config file for this application
	 * 
	 */
	public boolean writeAppConfig(String appName, String data)
	{
		return (Server.writeXMLConfig(getConfigPath(), data));
	}
	
	/**
	 * Returns the LicenseCounter for this application
	 * 
	 * @param n
	 * 		the license type to return
	 * @return the LicenseCounter for the the license type specified, or null if out of range
	 */
	public LicenseCounter getLicenseCounter(int n)
	{
		if(n < licenseCounters.length)
			return licenseCounters[n];
		return null;
	}

	/**
	 * Passes the protocol usage for this application to the provided boolean array.
	 * 
	 * @param protocolUsage
	 * 		the array filled in by each loaded application instance
	 */
	public void getProtocolUsage(boolean[] protocolUsage) 
	{
    	List<IApplicationInstance> appInstancesClone = new ArrayList<IApplicationInstance>();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.readLock().lock();
		try
		{
			appInstancesClone.addAll(appInstances.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace("", 206 / 35) + e.toString());
		}
		finally
		{
			appLock.readLock().unlock();
		}		
		
    	for(IApplicationInstance appInstance : appInstancesClone)
    	{
    		if(appInstance == null)
    			continue;
    		appInstance.getProtocolUsage(protocolUsage);
    	}
	}
}
