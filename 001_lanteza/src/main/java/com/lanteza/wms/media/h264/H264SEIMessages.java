package com.lanteza.wms.media.h264;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SEI messages (ISO/IEC 14496-10 7.3.2.3) of an H.264 video packet; listeners may change them and mark them modified
 * so that they are written back into the packet
 */
public class H264SEIMessages
{
	public static class Message
	{
		public int payloadType;
		public byte[] payload;

		public Message(int payloadType, byte[] payload)
		{
			this.payloadType = payloadType;
			this.payload = payload;
		}
	}

	private List<Message> messages = new ArrayList<Message>();
	private boolean modified = false;

	public List<Message> getMessages()
	{
		return messages;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	// the SEI messages of a video packet (5 byte header, then NAL units behind nalLen byte lengths), null if it holds none
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size <= 5)
			return null;
		H264SEIMessages ret = null;
		for (int[] nal : H264Utils.splitNALUnits(data, 5, size - 5, nalLen))
		{
			if ((data[nal[0]] & 0x1f) != H264Utils.NAL_SEI)
				continue;
			if (ret == null)
				ret = new H264SEIMessages();
			byte[] rbsp = H264Utils.removeNALEscape(data, nal[0] + 1, nal[1] - 1);
			int pos = 0;
			while (pos < rbsp.length && (rbsp[pos] & 0xff) != 0x80)
			{
				int type = 0;
				while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
					type += rbsp[pos++] & 0xff;
				if (pos >= rbsp.length)
					break;
				type += rbsp[pos++] & 0xff;
				int payloadSize = 0;
				while (pos < rbsp.length && (rbsp[pos] & 0xff) == 0xff)
					payloadSize += rbsp[pos++] & 0xff;
				if (pos >= rbsp.length)
					break;
				payloadSize += rbsp[pos++] & 0xff;
				payloadSize = Math.min(payloadSize, rbsp.length - pos);
				byte[] payload = new byte[payloadSize];
				System.arraycopy(rbsp, pos, payload, 0, payloadSize);
				pos += payloadSize;
				ret.messages.add(new Message(type, payload));
			}
		}
		return ret;
	}

	// replaces the packet's SEI NAL units with one that holds the current messages, placed before the first slice
	public void injectSEIMessages(AMFPacket packet, int nalLen)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		ByteArrayOutputStream out = new ByteArrayOutputStream(size + 64);
		out.write(data, 0, 5);
		boolean written = messages.size() == 0;
		for (int[] nal : H264Utils.splitNALUnits(data, 5, size - 5, nalLen))
		{
			int type = data[nal[0]] & 0x1f;
			if (type == H264Utils.NAL_SEI)
				continue;
			if (!written && type >= H264Utils.NAL_SLICE && type <= H264Utils.NAL_IDR)
			{
				writeNAL(out, toNAL(), nalLen);
				written = true;
			}
			out.write(BufferUtils.intToByteArray(nal[1], nalLen), 0, nalLen);
			out.write(data, nal[0], nal[1]);
		}
		if (!written)
			writeNAL(out, toNAL(), nalLen);
		packet.setDataBuffer(out.toByteArray());
		modified = false;
	}

	private static void writeNAL(ByteArrayOutputStream out, byte[] nal, int nalLen)
	{
		out.write(BufferUtils.intToByteArray(nal.length, nalLen), 0, nalLen);
		out.write(nal, 0, nal.length);
	}

	private byte[] toNAL()
	{
		ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
		for (Message message : messages)
		{
			writeValue(rbsp, message.payloadType);
			writeValue(rbsp, message.payload.length);
			rbsp.write(message.payload, 0, message.payload.length);
		}
		rbsp.write(0x80); // rbsp_trailing_bits
		byte[] body = rbsp.toByteArray();
		byte[] escaped = H264Utils.nalEscape(body, 0, body.length);
		byte[] ret = new byte[escaped.length + 1];
		ret[0] = H264Utils.NAL_SEI;
		System.arraycopy(escaped, 0, ret, 1, escaped.length);
		return ret;
	}

	private static void writeValue(ByteArrayOutputStream out, int value)
	{
		while (value >= 255)
		{
			out.write(0xff);
			value -= 255;
		}
		out.write(value);
	}
}
