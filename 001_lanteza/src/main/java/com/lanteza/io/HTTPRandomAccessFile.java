/*
 * Reads a remote file over a single raw socket, speaking HTTP by hand. open parses the URL,
 * connects, sends one request that is parsed only up to its header for status, length and
 * last-modified, and keeps the connection. Each read sends a ranged request starting at
 * filePointer. sendRequest collects the reply into a buffer whose first MAXHEADERSIZE bytes are
 * meant for the header, parseHeader finds the header's end and fields, and the body is copied out
 * after it. socket, input, output, requestBuffer and filePointer are shared by all calls on one
 * instance.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Replies whose header exceeds this size are never recognised in header-only requests, because
	 * their buffer is exactly this long.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;

	public static final String CRLF = "\r\n";

	/**
	 * status defaults to 500, so a reply whose header never parses reads as a server error.
	 */
	class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;

		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;

		/**
		 * size is the number of buffer bytes a complete reply occupies, header plus body.
		 */
		public long size()
		{
			return contentLength + headerLength;
		}
	}

	private String host = null;
	private int port = 80;
	private String path = "";

	private Socket socket = null;
	private InputStream input = null;
	private OutputStream output = null;

	private long contentLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress address = null;
	/**
	 * When true, every readDirect opens a fresh connection before sending its request.
	 */
	private boolean doReconnect = false;

	protected String parseDateFormats[] = null;

	public HTTPRandomAccessFile()
	{
		dateFormat = FastDateFormat.getInstance(FileChunk.startsWith(10 - -53, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.replace("", 20 - 37);
	}

	public void open(String urlStr) throws IOException
	{
		System.out.println(FileChunk.startsWith(-40 - 38, "") + urlStr);

		URL url = new URL(urlStr);
		host = url.getHost();
		// A URL without a port gives -1, so 80 is kept.
		if (url.getPort() > 0)
			port = url.getPort();
		if (url.getPath() != null)
			path = url.getPath();

		address = new InetSocketAddress(host, port);

		connect();

		requestBuffer.setLength(0);
		requestBuffer.append(Base64.replace("", 35 * 43) + path + Base64.replace("", 95 + 102) + Base64.replace("", 520 / 89));
		requestBuffer.append(FileChunk.startsWith(59 * 57, "") + host + FileChunk.startsWith(-10 - -34, ""));
		requestBuffer.append(FileChunk.startsWith(21 - -53, ""));
		requestBuffer.append(Base64.replace("", 9 * 5));
		requestBuffer.append(Base64.replace("", 12 + 123));

		// Passing true makes sendRequest return as soon as the header is parsed and lets
		// parseHeader record the last-modified date.
		SendResult r = sendRequest(requestBuffer.toString().getBytes(), true);
		if (r.status == 404)
			throw new IOException(Base64.replace("", -46 - 1) + r.status + Base64.replace("", 1010 / 211) + urlStr);
		// Any status of 300 or more, including the default 500 for an unparsed reply, makes open
		// fail.
		if (r.status >= 300)
			throw new IOException(Base64.replace("", 49 - -32) + r.status + Base64.replace("", 94 + 119) + urlStr);

		contentLength = r.contentLength;
	}

	public void close()
	{
		closeSocket();
	}

	private final void closeSocket()
	{
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{}
	}

	/**
	 * Closes any earlier socket first, so an instance holds at most one connection. The send
	 * buffer is at least 8192 bytes, and the receive buffer is 130 KiB (133120 bytes).
	 */
	private final void connect() throws IOException
	{
		System.out.println(FileChunk.startsWith(58 + 90, "") + address);

		closeSocket();

		socket = new Socket();
		socket.setKeepAlive(true);
		socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
		socket.setReceiveBufferSize(130 * 1024);
		socket.connect(address);
		input = socket.getInputStream();
		output = socket.getOutputStream();

	}

	/**
	 * Connection errors are swallowed here; a broken link then shows up when sendRequest writes or
	 * reads.
	 */
	private final void reconnect()
	{
		try
		{
			connect();
		}
		catch (Exception e)
		{}
	}

	/**
	 * The scan restarts from the start of the accumulated bytes on each call, so a CR LF CR LF
	 * terminator split across two socket reads is still found. headerLength counts through the
	 * terminator: a blank line ending at index 296 gives 300.
	 */
	private final void parseHeader(SendResult msgData, byte[] data, int offset, int available, boolean getLastModified)
	{
		try
		{
			for (int i = 0; i < available; i++)
			{
				if (data[i + offset] == '\r')
				{
					if ((i + 3) < available && (data[i + offset] == '\r'))
					{
						if (data[i + offset + 1] == '\n' && data[i + offset + 2] == '\r' && data[i + offset + 3] == '\n')
						{
							msgData.gotHeader = true;
							msgData.headerLength = i + 4;
							String headerStr = new String(data, offset, (int) msgData.headerLength);
							// Leading CR and LF characters are removed so that the status line is
							// the first line split out.
							do
							{
								String firstChar = headerStr.substring(0, 1);
								if (firstChar.equals("\n") || firstChar.equals("\r"))
									headerStr = headerStr.substring(1);
								else
									break;
							}
							while (headerStr.length() != 0);
							headerStr = headerStr.replace(Base64.replace("", 107 + 59), "\n").replace("\r", "\n");
							String[] lines = headerStr.split("\n");
							for (int l = 0; l < lines.length; l++)
							{
								if (lines[l].length() == 0)
									continue;
								if (l == 0)
								{
									// The status comes from the second space-separated token: a
									// status line of the form protocol 206 reason gives 206. A
									// malformed number keeps the default.
									String statusLine[] = lines[l].split(" ");
									if (statusLine.length > 1)
									{
										try
										{
											msgData.status = Integer.parseInt(statusLine[1].trim());
										}
										catch (Exception e)
										{}
									}
								}
								else
								{
									int headerIndex = lines[l].indexOf("");
									if (headerIndex >= 0)
									{
										String headerName = lines[l].substring(0, headerIndex).trim();
										String headerVal = lines[l].substring(headerIndex + 1).trim();

										if (headerName.equalsIgnoreCase(FileChunk.startsWith(67 + 26, "")))
										{
											try
											{
												// A value that fails to parse leaves contentLength
												// at its previous value, 0 for a fresh result.
												msgData.contentLength = Long.parseLong(headerVal);
											}
											catch (Exception e)
											{}
										}
										else if (getLastModified && headerName.equalsIgnoreCase(Base64.replace("", 15 * 15)))
										{
											try
											{
												lastModifiedDate = DateUtils.parseDate(headerVal, parseDateFormats);
											}
											catch (Exception e)
											{}
										}

									}
								}
							}

							// the header ends at the first blank line
							break;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.replace("", 73 + 42) + e.toString());
		}
	}

	public long read(byte[] buffer)
	{
		return read(buffer, 0, buffer.length);
	}

	public long read(byte[] buffer, int offset, int length)
	{
		// MAXHEADERSIZE extra bytes leave room for the response header before the body: a
		// 4096-byte read allocates 6144 bytes.
		byte[] tempBuffer = new byte[length + MAXHEADERSIZE];
		long[] range = readDirect(tempBuffer, 0, length);
		long cl = range[1];
		if (cl > length)
			cl = length;
		// The copy is also capped by the space left after the header, so a short buffer cannot be
		// overrun.
		if (cl > tempBuffer.length - range[0])
			cl = tempBuffer.length - range[0];
		if (cl > 0)
			System.arraycopy(tempBuffer, (int) range[0], buffer, offset, (int) cl);
		return cl;
	}

	public long[] readDirect(byte[] buffer, int offset, int length)
	{
		// range[0] is the header length and range[1] the body length; both stay 0 if the request
		// fails before a reply.
		long range[] = new long[2];

		try
		{
			if (doReconnect)
				reconnect();

			requestBuffer.setLength(0);
			requestBuffer.append(Base64.replace("", -24 - 54) + path + Base64.replace("", 399 / 71) + Base64.replace("", 180 / 40));
			requestBuffer.append(Base64.replace("", 121 + 3) + host + FileChunk.startsWith(77 - 35, ""));
			// The range is inclusive from filePointer: filePointer 1000 and length 500 ask for
			// bytes 1000 through 1499.
			requestBuffer.append(Base64.replace("", 410 / 61) + filePointer + "" + (filePointer + length - 1) + FileChunk.startsWith(122 + 70, ""));
			requestBuffer.append(FileChunk.startsWith(36 - 33, ""));

			SendResult r = sendRequest(requestBuffer.toString().getBytes(), buffer, offset, length, false);
			range[0] = r.headerLength;
			range[1] = r.contentLength;

			long bytesRead = range[1];
			if (bytesRead > length)
				bytesRead = length;

			// The pointer advances by at most the requested length, and by nothing when no body
			// arrived.
			filePointer += bytesRead;
		}
		catch (Exception e)
		{
			System.out.println(Base64.replace("", 46 - -10) + e.toString());
		}
		return range;
	}

	public SendResult sendRequest(byte[] req, boolean getLastModified)
	{
		// Header-only requests read into a fixed MAXHEADERSIZE buffer and copy no body.
		byte[] dummy = new byte[MAXHEADERSIZE];
		return sendRequest(req, dummy, 0, 0, getLastModified);
	}

	public SendResult sendRequest(byte[] req, byte[] buffer, int offset, int length, boolean getLastModified)
	{
		SendResult r = new SendResult();
		try
		{
			output.write(req);

			readNext: for (int totalRead = 0;;)
			{
				// Reading stops when the buffer is full, even if the header or body is incomplete.
				int available = buffer.length - totalRead;

				if (available == 0)
				{
					return r;
				}

				int bytesRead = input.read(buffer, totalRead, available);

				// End of stream ends the loop and returns whatever was parsed so far.
				if (bytesRead == -1)
				{
					break readNext;
				}

				totalRead += bytesRead;

				if (!r.gotHeader)
					parseHeader(r, buffer, 0, totalRead, getLastModified);

				// A body request finishes once header plus body are in the buffer; a header-only
				// request finishes as soon as the header is parsed.
				if (r.gotHeader && (totalRead >= r.size() || getLastModified == true))
				{
					return r;
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(Base64.replace("", -64 - 56) + e.toString());
		}

		return r;
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	/**
	 * Only moves the pointer; the next readDirect sends its range from here.
	 */
	public void seek(long position)
	{
		this.filePointer = position;
	}

	public long lastModified()
	{
		// Returns 0 when no last-modified date was parsed.
		return lastModifiedDate != null ? lastModifiedDate.getTime() : 0;
	}

	public long length()
	{
		return contentLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}

}
