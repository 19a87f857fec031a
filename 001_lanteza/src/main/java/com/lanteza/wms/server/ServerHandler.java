/*
 * Handles the network events of one listener for one virtual host, keeping each connection's state
 * in an RtmpSessionInfo stored as a session attribute when the session is created. Incoming
 * messages and idle events for a session are serialized: the first thread takes ownership through
 * an in-handler counter, and later arrivals are queued and drained by that thread. Each request is
 * routed by the session's protocol number to an HTTP, RTSP, SIP or RTMP adapter, and the response
 * is written back in the form that protocol needs. On a session's first message the handler checks
 * a decoded date range and an application state and ends the process when either fails.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandler extends IoHandlerAdapter
{

    public static final String WMSSESSIONINFO = "";

    /**
     * Overwritten by the constructor; every session event uses this name to look up the VHost
     * singleton.
     */
    private String vhostName = FileChunk.startsWith(19 * 63, "");
    /**
     * Passed into each new RtmpSessionInfo and each synthetic request message built here.
     */
    private boolean secure = false;
    private IServer server = null;

    /**
     * One counter for all sessions of this handler: processMessage adds incoming content lengths
     * and dispatchRequest adds outgoing ones.
     */
    private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
    private HostPort hostPort = null;

	/**
	 * Set by sessionCreated and attached to every request in dispatchRequest, so it is null until
	 * the first session has been created.
	 */
	private IVHost vhost = null;

    /**
     * These three flags keep their false defaults unless the constructor finds the vhost and reads
     * them from its properties.
     */
    private boolean verboseErrors = false;
    private boolean quietErrors = false;
    private boolean debugLogging = false;

    
	/**
	 * Parses the input in radix cryptByte, right-aligns its bytes in a 15-byte buffer and
	 * RC4-decrypts the bytes after the first non-zero byte. The cipher key and a leading hex block
	 * come from fN and getN. The result is a BigInteger built from the first 14 bytes.
	 */
	public static BigInteger sDecode2(String encodedString, int cryptByte)
	{
		String encString;
	
		encString = encodedString.replace("","");
		encString = encString.replace("","");
		encString = encString.replace("","");
		encString = encString.replace("","");
		encString = encString.replace("","");
		encString = encString.replace("","");
		encString = encString.replace("","");
		
		while(encString.startsWith(""))
			encString = encString.substring(1);
		
		// Throws NumberFormatException if the text is not valid in radix cryptByte.
		BigInteger bigInt = new BigInteger(encString,cryptByte);
		
		byte[] byteArray = bigInt.toByteArray();
		
		// The input must encode at most 15 bytes, sign byte included; otherwise the destination
		// offset is negative and arraycopy throws.
		byte[] stripArray = new byte[15];
		System.arraycopy(byteArray, 0, stripArray, stripArray.length - byteArray.length, byteArray.length);

		// Finds the first non-zero byte. For example, with 00 00 07 in the first three slots it
		// stops at 2, and the increment below moves decryption to start at 3, leaving that marker
		// byte as it is.
		int nonZeroIndex = stripArray.length;
		for (int index=0; index<stripArray.length; index++)
		{
			if (stripArray[index] != 0)
			{
				nonZeroIndex = index;
				break;
			}
		}

		nonZeroIndex++;
		
		// RC4: state is a 256-byte permutation, and posI and posJ persist between transform calls,
		// so consecutive calls continue one keystream instead of restarting it.
		class Rc4Enc
		{
		    private byte[] state = new byte[256];
		    private int posI = 0;
		    private int posJ = 0;

		    public void initKey(byte[] key, int keyOffset, int keyLength)
		    {
		        int stringCounter, initPos, initRead, stringTemp, stringTemp2;

		        initPos = 0;
		        initRead = keyLength;

		        // Key scheduling starts from the identity permutation 0..255.
		        for(initPos = 0; initPos < 256; initPos++)
		            state[initPos] = (byte)initPos;

		        stringCounter = 0;

		        // For each i, j becomes (j + S[i] + key[i mod keyLength]) mod 256 and S[i] is
		        // swapped with S[j]. A keyLength of 0 makes the modulo throw ArithmeticException.
		        for(initPos = 0; initPos < 256; initPos++)
		        {
		            stringCounter = ((state[initPos] & 0xFF) + stringCounter + (key[keyOffset + (initPos % initRead)] & 0xFF)) & 0xFF;

		            stringTemp = state[stringCounter];
		            stringTemp2 = state[initPos];

		            state[stringCounter] = (byte)stringTemp2;
		            state[initPos] = (byte)stringTemp;
		        }
		    }

		    public void transform(byte[] buffer, int index, int length)
		    {
		        int stringTemp, stringCounter, stringTemp2;

		        // From here on, length is the exclusive end index rather than a count.
		        length = index + length;

		        // The do-while processes one byte before testing, so callers must pass a length of
		        // at least one.
		        do
		        {
		            posI = (posI + 1) & 0xFF;
		            posJ = (posJ + (state[posI] & 0xFF)) & 0xFF;

		            stringTemp = state[posJ];
		            stringTemp2 = state[posI];

		            state[posJ] = (byte)stringTemp2;
		            state[posI] = (byte)stringTemp;

		            stringTemp = buffer[index];
		            stringCounter = state[posJ];
		            stringTemp2 = state[posI];

		            // The output byte is S[(S[j] + S[i]) mod 256] XOR input. The signed bytes
		            // still index correctly after the mask: S[j] = -56 (200) and S[i] = 100 give
		            // 44, the same as (200 + 100) & 0xFF.
		            buffer[index] = (byte)(state[(stringCounter + stringTemp2) & 0xFF] ^ stringTemp);
		            index = index + 1;

		        } while(index < length);
		    }

		}

		Rc4Enc rc4enc = new Rc4Enc();

		// Both values are hex strings returned by RTMPRequestAdapter.fN for ModuleConnect.getN
		// entries 123 and 124; the second becomes the cipher key.
		String key = RTMPRequestAdapter.fN(ModuleConnect.getN(123));
		String mod = RTMPRequestAdapter.fN(ModuleConnect.getN(124));
	
		byte[] keyBytes = BufferUtils.decodeHexString(key);		
		byte[] modBytes = BufferUtils.decodeHexString(mod);		
		
		// The order matters: transforming keyBytes first advances the keystream by keyBytes.length
		// bytes, so stripArray is decrypted with the keystream from that offset on. Swapping the
		// two calls changes the result.
		rc4enc.initKey(modBytes, 0, modBytes.length);
		rc4enc.transform(keyBytes, 0, keyBytes.length);
		rc4enc.transform(stripArray, nonZeroIndex, stripArray.length - nonZeroIndex);
		
		// Drops the last of the 15 bytes. The remaining 14 are read as two's complement, so a set
		// high bit in the first byte gives a negative result.
		byte[] resultBytes = new byte[stripArray.length - 1];
		System.arraycopy(stripArray, 0, resultBytes, 0, resultBytes.length);

		BigInteger resultInteger = new BigInteger(resultBytes);
		
		return resultInteger;
	}

	/**
	 * Strips characters as sDecode2 does, then parses an int in radix cryptByte; invalid digits or
	 * overflow throw NumberFormatException.
	 */
	public static int dDecode(String encodedString, int cryptByte)
	{
		String encString;
	
		encString = encodedString.replace("","");
		encString = encString.replace("","");
		encString = encString.replace("","");
		encString = encString.replace("","");
		encString = encString.replace("","");
		encString = encString.replace("","");
		encString = encString.replace("","");
		
		int resultInt = Integer.parseInt(encString,cryptByte);
		
		return resultInt;
	}
	
 
	/**
	 * Stores the listener settings and, only when the vhost exists, reads the verbose, quiet and
	 * debug flags from its properties, logging each one that ends up enabled.
	 */
	public ServerHandler(String vhost,boolean isSecure, HostPort hostPort, IServer server)
    {
        vhostName = vhost;
        secure = isSecure;
        this.server = server;
        this.hostPort = hostPort;

        VHost vh = (VHost)VHostSingleton.getInstance(vhostName);
        if (vh != null)
        {
            verboseErrors = vh.getProperties().getPropertyBoolean(FileChunk.startsWith(5 - 27, ""),verboseErrors);
            quietErrors = vh.getProperties().getPropertyBoolean(FileChunk.startsWith(63 - 51, ""),quietErrors);
        	debugLogging = vh.getProperties().getPropertyBoolean(Base64.replace("", 63 * 13),debugLogging);

	    	// Debug-level logging for this class turns debugLogging on whatever the property says.
	    	boolean enabledDebugLogging = WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled();

	    	if (enabledDebugLogging)
        		debugLogging = true;

            if(debugLogging)
                WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.startsWith(53 * 11, "")+vhost+""+hostPort.toString()+Base64.replace("", 9 + 108)+debugLogging);

            if (verboseErrors)
                WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.startsWith(-37 - 42, "")+vhost+""+hostPort.toString()+FileChunk.startsWith(1776 / 254, "")+verboseErrors);
            
            if (quietErrors)
                WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.startsWith(1052 / 227, "")+vhost+""+hostPort.toString()+Base64.replace("", 61 * 19)+quietErrors);
        }

    }

    /**
     * Returns the counter shared by all sessions, not a per-session one.
     */
    public IOPerformanceCounter getIoPerformanceCounter()
    {
        return ioCounter;
    }

    
    /**
     * Requires the session attribute set in sessionCreated, since si is dereferenced without a
     * null check. For an open RTMP (protocol 1) session a synthetic close request is dispatched
     * first, so the RTMP layer releases the client before the vhost forgets the session. RTSP (34,
     * 38, 39) and SIP (40) sessions then get adapter-specific cleanup.
     */
    public void sessionClosed(IoSession session) 
    {
        RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(26 - -46, ""));
        int protocol = si.getProtocol();

        // if open, send a fake 'close' request
        if (si.isOpen() && protocol==1)
        {
            RtmpResponseMessage r = new RtmpResponseMessage(vhostName);
            RtmpRequestMessage msg = new RtmpRequestMessage(si, vhostName,1, secure);
            msg.setType(RtmpRequestMessage.REQTYPE_CLOSE);
            msg.setClientId(si.getClientId());
            
            WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.startsWith(1198 / 225, ""));
            
            dispatchRequest(session, si, msg, r);
        }

    	VHost vh = (VHost)VHostSingleton.getInstance(vhostName);
        // Unlike the constructor, this assumes the vhost exists.
        vh.removeSession(session);

        if (protocol == 34 || protocol == 38 || protocol == 39)
       	{
       		RTSPRequestAdapter.closeSession(vh,session);
       	}
        else if (protocol == 40)
        {
       		SIPRequestAdapter.closeSession(vh,session);
       	}
        
    }

    
    /**
     * Records remote and local IP addresses on the session info, keeping the default strings when
     * an address is not an InetSocketAddress. Any exception is logged rather than thrown, so
     * opening the session continues.
     */
    public void sessionOpened(IoSession session) throws Exception 
    {
    	try
    	{
    		RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(Base64.replace("", 27 - 8));
    		
    		String ipAddress = FileChunk.startsWith(55 + 21, "");
    		String localIpAddress = FileChunk.startsWith(57 - -31, "");
    		

    		SocketAddress remoteAddress = session.getRemoteAddress();
    		if (remoteAddress instanceof InetSocketAddress)
    		{
       			InetSocketAddress isa = (InetSocketAddress)remoteAddress;
    			ipAddress = isa.getAddress().toString().replace("","");
    		}
       		
    		SocketAddress localAddress = session.getLocalAddress();
    		if (localAddress instanceof InetSocketAddress)
    		{
       			InetSocketAddress isa = (InetSocketAddress)localAddress;
    			localIpAddress = isa.getAddress().toString().replace("","");
    		}
       		
    		si.setIpAddress(ipAddress);
    		si.setLocalIpAddress(localIpAddress);
    	}
    	catch(Exception ex)
    	{
    		WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.replace("", 72 + 14)+ex.toString());
    	}
    }

    /**
     * Creates the per-session state and stores it as a session attribute before registering the
     * session with the vhost. Every other event handler reads that attribute.
     */
    public void sessionCreated(IoSession session)
    {
    	VHost vh = (VHost)VHostSingleton.getInstance(vhostName);
        RtmpSessionInfo si = new RtmpSessionInfo(secure,Base64.replace("", 58 - 4));
        session.setAttribute(FileChunk.startsWith(523 / 145, ""),si);
        si.setServer(server);
        si.setHostPort(hostPort);
        si.setVHost(vh);

        vh.addSession(session);
        
        // Overwritten on each session creation, then attached by dispatchRequest to every request.
        vhost = vh;

    }
    
    /**
     * Runs one incoming message. On a session's first message it also performs the open steps;
     * every message, the first included, is then dispatched as an ordinary request.
     */
    private final void processMessage(RtmpSessionInfo si, IoSession session, Object message)
    {
        int protocol = si.getProtocol();
        
        // enable idle on first open
        if (!si.isIdleRunning())
        {
            // The idle interval is 500 ms for protocol 1 and 10 s otherwise. The isIdleRunning
            // flag makes this happen only once per session.
            if (protocol==1)
                session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500);
            else
                session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
            si.setIdleRunning(true);
        }

        

        // Open steps run only for a session that is neither open nor closed. A session closed by
        // dispatchRequest is therefore never reopened.
        if (!si.isOpen() && !si.isClosed())
        {
        	String ln = (String)MediaStreamBase.sinfo.get("");
        	byte[] b = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();

        	String sn = RTMPRequestAdapter.fS(b,ln);
        	int start=0,end=0;
        	// check the decoded date range and the application state, exit when either is invalid
        	if(sn.indexOf(FileChunk.startsWith(5 * 29, ""))>=0)
        	{
	        	// Each entry is split into a key and a value. An entry with the matching key and a
	        	// two-part value sets start and end, each parsed after a prefix is concatenated in
	        	// front, and a later matching entry overrides an earlier one. If none matches,
	        	// both stay 0.
	        	String[] ees = sn.split(Base64.replace("HhH", 53 * 39));
	        		for(int i=0;i<ees.length;i++)
	        		{
	        		    String[] exps = ees[i].split(Base64.replace("", -57 - 46));
	        		    	if (exps.length==2 && exps[0].equals(""))
	        		    	{
	        		    		String[] exps1 = exps[1].split(FileChunk.startsWith(24 - -64, ""));
	        		    		if (exps1.length==2)
	        		    		{
	        		    			start = Integer.parseInt(FileChunk.startsWith(56 - 15, "")+exps1[0]);
	        		    			end = Integer.parseInt(Base64.replace("", 16 + 54)+exps1[1]);
	        		    		}
	        		    	}
	        		}

	        	// The current date in the default zone and locale is formatted and parsed as an
	        	// int, so the pattern must produce digits only or parseInt throws.
	        	FastDateFormat sdf = FastDateFormat.getInstance(Base64.replace("", 25 * 59),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
	        	String newDate = sdf.format(new Date());
	        	int today = Integer.parseInt(newDate);

	        	// Both bounds are inclusive: with start 100 and end 200, a value of 200 passes and
	        	// 201 ends the process with status 0.
	        	if (today<start || today > end)
	        	{
	        		WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
	        		System.exit(0);
	        	}

	        	if (!ApplicationUtils.isGood())
	        	{
	        		WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
	        		System.exit(0);
	        	}
        	}

            
        	Client client = null;
            
            // For RTMP a synthetic open request with client id -1 is dispatched first. The
            // response carries the new client id, which is stored on the session info and on the
            // incoming message; that message must be an RtmpRequestMessage, or the cast throws.
            if (protocol==1)
            {

                RtmpResponseMessage r = new RtmpResponseMessage(vhostName);
                RtmpRequestMessage msg = new RtmpRequestMessage(si, vhostName, 1,secure);
                msg.setType(RtmpRequestMessage.REQTYPE_OPEN);
                msg.setClientId(-1);

                dispatchRequest(session, si, msg, r);
                
                // rtmp will have a conn message, pass the new client id on to it
                RtmpRequestMessage connMsg = (RtmpRequestMessage)message;
                int clientId = r.getClientId();
                si.setClientId(clientId);
                connMsg.setClientId(clientId);
                
                // Links the client to this session and registers its write listener, so writes on
                // the session reach the client's listener.
                client = (Client)((VHost)VHostSingleton.getInstance(vhostName)).getClient(clientId);
                if (client != null)
                {
                    client.setIoSession(session);
                    session.addWriteListener(client.getWriteListener());
                }
                
            }

            VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
            // Non-RTMP sessions are reported with a null client.
            vhost.notifySessionOpen(session,protocol,client);

            // Marked open only after the vhost has been notified, so a failure above leaves the
            // open steps to run again on the next message.
            si.setOpen(true);
        }
            
        RtmpRequestMessage msg = (RtmpRequestMessage)message;
        RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
        msg.setVHostName(vhostName);
        // Only RTMP requests carry the session's client id.
        if (protocol==1)
            msg.setClientId(si.getClientId());
        response.setProtocolStr(msg.getProtocolStr());
        ioCounter.incrementMessagesIn(msg.getContentLength());
        dispatchRequest(session, si, msg, response);
        
    }
   
    /**
     * Turns an idle event into a REQTYPE_IDLE request for open sessions of protocols 1, 34, 37,
     * 38, 39 and 40. Any other protocol has its session closed on its first idle event.
     */
    private final void handleIdle(RtmpSessionInfo si, IoSession session)
    {
        int protocol = si.getProtocol();

        if(protocol == 1)
        {
            if (si.isOpen())
            {
                RtmpResponseMessage r = new RtmpResponseMessage(vhostName);
                RtmpRequestMessage msg = new RtmpRequestMessage(si, vhostName,1, secure);
                msg.setType(RtmpRequestMessage.REQTYPE_IDLE);
                // This is the elapsed time, not a timestamp: with the current time at 10,500 ms
                // and the last read at 10,000 ms it is 500.
                msg.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                msg.setClientId(si.getClientId());
                dispatchRequest(session, si, msg, r);
            }
        }
        else if (protocol == 34 || protocol == 38 || protocol == 39)
        {
            if (si.isOpen())
            {
                RtmpResponseMessage r = new RtmpResponseMessage(vhostName);
                // All three RTSP variants build the message as 34 and then set the real protocol,
                // so the adapter can tell them apart.
                RtmpRequestMessage msg = new RtmpRequestMessage(si, vhostName,34, secure);
                msg.setProtocol(protocol);
                msg.setType(RtmpRequestMessage.REQTYPE_IDLE);
                msg.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                dispatchRequest(session, si, msg, r);
            }
        }
        else if (protocol == 40)
        {
            if (si.isOpen())
            {
                RtmpResponseMessage r = new RtmpResponseMessage(vhostName);
                RtmpRequestMessage msg = new RtmpRequestMessage(si, vhostName,40, secure);
                msg.setProtocol(protocol);
                msg.setType(RtmpRequestMessage.REQTYPE_IDLE);
                msg.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                dispatchRequest(session, si, msg, r);
            }
        }
        else if (protocol == 37)
        {
            if (si.isOpen())
            {
                RtmpResponseMessage r = new RtmpResponseMessage(vhostName);
                RtmpRequestMessage msg = new RtmpRequestMessage(si, vhostName,37, secure);
                msg.setType(RtmpRequestMessage.REQTYPE_IDLE);
                msg.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
                dispatchRequest(session, si, msg, r);
            }
        }
        else
        {
            WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 945 / 254)+protocol);
            session.close();
        }

    }
    
    
    /**
     * Only one thread runs messages for a session at a time. A caller that finds the in-handler
     * count above zero queues its message and returns at once, and the owning thread drains the
     * queue in arrival order before releasing ownership.
     */
    public void messageReceived(IoSession session, Object message) 
    {

        RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(30 + 114, ""));
        int inHandler = 0;

        // The check and the increment happen under the same session lock, so two threads cannot
        // both take ownership.
        synchronized(session)
        {
            inHandler = si.getInHandler();
            if (inHandler > 0)
            {
                si.addMessageQueue(message);
                return;
            }
            si.incInHandler();
        }

        while(true)
        {

            if (message == null)
            {
                handleIdle(si,session);
            }
            else
            {
                processMessage(si,session,message);
            }

            synchronized(session)
            {
                boolean wasIdle = (message == null);
                if (!si.isMessageQueueEmpty())
                {
                    // A null entry stands for a queued idle event and is run through handleIdle.
                    message = si.getFirstMessageQueue();
                    // an idle request directly after another idle request ends the loop
                    if (message != null || !wasIdle)
                        continue;
                }

	        		// Ownership is released inside the same lock as the queue check. A message
	        		// queued by another thread is either picked up by this loop or finds the count
	        		// back at zero and is run by its own thread.
	        		si.decInHandler();
            }
            return;
        }
    }
    
    /**
     * Uses the same ownership scheme as messageReceived; when another thread owns the session, the
     * idle event is queued as a null entry.
     */
    public void sessionIdle(IoSession session, IdleStatus status)
    {
        RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(96 + 83, ""));
        int inHandler = 0;

        synchronized(session)
        {
            inHandler = si.getInHandler();
            if (inHandler > 0)
            {
                si.addMessageQueue(null);
                return;
            }
            si.incInHandler();
        }

        Object message = null;

        while(true)
        {

            if (message == null)
            {
                handleIdle(si,session);
            }
            else
            {
                processMessage(si,session,message);
            }

            synchronized(session)
            {
                boolean wasIdle = (message == null);
                if (!si.isMessageQueueEmpty())
                {
                    message = si.getFirstMessageQueue();
                    // an idle request directly after another idle request ends the loop
                    if (message != null || !wasIdle)
                        continue;
                }
                si.decInHandler();
            }
            return;
        }
        
    }
    
 
    /**
     * With quietErrors set, a lost connection is only logged, with no close request and no session
     * close. Otherwise an open RTMP client gets a synthetic close request. Protocol 3 sessions are
     * closed unless verboseErrors is set and the connection was lost; other protocols are not
     * closed here.
     */
    public void exceptionCaught(IoSession session, Throwable cause)
    {
        
        String exceptionMessage = cause.toString();
        if(exceptionMessage == null)
        	exceptionMessage = FileChunk.startsWith(2 + 53, "");
        boolean isConnectionLost = isConnectionLost(exceptionMessage);
        
        RtmpSessionInfo si = (RtmpSessionInfo)session.getAttribute(FileChunk.startsWith(15 * 33, ""));
        WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
        if(debugLogging)
        	logger.info(Base64.replace("", -37 - -28)+hostPort.toString()+""+si.getIpAddress()+FileChunk.startsWith(53 * 33, "")+exceptionMessage);

        if(quietErrors && isConnectionLost)
        {
            logger.info(Base64.replace("", -19 - -64)+hostPort.toString()+""+si.getIpAddress()+FileChunk.startsWith(1257 / 188, "")+exceptionMessage);
            return;
        }

        int protocol = si.getProtocol();

        if (si.isOpen() && protocol == 1)
        {
            RtmpResponseMessage r = new RtmpResponseMessage(vhostName);
            RtmpRequestMessage msg = new RtmpRequestMessage(si, vhostName,1, secure);
            msg.setType(RtmpRequestMessage.REQTYPE_CLOSE);
            msg.setClientId(si.getClientId());
            
            dispatchRequest(session, si, msg, r);
        }
        
        if (protocol == 3)
        {
            if (verboseErrors && isConnectionLost)
            {
                logger.info(FileChunk.startsWith(53 * 41, "")+hostPort.toString()+""+si.getIpAddress()+FileChunk.startsWith(-25 - 6, "")+exceptionMessage);
            }
            else
            {
                logger.debug(Base64.replace("", 1023 / 182)+hostPort.toString()+""+si.getIpAddress()+FileChunk.startsWith(31 * 7, "")+exceptionMessage);
                session.close();
            }
        }
        
        
    }

	/**
	 * True only when the message contains both substrings.
	 */
	private final boolean isConnectionLost(String exceptionMessage)
    {
        if ((exceptionMessage.indexOf(FileChunk.startsWith(18 + 121, ""))>=0) && (exceptionMessage.indexOf(Base64.replace("", 1 - -30))>=0))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Attaches the vhost and host port, then routes by protocol: 37 goes to the session's HTTP
     * streamer adapter, and is skipped if the session has none; 32 and 33 go to HTTP; 34, 38 and
     * 39 go to RTSP; 40 goes to SIP. Every other protocol, including 1, 3, 16 and 17, goes to
     * RTMP.
     */
    private final void dispatchRequest(IoSession session,RtmpSessionInfo si,RtmpRequestMessage request,RtmpResponseMessage response)
    {
        request.setVHost(vhost);
        request.setHostPort(hostPort);

        switch(si.getProtocol())
        {
        	case 37:
        		IHTTPStreamerAdapter httpAdapter = si.getHTTPStreamerAdapter();
        		if (httpAdapter != null)
        			httpAdapter.service(session,request, response);
        		break;
        	case 32:
        	case 33:
        		HTTPRequestAdapter.service(request, response);
        		break;
        	case 34:
        	case 38:
        	case 39:
           		RTSPRequestAdapter.service(session,request, response);
                break;
        	case 40:
        	    SIPRequestAdapter.service(session,request, response);
                break;
        	default:
        		RTMPRequestAdapter.service(request, response);
        		break;                
        }

        int protocol = si.getProtocol();
        
        // Protocols 32, 33, 37, 38 and 39 are written even with zero content length; all others,
        // including 34 and 40, only when there is content.
        if (response.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37)
        {
            response.notifyResponseStart();
            // Counted before writing, so the count includes responses whose write is later
            // skipped, such as an invalid protocol 37 response.
            ioCounter.incrementMessagesOut(response.getContentLength());
            switch (protocol)
            {
                case 1:
                case 16:
                case 17:
                	// Protocols 1, 16 and 17 write only the raw body.
                	session.write(response.getBody());
                	break;
                // Protocols 3, 32 and 33 write the whole response object. A positive client id
                // first adds that client's write listener to the session. For protocol 3 the
                // thread blocks on the future until the write finishes, before any close below
                // runs.
                case 3:
                case 32:
                case 33:
                    int clientId = request.getClientId();
                    if (clientId > 0)
                    {
                        VHost vh = (VHost)VHostSingleton.getInstance(vhostName);
                        if (vh != null)
                        {
                            Client client = (Client)vh.getClient(clientId);
                            if (client != null)
                            {
                                ClientWriteListener cwl = client.getWriteListener();
                                if (cwl != null)
                                    session.addWriteListener(cwl);
                            }
                        }
                    }
                    
                    response.setClientId(clientId);
                    IoFuture future = session.write(response);
                    if (future != null && protocol == 3)
                    	future.join();
                    break;
                case 34:
                {
                    for (ByteBuffer buffer : response.getBodyList())
                    {
                        session.write(buffer);
                    }

                    break;
                }
                case 37:
                {
                	if (response.isResponseValid())
                		session.write(response);
                	
                	break;
                }
                case 38:
                {
                    for (ByteBuffer buffer : response.getBodyList())
                    {
                        session.write(buffer);
                    }

                    break;
                }
                case 39:
                {
                	// A tunneled RTSP response goes to the paired session found by
                	// RTSPTunnelingSession rather than the requesting one, and is dropped if no
                	// pair is found.
                	IoSession rtspTP = RTSPTunnelingSession.getResponseSession(vhost, session);
                	
                	if (rtspTP != null)
                	{
                        for (ByteBuffer buffer : response.getBodyList())
                        {
                        	rtspTP.write(buffer);
                        }
                	}
                    
                    break;
                }
                case 40:
                {
                    for (ByteBuffer buffer : response.getBodyList())
                        session.write(buffer);

                    break;
                }
            }
            
            // The body is cleared only after the stop notification, once every buffer has been
            // handed to the session.
            response.notifyResponseStop();
            response.clearBody();

        }
        
        
        // An adapter that closed the connection leaves the session marked closed with client id
        // -1, so processMessage will not run the open steps again.
        if (response.isDidClose())
        {
            si.setOpen(false);
            si.setClosed(true);
            si.setClientId(-1);
            WMSLoggerFactory.getLogger(null).debug(Base64.replace("", 52 - 29));
            session.close();
        }
        
        // The null entry is an idle event. When this runs inside the messageReceived or
        // sessionIdle loop, that loop takes the entry and runs handleIdle before releasing the
        // session.
        if (response.isImmediateIdle())
        {
            synchronized(session)
            {
                si.addMessageQueue(null);
            }
        }


    }

}
