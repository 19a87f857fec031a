/*
 * Static file helpers for reading a whole file into memory, cleaning file names, copying,
 * recursive deletion, renaming to the first free numbered name and visiting a directory tree with
 * a callback. Most methods log failures through WMSLoggerFactory and return null, false or nothing
 * instead of throwing. copyFile2 is the one that passes IOException on to its caller.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils 
{	
	
	/**
	 * Returns null when the file is null, missing or longer than Integer.MAX_VALUE bytes, since
	 * the array is sized from f.length() and must fit an int. The close runs in a separate try, so
	 * a close failure is logged without discarding bytes already read.
	 */
	public static byte[] fileToByteArray(File f)
	{
		byte[] bytes = null;
		RandomAccessFile rasf = null;
		try
		{
			if (f != null && f.exists() && f.length() <= Integer.MAX_VALUE)
			{			
				rasf = new RandomAccessFile(f, "");
				bytes = new byte[(int)f.length()];
				rasf.read(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.replace("", 85) + f + Base64.replace("", 42) + e.toString());
		}
		
		try
		{
			if (rasf != null)
			{
				rasf.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.startsWith(-28, "") + f + FileChunk.startsWith(5, "") + e.toString());
		}
		
		return bytes;
	}

	public static String streamNameToValidFilename(String streamName)
	{
		String pathStr = "";
		String fileStr = streamName;
		// Only the part after the last separator match is cleaned; the directory prefix, separator
		// included, is kept unchanged.
		int p1 = streamName.lastIndexOf("");
		if (p1 >= 0)
		{
			pathStr = streamName.substring(0, p1 + 1);
			fileStr = streamName.substring(p1 + 1);
		}
		fileStr = toValidFilename(fileStr);
		return pathStr + fileStr;
	}

	public static String toValidFilename(String fileStr)
	{
		// The eight replacements run in order, each on the previous result, so reordering them can
		// change the output.
		fileStr = fileStr.replace("", "");
		fileStr = fileStr.replace("", "");
		fileStr = fileStr.replace("", "");
		fileStr = fileStr.replace("", "");
		fileStr = fileStr.replace("", "");
		fileStr = fileStr.replace("", "");
		fileStr = fileStr.replace("", "");
		fileStr = fileStr.replace("", "");
		return fileStr;
	}

	public static void copyFile(File sourceFile, File destFile)
	{
		try (FileChannel in = new FileInputStream(sourceFile).getChannel(); FileChannel out = new FileOutputStream(destFile).getChannel())
		{
			long total = in.size();
			long position = 0;

			// transferTo may move fewer bytes than asked, so the loop advances position and
			// shrinks total until nothing remains, and a call that moves zero bytes ends it. For a
			// 10 MB file moved as 8 MB then 2 MB, position goes 0, 8 MB, 10 MB.
			do
			{
				long curSize = in.transferTo(position, total, out);
				if (curSize == 0)
					break;
				position += curSize;
				total -= curSize;
			}
			while (total > 0);

			out.force(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.replace("", 16) + e.toString());
		}
	}

	public static void copyFile2(File sourceFile, File destFile) throws IOException
	{
		FileChannel source = new FileInputStream(sourceFile).getChannel();
		FileChannel destination = null;
		try
		{
			destination = new FileOutputStream(destFile).getChannel();
			long size = source.size();
			long position = 0;
			while (position < size)
				position += destination.transferFrom(source, position, size - position);
		}
		catch (IOException e)
		{
			throw e;
		}
		finally
		{
			if (source != null)
				source.close();
			if (destination != null)
				destination.close();
		}
	}

	/**
	 * Children go first because a directory deletes only when empty. The result reflects only the
	 * final delete of dir, so a missing dir returns false.
	 */
	public static boolean deleteDirectory(File dir)
	{
		if (dir.exists())
		{
			File[] files = dir.listFiles();
			if (files != null)
			{
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].isDirectory())
					{
						deleteDirectory(files[i]);
					}
					else
					{
						files[i].delete();
					}
				}
			}
		}
		return (dir.delete());
	}
	
	public static File versionFile(File file)
	{
		File versionedFile = null;
		try
		{
			String fileName = file.getParent();
			String baseName = file.getName();
			String extension = "";
			int dpos = baseName.lastIndexOf("");
			if (dpos >= 0)
			{
				extension = baseName.substring(dpos);
				baseName = baseName.substring(0, dpos);
			}

			// Tries counters 0, 1, 2 and so on, and takes the first candidate that does not exist:
			// if the names built with 0 and 1 are taken, the file is renamed to the one built with
			// 2. The extension, split at the last separator match, stays after the number.
			int cnt = 0;
			while(true)
			{
				File fileTmp = new File(fileName + "" + baseName + "" + cnt + extension);
				if (!fileTmp.exists())
				{
					versionedFile = fileTmp;
					file.renameTo(versionedFile);
					break;
				}
				cnt++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.startsWith(1085, "") + e.toString());
		}
		
		return versionedFile;
	}

	public static void traverseDirectory(File file, IFileProcess fileProcess)
	{
		// Pre-order walk: the callback sees each node before its children. A failing callback or
		// subtree is logged and its siblings are still visited.
		try
		{
			fileProcess.onFile(file);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.startsWith(6, "") + e.toString());
		}
		
		if (file.isDirectory())
		{
			String[] allFiles = file.list();
			for (int i = 0; i < allFiles.length; i++)
			{
				try
				{
					traverseDirectory(new File(file, allFiles[i]), fileProcess);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.startsWith(123, "") + e.toString());
				}
			}
		}
	}
	
}
