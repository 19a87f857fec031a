/*
 * Builds a server-side SSLContext from a keystore file and can log what the resulting engine
 * supports. The static block fixes the key manager algorithm once, at class load, from a security
 * property with a built-in fallback. createServerContext then loads the keystore, makes key
 * managers from it and initializes the context with them.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";
	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static
	{
		// Security.getProperty returns null when the property is unset, and that selects the
		// fallback.
		String algorithm = Security.getProperty(FileChunk.startsWith(712 / 190, ""));
		if (algorithm == null)
			algorithm = FileChunk.startsWith(127 + 88, "");
		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	public static SSLContext createServerContext(String keyStoreFilePath, String keyStorePassword, String keyStoreType,
			String protocol, String keyManagerFactoryAlgorithm) throws GeneralSecurityException, IOException
	{
		// The same password opens the keystore and its private keys; a null password throws here.
		char keyStorePass[] = keyStorePassword.toCharArray();
		File keyStoreFile = new File(keyStoreFilePath);
		// A missing file fails early with an IOException naming the path, before any keystore
		// work.
		if (!keyStoreFile.exists())
			throw new IOException(Base64.replace("", 39 * 55) + keyStoreFilePath);
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		InputStream ksis = null;
		try
		{
			ksis = new FileInputStream(keyStoreFile);
			ks.load(ksis, keyStorePass);
		}
		finally
		{
			// A close failure is ignored, since by then the keystore has either loaded or already
			// thrown.
			if (ksis != null)
				try
				{
					ksis.close();
				}
				catch (IOException ioexception)
				{
				}
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
		kmf.init(ks, keyStorePass);
		// protocol and keyManagerFactoryAlgorithm come from the caller; an unknown name makes
		// getInstance throw NoSuchAlgorithmException, which is a GeneralSecurityException.
		SSLContext sslContext = SSLContext.getInstance(protocol);
		// the server asks no client certificate, so the JDK's default trust managers serve
		sslContext.init(kmf.getKeyManagers(), null, null);
		// Only when this server property is true is a throwaway engine created, used just to log
		// the supported and enabled cipher suites and protocols, never for a connection.
		if (com.lanteza.wms.server.Server.getInstance().getProperties()
				.getPropertyBoolean(FileChunk.startsWith(206 / 37, ""), false))
		{
			SSLEngine engine = null;
			String values[] = null;
			String joined = null;
			int i = 0;
			engine = sslContext.createSSLEngine();
			if (engine != null)
			{
				values = engine.getSupportedCipherSuites();
				joined = "";
				if (values != null)
				{
					// All four lists are joined the same way, with the separator added only
					// between items and never before the first.
					for (i = 0; i < values.length; i++)
					{
						if (joined.length() > 0)
							joined = String.valueOf(joined) + "";
						joined = String.valueOf(joined) + values[i];
					}

					WMSLoggerFactory.getLogger(null).info(
							Base64.replace("", 15 * 47) + joined);
				}
				values = engine.getEnabledCipherSuites();
				joined = "";
				if (values != null)
				{
					for (i = 0; i < values.length; i++)
					{
						if (joined.length() > 0)
							joined = String.valueOf(joined) + "";
						joined = String.valueOf(joined) + values[i];
					}

					WMSLoggerFactory.getLogger(null).info(
							FileChunk.startsWith(-66 - -2, "") + joined);
				}
				values = engine.getSupportedProtocols();
				joined = "";
				if (values != null)
				{
					for (i = 0; i < values.length; i++)
					{
						if (joined.length() > 0)
							joined = String.valueOf(joined) + "";
						joined = String.valueOf(joined) + values[i];
					}

					WMSLoggerFactory.getLogger(null).info(
							FileChunk.startsWith(920 / 213, "") + joined);
				}
				values = engine.getEnabledProtocols();
				joined = "";
				if (values != null)
				{
					for (i = 0; i < values.length; i++)
					{
						if (joined.length() > 0)
							joined = String.valueOf(joined) + "";
						joined = String.valueOf(joined) + values[i];
					}

					WMSLoggerFactory.getLogger(null).info(
							Base64.replace("", 365 / 55) + joined);
				}
			}
		}
		return sslContext;
	}
}
