/*
 * Turns a live stream's FLV-style audio (8), video (9) and data (18) packets into DVR chunks
 * handed to an IDvrPacketWriter. handlePacket can first time-sort packets; handlePacketSorted then
 * filters them, pulls out codec configuration, moves AAC and MP3 timestamps onto a 90 kHz
 * sample-based clock, groups audio packets and wraps everything in DvrPacketHolder objects.
 * handleHolder and handleHolderInternal park holders in pendingHolders until the codecs are known,
 * decide where each chunk ends, and replay the parked holders once a decision or break lets them
 * through. Per-stream state lives in instance fields: timecodes, codec ids, chunk bounds and
 * flags. startStream and resetStream clear only part of that state.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.apache.log4j.Level;

public class DvrPacketHandler
{
    private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
    /**
     * Static flag shared by every handler; when true, stream start, stream reset, chunk start and
     * chunk end are logged at info level.
     */
    private static boolean debugLogging = false;

    /**
     * Set by resetStream and consumed by the next holder that reaches a chunk-break check (a key
     * frame when video is valid), which then counts as a codec change and forces a new chunk.
     */
    private boolean resetPending = false;
    /**
     * While true, non-key video packets are dropped until the first key frame; it only starts true
     * when video is recorded.
     */
    private boolean waitingForVideoKey = true;
    /**
     * Last accepted absolute timecodes; -1 means none yet. Audio and video packets older than
     * these are tossed, and data packets older than lastDataTimecode are ignored.
     */
    private long lastAudioTimecode = -1L;
    private long lastVideoTimecode = -1L;
    private long lastDataTimecode = -1L;
    private long lastAudioDataTimecode = -1L;
    private long lastVideoDataTimecode = -1L;
    /**
     * Decoded from the latest AAC codec config packet. Its sample count and rate drive AAC
     * timestamp smoothing, which is skipped while it is null.
     */
    private AACFrame aacFrame = null;
    /**
     * AAC sample clock: audioSampleClock counts samples from timecode zero at audioSampleRate.
     * Both stay -1 until the first AAC frame, and the clock is reseeded from the packet timecode
     * when the rate changes or drift exceeds 1 ms.
     */
    private int audioSampleRate = -1;
    private long audioSampleClock = -1L;
    /**
     * Same sample clock as the AAC pair, driven by each MP3 frame's own header.
     */
    private int mp3SampleRate = -1;
    private long mp3SampleCount = -1L;
    /**
     * Collects consecutive audio packets until audioGroupCount are present, then goes through
     * handleHolder as a single holder and is cleared.
     */
    private DvrPacketHolder audioGroupHolder = null;

    /**
     * Publisher-reported codec ids, polled from the stream on each packet until codecDecisionMade;
     * -1 means not yet known.
     */
    private int videoCodecId = -1;
    private int audioCodecId = -1;
    /**
     * Once true, holders are no longer parked for the codec decision and chunkType is fixed;
     * resetState does not clear it.
     */
    private boolean codecDecisionMade = false;
    /**
     * Timecode of the first non-data holder seen before the codec decision; the waitForCodecTime
     * timeout is measured from it.
     */
    private long firstPacketTimecode = -1L;

    /**
     * Passed to startChunk. It stays 1 unless the codec decision picks 2, 3 or 4 for an audio-only
     * recording of audio codec 2, 10 or 1.
     */
    private int chunkType = 1;

    /**
     * Holders the chunk logic declined to write yet, in arrival order. They are replayed from the
     * head whenever a result asks for a flush.
     */
    private List<DvrPacketHolder> pendingHolders = new ArrayList<DvrPacketHolder>();

    /**
     * Tuning values. The counts are audio packets per group, the pending-list limit and key frames
     * per chunk. The milliseconds are the codec wait, the minimum video chunk length, the
     * audio-only and data chunk target, and the largest allowed per-packet timecode.
     */
    private int audioGroupCount = 3;
    private int waitForCodecTime = 8000;
    private int chunkDurationMinimum = 1500;
    private int chunkTargetDuration = 2000;
    private int maxSaveHolderSize = 500;
    private int packetDurationMaximum = 5000;
    private int maxChunkKeyCount = 50;
    /**
     * When true, a video holder's composition offset is added to its timecode before it is
     * compared with chunkDurationMinimum.
     */
    private boolean chunkBreakOnPTS = true;

    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;
    /**
     * Scratch buffers refilled with every MP3 packet's four header bytes during timestamp
     * smoothing.
     */
    private byte[] mp3HeaderBytes = null;
    private MP3HeaderData mp3HeaderData = null;

    /**
     * Codec info for the chunk being written, each with a flag showing it has reached the writer.
     * The chunk-end step clears all four, so each new chunk gets the info again.
     */
    private MediaCodecInfoAudio audioCodecInfo = null;
    private boolean audioCodecInfoSent = false;
    private MediaCodecInfoVideo videoCodecInfo = null;
    private boolean videoCodecInfoSent = false;

    /**
     * Chunk state. Two fields track audio (its latest start and end), chunkKeyTimecode is the key
     * frame that will open the next chunk, and chunkBreakPending stays true while audio catches up
     * to that key.
     */
    private long lastAudioChunkTimecode = -1L;
    private long chunkAudioEndTimecode = -1L;
    private long chunkKeyTimecode = -1L;
    private boolean chunkBreakPending = false;
    /**
     * Start timecodes of the current chunk; -1 until the first holder after a chunk end sets them.
     */
    private long chunkStartTimecode = -1L;
    private long chunkStartUtcTimecode = -1L;
    private long keyFrameCount = 0L;
    /**
     * chunkStarted becomes true once startChunk has been called. chunkEndPending is set at a break
     * and makes the next holder that passes the codec checks end the chunk first.
     */
    private boolean chunkStarted = false;
    private boolean chunkEndPending = false;

    private IDvrPacketWriter chunkWriter = null;

    private String streamName = "";

    /**
     * Counts of consecutive out-of-order packets per track; more than 10 on either track triggers
     * resetStream. Each toss warning is logged once per run of tosses.
     */
    private int videoTossCount = 0;
    private int audioTossCount = 0;
    private boolean logAudioTossWarning = true;
    private boolean logVideoTossWarning = true;

    /**
     * Built from the latest codec config packet and attached to every new holder, so the chunk
     * logic can spot a codec change at a key frame.
     */
    private MediaCodecInfoAudio audioConfigInfo = null;
    private MediaCodecInfoVideo videoConfigInfo = null;
    /**
     * Last video codec config packet seen while waiting for the first key frame.
     */
    private AMFPacket videoConfigPacket = null;

    /**
     * metadataSent makes metadata go out once per start or reset. metadataPacket is the last data
     * packet recognised as metadata.
     */
    private boolean metadataSent = false;
    private AMFPacket metadataPacket = null;

    private boolean canRecordAudio = true;
    private boolean canRecordVideo = true;
    private boolean canRecordData = true;

    private boolean debugRawPackets = false;
    private int debugRawPacketLimit = 200;
    private int debugRawPacketCount = 0;
    private boolean debugTossedHolders = false;

    /**
     * Sorting window for handlePacket; zero or less processes each packet as it arrives.
     */
    private int packetSortTime = 0;
    private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

    public DvrPacketHandler()
    {
    }

    /**
     * Also rearms waitingForVideoKey, because whether to wait depends on video being recorded.
     */
    public void initCapabilities(boolean canRecordAudio, boolean canRecordVideo, boolean canRecordData)
    {
        this.canRecordAudio = canRecordAudio;
        this.canRecordVideo = canRecordVideo;
        this.canRecordData = canRecordData;
        waitingForVideoKey = canRecordVideo();
    }

    /**
     * Unlike resetStream, this does not set resetPending, so the current chunk is not forced to
     * break.
     */
    public void startStream(IMediaStream stream)
    {
        if (stream != null)
            streamName = buildStreamName(stream);

        resetState();

        if (debugLogging)
            WMSLoggerFactory.getLogger(loggerClass).info(Base64.replace("", -60 - -42) + getStreamLabel() + "");
    }

    /**
     * Also called from handlePacketSorted after more than 10 consecutive tossed packets.
     * resetPending makes the next break check open a new chunk.
     */
    public void resetStream(IMediaStream stream)
    {
        if (stream != null)
            streamName = buildStreamName(stream);

        resetState();

        resetPending = true;
        if (debugLogging)
            WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(-1 - -35, "") + getStreamLabel() + "");
    }

    /**
     * Clears timecodes, toss counters, the key-frame wait, the metadata flag, parked holders and
     * the sorter. It leaves the codec decision, chunk bounds, sample clocks and any partly filled
     * audio group untouched.
     */
    private final void resetState()
    {
        videoTossCount = 0;
        audioTossCount = 0;
        logAudioTossWarning = true;
        logVideoTossWarning = true;
        lastAudioTimecode = -1L;
        lastVideoTimecode = -1L;
        lastDataTimecode = -1L;
        lastAudioDataTimecode = -1L;
        lastVideoDataTimecode = -1L;
        waitingForVideoKey = canRecordVideo();
        metadataSent = false;
        pendingHolders.clear();
        // A fresh sorter discards any packets still buffered in the old one.
        packetSorter = new LiveReceiverPacketSorter();
    }
 
    /**
     * Logs one info line per packet, choosing the format by type. Video lines include key and
     * codec-config flags and the codec id, and audio lines include the codec-config flag and codec
     * id.
     */
    private final void logPacket(DvrAMFPacket packet)
    {
    	String strStream = String.format(Base64.replace("", 32 - -62) , getStreamLabel());
    	int type = packet.getType();
    	if (type == 9)
    	{
    		boolean isKey = FLVUtils.isVideoKeyFrame(packet);
    		boolean isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
    		int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", -30 - 26) , strStream, packet.getAbsTimecode(), isKey?Base64.replace("", 983 / 207):FileChunk.startsWith(27 * 39, ""), isCodecConfig?Base64.replace("", 47 * 49):FileChunk.startsWith(354 / 108, "#$%&'"), codecId, packet));
    	}
    	else if (type == 8)
    	{
    		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
    		int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.replace("", 13 * 47) , strStream, packet.getAbsTimecode(), isCodecConfig?FileChunk.startsWith(-11 + 19, ""):Base64.replace("efghi", 21 * 17), codecId, packet));
    	}
    	else if (type == 18)
    	{         
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(19 * 21, "") , strStream, packet.getAbsTimecode(), packet));    		
    	}
    	else
    	{
            WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.startsWith(622 / 151, "") , packet.getAbsTimecode(), strStream, packet.getAbsTimecode(), packet));    		    		
    	}
    }
    
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
    	// A limit of 0 logs every packet; with the default 200 only the first 200 packets are
    	// logged.
    	if (debugRawPackets && (debugRawPacketLimit == 0 || debugRawPacketCount < debugRawPacketLimit))  
    	{
    		debugRawPacketCount++;
    		logPacket(packet);
    	}
		
    	if (packetSortTime <= 0)
    		handlePacketSorted(stream, packet);
		else
		{
			// The sorter is fed wall-clock time, so one call may process zero or several packets,
			// depending on what the sorter releases for this time and window.
			long nowMS = System.currentTimeMillis();
			packetSorter.addPacket(packet, nowMS);
			List<AMFPacket> packets = packetSorter.getPackets(nowMS, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket inPacket : packets)
					handlePacketSorted(stream, (DvrAMFPacket)inPacket);
			}
		}
	}
	
    /**
     * Filters one packet by type, codec and timecode order, records codec config and metadata, and
     * wraps accepted packets in holders for handleHolder. Errors are logged so one bad packet does
     * not stop the stream, and the toss check at the end always runs.
     */
    public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
    {
        try
        {
            int packetType = packet.getType();
            if (shouldIgnorePacket(packet, packetType))
                return;

            long timecodeL = packet.getAbsTimecode();
            // pts is in 90 kHz ticks, so a packet at 1000 ms starts with pts 90000. AAC and MP3
            // smoothing below may replace it.
            long pts = timecodeL * 90L;
            int packetSize = packet.getSize();
            // Empty packets are dropped before anything else, including metadata parsing.
            if (packetSize <= 0)
            	return;
            
            boolean handlePacket = true;
            boolean isCodecConfig = false;
            boolean isKey = false;
            int packetVideoCodecId = -1;
            int packetAudioCodecId = -1;

            if (packetType == 18)
            {
            	try
            	{
                    byte[] bd = packet.getData();
                    if (bd != null && bd.length > 0)
                    {
                        int offset = 0;
                        // A leading zero byte is skipped before AMF decoding.
                        if (bd[0] == 0x00)
                            offset ++;
                        
                        AMFDataList amfList = new AMFDataList(bd, offset, bd.length-offset);
                        // 2 is the AMF string type
                        if (amfList.size() > 1 && amfList.get(0).getType() == 2)
                        {
                            String command = amfList.getString(0);
                            // If the first string is one fixed command it is removed. If the next
                            // string then matches a fixed name, ignoring case, the whole packet
                            // becomes the metadata sent at stream start.
                            if (command.equals(Base64.replace("", 1182 / 219)))
                                amfList.remove(0);

                            if (amfList.size() > 1 && amfList.get(0).getType() == 2)
                            {
                                command = amfList.getString(0);
                                if (command.equalsIgnoreCase(FileChunk.startsWith(55 + 96, "")))
                                    metadataPacket = packet;
                            }
                        }
                    }
            	}
            	catch(Exception e)
                {
                    // A data packet that fails to parse only logs here; it still goes on to the
                    // data branch below.
                    WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(103 + 64, "") + getStreamLabel() + Base64.replace("", 17 * 23) + e.toString());
                }
            }
            
            if (!codecDecisionMade)
            {
                // Polled on every packet until the decision is made. A stream that reports none
                // leaves the id at -1, and polling repeats on the next packet.
                if (videoCodecId == -1 && canRecordVideo())
                {
                    videoCodecId = stream.getPublishVideoCodecId();
                    if (videoCodecId != -1)
                    	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(418 / 66, "") + getStreamLabel() + FileChunk.startsWith(76 - 42, "") + FLVUtils.videoCodecToString(videoCodecId) + FileChunk.startsWith(59 * 11, "") + isValidVideoCodec(videoCodecId));
                }
                if (audioCodecId == -1 && canRecordAudio())
                {
                    audioCodecId = stream.getPublishAudioCodecId();
                    if (audioCodecId != -1)
                    	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.startsWith(741 / 196, "") + getStreamLabel() + Base64.replace("", 47 * 13) + FLVUtils.audioCodecToString(audioCodecId) + FileChunk.startsWith(607 / 151, "") + isValidAudioCodec(audioCodecId));
                }
            }
            
            if (packetType == 9)
            {
                // Both flags and the codec id come from the FLV video tag header, the codec id
                // from the first byte.
                isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
                isKey = FLVUtils.isVideoKeyFrame(packet);
                packetVideoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());

                // 7 is H.264
                if (isCodecConfig && packetVideoCodecId == 7)
                {
                	// In an H.264 FLV video tag the AVC configuration starts at byte 5, after the
                	// frame/codec byte, the packet type byte and a three-byte composition time.
                	// Packets of 5 bytes or fewer give no config.
                	H264CodecConfigInfo codecConfig = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;  
                    if (codecConfig != null)
                    {
                    	// The bytes after the tag header become the codec config; this info rides
                    	// on later holders and is compared at key frames.
                    	byte[] codecConfigBytes = new byte[packet.getSize()-5];
                    	System.arraycopy(packet.getData(), 5, codecConfigBytes, 0, codecConfigBytes.length);
                    	videoConfigInfo = new MediaCodecInfoVideo();
                    	videoConfigInfo.setCodecId(7);
                    	videoConfigInfo.setVideoLevel(codecConfig.levelIDC);
                    	videoConfigInfo.setVideoProfile(codecConfig.profileIDC);
                    	videoConfigInfo.setVideoWidth(codecConfig.width);
                    	videoConfigInfo.setVideoHeight(codecConfig.height);
                    	videoConfigInfo.setDisplayWidth(codecConfig.displayWidth);
                    	videoConfigInfo.setDisplayHeight(codecConfig.displayHeight);
                    	videoConfigInfo.setFrameRate(codecConfig.frameRate);
                    	videoConfigInfo.setCodecConfig(codecConfigBytes);
                    }
                    
                }
                
                
                if (waitingForVideoKey)
                {
                    if (isKey)
                    	waitingForVideoKey = false;
                    else
                    {
                        handlePacket = false;
                        // A config packet that arrives before the first key frame is kept aside
                        // while the packet itself is skipped.
                        if (isCodecConfig)
                            videoConfigPacket = packet;
                    }
                }

                if (handlePacket)
                {
                    // Equal timecodes are accepted; only a packet strictly older than the last
                    // accepted video packet is tossed and counted.
                    if (lastVideoTimecode >= 0L && timecodeL < lastVideoTimecode)
                    {
                        if (logVideoTossWarning)
                        {
                        	WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(1085 / 196, "") + getStreamLabel() + FileChunk.startsWith(21 * 63, "") + timecodeL + "" + lastVideoTimecode);
                        	logVideoTossWarning = false;
                        }
                        videoTossCount++;
                    }
                    else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
                    {
                    	// Dropped with a warning but not counted as a toss, and lastVideoTimecode
                    	// is left unchanged.
                    	WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(-27 - -29, "") + getStreamLabel() + FileChunk.startsWith(379 / 121, "") + packet);
                    }
                    else
                    {
                        lastVideoTimecode = timecodeL;
                        if (!isCodecConfig)
                        	lastVideoDataTimecode = timecodeL;
                        // An accepted packet ends any run of tosses.
                        videoTossCount = 0;
                        if (handlePacket)
                        {
                            // Metadata goes out before the first accepted packet's holder,
                            // whichever track comes first.
                            sendMetadataOnce(stream, timecodeL);
                            // Video config packets never become holders; their content reaches the
                            // writer only through videoConfigInfo.
                            if (!isCodecConfig)
                            {
                            	DvrPacketHolder videoHolder = new DvrPacketHolder(packet, packetType, packetVideoCodecId, isCodecConfig, timecodeL, pts);
                            	videoHolder.setUtcTimecode(packet.getUtcTime());
                            	videoHolder.setKey(isKey);
                            	videoHolder.setCodecInfo(videoConfigInfo);
                            	handleHolder(videoHolder);
                            }
                        }
                    }
                }
            }
            else if (packetType == 8)
            {
                isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
                packetAudioCodecId = FLVUtils.getAudioCodec(packet.getFirstByte());

                if (isCodecConfig)
                {
                    // 10 is AAC
                    if (packetAudioCodecId == 10)
                    {
                        // AAC config starts at byte 2, after the sound-format byte and the AAC
                        // packet type byte. At least 4 bytes are required, giving 2 config bytes.
                        aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
                    	if (aacFrame != null)
                        {
                        	byte[] codecConfigBytes = new byte[packet.getSize()-2];
                        	System.arraycopy(packet.getData(), 2, codecConfigBytes, 0, codecConfigBytes.length);
                    		audioConfigInfo = new MediaCodecInfoAudio();
                    		audioConfigInfo.setCodecId(10);
                    		audioConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
                    		audioConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
                    		audioConfigInfo.setAudioChannels(aacFrame.getChannels());
                    		audioConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
                    		audioConfigInfo.setCodecConfig(codecConfigBytes);
                        }
                    }
                }
                // 2 is MP3
                else if (packetAudioCodecId == 2)
                {
                    // MP3 has no config packet, so config is taken once from the first packet
                    // whose header bytes 1 to 4 parse.
                    if (audioConfigInfo == null && packet.getSize() >= 5)
                    {
                    	// This is a new local array, separate from the field of the same name, so
                    	// the bytes passed to setCodecConfig are not overwritten when the field
                    	// array is refilled for later packets.
                    	byte[] mp3HeaderBytes = new byte[4];
                        MP3HeaderData mp3Header = new MP3HeaderData();
                        System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
                        int mp3HeaderSync = MP3BufferedDecoder.syncHeader((byte)0x00, mp3HeaderBytes, mp3Header);
                        // A zero result counts as no header found. audioConfigInfo stays null and
                        // a later packet tries again.
                        if (mp3HeaderSync != 0)
                        {
                        	MP3BufferedDecoder.decodeHeader(mp3HeaderSync, 0, mp3Header);
                        	int channels = 2;
                        	// mode 3 is mono, all other modes carry two channels
                        	switch(mp3Header.h_mode)
                        	{
                        		case 0:
                        			channels = 2;
                        			break;
                        		case 1:	
                        			channels = 2;
                        			break;
                        		case 2:	
                        			channels = 2;
                        			break;
                        		case 3:	
                        			channels = 1;
                        			break;
                        		default:
                        			break;
                        	}
                    		audioConfigInfo = new MediaCodecInfoAudio();
                    		audioConfigInfo.setCodecId(2);
                    		audioConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3Header.h_layer));
                    		audioConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3Header));
                    		audioConfigInfo.setAudioChannels(channels);
                    		audioConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3Header));
                    		audioConfigInfo.setCodecConfig(mp3HeaderBytes);
                        }
                    }
                }

                // Same toss rule as video: only strictly older audio packets are tossed and
                // counted.
                if (lastAudioTimecode >= 0L && timecodeL < lastAudioTimecode)
                {
                    if (logAudioTossWarning)
                    {
                    	WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(5 * 31, "") + getStreamLabel() + Base64.replace("", 56 - -64) + timecodeL + FileChunk.startsWith(-16 - 32, "") + lastAudioTimecode);
                        logAudioTossWarning = false;
                    }
                    audioTossCount++;
                }
                else if (!isCodecConfig && packet.getTimecode() > packetDurationMaximum)
                {
                	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.replace("", 1 + 75) + getStreamLabel() + FileChunk.startsWith(28 + 118, "") + packet);
                }
                else
                {
                    lastAudioTimecode = timecodeL;
                    if (!isCodecConfig)
                    	lastAudioDataTimecode = timecodeL;
                    audioTossCount = 0;
                    
                    // MP3 smoothing: pts follows an accumulated sample count while it stays within
                    // 1 ms of the packet timecode; otherwise the clock is reseeded.
                    if (packetSize >= 5 && packetAudioCodecId == 2)
                    {
                        if (mp3HeaderBytes == null)
                        {
                        	mp3HeaderBytes = new byte[4];
                            mp3HeaderData = new MP3HeaderData();
                        }
                        System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
                        int mp3HeaderSync = MP3BufferedDecoder.syncHeader((byte)0x00, mp3HeaderBytes, mp3HeaderData);
                        if (mp3HeaderSync != 0)
                        {
                            MP3BufferedDecoder.decodeHeader(mp3HeaderSync, 0, mp3HeaderData);
                            int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
                            int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
                            if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
                            {
                                mp3SampleRate = sampleRate;
                                // Seed example: at 44100 Hz a packet at 1000 ms gives round(1000 *
                                // 44100 / 1000.0) = 44100 samples.
                                mp3SampleCount = Math.round(timecodeL * mp3SampleRate / 1000.0);
                            }
                            else
                            {
                            	long nextSampleCount = mp3SampleCount + sampleCount;
                            	long nextMS = Math.round((nextSampleCount * 1000.0) / mp3SampleRate);
                            	// Example with 1152-sample frames: from 44100 samples, next is
                            	// 45252, nextMS = round(45252000 / 44100) = 1026. A packet at 1026
                            	// ms has diff 0.
                            	int clockDiff = (int)Math.abs(nextMS - timecodeL);
                    			if (debugMP3Timecodes)
                    				System.out.println(Base64.replace("", 1041 / 226) + clockDiff + FileChunk.startsWith(52 - -61, "") + nextMS + "" + timecodeL + "" + mp3SampleRate);
                    			if (clockDiff <= 1)
                    			{
                            		// Here pts comes from samples rather than milliseconds, which
                            		// removes millisecond rounding from frame spacing.
                            		pts = Math.round((double)(nextSampleCount * 90000L) / mp3SampleRate);
                                	mp3SampleCount = nextSampleCount;
                    			}
                    			else
                    			{
                                    // Drift over 1 ms reseeds the clock from this timecode, and
                                    // pts keeps its timecode * 90 value.
                                    mp3SampleCount = Math.round(timecodeL * mp3SampleRate / 1000.0);
                        			if (debugMP3Timecodes)
                        				System.out.println(FileChunk.startsWith(51 * 61, "") + mp3SampleCount);
                    			}
                            }
                        }	
                    }
                    else if (!isCodecConfig && packetAudioCodecId == 10 && aacFrame != null)
                    {
                        int sampleCount = aacFrame.getSampleCount();
                        int sampleRate = aacFrame.getSampleRate();
                        if (audioSampleRate == -1 || audioSampleRate != sampleRate)
                        {
                            audioSampleRate = sampleRate;
                            audioSampleClock = Math.round(timecodeL * audioSampleRate / 1000.0);
                        }
                        else
                        {
                        	// Example at 44100 Hz with 1024-sample frames: from 44100, next is
                        	// 45124, nextMS = round(45124000 / 44100) = 1023. A packet at 1023 ms
                        	// gives pts round(45124 * 90000 / 44100) = 92090 instead of 92070.
                        	long nextSampleCount = audioSampleClock + sampleCount;
                        	long nextMS = Math.round((nextSampleCount * 1000.0) / audioSampleRate);
                        	int clockDiff = (int)Math.abs(nextMS - timecodeL);
                			if (debugAACTimecodes)
                				System.out.println(Base64.replace("", 37 * 47) + clockDiff + Base64.replace("", 433 / 66) + nextMS + "" + timecodeL + "" + audioSampleRate);
                			if (clockDiff <= 1)
                			{
                        		pts = Math.round((double)(nextSampleCount * 90000L) / audioSampleRate);
                        		audioSampleClock = nextSampleCount;
                			}
                			else
                			{
                                // Drift over 1 ms, for example after a gap, reseeds the clock from
                                // this timecode, and pts stays timecode * 90.
                                audioSampleClock = Math.round(timecodeL * audioSampleRate / 1000.0);
                    			if (debugAACTimecodes)
                    				System.out.println(Base64.replace("", 28 + 3) + audioSampleClock);
                			}
                        }
                    }
                    
                    if (handlePacket)
                    {
                        sendMetadataOnce(stream, timecodeL);
                        // The group holder has no packet of its own. It takes type, codec,
                        // timecode, pts and UTC from the first packet of the group, and the codec
                        // info current at that moment.
                        if (audioGroupHolder == null)
                        {
                            audioGroupHolder = new DvrPacketHolder(null, packetType, packetAudioCodecId, false, timecodeL, pts);
                            audioGroupHolder.setCodecInfo(audioConfigInfo);
                            audioGroupHolder.setUtcTimecode(packet.getUtcTime());
                        }

                        DvrPacketHolder audioHolder = new DvrPacketHolder(packet, packetType, packetAudioCodecId, isCodecConfig, timecodeL, pts);
                        audioHolder.setCodecInfo(audioConfigInfo);
                        audioHolder.setUtcTimecode(packet.getUtcTime());
                        // Config packets are not added to the group; their content reaches the
                        // writer only through audioConfigInfo.
                        if (!isCodecConfig)
                        	audioGroupHolder.addHolder(audioHolder);

                        // With audioGroupCount 3, the third packet sends the group and the fourth
                        // starts a new one. A count of 1 sends every packet alone.
                        if (audioGroupHolder.getPacketCount() >= audioGroupCount)
                        {
                        	handleHolder(audioGroupHolder);
                        	audioGroupHolder = null;
                        }
                    }
                }
            }
            else if (packetType == 18 && (lastDataTimecode < 0L || timecodeL >= lastDataTimecode))
            {
            	lastDataTimecode = timecodeL;
                sendMetadataOnce(stream, timecodeL);

                if (handlePacket)
                {
                    if (!isCodecConfig)
                    {
                        DvrPacketHolder dataHolder = new DvrPacketHolder(packet, packetType, -1, isCodecConfig, timecodeL, pts);
                        dataHolder.setKey(isKey);
                        dataHolder.setUtcTimecode(packet.getUtcTime());
                        handleHolder(dataHolder);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Any exception while handling the packet is logged with a stack trace, and the toss
            // check below still runs.
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(43 * 47, "") + getStreamLabel() + FileChunk.startsWith(15 * 15, "") + e.toString());
            e.printStackTrace();
        }
        
        // More than 10 consecutive tosses on either track resets the stream state and forces the
        // next chunk break.
        if (audioTossCount > 10 || videoTossCount > 10)
        {
        	WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(8 - 21, "") + getStreamLabel() + FileChunk.startsWith(-60 - 19, "") + audioTossCount + "" + videoTossCount + FileChunk.startsWith(-53 - 47, ""));
            audioTossCount = 0;
            videoTossCount = 0;
            resetStream(stream);
        }

    }

    /**
     * Protected so a subclass can widen the filter; the base version only drops types the handler
     * may not record.
     */
    protected boolean shouldIgnorePacket(AMFPacket packet, int packetType)
	{
        if (packetType == 8 && !canRecordAudio())
            return true;
        else if (packetType == 9 && !canRecordVideo())
            return true;
        else if (packetType == 18 && !canRecordData())
            return true;
        
        return false;
	}
    
    /**
     * Prefers a metadata packet parsed from the stream, then the provider. The flag is set even
     * when nothing is found, so the provider is asked at most once per start or reset.
     */
    private final void sendMetadataOnce(IMediaStream stream, long timecode)
    {
        if (!metadataSent)
        {
            AMFPacket metadata = null;
            if (metadataPacket != null)
                metadata = metadataPacket;
            else
                metadata = findStreamMetadata(stream, timecode);
            if (metadata != null)
                writeMetadata(timecode, metadata);
            metadataSent = true;
        }
    }

    private final AMFPacket findStreamMetadata(IMediaStream stream, long timecode)
    {
    	if (stream == null)
    		return null;
    	
        IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
        if (metaDataProvider == null)
        	return null;
        
        List<AMFPacket> packetList = new ArrayList<AMFPacket>();
        // The provider fills the list for a stream starting at this timecode; only its first
        // packet is used.
        metaDataProvider.onStreamStart(packetList, timecode);
        if (packetList.size() <= 0)
            return null;

        return packetList.get(0);
    }

	/**
	 * Feeds one holder through the chunk logic and parks it if refused. When a flush is requested,
	 * parked holders are replayed in order, each as if the list were empty.
	 */
	public void handleHolder(DvrPacketHolder holder)
	{
		try
		{
			// Passing the parked count lets handleHolderInternal force a decision or a break once
			// more than maxSaveHolderSize holders are waiting.
			HandlerHolderResult result = handleHolderInternal(holder, pendingHolders.size());
			if (result.storeHolder)
				pendingHolders.add(holder);
			
			DvrPacketHolder loopHolder = null;
			if (result.flushPending)
			{
				while(!pendingHolders.isEmpty())
				{
					DvrPacketHolder tmpHolder = pendingHolders.remove(0);
					// The replay passes a count of 0, so a parked holder cannot trigger the size
					// limit again.
					result = handleHolderInternal(tmpHolder, 0);
					if (result.storeHolder)
					{
						// A refused holder goes back to the head and is tried again at once, now
						// with state the first try changed, such as a pending chunk end. One
						// refused twice in a row is dropped with a warning, so the loop always
						// ends.
						if (tmpHolder != loopHolder)
							pendingHolders.add(0, tmpHolder);
						else
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.startsWith(18 - -20, "") + getStreamLabel() + FileChunk.startsWith(7 - -20, "") + tmpHolder);
		
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
								logger.warn(FileChunk.startsWith(547 / 89, "") + getStreamLabel() + FileChunk.startsWith(35 * 15, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", tmpHolder);
				    			logger.warn(Base64.replace("", 17 * 41));
								for(DvrPacketHolder tmpHolder2 : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", tmpHolder2);
							}
						}
					}
					loopHolder = tmpHolder;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.startsWith(26 - 4, "") + getStreamLabel() + FileChunk.startsWith(31 * 59, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only codec 7 counts; after the codec decision, video holders with other codecs are never
	 * written.
	 */
	public boolean isValidVideoCodec(int videoCodec)
	{
		if (videoCodec == 7)
			return true;
		return false;
	}
	
	/**
	 * Only codecs 10 and 2 count; other audio holders are never written once the codec decision is
	 * made.
	 */
	public boolean isValidAudioCodec(int audioCodec)
	{
		if (audioCodec == 10)
			return true;
		else if (audioCodec == 2)
			return true;
		return false;
	}
	
	/**
	 * Decides whether one holder is written now, parked (storeHolder) or triggers a replay of
	 * parked holders (flushPending). It drives startChunk and endChunk on chunkWriter, which must
	 * be set before the first codec decision.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder, int holderCount)
    {
		HandlerHolderResult result = new HandlerHolderResult();
		
        WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
        long nowPacketTimecode = packetHolder.getPacketTimecode();
        long nowUtcTimecode = packetHolder.getUtcTimecode();
        long videoTimecode = packetHolder.getPacketTimecode();
        int packetType = packetHolder.getType();
        int packetCodecId = packetHolder.getCodec();
        long videoOffset = 0L;
        // Only video holders carry a composition offset. Audio group holders have no packet and
        // keep an offset of 0.
        if (packetType == 9 && packetHolder.getPacket() != null)
        	videoOffset = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());
		if (chunkBreakOnPTS)
			videoTimecode += videoOffset;
        // End of this holder's media: its timecode plus its duration, used to see when audio
        // passes a pending break key.
        long packetEndTimecode = nowPacketTimecode + packetHolder.getDuration();

        if (!codecDecisionMade)
        {
            boolean processAsCodecDecision = false;
        	
            // Before the decision, data holders are always parked and do not start the codec
            // timeout.
            if (packetType == 18)
            {
                result.storeHolder = true;
                processAsCodecDecision = true;
            }
            else
            {
            	if (firstPacketTimecode == -1L)
            		firstPacketTimecode = nowPacketTimecode;
            	
                // The decision is made as soon as every track that is recorded has a known codec
                // id, and the holder is parked so the flush replays it in order.
                if (canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
                {
                    result.storeHolder = true;
                    result.flushPending = true;
                    codecDecisionMade = true;
                    processAsCodecDecision = true;
                }
                else if (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
                {
                    result.storeHolder = true;
                    result.flushPending = true;
                    codecDecisionMade = true;
                    processAsCodecDecision = true;
                }
                else if (!canRecordAudio() && canRecordVideo() && videoCodecId != -1)
                {
                    result.storeHolder = true;
                    result.flushPending = true;
                    codecDecisionMade = true;
                    processAsCodecDecision = true;
                }
                else if (holderCount > maxSaveHolderSize || nowPacketTimecode - firstPacketTimecode > waitForCodecTime)
                {
                	// stop waiting for codec info: decide with what is known and flush the held holders
                	
                    result.storeHolder = true;
                    result.flushPending = true;
                    codecDecisionMade = true;
                    processAsCodecDecision = true;
                }
                else
                {
                    result.storeHolder = true;
                    processAsCodecDecision = true;
                }
            }

        	if (processAsCodecDecision)
        	{
                // chunkType is chosen once, at the decision. An audio-only type is used when there
                // is no video codec or the writer cannot record video.
                if (codecDecisionMade)
                {
                    // audio-only chunk types by audio codec id
                    if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
                        chunkType = 2;
                    else if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
                        chunkType = 3;
                    else if (audioCodecId == 1 && (videoCodecId == -1 || !chunkWriter.canRecordVideo()))
                        chunkType = 4;
                }
                // The holder was parked above, so the flush that follows replays it past the
                // decision.
                return result;
        	}
        }

        if (packetType == 8)
        {
        	if (!isValidAudioCodec(packetCodecId))
        		return result;
        }
        else if (packetType == 9)
        {
        	if (!isValidVideoCodec(packetCodecId))
        		return result;
        	
            // Chunk type 2 is audio-only, so video holders are refused with a warning.
            if (chunkType == 2)
            {
                logger.warn(String.format(FileChunk.startsWith(110 + 45, "") , Base64.replace("", -30 - -47), getStreamLabel()));
                return result;
            }
        }
        
        if (chunkEndPending)
        {
            if (debugLogging) 
                logger.info(String.format(Base64.replace("", 21 * 47) , FileChunk.startsWith(-43 - -15, ""), getStreamLabel(), nowPacketTimecode, lastAudioChunkTimecode));
            // The chunk closes at the timecode of the holder that follows the break and at the end
            // of the last audio it received.
            endChunkWriter(nowPacketTimecode, chunkAudioEndTimecode);
            lastAudioChunkTimecode = -1L;
            chunkAudioEndTimecode = -1L;
            chunkKeyTimecode = -1L;
            chunkStartTimecode = -1L;
            chunkStartUtcTimecode = -1L;
            chunkBreakPending = false;
            
            // Codec info is cleared so the next chunk sends it to the writer again.
            audioCodecInfo = null;
            audioCodecInfoSent = false;
            videoCodecInfo = null;
            videoCodecInfoSent = false;
            
            keyFrameCount = 0L;
            chunkEndPending = false;
        }
        
        // The first holder after a chunk end sets the next chunk's start times.
        if (chunkStartTimecode == -1L)
            chunkStartTimecode = nowPacketTimecode;
        if (chunkStartUtcTimecode == -1L)
            chunkStartUtcTimecode = nowUtcTimecode;

        boolean breakChunk = false;
        // Audio with video: chunks break on video key frames, but only after audio has reached the
        // key frame, so neither track leaves a gap.
        if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
        {
            boolean isKey = false;
            if (packetType == 9)
            {
                if (chunkBreakPending)
                {
                    // While a break is pending every video holder is parked for the next chunk; a
                    // second key frame also closes the chunk.
                    result.storeHolder = true;
                    
                    isKey = packetHolder.isKey();
                }
                else if (packetHolder.isKey())
                {
                	boolean codecChanged = false;
                	
                	MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
                    if (codecInfo != null)
                    {
                        // The first non-null codec info of the chunk is kept; a different one at a
                        // later key frame counts as a codec change.
                        if (videoCodecInfo != null && !videoCodecInfo.equals(codecInfo))
                        	codecChanged = true;
                        if (videoCodecInfo == null)
                        	videoCodecInfo = codecInfo;
                    }
                    
                    if (resetPending)
                    {
                    	codecChanged = true;
                    	resetPending = false;
                    }
                    
                    keyFrameCount++;
                    // The first key of a chunk never breaks. Example: chunk start 10000, key at
                    // 11400 with offset 200 gives 11600 - 10000 = 1600 > 1500, so this key is
                    // parked to open the next chunk.
                    if (keyFrameCount > 1L && (codecChanged || keyFrameCount > maxChunkKeyCount || nowPacketTimecode < chunkStartTimecode || videoTimecode - chunkStartTimecode > chunkDurationMinimum))
                    {
                        chunkKeyTimecode = nowPacketTimecode;
                        chunkBreakPending = true;
                        result.storeHolder = true;
                    }
                }
            }
            else if (packetType == 8)
            {
                if (audioCodecInfo == null)
                	audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

            	// Audio keeps going into the current chunk during a pending break; its end
            	// timecode is compared below.
            	chunkAudioEndTimecode = packetEndTimecode;
            	lastAudioChunkTimecode = nowPacketTimecode;
            }

            // Example: key pending at 11400, audio holder at 11350 with duration 70 ends at 11420
            // > 11400, so the chunk closes here.
            if (chunkBreakPending && (chunkAudioEndTimecode > chunkKeyTimecode || holderCount > maxSaveHolderSize || isKey))
            {
                breakChunk = true;
                // The audio holder that crosses the key is parked so it opens the next chunk with
                // the key frame.
                if (packetType == 8)
                    result.storeHolder = true;
            }
        }
        else if (isValidVideoCodec(videoCodecId))
        {
            if (packetHolder.isKey())
            {
            	boolean codecChanged = false;
            	MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
                if (codecInfo != null)
                {
                    if (videoCodecInfo != null && !videoCodecInfo.equals(codecInfo))
                    	codecChanged = true;
                    if (videoCodecInfo == null)
                    	videoCodecInfo = codecInfo;
                }

                if (resetPending)
                {
                	codecChanged = true;
                    resetPending = false;
                }
                
                keyFrameCount++;
                // A chunk's first key sets chunkStartTimecode to its own time, so the duration
                // test starts near 0. Example: start 20000, key at 21600 gives 1600 > 1500 and a
                // break.
                if (codecChanged || holderCount > maxSaveHolderSize || keyFrameCount > maxChunkKeyCount || nowPacketTimecode < chunkStartTimecode || isChunkDurationReached(videoTimecode))
                {
                    breakChunk = true;
                    result.storeHolder = true;
                    chunkKeyTimecode = nowPacketTimecode;
                    chunkBreakPending = true;
                }
            }
        }
        else
        {
        	boolean codecChanged = false;
            if (resetPending)
            {
            	codecChanged = true;
                resetPending = false;
            }

            if (codecChanged || holderCount > maxSaveHolderSize || nowPacketTimecode < chunkStartTimecode || isChunkTargetReached(nowPacketTimecode))
            {
                breakChunk = true;
                result.storeHolder = true;
            }
        }
        
        if (!result.storeHolder)
        {
            // The writer's chunk is started lazily with the saved start times, so a chunk is
            // opened only when a holder is actually written.
            if (!chunkStarted)
            {
                if (debugLogging) 
                	logger.info(FileChunk.startsWith(771 / 135, "") + getStreamLabel() + Base64.replace("", 26 - 63) + chunkStartTimecode + Base64.replace("", 627 / 197) + chunkStartUtcTimecode);

                startChunkWriter(chunkStartTimecode, chunkStartUtcTimecode);
                chunkStarted = true;
            }
            
            // After a chunk end the audio info was cleared, so it is taken again from the first
            // audio holder written.
            if (packetHolder.getType() == 8 && audioCodecInfo == null)
            	audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

            if (audioCodecInfo != null && !audioCodecInfoSent)
            {
            	chunkWriter.setCodecInfoAudio(audioCodecInfo);
            	audioCodecInfoSent = true;
            }
            if (videoCodecInfo != null && !videoCodecInfoSent)
            {
            	chunkWriter.setCodecInfoVideo(videoCodecInfo);
            	videoCodecInfoSent = true;
            }
            
            // A holder of a type the writer cannot record is neither parked nor written, so it is
            // discarded.
            boolean sendHolder = true;
            switch(packetHolder.getType())
            {
            	case 8:
            		if (!chunkWriter.canRecordAudio())
            			sendHolder = false;
            		break;
            	case 9:
            		if (!chunkWriter.canRecordVideo())
            			sendHolder = false;
            		break;
               	case 18:
            		if (!chunkWriter.canRecordData())
            			sendHolder = false;
            		break;
               	default:
               		break;
            }
            if (sendHolder)
            	addHolderToChunk(packetHolder);
        }
        
        if (breakChunk)
        {
            // The end is only deferred to the next holder; the flush requested here replays parked
            // holders, and the first of them closes this chunk and opens the next.
            if (chunkStarted)
            {
                chunkEndPending = true;
            	chunkStarted = false;
            }
            result.flushPending = true;
        }
        
        return result;
    }
    
    /**
     * Strictly greater: exactly chunkDurationMinimum ms past the start does not break.
     */
    private final boolean isChunkDurationReached(long videoTimecode)
    {
    	return videoTimecode - chunkStartTimecode > chunkDurationMinimum;
    }
    
    /**
     * Strictly greater: exactly chunkTargetDuration ms past the start does not break.
     */
    private final boolean isChunkTargetReached(long timecode)
    {
    	return timecode - chunkStartTimecode > chunkTargetDuration;
    }
    
    
    private final void writeMetadata(long timecode, AMFPacket metaDataPacket)
    {
        if (metaDataPacket != null)
        {
            // Marks metadata sent only when a packet was actually passed to the writer.
            metadataSent = true;
            chunkWriter.sendOnMetadata(timecode, metaDataPacket);
        }
    }

    private final void startChunkWriter(long nowPacketTimecode, long nowUtcTimecode)
    {
        chunkWriter.startChunk(chunkType, videoCodecId, audioCodecId, nowPacketTimecode, nowUtcTimecode);
    }

    private final void endChunkWriter(long nowPacketTimecode, long nowTimecode)
    {
        chunkWriter.endChunk(nowPacketTimecode, nowTimecode);
    }

    private final void addHolderToChunk(DvrPacketHolder packetHolder)
    {
        chunkWriter.addToChunk(packetHolder);
    }

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 1 or less make every audio packet its own group, since the send check is
	 * greater-or-equal.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	/**
	 * Non-config packets whose own getTimecode value exceeds this are dropped with a warning.
	 */
	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDurationMinimum)
	{
		this.chunkDurationMinimum = chunkDurationMinimum;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Needed before the codec decision and before any holder is written, since both call it.
	 */
	public void setChunkWriter(IDvrPacketWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet while the flag is on.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Bounds both the parked-holder wait for the codec decision and how long a pending chunk break
	 * may hold holders.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

    public boolean canRecordAudio()
    {
        return canRecordAudio;
    }

    public boolean canRecordVideo()
    {
        return canRecordVideo;
    }

    public boolean canRecordData()
    {
        return canRecordData;
    }

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Zero or less turns sorting off and processes each packet as it arrives.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When false, chunk durations for video use decode timecodes without the composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

    private final String buildStreamName(IMediaStream stream)
    {
        String streamName = "";
        try
        {
            // If any step of the chain throws, the name stays empty, and stream start or reset
            // goes on.
            streamName = stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
        }
        catch(Exception e)
        {
        }
        return streamName;
    }

    private final String getStreamLabel()
    {
        // Never returns null, so log lines can append it directly.
        return streamName != null ? streamName : "";
    }

    /**
     * Result of handleHolderInternal. storeHolder means the holder was not written and goes to
     * pendingHolders; flushPending asks handleHolder to replay the parked holders.
     */
    class HandlerHolderResult
    {
    	boolean storeHolder = false;
    	boolean flushPending = false;
    	
    	@Override
    	public String toString()
    	{
    		// Builds a debug string showing both flags.
    		return FileChunk.startsWith(3 * 39, "") + storeHolder + Base64.replace("", 1259 / 208) + flushPending;
    	}
    }
}
