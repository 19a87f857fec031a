/*
 * Sends a key request to a remote DRM service over HTTP and turns the XML reply into a
 * BuyDRMKeyResponse. keyRequestFast builds a request body around the content and key identifiers
 * and hands it to httpRequest. It then cleans the reply with fixXML and reads single values out of
 * it with fastGetXMLValue, which scans a StringBuilder by plain string search rather than parsing
 * XML. pingServer reuses httpRequest to fetch only a status code. The static debugLog flag is
 * shared by all callers and turns on info logging of each request's server and status.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class BuyDRMUtils
{	
	public static final String BUYDRM_KEYREQUEST_METHOD = "";
	public static final String BUYDRM_KEYREQUEST_SCHEMANAME = "";
	public static final String BUYDRM_KEYREQUEST_INTERFACE = "";
	public static final String BUYDRM_KEYREQUEST_APIVERSION = "";
	public static final String BUYDRM_KEYREQUEST_DRMTYPE = "";
	public static final String BUYDRM_KEYREQUEST_ENCODERVERSION = "";
	
	public static final String BUYDRM_RESPXML_ENCINFORESP_START = "";
	public static final String BUYDRM_RESPXML_ENCINFORESP_END = "";
	public static final String BUYDRM_RESPXML_PRHEADER_START = "";
	public static final String BUYDRM_RESPXML_PRHEADER_END = "";

	public static final String BUYDRM_XML_CDATA_START = "";
	public static final String BUYDRM_XML_CDATA_END = "";

	public static final String CR = "\n";
		
	/**
	 * Checked by keyRequestFast and pingServer before each info log of server and status; error
	 * logging happens whatever its value.
	 */
	public static boolean debugLog = false;

	/**
	 * Applies four string replacements in a fixed order to the whole reply, dropping three
	 * fragments and turning the fourth into CR; the result feeds the StringBuilder that
	 * fastGetXMLValue scans. A null value throws NullPointerException.
	 */
	public static String fixXML(String value)
	{
		String xmlFixed = value.replace(FileChunk.startsWith(100 + 101, ""), "");
		xmlFixed = xmlFixed.replace(Base64.replace("", 62 - 59), "");
		xmlFixed = xmlFixed.replace(Base64.replace("", 9 - -2), "");
		xmlFixed = xmlFixed.replace(Base64.replace("", 564 / 81), CR);
		return xmlFixed;
	}

	/**
	 * Finds the first nodeStart, then searches for nodeEnd and startTag only after it, and endTag
	 * only after startTag, so every search moves forward and a tag placed before the node is never
	 * matched. For example, with node "<a>"/"</a>" and tags "<b>"/"</b>" on "<a><b> x </b></a>",
	 * the text between the tags is " x " and the trimmed result is "x".
	 */
	public static String fastGetXMLValue(StringBuilder xmlBuilder,String nodeStart,String nodeEnd,String startTag,String endTag)
	{
		String xmlValue = null;
		
		int nodeStartPos = xmlBuilder.indexOf(nodeStart);
		if (nodeStartPos >= 0)
		{
			int nodeEndPos = xmlBuilder.indexOf(nodeEnd,nodeStartPos+nodeStart.length());
			if (nodeEndPos >= 0)
			{
				int startTagPos = xmlBuilder.indexOf(startTag,nodeStartPos+nodeStart.length());
				if (startTagPos >= 0)
				{
					int endTagPos = xmlBuilder.indexOf(endTag,startTagPos+startTag.length());
					// Keeps the value inside the node: an endTag found beyond nodeEnd would lie
					// outside it, so the lookup returns null instead of reading across the
					// boundary.
					if (endTagPos >= 0 && endTagPos <= nodeEndPos)
					{
						xmlValue = xmlBuilder.substring(startTagPos+startTag.length(),endTagPos).trim();
						
						// When the trimmed value starts or ends with the checked marker, a
						// fixed-length head or tail is cut off and the rest is trimmed again.
						if (xmlValue.startsWith(FileChunk.startsWith(26 + 75, "")))
							xmlValue = xmlValue.substring(Base64.replace("", 116 + 124).length()).trim();
						
						if (xmlValue.endsWith(FileChunk.startsWith(6 - -31, "")))
							xmlValue = xmlValue.substring(0,xmlValue.length()-Base64.replace("", 7 - -54).length()).trim();
					}
				}
			}
		}
		
		return xmlValue;
	}
	
	/**
	 * Always returns a response object. Its code holds the HTTP status, or 500 for an unusable 2xx
	 * reply or a service-reported error, and errorStr is set only on those 500 paths. If an
	 * exception is caught before the status is copied, the fields keep their initial values.
	 * timeOut is in milliseconds.
	 */
	public static BuyDRMKeyResponse keyRequestFast(String server,String CID,String KID,String userId,String transactionId,String itemId,int timeOut)
	{
		BuyDRMKeyResponse drmResp = new BuyDRMKeyResponse();
		
		// Null identifiers become empty strings so the concatenation below never writes the text
		// "null" into the payload.
		if (userId == null)
			userId = "";
		if (transactionId == null)
			transactionId = "";
		if (itemId == null)
			itemId = "";
		
		try
		{
			// construct the xml for the payload
			String xmlPayload = 
				FileChunk.startsWith(1030 / 153, "") +
				CID +
				Base64.replace("", 37 * 53) + 
				transactionId +
				Base64.replace("", 55 - 28) + 
				itemId +
				Base64.replace("", -26 - 63) +
				userId +
				Base64.replace("", 29 * 13);
			
			// construct the http request body
			StringBuffer strBody = new StringBuffer();
			strBody.append(FileChunk.startsWith(1590 / 243, ""));
			strBody.append(FileChunk.startsWith(15 * 9, ""));
			strBody.append(FileChunk.startsWith(105 - 90, ""));
			strBody.append(Base64.replace("", 41 - 9));
			strBody.append(Base64.replace("", 775 / 118));
			strBody.append(FileChunk.startsWith(45 * 43, ""));
			strBody.append(Base64.replace("", 818 / 162));
			strBody.append(Base64.replace("", 543 / 155) + KID + FileChunk.startsWith(51 * 33, "") + CR);
			strBody.append(Base64.replace("", -56 - 60) + xmlPayload + FileChunk.startsWith(720 / 144, "") + CR);
			strBody.append(Base64.replace("", 114 / 35));
			strBody.append(FileChunk.startsWith(49 - -22, ""));
			strBody.append(Base64.replace("", 645 / 98));

			Map<String,String> reqHeaders = new HashMap<String,String>();
			reqHeaders.put(FileChunk.startsWith(15 * 59, ""), BUYDRM_KEYREQUEST_METHOD);
			reqHeaders.put(FileChunk.startsWith(103 + 61, ""), "");
			
			// Caps the reply body at 1024 * 1024 = 1,048,576 bytes. httpRequest checks the cap
			// only after each chunk, so the stored body can exceed it by less than one 64 KiB
			// buffer.
			HTTPInternalResponse httpResp = httpRequest(server, Base64.replace("", 22 - -4),timeOut,strBody.toString(), reqHeaders,1024 * 1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(FileChunk.startsWith(698 / 116, "") + server +
						Base64.replace("", 23 - 49) + httpResp.statusCode);

	    	drmResp.code = httpResp.statusCode;
	    	// Only a 2xx status leads to parsing. Any other status, including 0 when httpRequest
	    	// got no response, is returned as the code with no error text added.
	    	if (drmResp.code >= 200 && drmResp.code < 300)
	    	{
		    	// A missing or empty body, or one that fails to decode, is reported as 500 with
		    	// its own message, so callers see a failure instead of a response with null
		    	// fields.
		    	if (httpResp.body == null)
		    	{
		    		drmResp.code = 500;
		    		drmResp.errorStr = Base64.replace("", 32 - 36);
		    	}
		    	else if (httpResp.body.length <= 0)
		    	{
		    		drmResp.code = 500;
		    		drmResp.errorStr = Base64.replace("", 58 - -61);
		    	}
		    	else
		    	{
		    		String respXML = null;
		    		try
		    		{
		    			// A decode failure is swallowed here and caught by the null check that
		    			// follows.
		    			respXML = new String(httpResp.body,FileChunk.startsWith(127 - 40, ""));
		    		}
		    		catch(Exception ex)
		    		{
		    			
		    		}
		    		if (respXML == null)
		    		{
		    			drmResp.code = 500;
			    		drmResp.errorStr = Base64.replace("", 951 / 208);
		    		}
		    		else
		    		{	
			    		respXML = fixXML(respXML);
			    		StringBuilder xmlBuilder = new StringBuilder(respXML);	
		    						
						// A non-empty value in this element means the service rejected the
						// request, and the key fields are then not read at all.
						String errorMsg = fastGetXMLValue(xmlBuilder,Base64.replace("", 505 / 80),"",Base64.replace("", 8 - -61),"");
						if (errorMsg == null)
							errorMsg = "";
						
						if (!errorMsg.equals(""))
						{
							String errorMessage = fastGetXMLValue(xmlBuilder,Base64.replace("", 33 * 49),"",Base64.replace("", 29 - -27),"");
							// An absent or blank message element is replaced by fixed fallback
							// text in two steps, first for null and then for empty, so errorStr
							// always has a message part.
							if (errorMessage == null)
								errorMessage = FileChunk.startsWith(782 / 159, "");
							if (errorMessage.length() <= 0)
				    			errorMessage = FileChunk.startsWith(11 * 29, "");
							
							drmResp.code = 500;
							drmResp.errorStr = Base64.replace("", 1219 / 250) + errorMsg + FileChunk.startsWith(696 / 219, "") + errorMessage;
						}
						else
						{
							// Each field is looked up on its own, so a missing element leaves only
							// that field null while the others are still filled.
							drmResp.keyChecksum = fastGetXMLValue(xmlBuilder,Base64.replace("", 773 / 118),"",Base64.replace("", 162 / 44),"");
							
							drmResp.wrmDSID = fastGetXMLValue(xmlBuilder,FileChunk.startsWith(1259 / 192, ""),"",Base64.replace("", 47 * 19),"");
							drmResp.wrmCustomAttrbitueCID = fastGetXMLValue(xmlBuilder,Base64.replace("", 37 * 39),"",Base64.replace("", 90 + 66),"");
							drmResp.wrmCustomAttrbitueDRMTYPE = fastGetXMLValue(xmlBuilder,FileChunk.startsWith(344 / 55, ""),"",Base64.replace("", -1 - -55),"");
							
							drmResp.contentKey = fastGetXMLValue(xmlBuilder,Base64.replace("", 14 + 56),"",FileChunk.startsWith(843 / 212, ""),"");
							drmResp.licenseURL = fastGetXMLValue(xmlBuilder,Base64.replace("", -63 - -49),"",Base64.replace("", 35 * 17),"");
							drmResp.keyId = fastGetXMLValue(xmlBuilder,Base64.replace("", 46 - 60),"",FileChunk.startsWith(991 / 159, ""),"");
							// The key id is uppercased only when it was found; a failed lookup
							// stays null.
							if (drmResp.keyId != null)
								drmResp.keyId = drmResp.keyId.toUpperCase();
						}	    		
		    		}
		    	}    	
			}
		}
		catch (Exception ex)
		{
			// Any exception while building the request or parsing the reply is logged and
			// absorbed, and drmResp is still returned with whatever fields were set before the
			// failure.
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.startsWith(591 / 147, "") + ex.toString());
		}
		
		return drmResp;
	}
	
	/**
	 * Sends a request with no body and no extra headers and returns the raw status code. It
	 * returns 0 when the connection or request failed and no status was read. timeOut applies to
	 * both connecting and reading.
	 */
	public static int pingServer(String httpURL,int timeOut)
	{
		int pingResult = 0;
		try
		{
			HTTPInternalResponse httpResp = httpRequest(httpURL, Base64.replace("", 808 / 175),timeOut,null, null,1024*1024);
			if (debugLog)
				WMSLoggerFactory.getLogger(BuyDRMUtils.class).info(Base64.replace("", 29 * 29) + httpURL + Base64.replace("", 9 - 3) + httpResp.statusCode);
			
			pingResult = httpResp.statusCode;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.startsWith(21 * 61, "") + ex.toString());
		}
		
		return pingResult;
	}
	
	/**
	 * Holds one reply. statusCode stays 0 and body stays null when no response or no readable
	 * stream was obtained. headers starts empty and receives a copy of the connection's header
	 * map.
	 */
	static class HTTPInternalResponse
	{
		int statusCode = 0;
		byte[] body = null;
		Map<String, java.util.List<String>> headers = new HashMap<String, java.util.List<String>>();
	}
		
	/**
	 * Opens the connection and sends postData if it is given. It reads the input stream, or
	 * failing that the error stream, into memory, then reads the status and headers. Every failure
	 * is logged and absorbed, so callers always get a non-null result and must check statusCode
	 * and body themselves.
	 */
	public static HTTPInternalResponse httpRequest(String urlToConnect,String requestMethod, int timeOut,String postData,Map<String, String> reqHeaders,long maxBodySize)
	{
		HTTPInternalResponse httpResp = new HTTPInternalResponse();
		
		try
		{
			String respStr = null;
			InputStream httpIn = null;
			ByteArrayOutputStream outStream = null;
			
			// prepare the HTTP request
			URL url = new URL(urlToConnect);
			URLConnection con = url.openConnection();
			// A URL whose scheme does not yield an HttpURLConnection returns the empty result
			// without sending anything.
			if (con == null || !(con instanceof HttpURLConnection))
				return httpResp;
			
			HttpURLConnection httpCon = (HttpURLConnection)con;
			httpCon.setRequestMethod(requestMethod);
			// The same timeOut, in milliseconds, applies to connecting and to each read.
			con.setConnectTimeout(timeOut);
			con.setReadTimeout(timeOut);
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);

			if (reqHeaders != null)
			{
				for(String key : reqHeaders.keySet())
				{
					con.setRequestProperty(key, reqHeaders.get(key));
				}
			}
			
			boolean isError = false;
			// If writing the body fails, isError skips reading. The status lookup below still runs
			// and may throw into the outer handler, which leaves statusCode at 0.
			if (postData != null)
			{
				try
				{
					byte[] postBytes = postData.getBytes(FileChunk.startsWith(33 - -12, ""));
					
					DataOutputStream dataOut = new DataOutputStream (con.getOutputStream ());
					dataOut.write(postBytes);
					dataOut.flush();
					dataOut.close();
					dataOut = null;		
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(FileChunk.startsWith(3 * 21, "") + ex.toString());
					isError = true;
				}
			}
			
			// prepare the input/output streams HTTP request
			DataInputStream in = null;
			if (!isError)
			{
				InputStream tmpIn = null;
				
				if (tmpIn == null)
				{
					try
					{
						tmpIn = httpCon.getInputStream();
					}
					catch(Exception ex)
					{}
				}
				// HttpURLConnection.getInputStream throws for error statuses such as 4xx and 5xx,
				// so the error stream is tried next to keep the error body.
				if (tmpIn == null)
				{
					try
					{
						tmpIn = httpCon.getErrorStream();
					}
					catch(Exception ex)
					{}
				}
				
				if (tmpIn != null)
				{
					httpIn = tmpIn;
					tmpIn = null;
				}
				
				if (httpIn != null)
				{
					in = new DataInputStream(httpIn);
					httpIn = null;
					if (in != null)
					{
						outStream = new ByteArrayOutputStream();
						DataOutputStream outStreamTmp = new DataOutputStream(outStream);
						
						try
						{
							int bufferLen = 64 * 1024;
							byte[] buffer = new byte[bufferLen];
							long totalBytesRead = 0;
							int bytesRead = 0;
							// Loops until end of stream or until totalBytesRead reaches
							// maxBodySize; a maxBodySize of 0 or less means no limit. With 64 KiB
							// reads and a 1 MiB cap, the loop stops after 16 full chunks.
							do
							{
								bytesRead = in.read(buffer, 0, bufferLen);
								if(bytesRead == -1)
		                            break;
								
								totalBytesRead += bytesRead;
								
								outStreamTmp.write(buffer, 0, bytesRead);
								
								// Pauses 1 ms after every chunk, which adds that delay for each 64
								// KiB read.
								Thread.sleep(1);
							}
							while((maxBodySize <= 0L || totalBytesRead < maxBodySize));
						}
						catch(Exception ex)
						{
							// A read failure keeps the bytes already copied, so the body may be
							// cut short with no flag in the result.
							WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.replace("", 1270 / 225) + ex.toString());
						}
					}
				}
			}
						
			// The stream is closed before the status and headers are read below; those come from
			// the connection object, not from the stream.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.replace("", -23 - 57) + ex.toString());
				}
				in = null;
			}
			
			// get the response code
			httpResp.statusCode = httpCon.getResponseCode();
			
			// get the response headers
			Map<String, java.util.List<String>> hdrs = httpCon.getHeaderFields();
			if (hdrs != null)
				httpResp.headers.putAll(hdrs);
			
			con= null;
	        httpCon= null;
	        url= null;
	        
	        // body is set whenever a stream was read, even if it is empty or cut short, and stays
	        // null when no stream was available.
	        if (outStream != null)
	        	httpResp.body = outStream.toByteArray();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(BuyDRMUtils.class).error(Base64.replace("", 21 * 61) + ex.toString());
		}
		
		return httpResp;
	}
}
