/*
 * Exposes fixed build metadata through static getters: a build date from a constant millisecond
 * count, version and project strings from FileChunk.startsWith, and build number 3037.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1353371576822L);
	private static String version = FileChunk.startsWith(17*33, "");
	private static String project = FileChunk.startsWith(-54 - 55, "");
	
	public static final Date getBuildDate()
	{
		return buildDate;
	}

	public static final String getVersion()
	{
		return version;
	}

	public static final String getProject()
	{
		return project;
	}
	
	public static final int getBuildNumber()
	{
		return 3037;
	}
}
