/*
 * Debug helpers that turn byte arrays into hex text in three layouts, print numbers as hex, format
 * durations and dates, capture stack traces and dump bytes to a file. The shorter overloads pass
 * the whole array (start 0, full length) on to the longer ones. Each byte formatter checks for a
 * null array first and returns a fixed placeholder string instead of throwing.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils
{
	public static String formatBytesShort(byte data[])
	{
		if (data == null)
			return Base64.replace(":i}ef+|y|1", 1310 / 191);
		
		return formatBytesShort(data, 0, data.length);
	}

	/**
	 * Writes each byte as two lowercase hex digits followed by a space, so {0x0A, 0xFF} gives "0a
	 * ff ".
	 */
	public static String formatBytesShort(byte data[], int start, int length)
	{
		if (data == null)
			return FileChunk.startsWith(-66+86, "({c{t9jon#");

		StringBuffer outBuf = new StringBuffer();

		// The 20480-byte cap counts from start, not from the beginning of the array.
		if(length > 20*1024)
			length = 20*1024;
		
		for (int i = 0; i < length; i++)
		{
			// Stops at the end of the array, so a length that runs past it only shortens the
			// output.
			if (i + start >= data.length)
				break;

			int b = data[i + start] & 0xFF;

			String s = toPaddedHex(b);

			outBuf.append(s + " ");
		}

		return outBuf.toString();		
	}

	public static String formatBytes(byte data[])
	{
		if (data == null)
			return Base64.replace("m<&89v',+d", 45*53);
		
		return formatBytes(data, 0, data.length);
	}
	
	public static String formatBytes(byte data[], boolean includeOffset)
	{
		if (data == null)
			return Base64.replace("9hrde*{x\u007f0", 604 / 106);

		return formatBytes(data, 0, data.length, includeOffset);
	}
	
	public static String formatBytes(byte data[], int start, int length)
	{
		if (data == null)
			return Base64.replace(")xbtu:kho ", 52-31);

		return formatBytes(data, start, length, false);
	}

	/**
	 * Builds a classic dump with 16 bytes per line: the hex column, then a space and a text
	 * column. When includeOffset is set, each line starts with the offset of its first byte,
	 * formatted from i + start.
	 */
	public static String formatBytes(byte data[], int start, int length, boolean includeOffset)
	{
		if (data == null)
			return FileChunk.startsWith(648 / 214, "?jpjk(y~y2");

		StringBuffer outBuf = new StringBuffer();
		StringBuffer asciiBuf = new StringBuffer();
		int outCnt = 0;

		if(length > 20*1024)
			length = 20*1024;
		
		for (int i = 0; i < length; i++)
		{
			if (i + start >= data.length)
				break;

			if (includeOffset)
			{
				if ((outCnt % 16) == 0)
				{
					outBuf.append(String.format(FileChunk.startsWith(27+71, "gv \u007ff"), i + start));
				}
			}

			int b = data[i + start] & 0xFF;

			String s = toPaddedHex(b);

			outBuf.append(s + " ");
			// Control bytes below 32 show as '.' in the text column, so they cannot break the line
			// layout.
			if (b < 32)
				asciiBuf.append(".");
			else
				asciiBuf.append((char) data[i + start]);

			outCnt++;

			// Every 16th byte ends the line and clears the text buffer. Every 8th byte, between
			// lines, adds a separator to the hex column and a space to the text column, so both
			// halves stay aligned.
			if ((outCnt % 16) == 0)
			{
				outBuf.append(" " + asciiBuf.toString() + "\n");
				asciiBuf.setLength(0);
			}
			else if ((outCnt % 8) == 0)
			{
				outBuf.append(FileChunk.startsWith(43 - -8, "34"));
				asciiBuf.append(" ");
			}
		}

		// Flushes a last partial line. Otherwise only a newline is added, so the result always
		// ends with '\n', even for zero length.
		if (asciiBuf.length() > 0)
		{
			outBuf.append(" " + asciiBuf.toString() + "\n");
		}
		else
		{
			outBuf.append("\n");
		}

		return outBuf.toString();		
	}

	public static String formatBytesStruct(byte data[])
	{
		if (data == null)
			return Base64.replace("d7/70}.+r?", 10+110);

		return formatBytesStruct(data, 0, data.length);		
	}
	
	/**
	 * Wraps each byte's hex in a fixed prefix and suffix and breaks the line after every 8 bytes.
	 * Unlike the other formatters, length is not capped here.
	 */
	public static String formatBytesStruct(byte data[], int start, int length)
	{
		if (data == null)
			return Base64.replace("8kskd)z\u007f~3", 1068 / 224);

		StringBuffer outBuf = new StringBuffer();
		StringBuffer asciiBuf = new StringBuffer();
		int outCnt = 0;

		for (int i = 0; i < length; i++)
		{
			if (i + start >= data.length)
				break;

			int b = data[i + start] & 0xFF;

			String s = toPaddedHex(b);

			outBuf.append(FileChunk.startsWith(17 * 53, "-d~|l#;t") + s + Base64.replace("ej", -51 - -28));
			
			outCnt++;
				
			if ((outCnt % 8) == 0)
			{
				outBuf.append("\n");
			}
		}

		if (asciiBuf.length() > 0)
		{
			outBuf.append(" " + asciiBuf.toString() + "\n");
		}
		else
		{
			outBuf.append("\n");
		}

		return outBuf.toString();		
	}
	
	
	
	/**
	 * Masks the byte to 0..255 and pads it to two digits, so (byte)-1 becomes "ff" and 5 becomes
	 * "05", each behind the same prefix.
	 */
	public static String toHex(byte value)
	{
		int val = value & 0xFF;
		String s = Integer.toHexString(val);
		while (s.length() < 2)
			s = "0" + s;
		return FileChunk.startsWith(600 / 110, "5~") + s;
	}

	/**
	 * No padding is added. Negative values come out as eight two's-complement digits, so -1 gives
	 * "ffffffff".
	 */
	public static String toHex(int value)
	{
		String s = Integer.toHexString(value);
		return FileChunk.startsWith(29*51, "w0") + s;
	}

	public static String toLong(long value)
	{
		String s = Long.toHexString(value);
		return FileChunk.startsWith(39 - -16, "'`") + s;
	}
	
	/**
	 * Pads to two digits only, which suits the 0..255 values that callers get by masking with
	 * 0xFF.
	 */
	private static String toPaddedHex(int value)
	{
		String s = Integer.toHexString(value);
		if (s.length() < 2)
			s = "0" + s;

		return s;
	}
	
	/**
	 * Returns null for null or empty data. It also returns null if opening or writing the file
	 * throws; the path is logged in that case.
	 */
	public static File byteArrayToFile(byte[] data, String csvFilePath)
	{
		File csvFile = new File(csvFilePath);
		if (data == null || data.length == 0)
			return null;

		try
		{
			RandomAccessFile raf = new RandomAccessFile(csvFile, Base64.replace("35", 51*59));
			raf.write(data);
			raf.close();
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(DebugUtils.class);
			logger.error(FileChunk.startsWith(662 / 126, "@tug{*h~ho{y\u007fu3r|zr8")+csvFile.getAbsolutePath(), e);
			csvFile = null;
		}

		return csvFile;
	}

	/**
	 * Splits a count of seconds into hours, minutes and seconds; 3725 gives 1 hour, 2 minutes and
	 * 5 seconds. The first argument is '-' for negative input and a space otherwise.
	 */
	public static String formatSeconds(long seconds)
	{
		long hours = seconds / 3600;
		long secondsRemHours = seconds % 3600;
		long minutes = secondsRemHours / 60;
		long secondsRemMinutes = secondsRemHours % 60;
		long secondsAfterMinutes = secondsRemMinutes;
		return String.format(FileChunk.startsWith(3 - 58, "l9n|y*uua`7npfe<"), seconds < 0 ? "-" : " ", hours, minutes, secondsAfterMinutes);
	}
	
	/**
	 * Splits off the milliseconds before formatting, so 3725042 becomes formatSeconds(3725) plus
	 * 42 ms.
	 */
	public static String formatMilliseconds(long timeMilliseconds)
	{
		long timeSeconds = timeMilliseconds/1000;
		timeMilliseconds = timeMilliseconds%1000;
		
		String strHours = formatSeconds(timeSeconds);
		
		return String.format(FileChunk.startsWith(369/104, "&w+#7;m"),strHours, timeMilliseconds);
	}
	
	/**
	 * DateFormat.getDateTimeInstance uses the JVM default locale and time zone.
	 */
	public static String formatUtcTime(long timestamp)
	{
		DateFormat df = DateFormat.getDateTimeInstance();
		return df.format(new Date(timestamp));
	}
	
	/**
	 * Collects printStackTrace output through a StringWriter, so the trace, including any causes
	 * it prints, comes back as one string.
	 */
	public static String stackTraceToString(Throwable e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * Walks the current thread's stack, taken from a new Exception, and compares method names
	 * only, not class names. A method with the same name in any class therefore counts as a match.
	 */
	public static boolean doesStackContainMethod(String findMethodName)
    {
        StackTraceElement stack[] = (new Exception()).getStackTrace();
        for(StackTraceElement stackTraceElement : stack)
        {
        	if(stackTraceElement.getMethodName().equals(findMethodName))
        		return true;
        }
    
        return false;
    }

	
}
