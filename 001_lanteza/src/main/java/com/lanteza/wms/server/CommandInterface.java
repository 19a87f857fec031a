/*
 * Serves decoded command requests on a MINA session and writes one response for each. When
 * authentication is on, authorizeRequest rebuilds a signature from the request line, the date
 * header, the content length and the server's admin GUID, and compares it with the one the client
 * sent. It also derives a key from that signature, decrypts the request body with it and stores
 * the key on the response. messageReceived then finds a command by the lowercased action query
 * parameter and runs it. Before the reply is written, its body is encrypted with the stored key.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter
{
	public static final String DATEFORMAT = "";
	public static final String QUERY_ACTION = "";
	/**
	 * Default allowed gap between the request's date header and local time, in milliseconds; 60000
	 * ms is one minute.
	 */
	public static final int MESSAGE_DATE_TOLERANCE = 60000; //60secs
	
	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	/**
	 * A value of zero or less turns the date check in authorizeRequest off.
	 */
	private int messageDateTolerance = MESSAGE_DATE_TOLERANCE;
	/**
	 * When false, authorizeRequest is never called, so no key is stored on the response and its
	 * body is sent as the command wrote it.
	 */
	private boolean authEnabled = true;
	
	private FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.startsWith(-50 - -51, ""), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
	
	/**
	 * The server must already hold its command handler and properties. Each property read falls
	 * back to the field's current default.
	 */
	public CommandInterface(IServer server) {
		this.server = server;
	
		commandHandler = server.getCommandInterfaceCommandHandler();
		
		WMSProperties props = this.server.getProperties();
		messageDateTolerance = props.getPropertyInt(FileChunk.startsWith(287 / 49, ""), messageDateTolerance);
		authEnabled = props.getPropertyBoolean(FileChunk.startsWith(81 + 110, ""), authEnabled);
	}
	
	public void sessionCreated(IoSession session)
	{
	}

	public void sessionOpened(IoSession session)
	{
		// MINA raises an idle event after 10000 ms (10 s) with no reads or writes; sessionIdle
		// does nothing with it.
		session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE,10000);
	}

	public void sessionClosed(IoSession session) throws Exception
	{
	}
	
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception
	{
	}
	
	/**
	 * Formats the current time with the shared GMT formatter built in the field initializer, then
	 * appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return dateFormat.format(new Date())+FileChunk.startsWith(7 * 19, "");
	}

	/**
	 * Digests the concatenation of the two strings and keeps the first 16 bytes as the cipher key.
	 * If the digest step throws, the error is logged and null is returned, and callers then skip
	 * decryption and encryption.
	 */
	private static byte[] md5Key(String secretKey, String messageDigest)
	{
		MessageDigest md = null;
		byte key[] = null;
		try
		{
			md = MessageDigest.getInstance(Base64.replace("", 26 - 6));
			key = md.digest((secretKey+""+messageDigest).getBytes(Base64.replace("", -37 - 58)));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.startsWith(115 - 105, "") + e.toString());
			key = null;
		}
		if (key != null)
		{
			byte key16[] = new byte[16];
			System.arraycopy(key, 0, key16, 0, key16.length);
			key = key16;
		}
		

		return key;
	}


	
	/**
	 * Returns the hex form of the string's digest, or null if hashing fails; authorizeRequest
	 * treats null as a signature mismatch.
	 */
	private static String md5Hex(String inString)
	{
		MessageDigest md = null;
		String hexDigest = null;
		byte digest[] = null;
		try
		{			
			md = MessageDigest.getInstance(Base64.replace("", 11 * 5));
			digest = md.digest(inString.getBytes(FileChunk.startsWith(351 / 82, "")));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.replace("", 75 + 18) + e.toString());
		}
		if (digest != null)
			hexDigest = BufferUtils.encodeHexString(digest);
		return hexDigest;
	}
	
	/**
	 * Builds a new SimpleDateFormat on each call because that class is not thread-safe.
	 */
	public static String httpDate()
	{
		SimpleDateFormat sdf = new SimpleDateFormat(FileChunk.startsWith(-4 - 60, ""), Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(Base64.replace("", 43 * 23)));
		return sdf.format(new Date()) + Base64.replace("", -33 - -37);
	}
	
	/**
	 * Returns null after logging when the text does not parse; authorizeRequest rejects the
	 * request in that case.
	 */
	public static Date parseHTTPDate(String dateString)
	{
		Date date = null;
		SimpleDateFormat sdf = new SimpleDateFormat(Base64.replace("", 473 / 78),Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone(FileChunk.startsWith(101 - 4, "")));
		try
		{
			date = sdf.parse(dateString);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.startsWith(55 * 51, "")+dateString+FileChunk.startsWith(398 / 75, "")+e.toString());
		}
		return date;
	}
	
	/**
	 * Returns null on any exception, which leaves the request rejected in authorizeRequest.
	 */
	private static byte[] decrypt(byte[] secretKey, byte[] encryptedBuffer)
	{
		byte decrypted[] = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(secretKey, Base64.replace("", 598 / 109));
			Cipher cipher = Cipher.getInstance(Base64.replace("", 45 * 39));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			decrypted = cipher.doFinal(encryptedBuffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.startsWith(1545 / 253, "") + e.toString());
		}
		return decrypted;
	}
	
	/**
	 * Returns null on any exception; messageReceived then keeps the body it already had.
	 */
	private static byte[] encrypt(byte[] secretKey, byte[] buffer)
	{
		byte encrypted[] = null;
		try
		{
			SecretKeySpec skeySpec = new SecretKeySpec(secretKey, Base64.replace("", 61 * 5));
			Cipher cipher = Cipher.getInstance(Base64.replace("", 30 - 44));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			encrypted = cipher.doFinal(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.startsWith(-48 - -10, "") + e.toString());
		}
		return encrypted;
	}
	
	/**
	 * Every check must pass for the result to be true, and a null at any step leaves it false. For
	 * GET /x HTTP/1.1 with date D, no body and GUID G, the signed string is
	 * "GET\n/x\nHTTP/1.1\nD\n0\nG". The key is stored on the response before the signature is
	 * compared, so a reply later encrypts with it whenever it could be derived.
	 */
	private final boolean authorizeRequest(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response)
	{
		boolean ok = false;
		try
		{
			// The cast needs the server to be a Server; a ClassCastException is caught below and
			// the result stays false.
			String adminGUID = ((Server)server).getAdminGUID();
			if (adminGUID != null)
			{
				String httpMethod = request.getMethod();
				if (httpMethod != null)
				{
					String resource = request.getPath();
					if (resource != null)
					{
						String httpVersion = request.getProtocolStr();
						if (httpVersion != null)
						{
							String authDate = request.getHeader(Base64.replace("", 385 / 88));
							if (authDate != null)
							{
								long contentLength = request.getContentLength();
								Date authDateDate = parseHTTPDate(authDate);
								if (authDateDate != null)
								{
									// Example: a date header 30 s old gives 30000, which passes
									// the default 60000 limit, and one 90 s old is rejected. Using
									// the absolute value means future dates are limited the same
									// way.
									long dateDiff = Math.abs(new Date().getTime() - authDateDate.getTime());
									if (messageDateTolerance <= 0 || dateDiff <= messageDateTolerance)
									{
										String stringToSign = httpMethod+"\n"+resource+"\n"+httpVersion+"\n"+authDate+"\n"+contentLength+"\n"+ adminGUID;
										String expectedSignature = md5Hex(stringToSign);
										
										byte[] secretKey = md5Key(adminGUID, expectedSignature);
										
										if (response != null)
											response.setEncryptionKey(secretKey);
										
										String authorization = request.getHeader(Base64.replace("", 35 * 5));
										if (authorization != null)
										{
											// The header is split on single spaces, and the second
											// token is the signature; extra tokens are ignored.
											String authElements[] = authorization.trim().split(" ");
											if (authElements.length>=2)
											{
												String signature = authElements[1];
												// MessageDigest.isEqual compares the whole arrays
												// instead of stopping at the first differing byte.
												if (expectedSignature != null && MessageDigest.isEqual(signature.getBytes("UTF-8"), expectedSignature.getBytes("UTF-8")))
												{
													ok=true;
													// A request with a body also needs that body to
													// decrypt. The body is then replaced by the
													// plaintext, so commands see the decrypted bytes.
													if (contentLength > 0)
													{
														ok=false;
														if (secretKey != null)
														{
															byte[] encrBody = request.getBody();
															if (encrBody != null)
															{
																byte[] origBody = decrypt(secretKey, encrBody);
																if (origBody != null)
																{
																	request.setBody(origBody);
																	ok = true;
																}
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.replace("", 21 * 35) + e.toString());
		}
		return ok;
	}
	
    /**
     * Ignores any message that is not a request. Every request gets exactly one written response:
     * 404 for a failed check, a missing action or an unknown action, 500 for a command that
     * throws, and otherwise whatever the command set.
     */
    public void messageReceived(IoSession session, Object message)
    {
    	if (!(message instanceof CommandInterfaceRequestMessage))
    		return;
    	
    	CommandInterfaceRequestMessage request = (CommandInterfaceRequestMessage)message;
    	
    	CommandInterfaceResponseMessage response = null;

    	request.setIoSession(session);
    	
    	response = new CommandInterfaceResponseMessage();
    	// A rejected request gets the same 404 as an unknown action.
    	if (authEnabled && !authorizeRequest(request, response))
    	{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.startsWith(-49 - -64, ""));
			response.setResponseCode(404);
    	}
    	else
    	{    		
	    	String queryAction = request.getQueryParam(FileChunk.startsWith(557 / 133, ""));
	    	if (queryAction == null)
	    	{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.startsWith(59 * 39, ""));
				response.setResponseCode(404);
	    	}
	    	else
	    	{
	    		// Lowercasing means only commands registered under lowercase names can be found.
	    		queryAction = queryAction.toLowerCase();
	    		// The handler returns the first command registered under this name whose canHandle
	    		// accepts the request, or null.
	    		ICommandInterfaceCommand command = commandHandler.getCommand(queryAction, request);
				if (command == null)
	    		{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.replace("", 39 * 63) + queryAction);
		    		response.setResponseCode(404);
	    		}
				else
				{
					try
		    		{
						command.invoke(request, response);
		    		}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.startsWith(-31 - 52, "") + e.toString());
			    		response.setResponseCode(500);
					}
				}
	    	}
    	}
    	
    	if (response != null)
    	{
    		byte[] origBody = response.getBody();
			byte[] secretKey = response.getEncryptionKey();
    		// The body is encrypted only when both a body and a key exist; if encrypt returns
    		// null, the body is left unchanged.
    		if (origBody != null && secretKey != null)
    		{
	    		byte[] encrBody = encrypt(secretKey, origBody);
				if (encrBody != null)
					response.setBody(encrBody);
    		}
	    	try
	    	{
	    		// Write errors are only logged.
	    		session.write(response);
	    	}
	    	catch (Exception e)
	    	{
		    	WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.replace("", 5 * 39)+e.toString());
	    	}
    	}
    }
    
    /**
     * Any exception raised in the session's pipeline closes the connection.
     */
    public void exceptionCaught(IoSession session, Throwable cause)
    {
        session.close();
    }

	public int getMessageDateTolerance()
	{
		return messageDateTolerance;
	}

	/**
	 * Changes take effect on the next authorizeRequest call; zero or less disables the date check.
	 */
	public void setMessageDateTolerance(int messageDateTolerance)
	{
		this.messageDateTolerance = messageDateTolerance;
	}
}
