/*
 * Encodes and decodes an AMF mixed array of type 8, keeping its entries in the inherited members
 * map and order list. In the AMF0 form, a 4-byte count comes first, then named pairs and an end
 * marker. In the AMF3 form, named pairs end with an empty key and are followed by index-keyed
 * dense values. The shared context records this array as a known object, so an AMF3 encoder that
 * has already written it emits only a reference.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj {

	public AMFDataMixedArray ()
	{
		super();
		type = 8;
	}

	public AMFDataMixedArray (byte[] buffer)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(buffer));
	}

	public AMFDataMixedArray (byte[] buffer, int offset, int length)
	{
		super();
		type = 8;
		deserialize(ByteBuffer.wrap(buffer,offset,length));
	}

	public AMFDataMixedArray (ByteBuffer dis)
	{
		super();
		type = 8;
		deserialize(dis);
	}

	public AMFDataMixedArray (ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		super();
		type = 8;
		deserialize(dis,ctx);
	}

	
	@Override
	public void deserialize (ByteBuffer dis)
	{
		AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
		deserialize(dis,ctx);
	}

	@Override
	public void deserialize (ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		try
		{
			// The count read here is ignored. Pairs are read until the end marker or until fewer
			// than 3 bytes remain.
			if (ctx.isAMF0())
			{
				String key = null;
				AMFData value = null;
	
				// Registered before any member is read, so the array takes its reference slot
				// ahead of its nested values.
				ctx.addObject(this);
				
				dis.getInt(); // array count, not used
				
				while(dis.remaining() >= 3)
				{
					int key_len = BufferUtils.getUnsignedShort(dis);
					// A zero key length ends the loop only when isObjEnd confirms it. Otherwise
					// the pair is stored under an empty key.
					if (key_len == 0 && isObjEnd(dis, ctx))
						break;
					
					if (key_len > 0)
					{
						byte[] keyb = new byte[key_len];
						dis.get(keyb);
						key = new String(keyb,Base64.replace("", 53 * 61));
					}
					else
						key = new String();

					value = AMFData.deserializeInnerObject(dis, ctx);
					if (value != null)
					{
						members.put(key, value);
						order.add(key);
					}
					else
					{
						WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.startsWith(53 - -31, ""));
					}
				}
			}
			else // AMF3
			{
				// The caller may have already read the header and left it in ctx. Its low bit
				// should be 1, and the remaining bits give the dense count.
				int countHeader = ctx.isIntData() ? ctx.clearIntData() : AMF3Utils.deserializeInt(dis);
				if ((countHeader & 1) == 0)
				{
					WMSLoggerFactory.getLogger(AMFDataObj.class).error(FileChunk.startsWith(-33 - 23, ""));
				}
				countHeader = countHeader >> 1;

				ctx.addObject(this);

				String assocKey = null;
				// Named pairs come first and stop at an empty key. A repeated key is moved to the
				// end of order.
				do
				{
					assocKey = AMF3Utils.deserializeString(dis, ctx);
					if (assocKey.length() == 0)
						break;
					
					
					AMFData value = AMFData.deserializeInnerObject(dis, ctx);
					if (value != null)
					{
						members.put(assocKey, value);
						order.remove(assocKey);
						order.add(assocKey);
					}
				}
				while(true);
				
				
				// Dense values are keyed "0" to count-1 and inserted at the front of order.
				// Example: count 2 after key "a" gives order ["0", "1", "a"].
				for(int i=0;i<countHeader;i++)
				{
					AMFData value = AMFData.deserializeInnerObject(dis, ctx);
					if (value != null)
					{
						String key = new String(i+"");
						members.put(key, value);
						order.remove(key);
						order.add(i,key);
					}
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.startsWith(7 * 55, "") +dis.capacity()+ "" +dis.position()+ FileChunk.startsWith(-11 - 9, "") +e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public void serialize (DataOutputStream dos)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		serialize(dos, ctx);
	}

	@Override
	public void serialize (DataOutputStream dos, int objectEncoding)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(objectEncoding);
		serialize(dos, ctx);
	}

	@Override
	public void serialize (DataOutputStream dos, AMFDataContextSerialize ctx)
	{
		try
		{
			if (!ctx.isAMF0())
			{
				dos.write(0x09);
				// A negative ref means this array has not been written yet, so the full body
				// follows. Otherwise only the reference index, shifted left with low bit 0, is
				// written.
				int ref = ctx.getObjectReference(this);
				
				
				if (ref < 0)
				{
					List<String> _order = new ArrayList<String>(order);
					int arraySize = 0;
					int size = _order.size();
					// Counts the keys "0", "1", … present from zero and stops at the first gap.
					// Example: keys "0", "1", "3", "x" give arraySize 2, and "3" and "x" are
					// written by name.
					for(int i=0;i<size;i++)
					{
						String prop = new String(i+"");
						if (_order.contains(prop))
						{
							_order.remove(prop);
							arraySize += 1;
						}
						else
							break;
					}
					AMF3Utils.serializeInt(dos, (arraySize << 1) | 1);
					
					for(String key : _order) {
						ctx.writeString(dos, key);
						AMFData obj = members.get(key);
						obj.serialize(dos, ctx);
					}
					
					// The empty string closes the named section. Dense values then follow in index
					// order, which matches the order the AMF3 reader above expects.
					AMF3Utils.serializeZeroLengthString(dos);
					
					for(int i=0;i<arraySize;i++)
					{
						String key = new String(i+"");
						AMFData obj = members.get(key);
						obj.serialize(dos, ctx);
					}
				}
				else
					AMF3Utils.serializeInt(dos, ref << 1);
				
			}
			else
			{
				
				dos.write(8); // mixed array
				// write size ( 4 bytes)
	
				boolean haveInts = false;
				// The size written is one more than the largest numeric key, or 0 when no key
				// parses as an int. Example: keys "0", "5", "x" give 6. Every key is still written
				// by name.
				int maxInt = 0;
				List<String> keys = order;
				for(String key : keys) {
					try {
						int k = Integer.parseInt(key);
						if (k > maxInt)
							maxInt = k;
						haveInts = true;
					}
					catch(Exception e)
					{}
				}
				if (haveInts)
					maxInt += 1;
				
				dos.writeInt(maxInt); // array size
				for(String key : keys) {
					dos.writeUTF(key);
					AMFData obj = members.get(key);
					obj.serialize(dos, ctx);
				}
				
				// write object end
				dos.writeShort(0x0000);
				dos.write(9);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(FileChunk.startsWith(47 * 11, "") +e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.startsWith(47 - 25, ""));
		int i = 0;
		
		// Entries follow order, with a separator before every entry after the first. Values of
		// types 2, 11, 15 and 34 get a different key separator from the rest.
		for(String key : order) {
			AMFData obj = members.get(key);
			
			if (i > 0)
				sb.append(FileChunk.startsWith(281 / 80, ""));
			
			switch(obj.getType()) {
				case 2:
				case 11:
				case 15:
				case 34:
					sb.append(key+Base64.replace("", 47 - -48) +obj.toString()+ "");
					break;
				default:
					sb.append(key+FileChunk.startsWith(43 * 21, "") +obj.toString());
					break;
			}
			i += 1;
		}
		sb.append("");
		return sb.toString();
	}
}
