/*
 * Checks that audio and video codec infos with equal settings compare equal in a HashSet. Each of
 * two rounds adds the same two infos, and only one of each remains.
 */
package com.lanteza.wms.media.model;

import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MediaCodecInfoTest
{
	@Test
	public void equalCodecInfosAreOneInASet()
	{
		Set<Object> infos = new HashSet<Object>();
		for (int i = 0; i < 2; i++)
		{
			MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
			audio.setAudioSampleFrequency(44100);
			infos.add(audio);
			MediaCodecInfoVideo video = new MediaCodecInfoVideo();
			video.setVideoWidth(640);
			infos.add(video);
		}
		assertEquals(2, infos.size());
	}
}
