/*
 * A process-wide cache of password file objects keyed by absolute path, so every caller that asks
 * for the same file gets one shared AuthenticationPasswordFile. The lookup and the insert share
 * one lock, so two threads never build two objects for one path.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFiles
{
	private static final AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		// Keying by absolute path lets a relative name and its absolute form share one entry.
		String path = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(path);
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(path, passwordFile);
		}
		return passwordFile;
	}
}
