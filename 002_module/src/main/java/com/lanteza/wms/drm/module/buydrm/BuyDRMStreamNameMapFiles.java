/*
 * Process-wide registry that hands out one map-file object per file, creating it on first request,
 * and holds one static delimiter shared by every map file.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The stream name map files in use, one per file, and the delimiter their lines use.
 */
public class BuyDRMStreamNameMapFiles
{
	private static final BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	/**
	 * Keyed on the absolute path, so relative and absolute references to the same file share one
	 * object. Synchronized so two callers cannot each create an entry for the same path.
	 */
	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		String path = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(path);
		if (mapFile == null)
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(path, mapFile);
		}
		return mapFile;
	}
}
