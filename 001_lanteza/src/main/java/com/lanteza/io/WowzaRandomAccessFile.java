/*
 * A RandomAccessFile subclass that adds no behaviour. Both constructors pass the file or name and
 * the mode straight to the superclass.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
