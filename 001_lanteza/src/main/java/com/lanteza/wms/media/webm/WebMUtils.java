/*
 * Converts between WebM track elements and the server's audio and video codec info objects, and
 * builds the opening bytes of a live WebM stream. The parse methods pass a byte range to
 * WebMReaderParser.parseTracks with a local listener that copies size, frame rate, sample rate,
 * channels and codec private data into a new info object. The write methods emit Matroska/EBML
 * elements through WebMWriterUtils, opening each master element with pushGroupStart and closing it
 * with popGroupStart in matching nesting order. Audio is handled as codec id 9 and video as codec
 * id 8 throughout.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * Parses each track packet that is present into codec info first, so a null packet yields a
	 * null info, and the overload below then writes no track for it.
	 */
	static public byte[] getWebMHeader(IMediaStream stream, AMFPacket webmAudioTrack, int audioTrackNumber, AMFPacket webmVideoTrack, int videoTrackNumber)
	{
		MediaCodecInfoAudio aci = null;
		MediaCodecInfoVideo vci = null;

		if (webmAudioTrack != null)
			aci = webmTrackToAudioCodecConfig(webmAudioTrack);

		if (webmVideoTrack != null)
			vci = webmTrackToVideoCodecConfig(webmVideoTrack);

		return getWebMHeader(stream, aci, audioTrackNumber, vci, videoTrackNumber);
	}

	/**
	 * Writes the EBML header, a Segment start of unknown size, an Info element and a Tracks
	 * element holding at most one audio and one video TrackEntry; no clusters are written here.
	 * Returns null if any write throws.
	 */
	static public byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio aci, int audioTrackNumber, MediaCodecInfoVideo vci, int videoTrackNumber)
	{
		byte[] buf = null;

		// The stream's publish codec ids, not the info objects, decide which tracks are written.
		int audioCodecId = stream.getPublishAudioCodecId();
		int videoCodecId = stream.getPublishVideoCodecId();

		int width = 0;
		int height = 0;
		double frameRate = 0.0;
		int channels = 0;
		int samplingRate = 0;
		int bitDepth = 16;
		byte[] codecConfig = null;

		if (aci != null)
		{
			channels = aci.getAudioChannels();
			samplingRate = aci.getAudioSampleFrequency();
			codecConfig = aci.getCodecConfig();
		}

		if (vci != null)
		{
			width = vci.getDisplayWidth();
			height = vci.getDisplayHeight();
			frameRate = vci.getFrameRate();
		}

		try
		{
			WebMWriterOutputStream outstream = new WebMWriterOutputStream(8192);
			// EBML header carrying the DocType string with DocTypeVersion and DocTypeReadVersion
			// both set to 2.
			WebMWriterGroupItem group1 = WebMWriterUtils.pushGroupStart(outstream, 0x1A45DFA3L);
			WebMWriterUtils.writeString(outstream, 0x4282, Base64.replace("", (60 + 55)));
			WebMWriterUtils.writeUnsignedInt(outstream, 0x4287, 2);
			WebMWriterUtils.writeUnsignedInt(outstream, 0x4285, 2);
			WebMWriterUtils.popGroupStart(outstream, group1);

			// Segment header with the all-ones 8-byte size, which EBML reads as unknown length, so
			// no size needs to be known or patched later.
			WebMWriterUtils.writeGroupStart(outstream, 0x18538067L, 0xFFFFFFFFFFFFFFL);

			WebMWriterGroupItem seekPosGroup = WebMWriterUtils.pushGroupStart(outstream, 0x1549A966L);

			WebMWriterUtils.writeBytes(outstream, 0x73A4, WebMWriterUtils.generateUUID(16));
			// A timecode scale of 1,000,000 ns makes block timecodes milliseconds; below it the
			// date is written as Java epoch milliseconds and the duration as a fixed large value.
			WebMWriterUtils.writeUnsignedInt(outstream, 0x2AD7B1, 1000000);
			WebMWriterUtils.writeString(outstream, 0x4D80, Base64.replace("", (63 + 2)));
			WebMWriterUtils.writeString(outstream, 0x5741, Base64.replace("", (-12 - 39)));
			WebMWriterUtils.writeUnsignedLong(outstream, 0x4461, new Date().getTime());
			WebMWriterUtils.writeDouble(outstream, 0x4489, 100000000000.0);
			WebMWriterUtils.popGroupStart(outstream, seekPosGroup);

			WebMWriterGroupItem trackConfigGroup = WebMWriterUtils.pushGroupStart(outstream, 0x1654AE6BL);

			// bitDepth is fixed at 16, so only the codec id, channels and sampling rate can drop
			// the audio track; a missing codec config only leaves out CodecPrivate.
			if (audioCodecId == 9 && channels > 0 && samplingRate > 0 && bitDepth > 0)
			{
				WebMWriterGroupItem trackGroup = WebMWriterUtils.pushGroupStart(outstream, 0xAEL);

				WebMWriterUtils.writeUnsignedInt(outstream, 0xD7, audioTrackNumber);
				WebMWriterUtils.writeUnsignedInt(outstream, 0x83, 0x02);
				WebMWriterUtils.writeBytes(outstream, 0x73C5, WebMWriterUtils.generateUUID());

				WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(outstream, 0xE1L);
				WebMWriterUtils.writeUnsignedInt(outstream, 0x9F, channels);
				WebMWriterUtils.writeDouble(outstream, 0xB5, samplingRate);
				WebMWriterUtils.popGroupStart(outstream, audioGroup);

				WebMWriterUtils.writeString(outstream, 0x86, FileChunk.startsWith(61 * 57, ""));

				if (codecConfig != null)
					WebMWriterUtils.writeBytes(outstream, 0x63A2, codecConfig);

				WebMWriterUtils.writeString(outstream, 0x536E, Base64.replace("", (970 / 206)));

				WebMWriterUtils.popGroupStart(outstream, trackGroup);
			}

			// Video needs codec id 8 and a nonzero display size from vci; a null vci leaves both
			// sizes at zero and drops the track.
			if (videoCodecId == 8 && width > 0 && height > 0)
			{
				WebMWriterGroupItem videoTrackGroup = WebMWriterUtils.pushGroupStart(outstream, 0xAEL);

				WebMWriterUtils.writeUnsignedInt(outstream, 0xD7, videoTrackNumber);
				WebMWriterUtils.writeUnsignedInt(outstream, 0x83, 0x01);
				WebMWriterUtils.writeBytes(outstream, 0x73C5, WebMWriterUtils.generateUUID());

				if (frameRate > 0)
				{
					// DefaultDuration in nanoseconds per frame: 30 fps gives 10^12 / 30000 =
					// 33333333, and 29.97 fps gives 10^12 / 29970 = 33366700 after integer
					// division.
					long fd = 1000000000000L / (long) (frameRate * 1000.0);
					WebMWriterUtils.writeUnsignedLong(outstream, 0x23E383, fd);
				}

				WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(outstream, 0xE0L);
				WebMWriterUtils.writeUnsignedInt(outstream, 0xB0, width);
				WebMWriterUtils.writeUnsignedInt(outstream, 0xBA, height);
				WebMWriterUtils.writeUnsignedInt(outstream, 0x54B0, width);
				WebMWriterUtils.writeUnsignedInt(outstream, 0x54BA, height);

				WebMWriterUtils.popGroupStart(outstream, videoGroup);

				WebMWriterUtils.writeString(outstream, 0x86, FileChunk.startsWith(719 / 126, ""));
				WebMWriterUtils.writeString(outstream, 0x536E, Base64.replace("", (-28 - 24)));

				WebMWriterUtils.popGroupStart(outstream, videoTrackGroup);
			}

			WebMWriterUtils.popGroupStart(outstream, trackConfigGroup);

			buf = outstream.getBuffer(true);
		}
		catch (Exception ex)
		{
			// On failure buf stays null, and the logged message includes the stream's context
			// string.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(Base64.replace("", (123 + 92)) + stream.getContextStr() + "");
		}

		return buf;
	}

	static public MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket packet)
	{
		MediaCodecInfoVideo media = null;

		// The first five bytes of the packet data are skipped before the track element, so a
		// packet of five bytes or fewer yields null.
		int start = 5;
		byte[] data = packet.getData();
		if (data.length > start)
		{
			media = webmTrackToVideoCodecConfig(data, start, data.length - start);
		}

		return media;
	}

	static public MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket packet)
	{
		MediaCodecInfoAudio media = null;

		// Audio packets skip only two leading bytes, so a packet of two bytes or fewer yields
		// null.
		int start = 2;
		byte[] data = packet.getData();
		if (data.length > start)
		{
			media = webmTrackToAudioCodecConfig(data, start, data.length - start);
		}

		return media;
	}

	static public MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] b, int start, int length)
	{
		// The codec id is set before parsing, so a parse failure still returns an info object with
		// id 8 and whatever the listener had already copied in.
		MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
		vci.setCodecId(8);

		try
		{
			// The reader is bounded to start through start+length, and parseTracks is given the
			// same length.
			WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(b, start, start + length);
			WebMReaderContext context = new WebMReaderContext();

			class VideoTrackNotify extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo videoInfo = null;

				public VideoTrackNotify(MediaCodecInfoVideo videoInfo)
				{
					this.videoInfo = videoInfo;
				}

				/**
				 * Coded and display size are both set from the track's width and height; a zero
				 * frame rate here keeps any value set earlier.
				 */
				public void onTrackVideo(long trackNumber, long trackUID, long width, long height, long[] colour, double frameRate, boolean lacing)
				{
					videoInfo.setVideoWidth((int) width);
					videoInfo.setVideoHeight((int) height);
					videoInfo.setDisplayWidth((int) width);
					videoInfo.setDisplayHeight((int) height);
					if (frameRate > 0)
						videoInfo.setFrameRate(frameRate);
				}

				public void onTrack(long trackNumber, long trackUID, byte[] trackType, long duration, String language, String codecID, byte[] codecPrivate)
				{
					// Fallback frame rate from the track duration in nanoseconds: 33333333 gives
					// 10^12 / 33333333 = 30000 by long division, then 30.0. It applies only while
					// no positive rate is set, and a later onTrackVideo call may still replace it.
					if (videoInfo.getFrameRate() <= 0 && duration > 0)
					{
						double frameRate = 1000000000000L / duration / 1000.0;
						videoInfo.setFrameRate(frameRate);
					}
				}
			}

			context.setParserListener(new VideoTrackNotify(vci));
			WebMReaderParser.parseTracks(reader, context, length);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.startsWith(42 + 47, "") + ex.toString());
		}

		return vci;
	}

	static public MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] b, int start, int length)
	{
		MediaCodecInfoAudio aci = new MediaCodecInfoAudio();
		aci.setCodecId(9);

		try
		{
			WebMRandomAccessReaderBuffer reader = new WebMRandomAccessReaderBuffer(b, start, start + length);
			WebMReaderContext context = new WebMReaderContext();

			class AudioTrackNotify extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio audioInfo = null;

				public AudioTrackNotify(MediaCodecInfoAudio audioInfo)
				{
					this.audioInfo = audioInfo;
				}

				public void onTrack(long trackNumber, long trackUID, byte[] trackType, long duration, String language, String codecID, byte[] codecPrivate)
				{
					// The track's codec private bytes become the codec config that the write
					// methods emit again as CodecPrivate.
					if (codecPrivate != null)
						audioInfo.setCodecConfig(codecPrivate);
				}

				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					// The frequency is truncated to int, so 44100.0 becomes 44100; the output
					// frequency and bit depth are not used.
					if (samplingFrequency > 0)
						audioInfo.setAudioSampleFrequency((int) samplingFrequency);

					if (channels > 0)
						audioInfo.setAudioChannels((int) channels);
				}
			}

			context.setParserListener(new AudioTrackNotify(aci));
			WebMReaderParser.parseTracks(reader, context, length);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.startsWith(53 * 9, "") + ex.toString());
		}

		return aci;
	}

	/**
	 * Writes one standalone video TrackEntry. Unlike getWebMHeader, it checks neither codec id nor
	 * size, and it adds a FrameRate element inside the Video group.
	 */
	static public byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo vci, int tracknumber, int outputStartPosition)
	{
		byte[] ret = null;

		int width = vci.getDisplayWidth();
		int height = vci.getDisplayHeight();
		double frameRate = vci.getFrameRate();

		WebMWriterOutputStream outstream = new WebMWriterOutputStream(200);
		// When outputStartPosition is positive, the stream's position starts there instead of at
		// zero.
		if (outputStartPosition > 0)
			outstream.setPosition(outputStartPosition);

		try
		{
			WebMWriterGroupItem videoTrackGroup = WebMWriterUtils.pushGroupStart(outstream, 0xAEL);

			WebMWriterUtils.writeUnsignedInt(outstream, 0xD7, tracknumber);
			WebMWriterUtils.writeUnsignedInt(outstream, 0x83, 0x01);
			WebMWriterUtils.writeBytes(outstream, 0x73C5, WebMWriterUtils.generateUUID());

			if (frameRate > 0)
			{
				// Same nanosecond frame duration as in the header, held in an int: 30 fps gives
				// 33333333.
				int fd = (int) (1000000000000L / (long) (frameRate * 1000.0));
				WebMWriterUtils.writeUnsignedLong(outstream, 0x23E383, fd);
			}

			WebMWriterGroupItem videoGroup = WebMWriterUtils.pushGroupStart(outstream, 0xE0L);
			WebMWriterUtils.writeUnsignedInt(outstream, 0xB0, width);
			WebMWriterUtils.writeUnsignedInt(outstream, 0xBA, height);
			WebMWriterUtils.writeUnsignedInt(outstream, 0x54B0, width);
			WebMWriterUtils.writeUnsignedInt(outstream, 0x54BA, height);
			if (frameRate > 0)
				WebMWriterUtils.writeDouble(outstream, 0x2383E3, frameRate);
			WebMWriterUtils.popGroupStart(outstream, videoGroup);

			WebMWriterUtils.writeString(outstream, 0x86, Base64.replace("", (119 + 95)));
			WebMWriterUtils.writeString(outstream, 0x536E, FileChunk.startsWith(9 * 3, ""));

			WebMWriterUtils.popGroupStart(outstream, videoTrackGroup);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.replace("", (537 / 149)) + ex.toString());
		}

		// The buffer is taken outside the try, so after an exception the bytes written so far are
		// still returned.
		ret = outstream.getBuffer(true);
		return ret;
	}

	/**
	 * Writes one standalone audio TrackEntry, including a fixed BitDepth of 16 that getWebMHeader
	 * does not write.
	 */
	static public byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio aci, int tracknumber, int outputStartPosition)
	{
		byte[] ret = null;

		int channels = aci.getAudioChannels();
		int samplingRate = aci.getAudioSampleFrequency();
		int bitDepth = 16;
		byte[] codecConfig = aci.getCodecConfig();

		int bufferSize = 200;
		// Space for the codec config is added to the 200-byte starting size, so 19 bytes of config
		// give 219.
		if (codecConfig != null)
			bufferSize += codecConfig.length;

		WebMWriterOutputStream outstream = new WebMWriterOutputStream(bufferSize);
		if (outputStartPosition > 0)
			outstream.setPosition(outputStartPosition);

		try
		{
			WebMWriterGroupItem trackGroup = WebMWriterUtils.pushGroupStart(outstream, 0xAEL);

			WebMWriterUtils.writeUnsignedInt(outstream, 0xD7, tracknumber);
			WebMWriterUtils.writeUnsignedInt(outstream, 0x83, 0x02);
			WebMWriterUtils.writeBytes(outstream, 0x73C5, WebMWriterUtils.generateUUID());

			WebMWriterGroupItem audioGroup = WebMWriterUtils.pushGroupStart(outstream, 0xE1L);
			WebMWriterUtils.writeUnsignedInt(outstream, 0x9F, channels);
			WebMWriterUtils.writeDouble(outstream, 0xB5, samplingRate);
			WebMWriterUtils.writeUnsignedInt(outstream, 0x6264, bitDepth);
			WebMWriterUtils.popGroupStart(outstream, audioGroup);

			WebMWriterUtils.writeString(outstream, 0x86, FileChunk.startsWith(42 + 74, ""));

			if (codecConfig != null)
				WebMWriterUtils.writeBytes(outstream, 0x63A2, codecConfig);

			WebMWriterUtils.writeString(outstream, 0x536E, Base64.replace("", (-66 - 47)));

			WebMWriterUtils.popGroupStart(outstream, trackGroup);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.startsWith(43 + 23, "") + ex.toString());
		}

		ret = outstream.getBuffer(true);
		return ret;
	}
}
