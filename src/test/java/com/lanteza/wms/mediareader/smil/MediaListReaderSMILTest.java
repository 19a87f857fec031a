/*
 * Exercises MediaListReaderSMIL along the path the server uses. A MediaReaderList maps the smil
 * extension to the reader class, and MediaListReaderFactory builds the reader against a stub
 * application instance. The reader then takes its bytes from the MP3 test's in-memory reader
 * through a static buffer. The second test calls the clock value parser directly on a bare
 * instance.
 */
package com.lanteza.wms.mediareader.smil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3Test;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * A SMIL file read by the list reader the media reader list names for it, held in memory by the MP3
 * test's reader. The paths and names of the SMIL elements and attributes are hidden strings, so no
 * rendition can be found in a document: what stays reachable is that a read replaces the list, and
 * the seconds form of a clock value.
 */
public class MediaListReaderSMILTest
{
	@Test
	public void readingADocumentReplacesTheList()
	{
		// Stub application instance: any method returning WMSProperties gets a fresh empty set,
		// and every other call answers null.
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IApplicationInstance.class },
			(proxy, method, args) -> method.getReturnType() == WMSProperties.class ? new WMSProperties() : null);
		MediaReaderList readers = new MediaReaderList();
		readers.getMediaReaderDefs().put("smil", new MediaReaderItem("smil", MediaListReaderSMIL.class.getName()));
		MediaListReaderSMIL reader = (MediaListReaderSMIL)MediaListReaderFactory.getInstance(appInstance, readers, "smil");
		// MemoryReader serves the static data set below, so data must be assigned before open
		// reads the file; being static, it is shared by every test that uses it.
		reader.randomAccessReaderClass = MediaReaderMP3Test.MemoryReader.class.getName();
		MediaReaderMP3Test.MemoryReader.data = "<smil><body><switch><video src=\"a.mp4\" system-bitrate=\"500000\"/></switch></body></smil>".getBytes();
		reader.init(appInstance, null, "", "", "list.smil", null);
		// A segment is added before open, so the zero count below shows that open replaced the
		// list rather than appending to it.
		reader.getMediaList().addSegment(new MediaListSegment());

		reader.open("", "list.smil");
		assertTrue(reader.isOpen());
		assertEquals("list.smil", reader.getMediaList().getName());
		assertEquals(0, reader.getMediaList().getSegment().size());
	}

	@Test
	public void clockValueInSeconds()
	{
		MediaListReaderSMIL reader = new MediaListReaderSMIL();
		// Surrounding spaces are trimmed and the s suffix is read as seconds, so 12.5 s gives
		// 12500 milliseconds; null gives 0 instead of failing.
		assertEquals(12500, reader.parseClockValue(" 12.5s "));
		assertEquals(0, reader.parseClockValue(null));
	}
}
