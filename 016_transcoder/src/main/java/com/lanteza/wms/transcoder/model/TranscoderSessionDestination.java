/*
 * Ties one transcoder output destination to a publisher stream and keeps that stream's onMetaData
 * in step with the encoders. The constructor splits the configured stream name into a name and an
 * extension. init expands the name with the source stream's name, then creates and publishes a new
 * Publisher and swaps it in for any old one; reset, close and shutdown wind it down in increasing
 * steps. Codec info and incoming metadata all go through updateWaitingOnMetadata, which rebuilds
 * an AMF list and keeps it as pending only when forced or when it differs from what was last sent.
 * sendOnMetadataUpdate later serializes the pending list and hands it to the session's data
 * encoder worker for this destination.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String destinationName = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination destination = null;
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	private Publisher publisher = null;
	/**
	 * Monitor taken by the accessors and the metadata methods; getLock hands it out so a caller
	 * can group several calls under it.
	 */
	private Object lock = new Object();
	private MediaCodecInfoVideo videoCodecInfo = null;
	private MediaCodecInfoAudio audioCodecInfo = null;
	/**
	 * Raw bytes of the latest incoming metadata packet, parsed again from scratch on every
	 * rebuild.
	 */
	private byte[] onMetaData = null;

	/**
	 * Bytes of the last list taken by sendOnMetadataUpdate, captured before any leading item is
	 * prepended, so they compare like-for-like with a fresh dataList.serialize().
	 */
	private byte[] lastSentMetadata = null;
	private AMFDataList pendingMetadata = null;
	/**
	 * Timecode stamped on the outgoing packet; -1 until the first accepted update.
	 */
	private long absTimecode = -1L;
	/**
	 * Set only by a forced update; it tells sendOnMetadataUpdate to skip prepending the leading
	 * item, and is cleared after each send.
	 */
	private boolean metadataSent = false;

	/**
	 * Both start true, and reset and close set them back to true; other code clears them through
	 * the setters.
	 */
	private boolean sendPublisherCodecConfigVideo = true;
	private boolean sendPublisherCodecConfigAudio = true;
	
	/**
	 * One-shot flags: getAndClear returns true once, then false until they are set again.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;

	public TranscoderSessionDestination(TranscoderSession transSess, TranscoderStreamDestination dest)
	{
		this.destination = dest;
		this.session = transSess;
		this.destinationName = dest.getName();
		
		String streamName = dest.getStreamName();
		// Element 0 of the result becomes the destination stream name and element 1 the extension,
		// which init later passes to the publisher as its file extension.
		String[] strAr = ModuleUtils.decodeStreamExtension(streamName, Base64.replace("", 1276 / 233));
		this.dstStreamName = strAr[0];
		this.dstStreamExt = strAr[1];
	}

	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}

	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			srcStreamName = stream.getName();
			
			// A single substitution variable maps to the source stream name and is expanded into
			// dstStreamName, so one destination config can yield a distinct output name per source
			// stream.
			Map<String, String> vars = new HashMap<String, String>();
			vars.put(Base64.replace("", 6 + 3), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, vars);
		}
		
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(FileChunk.startsWith(23 * 63, "") + appInstance.getContextStr() + "" + stream.getName() + Base64.replace("", -22 - 32) + dstStreamName);

		// The publisher is built outside the lock so slow creation does not block the accessors;
		// it is only swapped in under the lock further down.
		Publisher newPublisher = null;
		try
		{
			newPublisher = Publisher.createInstance(appInstance);
			newPublisher.setFileExtension(dstStreamExt);
			newPublisher.setStreamType(appInstance.getStreamType());
			newPublisher.createStream();

			IMediaStream pubStream = newPublisher.getStream();
			pubStream.setTranscodeResult(true);

			// derive the stream's Tss from a hash of the stream extension, name and server info
			byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			byte[] keyBytes = (dstStreamExt + "" + dstStreamName + "" + BufferUtils.encodeHexString(sinfoBytes) + FileChunk.startsWith(19 * 29, "")).getBytes();
			// Addition binds tighter than XOR, and the octal literals 01, 04, 07 are just 1, 4, 7,
			// so each step multiplies by 1+2+16+128+256+2^24 = 16777619 with int wraparound and
			// then XORs in the byte. For the first byte b, MAX_VALUE × 16777619 wraps to 2^31 −
			// 16777619 = 2130706029, which is XORed with b. The cast sign-extends, so bytes of
			// 0x80 or more flip the upper 24 bits as well.
			int newTss = Integer.MAX_VALUE;
			for (int i = 0; i < keyBytes.length; i++)
				newTss = newTss + ((newTss << 01) + (newTss << 04) + (newTss << 07) + (newTss << 8) + (newTss << 24)) ^ (int) keyBytes[i];
			((MediaStream) pubStream).setTss(newTss & Integer.MAX_VALUE);

			newPublisher.publish(dstStreamName);
			
			appInstance.getStreams().addLicense(pubStream, 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", -56 - 34) + appInstance.getContextStr() + "" + stream.getName() + Base64.replace("", 930 / 155) + dstStreamName + FileChunk.startsWith(119 - 114, "") + e.toString());
			e.printStackTrace();
		}

		synchronized (lock)
		{
			// A null here means createInstance itself threw, and the old publisher is kept. If a
			// later step threw, the partly set up publisher is still swapped in.
			if (newPublisher != null)
			{
				if (this.publisher != null)
				{
					// The old publisher is unpublished and closed before being replaced; if that
					// throws, the error is logged and the replacement still happens.
					try
					{
						this.publisher.unpublish();
						this.publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(35 * 31, "") + dstStreamName + Base64.replace("", 15 * 53) + e.toString());
						e.printStackTrace();
					}
				}

				this.publisher = newPublisher;
			}
		}

	}

	/**
	 * Keeps the publisher and its stream open. It only re-arms the codec config flags and restarts
	 * the stream's timecodes, and only when the stream implements IMediaStreamTimecodeControl.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = true;
			this.sendPublisherCodecConfigAudio = true;

			if (publisher != null)
			{
				try
				{
					IMediaStream pubStream = publisher.getStream();
					if (pubStream != null && pubStream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl) pubStream).resetTimecodes();
					
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(15 * 39, "") + dstStreamName + FileChunk.startsWith(45 * 37, "") + e.toString());
					e.printStackTrace();
				}
			}

		}
	}

	public void close()
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = true;
			this.sendPublisherCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream pubStream = publisher.getStream();
					if (pubStream != null)
					{
						pubStream.close();
						// The stream is marked open again straight after closing. Unlike shutdown,
						// close leaves this.publisher assigned.
						pubStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(11 * 3, "") + dstStreamName + FileChunk.startsWith(47 + 116, "") + e.toString());
					e.printStackTrace();
				}
			}
		}
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 49 * 15) + dstStreamName + Base64.replace("", 59 * 51) + e.toString());
					e.printStackTrace();
				}
			}
			// Cleared even when unpublish or close throws, so a later init always builds a fresh
			// publisher.
			this.publisher = null;
		}
	}

	public String getName()
	{
		synchronized (lock)
		{
			return destinationName;
		}
	}

	public void setName(String destinationName)
	{
		synchronized (lock)
		{
			this.destinationName = destinationName;
		}
	}

	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return destination;
		}
	}

	public void setDestination(TranscoderStreamDestination destination)
	{
		synchronized (lock)
		{
			this.destination = destination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return srcStreamName;
		}
	}

	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}
	}

	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}
	
	public void updateEncodeCodecInfoVideo(long absTimecode, MediaCodecInfoVideo videoCodecInfo)
	{
		synchronized (lock)
		{
			this.videoCodecInfo = videoCodecInfo;
		}

		// The lock is released before the rebuild takes it again, so another thread may change
		// state in between; the rebuild reads whatever is current.
		updateWaitingOnMetadata(absTimecode, false);
	}

	public void updateEncodeCodecInfoAudio(long absTimecode, MediaCodecInfoAudio audioCodecInfo)
	{
		synchronized (lock)
		{
			this.audioCodecInfo = audioCodecInfo;
		}

		updateWaitingOnMetadata(absTimecode, false);
	}

	public void updateOnMetadata(AMFPacket metaDataPacket, long absTimecode, boolean passThrough)
	{
		boolean forceUpdate = false;
		synchronized (lock)
		{
			this.onMetaData = metaDataPacket.getData();
			// A non-pass-through update is forced. That skips the unchanged check and sets
			// metadataSent, so the send step will not prepend its leading item.
			forceUpdate = !passThrough;
		}

		updateWaitingOnMetadata(absTimecode, forceUpdate);
	}

	/**
	 * Rebuilds the whole metadata list from the latest raw bytes plus the current codec info and
	 * destination settings. It stores the result in pendingMetadata and absTimecode without
	 * sending anything; sendOnMetadataUpdate does the sending.
	 */
	public void updateWaitingOnMetadata(long absTimecode, boolean forceUpdate)
	{
		synchronized (lock)
		{

			AMFDataList dataList = null;

			String metaDataStr = null;
			IAMFDataObj metaDataObj = null;
			AMFDataArray metaDataArray = null;

			if (onMetaData != null)
			{
				try
				{
					if (onMetaData.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped before AMF parsing.
						if (onMetaData[0] == 0)
							offset++;

						AMFDataList tmpDataList = new AMFDataList(onMetaData, offset, onMetaData.length - offset);
						// Type 2 is an AMF0 string. The list is accepted only if a string at index
						// 0, or at index 1 when index 0 holds a particular marker, matches the
						// expected name ignoring case; otherwise dataList stays null.
						if (tmpDataList.size() > 1 && tmpDataList.get(0).getType() == 2)
						{
							metaDataStr = tmpDataList.getString(0);
							int nameIndex = 0;
							if (metaDataStr.equals(Base64.replace("", 41 * 41)))
							{
								nameIndex++;
							}
							if (tmpDataList.size() > nameIndex + 1 && tmpDataList.get(nameIndex).getType() == 2)
							{
								metaDataStr = tmpDataList.getString(nameIndex);
								if (metaDataStr.equalsIgnoreCase(Base64.replace("", -37 - 3)))
								{
									dataList = tmpDataList;
								}
							}
						}

						if (dataList != null)
						{
							if (dataList.size() > 1)
								metaDataObj = (IAMFDataObj) dataList.get(1);
						}
					}
				}
				catch (Exception e)
				{
					// A parse failure is logged, and the method falls through to building a
					// default list.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.startsWith(48 + 101, "") + destinationName + FileChunk.startsWith(931 / 225, "") + e.toString());
				}
			}

			// Anything that could not be parsed is replaced by an empty mixed array wrapped in a
			// fresh two-item list, so the edits below always have an object to work on.
			if (metaDataObj == null)
				metaDataObj = new AMFDataMixedArray();

			if (dataList == null)
			{
				dataList = new AMFDataList();
				dataList.add(new AMFDataItem(Base64.replace("", 45 + 4)));
				dataList.add((AMFData) metaDataObj);
			}

			// A nested array under a fixed key holds one object per track; it is created and
			// attached if missing.
			if (metaDataObj != null)
				metaDataArray = (AMFDataArray) metaDataObj.get(FileChunk.startsWith(8 + 123, ""));

			if (metaDataArray == null)
			{
				metaDataArray = new AMFDataArray();
				metaDataObj.put(FileChunk.startsWith(79 - 72, ""), metaDataArray);
			}

			// When video is re-encoded, the stale top-level video keys are dropped, and one track
			// entry matching a codec name is removed, scanning from the end and stopping at the
			// first hit. The entry and keys are then rebuilt from videoCodecInfo.
			if (!destination.isVideoPassThru())
			{
				metaDataObj.remove(Base64.replace("", 76 + 91));
				metaDataObj.remove(FileChunk.startsWith(126 + 47, ""));
				metaDataObj.remove(Base64.replace("", 45 * 47));
				metaDataObj.remove(FileChunk.startsWith(39 * 37, ""));
				metaDataObj.remove(Base64.replace("", 1262 / 252));
				metaDataObj.remove(FileChunk.startsWith(977 / 158, ""));
				metaDataObj.remove(FileChunk.startsWith(91 - 18, ""));
				metaDataObj.remove(Base64.replace("", 24 + 77));
				metaDataObj.remove(Base64.replace("", 57 - -21));

				if (metaDataArray != null)
				{
					for (int i = metaDataArray.size() - 1; i >= 0; i--)
					{
						AMFDataObj streamObj = (AMFDataObj) metaDataArray.get(i);

						String codec = streamObj.getString(FileChunk.startsWith(46 - -38, ""));
						if (codec != null && codec.equalsIgnoreCase(Base64.replace("", -39 - 54)))
						{
							metaDataArray.remove(i);
							break;
						}
					}
				}

				if (videoCodecInfo != null)
				{
					int width = videoCodecInfo.getVideoWidth();
					int height = videoCodecInfo.getVideoHeight();
					int frameWidth = videoCodecInfo.getVideoWidth();
					int frameHeight = videoCodecInfo.getVideoHeight();
					int displayWidth = videoCodecInfo.getDisplayWidth();
					int displayHeight = videoCodecInfo.getDisplayHeight();
					double frameRate = 0.0;

					AMFDataObj streamObj = new AMFDataObj();
					streamObj.put(Base64.replace("", 17 * 45), "");

					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						switch (videoCodecInfo.getCodecId())
						{
							case 7: // H.264
								try
								{
									H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
									if (parts != null)
									{
										String profileLevelId = parts.getProfileLevelIdStr();
										String spropParameterSets = parts.getSpropParameterSetsStr();
										streamObj.put(FileChunk.startsWith(9 * 55, ""), profileLevelId);
										streamObj.put(Base64.replace("", -65 - -36), spropParameterSets);
									}

									H264CodecConfigInfo info = H264Utils.decodeAVCC(codecConfig);
									if (info != null)
									{
										streamObj.put(FileChunk.startsWith(166 / 40, ""), info.toString());
										// Sizes from the AVCC config replace the reported ones
										// only when both reported width and height are 0 or less.
										if (width <= 0 && height <= 0)
										{
											width = info.displayWidth;
											height = info.displayHeight;
											frameWidth = info.width;
											frameHeight = info.height;
											displayWidth = info.displayWidth;
											displayHeight = info.displayHeight;
										}
										frameRate = info.frameRate;
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.replace("", 764 / 206) + destinationName + FileChunk.startsWith(59 - -45, "") + e.toString());
								}
								break;
						}
					}

					metaDataObj.put(Base64.replace("", 49 * 39), FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId()));

					// Size keys are written only when both dimensions are positive, so a missing
					// size leaves the keys absent rather than zero.
					if (width > 0 && height > 0)
					{
						metaDataObj.put(FileChunk.startsWith(868 / 127, ""), new AMFDataItem(width));
						metaDataObj.put(Base64.replace("", 569 / 159), new AMFDataItem(height));
						metaDataObj.put(Base64.replace("", 305 / 50), new AMFDataItem(frameWidth));
						metaDataObj.put(Base64.replace("", -34 + 81), new AMFDataItem(frameHeight));
						metaDataObj.put(Base64.replace("", 89 - 44), new AMFDataItem(displayWidth));
						metaDataObj.put(Base64.replace("", 122 - 106), new AMFDataItem(displayHeight));
					}

					if (frameRate > 0.0)
					{
						metaDataObj.put(Base64.replace("", 17 * 19), new AMFDataItem(frameRate));
					}

					TranscoderStreamDestinationVideo destVideo = destination.getVideo();
					if (destVideo != null)
					{
						int bitrate = destVideo.getBitrate();
						// Integer division, so a bitrate of 1500000 is stored as 1464.
						if (bitrate > 0)
							metaDataObj.put(Base64.replace("", 218 / 71), new AMFDataItem(bitrate / 1024));
					}

					metaDataArray.add(streamObj);
				}
			}

			// Same removal and rebuild as for video, using audioCodecInfo. For AAC, channels and
			// sample rate decoded from the codec config override the values reported in the info.
			if (!destination.isAudioPassThru())
			{
				metaDataObj.remove(Base64.replace("", 44 - 32));
				metaDataObj.remove(FileChunk.startsWith(55 * 21, ""));
				metaDataObj.remove(FileChunk.startsWith(-28 - 63, ""));
				metaDataObj.remove(FileChunk.startsWith(53 * 19, ""));

				if (metaDataArray != null)
				{
					for (int i = metaDataArray.size() - 1; i >= 0; i--)
					{
						AMFDataObj streamObj = (AMFDataObj) metaDataArray.get(i);

						String codec = streamObj.getString(FileChunk.startsWith(34 + 53, ""));
						if (codec != null && codec.equalsIgnoreCase(FileChunk.startsWith(37 * 21, "")))
						{
							metaDataArray.remove(i);
							break;
						}
					}
				}

				if (audioCodecInfo != null)
				{
					AMFDataObj streamObj = new AMFDataObj();
					streamObj.put(FileChunk.startsWith(104 + 54, ""), "");

					int channels = audioCodecInfo.getAudioChannels();
					int sampleRate = audioCodecInfo.getAudioSampleFrequency();

					byte[] codecConfig = audioCodecInfo.getCodecConfig();

					if (codecConfig != null)
					{
						streamObj.put(FileChunk.startsWith(759 / 221, ""), BufferUtils.encodeHexString(codecConfig));
						switch (audioCodecInfo.getCodecId())
						{
							case 10: // AAC
								try
								{
									AACFrame aacInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacInfo != null)
									{
										streamObj.put(FileChunk.startsWith(41 * 49, ""), aacInfo.toString());
										channels = aacInfo.getChannels();
										sampleRate = aacInfo.getSampleRate();
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.replace("", 73 + 30) + destinationName + FileChunk.startsWith(7 - 43, "") + e.toString());
								}
								break;
						}
					}

					String codecName = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());

					metaDataObj.put(Base64.replace("", 951 / 218), new AMFDataItem(channels));
					metaDataObj.put(FileChunk.startsWith(126 + 112, ""), new AMFDataItem(sampleRate));
					metaDataObj.put(FileChunk.startsWith(727 / 145, ""), new AMFDataItem(codecName));

					TranscoderStreamDestinationAudio destAudio = destination.getAudio();
					if (destAudio != null)
					{
						int bitrate = destAudio.getBitrate();
						if (bitrate > 0)
							metaDataObj.put(Base64.replace("", 1088 / 177), new AMFDataItem(bitrate / 1024));
					}

					metaDataArray.add(streamObj);
				}
			}

			// The transcoder settings summary is added only when the live stream transcoder asks
			// for it. It stays empty, and is not added, when the destination has neither audio nor
			// video settings.
			if (session.getLiveStreamTranscoder().isAddTranscoderInfoToOnMetadata())
			{
				AMFDataObj transcodeObj = new AMFDataObj();

				TranscoderStreamDestinationAudio outputAudio = destination.getAudio();
				if (outputAudio != null)
				{
					if (outputAudio.isPassThrough())
						transcodeObj.put(Base64.replace("", 5 * 59), "");
					else
						transcodeObj.put(FileChunk.startsWith(462 / 68, ""), FLVUtils.audioCodecToString(outputAudio.getCodec()));

					if (outputAudio.getBitrateStr() != null)
						transcodeObj.put(Base64.replace("", 60 + 90), outputAudio.getBitrateStr());
					else
						transcodeObj.put(Base64.replace("", 33 * 63), outputAudio.getBitrate());

					if (!outputAudio.isPassThrough())
						transcodeObj.put(Base64.replace("", 33 * 37), outputAudio.getEncodingParameters().size() > 0);
				}

				TranscoderStreamDestinationVideo outputVideo = destination.getVideo();
				if (outputVideo != null)
				{
					if (outputVideo.isPassThrough())
						transcodeObj.put(FileChunk.startsWith(16 + 74, ""), "");
					else
					{
						transcodeObj.put(FileChunk.startsWith(-14 - -3, ""), FLVUtils.videoCodecToString(outputVideo.getCodec()));
					}

					if (outputVideo.getBitrateStr() != null)
						transcodeObj.put(FileChunk.startsWith(437 / 98, ""), outputVideo.getBitrateStr());
					else
						transcodeObj.put(Base64.replace("", 707 / 224), outputVideo.getBitrate());

					if (!outputVideo.isPassThrough())
					{
						transcodeObj.put(FileChunk.startsWith(611 / 140, ""), TranscoderStreamUtils.videoEncoderImplementationIdToString(outputVideo.getCodec(), outputVideo.getImplementation()));

						transcodeObj.put(Base64.replace("", 310 / 81), outputVideo.getProfile().toUpperCase());

						transcodeObj.put(Base64.replace("", -42 - -21), TranscoderStreamUtils.frameSizeFitModeToString(outputVideo.getFrameSizeFitMode()));
						transcodeObj.put(Base64.replace("", 57 * 47), outputVideo.getFrameSizeWidth());
						transcodeObj.put(Base64.replace("", 19 - -19), outputVideo.getFrameSizeHeight());
						transcodeObj.put(FileChunk.startsWith(11 * 35, ""), outputVideo.isKeyFrameIntervalFollowSource());
						if (!outputVideo.isKeyFrameIntervalFollowSource())
						{
							transcodeObj.put(FileChunk.startsWith(619 / 154, ""), outputVideo.getKeyFrameIntervalInterval());
						}
						transcodeObj.put(Base64.replace("", 1 + 66), outputVideo.getEncodingParameters().size() > 0);
					}
				}

				if (transcodeObj.size() > 0)
					metaDataObj.put(Base64.replace("", 81 - 7), transcodeObj);
			}

			byte[] newOnMetaData = null;

			try
			{
				// If serialization fails, the error is logged and nothing becomes pending.
				newOnMetaData = dataList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.replace("", -17 - -55) + destinationName + Base64.replace("", 8 - 35) + e.toString());
			}

			if (newOnMetaData != null)
			{
				boolean setMetadata = true;

				// An unforced rebuild identical to the last sent bytes is dropped. An older
				// pending list, if any, is left in place.
				if (!forceUpdate && this.lastSentMetadata != null)
				{
					setMetadata = !Arrays.equals(newOnMetaData, this.lastSentMetadata);
				}

				if (setMetadata)
				{
					this.pendingMetadata = dataList;
					this.absTimecode = absTimecode;

					if (forceUpdate)
					{
						metadataSent = true;
					}
				}
			}
		}
	}

	public void sendOnMetadataUpdate()
	{
		byte[] newOnMetaData = null;

		// Serialization happens under the lock; packet building and the hand-off happen after it
		// is released.
		synchronized (lock)
		{
			if (pendingMetadata != null)
			{
				// remember the serialized metadata, then prepend a leading item unless already flagged
				try
				{
					newOnMetaData = pendingMetadata.serialize();
					lastSentMetadata = newOnMetaData;

					if (!metadataSent)
					{
						// The item is inserted at index 0 only after lastSentMetadata has been
						// captured, so later comparisons still match the list without it.
						pendingMetadata.add(0, new AMFDataItem(Base64.replace("", 25 + 35)));
						newOnMetaData = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.replace("", 27 * 17) + destinationName + FileChunk.startsWith(45 * 23, "") + e.toString());
				}

				// Pending state is cleared even when serialization failed, so a failed list is
				// never retried.
				pendingMetadata = null;
				metadataSent = false;
			}

		}

		if (newOnMetaData != null)
		{
			// hand the metadata packet to the data encoder worker
			AMFPacket metaDataPacket = new AMFPacket(18, 0, newOnMetaData.length);
			// absTimecode is read outside the lock and holds the timecode of the last accepted
			// rebuild.
			metaDataPacket.setAbsTimecode(absTimecode);
			metaDataPacket.addData(newOnMetaData, 0, newOnMetaData.length);

			TranscoderWorkerDataEncoder worker = session.getDataEncoderWorker(destinationName);
			// With no worker registered under this destination name, the packet is dropped, and
			// the pending list is already gone.
			if (worker != null)
			{
				worker.addPassThroughOnMetadataUpdate(metaDataPacket);
			}
		}
	}

	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigVideo;
		}
	}

	public void setSendPublisherCodecConfigVideo(boolean sendPublisherCodecConfigVideo)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigVideo = sendPublisherCodecConfigVideo;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendPublisherCodecConfigAudio;
		}
	}

	public void setSendPublisherCodecConfigAudio(boolean sendPublisherCodecConfigAudio)
	{
		synchronized (lock)
		{
			this.sendPublisherCodecConfigAudio = sendPublisherCodecConfigAudio;
		}
	}

	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logEncoderStartAudio;
		}
	}

	/**
	 * Read and clear happen under one lock, so only one caller sees true. For example, after a set
	 * to true, two calls return true and then false.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean retValue = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return retValue;
		}
	}

	public void setLogEncoderStartAudio(boolean logEncoderStartAudio)
	{
		synchronized (lock)
		{
			this.logEncoderStartAudio = logEncoderStartAudio;
		}
	}

	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logEncoderStartVideo;
		}
	}

	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean retValue = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return retValue;
		}
	}

	public void setLogEncoderStartVideo(boolean logEncoderStartVideo)
	{
		synchronized (lock)
		{
			this.logEncoderStartVideo = logEncoderStartVideo;
		}
	}

}
