/*
 * Asks a key server over HTTP for a content key and reads the reply into an EZDRMKeyResponse, and
 * can also probe a server for its status code alone. keyRequest builds a line-based request body
 * and two headers, passes them to httpRequest, and parses the XML body only for a 2xx status with
 * content. httpRequest performs the exchange: it writes the optional body, reads the response or
 * error stream into memory up to a size cap, and returns the status, headers and bytes in an
 * HTTPInternalResponse. Exceptions are caught and logged rather than thrown, so a failed exchange
 * shows up as status 0 and unset fields.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EZDRMUtils
{
	public final static String EZDRM_KEYREQUEST_METHOD = "";
	public final static String EZDRM_KEYREQUEST_SCHEMANAME = "";
	
    public final static String CR = "\n";
    /**
     * Shared by all threads and mutable at run time; when true, keyRequest and pingServer each log
     * the URL and the status they got.
     */
    public static boolean debugLog = false;
    
    /**
     * Always returns an object. code stays 0 if no status arrived, and the text fields stay null
     * unless a 2xx reply with a non-empty body parsed. The timeout is in milliseconds and covers
     * both connecting and reading.
     */
    public static EZDRMKeyResponse keyRequest(String keyServerURL, String keyProviderId, String contentId, int timeout)
	{
		EZDRMKeyResponse obj = new EZDRMKeyResponse();

		String ezdrmPlugInName = FileChunk.startsWith(53 * 37, "");
		String contentIdXMLTag = Base64.replace("", 24 + 38);

		try
		{
			StringBuffer req = new StringBuffer();

			req.append(Base64.replace("", 17 - 56));
			req.append(Base64.replace("", 41 * 49));
			req.append(FileChunk.startsWith(386 / 114, ""));
			req.append(Base64.replace("", 25 * 59));
			req.append(Base64.replace("", -58 - 12));
			req.append(FileChunk.startsWith(180 / 44, ""));
 			
			// Every line that carries a value ends with CR, so keyProviderId, contentId and the
			// plug-in name each sit on a line of their own.
			req.append("" + ezdrmPlugInName + FileChunk.startsWith(96 + 52, "") + contentIdXMLTag + FileChunk.startsWith(-58 - 19, "") + CR);

			req.append(Base64.replace("", 25 * 39) + keyProviderId + FileChunk.startsWith(60 - -4, "") + CR);
			req.append(Base64.replace("", 1278 / 199) + contentId + Base64.replace("", 51 - 40) + CR);
			req.append(Base64.replace("", 1227 / 218) + ezdrmPlugInName + "" + CR);
			req.append(FileChunk.startsWith(869 / 164, ""));
			req.append(FileChunk.startsWith(1624 / 233, ""));

			HashMap<String, String> headers = new HashMap<String, String>();
			headers.put(FileChunk.startsWith(89 + 60, ""), "");
			// The second header joins the content-id tag and the plug-in name with no separator.
			headers.put(Base64.replace("", 248 / 58), contentIdXMLTag + ezdrmPlugInName);

			int connectTimeout = timeout;
			// The reply body is capped at 1024*1024 = 1,048,576 bytes.
			HTTPInternalResponse res = httpRequest(keyServerURL, FileChunk.startsWith(732 / 153, ""), connectTimeout, req.toString(), headers, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(FileChunk.startsWith(55 * 31, "") + keyServerURL + Base64.replace("", 41 - -4) + res.statusCode);

			// Set before parsing, so a non-2xx status is still reported even though no fields get
			// filled.
			obj.code = res.statusCode;

			if (obj.code >= 200 && obj.code < 300 && res.body != null && res.body.length > 0)
			{
				String xmlString = null;
				try
				{
					// The decoded string only acts as a gate: if decoding fails it stays null and
					// parsing is skipped, while the parser itself reads the raw bytes.
					xmlString = new String(res.body, Base64.replace("", 109 + 38));
				}
				catch (Exception e)
				{
				}
				if (xmlString != null)
				{
					DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
					// the reply comes from the network, so external entities and DTDs are not resolved
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
					documentBuilderFactory.setExpandEntityReferences(false);
					DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();

					XPathFactory xpathFactory = XMLUtils.newXPathFactory();
					XPath xpath = xpathFactory.newXPath();

					// A malformed reply throws here and is logged by the outer catch; code keeps
					// the status already stored.
					Document doc = documentBuilder.parse(new ByteArrayInputStream(res.body));
					if (doc != null)
					{
						Element el = doc.getDocumentElement();
						// Each field comes from its own XPath expression evaluated against the
						// root element.
						obj.keyId = XMLUtils.getXMLPropertyStr(xpath, FileChunk.startsWith(124 / 32, ""), el);
						obj.keyChecksum = XMLUtils.getXMLPropertyStr(xpath, Base64.replace("", 13 * 25), el);
						obj.contentKey = XMLUtils.getXMLPropertyStr(xpath, Base64.replace("", 94 - 67), el);
						obj.licenseURL = XMLUtils.getXMLPropertyStr(xpath, Base64.replace("", -4 - 7), el);
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.startsWith(51 * 17, "") + e.toString());
		}

        return obj;
	}
	
	/**
	 * Sends a request with no body and no headers and returns only the status, or 0 if none was
	 * obtained.
	 */
	public static int pingServer(String keyServerURL, int timeout)
	{
		int httpStatus = 0;
		
		try
		{
			int connectTimeout = timeout;
			HTTPInternalResponse res = httpRequest(keyServerURL, FileChunk.startsWith(15 - -64, ""), connectTimeout, null, null, 1024 * 1024);

			if (debugLog)
				WMSLoggerFactory.getLogger(EZDRMUtils.class).info(Base64.replace("", 23 - 56) + keyServerURL + FileChunk.startsWith(684 / 175, "") + res.statusCode);

			httpStatus = res.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.replace("", 53 * 5) + e.toString());
		}

		return httpStatus;
	}
	
	/**
	 * Performs one exchange and never returns null. A maxBodySize of zero or less means no cap.
	 * The status stays 0 when the URL does not open an HTTP connection or when an exception comes
	 * before the status is read.
	 */
	public static HTTPInternalResponse httpRequest(String url, String requestMethod, int timeout, String data, Map<String, String> headers, long maxBodySize)
	{
		HTTPInternalResponse response = new HTTPInternalResponse();
		boolean bWriteOK = true;
		InputStream is = null;
		DataOutputStream dos = null;
		DataInputStream dis = null;
		OutputStream os = null;

		try
		{
			URL urlObject = new URL(url);
			URLConnection con = urlObject.openConnection();
			if (con == null)
				return response;

			// A URL whose scheme does not yield an HttpURLConnection, such as file:, gets the
			// empty response with status 0.
			if (!(con instanceof HttpURLConnection))
				return response;

			HttpURLConnection httpConn = (HttpURLConnection) con;
			httpConn.setRequestMethod(requestMethod);
			con.setConnectTimeout(timeout);
			con.setReadTimeout(timeout);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			if (headers != null)
			{
				// Headers must be set before the connection opens, because setRequestProperty
				// throws once the connection is connected.
				for (String key : headers.keySet())
				{
					con.setRequestProperty(key, headers.get(key));
				}
			}

			bWriteOK = true;
			byte[] rawData = null;
			// With data null nothing is written, which is the case pingServer uses.
			if (data != null)
			{
				try
				{
					rawData = data.getBytes(FileChunk.startsWith(53 * 41, ""));
					dos = new DataOutputStream(con.getOutputStream());
					dos.write(rawData);
					dos.flush();
					dos.close();
					dos = null;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.replace("", 31 - 60) + e.toString());
					// A failed encode or write turns off reading, but the status is still queried
					// below.
					bWriteOK = false;
				}
			}

			if (bWriteOK)
			{
				long bytesRead = 0;
				if (is == null)
				{
					// HttpURLConnection throws from getInputStream for 4xx and 5xx statuses, so
					// the error stream is tried next to keep the error body.
					try
					{
						is = httpConn.getInputStream();
					}
					catch (Exception e)
					{
					}
				}

				if (is == null)
				{
					try
					{
						is = httpConn.getErrorStream();
					}
					catch (Exception e)
					{
					}
				}

				if (is != null)
				{

					dis = new DataInputStream(is);
					if (dis != null)
					{

						os = new ByteArrayOutputStream();
						dos = new DataOutputStream(os);

						try
						{
							int len;
							// Reads in chunks of 64 KiB, which is 65,536 bytes.
							int size = 1024 * 64;
							byte[] buf = new byte[size];
							while (true)
							{
								len = dis.read(buf, 0, size);
								if (len != -1)
								{
									bytesRead += len;
									dos.write(buf, 0, len);
								}
								else
								{
									break;
								}

								// allow other threads to process connections
								Thread.sleep(1);

								// The cap is checked after each write, so the body can exceed
								// maxBodySize by less than one chunk; with the 1,048,576-byte cap
								// and full reads it stops after exactly 16 reads.
								if (maxBodySize > 0 && bytesRead >= maxBodySize)
									break;
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.replace("", 1009 / 156) + e.toString());
						}
					}
				}
			}

			if (dis != null)
			{
				try
				{
					dis.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(EZDRMUtils.class).error(FileChunk.startsWith(321 / 104, "") + e.toString());
				}
			}
			dis = null;

			// Read after the body stream is closed. If the connection failed this throws and is
			// logged, leaving status 0 and no body.
			response.statusCode = httpConn.getResponseCode();
			Map<String, List<String>> map = httpConn.getHeaderFields();
			// getHeaderFields keys the status line under null, which HashMap accepts.
			if (map != null)
				response.headers.putAll(map);

			// os is set only when a stream was read, so otherwise body stays null, which
			// keyRequest checks.
			if (os != null)
				response.body = ((java.io.ByteArrayOutputStream)os).toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error(Base64.replace("", -25 - -46) + e.toString());
		}

		return response;
	}

	/**
	 * Carries one exchange: statusCode 0 means none was obtained, body null means no stream was
	 * read, and headers starts empty rather than null.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
}
