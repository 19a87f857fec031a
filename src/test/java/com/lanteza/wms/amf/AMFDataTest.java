/*
 * Builds an AMF message of a command name, a number and a nested object, serializes it as AMF0 or
 * AMF3, parses the bytes back into an AMFDataList and checks every value. createMessage and
 * checkMessage work as a pair: the AMF3 variant adds a mixed array and a byte array that
 * checkMessage ignores and the AMF3 test checks by itself. A third test parses hand-built AMF3
 * bytes to check variable-length integers and string references.
 */
package com.lanteza.wms.amf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class AMFDataTest
{
	/**
	 * The same inner object goes into the array and also straight into outer, so the serializer
	 * meets one object twice.
	 */
	private AMFDataList createMessage(boolean amf3)
	{
		AMFDataObj inner = new AMFDataObj();
		inner.put("name", "caf\u00e9 stream");
		inner.put("when", new AMFDataItem(new Date(1234567890123L)));
		AMFDataArray array = new AMFDataArray();
		array.add(new AMFDataItem(1.5));
		array.add(inner);
		array.add(new AMFDataItem(true));
		AMFDataObj outer = new AMFDataObj();
		outer.put("list", array);
		outer.put("inner", inner);
		// An AMFDataItem built with no argument holds null, and checkMessage checks it by its
		// type.
		outer.put("nothing", new AMFDataItem());
		if (amf3)
		{
			AMFDataMixedArray mixed = new AMFDataMixedArray();
			mixed.put("0", "first");
			mixed.put("key", "value");
			outer.put("mixed", mixed);
			outer.put("bytes", new AMFDataByteArray(new byte[] { 1, 2, 3 }));
		}
		AMFDataList message = new AMFDataList();
		message.add("onStatus");
		message.add(42);
		message.add(outer);
		return message;
	}

	private AMFDataObj checkMessage(AMFDataList message)
	{
		assertEquals(3, message.size());
		assertEquals("onStatus", message.getString(0));
		assertEquals(42, message.getInt(1));
		AMFDataObj outer = message.getObject(2);
		AMFDataArray array = (AMFDataArray)outer.get("list");
		assertEquals(3, array.size());
		assertEquals(1.5, ((AMFDataItem)array.get(0)).doubleValue(), 0);
		assertTrue(((AMFDataItem)array.get(2)).booleanValue());
		AMFDataObj inner = (AMFDataObj)array.get(1);
		assertEquals("caf\u00e9 stream", inner.getString("name"));
		assertEquals(new Date(1234567890123L), ((AMFDataItem)inner.get("when")).getValue());
		assertEquals(AMFData.DATA_TYPE_NULL, outer.get("nothing").getType());
		return outer;
	}

	@Test
	public void amf0RoundTrip()
	{
		byte[] bytes = createMessage(false).serialize();
		// The first byte, 2, is the AMF0 string marker for the leading "onStatus".
		assertEquals(2, bytes[0]);
		checkMessage(new AMFDataList(bytes));
	}

	@Test
	public void amf3RoundTripKeepsSharedObjectsShared()
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		// Target encoding 3 makes serialize write AMF3, where an object met a second time is
		// written as a reference.
		ctx.setTargetEncoding(3);
		byte[] bytes = createMessage(true).serialize(ctx);
		AMFDataObj outer = checkMessage(new AMFDataList(bytes));
		// Identity is compared rather than equals, because both places must parse to one shared
		// instance.
		assertTrue(outer.get("inner") == ((AMFDataArray)outer.get("list")).get(1));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[])outer.get("bytes").getValue());
		AMFDataMixedArray mixed = (AMFDataMixedArray)outer.get("mixed");
		assertEquals("first", mixed.getString("0"));
		assertEquals("value", mixed.getString("key"));
	}

	@Test
	public void amf3IntegersAndStringReferences()
	{
		// 0x11 switches from AMF0 to AMF3, and 0x09 opens an array whose header 0x09 means four
		// dense items, with 0x01 ending an empty named part. The items are an integer 0x81 0x00,
		// where the continuation bit gives 1 << 7 = 128; a string with header 0x05, an inline
		// length of 2, then "ab"; a string with header 0x00, a reference to string 0; and an
		// integer FF FF FF FF whose 29 set bits sign-extend to -1.
		byte[] bytes = { 0x11, 0x09, 0x09, 0x01, 0x04, (byte)0x81, 0x00, 0x06, 0x05, 0x61, 0x62, 0x06, 0x00, 0x04, (byte)0xFF, (byte)0xFF, (byte)0xFF, (byte)0xFF };
		AMFDataArray array = (AMFDataArray)new AMFDataList(bytes).get(0);
		assertEquals(128, ((AMFDataItem)array.get(0)).intValue());
		assertEquals("ab", array.get(1).toString());
		assertEquals("ab", array.get(2).toString());
		assertEquals(-1, ((AMFDataItem)array.get(3)).intValue());
	}
}
