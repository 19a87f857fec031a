/*
 * Checks that WebM track entries built from codec infos read back with the same values. A video
 * info's display size and frame rate are written and read back, and so are an audio info's
 * channels, sample rate and codec config. It also checks that the readers honour the offset they
 * are given into a larger buffer.
 */
package com.lanteza.wms.media.webm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

public class WebMUtilsTest
{
	@Test
	public void videoTrackEntryReadsBackItsFrameSizeAndRate()
	{
		MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
		vci.setDisplayWidth(854);
		vci.setDisplayHeight(480);
		vci.setFrameRate(25.0);

		// Only the display size is set, so the read-back video width and height of 854 by 480 come
		// from the display size that was written.
		byte[] track = WebMUtils.videoCodecConfigToWebMTrack(vci, 1, 0);
		MediaCodecInfoVideo read = WebMUtils.webmTrackToVideoCodecConfig(track, 0, track.length);

		assertEquals(854, read.getVideoWidth());
		assertEquals(480, read.getVideoHeight());
		assertEquals(854, read.getDisplayWidth());
		assertEquals(25.0, read.getFrameRate(), 0.001);
	}

	@Test
	public void audioTrackEntryReadsBackItsRateChannelsAndConfig()
	{
		MediaCodecInfoAudio aci = new MediaCodecInfoAudio();
		aci.setAudioChannels(2);
		aci.setAudioSampleFrequency(48000);
		aci.setCodecConfig(new byte[]{1, 2, 3});

		// Track number 2; the three config bytes must come back unchanged as the codec private
		// data.
		byte[] track = WebMUtils.audioCodecConfigToWebMTrack(aci, 2, 0);
		MediaCodecInfoAudio read = WebMUtils.webmTrackToAudioCodecConfig(track, 0, track.length);

		assertEquals(2, read.getAudioChannels());
		assertEquals(48000, read.getAudioSampleFrequency());
		assertArrayEquals(new byte[]{1, 2, 3}, read.getCodecConfig());
	}

	@Test
	public void trackEntriesAreReadFromTheirOffsetInALargerBuffer()
	{
		MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
		vci.setDisplayWidth(640);
		vci.setDisplayHeight(360);
		byte[] videoTrack = WebMUtils.videoCodecConfigToWebMTrack(vci, 1, 0);
		// The buffer is twice the track's length and the track is copied into its second half. The
		// entry therefore starts at an offset equal to its length, with zeros in front of it that
		// the reader must skip.
		byte[] videoBuffer = new byte[videoTrack.length * 2];
		System.arraycopy(videoTrack, 0, videoBuffer, videoTrack.length, videoTrack.length);

		MediaCodecInfoAudio aci = new MediaCodecInfoAudio();
		aci.setAudioChannels(1);
		aci.setAudioSampleFrequency(44100);
		byte[] audioTrack = WebMUtils.audioCodecConfigToWebMTrack(aci, 2, 0);
		byte[] audioBuffer = new byte[audioTrack.length * 2];
		System.arraycopy(audioTrack, 0, audioBuffer, audioTrack.length, audioTrack.length);

		assertEquals(640, WebMUtils.webmTrackToVideoCodecConfig(videoBuffer, videoTrack.length, videoTrack.length).getVideoWidth());
		assertEquals(44100, WebMUtils.webmTrackToAudioCodecConfig(audioBuffer, audioTrack.length, audioTrack.length).getAudioSampleFrequency());
	}
}
