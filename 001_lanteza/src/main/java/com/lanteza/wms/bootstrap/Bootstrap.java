/*
 * Works out the server's folders from system properties, then environment variables, then the
 * working folder, and builds the paths of config files and native libraries from them. main starts
 * the singleton server and exits with status 1 when startServer reports failure.
 */
package com.lanteza.wms.bootstrap;

import com.lanteza.wms.server.Server;

import java.io.File;

public class Bootstrap
{
	public static final String PROPERTY_SERVER_HOME = "com.lanteza.wms.ServerHome";
	public static final String PROPERTY_CONFIG_HOME = "com.lanteza.wms.ConfigHome";
	public static final String PROPERTY_CONFIG_URL = "com.lanteza.wms.ConfigURL";
	public static final String ENV_SERVER_HOME = "LANTEZA_HOME";
	public static final String ENV_CONFIG_HOME = "LANTEZA_CONFIG_HOME";

	// 1: the server's home (install folder), 2: its configuration home (conf/, licence); both default to the working folder
	public static String getServerHome(int which)
	{
		String home = setting(PROPERTY_SERVER_HOME, ENV_SERVER_HOME);
		if (which == 2)
		{
			// Only the config home can override the server home. For example, with LANTEZA_HOME
			// set and LANTEZA_CONFIG_HOME unset, getServerHome(2) returns the server home.
			String configHome = setting(PROPERTY_CONFIG_HOME, ENV_CONFIG_HOME);
			if (configHome != null)
				home = configHome;
		}
		if (home == null)
			home = System.getProperty("user.dir");
		return new File(home).getAbsolutePath();
	}

	/**
	 * A system property wins over the environment variable. An empty value counts as unset in
	 * both, so the result is either null or a non-empty string.
	 */
	private static String setting(String property, String env)
	{
		String value = System.getProperty(property);
		if (value == null || value.length() == 0)
			value = System.getenv(env);
		return (value == null || value.length() == 0) ? null : value;
	}

	public static String getConfigPath(String fileName)
	{
		return getServerHome(2) + File.separatorChar + "conf" + File.separatorChar + fileName;
	}

	public static String getConfigURL()
	{
		return setting(PROPERTY_CONFIG_URL, "LANTEZA_CONFIG_URL");
	}

	public static boolean isServerURLConfig()
	{
		return getConfigURL() != null;
	}

	public static String getVHostsXMLURL()
	{
		File file = new File(getConfigPath("VHosts.xml"));
		// Returns null rather than a URL when conf/VHosts.xml is missing under the config home.
		return file.exists() ? file.toURI().toString() : null;
	}

	public static String getNativeLibPath()
	{
		return getServerHome(1) + File.separatorChar + "lib-native";
	}

	public static void main(String[] args)
	{
		Server server = Server.getInstance();
		if (!server.startServer())
		{
			System.err.println("The server did not start: no valid licence key in " + getServerHome(2) + ".");
			System.exit(1);
		}
	}
}
