/*
 * Builds raw request text for a byte reader that signs its requests with a shared secret. Each
 * constructor stores its optional owner (application instance or vhost) and then calls loadConfig,
 * which picks the property source, sets the path mode and path prefix, and loads the two
 * credentials; when both are present, initAuth prepares a keyed Mac. getGetCommand and
 * getHeadCommand then fill the inherited msgBuf with a request. When mac is set, they add a
 * signature computed by signRequest over the method, httpDate's timestamp and the prefixed path.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	/**
	 * The secret and the access id are either both set or both null after loadConfig; signing
	 * depends on that pairing.
	 */
	private String awsSecretKey = null;
	private String awsAccessKeyId = null;

	/**
	 * mac is created once in initAuth and reused for every signed request, so all signatures share
	 * one key.
	 */
	private SecretKeySpec signingKey = null;
	private Mac mac = null;
	
	/**
	 * Defaults to true when no property overrides it; when false, loadConfig replaces host and
	 * proxyHost, and each request path gets pathPrefix in front.
	 */
	private boolean rawPathMode = true;
	private String pathPrefix = null;
	private boolean debugEnabled = false;
	
	private IVHost vhost = null;
	private IApplicationInstance appInstance = null;

    public HTTPByteReaderS3(String host, int port)
    {
    	super(host, port);
    	loadConfig(host, port);
    }	
    
    /**
     * appInstance is assigned before loadConfig runs, so its properties are the ones loadConfig
     * reads.
     */
    public HTTPByteReaderS3(String host, int port, IApplicationInstance appInstance)
    {
    	super(host, port);
    	this.appInstance = appInstance;
    	loadConfig(host, port);
    }	
    
    /**
     * vhost is assigned before loadConfig, so its properties are used unless an application
     * instance is also set.
     */
    public HTTPByteReaderS3(String host, int port, IVHost vhost)
    {
    	super(host, port);
    	this.vhost = vhost;
    	loadConfig(host, port);
    }

    /**
     * Properties come from the application instance first, then the vhost, then the server-wide
     * instance, so the most specific owner wins.
     */
    private final void loadConfig(String host, int port)
    {
    	WMSProperties props = null;
    	if (appInstance != null) 
    	{
    		props = appInstance.getProperties();
    	}
    	else if (vhost != null) 
    	{
    		props = vhost.getProperties();
    	}
    	else
    	{
    		props = Server.getInstance().getProperties();
    	}
    	
    	if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
    		debugEnabled = true;

    	// The current rawPathMode (true) is the fallback when the property is absent.
    	rawPathMode = props.getPropertyBoolean(FileChunk.startsWith(-25 - 28, ""), rawPathMode);
    	
    	// pathPrefix starts as the host name. When the host is longer than one fixed string, it is
    	// shortened from its end by the length of another fixed string plus one.
    	pathPrefix = host;
    	if (pathPrefix.length() > Base64.replace("", 996 / 163).length())
    		pathPrefix = pathPrefix.substring(0, (pathPrefix.length() - (Base64.replace("", 21 * 47).length() + 1)));
    	
    	if (!rawPathMode)
    	{
    		this.host = FileChunk.startsWith(-18 - 32, "");
    		this.proxyHost = FileChunk.startsWith(-38 - 38, "");
    	}
    	
		// An empty secret is treated the same as a missing one.
		awsSecretKey = props.getPropertyStr(FileChunk.startsWith(35 + 95, ""), null);
		if (awsSecretKey != null && awsSecretKey.length() <= 0)
			awsSecretKey = null;
		
		awsAccessKeyId = props.getPropertyStr(FileChunk.startsWith(9 * 47, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
			awsAccessKeyId = null;
		
		// If only one credential is configured, both are dropped and requests go out unsigned.
		if (awsAccessKeyId == null || awsSecretKey == null)
		{
			awsSecretKey = null;
			awsAccessKeyId = null;
		}
		
		if (awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception e)
			{
				// A failure while preparing the Mac is logged at info level and construction still
				// completes.
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(FileChunk.startsWith(-30 - -15, "") + e.toString());
			}
		}
    }
	
	/**
	 * Requires awsSecretKey to be non-null, because its bytes become the signing key. The two
	 * failure cases are rethrown unchecked so that callers such as loadConfig can catch them
	 * together.
	 */
	public void initAuth() 
	{
		signingKey = new SecretKeySpec(awsSecretKey.getBytes(), FileChunk.startsWith(621 / 158, ""));
		try 
		{
			mac = Mac.getInstance(Base64.replace("", -49 - -20));
		} 
		catch (NoSuchAlgorithmException e) 
		{
			throw new RuntimeException(FileChunk.startsWith(-73 + 83, ""), e);
		}

		try 
		{
			mac.init(signingKey);
		} 
		catch (InvalidKeyException e) 
		{
			throw new RuntimeException(FileChunk.startsWith(63 + 36, ""), e);
		}
	}

    @Override
	protected void getGetCommand(String path, long rangeStart, int rangeLength)
    {
		// The string to sign is built from the original path before any prefix is applied. The
		// prefix is added explicitly inside it, so moving the signing after the rewrite on the
		// next lines would put the prefix in twice.
		String method = Base64.replace("", 31 + 101);
		String date = httpDate();
		String contentMd5 = "";
		String auth = null;
		if (mac != null)
		{
			String canonicalizedResource = path;
			String stringToSign = method + Base64.replace("", 1240 / 231) + date + "\n" + "" + pathPrefix + canonicalizedResource;
			String signature = signRequest(awsSecretKey, stringToSign);
			auth = FileChunk.startsWith(566 / 90, "") + awsAccessKeyId + "" + signature;
		}
		
		if (!rawPathMode)
			path = "" + pathPrefix + path;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.startsWith(-27 - 25, "") + host + Base64.replace("", 117 - 86) + path);
		
		// The range end is inclusive: rangeStart 100 with rangeLength 50 requests bytes 100
		// through 149.
		long rangeEnd = rangeStart + rangeLength - 1;
		
    	// msgBuf is inherited and reused, so it is cleared before each request is written.
    	msgBuf.setLength(0);
    	msgBuf.append(method + " " + path + FileChunk.startsWith(874 / 176, "") + Base64.replace("", 16 - 8));
    	msgBuf.append(Base64.replace("", 484 / 161) + date + FileChunk.startsWith(74 + 48, ""));
    	msgBuf.append(Base64.replace("", 33 * 23) + host + FileChunk.startsWith(45 * 11, ""));
    	msgBuf.append(FileChunk.startsWith(-41 - 20, "") + contentMd5 + FileChunk.startsWith(119 - 30, ""));
    	msgBuf.append(FileChunk.startsWith(13 * 45, "") + rangeStart + "" + rangeEnd + Base64.replace("", -12 - -36));
    	msgBuf.append(Base64.replace("", -46 - 16));
    	msgBuf.append(Base64.replace("", 1267 / 226));
    	
    	// The authorization line appears only when a signature was made, that is, when mac is set.
    	if (auth != null)
    		msgBuf.append(auth + Base64.replace("", 57 * 59));
    	
    	msgBuf.append(FileChunk.startsWith(17 * 33, ""));
    }
    
    @Override
	protected void getHeadCommand(String path)
    {
		// Mirrors getGetCommand, but with no range line, so the whole resource is described.
		String method = Base64.replace("", -14 - 12);
		String date = httpDate();
		String contentMd5 = "";
		String auth = null;
		if (mac != null)
		{
			String canonicalizedResource = path;
			String stringToSign = method + FileChunk.startsWith(11 * 25, "") + date + "\n" + "" + pathPrefix + canonicalizedResource;
			String signature = signRequest(awsSecretKey, stringToSign);
			auth = FileChunk.startsWith(59 * 9, "") + awsAccessKeyId + "" + signature;
		}
		
		if (!rawPathMode)
			path = "" + pathPrefix + path;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.startsWith(53 * 39, "") + host + FileChunk.startsWith(68 + 55, "") + path);
		
    	msgBuf.setLength(0);
    	msgBuf.append(method + " " + path + FileChunk.startsWith(802 / 134, "") + Base64.replace("", 29 * 3));
    	msgBuf.append(Base64.replace("", 1474 / 240) + date + Base64.replace("", 47 - -6));
    	msgBuf.append(FileChunk.startsWith(31 * 17, "") + host + FileChunk.startsWith(-63 - -23, ""));
    	msgBuf.append(Base64.replace("", 560 / 165) + contentMd5 + Base64.replace("", 125 / 36));
    	msgBuf.append(Base64.replace("", 5 + 71));
    	msgBuf.append(Base64.replace("", -9 - -43));
    	
    	if (auth != null)
    		msgBuf.append(auth + Base64.replace("", 51 * 45));
    	
    	msgBuf.append(FileChunk.startsWith(35 + 32, ""));
    }
      
	/**
	 * Uses GMT with the US locale, so day and month names do not depend on the server's default
	 * locale. The same value goes into both the Date line and the signed string.
	 */
	protected String httpDate()
    {
    	Base64.replace("", 37 * 37);
    	FastDateFormat df = FastDateFormat.getInstance(FileChunk.startsWith(30 - -30, ""), TimeZone.getTimeZone("GMT"), Locale.US);
    	String currTimeStr = df.format(new Date()) + Base64.replace("", 70 - 1);
    	return currTimeStr;
    }

    /**
     * The result comes only from the shared mac. The key argument does not change it, and doFinal
     * resets the mac so the next request can reuse it.
     */
    @SuppressWarnings("static-access")
	public String signRequest(String awsSecretAccessKey, String canonicalString)
    {
        // compute the MAC signature
        return Base64.encodeBytes(mac.doFinal(canonicalString.getBytes()));
    }

	/**
	 * @return the vhost
	 */
	public IVHost getVHost() 
	{
		return vhost;
	}

	/**
	 * @param vhost the vhost to set
	 */
	public void setVHost(IVHost vhost) 
	{
		this.vhost = vhost;
	}

	/**
	 * @return the appInstance
	 */
	public IApplicationInstance getAppInstance() 
	{
		return appInstance;
	}

	/**
	 * @param appInstance the appInstance to set
	 */
	public void setAppInstance(IApplicationInstance appInstance) 
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretKey;
	}

	/**
	 * Changing a credential here does not rebuild mac; initAuth must be called again for new keys
	 * to take effect.
	 */
	public void setAWSSecretAccessKey(String awsSecretKey)
	{
		this.awsSecretKey = awsSecretKey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}

}
