/*
 * Checks that copying a file reproduces its bytes and leaves no file descriptor open, by counting
 * the entries of /proc/self/fd around a second copy.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

public class FileUtilsTest
{
	@Test
	public void copyFileCopiesAndLeavesNoFileOpen() throws Exception
	{
		File source = File.createTempFile("copy", ".src");
		File dest = File.createTempFile("copy", ".dst");
		source.deleteOnExit();
		dest.deleteOnExit();
		FileOutputStream out = new FileOutputStream(source);
		out.write(new byte[] {1, 2, 3, 4, 5});
		out.close();

		// The first copy runs before the count, so anything it opens once and keeps is not charged
		// to the copy being measured.
		FileUtils.copyFile(source, dest);
		// /proc/self/fd exists only on Linux, so this count ties the test to that platform.
		int openFiles = new File("/proc/self/fd").list().length;
		FileUtils.copyFile(source, dest);
		assertEquals(openFiles, new File("/proc/self/fd").list().length);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(dest.toPath()));
	}
}
