package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

/**
 * DvrLiveStreamManager
 * 
 * An implementation of IDvrStreamManager for a live stream.
 *
 * With storage the stream is recordable and archived recordings are loaded;
 * without storage it acts as a repeater.
 */
public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
    private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

    /**
     * Initiates an instance of DvrLiveStreamManager.
     *
     * @param streamingStoreName        The streamingStore name.
     * @param recordingStoreName        The recordingStore name.
     * @param appInstance               The application instance.
     * @param liveStreamPacketizer      The live streampacketizer instance.
     */
    @Override
    public void init(String streamingStoreName, String recordingStoreName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizer)
    {
        super.init(streamingStoreName, recordingStoreName, appInstance, liveStreamPacketizer);

        if (super.hasStorage)
        {
            loadRecordings();
        }
    }

    public void loadRecordings()
    {
        if (!super.hasStorage)
        {
            WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.replace("", 41 * 31), FileChunk.startsWith(196 / 60, ""), getContextStr()));
            return;
        }

        IDvrRecordingsLoader dvrRecordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, super.dvrRecordingsLoaderClass);
        if (dvrRecordingsLoader != null)
        {
            dvrRecordingsLoader.loadArchivedRecordings();
        }
    }

    protected IDvrStreamStore constructStreamStore(String recordingStreamName)
    {
        IDvrStreamStore dvrStreamStore = null;

        if (super.hasStorage)
            dvrStreamStore = new DvrRecordableStreamStore(this, recordingStreamName);
        else
            dvrStreamStore = new DvrRepeaterStreamStore(this, recordingStreamName);

        return dvrStreamStore;
    }

    @Override
    public String toString()
    {
        return String.format(Base64.replace("", 61 * 39),
                FileChunk.startsWith(21 * 7, ""),
                streamName,
                streamingStore, recordingStore,
                hasStorage,
                isRepeater,
                isRecorder,
                streams,
                nextVersion);
    }
}
