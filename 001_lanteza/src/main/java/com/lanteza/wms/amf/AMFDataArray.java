/*
 * Holds a list of AMF values and reads or writes it as a dense array in either encoding, with the
 * context choosing AMF0 or AMF3 and keeping the reference tables. Reading registers the array in
 * the context before any of its elements, so the array takes the table index ahead of them.
 * Writing sends each element through AMFDataObj.serializeMember, so an AMF0 element can switch to
 * AMF3 under the same rule that object members follow.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A dense AMF array (AMF0 strict array, AMF3 array without named members).
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		this();
		deserialize(dis, ctx);
	}

	public int size()
	{
		return items.size();
	}

	public AMFData get(int index)
	{
		// Indexes at or past the end give null instead of throwing.
		return index < items.size() ? items.get(index) : null;
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public AMFData remove(int index)
	{
		return index < items.size() ? items.remove(index) : null;
	}

	@Override
	public Object getValue()
	{
		// Returns the live list, so changes made through it change the array.
		return items;
	}

	@Override
	public void deserialize(ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		try
		{
			int count;
			if (ctx.isAMF0())
			{
				ctx.addObject(this);
				count = dis.getInt();
			}
			else
			{
				// The header comes from the context when a caller has already read it. Shifting
				// out the low flag bit leaves the element count, so a header of 7 gives 3
				// elements.
				count = (ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(dis)) >> 1;
				ctx.addObject(this);
				// Consumes the one string where named members would start; its value is not kept.
				AMF3Utils.deserializeString(dis, ctx);
			}
			for (int i = 0; i < count; i++)
				items.add(deserializeInnerObject(dis, ctx));
		}
		catch (Exception e)
		{
			// Errors are logged and swallowed, so a failed read leaves the elements read so far in
			// the array.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream dos, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				dos.write(DATA_TYPE_ARRAY);
				dos.writeInt(items.size());
			}
			else
			{
				// 9 is the AMF3 array marker.
				dos.write(9);
				// The first call registers the array and returns -1. A later write of the same
				// instance sends only its index, with the low bit clear.
				int ref = ctx.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(dos, ref << 1);
					return;
				}
				// Low bit 1 marks an inline array, so three elements give 7. The empty string that
				// follows closes the named part, which is always empty here.
				AMF3Utils.serializeInt(dos, (items.size() << 1) | 1);
				AMF3Utils.serializeZeroLengthString(dos);
			}
			for (AMFData item : items)
				AMFDataObj.serializeMember(dos, ctx, item);
		}
		catch (Exception e)
		{
			// A failure part-way leaves the bytes already written in the stream.
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("AMFDataArray.serialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		return items.toString();
	}
}
