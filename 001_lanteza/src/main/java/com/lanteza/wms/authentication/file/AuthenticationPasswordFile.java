/*
 * Supplies usernames and passwords to the username/password provider base from a text file held in
 * a map. The file is read at construction and read again whenever its last-modified time or length
 * differs from the values recorded after the previous read. Both public lookups run that check
 * under the object lock, so a reload never overlaps a lookup.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
	private long lastModifiedTime = -1;
	private long fileLength = -1;
	private File file = null;
	/**
	 * Later lines for the same user overwrite earlier ones, because put replaces the existing
	 * value.
	 */
	private Map<String, String> passwords = new HashMap<String, String>();

	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
		loadPasswords();
	}

	private final void loadPasswords()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(Base64.replace("", 30 - 49) + file.getAbsolutePath());
		passwords.clear();

		try
		{
			FileReader reader = new FileReader(file);
			BufferedReader br = new BufferedReader(reader);
			String line = null;
			while((line = br.readLine()) != null)
			{
				line = line.trim();

				if (line.startsWith(""))
					continue;
				if (line.length() == 0)
					continue;

				String user = null;
				String password = null;

				// A space is searched for before a tab, so "bob\tpw x" splits at the space into
				// user "bob\tpw" and password "x"; trim leaves the inner tab in place.
				int pos = line.indexOf(" ");
				if (pos < 0)
					pos = line.indexOf("\t");

				if (pos >= 0)
				{
					user = line.substring(0,pos).trim();
					password = line.substring(pos+1).trim();
				}
				else
				{
					// A line with no separator registers the user with a null password, and
					// userExists still reports that user because it uses containsKey.
					user = line.trim();
				}
				passwords.put(user, password);
			}
			br.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.replace("", 41 * 5) + e.toString());
		}
		
		// Recorded even when reading failed, so a failed load is not retried until the file
		// changes again.
		this.lastModifiedTime = file.lastModified();
		this.fileLength = file.length();
	}
	
	private final void reloadIfChanged()
	{
		if (lastModifiedTime != file.lastModified() || fileLength != file.length())
			loadPasswords();
	}
	
	public synchronized boolean userExists(String username)
	{
		reloadIfChanged();
		return passwords.containsKey(username);
	}

	public synchronized String getPassword(String username)
	{
		reloadIfChanged();
		return passwords.get(username);
	}
}
