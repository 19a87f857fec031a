/*
 * Splits an MP4-style media file into timed chunks for segmented HTTP streaming and later fills
 * each chunk with packets. indexFile reads track metadata into the index (codec info, bitrates,
 * overall duration), then cuts the timeline into index items: at video keyframes when there is
 * video, or into fixed time slices for audio-only files. fillChunk later takes one of those items,
 * has the inherited reader collect its packets, and hands them to a lazily created chunker that
 * packetizes them. Both methods lock the shared inherited lock. indexFile is where properties are
 * loaded, so it should run before the first fillChunk if configured values are to reach the
 * chunker.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;

import java.util.ArrayList;
import java.util.List;

/**
 * Media reader that adds chunk indexing and chunk filling on top of the inherited H.264 reader,
 * whose container, cursor, codec ids and duration it uses.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{

	/**
	 * Slack in milliseconds subtracted from chunkDuration when deciding where to cut at a
	 * keyframe.
	 */
	private int chunkDurationMargin = 500;
	/**
	 * Target chunk length in milliseconds, matched against keyframe timecodes and used as the
	 * fixed audio-only slice length.
	 */
	private int chunkDuration = 10000;
	/**
	 * Window in milliseconds within which a keyframe at or after the requested start is close
	 * enough to begin playback on.
	 */
	private int startTolerance = 500;
	/**
	 * Passed unchanged to the chunker when it is created.
	 */
	private int audioGroupCount = 3;

	/**
	 * Created on first use by getChunker and then reused for every chunk this reader fills.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * Cleared after the first loadProperties call, even when there was no application context, so
	 * later calls keep whatever values were set then.
	 */
	private boolean needsPropertyLoad = true;	// once per run
	private boolean enableChunkIndexing = true;
	private boolean enableTimecodeCheck = true;
	private boolean forceH264BaselineProfile = false;

	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;

	/**
	 * When set, both indexing and filling force stream mode 1 for audio-only streams, and the
	 * chunker is told the same.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	
	public MediaReaderH264Cupertino()
    {
		super();
    }

	@Override
	public void open(String streamName, String tag)
	{
        // The cursor type is set before the base open runs, so the base open sees it.
        setCursorType(0);
		super.open(streamName, tag);
	}
	
	/**
	 * Each read passes the current value as its default. A key that is absent leaves the value
	 * unchanged, so among the lookups for one setting the last key present wins, and global HTTP
	 * streamer properties read later override application properties read earlier.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if(needsPropertyLoad)
		{
			IHTTPStreamerApplicationContext applicationContext = index.getApplicationContext();
			if(applicationContext != null)
			{
				// The data-event and counter-reset flags are only taken from a Cupertino streamer
				// context. Any other context type leaves them at their current values.
				if(applicationContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					HTTPStreamerApplicationContextCupertinoStreamer httpStreamerAppContext = (HTTPStreamerApplicationContextCupertinoStreamer)applicationContext;
					enableDataEvents = httpStreamerAppContext.isEnableDataEvents();
					onChunkStartResetCounter = httpStreamerAppContext.isOnChunkStartResetCounter();
				}
				
				WMSProperties props = applicationContext.getProperties();
				WMSProperties globalProps = applicationContext.getAppInstance().getHTTPStreamerProperties();
				
				chunkDurationMargin = props.getPropertyInt(FileChunk.startsWith(-11 - 8, ""), chunkDurationMargin);
				chunkDurationMargin = globalProps.getPropertyInt(Base64.replace("", 16 + 74), chunkDurationMargin);
				chunkDurationMargin = props.getPropertyInt(Base64.replace("", -11 - 10), chunkDurationMargin);
				chunkDurationMargin = globalProps.getPropertyInt(Base64.replace("", -5 - 18), chunkDurationMargin);
				
				startTolerance = props.getPropertyInt(Base64.replace("", -47 - 52), startTolerance);
				startTolerance = globalProps.getPropertyInt(Base64.replace("", 127 - 114), startTolerance);
				
				chunkDuration = props.getPropertyInt(FileChunk.startsWith(15 + 64, ""), chunkDuration);
				chunkDuration = globalProps.getPropertyInt(FileChunk.startsWith(15 * 29, ""), chunkDuration);
				chunkDuration = props.getPropertyInt(FileChunk.startsWith(87 - 33, ""), chunkDuration);
				chunkDuration = globalProps.getPropertyInt(FileChunk.startsWith(96 + 8, ""), chunkDuration);
				
				audioGroupCount = props.getPropertyInt(Base64.replace("", -34 - 11), audioGroupCount);
				audioGroupCount = globalProps.getPropertyInt(FileChunk.startsWith(-4 - 1, ""), audioGroupCount);
				audioGroupCount = props.getPropertyInt(FileChunk.startsWith(121 - 82, ""), audioGroupCount);
				audioGroupCount = globalProps.getPropertyInt(FileChunk.startsWith(29 * 63, ""), audioGroupCount);

				forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.startsWith(-34 - 61, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = props.getPropertyBoolean(Base64.replace("", 230 / 47), forceH264BaselineProfile);
				forceH264BaselineProfile = globalProps.getPropertyBoolean(FileChunk.startsWith(-7 - 27, ""), forceH264BaselineProfile);
				forceH264BaselineProfile = globalProps.getPropertyBoolean(Base64.replace("", 45 * 35), forceH264BaselineProfile);

				debugAACTimecodes = props.getPropertyBoolean(FileChunk.startsWith(37 * 37, ""), debugAACTimecodes);
				debugAACTimecodes = globalProps.getPropertyBoolean(FileChunk.startsWith(-9 - 42, ""), debugAACTimecodes);

				debugMP3Timecodes = props.getPropertyBoolean(Base64.replace("", 17 + 124), debugMP3Timecodes);
				debugMP3Timecodes = globalProps.getPropertyBoolean(FileChunk.startsWith(15 * 35, ""), debugMP3Timecodes);

				optimizeFileReads = props.getPropertyBoolean(FileChunk.startsWith(72 + 44, ""), optimizeFileReads);
				optimizeFileReads = globalProps.getPropertyBoolean(Base64.replace("", -4 + 37), optimizeFileReads);
				optimizeFileReads = props.getPropertyBoolean(Base64.replace("", 786 / 150), optimizeFileReads);
				optimizeFileReads = globalProps.getPropertyBoolean(FileChunk.startsWith(-8 - -49, ""), optimizeFileReads);

				optimizeFileReadsBufferSize = props.getPropertyInt(FileChunk.startsWith(58 - 42, ""), optimizeFileReadsBufferSize);
				optimizeFileReadsBufferSize = globalProps.getPropertyInt(FileChunk.startsWith(427 / 95, ""), optimizeFileReadsBufferSize);

				// This flag is only looked up in the application properties, not in the global
				// ones.
				packetizeAllStreamsAsTS = props.getPropertyBoolean(FileChunk.startsWith(13 * 29, ""), packetizeAllStreamsAsTS);
			}
			
			needsPropertyLoad = false;
		}
	}
	
    @Override
    public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
    	// Properties are loaded outside the lock. Because of needsPropertyLoad, only the first
    	// call on this reader reads them.
    	loadProperties(index);

		// Shares the inherited lock with fillChunk, so indexing and chunk filling on the same
		// reader do not interleave on the shared cursor and container.
		synchronized(lock)
		{
	    	try
			{
		    	index.setAudioCodec(audioCodec);

		    	QTAtommoov moov = container.getMoovAtom();
		    	
		    	// process audio
		    	double audioDuration = 0.0;
                
                QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
				if (audioTrack != null)
		    	{
                    double rate = 0.0; 
					long timescale = audioTrack.getMdiaAtom().getTimescale();
					// Track duration in seconds is the media duration divided by its timescale.
					// For example, 441000 / 44100 gives 10.0.
					double audioTrackDuration = (double)audioTrack.getMdiaAtom().getDuration() / timescale;
					long byteRate = cursor.audioGetTotalTrackSize();
					if (audioTrackDuration >= 0.0)
                    {
                        // The bitrate is total track bytes times 8 over seconds. For example,
                        // 1,250,000 bytes over 10.0 s gives 1,000,000 bits per second.
                        rate = byteRate * 8 / audioTrackDuration;
                        index.setAudioBitrate((int)Math.round(rate));
                        audioDuration = audioTrackDuration;
                    }
                    
                    isPlayReadyEncryptedAudio = audioTrack.isPlayReadySampleInfo();

		    		QTAtomstbl stbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stbl != null)
                    {
                        MediaCodecInfoAudio audioInfo = index.getCodecInfoAudio();
                        
                        audioInfo.setCodecId(audioCodec);
                        audioInfo.setAudioChannels(stbl.getAudioChannels());
                        audioInfo.setAudioSampleFrequency((int)audioTrack.getMdiaAtom().getTimescale());
		    			// 1024 samples per frame and the object type chosen below are defaults; a
		    			// decoded codec config replaces them when the codec id is 10.
		    			audioInfo.setAudioSamplesPerFrame(1024);
                        
                        if (audioCodec == 2)
                            audioInfo.setAudioObjectType(34);
                        else
                            audioInfo.setAudioObjectType(2);

                        
                        ESDSData esdsData = stbl.getESDSData();
						if(esdsData!=null)
                        {
                            byte[] codecConfig = esdsData.getSpecData();
							if(codecConfig!=null)
                            {
                                audioInfo.setCodecConfig(codecConfig);
								
								if(audioCodec == 10)
								{
									// Values decoded from the codec-specific config override the
									// defaults and the track-derived channel count and rate set
									// above.
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
                                        audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
		    							audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										audioInfo.setAudioChannels(aacFrame.getChannels());
										audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									}
								}
							}
						}
						
						// Only the log message differs between the two branches, depending on
						// whether there are at most 2 channels and a rate of at most 48000.
						if (audioInfo.getAudioChannels() <= 2 && audioInfo.getAudioSampleFrequency() <= 48000)
                        {
                            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 415 / 97) + stream.getContextStr() + FileChunk.startsWith(7 - -20, "")
								+ audioInfo.toCodecsStr()+Base64.replace("", 829 / 150)+FLVUtils.audioCodecToString(audioInfo.getCodecId())+Base64.replace("", 1076 / 186)+audioInfo.toString());
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(3 * 5, "") + stream.getContextStr() + Base64.replace("", 362 / 71)
							        + audioInfo.toCodecsStr()+FileChunk.startsWith(25 * 21, "")+FLVUtils.audioCodecToString(audioInfo.getCodecId())+Base64.replace("", -24 - -13)+audioInfo.toString());
                        }
                    }
		    	}

		    	double videoDuration = 0.0;
		    	
                QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
				if (videoTrack != null)
		    	{
                    double rate = 0.0;
					long timescale = videoTrack.getMdiaAtom().getTimescale();
					double videoTrackDuration = (double)videoTrack.getMdiaAtom().getDuration() / timescale;
					long byteRate = cursor.videoGetTotalTrackSize();
					if (videoTrackDuration >= 0.0)
                    {
                        rate = byteRate * 8 / videoTrackDuration;
                        index.setVideoBitrate((int)Math.round(rate));
                        videoDuration = videoTrackDuration;
                    }

                    // The PlayReady flags are set on the inherited reader state while indexing,
                    // before any chunk is filled.
                    isPlayReadyEncryptedVideo = videoTrack.isPlayReadySampleInfo();
		    		
		    		QTAtomstbl stbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		    		if (stbl != null)
		    		{
                        AVCCData avccData = stbl.getAVCCData();
						if (avccData != null)
                        {
                            // Video codec info is only filled in when the sample table carries
                            // AVCC data. Without it, the bitrate and duration are still set.
                            MediaCodecInfoVideo videoInfo = index.getCodecInfoVideo();
                            
                            videoInfo.setCodecId(7);
                            videoInfo.setVideoLevel(avccData.getAvcLevel());
                            videoInfo.setVideoProfile(avccData.getAvcProfile());
			
                            videoInfo.setVideoWidth(stbl.getFrameWidth());
                            videoInfo.setVideoHeight(stbl.getFrameHeight());

                            videoInfo.setDisplayWidth(stbl.getDisplayWidth());
                            videoInfo.setDisplayHeight(stbl.getDisplayHeight());
                            videoInfo.setFrameRate(stbl.getFrameRate());

                            byte[] codecConfig = avccData.getAvccBytes();
							if(codecConfig!=null)
								videoInfo.setCodecConfig(codecConfig);

                            // Profile 66 with a level of at most 30 gets one log message and
                            // everything else gets the other. Nothing else changes.
                            if (videoInfo.getVideoProfile() == 66 && videoInfo.getVideoLevel() <= 30)
                                WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.replace("", 11 * 47) + stream.getContextStr() + FileChunk.startsWith(487 / 158, "") + videoInfo.toCodecsStr()+FileChunk.startsWith(106 - 61, "")+videoInfo.toString());
                            else
							    WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(34 - -32, "") + stream.getContextStr() + FileChunk.startsWith(27 * 37, "") + videoInfo.toCodecsStr()+FileChunk.startsWith(38 + 71, "")+videoInfo.toString());
		    			}
		    		}
		    	}
				
		    	// The index duration is the longer of the two track durations in seconds. A
		    	// missing track contributes 0.
		    	index.setDuration(Math.max(audioDuration, videoDuration));

				long requestStart = index.getPlayStart();
				long requestDuration = index.getPlayDuration();
				// A request duration of 0 or less means no end limit, and every end check below is
				// skipped.
				long requestEnd = requestStart + requestDuration;

				
				long chunkStartTimecode = 0;
				long chunkStartSample = 0;
				boolean needToCreateFinalChunk = true;
				int index_val = 0;
				
		    	// With video keyframes present, chunks are cut only at keyframes, so each chunk
		    	// starts on one.
		    	int videoKeyFrameCount = cursor.getVideoKeyFrameCount();
		    	if(videoKeyFrameCount > 0)
		    	{
		    		boolean initialSeekDone = false;
			    	long seekTimecodeStartTemp = 0;
			    	long seekSampleStartTemp = 0;
			    	
			    	for (int i = 0; i < videoKeyFrameCount; i++)
					{
				    	long frameSample = cursor.getVideoKeyFrameSample(i);
						// Negative sample numbers are skipped without affecting any chunk
						// boundary.
						if (frameSample >= 0)
						{
					    	long sampleTimecode = cursor.videoSampleToTimecode(frameSample);
					    	long sampleTimecodeMillis = cursor.videoTimecodeToTimeMillis(sampleTimecode);
                            
                            if (initialSeekDone == false)
					    	{
                                if (requestStart > 0)
                                {
							    	// Keyframes before the requested start are remembered as the
							    	// fallback start and skipped by continue, so no chunk is
							    	// emitted before the start point.
							    	if (sampleTimecodeMillis < requestStart)
							    	{
							    		seekTimecodeStartTemp = sampleTimecodeMillis;
							    		seekSampleStartTemp = frameSample;
							    		continue;
							    	}
							    	
							    	// start at the keyframe nearest to the start point, else at the last one before it
							    	if (Math.abs(sampleTimecodeMillis - requestStart) < startTolerance)
							    	{
										chunkStartTimecode = sampleTimecodeMillis;
										chunkStartSample = frameSample;
							    	}
							    	else
							    	{
										chunkStartTimecode = seekTimecodeStartTemp;
										chunkStartSample = seekSampleStartTemp;
							    	}
                                }
                                
								// After the seek this same keyframe still goes through the end and
								// cut checks below. If no keyframe was before the start and none
								// was within tolerance, the start stays at timecode 0 and sample
								// 0.
								initialSeekDone = true;
					    	}
							
							// The first keyframe at or past the requested end closes one last item
							// from the current chunk start to the end. That end is capped by the
							// inherited duration, compared here in the same units as the
							// millisecond timecodes. The last sample -2 marks this case, and the
							// loop stops.
							if (requestDuration > 0 && sampleTimecodeMillis >= requestEnd)
							{
						    	HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();

								indexItem.setIndex(index_val = index_val +1);
								indexItem.setStartTimecode(chunkStartTimecode);
								indexItem.setStopTimecode(Math.min(requestEnd, duration));
								indexItem.setStartVideoSample(chunkStartSample);
								indexItem.setLastVideoSample(-2);
						        index.addIndexItem(indexItem);
						        
						        needToCreateFinalChunk = false;
						        
								break;
							}
							
							// With the defaults, a cut happens at the first keyframe at least 9500
							// ms after the chunk start. Keyframes every 4000 ms from 0 give items
							// 0 to 12000 and 12000 to 24000, each ending on the keyframe that
							// opens the next one.
							if (sampleTimecodeMillis - chunkStartTimecode >= chunkDuration-chunkDurationMargin)
							{
						    	HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();

								indexItem.setIndex(index_val = index_val +1);
								indexItem.setStartTimecode(chunkStartTimecode);
								indexItem.setStopTimecode(sampleTimecodeMillis);
								indexItem.setStartVideoSample(chunkStartSample);
								indexItem.setLastVideoSample(frameSample);
						        index.addIndexItem(indexItem);
						        								
								chunkStartTimecode = sampleTimecodeMillis;
								chunkStartSample = frameSample;
							}
						}
					}
		    		
					// Whatever follows the last cut becomes a closing item running to the
					// duration, or to the requested end if that is sooner. The last sample -1
					// marks this open-ended case.
					if(needToCreateFinalChunk && videoKeyFrameCount > 0)
					{								
			    		HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
						indexItem.setIndex(index_val = index_val +1);
						indexItem.setStartTimecode(chunkStartTimecode);
						if(requestDuration > 0)
							indexItem.setStopTimecode(Math.min(requestEnd, duration));
						else
							indexItem.setStopTimecode(duration);
						indexItem.setStartVideoSample(chunkStartSample);
						indexItem.setLastVideoSample(-1);
						index.addIndexItem(indexItem);
					}

		    	}
		    	else
		    	{
		    		// audio-only stream

		    		int streamMode = 3;
		    		switch(audioCodec)
		    		{
		    			case 1:
		    				streamMode = 4;
		    				break;
		    			case 2:
		    				streamMode = 2;
		    				break;
		    			case 10:
		    				streamMode = 3;
		    				break;
		    		}
		    		
		    		if(packetizeAllStreamsAsTS)
		    			streamMode = 1;
		    		
		    		index.setStreamMode(streamMode);

		    		long chunkReadDuration = this.chunkDuration;
		    		long chunkStartTimecodeTemp = 0;
		    		// Audio-only slicing starts exactly at the requested time, since there are no
		    		// keyframes to align to.
		    		if (requestStart > 0)
		    			chunkStartTimecodeTemp = requestStart;

		    		int indexItemCount = 0;
			    	long totalDuration = duration;
			    	if (requestDuration > 0)
			    		totalDuration = Math.min(duration, requestEnd);
			    	
		    		// The stream is cut into fixed slices, with the last one shortened. For
		    		// example, a 25000 ms total gives 0 to 10000, 10000 to 20000 and 20000 to
		    		// 25000. A start of 3000 with an end at 15000 gives 3000 to 13000 and 13000 to
		    		// 15000.
		    		do
		    		{
		    			chunkReadDuration = this.chunkDuration;
		    			if ((chunkStartTimecodeTemp + chunkReadDuration) > totalDuration)
		    				chunkReadDuration = totalDuration - chunkStartTimecodeTemp;
		    			
		    			// If the start is already at or past the total, the first pass breaks and
		    			// no items are added.
		    			if (chunkReadDuration <= 0)
		    				break;

				    	HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
				    	
				    	indexItem.setIndex(++indexItemCount);
						indexItem.setStartTimecode(chunkStartTimecodeTemp);
						indexItem.setStopTimecode(chunkStartTimecodeTemp + chunkReadDuration);
						// Sample bounds of -1 send these items down the audio-only branch when the
						// chunk is filled.
						indexItem.setStartVideoSample(-1);
						indexItem.setLastVideoSample(-1);
			
				        index.addIndexItem(indexItem);
				        
				        chunkStartTimecodeTemp = chunkStartTimecodeTemp + chunkReadDuration;
		    		} while (chunkStartTimecodeTemp < totalDuration);
		    	}		        
		        
				IHTTPStreamerSession httpStreamerSession = index.getHttpStreamerSession();
				if (httpStreamerSession != null)
				{
					// File info is stored per stream name with the inherited length and the
					// duration divided by 1000.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(index.getStreamName(), length, (duration / 1000.0));
					httpStreamerSession.putFileInfo(index.getStreamName(), fileInfo);
                }
			}
	    	catch (Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.replace("", 101 + 126) + e.toString());
	    	}
		}
	}
	
	/**
	 * The chunker copies the current field values only once, at creation, so property changes made
	 * after the first chunk do not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if(chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			chunker.setOnChunkStartResetCounter(onChunkStartResetCounter);
			chunker.setPacketizeAllStreamsAsTS(packetizeAllStreamsAsTS);
			
			if(forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(5 * 37, "")+appInstance.getContextStr()+""+mediaName+FileChunk.startsWith(94 - 62, ""));
		}
		
		return chunker;
	}
	
	/**
	 * Fills one output chunk for the given index item. The inherited reader gathers the packets,
	 * and the shared chunker packetizes them in either video or audio-only mode.
	 */
	public void fillChunk(
			HTTPStreamerApplicationContextCupertinoStreamer httpStreamerApplicationContext, 
			IHTTPStreamerCupertinoIndex index,
			IHTTPStreamerCupertinoIndexItem chunkIndexItem, 
			LiveStreamPacketizerCupertinoChunk chunk, 
			boolean isAACStream,
			ID3Frames id3Frames, 
			ID3Frames textDataFrames,
			ICupertinoEncryptor encryptor)
	{
    	synchronized(lock)
		{
	    	try
			{
				LiveStreamPacketizerCupertinoChunker chunkerTemp = getChunker();
				IHTTPStreamerSession httpStreamerSession = index.getHttpStreamerSession();
				
				MediaReaderH264Chunk mediaReaderH264Chunk = new MediaReaderH264Chunk();

				mediaReaderH264Chunk.timecodeStart = chunkIndexItem.getStartTimecode();
				// The duration is the item's stop minus its start. For example, an item from 12000
				// to 24000 asks for 12000 ms.
				mediaReaderH264Chunk.timecodeDuration = chunkIndexItem.getStopTimecode() - mediaReaderH264Chunk.timecodeStart;
				// These casts assume the index item was built by indexFile above; another item
				// type would throw, which is caught and logged below.
				mediaReaderH264Chunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264)chunkIndexItem).getStartVideoSample();
				mediaReaderH264Chunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264)chunkIndexItem).getLastVideoSample();
				mediaReaderH264Chunk.audioOnly = isAACStream;
				mediaReaderH264Chunk.chunkDurationTarget = chunkDuration;
				
				// The inherited fill reads the cursor and puts the chunk's packets into
				// mediaReaderH264Chunk.packets.
				fillChunk(httpStreamerSession, mediaReaderH264Chunk); 
				
				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
				for(MediaReaderH264Packet packet:(List<MediaReaderH264Packet>)(List)mediaReaderH264Chunk.packets)
				{
					// Each packet is wrapped with its alternate timecode, which is the form the
					// chunker takes.
					packets.add(new CupertinoPacketHolder(packet.getPacket(), packet.getTimecodeAlt()));
				}
				
				// Start and duration are read back after the inherited fill, so the output chunk
				// gets whatever values that fill left in place.
				chunk.setStartTimecode(mediaReaderH264Chunk.timecodeStart);
				chunk.setDuration(mediaReaderH264Chunk.timecodeDuration);
				
				// Video mode is used only for non-AAC requests whose item has a real start sample.
				// Audio-only items carry -1 and so take the else branch.
				if(isAACStream == false && mediaReaderH264Chunk.sampleVideoStart >= 0)
				{
				    chunkerTemp.fillChunk(
				    		httpStreamerApplicationContext,
				    		index,
				    		chunkIndexItem,
				    		isAACStream,
							chunk, 
							packets, 
							videoCodec, 
							audioCodec, 
							id3Frames, 
							textDataFrames,
							encryptor);
				}
				else
				{
		    		// audio only stream

		    		int streamMode = 3;
		    		switch(audioCodec)
		    		{
		    			case 1:
		    				streamMode = 4;
		    				break;
		    			case 2:
		    				streamMode = 2;
		    				break;
		    			case 10:
		    				streamMode = 3;
		    				break;
		    		}
		    		
		    		if(packetizeAllStreamsAsTS)
		    			streamMode = 1;
		    		
		    		chunk.setStreamMode(streamMode);
		    		chunkerTemp.fillChunk(
		    				httpStreamerApplicationContext,
		    				index,
		    				chunkIndexItem,
		    				isAACStream,
							chunk, 
							packets, 
							-1, 
							audioCodec, 
							id3Frames, 
							textDataFrames,
							encryptor);
				}
			}
	    	catch (Exception e)
	    	{
	    		// Errors are logged and swallowed, leaving the output chunk partly filled or
	    		// untouched.
	    		WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.replace("", 27 - 35) + e.toString());
	    	}			
		}
	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	/**
	 * A value set here after the chunker exists is not passed on to it, since getChunker copies
	 * this flag only at creation.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

}
