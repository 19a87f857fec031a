package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Extends DvrPlayerAdapterBase, which supplies getEntries, dvrEntriesToShiftedEntries,
 * getDvrProperties and the base debug flag that every builder here relies on.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
    public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";

    /**
     * When non-null, every holder added to a chunk is first encrypted with it, including the size
     * marker block; while null, chunk data is added as plain bytes.
     */
    private SanJoseEncryptor encryptor = null;
    /**
     * Bootstrap info version written into each ABST; it belongs to the adapter instance, so one
     * counter is shared by every stream this instance builds bootstraps for.
     */
    private int sequenceNumber = 0;

    @Override
    protected boolean isDebug(IHTTPStreamerApplicationContext httpStreamerContext)
    {
        // Starts from the base class flag, then lets a boolean property in the HTTP streamer's
        // properties override it; the base value stays the default when the context is null or the
        // property is absent.
        boolean dvrDebug = super.isDebug(httpStreamerContext);

        if (httpStreamerContext != null)
        {
            WMSProperties props = httpStreamerContext.getProperties();
            dvrDebug = props.getPropertyBoolean(FileChunk.startsWith(38 - 57, ""), dvrDebug);
        }
        return dvrDebug;
    }

    private final void queuePacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder packetHolder)
    {
        // Type 8 is audio, 9 is video and anything else, such as the type 18 data holders, passes
        // through unconditionally. For audio and video, holders flagged as codec config are
        // dropped here, so a config reaches the chunk only when built by generateVideoConfigHolder
        // or generateAudioConfigHolder, which create their holders with that flag cleared.
        if (packetHolder.getType() == 8)
        {
            // audio: codec config is not queued
            if (!packetHolder.isCodecConfig())
            {
                // holderToRTMPBlock serialises the holder; a null result silently drops the
                // packet. The TS holder keeps the block slice for the chunk bytes and, separately,
                // the holder's own data length, which addHolderToChunk adds to the chunk's data
                // size.
                byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
                if (block != null)
                {
                    SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
                    tsHolder.setDataLen(packetHolder.getDataLen());
                    encryptAndQueueTSHolder(chunk, tsHolder);
                }
            }
        } else if (packetHolder.getType() == 9)
        {
            // video: codec config is not queued
            if (!packetHolder.isCodecConfig())
            {
                byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
                if (block != null)
                {
                    SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
                    tsHolder.setDataLen(packetHolder.getDataLen());
                    // Only video holders carry the key-frame flag, which addHolderToChunk uses to
                    // count key frames in the chunk.
                    if (packetHolder.getType() == 9)
                        tsHolder.setKey(packetHolder.isKey());
                    encryptAndQueueTSHolder(chunk, tsHolder);
                }
            }
        } else
        {
            // Data holders get no codec-config check and are queued whenever holderToRTMPBlock
            // returns a block.
            byte[] block = SanJoseUtilities.holderToRTMPBlock(packetHolder);
            if (block != null)
            {
                SanJoseTSHolder tsHolder = new SanJoseTSHolder(packetHolder.getType(), packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode());
                tsHolder.setDataLen(packetHolder.getDataLen());
                encryptAndQueueTSHolder(chunk, tsHolder);
            }
        }
    }

    private final void encryptAndQueueTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
    {
        // A null holder is ignored. The encryptor field is read once into a local, so the null
        // check and the encrypt call use the same instance.
        if (tsHolder != null)
        {
            // encrypt data
            SanJoseEncryptor enc = encryptor;
            if (enc != null)
            {
                byte[] szPacket = tsHolder.getBlock();
                int offset = tsHolder.getOffset();
                int len = tsHolder.getLen();

                // The encrypted result replaces the holder's block with offset 0 and the full
                // array length; if encryptChunk returns null, the holder keeps its unencrypted
                // bytes and is still queued.
                byte[] szEncryptedPacket = enc.encryptChunk(szPacket, offset, len, true);
                if (szEncryptedPacket != null)
                {
                    tsHolder.setBlock(szEncryptedPacket);
                    tsHolder.setOffset(0);
                    tsHolder.setLen(szEncryptedPacket.length);
                }
            }

            addHolderToChunk(chunk, tsHolder);
        }
    }

    private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder tsHolder)
    {
        // A null chunk means the holder is dropped. Counters are kept per type: audio, video and,
        // among video, key frames; other types add only bytes and data size.
        if (chunk != null)
        {
            byte[] block = tsHolder.getBlock();
            switch (tsHolder.getType())
            {
                case 8:
                    chunk.incAudioCount();
                    break;
                case 9:
                    chunk.incVideoCount();
                    if (tsHolder.isKey())
                        chunk.incVideoKeyCount();
                    break;
                default:
                    break;
            }

            // The block slice is added as bytes, then the holder's data length is added to the
            // data size; after encryption the two can differ.
            chunk.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
            chunk.incDataSize(tsHolder.getDataLen());
        }
    }

    /**
     * Builds the bootstrap for one stream of a multi-bitrate set. The alignment entry, when an
     * alignment is given, is looked up by the store's stream name and passed on so the shifted
     * entries line up with the other levels. Entries come from the time-scaled request with false
     * as the third getEntries argument, while buildAbstBytes still receives the original request.
     */
    public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext connectionCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest reqDvrPlaylist, IDvrMbrPlaylistAlignment playlistAlignment)
    {
        try
        {
            if (dvrStore == null)
                return null;

            DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;

            if (playlistAlignment != null)
                playlistAlignmentEntry = playlistAlignment.get(dvrStore.getStreamName());

            IDvrManifest manifest = dvrStore.getManifest();
            if (manifest == null)
                return null;

            // convert request times to match stream time scale
            DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), reqDvrPlaylist);

            List<DvrManifestEntry> events = getEntries(dvrStore, scaledRequest, false);
            if (events == null || events.isEmpty())
                return null;

            // build ABST
            byte abstBytes[] = buildAbstBytes(connectionCtx, dvrStore, events, dvrStore.getStreamName(), reqDvrPlaylist, playlistAlignmentEntry);
            return abstBytes;
        } catch (Exception e)
        {
            // A failure while reading the manifest or building the box is logged with the store's
            // context string and yields null, the same result as a missing store, a missing
            // manifest or an empty entry list.
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(-56 - 16, ""), Base64.replace("", 1231 / 212), dvrStore.getContextStr()), e);

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Build ABST from one or more event pair records.
     */
    public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest reqDvrPlaylist)
    {
        try
        {
            if (dvrStore == null)
                return null;

            IDvrManifest manifest = dvrStore.getManifest();
            if (manifest == null)
                return null;

            // convert request times to match stream time scale
            DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), reqDvrPlaylist);

            // Unlike the multi-bitrate variant, true is passed to getEntries and no alignment
            // entry reaches buildAbstBytes, so shifting depends only on the request and the store.
            List<DvrManifestEntry> events = getEntries(dvrStore, scaledRequest, true);
            if (events == null || events.isEmpty())
                return null;

            // build ABST
            byte abstBytes[] = buildAbstBytes(httpStreamerCtx, dvrStore, events, dvrStore.getStreamName(), reqDvrPlaylist, null);
            return abstBytes;
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(93 + 96, ""), FileChunk.startsWith(16 - -24, ""), dvrStore.getContextStr()), e);

            e.printStackTrace();
        }
        return null;
    }

    /**
     * Pairs built ABST bytes with first and last timecodes, where -1 means not known.
     */
    class ABSTData
    {
        byte bytes[] = null;
        long firstTimecode = -1;
        long lastTimecode = -1;
    }

    /**
     * Writes a complete abst box that contains one asrt and one afrt box into a buffer sized in
     * advance. Box sizes are fixed up innermost first (asrt, then afrt, then abst) after each
     * box's contents are written. Times are converted to ticks of a timescale equal to
     * segmentDurationMs. reqDvrPlaylist must be non-null, since isLiveRequest is called on it
     * without a check.
     */
    private final byte[] buildAbstBytes(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, List<DvrManifestEntry> events, String streamName, DvrPlaylistRequest reqDvrPlaylist, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
    {
        boolean isDebug = isDebug(httpStreamerCtx);

        // Repeats the callers' checks so the method can also be called directly.
        if (CollectionUtils.isEmpty(events) || dvrStore == null)
            return null;

        DvrPlayerAdapterContextSanJose ctx = createContext(httpStreamerCtx);

        // Factor that turns millisecond times into ticks of the timescale written below, which is
        // segmentDurationMs ticks per second: 4000 ms gives 4.0 ticks per millisecond.
        double segmentDurationSec = (ctx.segmentDurationMs * 1.0) / 1000.00;

        List<DvrMbrShiftedEntry> shiftedEvents = dvrEntriesToShiftedEntries(httpStreamerCtx, dvrStore, events, reqDvrPlaylist, playlistAlignmentEntry);

        // Each shifted entry counts as one fragment, and the segment run table declares them all
        // in a single segment.
        int segmentCount = shiftedEvents.size();
        if (segmentCount <= 0)
            return null;

        // Live only when the request asks for live and the store is still live; this sets the live
        // bit of the profile byte.
        boolean isLive = reqDvrPlaylist.isLiveRequest();
        if (dvrStore != null)
            isLive = isLive && dvrStore.isLive();

        int abstLen = 0;
        long firstTimecode = -1;
        long lastTimecode = -1;
        SanJoseRandomAccessBuffer buffer;
        try
        {
            // A single segment run entry is written. The size term (segmentRunEntryCount << 3)
            // allows 8 bytes per entry: first segment number and fragments per segment, 4 bytes
            // each.
            int segmentRunEntryCount = 1;

            // The stream name becomes the movie identifier and is written as its getBytes output
            // followed by a 0 terminator, like every string field in the box.
            String movieIdentifier = streamName;
            String qualityEntry = Base64.replace("", -2 - -8);
            String drmData = "";
            String metaData = "";
            String segmentQualityModifier = "";
            String fragmentQualityModifier = "";

            DvrMbrShiftedEntry firstEvent = shiftedEvents.get(0);
            DvrMbrShiftedEntry lastEvent = shiftedEvents.get(segmentCount - 1);
            if (isDebug)
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", -25 - -64), firstEvent));
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 25 - 53), lastEvent));
            }

            // abst box
            abstLen += 8; // size and type
            abstLen += 4; // version and flags
            abstLen += 4; // bootstrap info version
            abstLen += 1; // profile, live and update
            abstLen += 4; // timescale
            abstLen += 8; // current media time
            abstLen += 8; // SMPTE timecode offset
            // String fields are measured with getABSTStringLength; the estimate must cover the
            // bytes and terminators written for the same strings below, since it alone sizes the
            // buffer.
            abstLen += SanJoseUtilities.getABSTStringLength(movieIdentifier);
            abstLen += 1; // server entry count
            abstLen += 1; // server entry
            abstLen += 1; // quality entry count
            abstLen += SanJoseUtilities.getABSTStringLength(qualityEntry) + SanJoseUtilities.getABSTStringLength(drmData)
                    + SanJoseUtilities.getABSTStringLength(metaData);

            // asrt box
            abstLen += 1; // segment run table count
            abstLen += 8; // size and type
            abstLen += 4; // version and flags
            abstLen += 1; // quality entry count
            abstLen += SanJoseUtilities.getABSTStringLength(segmentQualityModifier);
            abstLen += 4; // segment run entry count
            abstLen += (segmentRunEntryCount << 3);

            // afrt box
            abstLen += 1; // fragment run table count
            abstLen += 8; // size and type
            abstLen += 4; // version and flags
            abstLen += 4; // timescale
            abstLen += 1; // quality entry count
            abstLen += SanJoseUtilities.getABSTStringLength(fragmentQualityModifier);
            abstLen += 4; // fragment run entry count

            // 16 bytes per fragment run entry
            buffer = new SanJoseRandomAccessBuffer(abstLen + (segmentCount << 4));

            // Scratch arrays reused for every numeric field. Partial-width writes pass the same
            // length to BufferUtils and to write, so bytes left over from earlier fields are not
            // emitted.
            byte[] bytes4 = new byte[4];
            byte[] bytes8 = new byte[8];

            // abst header
            long abstOffset = buffer.getFilePointer();
            buffer.write(bytes4);
            buffer.write(Base64.replace("", 66 - 55).getBytes());
            BufferUtils.longToByteArray(1, bytes4, 0, 1); // version
            buffer.write(bytes4, 0, 1);
            BufferUtils.longToByteArray(0, bytes4, 0, 3); // flags
            buffer.write(bytes4, 0, 3);

            // Post-increment: the first bootstrap of this instance carries version 0, the next 1,
            // and so on.
            BufferUtils.intToByteArray(sequenceNumber++, bytes4, 0, 4); // bootstrap info version
            buffer.write(bytes4);

            int profile = 0;
            boolean update = true;
            // Puts the profile in the top two bits, live as 0x20 and update as bit 0. With profile
            // 0 and update true this gives 0x21 (33) for a live stream and 0x01 for a recording.
            int profileValue = (profile << 6) + (isLive ? 0x20 : 0) + (update ? 1 : 0);

            if (isDebug)
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 7 + 100), profile, isLive, update, profileValue));
            }

            BufferUtils.intToByteArray(profileValue, bytes4, 0, 1);
            buffer.write(bytes4, 0, 1);

            // The timescale is segmentDurationMs written as 4 bytes, so each tick below is
            // 1/segmentDurationMs of a second.
            BufferUtils.longToByteArray(ctx.segmentDurationMs, bytes8, 0, 4); // timescale
            buffer.write(bytes8, 0, 4);

            // Current media time is the last fragment's start, not its end. A last event starting
            // at 60000 ms with segmentDurationMs 4000 gives 4.0 × 60000 = 240000 ticks, which is
            // 60 seconds at that timescale.
            long lastEventStart = Math.round(segmentDurationSec * lastEvent.start); // current media time
            BufferUtils.longToByteArray(lastEventStart, bytes8, 0, 8);
            buffer.write(bytes8);
            if (isDebug)
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(33 * 43, ""), lastEventStart));
            }

            BufferUtils.longToByteArray(0L, bytes8, 0, 8); // SMPTE timecode offset
            buffer.write(bytes8);

            buffer.write(movieIdentifier.getBytes());
            buffer.write(0);

            buffer.write(1); // server entry count
            buffer.write(0); // empty server entry

            buffer.write(1); // quality entry count
            buffer.write(qualityEntry.getBytes());
            buffer.write(0);

            buffer.write(drmData.getBytes());
            buffer.write(0);

            buffer.write(metaData.getBytes());
            buffer.write(0);

            // segment run table
            buffer.write(1);
            // The byte written just before is the segment run table count of 1. The asrt box
            // starts at asrtOffset with a size placeholder and its type code, and writeAtomSize
            // later receives this offset.
            long asrtOffset = buffer.getFilePointer();
            buffer.write(bytes4);
            buffer.write(FileChunk.startsWith(41 * 31, "").getBytes());
            BufferUtils.longToByteArray(1, bytes4, 0, 1);
            buffer.write(bytes4, 0, 1);
            // The asrt flags field carries the same update value as the profile byte, 1 here.
            BufferUtils.longToByteArray(update ? 1 : 0, bytes4, 0, 3);
            buffer.write(bytes4, 0, 3);
            buffer.write(1); // quality entry count
            buffer.write(segmentQualityModifier.getBytes());
            buffer.write(0);
            BufferUtils.longToByteArray(segmentRunEntryCount, bytes4, 0, 4);
            buffer.write(bytes4);

            // Segments are numbered from 1. With the single run entry the table states that
            // segment 1 holds all segmentCount fragments; 15 shifted events give the entry (1,
            // 15).
            int firstSegment = 1;
            for (int n = 0; n < segmentRunEntryCount; n++)
            {
                if (isDebug)
                {
                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(829 / 158, ""), n, firstSegment, segmentCount));
                }

                BufferUtils.longToByteArray(firstSegment, bytes4, 0, 4);
                buffer.write(bytes4);

                BufferUtils.longToByteArray(segmentCount, bytes4, 0, 4); // fragments per segment
                buffer.write(bytes4);
                firstSegment++;
            }
            // Closed before the fragment run table count byte is written, so the asrt size covers
            // only the asrt contents.
            buffer.writeAtomSize(asrtOffset);

            // fragment run table
            buffer.write(1);
            long afrtOffset = buffer.getFilePointer();
            buffer.write(bytes4);
            buffer.write(Base64.replace("", 7 + 117).getBytes());
            BufferUtils.longToByteArray(1, bytes4, 0, 1);
            buffer.write(bytes4, 0, 1);
            BufferUtils.longToByteArray(update ? 1 : 0, bytes4, 0, 3);
            buffer.write(bytes4, 0, 3);
            // The afrt timescale repeats the abst timescale, so fragment starts and durations use
            // the same ticks as the current media time.
            BufferUtils.intToByteArray(ctx.segmentDurationMs, bytes4, 0, 4); // timescale
            buffer.write(bytes4);
            buffer.write(1); // quality entry count
            buffer.write(fragmentQualityModifier.getBytes());
            buffer.write(0);

            // There may be fewer fragment entries than shifted events because near-equal durations
            // are collapsed. The count written is the collapsed number, which never exceeds
            // segmentCount and so fits the 16 bytes per event allowed when the buffer was sized.
            FragmentEntries fragmentEntries = buildFragmentEntries(shiftedEvents, ctx.maxSegments);
            BufferUtils.longToByteArray(fragmentEntries.entries.size(), bytes4, 0, 4);
            buffer.write(bytes4);

            for (FragmentEntry fragmentEntry : fragmentEntries.entries)
            {
                // Each entry is its id (4 bytes), start in ticks (8) and duration in ticks (4):
                // the 16 bytes counted per event when sizing the buffer.
                BufferUtils.longToByteArray(fragmentEntry.id, bytes4, 0, 4);
                buffer.write(bytes4);

                // Uses the same factor as the current media time: a 4000 ms fragment at timescale
                // 4000 lasts 16000 ticks. The (int) cast keeps the duration only while it fits in
                // an int.
                long fragmentStart = Math.round(segmentDurationSec * fragmentEntry.startTime);
                int fragmentDuration = (int)Math.round(segmentDurationSec * fragmentEntry.duration);

                if (isDebug)
                {
                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(5 * 11, ""), fragmentEntry.id, fragmentEntry.startTime, fragmentStart, fragmentEntry.duration, fragmentDuration));
                }

                BufferUtils.longToByteArray(fragmentStart, bytes8, 0, 8);
                buffer.write(bytes8);

                BufferUtils.intToByteArray(fragmentDuration, bytes4, 0, 4);
                buffer.write(bytes4);
            }

            if (isDebug)
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 112 + 83), fragmentEntries.totalDuration));
            }

            // afrt is closed before abst, so the abst size includes both nested tables.
            buffer.writeAtomSize(afrtOffset);
            buffer.writeAtomSize(abstOffset);

            // Closed inside the try, so a failure in any write is logged and returns null rather
            // than partial bytes.
            buffer.close();
        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(7 * 51, ""), FileChunk.startsWith(-46 - -30, ""), streamName), e);

            e.printStackTrace();
            return null;
        }
        if (buffer != null)
        {
            ABSTData abstData = new ABSTData();
            abstData.bytes = buffer.toArray();
            abstData.firstTimecode = firstTimecode;
            abstData.lastTimecode = lastTimecode;
        }
        return buffer.toArray();
    }

    /**
     * The constructor takes height before width. Every call here passes (0, 0) and fills the
     * fields afterwards by assignment.
     */
    class DimensionHolder
    {
        public int height = 0;

        public int width = 0;

        DimensionHolder(int height, int width)
        {
            this.height = height;
            this.width = width;
        }

    }

    /**
     * One afrt row before tick conversion: id is the fragment number, startTime and duration are
     * in the shifted entries' units.
     */
    protected class FragmentEntry
    {
        public long id = 0;

        public long startTime = 0;

        public long duration = 0;

        public FragmentEntry(long id, long startTime, long duration)
        {
            this.id = id;
            this.startTime = startTime;
            this.duration = duration;
        }

        @Override
        public String toString()
        {
            return String.format(Base64.replace("", 168 / 56), id, startTime, duration);
        }

    }

    /**
     * totalDuration sums the duration of every event, including those collapsed into an earlier
     * entry, so it is not the sum of the listed entries alone.
     */
    protected class FragmentEntries
    {
        public List<FragmentEntry> entries = new ArrayList<>();
        public long totalDuration;

        @Override
        public String toString()
        {
            return String.format(Base64.replace("", 41 + 72), entries.size(), totalDuration);
        }

    }

    /**
     * Walks the shifted events in order and emits an entry only when an event's duration differs
     * by more than maxSegments from the last emitted duration. For durations 4000, 4002, 3999 and
     * 6000 with maxSegments 5: 4000 is emitted, 4002 (difference 2) and 3999 (difference 1) are
     * skipped, and 6000 (difference 2000) is emitted, giving two entries.
     */
    private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> events, int maxSegments)
    {
        FragmentEntries frentries = new FragmentEntries();
        FragmentEntry fre = null;

        long totalDuration = 0;

        // -1 means nothing emitted yet, so the first event always yields an entry. prevDuration
        // changes only when an entry is added, so skipped events never move the reference: 4000,
        // 4004, 4008 with threshold 5 skip 4004 but emit 4008.
        long prevDuration = -1;
        for (DvrMbrShiftedEntry ev : events)
        {
            long duration = (ev.stop - ev.start);
            totalDuration += duration;

            // skip entries whose duration is close to the previous one
            if (prevDuration != -1)
            {
                long diff = Math.abs(duration - prevDuration);
                if (diff <= maxSegments)
                {
                    continue;
                }
            }

            long startTime = ev.start;
            // Fragment ids are the event index plus one, so the numbering follows the stored entry
            // indexes and starts at 1 when the first event has index 0.
            fre = new FragmentEntry(ev.index + 1, startTime, duration);
            frentries.entries.add(fre);

            prevDuration = duration;
        }
        frentries.totalDuration = totalDuration;
        return frentries;
    }

    /**
     * Builds one chunk from the stored video, audio and data records for the given fragment index.
     * Returns null when the store is missing or when neither video nor audio has both an entry and
     * a chunk; data is optional. timecodeDeltaFromExpectedTimecode shifts the chunk start, the
     * config holders and every parsed packet.
     */
    public Object convertDvrChunks(IHTTPStreamerApplicationContext httpStreamerCtx, IDvrStreamStore dvrStore, int index, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, DvrManifestEntry dataEntry, DvrChunk dataChunk, long timecodeDeltaFromExpectedTimecode)
    {
        LiveStreamPacketizerSanJoseChunk chunk = null;
        if (dvrStore == null)
            return null;

        boolean isDebug = isDebug(httpStreamerCtx);
        if (isDebug)
        {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(210 / 64, ""), FileChunk.startsWith(14 - 13, ""), dvrStore.getContextStr(), index, videoEntry, audioEntry, dataEntry, timecodeDeltaFromExpectedTimecode));
        }

        int streamMode = 1;

        boolean hasVideo = (videoEntry != null && videoChunk != null);
        boolean hasAudio = (audioEntry != null && audioChunk != null);
        if (!hasAudio && !hasVideo)
            return null;

        boolean hasData = (dataEntry != null && dataChunk != null);

        // Timing comes from the video entry when video is present and from the audio entry
        // otherwise. Duration is that entry's stop minus start, which the delta does not change
        // because both ends would shift equally.
        long startTimecode = 0;
        long endTimecode = 0;
        if (hasVideo)
        {
            if (videoEntry != null)
            {
                startTimecode = videoEntry.getStartTimecode();
                endTimecode = videoEntry.getStopTimecode();
            }
        } else if (hasAudio)
        {
            if (audioEntry != null)
            {
                startTimecode = audioEntry.getStartTimecode();
                endTimecode = audioEntry.getStopTimecode();
            }
        }

        long duration = endTimecode - startTimecode;

        // Every chunk built here is marked not cacheable, has no encryption URL or repeater bytes
        // and uses stream mode 1.
        chunk = new LiveStreamPacketizerSanJoseChunk(index);
        chunk.setStartTimecode(startTimecode + timecodeDeltaFromExpectedTimecode);
        chunk.setCacheable(false);
        chunk.setEncUrl(null);
        chunk.setEncRepeaterBytes(null);
        chunk.setStreamMode(streamMode);
        chunk.setDuration(duration);

        LiveStreamingSanJoseBlock block = null;

        // Codec info is taken from any chunk that is present, even when its entry is null and the
        // stream was not counted in hasVideo or hasAudio.
        if (audioChunk != null)
            chunk.setCodecInfoAudio(audioChunk.getMediaInfoAudio());
        if (videoChunk != null)
            chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());

        // add meta data marker block; its length is filled in once the chunk is complete
        SanJoseTSHolder metaTSHolder = null;

        // Eight-byte marker block: the first four bytes stay zero until the chunk size is written
        // into them at the end, and the next four hold the first four bytes of the marker string,
        // which must encode to at least four bytes or arraycopy throws.
        byte[] buffer = new byte[4 + 4];
        String marker = FileChunk.startsWith(31 - 39, "");
        byte[] markerbytes = marker.getBytes();
        System.arraycopy(markerbytes, 0, buffer, 4, 4);

        // Type 18 with codec -1, queued straight through encryptAndQueueTSHolder without
        // holderToRTMPBlock, so it becomes the chunk's first block.
        metaTSHolder = new SanJoseTSHolder(18, -1, buffer, 0, buffer.length, startTimecode + timecodeDeltaFromExpectedTimecode);
        encryptAndQueueTSHolder(chunk, metaTSHolder);

        // FLV packetizers
        List<AMFPacket> videoFLVChunks = new ArrayList<AMFPacket>();
        // The lists start empty rather than null, so a missing chunk simply makes the loops below
        // do nothing.
        if (videoChunk != null)
            videoFLVChunks = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timecodeDeltaFromExpectedTimecode);

        List<AMFPacket> audioFLVChunks = new ArrayList<AMFPacket>();
        if (audioChunk != null)
            audioFLVChunks = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timecodeDeltaFromExpectedTimecode);

        List<AMFPacket> dataFLVChunks = new ArrayList<AMFPacket>();
        if (dataChunk != null)
            dataFLVChunks = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(dataChunk, timecodeDeltaFromExpectedTimecode);

        // Queue order is fixed: marker, video config, audio config, the remaining video packets,
        // the remaining audio packets, then all data packets. Media is not interleaved by
        // timecode.
        SanJosePacketHolder packetHolder = null;

        // write video codec config first
        if (videoFLVChunks != null && !videoFLVChunks.isEmpty())
        {
            // The first packet of each media list is used only to derive its config holder, which
            // is stamped with the chunk's start timecode rather than the packet's own. The loops
            // below start at index 1, so that packet is never queued itself.
            packetHolder = generateVideoConfigHolder(startTimecode + timecodeDeltaFromExpectedTimecode, videoFLVChunks.get(0));
            if (packetHolder != null)
                queuePacketHolder(chunk, packetHolder);
        }

        // write audio codec config first
        if (audioFLVChunks != null && !audioFLVChunks.isEmpty())
        {
            packetHolder = generateAudioConfigHolder(startTimecode + timecodeDeltaFromExpectedTimecode, audioFLVChunks.get(0));
            if (packetHolder != null)
                queuePacketHolder(chunk, packetHolder);
        }

        if (videoFLVChunks != null && !videoFLVChunks.isEmpty())
        {
            int videoFLVChunkCount = videoFLVChunks.size();
            // write video messages
            for (int i = 1; i < videoFLVChunkCount; i++)
            {
                AMFPacket fpv = videoFLVChunks.get(i);
                // Offset 0 because the delta was already passed to DvrChunkToAMFPacketParser when
                // the packets were created.
                packetHolder = toPacketHolder(fpv, 0);
                queuePacketHolder(chunk, packetHolder);
            }
        }

        if (audioFLVChunks != null && !audioFLVChunks.isEmpty())
        {
            int audioFLVChunkCount = audioFLVChunks.size();
            // write audio messages
            for (int i = 1; i < audioFLVChunkCount; i++)
            {
                AMFPacket fpv = audioFLVChunks.get(i);
                packetHolder = toPacketHolder(fpv, 0);
                queuePacketHolder(chunk, packetHolder);
            }
        }

        if (dataFLVChunks != null && !dataFLVChunks.isEmpty())
        {
            // Data packets have no config packet to set aside, so this loop starts at index 0.
            int dataFLVChunkCount = dataFLVChunks.size();
            // write data messages
            for (int i = 0; i < dataFLVChunkCount; i++)
            {
                AMFPacket fpv = dataFLVChunks.get(i);
                packetHolder = toPacketHolder(fpv, 0);
                queuePacketHolder(chunk, packetHolder);
            }
        }

        // update chunk length record
        block = chunk.getBlockList().get(0);
        // Writes chunk.getSize() into the first four bytes of the first block, the marker queued
        // above. The size is read only after every holder is added, so it covers the whole chunk.
        BufferUtils.longToByteArray(chunk.getSize(), block.getBuffer(), block.getOffset(), 4);

        if (isDebug)
        {
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(5 + 86, ""), Base64.replace("", -5 - 22), dvrStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
        }

        return chunk;
    }

    /**
     * Rebuilds an FLV AVC sequence-header packet from the codec config that toPacketHolder
     * extracted from the first video packet. Returns null unless that packet is H.264 (codec 7)
     * and was recognised as a decodable codec config, since only then does toPacketHolder attach
     * MediaCodecInfoVideo.
     */
    protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket packet)
    {
        SanJosePacketHolder ret = null;

        SanJosePacketHolder videoPacketHolder = toPacketHolder(packet, 0);

        // H.264
        if (videoPacketHolder.getCodec() == 7)
        {
            MediaCodecInfoVideo mediaInfo = (MediaCodecInfoVideo)videoPacketHolder.getCodecInfo();
            if (mediaInfo != null)
            {
                byte[] avc0 = mediaInfo.getCodecConfig();
                if (avc0 != null)
                {
                    // Five-byte FLV video header, then the config. 0x17 puts key frame (1) in the
                    // high nibble and AVC (7) in the low one, byte 1 = 0 marks a sequence header,
                    // and bytes 2 to 4 are a zero composition time left from the new array.
                    // toPacketHolder cut exactly these five bytes, so the rebuilt payload keeps
                    // the original length.
                    byte[] payloadBytes = new byte[5 + avc0.length];

                    payloadBytes[0] = 0x17;
                    payloadBytes[1] = 0;

                    System.arraycopy(avc0, 0, payloadBytes, 5, avc0.length);

                    AMFPacket wrappedCodeConfig = new AMFPacket(9, 0, payloadBytes.length);
                    wrappedCodeConfig.setAbsTimecode(timecode);
                    wrappedCodeConfig.addData(payloadBytes, 0, payloadBytes.length);

                    // Created with the codec-config flag false so that queuePacketHolder does not
                    // drop it.
                    ret = new SanJosePacketHolder(wrappedCodeConfig, 9, 7, false, timecode);
                }
            }
        }

        return ret;
    }

    /**
     * Same approach for AAC (codec 10). Returns null for any other audio codec, MP3 included, or
     * when the first audio packet carried no decodable config.
     */
    protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket packet)
    {
        SanJosePacketHolder ret = null;

        SanJosePacketHolder audioPacketHolder = toPacketHolder(packet, 0);

        // AAC
        if (audioPacketHolder.getCodec() == 10)
        {
            MediaCodecInfoAudio mediaInfo = (MediaCodecInfoAudio)audioPacketHolder.getCodecInfo();
            if (mediaInfo != null)
            {
                byte[] avc0 = mediaInfo.getCodecConfig();
                if (avc0 != null)
                {
                    // Two-byte FLV audio header: 0xAF puts AAC (10) in the high nibble with the
                    // low bits set for 44 kHz, 16-bit and stereo, and byte 1 = 0 marks the AAC
                    // sequence header. The config follows at offset 2, where toPacketHolder cut
                    // it.
                    byte[] payloadBytes = new byte[2 + avc0.length];

                    payloadBytes[0] = (byte)0xAF;
                    payloadBytes[1] = 0;

                    System.arraycopy(avc0, 0, payloadBytes, 2, avc0.length);

                    AMFPacket wrappedCodeConfig = new AMFPacket(8, 0, payloadBytes.length);
                    wrappedCodeConfig.setAbsTimecode(timecode);
                    wrappedCodeConfig.addData(payloadBytes, 0, payloadBytes.length);

                    ret = new SanJosePacketHolder(wrappedCodeConfig, 8, 10, false, timecode);
                }
            }
        }

        return ret;
    }

    /**
     * Wraps an AMF packet with its type, FLV codec id, config and key flags, and a timecode equal
     * to the absolute timecode plus offsetTimecode, which every caller here passes as 0. Codec
     * info is attached only for codec-config packets whose header decodes.
     */
    private final SanJosePacketHolder toPacketHolder(AMFPacket packet, long offsetTimecode)
    {
        SanJosePacketHolder h = null;
        long timecode = packet.getAbsTimecode();
        boolean cc = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
        boolean key = FLVUtils.isVideoKeyFrame(packet);
        int codec = 0;
        // Codec stays 0 for types other than audio and video, such as data packets.
        int type = packet.getType();
        if (type == 8)
            codec = FLVUtils.getAudioCodec(packet);
        else if (type == 9)
            codec = FLVUtils.getVideoCodec(packet);

        h = new SanJosePacketHolder(packet, type, codec, cc, timecode + offsetTimecode);
        h.setKey(key);

        if (cc)
        {
            if (type == 9 && codec == 7)
            {
                H264CodecConfigInfo configInfo = null;
                // The AVC config follows the five-byte FLV video header, so at least six bytes are
                // needed before decoding; the stored codec config is everything after those five
                // bytes.
                if (packet.getSize() > 5)
                    configInfo = H264Utils.decodeAVCC(packet.getData(), 5);

                if (configInfo != null)
                {
                    byte[] buffer = new byte[packet.getSize() - 5];
                    System.arraycopy(packet.getData(), 5, buffer, 0, buffer.length);

                    MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
                    videoCodecInfo.setCodecId(7);
                    videoCodecInfo.setVideoLevel(configInfo.levelIDC);
                    videoCodecInfo.setVideoProfile(configInfo.profileIDC);
                    videoCodecInfo.setVideoWidth(configInfo.width);
                    videoCodecInfo.setVideoHeight(configInfo.height);
                    videoCodecInfo.setDisplayWidth(configInfo.displayWidth);
                    videoCodecInfo.setDisplayHeight(configInfo.displayHeight);
                    videoCodecInfo.setFrameRate(configInfo.frameRate);
                    videoCodecInfo.setCodecConfig(buffer);
                    h.setCodecInfo(videoCodecInfo);
                }
            } else if (type == 8)
            {
                if (codec == 10)
                {
                    AACFrame frame = null;
                    // The AAC config follows the two-byte audio header. At least four bytes are
                    // required, so there are at least two config bytes, and the stored config
                    // drops the header.
                    if (packet.getSize() >= 4)
                        frame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);

                    if (frame != null)
                    {
                        byte[] buffer = new byte[packet.getSize() - 2];
                        System.arraycopy(packet.getData(), 2, buffer, 0, buffer.length);

                        MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
                        audioCodecInfo.setCodecId(10);
                        audioCodecInfo.setAudioObjectType(frame.getProfileObjectType());
                        audioCodecInfo.setAudioSamplesPerFrame(frame.getSampleCount());
                        audioCodecInfo.setAudioChannels(frame.getChannels());
                        audioCodecInfo.setAudioSampleFrequency(frame.getSampleRate());
                        audioCodecInfo.setCodecConfig(buffer);
                        h.setCodecInfo(audioCodecInfo);
                    }
                } else if (codec == 2 && packet.getSize() >= 5)
                {
                    // MP3 is inspected when flagged as config and at least five bytes long: the
                    // four bytes after the one-byte FLV audio header are synced as an MP3 frame
                    // header, and a zero sync result skips the codec info.
                    byte[] headerBytes = new byte[4];
                    MP3HeaderData hdr = new MP3HeaderData();

                    System.arraycopy(packet.getData(), 1, headerBytes, 0, 4);

                    int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, hdr);
                    if (mp3Header != 0)
                    {
                        MP3BufferedDecoder.decodeHeader(mp3Header, 0, hdr);
                        // Channel modes 0 to 2 count as two channels and 3 as mono; any other
                        // value keeps the default of 2.
                        int channels = 2;
                        switch (hdr.h_mode)
                        {
                            case 0: // stereo
                                channels = 2;
                                break;
                            case 1: // joint stereo
                                channels = 2;
                                break;
                            case 2: // dual channel
                                channels = 2;
                                break;
                            case 3: // mono
                                channels = 1;
                                break;
                            default:
                                break;
                        }

                        MediaCodecInfoAudio audioCodecInfo = new MediaCodecInfoAudio();
                        audioCodecInfo.setCodecId(2);
                        audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(hdr.h_layer));
                        audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdr));
                        audioCodecInfo.setAudioChannels(channels);
                        audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdr));
                    }
                }
            }
        }

        return h;
    }

    /**
     * Builds the single-stream F4M. Entries are fetched with the request as given, not time-scaled
     * here, and the codec and metadata records in force at the first entry's start are looked up,
     * each kept only if it has the expected subclass. The seven-argument overload writes the text.
     */
    public String getPlaylistF4M(IHTTPStreamerApplicationContext connectionCtx, IDvrStreamStore dvrStore, DvrPlaylistRequest reqDvrPlaylist)
    {
        String ret = null;

        if (dvrStore == null)
            return null;

        boolean isDebug = isDebug(connectionCtx);

        try
        {
            List<DvrManifestEntry> events = getEntries(dvrStore, reqDvrPlaylist, true);
            if (events == null || events.isEmpty())
            {
                // No entries for the request means no manifest; this is logged as a warning rather
                // than an error.
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.startsWith(60 - -33, ""), FileChunk.startsWith(47 * 33, ""), dvrStore.getContextStr()));
                return null;
            }

            long startTimecode = events.get(0).getStartTimecode();
            IDvrManifest manifest = dvrStore.getManifest();

            DvrManifestCodecEntry codecInfo = null;
            DvrManifestEntry codecMapEntry = manifest.getCodecEntryForTime(startTimecode);
            if (codecMapEntry != null && codecMapEntry instanceof DvrManifestCodecEntry)
                codecInfo = (DvrManifestCodecEntry)codecMapEntry;

            DvrManifestOnMetadataEntry onMetaDataInfo = null;
            DvrManifestEntry onMetaDataMapEntry = manifest.getMetadataEntryForTime(startTimecode);
            if (onMetaDataMapEntry != null && onMetaDataMapEntry instanceof DvrManifestOnMetadataEntry)
                onMetaDataInfo = (DvrManifestOnMetadataEntry)onMetaDataMapEntry;

            ret = getPlaylistF4M(connectionCtx, dvrStore, dvrStore.getStreamName(), events, codecInfo, onMetaDataInfo, reqDvrPlaylist);

            // In debug mode the finished manifest is also printed to standard output.
            if (isDebug)
                System.out.println(Base64.replace("", 33 - 16) + ret);

        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.replace("", 73 - 27), FileChunk.startsWith(138 / 34, ""), dvrStore.getContextStr()), e);

            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * Never returns null: the packet is created first, and the stored bytes are copied into a new
     * array only when present and non-empty, so a record without data gives a packet on which
     * setDataBuffer was never called. onMetaDataInfo must be non-null.
     */
    public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetaDataInfo)
    {
        AMFPacket onMetaDataPacket = null;
        onMetaDataPacket = new AMFPacket();

        byte[] onMetaDataBytes = onMetaDataInfo.getData();
        if (onMetaDataBytes != null)
        {
            int size = onMetaDataBytes.length;
            if (size > 0)
            {
                byte[] chunkBytes = new byte[size];
                System.arraycopy(onMetaDataBytes, 0, chunkBytes, 0, size);
                onMetaDataPacket.setDataBuffer(chunkBytes);
            }
        }

        return onMetaDataPacket;
    }

    /**
     * A serialised metadata block with the offset and length of the slice that parseDimensions
     * reads and the manifests embed as base64.
     */
    class MetaBlockHolder
    {
        public byte[] block = null;

        public int boffset = 0;

        public int bsize = 0;
    }

    /**
     * Returns null when there is no metadata record. Otherwise the record is serialised as a type
     * 18 holder stamped with playlistTimecodeDelta, which every caller passes as the playlist
     * start.
     */
    private final MetaBlockHolder buildMetaBlockHolder(DvrManifestOnMetadataEntry onMetaDataInfo, long playlistTimecodeDelta)
    {
        MetaBlockHolder ret = new MetaBlockHolder();

        if (onMetaDataInfo == null)
            return null;

        AMFPacket onMetaDataPacket = createAMFPacketFromMetadataRecord(onMetaDataInfo);
        if (onMetaDataPacket == null)
            return null;

        SanJosePacketHolder metaPacketHolder = new SanJosePacketHolder(onMetaDataPacket, 18, -1, false, playlistTimecodeDelta);
        ret.block = SanJoseUtilities.holderToRTMPBlock(metaPacketHolder);
        // The slice skips 11 leading bytes and drops 4 trailing ones, matching an FLV tag header
        // and its trailing tag-size field, so only the AMF body remains: a 115-byte block gives
        // offset 11 and length 100.
        ret.boffset = 11;
        ret.bsize = ret.block.length - 15;

        int leadingZeros = 0;
        if (ret.block[ret.boffset + leadingZeros] == 0)
            leadingZeros++;

        return ret;
    }

    /**
     * Returns 0 by 0 when the metadata is missing, fails to parse (the exception is swallowed) or
     * holds fewer than two values. The second AMF value is read as the property set, either an
     * object (type 3) or a mixed array (type 8), and two named integers in it supply width and
     * height.
     */
    private final DimensionHolder parseDimensions(MetaBlockHolder metaBlockHolder)
    {
        DimensionHolder ret = new DimensionHolder(0, 0);

        if (metaBlockHolder != null && metaBlockHolder.block != null)
        {
            AMFDataList onMetaDataList = null;

            try
            {
                onMetaDataList = new AMFDataList(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize);
            } catch (Exception ex)
            {

            }

            if (onMetaDataList != null && onMetaDataList.size() >= 2)
            {
                int onMetaDataType = onMetaDataList.getType(1);
                if (onMetaDataType == 3) // object
                {
                    AMFDataObj onMetaDataObj = (AMFDataObj)onMetaDataList.get(1);
                    ret.width = onMetaDataObj.getInt(Base64.replace("", 37 - -9));
                    ret.height = onMetaDataObj.getInt(Base64.replace("", 53 - -18));
                } else if (onMetaDataType == 8) // mixed array
                {
                    AMFDataMixedArray onMetaDataObj = (AMFDataMixedArray)onMetaDataList.get(1);
                    ret.width = onMetaDataObj.getInt(FileChunk.startsWith(285 / 74, ""));
                    ret.height = onMetaDataObj.getInt(Base64.replace("", 59 * 23));
                }
            }
        }

        return ret;
    }

    /**
     * Writes the single-stream F4M line by line: header, stream name, optional dimensions, DVR
     * root, stream or playlist path and recording suffix, then a storage-window line for live or a
     * duration line for recordings, one media entry with a fixed bitrate, optional base64 metadata
     * and a final element with an ID and a URL. Empty events return null before any context is
     * created.
     */
    public String getPlaylistF4M(IHTTPStreamerApplicationContext connectionCtx, IDvrStreamStore dvrStore, String streamName, List<DvrManifestEntry> events, DvrManifestCodecEntry codecInfo, DvrManifestOnMetadataEntry onMetaDataInfo, DvrPlaylistRequest reqDvrPlaylist)
    {
        String ret = null;

        if (CollectionUtils.isEmpty(events))
            return null;

        boolean isDebug = false;
        if (connectionCtx != null)
            isDebug = isDebug(connectionCtx);

        DvrPlayerAdapterContextSanJose ctx = createContext(connectionCtx);

        try
        {
            long playlistStart = 0;
            // Live requires both a live store and a live request. The path written below depends
            // on it: the stream path when live, the playlist name otherwise.
            boolean isLive = dvrStore.isLive() && reqDvrPlaylist.isLiveRequest();
            if (reqDvrPlaylist != null)
                playlistStart = reqDvrPlaylist.getPlaylistStart();

            String path = isLive ? ctx.streamPath : ctx.playlistName;

            long event0TC = 0;
            int durationSec = 0;

            // Duration is computed only with two or more entries; with one entry event0TC and
            // durationSec stay 0. Each end is truncated to whole seconds before subtracting: start
            // 12500 and stop 73999 give 12 and 73, so 61 seconds.
            int entryCount = events.size();
            if (entryCount > 1)
            {
                DvrManifestEntry event0 = events.get(0);
                event0TC = event0.getStartTimecode() / 1000;

                DvrManifestEntry eventLast = events.get(entryCount - 1);
                long event1TC = eventLast.getStopTimecode() / 1000;

                durationSec = (int)(event1TC - event0TC);

                if (isDebug)
                {
                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 70 + 43), event0));
                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(1212 / 216, ""), eventLast));

                    WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(63 * 17, ""), event0TC, event1TC, durationSec));
                }
            }

            // write the manifest result
            StringBuffer sb = new StringBuffer();

            int videoWidth = 0;
            int videoHeight = 0;
            String streamIniId = Base64.replace("", 246 / 80);

            if (codecInfo != null)
            {
                MediaCodecInfoVideo videoCodec = codecInfo.getVideoCodec();
                if (videoCodec != null && videoCodec.isVideo())
                {
                    videoWidth = videoCodec.getVideoWidth();
                    videoHeight = videoCodec.getVideoHeight();
                }
            }

            // playlistStart is replaced by the request's start converted to the store's time
            // scale, and that value stamps the metadata block.
            if (reqDvrPlaylist != null)
            {
                DvrPlaylistRequest reqPlay = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStore, reqDvrPlaylist);
                if (reqPlay != null)
                    playlistStart = reqPlay.getPlaylistStart();
            }
            MetaBlockHolder metaBlockHolder = buildMetaBlockHolder(onMetaDataInfo, playlistStart);
            // Metadata dimensions are used only when the codec record gave no positive width or
            // height, and then they replace both values.
            if ((videoHeight <= 0 || videoWidth <= 0) && hasMetaBlock(metaBlockHolder))
            {
                DimensionHolder dh = parseDimensions(metaBlockHolder);
                videoHeight = dh.height;
                videoWidth = dh.width;
            }

            String metaDataBase64Value = null;
            if (hasMetaBlock(metaBlockHolder))
            {
                // 8: do not break lines
                metaDataBase64Value = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
            }

            sb.append(FileChunk.startsWith(62 - 29, ""));
            sb.append(FileChunk.startsWith(31 * 49, "") + ctx.indexName + FileChunk.startsWith(17 - 26, "") + "\n");

            // The stream-name line is left out when the name is null; passThrough returns the name
            // unchanged.
            if (streamName != null)
                sb.append(FileChunk.startsWith(47 * 53, "") + passThrough(streamName) + FileChunk.startsWith(598 / 123, "") + "\n");

            // write video dimensions
            if (videoWidth > 0 && videoHeight > 0)
            {
                sb.append(Base64.replace("", 109 + 21) + videoWidth + Base64.replace("", 9 * 35) + "\n");
                sb.append(Base64.replace("", 119 + 25) + videoHeight + Base64.replace("", 202 / 39) + "\n");
            }

            sb.append(FileChunk.startsWith(45 * 13, "") + ctx.dvrRootPath + Base64.replace("", 51 * 37) + "\n");
            sb.append(Base64.replace("", 40 - 8) + path + Base64.replace("", 33 - 60) + "\n");
            sb.append(FileChunk.startsWith(15 * 17, "") + ctx.recordingSuffix + Base64.replace("", 3 * 33) + "\n");

            // The storage-window text has a fixed default and is reformatted with the store's
            // window in seconds unless the configured index name equals a particular fixed string;
            // a window of zero or less is written as -1.
            String storageWindow = FileChunk.startsWith(43 - -33, "");

            if (!FileChunk.startsWith(56 + 15, "").equals(ctx.indexName))
            {
                int nStorageWindow = dvrStore.getDvrStorageWindowSeconds();
                if (nStorageWindow <= 0)
                {
                    nStorageWindow = -1;
                }
                storageWindow = String.format(FileChunk.startsWith(83 - 54, ""), nStorageWindow);
            }

            if (isLive)
            {
                sb.append("\t" + storageWindow + "\n");
            } else
            {
                // VOD - full video duration
                sb.append(FileChunk.startsWith(495 / 101, "") + durationSec + FileChunk.startsWith(664 / 161, "") + "\n");
            }

            // write media information
            int bitrate = 125000;
            // The single-stream manifest always advertises bitrate 125000 and no extra media
            // attributes; that bitrate also replaces a token in the media entry's URL.
            String mediaAttributes = "";

            String resolution = "";
            // Resolution attributes appear only when both dimensions are positive.
            if (videoWidth > 0 && videoHeight > 0)
                resolution = Base64.replace("", 35 + 7) + videoWidth + Base64.replace("", 435 / 72) + videoHeight + Base64.replace("", 52 - 2);

            // The media entry's URL text goes through replaceTimecodeToken, which puts the bitrate
            // into one token and removes another.
            sb.append(Base64.replace("", 37 * 51) + resolution + mediaAttributes + Base64.replace("", 1130 / 242)
                    + replaceTimecodeToken(Base64.replace("", 51 * 7).replace("", getStoreRandomString(dvrStore)), bitrate)
                    + FileChunk.startsWith(27 * 9, "") + "\n");

            if (metaDataBase64Value != null)
            {
                sb.append(Base64.replace("", 45 * 33) + metaDataBase64Value + FileChunk.startsWith(-29 - 56, "") + "\n");
            }

            sb.append(FileChunk.startsWith(578 / 155, ""));
            // The final element gets the fixed ID string and a URL whose value token is replaced
            // by the bitrate.
            sb.append(FileChunk.startsWith(5 + 117, "") + streamIniId + FileChunk.startsWith(1460 / 243, "")
                    + replaceValueToken(Base64.replace("", 110 - 49), event0TC, bitrate)
                    + FileChunk.startsWith(945 / 150, "") + "\n");
            sb.append(FileChunk.startsWith(830 / 191, ""));

            if (isDebug)
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 19 * 5), sb.toString()));
            }

            ret = sb.toString();

        } catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(-43 - 25, ""), Base64.replace("", 45 * 43), streamName), e);

            e.printStackTrace();
            ret = null;
        }
        return ret;
    }

    /**
     * A new context is built from the DVR properties on every call, so the next playlist or
     * bootstrap picks up changed settings with no caching.
     */
    private final DvrPlayerAdapterContextSanJose createContext(IHTTPStreamerApplicationContext connectionCtx)
    {
        WMSProperties dvrProperties = getDvrProperties(connectionCtx);

        DvrPlayerAdapterContextSanJose ctx = new DvrPlayerAdapterContextSanJose(dvrProperties, connectionCtx);
        return ctx;
    }

    private static final Class<DvrPlayerAdapterSanJose> loggerClass = DvrPlayerAdapterSanJose.class;

    /**
     * Replaces every occurrence of one token with the decimal text of value.
     */
    private final String replaceValueToken(String sb, long startTimecode, long value)
    {
        return sb.replace(Base64.replace("", 108 - 85), "" + value);
    }

    /**
     * Replaces one token with the decimal text of value and deletes every occurrence of a second
     * token.
     */
    private final String replaceTimecodeToken(String sb, long value)
    {
        sb = sb.replace(Base64.replace("", 25 * 39), "" + value);
        sb = sb.replace(FileChunk.startsWith(47 * 63, ""), "");
        return sb;
    }

    /**
     * Names are written into the manifests exactly as given.
     */
    private final String passThrough(String streamName)
    {
        return streamName;
    }

    /**
     * Empty for a null store. Otherwise the store must be a DvrStreamStoreBase, because the cast
     * throws ClassCastException for any other IDvrStreamStore.
     */
    private final String getStoreRandomString(IDvrStreamStore dvrStore)
    {
        String ret = "";

        if (dvrStore != null)
        {
            DvrStreamStoreBase dvrStoreBase = (DvrStreamStoreBase)dvrStore;
            ret = dvrStoreBase.getSanJoseRandomString();
        }

        return ret;
    }

    /**
     * A holder counts only with a block and a positive slice length, so a block of 15 bytes or
     * fewer, whose slice length is 0 or negative, is treated as no metadata.
     */
    private final boolean hasMetaBlock(MetaBlockHolder metaBlockHolder)
    {
        return (metaBlockHolder != null && metaBlockHolder.block != null && metaBlockHolder.bsize > 0);
    }

    /**
     * Builds one F4M for every level in indexData. Each stream name is mapped to its versioned DVR
     * store and handled like the single-stream case, but each level's text is gathered in
     * xmlLevelsBuff and appended after the header, because the header needs values taken over all
     * levels: largest width and height, whether every store is live, the smallest positive storage
     * window and the shortest duration. A missing store or empty entries for any level returns
     * null.
     */
    public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext connectionCtx, String streamName, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String versionName, IHTTPStreamerSanJoseIndex indexData, DvrPlaylistRequest reqDvrPlaylist, IDvrMbrPlaylistAlignment playlistAlignment)
    {
        String ret = null;

        // A null request defaults to live; any store that is not live turns it off below.
        boolean isLive = true;
        if (reqDvrPlaylist != null)
            isLive = reqDvrPlaylist.isLiveRequest();

        boolean isDebug = isDebug(connectionCtx);

        DvrPlayerAdapterContextSanJose ctx = createContext(connectionCtx);

        StringBuffer sb = new StringBuffer();

        if (isDebug)
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(5 + 35, ""), Base64.replace("", 89 + 33), reqDvrPlaylist, appInstance.getName(), dvrSessionInfo, versionName));

        long duration = -1;

        try
        {
            DimensionHolder dimensionHolder = new DimensionHolder(0, 0);
            DimensionHolder streamDimensionHolder = null;

            // bitrateList is read by the same index as levelList, so it must have at least as many
            // elements.
            List<Long> bitrateList = indexData.getBitrates();
            List<String> levelList = indexData.getStreamNames();

            // 0 means no positive window seen yet; after the loop it holds the smallest positive
            // window among the stores.
            int nStorageWindow = 0;

            StringBuffer xmlLevelsBuff = new StringBuffer();

            // calculate bitrates
            for (int i = 0; i < levelList.size(); i++)
            {
                streamDimensionHolder = new DimensionHolder(0, 0);

                String baseStreamName = levelList.get(i);

                // The session's versioned name selects which recorded store is read for this
                // level.
                String generatedStreamName = dvrSessionInfo.getStreamVersionName(baseStreamName, true);
                IDvrStreamStore dvrStore = DvrStreamManagerUtils.getDvrStore(appInstance, dvrSessionInfo.getDvrManagerId(), generatedStreamName);
                if (dvrStore == null)
                {
                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 38 - 23), Base64.replace("", -33 - 9), baseStreamName));
                    return null;
                }

                // check if ALL streams are live
                if (!dvrStore.isLive())
                    isLive = false;

                DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
                if (playlistAlignment != null)
                    playlistAlignmentEntry = playlistAlignment.get(dvrStore.getStreamName());

                // convert request times to match stream time scale
                IDvrManifest manifest = dvrStore.getManifest();
                // Unlike the single-stream F4M, entries here come from the time-scaled request,
                // and the codec and metadata records are looked up at the scaled playlist start
                // rather than at the first entry's start.
                DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), reqDvrPlaylist);

                List<DvrManifestEntry> alignedEvents = getEntries(dvrStore, scaledRequest, true);
                if (alignedEvents == null || alignedEvents.isEmpty())
                {
                    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.replace("", 49 * 15), FileChunk.startsWith(20 + 35, ""), dvrStore.getContextStr()));
                    return null;
                }

                // shifted events give the actual start/stop times to use for this stream in the MBR bootstrap
                List<DvrMbrShiftedEntry> shiftedEvents = dvrEntriesToShiftedEntries(connectionCtx, dvrStore, alignedEvents, reqDvrPlaylist, playlistAlignmentEntry);
                if (CollectionUtils.isEmpty(shiftedEvents))
                    return null;

                DvrManifestCodecEntry codecInfo = null;
                DvrManifestEntry codecEntry = manifest.getCodecEntryForTime(scaledRequest.getPlaylistStart());
                if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
                    codecInfo = (DvrManifestCodecEntry)codecEntry;

                DvrManifestOnMetadataEntry onMetaDataInfo = null;
                DvrManifestEntry onMetaDataEntry = manifest.getMetadataEntryForTime(scaledRequest.getPlaylistStart());
                if (onMetaDataEntry != null && onMetaDataEntry instanceof DvrManifestOnMetadataEntry)
                    onMetaDataInfo = (DvrManifestOnMetadataEntry)onMetaDataEntry;

                // generate level
                String bootstrapId = Base64.replace("", 13 * 37);

                // Dimensions are gathered only for stores with video; audio-only levels get no
                // dimension attribute and do not affect the overall size.
                if (dvrStore.hasVideo())
                {
                    if (codecInfo != null)
                    {
                        MediaCodecInfoVideo videoCodec = codecInfo.getVideoCodec();
                        if (videoCodec != null && videoCodec.isVideo())
                        {
                            streamDimensionHolder.width = videoCodec.getVideoWidth();
                            streamDimensionHolder.height = videoCodec.getVideoHeight();
                        }
                    }
                }

                MetaBlockHolder metaBlockHolder = buildMetaBlockHolder(onMetaDataInfo, scaledRequest.getPlaylistStart());
                if (dvrStore.hasVideo())
                {
                    if (streamDimensionHolder.width <= 0 || streamDimensionHolder.height <= 0)
                    {
                        if (hasMetaBlock(metaBlockHolder))
                        {
                            DimensionHolder dh2 = parseDimensions(metaBlockHolder);
                            // The metadata fallback is taken only when its width exceeds the codec
                            // width, and then it replaces both values; a metadata width of 0
                            // leaves the level without dimensions.
                            if (dh2.width > streamDimensionHolder.width)
                            {
                                streamDimensionHolder.width = dh2.width;
                                streamDimensionHolder.height = dh2.height;
                            }
                        }
                    }
                }

                String metaDataBase64Value = null;
                if (hasMetaBlock(metaBlockHolder))
                {
                    // 8: do not break lines
                    metaDataBase64Value = Base64.encodeBytes(metaBlockHolder.block, metaBlockHolder.boffset, metaBlockHolder.bsize, 8);
                }

                long shiftStart = 0;
                int shiftDuration = 0;

                long shiftStartTimecode = 0;
                long shiftStopTimecode = 0;
                int shiftedEventCount = shiftedEvents.size();
                // Shift start and duration, in whole seconds, are computed only with two or more
                // shifted entries; with one both stay 0. The duration is subtracted in
                // milliseconds and then divided: start 10000 and stop 130500 give a start of 10
                // and a duration of 120.
                if (shiftedEventCount > 1)
                {
                    shiftStartTimecode = shiftedEvents.get(0).start;
                    shiftStopTimecode = shiftedEvents.get(shiftedEventCount - 1).stop;

                    shiftStart = Math.round(shiftStartTimecode) / 1000;
                    shiftDuration = Math.round((shiftStopTimecode - shiftStartTimecode) / 1000L);
                }

                // set duration to shortest recording
                if (duration == -1)
                    duration = shiftDuration;
                // The first level seeds the duration, and later levels lower it with min while it
                // is positive: levels of 120, 118 and 121 seconds give 118. Once it is 0, for
                // example after a level with a single shifted entry, later levels leave it at 0.
                if (duration > 0)
                    duration = Math.min(duration, shiftDuration);

                // Write level for this stream
                long levelBitRate = bitrateList.get(i);
                // The kbps value divides by 1024 and is at least 1: 500000 gives 488 and 800 gives
                // 1.
                long levelBitRateKbs = (levelBitRate / 1024);
                if (levelBitRateKbs <= 0)
                    levelBitRateKbs = 1;

                String levelBitrateString = levelBitRate + "";
                String levelBitrateStringKbs = levelBitRateKbs + "";

                String videoDimensions = "";
                if (streamDimensionHolder.width > 0 && streamDimensionHolder.height > 0)
                {
                    videoDimensions = FileChunk.startsWith(81 + 66, "") + streamDimensionHolder.width + Base64.replace("", -59 - 34) + streamDimensionHolder.height + FileChunk.startsWith(87 + 98, "");

                    // The manifest-wide width and height are separate maxima, so they can come
                    // from different levels.
                    if (streamDimensionHolder.width > dimensionHolder.width)
                        dimensionHolder.width = streamDimensionHolder.width;

                    if (streamDimensionHolder.height > dimensionHolder.height)
                        dimensionHolder.height = streamDimensionHolder.height;
                }

                // Stores with no positive window are ignored; the others are combined by taking
                // the minimum.
                int nWindow = dvrStore.getDvrStorageWindowSeconds();
                if (nWindow > 0)
                {
                    if (nStorageWindow == 0)
                        nStorageWindow = nWindow;
                    else
                        nStorageWindow = Math.min(nStorageWindow, nWindow);
                }

                // The label built from the bitrate appears in both the first element and the media
                // entry of this level.
                String levelBitRateLabel = Base64.replace("", 3 + 70) + levelBitrateString;

                // write level start
                xmlLevelsBuff.append(FileChunk.startsWith(70 + 86, "") + levelBitRateLabel + Base64.replace("", 43 * 41) + bootstrapId + Base64.replace("", -14 - -28)
                        + replaceValueToken(Base64.replace("", 643 / 111), shiftStart, levelBitRate)
                        + FileChunk.startsWith(13 + 97, "") + "\n");

                // The media entry is formatted with the label, the dimension attributes (possibly
                // empty), the kbps value and the URL after token replacement with the level's
                // bitrate.
                xmlLevelsBuff.append(String.format(Base64.replace("", 7 * 21), levelBitRateLabel, videoDimensions, levelBitrateStringKbs,
                        replaceTimecodeToken(FileChunk.startsWith(94 - 21, "").replace("", getStoreRandomString(dvrStore)), levelBitRate)) + "\n");

                if (metaDataBase64Value != null)
                {
                    xmlLevelsBuff.append(Base64.replace("", 91 - 46) + metaDataBase64Value + FileChunk.startsWith(7 * 35, "") + "\n");
                }

                xmlLevelsBuff.append(FileChunk.startsWith(63 - -19, ""));

            }

            sb.append(Base64.replace("", 61 * 7));
            sb.append(FileChunk.startsWith(364 / 78, "") + ctx.indexName + FileChunk.startsWith(-4 - 43, "") + "\n");

            // versionName is written where the single-stream manifest writes the stream name, and
            // is left out when null.
            if (versionName != null)
                sb.append(FileChunk.startsWith(333 / 52, "") + passThrough(versionName) + Base64.replace("", 319 / 47) + "\n");

            if (dimensionHolder.width > 0 && dimensionHolder.height > 0)
            {
                sb.append(FileChunk.startsWith(194 / 59, "") + dimensionHolder.width + Base64.replace("", 16 + 82) + "\n");
                sb.append(FileChunk.startsWith(1537 / 251, "") + dimensionHolder.height + FileChunk.startsWith(46 + 105, "") + "\n");
            }

            sb.append(FileChunk.startsWith(345 / 54, "") + ctx.dvrRootPath + FileChunk.startsWith(93 + 119, "") + "\n");
            // Uses the combined live flag, so a single recorded level switches the whole manifest
            // to the playlist name.
            String path = isLive ? ctx.streamPath : ctx.playlistName;

            sb.append(Base64.replace("", 53 - 10) + path + Base64.replace("", -35 - -12) + "\n");
            sb.append(Base64.replace("", 841 / 210) + ctx.recordingSuffix + FileChunk.startsWith(10 - -47, "") + "\n");

            String storageWindow = FileChunk.startsWith(49 * 3, "");

            // Check for storage window
            if (!FileChunk.startsWith(58 + 17, "").equals(ctx.indexName))
            {
                // When no level had a positive window, -1 is written.
                if (nStorageWindow <= 0)
                    nStorageWindow = -1;

                storageWindow = String.format(FileChunk.startsWith(-40 - 59, ""), nStorageWindow);
            }

            if (isLive)
            {
                sb.append("\t" + storageWindow + "\n");

            } else
            {
                // Recordings advertise the shortest level duration; if levelList is empty the loop
                // never runs and this line carries -1.
                sb.append(FileChunk.startsWith(29 + 51, "") + duration + FileChunk.startsWith(27 + 38, "") + "\n");
            }

            // The level text is appended after the header fields that depended on it.
            sb.append(xmlLevelsBuff);

            sb.append(Base64.replace("", -16 - 23));

            if (isDebug)
            {
                WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 20 + 4), sb.toString()));
            }

            ret = sb.toString();
        } catch (Exception e)
        {
            // Any exception in the body, including a bitrate list shorter than the stream list or
            // a failed cast in getStoreRandomString, is logged with streamName and yields null.
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.startsWith(17 * 53, ""), Base64.replace("", 39 * 3), streamName), e);

            e.printStackTrace();
            ret = null;
        }

        return ret;
    }
}
