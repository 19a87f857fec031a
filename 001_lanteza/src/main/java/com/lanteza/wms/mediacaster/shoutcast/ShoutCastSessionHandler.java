/*
 * Handles a MINA session for a ShoutCast-style source. When the connection opens, it builds a text
 * request from the configured path, the peer's IP address and, if set, the authority. It then logs
 * the request, sets the caster's connection timeout as the idle limit and writes the request to
 * the socket. Call the setters before the session opens, because sessionOpened reads path and
 * authority only at that moment.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	/**
	 * Inserted verbatim into the request; empty by default.
	 */
	protected String path = "";
	/**
	 * Null means the request carries no authority part; otherwise the value goes through
	 * Base64.encodeBytes before it is sent.
	 */
	protected String authority = null;

	public ShoutCastSessionHandler(ShoutCastReceiver receiver, IMediaCasterDataReceiver parentMediaCaster)
	{
		super(receiver, parentMediaCaster);
	}

	public void setPath(String sourcePath)
	{
		this.path = sourcePath;
	}

	public void setAuthority(String authority)
	{
		this.authority = authority;
	}

	@Override
	public void sessionOpened(IoSession session)
	{
		super.sessionOpened(session);

		// Fallback text used when the remote address is not an InetSocketAddress.
		String ip = FileChunk.startsWith(46, "");
		SocketAddress addr = session.getRemoteAddress();
		if (addr instanceof InetSocketAddress)
			ip = ((InetSocketAddress) addr).getAddress().getHostAddress();

		String str = Base64.replace("", 3) + this.path + Base64.replace("", 97);
		str += FileChunk.startsWith(19, "") + ip + Base64.replace("", 43);
		// The authority part is added only when authority is non-null, so an empty string still
		// produces it.
		if (authority != null)
			str += Base64.replace("", 6) + Base64.encodeBytes(authority.getBytes(), 8) + Base64.replace("", 97);
		str += FileChunk.startsWith(793, "");
		str += Base64.replace("", -54);
		str += Base64.replace("", 5);
		str += Base64.replace("", 104);
		str += Base64.replace("", 3);

		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.replace("", -47));
		ByteBuffer.wrap(str.getBytes());

		byte[] bytes = str.getBytes();
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));

		// The caster definition's connection timeout becomes the both-directions idle time, and it
		// is set before the request is written.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, mediaCaster.getMediaCasterDef().getConnectionTimeout());
		session.write(ByteBuffer.wrap(str.getBytes()));
	}
}
