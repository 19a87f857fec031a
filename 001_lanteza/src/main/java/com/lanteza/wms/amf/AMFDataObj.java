/*
 * Keeps named AMF members in a map for lookup plus a key list for their order. It reads or writes
 * them as an AMF0 object or as an anonymous dynamic AMF3 object. The two collections must change
 * together: put adds a key to the list only when the key is new, and remove drops it from both.
 * AMFDataArray also calls serializeMember, so container elements share the same AMF3 switch rule.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An AMF object: named members kept in the order they were put.
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	/**
	 * Each key of members appears here once, in the order it was first put.
	 */
	protected List<String> order = new ArrayList<String>();

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public AMFDataObj(ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		this();
		deserialize(dis, ctx);
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String key)
	{
		return members.containsKey(key);
	}

	public List<String> getKeys()
	{
		// Returns a copy, so callers may change it without touching the object.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		return index < order.size() ? order.get(index) : null;
	}

	public AMFData get(String key)
	{
		return members.get(key);
	}

	public AMFData get(int index)
	{
		return get(getKey(index));
	}

	public String getString(String key)
	{
		AMFData data = get(key);
		// Uses the member's toString, so a null item value gives null and a nested object gives
		// its braced form.
		return data == null ? null : data.toString();
	}

	public int getInt(String key)
	{
		AMFData data = get(key);
		// A missing or non-scalar member gives 0. A string "42" gives 42 through AMFDataItem's
		// conversion.
		return data instanceof AMFDataItem ? ((AMFDataItem)data).intValue() : 0;
	}

	public double getDouble(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataItem ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public AMFDataObj getObject(String key)
	{
		AMFData data = get(key);
		return data instanceof AMFDataObj ? (AMFDataObj)data : null;
	}

	public void put(String key, AMFData value)
	{
		// Replacing a value keeps the key in its first position.
		if (!members.containsKey(key))
			order.add(key);
		members.put(key, value);
	}

	public void put(String key, String value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, double value)
	{
		put(key, new AMFDataItem(value));
	}

	public void put(String key, boolean value)
	{
		put(key, new AMFDataItem(value));
	}

	public AMFData remove(String key)
	{
		order.remove(key);
		return members.remove(key);
	}

	@Override
	public Object getValue()
	{
		// Returns the live map, which has no order. Changes made through it bypass the key list.
		return members;
	}

	protected boolean isObjEnd(ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		// Peeks without moving the position and consumes only the 9 end marker, so an empty key
		// followed by a value is read as a member.
		if (dis.hasRemaining() && dis.get(dis.position()) == 9)
		{
			dis.get();
			return true;
		}
		return false;
	}

	@Override
	public void deserialize(ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				// Registered before its members, so it takes the table index ahead of them.
				ctx.addObject(this);
				// At least 3 bytes are needed for a key length plus a marker. A shorter tail ends
				// the loop without an end marker.
				while (dis.remaining() >= 3)
				{
					// Masked so the 2-byte length reads as unsigned: 0xFFFF gives 65535.
					int keyLen = dis.getShort() & 0xFFFF;
					if (keyLen == 0 && isObjEnd(dis, ctx))
						break;
					String key = AMF3Utils.readUTF(dis, keyLen);
					AMFData value = deserializeInnerObject(dis, ctx);
					// Members that read as null are dropped.
					if (value != null)
						put(key, value);
				}
				return;
			}
			int header = ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(dis);
			ctx.addObject(this);
			Object[] traits = null;
			// When the 2 bit is clear, the traits come by reference, with the index in the bits
			// above: header 5 gives index 1.
			if ((header & 2) == 0)
				traits = ctx.traits.get(header >> 2);
			else
			{
				if ((header & 4) != 0)
					throw new IllegalStateException("externalizable AMF3 object");
				// The class name is read only to move past it.
				AMF3Utils.deserializeString(dis, ctx);
				// The sealed-member count sits above the 8 bit, and the 8 bit marks a dynamic
				// object: 0x23 gives 2 sealed names and is not dynamic.
				String[] sealed = new String[header >> 4];
				for (int i = 0; i < sealed.length; i++)
					sealed[i] = AMF3Utils.deserializeString(dis, ctx);
				traits = new Object[] { sealed, Boolean.valueOf((header & 8) != 0) };
				// New traits join the context table so that later objects can refer to them by
				// index.
				ctx.traits.add(traits);
			}
			for (String key : (String[])traits[0])
				put(key, deserializeInnerObject(dis, ctx));
			if (((Boolean)traits[1]).booleanValue())
			{
				String key;
				// Dynamic members run until an empty key.
				while ((key = AMF3Utils.deserializeString(dis, ctx)).length() > 0)
					put(key, deserializeInnerObject(dis, ctx));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.deserialize: " + e.toString());
		}
	}

	@Override
	public void serialize(DataOutputStream dos, AMFDataContextSerialize ctx)
	{
		try
		{
			if (ctx.isAMF0())
			{
				dos.write(DATA_TYPE_OBJECT);
				for (String key : order)
				{
					// writeUTF puts the 2-byte length in front, which the reader above takes as
					// keyLen.
					dos.writeUTF(key);
					serializeMember(dos, ctx, members.get(key));
				}
				// An empty key followed by 9 is the end marker that isObjEnd looks for.
				dos.writeShort(0);
				dos.write(9);
				return;
			}
			dos.write(10);
			int ref = ctx.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(dos, ref << 1);
				return;
			}
			// 0x0B means an inline object with inline traits, not externalizable, dynamic, and no
			// sealed members. The empty string after it is the anonymous class name.
			AMF3Utils.serializeInt(dos, 0x0B);
			AMF3Utils.serializeZeroLengthString(dos);
			for (String key : order)
			{
				ctx.writeString(dos, key);
				// The write is already in AMF3, so members go out directly without
				// serializeMember.
				members.get(key).serialize(dos, ctx);
			}
			// An empty key ends the dynamic members.
			AMF3Utils.serializeZeroLengthString(dos);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("AMFDataObj.serialize: " + e.toString());
		}
	}

	/**
	 * Writes one member of an AMF0 container, switching to AMF3 for values that need it.
	 */
	static void serializeMember(DataOutputStream dos, AMFDataContextSerialize ctx, AMFData value) throws java.io.IOException
	{
		if (ctx.isAMF0() && triggerAMF3Switch(value))
		{
			dos.write(17);
			// Each switch clears the AMF3 tables, so a reference never points into an earlier
			// switched member.
			ctx.setObjectEncoding(3);
			value.serialize(dos, ctx);
			ctx.setObjectEncoding(0);
		}
		else
			value.serialize(dos, ctx);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer("{");
		for (String key : order)
			sb.append(sb.length() > 1 ? ", " : "").append(key).append(": ").append(members.get(key));
		return sb.append("}").toString();
	}
}
