/*
 * Builds one outgoing message, either from an AMF value list (a command or data) or from
 * ready-made bytes. The message type comes from the client's object encoding: 3 selects the AMF3
 * types 17/15, anything else 20/18. write sends any queued raw bytes first, then hands the message
 * to writeChunks, which frames it into RTMP chunks.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * One outgoing RTMP message (a command, data or shared object message, or raw bytes that are already
 * chunked), written as chunks of the client's chunk size.
 */
public class ResponseFunction
{
	public boolean doBreak = false;

	private int objectEncoding = 0;
	/**
	 * Used as the chunk stream id; it defaults to 3 and is replaced by the AMF object's id when
	 * one is given.
	 */
	private int retAMFNumber = 3;
	private AMFObj amfObj = null;
	private int src = 0;
	private long timecode = 0;
	private int type = 20;
	private boolean forceAMF0 = false;
	private AMFDataList body = null;
	private byte[] rawBody = null;
	private ByteArrayOutputStream rawBytes = null;

	public ResponseFunction(IClient client)
	{
		if (client != null)
			objectEncoding = client.getObjectEncoding();
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this(client);
		setAMFObj(amfObj);
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream == null ? null : stream.getClient(), amfObj);
	}

	/**
	 * Unlike the client constructors, this one needs a non-null connection.
	 */
	public ResponseFunction(INetConnection netConnection)
	{
		objectEncoding = netConnection.getObjectEncoding();
	}

	private void setAMFObj(AMFObj amfObj)
	{
		this.amfObj = amfObj;
		if (amfObj != null)
			retAMFNumber = amfObj.getId();
	}

	private boolean isAMF3()
	{
		return objectEncoding == 3 && !forceAMF0;
	}

	/**
	 * A command: name, transaction id and a null command object, to which the bodies are added.
	 */
	public void createDefaultMessage(String name, double invokeId)
	{
		body = new AMFDataList();
		body.add(name);
		body.add(invokeId);
		body.add(new AMFDataItem());
		// The type is fixed here from the encoding; a later setForceAMF0 can still turn it into
		// the AMF0 type.
		type = isAMF3() ? 17 : 20;
	}

	/**
	 * A data message (onPlayStatus and the like) to which the bodies are added.
	 */
	public void createPlayStatusMessage(String name)
	{
		body = new AMFDataList();
		body.add(name);
		type = isAMF3() ? 15 : 18;
	}

	public void createSeekMessage(String name)
	{
		createPlayStatusMessage(name);
	}

	public void createBroadcastMessage(ByteBuffer buffer)
	{
		// Reads from a duplicate, so the caller's buffer position is left unchanged.
		rawBody = new byte[buffer.remaining()];
		buffer.duplicate().get(rawBody);
		type = 18;
	}

	public void createSOMessage(byte[] data, int objEncoding)
	{
		rawBody = data;
		// objEncoding 3 gives type 16; any other value gives 19.
		type = objEncoding == 3 ? 16 : 19;
	}

	public void addBody(AMFData data)
	{
		// Bodies added without a create call keep the default type 20.
		if (body == null)
			body = new AMFDataList();
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		body.set(index, data);
	}

	/**
	 * Bytes that are sent as they are, before the message.
	 */
	public void addBytes(byte[] bytes)
	{
		if (rawBytes == null)
			rawBytes = new ByteArrayOutputStream();
		rawBytes.write(bytes, 0, bytes.length);
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
		// Forcing AMF0 maps 17 to 20 and 15 to 18. Clearing the flag afterwards does not map them
		// back.
		if (forceAMF0 && (type == 17 || type == 15))
			type = type == 17 ? 20 : 18;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	private byte[] getMessageBytes()
	{
		// A raw body wins over any AMF body list.
		if (rawBody != null)
			return rawBody;
		if (body == null)
			return null;
		if (type == 17 || type == 15)
			return body.serialize(AMFData.createContextSerialize(0), new byte[] { 0 });
		return body.serialize();
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, true, chunkSize);
	}

	/**
	 * Writes the raw bytes and the message with a full header; without useTimecode the timecode is 0.
	 */
	public int write(OutputStream out, boolean useTimecode, int chunkSize)
	{
		// Counts every byte written, headers included. On an exception the error is logged and the
		// count so far is returned.
		int total = 0;
		try
		{
			if (rawBytes != null)
			{
				rawBytes.writeTo(out);
				total += rawBytes.size();
			}
			byte[] data = getMessageBytes();
			if (data != null)
			{
				total += writeChunks(out, retAMFNumber, useTimecode ? timecode : 0, type, src, data, chunkSize);
				// The AMF object is marked new only when a message was actually written.
				if (amfObj != null)
					amfObj.setNew(true);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunction.class).error("ResponseFunction.write: " + e.toString());
		}
		return total;
	}

	/**
	 * RTMP chunking: a full (type 0) header, then continuation (type 3) headers every chunkSize bytes.
	 */
	public static int writeChunks(OutputStream out, int chunkStreamId, long timecode, int type, int src, byte[] data, int chunkSize) throws java.io.IOException
	{
		byte[] basic = basicHeader(0, chunkStreamId);
		// Timecodes of 0xFFFFFF or more put 0xFFFFFF in the 3-byte field and the full value in 4
		// extra bytes. Those extra bytes also follow each continuation header. For example,
		// 0x1000000 gives FF FF FF, then 01 00 00 00.
		boolean extended = timecode >= 0xFFFFFF;
		long tc = extended ? 0xFFFFFF : timecode;
		ByteArrayOutputStream hdr = new ByteArrayOutputStream();
		hdr.write(basic);
		// The 3-byte timecode and the 3-byte length are big-endian; src goes out as 4 bytes,
		// little-endian.
		hdr.write(new byte[] { (byte)(tc >> 16), (byte)(tc >> 8), (byte)tc, (byte)(data.length >> 16), (byte)(data.length >> 8),
			(byte)data.length, (byte)type, (byte)src, (byte)(src >> 8), (byte)(src >> 16), (byte)(src >> 24) });
		byte[] ext = { (byte)(timecode >> 24), (byte)(timecode >> 16), (byte)(timecode >> 8), (byte)timecode };
		if (extended)
			hdr.write(ext);
		int total = hdr.size();
		hdr.writeTo(out);
		byte[] cont = basicHeader(3, chunkStreamId);
		// pos == 0 lets an empty body still pass once. For example, 300 bytes at chunk size 128 go
		// out as 128, 128 and 44 bytes, with two continuation headers in between.
		for (int pos = 0; pos < data.length || pos == 0; pos += chunkSize)
		{
			if (pos > 0)
			{
				out.write(cont);
				total += cont.length;
				if (extended)
				{
					out.write(ext);
					total += 4;
				}
			}
			int len = Math.min(chunkSize, data.length - pos);
			out.write(data, pos, len);
			total += len;
			// Only an empty body reaches this point, since later passes always have bytes left.
			if (len <= 0)
				break;
		}
		return total;
	}

	private static byte[] basicHeader(int fmt, int chunkStreamId)
	{
		// Ids 64 to 319 take two bytes (id - 64); larger ids take three, with id - 64
		// little-endian. For example, 1000 gives 0xA8, 0x03.
		if (chunkStreamId < 64)
			return new byte[] { (byte)((fmt << 6) | chunkStreamId) };
		if (chunkStreamId < 320)
			return new byte[] { (byte)(fmt << 6), (byte)(chunkStreamId - 64) };
		return new byte[] { (byte)((fmt << 6) | 1), (byte)(chunkStreamId - 64), (byte)((chunkStreamId - 64) >> 8) };
	}
}
