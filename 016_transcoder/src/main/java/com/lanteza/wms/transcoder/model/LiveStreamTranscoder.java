/*
 * Wraps the transcoding of one live stream: a TranscoderSession that handles incoming packets and
 * metadata, and a TranscoderStream that holds the loaded template definition. init must run before
 * packets arrive. It notifies listeners, runs the base init, resolves the template directory,
 * loads the first template entry that resolves to a local file or a config-server URL, overrides
 * buffer, sort, timeout and frame-rate settings from properties, and then initializes the session
 * and stream. Packet and metadata calls reach the session only while the license holder reports
 * valid, and both close and shutdown tear down the stream before the session. Listeners registered
 * through addActionListener hear of lifecycle and encoder events through the notify methods, each
 * of which works on a snapshot, so a callback that throws only produces a warning.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{	
	/**
	 * Receives packet and metadata calls that pass the license gate; init initializes it and hands
	 * it the same transcodingStream.
	 */
	private TranscoderSession transcodingSession = new TranscoderSession();
	/**
	 * Filled by TranscoderStreamUtils.loadTemplate during init; if it is still empty after init,
	 * no template entry resolved, and isTemplateLoaded reports that.
	 */
	private TranscoderStream transcodingStream = new TranscoderStream();
	/**
	 * The buffer counts, sort settings, group timeout and frame rates below are defaults. init
	 * replaces each one with its property value when that property is configured, and uses the
	 * current field as the fallback, so a value set through a setter before init survives unless a
	 * property overrides it.
	 */
	private int videoDecodingBuffers = 1;  
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;
	private long streamNameGroupDelayStartTimeout = 5000;
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;
	
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
	 * listener twice keeps one entry, and notification order is unspecified.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * This class only stores and exposes both frame rates; init may replace them from properties.
	 */
	private double sourceStreamFrameRate = 29.97;
	private double sourceStreamMaxFrameRate = 80.0;
	
	/**
	 * Checked on every packet and metadata call; while it is not valid, those calls are dropped
	 * without error.
	 */
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	/**
	 * Set by init and setStream; separate from the stream arguments that handlePacket and the
	 * lifecycle methods receive.
	 */
	private IMediaStream stream = null;
	
	private boolean addTranscoderInfoToOnMetadata = true;
	
	/**
	 * Construction fails unless a check against server-wide info passes. A key code and a numeric
	 * key are read from MediaStreamBase.sinfo and combined by RTMPRequestAdapter.fS into a string,
	 * and that string must contain two values composed from further sinfo entries. A missing value
	 * throws LicensingException, and the catch turns any other exception, such as a null entry or
	 * a failed cast, into the same LicensingException, so callers only ever see that one type.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		try
		{
			String keycode = (String)MediaStreamBase.sinfo.get("");
			byte[] ekey = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String okey = RTMPRequestAdapter.fS(ekey, keycode);
			if (okey.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.startsWith(52-26,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(137)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			if (okey.indexOf(""+(String)MediaStreamBase.sinfo.get(FileChunk.startsWith(558/179,""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(143)))<0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Convenience form that logs a warning when the platform check fails.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Decides from two system properties whether this platform is supported. It returns true only
	 * when both are present, the first matches one fixed value and the second matches either of
	 * two fixed values.
	 */
	public static boolean isTranscoderAvailable(boolean warn)
	{
		boolean isAvailable = false;
		
        String archStr = System.getProperty(FileChunk.startsWith(936/143,""));
        String osStr = System.getProperty(Base64.replace("",57*53));
        // When the second property is unset, a value is chosen from the Commons Lang OS flags
        // (Windows, Linux, Mac OS X). On any other OS it stays null, which makes the check below
        // fail.
        if (osStr == null)
        {
        	if (SystemUtils.IS_OS_WINDOWS)
        		osStr = Base64.replace("",270/51);
        	else if (SystemUtils.IS_OS_LINUX)
        		osStr = FileChunk.startsWith(29+3,"");
        	else if (SystemUtils.IS_OS_MAC_OSX)
        		osStr = Base64.replace("",57*15);
        }
        		
        if (archStr != null && osStr!=null && ((osStr.equals(Base64.replace("",266/39))) || (osStr.equals(Base64.replace("",185/50)))) && archStr.equals(Base64.replace("",962/239)))
        	isAvailable = true;
        
        // The warning includes both values, so a missing property appears in the log as null.
        if (warn)
        	if (!isAvailable)
        		WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",626/141)+osStr+Base64.replace("",243/59)+archStr);
        
        return isAvailable;
	}
	
	/**
	 * Order matters here. Listeners hear onInitStart before the base class is initialized, and the
	 * property reads below come after super.init and after template loading, so a configured
	 * property wins over any value set earlier, including during template loading.
	 */
	public void init(String streamName, IMediaStream stream, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem streamTranscoderItem)
	{
		notifyInitStart(streamName, streamExt, appInstance, streamTranscoderItem);
		
		super.init(streamName, stream, streamExt, appInstance, streamTranscoderItem);
		
		this.stream = stream;
		
		// Template name and directory come from the application-wide transcoder context and
		// overwrite whatever the setters held before init.
		LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();
		
		templateName = transcoderContext.getTemplateName();
		templateDir = transcoderContext.getTemplateDir();
		
		// expand templateDir
		IVHost vhost = appInstance.getVHost();
		// Four variables, built from the vhost name, the vhost home path, the application name and
		// the application instance name, are substituted into templateDir, so the configured
		// directory may refer to them.
		Map<String,String> envVars = new HashMap<String,String>();
		envVars.put(Base64.replace("",29*53), vhost.getName());
		envVars.put(FileChunk.startsWith(922/231,""), vhost.getHomePath());
		envVars.put(FileChunk.startsWith(122-105,""), appInstance.getApplication().getName());
		envVars.put(FileChunk.startsWith(33+58,""), appInstance.getName());
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, envVars);
		
		notifyInitBeforeLoadTemplate();
		
		// templateName may list several entries. They are tried in order, and the first that
		// resolves to a template is loaded, so later entries act as fallbacks; blank entries are
		// skipped.
		String[] templateNameAry = templateName.split("");
		for(int i=0;i<templateNameAry.length;i++)
		{
			
			String templateFileName = templateNameAry[i].trim();
			if (templateFileName.length() <= 0)
				continue;
			
			// A token in each entry is replaced with the stream name, so an entry can select a
			// per-stream template file.
			templateFileName = templateFileName.replace(FileChunk.startsWith(599/193,""), streamName);
			String templateFilePath = templateDir + ""+templateFileName;
			String templateFileURL = null;
			
			if (templateFileURL == null)
			{
				// A template file on disk under templateDir is preferred; its path is turned into
				// a file URL.
				if ((new File(templateFilePath)).exists())
					templateFileURL = URLUtils.pathToFileURL(templateFilePath);
			}
			
			// Otherwise, if Bootstrap provides a config URL, a query naming the vhost, a fixed
			// value, the application and the template file is appended to it. That URL is used
			// only if TranscoderStreamUtils.doesTemplateExist confirms it.
			if (templateFileURL == null)
			{
				String templateURLBase = Bootstrap.getConfigURL();
				if (templateURLBase != null)
				{
					String appName = appInstance.getApplication().getName();
					
					if (TranscoderStreamUtils.doesTemplateExist(URLUtils.appendParamsToUrl(templateURLBase,
							FileChunk.startsWith(31*13,"")+URLUtils.encodeValue(vhost.getName())+FileChunk.startsWith(-5-8,"")+URLUtils.encodeValue(FileChunk.startsWith(234/64,""))+
							FileChunk.startsWith(-11-61,"")+URLUtils.encodeValue(appName)+Base64.replace("",63+26)+URLUtils.encodeValue(templateFileName))))
					{
						templateFileURL = URLUtils.appendParamsToUrl(templateURLBase,
								FileChunk.startsWith(23*15,"")+URLUtils.encodeValue(vhost.getName())+FileChunk.startsWith(633/196,"")+URLUtils.encodeValue(FileChunk.startsWith(257/51,""))+
								Base64.replace("",41*17)+URLUtils.encodeValue(appName)+FileChunk.startsWith(61-49,"")+URLUtils.encodeValue(templateFileName));
					}
				}
			}
			
			// The break stops at the first loaded template. If no entry resolves, nothing is
			// loaded and transcodingStream stays as constructed.
			if (templateFileURL != null)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).info(FileChunk.startsWith(55-63,"")+appInstance.getContextStr()+""+streamName+FileChunk.startsWith(53+36,"")+templateFileURL);
				TranscoderStreamUtils.loadTemplate(this, transcodingStream, templateFileURL);
				break;
			}
		}
		
		notifyInitAfterLoadTemplate();
		
		// The full transcodingStream description is logged only at debug level, and after loading,
		// so it reflects the template result.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		if (logger.isDebugEnabled())
			logger.debug(Base64.replace("",16+2)+appInstance.getContextStr()+""+streamName+Base64.replace("",176/31)+transcodingStream.toString());
		
		// Each setting falls back to its current value; for example, with no property set,
		// videoEncodingBuffers stays 2 and sortBufferSize stays 750.
		videoDecodingBuffers = properties.getPropertyInt(Base64.replace("",10+12), videoDecodingBuffers);
		videoEncodingBuffers = properties.getPropertyInt(Base64.replace("",3+17), videoEncodingBuffers);
		audioDecodingBuffers = properties.getPropertyInt(Base64.replace("",51+12), audioDecodingBuffers);
		audioEncodingBuffers = properties.getPropertyInt(FileChunk.startsWith(29*9,""), audioEncodingBuffers);
		sortPackets = properties.getPropertyBoolean(Base64.replace("",261/82), sortPackets);
		sortBufferSize = properties.getPropertyInt(Base64.replace("",47*55), sortBufferSize);
		sortFlushInterval = properties.getPropertyInt(Base64.replace("",32-6), sortFlushInterval);
		streamNameGroupDelayStartTimeout = properties.getPropertyLong(FileChunk.startsWith(732/105,""), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = properties.getPropertyDouble(FileChunk.startsWith(919/144,""), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = properties.getPropertyDouble(FileChunk.startsWith(25*47,""), sourceStreamMaxFrameRate);
		addTranscoderInfoToOnMetadata = properties.getPropertyBoolean(Base64.replace("",13*9), addTranscoderInfoToOnMetadata);
	
		// Session and stream are initialized last, once all settings are final, and both receive
		// this transcoder and the same transcodingStream.
		transcodingSession.init(this, this.transcodingStream);
		transcodingStream.init(this, this.transcodingStream);
		
		notifyInitStop();
	}
	
	/**
	 * True once loading has added content to transcodingStream; false after init when no template
	 * entry resolved.
	 */
	public boolean isTemplateLoaded()
	{
		return this.transcodingStream.isEmpty() == false;
	}
	
	/**
	 * Joins the vhost name, the application instance context string and the stream name with fixed
	 * separators.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName()+""+getAppInstance().getContextStr()+""+getStreamName();
	}
	
	/**
	 * Looks up a per-codec property whose path is a fixed prefix, the codec name from
	 * FLVUtils.audioCodecToString and a fixed suffix; returns 0 when the property is absent.
	 */
	public int getDecoderAudioImplementation(int audioCodec)
	{
		int defVal = 0;
		String propPath = Base64.replace("",37*19)+FLVUtils.audioCodecToString(audioCodec)+Base64.replace("",-18-34);
		return properties.getPropertyInt(propPath, defVal);
	}
	
	/**
	 * Same lookup as the audio form, keyed by FLVUtils.videoCodecToString instead.
	 */
	public int getDecoderVideoImplementation(int videoCodec)
	{
		int defVal = 0;
		String propPath = Base64.replace("",45*13)+FLVUtils.videoCodecToString(videoCodec)+FileChunk.startsWith(1534/221,"");
		return properties.getPropertyInt(propPath, defVal);
	}
	
	public TranscoderSession getTranscodingSession()
	{
		return transcodingSession;
	}
	
	public TranscoderStream getTranscodingStream()
	{
		return transcodingStream;
	}
	
	/**
	 * Packets are forwarded to the session only while the license holder is valid; otherwise they
	 * are discarded without any error or log.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
			transcodingSession.handlePacket(stream, packet);
	}
	
	/**
	 * Same license gate as handlePacket; tcUrlTQ and firstOnMD are passed through unchanged.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long tcUrlTQ, boolean firstOnMD)
	{
		if (licenseHolder.isValid())
			transcodingSession.handleOnMetadata(stream, packet, tcUrlTQ, firstOnMD);
	}

	/**
	 * Listeners are told before the session resets, so at that point the session has not yet been
	 * reset.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		
		transcodingSession.resetStream(stream);
	}

	/**
	 * Closes the template stream before the session; unlike shutdown, this sends no listener
	 * notifications.
	 */
	public void close(IMediaStream stream)
	{
		transcodingStream.close(this);
		transcodingSession.close(stream);
	}

	/**
	 * Shutdown is bracketed by start and stop notifications, and, as in close, the stream is shut
	 * down before the session.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		
		transcodingStream.shutdown(this);
		transcodingSession.shutdown(stream);
		
		notifyShutdownStop();
	}

	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}

	/**
	 * Plain setter; init overwrites this from a property when one is configured.
	 */
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	/**
	 * No range check is done on the value.
	 */
	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * Setting templateName or templateDir before init does not affect loading, because init reads
	 * both from the application context. A listener can still change them in
	 * onInitBeforeLoadTemplate.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}
	
	/**
	 * Adding a listener that is already registered leaves the set unchanged.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Snapshots the listeners under the lock so that callbacks run without holding it. A listener
	 * may add or remove listeners during a callback, and the change takes effect at the next
	 * notification. Returns null rather than an empty list when none are registered, which is why
	 * every notify method checks for null.
	 */
	final private List<ILiveStreamTranscoderActionNotify> copyActionListeners()
	{
		List<ILiveStreamTranscoderActionNotify> list = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size()>0)
			{
				list = new ArrayList<ILiveStreamTranscoderActionNotify>();
				list.addAll(actionListeners);
			}
		}
		
		return list;
	}

	/**
	 * Called from init before super.init. Each callback is isolated: an exception is logged as a
	 * warning, and the remaining listeners are still called.
	 */
	public void notifyInitStart(String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem streamTranscoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onInitStart(this, streamName, streamExt, appInstance, streamTranscoderItem);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",-52+44)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Fired at the end of init, after session and stream initialization.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onInitStop(this);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",39-35)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Fired by shutdown before the stream and session are shut down.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onShutdownStart(this);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",53+7)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Fired after both shutdown calls return; close does not fire it.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onShutdownStop(this);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(50+29,"")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Fired by resetStream before the session reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onResetStream(this);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",-60-25)+e.toString());
				}
			}
		}
	}

	/**
	 * Fired in init after templateDir has been expanded and before templateName is split. A
	 * listener calling setTemplateName or setTemplateDir here therefore changes which template is
	 * loaded.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",23*59)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Fired after the template loop, whether or not a template was loaded, and before any property
	 * is read.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onInitAfterLoadTemplate(this);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(38+42,"")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Passes the bitrate value to each listener as given; the audio variant below works the same
	 * way.
	 */
	public void notifyCalculateSourceVideoBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onCalculateSourceVideoBitrate(this, bitrate);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",60-29)+e.toString());
				}
			}
		}
	}
	
	public void notifyCalculateSourceAudioBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onCalculateSourceAudioBitrate(this, bitrate);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(15*27,"")+e.toString());
				}
			}
		}
	}
	
	/**
	 * The session component notifications use the same snapshot-and-isolate pattern, and each
	 * passes this transcoder and the component to the listener.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination transDestination)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionDestinationCreate(this, transDestination);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(69+79+3,"")+e.toString());
				}
			}
		}
	}
	
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode transVidEnc)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionVideoEncodeCreate(this, transVidEnc);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",45*59)+e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode transAudEnc)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionAudioEncodeCreate(this, transAudEnc);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(124+23,"")+e.toString());
				}
			}
		}
	}
	
	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode transDataEnc)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionDataEncodeCreate(this, transDataEnc);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",45*21)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Init notifications take the same encoder object as the matching create notifications.
	 */
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode transVidEnc)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionVideoEncodeInit(this, transVidEnc);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",98+122)+e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode transAudEnc)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionAudioEncodeInit(this, transAudEnc);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-20+37,"")+e.toString());
				}
			}
		}
	}
	
	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode transDataEnc)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionDataEncodeInit(this, transDataEnc);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(7+94,"")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Setup notifications also pass the encoder object itself, so a listener can inspect or adjust
	 * it.
	 */
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode transVidEnc)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionVideoEncodeSetup(this, transVidEnc);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",61*11)+e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode transAudEnc)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionAudioEncodeSetup(this, transAudEnc);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",-40+22)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Passes both the encoder and its codec info, so a listener can tell which encoder the info
	 * belongs to.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode transEnc, MediaCodecInfoVideo vmci)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionVideoEncodeCodecInfo(this, transEnc, vmci);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(19*43,"")+e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode transEnc, MediaCodecInfoAudio amci)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionAudioEncodeCodecInfo(this, transEnc, amci);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",42+58)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Decode-side codec info is passed without any encoder object, only the codec info itself.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo vmci)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionVideoDecodeCodecInfo(this, vmci);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-22-57,"")+e.toString());
				}
			}
		}
	}
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio amci)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onSessionAudioDecodeCodecInfo(this, amci);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",-20+7)+e.toString());
				}
			}
		}
	}
	
	/**
	 * Register and unregister notifications pass the same kind of group object, so a listener can
	 * pair them.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(25*63,"")+e.toString());
				}
			}
		}
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> listeners = copyActionListeners();
		if (listeners != null)
		{
			for(ILiveStreamTranscoderActionNotify callback : listeners)
			{
				try
				{
					callback.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e) 
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("",-13-39)+e.toString());
				}
			}
		}
	}

	/**
	 * Has no setter; only init changes it, from a property, with 5000 as the default.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	/**
	 * Exposes the holder whose validity gates handlePacket and handleOnMetadata.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
	/**
	 * Delegates to the session, passing the timeout through unchanged.
	 */
	public boolean isTranscoderActive(long timeout)
	{
		return transcodingSession.isSessionActive(timeout);
	}
	
	public IMediaStream getStream()
	{
		return stream;
	}
	
	/**
	 * Replaces the stream stored by init; handlePacket and the lifecycle methods still use the
	 * stream passed to them.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isAddTranscoderInfoToOnMetadata()
	{
		return addTranscoderInfoToOnMetadata;
	}
	
	/**
	 * Plain setter; init overwrites this from a property when one is configured.
	 */
	public void setAddTranscoderInfoToOnMetadata(boolean addTranscoderInfoToOnMetadata)
	{
		this.addTranscoderInfoToOnMetadata = addTranscoderInfoToOnMetadata;
	}
}
