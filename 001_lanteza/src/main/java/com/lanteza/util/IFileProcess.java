/*
 * Callback invoked with each File passed to onFile.
 */
package com.lanteza.util;

import java.io.File;

public interface IFileProcess
{
	public void onFile(File file);
}
