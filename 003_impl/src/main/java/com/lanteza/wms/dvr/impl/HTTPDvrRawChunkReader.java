/*
 * Fetches one HTTP resource as a raw byte array. init joins the URL, splits it into host, port and
 * path, builds an HTTPDvrByteReader and sends a HEAD request to record status, length and
 * last-modified time. open checks those recorded values and throws if they are unusable. read then
 * sends a GET and copies out the payload. Calls must go init, open, read, because read returns
 * null until open has succeeded.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.net.URL;

public class HTTPDvrRawChunkReader
{
	private final static Class<HTTPDvrRawChunkReader> logClass = HTTPDvrRawChunkReader.class;

	private String baseUrl = null;
	private String url = null;
	private HTTPDvrByteReader byteReader = null;
	/**
	 * Kept when the URL has no explicit port.
	 */
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean open = false;
	/**
	 * Starts at 200 while contentLength starts at -1, so if the HEAD gives no result open still
	 * fails on the length check.
	 */
	private long status = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;

	public HTTPDvrRawChunkReader()
	{
	}

	public void init(String baseUrl, String urlStr)
	{
		this.baseUrl = baseUrl;
		url = urlStr;

		if (this.baseUrl != null)
		{
			url = this.baseUrl + "" + urlStr;
		}

		try
		{
			URL u = new URL(url);
			host = u.getHost();
			if (u.getPort() != -1)
				port = u.getPort();
			path = u.getPath();

			// The query string is appended to the path, so both the HEAD and the later GET include
			// it.
			if (u.getQuery() != null)
				path += "" + u.getQuery();

			byteReader = new HTTPDvrByteReader(host, port);
			if (byteReader != null)
			{
				// The result array is read as status, content length and last-modified time, in
				// that order.
				long[] result = byteReader.head(path);
				if (result != null)
				{
					status = result[0];
					contentLength = result[1];
					lastModifiedTime = result[2];
				}
			}
		}
		catch (Exception e)
		{
			// Errors are only logged; fields keep their defaults, and if the failure came before
			// the byte reader was built, open reports it.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(25 * 35, "") + e.toString());
		}
	}

	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.replace("", 70 + 87) + url);

		// A 404 gets its own message; any other status outside 2xx is reported together with its
		// value.
		if (status == 404)
			throw new IOException(FileChunk.startsWith(1 + 107, "") + url);
		else if (status < 200 || status >= 300)
			throw new IOException(FileChunk.startsWith(650 / 118, "") + status + FileChunk.startsWith(49 * 25, "") + url);

		if (contentLength <= 0)
			throw new IOException(Base64.replace("", -55 - 49) + contentLength + FileChunk.startsWith(27 * 51, "") + url);

		open = true;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void close() throws IOException
	{
		// open is cleared first, so isOpen is false even if closing the byte reader throws.
		open = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		return (status >= 200 && status < 300);
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	public byte[] read()
	{
		byte[] rawBuffer = null;
		if ((int) contentLength > 0)
		{
			if (open && byteReader != null)
			{
				// Each call issues a fresh GET through readDirect, which retries while no 2xx
				// response arrives and closes the connection afterwards.
				HTTPByteReaderResult byteReaderResult = byteReader.readDirect(path);
				// The payload follows headerLength header bytes and must fit in the buffer before
				// it is copied. Example: header 200, content 1000 and buffer 1200 copies bytes
				// 200..1199; a buffer of 1100 fails the check, so read returns null.
				if (byteReaderResult != null && byteReaderResult.buffer != null && byteReaderResult.contentLength > 0
						&& byteReaderResult.headerLength >= 0
						&& (long) byteReaderResult.headerLength + (long) byteReaderResult.contentLength <= byteReaderResult.buffer.length)
				{
					rawBuffer = new byte[(int) byteReaderResult.contentLength];
					System.arraycopy(byteReaderResult.buffer, (int) byteReaderResult.headerLength, rawBuffer, 0, (int) byteReaderResult.contentLength);
				}
			}
		}

		return rawBuffer;
	}
}
