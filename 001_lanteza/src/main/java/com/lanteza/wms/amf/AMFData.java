/*
 * Base class for AMF values and the entry point for reading them. The serialize overloads all
 * build a fresh context, using AMF0 (encoding 0) unless another encoding is passed, and the byte[]
 * forms collect the output in memory. deserializeInnerObject reads one marker and dispatches on
 * it. The context decides between the AMF0 and AMF3 tables and holds the reference tables that
 * later markers point back into. triggerAMF3Switch tells a writer when AMF0 cannot hold a value.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Base of all AMF values: type codes are the AMF0 markers, AMF3 values are read into the same classes.
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_BYTEARRAY = 0x2C;

	/**
	 * Starts as undefined until a subclass or the reader sets it.
	 */
	protected int type = DATA_TYPE_UNDEFINED;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void serialize(DataOutputStream dos, AMFDataContextSerialize ctx);

	public abstract void deserialize(ByteBuffer dis, AMFDataContextDeserialize ctx);

	public void deserialize(ByteBuffer dis)
	{
		// Uses a fresh context, so references cannot point to values read by an earlier call.
		deserialize(dis, createContextDeserialize());
	}

	public void serialize(DataOutputStream dos)
	{
		serialize(dos, createContextSerialize(0));
	}

	public void serialize(DataOutputStream dos, int objectEncoding)
	{
		serialize(dos, createContextSerialize(objectEncoding));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int objectEncoding)
	{
		return serialize(createContextSerialize(objectEncoding));
	}

	public byte[] serialize(AMFDataContextSerialize ctx)
	{
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		serialize(new DataOutputStream(bas), ctx);
		return bas.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		return new AMFDataContextSerialize(objectEncoding);
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/**
	 * True when the value can only be written in AMF3 (byte arrays, also nested).
	 */
	public static boolean triggerAMF3Switch(AMFData data)
	{
		// Walks object values and array elements recursively, stopping at the first byte array
		// found.
		if (data == null)
			return false;
		if (data instanceof AMFDataByteArray || data.getType() == DATA_TYPE_BYTEARRAY)
			return true;
		if (data instanceof AMFDataObj)
		{
			AMFDataObj obj = (AMFDataObj)data;
			for (String key : obj.getKeys())
				if (triggerAMF3Switch(obj.get(key)))
					return true;
		}
		else if (data instanceof AMFDataArray)
		{
			AMFDataArray arr = (AMFDataArray)data;
			for (int i = 0; i < arr.size(); i++)
				if (triggerAMF3Switch(arr.get(i)))
					return true;
		}
		return false;
	}

	/**
	 * Reads one value (marker and body) in the context's current encoding.
	 */
	public static AMFData deserializeInnerObject(ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		int marker = dis.get() & 0xFF;
		// The context's encoding picks the marker table, since the same marker number means
		// different types in AMF0 and AMF3.
		if (ctx.isAMF0())
		{
			switch (marker)
			{
			case DATA_TYPE_NUMBER:
				return new AMFDataItem(dis.getDouble());
			case DATA_TYPE_BOOLEAN:
				return new AMFDataItem(dis.get() != 0);
			case DATA_TYPE_STRING:
				// AMF0 strings carry an unsigned 16-bit length. Markers 12 and 15 (long string and
				// XML document) use a 32-bit length instead.
				return new AMFDataItem(AMF3Utils.readUTF(dis, dis.getShort() & 0xFFFF));
			case 12:
			case 15:
				return new AMFDataItem(AMF3Utils.readUTF(dis, dis.getInt()));
			case DATA_TYPE_NULL:
				return new AMFDataItem();
			case DATA_TYPE_UNDEFINED:
				AMFDataItem undef = new AMFDataItem();
				undef.type = DATA_TYPE_UNDEFINED;
				return undef;
			case 7:
				// An AMF0 reference is an unsigned 16-bit index into the context's object table.
				return (AMFData)ctx.getObject(dis.getShort() & 0xFFFF);
			case 16:
				// Typed object: the class name is read and dropped, and execution then falls
				// through to the plain object case.
				AMF3Utils.readUTF(dis, dis.getShort() & 0xFFFF);
			case DATA_TYPE_OBJECT:
				return new AMFDataObj(dis, ctx);
			case DATA_TYPE_MIXED_ARRAY:
				return new AMFDataMixedArray(dis, ctx);
			case DATA_TYPE_ARRAY:
				return new AMFDataArray(dis, ctx);
			case DATA_TYPE_DATE:
				// A date is milliseconds stored as a double, followed by a 16-bit time zone field
				// that is read and skipped.
				Date date = new Date((long)dis.getDouble());
				dis.getShort();
				return new AMFDataItem(date);
			case 17:
				// Marker 17 switches to AMF3 for the next value only. The encoding is then set
				// back to 0, whatever it was before.
				ctx.setObjectEncoding(3);
				AMFData value = deserializeInnerObject(dis, ctx);
				ctx.setObjectEncoding(0);
				return value;
			default:
				// Unknown markers are logged and give null, so callers must be ready for a null
				// result.
				WMSLoggerFactory.getLogger(AMFData.class).error("AMF0 marker " + marker);
				return null;
			}
		}
		switch (marker)
		{
		case 0:
			AMFDataItem undef = new AMFDataItem();
			undef.type = DATA_TYPE_UNDEFINED;
			return undef;
		case 1:
			return new AMFDataItem();
		case 2:
			return new AMFDataItem(false);
		case 3:
			return new AMFDataItem(true);
		case 4:
			int v = AMF3Utils.deserializeInt(dis);
			// Shifting left 3 and then right 3 sign-extends the 29-bit integer, so 0x1FFFFFFF
			// gives -1.
			return new AMFDataItem((double)((v << 3) >> 3));
		case 5:
			return new AMFDataItem(dis.getDouble());
		case 6:
			return new AMFDataItem(AMF3Utils.deserializeString(dis, ctx));
		default:
			break;
		}
		int header = AMF3Utils.deserializeInt(dis);
		// A low bit of 0 means a reference to an earlier complex value at index header >> 1.
		if ((header & 1) == 0)
			return (AMFData)ctx.getObject(header >> 1);
		switch (marker)
		{
		case 7:
		case 11:
			// Markers 7 and 11 are XML, kept as strings of header >> 1 bytes. Each new value is
			// added to the object table after it is read, so later references can find it.
			AMFDataItem xml = new AMFDataItem(AMF3Utils.readUTF(dis, header >> 1));
			ctx.addObject(xml);
			return xml;
		case 8:
			// For dates the rest of the header is unused; only the double follows.
			AMFDataItem date = new AMFDataItem(new Date((long)dis.getDouble()));
			ctx.addObject(date);
			return date;
		case 12:
			// A byte array is header >> 1 raw bytes, copied out of the buffer.
			byte[] bytes = new byte[header >> 1];
			dis.get(bytes);
			AMFDataByteArray ba = new AMFDataByteArray(bytes);
			ctx.addObject(ba);
			return ba;
		default:
			break;
		}
		// The header is left in the context so the AMFDataObj and array constructors can read it
		// from there.
		ctx.setIntData(header);
		if (marker == 10)
			return new AMFDataObj(dis, ctx);
		if (marker == 9)
		{
			// Peeks at the next byte without moving the position. A value of 0x01 is the empty
			// name that ends the associative part, which means a dense-only array; anything else
			// is read as a mixed array.
			if (dis.get(dis.position()) == 0x01)
				return new AMFDataArray(dis, ctx);
			return new AMFDataMixedArray(dis, ctx);
		}
		// Clears the header so it is not left behind for a later read.
		ctx.clearIntData();
		WMSLoggerFactory.getLogger(AMFData.class).error("AMF3 marker " + marker);
		return null;
	}
}
