/*
 * Exposes a remote file reached over HTTP as a random-access media source. init builds a URL from
 * the media path, an optional configured prefix and the extension, then issues one HEAD request
 * and caches the status, length and last-modified time. open checks those cached values and flips
 * the open flag. read then fetches each range through the same HTTPByteReader, advancing the
 * inherited pos by the bytes copied.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	/**
	 * An empty configured prefix is stored as null, so the media path is then used alone as the
	 * URL.
	 */
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader reader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean open = false;
	/**
	 * httpStatus starts at 200 and length at -1, so until a HEAD reply arrives exists reports true
	 * but open still fails on the length check.
	 */
	private long httpStatus = 200;
	private long length = -1;
	private long lastModified = -1;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String fileScheme, String mediaPath, String extension)
	{
		super.init(appInstance, stream, fileScheme, mediaPath, extension);
		WMSProperties props = appInstance.getMediaReaderProperties();

		if (props != null)
		{
			urlPrefix = props.getPropertyStr(FileChunk.startsWith(13 - 21, ""), urlPrefix);
			if (urlPrefix != null && urlPrefix.length() <= 0)
				urlPrefix = null;
		}

		// The positions of two markers decide whether the extension is appended: it is added when
		// the second marker is absent or sits before the first one.
		int off1 = mediaPath.lastIndexOf("");
		int off2 = mediaPath.lastIndexOf("");

		boolean hasFileName = false;
		if (off2 < 0)
			hasFileName = true;
		else if (off1 >= 0 && off2 < off1)
			hasFileName = true;

		if (hasFileName)
			mediaPath += "" + extension;

		this.url = mediaPath;

		if (urlPrefix != null)
		{
			this.url = urlPrefix + "" + mediaPath;
		}

		try
		{
			URL url = new URL(this.url);
			if (url != null)
			{
				host = url.getHost();
				// URL.getPort returns -1 when no port is given, in which case the default 80 is
				// kept.
				if (url.getPort() != -1)
					port = url.getPort();
				path = url.getPath();

				// The query string is kept as part of the request path so that range reads carry
				// it too.
				if (url.getQuery() != null)
					path += "" + url.getQuery();

				reader = new HTTPByteReader(host, port);
				if (reader != null)
				{
					// headInfo holds, in order, the status code, the content length and the
					// last-modified time.
					long[] headInfo = reader.head(path);
					if (headInfo != null)
					{
						this.httpStatus = headInfo[0];
						this.length = headInfo[1];
						this.lastModified = headInfo[2];
					}

				}
			}
		}
		catch (Exception e)
		{
			// Any failure is only logged. If it happens after the reader was created, httpStatus
			// stays 200 and length stays -1, so open later rejects the stream on its length check.
			WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(FileChunk.startsWith(31 * 63, "") + e.toString());
		}

	}

	@Override
	public void open() throws IOException
	{
		// The checks run in order: no reader, not found, any other non-2xx status, then a
		// non-positive length. The first one that matches decides the message.
		if (reader == null)
			throw new IOException(Base64.replace("", -41 - -29) + this.url);
		if (httpStatus == 404)
			throw new IOException(Base64.replace("", 23 * 27) + this.url);
		else
		{
			if (httpStatus < 200 || httpStatus >= 300)
				throw new IOException(Base64.replace("", 21 - 22) + this.httpStatus + FileChunk.startsWith(57 * 17, "") + this.url);

			if (length <= 0)
			{
				throw new IOException(FileChunk.startsWith(-60 - -18, "") + length + FileChunk.startsWith(55 * 41, "") + url);
			}

			open = true;
		}
	}

	@Override
	public boolean isOpen()
	{
		return open;
	}

	@Override
	public void close() throws IOException
	{
		// The reader is closed but kept, and the cached HEAD values remain.
		open = false;
		if (reader != null)
			reader.close();
	}

	@Override
	public boolean exists()
	{
		if (httpStatus >= 200 && httpStatus < 300)
			return true;
		return false;
	}

	@Override
	public long lastModified()
	{
		return lastModified;
	}

	@Override
	public long length()
	{
		return this.length;
	}

	@Override
	public int read(byte[] buffer, int offset, int length)
	{
		int totalRead = 0;
		if (open && reader != null)
		{
			// The request is clamped to what remains: pos 9500 in a 10000-byte file asking for
			// 1000 bytes reads 500.
			if (super.pos + length > this.length)
				length = (int) (this.length - super.pos);
			if (length > 0)
			{
				HTTPByteReaderResult result = reader.read(path, super.pos, length);
				if (result != null && result.buffer != null && result.contentLength > 0)
				{
					// Copies no more than the body length, the clamped request, and the bytes
					// actually present after the response header in result.buffer.
					int copyLength = (int) Math.min(Math.min(result.contentLength, length), result.buffer.length - result.headerLength);
					if (copyLength > 0)
					{
						System.arraycopy(result.buffer, (int) result.headerLength, buffer, offset, copyLength);
						super.pos += copyLength;
						totalRead += copyLength;
					}
				}
			}
		}

		// Returns 0 when not open, at end of file, or when the response carried no body; pos moves
		// only by bytes copied.
		return totalRead;
	}
}
