/*
 * Checks that the sizes reported for the tkhd and mdhd atoms match the byte counts that their
 * writers return when both versions are 1. Each atom is written at offset 0 of a 256-byte buffer
 * with a fresh context.
 */
package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MP4FragmentWriterTest
{
	@Test
	public void trackAndMediaHeaderSizesFollowTheirOwnVersions()
	{
		// a movie header of version 0 with 64-bit track and media headers
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();

		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(new byte[256], 0, context, media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(new byte[256], 0, context, media));
	}
}
