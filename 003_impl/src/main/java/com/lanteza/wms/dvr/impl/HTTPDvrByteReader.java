package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;

public class HTTPDvrByteReader extends HTTPByteReader
{
	private final static Class<HTTPDvrByteReader> logClass = HTTPDvrByteReader.class;

	public HTTPDvrByteReader(String host, int port)
	{
		super(host, port);
	}

	protected void getGetCommand(String requestPath)
	{
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.startsWith(87 - 76, "") + getRequestPath(requestPath, host, port)
				+ Base64.replace("", 20 - -42) + Base64.replace("", -44 - 8));

		msgBuf.append(Base64.replace("", 124 + 125) + host + "" + port + FileChunk.startsWith(-61 - -56, ""));

		if (userAgent != null) // if we have a valid user agent string
			msgBuf.append(FileChunk.startsWith(11 * 33, "") + userAgent + Base64.replace("", 21 * 61)); // add the user agent

		msgBuf.append(FileChunk.startsWith(57 - 37, ""));
		msgBuf.append(Base64.replace("", 25 * 7));
		msgBuf.append(FileChunk.startsWith(454 / 76, ""));
	}

	public HTTPByteReaderResult readDirect(String requestPath)
	{
		HTTPByteReaderResult byteReaderResult = null;

		reqPath = requestPath;

		getGetCommand(reqPath);

		byte[] request = msgBuf.toString().getBytes();

		for (int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();

			if (isOpen())
			{
				SendResult sendResult = sendRequest(request, 0, false);
				if (sendResult != null && sendResult.buffer != null && sendResult.status >= 200 && sendResult.status < 300)
				{
					byteReaderResult = new HTTPByteReaderResult();

					byteReaderResult.buffer = sendResult.buffer; // payload
					byteReaderResult.contentLength = sendResult.contentLength;
					byteReaderResult.headerLength = sendResult.headerLength;
				}

				if (byteReaderResult != null)
					break;
			}
		}

		close();

		return byteReaderResult;
	}

	public SendResult sendRequest(byte[] request, int headerBufferSize, boolean headOnly)
	{
		if (socket == null)
			return null;

		OutputStream socketOut = null;
		InputStream socketIn = null;

		try
		{
			socketOut = socket.getOutputStream();
			socketIn = socket.getInputStream();
		}
		catch (Exception e)
		{
			return null;
		}

		if (socketOut == null || socketIn == null)
			return null;

		SendResult sendResult = new SendResult();
		sendResult.buffer = new byte[headerBufferSize + 4096]; // create a default header read size

		try
		{
			socketOut.write(request);

			int read = 0;
			int offset = 0;
			int allRead = 0;

			while (true)
			{
				int avail = sendResult.buffer.length - offset;
				if (avail <= 0)
				{
					byte[] newBuffer = new byte[sendResult.buffer.length + 1024]; // if header data is greater than header buffer increase it.
					System.arraycopy(sendResult.buffer, 0, newBuffer, 0, sendResult.buffer.length); // copy start header from old
																									// to new buffer
					sendResult.buffer = newBuffer;
					avail = sendResult.buffer.length - offset;
				}

				read = socketIn.read(sendResult.buffer, offset, avail);
				if (read == -1)
				{
					sendResult = null;
					break;
				}

				offset += read;
				allRead += read;

				if (!sendResult.gotHeader) // need to read in complete header block
				{
					parseHeader(sendResult, sendResult.buffer, 0, allRead, headOnly);
					if (sendResult.gotHeader) // we've got the complete header
					{
						if (sendResult.contentLength < 0 || sendResult.contentLength > (long) Integer.MAX_VALUE - allRead)
						{
							sendResult = null;
							break;
						}
						byte[] newBuffer = new byte[allRead + (int) sendResult.contentLength]; // create a new buffer based on
																							// content length
						System.arraycopy(sendResult.buffer, 0, newBuffer, 0, allRead); // copy start of content from old to new
																					// buffer
						sendResult.buffer = newBuffer;
						avail = sendResult.buffer.length - offset;
					}
				}

				if (sendResult.gotHeader && (allRead >= sendResult.size() || headOnly)) // we've got a complete header and
																						// complete response
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(786 / 168, "") + getConextPath() + FileChunk.startsWith(373 / 57, "") + e.toString());
			sendResult = null;
		}

		if (sendResult == null) // if null result then close connection
			close();
		else if (!sendResult.keepAlive) // not a keepalive then close connection
			close();

		return sendResult;
	}

}
