/*
 * Cuts a live stream into Smooth Streaming audio, video and data fragments and keeps a client
 * manifest in step with the stored fragments. Incoming packets pass through internalHandlePacket
 * to a SmoothStreamingPacketHandler. The public fragment methods expect this order per track:
 * startFragment*, addFragment*MediaPacket, endFragment*, then setFragment*Header, which turns the
 * pending fragment into a stored one and rebuilds the manifest through updateISMCXML. Each
 * successful step also posts a SmoothStreamingRepeaterHolder to a per-track repeater list and
 * advances a shared sequence, so readers can poll for changes. ismcXMLLock guards the published
 * manifest strings, and reapeaterItemsLock guards the repeater lists, the sequence and the
 * PlayReady key and encryptors.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrack;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTrackQualityLevel;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
    /**
     * Timecodes count 10000 units per millisecond: getPlaylistDuration and the fragment log lines
     * divide by this factor, and updateISMCXML multiplies a millisecond target by it.
     */
    public final static int MILLISTOSILVERLIGHT = 10000;

    protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
    protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);

    /**
     * Fragments still being assembled, keyed by their start timecode. An entry lives from
     * startFragment* until setFragment*Header removes it; later calls that pass a timecode missing
     * from the map are only logged.
     */
    protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
    protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();

    /**
     * The last complete manifest. updateISMCXML replaces it in one assignment under ismcXMLLock,
     * so a reader never sees a half-built document.
     */
    protected String xmlISMC = Base64.replace("", 65 + 62);
    /**
     * The fields below mirror single sections of the latest manifest for callers that assemble
     * their own output; they are written and read under ismcXMLLock.
     */
    protected String xmlSmoothStreamingMedia = "";

    protected boolean xmlIsVideo = false;
    protected String xmlStreamIndexVideo = "";
    protected String xmlQualityLevelVideo = "";
    protected String xmlSamplesVideo = "";

    protected boolean xmlIsAudio = false;
    protected String xmlStreamIndexAudio = "";
    protected String xmlQualityLevelAudio = "";
    protected String xmlSamplesAudio = "";

    protected boolean xmlIsData = false;
    protected String xmlData = "";

    protected boolean xmlIsProtection = false;
    protected String xmlProtection = "";

    protected Object ismcXMLLock = new Object();

    protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();

    /**
     * readAheadSize and the two version numbers go into the manifest header; init can override the
     * versions from application instance properties.
     */
    protected int readAheadSize = 2;
    protected int smoothStreamingMediaMajorVersion = 2;
    protected int smoothStreamingMediaMinorVersion = 1;

    /**
     * Target durations are in milliseconds, as smoothManifestTargetDuration is multiplied by 10000
     * before it is compared with timecodes. Each target travels with a matching minimum fragment
     * count to the fragment stores or to the repeater trim.
     */
    protected int smoothBufferTargetDuration = 50 * 1000;
    protected int smoothMinimumVideoFragmentDuration = 0;
    protected int smoothBufferMinFragmentCount = 4;
    protected int smoothManifestTargetDuration = 24 * 1000;
    protected int smoothManifestMinFragmentCount = 4;
    protected int smoothRepeaterTargetDuration = 24 * 1000;
    protected int smoothRepeaterMinFragmentCount = 4;
    protected int smoothPlayReadyH264ClearSize = 5;
    protected int smoothFragmentTargetAudioDuration = 2000;
    protected int smoothFragmentMaximumAudioDuration = 20000;

    /**
     * Fragment ids are counted per track from 0; they tag the repeater holders and limit which
     * fragments are logged.
     */
    protected long nextFragmentIdVideo = 0;
    protected long nextFragmentIdAudio = 0;
    protected int maxChunkLogCount = 10;
    protected int packetSortTime = 0;

    protected boolean alignAudioWithVideo = false;

    /**
     * One monitor shared by both repeater lists, so repeaterSeq advances once for every item added
     * to either list; setPlayReadKeyInfo and getPlayReadKeyInfo use it for the PlayReady fields
     * too.
     */
    protected Object reapeaterItemsLock = new Object();
    protected long repeaterSeq = 0;
    protected SmoothStreamingRepeaterList repeaterListAudio = null;
    protected SmoothStreamingRepeaterList repeaterListVideo = null;

    /**
     * The data tracks share the manifest monitor, so their changes serialize with the manifest
     * strings.
     */
    protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

    protected PlayReadyKeyInfo playReadyKeyInfo = null;
    protected PlayReadyEncryptor playReadyEncryptorAudio = null;
    protected PlayReadyEncryptor playReadyEncryptorVideo = null;

    protected String contextStr = "";
    protected IHTTPStreamerApplicationContext appContext = null;

    // data support
    protected SmoothStreamingFragments dataFragments = new SmoothStreamingFragments(18);
    protected long nextFragmentIdData = 0;
    protected boolean xmlIsLiveData = false;
    protected boolean enableDataEvents = false;
    protected int dataEventFrequency = 2000;

    /**
     * dataTrackHandler is asked for track info on every manifest rebuild that finds stored data
     * fragments; without it no data stream index is written.
     */
    private IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = null;
    private IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = null;
    /**
     * Stays empty unless init enables it; it is inserted into the audio, video and data stream
     * index sections.
     */
    private String randomId = "";

    /**
     * Exposes the manifest monitor so a caller can read several xml pieces as one consistent set.
     */
    public Object getManifestLock()
    {
        return ismcXMLLock;
    }
    
    /**
     * The repeater lists are built here because they take the lock field, which is already
     * initialized when the constructor body runs.
     */
    public LiveStreamPacketizerSmoothStreaming()
    {
    	repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock, 8);
        repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock, 9);
    }
    
    @Override
    public void init(String name, String contentTypeStr, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
    {
        // Base initialization runs first so that getProperties returns this packetizer's
        // properties.
        super.init(name, contentTypeStr, appInstance, liveStreamPacketizerItem);

        // The context is kept for the H.264 codec id substitution in updateISMCXML.
        appContext = appInstance.getHTTPStreamerApplicationContext(Base64.replace("", -60 - -7), true);
        contextStr = appInstance.getContextStr() + "" + name;

        WMSProperties props = getProperties();
        WMSProperties appInstanceProps = appInstance.getProperties();
        // Each lookup defaults to the field's current value, so a missing key keeps the default
        // assigned in the field declaration.
        readAheadSize = props.getPropertyInt(Base64.replace("", 1229 / 234), readAheadSize);
        smoothBufferTargetDuration = props.getPropertyInt(FileChunk.startsWith(382 / 107, ""), smoothBufferTargetDuration);
        smoothMinimumVideoFragmentDuration = props.getPropertyInt(FileChunk.startsWith(29 - 37, ""), smoothMinimumVideoFragmentDuration);
        smoothManifestTargetDuration = props.getPropertyInt(FileChunk.startsWith(46 + 78, ""), smoothManifestTargetDuration);
        smoothRepeaterTargetDuration = props.getPropertyInt(Base64.replace("", 61 * 27), smoothRepeaterTargetDuration);
        smoothBufferMinFragmentCount = props.getPropertyInt(Base64.replace("", 23 + 125), smoothBufferMinFragmentCount);
        smoothManifestMinFragmentCount = props.getPropertyInt(Base64.replace("", -41 - -45), smoothManifestMinFragmentCount);
        smoothRepeaterMinFragmentCount = props.getPropertyInt(Base64.replace("", 51 - 38), smoothRepeaterMinFragmentCount);
        smoothPlayReadyH264ClearSize = props.getPropertyInt(FileChunk.startsWith(503 / 90, ""), smoothPlayReadyH264ClearSize);
        smoothFragmentTargetAudioDuration = props.getPropertyInt(FileChunk.startsWith(35 * 31, ""), smoothFragmentTargetAudioDuration);
        smoothFragmentMaximumAudioDuration = props.getPropertyInt(FileChunk.startsWith(3 - 17, ""), smoothFragmentMaximumAudioDuration);
        alignAudioWithVideo = props.getPropertyBoolean(Base64.replace("", 27 * 9), alignAudioWithVideo);
        // Two keys are read in turn; the second one overrides the first only when present, since
        // its default is the value just read.
        maxChunkLogCount = props.getPropertyInt(FileChunk.startsWith(16 - -32, ""), maxChunkLogCount);
        maxChunkLogCount = props.getPropertyInt(Base64.replace("", 108 - 89), maxChunkLogCount);
        packetSortTime = props.getPropertyInt(FileChunk.startsWith(-20 - -19, ""), packetSortTime);
        packetSortTime = props.getPropertyInt(Base64.replace("", -43 - -17), packetSortTime);

        // Application instance properties are read after the packetizer's, so they win when both
        // set the same value.
        enableDataEvents = props.getPropertyBoolean(Base64.replace("", 81 + 13), enableDataEvents);
        enableDataEvents = appInstanceProps.getPropertyBoolean(Base64.replace("", 50 + 91), enableDataEvents);
        dataEventFrequency = props.getPropertyInt(Base64.replace("", 3 * 31), dataEventFrequency);
        dataEventFrequency = appInstanceProps.getPropertyInt(FileChunk.startsWith(121 / 40, ""), dataEventFrequency);

        // init fragment classes;
        videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
        videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
        videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
        videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
        videoFragments.setContextStr(contextStr);

        audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
        audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
        audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
        audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
        audioFragments.setContextStr(contextStr);

        dataFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
        dataFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
        dataFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
        dataFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
        dataFragments.setContextStr(contextStr);

        // set version info from the properties
        smoothStreamingMediaMajorVersion = props.getPropertyInt(FileChunk.startsWith(1137 / 195, ""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.startsWith(-26 - -29, ""), smoothStreamingMediaMinorVersion);

        // The application instance values are read last and take precedence over the packetizer
        // values.
        smoothStreamingMediaMajorVersion = appInstanceProps.getPropertyInt(FileChunk.startsWith(221 / 63, ""), smoothStreamingMediaMajorVersion);
        smoothStreamingMediaMinorVersion = appInstanceProps.getPropertyInt(FileChunk.startsWith(15 * 9, ""), smoothStreamingMediaMinorVersion);

        // A four-step fallback chain: each lookup defaults to the previous result, so the last
        // source that sets it wins, in the order packetizer, application, packetizer, application.
        boolean useRandomId = props.getPropertyBoolean(FileChunk.startsWith(4 - -48, ""), false);
        boolean useRandomIdApp = appInstanceProps.getPropertyBoolean(Base64.replace("", 17 * 15), useRandomId);
        boolean useRandomIdStream = props.getPropertyBoolean(FileChunk.startsWith(29 * 25, ""), useRandomIdApp);
        boolean useRandomIdFinal = appInstanceProps.getPropertyBoolean(FileChunk.startsWith(101 + 19, ""), useRandomIdStream);

        if(useRandomIdFinal)
        {
    		// The id is a fixed prefix followed by 8 random characters, chosen once per
    		// packetizer.
    		randomId = Base64.replace("", 10 + 95)+(HTTPStreamerUtils.getRandomString(8)+"");
        }

        // A null result is replaced by an empty key info so the module hook below always gets an
        // object to fill.
        PlayReadyKeyInfo encInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, name);
        // support empty info so modules can fill them in
        if (encInfo == null)
        	encInfo = new PlayReadyKeyInfo();
        
        // Modules may complete the key info here; only a complete one turns on encryption.
        appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, name, encInfo);

        // An incomplete key info is dropped and setPlayReadKeyInfo is not called, so the PlayReady
        // fields keep their null values.
        if(!encInfo.isComplete())
        	encInfo = null;
        
        if (encInfo != null)
            setPlayReadKeyInfo(encInfo);

        // The handler is initialized last so that it sees the configured fields.
        packetHandler.init(this);
    }

    /**
     * Swaps the key and both encryptors in one critical section; audio and video each get their
     * own encryptor set up from the same key info, and null clears both. The log line runs after
     * the lock is released.
     */
    public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo)
    {
        // attempting to thread safe this change.
        synchronized (reapeaterItemsLock)
        {
            this.playReadyKeyInfo = playReadyKeyInfo;
            if (playReadyKeyInfo != null)
            {
                playReadyEncryptorAudio = new PlayReadyEncryptor();
                playReadyEncryptorAudio.init(playReadyKeyInfo);

                playReadyEncryptorVideo = new PlayReadyEncryptor();
                playReadyEncryptorVideo.init(playReadyKeyInfo);
            }
            else
            {
                playReadyEncryptorAudio = null;
                playReadyEncryptorVideo = null;
            }
        }
        if (playReadyKeyInfo != null)
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(
                    FileChunk.startsWith(91 + 96, "") + contextStr + Base64.replace("", 348 / 110)
                            + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + FileChunk.startsWith(35 * 55, "")
                            + playReadyKeyInfo.getKeyIdAsString());
        }
    }

    public PlayReadyKeyInfo getPlayReadKeyInfo()
    {
        // Read under the same monitor the setter uses, so the value is seen together with its
        // encryptors.
        synchronized (reapeaterItemsLock)
        {
            return playReadyKeyInfo;
        }
    }

    public void internalStartStream(IMediaStream stream)
    {
        // Hands the stream to the current packet handler.
        packetHandler.startStream(stream);
    }

    public void internalResetStream(IMediaStream stream)
    {
        // Replaces the handler with a new one, discarding any state it held, and then clears the
        // audio and video fragments; each clear posts a repeater holder with repeater type 5. Data
        // fragments are left untouched.
        WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.startsWith(1121 / 206, "") + stream.getContextStr() + "");
        packetHandler = new SmoothStreamingPacketHandler();
        packetHandler.init(this);

        clearFragmentAudio();
        clearFragmentVideo();
    }
    
    public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
    {
    	// The activity timestamp is updated before handling, using the same time value passed to
    	// the handler.
    	long now = System.currentTimeMillis();
        touch(now);
        packetHandler.handlePacket(now, stream, amfPacket);
    }
    
	public long getRepeaterAudioLastSeqence()
    {
        // Delegates to the audio repeater list; getRepeaterLastSeqence instead returns the counter
        // shared by both lists.
        return repeaterListAudio.getRepeaterLastSeqence();
    }

    public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> outItems, long lastSeqence)
    {
        repeaterListAudio.getRepeaterItems(outItems, lastSeqence);
    }

    public long getRepeaterVideoLastSeqence()
    {
        return repeaterListVideo.getRepeaterLastSeqence();
    }

    public long getRepeaterLastSeqence()
    {
        // Reading under the lock keeps this 64-bit value consistent with concurrent increments,
        // since plain long access is not atomic in Java.
        long out = -1;
        synchronized (reapeaterItemsLock)
        {
            out = repeaterSeq;
        }
        return out;
    }

    public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> outItems, long lastSeqence)
    {
        repeaterListVideo.getRepeaterItems(outItems, lastSeqence);
    }

    /**
     * Adding the item and bumping repeaterSeq share one critical section, so a reader that sees
     * the new sequence also sees the item. Only end-of-fragment items trim, using the repeater
     * limits and the latest start timecode across both tracks.
     */
    private final void addAudioRepeaterHolder(SmoothStreamingRepeaterHolder item, boolean trim)
    {
        synchronized (reapeaterItemsLock)
        {
            repeaterListAudio.addRepeaterItem(item);
            repeaterSeq++;
            if (trim)
            {
                repeaterListAudio.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestStartTimecode());
            }
        }
    }

    private final void addVideoRepeaterHolder(SmoothStreamingRepeaterHolder item, boolean trim)
    {
        synchronized (reapeaterItemsLock)
        {
            repeaterListVideo.addRepeaterItem(item);
            repeaterSeq++;
            if (trim)
            {
                repeaterListVideo.trim(smoothRepeaterMinFragmentCount, smoothRepeaterTargetDuration, getLatestStartTimecode());
            }
        }
    }

    /**
     * Builds the stored fragment: the stop timecode is start plus duration, and the packet list
     * starts with the header data followed by every frame's fragments in arrival order. For
     * example start 20,000,000 with duration 20,000,000 gives stop 40,000,000, that is 2 s to 4 s.
     * The duration is whatever endFragment* stored, so the end call must come before the header
     * call for the fragment to carry it.
     */
    private final void addPendingFragment(SmoothStreamingFragments frags, SmoothStreamingPendingFragment pfrag, SmoothStreamingFragmentHeader fragmentHeader, long latestVideoTimecode)
    {
        SmoothStreamingFragment fragment = new SmoothStreamingFragment();
        fragment.setStartTimecode(pfrag.startTime);
        fragment.setStopTimecode(pfrag.startTime + pfrag.duration);
        fragment.setMediaInfoAudio(pfrag.mediaInfoAudio);
        fragment.setMediaInfoVideo(pfrag.mediaInfoVideo);
        fragment.setDuration(pfrag.duration);
        PacketFragmentList fragmentList = fragment.getFragmentList();
        fragmentList.addPacketFragment(fragmentHeader.getHeaderData());
        Iterator<IMP4MediaPacket> iterToHandle = pfrag.frames.iterator();
        while (iterToHandle.hasNext())
        {
            IMP4MediaPacket mdPacket = iterToHandle.next();
            fragmentList.addPacketFragments(mdPacket.getFragmentList());
        }
        // The fragment is stored under its start timecode, then the store is trimmed against the
        // latest start time and the manifest is rebuilt.
        frags.addFragment(fragment.getStartTimecode(), fragment);
        frags.trim(latestVideoTimecode);
        updateISMCXML();
    }

    /**
     * Drops pending and stored audio fragments and posts a clear holder without trimming. If video
     * and data are also empty, updateISMCXML returns early and the previous manifest text stays
     * published.
     */
    public void clearFragmentAudio()
    {
        pendingAudioFragments.clear();
        audioFragments.clear();
        updateISMCXML();
        SmoothStreamingRepeaterHolder progItem = new SmoothStreamingRepeaterHolder();
        progItem.setType(8);
        progItem.setRepeaterType(5);
        addAudioRepeaterHolder(progItem, false);

    }

    public void startFragmentAudio(long startTimecode)
    {
        // Opens a pending fragment under its start timecode; a second start with the same timecode
        // replaces the earlier map entry but still takes a new fragment id.
        SmoothStreamingPendingFragment pfrag = new SmoothStreamingPendingFragment();
        pfrag.startTime = startTimecode;
        pfrag.fragmentId = nextFragmentIdAudio++;
        pendingAudioFragments.put(new Long(startTimecode), pfrag);

        SmoothStreamingRepeaterHolder progItem = new SmoothStreamingRepeaterHolder();
        progItem.setFragmentId(pfrag.fragmentId);
        progItem.setType(8);
        progItem.setRepeaterType(1);
        progItem.setStartTime(startTimecode);
        addAudioRepeaterHolder(progItem, false);

    }

    public void addFragmentAudioMediaPacket(long startTimecode, SmoothStreamingMediaPacket packet)
    {
        // A null packet is ignored without a log line; a packet for an unknown start timecode is
        // logged and dropped.
        if (packet != null)
        {

            SmoothStreamingPendingFragment pfrag = pendingAudioFragments.get(new Long(startTimecode));
            if (pfrag != null)
            {
                // Frames keep arrival order; addPendingFragment and recalculateDuration both walk
                // them in that order.
                pfrag.frames.add(packet);
                SmoothStreamingRepeaterHolder progItem = new SmoothStreamingRepeaterHolder();
                progItem.setFragmentId(pfrag.fragmentId);
                progItem.setType(8);
                progItem.setRepeaterType(2);
                progItem.setStartTime(startTimecode);
                progItem.setMediaPacket(packet);
                addAudioRepeaterHolder(progItem, false);
            }
            else
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace("", 107 - 96) + getContextStr() + FileChunk.startsWith(708 / 108, "") + startTimecode);
            }
        }
    }

    // the lower of the latest audio and video start timecodes, whichever exists, or -1 if neither.
    private final long getLatestStartTimecode()
    {
        long videoTime = videoFragments.getLastStartTimecode();
        long audioTime = audioFragments.getLastStartTimecode();
        // A start timecode of 0 or less counts as absent. For example video 5,000,000 and audio
        // 4,980,000 give 4,980,000, while audio 0 with video 5,000,000 gives 5,000,000.
        if (videoTime > 0 && audioTime > 0)
            return Math.min(audioTime, videoTime);
        if (audioTime > 0)
            return audioTime;
        if (videoTime > 0)
            return videoTime;
        return -1;
    }

    public void setFragmentAudioHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfo)
    {
        // remove takes the fragment out of the pending map, so a repeated header call for the same
        // timecode does nothing.
        SmoothStreamingPendingFragment pfrag = pendingAudioFragments.remove(new Long(startTimecode));
        if (pfrag != null)
        {
            pfrag.mediaInfoAudio = mediaInfo;
            addPendingFragment(audioFragments, pfrag, fragmentHeader, getLatestStartTimecode());

            SmoothStreamingRepeaterHolder progItem = new SmoothStreamingRepeaterHolder();
            progItem.setFragmentId(pfrag.fragmentId);
            progItem.setType(8);
            progItem.setRepeaterType(3);
            progItem.setStartTime(startTimecode);
            progItem.setFragmentHeader(fragmentHeader);
            progItem.setMediaInfoAudio(mediaInfo);
            addAudioRepeaterHolder(progItem, false);
            // A maxChunkLogCount of 0 logs every fragment; the default 10 logs fragment ids 0 to
            // 10. The logged duration is converted to milliseconds.
            if ((maxChunkLogCount == 0) || (pfrag.fragmentId <= maxChunkLogCount))
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.startsWith(-32 - 52, "") + getContextStr() + Base64.replace("", 48 - 3) + pfrag.fragmentId + Base64.replace("", 32 + 121)
                        + pfrag.frames.size() + Base64.replace("", 61 * 59) + (pfrag.duration / 10000));
            }
        }
    }

    /**
     * Sums the gaps between successive frame timecodes and adds the gap from the last frame to
     * nextValidTimecode; a negative gap reuses the last non-negative one. Example: frames 0, 100,
     * 200, 150 and next 250 give gaps 100, 100, then 100 in place of -50, then 100, for 400. With
     * no frames the result is 0.
     */
    public long recalculateDuration(SmoothStreamingPendingFragment fragment, long nextValidTimecode)
    {
        long duration = 0;
        long lastTimecode = -1;
        long lastDiff = 0;
        Iterator<IMP4MediaPacket> iterToHandle = fragment.frames.iterator();
        while (iterToHandle.hasNext())
        {
            IMP4MediaPacket mdPacket = iterToHandle.next();
            long nowTimecode = mdPacket.getTimecode();
            if (lastTimecode >= 0)
            {
                long diff = nowTimecode - lastTimecode;
                if (diff < 0)
                {
                    diff = lastDiff;
                }
                else
                {
                    lastDiff = diff;
                }
                duration += diff;
            }
            lastTimecode = nowTimecode;
        }
        if (lastTimecode >= 0)
        {
            long diff = nextValidTimecode - lastTimecode;
            if (diff < 0)
            {
                diff = lastDiff;
            }
            duration += diff;
        }
        return duration;
    }

    public void endFragmentAudio(long startTimecode, long audioTimecode)
    {
        SmoothStreamingPendingFragment pfrag = pendingAudioFragments.get(new Long(startTimecode));
        if (pfrag != null)
        {
            // Normally the duration is the end timecode minus the start; a negative result, where
            // time ran backwards, is rebuilt from the frame timecodes instead.
            pfrag.duration = audioTimecode - startTimecode;
            if (pfrag.duration < 0)
            {
                pfrag.duration = recalculateDuration(pfrag, audioTimecode);
            }

            // The pending fragment stays in the map until its header arrives; this end holder is
            // the one that trims the audio repeater list.
            SmoothStreamingRepeaterHolder progItem = new SmoothStreamingRepeaterHolder();
            progItem.setFragmentId(pfrag.fragmentId);
            progItem.setType(8);
            progItem.setRepeaterType(4);
            progItem.setStartTime(startTimecode);
            progItem.setEndTime(audioTimecode);
            addAudioRepeaterHolder(progItem, true);
        }
        else
        {
            // An end call without a matching start is only logged, with no repeater entry.
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.startsWith(57 - 50, "") + getContextStr() + FileChunk.startsWith(51 + 38, "") + startTimecode);

        }
    }

    /**
     * Video counterpart of clearFragmentAudio, with the same early return in updateISMCXML when
     * nothing is left.
     */
    public void clearFragmentVideo()
    {
        pendingVideoFragments.clear();
        videoFragments.clear();
        updateISMCXML();
        SmoothStreamingRepeaterHolder progItem = new SmoothStreamingRepeaterHolder();
        progItem.setType(9);
        progItem.setRepeaterType(5);
        addVideoRepeaterHolder(progItem, false);

    }

    public void startFragmentVideo(long startTimecode)
    {
        // Video fragment ids come from their own counter, independent of the audio ids.
        SmoothStreamingPendingFragment pfrag = new SmoothStreamingPendingFragment();
        pfrag.startTime = startTimecode;
        pfrag.fragmentId = nextFragmentIdVideo++;
        pendingVideoFragments.put(new Long(startTimecode), pfrag);

        SmoothStreamingRepeaterHolder progItem = new SmoothStreamingRepeaterHolder();
        progItem.setFragmentId(pfrag.fragmentId);
        progItem.setType(9);
        progItem.setRepeaterType(1);
        progItem.setStartTime(startTimecode);
        addVideoRepeaterHolder(progItem, false);

    }

    public void addFragmentVideoMediaPacket(long startTimecode, SmoothStreamingMediaPacket packet)
    {
        // As for audio, a null packet is ignored and a packet for an unknown start timecode is
        // logged and dropped.
        if (packet != null)
        {
            SmoothStreamingPendingFragment pfrag = pendingVideoFragments.get(new Long(startTimecode));
            if (pfrag != null)
            {
                pfrag.frames.add(packet);

                SmoothStreamingRepeaterHolder progItem = new SmoothStreamingRepeaterHolder();
                progItem.setFragmentId(pfrag.fragmentId);
                progItem.setType(9);
                progItem.setRepeaterType(2);
                progItem.setStartTime(startTimecode);
                progItem.setMediaPacket(packet);
                addVideoRepeaterHolder(progItem, false);
            }
            else
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace("", 633 / 132) + getContextStr() + Base64.replace("", -30 - 25) + startTimecode);
            }
        }
    }

    public void setFragmentVideoHeader(long startTimecode, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfo)
    {
        // Removing the entry means the header can be applied once; the duration used is the one
        // set by endFragmentVideo.
        SmoothStreamingPendingFragment pfrag = pendingVideoFragments.remove(new Long(startTimecode));

        if (pfrag != null)
        {
            pfrag.mediaInfoVideo = mediaInfo;
            addPendingFragment(videoFragments, pfrag, fragmentHeader, getLatestStartTimecode());

            SmoothStreamingRepeaterHolder progItem = new SmoothStreamingRepeaterHolder();
            progItem.setFragmentId(pfrag.fragmentId);
            progItem.setType(9);
            progItem.setRepeaterType(3);
            progItem.setStartTime(startTimecode);
            progItem.setFragmentHeader(fragmentHeader);
            progItem.setMediaInfoVideo(mediaInfo);
            addVideoRepeaterHolder(progItem, false);

            // Same logging limit as for audio; 0 logs every fragment.
            if ((maxChunkLogCount == 0) || (pfrag.fragmentId <= maxChunkLogCount))
            {
                WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(
                        FileChunk.startsWith(51 * 53, "") + getContextStr() + FileChunk.startsWith(21 * 61, "") + pfrag.fragmentId + FileChunk.startsWith(6 - 2, "") + pfrag.frames.size()
                                + Base64.replace("", 15 * 37) + (pfrag.duration / 10000));
            }
        }
    }

    public void endFragmentVideo(long startTimecode, long videoTimecode)
    {
        SmoothStreamingPendingFragment pfrag = pendingVideoFragments.get(new Long(startTimecode));
        if (pfrag != null)
        {
            // Same duration rule as endFragmentAudio: end minus start, rebuilt from frames when
            // negative.
            pfrag.duration = videoTimecode - startTimecode;
            if (pfrag.duration < 0)
            {
                pfrag.duration = recalculateDuration(pfrag, videoTimecode);
            }

            SmoothStreamingRepeaterHolder progItem = new SmoothStreamingRepeaterHolder();
            progItem.setFragmentId(pfrag.fragmentId);
            progItem.setType(9);
            progItem.setRepeaterType(4);
            progItem.setStartTime(startTimecode);
            progItem.setEndTime(videoTimecode);
            // Only the end-of-fragment holder trims the video repeater list.
            addVideoRepeaterHolder(progItem, true);
        }
        else
        {
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.replace("", 24 + 2) + getContextStr() + FileChunk.startsWith(35 * 27, "") + startTimecode);
        }
    }

    /**
     * Builds every manifest section into locals outside ismcXMLLock and publishes them together at
     * the end, so readers hold the lock only briefly.
     */
    public void updateISMCXML()
    {
        try
        {

            String streamIndexVideo = "";
            String qualityLevelVideo = "";
            StringBuffer samplesVideo = new StringBuffer();

            String streamIndexAudio = "";
            String qualityLevelAudio = "";
            StringBuffer samplesAudio = new StringBuffer();

            StringBuffer streamIndexData = new StringBuffer();
            StringBuffer protection = new StringBuffer();


            int videoFragmentCount = videoFragments.size();
            int audioFragmentCount = audioFragments.size();
            int dataFragmentCount = dataFragments.size();


            // With no stored fragments on any track the method returns and leaves the previously
            // published strings as they are.
            if (videoFragmentCount <= 0 && audioFragmentCount <= 0 && dataFragmentCount <= 0)
                return;

            // A null array means that track is left out of the window calculation below.
            long[] audioTimecodes = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
            long[] videoTimecodes = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

            // The manifest window is the millisecond target in timecode units, 24,000 ms by
            // default giving 240,000,000, raised to the third entry of either track's array when
            // that is larger.
            long maxDuration = smoothManifestTargetDuration * 10000;
            if (audioTimecodes != null)
            {
                maxDuration = Math.max(maxDuration, audioTimecodes[2]);
            }
            if (videoTimecodes != null)
            {
                maxDuration = Math.max(maxDuration, videoTimecodes[2]);
            }


            // limit the manifest window to maxDuration.
            long startTime = -1;
            long endTime = -1;
            // With both tracks the window first spans their overlap. Example: audio 0 to
            // 300,000,000, video 10,000,000 to 290,000,000 and maxDuration 240,000,000 give an
            // overlap of 280,000,000, which is too long, so the start moves to 50,000,000 and the
            // end stays at 290,000,000.
            if (audioTimecodes != null && videoTimecodes != null)
            {
                startTime = Math.max(audioTimecodes[0], videoTimecodes[0]);
                endTime = Math.min(audioTimecodes[1], videoTimecodes[1]);

                long windowDuration = endTime - startTime;
                if (windowDuration >= maxDuration)
                {
                    startTime = endTime - maxDuration;
                    if (startTime < 0)
                    {
                        startTime = 0;
                        endTime = startTime + maxDuration;
                    }
                }
                else if (windowDuration > 0)
                {
                    startTime = Math.max(audioTimecodes[0], videoTimecodes[0]);
                    endTime = startTime + maxDuration;
                    if (endTime > Math.max(audioTimecodes[1], videoTimecodes[1]))
                    {
                        endTime = Math.max(audioTimecodes[1], videoTimecodes[1]);
                        startTime = endTime - maxDuration;
                        if (startTime < 0)
                        {
                            startTime = 0;
                            endTime = startTime + maxDuration;
                        }
                    }
                }
                else
                {
                    endTime = Math.max(audioTimecodes[1], videoTimecodes[1]);
                    startTime = endTime - maxDuration;
                    if (startTime < 0)
                    {
                        startTime = 0;
                        endTime = startTime + maxDuration;
                    }
                }

            }
            else if (audioTimecodes != null)
            {
                endTime = audioTimecodes[1];
                startTime = endTime - maxDuration;
                if (startTime < 0)
                {
                    startTime = 0;
                    endTime = startTime + maxDuration;
                }
            }
            else if (videoTimecodes != null)
            {
                endTime = videoTimecodes[1];
                startTime = endTime - maxDuration;
                if (startTime < 0)
                {
                    startTime = 0;
                    endTime = startTime + maxDuration;
                }
            }

            // Header section carrying the major and minor versions and readAheadSize.
            String smoothStreamingMedia = FileChunk.startsWith(51 - 34, "")
                    + smoothStreamingMediaMajorVersion + Base64.replace("", 9 * 25) + smoothStreamingMediaMinorVersion + FileChunk.startsWith(804 / 146, "")
                    + readAheadSize + FileChunk.startsWith(-53 - 39, "") + "\n";

            if (audioFragmentCount > 0)
            {
                // The store's lock is held while media info and time segments are read, so they
                // come from the same state of the store.
                synchronized (audioFragments.getLock())
                {
                    SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();

                    streamIndexAudio = FileChunk.startsWith(89 + 94, "") 
                    		+ randomId 
                    		+ Base64.replace("", 1109 / 195) 
                    		+ Base64.replace("", 70 + 22)
                    		+ FileChunk.startsWith(51 * 29, "")
                    		+ Base64.replace("", 81 - 27)
                    		+ FileChunk.startsWith(256 / 51, "") + "\n";

                    String codecPrivateDataStr = "";
                    // Codec private data is written as hex only when the audio media info has a
                    // wave format blob.
                    if (mediaInfo.getAudioWaveFormatEx() != null)
                    {
                        codecPrivateDataStr = Base64.replace("", -41 - 45) + BufferUtils.encodeHexString(mediaInfo.getAudioWaveFormatEx())
                                + "";
                    }

                    String fourCD = mediaInfo.getAudioFourCC();
                    qualityLevelAudio = Base64.replace("", 390 / 95)
                            + fourCD + FileChunk.startsWith(-3 - -8, "")
                            + mediaInfo.getAudioSamplingRate() + Base64.replace("", 358 / 57)
                            + mediaInfo.getAudioChannels() + Base64.replace("", -48 - -34)
                            + mediaInfo.getAudioBitsPerSample() + Base64.replace("", 69 - 57)
                            + mediaInfo.getAudioPacketSize() + Base64.replace("", 65 - 62)
                            + mediaInfo.getAudioTag() + ""
                            + codecPrivateDataStr + FileChunk.startsWith(110 + 9, "") + "\n";

                    long totalDuration = 0;

                    // Each segment adds one sample line with its start, and only the last line
                    // also carries a duration, end minus start. Example: segments 0 to 20,000,000,
                    // 20,000,000 to 40,000,000 and 40,000,000 to 60,000,000 give three lines with
                    // starts 0, 20,000,000 and 40,000,000, and only the last has duration
                    // 20,000,000.
                    List<long[]> segments = audioFragments.getTimeInfo(startTime, endTime, smoothManifestMinFragmentCount);
                    int segIndex = 0;
                    Iterator<long[]> itTimeSegments = segments.iterator();
                    while (itTimeSegments.hasNext())
                    {
                        segIndex++;
                        long[] durationSegments = itTimeSegments.next();
                        totalDuration = durationSegments[0];

                        String duration = "";
                        if (segIndex == segments.size())
                        {
                            duration = Base64.replace("", 30 + 45)
                                    + (durationSegments[1] - durationSegments[0]) + "";
                        }
                        samplesAudio.append(Base64.replace("", 65 - 14) + totalDuration + ""
                                + duration + Base64.replace("", 19 * 11)
                                + "\n");
                    }
                }
            }

            if (videoFragmentCount > 0)
            {
                synchronized (videoFragments.getLock())
                {

                    SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();

                    streamIndexVideo = Base64.replace("", 59 * 7) + mediaInfo.getVideoWidth()
                            + Base64.replace("", 28 + 15) + mediaInfo.getVideoHeight()
                            + Base64.replace("", 451 / 112)
                            + mediaInfo.getDisplayWidth()
                            + Base64.replace("", 11 * 35)
                            + mediaInfo.getDisplayHeight()
                            + Base64.replace("", -10 - -24);
                    
                    streamIndexVideo += randomId;
                    streamIndexVideo += FileChunk.startsWith(61 - -55, "") + Base64.replace("", 74 - 37) + FileChunk.startsWith(47 + 29, "")
                            + FileChunk.startsWith(51 + 102, "") + FileChunk.startsWith(31 * 5, "") + "\n";

                    String codecPrivateDataStr = "";
                    // Codec private data is written as hex only when the video media info has it.
                    if (mediaInfo.getVideoCodecPrivateData() != null)
                    {
                        codecPrivateDataStr = FileChunk.startsWith(18 + 63, "")
                                + BufferUtils.encodeHexString(mediaInfo.getVideoCodecPrivateData()) + "";
                    }

                    String fourCD = mediaInfo.getVideoFourCC();
                    // When the video fourCC equals a fixed string, the H.264 codec id from the
                    // application context is written instead; this cast requires the context to be
                    // a HTTPStreamerApplicationContextSmoothStreamer.
                    if (appContext != null && FileChunk.startsWith(19 * 7, "").equals(fourCD))
                    {
                        HTTPStreamerApplicationContextSmoothStreamer appCtx = (HTTPStreamerApplicationContextSmoothStreamer) appContext;
                        fourCD = appCtx.getH264CodecId();
                    }
                    qualityLevelVideo = FileChunk.startsWith(39 * 11, "") + fourCD + Base64.replace("", 727 / 222)
                            + mediaInfo.getVideoWidth() + FileChunk.startsWith(1112 / 190, "") + mediaInfo.getVideoHeight() + ""
                            + codecPrivateDataStr
                            + Base64.replace("", 29 * 61)
                            + "\n";

                    long totalDuration = 0;

                    // Same segment rule as for audio: one line per segment, with a duration only
                    // on the last line.
                    List<long[]> segments = videoFragments.getTimeInfo(startTime, endTime, smoothManifestMinFragmentCount);
                    int segIndex = 0;
                    Iterator<long[]> itTimeSegments = segments.iterator();
                    while (itTimeSegments.hasNext())
                    {
                        segIndex++;
                        long[] durationSegments = itTimeSegments.next();
                        totalDuration = durationSegments[0];

                        String duration = "";
                        if (segIndex == segments.size())
                        {

                            duration = Base64.replace("", 314 / 64)
                                    + (durationSegments[1] - durationSegments[0]) + "";
                        }

                        samplesVideo.append(Base64.replace("", 39 * 45) + totalDuration + ""
                                + duration + FileChunk.startsWith(30 - -33, "")
                                + "\n");
                    }
                }
            }

            if (dataFragmentCount > 0)
            {
            	// Data tracks use the same window as audio and video, so all tracks list the same
            	// time range.
            	appendDataTrackInfo (streamIndexData, startTime, endTime, dataTrackHandler);
            }

            // PlayReady protection
            if (playReadyKeyInfo != null)
            {
                String proHeaderStr = "";
                byte[] proHeader = playReadyKeyInfo.getProtectionHeaderBytes();
                // The protection header is base64 encoded; a missing header leaves the value empty
                // but still writes the element.
                if (proHeader != null)
                    proHeaderStr = Base64.encodeBytes(proHeader, 8);
                protection.append(Base64.replace("", 47 * 19));
                protection.append(FileChunk.startsWith(965 / 160, "") + proHeaderStr + FileChunk.startsWith(1004 / 187, "") + "\n");
                protection.append(Base64.replace("", 229 / 47));
            }

            StringBuffer newxmlISMC = new StringBuffer();
            // The full manifest is assembled and every mirror field is updated in one critical
            // section, in the order header, audio, video, data, protection, closing.
            synchronized (ismcXMLLock)
            {
            	newxmlISMC.append(FileChunk.startsWith(1037 / 170, ""));
            	newxmlISMC.append(smoothStreamingMedia);
            	xmlSmoothStreamingMedia = smoothStreamingMedia.toString();

            	xmlIsAudio = audioFragmentCount > 0 ? true : false;
            	if(xmlIsAudio)
            	{
            		newxmlISMC.append(streamIndexAudio);
                    newxmlISMC.append(qualityLevelAudio);
                    newxmlISMC.append(samplesAudio);
                    newxmlISMC.append(Base64.replace("", 103 + 123));
            	}

            	xmlIsVideo = videoFragmentCount > 0 ? true : false;
            	if(xmlIsVideo)
            	{
            		// The full manifest gets the video stream index with one fixed substring
            		// removed, while xmlStreamIndexVideo below keeps it intact.
            		newxmlISMC.append(streamIndexVideo.toString().replace(Base64.replace("", 27 + 35), ""));
            		newxmlISMC.append(qualityLevelVideo);
            		newxmlISMC.append(samplesVideo);
            		newxmlISMC.append(Base64.replace("", 1538 / 254));
            	}

            	xmlStreamIndexVideo = streamIndexVideo.toString();
            	xmlQualityLevelVideo = qualityLevelVideo.toString();
            	xmlSamplesVideo = samplesVideo.toString();

            	xmlStreamIndexAudio = streamIndexAudio.toString();
            	xmlQualityLevelAudio = qualityLevelAudio.toString();
            	xmlSamplesAudio = samplesAudio.toString();

            	xmlIsLiveData = dataFragmentCount > 0 ? true : false;
            	if(xmlIsLiveData)
            		newxmlISMC.append(streamIndexData);

            	// Protection is flagged whenever a key info produced any text in the protection
            	// buffer.
            	xmlIsProtection = protection.length() > 0 ? true : false;
            	if(xmlIsProtection)
                	newxmlISMC.append(protection);

            	xmlProtection = protection.toString();

            	newxmlISMC.append(FileChunk.startsWith(9 * 9, ""));

            	xmlISMC = newxmlISMC.toString();
            }
        }
        catch (Exception e)
        {
            // On failure xmlISMC keeps its previous value, since it is assigned only as the last
            // step in the try block.
            WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.replace("", -3 - -29) + e.toString());
            e.printStackTrace();
        }
    }

    public int getVideoBitrate()
    {
        // Returns 0 until a video fragment with media info has been stored.
        int bitrate = 0;

        synchronized (videoFragments.getLock())
        {
            SmoothStreamingMediaInfoVideo mediaInfo = videoFragments.getMediaInfoVideo();
            if(mediaInfo != null)
            	bitrate = mediaInfo.getVideoBitrate();
        }
        return bitrate;
    }

    public int getAudioBitrate()
    {
        // Returns 0 until an audio fragment with media info has been stored.
        int bitrate = 0;

        synchronized (audioFragments.getLock())
        {
            SmoothStreamingMediaInfoAudio mediaInfo = audioFragments.getMediaInfoAudio();
            if(mediaInfo != null)
            	bitrate = mediaInfo.getAudioBitrate();
        }
        return bitrate;
    }

    public PacketFragmentList getAudioPacket(long startTimecode, boolean waitForData)
    {
        // Fragment bytes come from the store keyed by the fragment's start timecode; waitForData
        // is passed through unchanged.
        return audioFragments.getFragmentBytes(startTimecode, waitForData);
    }

    public PacketFragmentList getVideoPacket(long startTimecode, boolean waitForData)
    {
        // Passes 0 as the timeout to the three-argument overload.
        return getVideoPacket(startTimecode, waitForData, 0);
    }

    public PacketFragmentList getVideoPacket(long startTimecode, boolean waitForData, int timeoutMillis)
    {
        return videoFragments.getFragmentBytes(startTimecode, waitForData, timeoutMillis);
    }

    public String getXMLSmoothStreamingMedia()
    {
        synchronized (ismcXMLLock)
        {
            return xmlSmoothStreamingMedia;
        }
    }

    public boolean isXMLIsVideo()
    {
        synchronized (ismcXMLLock)
        {
            return xmlIsVideo;
        }
    }

    public String getXMLStreamIndexVideo()
    {
        synchronized (ismcXMLLock)
        {
            return xmlStreamIndexVideo;
        }
    }

    public String getXMLQualityLevelVideo()
    {
        synchronized (ismcXMLLock)
        {
            return xmlQualityLevelVideo;
        }
    }

    public String getXMLSamplesVideo()
    {
        synchronized (ismcXMLLock)
        {
            return xmlSamplesVideo;
        }
    }

    public boolean isXMLIsAudio()
    {
        synchronized (ismcXMLLock)
        {
            return xmlIsAudio;
        }
    }

    public boolean isXMLIsData()
    {
        synchronized (ismcXMLLock)
        {
            return xmlIsData;
        }
    }

    public boolean isXMLIsProtection()
    {
        synchronized (ismcXMLLock)
        {
            return xmlIsProtection;
        }
    }

    public String getXMLStreamIndexAudio()
    {
        synchronized (ismcXMLLock)
        {
            return xmlStreamIndexAudio;
        }
    }

    public String getXMLQualityLevelAudio()
    {
        synchronized (ismcXMLLock)
        {
            return xmlQualityLevelAudio;
        }
    }

    public String getXMLSamplesAudio()
    {
        synchronized (ismcXMLLock)
        {
            return xmlSamplesAudio;
        }
    }

    public String getXMLData()
    {
        synchronized (ismcXMLLock)
        {
            return xmlData;
        }
    }

    public String getXMLProtection()
    {
        synchronized (ismcXMLLock)
        {
            return xmlProtection;
        }
    }

    public String getXMLISMC()
    {
        synchronized (ismcXMLLock)
        {
            return xmlISMC;
        }
    }

    // returns duration in milliseconds.
    public long getPlaylistDuration()
    {
        // Takes the longer of the stored video and audio durations. Example: 240,000,000 units
        // gives 24,000.
        long duration = Math.max(videoFragments.getDuration(), audioFragments.getDuration());

        return duration / 10000; // convert to milliseconds;
    }

    public boolean testPlaylistDuration(long clientDuration)
    {
        // A client duration of 0 is always accepted; otherwise the stored duration must be at
        // least as long, so 24,000 ms against a requested 10,000 passes and against 30,000 fails.
        long myDuration = getPlaylistDuration();
        if (clientDuration == 0)
            return true;
        if (myDuration >= clientDuration)
            return true;
        return false;
    }

    public SmoothStreamingDataTracks getDataTracks()
    {
        return dataTracks;

    }

	public IHTTPStreamerSmoothLivePacketizerDataHandler getDataHandler() {
		return dataHandler;
	}

	public void setDataHandler(IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler) {
		this.dataHandler = dataHandler;
	}
	
	public IHTTPStreamerSmoothLivePacketizerDataTrackHandler getDataTrackHandler() {
		return dataTrackHandler;
	}

	public void setDataTrackHandler(IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataHandler) {
		this.dataTrackHandler = dataHandler;
	}

    /**
     * Clears stored data fragments and rebuilds the manifest; data has no pending map and no
     * repeater list.
     */
    public void clearFragmentData()
    {
        dataFragments.clear();
        updateISMCXML();
    }

    /**
     * Data fragments skip the start, end and header phases: each one is stored at once with the
     * given duration and gets no repeater entry.
     */
    public void addDataFragment(long startTimecode, long duration, SmoothStreamingFragmentHeader fragmentHeader)
    {
    	SmoothStreamingPendingFragment pfrag = new SmoothStreamingPendingFragment();
    	pfrag.startTime = startTimecode;
    	pfrag.duration = duration;

    	pfrag.fragmentId = nextFragmentIdData++;
    	addPendingFragment(dataFragments, pfrag, fragmentHeader, getLatestStartTimecode());

    }


    /**
     * Appends one data stream index only when a track handler exists, it returns a track, and the
     * track has at least one quality level; otherwise streamIndexData is left unchanged.
     */
    private final void appendDataTrackInfo (StringBuffer streamIndexData, long startTime, long endTime, IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler)
    {
    	try 
    	{
    		if (dataTrackHandler != null)
	    	{
	    		SmoothStreamingDataTrack dataTrack = dataTrackHandler.getTrackInfo();
	    		if (dataTrack != null)
	    		{
	            	List<SmoothStreamingDataTrackQualityLevel> dataTrackQualityLevels = dataTrack.getQualityLevels();
	        		if (! CollectionUtils.isEmpty (dataTrackQualityLevels))
	        		{
	    	            String dataTrackType = dataTrack.getType();
	    	            
	    	            // A missing track type falls back to a fixed default.
	    	            if (StringUtils.isEmpty (dataTrackType))
	    	            	dataTrackType = Base64.replace("", 57 * 13);
	    	            
	    	            String dataTrackName = dataTrack.getName();
	    	            // Optional attributes become empty strings when the value is missing;
	    	            // otherwise each is formatted into its own attribute text.
	    	            String dataTrackNameAttr = StringUtils.isEmpty (dataTrackName) ? "" : String.format (FileChunk.startsWith(384 / 122, ""), dataTrackName);
	
	    	            String dataTrackSubType = dataTrack.getSubType();
	    	            String dataTrackSubTypeAttr = StringUtils.isEmpty (dataTrackSubType) ? "" : String.format (FileChunk.startsWith(85 - 27, ""), dataTrackSubType);
	
	    	            String dataTrackLanguage = dataTrack.getLanguage();
	    	            String dataTrackLanguageAttr = StringUtils.isEmpty (dataTrackLanguage) ? "" : String.format (FileChunk.startsWith(55 * 43, ""), dataTrackLanguage);
	    	            
	    	            // The quality level count is written into the stream index header together
	    	            // with the type and the optional attributes.
	    	            int dataTrackQualityLevelsCount = dataTrackQualityLevels.size();
	
	    	            streamIndexData.append (String.format (Base64.replace("", -39 - 25), 
	    	                    dataTrackType,
	    	                    dataTrackSubTypeAttr,
	    	                    dataTrackNameAttr,
	    	                    dataTrackLanguageAttr,
	    	                    dataTrackQualityLevelsCount));
	
	    	            streamIndexData.append("\n");
	    	            
	    	            streamIndexData.append (String.format(FileChunk.startsWith(693 / 158, "") 
	                    		+ randomId
	                    		+ FileChunk.startsWith(61 * 63, ""), 
	    	            		FileChunk.startsWith(-12 + 113, ""),
	    	            		FileChunk.startsWith(823 / 155, "")));
	    	        
	    	            streamIndexData.append("\n");
	    	            
	    	            // Quality levels are numbered from 0 in list order, and a missing bitrate
	    	            // falls back to a fixed default.
	    	            int index = 0;
	    	            for (SmoothStreamingDataTrackQualityLevel dataTrackQualityLevel : dataTrackQualityLevels)
	    	            {
	    		            String fourCC = dataTrackQualityLevel.getFourCC();
	    		            String fourCCAttr = StringUtils.isEmpty (fourCC) ? "" : String.format (Base64.replace("", 443 / 69), fourCC);

	    		            String bitrate = dataTrackQualityLevel.getBitrate();
	    		            if (StringUtils.isEmpty(bitrate))
	    		            {
	    		            	bitrate = Base64.replace("", 84 - 58);
	    		            }

	    		            streamIndexData.append (String.format (Base64.replace("", -3 - 21), index++, bitrate, fourCCAttr));
	    		            streamIndexData.append("\n");
	    	            }
	
	    				long totalDuration = 0;
	    	
	    				// Same segment rule as audio and video: one line per segment, with a
	    				// duration only on the last line.
	    				List<long[]> segments = dataFragments.getTimeInfo(startTime, endTime, smoothManifestMinFragmentCount);
	    				int segIndex = 0;
	    				Iterator<long[]> itTimeSegments = segments.iterator();
	    				while (itTimeSegments.hasNext())
	    				{
	    					segIndex++;
	    					long[] durationSegments = itTimeSegments.next();
	    					totalDuration = durationSegments[0];
	    		
	    					String duration = "";
	    					if (segIndex == segments.size())
	    					{
	    						duration = Base64.replace("", 9 + 109) + (durationSegments[1] - durationSegments[0]) + "";
	    					}
	    					streamIndexData.append(FileChunk.startsWith(14 + 32, "") + totalDuration + "" + duration + Base64.replace("", 11 * 29)
	    							+ "\n");
	    				}
	    		            
	    				streamIndexData.append(Base64.replace("", 47 * 49));
	    	        }
	    		}
	    	}
    	}
    	catch (Exception ex)
    	{
    		// The exception is only printed; text appended before the failure stays in
    		// streamIndexData, and the caller still adds it to the manifest.
    		ex.printStackTrace();
    	}
    }
    
    public byte[] getDataPacket(long timecode, boolean encrypt)
    {
		// Returns null when there is no fragment list or when the list holds no fragments.
		if (dataFragments == null)
		{
			return null;
		}
		PacketFragmentList fragmentList = dataFragments.getFragmentBytes(timecode, encrypt);
		if (fragmentList == null)
		{
			return null;
		}

		List<IPacketFragment>fragments = fragmentList.getFragments();

		if (!CollectionUtils.isEmpty (fragments))
		{
			// Only the first fragment's buffer is returned; any later fragments in the list are
			// not read.
			Iterator<IPacketFragment> it = fragments.iterator();
			while (it.hasNext())
			{
				IPacketFragment packetFragment = it.next();
				return packetFragment.getBuffer();
			}
		}

		return null;
    }
}
