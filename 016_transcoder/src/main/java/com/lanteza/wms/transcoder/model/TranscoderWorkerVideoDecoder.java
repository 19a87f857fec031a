/*
 * Decodes a live stream's incoming video packets and hands each decoded frame to the session's
 * scaler worker. handlePacket queues packets on the shared session video object under the session
 * video lock. run drains that queue, drops frames according to the decoder filter and the
 * wait-for-key-frame state, and calls decodePacket outside the lock. The first codec-config packet
 * creates the native decoder, allocates encoder buffers and sets up every encoder worker; ordinary
 * frames are not decoded until both setups have run. decodePacket passes a frame to the native
 * decoder and then polls it until the decoder reports a frame or returns an error.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo			sourceVideoStream	= null;
	private TranscoderSessionVideo				sessionVideo		= null;
	private TranscoderWorkerVideoScaler			videoScalerWorker	= null;

	/**
	 * True until the first codec-config packet arrives while at least one encoder exists; while it
	 * is true, decodePacket returns before decoding any ordinary frame.
	 */
	private boolean							    decoderCreatePending	= true;
	/**
	 * True until the first codec-config packet has pushed the source parameters into every encoder
	 * worker; while it is true, ordinary frames are not decoded either.
	 */
	private boolean    		                    encoderSetupPending = true;
	/**
	 * Timecode and frame type of each frame handed to the native decoder, in the order they were
	 * submitted; decodePacket removes the oldest entry whenever the decoder delivers a frame, so
	 * output is matched to input in first-in, first-out order.
	 */
	private List<TranscoderDecodedFrame>        pendingFrames       = new ArrayList<TranscoderDecodedFrame>();
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideoStream)
	{
		super.init(liveStreamTranscoder);
		sessionVideo = transcodingSession.getSessionVideo();
		// Swaps in the session video lock, so this worker and anything else that synchronizes on
		// the session video object guard the packet queue and frame counters with one monitor.
		lock = sessionVideo.getLock();
		this.sourceVideoStream = sourceVideoStream;
		
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
	}
	
	/**
	 * Creates one native buffer set holding the session's encoder frame count, then adds one
	 * native buffer per encoder frame size, scaled from the source width and height; decodePacket
	 * calls it once, with display dimensions, when the decoder is created.
	 */
	public void allocateEncoderBuffers(long sourceWidth, long sourceHeight)
	{
		// Starts at 0, so if the create call throws, the exception is only logged and the per-size
		// loop below still runs.
		long nativeResult = 0;
		try
		{
			nativeResult = nativeSession.videoEncoderBufferSetsCreate(nativeObj, sessionVideo.getEncoderTotalFrames());
	        doNativeLogging();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 38 - -36) + e.toString());
		}
		// A non-zero native result means the buffer set was not created, so no per-size buffers
		// are added.
		if (nativeResult != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(1324 / 197, "") + sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			Iterator<TranscoderVideoFrameSizeHolder> it = sessionVideo.getEncoderFrameSizes().iterator();
			while(it.hasNext())
			{
				TranscoderVideoFrameSizeHolder encoderHolder = it.next();
				// The holder's actual size must be computed from the source dimensions before the
				// native add reads getActualWidth and getActualHeight.
				encoderHolder.calculateActualSize(sourceWidth, sourceHeight);
				
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Preset to -1 so that an add call which throws, or which never writes an index,
				// is caught by the negative-index check even though nativeResult may still hold 0
				// from an earlier call.
				frameIndex.value = -1;
				
				TranscoderVideoFrameSize encoderSize = encoderHolder.getVideoFrameSize();
				
				try
				{
					nativeResult = nativeSession.videoEncoderBufferAdd(nativeObj, encoderHolder.getActualWidth(), encoderHolder.getActualHeight(), encoderSize.getFitMode(), encoderSize.getFourcc(), frameIndex);
					doNativeLogging();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", -53 - -3) + encoderHolder.toString() + FileChunk.startsWith(26 + 41, "") + e.toString());
				}
				
				// A failed size is logged and skipped, which leaves its frame index unset; the
				// remaining sizes are still attempted.
				if (nativeResult != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 59 * 59) + encoderHolder.toString() + FileChunk.startsWith(8 - -14, ""));
					continue;
				}
				encoderHolder.setFrameIndex(frameIndex.value);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(364 / 84, "") + e.toString());
		}
	}

	
	/**
	 * Runs native decoder setup in a fixed order: create, set GPU, apply the optional decode
	 * parameters, optionally read the parameters back for logging, initialize, then create the
	 * decoder buffer ring. A non-zero result at any step only logs a warning, and the sequence
	 * goes on.
	 */
	private final void createDecoder(int videoCodec)
	{
        try
        {
            int decoderImplementation = liveStreamTranscoder.getDecoderVideoImplementation(videoCodec);
            long nativeResult = nativeSession.videoDecoderCreate(nativeObj, videoCodec, decoderImplementation, sourceVideoStream.getFourcc());
            doNativeLogging();
            if (nativeResult != 0)
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 952 / 233) + nativeResult);

            nativeResult = nativeSession.videoDecoderSetGPUID(nativeObj, sourceVideoStream.getGPUID());
            doNativeLogging();
            if (nativeResult != 0)
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", -1 + 2) + nativeResult);

            // The stream's encoding parameter map is resolved against implementation 0; the native
            // call is skipped when the map is null or empty, or when nothing resolves.
            Map<String, String> decodingParameters = sourceVideoStream.getEncodingParameters();
            if( decodingParameters != null && decodingParameters.size() > 0 )
            {
                List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(decodingParameters, 0);
                if (parameterValues != null && parameterValues.size() > 0)
                {
                    TranscoderNativeParameterValue[] paramVals = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
                    nativeResult = nativeSession.videoDecoderSetParameterValues(nativeObj, paramVals);
                    doNativeLogging();
                    if( nativeResult != 0 )
                        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(39 - 31, "") + nativeResult);
                }
            }

            // When parameter logging is on, the current value of every implementation-0 decode
            // parameter is read back from the native decoder, and each one is logged with its
            // type, description, group, name and value.
            if (sourceVideoStream.isLogDecodingParameters())
            {
                List<? extends TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
                if (parameterValues != null && parameterValues.size() > 0)
                {
                    TranscoderNativeParameterValue[] paramVals = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);

                    nativeResult = nativeSession.videoDecoderGetParameterValues(nativeObj, paramVals);
                    doNativeLogging();
                    if (nativeResult != 0)
                    {
                        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(9 * 17, "") + nativeResult);
                    }
                    else
                    {
                        WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

                        logger.info(FileChunk.startsWith(61 * 19, ""));
                        for (int i = 0; i < paramVals.length; i++)
                        {
                            TranscoderNativeParameterHolder nativeParam = (TranscoderNativeParameterHolder)paramVals[i];
                            logger.info(Base64.replace("", 48 - 16) + nativeParam.dataTypeToString() + Base64.replace("", 58 - -9) + nativeParam.getDescription());
                            logger.info(nativeParam.getGroupName() + "" + nativeParam.getVariableName() + Base64.replace("", -47 - 61) + nativeParam.valueToString());
                        }
                    }
                }
            }

            nativeResult = nativeSession.videoDecoderInitialize(nativeObj);
            doNativeLogging();
            if (nativeResult != 0)
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 57 * 33) + nativeResult);

            // The ring size comes from getDecoderTotalFrames; decodePacket maps a frame number
            // onto a slot with a modulo by this same count.
            nativeResult = nativeSession.videoDecoderBuffersCreate(nativeObj, sessionVideo.getDecoderTotalFrames());
            doNativeLogging();
            if (nativeResult != 0)
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(35 * 5, "") + nativeResult);

            MediaCodecInfoVideo codecInfo = sessionVideo.getCodecInfo();
            StringBuffer sb = new StringBuffer();
            // The summary shows profile and level names only for codec id 7; any other codec logs
            // them as plain numbers.
            if (codecInfo != null)
            {
                sb.append(Base64.replace("", -48 - 48) + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + Base64.replace("", 6 - 30));

                // codec id 7 is H.264
                sb.append(FileChunk.startsWith(101 + 29, "") + ((codecInfo.getCodecId() == 7) ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : (codecInfo.getVideoProfile() + "")) + FileChunk.startsWith(93 - 35, ""));
                sb.append(Base64.replace("", 53 - 13) + ((codecInfo.getCodecId() == 7) ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : (codecInfo.getVideoLevel() + "")) + Base64.replace("", 76 + 92));

                sb.append(Base64.replace("", 273 / 53) + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + FileChunk.startsWith(106 + 111, ""));
                sb.append(FileChunk.startsWith(68 + 86, "") + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + FileChunk.startsWith(29 * 11, ""));

                sb.append(FileChunk.startsWith(121 - 11, "") + codecInfo.getFrameRate());
            }
            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, FileChunk.startsWith(49 - 18, ""), "", 200, liveStreamTranscoder.getStreamName());
            sourceVideoStream.setLogStop(true);

        }
        catch (Exception e)
        {
            // An exception stops the rest of the setup sequence. decodePacket still clears
            // decoderCreatePending afterwards, so creation is not retried.
            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace("", -34 - -40) + e.toString());
        }
	}

	/**
	 * An inactive worker never reports work, even when packets are queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Queues the packet and rechecks the running state inside one synchronized block, so run
	 * cannot see an empty queue and stop between the two steps.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}

	
	/**
	 * Advances the session's decoder frame counter and rechecks scheduling under the lock; run
	 * stops while getDecoderNextFrame is negative, so this recheck lets it resume.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	

	/**
	 * Each pass decides under the lock whether to stop or which packet to take, and decodes
	 * outside it. The loop stops when the worker is inactive, when cycleCount exceeds
	 * maxCycleCount, when the next decoder frame is negative, or when the queue is empty.
	 */
	public void run()
	{
		// Counts only the passes that reach decodePacket, so dropped frames do not use up the
		// maxCycleCount budget.
		int cycleCount = 0;
		long decoderNextFrame = -1;
		while(true)
		{
			try
			{
				boolean doStop = false;
				AMFPacket amfPacket = null;
				boolean sendFrame = true;
				
				synchronized(lock)
				{
					if (!active || cycleCount > maxCycleCount)
					{
						doStop = true;
					}
					else
					{
						decoderNextFrame = sessionVideo.getDecoderNextFrame();
						if (decoderNextFrame < 0)
						{
							doStop = true;
						}
						else
						{
							// while a packet is in process, a null packet only drives the decode loop
							if (!sessionVideo.isPacketInProcess())
							{
								// Pops only when no packet is in process; otherwise amfPacket
								// stays null, and decodePacket only polls the decoder for the
								// packet already submitted.
								TranscoderAMFPacketHolder packetHolder = sessionVideo.popPacket();
								if (packetHolder == null)
								{
									doStop = true;
								}
								else
								{
									amfPacket = packetHolder.packet;
									// Codec-config packets and null packets are never filtered.
									if( amfPacket !=null && !FLVUtils.isVideoCodecConfig(amfPacket) )
									{
										boolean isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
										boolean lastKeyFrame = sessionVideo.isLastDecodeKeyFrame();
										int decoderFilter = sessionVideo.getDecoderFilter();
										// Filter 255 drops every ordinary frame. Filter 1 drops a
										// non-key frame only when the last frame sent to
										// decodePacket was also non-key. For K, P, P, P the first
										// P passes (last was K), and the next two are dropped
										// until the next key frame.
										if ((decoderFilter == 255) || ((decoderFilter == 1) && !isKeyFrame && !lastKeyFrame))
										{
											sendFrame = false;
										}
										else if (sessionVideo.isWaitForKeyFrame())
										{
											// A frame that passes the filter is still dropped
											// while the session waits for a key frame, and the
											// first key frame clears the wait.
											if (!isKeyFrame)
											{
												sendFrame = false;
											}
											else
											{
												sessionVideo.setWaitForKeyFrame(false);
											}
										}
									}
								}
							}
							if (sendFrame)
								cycleCount++;
						}
					}
					// Calls runIfNeeded and returns while still holding the lock, so the stop
					// decision and the rescheduling check see the same queue state.
					if (doStop)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}
				// Decoding runs outside the lock, so handlePacket callers do not block during
				// native calls.
				if (sendFrame)
				{
					decodePacket(amfPacket, decoderNextFrame);
				}
			}
			catch(Exception e)
			{
				// An exception ends only the current pass; the loop keeps running.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace("", 25 * 9) + e.toString());
			}
		}
	}
	
	/**
	 * Has two phases: if a packet is given, submit it, and then poll the native decoder at slot
	 * decoderNextFrame until it reports a frame or returns an error. With a null packet, only the
	 * poll runs.
	 */
	private final void decodePacket(AMFPacket amfPacket, long decoderNextFrame)
	{
		long nativeResult = 0;
		try
		{
			long frameTimeout = 0;
			// A total of zero makes the modulo in the poll loop throw ArithmeticException, which
			// the catch below logs.
			long totalFrames = sessionVideo.getDecoderTotalFrames();

			boolean keyFrame = false;
			boolean codecConfig = false;
			long timecode = 0;
			long frameType = 0;
			byte[] data = null;
			int dataSize = 0;
			int videoCodec = 0;
	
			if (amfPacket != null)
			{
				// packet type 9 is video
				if (amfPacket.getType() != 9)
				{
					return;
				}
				boolean sendFrame = true;
				// Pass-through encoders get every video packet, config packets included, before
				// the size check. When all encoders are pass-through, the frame is counted as sent
				// and all encoder frames are marked done, so nothing is decoded.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					int encoderCount = 0;
					Iterator<TranscoderWorkerVideoEncoder> it = transcodingSession.getVideoEncoderWorkers().iterator();
					while(it.hasNext())
					{
						TranscoderWorkerVideoEncoder encoder = it.next();
						if (encoder.isPassThrough())
						{
							encoder.addPassThroughPacket(amfPacket);
						}
						else
						{
							encoderCount++;
						}
					}
					if (encoderCount == 0)
					{
						sessionVideo.incDecoderSentFrames();
						sessionVideo.markEncoderAllFramesDone();
						sendFrame = false;
					}
				}
	
				codecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				keyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
	
				// Config packets leave the last-key-frame state alone, so they do not change run's
				// filter decisions.
				if (!codecConfig)
				{
					sessionVideo.setLastDecodeKeyFrame(keyFrame);
				}
	
				data = amfPacket.getData();
				dataSize = amfPacket.getSize();
	
				// The first five bytes are the FLV video tag header; data[0] carries the frame
				// type and codec id, and the payload passed to the native decoder starts at offset
				// 5. Packets with no payload after the header are ignored.
				final int VIDEO_HEADER_SIZE = 5;
				if (dataSize <= VIDEO_HEADER_SIZE)
					return;
	
				long pktTimecode = amfPacket.getAbsTimecode();
				long videoTimecodeOffset = FLVUtils.getVideoTimecodeOffset(amfPacket);
				frameType = FLVUtils.getFrameType(data[0]);
				videoCodec = FLVUtils.getVideoCodec(data[0]);
	
				// The presentation time is the absolute timecode plus the composition offset; for
				// example, 1000 plus 66 gives 1066.
				timecode = pktTimecode + videoTimecodeOffset;
	
				if (codecConfig)
				{
					int videoWidth = 0;
					int videoHeight = 0;
					double frameRate = 0;
					Object decoderConfigInfo = null;
					// Codec 7 is parsed as AVC configuration, and 10 and 11 with the MPEG-4 and
					// MPEG-2 config parsers. Any other codec, or a parse that returns null, leaves
					// width, height and frame rate at 0.
					switch (videoCodec)
					{
						case 7:
						{
							H264CodecConfigInfo avccInfo = H264Utils.decodeAVCC(data, VIDEO_HEADER_SIZE);
							if (avccInfo != null)
							{
								sessionVideo.setDecoderConfigInfo(avccInfo);
	
								MediaCodecInfoVideo ci = new MediaCodecInfoVideo();
								// Keeps a copy of every byte after the header as the codec config
								// stored in the published codec info.
								byte[] configInfoBuffer = new byte[data.length - VIDEO_HEADER_SIZE];
								System.arraycopy(data, VIDEO_HEADER_SIZE, configInfoBuffer, 0, configInfoBuffer.length);
								ci.setCodecId(videoCodec);
								ci.setVideoLevel(avccInfo.levelIDC);
								ci.setVideoProfile(avccInfo.profileIDC);
								ci.setVideoWidth(avccInfo.width);
								ci.setVideoHeight(avccInfo.height);
								ci.setDisplayWidth(avccInfo.displayWidth);
								ci.setDisplayHeight(avccInfo.displayHeight);
								ci.setFrameRate(avccInfo.frameRate);
								ci.setCodecConfig(configInfoBuffer);

								// Encoder setup and buffer allocation use the display dimensions,
								// not the coded frame dimensions.
								videoWidth = avccInfo.displayWidth;
								videoHeight = avccInfo.displayHeight;
								frameRate = avccInfo.frameRate;
	
								sessionVideo.setCodecInfo(ci);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(ci);
							}
							break;
						}
						case 10:
						{
							MPEG4CodecConfigInfo decoderConfigInfo2 = MPEG4Utils.decodeConfigBytes(data, VIDEO_HEADER_SIZE, (data.length - VIDEO_HEADER_SIZE));
							if (decoderConfigInfo2 != null)
							{
								System.out.println(FileChunk.startsWith(44 - -61, "") + decoderConfigInfo2.toString());
								sessionVideo.setDecoderConfigInfo(decoderConfigInfo2);
								
								MediaCodecInfoVideo ci = new MediaCodecInfoVideo();
								byte[] configInfoBuffer = new byte[data.length - VIDEO_HEADER_SIZE];
								System.arraycopy(data, VIDEO_HEADER_SIZE, configInfoBuffer, 0, configInfoBuffer.length);
								ci.setCodecId(videoCodec);
								ci.setVideoLevel(decoderConfigInfo2.level);
								ci.setVideoProfile(decoderConfigInfo2.profile);
								ci.setVideoWidth(decoderConfigInfo2.frameWidth);
								ci.setVideoHeight(decoderConfigInfo2.frameHeight);
								ci.setDisplayWidth(decoderConfigInfo2.displayWidth);
								ci.setDisplayHeight(decoderConfigInfo2.displayHeight);
								ci.setFrameRate(decoderConfigInfo2.frameRate);
								ci.setCodecConfig(configInfoBuffer);
								
								videoWidth = decoderConfigInfo2.displayWidth;
								videoHeight = decoderConfigInfo2.displayHeight;
								frameRate = decoderConfigInfo2.frameRate;
								
								sessionVideo.setCodecInfo(ci);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(ci);
								
							}
							break;
						}
						case 11:
						{
							MPEG2CodecConfigInfo decoderConfigInfo2 = MPEG2Utils.decodeConfigBytes(data, VIDEO_HEADER_SIZE, (data.length - VIDEO_HEADER_SIZE));
							if (decoderConfigInfo2 != null)
							{
								sessionVideo.setDecoderConfigInfo(decoderConfigInfo2);
								
								MediaCodecInfoVideo ci = new MediaCodecInfoVideo();
								byte[] configInfoBuffer = new byte[data.length - VIDEO_HEADER_SIZE];
								System.arraycopy(data, VIDEO_HEADER_SIZE, configInfoBuffer, 0, configInfoBuffer.length);
								ci.setCodecId(videoCodec);
								ci.setVideoLevel(decoderConfigInfo2.level);
								ci.setVideoProfile(decoderConfigInfo2.profile);
								ci.setVideoWidth(decoderConfigInfo2.frameWidth);
								ci.setVideoHeight(decoderConfigInfo2.frameHeight);
								ci.setDisplayWidth(decoderConfigInfo2.displayWidth);
								ci.setDisplayHeight(decoderConfigInfo2.displayHeight);
								ci.setFrameRate(decoderConfigInfo2.frameRate);
								ci.setCodecConfig(configInfoBuffer);
								
								videoWidth = decoderConfigInfo2.displayWidth;
								videoHeight = decoderConfigInfo2.displayHeight;
								frameRate = decoderConfigInfo2.frameRate;
								
								sessionVideo.setCodecInfo(ci);
								liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(ci);
								
							}
							break;
						}
					}
	
					// With no parsed frame rate, the source stream's configured rate is used
					// instead.
					if (frameRate <= 0)
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(758 / 146, "") + liveStreamTranscoder.getContextStr() + Base64.replace("", 119 - 84) + frameRate);
					}				
					// A positive maximum caps the rate by replacing it with the configured source
					// rate. For example, with a maximum of 60, a parsed 120 becomes the configured
					// rate.
					double maxFrameRate = liveStreamTranscoder.getSourceStreamMaxFrameRate();
					if (maxFrameRate > 0 && frameRate > liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = liveStreamTranscoder.getSourceStreamFrameRate();
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(35 * 17, "") + liveStreamTranscoder.getContextStr() + Base64.replace("", 17 * 29) + maxFrameRate + Base64.replace("", 1006 / 220) + frameRate);
					}

					// The native decoder is only created and fed config when at least one encoder
					// exists; creation happens once, on the first such config packet.
					if (sessionVideo.getEncoderCount() > 0)
					{
						if (decoderCreatePending)
						{
                            createDecoder(videoCodec);

                            // Encoder buffers are skipped when the dimensions could not be parsed.
                            if (videoWidth > 0 && videoHeight > 0)
                                allocateEncoderBuffers(videoWidth, videoHeight);

                            // Cleared even if createDecoder only logged failures, so creation is
                            // never retried.
                            decoderCreatePending = false;
						}
	
						// Every config packet is sent to the decoder. On failure, the method
						// returns before encoder setup, so encoderSetupPending stays true and
						// frames stay blocked until a later config packet succeeds.
						nativeResult = nativeSession.videoDecoderDecodeCodecConfig(nativeObj, data, VIDEO_HEADER_SIZE, dataSize - VIDEO_HEADER_SIZE);
						doNativeLogging();
						if (nativeResult != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(841 / 197, "") + nativeResult);
							return;
						}
					}
					
					// Runs once and gives each encoder worker the source dimensions and frame
					// rate, which can be zero when the codec was not parsed.
					if (encoderSetupPending)
					{
						Iterator<TranscoderWorkerVideoEncoder> it = transcodingSession.getVideoEncoderWorkers().iterator();
						while(it.hasNext())
						{
							TranscoderWorkerVideoEncoder encoderWorker = it.next();
							encoderWorker.setSourceVideoParams(videoWidth, videoHeight, frameRate);
	
							encoderWorker.setupEncoder();
						}
						encoderSetupPending = false;
					}

				}
				
				// Config packets return here without polling; ordinary frames return until both
				// setup flags are cleared.
				if (!sendFrame || codecConfig || decoderCreatePending || encoderSetupPending)
					return;
					
				sessionVideo.notifyOnBeforeDecodeFrame(sourceVideoStream, frameCount);
				
				// Recorded before the native add, so a matching entry exists by the time the
				// decoder reports the frame.
				TranscoderDecodedFrame pendingFrame = new TranscoderDecodedFrame();
				pendingFrame.timecode 	= timecode;
				pendingFrame.frameType 	= frameType;
				pendingFrames.add(pendingFrame);

				nativeSession.videoDecoderAddFrame(nativeObj, data, VIDEO_HEADER_SIZE, dataSize - VIDEO_HEADER_SIZE, timecode, frameType);
				doNativeLogging();
				
				// Marks a packet as in process, so run stops popping new packets until the poll
				// loop sees a ready frame or an error.
				sessionVideo.setPacketInProcess(true);
				sessionVideo.notifyOnAfterDecodeFrame(sourceVideoStream, frameCount);
				
				frameCount++;
			}

			// Bit 1 means a frame is ready, 2 means video info, 4 means frame OK, and 8 means end
			// of stream, all in the result flags written by the native decode call.
			TranscoderLongByReference resultFlags = new TranscoderLongByReference();
			boolean resultValid = false;
			TranscoderDecodedFrame pendingFrame = null;
			final long RESULT_FRAME_READY 	= 1;
			final long RESULT_VIDEO_INFO 	= 2;
			final long RESULT_FRAME_OK 		= 4;
			final long RESULT_EOS 			= 8;
			do
			{
				resultFlags.value = 0;
				// The frame number wraps onto the decoder ring; for example, frame 13 with 8 total
				// frames uses slot 5.
				nativeResult = nativeSession.videoDecoderDecode(nativeObj, decoderNextFrame % totalFrames, resultFlags);
				doNativeLogging();

				pendingFrame = null;
				
				// A ready frame or any non-zero result clears the in-process flag and ends the
				// loop, which lets run pop the next packet.
				if ((resultFlags.value & RESULT_FRAME_READY) == RESULT_FRAME_READY || nativeResult != 0)
				{
					sessionVideo.setPacketInProcess(false);
					resultValid = true;
				}
				
				// A frame is delivered only when both the OK and video-info bits are set. The
				// oldest pending entry is tagged with its decoder slot and passed to the scaler
				// under the lock, and this also ends the loop.
				if (((resultFlags.value & RESULT_FRAME_OK) == RESULT_FRAME_OK) && ((resultFlags.value & RESULT_VIDEO_INFO) == RESULT_VIDEO_INFO))
				{
                    if( pendingFrames.size() > 0 ) {
                        pendingFrame = pendingFrames.remove(0);
                    }
                    boolean endOfStream = (((resultFlags.value & RESULT_EOS) == RESULT_EOS) ? true : false);
					synchronized(lock)
					{
						// With no pending entry, nothing is counted or forwarded, but the loop
						// still ends.
						if( pendingFrame != null ) {
							sessionVideo.incDecoderSentFrames();
	
							if (videoScalerWorker != null)
							{
								pendingFrame.decoderNextFrame    = decoderNextFrame;
								videoScalerWorker.addDecodedFrame(pendingFrame);
							}
						}
						resultValid = true;
					}
				}


			}
			while(!resultValid);
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 110 + 6) + e.toString());
			e.printStackTrace();
		}
	}
}
