/*
 * Pulls a remote ShoutCast-style audio feed over a network session and republishes it as a live
 * stream in an application instance. init reads properties, creates and publishes a clientless
 * stream, resolves the stream name to a ShoutCastURL and schedules a Reconnector on the vhost
 * thread pool, which opens the session through ShoutCastSessionHandler. Each received buffer goes
 * through onData into a ShoutCastDecoder, which calls back into FrameReceiver; FrameReceiver turns
 * MP3 and AAC frames into timed audio packets and metadata maps into AMF data packets, and
 * MetaDataProvider replays stored metadata to players that join later. The inherited lock guards
 * connection, stream and packet state, while stateLock guards only the reconnectScheduled and
 * watchdogActive flags that keep a watchdog check and a reconnect attempt apart. The watchdog
 * forces a reconnect when the stream's newest packet sequence stops changing for longer than
 * streamTimeout.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Passed to its session handler as both the data receiver and the metadata listener, so network
 * bytes and header notifications both come back into this object.
 */
public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
    /**
     * Built lazily by onData; connectToServer sets it to null, so each new session starts decoding
     * with a fresh ShoutCastDecoder.
     */
    private ShoutCastDecoder decoder = null;
    /**
     * Holds the running timecode state across sessions; only resetStream drops it, and onData then
     * creates a new one the next time it builds a decoder.
     */
    private FrameReceiver frameReceiver = null;

    /**
     * Source address resolved from the stream name; a null value makes connectToServer return null
     * and the Reconnector stop.
     */
    private ShoutCastURL url = null;
    /**
     * Set by doRedirect and preferred over url on the next connect; stopStream clears both.
     */
    private ShoutCastURL redirectUrl = null;
    private ShoutCastSessionHandler sessionHandler = null;
    /**
     * Whether the receiver should keep reconnecting; sessionClosed and resetConnection schedule a
     * reconnect only while it is true, and the Reconnector exits once it is false.
     */
    private boolean active = false;
    /**
     * Test-and-set in scheduleReconnect so at most one Reconnector runs at a time; every exit path
     * of Reconnector.run clears it, and doWatchdog skips its check while it is set.
     */
    private boolean reconnectScheduled = false;
    /**
     * True while doWatchdog runs; a Reconnector that wakes up meanwhile sleeps another round
     * instead of connecting.
     */
    private boolean watchdogActive = false;

    /**
     * Guards only the two flags above. Reconnector takes it while already holding lock, and
     * doWatchdog releases it before doWatchdogInternal takes lock, so the two locks are never
     * taken in the opposite order.
     */
    private Object stateLock = new Object();

    /**
     * Latest header metadata packet; MetaDataProvider reads it without taking lock, which the
     * AtomicReference allows. connectToServer clears it before each connect.
     */
    private AtomicReference headerPacket = new AtomicReference(null);
    /**
     * Timed metadata packets in arrival order; MetaDataProvider's scan relies on their absolute
     * timecodes ascending and prunes old entries from the front.
     */
    private LinkedList metaDataPackets = new LinkedList();

    /**
     * Default encoding, replaceable by a property in init or through setCharacterEncoding.
     */
    private String characterEncoding = Base64.replace("", 52 + 13);

    /**
     * Number of MP3 frames grouped into one audio packet; a value above 1 routes frames through
     * PacketBuffer, 1 or less writes each frame as its own packet.
     */
    private int packetBufferSize = 4;
    private int mediaPacketCount = 1;

    /**
     * A HashSet, so adding the same listener twice registers it once; access is synchronized on
     * the set itself.
     */
    private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
    /**
     * When false, metadata still reaches the listeners but no AMF packets are built or written.
     */
    private boolean sendOnMetaDataEvents = true;

    /**
     * When true, the first frame's timecode comes from the wall clock instead of 0.
     */
    private boolean setTimecodesBasedOnSystemClock = false;

    public ShoutCastReceiver()
    {
        // Records this caster's type for MediaCaster, and the session handler is created once per
        // receiver and reused on every connect.
        mediaCasterType = 2;

        sessionHandler = new ShoutCastSessionHandler(this, this);

        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.replace("", 43 * 37));
    }

    @Override
    public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String streamExt)
    {
        // Runs first so getProperties and appInstance are ready for the reads below.
        super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, streamExt);

        // Each property read keeps the field's current value as the default when the property is
        // absent.
        streamTimeout = getProperties().getPropertyInt(Base64.replace("", 1159 / 229), streamTimeout);

        characterEncoding = getProperties().getPropertyStr(FileChunk.startsWith(102 - 62, ""), characterEncoding);

        packetBufferSize = getProperties().getPropertyInt(FileChunk.startsWith(57 - -4, ""), packetBufferSize);
        mediaPacketCount = getProperties().getPropertyInt(FileChunk.startsWith(5 * 49, ""), mediaPacketCount);

        setTimecodesBasedOnSystemClock = getProperties().getPropertyBoolean(FileChunk.startsWith(-8 - 7, ""), setTimecodesBasedOnSystemClock);

        // Create the stream
        MediaStreamMap streams = appInstance.getStreams();
        // A clientless stream at the next free index, of the stream type configured on the media
        // caster item.
        IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterItem.getStreamType());
        WMSLoggerFactory.getLogger(null).info(null, stream, Base64.replace("", 126 - 86), "", 200, null);

        // The full name is kept for URL resolution, while the stream itself is published under
        // streamName.
        String streamFullName = mediaCasterItem.idStringToName(streamName);
        boolean isRecord = false;
        // The append flag keeps the stream's current setting; this receiver never records.
        boolean isAppend = stream.isAppend();
        stream.setOpen(true);
        stream.setPlay(false);
        stream.setRecord(isRecord);
        stream.setAppend(isAppend);
        stream.setName(streamName);
        stream.setExt(streamExt);
        stream.setQueryStr("");
        // Lets players joining mid-stream receive the header and latest metadata packet first.
        stream.setMetaDataProvider(new MetaDataProvider());
        streams.notifyPlayPublish(stream);
        stream.startPublishing();

        // The vhost, application and instance names are stored as global log values before the
        // publish event is logged, so that entry carries them.
        WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 24 - -15), appInstance.getVHost().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 52 - -44), appInstance.getApplication().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 249 / 62), appInstance.getName());

        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(116 + 59, ""), "", 200, streamName);
        stream.notifyActionPublish(streamName, isRecord, isAppend);
        // Until this call getStream returns nothing here, so frame and metadata callbacks skip
        // writing.
        setStream(stream);

        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.replace("", 7 * 53) + packetBufferSize);

        // Parses the source address and schedules the first connection; nothing connects before
        // this point.
        resolveStreamUrl(streamFullName);
    }

    private final IoSession connectToServer()
    {
        // Called by the Reconnector while it already holds lock; synchronized is reentrant, so
        // this second acquisition does not block.
        synchronized (lock)
        {
            if (url == null)
                return null;

            // A pending redirect wins over the resolved address for this and later connects until
            // stopStream clears it.
            ShoutCastURL connectUrl = redirectUrl == null ? url : redirectUrl;

            WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.startsWith(57 + 67, "") + connectUrl.toString());

            // Old header and metadata packets are dropped so players never get metadata from an
            // earlier session.
            headerPacket.set(null);
            metaDataPackets.clear();

            VHost vhost = (VHost)this.getStream().getStreams().getVHost();
            MediaCasterConnection connType = vhost.getMediaCasterConnection();
            // The handler gets the path-with-query and authority of the chosen address before the
            // connect call uses it.
            sessionHandler.setPath(connectUrl.getPathWithQuery());
            sessionHandler.setAuthority(connectUrl.getAuthority());

            // Forces onData to build a new decoder for the new session's byte stream.
            decoder = null;
            IoSession session = null;
            int timeout = getMediaCasterDef().getConnectionTimeout();
            try
            {
                // Any exception is logged and swallowed; the null return makes the Reconnector
                // count the attempt as failed and try again after its delay.
                session = connType.connect(sessionHandler, connectUrl.getIp(), connectUrl.getPort(), timeout);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.replace("", 23 - -31) + e.toString());
            }
            return session;
        }
    }

    private final ShoutCastURL parseUrl(String urlStr)
    {
        String host = null;
        int port = -1;

        String path = null;
        String authority = null;
        String query = null;

        try
        {
            URI uri = new URI(urlStr);

            host = uri.getHost();
            port = uri.getPort();

            path = uri.getPath();
            query = uri.getQuery();

            String userInfo = uri.getAuthority();
            if (userInfo != null)
            {
                int pos = userInfo.indexOf("");
                if (pos >= 0)
                    authority = userInfo.substring(0, pos);
            }
        }
        catch (Exception e)
        {
            // Nulling the host makes the method return null even if some fields were filled before
            // the exception.
            host = null;
            WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.startsWith(685 / 101, "") + e.toString());
        }

        if (port == -1)
            port = 80;

        if (path == null)
        {
            path = "";
        }
        else if (path.length() == 0)
            path = "";

        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.startsWith(450 / 102, "") + urlStr + Base64.replace("", 5 * 7) + host + Base64.replace("", 661 / 169) + port + Base64.replace("", 1267 / 240) + path);

        // The query is attached only when the URI had one, so getPathWithQuery sees no query
        // otherwise.
        if (host != null)
        {
            ShoutCastURL obj = new ShoutCastURL(host, port, path, authority);
            if (query != null)
                obj.setQuery(query);
            return obj;
        }
        return null;
    }

    /**
     * The check-and-set runs under stateLock so concurrent callers such as sessionClosed,
     * resetConnection and resolveStreamUrl start only one Reconnector; the task is submitted to
     * the vhost thread pool after the lock is released.
     */
    private final void scheduleReconnect()
    {
        boolean schedule = false;

        synchronized (stateLock)
        {
            if (!reconnectScheduled)
            {
                reconnectScheduled = true;
                schedule = true;
            }
        }

        if (schedule)
        {
            this.getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
        }
    }

    /**
     * Maps the stream name through the application's alias resolution and parses the result. It
     * returns true only when that yields a parsable address, in which case it marks the receiver
     * active and schedules a connect. A parse failure marks it inactive; an unresolved alias logs
     * a warning, sets active and schedules nothing.
     */
    private final boolean resolveStreamUrl(String streamFullName)
    {
        synchronized (lock)
        {
            boolean result = false;

            String streamNameWithParams = streamFullName;

            String streamIdWithParams = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamNameWithParams, this);

            if (streamIdWithParams != null)
            {
                url = parseUrl(streamIdWithParams);
                if (url != null)
                {
                      WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.replace("", 978 / 148) + streamIdWithParams + "" + url.toString());
                      active = true;
                      result = true;
                      scheduleReconnect();
                }
                else
                {
                    WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.replace("", 16 + 33));
                    active = false;
                }
            }
            else
            {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.replace("", 1149 / 196) + streamNameWithParams);
                active = true;
            }

            return result;
        }
    }

    /**
     * Tears down under lock. Clearing url and active first means a running Reconnector exits on
     * its next pass, and the sessionClosed callback triggered by close below finds active false
     * and does not reconnect.
     */
    private final void stopStream()
    {
        synchronized (lock)
        {
            WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.startsWith(39 * 59, "") + url);

            url = null;
            redirectUrl = null;
            active = false;

            IoSession session = getLastSession();
            if (session != null)
            {
                removeSession(session);
                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.startsWith(495 / 84, ""));
                session.close();
            }

            IMediaStream stream = getStream();
            if (stream != null)
            {
                MediaStreamMap streams = getAppInstance().getStreams();
                // The source index is captured before closing so the stream can still be removed
                // from the map afterwards.
                int src = getStream().getSrc();
                try
                {
                    IApplicationInstance appInstance = getAppInstance();
                    if (appInstance != null)
                    {
                        WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(44 + 109, ""), appInstance.getVHost().getName());
                        WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(57 * 11, ""), appInstance.getApplication().getName());
                        WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(47 - 37, ""), appInstance.getName());
                    }

                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", -35 - 39), "", 200, stream.getName());

                    // Close, publish, stopPublishing and the unpublish notification run in that
                    // order; if any throws, the error is logged and the map removal and
                    // setStream(null) still run.
                    stream.close();
                    stream.publish();
                    stream.stopPublishing();
                    stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.startsWith(-35 - 23, "") + e.toString());
                }
                streams.removeStream(src);

                setStream(null);
            }
        }
    }

    /**
     * Entry point for each network buffer, called with the handler's session data. It builds the
     * decoder on demand, takes the buffer's backing array when available or copies the bytes
     * otherwise, hands limit() bytes to the decoder, and counts the bytes as one message on both
     * the stream's and the application's IO counters.
     */
    public void onData(ByteBuffer buf)
    {
        synchronized (lock)
        {
            if (decoder == null)
            {
                // A FrameReceiver is created only when resetStream has dropped the previous one,
                // so timecodes continue across a decoder rebuild otherwise.
                if (frameReceiver == null)
                    frameReceiver = new FrameReceiver();
                decoder = new ShoutCastDecoder(this, frameReceiver);
            }

            byte[] buffer = null;

            int length = buf.limit();
            try
            {
                // array() may throw for buffers without an accessible array; the empty catch
                // leaves buffer null and the copy path below runs.
                buffer = buf.array();
            }
            catch (Exception e) {}
            if (buffer == null)
            {
                buffer = new byte[buf.limit()];
                buf.get(buffer);
            }

            decoder.addData(buffer, 0, length);

            IMediaStream stream = getStream();
            if (stream != null)
                stream.getMediaIOPerformance().incrementMessagesIn(length, 1);

            IApplicationInstance appInstance = getAppInstance();
            if (appInstance != null)
                appInstance.getIOPerformanceCounter().incrementMessagesIn(length, 1);
        }
    }

    /**
     * Nothing to do here; the Reconnector registers the session with addSession after connect
     * returns.
     */
    public void sessionOpened(IoSession session)
    {
    }

    /**
     * Only streams implementing IMediaStreamTimecodeControl can be reset; any other stream just
     * gets a warning logged.
     */
    public void resetStreamTimecodes()
    {
        IMediaStream stream = getStream();
        if (stream != null)
        {
            if (stream instanceof IMediaStreamTimecodeControl)
            {
                WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(FileChunk.startsWith(-54 - -24, ""));
                ((IMediaStreamTimecodeControl)stream).resetTimecodes();
            }
            else
            {
                WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(FileChunk.startsWith(743 / 151, ""));
            }
        }
    }

    /**
     * Called at the start of each reconnect. Dropping frameReceiver makes the next session start
     * again from its first-frame timecode logic, and setting streamMissingTime and streamLastSeq
     * back to -1 keeps a sequence number from the old session from being counted as a stall.
     */
    public void resetStream()
    {
        if (decoder != null)
            decoder.reset();
        frameReceiver = null;

        streamMissingTime = -1L;
        streamLastSeq = -1L;
    }

    /**
     * Reconnects only when isCurrentSession reports the closed session as current and the receiver
     * is still active, so closing a superseded session does not start another attempt.
     */
    public void sessionClosed(IoSession session)
    {
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.startsWith(23 * 25, ""));
        synchronized (lock)
        {
            boolean isCurrent = isCurrentSession(session);
            removeSession(session);

            WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.startsWith(51 * 57, "") + isCurrent + FileChunk.startsWith(762 / 185, "") + active);

            if (isCurrent)
            {
                if (active)
                    scheduleReconnect();
            }
        }
    }

    /**
     * Delegates all work to stopStream.
     */
    public void shutdown(boolean block)
    {
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(FileChunk.startsWith(887 / 253, "") + url);

        stopStream();
    }

    /**
     * Players are not tracked by this receiver.
     */
    public void registerPlayer(IMediaStreamPlay player)
    {
    }

    public void unregisterPlayer(IMediaStreamPlay player)
    {
    }

    /**
     * Closes the latest session and, if still active, schedules a reconnect. The sessionClosed
     * callback from the close may also try to schedule one, but the reconnectScheduled flag keeps
     * it to a single Reconnector.
     */
    public void resetConnection()
    {
        synchronized (lock)
        {
            IoSession session = getLastSession();

            WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.startsWith(90 + 62, "") + session);

            if (session != null)
            {
                removeSession(session);
                session.close();
            }

            if (active)
                scheduleReconnect();
        }
    }

    @Override
    public void forceReset()
    {
        resetConnection();
    }

    /**
     * Stores a new target for the next connectToServer without reconnecting now; if the URL fails
     * to parse, redirectUrl becomes null and the resolved url is used again.
     */
    public void doRedirect(String urlStr)
    {
        synchronized (lock)
        {
            redirectUrl = parseUrl(urlStr);
        }
        WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.replace("", 28 - 21) + redirectUrl);
    }

    /**
     * Skips the check and returns false while a reconnect is pending, so a connection still being
     * built is not reset. watchdogActive is raised for the duration so the Reconnector holds off,
     * and it is cleared afterwards even when doWatchdogInternal throws.
     */
    @Override
    public boolean doWatchdog()
    {
        synchronized (stateLock)
        {
            if (reconnectScheduled)
                return false;
            watchdogActive = true;
        }

        boolean result = false;
        try
        {
            result = doWatchdogInternal();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCaster.class).error(Base64.replace("", 4 - 59) + e.toString());
        }

        synchronized (stateLock)
        {
            watchdogActive = false;
        }

        return result;
    }

    /**
     * Decides whether the stream has stalled. It records a timeout reason: 1 when streamTimeout
     * disables the check, 2 with no session, 4 with no stream, 100 while data moves and 101 while
     * it does not. A stall is measured from the first check that saw no new packet: with
     * streamTimeout 12000, a stall first seen at 0 ms triggers a reset at the check made at 13000
     * ms, because 13000 exceeds 12000. The method returns false on every path.
     */
    public boolean doWatchdogInternal()
    {
        if (!validateMediaCaster())
            return false;

        int timeoutReason = -1;
        boolean getStream = false;
        boolean shouldReset = false;
        long now = System.currentTimeMillis();

        // A zero or negative streamTimeout turns stall detection off.
        if (streamTimeout <= 0)
        {
            timeoutReason = 1;
        }
        else
        {
            synchronized (lock)
            {
                IoSession session = getLastSession();
                if (session == null)
                {
                    timeoutReason = 2;
                }
                else
                {
                    IMediaStream stream = getStream();
                    if (stream == null)
                    {
                        timeoutReason = 4;
                    }
                    else
                    {
                        timeoutReason = 100;
                        List packets = stream.getPlayPackets();
                        // An empty play-packet list counts as no new data.
                        if (packets.size() == 0)
                        {
                            getStream = true;
                        }
                        else
                        {
                            AMFPacket packet = (AMFPacket)packets.get(packets.size() - 1);

                            long streamSeq = packet.getSeq();
                            // A changed sequence number on the newest packet means new data
                            // arrived since the last check; an unchanged one counts as missing
                            // data.
                            if (streamSeq != streamLastSeq)
                            {
                                streamLastSeq = streamSeq;
                            }
                            else
                            {
                                getStream = true;
                            }
                        }

                        if (getStream)
                        {
                            timeoutReason = 101;
                            if (streamMissingTime == -1L)
                            {
                                streamMissingTime = now;
                            }
                            else
                            {
                                if (now - streamMissingTime > streamTimeout)
                                {
                                    shouldReset = true;
                                }
                            }
                        }
                        else
                        {
                            // Any new data clears the stall start, so the timeout counts only
                            // continuous silence.
                            streamMissingTime = -1L;
                        }

                        if (shouldReset)
                        {
                            // resetMediaCaster decides whether a reset is allowed now; only then
                            // is the stream marked not running, the reset time recorded and the
                            // connection reset. forceReset takes lock again, which the reentrant
                            // monitor allows.
                            if (this.resetMediaCaster())
                            {
                                setStreamRunning(false);
                                setStreamTimeoutLastReset(now);

                                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(FileChunk.startsWith(5 * 7, "") + url + Base64.replace("", 103 - 20));

                                forceReset();
                            }
                        }
                        else if (!getStream)
                        {
                            // Marked running only on a pass that saw new data.
                            setStreamRunning(true);
                        }
                    }
                }
            }
        }

        // The reason and check time are recorded on every pass that got past validateMediaCaster.
        setStreamTimeoutReason(timeoutReason);
        setStreamTimeoutLastTime(now);

        return false;
    }

    public String getCharacterEncoding()
    {
        return characterEncoding;
    }

    public void setCharacterEncoding(String characterEncoding)
    {
        this.characterEncoding = characterEncoding;
    }

    /**
     * Listener registration synchronizes on the set so it can run while a notify method copies it.
     */
    public void addMetaDataListener(IShoutCastMetaDataNotify listener)
    {
        synchronized (metaDataListeners)
        {
            metaDataListeners.add(listener);
        }
    }

    public boolean removeMetaDataListener(IShoutCastMetaDataNotify listener)
    {
        boolean result = false;
        synchronized (metaDataListeners)
        {
            result = metaDataListeners.remove(listener);
        }
        return result;
    }

    /**
     * Each notify method copies the listener set under its monitor and calls the listeners outside
     * it, so a listener may add or remove listeners during its callback without changing this
     * iteration.
     */
    public void notifyMetaDataHeaderData(Map<String, String> headerData)
    {
        List listeners = new ArrayList();
        synchronized (metaDataListeners)
        {
            listeners.addAll(metaDataListeners);
        }
        for (IShoutCastMetaDataNotify listener : (List<IShoutCastMetaDataNotify>)listeners)
        {
            listener.onHeaderData(this,headerData);
        }
    }

    public void notifyMetaDataMetaData(Map<String, String> metaData)
    {
        List listeners = new ArrayList();
        synchronized (metaDataListeners)
        {
            listeners.addAll(metaDataListeners);
        }
        for (IShoutCastMetaDataNotify listener : (List<IShoutCastMetaDataNotify>)listeners)
        {
            listener.onMetaData(this, metaData);
        }
    }

    public void notifyAACEncodeInfo(int frequency, int samplesPerFrame, int channels)
    {
        List listeners = new ArrayList();
        synchronized (metaDataListeners)
        {
            listeners.addAll(metaDataListeners);
        }
        for (IShoutCastMetaDataNotify listener : (List<IShoutCastMetaDataNotify>)listeners)
        {
            listener.onAACEncodeInfo(this,frequency,samplesPerFrame,channels);
        }
    }

    public void notifyMP3EncodeInfo(int frequency, int samplesPerFrame, int channels)
    {
        List listeners = new ArrayList();
        synchronized (metaDataListeners)
        {
            listeners.addAll(metaDataListeners);
        }
        for (IShoutCastMetaDataNotify listener : (List<IShoutCastMetaDataNotify>)listeners)
        {
            listener.onMP3EncodeInfo(this,frequency,samplesPerFrame,channels);
        }
    }

    public boolean isSendOnMetaDataEvents()
    {
        return sendOnMetaDataEvents;
    }

    public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
    {
        this.sendOnMetaDataEvents = sendOnMetaDataEvents;
    }

    /**
     * The packet goes at the end of the list; since MetaDataProvider stops scanning at the first
     * later timecode, callers must add packets in ascending absolute-timecode order.
     */
    public void addPacketToMetaDataPackets(AMFPacket packet)
    {
        synchronized (lock)
        {
            metaDataPackets.add(packet);
        }
    }

    /**
     * Replaces the header packet sent first to new players; the next connectToServer clears it
     * again.
     */
    public void setHeaderMetaDataPacket(AMFPacket packet)
    {
        synchronized (lock)
        {
            headerPacket.set(packet);
        }
    }

    /**
     * Read by FrameReceiver only when handling the first frame of a session.
     */
    public boolean isSetTimecodesBasedOnSystemClock()
    {
        return setTimecodesBasedOnSystemClock;
    }

    public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
    {
        this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
    }

    /**
     * Last MP3 or AAC format written to a PacketBuffer, with -1 meaning unset. onFrameMP3 compares
     * it with the current format to flush buffered frames before mixing formats.
     */
    class PacketInfo
    {
        int mp3Frequency = -1;
        int mp3SamplesPerFrame = -1;
        int mp3Channels = -1;

        int aacFrequency = -1;
        int aacSamplesPerFrame = -1;
        int aacChannels = -1;

        public boolean isSet()
        {
            // True once either codec's frequency has been recorded.
            return mp3Frequency != -1 || aacFrequency != -1;
        }

        public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
        {
            return aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels;
        }

        public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
        {
            return mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels;
        }

        public int getMP3frequency()
        {
            return mp3Frequency;
        }

        public void setMP3frequency(int mp3Frequency)
        {
            this.mp3Frequency = mp3Frequency;
        }

        public int getMP3samplesPerFrame()
        {
            return mp3SamplesPerFrame;
        }

        public void setMP3samplesPerFrame(int mp3SamplesPerFrame)
        {
            this.mp3SamplesPerFrame = mp3SamplesPerFrame;
        }

        public int getMP3channels()
        {
            return mp3Channels;
        }

        public void setMP3channels(int mp3Channels)
        {
            this.mp3Channels = mp3Channels;
        }

        public int getAACfrequency()
        {
            return aacFrequency;
        }

        public void setAACfrequency(int aacFrequency)
        {
            this.aacFrequency = aacFrequency;
        }

        public int getAACsamplesPerFrame()
        {
            return aacSamplesPerFrame;
        }

        public void setAACsamplesPerFrame(int aacSamplesPerFrame)
        {
            this.aacSamplesPerFrame = aacSamplesPerFrame;
        }

        public int getAACchannels()
        {
            return aacChannels;
        }

        public void setAACchannels(int aacChannels)
        {
            this.aacChannels = aacChannels;
        }
    }

    /**
     * Collects several MP3 frames, each with its header, into one audio packet. length counts the
     * bytes in use, count the frames, pendingTimecode holds the first buffered frame's timecode
     * and lastFlushTimecode the timecode of the previous flushed packet, from which each packet's
     * relative timecode is derived.
     */
    class PacketBuffer
    {
        byte[] buffer = null;
        int length = 0;
        int count = 0;
        long timecode = 0L;
        int packetSize = 0;
        long pendingTimecode = -1L;
        long lastFlushTimecode = -1L;

        public PacketBuffer(int size)
        {
            packetSize = size;
        }

        /**
         * Writes the buffered bytes behind flvPacketHeader as one audio packet. The first flush is
         * absolute 0; later flushes send the distance between first-frame timecodes. With 4 frames
         * of 1152 samples at 44100 Hz, the second buffer starts at 104 ms, so its packet gets
         * delta 104 - 0 = 104. Count and length are reset even when nothing was written.
         */
        public void flush(IMediaStream stream, byte[] flvPacketHeader)
        {
            if (buffer != null && length > 0)
            {
                // this happens only for the first packet
                if (lastFlushTimecode < 0L)
                {
                    stream.setAudioTC(0L, true);
                }
                else
                {
                    stream.setAudioTC(pendingTimecode - lastFlushTimecode, false);
                }
                lastFlushTimecode = pendingTimecode;
                pendingTimecode = -1L;
                stream.setAudioSize(flvPacketHeader.length + length);
                stream.startAudioPacket();
                stream.addAudioData(flvPacketHeader, 0, flvPacketHeader.length);
                stream.addAudioData(buffer, 0, length);
            }

            length = 0;
            count = 0;
        }

        /**
         * Only the first call after a flush takes effect, so a packet carries the timecode of its
         * first frame.
         */
        public void setTimecode(long timecode)
        {
            // We always use the first packet's timecode
            if (pendingTimecode < 0L)
                pendingTimecode = timecode;
        }

        /**
         * Allocates once, with room for twice packetSize frames of at least 512 bytes each: a
         * 422-byte frame with packetSize 4 gives 512 * 4 << 1 = 4096 bytes. The array never grows
         * afterwards, so the bytes buffered between flushes must fit that first capacity.
         */
        public void setSize(int size)
        {
            if (buffer == null)
                buffer = new byte[Math.max(size, 512) * packetSize << 1];
        }

        public void inc()
        {
            count++;
        }

        /**
         * Appends at the current length; it allocates with the same formula if setSize was never
         * called.
         */
        public void add(byte[] buf, int offs, int len)
        {
            if (buffer == null)
                buffer = new byte[Math.max(len, 512) * packetSize << 1];
            System.arraycopy(buf, offs, buffer, length, len);
            length += len;
        }
    }

    /**
     * Converts decoded frames into audio packets on the published stream and metadata into data
     * packets. Timecodes come from cumulative sample counts: timecode is the running millisecond
     * position, sampleTime the samples since the base timecode, and the base moves to the current
     * timecode whenever the codec format changes. firstFrame is shared by the AAC and MP3 paths.
     */
    class FrameReceiver implements IShoutCastFrameReceiver
    {
        boolean firstFrame = true;
        long lastTimecode = 0L;

        long sampleTime = 0L;
        long timecode = 0L;

        int pendingCount = 0;

        int mp3Frequency = -1;
        int mp3SamplesPerFrame = -1;
        int mp3Channels = -1;
        long baseTimecode = 0L;

        int aacSampleRate = -1;
        int aacSampleCount = -1;
        int aacChannels = -1;
        long aacBaseTimecode = 0L;

        PacketInfo packetInfo = new PacketInfo();
        PacketBuffer packetBuffer = null;

        public FrameReceiver()
        {
        }

        /**
         * Truncating integer conversion; 1152 samples at 44100 Hz gives 26 ms.
         */
        private final long samplesToMillis(long sampleTime, int sampleRate)
        {
            return (sampleTime * 1000L) / (long)sampleRate;
        }

        /**
         * Serializes the map as an AMF list of the handler name followed by a mixed array, inside
         * a type-18 packet on the given stream id. Values for a fixed set of four keys become
         * numbers, with 0 when the value doesn't parse as an integer; every other value stays a
         * string.
         */
        private final AMFPacket buildMetaDataPacket(Map<String, String> metaData, String handlerName, int streamId)
        {
            AMFDataList dataList = new AMFDataList();
            AMFDataMixedArray metaDataList = new AMFDataMixedArray();

            WMSLogger logger = null;
            // The logger is fetched only when debug logging is on, so the per-entry debug strings
            // are not built otherwise.
            if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
                logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);

            if (logger != null)
                logger.debug(FileChunk.startsWith(57 * 21, ""));

            Iterator<String> iter = metaData.keySet().iterator();
            while (iter.hasNext())
            {
                String key = iter.next();
                String value = metaData.get(key);

                if (logger != null)
                    logger.debug(FileChunk.startsWith(43 * 19, "") + key + FileChunk.startsWith(21 - 29, "") + value);

                if (key.equals(Base64.replace("", 16 - -41)))
                {
                    int number = 0;
                    try { number = Integer.parseInt(value); } catch (Exception e) {}
                    metaDataList.put(key, new AMFDataItem((double)number));
                }
                else if (key.equals(Base64.replace("", 39 * 7)))
                {
                    int number = 0;
                    try { number = Integer.parseInt(value); } catch (Exception e) {}
                    metaDataList.put(key, new AMFDataItem((double)number));
                }
                else if (key.equals(Base64.replace("", 40 + 87)))
                {
                    int number = 0;
                    try { number = Integer.parseInt(value); } catch (Exception e) {}
                    metaDataList.put(key, new AMFDataItem((double)number));
                }
                else if (key.equals(Base64.replace("", 397 / 61)))
                {
                    int number = 0;
                    try { number = Integer.parseInt(value); } catch (Exception e) {}
                    metaDataList.put(key, new AMFDataItem((double)number));
                }
                else
                {
                    metaDataList.put(key, new AMFDataItem(value));
                }
            }

            dataList.add(new AMFDataItem(handlerName));
            dataList.add(metaDataList);

            byte[] dataBytes = dataList.serialize();
            int dataBytesLength = dataBytes.length;

            AMFPacket packet = new AMFPacket(18, streamId, dataBytesLength);
            packet.addData(dataBytes, 0, dataBytesLength);
            return packet;
        }

        /**
         * Listener errors are logged without stopping the stream update. Two packets are built
         * from the same map with different handler names: one is stored with the current timecode
         * for later joiners, the other is written to the stream right away as a data packet at
         * that absolute timecode.
         */
        public void onMetaData(Map<String, String> metaData)
        {
            try
            {
                notifyMetaDataMetaData(metaData);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.startsWith(47 * 61, "") + e.toString());
            }

            synchronized (lock)
            {
                IMediaStream stream = getStream();
                if (sendOnMetaDataEvents && stream != null)
                {
                    AMFPacket packet = buildMetaDataPacket(metaData, Base64.replace("", -26 + 85), stream.getSrc());
                    packet.setAbsTimecode(timecode);
                    metaDataPackets.add(packet);

                    AMFPacket flvPacket = buildMetaDataPacket(metaData, Base64.replace("", 836 / 122), stream.getSrc());
                    new AMFDataList(flvPacket.getData());

                    stream.setDataType(18);
                    stream.setDataTC(timecode, true);
                    stream.setDataSize(flvPacket.getSize());
                    stream.startDataPacket();
                    stream.addDataData(flvPacket.getData(), 0, flvPacket.getSize());
                }
            }
        }

        /**
         * Unlike metadata, header data is only stored as the header packet, not written to the
         * live stream, and it replaces any earlier header.
         */
        public void onHeaderData(Map<String, String> headerData)
        {
            try
            {
                notifyMetaDataHeaderData(headerData);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(FileChunk.startsWith(33 - 6, "") + e.toString());
            }

            synchronized (lock)
            {
                IMediaStream stream = getStream();
                if (sendOnMetaDataEvents && stream != null)
                {
                    AMFPacket header = buildMetaDataPacket(headerData, Base64.replace("", 12 + 64), stream.getSrc());
                    headerPacket.set(header);
                }
            }
        }

        /**
         * Sends the AAC configuration packet at absolute timecode 0. In FLV audio tags, 0xAF marks
         * AAC and a second byte of 0 marks a sequence header, while a second byte of 1 marks raw
         * frame data; the configuration bytes are written from offset 2.
         */
        public void onCodecConfigAAC(AACFrame frame, byte[] frameData, long startOffs)
        {
            synchronized (lock)
            {
                IMediaStream stream = getStream();
                if (stream != null)
                {
                    stream.setAudioTC(0L, true);
                    frame.getRateIndex();
                    frame.getChannelIndex();

                    // build the AAC codec configuration packet
                    byte[] frameHeader = new byte[4];
                    frameHeader[0] = (byte)0xAF;
                    frameHeader[1] = 0;

                    // add the AAC configuration data
                    AACUtils.encodeAACCodecConfig(frame, frameHeader, 2);
                    stream.setAudioSize(frameHeader.length);
                    stream.startAudioPacket();
                    stream.addAudioData(frameHeader, 0, frameHeader.length);
                }
            }
        }

        /**
         * Tracks the AAC format and derives each frame's timecode from total samples rather than
         * adding rounded frame durations. At 44100 Hz with 1024-sample frames the positions are
         * 23, 46, 69, 92 and then 116 ms, so the fifth delta is 24 and rounding never drifts.
         */
        public void onFrameAAC(AACFrame frame, byte[] frameData, long startOffset)
        {
            synchronized (lock)
            {
                IMediaStream stream = getStream();
                if (stream != null)
                {
                    int sampleCount = frame.getSampleCount();
                    int sampleRate = frame.getSampleRate();
                    int channels = frame.getChannels();

                    long timecodeDelta = 0L;

                    // The first frame records the format and notifies listeners; the change check
                    // below then finds it equal.
                    if (aacSampleRate == -1)
                    {
                        aacSampleRate = sampleRate;
                        aacChannels = channels;
                        aacSampleCount = sampleCount;
                        notifyAACEncodeInfo(sampleRate, sampleCount, channels);
                    }

                    // On a format change, counting restarts from the current timecode so the new
                    // rate doesn't rescale time already elapsed.
                    if (aacSampleRate != sampleRate || aacSampleCount != sampleCount || aacChannels != channels)
                    {
                        aacSampleRate = sampleRate;
                        aacSampleCount = sampleCount;
                        aacChannels = channels;
                        notifyAACEncodeInfo(sampleRate, sampleCount, channels);
                        aacBaseTimecode = timecode;
                        sampleTime = 0L;
                    }

                    if (firstFrame)
                    {
                        // The wall-clock value is masked to its low 32 bits. sampleTime is seeded
                        // to match, so at 5000 ms and 44100 Hz it starts at 220500 samples and the
                        // next frame lands at 5023 ms.
                        long now = setTimecodesBasedOnSystemClock ? (System.currentTimeMillis() & 0xffffffffL) : 0L;
                        timecodeDelta = now;
                        timecode = now;
                        sampleTime = (now * (long)aacSampleRate) / 1000L;
                    }
                    else
                    {
                        sampleTime += (long)sampleCount;
                        timecodeDelta = aacBaseTimecode + samplesToMillis(sampleTime, sampleRate) - timecode;
                        timecode += timecodeDelta;
                    }

                    // The first frame's timecode is absolute; later ones are deltas from the
                    // previous frame.
                    stream.setAudioTC(timecodeDelta, firstFrame);

                    // add the header
                    byte[] frameHeader = new byte[2];
                    frameHeader[0] = (byte)0xAF;
                    frameHeader[1] = 1;

                    // drop the 7-byte ADTS header
                    stream.setAudioSize(frameHeader.length + frame.getSize() - 7);
                    stream.startAudioPacket();
                    stream.addAudioData(frameHeader, 0, frameHeader.length);
                    stream.addAudioData(frameData, (int)(startOffset + 7L), frame.getSize() - 7);

                    firstFrame = false;
                }
            }
        }

        /**
         * Same timing scheme as onFrameAAC against the MP3 fields, except that format tracking and
         * listener notification run before the stream check, so they happen even without a stream.
         */
        public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] headerData, byte[] headerBits, byte[] frameData)
        {
            synchronized (lock)
            {
                if (mp3Frequency == -1)
                {
                    mp3Frequency = frequency;
                    mp3SamplesPerFrame = samplesPerFrame;
                    mp3Channels = channels;
                    notifyMP3EncodeInfo(frequency, samplesPerFrame, channels);
                }

                if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
                {
                    mp3Frequency = frequency;
                    mp3SamplesPerFrame = samplesPerFrame;
                    mp3Channels = channels;
                    notifyMP3EncodeInfo(frequency, samplesPerFrame, channels);
                    baseTimecode = timecode;
                    sampleTime = 0L;
                }

                IMediaStream stream = getStream();
                if (stream != null)
                {
                    long timecodeDelta = 0L;
                    if (firstFrame)
                    {
                        long now = setTimecodesBasedOnSystemClock ? (System.currentTimeMillis() & 0xffffffffL) : 0L;
                        timecodeDelta = now;
                        timecode = now;
                        sampleTime = (now * (long)mp3Frequency) / 1000L;
                    }
                    else
                    {
                        sampleTime += (long)samplesPerFrame;
                        timecodeDelta = baseTimecode + samplesToMillis(sampleTime, frequency) - timecode;
                        timecode += timecodeDelta;
                    }

                    // Buffered path: pending frames are flushed first if the format changed since
                    // the last buffered frame, then this frame's header and data are appended, and
                    // the buffer flushes when it holds packetBufferSize frames. With size 4,
                    // frames 1 to 4 go out as one packet stamped with frame 1's timecode.
                    if (packetBufferSize > 1)
                    {
                        if (packetBuffer == null)
                            packetBuffer = new PacketBuffer(packetBufferSize);

                        if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
                            packetBuffer.flush(stream, headerBits);

                        // Always set the timecode, the first timecode for the buffer will be used
                        packetBuffer.setTimecode(timecode);
                        // set the size of the packet buffer
                        packetBuffer.setSize(frameData.length + headerData.length);
                        // add the MP3 header and the frame data
                        packetBuffer.add(headerData, 0, headerData.length);
                        packetBuffer.add(frameData, 0, frameData.length);
                        packetBuffer.inc();

                        if (packetBuffer.count >= packetBufferSize)
                            packetBuffer.flush(stream, headerBits);

                        packetInfo.setMP3channels(mp3Channels);
                        packetInfo.setMP3frequency(mp3Frequency);
                        packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
                    }
                    else
                    {
                        // Unbuffered path: each frame is one packet of headerBits, then
                        // headerData, then the frame bytes.
                        stream.setAudioTC(timecodeDelta, firstFrame);
                        stream.setAudioSize(headerData.length + headerBits.length + frameData.length);
                        stream.startAudioPacket();
                        stream.addAudioData(headerBits, 0, headerBits.length);
                        stream.addAudioData(headerData, 0, headerData.length);
                        stream.addAudioData(frameData, 0, frameData.length);
                    }

                    firstFrame = false;
                }
            }
        }

        /**
         * The null check runs outside lock; the trim itself is done under it.
         */
        public void onTrim()
        {
            IMediaStream stream = getStream();
            if (stream != null)
            {
                synchronized (lock)
                {
                    stream.trim();
                }
            }
        }
    }

    /**
     * Reconnect loop run on a pool thread. It resets decoding and timecodes once, then repeats:
     * sleep at least 100 ms, wait another round while the watchdog runs, and under lock either
     * give up, when the address is gone, the receiver is inactive or the config is invalid, or try
     * to connect. Every return and the exception path clear reconnectScheduled so a later
     * scheduleReconnect can start a new loop.
     */
    class Reconnector implements Runnable
    {
        private ShoutCastReceiver receiver = null;

        public Reconnector(ShoutCastReceiver r)
        {
            receiver = r;
        }

        public void run()
        {
            try
            {
                resetStream();
                resetStreamTimecodes();
                setStreamRunning(false);

                while (true)
                {
                    long now = System.currentTimeMillis();
                    int ms = Math.max(getReconnectDelay(now), 100);

                    WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(889 / 190, "") + ms);
                    if (ms > 0)
                        Thread.sleep(ms);

                    synchronized (stateLock)
                    {
                        // continue goes back to the sleep, so the attempt is retried only after
                        // another full delay.
                        if (watchdogActive)
                            continue;
                    }

                    boolean configIsValid = getMediaCasterStreamItem().isValid();
                    long cycleStart = System.currentTimeMillis();
                    setConnectLastAttempt(cycleStart);
                    resetStreamTimeout();

                    synchronized (lock)
                    {
                        if (url == null || !active || !configIsValid)
                        {
                            synchronized (stateLock)
                            {
                                reconnectScheduled = false;
                                return;
                            }
                        }

                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);

                        // The session is registered with addSession only after connect returns it,
                        // making it the session the watchdog and resetConnection act on.
                        IoSession session = connectToServer();
                        if (session != null)
                        {
                            setConnectLastSuccess(cycleStart);
                            addSession(session);
                            synchronized (stateLock)
                            {
                                // The flag is cleared while lock is still held, before the success
                                // notification.
                                reconnectScheduled = false;
                            }

                            ((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
                            return;
                        }
                        ((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(ShoutCastReceiver.class).error(Base64.replace("", -44 - -62) + e.toString());
                synchronized (stateLock)
                {
                    reconnectScheduled = false;
                }
            }
        }
    }

    /**
     * Runs when a player starts. The header packet goes first, then the newest metadata packet
     * whose absolute timecode is at or before startTime. Afterwards the front of the list is
     * pruned of packets more than 600000 ms older than startTime, stopping at the packet just
     * sent, so it is kept. With startTime 900000 and packets at 100000, 250000 and 400000, the one
     * at 400000 is sent and the other two are removed.
     */
    class MetaDataProvider implements IMediaStreamMetaDataProvider
    {
        public void onStreamStart(List list, long startTime)
        {
            // Read without lock, which the AtomicReference allows.
            AMFPacket headerPkt = (AMFPacket)headerPacket.get();
            if (headerPkt != null)
                list.add(headerPkt);

            AMFPacket prevPkt = null;
            long timeStamp = -1L;

            synchronized (lock)
            {
                Iterator iter = metaDataPackets.iterator();
                while (iter.hasNext())
                {
                    AMFPacket pkt = (AMFPacket)iter.next();
                    // Stops at the first later packet, relying on the list being in ascending
                    // timecode order.
                    if (startTime >= pkt.getAbsTimecode())
                    {
                        prevPkt = pkt;
                        timeStamp = pkt.getAbsTimecode();
                    }
                    else
                    {
                        break;
                    }
                }

                if (prevPkt != null)
                {
                    list.add(prevPkt);

                    // drop packets older than ten minutes that precede the one just sent
                    iter = metaDataPackets.iterator();
                    while (iter.hasNext())
                    {
                        AMFPacket pkt = (AMFPacket)iter.next();
                        long age = startTime - pkt.getAbsTimecode();
                        // Pruning stops at the first packet that is the one sent or lies within
                        // ten minutes, so newer packets are never examined or removed.
                        if (pkt.getAbsTimecode() == timeStamp || age <= 600000L)
                            break;
                        iter.remove();
                    }
                }
            }
        }
    }
}
