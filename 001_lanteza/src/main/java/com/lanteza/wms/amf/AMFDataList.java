/*
 * Holds an ordered sequence of AMF values of type 10 and converts it to and from a byte stream.
 * Every constructor sets up an empty list, and those given bytes or a ByteBuffer then decode them.
 * Decoding appends one value after another until the buffer is empty. Encoding writes the items in
 * order, inserting a 0x11 byte before an item when triggerAMF3Switch selects it. One shared
 * context object carries the current object encoding through each item, and it is reset to 0 after
 * every item in both directions.
 */
package com.lanteza.wms.amf;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AMFDataList extends AMFData {
	
	/**
	 * The same list is returned by getValue, so changes made through that reference show up in
	 * size, get and serialize.
	 */
	private List<AMFData> items;
	
	/**
	 * Each constructor creates an empty list before any deserialize call, because deserialize
	 * appends to items rather than replacing them.
	 */
	public AMFDataList ()
	{
		super();
		type = 10;
		items = new ArrayList<AMFData>();
	}
	public AMFDataList (byte[] buffer)
	{
		super();
		type = 10;
		items = new ArrayList<AMFData>();

		deserialize(ByteBuffer.wrap(buffer));
	}
	public AMFDataList (byte[] buffer, int offset, int length)
	{
		super();
		type = 10;
		items = new ArrayList<AMFData>();

		deserialize(ByteBuffer.wrap(buffer,offset,length));
	}
	public AMFDataList (ByteBuffer dis)
	{
		super();
		type = 10;
		items = new ArrayList<AMFData>();
		
		deserialize(dis);
	}
	public AMFDataList (ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		super();
		type = 10;
		items = new ArrayList<AMFData>();
		
		deserialize(dis, ctx);
	}
	
	/**
	 * An index at or past the end gives null instead of an exception, but a negative index still
	 * reaches ArrayList.remove, which throws.
	 */
	public AMFData remove(int index)
	{
		if (index < items.size())
			return items.remove(index);
		
		return null;
	}
	
	public int size() {
		return items.size();
	}
	
	public void add(AMFData item) {
		items.add(item);
	}
	/**
	 * The typed overloads wrap the value in a new AMFDataItem. The indexed add and the set forms
	 * below follow ArrayList's insert and replace rules for out-of-range indexes.
	 */
	public void add(String v) {
		items.add(new AMFDataItem(v));
	}
	public void add(double v) {
		items.add(new AMFDataItem(v));
	}
	public void add(int v) {
		items.add(new AMFDataItem(v));
	}
	public void add(long v) {
		items.add(new AMFDataItem(v));
	}
	public void add(Date v) {
		items.add(new AMFDataItem(v));
	}
	public void add(boolean v) {
		items.add(new AMFDataItem(v));
	}

	public void add(int index,AMFData item) {
		items.add(index,item);
	}
	public void add(int index,String v) {
		items.add(index,new AMFDataItem(v));
	}
	public void add(int index,double v) {
		items.add(index,new AMFDataItem(v));
	}
	public void add(int index,int v) {
		items.add(index,new AMFDataItem(v));
	}
	public void add(int index,long v) {
		items.add(index,new AMFDataItem(v));
	}
	public void add(int index ,Date v) {
		items.add(index,new AMFDataItem(v));
	}
	public void add(int index ,boolean v) {
		items.add(index,new AMFDataItem(v));
	}

	public void set(int index, AMFData item) {
		items.set(index,item);
	}
	
	public void set(int index, String v) {
		items.set(index,new AMFDataItem(v));
	}

	public void set(int index, double v) {
		items.set(index,new AMFDataItem(v));
	}

	public void set(int index, int v) {
		items.set(index,new AMFDataItem(v));
	}

	public void set(int index, long v) {
		items.set(index,new AMFDataItem(v));
	}

	public void set(int index, Date v) {
		items.set(index,new AMFDataItem(v));
	}

	public void set(int index, boolean v) {
		items.set(index,new AMFDataItem(v));
	}

	
	/**
	 * Returns -1 for an index past the end and for a null slot. A negative index makes items.get
	 * throw, and that exception is logged and also ends in -1.
	 */
	public int getType(int index)
	{
		try
		{
			if (index >= items.size())
				return -1;
			AMFData item = items.get(index);
			if (item == null)
				return -1;
			return item.getType();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.replace("", 1278 / 253) +e.toString());
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns null past the end. A negative index throws inside the try, is logged and also yields
	 * null.
	 */
	public AMFData get(int index)
	{
		try
		{
			if (index >= items.size())
				return null;
			return items.get(index);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataList.class).error(FileChunk.startsWith(218 / 35, "") +e.toString());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each typed getter casts the slot to AMFDataItem, so the slot must hold a scalar item. An
	 * AMFDataObj or AMFDataList there raises ClassCastException outside get's try block. A missing
	 * slot gives null, 0, 0.0 or false.
	 */
	public String getString(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item == null)
			return null;
		return item.toString();
	}
	
	public int getInt(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item == null)
			return 0;
		return item.intValue();
	}

	public long getLong(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item == null)
			return 0;
		return item.longValue();
	}
	
	public double getDouble(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item == null)
			return 0.0;
		return item.doubleValue();
	}
	
	public float getFloat(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item == null)
			return 0f;
		return item.floatValue();
	}
	
	public short getShort(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item == null)
			return 0;
		return item.shortValue();
	}

	public byte getByte(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item == null)
			return 0;
		return item.byteValue();
	}

	public boolean getBoolean(int index)
	{
		AMFDataItem item = (AMFDataItem)get(index);
		if (item == null)
			return false;
		return item.booleanValue();
	}

	/**
	 * Only an item of type 11 is cast to Date, and any other item type gives null rather than a
	 * conversion.
	 */
	public Date getDate(int index)
	{
		Date val = null;
		AMFDataItem item = (AMFDataItem)get(index);
		if (item != null && item.getType() == 11) {
			val = (Date)item.getValue();
		}
		return val;
	}

	/**
	 * A missing slot yields null, which the cast lets through unchanged.
	 */
	public AMFDataObj getObject(int index)
	{
		return (AMFDataObj)get(index);
	}

	@Override
	public void deserialize (ByteBuffer dis)
	{
		AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
		deserialize(dis,ctx);
	}
	
	/**
	 * The whole remaining range is read as one list, with no count or terminator.
	 */
	@Override
	public void deserialize (ByteBuffer dis, AMFDataContextDeserialize ctx)
	{
		try
		{
			while(dis.hasRemaining())
			{
				AMFData item = AMFData.deserializeInnerObject(dis,ctx);
				// A null result is logged and skipped, and the loop moves on to the next value.
				if (item != null)
					items.add(item);
				else
				{
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.replace("", -5 - -19));
				}
				// Resetting to encoding 0 after each value keeps an AMF3 switch met inside one
				// value from carrying into the next.
				ctx.setObjectEncoding(0);
			}
		}
		catch(Exception e)
		{
			// Items read before the exception are kept. The log records position and limit to show
			// where reading stopped.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.startsWith(-41 - 1, "") +dis.position()+ "" +dis.limit()+ FileChunk.startsWith(531 / 117, "") +e.toString());
			if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
			{
				WMSLoggerFactory.getLogger(AMFDataItem.class).error(FileChunk.startsWith(213 / 63, "") +DebugUtils.formatBytes(dis.array())+ FileChunk.startsWith(46 + 74, ""));
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void serialize (DataOutputStream dos)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		serialize(dos, ctx, null);
	}

	@Override
	public void serialize (DataOutputStream dos, int objectEncoding)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(objectEncoding);
		serialize(dos, ctx, null);
	}

	@Override
	public void serialize (DataOutputStream dos, AMFDataContextSerialize ctx)
	{
		serialize(dos, ctx, null);
	}
		
	/**
	 * When bytes is not null, it is written as-is before the first item.
	 */
	public void serialize (DataOutputStream dos, AMFDataContextSerialize ctx, byte[] bytes)
	{
		try
		{
			if (bytes != null)
				dos.write(bytes);

			int targetEncoding = ctx.getTargetEncoding();
			for(AMFData obj : items)
			{
				// Example: with target 3 and current 0, an item for which triggerAMF3Switch is
				// true gets a 0x11 byte before it and is written under encoding 3. The reset after
				// that item means the next one is checked again from 0.
				if (ctx.getObjectEncoding() < targetEncoding)
				{
					if (triggerAMF3Switch(obj))
					{
						dos.write(0x11); // switch to AMF3
						ctx.setObjectEncoding(targetEncoding);
					}
				}

				obj.serialize(dos, ctx);
				ctx.setObjectEncoding(0);
			}
		}
		catch(Exception e)
		{
			// Errors are logged rather than thrown, so the byte[] forms can return whatever was
			// written before the failure.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.replace("", 26 - -31) +e.toString());
			e.printStackTrace();
		}
	}


	@Override
	public byte[] serialize ()
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
		return serialize(ctx);
	}

	@Override
	public byte[] serialize (int objectEncoding)
	{
		AMFDataContextSerialize ctx = AMFData.createContextSerialize(objectEncoding);
		return serialize(ctx);
	}

	@Override
	public byte[] serialize (AMFDataContextSerialize ctx)
	{
		return serialize(ctx, null);
	}

	public byte[] serialize (AMFDataContextSerialize ctx, byte[] bytes)
	{
		// Builds the encoding in memory, with any prefix bytes at the start of the result.
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bas);
		serialize(dos,ctx,bytes);
		return bas.toByteArray();
	}
	
	@Override
	public Object getValue()
	{
		return items;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.startsWith(64 + 106, ""));
		int i = 0;
		for(AMFData obj : items)
		{
			// Each line begins with the item's position, and type 3 items use a different
			// separator from the other types.
			if (obj.getType() == 3)
				sb.append("" +i+ FileChunk.startsWith(99 + 114, "") +obj.toString()+ "\n");
			else
				sb.append("" +i+ Base64.replace("", 438 / 123) +obj.toString()+ "\n");
			i += 1;
		}
		return sb.toString();
	}
}
