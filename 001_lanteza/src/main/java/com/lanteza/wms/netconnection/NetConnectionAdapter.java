/*
 * service is the one entry point. With no request it starts the handshake. With a send request it
 * either finishes the handshake or parses RTMP messages into functions and runs them. At the end
 * it writes any queued calls once the handshake has reached stage 2. All state lives on the
 * NetConnection passed in.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;

/**
 * The client side of an RTMP connection: sends the handshake when the session opens, answers the
 * server's handshake, reads the incoming messages and writes the queued calls.
 */
public class NetConnectionAdapter
{
	private static final int HANDSHAKE_SIZE = 1536;

	public static void service(INetConnection nc, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		NetConnection connection = (NetConnection)nc;
		try
		{
			IFasterByteArrayOutputStream os = (IFasterByteArrayOutputStream)response.getOutputStream();
			if (request == null)
			{
				// C0 (version 3) and C1 (time, zero, random bytes)
				byte[] c01 = new byte[1 + HANDSHAKE_SIZE];
				// Bytes 1 to 8 stay zero; only the last 1528 bytes of C1 are random.
				byte[] random = new byte[HANDSHAKE_SIZE - 8];
				new Random().nextBytes(random);
				c01[0] = 3;
				System.arraycopy(random, 0, c01, 9, random.length);
				os.write(c01);
				connection.setHandshake(1);
				return;
			}

			if (request.getType() == RtmpRequestMessage.REQTYPE_SEND)
			{
				ByteBuffer body = request.getBody();
				int size = body.remaining();
				if (connection.getHandshake() == 1)
				{
					byte[] lod = connection.getLeftOverData();
					int lodl = lod == null ? 0 : lod.length;
					// Bytes kept from earlier short reads are joined in front of the new ones.
					byte[] in = new byte[lodl + size];
					if (lod != null)
						System.arraycopy(lod, 0, in, 0, lodl);
					body.get(in, lodl, size);
					connection.clearLeftOverData();

					// S0, S1 and S2 must all be in before C2 (an echo of S1) goes back
					int handshakeLen = 1 + 2 * HANDSHAKE_SIZE;
					// Short of 3073 bytes nothing is written, and everything is kept for the next
					// read.
					if (in.length < handshakeLen)
					{
						connection.setLeftOverData(in, 0, in.length);
						return;
					}
					// Bytes 1 to 1536 of the input are S1, sent back as C2.
					os.write(Arrays.copyOfRange(in, 1, 1 + HANDSHAKE_SIZE));
					connection.setHandshake(2);
					INetConnectionCallResult handshakeResult = connection.getHandshakeResult();
					if (handshakeResult != null)
						handshakeResult.onResult(connection, null, null);

					size = in.length - handshakeLen;
					// Whatever follows the handshake is already message data: 3100 bytes in leave
					// 27 to parse.
					body = ByteBuffer.wrap(in, handshakeLen, size);
				}
				if (size > 0)
				{
					List functions = new ArrayList();
					NetConnectionProcessData.processNextRequest(connection, body, 0, size, functions);
					NetConnectionProcessFunctions.processFunctions(connection, functions);
				}
			}

			if (connection.getHandshake() == 2 && connection.getRespFunctions().isPending())
				connection.getRespFunctions().output(os, connection.getSendChunkSize());
		}
		catch (Exception e)
		{
			// Any failure is logged and not rethrown.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error(e.toString());
		}
	}
}
