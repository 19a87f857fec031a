/*
 * Wraps one scalar AMF value whose type is fixed by the constructor used. It converts the value to
 * numbers or booleans on demand and writes it in AMF0 or AMF3 form according to the context. A
 * byte array has no AMF0 form, so in AMF0 it goes behind a switch marker, with the context moved
 * to AMF3 for that one value. Reading hands off to the shared inner-object reader and copies back
 * only scalar results.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * A single AMF value: number, boolean, string, date, byte array, null or undefined.
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		this.value = value;
		// A null string, date or byte array gives the null type rather than a typed item.
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_STRING;
	}

	public AMFDataItem(double value)
	{
		this.value = new Double(value);
		type = DATA_TYPE_NUMBER;
	}

	public AMFDataItem(boolean value)
	{
		this.value = Boolean.valueOf(value);
		type = DATA_TYPE_BOOLEAN;
	}

	public AMFDataItem(Date value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_DATE;
	}

	public AMFDataItem(byte[] value)
	{
		this.value = value;
		type = value == null ? DATA_TYPE_NULL : DATA_TYPE_BYTEARRAY;
	}

	@Override
	public Object getValue()
	{
		return value;
	}

	/**
	 * Tries Number first, then Boolean as 1 or 0, then Date as epoch milliseconds, then the
	 * trimmed text. Null, or text that does not parse (a byte array's toString included), gives 0.
	 */
	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		if (value instanceof Date)
			return ((Date)value).getTime();
		try
		{
			return value == null ? 0 : Double.parseDouble(value.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public long longValue()
	{
		return (long)doubleValue();
	}

	public int intValue()
	{
		return (int)doubleValue();
	}

	public short shortValue()
	{
		// Java narrows a double to int first and then to short, so values outside the range wrap:
		// 70000.0 becomes 4464.
		return (short)doubleValue();
	}

	public byte byteValue()
	{
		// The cast also goes through int, so 300.0 becomes 44.
		return (byte)doubleValue();
	}

	public boolean booleanValue()
	{
		// A string counts as true only when it is "true" in any case, so "1" is false. Every other
		// value is true when its number is not 0.
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof String)
			return ((String)value).equalsIgnoreCase("true");
		return doubleValue() != 0;
	}

	@Override
	public void deserialize(ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		AMFData data = deserializeInnerObject(dis, ctx);
		// A non-scalar result, such as an object, leaves this item unchanged.
		if (data instanceof AMFDataItem)
		{
			value = ((AMFDataItem)data).value;
			type = data.type;
		}
	}

	@Override
	public void serialize(DataOutputStream dos, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				switch (type)
				{
				case DATA_TYPE_NUMBER:
					dos.write(DATA_TYPE_NUMBER);
					dos.writeDouble(doubleValue());
					return;
				case DATA_TYPE_BOOLEAN:
					dos.write(DATA_TYPE_BOOLEAN);
					dos.write(booleanValue() ? 1 : 0);
					return;
				case DATA_TYPE_STRING:
					byte[] bytes = ((String)value).getBytes(AMF3Utils.UTF8);
					// A string of more than 65535 UTF-8 bytes goes out under the long-string
					// marker 12 with a 4-byte length. Anything shorter gets a 2-byte length.
					if (bytes.length > 0xFFFF)
					{
						dos.write(12);
						dos.writeInt(bytes.length);
					}
					else
					{
						dos.write(DATA_TYPE_STRING);
						dos.writeShort(bytes.length);
					}
					dos.write(bytes);
					return;
				case DATA_TYPE_DATE:
					dos.write(DATA_TYPE_DATE);
					dos.writeDouble(((Date)value).getTime());
					// The 2-byte zero fills the time-zone field of an AMF0 date.
					dos.writeShort(0);
					return;
				case DATA_TYPE_BYTEARRAY:
					// 17 switches the reader to AMF3. The recursive call then takes the AMF3
					// branch, and the encoding is set back afterwards so later values stay AMF0.
					// Entering AMF3 also clears the context's AMF3 tables.
					dos.write(17);
					ctx.setObjectEncoding(3);
					serialize(dos, ctx);
					ctx.setObjectEncoding(0);
					return;
				default:
					// Every other type, null included, goes out as the null marker unless it is
					// undefined.
					dos.write(type == DATA_TYPE_UNDEFINED ? DATA_TYPE_UNDEFINED : DATA_TYPE_NULL);
					return;
				}
			}
			switch (type)
			{
			case DATA_TYPE_NUMBER:
				// Numbers always use the AMF3 double marker 5, never the integer form.
				dos.write(5);
				dos.writeDouble(doubleValue());
				return;
			case DATA_TYPE_BOOLEAN:
				// AMF3 carries a boolean in the marker alone: 3 for true, 2 for false.
				dos.write(booleanValue() ? 3 : 2);
				return;
			case DATA_TYPE_STRING:
				dos.write(6);
				ctx.writeString(dos, (String)value);
				return;
			case DATA_TYPE_DATE:
				dos.write(8);
				if (writeReference(dos, ctx))
					return;
				// 1 is the inline flag, with no length, placed before the milliseconds.
				AMF3Utils.serializeInt(dos, 1);
				dos.writeDouble(((Date)value).getTime());
				return;
			case DATA_TYPE_BYTEARRAY:
				dos.write(12);
				if (writeReference(dos, ctx))
					return;
				byte[] bytes = (byte[])value;
				// The low bit is set for inline data, so 4 bytes give 9.
				AMF3Utils.serializeInt(dos, (bytes.length << 1) | 1);
				dos.write(bytes);
				return;
			default:
				// In AMF3, 0 is the undefined marker and 1 is null.
				dos.write(type == DATA_TYPE_UNDEFINED ? 0 : 1);
				return;
			}
		}
		catch (Exception e)
		{
			// A failed write is logged and swallowed, and the bytes written so far stay in the
			// stream.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("AMFDataItem.serialize: " + e.toString());
		}
	}

	private boolean writeReference(DataOutputStream dos, AMFDataContextSerialize ctx) throws java.io.IOException
	{
		// Registers this item on first use. When it was already written, its index goes out with
		// the low bit clear and the caller writes nothing more.
		int ref = ctx.getObjectReference(this);
		if (ref >= 0)
			AMF3Utils.serializeInt(dos, ref << 1);
		return ref >= 0;
	}

	@Override
	public String toString()
	{
		// Returns null, not "null", for a null value.
		return value == null ? null : value.toString();
	}
}
