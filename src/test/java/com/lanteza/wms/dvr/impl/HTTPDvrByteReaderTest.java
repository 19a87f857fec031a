/*
 * Checks that sending a request keeps the whole response header when the server writes the status
 * line, pauses 300 ms and then writes the rest. The reader is driven from an anonymous subclass's
 * initializer block, which connects, sends and closes while the object is built.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPDvrByteReaderTest
{
	@Test(timeout = 10000)
	public void sendRequestKeepsAHeaderThatArrivesInTwoReads() throws Exception
	{
		final ServerSocket server = new ServerSocket(0);
		new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = server.accept();
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\n".getBytes());
					out.flush();
					Thread.sleep(300);
					out.write("Content-Length: 5\r\n\r\nhello".getBytes());
					out.flush();
					// The server reads the request until the client closes, so the server does not
					// end the connection first.
					while (s.getInputStream().read() != -1)
						;
					s.close();
					server.close();
				}
				catch (Exception e)
				{}
			}
		}.start();

		final String[] header = new String[1];
		new HTTPDvrByteReader("localhost", server.getLocalPort())
		{
			{
				connect();
				SendResult result = sendRequest("GET /chunk HTTP/1.1\r\n\r\n".getBytes(), 0, false);
				close();
				// headerLength covers only the header, so the five body bytes are left out of the
				// compared string.
				header[0] = new String(result.buffer, 0, (int)result.headerLength);
			}
		};

		assertEquals("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\n", header[0]);
	}
}
