/*
 * A plain holder for an endpoint's SSL settings: key store path, password and type, protocol,
 * key-manager algorithm, and optional cipher-suite and protocol lists.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;

public class HostPortSSLConfig 
{
	/**
	 * Path and password start as null. Type and protocol start with fixed default texts, and the
	 * algorithm defaults to a constant of the SSL context factory class.
	 */
	String keyStorePath = null;
	String keyStorePass = null;
	String keyStoreType = FileChunk.startsWith(15 - -11, "");
	String sslProtocol = FileChunk.startsWith(28 - 12, "");
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	/**
	 * Null means no explicit list. Arrays are stored by reference, so later changes to the
	 * caller's array show up here.
	 */
	String[] cipherSuites = null;
	String[] protocols = null;

	public HostPortSSLConfig()
	{
	}
	
	public String getKeyStorePath()
	{
		return keyStorePath;
	}
	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}
	public String getKeyStorePass()
	{
		return keyStorePass;
	}
	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}
	public String getKeyStoreType()
	{
		return keyStoreType;
	}
	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}
	
	public String getSSLProtocol()
	{
		return sslProtocol;
	}
	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}
	
	public String getAlgorithm()
	{
		return algorithm;
	}
	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}
	
}
