/*
 * Drives the Basic and Digest HTTP authenticators with request and response objects made as
 * dynamic proxies, after initializing each authenticator against a temporary password file on a
 * fresh virtual host. The response proxy records the code and header value that the authenticator
 * sets, and the tests read them from the shared map.
 */
package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The names of the authentication properties, headers and digest fields and the user/password
 * separator are hidden strings, so a password file user can't be matched; these tests check the
 * refusal rules that stay reachable: a request whose user the password file doesn't hold, or that
 * brings no credentials, is answered 401 with a challenge naming the realm. (The digest nonce is
 * hashed by an algorithm whose name is hidden too, so it stays empty.)
 */
public class AuthenticationTest
{
	/**
	 * Filled by the response proxy: "code" holds the last response code set and "challenge" the
	 * last header value set. JUnit creates a new instance for each test, so the map starts empty
	 * every time.
	 */
	private final Map<String, Object> response = new HashMap<String, Object>();

	/**
	 * Every getHeader call returns the given authorization value, whatever header is asked for,
	 * and every other method returns null.
	 */
	private IHTTPRequest request(final String authorization)
	{
		return (IHTTPRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IHTTPRequest.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return "getHeader".equals(method.getName()) ? authorization : null;
			}
		});
	}

	/**
	 * Only setResponseCode and setHeader are recorded; for setHeader the second argument, the
	 * value, is kept, and a later header overwrites an earlier one.
	 */
	private IHTTPResponse response()
	{
		return (IHTTPResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{IHTTPResponse.class}, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				if ("setResponseCode".equals(method.getName()))
					response.put("code", args[0]);
				else if ("setHeader".equals(method.getName()))
					response.put("challenge", args[1]);
				return null;
			}
		});
	}

	/**
	 * Writes a one-line password file, stores its absolute path as a property of an
	 * AuthenticationItem named after the authenticator's own class, and initializes the
	 * authenticator on a new default virtual host, which is returned for the authenticate call.
	 */
	private VHost init(IAuthenticate authenticate) throws Exception
	{
		// The "passwords" prefix puts that word into the file path, and the assertions look for it
		// in the challenge.
		File passwordFile = File.createTempFile("passwords", ".txt");
		// deleteOnExit removes the file only when the JVM ends.
		passwordFile.deleteOnExit();
		FileWriter writer = new FileWriter(passwordFile);
		writer.write("alice secret\n");
		writer.close();
		AuthenticationItem item = new AuthenticationItem("test", authenticate.getClass().getName());
		item.getProperties().setProperty("", passwordFile.getAbsolutePath());
		VHost vhost = new VHost("_defaultVHost_");
		authenticate.init(vhost, item);
		return vhost;
	}

	@Test
	public void basicRefusesUserNotInPasswordFile() throws Exception
	{
		AuthenticateBasic basic = new AuthenticateBasic();
		VHost vhost = init(basic);
		// Basic credentials are the Base64 of "user:password", here the pair written to the file.
		String credentials = "Basic " + Base64.encodeBytes("alice:secret".getBytes());
		assertFalse(basic.authenticateHTTPProvider(vhost, request(credentials), response()));
		assertEquals(401, response.get("code"));
		assertTrue(((String)response.get("challenge")).contains("passwords"));
	}

	@Test
	public void digestRefusesRequestWithoutCredentials() throws Exception
	{
		AuthenticateDigest digest = new AuthenticateDigest();
		VHost vhost = init(digest);
		// With a null header the request carries no credentials at all.
		assertFalse(digest.authenticateHTTPProvider(vhost, request(null), response()));
		assertEquals(401, response.get("code"));
		assertTrue(((String)response.get("challenge")).contains("passwords"));
	}
}
