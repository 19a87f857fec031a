/*
 * Writes a template with two renditions to a temporary XML file and loads it through
 * TranscoderStreamUtils.loadTemplate by its file URI. It then reads each destination back by its
 * Encode Name and checks the video frame size, fit mode, profile and key-frame settings. Last, it
 * checks that the name group lists its members in document order.
 */
package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class TranscoderStreamUtilsTest
{
	@Test
	public void loadsDestinationsVideoFrameSettingsAndNameGroups() throws Exception
	{
		File file = File.createTempFile("transcode", ".xml");
		file.deleteOnExit();
		// The format slots are width, height, fit mode, profile and an optional KeyFrameInterval
		// element; 720p passes an empty string there, so it has no such element.
		String video = "<Video><Codec>7</Codec><Bitrate>850000</Bitrate><FrameSize><Width>%d</Width><Height>%d</Height><FitMode>%s</FitMode></FrameSize><Profile>%s</Profile>%s</Video>";
		Files.write(file.toPath(), ("<Root>"
			+ "<Encode><Name>360p</Name><StreamName>${SourceStreamName}_360p</StreamName>" + String.format(video, 640, 360, "fit-width", "baseline", "<KeyFrameInterval><Interval>48</Interval><FollowSource>false</FollowSource></KeyFrameInterval>") + "</Encode>"
			+ "<Encode><Name>720p</Name><StreamName>${SourceStreamName}_720p</StreamName>" + String.format(video, 1280, 720, "letterbox", "main", "") + "</Encode>"
			+ "<StreamNameGroup><Name>all</Name><Member>360p</Member><Member>720p</Member></StreamNameGroup>"
			+ "</Root>").getBytes("UTF-8"));

		TranscoderStream stream = new TranscoderStream();
		// The template goes in as a file URI string, and the test requires loadTemplate to return
		// true before it reads any destination.
		assertTrue(TranscoderStreamUtils.loadTemplate(null, stream, file.toURI().toString()));

		TranscoderStreamDestinationVideo small = stream.getDestination("360p").getVideo();
		assertEquals(640, small.getFrameSizeWidth());
		assertEquals(360, small.getFrameSizeHeight());
		// The template spells the mode fit-width, but the string read back is fitwidth, so compare
		// against this spelling and not the XML text.
		assertEquals("fitwidth", TranscoderStreamUtils.frameSizeFitModeToString(small.getFrameSizeFitMode()));
		assertEquals("baseline", small.getProfile());
		assertEquals(48, small.getKeyFrameIntervalInterval());
		assertFalse(small.isKeyFrameIntervalFollowSource());
		TranscoderStreamDestinationVideo large = stream.getDestination("720p").getVideo();
		assertEquals(1280, large.getFrameSizeWidth());
		assertEquals("letterbox", TranscoderStreamUtils.frameSizeFitModeToString(large.getFrameSizeFitMode()));
		assertEquals("main", large.getProfile());
		// 720p has no KeyFrameInterval element, and the test expects follow-source to be true for
		// it.
		assertTrue(large.isKeyFrameIntervalFollowSource());

		TranscoderStreamNameGroup group = stream.getNameGroups().getNameGroup("all");
		// Members keep the order of their Member elements: 360p first, then 720p.
		assertEquals(2, group.getMemberCount());
		assertEquals("360p", group.getMembers().get(0).getName());
		assertEquals("720p", group.getMembers().get(1).getName());
	}
}
