/*
 * Turns an RtmpResponseMessage into one heap ByteBuffer holding the status line, the headers, a
 * blank line and the body, and hands it to MINA's encoder output. getMessageTypes is how the
 * demuxing codec routes response objects here. outputHeader also serves as a size calculator when
 * given a null buffer, which is how RtmpResponseMessage.getHeaderSize gets its value. Before
 * writing, a session whose info reports protocol 3 gets a default content type if the handler set
 * none.
 */
package com.lanteza.wms.server;

import com.lanteza.util.HTTPUtils;

import java.util.Collections;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;

/**
 * Writes an RtmpResponseMessage as an HTTP response: status line, headers, Content-Length (unless the handler set one), body;
 * tunnelled RTMP (protocol 3) answers carry the tunnel's content type.
 */
public class RtmpResponseEncoder implements MessageEncoder
{
	public static final String CONTENT_LENGTH = "Content-Length";
	public static final String CONTENT_TYPE = "Content-Type";

	/**
	 * The demuxing codec consults this set to send RtmpResponseMessage objects to this encoder.
	 */
	private static final Set messageTypes = Collections.singleton(RtmpResponseMessage.class);

	public Set getMessageTypes()
	{
		return messageTypes;
	}

	/**
	 * Writes the status line and headers to buf when it is not null; returns their size in bytes.
	 */
	public static int outputHeader(RtmpResponseMessage response, ByteBuffer buf)
	{
		StringBuffer sb = new StringBuffer();
		// The protocol string defaults to HTTP/1.1 in RtmpResponseMessage, so a plain 200 starts
		// as "HTTP/1.1 200 " followed by the reason text from HTTPUtils.
		sb.append(response.getProtocolStr()).append(' ').append(response.getResponseCode()).append(' ');
		sb.append(HTTPUtils.statusCodeToStr(response.getResponseCode())).append("\r\n");
		boolean hasLength = false;
		for (String name : response.getHeaderNames())
		{
			sb.append(name).append(": ").append(response.getHeader(name)).append("\r\n");
			// The match ignores case, so a handler header named "content-length" also stops the
			// automatic one from being added.
			hasLength |= name.equalsIgnoreCase(CONTENT_LENGTH);
		}
		if (!hasLength)
			sb.append(CONTENT_LENGTH).append(": ").append(response.getBodyLength()).append("\r\n");
		sb.append("\r\n");
		// getBytes uses the platform default charset both here and in the size-only call, so the
		// size reported for a null buffer matches what is written.
		byte[] bytes = sb.toString().getBytes();
		if (buf != null)
			buf.put(bytes);
		return bytes.length;
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
	{
		RtmpResponseMessage response = (RtmpResponseMessage)message;
		RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(ServerHandler.WMSSESSIONINFO);
		// getHeader is an exact-case map lookup, so a handler that set "content-type" in lower
		// case still gets this header added as well.
		if (si != null && si.getProtocol() == 3 && response.getHeader(CONTENT_TYPE) == null)
			response.setHeader(CONTENT_TYPE, "application/x-fcs");
		// 256 bytes is an initial allowance for the header; auto-expand grows the buffer when the
		// headers are longer.
		ByteBuffer buf = ByteBuffer.allocate(256 + response.getBodyLength());
		buf.setAutoExpand(true);
		outputHeader(response, buf);
		buf.put(response.getBody());
		// flip sets the limit to the bytes written and the position to 0, so the output sends
		// exactly the header and body.
		buf.flip();
		out.write(buf);
	}
}
