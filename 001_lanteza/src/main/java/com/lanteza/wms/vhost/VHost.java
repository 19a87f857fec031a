/*
 * Runs one virtual host of the media server: it keeps the maps of connected clients and loaded
 * applications, the thread pools, socket acceptors, traffic and license counters, and the lists
 * filled from configuration. The constructor builds the counters and tries an optional plugin;
 * init then loads each configuration file from the host's home folder or, failing that, from the
 * bootstrap configuration URL, and starts the watchdog thread, pools, idle workers and streaming
 * contexts. doWatchdog does one maintenance pass that expires idle clients, unloads applications
 * without instances and rolls up I/O totals. One read-write lock, applicationLock, guards both
 * maps, and shutdown releases everything roughly in reverse.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VHost implements IVHost {
	/**
	 * Client registry keyed by client id. It has no monitor of its own: every read goes through
	 * applicationLock's read side and every change through its write side.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>(); 
    /**
     * Application registry keyed by application name. Entries are created lazily by getApplication
     * and removed only by unloadApplication, both under the write side of applicationLock.
     */
    private Map<String, IApplication> applicationMap = new HashMap<String, IApplication>();
	private ClientID clientIdCounter = new ClientID(100);
	/**
	 * Id sources for net connections and media casters start at 100. getNextNetConnectionId and
	 * getNextMediaCasterId synchronize on these objects while incrementing.
	 */
	private NetConnectionID netConnectionIdCounter = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdCounter = new MediaCasterID(100);
	/**
	 * Milliseconds a client may stay untouched before checkClientTimeout kills it. The check
	 * compares this with differences of System.currentTimeMillis, so the default allows 90
	 * seconds.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = 3000;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * Default read backlog limit of 512 * 1024 = 524288 bytes.
	 */
	private int maximumPendingReadBytes = 512*1024;
	private int maximumSetBufferTime = 0;
	/**
	 * These three idle worker values are copied into IdleWorkersUtil once during init. Changing
	 * them afterwards through the setters does not reach the workers that are already running.
	 */
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000;
    /**
     * A pool size of 0 or less makes init skip creating this host's own pool, and the pool getters
     * then hand out the server's shared pool instead.
     */
    private int coreTransportPoolSize = 100;
    private int coreHandlerPoolSize = 100;
    /**
     * Passed to ioScheduler.init during init, so it must be set before init runs.
     */
    private int fileIOPoolSize = 20;
	private VHostWatchdog watchDogThread = null;
    private HostPortList hostPortsList = new HostPortList();
    private HostPort adminInterfaceHostPort = null;
    private int netConnectionProcessorCount = 2;
    private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
    private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
    private MediaCasterList mediaCasterList = new MediaCasterList();
    private AuthenticationList authenticationList = new AuthenticationList();

	/**
	 * Maps each HostPort to a two-entry map that holds the acceptor and its I/O handler. Every
	 * method except closeHostPort synchronizes on this map before touching it.
	 */
	private Map acceptors = new HashMap();
	private StreamList streamTypes = new StreamList();
    private MediaReaderList mediaReaders = new MediaReaderList();
    private MediaWriterList mediaWriters = new MediaWriterList();
    private String homePath = null;
    /**
     * Besides configuration values, loadPlugin stores the plugin instance and its class here under
     * two fixed keys, and invokePluginMethod reads them back.
     */
    protected WMSProperties properties = new WMSProperties();
    
    private ThreadPool transportThreadPool = null;
    private ThreadPool handlerThreadPool = null;
    
    private String name = null;
    private NetConnectionConnection netConnectionConnection = null;
    private MediaCasterConnection mediaCasterConnection = null;
    
    private Set<IApplicationNotify> applicationNotifiers = new HashSet<IApplicationNotify>();
    private Set<IAcceptorNotify> acceptorNotifiers = new HashSet<IAcceptorNotify>();
    
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Per-protocol I/O totals with eight slots, so any protocol index passed to the indexed
	 * getters and updateIOPerformance must be 0 to 7.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8];

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One LicenseCounter for each license type from 0 to 19. The slot index is also the type
	 * passed to that counter's constructor.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Per-connection-type counters with eight slots. The constructor fills them in the same loop
	 * as ioPerformanceCounters, which only works while both arrays have the same length.
	 */
	private ConnectionCounterSimple connectionCounters[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
    private int connectionLimit = 0;
    
	public Map mp3TagMap = new HashMap();
	
	/**
	 * One lock guards both clientMap and applicationMap. Several methods take the write side and
	 * then call methods that take it again, or take the read side, from the same thread. This code
	 * therefore depends on the lock letting the holding thread in again.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
    private boolean removeApplications = true;
    
    private IdleWorkersUtil idleWorkers = null;
    
    /**
     * Tracks this host's live network sessions. killClient and killRTSPSession scan it and pick
     * sessions by the session info attribute attached to each one.
     */
    private VHostSessionMap sessionMap = new VHostSessionMap(this);
    
    private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Class loaded by setByteArrayOutputStreamBaseClassPath. It stays null when loading fails, and
	 * getOutputStream then returns null.
	 */
	private Class outputStreamClass = null;
	
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	
	private boolean shuttingDown = false;
	private RandomIdGenerator clientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String,IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String,IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	
	/**
	 * Startup streams collected while the configuration is loaded; startStartupStreams and
	 * stopStartupStreams walk this list later.
	 */
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	private boolean startStartupStreams = true;
	
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	/**
	 * The server singleton must already exist when a host is built, because the client id
	 * generator is taken from it here.
	 */
	public VHost(String name)
	{
		this.name = name;
		
		netConnectionConnection = new NetConnectionConnection(this);
		mediaCasterConnection = new MediaCasterConnection(this);
		
		idleWorkers = new IdleWorkersUtil();
		clientIdGenerator = Server.getInstance().getClientIdGenerator();
		// The output stream class is loaded right away, so getOutputStream works even before init
		// is called.
		setByteArrayOutputStreamBaseClassPath(Base64.replace("", 15 * 55));

		// A single loop fills both eight-slot arrays.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}
			
		// Each license counter receives its index as its type and this host's LicenseValidator, so
		// every license check on this host goes through LicenseValidator.validateLicense.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// The plugin is tried last, so its setup method already sees the counters and connection
		// objects built above.
		loadPlugin();
	}
	
	/**
	 * Looks up an optional plugin class by a fixed name, creates an instance and calls a
	 * one-argument setup method with this host. On success it stores the instance and its class in
	 * properties for invokePluginMethod. Any exception, including a missing class, is swallowed.
	 * In that case properties gets no entries, and every later hook call does nothing.
	 */
	private final void loadPlugin()
	{
		try
		{
			Class pluginClass = Class.forName(Base64.replace("", 54 - 30));
			if(pluginClass != null)
			{
				Object pluginObject = pluginClass.newInstance();
				if(pluginObject != null)
				{
					Method pluginMethod = pluginClass.getMethod(Base64.replace("", 28 + 93), IVHost.class);
					if(pluginMethod != null)
					{
						pluginMethod.invoke(pluginObject, this);
						properties.put(Base64.replace("", 150 / 46),pluginObject);
						properties.put(FileChunk.startsWith(214 / 56, ""),pluginClass);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Reads the class and instance that loadPlugin stored and calls the named method with no
	 * arguments. The call is skipped if either entry is missing, and reflection errors are
	 * swallowed, so the hook methods never throw to their callers.
	 */
	private final void invokePluginMethod(String methodName)
	{
		try
		{
			Class pluginClass = (Class)properties.get(FileChunk.startsWith(913 / 242, ""));
			if(pluginClass != null)
			{
				Object pluginObject = properties.get(FileChunk.startsWith(1004 / 208, ""));
				if(pluginObject != null)
				{
					Method pluginMethod = pluginClass.getMethod(methodName);
					if(pluginMethod != null)
					{
						pluginMethod.invoke(pluginObject);
					}
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * init calls initWinMedia as its last step. startWinMedia and stopWinMedia are not called
	 * anywhere in this class and are left to outside callers.
	 */
	public void initWinMedia()
	{
		invokePluginMethod(Base64.replace("", 37 * 51));
	}
	
	public void startWinMedia()
	{
		invokePluginMethod(Base64.replace("", 13 * 25));
	}

	public void stopWinMedia()
	{
		invokePluginMethod(Base64.replace("", -3 - -63));
	}
	
	@NoMBean
	public void setServer(IServer server)
	{
		this.server = server;
	}
	
	@NoMBean
	public void init(String homePath)
	{
		// normalizeHomePath returns its argument unchanged, so homePath is exactly the string the
		// caller passed.
		this.homePath = normalizeHomePath(homePath);        

		// The configuration loads before the steps below read fields such as fileIOPoolSize, the
		// pool sizes and the idle worker settings, so any values set while loading are in place by
		// then.
		loadConfigFiles();
		
    	initLogging();
    	
    	// Marking the watchdog as a daemon thread means it does not keep the JVM running on its
    	// own.
    	watchDogThread = new VHostWatchdog(this, 500);
    	watchDogThread.setName(FileChunk.startsWith(61 - 60, ""));
    	watchDogThread.setDaemon(true);
    	watchDogThread.start();

    	ioScheduler.init(fileIOPoolSize);
    	
        // If the size is not positive, the pool field stays null and the getters fall back to the
        // server's pools.
        if (coreTransportPoolSize > 0)
        {
        	transportThreadPool = new ThreadPool(this,Base64.replace("", 72 - 58)+name);
        	transportThreadPool.init(coreTransportPoolSize);
        }

        if (coreHandlerPoolSize > 0)
        {
        	handlerThreadPool = new ThreadPool(this,Base64.replace("", 39 - -32)+name);
        	handlerThreadPool.init(coreHandlerPoolSize);
        }

        // start the generic worker thread
        idleWorkers.setWorkerCount(getIdleWorkerCount());
        // The idle worker settings are copied here just before the workers start, after the
        // configuration has loaded.
        idleWorkers.setPollFreq(getIdleCheckFrequency());
        idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
        idleWorkers.start();
        
        // The UDP transport manager and both streaming contexts are started only after the pools
        // and idle workers exist.
        udpTransportManager.init(this);
        
        rtpContext.init();
        
        httpStreamerContext.init();

        // The plugin hook runs last, after every subsystem above has started.
        initWinMedia();
	}
	
	/**
	 * Returns false at once when the server is configured from a URL. Otherwise it compares this
	 * host's home with the server home using File.equals, which compares path names rather than
	 * resolved locations, so a relative and an absolute path to the same folder count as
	 * different.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;
		
		String appHomeDir = Bootstrap.getServerHome(1);
		
		return new File(homePath).equals(new File(appHomeDir));
	}
	
	/**
	 * Only a host whose home differs from the server home sets up its own logging. A log
	 * properties file under the host home is used first; if there is none, the bootstrap
	 * configuration URL is used, with the URL-encoded host name as a parameter. With neither
	 * source, logging is left as it is.
	 */
	private final void initLogging()
	{
		if (!isHomePathAppPath())
		{
			String logPropsFilePath = homePath+File.separatorChar+Base64.replace("", 98 - 6)+File.separatorChar+FileChunk.startsWith(681 / 138, "");
			
			if (new File(logPropsFilePath).exists())
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(logPropsFilePath), this);
			else if (Bootstrap.getConfigURL() != null)
			{
				WMSLoggerFactory.initializeLogging(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.replace("", 36 - 33)+URLUtils.encodeValue(getName())+Base64.replace("", -32 - 21)+URLUtils.encodeValue(FileChunk.startsWith(12 - 8, ""))), this);
			}
		}
	}


	public void shutdown()
	{
	    List clientKeys = new ArrayList();

        // clean up all the stream objects
	    rtpContext.shutdown();
	    // The streaming contexts shut down before the idle workers halt and before any client is
	    // killed.
	    httpStreamerContext.shutdown();
    	
        // halt all idle threads
        idleWorkers.halt();

        // The write lock is held while all clients are killed and all applications unloaded, so
        // nothing new can register in either map meanwhile. killClient and unloadApplication take
        // this same lock again from this thread.
        applicationLock.writeLock().lock();
        
        try
        {
            // The ids are copied first because killClient removes entries from clientMap, and
            // removing entries while iterating its live key set would break the iteration.
            clientKeys.addAll(clientMap.keySet());
            Iterator iter = clientKeys.iterator();
            while (iter.hasNext())
			{
				Integer clientId = (Integer)iter.next();
				killClient(clientId.intValue());
			}
            // Shutdown apps.
            clientKeys.clear();
            clientKeys.addAll(applicationMap.keySet());

            iter = clientKeys.iterator();
            while (iter.hasNext())
            {
                String item = (String)iter.next();
                // The names come from the map itself, so this lookup finds the loaded application
                // rather than creating a new one.
                IApplication app = getApplication(item);
                
				// The logging context is cleared before and after each unload, so one
				// application's context does not carry over into the next one's log output.
				VHostUtils.clearLoggingContext();
				
                if (app != null)
					unloadApplication(app, true);

				VHostUtils.clearLoggingContext();
            }
            clientKeys.clear();
        }
        catch (Exception ex)
        {
			// An exception ends this loop, and the remaining clients or applications are skipped.
			// The finally block still releases the lock, and the teardown below still runs.
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(17 * 63, "")+ex.toString());
            ex.printStackTrace();
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        
        // After the lock is released, the watchdog stops and both pools are terminated and set to
        // null, so the pool getters fall back to the server's pools from then on.
        watchDogThread.halt();
        
        if (transportThreadPool != null)
    	{
	        transportThreadPool.terminate();
	        transportThreadPool = null;
    	}
    	
        if (handlerThreadPool != null)
    	{
	        handlerThreadPool.terminate();
	        handlerThreadPool = null;
    	}
	    
        if (ioScheduler != null)
        	ioScheduler.terminate();
        
        // From here on getIOScheduler returns null.
        ioScheduler = null;
	}
	
	/**
	 * Shuts down every instance of the named application, then unloads it with shutdown set to
	 * false, whereas host shutdown passes true. An unknown name does nothing. An exception is
	 * logged and the method returns, and finally still releases the lock.
	 */
	public void shutdownApplication(String applicationName)
	{
        applicationLock.writeLock().lock();
        try
        {
            Application app = (Application)applicationMap.get(applicationName);
            if (app != null)
            {
                String item;
                // The instance names are taken before any instance is shut down, and the loop
                // works through that list.
                List lst = app.getAppInstanceNames();                    
                Iterator iter = lst.iterator();
                while (iter.hasNext())
                {
                    item = (String)iter.next();
                    app.shutdownAppInstance(item);
                }
                unloadApplication(app, false);
            }
        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(1685 / 250, "")+ex.toString());
            return;
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
	}
    
	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName, null);
	}
	
	/**
	 * Null names are replaced by fixed default names. getApplication may load the application if
	 * its folder exists. The result is true only when getAppInstance returns an instance, and any
	 * exception gives false.
	 */
	public boolean startApplicationInstance(String applicationName, String appInstanceName)
	{
		boolean result = false;
		
		applicationLock.writeLock().lock();
        
        try
        {
        	if (applicationName == null)
        		applicationName = FileChunk.startsWith(59 * 35, "");
        	if (appInstanceName == null)
        		appInstanceName = FileChunk.startsWith(13 - 39, "");
        	
        	IApplication app = getApplication(applicationName);
        	
        	if (app != null)
        	{
        		IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
        		
        		if (appInstance != null)
        		{
        			result = true;
        		}
        	}
		}
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(25 + 58, "")+ex.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        
        return result;
	}

	public boolean touchApplicationInstance(String applicationName)
	{
		return touchApplicationInstance(applicationName, null);
	}
	
	/**
	 * Performs the same lookup as startApplicationInstance and then calls touch on the instance.
	 * Returns true only when the instance was found; a missing application or instance, or any
	 * exception, gives false.
	 */
	public boolean touchApplicationInstance(String applicationName, String appInstanceName)
	{
		boolean result = false;
		
		applicationLock.writeLock().lock();
        
        try
        {
        	if (applicationName == null)
        		applicationName = FileChunk.startsWith(297 / 93, "");
        	if (appInstanceName == null)
        		appInstanceName = FileChunk.startsWith(61 * 9, "");
        	
        	IApplication app = getApplication(applicationName);
        	
        	if (app != null)
        	{
        		IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
        		
        		if (appInstance != null)
        		{
        			appInstance.touch();
        			result = true;
        		}
        	}
		}
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", 4 - -20)+ex.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        
        return result;
	}
    
    /**
     * Collects the names of directory entries in the applications folder that pass the filter,
     * then appends any names the bootstrap configuration URL reports. The two sources are not
     * merged, so a name found in both appears twice. createApplication and removeApplication test
     * names against this list.
     */
    public List getApplicationFolderNames()
    {
        List list = new ArrayList();
        String appHome = getHomePath()+FileChunk.startsWith(41 * 3, "");
        File f = new File(appHome);
        if (f.exists())
        {
            // listFiles is only called after exists() has succeeded on the folder.
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++)
            {
                File app = files[i];
                if (app.getName().startsWith("") || !app.exists() || !app.isDirectory())
                    continue;
				list.add(app.getName());
			}
        }

        // Asks the configuration URL with the encoded host name and a fixed identifier as
        // parameters; this runs whether or not the local folder exists.
        if (Bootstrap.getConfigURL() != null)
        	list.addAll(VHostUtils.getApplicationFolders(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), Base64.replace("", 4 - -6)+URLUtils.encodeValue(getName())+FileChunk.startsWith(33 - 6, "")+URLUtils.encodeValue(Base64.replace("", -44 - 48)))));
        
        return list;
    }

	/**
	 * Returns a copy of the loaded application names taken under the read lock, so later loads and
	 * unloads do not change the returned list.
	 */
	public List getApplicationNames()
	{
		List list = new ArrayList();
		
        applicationLock.readLock().lock();
        
        try
        {
			list.addAll(applicationMap.keySet());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(30 - 13, "")+ex.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		return list;
	}
	
	/**
	 * The cast requires the Application class. The application's I/O totals are first added into
	 * the host counter, so host totals keep its traffic after it leaves the map.
	 */
	private final void unloadApplication(IApplication application, boolean shutdown)
	{
		((Application)application).addIOPerformance(ioPerformanceCounter);

		// application.shutdown runs before the lock is taken, unless the caller already holds it,
		// as shutdown, shutdownApplication and removeIdleApplications do.
		application.shutdown(shutdown);
		applicationLock.writeLock().lock();
		
		try
		{
			String name = application.getName();
			applicationMap.remove(name);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(26 + 28, "")+ex.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		// Destroy listeners are told only after the entry has been removed.
		notifyApplicationDestroy(application);
	}
	
	private final String normalizeHomePath(String homePath)
    {
        return homePath;
    }

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
    /**
     * Each block below follows the same pattern: build homePath/folder/file; if that file exists,
     * load it through a file URL; otherwise, if a bootstrap configuration URL is set, load from
     * that URL with the encoded host name and a file identifier added as parameters; otherwise log
     * an error naming the local path. The order of the blocks is fixed, and
     * initHTTPStreamerAdapters runs after all of them.
     */
    private final void loadConfigFiles()
    {
    	String configUrl = Bootstrap.getConfigURL();
    	String pathStr = null;
    	
    	// Stream types go into streamTypes, which getStreamTypes returns.
    	pathStr = homePath+File.separatorChar+Base64.replace("", -18 - -61)+File.separatorChar+FileChunk.startsWith(116 - 13, "");
    	if(new File(pathStr).exists())
    		StreamUtils.loadConfigFile(streamTypes, URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		StreamUtils.loadConfigFile(streamTypes,URLUtils.appendParamsToUrl(configUrl, Base64.replace("", 474 / 88)+URLUtils.encodeValue(getName())+FileChunk.startsWith(5 + 80, "")+URLUtils.encodeValue(FileChunk.startsWith(20 - 27, ""))));
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", 116 - 33)+pathStr);
    	
    	// Media reader definitions fill mediaReaders, which getMediaReaderContentType looks up.
    	pathStr = homePath+File.separatorChar+Base64.replace("", 368 / 61)+File.separatorChar+FileChunk.startsWith(-48 - -33, "");
    	if(new File(pathStr).exists())
    		MediaReaderUtils.loadConfigFile(mediaReaders,URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		MediaReaderUtils.loadConfigFile(mediaReaders,URLUtils.appendParamsToUrl(configUrl, Base64.replace("", 21 + 92)+URLUtils.encodeValue(getName())+FileChunk.startsWith(611 / 175, "")+URLUtils.encodeValue(Base64.replace("", 33 + 41))));
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(51 * 35, "")+pathStr);

    	// Media writer definitions fill mediaWriters.
    	pathStr = homePath+File.separatorChar+FileChunk.startsWith(1403 / 217, "")+File.separatorChar+Base64.replace("", 273 / 58);
    	if(new File(pathStr).exists())
    		MediaWriterUtils.loadConfigFile(mediaWriters,URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		MediaWriterUtils.loadConfigFile(mediaWriters,URLUtils.appendParamsToUrl(configUrl, FileChunk.startsWith(45 - 3, "")+URLUtils.encodeValue(getName())+Base64.replace("", 29 * 61)+URLUtils.encodeValue(Base64.replace("", 89 + 62))));
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(253 / 44, "")+pathStr);
    		
    	// The MP3 tag table fills the public mp3TagMap.
    	pathStr = homePath+File.separatorChar+Base64.replace("", 37 * 53)+File.separatorChar+FileChunk.startsWith(57 * 51, "");
    	if(new File(pathStr).exists())
    		VHostUtils.loadMP3TagMap(mp3TagMap,URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		VHostUtils.loadMP3TagMap(mp3TagMap,URLUtils.appendParamsToUrl(configUrl, Base64.replace("", 52 - 18)+URLUtils.encodeValue(getName())+Base64.replace("", 57 - 9)+URLUtils.encodeValue(FileChunk.startsWith(37 * 7, ""))));
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(284 / 51, "")+pathStr);


    	// The HTTP streamer, packetizer, transcoder and DVR loaders receive the host itself rather
    	// than a list, so they act on it through its methods.
    	pathStr = homePath+File.separatorChar+Base64.replace("", -35 + 100)+File.separatorChar+Base64.replace("", 45 - 54);
    	if(new File(pathStr).exists())
    		HTTPStreamerUtils.loadConfigFile(this,URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		HTTPStreamerUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(configUrl, FileChunk.startsWith(209 / 62, "")+URLUtils.encodeValue(getName())+Base64.replace("", 33 + 21)+URLUtils.encodeValue(FileChunk.startsWith(11 * 61, ""))));
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", 29 - 35)+pathStr);

    	pathStr = homePath+File.separatorChar+FileChunk.startsWith(91 - 66, "")+File.separatorChar+Base64.replace("", 35 + 76);
    	if(new File(pathStr).exists())
    		LiveStreamPacketizerUtils.loadConfigFile(this,URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		LiveStreamPacketizerUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(configUrl, Base64.replace("", 37 * 7)+URLUtils.encodeValue(getName())+Base64.replace("", 51 * 27)+URLUtils.encodeValue(FileChunk.startsWith(-21 - 37, ""))));
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", 1241 / 239)+pathStr);

    	// This block and the DVR block below have no else branch, so nothing is logged when
    	// neither the local file nor the URL is available.
    	pathStr = homePath+File.separatorChar+Base64.replace("", 927 / 140)+File.separatorChar+FileChunk.startsWith(282 / 63, "");
    	if(new File(pathStr).exists())
    		LiveStreamTranscoderUtils.loadConfigFile(this,URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		LiveStreamTranscoderUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(configUrl, FileChunk.startsWith(17 + 29, "")+URLUtils.encodeValue(getName())+FileChunk.startsWith(-49 - -62, "")+URLUtils.encodeValue(Base64.replace("", 53 * 9))));

    	pathStr = homePath+File.separatorChar+Base64.replace("", 386 / 108)+File.separatorChar+Base64.replace("", 11 - -31);
    	if(new File(pathStr).exists())
    		DvrUtils.loadConfigFile(this,URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		DvrUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(configUrl, FileChunk.startsWith(12 - 49, "")+URLUtils.encodeValue(getName())+Base64.replace("", 399 / 97)+URLUtils.encodeValue(Base64.replace("", 67 + 24))));

    	// The host's own settings are loaded through VHostUtils with the host as target.
    	pathStr = homePath+File.separatorChar+FileChunk.startsWith(1577 / 243, "")+File.separatorChar+Base64.replace("", 39 - 36);
    	if(new File(pathStr).exists())
    		VHostUtils.loadConfigFile(this, URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		VHostUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(configUrl, FileChunk.startsWith(694 / 222, "")+URLUtils.encodeValue(getName())+FileChunk.startsWith(10 - 44, "")+URLUtils.encodeValue(FileChunk.startsWith(37 * 63, ""))));
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", -35 - -46)+pathStr);
    	
    	pathStr = homePath+File.separatorChar+FileChunk.startsWith(85 + 49, "")+File.separatorChar+Base64.replace("", -46 - -51);
    	if(new File(pathStr).exists())
    		MediaCasterUtils.loadConfigFile(this, URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		MediaCasterUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(configUrl, FileChunk.startsWith(679 / 100, "")+URLUtils.encodeValue(getName())+FileChunk.startsWith(11 * 35, "")+URLUtils.encodeValue(Base64.replace("", 14 + 102))));
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(25 + 19, "")+pathStr);

    	// RTP settings go into the RTP context, which init only initializes later.
    	pathStr = homePath+File.separatorChar+FileChunk.startsWith(-53 - -51, "")+File.separatorChar+FileChunk.startsWith(9 * 61, "");
    	if(new File(pathStr).exists())
    		RTPUtils.loadConfigFile(getRTPContext(), URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		RTPUtils.loadConfigFile(getRTPContext(),URLUtils.appendParamsToUrl(configUrl, Base64.replace("", 61 * 37)+URLUtils.encodeValue(getName())+FileChunk.startsWith(17 - -29, "")+URLUtils.encodeValue(Base64.replace("", 605 / 90))));
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", -26 + 38)+pathStr);
    	
    	pathStr = homePath+File.separatorChar+Base64.replace("", 444 / 68)+File.separatorChar+FileChunk.startsWith(156 / 33, "");
    	if(new File(pathStr).exists())
    		AuthenticationUtils.loadConfigFile(this, URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		AuthenticationUtils.loadConfigFile(this,URLUtils.appendParamsToUrl(configUrl, Base64.replace("", -54 - 56)+URLUtils.encodeValue(getName())+Base64.replace("", 47 * 47)+URLUtils.encodeValue(FileChunk.startsWith(-34 - 16, ""))));
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(29 * 19, "")+pathStr);

    	// Startup streams are only collected here; starting them is left to startStartupStreams.
    	pathStr = homePath+File.separatorChar+FileChunk.startsWith(46 - 61, "")+File.separatorChar+Base64.replace("", 698 / 178);
    	if(new File(pathStr).exists())
    		VHostUtils.loadStartupStreams(this, URLUtils.pathToFileURL(pathStr));
    	else if (configUrl != null)
    		VHostUtils.loadStartupStreams(this,URLUtils.appendParamsToUrl(configUrl, Base64.replace("", 431 / 93)+URLUtils.encodeValue(getName())+Base64.replace("", 584 / 103)+URLUtils.encodeValue(FileChunk.startsWith(403 / 133, ""))));
    	else
    		WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(49 * 33, "")+pathStr);

    	// This runs after every loader, so every adapter in httpStreamerAdapters at this point is
    	// initialized.
    	initHTTPStreamerAdapters();
    }
    
    @NoMBean
	public StreamList getStreamTypes() {
		return streamTypes;
	}
    
	public int getClientTimeout() {
		return clientTimeout;
	}

	/**
	 * Synchronizing on the counter object makes the increment atomic among threads that call this
	 * method.
	 */
	public int getNextNetConnectionId()
	{
		synchronized(netConnectionIdCounter)
		{
			return netConnectionIdCounter.incNetConnectionID();
		}
	}

	public int getNextMediaCasterId()
	{
		synchronized(mediaCasterIdCounter)
		{
			return mediaCasterIdCounter.incMediaCasterID();
		}
	}
	
    /**
     * An index of -1 asks for a new client. With create true, a fresh id is taken from the
     * server-wide generator outside the lock, then a Client is built and registered under the
     * write lock. With create false, -1 returns null. Any other index is a plain lookup under the
     * read lock and returns null when the id is unknown.
     */
    @NoMBean
    public IClient getClient(int index, boolean create)
    {
    	IClient client = null;
    	
    	if (index == -1)
    	{
    		if (create)
    		{
        		int clientId = clientIdGenerator.getNextId();
        		
    			applicationLock.writeLock().lock();
    			
    			try
    			{
    				client = new Client(this, clientId);
    				// If the Client constructor throws, the error is logged, nothing is registered
    				// and null is returned.
    				clientMap.put(new Integer(clientId), client);
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", 9 * 5)+ex.toString());
                }
                finally
                {
                    applicationLock.writeLock().unlock();
                }
    		}              
        }
    	else
    	{
    		applicationLock.readLock().lock();
    		client = clientMap.get(new Integer(index));
    		applicationLock.readLock().unlock();
    	}
        
        return client;
    }
    
    /**
     * Moves a client from its current host to this one in two steps. First the entry is removed
     * from the old host's map under the old host's lock. Then reparentClient is called on the
     * client and the client is inserted here under this host's lock. The two locks are never held
     * together, so for a short time the client is in neither map.
     */
    @NoMBean
    public void reparentClient(IClient client)
    {
    	// The client's current host must be a VHost, since its lock and map are used directly.
    	VHost oldVHost = (VHost)client.getVHost();
    	oldVHost.applicationLock.writeLock().lock();
    	int clientId = client.getClientId();
    	
    	try 
    	{
			oldVHost.clientMap.remove(new Integer(clientId));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(504 / 97, "")+ex.toString());
		}
		finally
		{
			oldVHost.applicationLock.writeLock().unlock();
		}
    	
        // The client keeps its id, which is used as the key here as well.
        applicationLock.writeLock().lock();

        try
        {
    		client.reparentClient(this);
            clientMap.put(new Integer(clientId), client);
        }
        catch (Exception ex)
        {
            WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", 31 + 112)+ex.toString());
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
    }
    
    @NoMBean
    public IClient getClient(int index)
    {
    	return getClient(index,false);
    }

	/**
	 * The names are copied under the read lock, so unloading can change the map without disturbing
	 * this loop. Each application first runs its own watchdog pass and is then unloaded, under the
	 * write lock, if it has no instances left.
	 */
	private final void removeIdleApplications()
	{
	    applicationLock.readLock().lock();
	    List appNames = new ArrayList(applicationMap.keySet());
		applicationLock.readLock().unlock();
	    
		for(int i=0;i<appNames.size();i++)
        {
            // If an application was unloaded elsewhere after the copy was made but its folder
            // still exists, this lookup loads it again.
            Application app = (Application)getApplication((String)appNames.get(i));
            if (app != null)
            {
				VHostUtils.clearLoggingContext();
				
                app.doWatchdog();

            	WMSReadWriteLock appInstancesLock = getApplicationLock();
            	// The instance count is read and the unload done under the write lock, so no other
            	// thread taking this lock can run between the check and the removal.
            	appInstancesLock.writeLock().lock();
    			
    			try
    			{
    				if (app.getInstanceCount() == 0)
                        unloadApplication(app, false);
                }
                catch (Exception ex)
                {
					WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(-54 - 46, "")+ex.toString());
                }
                finally
                {
    				appInstancesLock.writeLock().unlock();
                }

                VHostUtils.clearLoggingContext();
            }
        }

        appNames.clear();
	}

    /**
     * One maintenance pass in six steps, each in its own try block, so a failure is logged and the
     * next step still runs. The order is client timeouts, idle application removal, I/O roll-up,
     * UDP transport idle work, the RTP watchdog and the HTTP streamer watchdog. The local flag d
     * is false, so the info logs never run.
     */
    @NoMBean
	public void doWatchdog()
	{
    	boolean d = false;
    	
    	try
    	{
        	if (d)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace("", -63 + 72));
        	checkClientTimeout();
    	}
    	catch (Exception ex)
    	{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace("", 11 * 57)+ex.toString());
    	}
    	
        try
        {
        	if (d)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace("", 634 / 180));
        	removeIdleApplications();
        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace("", 676 / 128)+ex.toString());
        }

        try
        {
        	if (d)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(21 * 55, ""));
        	updateApplicationIOPerformance();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace("", 49 * 11)+ex.toString());
		}
        
        try
        {
        	getUDPTransportManager().doIdle();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(1517 / 217, "")+ex.toString());
		}

        try
        {
        	getRTPContext().doWatchdog();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(2 - -39, "")+ex.toString());
		}

        try
        {
        	getHTTPStreamerContext().doWatchdog();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace("", 21 * 21)+ex.toString());
		}
	}

    /**
     * The application list is copied under the read lock, and updateIOPerformance is called on
     * each application outside it, so slow updates do not hold the lock.
     */
    @NoMBean
	public void updateApplicationIOPerformance()
    {
    	boolean d = false;
    	
    	applicationLock.readLock().lock();
    	List instances = new ArrayList(applicationMap.values());
    	applicationLock.readLock().unlock();

    	if (d)
    		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.replace("", 351 / 110)+instances.size());
    	
    	Iterator iterator = instances.iterator();
    	Application app = null;
    	
    	while(iterator.hasNext())
    	{
    		app = (Application)iterator.next();
        	if (d)
        		WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.startsWith(43 - -34, "")+app.getName());
    		app.updateIOPerformance();
    	}    	
    }
    
    /**
     * Works in two phases: it first gathers the ids to kill, then kills them, so killClient never
     * runs during the scan. A client qualifies when it is not waiting for I/O, has a nonzero touch
     * time and has gone untouched for more than clientTimeout. With 90000, a client touched at
     * 1,000,000 and checked at 1,095,000 has a gap of 95,000 and is killed; checked at 1,080,000
     * it survives.
     */
    @NoMBean
    public void checkClientTimeout()
	{
		long curTime = System.currentTimeMillis();

		List toKill = null;

		List clientKeys = new ArrayList();
		
		applicationLock.readLock().lock();
        
		clientKeys.addAll(clientMap.keySet());
        
        applicationLock.readLock().unlock();
		
		Iterator clients = clientKeys.iterator();
		
		while (clients.hasNext())
		{
			Integer cidInt = (Integer)clients.next();
			applicationLock.readLock().lock();
			// Each client is read again under the read lock because it may have been removed since
			// the ids were copied, and missing clients are skipped.
			IClient client = clientMap.get(cidInt);
			applicationLock.readLock().unlock();
			if (client != null)
			{
				long touchTime = ((Client) client).getTouch();

				// A touch time of 0 means the client has never been touched. The else branch
				// stamps it now, so its timeout is counted from this check.
				if ((!((Client)client).isWaitingForIO()) && (touchTime > 0) && (curTime - touchTime > clientTimeout))
				{
					if (toKill == null)
					{
						toKill = new ArrayList();
					}
					toKill.add(cidInt);
				}
				else if (touchTime == 0)
				{
					((Client) client).touch();
				}
			}
		}
		if (toKill != null)
		{
			Iterator iter = toKill.iterator();
			while (iter.hasNext())
			{
				int idx = ((Integer)iter.next()).intValue();
				
				// The client is looked up once more just before it is killed, since another thread
				// may have removed it in the meantime.
				applicationLock.readLock().lock();
				Client client = (Client)clientMap.get(Integer.valueOf(idx));
				applicationLock.readLock().unlock();
				
				try
				{
					// The client's thread context is set so the timeout log line is attributed to
					// it. Failures here are ignored.
					if (client != null)
						client.setThreadContext();
				}
				catch(Exception e) {}
				
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.replace("", -46 + 56)+idx+Base64.replace("", 589 / 134), Base64.replace("", -22 - -63), "", 401, client.getClientId()+"");
				
				killClient(idx);
				
				try
				{
					// After the kill, a VHostWorkerThread's per-thread state is cleared, so the
					// killed client's context does not stay attached to later work on this thread.
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread)Thread.currentThread()).clear();
				}
				catch(Exception e) {}
			}
		}
	}
    
    /**
     * Finds the first session whose attached session info carries the given RTSP session id and
     * closes it. Sessions without the attribute are skipped. When nothing matches, only the debug
     * line is written. Unlike killClient, this method does not remove the session from sessionMap
     * and leaves the client registered.
     */
    public void killRTSPSession(String rtspSessionId)
    {
		try 
		{
			IoSession session = null;
			
			Iterator iter = sessionMap.getSessions().iterator();

			while(iter.hasNext())
			{
				IoSession curSession = (IoSession)iter.next();
				RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)curSession.getAttribute(Base64.replace("", 730 / 105));
				if (rtmpSessionInfo == null)
					continue;

				String curSessionId = rtmpSessionInfo.getRTSPSessionId();
				if (curSessionId != null && curSessionId.equals(rtspSessionId))
				{
					session = curSession;
					break;
				}
			}
			
			WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 35 * 63)+rtspSessionId);
			if(session!=null)
				session.close();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(15 * 31, "")+ex.toString());
		}
    }
    
    /**
     * Gathers every session whose attached session info has this client id, closes each one,
     * removes it from sessionMap, and finally removes the client itself. The whole scan finishes
     * before any session is closed or removed.
     */
    public void killClient(int index)
    {
    	Iterator iter = sessionMap.getSessions().iterator();
	    List sessionsToKill = new ArrayList();
	    
		while(iter.hasNext())
		{
			IoSession session = (IoSession)iter.next();
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.replace("", 4 + 12));
			if (rtmpSessionInfo == null)
				continue;
			
			if (rtmpSessionInfo.getClientId() == index)
				sessionsToKill.add(session);
		}

		// The close, the session removal and the final removeClient each sit in their own try
		// block, so one failure does not stop the remaining steps.
		iter = sessionsToKill.iterator();
		while(iter.hasNext())
		{
			IoSession session = (IoSession)iter.next();
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.replace("", 589 / 131)+index+"");
			try
			{
				session.close();
			}
			catch(Exception e){}
			
			try
			{
				removeSession(session);
			}
			catch(Exception e){}
		}
    	
		WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.startsWith(21 * 25, "")+index+""+sessionsToKill.size()+"");		

		try
		{
			removeClient(index);
		}
		catch(Exception e) {}
    }

	/**
	 * Removes the client under the write lock, then returns the id to the server-wide generator,
	 * even when no client was registered under it. Finally it shuts the client down outside the
	 * lock, so that work does not block other users of the lock.
	 */
	public void removeClient(int index)
	{
		IClient client = null;
		applicationLock.writeLock().lock();
		
		try
		{
			client = clientMap.remove(new Integer(index));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(575 / 115, "")+ex.toString());
		}
		finally
		{
			applicationLock.writeLock().unlock();
		}
		
		clientIdGenerator.releaseId(index);

		if (client != null)
		{
			((Client)client).shutdownClientInternal();
		}
	}

	public int getClientCount()
	{
		int c = 0;
        applicationLock.readLock().lock();
		c = clientMap.size();
        applicationLock.readLock().unlock();
		return c;
	}

	/**
	 * Only checks the map and never loads an application. An empty name gives false, and a null
	 * name throws from length().
	 */
	public boolean isApplicationLoaded(String appName)
	{
		if (appName.length()==0)
			return false;
		
		boolean loaded = false;
		applicationLock.readLock().lock();
        
        try
        {
            loaded = applicationMap.containsKey(appName);
        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(1462 / 228, "")+ex.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }
        
        return loaded;
	}

    /**
     * Looks up the application and loads it if needed; an empty name returns null, and a null name
     * throws from length(). The first lookup uses the read lock. On a miss, the write lock is
     * taken and the map is checked again, because another thread may have created the application
     * between the two locks.
     */
    @NoMBean
	public IApplication getApplication(String appName)
	{
		IApplication application = null;

		if (appName.length()==0)
			return null;
		
		applicationLock.readLock().lock();
        
        try
        {
            application = applicationMap.get(appName);
        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", 42 + 26));
        }
        finally
        {
            applicationLock.readLock().unlock();
        }

        if (application == null)
        {
            applicationLock.writeLock().lock();
            
            try
			{
			    // A new Application is created only when applicationExists finds its folder,
			    // either locally or through the configuration URL. Otherwise null is returned.
			    application = applicationMap.get(appName);
			    if (application == null && applicationExists(appName))
			    {
			        application = new Application(appName, this);
			        // The entry is added to the map before the listeners are wired and notified.
			        // If a later step throws, the application stays registered and the error is
			        // logged.
			        applicationMap.put(appName, application);
			        
			        // Initialize the logContext
			        WMSLoggerFactory.initContextLogging(application);

			        ConnectionNotifier notify = null;
                    
			        // add a ConnectionNotifier
	        		notify = new ConnectionNotifier(this);
	        		// One ConnectionNotifier per application forwards its connection events into
	        		// this host's total and per-type counters.
	        		application.getConnectionCounter().addConnectionListener(notify);

	        		// add a LicenseNotifier
	        		for(int i=0;i<licenseCounters.length;i++)
	        		{
		        		// One LicenseNotifier is created for each of the 20 license types and
		        		// listens on the application's counter with the same index.
		        		LicenseNotifier licenseNotify = new LicenseNotifier(this);
		        		((Application)application).getLicenseCounter(i).addLicenseListener(licenseNotify);
	        		}

			        // Create listeners run while this thread still holds the write lock.
			        notifyApplicationCreate(application);
			    }
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(91 + 66, ""));
			}
			finally
			{
			    applicationLock.writeLock().unlock();
			}
		}
        
        return application;
	}

    /**
     * Checks for a local application directory first. Only if there is none and a bootstrap
     * configuration URL is set does it ask that URL, passing the encoded host name, a fixed
     * identifier and the application name.
     */
    public boolean applicationExists(String applicationName)
    {
        String path = getHomePath() + Base64.replace("", -4 - 21) + applicationName;
        File f = new File(path);
        boolean exists = f.exists() && f.isDirectory();
        
        if (!exists && Bootstrap.getConfigURL() != null)
        	exists = VHostUtils.doesApplicationExist(URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(),FileChunk.startsWith(85 + 7, "")+URLUtils.encodeValue(getName())+Base64.replace("", 34 - -51)+URLUtils.encodeValue(FileChunk.startsWith(100 + 40, ""))+FileChunk.startsWith(11 * 3, "")+URLUtils.encodeValue(applicationName)));
        
        return exists;
    }
	
	public String getHomePath()
	{
		return homePath;
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

    /**
     * @return Returns the coreTransportPoolSize.
     */
    public int getCoreTransportPoolSize()
    {
        return coreTransportPoolSize;
    }
    
    /**
     * @param coreTransportPoolSize The coreTransportPoolSize to set.
     */
    public void setCoreTransportPoolSize(int coreTransportPoolSize)
    {
        this.coreTransportPoolSize = coreTransportPoolSize;
    }
    
    /**
     * @return Returns the coreHandlerPoolSize.
     */
    public int getCoreHandlerPoolSize()
    {
        return coreHandlerPoolSize;
    }
    
    /**
     * @param coreHandlerPoolSize The coreHandlerPoolSize to set.
     */
    public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
    {
        this.coreHandlerPoolSize = coreHandlerPoolSize;
    }

	public void setClientTimeout(int clientTimeout) {
		this.clientTimeout = clientTimeout;
	}

	@NoMBean
	public HostPortList getHostPortsList() {
		return hostPortsList;
	}

	/**
	 * Returns the VHost handler thread pool. If there isn't one it will return the Server's pool.
	 * 
	 * @return a ThreadPool
	 */
    @NoMBean
	public ThreadPool getThreadPool()
	{
		return getHandlerThreadPool();
	}

	/**
	 * Returns the VHost transport thread pool. If there isn't one it will return the Server's pool.
	 * 
	 * @return a ThreadPool
	 */
    @NoMBean
	public ThreadPool getTransportThreadPool() {
		// The fallback is decided on every call, so once shutdown has set the field to null,
		// callers receive the server's pool.
		return transportThreadPool==null?Server.getInstance().getTransportThreadPool():transportThreadPool;
	}

	/**
	 * Returns the VHost handler thread pool. If there isn't one it will return the Server's pool.
	 * 
	 * @return a ThreadPool
	 */
    @NoMBean
	public ThreadPool getHandlerThreadPool() {
		return handlerThreadPool==null?Server.getInstance().getHandlerThreadPool():handlerThreadPool;
	}

	public String getName() {
		return name;
	}

	@NoMBean
	public HostPort getAdminInterfaceHostPort() {
		return adminInterfaceHostPort;
	}

	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort) {
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}
	
	/**
	 * Stores the acceptor and handler in a new two-entry map under the host port, replacing any
	 * earlier entry for that port. Listeners are notified while the acceptors monitor is still
	 * held.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor acceptor, IoHandlerAdapter ioHandler)
	{
		synchronized(acceptors)
		{
			Map map = new HashMap();
			map.put(FileChunk.startsWith(738 / 198, ""),acceptor);
			map.put(Base64.replace("", 823 / 165),ioHandler);
			acceptors.put(hostPort, map);
			notifyAcceptorCreate(hostPort, map);
		}
	}
	
	/**
	 * If the port was never registered, remove returns null and listeners receive a null map.
	 */
	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		synchronized(acceptors)
		{
			Map map = (Map)acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, map);
		}
	}
	
	/**
	 * Returns a shallow copy that can be iterated while others add or remove acceptors. The inner
	 * two-entry maps are shared with the original.
	 */
	@NoMBean
	public Map getAcceptors()
	{
		Map copy = null;
		synchronized(acceptors)
		{
			copy = new HashMap(acceptors);
		}
		
		return copy;
	}

	@NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.addIdleWorkerListener(listener);
	}

	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}
	
	@NoMBean
	public void addSession(Object session)
	{
		sessionMap.addSession(session);
	}

	@NoMBean
	public void notifySessionOpen(Object session, int transport, IClient client)
	{
		sessionMap.notifySessionOpen(session, transport, client);
	}
    
	@NoMBean
    public void removeSession(Object session) {
		sessionMap.removeSession(session);
	}

	@NoMBean
    public List getSessions() {
    	return sessionMap.getSessions();
    }

	public int getFileIOPoolSize() {
		return fileIOPoolSize;
	}

	public void setFileIOPoolSize(int fileIOPoolSize) {
		this.fileIOPoolSize = fileIOPoolSize;
	}

	@NoMBean
	public NetConnectionConnection getNetConnectionConnection() {
		return netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection() {
		return mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection) {
		this.netConnectionConnection = netConnectionConnection;
	}

	public int getNetConnectionProcessorCount() {
		return netConnectionProcessorCount;
	}

	public void setNetConnectionProcessorCount(int netConnectionProcessorCount) {
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationNotifiers)
		{
			applicationNotifiers.add(listener);
		}
	}
	
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationNotifiers)
		{
			applicationNotifiers.remove(listener);
		}
	}
	
	/**
	 * The listener set is copied under its monitor and the listeners are called outside it, so a
	 * listener may add or remove listeners during a callback without affecting this round. The
	 * other notify methods below work the same way.
	 */
	@NoMBean
	public void notifyApplicationCreate(IApplication application)
	{
		ArrayList l = null;
		synchronized(applicationNotifiers)
		{
			l = new ArrayList(applicationNotifiers);
		}
		
		Iterator<IApplicationNotify> c = l.iterator();
		while(c.hasNext())
			c.next().onApplicationCreate(application);
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication application)
	{
		ArrayList l = null;
		synchronized(applicationNotifiers)
		{
			l = new ArrayList(applicationNotifiers);
		}
		
		Iterator<IApplicationNotify> c = l.iterator();
		while(c.hasNext())
			c.next().onApplicationDestroy(application);
	}

	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorNotifiers)
		{
			acceptorNotifiers.add(listener);
		}
	}
	
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorNotifiers)
		{
			acceptorNotifiers.remove(listener);
		}
	}
	
	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map map)
	{
		ArrayList l = null;
		synchronized(acceptorNotifiers)
		{
			l = new ArrayList(acceptorNotifiers);
		}
		
		Iterator<IAcceptorNotify> c = l.iterator();
		while(c.hasNext())
			c.next().onAcceptorCreate(hostPort, map);
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map map)
	{
		ArrayList l = null;
		synchronized(acceptorNotifiers)
		{
			l = new ArrayList(acceptorNotifiers);
		}
		
		Iterator<IAcceptorNotify> c = l.iterator();
		while(c.hasNext())
			c.next().onAcceptorDestroy(hostPort, map);
	}

	@NoMBean
	public IOScheduler getIOScheduler() {
		return ioScheduler;
	}
	
	/**
	 * Adds every loaded application's totals into the host counter and returns that same counter
	 * object, not a copy. If taking the snapshot fails, the counter is returned unchanged.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
    	List instances = null;

    	applicationLock.readLock().lock();
    	
    	try
    	{
        	instances = new ArrayList(applicationMap.values());
        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(36 + 2, "")+ex.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }

        if (instances != null)
        {
	    	Iterator<Application> iterator = instances.iterator();
	    	
	    	while(iterator.hasNext())
	    		iterator.next().addIOPerformance(ioPerformanceCounter);
        }
        
		return ioPerformanceCounter;
	}

	/**
	 * protocolIndex must be 0 to 7, the range of ioPerformanceCounters; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int protocolIndex)
	{
    	List instances = null;

    	applicationLock.readLock().lock();
    	
    	try
    	{
        	instances = new ArrayList(applicationMap.values());
        }
        catch (Exception ex)
        {
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", 1570 / 248)+ex.toString());
        }
        finally
        {
            applicationLock.readLock().unlock();
        }

        if (instances != null)
        {
	    	Iterator<Application> iterator = instances.iterator();
	    	
	    	while(iterator.hasNext())
	    		iterator.next().addIOPerformance(protocolIndex,ioPerformanceCounters[protocolIndex]);
        }

		return ioPerformanceCounters[protocolIndex];
	}
	
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}

	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int protocolIndex) {
		return ioPerformanceCounters[protocolIndex];
	}

	@NoMBean
	public ConnectionCounter getConnectionCounter() {
		return connectionCounter;
	}

	/**
	 * The index is a connection type, also limited to 0 to 7.
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int protocolIndex) {
		return connectionCounters[protocolIndex];
	}

    @NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
    
    @NoMBean
    public ILicenseValidator getLicenseValidator()
    {
    	return licenseValidator;
    }
    
    public String getDateStarted() {
        return elapsedTimer.getDateString();
    }
    
    public double getTimeRunningSeconds() {
        return elapsedTimer.getTimeSeconds();
    }
 
    public String getTimeRunning() {
        return elapsedTimer.getTimeString();
    }

	/**
	 * A limit of 0 or less switches the host-wide connection check off, because
	 * ConnectionValidator applies the limit only when it is positive.
	 */
	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int maxCount)
	{
		connectionLimit = maxCount;
	}

	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}

	@NoMBean
	public MediaWriterList getMediaWriters() {
		return mediaWriters;
	}
	
	@NoMBean
	public Map getMp3TagMap() {
		return mp3TagMap;
	}
	
	/**
	 * Elapsed milliseconds are divided by 1000.0, so 2500 ms is published as 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(64 + 42, ""),new Double(elapsedTimer.getTime()/1000.0));
	}

	public int getApplicationTimeout() {
		return applicationTimeout;
	}

	public void setApplicationTimeout(int applicationTimeout) {
		this.applicationTimeout = applicationTimeout;
	}

	public int getPingTimeout() {
		return pingTimeout;
	}

	public void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}

	public int getValidationFrequency() {
		return validationFrequency;
	}

	public void setValidationFrequency(int validationFrequency) {
		this.validationFrequency = validationFrequency;
	}

	public int getMaximumPendingWriteBytes() {
		return maximumPendingWriteBytes;
	}

	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes) {
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	public int getMaximumSetBufferTime() {
		return maximumSetBufferTime;
	}

	public void setMaximumSetBufferTime(int maximumSetBufferTime) {
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	@NoMBean
	public WMSReadWriteLock getApplicationLock() {
		return applicationLock;
	}

	public boolean isRemoveApplications() {
		return removeApplications;
	}

	public void setRemoveApplications(boolean removeApplications) {
		this.removeApplications = removeApplications;
	}

	public int getClientIdleFrequency() {
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency) {
		this.clientIdleFrequency = clientIdleFrequency;
	}

	public int getRTPIdleFrequency() {
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency) {
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public int getIdleCheckFrequency() {
		return idleCheckFrequency;
	}

	public void setIdleCheckFrequency(int idleCheckFrequency) {
		this.idleCheckFrequency = idleCheckFrequency;
	}

	public int getIdleWorkerCount() {
		return idleWorkerCount;
	}

	public void setIdleWorkerCount(int idleWorkerCount) {
		this.idleWorkerCount = idleWorkerCount;
	}

	public int getKeepAliveTimeout() {
		return keepAliveTimeout;
	}

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public HostPortConfig getNetConnectionHostPortConfig() {
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings() {
		return mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList() {
		return mediaCasterList;
	}

	public int getNetConnectionIdleFrequency() {
		return netConnectionIdleFrequency;
	}

	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency) {
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath() {
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * The class field is reset to null before loading, so a failed load never leaves a previously
	 * loaded class in place.
	 */
	public void setByteArrayOutputStreamBaseClassPath(
			String byteArrayOutputStreamBaseClassPath) {
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		
		outputStreamClass = null;
		try
		{
			outputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.replace("", 22 + 60)+byteArrayOutputStreamBaseClassPath+Base64.replace("", -38 - -48)+e.toString());
		}
	}
	
	/**
	 * Creates a new instance on every call. Returns null when no class is loaded or when
	 * instantiation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream outputStream = null;
		
		try
		{
			if (outputStreamClass != null)
				outputStream = (IFasterByteArrayOutputStream)outputStreamClass.newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.replace("", 223 / 39)+e.toString());
		}
		
		return outputStream;
	}

	public long getScheduledWriteMaxSessionBytes() {
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}

	public int getScheduledWriteMaxSessionClientId() {
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	public long getScheduledWriteSessions() {
		return sessionMap.getScheduledWriteSessions();
	}

	public long getScheduledWriteRequests() {
		return sessionMap.getScheduledWriteRequests();
	}

	public long getScheduledWriteBytes() {
		return sessionMap.getScheduledWriteBytes();
	}

	public long getScheduledReadMaxSessionBytes() {
		return sessionMap.getScheduledReadMaxSessionBytes();
	}

	public long getWaitingReadBytes() {
		return sessionMap.getWaitingReadBytes();
	}

	public RTPContext getRTPContext() {
		return rtpContext;
	}
	
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming() {
		return rtpDatagramConfigIncoming;
	}
	
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing() {
		return rtpDatagramConfigOutgoing;
	}
	
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}
	
	public IdleWorkersUtil getIdleWorkers()
	{
		return idleWorkers;
	}
	
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/**
	 * Unbinding and suspending both go through closeHostPort. The flag only changes the log
	 * wording: in both cases the acceptor entry stays registered and the port is marked suspended.
	 */
	public void unbindAllHostPorts()
	{
		Iterator i = getAcceptors().keySet().iterator();
		while(i.hasNext())
		{
			HostPort hostPort = (HostPort)i.next();
			closeHostPort(hostPort, false);
		}
	}

	public void suspendAllHostPorts()
	{
		Iterator i = getAcceptors().keySet().iterator();
		while(i.hasNext())
		{
			HostPort hostPort = (HostPort)i.next();
			closeHostPort(hostPort, true);
		}
	}

	/**
	 * Returns true only when every registered port is suspended; with no acceptors at all it also
	 * returns true.
	 */
	public boolean isSuspended()
	{
		boolean suspended = true;
		
		Iterator i = getAcceptors().keySet().iterator();
		while(i.hasNext())
		{
			HostPort hostPort = (HostPort)i.next();
			if(!hostPort.isSuspended())
				suspended = false;
		}
		
		return suspended;
	}

	/**
	 * hostPort must be registered, otherwise the lookup yields null and this call throws. The
	 * acceptors map is read here without its monitor. Each managed address is logged and unbound,
	 * with unbind failures logged one address at a time.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		IoAcceptor acceptor = (IoAcceptor)((Map)acceptors.get(hostPort)).get(Base64.replace("", 19 * 49));
		Iterator i2 = acceptor.getManagedServiceAddresses().iterator();
		while(i2.hasNext())
		{
			SocketAddress address = (SocketAddress)i2.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.replace("", 61 - 28)+(suspend?Base64.replace("", 35 * 51):Base64.replace("", -64 - -39))+""+getName()+Base64.replace("", 14 - 6)+address);
			try
			{
				// Only a SocketAcceptor is unbound. Other acceptor types keep their bindings, but
				// the port is still marked suspended below.
				if(acceptor instanceof SocketAcceptor)
					((SocketAcceptor)acceptor).unbind(address);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", -52 - -15)+(suspend?Base64.replace("", 89 + 26):Base64.replace("", 16 - -56))+""+getName()+FileChunk.startsWith(29 * 43, "")+address+FileChunk.startsWith(552 / 174, "")+e.toString());						
			}
		}

		// After the sockets, each non-null HTTP provider attached to the port receives onUnbind.
		List httpProviders = hostPort.getHttpProviders();
		if (httpProviders != null)
		{
			Iterator j = httpProviders.iterator();
			while(j.hasNext())
			{
				IHTTPProvider httpProvider = (IHTTPProvider)j.next();
				if (httpProvider == null)
					continue;
				httpProvider.onUnbind(this,hostPort);
			}
		}
		
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}
	
	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterID)
	{
		IHTTPStreamerAdapter ret = null;
		
		synchronized(httpStreamerAdapters)
		{
			ret = httpStreamerAdapters.get(adapterID);
		}
		
		return ret;
	}
	
	public void putHTTPStreamerAdapter(String adapterID, IHTTPStreamerAdapter entry)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterID,entry);
		}
	}

	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> ids = new ArrayList<String>();
		
		synchronized(httpStreamerAdapters)
		{
			ids.addAll(httpStreamerAdapters.keySet());
		}
		
		return ids;
	}
	
	/**
	 * The adapters are copied under the map's monitor and initialized outside it, so an adapter's
	 * init can change the map without affecting this loop.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List<IHTTPStreamerAdapter> iterator = new ArrayList<IHTTPStreamerAdapter>();
		
		synchronized(httpStreamerAdapters)
		{
			iterator.addAll(httpStreamerAdapters.values());
		}
		
		Iterator<IHTTPStreamerAdapter> i = iterator.iterator();
		
		while(i.hasNext())
		{
			IHTTPStreamerAdapter adapter = i.next();
			adapter.init();
		}
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}
	
	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList() {
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList() {
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams() {
		return startupStreams;
	}

	public void addStartupStream(StartupStream startupStream) {
		synchronized(startupStreams)
		{
			this.startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams() {
		return startStartupStreams;
	}

	public void setStartStarupStreams(boolean startStartupStreams) {
		this.startStartupStreams = startStartupStreams;
	}
	
	/**
	 * For each configured startup stream, finds the application and instance, works out the names
	 * to start and asks the instance's media caster stream manager to start each one. A missing
	 * application or instance, an unknown media caster type or a failed start is logged, and the
	 * loop moves on to the next entry.
	 */
	public void startStartupStreams()
	{
		Iterator<StartupStream> streams = startupStreams.iterator();
		while(streams.hasNext())
		{
			StartupStream startupStream = streams.next();
			String applicationName = startupStream.getApplicationName();
			String instanceName = FileChunk.startsWith(47 * 31, "");
			String mediaCaster = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			// When the application name contains the separator, the text after it becomes the
			// instance name and the text before it the application name. Otherwise the default
			// instance name set above is kept.
			int appNameIdx = applicationName.indexOf("");
			if (appNameIdx >= 0)
			{
				instanceName = applicationName.substring(appNameIdx+1);
				applicationName = applicationName.substring(0,appNameIdx);
			}

			IApplication app = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock appLock = getApplicationLock();
			// Under the write lock, getApplication may load the application if its folder exists.
			// The lock is released before any stream work begins.
			appLock.writeLock().lock();
			
			try
			{
				app = getApplication(applicationName);
				
				if (app != null)
				{
					appInstance = app.getAppInstance(instanceName);
					if (appInstance == null)
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(3 * 53, "")+applicationName+""+instanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace("", 49 - 16)+applicationName+Base64.replace("", 63 * 55));
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", 771 / 147)+ex.toString());
			}
            finally
            {
            	appLock.writeLock().unlock();
            }
			
			// Entries whose application or instance could not be found are skipped.
			if (app == null || appInstance == null)
				continue;
			
			IApplicationInstance appInstanceFinal = appInstance;
			
			ArrayList<String> streamsToStart = new ArrayList<String>();
			MediaStreamMap map = appInstanceFinal.getStreams();

			boolean process = true;
			String extension = Base64.replace("", 446 / 132);
			String streamNameOrig = "";
			
			if (streamName != null)
			{
				streamNameOrig = streamName;
				// Alias resolution runs before anything else. If it returns null, process becomes
				// false and nothing is started for this entry.
				streamName = ((ApplicationInstance)appInstanceFinal).internalResolvePlayAlias( streamName );
			}
			
			if (streamName != null)
			{
				// Splits the resolved name into a base name at index 0 and an extension at index
				// 1, passing a fixed default extension.
				String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamName, extension);
				streamName = streamNameArray[0];
				String streamExt = streamNameArray[1];
				
				// Any query part after the separator is cut off, unless the name contains the
				// marker that sets aliasFlag. The cut text is not used.
				boolean aliasFlag = streamName.indexOf(FileChunk.startsWith(-64 - -53, ""))>=0?true:false;
				int qidx = streamName.indexOf("");
				if (!aliasFlag && qidx >= 0) 
				{
					String queryStr = streamName.substring(qidx+1);
					streamName = streamName.substring(0,qidx);
				}

				// Content type 2 takes the media list branch. Any other type starts a single
				// stream named by extension and base name.
				int ctype = appInstanceFinal.getMediaReaderContentType(streamExt);
	
				if(ctype == 2)
				{ 
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.startsWith(54 + 34, "")+appInstanceFinal.getContextStr()+FileChunk.startsWith(-20 - 29, "")+streamExt.toUpperCase()+Base64.replace("", 26 - 36));
						MediaList mediaListObj = MediaListUtils.parseMediaList(appInstanceFinal, streamName, streamExt, null);
						if (mediaListObj == null)
						{
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace("", 39 * 55)+appInstanceFinal.getContextStr()+FileChunk.startsWith(82 + 89, ""));
						}
						else
						{
							MediaListSegment mlSegment = mediaListObj.getFirstSegment();
							if(mlSegment == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace("", -12 - -32)+appInstanceFinal.getContextStr()+FileChunk.startsWith(9 * 31, ""));
							}
							else
							{
								List mediaListItemList = mlSegment.getRenditions();
								if(mediaListItemList.size() <=0 )
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace("", 88 + 101)+appInstanceFinal.getContextStr()+FileChunk.startsWith(-35 - -53, ""));
								}
								else
								{
									MediaStreamMapGroup mapGroup = new MediaStreamMapGroup(); 
									mapGroup.setName(streamName);
									mapGroup.setMediaList(mediaListObj);
									
									Iterator<?> iter = mediaListItemList.iterator();
									while(iter.hasNext())
									{
										MediaListRendition mediaListItem = (MediaListRendition)iter.next();
										int type = mediaListItem.getType();
										// Only renditions of type 9 that are not flagged
										// audio-only are started. The contains check starts a name
										// only once, so renditions A, B and A give streamsToStart
										// [A, B].
										if(type == 9 && !mediaListItem.isWowzaAudioOnly())
										{
											String newStreamNameStr = mediaListItem.getName();
											if (!streamsToStart.contains(newStreamNameStr))
											{
												streamsToStart.add(newStreamNameStr);
												mapGroup.add(newStreamNameStr);
											}
										}
									}   
									
									// The group is added to the instance's stream map under the
									// base stream name.
									map.addNameGroup(mapGroup);
								}
							}
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(11 - 43, "")+appInstanceFinal.getContextStr()+Base64.replace("", 119 - 78)+ex.toString());
					}				               
				}		
				else
				{
					// A single stream is started under its extension joined to the base name.
					String streamNameStr = streamExt+""+streamName;
					streamsToStart.add(streamNameStr);
				}
			} else process = false;
			
			if (process)
			{
				MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
				
				// An unknown media caster type skips the whole entry with a warning before any
				// stream is started.
				if (getMediaCasterList().getMediaCasterDef(mediaCaster) == null)
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(-38 - -29, "")+appInstanceFinal.getContextStr()+FileChunk.startsWith(-30 - 50, "")+mediaCaster);
					continue;
				}
				
				try
				{
					Iterator iter = streamsToStart.iterator();
					while (iter.hasNext())
					{
						String startName = (String)iter.next();
						// Each start result is logged one at a time. An exception ends the loop
						// for this entry only.
						if (streamManager.startStream(startName, mediaCaster))
							WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.startsWith(792 / 207, "")+appInstanceFinal.getContextStr()+Base64.replace("", 19 + 113)+startName);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace("", 31 + 108)+appInstanceFinal.getContextStr()+FileChunk.startsWith(21 + 42, "")+startName);
					}
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", 99 - 61)+appInstanceFinal.getContextStr()+""+streamName+Base64.replace("", 20 + 26)+ex.toString());
				}
			}
        }
	}

	/**
	 * Mirrors startStartupStreams, but stops the streams. It checks isApplicationLoaded and
	 * isAppInstanceLoaded first, so stopping never loads an application or instance that is not
	 * already running. Missing ones produce a warning naming the application, instance and stream.
	 */
	public void stopStartupStreams()
	{
		Iterator<StartupStream> streams = startupStreams.iterator();
		while(streams.hasNext())
		{
			StartupStream startupStream = streams.next();
			String applicationName = startupStream.getApplicationName();
			String instanceName = Base64.replace("", 870 / 184);
			String mediaCaster = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			int appNameIdx = applicationName.indexOf("");
			if (appNameIdx >= 0)
			{
				instanceName = applicationName.substring(appNameIdx+1);
				applicationName = applicationName.substring(0,appNameIdx);
			}

			IApplication app = null;
			IApplicationInstance appInstance = null;

			WMSReadWriteLock appLock = getApplicationLock();
			appLock.writeLock().lock();
			
			try
			{
				// isApplicationLoaded is checked first so that getApplication below only finds the
				// loaded application and never creates one.
				if (isApplicationLoaded(applicationName))
				{
					app = getApplication(applicationName);
					
					if (app != null && app.isAppInstanceLoaded(instanceName))
					{
						appInstance = app.getAppInstance(instanceName);
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(Base64.replace("", 51 * 9)+ex.toString());
			}
            finally
            {
            	appLock.writeLock().unlock();
            }
			
			if (app == null || appInstance == null)
			{
				String msgStr = FileChunk.startsWith(19 * 39, "")+applicationName+""+instanceName+Base64.replace("", 73 + 15)+streamName;
				WMSLoggerFactory.getLogger(VHost.class).warn(msgStr);
				continue;
			}
			
			IApplicationInstance appInstanceFinal = appInstance;
			
			ArrayList<String> streamsToStart = new ArrayList<String>();
			MediaStreamMap map = appInstanceFinal.getStreams();
			
			String extension = Base64.replace("", -14 - -49);
			boolean process = true;
			String streamNameOrig = "";
			if (streamName != null)
			{
				streamNameOrig = streamName;
				streamName = ((ApplicationInstance)appInstanceFinal).internalResolvePlayAlias( streamName );
			}
			
			if (streamName != null)
			{
				String[] streamNameArray = ModuleUtils.decodeStreamExtension(streamName, extension);
				streamName = streamNameArray[0];
				String streamExt = streamNameArray[1];
				
				boolean aliasFlag = streamName.indexOf(FileChunk.startsWith(-66 - -4, ""))>=0?true:false;
				int qidx = streamName.indexOf("");
				if (!aliasFlag && qidx >= 0) 
				{
					String queryStr = streamName.substring(qidx+1);
					streamName = streamName.substring(0,qidx);
				}

				int ctype = appInstanceFinal.getMediaReaderContentType(streamExt);
	
				if(ctype == 2)
				{ 
					try
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.replace("", 13 * 25)+appInstanceFinal.getContextStr()+FileChunk.startsWith(25 * 15, "")+streamExt.toUpperCase()+FileChunk.startsWith(51 * 21, ""));
						MediaList mediaListObj = MediaListUtils.parseMediaList(appInstanceFinal, streamName, streamExt, null);
						if (mediaListObj == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.startsWith(608 / 160, "")+appInstanceFinal.getContextStr()+FileChunk.startsWith(1066 / 203, ""));
						}
						else
						{
							MediaListSegment mlSegment = mediaListObj.getFirstSegment();
							if(mlSegment == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.replace("", -2 - -21)+appInstanceFinal.getContextStr()+Base64.replace("", 9 * 29));
							}
							else
							{
								List mediaListItemList = mlSegment.getRenditions();
								if(mediaListItemList.size() <=0 )
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.startsWith(-40 - 6, "")+appInstanceFinal.getContextStr()+Base64.replace("", -32 - -11));
								}
								else
								{
									MediaStreamMapGroup mapGroup = new MediaStreamMapGroup(); 
									mapGroup.setName(streamName);
									mapGroup.setMediaList(mediaListObj);
									
									Iterator<?> iter = mediaListItemList.iterator();
									while(iter.hasNext())
									{
										MediaListRendition mediaListItem = (MediaListRendition)iter.next();
										int type = mediaListItem.getType();
										if(type == 9 && !mediaListItem.isWowzaAudioOnly())
										{
											String newStreamNameStr = mediaListItem.getName();
											if (!streamsToStart.contains(newStreamNameStr))
											{
												streamsToStart.add(newStreamNameStr);
												mapGroup.add(newStreamNameStr);
											}
										}
									}   
									
									// Removes the name group rebuilt from the same media list and
									// base name that the start path registered.
									map.removeNameGroup(mapGroup);
								}
							}
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.replace("", 68 + 108)+appInstanceFinal.getContextStr()+FileChunk.startsWith(21 + 35, "")+ex.toString());
					}				               
				}		
				else
				{
					String streamNameStr = streamExt+""+streamName;
					streamsToStart.add(streamNameStr);
				}
			} else process = false;

			// Unlike the start path, this path does not check that the media caster type is
			// defined before stopping each stream.
			MediaCasterStreamManager streamManager = appInstance.getMediaCasterStreams().getStreamManager();
			Iterator iter = null;

			if (process)
			{
				iter = streamsToStart.iterator();
				while (iter.hasNext())
				{
					streamName = (String)iter.next();
					if (streamManager.stopStream(streamName))
						WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.startsWith(5 * 31, "")+applicationName+""+instanceName+FileChunk.startsWith(57 * 33, "")+streamName);
					else
						WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(1321 / 191, "")+applicationName+""+instanceName+FileChunk.startsWith(-10 - 38, "")+streamName);
				}
			}						
        }
	}

    /**
     * Lists the raw entry names in the applications folder with the same name filter as
     * getApplicationFolderNames, but without the directory check and without asking the
     * configuration URL.
     */
    public List getApplicationNamesStatic()
    {
        List list = new ArrayList();
        String appHome = getHomePath()+FileChunk.startsWith(544 / 126, "");
        File f = new File(appHome);
        String[] fileList = f.list();
        for (int i = 0; i < fileList.length; i++)
        {
        	String filename = fileList[i];
        	if (filename.startsWith(""))
        		continue;
			list.add(filename);
		}
        return list;
    }

	/**
	 * Refuses a name that getApplicationFolderNames already reports. It creates the application
	 * folder and the configuration folder, then creates the configuration file only if it does not
	 * exist yet. It copies the template into that file and rewrites the application path element,
	 * plus one module element chosen by moduleName.
	 */
	public boolean createApplication(String appName, String appPath, String moduleName)
	{
        List list = getApplicationFolderNames();
        
        if (list.contains(appName))
        {
            WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace("", 79 + 40)+appName+"");
            return false;
        }

		// make the application folder
		String newAppDirPath = getHomePath()+FileChunk.startsWith(5 * 47, "")+appName+"";
		// File.mkdirs also returns false when the folder already exists, so an existing folder
		// ends the call with false.
		if (!new File(newAppDirPath).mkdirs())
			return false;
		
		// make the application config folder
		newAppDirPath = getHomePath()+FileChunk.startsWith(110 + 123, "")+appName+"";
		if (!new File(newAppDirPath).mkdirs())
			return false;

		// copy the template config into the new config folder and adjust it
		try
		{
			String newAppConfigPath = getHomePath()+Base64.replace("", 63 - 40)+appName+FileChunk.startsWith(869 / 161, "");
			File newAppConfig = new File(newAppConfigPath);
			
			// If the configuration file already exists, createNewFile returns false and the method
			// returns false, leaving the new folders in place. An IOException logs a warning and
			// also returns false.
			if (newAppConfig.createNewFile())
			{
				File oldAppConfig = new File(getHomePath()+FileChunk.startsWith(1 - 17, ""));
				
				FileUtils.copyFile2(oldAppConfig,newAppConfig);

				updateXMLElementValue(newAppConfigPath, Base64.replace("", 39 * 33), appPath);
				// For two fixed module names an element is set to an empty value and the method
				// returns true. Any other moduleName is written into a third element.
				if (moduleName == FileChunk.startsWith(51 * 43, ""))
				{
					updateXMLElementValue(newAppConfigPath, Base64.replace("", 23 + 74), "");
					return true;
				}
				if (moduleName == FileChunk.startsWith(59 * 57, ""))
				{
					updateXMLElementValue(newAppConfigPath, FileChunk.startsWith(921 / 223, ""), "");
					return true;
				}
				updateXMLElementValue(newAppConfigPath, FileChunk.startsWith(50 - 29, ""), moduleName);
				return true;
			}
		}
		catch (IOException ioex)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace("", 51 * 19));
		}
		
		return false;
	}

	/**
	 * Turns off external entity and external DTD loading before parsing. Exceptions from
	 * setFeature are ignored, so a parser that lacks a feature keeps its default. The file must
	 * contain exactly one element with the given tag; zero or several log a warning and return
	 * false.
	 */
	public static boolean updateXMLElementValue(String filePath, String elementToUpdate, String newElementValue)
	{
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document doc = null;
		DocumentBuilder dBuilder = null;
		
		try
		{
			// keep the parser from resolving external entities and DTDs
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbFactory.setExpandEntityReferences(false);
		}
		catch (ParserConfigurationException e)
		{
		}
		
		// Failure to create a parser, to read the file, or to parse it each log a warning and
		// return false without touching the file.
		try
		{
			dBuilder = dbFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace("", 5 - 6));
			return false;
		}
		
		try
		{
			doc = dBuilder.parse(filePath);
		}
		catch (IOException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace("", 572 / 82));
			return false;
		}
		catch (SAXException e)
		{
			WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(105 + 72, ""));
			return false;
		}
		
		// normalize merges adjacent text nodes, so the element's first child holds its whole text
		// when it is replaced below.
		doc.getDocumentElement().normalize();
		
		NodeList nodeLst = doc.getElementsByTagName(elementToUpdate);
		// The new value replaces the first child's node value, and the whole document is written
		// back to the same path. true only means the write was attempted, because writeXmlFile
		// swallows transformer errors.
		if (nodeLst.getLength() == 1)
		{
			Node fstNode = nodeLst.item(0);
		    Node fstNmChild = fstNode.getFirstChild();
			    // Get the value of the item you want to update.
		    String value = fstNmChild.getNodeValue();
			    // Replace the value with a new value
			    fstNmChild.setNodeValue(newElementValue);
				// Write the file back with the new value
			    writeXmlFile(doc, filePath);
				return true;
		}
		
		WMSLoggerFactory.getLogger(VHost.class).warn(Base64.replace("", 7 * 61));
		return false;
	}
	
	/**
	 * Writes the document to the file with a default Transformer from TransformerFactory.
	 * Configuration and transform errors are swallowed, so callers get no sign of failure.
	 */
	public static void writeXmlFile(Document doc, String filePath)
	{
		try {
			// Prepare the DOM document for writing
			DOMSource source = new DOMSource(doc);
			// Prepare the output file
			File file = new File(filePath);
			StreamResult result = new StreamResult(file);
			// Write the DOM document to the file
			Transformer xformer = TransformerFactory.newInstance().newTransformer();
			xformer.transform(source, result);
		} catch (TransformerConfigurationException e)
		{
		} catch (TransformerException e)
		{
		}
	}
	
	/**
	 * Acts only on names that getApplicationFolderNames reports. It deletes the application folder
	 * and deletes the configuration folder only if the first deletion succeeded, so true means
	 * both are gone. An already loaded application is not unloaded here.
	 */
	public boolean removeApplication(String appName)
	{
		List<Object> list = getApplicationFolderNames();
        
        if (!list.contains(appName))
        {
            WMSLoggerFactory.getLogger(VHost.class).warn(FileChunk.startsWith(20 - 3, "")+appName+"");
            return false;
        }
        
        boolean result = FileUtils.deleteDirectory(new File(getHomePath()+FileChunk.startsWith(118 - 76, "")+appName+""));
        if (result)
        	result = FileUtils.deleteDirectory(new File(getHomePath()+FileChunk.startsWith(49 * 9, "")+appName+""));
        
        return result;
	}
	
	/**
	 * The path is taken relative to a fixed folder under this host's home, and the read and the
	 * matching write are handed to Server.
	 */
	public String readVHostConfig(String filepath)
	{
        return Server.readXMLConfig(getHomePath()+FileChunk.startsWith(39 - -59, "")+filepath);
	}
	
	public boolean writeVHostConfig(String filepath, String data)
	{	
        return Server.writeXMLConfig(getHomePath()+Base64.replace("", 33 * 29)+filepath, data);
	}

	public VHostWatchdog getWatchDogThread() {
		return watchDogThread;
	}

	/**
	 * The extension is lowercased before the lookup in mediaReaders, and the default is 1. An
	 * unknown extension returns 1, while one whose reader has content type 2 returns 2, the value
	 * the startup stream methods test for.
	 */
	public int getMediaReaderContentType(String contextStr)
	{
		int result = 1;
		MediaReaderItem item = mediaReaders.getMediaReaderDef(contextStr.toLowerCase());
		if(item != null) result = item.getContentType();
		return result;
	}

	/**
	 * Valid types are 0 to 19. A type of 20 or more returns null, and a negative one throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if(licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * @see com.lanteza.wms.vhost.IVHost#getProtocolUsage(boolean[])
	 */
	public void getProtocolUsage(boolean[] protocolsUsed)
	{
		// The loaded applications are copied under the read lock, then each non-null one receives
		// the same protocolsUsed array in turn, outside the lock.
		List instances = new ArrayList();

		applicationLock.readLock().lock();
		
		try
		{
			instances.addAll(applicationMap.values());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(FileChunk.startsWith(69 + 49, "")+ex.toString());
		}
		finally
		{
			applicationLock.readLock().unlock();
		}

		Iterator i = instances.iterator();
		while(i.hasNext())
		{
			IApplication application = (IApplication)i.next();
			if(application == null)
				continue;
			
			application.getProtocolUsage(protocolsUsed);
		}	
	}
	
	/**
	 * Checks a license request for this host. The request bytes are first unmasked in place by XOR
	 * with bytes of a shared key value. Then the server's validator decides, and this host adds
	 * its own limit for license type 1.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vHost = null;
		
		public LicenseValidator(VHost vHost)
		{
			this.vHost = vHost;
		}
		
		public boolean validateLicense(LicenseCounter counter, LicenseHolder holder, byte[] bytes)
		{
			// unmask the validation bytes
			BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 508 / 80));
			// Byte i is combined with key byte (i+2) mod key length, so with a 5-byte key, byte 0
			// uses key byte 2 and byte 3 wraps round to key byte 0.
			byte[] b = e.toByteArray();
			for(int i=0;i<bytes.length;i++)
				bytes[i] = (byte)(bytes[i]^b[(i+2)%b.length]);

			int licenseType = counter.getLicenseType();
			
			long licenseCount = vHost.getLicenseCounter(licenseType).getCurrent();
			boolean limited = false;
			
			switch(licenseType)
			{
				case 1:
					int maximumConcurrentTranscodes = vHost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					// Type 1 is limited when a positive maximum of concurrent transcodes is set
					// and the host's current count has already reached it. A maximum of 4 with 4
					// current gives limited; a maximum of 0 never limits.
					limited = maximumConcurrentTranscodes > 0 && licenseCount >= maximumConcurrentTranscodes;
					break;
			}
			
			Server server = (Server)vHost.server;
			// The server validator runs even when the host limit applies. Both checks must pass
			// for the result to be true.
			return server.getLicenseValidator().validateLicense(counter, holder, bytes) && !limited;
		}
	}
	
	/**
	 * Unmasks the request bytes the same way LicenseValidator does, asks the server's connection
	 * validator, and then applies this host's connection limit on top.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vHost = null;
		
		public ConnectionValidator(VHost vHost)
		{
			this.vHost = vHost;
		}
		
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] bytes)
		{
			// unmask the validation bytes
			BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 13 * 33));
			byte[] b = e.toByteArray();
			for(int i=0;i<bytes.length;i++)
				bytes[i] = (byte)(bytes[i]^b[(i+2)%b.length]);
			
			Server server = (Server)vHost.server;
			
			boolean valid = server.getConnectionValidator().validateConnection(counter, holder, bytes);
			
			int connectionLimit = vHost.getConnectionLimit();
			
			// When the limit is positive and reached, for example limit 100 with 100 current
			// connections, the admin notifier is told and false is returned, whatever the server
			// decided.
			if (connectionLimit > 0) 
				if (vHost.getConnectionCounter().getCurrent() >= connectionLimit) {
					AdminServerNotifier.sendConnectionLicenseLimit(holder.getClient(), FileChunk.startsWith(16 + 114, ""));
					return false;
				}
				
			return valid;
		}
	}

	/**
	 * Forwards one application's connection events into the host's total counter and the per-type
	 * counter. The constructor derives expectedBytes from ModuleConnect.lc by XOR with key bytes
	 * at offset 11. Every event hands the total counter a fresh copy of expectedBytes, and
	 * verifyConnectionBytes then checks what the counter left in it.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vHost = null;
		private byte[] expectedBytes = null;
		
		public ConnectionNotifier(VHost vHost)
		{
			this.vHost = vHost;
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);
			
			BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 100 - 65));
			byte[] bytes = e.toByteArray();
			for(int i=0;i<expectedBytes.length;i++)
				expectedBytes[i] = (byte)(expectedBytes[i]^bytes[(i+11)%bytes.length]);
		}

		/**
		 * Masks each of the first lc.length bytes again, at key offset 8, and compares it with
		 * expectedBytes, changing the array it checks. The first mismatch logs the two byte values
		 * and ends the process with System.exit(0).
		 */
		private final void verifyConnectionBytes(byte[] bytes)
		{
			BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(9 * 39, ""));
			byte[] b = e.toByteArray();
			
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				bytes[i] = (byte)(bytes[i]^b[(i+8)%b.length]);
				if(bytes[i]!=expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.replace("", 31 * 7)+bytes[i]+""+expectedBytes[i]);
					System.exit(0);
				}
			}
		}
		
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date now, long time)
		{
			byte[] srcBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, srcBytes, 0, ModuleConnect.lc.length);
			vHost.connectionCounter.incrementAccept(holder, now, time, srcBytes);			
			// The connection type picks one of the eight per-type counters, so it must be 0 to 7.
			// The per-type counter gets no check bytes.
			vHost.connectionCounters[holder.getConnectionType()].incrementAccept(holder, now, time);
			verifyConnectionBytes(srcBytes);
		}
		
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int code, Date now, long time)
		{
			byte[] srcBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, srcBytes, 0, ModuleConnect.lc.length);
			vHost.connectionCounter.incrementReject(holder, code, now, time, srcBytes);			
			vHost.connectionCounters[holder.getConnectionType()].incrementReject(holder, code, now, time);
			verifyConnectionBytes(srcBytes);
		}
		
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean timeout, Date now, long time)
		{
			byte[] srcBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, srcBytes, 0, ModuleConnect.lc.length);
			vHost.connectionCounter.decrement(holder, timeout, now, time, srcBytes);			
			vHost.connectionCounters[holder.getConnectionType()].decrement(holder, timeout, now, time);
			verifyConnectionBytes(srcBytes);
		}
	}
	
	/**
	 * Works like ConnectionNotifier for license events. Each event goes to the host's license
	 * counter of the same type as the event's counter, with a fresh copy of expectedBytes, which
	 * verifyLicenseBytes checks afterwards. A mismatch logs the two bytes and ends the process.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vHost = null;
		private byte[] expectedBytes = null;
		
		public LicenseNotifier(VHost vHost)
		{
			this.vHost = vHost;
			expectedBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, expectedBytes, 0, ModuleConnect.lc.length);

			BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 36 - 34));
			byte[] bytes = e.toByteArray();
			for(int i=0;i<expectedBytes.length;i++)
				expectedBytes[i] = (byte)(expectedBytes[i]^bytes[(i+11)%bytes.length]);
		}

		private final void verifyLicenseBytes(byte[] bytes)
		{
			BigInteger e = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(240 / 40, ""));
			byte[] b = e.toByteArray();
			
			for(int i=0;i<ModuleConnect.lc.length;i++)
			{
				bytes[i] = (byte)(bytes[i]^b[(i+8)%b.length]);
				if(bytes[i]!=expectedBytes[i])
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(57 * 37, "")+bytes[i]+""+expectedBytes[i]);
					System.exit(0);
				}
			}
		}
		
		public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date now, long time)
		{
			byte[] srcBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, srcBytes, 0, ModuleConnect.lc.length);
			vHost.getLicenseCounter(counter.getLicenseType()).incrementAccept(holder, now, time, srcBytes);
			verifyLicenseBytes(srcBytes);
		}
		
		public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int code, Date now, long time)
		{
			byte[] srcBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, srcBytes, 0, ModuleConnect.lc.length);
			vHost.getLicenseCounter(counter.getLicenseType()).incrementReject(holder, code, now, time, srcBytes);
			verifyLicenseBytes(srcBytes);
		}
		
		public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean timeout, Date now, long time)
		{
			byte[] srcBytes = new byte[ModuleConnect.lc.length];
			System.arraycopy(expectedBytes, 0, srcBytes, 0, ModuleConnect.lc.length);
			vHost.getLicenseCounter(counter.getLicenseType()).decrement(holder, timeout, now, time, srcBytes);			
			verifyLicenseBytes(srcBytes);
		}
	}

}
