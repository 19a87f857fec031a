/*
 * Writes a video codec description and an audio codec description as WebM track entries and reads
 * each back. It checks that the frame size, frame rate, sample rate, channels and codec private
 * data survive.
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

		// Only the display size was set, yet the video width and height read back equal it, so the
		// entry carries a single size for both.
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

		byte[] track = WebMUtils.audioCodecConfigToWebMTrack(aci, 2, 0);
		MediaCodecInfoAudio read = WebMUtils.webmTrackToAudioCodecConfig(track, 0, track.length);

		assertEquals(2, read.getAudioChannels());
		assertEquals(48000, read.getAudioSampleFrequency());
		// The codec config comes back with equal content.
		assertArrayEquals(new byte[]{1, 2, 3}, read.getCodecConfig());
	}
}
