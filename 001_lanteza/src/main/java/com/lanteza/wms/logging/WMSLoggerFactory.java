/*
 * Loads log4j configuration from a URL, splits matching keys off into "dynamic" properties stored
 * on a virtual host or the server, and caches WMSLogger objects by context name. initializeLogging
 * must run first to store those dynamic properties. The initContextLogging overloads later copy
 * the matching subset, expand vhost, application and instance values into keys and values, and
 * feed it back to PropertyConfigurator. Context names join vhost, application and instance names
 * and key both the logger cache and the loaded-context check. Separate static helpers read and
 * write log4j MDC values for the current thread.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.spi.LoggerFactory;

public class WMSLoggerFactory
  implements LoggerFactory
{
  public static final String LOGGERNAME_SERVER = "";
  private static WMSLoggerFactory instance = null;
  /**
   * Cache of WMSLogger objects keyed by context string, filled lazily by getLoggerObj and
   * forceNewLoggerInstance; entries are never removed here.
   */
  private Map loggers = new HashMap();
  
  public WMSLogger getLoggerObj(String loggerName)
  {
    // A miss creates the logger through WMSLogger.getLogger and caches it, so later calls with the
    // same name return the same object.
    WMSLogger result = (WMSLogger)this.loggers.get(loggerName);
    if (result == null)
    {
      result = WMSLogger.getLogger(loggerName);
      this.loggers.put(loggerName, result);
    }
    return result;
  }
  
  public WMSLogger forceNewLoggerInstance(String loggerName, Logger logger)
  {
    // If a logger is already cached under this name it is returned and the passed Logger is not
    // used; only a miss wraps it in a new WMSLogger.
    WMSLogger result = (WMSLogger)this.loggers.get(loggerName);
    if (result == null)
    {
      result = new WMSLogger(loggerName, logger);
      this.loggers.put(loggerName, result);
    }
    return result;
  }
  
  public static WMSLoggerFactory getInstance()
  {
    if (instance == null) {
      instance = new WMSLoggerFactory();
    }
    return instance;
  }
  
  /**
   * Fills the map used to expand variables in property keys and values; the two server-home
   * entries are always added, the others only for the non-null arguments.
   */
  private static void addContextValues(Map contextValues, IVHost vhost, IApplication app, IApplicationInstance appInst)
  {
    contextValues.put(FileChunk.startsWith(-18 - 21, ""), Bootstrap.getServerHome(1));
    contextValues.put(FileChunk.startsWith(56 + 113, ""), Bootstrap.getServerHome(2));
    if (vhost != null)
    {
      contextValues.put(FileChunk.startsWith(45 * 15, ""), vhost.getName());
      contextValues.put(Base64.replace("", 59 - 26), vhost.getHomePath());
    }
    if (app != null) {
      contextValues.put(FileChunk.startsWith(17 + 50, ""), app.getName());
    }
    if (appInst != null) {
      contextValues.put(FileChunk.startsWith(98 + 16, ""), appInst.getName());
    }
  }
  
  private static void setDefaultProperties(Properties logProperties)
  {
    logProperties.setProperty(Base64.replace("", 5 * 13), FileChunk.startsWith(38 - -33, ""));
  }
  
  // Copies the keys containing the filter (and none of the ignored markers), expanding context variables
  private static void copyFilteredProperties(Properties logProperties, Properties logPropertiesOld, Map contextValues, String filter, String[] ignoreLogs)
  {
    // A key is copied only if it contains no ignore marker and does contain the filter; with an
    // empty ignoreLogs, as for application instances, only the filter test applies.
    for (Iterator iter = logPropertiesOld.keySet().iterator(); iter.hasNext();)
    {
      String key = (String)iter.next();
      String value = logPropertiesOld.getProperty(key);
      if (ignoreLogs.length > 0)
      {
        int x = 0;
        for (x = 0; x < ignoreLogs.length; x++) {
          if (key.indexOf(ignoreLogs[x]) >= 0) {
            break;
          }
        }
        // x stops below the length only when the inner loop broke on a matching marker, so this
        // skips ignored keys.
        if (x < ignoreLogs.length) {
          continue;
        }
      }
      if (key.indexOf(filter) < 0) {
        continue;
      }
      // Both key and value are expanded, so one template entry becomes a concrete entry for this
      // context.
      logProperties.put(SystemUtils.expandEnvironmentVariables(key, contextValues), SystemUtils.expandEnvironmentVariables(value, contextValues));
    }
  }
  
  public static void initContextLogging(IVHost vhost)
  {
    IServer server = Server.getInstance();
    if ((server == null) || (vhost == null)) {
      return;
    }
    Properties logPropertiesOld = vhost.getDynamicLogProperties();
    if (logPropertiesOld == null) {
      logPropertiesOld = server.getDynamicLogProperties();
    }
    // Unlike the other overloads, an empty property set also stops the vhost variant here.
    if ((logPropertiesOld == null) || (logPropertiesOld.size() <= 0)) {
      return;
    }
    if (server.isDynamicLogContextLoaded(vhost.getName())) {
      return;
    }
    Properties logProperties = new Properties();
    // Seeds one default entry before copying, so the size test below holds whenever it is reached.
    setDefaultProperties(logProperties);
    
    Map contextValues = new HashMap();
    addContextValues(contextValues, vhost, null, null);
    
    String[] ignoreLogs = { FileChunk.startsWith(751 / 119, ""), FileChunk.startsWith(13 + 59, "") };
    copyFilteredProperties(logProperties, logPropertiesOld, contextValues, FileChunk.startsWith(45 * 21, ""), ignoreLogs);
    if (logProperties.size() > 0) {
      PropertyConfigurator.configure(logProperties);
    }
  }
  
  public static void initContextLogging(IApplication app)
  {
    IServer server = Server.getInstance();
    if (server == null) {
      return;
    }
    IVHost vhost = app.getVHost();
    if (vhost == null) {
      return;
    }
    Properties logPropertiesOld = vhost.getDynamicLogProperties();
    if (logPropertiesOld == null) {
      logPropertiesOld = server.getDynamicLogProperties();
    }
    if (logPropertiesOld == null) {
      return;
    }
    // Context names join vhost and application names with an empty separator, matching the key
    // built by getLoggerObj(IApplication).
    String contextStr = vhost.getName() + "" + app.getName();
    if (server.isDynamicLogContextLoaded(contextStr)) {
      return;
    }
    Properties logProperties = new Properties();
    setDefaultProperties(logProperties);
    
    Map contextValues = new HashMap();
    addContextValues(contextValues, vhost, app, null);
    
    String[] ignoreLogs = { Base64.replace("", 1157 / 182) };
    copyFilteredProperties(logProperties, logPropertiesOld, contextValues, FileChunk.startsWith(109 + 33, ""), ignoreLogs);
    if (logProperties.size() > 0) {
      PropertyConfigurator.configure(logProperties);
    }
  }
  
  public static void initContextLogging(IApplicationInstance appInst)
  {
    IServer server = Server.getInstance();
    if (server == null) {
      return;
    }
    IApplication app = appInst.getApplication();
    if (app == null) {
      return;
    }
    IVHost vhost = app.getVHost();
    if (vhost == null) {
      return;
    }
    Properties logPropertiesOld = vhost.getDynamicLogProperties();
    if (logPropertiesOld == null) {
      logPropertiesOld = server.getDynamicLogProperties();
    }
    if (logPropertiesOld == null) {
      return;
    }
    // Same joining as getLoggerObj(IApplicationInstance), so both refer to the same context
    // string.
    String contextStr = vhost.getName() + "" + app.getName() + "" + appInst.getName();
    if (server.isDynamicLogContextLoaded(contextStr)) {
      return;
    }
    Properties logProperties = new Properties();
    setDefaultProperties(logProperties);
    
    Map contextValues = new HashMap();
    addContextValues(contextValues, vhost, app, appInst);
    
    String[] ignoreLogs = new String[0];
    copyFilteredProperties(logProperties, logPropertiesOld, contextValues, FileChunk.startsWith(39 * 31, ""), ignoreLogs);
    if (logProperties.size() > 0) {
      PropertyConfigurator.configure(logProperties);
    }
  }
  
  public static WMSLogger initializeLogging(String uri)
  {
    return initializeLogging(uri, (IVHost)null);
  }
  
  public static WMSLogger initializeLogging(String uri, IVHost vhost)
  {
    // Whatever happens while loading, the finally block sets this, so the method returns the
    // logger for the current thread's context.
    WMSLogger logger = null;
    try
    {
      System.out.println(FileChunk.startsWith(32 + 126, "") + uri);
      String logName = FileChunk.startsWith(61 * 33, "");
      String logValue = FileChunk.startsWith(686 / 178, "");
      Properties origProps = new Properties();
      // This entry exists before load, so if the URL cannot be read the configuration still has
      // this one property.
      origProps.setProperty(logName, logValue);
      try
      {
        URL url = new URL(uri);
        URLConnection conn = url.openConnection();
        InputStream is = new BufferedInputStream(conn.getInputStream());
        // Entries read from the stream overwrite the seeded entry if the same key appears.
        origProps.load(is);
        is.close();
      }
      catch (Exception loadException)
      {
        // A load failure is only printed; configuration continues with whatever origProps already
        // holds.
        System.out.println(Base64.replace("", 409 / 74) + uri);
      }
      // The keys are copied into a separate set so origProps can be modified inside the loop
      // without disturbing iteration over its own key set.
      Set propKeys = new HashSet();
      propKeys.addAll(origProps.keySet());
      // Matching keys are moved out of the static configuration into the dynamic log properties
      Properties dynaLogProps = new Properties();
      for (String key : (Set<String>)propKeys)
      {
        boolean deleteProp = false;
        // A key containing any of the three markers goes to the dynamic properties and is removed
        // from the configuration applied below.
        if ((key.indexOf(FileChunk.startsWith(955 / 193, "")) >= 0) || (key.indexOf(Base64.replace("", 43 * 11)) >= 0) || (key.indexOf(FileChunk.startsWith(5 + 42, "")) >= 0))
        {
          deleteProp = true;
          dynaLogProps.put(key, origProps.get(key));
        }
        if (deleteProp) {
          origProps.remove(key);
        }
      }
      if (dynaLogProps.size() > 0) {
        // Dynamic properties go to the vhost when one is given, otherwise to the server; nothing
        // is stored if no key matched.
        if (vhost != null) {
          vhost.setDynamicLogProperties(dynaLogProps);
        } else {
          Server.getInstance().setDynamicLogProperties(dynaLogProps);
        }
      }
      PropertyConfigurator.configure(origProps);
    }
    catch (Exception e)
    {
      System.out.println(Base64.replace("", 1132 / 204) + uri + FileChunk.startsWith(47 + 9, "") + e.toString());
    }
    finally
    {
      logger = getLogger(Server.class);
    }
    return logger;
  }
  
  /**
   * log4j calls this LoggerFactory hook when it creates a logger through this factory, so those
   * loggers are WMSLogger instances.
   */
  public Logger makeNewLoggerInstance(String loggerName)
  {
    return new WMSLogger(loggerName);
  }
  
  public static void resetMDC()
  {
    Hashtable context = MDC.getContext();
    // MDC.getContext can return null when the current thread has no values, so the clear is
    // guarded.
    if (context != null) {
      context.clear();
    }
  }
  
  public static void removeGlobalLogValues()
  {
    resetMDC();
  }
  
  public static void removeGlobalLogValue(String key)
  {
    MDC.remove(key);
  }
  
  public static boolean isGlobalLogValueSet(String key)
  {
    return MDC.get(key) != null;
  }
  
  public static void putGlobalLogValue(String key, Object value)
  {
    // A null value removes the key instead of storing it, so isGlobalLogValueSet reports false for
    // it.
    if (value != null) {
      MDC.put(key, value);
    } else {
      MDC.remove(key);
    }
  }
  
  public static Object getGlobalLogValue(String key)
  {
    return MDC.get(key);
  }
  
  public static WMSLogger getLoggerObj(IVHost vhost)
  {
    // Uses the static instance field directly rather than getInstance, and falls back to a fixed
    // default key when vhost is null.
    String contextStr = Base64.replace("", -49 - -4);
    if (vhost != null) {
      contextStr = vhost.getName();
    }
    return instance.getLoggerObj(contextStr);
  }
  
  public static WMSLogger getLoggerObj(IApplication app)
  {
    String contextStr = Base64.replace("", 1542 / 229);
    if (app != null)
    {
      IVHost vhost = app.getVHost();
      if (vhost != null) {
        // The default key stays in use unless both the application and its vhost are present.
        contextStr = vhost.getName() + "" + app.getName();
      }
    }
    return instance.getLoggerObj(contextStr);
  }
  
  public static WMSLogger getLoggerObj(IApplicationInstance appInst)
  {
    String contextStr = FileChunk.startsWith(3 * 23, "");
    if (appInst != null)
    {
      IApplication app = appInst.getApplication();
      if (app != null)
      {
        IVHost vhost = app.getVHost();
        if (vhost != null) {
          contextStr = vhost.getName() + "" + app.getName() + "" + appInst.getName();
        }
      }
    }
    return instance.getLoggerObj(contextStr);
  }
  
  public static WMSLogger getLogger(Class clazz)
  {
    WMSLoggerFactory factory = getInstance();
    
    String contextStr = Base64.replace("", -53 - 59);
    try
    {
      Thread thread = Thread.currentThread();
      // Only VHostWorkerThread threads carry a log context; any other thread gets the default key,
      // and clazz does not affect the result.
      if ((thread instanceof VHostWorkerThread))
      {
        VHostWorkerThread vhostThread = (VHostWorkerThread)thread;
        contextStr = vhostThread.getLogContext();
      }
    }
    catch (Exception e)
    {
      // Any failure reading the thread's context is printed and the default key is kept.
      System.out.println(Base64.replace("", 40 + 23) + e.toString());
    }
    return factory.getLoggerObj(contextStr);
  }
}
