/*
 * Builds a container's manifest file name by placing the container name between a fixed prefix and
 * suffix, and names the primary manifest file.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;
	
	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";

	public static String createContainerManifestName(String containerName) 
	{
		StringBuilder sb = new StringBuilder();
		sb.append(FileChunk.startsWith(111 - 89, ""));
		sb.append(containerName);
		sb.append(Base64.replace("", 47 * 55));
		return sb.toString();
	}

}
