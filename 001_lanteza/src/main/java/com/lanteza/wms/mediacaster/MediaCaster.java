/*
 * Abstract base for media casters that holds the owning application instance, the source stream,
 * the definition and one merged property set, plus connection and stream-timeout timestamps read
 * and written through plain accessors. init must run first: it stores the definition and
 * application instance, copies the definition's properties and then the application's media-caster
 * properties, and reads the reconnect wait. Network sessions live in a list guarded by lock, and
 * the last one added counts as current. setStreamRunning reports only real state changes to the
 * application instance, and the two validator hooks defer to an optional validator.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * When true, adding or removing a session and checking the current session log the whole
	 * session list, which getSessionListDebug builds under lock.
	 */
	public static boolean debugLog = false;
	
	// The application instance that this media caster belongs to
	protected IApplicationInstance appInstance = null;
	
	// ID assigned to this media caster
	protected String mediaCasterId = Base64.replace("",119);

	// Source stream
	protected IMediaStream stream = null;

	// Extension for this media caster
	protected String streamExt = FileChunk.startsWith(3,"");
	
	//Media caster definition associated with this media caster
	protected MediaCasterItem mediaCasterDef = null;
	
	//Media caster stream info
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	
	// Properties for this media caster
	protected WMSProperties properties = new WMSProperties();
	
	// Reconnect timer
	protected long connectLastAttempt = -1;
	/**
	 * A value of -1 means the event has not happened yet; getReconnectDelay treats a negative
	 * connectLastAttempt as no prior attempt and returns zero.
	 */
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;

	/**
	 * Stream-timeout bookkeeping; resetStreamTimeout only puts streamMissingTime and streamLastSeq
	 * back to -1, and the other fields change only through their setters.
	 */
	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;

	// Stream state
	protected boolean streamIsRunning = false;
	/**
	 * This is a separate monitor from lock, so flipping the running state never waits on
	 * session-list access; setStreamIsRunning writes the flag without this lock and without
	 * notifying anyone.
	 */
	protected Object streamIsRunningLock = new Object();

	// Network sessions, the last one is the current session
	protected List<IoSession> sessions = new ArrayList<IoSession>();

	// Locks
	protected Object lock = new Object();

	// Live stream settings
	protected int reconnectWaitTime = 3000;
	
	protected int mediaCasterType = 0;

	/**
	 * Both markers are cleared inside one lock block, so a reader holding lock never sees one
	 * reset without the other.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	public String getSessionListDebug()
	{
		String debugStr = "";
		int sessionIdx=0;
		synchronized(lock)
		{
			for(Iterator<IoSession> iter=sessions.iterator(); iter.hasNext();)
			{
				IoSession ioSession = iter.next();
				// Builds one entry per session in list order: the index, a separator, the session
				// hash code and a trailing space.
				debugStr += ""+sessionIdx+FileChunk.startsWith(-9,"")+ioSession.hashCode()+" ";
				sessionIdx++;
			}
		}
		return debugStr + "";
	}
	
	public boolean isCurrentSession(IoSession session)
	{
		boolean rc = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				// The check compares identity, not equals, and only against the tail, so a session
				// added earlier returns false; an empty list also returns false.
				rc = (sessions.get(sessions.size()-1) == session);
				// getSessionListDebug takes lock again, which works because Java monitors are
				// reentrant.
				if(debugLog)WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.startsWith(1225,"")+session.hashCode()+""+getSessionListDebug());
			}
		}
		return rc;
	}

	public IoSession getLastSession()
	{
		IoSession rc = null;
		synchronized(lock)
		{
			// The result stays null when no session has been added.
			if (sessions.size() > 0)
				rc = sessions.get(sessions.size()-1);
		}
		return rc;
	}
	
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			// The list allows duplicates, so adding the same session twice gives two entries.
			sessions.add(session);
			if(debugLog)WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.startsWith(36,"")+session.hashCode()+""+getSessionListDebug());
		}
	}

	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			// List.remove drops only the first matching entry; if that was the tail, the session
			// added before it becomes current.
			sessions.remove(session);
			if(debugLog)WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.startsWith(-2,"")+session.hashCode()+""+getSessionListDebug());
		}
	}

	/**
	 * mediaCasterDef and appInstance must be non-null, because both are dereferenced to copy their
	 * properties.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String streamName, String extension)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = streamName;
		this.appInstance = appInstance;
		this.streamExt = extension;

		// The definition's properties are copied before the application's media-caster properties,
		// so this order decides which source is applied last.
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), this.properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), this.properties);
		
		// The current value, 3000 unless already changed, is passed as the fallback when the
		// property is absent.
		reconnectWaitTime = properties.getPropertyInt(FileChunk.startsWith(3,""), reconnectWaitTime);	
	}

	/**
	 * The flag is compared and set under streamIsRunningLock, but the notification is sent outside
	 * it and only on a real change; calling with true twice sends one start notification.
	 * appInstance must be an ApplicationInstance for the cast.
	 */
	protected void setStreamRunning(boolean _isRunning)
	{
		boolean stateUpdated = false;
		synchronized(streamIsRunningLock)
		{
			if (streamIsRunning != _isRunning)
			{
				streamIsRunning = _isRunning;
				stateUpdated = true;
			}
		}
		if (stateUpdated)
		{
			if (appInstance != null)
			{
				if(_isRunning)
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
				else
					((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
			}
		}
	}
	
	@Override
	public IVHost getVHost()
	{
		return appInstance!=null?appInstance.getVHost():null;
	}
	
	@Override
	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	@Override
	public void setMediaCasterId(String streamName)
	{
		this.mediaCasterId = streamName;
	}

	@Override
	public IMediaStream getStream()
	{
		return stream;
	}

	@Override
	public void setStream(IMediaStream stream)
	{
		// appInstance must already be set and be an ApplicationInstance, because it is cast and
		// notified without a null check.
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	
	@Override
	public int getIdleTimeout()
	{
		// This needs mediaCasterDef to be set, normally by init.
		return mediaCasterDef.getConnectionTimeout();
	}
	
	@Override
	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	@Override
	public void forceReset()
	{
		// The base implementation only logs a warning and changes no state.
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(Base64.replace("",53));
	}
	
	@Override
	public boolean doWatchdog()
	{
		return false;
	}
		
	@Override
	public WMSProperties getProperties()
	{
		return properties;
	}

	@Override
	public String getStreamExt()
	{
		return streamExt;
	}

	@Override
	public void setStreamExt(String extension)
	{
		this.streamExt = extension;		
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	@Override
	public boolean isSession()
	{
		boolean rc = false;
		synchronized(lock)
		{
			// Reports true while at least one session is in the list.
			rc = (sessions.size() > 0);
		}
		return rc;
	}

	@Override
	public boolean isStream()
	{
		return stream != null;
	}

	@Override
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	@Override
	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	@Override
	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	@Override
	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}
	
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}
	
	/**
	 * The result is the milliseconds left of the wait since the last attempt. For example, a wait
	 * of 3000, a last attempt at 10000 and curtime 11200 give diff 1200 and a delay of 1800. A
	 * diff of zero or less, or of 3000 or more, gives 0. The int cast cannot overflow because diff
	 * is below an int.
	 */
	protected int getReconnectDelay(long curtime)
	{
		int delay = 0;
		if(connectLastAttempt >= 0)
		{
			long diff = curtime - connectLastAttempt;
			if(diff > 0 && diff < reconnectWaitTime)
				delay = (int)(reconnectWaitTime - diff);
		}
		return delay;
	}

	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * Returns true when there is no application instance or no validator; otherwise it returns the
	 * validator's answer.
	 */
	protected boolean validateMediaCaster()
	{
		boolean rc = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				rc = mediaCasterValidator.onValidateMediaCaster(appInstance, this);
		}
		return rc;
	}

	/**
	 * This follows the same defaults as validateMediaCaster but calls the validator's reset hook.
	 */
	protected boolean resetMediaCaster()
	{
		boolean rc = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster mediaCasterValidator = appInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				rc = mediaCasterValidator.onResetMediaCaster(appInstance, this);
		}
		return rc;
	}
	
}
