/*
 * Indexes an MP3 with a duration of 25000 and a size of 100,000 bytes into fragments, for the
 * whole file and for a clip. It then parses the bootstrap bytes from getABSTData and checks that
 * the manifest from getPlaylistStr carries each distinct bootstrap exactly once, even though two
 * items share the same one. indexFile runs on an item whose reader already has its duration and
 * size set, and once the item is closed getChunk returns nothing.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import org.junit.Test;

// The VOD HDS job for an MP3 file: the reader cuts the file into fragments, the index writes the
// bootstrap for them and the manifest carries each distinct bootstrap once. Opening a file goes through a
// reader class named by a hidden string, so the reader here stands as open() leaves it: duration and size
// read. Box types in the bootstrap are hidden strings and write no bytes.
public class HTTPStreamerSanJoseIndexTest
{
	/**
	 * Indexes a new item for song.mp3 over the given play window; a duration of -1 plays to the
	 * end of the file.
	 */
	static HTTPStreamerSanJoseIndexItem indexed(HTTPStreamerSanJoseIndex index, long playStart, long playDuration)
	{
		HTTPStreamerSanJoseIndexItem item = new HTTPStreamerSanJoseIndexItem(index);
		item.setStreamName("song.mp3");
		item.setPlayStart(playStart);
		item.setPlayDuration(playDuration);
		item.mediaReader = new MediaReaderMP3SanJose()
		{
			{
				duration = 25000;
				streamSize = 100000;
			}
		};
		item.indexFile(null);
		return item;
	}

	static void assertFragment(IHTTPStreamerSanJoseIndexItem fragment, long start, long stop)
	{
		assertEquals(start, fragment.getStartTimecode());
		assertEquals(stop, fragment.getStopTimecode());
	}

	static void assertOnce(String text, byte[] abst)
	{
		String part = Base64.encodeBytes(abst, 8);
		assertTrue(text.indexOf(part) >= 0);
		// indexOf and lastIndexOf agreeing means the text occurs exactly once.
		assertEquals(text.indexOf(part), text.lastIndexOf(part));
	}

	@Test
	public void fileIsCutIntoFragmentsThatTheBootstrapAndManifestDescribe()
	{
		HTTPStreamerSanJoseIndex index = new HTTPStreamerSanJoseIndex();
		index.init = false;
		HTTPStreamerSanJoseIndexItem item = indexed(index, 0, -1);
		// Fragments last 10,000: 0 to 10,000, 10,000 to 20,000, and the 5000 left, 20,000 to
		// 25,000.
		assertEquals(3, item.getIndexCount());
		assertFragment(item.getIndexItem(0), 0, 10000);
		assertFragment(item.getIndexItem(2), 20000, 25000);
		// 100,000 * 8 * 1000 / 25,000 = 32,000.
		assertEquals(32000, item.getCalculatedBitrate());

		HTTPStreamerSanJoseIndexItem clip = indexed(index, 5000, 12000);
		// Starting at 5000 and lasting 12,000 gives 5000 to 15,000 and then the 2000 left, up to
		// 17,000.
		assertEquals(2, clip.getIndexCount());
		assertFragment(clip.getIndexItem(0), 5000, 15000);
		assertFragment(clip.getIndexItem(1), 15000, 17000);

		byte[] abst = index.getABSTData(item);
		// The first four bytes give the size of the whole array.
		assertEquals(abst.length, BufferUtils.byteArrayToInt(abst, 0, 4));
		// The timescale, 1000, sits at byte 13, and the eight-byte duration, 25,000, at byte 17.
		assertEquals(1000, BufferUtils.byteArrayToInt(abst, 13, 4));
		assertEquals(25000, BufferUtils.byteArrayToLong(abst, 17, 8));
		// The fragment run table comes last: 18 bytes of its own header plus one 16-byte entry per
		// fragment, so it starts that far from the end, and its size field says the same.
		int afrt = abst.length - (18 + 3 * 16);
		assertEquals(18 + 3 * 16, BufferUtils.byteArrayToInt(abst, afrt, 4));
		// one segment run: segment 1 holds the three fragments
		assertEquals(1, BufferUtils.byteArrayToInt(abst, afrt - 9, 4));
		assertEquals(3, BufferUtils.byteArrayToInt(abst, afrt - 5, 4));
		// The table's entry count, 3, sits at offset 14.
		assertEquals(3, BufferUtils.byteArrayToInt(abst, afrt + 14, 4));
		for (int i = 0; i < 3; i++)
		{
			// Each entry holds the fragment number counting from 1, an eight-byte start time and a
			// four-byte duration; the last fragment lasts only the 5000 left.
			int run = afrt + 18 + i * 16;
			assertEquals(i + 1, BufferUtils.byteArrayToInt(abst, run, 4));
			assertEquals(i * 10000L, BufferUtils.byteArrayToLong(abst, run + 4, 8));
			assertEquals(i < 2 ? 10000 : 5000, BufferUtils.byteArrayToInt(abst, run + 12, 4));
		}

		// Two whole-file items and the clip: the two whole-file bootstraps are identical, yet each
		// bootstrap must appear only once.
		index.order.add(item);
		index.order.add(clip);
		index.order.add(indexed(index, 0, -1));
		String manifest = index.getPlaylistStr();
		assertOnce(manifest, abst);
		assertOnce(manifest, index.getABSTData(clip));

		// no fragment once the file is closed
		item.close();
		assertNull(item.getChunk(1));
	}
}
