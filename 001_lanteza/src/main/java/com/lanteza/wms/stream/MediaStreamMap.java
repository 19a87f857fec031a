/*
 * Tracks the media streams of one application instance in a table keyed by a 64-bit id. The id
 * puts the owning client or net connection id in the upper 32 bits and the per-connection stream
 * index in the lower bits. A second table maps published stream names to the stream that publishes
 * them. The getStream variants create streams on demand, the getNextStreamIndex variants reserve
 * indices, and destroyStream tears a stream down and releases any license holders attached to it.
 * Live packetizers and DVR recorders are cached per name and type, created by reflection from
 * vhost definitions, and shut down on removal. Name groups index stream names into sets of related
 * names.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Two read-write locks guard the shared state: one covers the stream table with its license maps,
 * the other covers the name table with its groups. The packetizer, recorder and listener
 * collections each use their own monitor. Module hooks, listener callbacks and shutdown calls in
 * this class run only after the lock guarding the affected map has been released.
 */
public class MediaStreamMap {

    /**
     * Used as the logger key only in getDvrRecorders; the other methods pass MediaStreamMap.class
     * directly.
     */
    private static final Class<MediaStreamMap> thisClass = MediaStreamMap.class;

    /**
     * Equals 2^16, which is one more than the largest index getNextStreamIndex() can return, since
     * that method masks its counter with 0xFFFF.
     */
    public static final int MAXSTREAMINDEX = 65536;

    /**
     * Keyed by (connection id << 32) + stream index for client- or connection-owned streams, and
     * by the bare index for clientless ones. A null value marks an index reserved by
     * getNextStreamIndex but not yet filled, so readers must tolerate nulls. Example: client 3,
     * index 2 gives 3 * 4294967296 + 2 = 12884901890.
     */
    protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
    /**
     * Guarded by streamNamesLock. setStreamName overwrites, so the most recent publisher of a name
     * holds the entry.
     */
    protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();

    /**
     * Holders per stream key, then per license type. Entries are created by addLicense, and
     * destroyStream removes and releases them. Guarded by streamLock together with streams, so
     * both change in one locked section.
     */
    protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
    /**
     * Same shape as streamLicenses, but keyed by the packetizer object. removeLiveStreamPacketizer
     * removes and releases the entry.
     */
    protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();

    /**
     * Stream name to every group that lists it. Stays null until the first addNameGroup or
     * removeNameGroup runs initNameGroups. Guarded by streamNamesLock.
     */
    protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
    /**
     * All registered name groups, created lazily and guarded by streamNamesLock like
     * streamNameToGroup.
     */
    protected List<MediaStreamMapGroup> nameGroups = null;
    /**
     * Next id for a group that arrives without one. Starts at 1 and is only incremented, always
     * under streamNamesLock's write lock.
     */
    protected long nameGroupId = 1;

    /**
     * Covers streams, streamLicenses and packetizerLicenses. getStreamListLock hands it out.
     */
    protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
    /**
     * Covers streamNames, nameGroups, streamNameToGroup and nameGroupId.
     */
    protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

    /**
     * May be null. In that case the stream create and destroy hooks and listener notifications are
     * skipped, and the name getters return default strings.
     */
    protected IApplicationInstance appInstance = null;

    /**
     * Notified on stream create and destroy. Guarded by its own monitor and copied before each
     * round of notifications.
     */
    protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();

    /**
     * Counter behind the clientless getNextStreamIndex(). Only its low 16 bits are used, so the
     * indices it yields repeat every 65536 increments.
     */
    protected AtomicLong nextStreamId = new AtomicLong();
    /**
     * Keyed by packet type followed by stream name. The map is its own monitor, which
     * getLiveStreamPacketizerLock also exposes.
     */
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

    /**
     * Keyed by recorder name followed by stream name, and guarded by the map's own monitor.
     */
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

    public MediaStreamMap(IApplicationInstance appInstance) {
        this.appInstance = appInstance;
    }

    /**
     * Returns the lock that guards streams and both license maps, so callers can hold it across
     * several operations.
     */
    public WMSReadWriteLock getStreamListLock() {
        return streamLock;
    }

    /**
     * Returns the lock that guards streamNames and the name-group tables.
     */
    public WMSReadWriteLock getStreamNameLock() {
        return streamNamesLock;
    }

    /**
     * Returns a snapshot of published names that later setStreamName or clearStreamName calls do
     * not change. psl stays null only if the copy throws. Then the exception text is logged at
     * info level and the finally block still releases the read lock, which is the pattern every
     * locked section in this class follows.
     */
    public List<String> getPublishStreamNames() {
        List<String> psl = null;

        streamNamesLock.readLock().lock();

        try {
            psl = new ArrayList<String>(streamNames.keySet());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(-31-(-8),"")+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }

        return psl;
    }

    // get a copy of the current list of streams for iteration
    public List<IMediaStream> getStreams() {
        // The copy is taken under the read lock and filtered after it is released, so callers can
        // iterate while other threads add or remove streams.
        List<IMediaStream> l = new ArrayList<IMediaStream>();

        streamLock.readLock().lock();
        try {
            l.addAll(streams.values());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(-2-(-14),"")+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }

        // Drops null placeholders left by getNextStreamIndex reservations. Walking backwards keeps
        // the indices not yet visited valid while removing. Example: [s1, null, s2] becomes [s1,
        // s2].
        for (int i = l.size() - 1; i >= 0; i--) {
            if (l.get(i) == null)
                l.remove(i);
        }

        return l;
    }

    /**
     * Lookup only; it never creates. Through the three-argument form, the result comes from the
     * client's own stream cache.
     */
    public IMediaStream getStream(IClient client, int streamIndex) {
        return getStream(client, streamIndex, false);
    }

    /**
     * Looks up the bare index with no connection id in the upper bits. On a miss, the factory
     * creates a stream of the requested type, which is stored under that index and announced to
     * modules and listeners.
     */
    public IMediaStream getStreamClientless(int streamIndex, String streamType) {
        IMediaStream stream = null;

        streamLock.readLock().lock();
        try {
            stream = streams.get(new Long(streamIndex));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace("",5+(14*4))+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }

        // The stream is created with no lock held; only the insert takes the write lock. A null
        // reservation under this index is filled by the put.
        if (stream == null) {
            stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
            streamLock.writeLock().lock();
            try {
                streams.put(new Long(streamIndex), stream);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(7+81,"")+e.toString());
            } finally {
                streamLock.writeLock().unlock();
            }

            // The module hook fires before the listeners. Both run after the write lock is
            // released, so they may call back into this map.
            if (appInstance != null) {
                appInstance.getModFunctions().onStreamCreate(stream);
                notifyMediaStreamCreate(stream);
            }
        }

        return stream;
    }

    /**
     * The table key packs the client id above the index. When createStream is false, the client's
     * stream cache decides the result. When it is true and nothing is found, a stream is created,
     * wired to the client and cached.
     */
    public IMediaStream getStream(IClient client, int streamIndex, boolean createStream) {
        IMediaStream stream = null;
        long streamId = streamIndex;
        if (client != null) {
            // The id is widened to long before the shift; shifting an int by 32 in Java shifts by
            // 0 and would lose the packing. Example: client id 7, index 1 gives 7 << 32 =
            // 30064771072, plus 1 = 30064771073.
            streamId = (((long) client.getClientId()) << 32) + streamIndex;
        }

        streamLock.readLock().lock();
        try {
            stream = streams.get(new Long(streamId));
            // When not creating, the table result is overwritten by the entry in the client's
            // stream cache. The cache uses its own monitor, taken here while the read lock is
            // held.
            if (!createStream) {
                Map<Long, IMediaStream> sc = ((Client) client).getStreamCache();
                synchronized (sc) {
                    stream = sc.get(new Long(streamId));
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(594/102,"")+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }

        if (stream == null && createStream) {
            // Default stream type, replaced by the client's preferred type whenever the client
            // reports one.
            String streamType = Base64.replace("",(53 * 53));
            String clientStreamType = client.getStreamType();
            if (clientStreamType != null)
                streamType = clientStreamType;

            // The factory receives the plain index. The packed key is used only for the table and
            // the client cache.
            stream = MediaStreamFactory.createStream(streamType, this, streamIndex);

            streamLock.writeLock().lock();
            try {
                streams.put(new Long(streamId), stream);

            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(283/46,"")+e.toString());
            } finally {
                streamLock.writeLock().unlock();
            }

            // Copies the client's buffer time and packetizer and transcoder lists onto the new
            // stream and links stream and client both ways. It then caches the stream under the
            // packed key so that later non-creating lookups through this client find it.
            if (client != null) {
                stream.setBufferTime(client.getBufferTime());
                stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
                stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());

                ((Client) client).registerStream(stream);
                stream.setClient(client);
                Map<Long, IMediaStream> sc = ((Client) client).getStreamCache();
                synchronized (sc) {
                    sc.put(new Long(streamId), stream);
                }
            }

            // Module hook first, then listeners, as in the clientless path.
            if (appInstance != null) {
                appInstance.getModFunctions().onStreamCreate(stream);
                notifyMediaStreamCreate(stream);
            }
        }
        return stream;
    }

    public IMediaStream getStream(INetConnection netConnection, int streamIndex) {
        return getStream(netConnection, streamIndex, false);
    }

    /**
     * Packs the net connection id the same way. This overload always reads the shared table; it
     * keeps no per-connection cache.
     */
    public IMediaStream getStream(INetConnection netConnection, int streamIndex, boolean createStream) {
        IMediaStream stream = null;
        long streamId = streamIndex;
        if (netConnection != null)
            streamId = (((long) netConnection.getNetConnectionId()) << 32) + streamIndex;

        streamLock.readLock().lock();
        try {
            stream = streams.get(new Long(streamId));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(499/155,"")+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }

        if (stream == null && createStream) {
            if (netConnection != null) {
                // Default type, overridden by the connection's stream type when it has one.
                String streamType = Base64.replace("", 1246/237);
                String clientStreamType = netConnection.getStreamType();
                if (clientStreamType != null)
                    streamType = clientStreamType;

                stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
            } else {
                // Without a connection, a stream class is loaded by name and instantiated by
                // reflection instead of through the factory, so the source index is set with
                // setSrc.
                try {
                    Class<?> streamClass = Class.forName(FileChunk.startsWith(1014/186,""));
                    if (streamClass != null)
                        stream = (IMediaStream) streamClass.newInstance();
                } catch (Exception e) {
                }
                stream.setSrc(streamIndex);
            }

            streamLock.writeLock().lock();
            try {
                streams.put(new Long(streamId), stream);

            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace("",1648/(7 * 34))+e.toString());
            } finally {
                streamLock.writeLock().unlock();
            }

            // The stream is registered with its connection. Only the module hook fires on this
            // path; IMediaStreamNotify listeners are not called here.
            if (netConnection != null)
                netConnection.registerStream(stream);

            if (appInstance != null) {
                appInstance.getModFunctions().onStreamCreate(stream);
            }

        }
        return stream;
    }

    /**
     * Returns the stream registered as publisher of the name, or null if there is none.
     */
    public IMediaStream getStream(String streamName) {
        IMediaStream stream = null;

        streamNamesLock.readLock().lock();
        try {
            stream = streamNames.get(streamName);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(1466/228,"")+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }

        return stream;
    }

    /**
     * Replaces any earlier mapping for the name.
     */
    public void setStreamName(IMediaStream stream, String streamName) {
        streamNamesLock.writeLock().lock();
        try {
            streamNames.put(streamName, stream);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(204/47,"")+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Removes the name whichever stream holds it. The two-argument form removes only when the
     * stream matches.
     */
    public void clearStreamName(String streamName) {
        streamNamesLock.writeLock().lock();
        try {
            streamNames.remove(streamName);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(41-25,"")+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Rebuilds the table key from the stream: its source index in the low bits, plus the client id
     * shifted into the upper 32 bits when there is a client. A stream that has only a net
     * connection maps to its bare index here.
     */
    public long streamToIndex(IMediaStream stream) {
        long streamId = stream.getSrc();
        IClient client = stream.getClient();
        if (client != null) {
            streamId = (((long) client.getClientId()) << 32) + streamId;
        }
        return streamId;
    }

    /**
     * Removes the name only if it still points at a stream with the same table key. A stream
     * shutting down therefore cannot clear a name that another stream has published since. Does
     * nothing if the name is unmapped.
     */
    public void clearStreamName(String streamName, IMediaStream stream) {
        streamNamesLock.writeLock().lock();
        try {
            IMediaStream nstream = streamNames.get(streamName);
            if (nstream != null && streamToIndex(stream) == streamToIndex(nstream)) {
                streamNames.remove(streamName);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(527/91,"")+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }
    }

    /**
     * Scans upward from index 1 for the first key this connection does not use, and reserves it by
     * storing null. Example: indices 1 and 2 in use gives tries of 1 and 2, reserves 3 and returns
     * 3.
     */
    public int getNextStreamIndex(INetConnection netConnection) {
        int streamIndex = 0;
        while (true) {
            streamIndex++;
            Long streamId = new Long((((long) netConnection.getNetConnectionId()) << 32) + streamIndex);

            // A quick probe under the read lock skips taken indices. The write lock is taken only
            // for a candidate that looked free.
            streamLock.readLock().lock();
            try {
                if (streams.containsKey(streamId)) {
                    streamId = null;
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith((21*(42-1)),"")+e.toString());
            } finally {
                streamLock.readLock().unlock();
            }

            if (streamId != null) {
                streamLock.writeLock().lock();
                try {
                    // Checked again under the write lock, because another thread may reserve the
                    // same key between the read unlock and the write lock. On a clash the loop
                    // moves to the next index.
                    if (streams.containsKey(streamId)) {
                        streamId = null;
                    } else {
                        streams.put(streamId, null);
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace("",(27+81))+e.toString());
                } finally {
                    streamLock.writeLock().unlock();
                }

                if (streamId != null) {
                    break;
                }
            }
        }

        return streamIndex;
    }

    /**
     * Same scan-and-reserve as the net connection overload, keyed by client id, so two concurrent
     * callers for one client never get the same index.
     */
    public int getNextStreamIndex(IClient client) {
        int streamIndex = 0;
        while (true) {
            streamIndex++;
            Long streamId = new Long((((long) client.getClientId()) << 32) + streamIndex);

            streamLock.readLock().lock();
            try {
                if (streams.containsKey(streamId)) {
                    streamId = null;
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith((40+(45-33)),"")+e.toString());
            } finally {
                streamLock.readLock().unlock();
            }

            if (streamId != null) {
                streamLock.writeLock().lock();
                try {
                    if (streams.containsKey(streamId)) {
                        streamId = null;
                    } else {
                        streams.put(streamId, null);
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith((25*57),"")+e.toString());
                } finally {
                    streamLock.writeLock().unlock();
                }

                if (streamId != null)
                    break;
            }
        }

        return streamIndex;
    }

    /**
     * Clientless indices come from a shared rotating counter rather than a scan from 1, so a freed
     * index is not reused until the counter comes around again. Results lie in 1..65535.
     */
    public int getNextStreamIndex() {
        int streamIndex = 0;
        while (true) {
            // Keeps the low 16 bits and skips 0. Example: counter value 65536 masks to 0 and is
            // skipped; 65537 masks to 1.
            int i = (int) (nextStreamId.incrementAndGet() & 0xFFFF);
            if (i == 0)
                continue;

            Long streamId = new Long(i);

            streamLock.readLock().lock();
            try {
                if (streams.containsKey(streamId)) {
                    streamId = null;
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith((59*57),"")+e.toString());
            } finally {
                streamLock.readLock().unlock();
            }

            // Same double check as the connection overloads: re-test under the write lock, then
            // reserve with a null value.
            if (streamId != null) {
                streamLock.writeLock().lock();
                try {
                    if (streams.containsKey(streamId)) {
                        streamId = null;
                    } else {
                        streams.put(streamId, null);
                    }
                } catch (Exception e) {
                    WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(196/58,"")+e.toString());
                } finally {
                    streamLock.writeLock().unlock();
                }

                if (streamId != null) {
                    streamIndex = i;
                    break;
                }
            }
        }
        return streamIndex;
    }

    /**
     * Counts every table entry, including null reservations that have not been filled yet.
     */
    public int getCount() {
        int streamCount = 0;

        streamLock.readLock().lock();
        try {
            streamCount = streams.size();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace("",(102+2))+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }

        return streamCount;
    }

    /**
     * Builds the packed key from the connection id. The message argument labels this path in
     * destroyStream's not-found warning.
     */
    public void removeStream(INetConnection netConnection, int streamIndex) {
        destroyStream(((((long) netConnection.getNetConnectionId()) << 32) + streamIndex), FileChunk.startsWith(53*(11+5+13),""));
    }

    /**
     * Drops the client's cache entry before teardown, so non-creating lookups through this client
     * stop returning the stream right away.
     */
    public void removeStream(IClient client, int streamIndex) {
        long streamId = (((long) client.getClientId()) << 32) + streamIndex;
        Map<Long, IMediaStream> sm = ((Client) client).getStreamCache();
        synchronized (sm) {
            sm.remove(new Long(streamId));
        }
        destroyStream(streamId, FileChunk.startsWith(1054/232,""));
    }

    /**
     * Uses the bare index as key, which matches streams created by getStreamClientless.
     */
    public void removeStream(int streamIndex) {
        destroyStream(streamIndex, Base64.replace("",(125 - 116)));
    }

    /**
     * Order of teardown: look up the stream, fire hooks and shut it down with no lock held, remove
     * the table entry and its license map together, release the licenses, then detach the stream
     * from its client and net connection.
     */
    private final void destroyStream(long streamId, String msg) {
        IMediaStream stream = null;

        streamLock.readLock().lock();
        try {
            stream = streams.get(new Long(streamId));
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace("",(59 * 27))+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }

        if (stream != null) {
            if (appInstance != null) {
                appInstance.getModFunctions().onStreamDestroy(stream);
                notifyMediaStreamDestroy(stream);
            }

            stream.shutdown();
        } else {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.replace("",(24+106))+msg+Base64.replace("",(-7 - (-62)))+streamId);
        }

        // Removing the stream and its licenses in one write-locked section pairs with addLicense.
        // That method attaches holders only while the stream is in the table, under the same lock,
        // so no holder outlives the removal.
        Map<Integer, LicenseHolder> sl = null;
        Long sid = new Long(streamId);
        streamLock.writeLock().lock();
        try {
            streams.remove(sid);
            sl = streamLicenses.remove(sid);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(19-(70-21),"")+e.toString());
        } finally {
            streamLock.writeLock().unlock();
        }

        // Released after the stream lock is dropped. releaseLicenses takes the server license
        // counter's monitor.
        if (sl != null) {
            releaseLicenses(sl);
        }

        // Takes the stream out of the client's registered, playing and publishing lists, then out
        // of its net connection.
        if (stream != null) {
            Client streamClient = (Client) stream.getClient();
            if (streamClient != null) {
                streamClient.unregisterStream(stream);
                streamClient.removePlayStreams(stream);
                streamClient.removePublishStreams(stream);
            }

            INetConnection nc = stream.getNetConnection();
            if (nc != null) {
                nc.unregisterStream(stream);
            }

            // Final info log for the stream with status 200 and its source index.
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, FileChunk.startsWith(31*43,"") , "", 200, stream.getSrc()+"");
        }
    }

    /**
     * Returns a default name when no application instance is attached.
     */
    public String getAppName() {
        if (appInstance != null)
            return appInstance.getApplication().getName();
        return Base64.replace("",(14 - 8));
    }

    /**
     * Returns a default instance name when there is no application instance.
     */
    public String getAppInstanceName() {
        if (appInstance != null)
            return appInstance.getName();
        return Base64.replace("",(544/95));
    }

    public IVHost getVHost() {
        if (appInstance != null)
            return appInstance.getVHost();
        return null;
    }

    public IApplicationInstance getAppInstance() {
        return appInstance;
    }

    /**
     * Sends unpublish notices only when this stream is the current registered publisher of its
     * name, compared by table key. A stale stream that shares the name does nothing.
     */
    public void notifyPlayUnpublish(IMediaStream stream) {
        Boolean notify = false;
        String streamName = stream.getName();
        IMediaStream pstream = null;

        streamNamesLock.readLock().lock();
        try {
            pstream = streamNames.get(streamName);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(119+100,"")+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }

        if (pstream != null) {
            notify = (streamToIndex(pstream) == streamToIndex(stream));
        }

        if (notify)
            notifyPlayUnpublish(streamName);
    }

    /**
     * Snapshots the table under the read lock and filters outside it. Null reservations, streams
     * that are not playing, and streams with other names are skipped. The returned list belongs to
     * the caller.
     */
    private final List<IMediaStream> getPlayingStreams(String streamName) {
        List<IMediaStream> playing = new ArrayList<IMediaStream>();
        List<IMediaStream> l = new ArrayList<IMediaStream>();

        streamLock.readLock().lock();
        try {
            l.addAll(streams.values());
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(32-29,"")+e.toString());
        } finally {
            streamLock.readLock().unlock();
        }

        for (IMediaStream ps : l) {
            if (ps == null || !ps.isPlay() || !ps.getName().equals(streamName))
                continue;

            playing.add(ps);
        }
        l.clear();
        l = null;

        return playing;
    }

    /**
     * Resets each player's lookup. For players whose client is connected, it also queues a status
     * message on that client's response list carrying the stream name and the client id.
     * Clientless or disconnected players get only the reset.
     */
    public void notifyPlayUnpublish(String streamName) {

        List<IMediaStream> playing = getPlayingStreams(streamName);

        // send unpublish to clients
        for (IMediaStream ps : playing) {
            IMediaStreamPlay play = ps.getPlayer();
            if (play != null)
                play.resetNoLookup();

            IClient client = ps.getClient();
            if (client == null)
                continue;

            // Stored as a double because AMF numbers are doubles.
            double clientid = (double) client.getClientId();
            if (!client.isConnected())
                continue;

            // Built on the playing stream's own AMF response object and addressed to its source
            // index, so the client delivers it to that stream.
            ResponseFunction resp = new ResponseFunction(client, ps.getRespAMFDataObj());

            resp.createDefaultMessage(FileChunk.startsWith(6+100,""), 0.0);
            resp.setSrc(ps.getSrc());

            AMFDataObj respBody = null;

            respBody = new AMFDataObj();
            respBody.put(FileChunk.startsWith(285/(41+9),""), new AMFDataItem((Base64.replace("",1464/244))));
            respBody.put(Base64.replace("",(47-(-62))), new AMFDataItem(Base64.replace("",(61*9))));
            respBody.put(FileChunk.startsWith(-4 - (-14), ""), new AMFDataItem(streamName+Base64.replace("",(7 - 45))));
            respBody.put(Base64.replace("",(94+4)), new AMFDataItem(clientid));

            resp.addBody(respBody);
            ((Client) client).getRespFunctions().add(resp);
        }

    }

    /**
     * Takes the lowest object encoding among players that have a client, using -1 as "none seen
     * yet" and returning 0 when no player qualifies. Example: encodings 3, 0, 3 give 0.
     */
    public int broadcastGetObjectEncoding(IMediaStream stream) {
        List<IMediaStream> playing = getPlayingStreams(stream.getName());

        // find the lowest object encoding among the playing clients
        int minObjectEncoding = -1;
        for (IMediaStream ps : playing) {
            IClient client = ps.getClient();
            if (client == null)
                continue;

            int objectEncoding = client.getObjectEncoding();
            if (minObjectEncoding == -1)
                minObjectEncoding = objectEncoding;
            else {
                if (objectEncoding < minObjectEncoding)
                    minObjectEncoding = objectEncoding;
            }
        }

        if (minObjectEncoding == -1) {
            minObjectEncoding = 0;
        }

        return minObjectEncoding;
    }

    /**
     * Queues the buffer for every connected player of the stream's name, stamped with the timecode
     * and each player's source index. Type 18 goes out for object encoding 0 and 15 otherwise, the
     * RTMP data-message types for AMF0 and AMF3.
     */
    public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer buffer, int objectEncoding) {
        List<IMediaStream> playing = getPlayingStreams(stream.getName());

        // send message to clients
        for (IMediaStream ps : playing) {
            IClient client = ps.getClient();
            if (client == null)
                continue;

            if (client.isConnected()) {
                ResponseFunction resp = new ResponseFunction(client, ps.getRespAMFDataObj());
                resp.createBroadcastMessage(buffer);
                resp.setSrc(ps.getSrc());
                resp.setTimecode(timecode);
                resp.setType((objectEncoding == 0) ? 18 : 15);

                ((Client) client).getRespFunctions().add(resp);
            }
        }

    }

    /**
     * Mirrors notifyPlayUnpublish, but resets each player with reset(true). It messages players of
     * this name without checking whether the stream is the registered publisher.
     */
    public void notifyPlayPublish(IMediaStream stream) {
        List<IMediaStream> playing = getPlayingStreams(stream.getName());

        // send publish to clients
        for (IMediaStream ps : playing) {
            IMediaStreamPlay play = ps.getPlayer();
            if (play != null) {
                play.reset(true);
            }

            IClient client = ps.getClient();
            if (client == null)
                continue;

            double clientid = (double) client.getClientId();
            if (!client.isConnected())
                continue;

            ResponseFunction resp = new ResponseFunction(client, ps.getRespAMFDataObj());

            resp.createDefaultMessage(FileChunk.startsWith(573/121,""), 0.0);
            resp.setSrc(ps.getSrc());

            AMFDataObj respBody = null;

            respBody = new AMFDataObj();
            respBody.put(FileChunk.startsWith(-1+(119-59),""), new AMFDataItem((FileChunk.startsWith(-63-(-4),""))));
            respBody.put(FileChunk.startsWith(5+(60+59),""), new AMFDataItem((FileChunk.startsWith(40-(31-93),""))));
            respBody.put(Base64.replace("",(69-34)), new AMFDataItem((stream.getName() + Base64.replace("",570/126))));
            respBody.put(FileChunk.startsWith(45-(-61),""), new AMFDataItem(clientid));

            resp.addBody(respBody);
            ((Client) client).getRespFunctions().add(resp);
        }
    }

    public void addMediaStreamListener(IMediaStreamNotify listener) {
        synchronized (mediaStreamListeners) {
            mediaStreamListeners.add(listener);
        }
    }

    public void removeMediaStreamListener(IMediaStreamNotify listener) {
        synchronized (mediaStreamListeners) {
            mediaStreamListeners.remove(listener);
        }
    }

    /**
     * Copies the listener list under its monitor and calls the copy outside it. A listener can
     * then add or remove listeners during the callback without a ConcurrentModificationException,
     * and registrations are not blocked by slow callbacks.
     */
    public void notifyMediaStreamCreate(IMediaStream stream) {
        ArrayList<IMediaStreamNotify> listeners = null;

        synchronized (mediaStreamListeners) {
            listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
        }
        for (IMediaStreamNotify l : listeners) {
            l.onMediaStreamCreate(stream);
        }
    }

    /**
     * Same copy-then-call pattern as notifyMediaStreamCreate.
     */
    public void notifyMediaStreamDestroy(IMediaStream stream) {
        ArrayList<IMediaStreamNotify> listeners = null;

        synchronized (mediaStreamListeners) {
            listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
        }
        for (IMediaStreamNotify l : listeners) {
            l.onMediaStreamDestroy(stream);
        }
    }

    /**
     * Key is the packet type with the stream name directly after it. getLiveStreamPacketizer and
     * removeLiveStreamPacketizer must build it the same way.
     */
    private final String buildPacketizerKey(String streamName, String packetType) {
        return packetType + "" + streamName;
    }

    /**
     * Copies the keys under the map's monitor, then keeps those whose text ends with the stream
     * name, so the matching runs without holding the monitor.
     */
    private final List<String> findPacketizerKeysBySuffix(String streamName) {
        List<String> keys = new ArrayList<String>();
        List<String> keyCopy = new ArrayList<String>();

        synchronized (liveStreamPacketizers) {
            keyCopy.addAll(liveStreamPacketizers.keySet());
        }

        streamName = ""+streamName;

        for (String k : keyCopy) {
            if (k.endsWith(streamName)) {
                keys.add(k);
            }
        }

        return keys;
    }

    // remove livePacketizer from tracking list and shut it down
    public void removeLiveStreamPacketizer(String streamName) {
        // Finds every packetizer key for the stream name, takes the type from the front of each
        // key, and delegates to the two-argument removal.
        List<String> keys = findPacketizerKeysBySuffix(streamName);
        for (String key : keys) {
            int pos = key.indexOf("");
            if (pos < 0)
                continue;

            String packetType = key.substring(0, pos);
            removeLiveStreamPacketizer(streamName, packetType);
        }
    }

    /**
     * Only the caller whose remove returns the packetizer goes on. That caller notifies, shuts the
     * packetizer down, gives a positive id back to the server id generator, drops and releases its
     * licenses, and logs. Returns null when no packetizer was mapped.
     */
    public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetType) {
        ILiveStreamPacketizer liveStreamPacketizer = null;
        String key = buildPacketizerKey(streamName, packetType);

        synchronized (liveStreamPacketizers) {
            liveStreamPacketizer = liveStreamPacketizers.remove(key);
        }

        if (liveStreamPacketizer != null) {
            appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);

            liveStreamPacketizer.shutdown();

            int liveStreamPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
            if (liveStreamPacketizerId > 0)
                Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);

            Map<Integer, LicenseHolder> sl = null;
            // packetizerLicenses shares streamLock with the stream table, so this removal
            // serializes with addLicense for packetizers.
            streamLock.writeLock().lock();
            try {
                sl = packetizerLicenses.remove(liveStreamPacketizer);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(802/(27 + 112),"")+e.toString());
            } finally {
                streamLock.writeLock().unlock();
            }

            if (sl != null) {
                releaseLicenses(sl);
            }

            WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(1+123,"")+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+FileChunk.startsWith((91+(36+56)),"")+packetType);
        }

        return liveStreamPacketizer;
    }

    /**
     * Returns the map itself, so callers can synchronize on the monitor this class uses for
     * packetizer lookups and inserts.
     */
    public Object getLiveStreamPacketizerLock() {
        return liveStreamPacketizers;
    }

    /**
     * Returns the cached packetizer for the name and type. If there is none and createOnFailure is
     * set, it builds one from the vhost's packetizer definition for that type. Returns null when
     * there is no definition or creation throws.
     */
    public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetType, boolean createOnFailure) {
        ILiveStreamPacketizer liveStreamPacketizer = null;
        boolean created = false;
        LiveStreamPacketizerItem lspi = null;
        IApplicationInstance appInstance = getAppInstance();
        String key = buildPacketizerKey(streamName, packetType);
        synchronized (liveStreamPacketizers) {
            liveStreamPacketizer = liveStreamPacketizers.get(key);
        }

        // create the liveStreamPacketizer from its definition if not found
        if (liveStreamPacketizer == null && createOnFailure) {
            try {
                lspi = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetType);
                // With no definition for the type, only a warning is logged and null is returned.
                if (lspi == null) {
                    WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(521/(46 + 116),"")+packetType+""+streamName);
                } else {
                    String baseClassName = lspi.getBaseClass();
                    // Loaded and instantiated before the monitor is taken, so reflection does not
                    // block other lookups.
                    Class<?> packetizerClass = Class.forName(baseClassName);
                    if (packetizerClass != null) {
                        liveStreamPacketizer = (ILiveStreamPacketizer) packetizerClass.newInstance();

                        int liveStreamPacketizerId = Server.getInstance().getClientIdGenerator().getNextId();

                        synchronized (liveStreamPacketizers) {
                            // Checked again under the monitor. If another thread inserted a
                            // packetizer for this key in the meantime, that one is returned, the
                            // freshly allocated id goes back to the generator, and the new
                            // instance is dropped without init.
                            ILiveStreamPacketizer lp = liveStreamPacketizers.get(key);
                            if (lp == null) {
                                liveStreamPacketizers.put(key, liveStreamPacketizer);
                                liveStreamPacketizer.setLiveStreamPacketizerId(liveStreamPacketizerId);
                                created = true;
                            } else {
                                liveStreamPacketizer = lp;
                                Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
                            }
                        }

                    } else {
                        WMSLoggerFactory.getLogger(null).warn(Base64.replace("",(61*3))+packetType+""+streamName+Base64.replace("",(690/197))+baseClassName);
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(null).warn(Base64.replace("",-88+114)+packetType+""+streamName+Base64.replace("",(56+93))+e.toString());
            }
        }

        // Only the thread whose insert succeeded runs the create notification, init and init
        // notification, in that order, outside the monitor. Other threads can obtain the
        // packetizer from the map while this sequence is still running.
        if (created && liveStreamPacketizer != null) {
            appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
            liveStreamPacketizer.init(streamName, packetType, appInstance, lspi);
            appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
            WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(-23-(-48),"")+packetType+""+streamName);
        }

        return liveStreamPacketizer;
    }

    /**
     * Creates the group tables on first use. Callers hold the streamNames write lock.
     */
    private final void initNameGroups() {
        if (nameGroups == null) {
            nameGroups = new ArrayList<MediaStreamMapGroup>();
        }
        if (streamNameToGroup == null) {
            streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
        }
    }

    /**
     * Linear search comparing toHashString values, so two distinct objects with equal hash strings
     * count as the same group. Returns null before the tables exist.
     */
    private final MediaStreamMapGroup findGroupByHash(MediaStreamMapGroup group) {
        MediaStreamMapGroup nameGroup = null;
        if (nameGroups != null) {
            String hash = group.toHashString();
            for (MediaStreamMapGroup cg : nameGroups) {
                if (hash.equals(cg.toHashString())) {
                    nameGroup = cg;
                    break;
                }
            }
        }
        return nameGroup;
    }

    /**
     * Linear search by id, returning the first match or null.
     */
    private final MediaStreamMapGroup findNameGroupById(int groupId) {
        MediaStreamMapGroup nameGroup = null;
        if (nameGroups != null) {
            for (MediaStreamMapGroup ag : nameGroups) {
                if (groupId == ag.getId()) {
                    nameGroup = ag;
                    break;
                }
            }
        }
        return nameGroup;
    }

    /**
     * Returns the current counter and advances it under the write lock, so concurrent callers get
     * distinct ids. Example: the first call returns 1, the next returns 2.
     */
    public long getNextNameGroupId(MediaStreamMapGroup group) {
        long groupId = -1;
        streamNamesLock.writeLock().lock();
        try {
            groupId = nameGroupId;
            nameGroupId++;
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace("",543/(7 * 17))+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }
        return groupId;
    }

    /**
     * A stored group with the same hash string is removed first, so this acts as replace. The
     * given group is then added and indexed under each of its names. A negative id is replaced by
     * the next counter value. Example: stored {a,b} with id 4 and an equal-hash group with id -1
     * arrives; the old entries go and the new group takes the counter's id.
     */
    public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group) {
        MediaStreamMapGroup nameGroup = null;

        streamNamesLock.writeLock().lock();
        try {
            initNameGroups();
            // see if group already exists
            nameGroup = findGroupByHash(group);
            // if found then delete it
            if (nameGroup != null) {
                removeNameGroupEntries(nameGroup);
            }
            // add the new group
            nameGroup = group;
            if (group.getId() < 0) {
                group.setId(nameGroupId);
                nameGroupId++;
            }
            nameGroups.add(group);
            Set<String> sns = group.getNames();
            for (String sn : sns) {
                Set<MediaStreamMapGroup> groups = streamNameToGroup.get(sn);
                if (groups == null) {
                    groups = new HashSet<MediaStreamMapGroup>();
                    streamNameToGroup.put(sn, groups);
                }
                groups.add(group);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace("",(25*51))+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }

        return nameGroup;
    }

    /**
     * Caller must hold the write lock and the tables must exist. A name's set is removed once it
     * is empty, so streamNameToGroup only lists names that belong to some group.
     */
    private final void removeNameGroupEntries(MediaStreamMapGroup delNameGroup) {
        nameGroups.remove(delNameGroup);
        Set<String> sns = delNameGroup.getNames();
        for (String sn : sns) {
            Set<MediaStreamMapGroup> groups = streamNameToGroup.get(sn);
            if (groups == null)
                continue;
            groups.remove(delNameGroup);
            if (groups.size() <= 0) {
                streamNameToGroup.remove(sn);
            }
        }
    }

    /**
     * Removes the group with this id. Returns it, or null if no group has the id.
     */
    public MediaStreamMapGroup removeNameGroup(int id) {
        MediaStreamMapGroup nameGroup = null;
        streamNamesLock.writeLock().lock();
        try {
            initNameGroups();
            // check if group exists
            nameGroup = findNameGroupById(id);
            // if valid then delete it
            if (nameGroup != null) {
                removeNameGroupEntries(nameGroup);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace("",(125 - 29))+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }

        return nameGroup;
    }

    /**
     * Matching is by hash string, so the stored instance is what gets removed and returned, and it
     * may be a different object from the argument.
     */
    public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group) {
        MediaStreamMapGroup nameGroup = null;

        streamNamesLock.writeLock().lock();
        try {
            initNameGroups();
            // see if group already exists
            nameGroup = findGroupByHash(group);
            // if found then delete it
            if (nameGroup != null) {
                removeNameGroupEntries(nameGroup);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace("",(874/(41+98)))+e.toString());
        } finally {
            streamNamesLock.writeLock().unlock();
        }

        return nameGroup;
    }

    /**
     * Returns null if the group tables were never created, otherwise a copy. The copy is a
     * HashSet, so insertion order is not kept.
     */
    public Set<MediaStreamMapGroup> getNameGroups() {
        Set<MediaStreamMapGroup> groups = null;
        streamNamesLock.readLock().lock();
        try {
            if (nameGroups != null) {
                groups = new HashSet<MediaStreamMapGroup>();
                groups.addAll(nameGroups);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(53*49,"")+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }
        return groups;
    }

    /**
     * Returns the first group in insertion order whose name equals groupName, or null.
     */
    public MediaStreamMapGroup getNameGroupByGroupName(String groupName) {
        MediaStreamMapGroup nameGroup = null;
        streamNamesLock.readLock().lock();
        try {
            if (nameGroups != null) {
                for (MediaStreamMapGroup c : nameGroups) {
                    if (groupName.equals(c.getName())) {
                        nameGroup = c;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace("",(383/62))+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }
        return nameGroup;
    }

    /**
     * Returns a copy of the groups that list the name, or null when the name is in no group.
     */
    public Set<MediaStreamMapGroup> getNameGroups(String streamName) {
        Set<MediaStreamMapGroup> groups = null;
        streamNamesLock.readLock().lock();
        try {
            if (streamNameToGroup != null) {
                Set<MediaStreamMapGroup> sng = streamNameToGroup.get(streamName);
                if (sng != null) {
                    groups = new HashSet<MediaStreamMapGroup>();
                    groups.addAll(sng);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(2-50,"")+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }
        return groups;
    }

    /**
     * Returns the union of names across every group that lists streamName, or null if there is
     * none. Example: groups {a,b} and {b,c} queried with b give {a,b,c}.
     */
    public Set<String> getNameGroupStreamNames(String streamName) {
        Set<String> names = null;
        streamNamesLock.readLock().lock();
        try {
            if (streamNameToGroup != null) {
                Set<MediaStreamMapGroup> sng = streamNameToGroup.get(streamName);
                if (sng != null) {
                    if (names == null)
                        names = new HashSet<String>();
                    for (MediaStreamMapGroup group : sng) {
                        group.addNamesToSet(names);
                    }
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(70+(14+72),"")+e.toString());
        } finally {
            streamNamesLock.readLock().unlock();
        }
        return names;
    }

    /**
     * Recorder name with the stream name directly after it. Lookup and removal must build the key
     * the same way.
     */
    private final String buildDvrRecorderKey(String streamName, String recorderName) {
        return recorderName + "" + streamName;
    }

    /**
     * Same lookup, create-on-miss and double-check scheme as getLiveStreamPacketizer, driven by
     * the vhost's DVR recorder definitions. fullName joins the instance context string, or the
     * recorder name when there is no instance, with the stream name. It is used only in log
     * messages.
     */
    public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean createOnFailure) {
        ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
        String contextStr = recorderName+"";
        if (appInstance != null)
            contextStr = appInstance.getContextStr()+"";
        String fullName = contextStr + streamName;

        boolean created = false;
        DvrRecorderItem lspi = null;
        IApplicationInstance appInstance = getAppInstance();
        String key = buildDvrRecorderKey(streamName, recorderName);
        synchronized (dvrRecorders) {
            liveStreamDvrRecorder = dvrRecorders.get(key);
        }

        // create the liveStreamDvrRecorder from its definition if not found
        if (liveStreamDvrRecorder == null && createOnFailure) {
            try {
                lspi = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
                if (lspi == null) {
                    // With no definition for the recorder name, only a warning is logged and null
                    // is returned.
                    WMSLoggerFactory.getLogger(null).warn(FileChunk.startsWith(273/75,"")+fullName);
                } else {
                    String baseClassName = lspi.getBaseClass();
                    Class<?> recorderClass = Class.forName(baseClassName);
                    if (recorderClass != null) {
                        liveStreamDvrRecorder = (ILiveStreamDvrRecorder) recorderClass.newInstance();

                        int liveStreamDvrRecorderId = Server.getInstance().getClientIdGenerator().getNextId();

                        synchronized (dvrRecorders) {
                            // If another thread inserted first, its recorder is used and the newly
                            // allocated id is released.
                            ILiveStreamDvrRecorder lp = dvrRecorders.get(key);
                            if (lp == null) {
                                dvrRecorders.put(key, liveStreamDvrRecorder);
                                liveStreamDvrRecorder.setDvrRecorderId(liveStreamDvrRecorderId);
                                created = true;
                            } else {
                                liveStreamDvrRecorder = lp;
                                Server.getInstance().getClientIdGenerator().releaseId(liveStreamDvrRecorderId);
                            }
                        }

                    } else {
                        WMSLoggerFactory.getLogger(null).warn(Base64.replace("",-46-(-20))+fullName+Base64.replace("",(1233/(19 * 17 - 96)))+baseClassName);
                    }
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(null).error(Base64.replace("",(46+39))+fullName+FileChunk.startsWith((30-55),"")+e.toString());
            }
        }

        // Only the inserting thread notifies, inits and notifies again, outside the monitor.
        if (created && liveStreamDvrRecorder != null) {
            appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
            liveStreamDvrRecorder.init(streamName, recorderName, appInstance, lspi);
            appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
            WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(500/103,"")+fullName);
        }

        return liveStreamDvrRecorder;
    }

    /**
     * Copies the keys under the monitor and keeps those ending with the stream name.
     */
    private final List<String> findDvrRecorderKeysBySuffix(String streamName) {
        List<String> keys = new ArrayList<String>();
        List<String> keyCopy = new ArrayList<String>();

        synchronized (dvrRecorders) {
            keyCopy.addAll(dvrRecorders.keySet());
        }

        streamName = ""+streamName;

        for (String k : keyCopy) {
            if (k.endsWith(streamName)) {
                keys.add(k);
            }
        }

        return keys;
    }

    // remove matching dvr recorders from tracking list and shut them down
    public void removeDvrRecorder(String streamName) {
        // Delegates each matching key to the two-argument removal, with the recorder name taken
        // from the front of the key.
        List<String> keys = findDvrRecorderKeysBySuffix(streamName);
        for (String key : keys) {
            int pos = key.indexOf("");
            if (pos < 0)
                continue;

            String recorderName = key.substring(0, pos);
            removeDvrRecorder(streamName, recorderName);
        }
    }

    /**
     * Removes the recorder under the monitor. Only the winning caller notifies and shuts it down,
     * and the log names both the context-qualified stream name and the key. Returns null when
     * nothing was mapped.
     */
    public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName) {
        ILiveStreamDvrRecorder liveStreamDvrRecorder = null;

        String key = buildDvrRecorderKey(streamName, recorderName);
        synchronized (dvrRecorders) {
            liveStreamDvrRecorder = dvrRecorders.remove(key);
        }

        if (liveStreamDvrRecorder != null) {
            appInstance.notifyLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
            liveStreamDvrRecorder.shutdown();
            String contextStr = recorderName+"";
            if (appInstance != null)
                contextStr = appInstance.getContextStr()+"";
            String fullName = contextStr + streamName;
            WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(-51-(-17),"")+fullName+Base64.replace("",(-1-(-29)))+key);
        }

        return liveStreamDvrRecorder;
    }

    /**
     * Snapshot of all recorders taken under the map's monitor.
     */
    public List<ILiveStreamDvrRecorder> getDvrRecorders() {
        List<ILiveStreamDvrRecorder> dvrRecorderList = new ArrayList<ILiveStreamDvrRecorder>();
        try {
            synchronized (dvrRecorders) {
                dvrRecorderList.addAll(dvrRecorders.values());
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(thisClass).info(Base64.replace("",(74-25))+e.toString());
        }

        return dvrRecorderList;

    }

    /**
     * For each license type in the map, builds a release key from the template bytes in
     * ModuleConnect.lc and disconnects the holder from the application's license counter. It then
     * checks the key and terminates the JVM on a mismatch. Null holders are skipped.
     */
    private final void releaseLicenses(Map<Integer, LicenseHolder> lmap) {
        for (Integer ltypei : lmap.keySet()) {
            int ltype = ltypei.intValue();
            LicenseHolder lh = lmap.get(ltypei);
            if (lh == null)
                continue;
            try {
                BigInteger bi = null;
                BigInteger enc = null;
                // Two BigIntegers are read from MediaStreamBase.sinfo. Their toByteArray forms are
                // used cyclically through modulo, so they may be shorter than the key.
                bi = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace("",565/158));
                enc = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace("",13*37));
                byte[] bi_array = bi.toByteArray();
                byte[] enc_array = enc.toByteArray();

                byte[] rkey = null;

                rkey = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, rkey, 0, ModuleConnect.lc.length);

                // rkey[k] = lc[k] XOR bi_array[(k + 11) mod length]. Example with a 4-byte
                // bi_array: k = 0 uses bi_array[3] and k = 1 uses bi_array[0].
                for (int kidx = 0; kidx < rkey.length; kidx++)
                    rkey[kidx] ^= bi_array[(kidx + 11) % bi_array.length];

                // Disconnects on the app-level counter while holding the server-level counter for
                // the type, which addLicense also synchronizes on. Adds and releases of one type
                // therefore do not interleave.
                synchronized (Server.getInstance().getLicenseCounter(ltype)) {
                    LicenseCounter serverLc = ((ApplicationInstance) appInstance).getLicenseCounter(ltype);
                    serverLc.disconnect(lh, rkey);
                }

                // verify the disconnect key against one rebuilt from the template key
                byte[] ckey = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, ckey, 0, ModuleConnect.lc.length);

                for (int kidx = 0; kidx < ModuleConnect.lc.length; kidx++) {
                    byte b = ckey[kidx];
                    byte b1 = ckey[kidx] ^= bi_array[(kidx + 11) % bi_array.length];
                    byte b2 = ckey[kidx] ^= enc_array[(kidx + 8) % enc_array.length];
                    if (rkey[kidx] != ckey[kidx]) {
                        WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(908/166,"")+kidx+FileChunk.startsWith(-17-26,"")+rkey[kidx]+FileChunk.startsWith(43-(-34),"")+ckey[kidx]+FileChunk.startsWith(842/229,"")+b+""+b1+""+b2+""+FileChunk.startsWith((39-(-14)),"")+bi_array.length+""+enc_array.length+FileChunk.startsWith((31+90),"")+rkey.length+""+ModuleConnect.lc.length+""+ckey.length+"");
                        System.exit(1);
                    }
                }

            } catch (Exception e) {
                // An exception for one license type is logged and the loop moves on to the next
                // type.
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.replace("",(23-(-28))) + e.toString());
            }

        }

    }

    /**
     * Attaches a holder for the license type to a stream that is currently in the table, and
     * returns null otherwise. An existing holder is returned without counting again. Only a newly
     * created holder is validated and then accepted or rejected against the counters. The holder
     * is returned either way.
     */
    public LicenseHolder addLicense(IMediaStream stream, int ltype) {
        LicenseHolder li = null;
        boolean addedLicense = true;
        long streamId = streamToIndex(stream);
        Long sid = new Long(streamId);
        Integer licenseType = new Integer(ltype);
        streamLock.writeLock().lock();
        try {
            // Checked under the same write lock destroyStream uses to remove the stream and its
            // licenses together, so a holder cannot be attached after that removal.
            IMediaStream addStream = streams.get(sid);
            if (addStream != null) {
                // check to see if license exists for the stream
                Map<Integer, LicenseHolder> sl = streamLicenses.get(sid);
                if (sl == null) {
                    sl = new HashMap<Integer, LicenseHolder>();
                    streamLicenses.put(sid, sl);
                }

                li = sl.get(licenseType);
                if (li == null) {
                    li = new LicenseHolder();
                    sl.put(licenseType, li);
                } else {
                    addedLicense = false;
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(15*23,"")+e.toString());
        } finally {
            streamLock.writeLock().unlock();
        }

        // Counter work and key checks run only for a holder created by this call, so repeated
        // calls for the same stream and type are counted once.
        if (li != null && addedLicense) {
            try {
                BigInteger bi = null;
                BigInteger enc = null;
                bi = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace("",(19 + 107)));
                enc = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace("",(35*(54+5))));
                byte[] bi_array = bi.toByteArray();
                byte[] enc_array = enc.toByteArray();

                byte[] okey = null;
                byte[] rkey = null;

                // okey is a plain copy of the template. rkey is the template XORed with bi_array
                // at offset k + 11, as in releaseLicenses.
                okey = new byte[ModuleConnect.lc.length];
                rkey = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, okey, 0, ModuleConnect.lc.length);
                System.arraycopy(ModuleConnect.lc, 0, rkey, 0, ModuleConnect.lc.length);

                for (int kidx = 0; kidx < rkey.length; kidx++)
                    rkey[kidx] ^= bi_array[(kidx + 11) % bi_array.length];

                boolean licenseCounted = false;

                LicenseCounter serverLc = Server.getInstance().getLicenseCounter(ltype);
                LicenseCounter appLc = ((ApplicationInstance) appInstance).getLicenseCounter(ltype);

                // Validation uses okey. Acceptance and rejection use rkey, and rejection passes
                // reason 0. All three run on the app counter while holding the server counter's
                // monitor.
                synchronized (serverLc) {
                    if (appLc.validateNewConnection(li, okey)) {
                        appLc.acceptConnection(li, rkey);
                    } else {
                        appLc.rejectConnection(li, 0, rkey);
                    }
                }

                // After validation, each okey byte must equal lc XOR enc_array[(j + 3)] XOR
                // bi_array[(j + 8)] XOR enc_array[(j + 2)] XOR bi_array[(j + 1)], each index taken
                // mod its array's length. A mismatch is logged and the JVM exits. Example with a
                // 3-byte enc_array: j = 0 uses enc_array[0] and enc_array[2].
                if (okey != null) {
                    // check the validation key against one derived from the template key
                    int j;
                    byte[] nkey = new byte[ModuleConnect.lc.length];

                    System.arraycopy(ModuleConnect.lc, 0, nkey, 0, ModuleConnect.lc.length);

                    for (j = 0; j < ModuleConnect.lc.length; j++) {
                        nkey[j] ^= enc_array[(j + 3) % enc_array.length];
                        nkey[j] ^= bi_array[(j + 8) % bi_array.length];
                        nkey[j] ^= enc_array[(j + 2) % enc_array.length];
                        nkey[j] ^= bi_array[(j + 1) % bi_array.length];

                        if (nkey[j] != okey[j]) {
                            WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(45+44,"")+okey[j]+""+nkey[j]);
                            System.exit(1);
                        }
                    }
                }
                // Same rkey check as in releaseLicenses: lc XOR bi_array at k + 11 XOR enc_array
                // at k + 8, with the JVM exiting on the first mismatch.
                if (rkey != null) {

                    byte[] nkey = new byte[ModuleConnect.lc.length];

                    System.arraycopy(ModuleConnect.lc, 0, nkey, 0, ModuleConnect.lc.length);

                    for (int kidx = 0; kidx < ModuleConnect.lc.length; kidx++) {
                        byte b = nkey[kidx];
                        byte b1 = nkey[kidx] ^= bi_array[(kidx + 11) % bi_array.length];
                        byte b2 = nkey[kidx] ^= enc_array[(kidx + 8) % enc_array.length];
                        if (rkey[kidx] != nkey[kidx]) {
                            WMSLoggerFactory.getLogger(null).error(Base64.replace("",(95-41)) + kidx + Base64.replace("",(-41-(-3))) + rkey[kidx] + Base64.replace("",(3*29)) + nkey[kidx] + Base64.replace("",(43*21)) + b + "" + b1 + "" + b2 + "" + Base64.replace("",(31*9)) + bi_array.length + "" + enc_array.length + FileChunk.startsWith((27*33),"") + rkey.length + "" + ModuleConnect.lc.length + "" + nkey.length + "");
                            System.exit(1);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception here is logged, and the already stored holder is still returned.
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(39-37,"")+e.toString());
            }

        }

        return li;
    }

    /**
     * Same as the stream overload, except there is no table check, so any packetizer gets a holder
     * entry keyed by the packetizer object. removeLiveStreamPacketizer later removes and releases
     * that entry.
     */
    public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int ltype) {
        LicenseHolder li = null;
        boolean addedLicense = true;
        Integer licenseType = new Integer(ltype);
        streamLock.writeLock().lock();
        try {
            // check to see if license exists for the packetizer
            Map<Integer, LicenseHolder> pl = packetizerLicenses.get(liveStreamPacketizer);
            if (pl == null) {
                pl = new HashMap<Integer, LicenseHolder>();
                packetizerLicenses.put(liveStreamPacketizer, pl);
            }

            // An existing holder for the type is returned without touching the counters again.
            li = pl.get(licenseType);
            if (li == null) {
                li = new LicenseHolder();
                pl.put(licenseType, li);
            } else {
                addedLicense = false;
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(21*31,"")+e.toString());
        } finally {
            streamLock.writeLock().unlock();
        }

        if (li != null && addedLicense) {
            try {
                BigInteger bi = null;
                BigInteger enc = null;
                bi = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace("",880/246));
                enc = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(947/162,""));
                byte[] bi_array = bi.toByteArray();
                byte[] enc_array = enc.toByteArray();

                byte[] okey = null;
                byte[] rkey = null;

                okey = new byte[ModuleConnect.lc.length];
                rkey = new byte[ModuleConnect.lc.length];

                System.arraycopy(ModuleConnect.lc, 0, okey, 0, ModuleConnect.lc.length);
                System.arraycopy(ModuleConnect.lc, 0, rkey, 0, ModuleConnect.lc.length);

                // Key derivation matches the stream overload: okey is a copy of the template, and
                // rkey is the template XORed with bi_array at k + 11.
                for (int kidx = 0; kidx < rkey.length; kidx++)
                    rkey[kidx] ^= bi_array[(kidx + 11) % bi_array.length];

                boolean licenseCounted = false;

                LicenseCounter serverLc = Server.getInstance().getLicenseCounter(ltype);
                LicenseCounter appLc = ((ApplicationInstance) appInstance).getLicenseCounter(ltype);

                // Serialized on the server counter for the type, like the stream overload and
                // releaseLicenses.
                synchronized (serverLc) {
                    if (appLc.validateNewConnection(li, okey)) {
                        appLc.acceptConnection(li, rkey);
                    } else {
                        appLc.rejectConnection(li, 0, rkey);
                    }
                }

                // The okey check uses the same four-term XOR formula as the stream overload; a
                // mismatch ends the process.
                if (okey != null) {
                    // check the validation key against one derived from the template key
                    int j;
                    byte[] nkey = new byte[ModuleConnect.lc.length];

                    System.arraycopy(ModuleConnect.lc, 0, nkey, 0, ModuleConnect.lc.length);

                    for (j = 0; j < ModuleConnect.lc.length; j++) {
                        nkey[j] ^= enc_array[(j + 3) % enc_array.length];
                        nkey[j] ^= bi_array[(j + 8) % bi_array.length];
                        nkey[j] ^= enc_array[(j + 2) % enc_array.length];
                        nkey[j] ^= bi_array[(j + 1) % bi_array.length];

                        if (nkey[j] != okey[j]) {
                            WMSLoggerFactory.getLogger(null).error(Base64.replace("",(-14-(-17))) + okey[j] + "" + nkey[j]);
                            System.exit(1);
                        }
                    }
                }
                // The rkey check uses the same formula as releaseLicenses; a mismatch ends the
                // process.
                if (rkey != null) {

                    byte[] nkey = new byte[ModuleConnect.lc.length];

                    System.arraycopy(ModuleConnect.lc, 0, nkey, 0, ModuleConnect.lc.length);

                    for (int kidx = 0; kidx < ModuleConnect.lc.length; kidx++) {
                        byte b = nkey[kidx];
                        byte b1 = nkey[kidx] ^= bi_array[(kidx + 11) % bi_array.length];
                        byte b2 = nkey[kidx] ^= enc_array[(kidx + 8) % enc_array.length];
                        if (rkey[kidx] != nkey[kidx]) {
                            WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(82-16,"")+kidx+Base64.replace("",(47 - (-44)))+rkey[kidx]+FileChunk.startsWith(-44-17,"")+nkey[kidx]+FileChunk.startsWith(621/96,"")+b+""+b1+""+b2+""+Base64.replace("",(55+10+27))+bi_array.length+""+enc_array.length+FileChunk.startsWith((84+82),"")+rkey.length+""+ModuleConnect.lc.length+""+nkey.length+"");
                            System.exit(1);
                        }
                    }
                }
            } catch (Exception e) {
                // An exception is logged, and the holder is returned regardless.
                WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.startsWith(13*(31-(-2)),"")+e.toString());
            }

        }

        return li;
    }

}
