/*
 * Exposes the native transcoder engine to Java through JNI and loads the libraries that back it.
 * The static initializer runs once, when the class is first initialized: it reads a list file
 * under the bootstrap native library path, loads each usable entry with System.load, logs every
 * failure instead of throwing, and then calls nativeInitialize on a throwaway instance. Because
 * class initialization finishes before any instance can be created elsewhere, these loads always
 * happen before any other native method on this class can run. Most methods take a long handle as
 * their first argument and return a long. Scalar outputs come back through
 * TranscoderLongByReference holders, and packet outputs come back through caller-supplied Lists.
 * The constants give sample buffer sizes, decoder result flags and H.264 encoder type codes.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * Native calls to the transcoder engine used by TranscoderSession.
 */
public class TranscoderSessionNative
{
///////////////////////////////////////////////////////////////////////////////////////
//// Native calls to the transcoder engine
///////////////////////////////////////////////////////////////////////////////////////

	private static boolean nativeLoaded = true;
	/**
	 * Lock and flag together make the library loading run at most once. The flag is cleared before
	 * any work starts, so a second pass finds it false and skips everything, even if the first
	 * pass failed partway.
	 */
	private static Object nativeLoadLock = new Object();

	/**
	 * Runs during class initialization, before the native declarations below can be called, so
	 * library loading always comes first.
	 */
	static
	{
		// -----------------------------------------------------------------
		// Load libraries
		// -----------------------------------------------------------------
		//
		// WARNING: do not change anything unless you really understand what you are doing
		//
		
		synchronized (nativeLoadLock)
		{
			if (nativeLoaded)
			{
				nativeLoaded = false;
			
				// This prefix is joined directly to the list file name below and to relative
				// library names, and no separator is added here.
				String nativeLibPath = Bootstrap.getNativeLibPath();
				
				BufferedReader libsIn = null;
				
				try 
				{
					File libFile = new File(nativeLibPath + FileChunk.startsWith(59 - -56, ""));
					// If the list file is missing, a warning is logged and no library is loaded
					// from it. Execution still goes on to the close step and to nativeInitialize.
					if (libFile.exists())
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(FileChunk.startsWith(89 - 16, "")+nativeLibPath+FileChunk.startsWith(63 + 79, ""));
						// The reader is opened here but closed in a separate try block below, so
						// it is also closed when reading fails partway.
						libsIn = new BufferedReader(new FileReader(libFile));
						String line;
						while ( (line=libsIn.readLine()) != null) 
						{
							// Entries are trimmed, so leading or trailing whitespace in the list
							// file does not reach System.load.
							String libName = line.trim();
							// Lines that match this test, including empty lines after trimming,
							// are skipped and nothing is loaded for them.
							if (libName.startsWith("") || libName.length() == 0)
								continue;
							
					        // Names that fail the prefix test get nativeLibPath prepended, because
					        // System.load accepts only absolute path names.
					        if (!libName.startsWith("") )
					        	libName = nativeLibPath+""+libName;
					        
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(FileChunk.startsWith(585 / 176, "")+libName);
							
							try
							{
								// Each entry is loaded on its own, so one bad entry does not stop
								// the ones after it.
								System.load(libName);
							}
							catch(Throwable ce)
							{
								// Throwable is caught because a failed load raises
								// UnsatisfiedLinkError, which is an Error and not an Exception.
								// The warning logs the path and the raw trimmed line, and the loop
								// moves on to the next entry.
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.startsWith(110 - 16, "")+nativeLibPath+""+line.trim());
							}
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(Base64.replace("", 39 * 63)+nativeLibPath);
					}
				}
				catch (Exception e)
				{
					// An I/O failure while opening or reading the list ends the loop, so later
					// entries are never loaded. The reader is still closed below.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(FileChunk.startsWith(39 * 47, "")+nativeLibPath);
				}
				
				try
				{
					// libsIn is still null when the file was absent or could not be opened, so the
					// close is skipped in those cases.
					if (libsIn != null)
						libsIn.close();
					
					libsIn = null;
				}
				catch (Exception e)
				{
					// A failure while closing is only logged. It does not stop nativeInitialize
					// from running.
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.replace("", 75 + 107)+e.toString());
				}

				// The native methods are instance methods, so an instance is needed just to make
				// this one call, and its return value is ignored. If no loaded library provides
				// the symbol, the call throws UnsatisfiedLinkError, and class initialization
				// fails.
				TranscoderSessionNative nTES = new TranscoderSessionNative();
				nTES.nativeInitialize();
				
			}
		}
	}
		
 	public native long nativeInitialize();
	/**
	 * Takes no handle, unlike most methods declared below.
	 */
	public native long createInstance();
	public native long destroyInstance(long ptr);
	/**
	 * The challenge length comes back through the dataLengthOut holder and not through the return
	 * value.
	 */
	public native long getLicenseChallenge(long ptr, TranscoderLongByReference dataLengthOut);
	public native long setLicenseResponse(long ptr, long dataLength);
	/**
	 * Input packets are passed in as an array, and the output goes to a List that the caller
	 * supplies.
	 */
	public native long vodTranscodeFrames(long ptr, TranscoderNativeVODTranscoderSettings pVodTranscoderSettings, TranscoderPacket pktsIn[], List<TranscoderPacket> pktsOut);

	// Video Decoder Methods
	public native long videoDecoderCreate(long ptr, long type, long numberOfVideoDecoderXcodeFrames, long maxNumberOfDecodedFrames);
	/**
	 * Overloads with fewer arguments are told apart by their JNI signature, so the native side
	 * needs a separate symbol for each overload.
	 */
	public native long videoDecoderCreate(long ptr, long type, long numberOfVideoDecoderXcodeFrames);
	public native long videoDecoderBuffersCreate(long ptr, long destinationFormat);
	public native long videoDecoderBufferGetVideoFrame(long ptr, long videoDecoderBuffer, TranscoderNativeVideoFrame videoFrameOut);
	public native long videoDecoderBufferSetOverlayVideoFrame(long ptr, long videoDecoderBuffer, TranscoderNativeVideoFrame overlayVideoFrame);
	public native long videoDecoderSetGPUID(long ptr, long videoDecoder);
	public native long videoDecoderSetParameterValues(long ptr, TranscoderNativeParameterValue[] videoDecoderParameterValues);
	public native long videoDecoderGetParameterValues(long ptr, TranscoderNativeParameterValue[] videoDecoderParameterValues);
	public native long videoDecoderInitialize(long ptr);
	public native long videoDecoderDecodeCodecConfig(long ptr, byte[] data, long length, long timecode);
	/**
	 * offset and length select a slice of data, so a packet does not need to be copied into its
	 * own array first.
	 */
	public native long videoDecoderAddFrame(long ptr, byte[] data, long offset, long length, long timecode, long flags);
	/**
	 * The decode outcome is written into decodeResult, while the method itself returns a separate
	 * long.
	 */
	public native long videoDecoderDecode(long ptr, long videoDecoderBuffer, TranscoderLongByReference decodeResult);
	public native long videoDecoderTransferFrame(long ptr, long videoDecoderBuffer, long frameId);
	
	// Video Encoder Methods
	public native long videoEncoderBufferSetsCreate(long ptr, long videoSettingsListId);
	/**
	 * This overload takes a retry count and a retry interval in milliseconds. The overload below
	 * takes an encoder id instead, and each has its own native symbol.
	 */
	public native long videoEncoderBufferAdd(long ptr, long videoEncodeBuffers, long videoSettings, long maxRetryCount, long retryIntervalMs, TranscoderLongByReference videoEncoderBuffer);
	public native long videoEncoderBufferAdd(long ptr, long videoEncodeBuffers, long videoSettings, long videoEncoderId, TranscoderLongByReference videoEncoderBuffer);
	public native long videoEncoderBufferGetVideoFrame(long ptr, long videoEncodeBuffers, long videoSettings, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long ptr, long videoEncodeBuffers, long videoSettings, TranscoderNativeVideoFrame videoFrame);
	/**
	 * The crop, source, padding and destination setters each pass their rectangle as a long array.
	 * The order and count of its elements are set by the native side.
	 */
	public native long videoEncoderBufferSetCrop(long ptr, long videoEncoderBuffer, long[] crop);
	public native long videoEncoderBufferSetSourceRect(long ptr, long videoEncoderBuffer, long[] sourceRot);
	public native long videoEncoderBufferSetPadding(long ptr, long videoEncoderBuffer, long[] padding);
	public native long videoEncoderBufferSetDestinationRect(long ptr, long videoEncoderBuffer, long[] destinationRect);
	/**
	 * The id of the new encoder comes back through videoEncoderId, and later encoder calls take
	 * that id.
	 */
	public native long videoEncoderAdd(long ptr, long type, long userData, TranscoderLongByReference videoEncoderId);
	public native long videoEncoderSetDefaults(long ptr, long videoEncoderId, long width, long height);
	public native long videoEncoderSetBitrate(long ptr, long videoEncoderId, long bitrateKbps);
	public native long videoEncoderSetFrameSize(long ptr, long videoEncoderId, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long ptr, long videoEncoderId, long framesBetweenKeyframes);
	/**
	 * The rate is a double, so fractional rates such as 29.97 can be passed without rounding.
	 */
	public native long videoEncoderSetFrameRate(long ptr, long videoEncoderId, double fps);
	public native long videoEncoderSetGPUID(long ptr, long videoEncoderId, long nGPUID);
	public native long videoEncoderGetParameterValues(long ptr, long videoEncoderId, TranscoderNativeParameterValue[] params);
	public native long videoEncoderSetParameterValues(long ptr, long videoEncoderId, TranscoderNativeParameterValue[] params);
	public native long videoEncoderInitialize(long ptr, long videoEncoderId);
	public native long videoEncoderAddFrame(long ptr, long videoEncoderBufferSets, long type, long frameDuration, long flags);
	/**
	 * Encoded packets are delivered into the encodedFrames list that the caller passes in.
	 */
	public native long videoEncoderGetEncodedFrames(long ptr, long videoEncoderId, List<TranscoderPacket> encodedFrames);
	
	// Audio Decoder Methods
	public native long audioDecoderCreate(long ptr, long audioDecoderMode, long numberOfAudioDecoderXcodeFrames, long maxNumberOfDecodedFrames);
	/**
	 * Same as the overload above, but without maxNumberOfDecodedFrames.
	 */
	public native long audioDecoderCreate(long ptr, long audioDecoderMode, long numberOfAudioDecoderXcodeFrames);
	public native long audioDecoderSetParameterValues(long ptr, TranscoderNativeParameterValue[] audioDecoderValues);
	public native long audioDecoderGetParameterValues(long ptr, TranscoderNativeParameterValue[] audioDecoderValues);
	public native long audioDecoderInitialize(long ptr);
	public native long audioDecoderDecodeCodecConfig(long ptr, byte[] data, long length, long timecode);
	public native long audioDecoderIsFirstFrameDecoded(long ptr);
	public native long audioDecoderDecodeFirstFrame(long ptr, byte[] data, long length, long timecode);
	public native long audioDecoderDecodeFrame(long ptr, byte[] data, long offset, long length, long timecode, long flags);
	public native long audioDecoderResetDecodedFrameState(long ptr);
	/**
	 * The sample rate and channel count come back through the holders passed in, and not through
	 * the return value.
	 */
	public native long audioDecoderGetSampleRate(long ptr, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long ptr, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long ptr, long nAudioFormat);
	public native long audioDecoderBuffersAllocate(long ptr, long output, long inputFormat, long outputFormat);
	
	// Audio Encoder Methods
	public native long audioEncoderAdd(long ptr, long audioEncoderType, long userData, TranscoderLongByReference audioEncoderId);
	public native long audioEncoderSetSampleRate(long ptr, long audioEncoderId, long sampleRate);
	public native long audioEncoderSetChannels(long ptr, long audioEncoderId, long channels);
	public native long audioEncoderSetQuality(long ptr, long audioEncoderId, double dblQuality);
	public native long audioEncoderSetBitrate(long ptr, long audioEncoderId, long bitrateKbps);
	public native long audioEncoderSetParameterValues(long ptr, long audioEncoderId, TranscoderNativeParameterValue[] params);
	public native long audioEncoderGetParameterValues(long ptr, long audioEncoderId, TranscoderNativeParameterValue[] params);
	public native long audioEncoderInitialize(long ptr, long audioEncoderId);
	public native long audioEncoderGetHeaders(long ptr, long audioEncoderId, List<TranscoderPacket> encodedFrames);
	/**
	 * Encoding a sample buffer can produce packets, and these are delivered into encodedFrames.
	 */
	public native long audioEncoderAddSampleBuffer(long ptr, long audioSampleBuffer, long audioEncoderId, List<TranscoderPacket> encodedFrames);
	
	/**
	 * Log statements collected by the native side are delivered into the statements list.
	 */
	public native long getLogStatements(long pTranscoderSession, List<TranscoderLogStatement> statements);
	
	/**
	 * AAC uses 1024, half the 2048 used by every other codec listed here.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048;
	public static final long G711_SAMPLEBUFFER_SIZE = 2048;
	public static final long SPEEX_SAMPLEBUFFER_SIZE = 2048;
	public static final long AC3_SAMPLEBUFFER_SIZE = 2048;

	// - Decoder codec implementations
	/*
	* Use the default decoder codec
	*/
	public static final long CODEC_IMPL_DEFAULT = 0x00;

	// - Decoder return flags
	/*
	 * Indicates the decode operation has finished.
	 */
	public static final long DECODERESULT_FRAMEDONE		= 0x00000001;  

	/*
	 * Indicates a decoded frame is ready to be captured.
	 */
	public static final long DECODERESULT_FRAMEREADY	= 0x00000002;  

	/*
	 * Indicates the decoded video frame is valid for use.
	 */
	public static final long DECODERESULT_FRAMEVALID	= 0x00000004;  

	/*
	 * Indicates that frames were skipped while decoding.
	 */	
	public static final long DECODERESULT_FRAMESKIP 		= 0x00000008;  

	/*
	 * Indicates an error was encountered while decoding a frame.
	 */
	public static final long DECODERESULT_FRAMEERROR	= 0x00000010;

	/*
	 * Set when a sequence header has been decoded.
	 */
	public static final long DECODERESULT_SEQHEADER		= 0x00000020;  

	/*
	 * Set when the decoder reports an error.
	 */
	public static final long DECODERESULT_ERROR			= 0x00000040;  

	
	// - H264 encoder types
	public static final long H264_BASELINE                = 0x00;
	/**
	 * The type codes are consecutive, running from 0x00 through 0x1A, which gives 27 values.
	 */
	public static final long H264_CIF                     = 0x01;
	public static final long H264_MAIN                    = 0x02;
	public static final long H264_SVCD                    = 0x03;
	public static final long H264_D1                      = 0x04;
	public static final long H264_HIGH                    = 0x05;
	public static final long H264_DVD                     = 0x06;
	public static final long H264_HD_DVD                  = 0x07;
	public static final long H264_BD                      = 0x08;
	public static final long H264_BD_HDMV                 = 0x09;
	public static final long H264_PSP                     = 0x0A;
	public static final long H264_HDTV_720p               = 0x0B;
	public static final long H264_HDTV_1080i              = 0x0C;
	public static final long H264_iPOD                    = 0x0D;
	public static final long H264_AVCHD                   = 0x0E;
	public static final long H264_iPOD_640x480            = 0x0F;
	public static final long H264_1SEG                    = 0x10;
	public static final long H264_INTRA_HIGH_10           = 0x11;
	public static final long H264_INTRA_CLASS_50          = 0x12;
	public static final long H264_INTRA_CLASS_100         = 0x13;
	public static final long H264_PSP_480x270             = 0x14;
	public static final long H264_PSP_640x480             = 0x15;
	public static final long H264_DIVX                    = 0x16;
	public static final long H264_FLASH_LOWRES            = 0x17;
	public static final long H264_FLASH_HIGHRES           = 0x18;
	public static final long H264_3GP                     = 0x19;
	public static final long H264_SILVERLIGHT             = 0x1A;
	/**
	 * This is one past the last consecutive type, so a check like type < H264_LAST_H264_TYPE
	 * accepts exactly 0x00 through 0x1A.
	 */
	public static final long H264_LAST_H264_TYPE          = 0x1B;

	/**
	 * At 0x40, this value lies outside the consecutive range, so a loop or range check bounded by
	 * H264_LAST_H264_TYPE does not include it.
	 */
	public static final long H264_HD_DVD_BD_MV            = 0x40;
}
