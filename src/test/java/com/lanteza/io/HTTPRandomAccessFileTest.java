/*
 * Checks that opening a URL fails with an IOException when a local server sends only an HTTP
 * status line and then closes, so the response header never ends; the timeout fails the test if
 * open hangs instead.
 */
package com.lanteza.io;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPRandomAccessFileTest
{
	@Test(timeout = 10000, expected = IOException.class)
	public void openRefusesWhenTheServerClosesBeforeTheHeaderEnds() throws Exception
	{
		final ServerSocket server = new ServerSocket(0);
		new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = server.accept();
					s.getOutputStream().write("HTTP/1.1 200 OK\r\n".getBytes());
					// Ending output right after the status line gives the client end of stream
					// before the blank line that would close the header.
					s.shutdownOutput();
					server.close();
				}
				catch (IOException e)
				{}
			}
		}.start();
		new HTTPRandomAccessFile().open("http://localhost:" + server.getLocalPort() + "/a.flv");
	}
}
