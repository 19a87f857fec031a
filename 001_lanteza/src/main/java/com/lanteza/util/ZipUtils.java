/*
 * Compresses a whole byte array into GZIP format in memory.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class ZipUtils
{
	public static byte[] toGzip(byte[] data) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(data);
		// Closing finishes the stream and writes the GZIP trailer. Reading the bytes out before
		// close would give incomplete data.
		gzip.close();
		return out.toByteArray();
	}
}
