/*
 * Drives one video output of a live transcoding session. It configures a native encoder for a
 * destination, queues scaled frames or raw pass-through packets, and on its worker thread encodes
 * each queued frame and publishes the result. init must run first: it captures the destination
 * settings and registers an output frame size with the shared session video. setupEncoder then
 * resolves that size to a buffer index and builds the native encoder step by step. Producers
 * append to a queue guarded by the session video lock. run drains that queue and sends output
 * either to the session's packet sorter or straight to the destination publisher, preceded by a
 * codec configuration packet while the destination still asks for one.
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
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Relies on inherited state: lock, active, isRunning, maxCycleCount, the native session handles
 * and runIfNeeded.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase
{
	/**
	 * Destination name used as the key for the per-destination session objects (destination,
	 * sorter sender, encode state) and in the log lines.
	 */
	private String													destinationName		= null;
	private TranscoderStreamDestinationVideo			destinationVideo		= null;
	private TranscoderSessionVideo								sessionVideo			= null;
	private TranscoderSessionDestination				sessionDestination		= null;

	/**
	 * Requested output size registered with the session in init; setupEncoder and
	 * sendVP8CodecConfig look the real size up with it, and it stays null for pass-through or
	 * disabled destinations.
	 */
	private TranscoderVideoFrameSize						frameSize					= null;
	private TranscoderWorkerVideoScaler						scalerWorker				= null;

	/**
	 * Index of this encoder's frame size within the shared encoder buffers; -1 until setupEncoder
	 * finds a matching size holder.
	 */
	private long											encoderFrameIndex			= -1;
	/**
	 * Native encoder handle; -1 until videoEncoderAdd succeeds.
	 */
	private long											encoderHandle				= -1;
	/**
	 * Passed unchanged to videoEncoderSetDefaults; nothing in this class changes it from 0.
	 */
	private long											defaultFlags				= 0;
	private long											videoProfileId				= 0;

	/**
	 * Pending work in arrival order, each entry holding either a scaled frame to encode or a
	 * pass-through packet; every access holds lock, which init takes from the session video.
	 */
	private List<TranscoderEncodeFrameHolder>	frameQueue					= new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean											passThrough					= false;
	private boolean											disabled					= false;
	private int												codecId						= -1;
	/**
	 * Destination-level count of frames dropped between encoded ones; it also divides the frame
	 * rate given to the encoder.
	 */
	private int												skipFrameCount				= 0;

	private TranscoderSessionVideoEncode				sessionVideoEncode			= null;

	@SuppressWarnings("unused")
	private long											lastTimecode				= -1;

	/**
	 * When false, run requests key frames every keyFrameInterval encoded frames instead of letting
	 * the native encoder follow the source.
	 */
	private boolean											keyFrameIntervalFollowSource	= true;
	private int												keyFrameInterval				= 60;

	/**
	 * Passed into every sorter holder built here, tying sorted packets back to this destination.
	 */
	private ITranscoderWorkerSorterSender				sortSenderWorker			= null;

	/**
	 * Must run before setupEncoder and run. It caches the destination's session objects and reads
	 * its settings. Only encoding destinations (neither pass-through nor disabled) register a
	 * frame size with the session video: codec 9 destinations register frame type 4 and all others
	 * frame type 2.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo destinationVideo)
	{
		super.init(liveStreamTranscoder);
		destinationName = destinationVideo.getDestination().getName();
		sessionVideo = transcodingSession.getSessionVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sortSenderWorker = transcodingSession.getSortAdderWorker(destinationName);
		// From here on, queue access and skip bookkeeping synchronize on the same lock the session
		// video hands out, so this worker and other users of that lock exclude each other.
		lock = sessionVideo.getLock();

		// These flags are fixed here; setupEncoder rereads the same values from destinationVideo.
		passThrough = destinationVideo.isPassThrough();
		disabled = destinationVideo.isDisable();

		if (!passThrough && !disabled)
		{
			int				frameType						= 2;
			if (destinationVideo.getCodec() == 9)
				frameType = 4;
			frameSize = new TranscoderVideoFrameSize(destinationVideo.getFrameSizeWidth(), destinationVideo.getFrameSizeHeight(), destinationVideo.getFrameSizeFitMode(), destinationVideo.getCrop(), destinationVideo.getSrcRect(), destinationVideo.getFourcc(), frameType);
			sessionVideo.addEncoderFrameSize(frameSize);
		}
		this.destinationVideo = destinationVideo;
		scalerWorker = transcodingSession.getVideoScalerWorker();
		// The profile is turned into the native id later handed to videoEncoderSetDefaults.
		videoProfileId = TranscoderStreamUtils.videoProfileToId(destinationVideo.getProfile());
		codecId = destinationVideo.getCodec();
		skipFrameCount = destinationVideo.getSkipFrameCount();
		sessionVideoEncode = sessionVideo.getEncode(destinationName);
		keyFrameIntervalFollowSource = destinationVideo.isKeyFrameIntervalFollowSource();
		keyFrameInterval = destinationVideo.getKeyFrameIntervalInterval();
		return;
	}

	/**
	 * Fixed at init; callers use it to decide whether to queue raw packets instead of scaled
	 * frames.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}

	/**
	 * Stores source dimensions and rate on the shared session video under lock; setupEncoder reads
	 * the decoder frame rate stored here.
	 */
	public void setSourceVideoParams(int sourceWidth, int sourceHeight, double frameRate)
	{
		synchronized (lock)
		{
			sessionVideo.setDecoderWidth(sourceWidth);
			sessionVideo.setDecoderHeight(sourceHeight);
			sessionVideo.setDecoderFrameRate(frameRate);
		}
	}

	/**
	 * Builds the native encoder in a fixed order: select the buffer and crop, add the encoder,
	 * then apply defaults, frame rate, bitrate, frame size, key-frame follow and GPU, then the
	 * optional parameters, then initialize. Each step runs only if the previous one returned 0, so
	 * the first failure logs a warning and skips the rest. Whatever the outcome, including an
	 * exception, the encode state is marked set up and the transcoder is notified.
	 */
	public void setupEncoder()
	{
		long result = 0;
		try
		{
			if (!destinationVideo.isPassThrough() && !destinationVideo.isDisable())
			{
				// look up the actual frame size for this encoder
				TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				// Without a holder no encoder is created and encoderFrameIndex stays -1.
				if (frameSizeHolder == null)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(19 * 19, "") + destinationName + FileChunk.startsWith(38 - -28, "") + frameSize.toString());
				}
				else
				{
					encoderFrameIndex = frameSizeHolder.getFrameIndex();
					destinationVideo.setFrameSizeIndex(encoderFrameIndex);

					// set crop in the frame buffer
					int	crop[]	= destinationVideo.getCrop();
					int srcRect[] = destinationVideo.getSrcRect();
					double frameRateDouble = sessionVideo.getDecoderFrameRate();
					// The encoder is told the decimated rate: a 30 fps source with skipFrameCount
					// 2 gives 30 / 3 = 10 fps.
					if (skipFrameCount > 0)
						frameRateDouble = frameRateDouble / (skipFrameCount + 1);
					long[] nativeCrop = null;
					// A crop wins over a source rectangle. Only the first four values are copied
					// into the native long array; a shorter array makes the loop throw, and the
					// outer catch then ends setup.
					if (crop != null)
					{
						nativeCrop = new long[4];
						for (int i = 0; i < 4; i++)
							nativeCrop[i] = crop[i];
						nativeSession.videoEncoderBufferSetCrop(nativeObj, encoderFrameIndex, nativeCrop);
					}
					else if (srcRect != null)
					{
						nativeCrop = new long[4];
						for (int i = 0; i < 4; i++)
							nativeCrop[i] = srcRect[i];
						nativeSession.videoEncoderBufferSetSourceRect(nativeObj, encoderFrameIndex, nativeCrop);
					}

					// create this video encoder
					TranscoderLongByReference encoderHandleRef = new TranscoderLongByReference();
					result = nativeSession.videoEncoderAdd(nativeObj, destinationVideo.getCodec(), destinationVideo.getImplementation(), encoderHandleRef);
					// A failed add leaves encoderHandle at -1 and no later native step runs.
					if (result != 0)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(45 * 45, "") + destinationName + FileChunk.startsWith(-51 + 111, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()));
					}
					else
					{
						// Maps the handle, as text, to the destination name in the session's log
						// context before the next native call.
						encoderHandle = encoderHandleRef.value;
						transcodingSession.addLogContextMap(FileChunk.startsWith(1 - 17, "") + encoderHandle, destinationName);
						doNativeLogging();

						// set encoder presets according to profile
						result = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, videoProfileId, defaultFlags);
						doNativeLogging();
						if (result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 29 - -62) + destinationName + Base64.replace("", 82 + 19) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.replace("", -54 - 1) + result);
						}
						else
						{
							// set the frame rate for this encoder
							result = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, frameRateDouble);
							doNativeLogging();
							if (result != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(612 / 101, "") + destinationName + FileChunk.startsWith(20 - -10, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.startsWith(522 / 154, "") + result);
							}
							else
							{
								// set the bitrate for this encoder
								result = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, destinationVideo.getBitrate());
								doNativeLogging();
								if (result != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(554 / 94, "") + destinationName + FileChunk.startsWith(87 + 5, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.replace("", 5 * 19) + result);
								}
								else
								{
									// pre-set the output width and height
									result = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
									doNativeLogging();
									if (result != 0)
									{
										WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(78 - 43, "") + destinationName + FileChunk.startsWith(13 + 28, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.startsWith(33 - -31, "") + result);
									}
									else
									{
										// tell the encoder whether to follow the source key frames
										result = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, destinationVideo.isKeyFrameIntervalFollowSource() ? 1 : 0);
										doNativeLogging();
										if (result != 0)
										{
											WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 432 / 72) + destinationName + Base64.replace("", 19 + 101) + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.replace("", 963 / 207) + result);
										}
										else
										{
											// set the GPU
											result = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, destinationVideo.getGPUID());
											doNativeLogging();
											if (result != 0)
											{
												WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 41 * 63) + destinationName + FileChunk.startsWith(11 * 35, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.startsWith(27 * 59, "") + result);
											}
											else
											{
												// set the advanced encoding parameters
												Map<String, String>	encodingParameters = destinationVideo.getEncodingParameters();
												// A failure while applying the optional parameters
												// is only logged; unlike the earlier steps, it does
												// not stop the initialization below.
												if (encodingParameters != null && encodingParameters.size() > 0)
												{
													// Parameter names are resolved against the encoder
													// implementation; a null or empty result sends
													// nothing.
													List<TranscoderNativeParameterValue> nativeParameters = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, destinationVideo.getImplementation());
													if (nativeParameters != null && nativeParameters.size() > 0)
													{
														result = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, nativeParameters.toArray(new TranscoderNativeParameterValue[nativeParameters.size()]));
														doNativeLogging();
														if (result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 61 * 63) + destinationName + FileChunk.startsWith(70 + 31, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + Base64.replace("", 532 / 163) + result);
														}
													}
												}

												// log the advanced encoding parameters
												if (destinationVideo.isLogEncodingParameters())
												{
													// Values are read back into this array, and the loop
													// below casts each element to
													// TranscoderNativeParameterHolder for its type,
													// description and value text.
													List<? extends TranscoderNativeParameterValue> nativeParameters = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(destinationVideo.getImplementation(), true);
													if (nativeParameters != null && nativeParameters.size() > 0)
													{
														TranscoderNativeParameterValue[] nativeParameterArray = nativeParameters.toArray(new TranscoderNativeParameterValue[nativeParameters.size()]);
														result = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, nativeParameterArray);
														doNativeLogging();
														if (result != 0)
														{
															WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(49 * 57, "") + destinationName + FileChunk.startsWith(3 - -10, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.startsWith(19 + 39, "") + result);
														}
														else
														{
															WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
															logger.info(Base64.replace("", 25 - 22) + destinationName + FileChunk.startsWith(9 * 15, ""));
															for (int x=0; x<nativeParameterArray.length; x++)
															{
																TranscoderNativeParameterHolder p = (TranscoderNativeParameterHolder)nativeParameterArray[x];
																logger.info(Base64.replace("", 10 + 108) + p.dataTypeToString() + FileChunk.startsWith(853 / 136, "") + p.getDescription());
																logger.info(p.getGroupName() + "" + p.getVariableName() + FileChunk.startsWith(11 * 55, "") + p.valueToString());
															}
														}
													}
												}

												// ask the encoder to initialize itself
												result = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
												doNativeLogging();
												if (result != 0)
												{
													WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(519 / 125, "") + destinationName + FileChunk.startsWith(41 * 61, "") + FLVUtils.videoCodecToString(destinationVideo.getCodec()) + FileChunk.startsWith(-11 - -18, "") + result);
												}
												else
												{
													// Publishes the actual encoder size and the
													// decimated rate on the destination's encode state.
													// The session lock is taken before the encode
													// state's own lock, so other code nesting these two
													// locks needs the same order to avoid deadlock.
													synchronized (lock)
													{
														TranscoderSessionVideoEncode videoEncode = sessionVideo.getEncode(destinationName);
														if (videoEncode != null)
														{
															synchronized (videoEncode.getLock())
															{
																videoEncode.setEncoderWidth((int) frameSizeHolder.getActualWidth());
																videoEncode.setEncoderHeight((int) frameSizeHolder.getActualHeight());
																videoEncode.setEncoderFrameRate(frameRateDouble);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 497 / 155) + destinationName + Base64.replace("", -23 - -58) + result);
		}
		// Reached after success, after any failed step or after an exception, so the setup flag
		// and notification always happen even when no encoder exists.
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}

	/**
	 * Builds one summary of the output: destination and bitrate and, when codec info is set,
	 * codec, profile, level, coded and display size, and frame rate. For codec 7, profile and
	 * level go through the H264Utils string conversions; other codecs print the raw numbers. The
	 * summary is logged only while destinationVideo.getAndSetLogStop() returns false.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoVideo mediaCodecInfoVideo = sessionVideoEncode.getCodecInfo();
		StringBuffer sb = new StringBuffer();

		sb.append(FileChunk.startsWith(560 / 122, "") + destinationName + Base64.replace("", 90 + 24));
		sb.append(FileChunk.startsWith(55 * 7, "") + destinationVideo.getBitrate() + Base64.replace("", 18 + 62));
		if (mediaCodecInfoVideo != null)
		{
			// codec id 7 is H.264
			sb.append(FileChunk.startsWith(25 * 33, "") + FLVUtils.videoCodecToString(mediaCodecInfoVideo.getCodecId()) + Base64.replace("", 338 / 109));
			sb.append(FileChunk.startsWith(41 * 57, "") + (mediaCodecInfoVideo.getCodecId() == 7 ? H264Utils.profileIDCToString(mediaCodecInfoVideo.getVideoProfile()) : mediaCodecInfoVideo.getVideoProfile() + "") + FileChunk.startsWith(671 / 182, ""));
			sb.append(FileChunk.startsWith(119 + 125, "") + (mediaCodecInfoVideo.getCodecId() == 7 ? H264Utils.levelIDCToString(mediaCodecInfoVideo.getVideoLevel()) : mediaCodecInfoVideo.getVideoLevel() + "") + Base64.replace("", 51 - 16));
			sb.append(FileChunk.startsWith(122 + 118, "") + mediaCodecInfoVideo.getVideoWidth() + "" + mediaCodecInfoVideo.getVideoHeight() + FileChunk.startsWith(48 - -25, ""));
			sb.append(FileChunk.startsWith(869 / 140, "") + mediaCodecInfoVideo.getDisplayWidth() + "" + mediaCodecInfoVideo.getDisplayHeight() + Base64.replace("", 48 - -57));
			sb.append(Base64.replace("", -26 - -50) + mediaCodecInfoVideo.getFrameRate());
		}

		if (!destinationVideo.getAndSetLogStop())
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + sb.toString() + "", null, FileChunk.startsWith(794 / 163, ""), "", 200, liveStreamTranscoder.getStreamName());
		}
	}

	/**
	 * Queues an untouched source packet; because it shares frameQueue with scaled frames, it
	 * leaves in arrival order relative to them. runIfNeeded is called while lock is still held.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Queues a scaled frame; run later reports it back to the scaler through markEncoderFrameDone,
	 * whether or not it is encoded.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame encoderFrameIndex)
	{
		synchronized (lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(encoderFrameIndex));
			runIfNeeded();
		}
	}

	/**
	 * An inactive worker reports no work even with frames queued.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;
			return frameQueue.size() > 0;
		}
	}

	/**
	 * setName changes only this field, not the session objects init looked up with the old name.
	 */
	public String getName()
	{
		return destinationName;
	}

	public void setName(String destinationName)
	{
		this.destinationName = destinationName;
		return;
	}

	/**
	 * Wraps one encoded H.264 frame in a five-byte FLV video tag header: codec and frame type,
	 * packet type 1 (coded data), then a 24-bit big-endian composition offset. Example: codecId 7,
	 * frameType 1 and offset 66 give bytes 0x17, 0x01, 0x00, 0x00, 0x42. Returns false only for an
	 * empty packet or an error outside the send; a send failure is logged and still returns true.
	 */
	public boolean sendH264Frame(TranscoderPacket nativePacket)
	{
		boolean result = false;
		try
		{
			// if native buffer does not have any thing, just skip it
			if (nativePacket.buffer == null || nativePacket.len <= 0)
				return result;

			long timecodeOffset = nativePacket.timecodeOffset;
			byte[] videoBody = new byte[5];
			videoBody[0] = (byte) (codecId + (nativePacket.frameType << 4));
			videoBody[1] = 1;
			// Only the low 24 bits are kept; a negative offset keeps its two's-complement low
			// bits, so -1 becomes 0xFF 0xFF 0xFF.
			videoBody[2] = (byte) ((timecodeOffset >> 16) & 0xFF);
			videoBody[3] = (byte) ((timecodeOffset >> 8) & 0xFF);
			videoBody[4] = (byte) ((timecodeOffset >> 0) & 0xFF);

			try
			{
				// hand the packet to the sorter if there is one, otherwise publish it directly
				TranscoderPacketSorterSession	sorterSession = transcodingSession.getPacketSorter();
				// With a sorter, header and payload become two fragments of one holder stamped
				// with the packet timecode. Without one, they are written to the publisher under
				// the destination lock.
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSenderWorker, AMFPacket.TYPE_VIDEO, nativePacket.timecode);
					sorterHolder.addFragment(videoBody, 0, videoBody.length);
					sorterHolder.addFragment(nativePacket.buffer, 0, (int) nativePacket.len);
					sorterSession.addVideoPacket(destinationName, sorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							// The publisher is told the summed length of header plus payload
							// before the two incremental writes, so both writes must add up
							// exactly to it.
							publisher.startVideoData((int) (videoBody.length + nativePacket.len), nativePacket.timecode);
							publisher.addVideoDataInc(videoBody, 0, videoBody.length);
							publisher.addVideoDataInc(nativePacket.buffer, 0, (int) nativePacket.len);

						}
					}
				}
			}
			catch (Exception e)
			{
				// This inner catch logs a failed send but lets result become true, so run never
				// retries the frame.
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 201 / 65) + destinationName + FileChunk.startsWith(117 - 21, "") + e.toString());
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(17 * 11, "") + destinationName + FileChunk.startsWith(52 - 43, "") + e.toString());
		}

		return result;
	}

	/**
	 * Same framing as sendH264Frame except the composition offset bytes are always zero; for
	 * example, codecId 8 with frame type 1 gives 0x18, 0x01, 0, 0, 0.
	 */
	public boolean sendVP8Frame(TranscoderPacket nativePacket)
	{
		boolean result = false;
		try
		{
			// if native buffer does not have any thing, just skip it
			if (nativePacket.buffer == null || nativePacket.len <= 0)
				return result;

			byte[] videoBody = new byte[5];
			videoBody[0] = (byte) (codecId + (nativePacket.frameType << 4));
			videoBody[1] = 1;
			videoBody[2] = 0;
			videoBody[3] = 0;
			videoBody[4] = 0;

			try
			{
				// hand the packet to the sorter if there is one, otherwise publish it directly
				TranscoderPacketSorterSession	sorterSession = transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSenderWorker, AMFPacket.TYPE_VIDEO, nativePacket.timecode);
					sorterHolder.addFragment(videoBody, 0, videoBody.length);
					sorterHolder.addFragment(nativePacket.buffer, 0, (int) nativePacket.len);
					sorterSession.addVideoPacket(destinationName, sorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int) (nativePacket.len + videoBody.length), nativePacket.timecode);
							publisher.addVideoDataInc(videoBody, 0, videoBody.length);
							publisher.addVideoDataInc(nativePacket.buffer, 0, (int) nativePacket.len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 49 * 13) + destinationName + Base64.replace("", 55 * 21) + e.toString());
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 51 - 11) + destinationName + FileChunk.startsWith(899 / 196, "") + e.toString());
		}

		return result;
	}

	/**
	 * H.263 output gets only the one-byte codec and frame-type header before the payload; for
	 * example, codecId 9 with frameType 2 gives 9 + 32 = 0x29.
	 */
	public boolean sendH263Frame(TranscoderPacket nativePacket)
	{
		boolean result = false;
		try
		{
			// if native buffer does not have any thing, just skip it
			if (nativePacket.buffer == null || nativePacket.len <= 0)
				return result;

			byte[] videoBody = new byte[1];
			videoBody[0] = (byte) (codecId + (nativePacket.frameType << 4));

			try
			{
				// hand the packet to the sorter if there is one, otherwise publish it directly
				TranscoderPacketSorterSession	sorterSession = transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSenderWorker, AMFPacket.TYPE_VIDEO, nativePacket.timecode);
					sorterHolder.addFragment(videoBody, 0, videoBody.length);
					sorterHolder.addFragment(nativePacket.buffer, 0, (int) nativePacket.len);
					sorterSession.addVideoPacket(destinationName, sorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData((int) (nativePacket.len + videoBody.length), nativePacket.timecode);
							publisher.addVideoDataInc(videoBody, 0, videoBody.length);
							publisher.addVideoDataInc(nativePacket.buffer, 0, (int) nativePacket.len);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 103 - 94) + destinationName + Base64.replace("", 27 * 19) + e.toString());
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 75 + 2) + destinationName + FileChunk.startsWith(21 * 5, "") + e.toString());
		}

		return result;
	}

	/**
	 * Forwards a queued source packet unchanged, stamped with its absolute timecode. With no
	 * sorter it uses the publisher's single-call addVideoData instead of the start and increment
	 * sequence. Returns false only if an exception is thrown.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean result = false;
		try
		{
			TranscoderPacketSorterSession	sorterSession = transcodingSession.getPacketSorter();
			if (sorterSession != null)
			{
				TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSenderWorker, AMFPacket.TYPE_VIDEO, packet.getAbsTimecode());
				sorterHolder.addFragment(packet.getData(), 0, packet.getSize());
				sorterSession.addVideoPacket(destinationName, sorterHolder);
			}
			else
			{
				synchronized (sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
				}
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(103 + 16, "") + destinationName + FileChunk.startsWith(771 / 174, "") + e.toString());
		}
		return result;
	}

	/**
	 * Always reports success without sending anything, so run clears the pending-config flag and
	 * publishes the first frame at once.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket nativePacket)
	{
		boolean result = true;
		return result;
	}

	/**
	 * Builds VP8 codec info from the registered output size rather than from the bitstream, stores
	 * it on the encode state and destination, notifies listeners, then sends a WebM track packet.
	 * If no size holder exists, the dereference throws, the outer catch logs, and the false result
	 * keeps the config pending for the next frame.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket nativePacket)
	{
		boolean result = false;
		try
		{
			MediaCodecInfoVideo			mediaCodecInfoVideo = new MediaCodecInfoVideo();
			TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
			// codec id 8 is VP8
			mediaCodecInfoVideo.setCodecId(8);
			mediaCodecInfoVideo.setVideoWidth((int) frameSizeHolder.getActualWidth());
			mediaCodecInfoVideo.setVideoHeight((int) frameSizeHolder.getActualHeight());
			mediaCodecInfoVideo.setDisplayWidth((int) frameSizeHolder.getActualWidth());
			mediaCodecInfoVideo.setDisplayHeight((int) frameSizeHolder.getActualHeight());
			double frameRateDouble = sessionVideo.getDecoderFrameRate();
			// Same decimated rate as setupEncoder; a zero or negative result leaves the frame rate
			// unset.
			if (skipFrameCount > 0)
				frameRateDouble = frameRateDouble / (skipFrameCount + 1);
			if (frameRateDouble > 0)
				mediaCodecInfoVideo.setFrameRate(frameRateDouble);

			sessionVideoEncode.setCodecInfo(mediaCodecInfoVideo);
			sessionDestination.updateEncodeCodecInfoVideo(nativePacket.timecode, mediaCodecInfoVideo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, mediaCodecInfoVideo);

			this.logCodecInfo();

			// The first five bytes of the returned track are then overwritten with a video tag
			// header.
			byte[] webmVideoTrack = WebMUtils.videoCodecConfigToWebMTrack(mediaCodecInfoVideo, 0, 5);
			// key frame flag in the high nibble, VP8 codec id in the low nibble
			webmVideoTrack[0] = 24;
			// Bytes 1 to 4 are zero, so the header reads 0x18 00 00 00 00, since 24 = 1 × 16 + 8.
			webmVideoTrack[1] = 0;
			webmVideoTrack[2] = 0;
			webmVideoTrack[3] = 0;
			webmVideoTrack[4] = 0;
			try
			{
				// hand the packet to the sorter if there is one, otherwise publish it directly
				TranscoderPacketSorterSession	sorterSession = transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSenderWorker, AMFPacket.TYPE_VIDEO, nativePacket.timecode);
					sorterHolder.addFragment(webmVideoTrack, 0, webmVideoTrack.length);
					sorterSession.addVideoPacket(destinationName, sorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(webmVideoTrack.length, nativePacket.timecode);
							publisher.addVideoDataInc(webmVideoTrack, 0, webmVideoTrack.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(773 / 153, "") + destinationName + Base64.replace("", 26 + 16) + e.toString());
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(-42 - 43, "") + destinationName + Base64.replace("", 33 * 43) + e.toString());
		}
		return result;
	}

	/**
	 * Derives the H.264 configuration from an encoded frame: parameter sets are pulled from the
	 * frame, packed into an AVCC record and decoded back for profile, level, sizes and rate. Any
	 * null along the way returns false. The config then stays pending, so run drops this frame and
	 * retries with the next one.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket nativePacket)
	{
		boolean result = false;
		try
		{
			if (nativePacket.buffer == null || nativePacket.len <= 0)
				return result;

			// convert to avcc
			RTPPacketCodecConfigInfo configInfo = H264Utils.extractCodecConfigFromFrame(nativePacket.buffer, 0, (int) nativePacket.len);
			if (configInfo == null)
				return result;
			byte[] avcc = H264Utils.codecConfigInfoToAVCC(configInfo);
			if (avcc == null)
				return result;

			// update codec info
			H264CodecConfigInfo h264CodecConfigInfo = H264Utils.decodeAVCC(avcc, 0);
			if (h264CodecConfigInfo == null)
				return result;
			MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
			// codec id 7 is H.264
			mediaCodecInfoVideo.setCodecId(7);
			mediaCodecInfoVideo.setVideoLevel(h264CodecConfigInfo.levelIDC);
			mediaCodecInfoVideo.setVideoProfile(h264CodecConfigInfo.profileIDC);
			mediaCodecInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
			mediaCodecInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
			mediaCodecInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
			mediaCodecInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
			mediaCodecInfoVideo.setFrameRate(h264CodecConfigInfo.frameRate);
			mediaCodecInfoVideo.setCodecConfig(avcc);
			// The codec info is stored and announced before the config packet goes out, so
			// listeners see it even if publishing then fails.
			sessionVideoEncode.setCodecInfo(mediaCodecInfoVideo);
			sessionDestination.updateEncodeCodecInfoVideo(nativePacket.timecode, mediaCodecInfoVideo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, mediaCodecInfoVideo);

			this.logCodecInfo();

			// send the codec config packet as a key frame
			int timecodeOffset = 0;
			byte[] videoBody = new byte[5];
			// Byte 0 forces the key-frame type, codecId 7 + 16 = 23 (0x17); byte 1 is 0, the FLV
			// AVC sequence-header packet type; and the offset stays zero.
			videoBody[0] = (byte) (codecId + 16);
			videoBody[1] = 0;
			videoBody[2] = (byte) ((timecodeOffset >> 16) & 0xFF);
			videoBody[3] = (byte) ((timecodeOffset >> 8) & 0xFF);
			videoBody[4] = (byte) (timecodeOffset & 0xFF);

			try
			{
				// hand the packet to the sorter if there is one, otherwise publish it directly
				TranscoderPacketSorterSession	sorterSession = transcodingSession.getPacketSorter();
				if (sorterSession != null)
				{
					TranscoderPacketSorterHolder sorterHolder = new TranscoderPacketSorterHolder(sortSenderWorker, AMFPacket.TYPE_VIDEO, nativePacket.timecode);
					sorterHolder.addFragment(videoBody, 0, videoBody.length);
					sorterHolder.addFragment(avcc, 0, avcc.length);
					sorterSession.addVideoPacket(destinationName, sorterHolder);
				}
				else
				{
					synchronized (sessionDestination.getLock())
					{
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null)
						{
							publisher.startVideoData(videoBody.length + avcc.length, nativePacket.timecode);
							publisher.addVideoDataInc(videoBody, 0, videoBody.length);
							publisher.addVideoDataInc(avcc, 0, avcc.length);
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 7 * 27) + destinationName + FileChunk.startsWith(676 / 114, "") + e.toString());
			}
			result = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 179 / 36) + destinationName + FileChunk.startsWith(116 + 26, "") + e.toString());
		}

		return result;
	}

	/**
	 * Sets the video codec id on the publisher's stream under the destination lock; with no
	 * publisher nothing happens. run calls it before each codec-config attempt.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized (sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishVideoCodecId(codecId);
		}
	}

	/**
	 * Drains frameQueue in batches. Each pass takes one entry under lock, then encodes or forwards
	 * it outside the lock, so producers are not blocked during native calls. After each entry,
	 * pass-through packets are forwarded and sessionDestination.sendOnMetadataUpdate runs. The
	 * loop exits when the worker is inactive, the queue is empty, or maxCycleCount + 1 entries
	 * have been taken, clearing isRunning and calling runIfNeeded while still holding lock.
	 */
	@Override
	public void run()
	{
		int cycleCount = 0;
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder frame = null;
				synchronized (lock)
				{
					boolean isStopping = false;

					// cycleCount counts taken entries: with maxCycleCount 10, an eleventh entry is
					// processed before the check 11 > 10 stops the run.
					if (!active || cycleCount > maxCycleCount)
						isStopping = true;
					else
					{
						// if there are frames pending, pull one off the queue and write it
						if (frameQueue.size() > 0)
						{
							// Taking the head keeps first-in first-out order, so pass-through
							// packets and encoded frames leave in the order they were queued.
							frame = frameQueue.remove(0);
							cycleCount++;
						}
						else
							isStopping = true;
					}

					// The stop decision and the clearing of isRunning happen inside the same lock
					// producers use, so a frame added meanwhile is seen by the following
					// runIfNeeded.
					if (isStopping)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// a scaled frame is ready for this encoder
				if (frame.encoderNextFrame != null)
				{
					{
						boolean encodeFrame = true;

						// check if we should skip this frame and update the session
						// skip frames as specified by group skip frame and this destination skip frame
						// must be here because we need to update skipping frame session var
						// even for disabled destinations
						synchronized (lock)
						{
							// Decimation uses this destination's skip count plus the encode
							// state's own count, and the running framesSkipped lives on
							// sessionVideoEncode. Example with denominator 2 and no key frames:
							// skip (count 1), skip (count 2), encode and reset to 0, so one frame
							// in three is encoded. A key frame is always encoded and resets the
							// counter.
							int skipFrameDenominator = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
							boolean keyFramesOnlyFlag = sessionVideoEncode.isKeyFramesOnly();
							int framesSkipped = sessionVideoEncode.getFramesSkipped();
							// frame type 1 is a key frame
							if (keyFramesOnlyFlag)
							{
								// In key-frames-only mode every non-key frame is dropped and the
								// skip counter is held at 0.
								if (frame.encoderNextFrame.frameType != 1)
									encodeFrame = false;
								framesSkipped = 0;
							}
							else if (skipFrameDenominator > 0)
							{
								if (frame.encoderNextFrame.frameType == 1 || framesSkipped >= skipFrameDenominator)
									framesSkipped = 0;
								else
								{
									encodeFrame = false;
									framesSkipped++;
								}
							}
							else
								framesSkipped = 0;
							// Disabled destinations still run the counter above but never encode.
							if (disabled)
								encodeFrame = false;
							sessionVideoEncode.setFramesSkipped(framesSkipped);
						}

						// Whether this block encodes, skips or throws inside its catch, the scaler
						// is told afterwards that this frame is done.
						if (encodeFrame)
						{
							try
							{
								// array for the encoded frames
								List<TranscoderPacket> encodedFrames = new ArrayList<TranscoderPacket>();
	
								// encode the frame
								long keyFrameFlag = 0;
								long encoderFrameNumber = incFrameCount();
								// When not following the source, a frame number that is a multiple
								// of keyFrameInterval requests a key frame (flag 1) and the others
								// pass flag 2; with an interval of 60, frame 120 gets 1 and frame
								// 121 gets 2. A zero interval throws ArithmeticException, which
								// the catch below logs, so nothing from this frame is sent.
								// Following the source passes 0.
								if (keyFrameIntervalFollowSource != true)
									keyFrameFlag = (encoderFrameNumber % keyFrameInterval) == 0 ? 1 : 2;
	
								// notify before encoding the frame with encoderFrameNumber
								sessionVideoEncode.notifyOnBeforeEncodeFrame(destinationVideo, encoderFrameNumber);

								// The scaler frame number is folded into a buffer slot; frame 13
								// with 8 total encoder frames reads slot 5. A non-zero result is
								// only logged, and encoded frames are still collected.
								long addFrameResult = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, frame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, keyFrameFlag);
								doNativeLogging();
								if (addFrameResult != 0)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.replace("", 27 * 43) + destinationName + FileChunk.startsWith(33 + 38, "") + addFrameResult);
	
								// get the encoded frames
								long getEncodedFramesResult = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, encodedFrames);
								doNativeLogging();
	
								if (getEncodedFramesResult != 0)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(FileChunk.startsWith(46 - 7, "") + destinationName + Base64.replace("", 111 + 37) + getEncodedFramesResult);

								// process frame grab handlers
								if (destinationVideo.isFrameGrabAvailable())
								{
									// get all frame grab handler objects
									List<TranscoderFrameGrabHolder> grabList = destinationVideo.getAndClearPendingFrameGrabs();
									// Each pending grab copies the same buffer slot at its own
									// requested size. Only if bytes came back is it finished on
									// the virtual host's handler thread pool, so the encode loop
									// does not wait for it.
									for(TranscoderFrameGrabHolder grab : grabList)
									{
										// intermediate object for frame grabber
										TranscoderNativeVideoFrame grabVideoFrame = new TranscoderNativeVideoFrame();
										grabVideoFrame.setWidth(grab.width);
										grabVideoFrame.setHeight(grab.height);

										// copy the frame from the encoder buffer into grabVideoFrame
										nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, frame.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, grabVideoFrame);
										
										// only if the frame was grabbed
										if(grabVideoFrame.bytes != null)
										{
											// create runner
											TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(grab, grabVideoFrame);

											// add the runner to thread pool
											liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
										}
									}
								}

								// notify after encoding the frame with encoderFrameNumber
								sessionVideoEncode.notifyOnAfterEncodeFrame(destinationVideo, encoderFrameNumber);

								// send the encoded frames
								for (TranscoderPacket encodedFrame : encodedFrames)
								{
									// see if the codec config still has to be sent
									boolean sendPublisherCodecConfigVideoTmp = sessionDestination.isSendPublisherCodecConfigVideo();

									// While the destination still wants codec config, each encoded
									// frame first attempts it. On success the flag clears and that
									// same frame is then sent; on failure the frame is dropped and
									// the next frame tries again. Unknown codec ids clear the flag
									// but match no sender, so nothing is published for them.
									if (sendPublisherCodecConfigVideoTmp)
									{
										setPublishCodec(codecId);
										// 7 is H.264, 8 is VP8, 9 is H.263
										switch (codecId)
										{
										case 7:
											if (sendH264CodecConfig(encodedFrame))
												sendPublisherCodecConfigVideoTmp = false;
											break;
										case 8:
											if (sendVP8CodecConfig(encodedFrame))
												sendPublisherCodecConfigVideoTmp = false;
											break;
										case 9:
											if (sendH263CodecConfig(encodedFrame))
												sendPublisherCodecConfigVideoTmp = false;
											break;
										default:
											sendPublisherCodecConfigVideoTmp = false;
											break;
										}
										// The outcome is stored on the destination, so the attempt
										// stops once it has succeeded.
										sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfigVideoTmp);
									}

									if (!sendPublisherCodecConfigVideoTmp)
									{
										switch (codecId)
										{
										case 7:
											sendH264Frame(encodedFrame);
											break;
										case 8:
											sendVP8Frame(encodedFrame);
											break;
										case 9:
											sendH263Frame(encodedFrame);
											break;
										default:
											break;
										}
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.startsWith(21 * 3, "") + destinationName + FileChunk.startsWith(569 / 127, "") + e.toString());
							}
						}
					}
					// mark a video scaling worker frame done
					scalerWorker.markEncoderFrameDone(frame.encoderNextFrame.encoderNextFrame);
				}

				// forward a pass-through packet
				if (frame.packet != null)
					sendPassThroughPacket(frame.packet);

				// send meta data update, if needed
				sessionDestination.sendOnMetadataUpdate();
			}
			catch (Exception e)
			{
				// An exception elsewhere in an iteration is logged with its stack trace, and the
				// loop moves on to the next entry instead of ending the worker.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace("", 23 + 107) + e.toString());
				e.printStackTrace();
			}
		}
	}
}
