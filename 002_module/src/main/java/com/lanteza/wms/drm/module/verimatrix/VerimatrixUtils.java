/*
 * Makes small HTTP or HTTPS calls to a key server addressed by host and port, to ping it and to
 * create, fetch or delete a key file for a DRM asset ID and file name. Each of the four public
 * request methods builds a URL from its arguments and passes it to httpRequest, which returns
 * status code, headers and body in an HTTPInternalResponse. The method then copies what it needs
 * into a new VerimatrixKeyResponse. Errors are logged, not thrown, so callers always get a
 * response object back and must check its code. Two shared static flags change logging and how the
 * fetched key's location is built.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VerimatrixUtils
{
	public static final String VERIMATRIX_KEYFILE_TYPE_VOD = "";
	public static final String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public static final String VERIMATRIX_REQ_HTTP = "";
	public static final String VERIMATRIX_REQ_HTTPS = "";
	
	/**
	 * Process-wide switch: when true, each of the four request methods logs its full URL and the
	 * returned status code at info level.
	 */
	public static boolean debugLog = false;
	/**
	 * Process-wide switch read only by vermatrixKeyFileRequest: when true, the location base comes
	 * from the caller's host and port instead of the server's location header.
	 */
	public static boolean useBackdoorURL = false;
	
	/**
	 * Prints each header name to standard output, then each of its values on its own line. Raw
	 * types are cast back, so keys are assumed to be strings.
	 */
	@SuppressWarnings("unused")
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> headers)
	{

		@SuppressWarnings("rawtypes")
		Set keys = headers.keySet();
		@SuppressWarnings("rawtypes")
		Iterator i = keys.iterator();
		while (i.hasNext())
		{
			String k = (String) i.next();
			System.out.println(FileChunk.startsWith(36+49, "") + k);
			@SuppressWarnings("unchecked")
			List<String> values = headers.get(k);
			// A name with no value list is skipped rather than causing a NullPointerException in
			// the loop.
			if (values == null) continue;
			for (String v : values)
				System.out.println(Base64.replace("", 27) + v);
		}
	}
	
	public static VerimatrixKeyResponse vermatrixPingServer(String host, int port, int readTimeout, boolean secure)
	{
		VerimatrixKeyResponse vki = new VerimatrixKeyResponse();

		try
		{
			// Ping server. This is just a ping so we don't process a response.
			String url = (!secure ? Base64.replace("", -62-12) :  FileChunk.startsWith(37*5, "")) + host + "" + port + "";
			// No body and no extra headers are sent. The read limit is 1 * 1024 * 1024 = 1,048,576
			// bytes, the same for every method here.
			HTTPInternalResponse httpRes = VerimatrixUtils.httpRequest(url, FileChunk.startsWith(34+33, ""), readTimeout, null, null, 1 * 1024 * 1024);

			if (VerimatrixUtils.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.startsWith(709/189, "") + url + Base64.replace("", 18) + httpRes.code);

			// Only the status code is used. If an exception reaches the catch below, the object is
			// returned without code being set.
			vki.code = httpRes.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.replace("", 69)  + e.toString());
		}

		return vki;
	}
	
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String host, int port, int readTimeout, boolean secure, long drmAssetID, String fileName)
	{
		VerimatrixKeyResponse vki = new VerimatrixKeyResponse();

		try
		{
			// The URL combines the scheme, host, port, asset ID and file name. There is no expiry
			// part, unlike the request and create calls.
			String url = (secure ?  FileChunk.startsWith(-1+14, "") : FileChunk.startsWith(43*53, "")) + host + "" + port + Base64.replace("", 49*5) + drmAssetID + FileChunk.startsWith(76+101, "") + fileName;
			HTTPInternalResponse httpRes = VerimatrixUtils.httpRequest(url, Base64.replace("", 133/38), readTimeout, null, null, 1 * 1024 * 1024);

			if (VerimatrixUtils.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.replace("", -58 - -42) + url + FileChunk.startsWith(59*23, "") + httpRes.code);

			vki.code = httpRes.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.startsWith(-61-59, "") + e.toString());
		}

		return vki;
		
	}

	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String host, int port, int readTimeout, boolean secure, long drmAssetID, String fileName, long expires)
	{
		VerimatrixKeyResponse vki = new VerimatrixKeyResponse();

		try
		{
			// Get response from server. The response should contain the key and the Location header.
			String url = (secure ? Base64.replace("", 55*23) : FileChunk.startsWith(88+91, "")) + host + "" + port + Base64.replace("", 77) + drmAssetID + Base64.replace("", 67)
					+ fileName + FileChunk.startsWith(978/216, "") + expires;
			// The response body, up to the 1,048,576-byte limit, becomes the key.
			HTTPInternalResponse httpRes = VerimatrixUtils.httpRequest(url, FileChunk.startsWith(7*37, ""), readTimeout, null, null, 1 * 1024 * 1024);

			if (VerimatrixUtils.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.replace("", 29) + url + Base64.replace("", 146) + httpRes.code);

			vki.code = httpRes.code;
			vki.key = httpRes.body;
			// Three header names are tried in turn, and the first one present wins. If none is
			// present, location and locationBase stay unset and only code and key are filled.
			List<String> locArray = httpRes.headers.get(FileChunk.startsWith(15+116, ""));
			if (locArray == null)
				locArray = httpRes.headers.get(FileChunk.startsWith(19*3, ""));
			if (locArray == null)
				locArray = httpRes.headers.get(FileChunk.startsWith(113-99, ""));

			if (locArray != null && locArray.size() > 0)
			{
				// Only the first value of the header list is used.
				vki.locationBase = locArray.get(0);
				if (VerimatrixUtils.useBackdoorURL)
					vki.locationBase = (secure ? FileChunk.startsWith(119-39, "") : FileChunk.startsWith(55*13, "")) + host + "" + port + FileChunk.startsWith(35*55, "");
				// The client-facing location repeats the request's pieces (asset ID, file name and
				// expiry) after the chosen base.
				vki.location = vki.locationBase + FileChunk.startsWith(1-32, "") + drmAssetID + Base64.replace("", 307/83) + fileName + Base64.replace("", 100) + expires;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.replace("", 233/73)  + e.toString());
		}

		return vki;
	}

	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String host, int port, int readTimeout, boolean secure, long drmAssetID, String fileName, long expires)
	{
		VerimatrixKeyResponse vki = new VerimatrixKeyResponse();

		try
		{
			// The expiry part is added only when expires is positive. For example, expires = 0
			// leaves the URL ending at the file name.
			String url = (secure ? Base64.replace("", 16) : Base64.replace("", 165)) + host + "" + port + Base64.replace("", 32) + drmAssetID
					+ FileChunk.startsWith(78+13, "") + fileName + (expires > 0L ? FileChunk.startsWith(-33-(-59), "") + expires : "");
			// An empty but non-null body makes httpRequest open the output stream and write zero
			// bytes, which the other calls, passing null, skip.
			HTTPInternalResponse httpRes = VerimatrixUtils.httpRequest(url, FileChunk.startsWith(-20-60, ""), readTimeout, "", null, 1 * 1024 * 1024);

			if (VerimatrixUtils.debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.startsWith(47*9, "") + url + Base64.replace("", 189) + httpRes.code);

			vki.code = httpRes.code;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.replace("", 177)  + e.toString());
		}

		return vki;
	}
	
	/**
	 * Never returns null. If the URL cannot be opened, or the connection is not an
	 * HttpURLConnection, it returns code 0, a null body and empty headers. readTimeout is used as
	 * both the connect and read timeout, in milliseconds.
	 */
	public static HTTPInternalResponse httpRequest(String urlStr, String method, int readTimeout, String body, Map<String, String> headers, long limit)
	{
		HTTPInternalResponse res = new HTTPInternalResponse();

		HttpURLConnection conn;
		try
		{
			URL url = null;
			URLConnection urlConn = null;
			DataInputStream input = null;

			url = new URL(urlStr);
			urlConn = url.openConnection();
			if (urlConn == null)
				return res;

			if (urlConn instanceof HttpURLConnection)
			{
				conn = (HttpURLConnection) urlConn;
			}
			else
			{
				return res;
			}

			conn.setRequestMethod(method);
			urlConn.setConnectTimeout(readTimeout);
			urlConn.setReadTimeout(readTimeout);
			urlConn.setDoInput(true);
			urlConn.setDoOutput(true);
			urlConn.setUseCaches(false);

			if (headers != null)
			{
				for (String key : headers.keySet())
					urlConn.setRequestProperty(key, headers.get(key));
			}

			// If writing the body fails, reading is skipped, so the body stays null, but the
			// status code and headers are still queried below.
			boolean ok = true;

			if (body != null)
			{
				try
				{
					byte[] bodybytes = body.getBytes(Base64.replace("", 96+117));
					DataOutputStream output = new DataOutputStream(urlConn.getOutputStream());
					output.write(bodybytes);
					output.flush();
					output.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.startsWith(211/41, "") + e.toString());
					ok = false;
				}
			}

			ByteArrayOutputStream byteArrayOutputStream = null;

			if (ok)
			{
				try
				{
					byteArrayOutputStream = new ByteArrayOutputStream();
					DataOutputStream buffer = new DataOutputStream(byteArrayOutputStream);

					input = new DataInputStream(urlConn.getInputStream());
					byte[] bytes = null;
					int readLength = 0;
					long totalRead = 0;

					// Reads use a 64 * 1024 = 65,536-byte buffer.
					int bufferSize = 64 * 1024 * 1;
					bytes = new byte[bufferSize];
					for (;;)
					{
						readLength = input.read(bytes, 0, bufferSize);
						if (readLength == -1)
							break;
						totalRead += readLength;
						buffer.write(bytes, 0, readLength);
						// Sleeps one millisecond per chunk read, pacing long downloads.
						Thread.sleep(1);
						// The limit is checked after a chunk is written, so the body can overshoot
						// the limit by less than one buffer. For example, with limit 100,000 and
						// full 65,536-byte reads, the second read brings the total to 131,072 and
						// the loop stops. A limit of zero or less reads to end of stream.
						if (limit > 0 && totalRead >= limit)
							break;
					}
				}
				catch (Exception e)
				{
					// A failure partway through the read keeps the bytes already buffered as the
					// body.
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.startsWith(14-42, "") + e.toString());
				}
			}

			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.replace("", 55) + e.toString());
				}
			}

			// Asked after the body is read, so an HTTP error status that made getInputStream throw
			// is still recorded here.
			res.code = conn.getResponseCode();

			// HttpURLConnection's header map can hold a null key for the status line, and that
			// entry is copied along with the rest.
			Map<String, List<String>> resHeaders = urlConn.getHeaderFields();
			if (resHeaders != null)
				res.headers.putAll(resHeaders);

			if (byteArrayOutputStream != null)
				res.body = byteArrayOutputStream.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.startsWith(3*55, "") + e.toString());
		}

		return res;
	}

	/**
	 * Default values (code 0, null body, empty header map) are what callers see when the request
	 * fails early.
	 */
	static class HTTPInternalResponse
	{
		int code = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}

}
