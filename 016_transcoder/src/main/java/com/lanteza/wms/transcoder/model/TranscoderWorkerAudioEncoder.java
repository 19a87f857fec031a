/*
 * Encodes one audio destination of a live transcoding session, or passes its source audio through
 * unchanged, and delivers the result as FLV-style audio payloads. The worker is set up in order:
 * init binds it to session objects, setupEncoder adds a native encoder, and initializeEncoder
 * configures it. Producers queue decoded frames or pass-through packets under the shared
 * audio-session lock. run drains that queue on the worker thread and encodes each decoded frame
 * natively. Output goes to the session's packet sorter when one exists, otherwise straight to the
 * destination's publisher. A codec config packet is sent before the first media frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase
{
	private String											destinationName					= null;
	private TranscoderStreamDestinationAudio audioDestination 				= null;
 	private TranscoderSessionAudio 							sessionAudio 					= null;
 	private TranscoderSessionDestination 				sessionDestination 				= null;
 	private TranscoderVideoFrameSize 						videoFrameSize 					= null;
 	private TranscoderWorkerAudioDecoder				audioDecoderWorker				= null;
	/**
	 * Native encoder handle returned by audioEncoderAdd; stays -1 when the destination is
	 * pass-through or disabled, or when adding the encoder fails.
	 */
	private long 															encoderId 						= -1;
	/**
	 * FIFO of work items, each holding either a decoded frame to encode or a pass-through packet;
	 * it is read and written only while holding lock.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames 					= new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean 													passThrough 					= false;
	/**
	 * Snapshot taken in init; run checks it to skip encoding, while setupEncoder and
	 * initializeEncoder re-read the flag from audioDestination.
	 */
	private boolean 													disabled 							= false;
	private int																codecId 							= -1;
	/**
	 * Built by initializeEncoder from the encoder headers: byte 0 is the header count (2), bytes 1
	 * and 2 hold the low 8 bits of the first two header lengths, then all header bytes follow.
	 */
	private byte[] 														privateData 					= null;
	private int 															channels 							= 0;
	/**
	 * Used as a divisor in every frameTime calculation, so it must be nonzero before frames are
	 * sent. initializeEncoder sets it, and sendAACCodecConfig overwrites it with the rate parsed
	 * from the ADTS frame.
	 */
	private int 															sampleRate						= 0;
	private TranscoderSessionAudioEncode					audioEncode						= null;
	/**
	 * Cleared after the first pass-through packet, so the MP3 layer check in sendPassThroughPacket
	 * runs at most once.
	 */
	private boolean 											firstPassThroughPacket			= true;
	/**
	 * Per-destination sender attached to each packet handed to the packet sorter, so sorted
	 * packets can reach this destination.
	 */
	private ITranscoderWorkerSorterSender			sorterSender					= null;	
	
	public TranscoderWorkerAudioEncoder()
	{
		super();
	}

	/**
	 * Must run before setupEncoder and initializeEncoder, because both dereference
	 * audioDestination, sessionAudio and audioEncode set here. All session lookups are keyed by
	 * the destination name.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio audioDestination)
	{
		super.init(liveStreamTranscoder);
		
		this.destinationName 				= audioDestination.getDestination().getName();
		
		this.sessionAudio 					= transcodingSession.getSessionAudio();
		this.sessionDestination				= transcodingSession.getSessionDestination(destinationName);
		this.sorterSender						= transcodingSession.getSortAdderWorker(destinationName);
		
		// The queue lock is the audio session's lock, not a private one, so queueing and draining
		// here are serialized with other holders of that session lock.
		this.lock 									= sessionAudio.getLock();

  	this.passThrough 						= audioDestination.isPassThrough();
  	this.disabled								= audioDestination.isDisable();

		this.audioDestination 			= audioDestination;
		
		this.audioDecoderWorker 		= transcodingSession.getAudioDecoderWorker();
			
		this.codecId 								= audioDestination.getCodec();
			
		this.audioEncode 						= sessionAudio.getEncode(destinationName);
	}

	/**
	 * Applies settings in a fixed order: sample rate, channels, quality, bitrate, optional custom
	 * parameters, then native initialize, then reading the stream headers. A nonzero result from
	 * any of the first four steps or from initialize logs a warning and returns, leaving the
	 * encoder uninitialized. Custom-parameter failures only warn and continue. channels and
	 * sampleRate are stored even for pass-through or disabled destinations, because the send paths
	 * rely on them.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long result = 0;
		try
		{	
			this.channels 	= channels;
			this.sampleRate = sampleRate;
			
			if(!audioDestination.isPassThrough() && !audioDestination.isDisable())
			{
				// Set the encoder sample rate
				result = nativeSession.audioEncoderSetSampleRate(nativeObj,  encoderId, sampleRate);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.startsWith(-18 - 52, "")+destinationName+FileChunk.startsWith(91 + 10, "")+result);
					return;		
				}
				
				// Set the encoder channels
				result = nativeSession.audioEncoderSetChannels(nativeObj,  encoderId, channels);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 891 / 229)+destinationName+Base64.replace("", 365 / 116)+result);
					return;		
				}
				
				// Set the encoder quality
				result = nativeSession.audioEncoderSetQuality(nativeObj,  encoderId, 1.0);
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 37 * 9)+destinationName+FileChunk.startsWith(86 + 7, "")+result);
					return;		
				}
				
				// Set the encoder bitrate
				result = nativeSession.audioEncoderSetBitrate(nativeObj,  encoderId, audioDestination.getBitrate());
				doNativeLogging();
				if (result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 159 / 39)+destinationName+FileChunk.startsWith(125 + 17, "")+result);
					return;		
				}
				
				// Set the encoder custom parameters
				Map<String ,String> nativeParameters = audioDestination.getEncodingParameters();
				if (nativeParameters != null && nativeParameters.size() > 0) 
				{									
					List<TranscoderNativeParameterValue> parametersList = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(nativeParameters, audioDestination.getImplementation());
					
					if (parametersList != null && parametersList.size() > 0) 
					{
						TranscoderNativeParameterValue []parameterArray = parametersList.toArray(new TranscoderNativeParameterValue[parametersList.size()]);
						result = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderId, parameterArray);
						doNativeLogging();
						// Non-fatal: initialization continues with the encoder's own defaults for
						// those parameters.
						if(result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 31 * 39)+destinationName+Base64.replace("", 24 + 80)+FLVUtils.audioCodecToString(audioDestination.getCodec())+FileChunk.startsWith(550 / 95, "")+result );
						}
					}
				}
				
				// Log the custom parameters
				if(audioDestination.isLogEncodingParameters())
				{
					// Reads back the encoder's current values for this implementation's parameter
					// list only to log them; a read failure just warns.
					List<? extends TranscoderNativeParameterValue> parametersList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(audioDestination.getImplementation(), true);

					if (parametersList != null && parametersList.size() > 0) 
					{
						TranscoderNativeParameterValue []parameterArray = parametersList.toArray(new TranscoderNativeParameterValue[parametersList.size()]);
						result = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderId, parameterArray);
						doNativeLogging();
						if(result != 0)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 1109 / 174)+destinationName+Base64.replace("", 640 / 106)+FLVUtils.audioCodecToString(audioDestination.getCodec())+FileChunk.startsWith(683 / 195, "")+result );
						}
						else
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(Base64.replace("", 31 * 21)+destinationName+Base64.replace("", 37 * 45));
							for(int i=0;i<parameterArray.length; i++)
							{
								// Each entry is cast to the holder type, so the list returned by
								// getAudioEncodeParameterListByImplementation must hold only
								// TranscoderNativeParameterHolder instances.
								TranscoderNativeParameterHolder parameterHolder = (TranscoderNativeParameterHolder)parameterArray[i];
								logger.info(FileChunk.startsWith(27 * 25, "")+parameterHolder.dataTypeToString()+Base64.replace("", 95 + 37)+parameterHolder.getDescription());	
								logger.info(parameterHolder.getGroupName()+""+parameterHolder.getVariableName()+ Base64.replace("", -35 - -23)+parameterHolder.valueToString());									
							}
						}
					}									
				}
				
				// Initialize the encoder
				long initResult = nativeSession.audioEncoderInitialize(nativeObj, encoderId);
				doNativeLogging();
				if(initResult != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 7 * 51)+destinationName+FileChunk.startsWith(433 / 110, "")+initResult);
					return;
				}
				
				// Get the stream headers
				List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
				nativeSession.audioEncoderGetHeaders(nativeObj, encoderId, packetList);
				doNativeLogging();
				
				// Sums the lengths of all header packets. With no headers (sum 0), privateData
				// stays null and the session codec info is left untouched.
				long privateDataLen = 0;
				int n = 0;
				for (TranscoderPacket packet : packetList)
					privateDataLen += packet.len;
				
				if (privateDataLen > 0)
				{
					// Three extra bytes hold the count and two sizes. Example: headers of 30, 40
					// and 3000 bytes give a 3073-byte array with bytes 0..2 = 2, 30, 40; the last
					// header's length is whatever remains.
					this.privateData = new byte[(int)(privateDataLen+3)];
					n = 3;
					
					for (TranscoderPacket packet : packetList)
					{
						System.arraycopy(packet.buffer, 0, this.privateData, n, (int)packet.len);
						n += packet.len;
					}
					
					// Needs at least two header packets; with fewer, get(1) throws and the outer
					// catch logs a warning.
					int size0 = (int)(packetList.get(0).len & 0xFF);
					int size1 = (int)(packetList.get(1).len & 0xFF);
					
					privateData[0] = 2;	// number of header packets
					privateData[1] = (byte)size0;
					privateData[2] = (byte)size1;
					
					// Re-fetches the encode entry under the session lock and publishes
					// privateData, channels and sampleRate to it for others to read.
					synchronized (lock)
					{
						TranscoderSessionAudioEncode audioEncode = sessionAudio.getEncode(destinationName);
						if (audioEncode != null)
						{
							audioEncode.setAudioPrivateData(this.privateData);
							audioEncode.setEncoderAudioInfo(channels, sampleRate);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", -42 - -62)+destinationName+FileChunk.startsWith(-30 - 48, "")+result);
		}		
	}
	
	/**
	 * Adds the native encoder only for encoded destinations and records its id in the session log
	 * context. setSetup(true) and the setup notification run in every case, including
	 * pass-through, disabled or a failed add. Listeners therefore learn that setup finished, not
	 * that an encoder exists.
	 */
	public void setupEncoder()
	{
		long result = 0;
		try
		{				
			if(!audioDestination.isPassThrough() && !audioDestination.isDisable())
			{ 
				// add the encoder
				TranscoderLongByReference encoderIdRef = new TranscoderLongByReference();
				// The 0L argument and the by-reference holder follow the native API: a zero result
				// means encoderIdRef.value holds the new encoder id.
				result = nativeSession.audioEncoderAdd(nativeObj, audioDestination.getCodec(), 0L, encoderIdRef);
				if(result != 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 29 * 57)+result);
				}
				else
				{
					encoderId = encoderIdRef.value;
					transcodingSession.addLogContextMap(FileChunk.startsWith(34 + 17, "") + encoderId, destinationName);
					doNativeLogging();
				}
			}	

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 1059 / 185)+destinationName+FileChunk.startsWith(533 / 96, "")+result);
		}
		
		audioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(audioEncode);
	}

	/**
	 * Builds one log line from the destination bitrate plus, when codec info is set, the codec
	 * name, profile or object type, sample rate and channel count.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfoAudio = audioEncode.getCodecInfo();

		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.startsWith(676 / 142, "")+ destinationName + Base64.replace("", 461 / 77));
		sb.append(FileChunk.startsWith(55 * 49, "")+ audioDestination.getBitrate() + FileChunk.startsWith(1012 / 253, ""));

		if (codecInfoAudio != null) {
			
			sb.append(Base64.replace("", 40 + 123) + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.replace("", 15 * 55));
			// For codec ids 10 and 2 the object type is printed as an AAC profile name; otherwise
			// the raw number is printed.
			sb.append(FileChunk.startsWith(46 + 106, "") + (codecInfoAudio.getCodecId() == 10 || codecInfoAudio.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(codecInfoAudio.getAudioObjectType()) : codecInfoAudio.getAudioObjectType() + "") + FileChunk.startsWith(54 + 48, ""));

			sb.append(FileChunk.startsWith(57 * 9, "") + codecInfoAudio.getAudioSampleFrequency() + Base64.replace("", 375 / 64));
			sb.append(FileChunk.startsWith(7 * 33, "") + codecInfoAudio.getAudioChannels());
		}

		// Logs only when getAndSetLogStop returns false.
		if (!audioDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info("" + sb.toString() + "", null, FileChunk.startsWith(127 - 36, ""), "", 200, liveStreamTranscoder.getStreamName());

	}

	/**
	 * Queues a pass-through packet and asks the base class to schedule run; both happen under
	 * lock, so the queue and the scheduling decision stay consistent.
	 */
	public void addPassThroughPacket(AMFPacket amfPacket)
	{
		synchronized (lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(amfPacket));
			runIfNeeded();
		}
	}

	/**
	 * Queues a decoded frame for encoding under the same lock as pass-through packets, so both
	 * kinds of work are processed in arrival order.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame transcoderFrame)
	{
		synchronized (lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(transcoderFrame));
			runIfNeeded();
		}
	}

	/**
	 * Reports work only while the worker is active, so an inactive worker with frames still queued
	 * is not rescheduled.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if(!active)
				return false;
			
			return pendingFrames.size() > 0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		destinationName = name;
	}
	
	/**
	 * Returns true once the packet has been handed off, even when no sorter or publisher exists
	 * and the packet is dropped. Returns false only if an exception occurs before the hand-off.
	 */
	public boolean sendPassThroughPacket(AMFPacket amfPacket)
	{
		boolean success = false;
		try
		{
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			// With a packet sorter, the raw AMF payload is copied into a holder stamped with the
			// packet's absolute timecode. The sorter then orders it against other tracks.
			if (packetSorterSession != null)
			{
				TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, AMFPacket.TYPE_AUDIO, amfPacket.getAbsTimecode());
				packetHolder.addFragment(amfPacket.getData(), 0, amfPacket.getSize());
				packetSorterSession.addAudioPacket(destinationName, packetHolder);
			}
			else			
			{
				// Without a sorter, the data is written directly under the destination lock;
				// setPublishCodec and the encoded-frame paths take the same lock.
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null)
						publisher.addAudioData(amfPacket.getData(), 0, amfPacket.getSize(), amfPacket.getAbsTimecode());
				}
			}

			success = true;

			// on the first non-config packet, warn about MP3 layers below 3
			if (firstPassThroughPacket) {
				if (!FLVUtils.isAudioCodecConfig(amfPacket)) {
					if (FLVUtils.getAudioCodec(amfPacket) == 2) {
						int version = FLVUtils.getAudioMP3Layer(amfPacket);
						if (version < 3) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.replace("", 33 * 17)+destinationName+Base64.replace("", 431 / 87) + version +Base64.replace("", 687 / 192));
						}
					}
				}
				// Runs after the first packet whether or not it was a config packet; a config
				// packet as the first packet means no layer check is ever made.
				firstPassThroughPacket = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 621 / 128)+destinationName+FileChunk.startsWith(892 / 164, "")+e.toString());
		}

		return success;
	}
	
	public boolean sendAACFrame(TranscoderPacket javaPacket)
	{
		return sendAACFrame(javaPacket, null);
	}

	/**
	 * With frameData null, javaPacket is an encoder packet with a 7-byte ADTS header. That header
	 * is skipped and a 2-byte FLV tag header marking raw AAC data is prepended. With frameData
	 * given, the bytes are sent as they are. javaPacket still supplies the timecode and must pass
	 * the length check.
	 */
	public boolean sendAACFrame(TranscoderPacket javaPacket, byte[] frameData)
	{
		boolean success = false;
		try
		{
			// Packets of 7 bytes or fewer are rejected, because after stripping the header nothing
			// would be left; the method then returns false.
			if (javaPacket.buffer != null && javaPacket.len > 0 && javaPacket.len > 7)
			{
				int position = 0;
				int len;
				byte audioData[];
				byte header[] = null;
					
				byte[] flvData = null;
				if (frameData == null)
				{
					flvData = javaPacket.buffer;
					position = 7; // the 7-byte ADTS header is stripped
					len = (int)(javaPacket.len - position);
					audioData = flvData;
					header = new byte[2];
					header[0] = (byte)0xAF;
					header[1] = (byte)0x01; // AAC raw data
				}
				else
				{
					// Used for the sequence header built by sendAACCodecConfig, which already
					// carries its own 0xAF 0x00 prefix, so no header or offset is added.
					audioData = frameData;
					len = audioData.length;
				}
				
				// Converts a timecode counted in samples to milliseconds. Example: timecode 96000
				// at 48000 Hz gives (960000000+5)/480000 = 2000 ms. A sampleRate of 0 throws, and
				// the outer catch returns false.
				long frameTime = (10000L*javaPacket.timecode+5)/(this.sampleRate*10);	

				try
				{
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, AMFPacket.TYPE_AUDIO, frameTime);
						if (header != null)
							packetHolder.addFragment(header, 0, header.length);
					
						packetHolder.addFragment(audioData, position, len);
						packetSorterSession.addAudioPacket(destinationName, packetHolder);
					}
					else			
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// The publisher is told the total payload size up front, the
								// 2-byte header plus the frame, and then receives the pieces
								// incrementally in that order.
								int amfLen = len
										+ (header == null ? 0 : header.length);

								publisher.startAudioData(amfLen, frameTime);

								if (header != null)
									publisher.addAudioDataInc(header, 0, header.length);
					
								publisher.addAudioDataInc(audioData, position, len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 63 * 17)+destinationName+Base64.replace("", 105 + 25)+e.toString());
				}
				
				// Reached even when the inner delivery threw, because that exception is logged and
				// swallowed; only the length check and the timecode math can make this method
				// return false.
				success = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 33 * 35)+destinationName+FileChunk.startsWith(73 + 17, "")+e.toString());
			e.printStackTrace();
		}

		return success;
	}

	public boolean sendVorbisFrame(TranscoderPacket javaPacket)
	{
		return sendVorbisFrame(javaPacket, null);
	}

	/**
	 * Same delivery logic as the AAC path, without ADTS stripping. A raw encoder packet gets a
	 * 2-byte header whose upper nibble 9 matches the codec id that selects this path, while
	 * frameData is sent unchanged.
	 */
	public boolean sendVorbisFrame(TranscoderPacket javaPacket, byte[] frameData)
	{
		boolean success = false;
		try
		{
			if (javaPacket.buffer != null && javaPacket.len > 0)
			{
				int len;
				byte audioData[] = null;
					
				byte[] flvData = null;
				byte[] header = null;
				
				if (frameData == null)
				{
					flvData = javaPacket.buffer;
					audioData = flvData;
					// Length comes from the whole backing array rather than javaPacket.len, so the
					// buffer is expected to be exactly the packet size.
					len = audioData.length;
					header = new byte[2];
					header[0] = (byte) 0x90;
					header[1] = (byte) 0x01;
				}
				else
				{
					audioData = frameData;
					len = frameData.length;
				}

				// Same sample-to-millisecond conversion as in sendAACFrame; a sampleRate of 0 is
				// caught by the outer handler and returns false.
				long frameTime = (10000L*javaPacket.timecode+5)/(this.sampleRate*10);

				try
				{	
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder packetHolder = new TranscoderPacketSorterHolder(sorterSender, AMFPacket.TYPE_AUDIO, frameTime);
						
						if (header != null)
							packetHolder.addFragment(header, 0, header.length);
					
						packetHolder.addFragment(audioData, 0, len);
						packetSorterSession.addAudioPacket(destinationName, packetHolder);
					}
					else			
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								int amfLen = len
										+ (header == null ? 0 : header.length);

								publisher.startAudioData(amfLen, frameTime);

								if (header != null)
									publisher.addAudioDataInc(header, 0, header.length);
							
								publisher.addAudioDataInc(audioData, 0, len);
							}
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(58 - -24, "")+destinationName+Base64.replace("", 451 / 128)+e.toString());
				}

				success = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 107 + 32)+destinationName+Base64.replace("", -57 - 55)+e.toString());
		}

		return success;
	}

	/**
	 * Publishes codec info for codec 9 with the current channels, sample rate and, when set,
	 * privateData as codec config. It then logs the info and sends a track config packet. The
	 * frame time uses the triggering packet's timecode.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket javaPacket)
	{
		boolean success = false;
		try
		{
			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(9);
			codecInfoAudio.setAudioChannels(channels);
			codecInfoAudio.setAudioSampleFrequency(sampleRate);
			if (privateData != null)
				codecInfoAudio.setCodecConfig(privateData);
			
			long frameTime = (10000L*javaPacket.timecode+5)/(this.sampleRate*10);
			
			// update the codec info
			audioEncode.setCodecInfo(codecInfoAudio);
			sessionDestination.updateEncodeCodecInfoAudio(frameTime, codecInfoAudio);

			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, codecInfoAudio);
			logCodecInfo();

			// The offset 2 reserves room at the front of the WebM track bytes for the two header
			// bytes written next.
			byte[] configData = WebMUtils.audioCodecConfigToWebMTrack(codecInfoAudio,0,2);
			configData[0] = (byte) 0x9F;
			// A second byte of 0 marks a config packet, while regular frames from sendVorbisFrame
			// carry 1.
			configData[1] = 0; // config packet
			sendVorbisFrame(javaPacket, configData);

			success = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.replace("", 30 - -33)+destinationName+FileChunk.startsWith(307 / 56, "")+e.toString());
		}
		return success;
	}

	/**
	 * Parses the first ADTS frame of an encoder packet to derive a 2-byte AudioSpecificConfig. It
	 * records that config as the session codec info, then sends it as an FLV sequence header. If
	 * the frame cannot be parsed, nothing is sent and the method returns false, so run retries on
	 * the next packet.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket javaPacket)
	{
		boolean success = false;
		try
		{
			if (javaPacket.buffer != null)
			{
				AACFrame aacFrame = AACUtils.decodeFrame(javaPacket.buffer, 0L);
				if (aacFrame != null)
				{
					// Replaces the configured sample rate with the one in the ADTS header, so
					// later frame times use the rate the encoder actually produced.
					this.sampleRate = aacFrame.getSampleRate();
					byte data[] = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, data, 0);

					MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(10);
					codecInfoAudio.setAudioChannels(channels);
					codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
					codecInfoAudio.setCodecConfig(data);

					long frameTime = (10000L*javaPacket.timecode+5)/(this.sampleRate*10);
					
					// update the codec info
					audioEncode.setCodecInfo(codecInfoAudio);
					sessionDestination.updateEncodeCodecInfoAudio(frameTime, codecInfoAudio);

					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(audioEncode, codecInfoAudio);
					logCodecInfo();

					// FLV AAC sequence header: 0xAF, packet type 0, then the config bytes. It is
					// sent through sendAACFrame with frameData so that no ADTS bytes are stripped.
					byte[] flvData = new byte[2 + data.length];
					flvData[0] = (byte) 0xAF;
					flvData[1] = (byte) 0x00; // audio codec sequence header

					System.arraycopy(data, 0, flvData, 2, data.length);

					sendAACFrame(javaPacket, flvData);

					success = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.startsWith(20 - 50, "")+destinationName+FileChunk.startsWith(-43 - -42, "")+e.toString());
			e.printStackTrace();
		}

		return success;
	}
	
	/**
	 * Sets the audio codec id on the publisher's stream under the destination lock; it does
	 * nothing when no publisher is attached.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
				publisher.getStream().setPublishAudioCodecId(codecId);
		}
	}
	
	/**
	 * Drains the queue one item at a time, taking the lock only to dequeue, so encoding and
	 * sending run without holding the session lock. The loop ends when the worker is inactive, the
	 * queue is empty, or more than maxCycleCount items have been handled in this call. Errors
	 * inside one item are logged and the loop moves on.
	 */
	public void run()
	{
		int counter = 0;
		// Read once per run; decoder frame numbers are reduced modulo this count, so it must be
		// nonzero for encoding to succeed.
		long nbDecoderAudioFrame = sessionAudio.getDecoderTotalFrames();
					
		while (true)
		{
			try
			{
				TranscoderEncodeFrameHolder pair = null;
				boolean stopNow = false;
				synchronized (lock)
				{
					if (!active || counter > maxCycleCount)
						stopNow = true;
					else if (pendingFrames.size() > 0)
					{
						pair = pendingFrames.remove(0);
						counter++;
					}
					else
						stopNow = true;

					if (stopNow)
					{
						// isRunning is cleared and runIfNeeded is called before leaving, still
						// under lock. This matters when the loop stops on the cycle cap with
						// frames still queued.
						isRunning = false;
						runIfNeeded();
						break;
					}
				}

				if (pair.encoderNextFrame != null)
				{
					boolean processFrame = true;

					// Disabled destinations skip encoding but still report the frame done below,
					// so the decoder is not left waiting on it.
					if (disabled)
						processFrame = false;
										
					if (processFrame)
					{
						try
						{
							incFrameCount();
			
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							
							// Maps the decoder's increasing frame number to a slot in its frame
							// store. Example: with 8 frames, frame 19 maps to slot 3.
							long ix = pair.encoderNextFrame.decoderNextFrame % nbDecoderAudioFrame;
							
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderId, ix, packetList);
							doNativeLogging();
			
							for (TranscoderPacket packet : packetList)
							{
								// While the destination still needs a codec config, each output
								// packet first sets the publish codec and tries to send the
								// config. Codec 9 goes to the Vorbis path and 10 to the AAC path.
								// The flag stays set only when that send fails, and any other
								// codec just clears it.
								boolean needSendPublish = sessionDestination.isSendPublisherCodecConfigAudio();				
								if (needSendPublish)
								{
									setPublishCodec(codecId);
									switch (codecId)
									{
										case 9:
											if (sendVorbisCodecConfig(packet))
												needSendPublish = false;
											break;
										case 10:
											if (sendAACCodecConfig(packet))
												needSendPublish = false;
											break;
										default:
											needSendPublish = false;
									}
									sessionDestination.setSendPublisherCodecConfigAudio(needSendPublish);
								}
								
								// When a config was just sent, the same packet is also sent as a
								// media frame. When the config failed, this packet is dropped and
								// the config is retried with the next one. Codecs other than 9 and
								// 10 send no frames.
								if (!needSendPublish)
								{
									switch (codecId)
									{
										case 9:
											sendVorbisFrame(packet);
											break;
										case 10:
											sendAACFrame(packet);
											break;
									}
								}
								
							}
				
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace("", 315 / 103)+destinationName+Base64.replace("", -17 - -27)+e.toString());
						}
					}
					
					// Called for every decoded frame, including disabled destinations and failed
					// encodes, so the decoder worker is always told this destination has finished
					// with the frame.
					audioDecoderWorker.markEncoderFrameDone(pair.encoderNextFrame.decoderNextFrame);
				}

				if (pair.packet != null)
				{
					sendPassThroughPacket(pair.packet);
				}
				
				// Runs after every item, whether encoded or passed through.
				sessionDestination.sendOnMetadataUpdate();
			}				
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace("", 4 + 2)+e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the pass-through setting captured in init; later changes on the destination are not
	 * reflected here.
	 */
	public boolean isPassThrough() {
		return passThrough;
	}

}
