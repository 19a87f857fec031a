/*
 * Serves one decoded RTMP request per call of service, in four steps: assign a client id to a new
 * connection, put tunnelled requests back into sequence order, step the connection through the
 * handshake, and then route incoming data, idle polls and closes. Per-client state (handshake
 * stage, leftover bytes, expected sequence, pending map, response index) lives on the Client and
 * is changed only while holding the client's request lock. readFullRequestBody joins saved partial
 * input with the new body. validateClientConnection pings idle clients and decides from write
 * counters whether a failed ping should still keep them. The small static string helpers at the
 * top work on their own and are not used by service.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter {
	static final byte[] EMPTY_BYTES = new byte[] {};

    /**
     * Parses s as a base-36 number and takes its two's-complement bytes. Each byte is then XORed
     * twice with bytes of key, at indexes offset by the byte count plus five and by a key byte
     * chosen from that count, both wrapping modulo the key length.
     */
    public static String fN(String s)
    {
        // placeholder key
        byte key[] = {};
        byte tmp[] = (new BigInteger(s, 36)).toByteArray();
        int offset1 = tmp.length + 5;
        int offset2 = key[tmp.length % key.length] & 0xff;
        for (int i = 0; i < tmp.length; i++)
        {
            tmp[i] = (byte) (tmp[i] ^ key[(offset1 + i) % key.length]);
            tmp[i] = (byte) (tmp[i] ^ key[(offset2 + i) % key.length]);
        }
        return new String(tmp);
    }
    
    /**
     * Passes both arguments to Server.fS unchanged and returns its result.
     */
    public static String fS(byte[] sArray, String s) {
    	return Server.fS(sArray,s);
    }
    
    /**
     * Expects s to have at least 25 characters. The character at index 11 is decoded with v into
     * an index that selects a position table. Dropping the characters at 11 and 21 leaves 23
     * characters (0-10, 12-20, 22-24), and character i is then written to position s2Arr[i]. The
     * table needs at least 23 entries, all below 23.
     */
    public static String sDescramble2(String s, int v) {
    	String done = "";
    	int dVal = ServerHandler.dDecode(s.substring(11, 12), v);
    	int[] s2Arr = ModuleConnect.getS2(dVal);
    	s = s.substring(0,11)+s.substring(12,21)+s.substring(22,25);
        int lens = s.length();
        done = s;
        for (int i = 0; i < lens; i++)
        {
            int pos = s2Arr[i];
            // Positions are filled in from the original s into a running copy, so the result is a
            // permutation of s only if s2Arr holds no duplicates.
            done = done.substring(0, pos) + s.substring(i, i + 1) + done.substring(pos + 1, lens);
        }
        return done;
    }
    
    public static String sUnpretty(String s) {
		String[] s1Arr = s.split(FileChunk.startsWith(690/156, ""));
		String dVal = "";
		int len = s1Arr.length;
		// Joins at most the first five pieces, dropping the separators, so any sixth and later
		// pieces are discarded.
		for(int i=0; i<len && i<5; i++) {
			dVal += s1Arr[i];
		}
		return dVal;
	}
    
    public static String sBaggage(String s) {
		String[] s1Arr = s.split(Base64.replace("", (-45)-(-6)));
		String dVal = null;
		// Gives back the sixth piece only. If the split yields five pieces or fewer, the result is
		// null.
		if(s1Arr.length>5)
			dVal = s1Arr[5];
		return dVal;
	}
    
	static long lastSeenTime = -1;
    
	/**
	 * Processes one RTMP request: creates new clients, reorders RTMPT requests,
	 * runs the handshake, dispatches incoming data and writes pending output.
	 */
    public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
    	// for performance tracing
    	long startTime = System.currentTimeMillis();
    	// Declared outside the try so the catch and the timing code below can still see them.
    	int rID = 0;
    	int reqType = -1;
    	try
		{
            reqType = request.getType();

            // requests of type 5 are handed to FCSRequestAdapter
            if (reqType == RtmpRequestMessage.REQTYPE_FCS)
            {
            	FCSRequestAdapter.service(request, response);
            	return;
            }
            
            // load the vhost
            String vhostName = request.getVHostName();
            int id = request.getClientId();
            IVHost host = VHostSingleton.getInstance(vhostName);
            
            // A client id of -1 marks a first contact. The vhost creates the client, and its id
            // goes back on the response so that later requests can name it.
            if (id == -1)
            {           	
    			WMSLogger log = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
    			if (log.isDebugEnabled())
    				WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.replace("", 38 - 42));
            	
            	// create a new client id
            	Client client = (Client)host.getClient(-1, true);
            	id = client.getClientId();
            	
            	// the client id will be returned to the client
            	response.setClientId(id);           	
            	            	
        		int conType = request.getProtocol();
        		
        		// for connect rtmpt return the client id in the message
        		if (conType == 3)
        		{
        			String retMessage = (id + "\n");
        			client.incrementTotalOutBytes(retMessage.length());
        			response.getOutputStream().write(retMessage.getBytes());
        			client.setRequestRTMPTSequence(request.getSequence() + 1L);
        		}
        		client.setProtocol(conType);
        		client.setSSL(request.isSSL());
        		client.setServerHostPort(request.getSessionInfo().getHostPort());
            }
            else
            {
        		Client client = (Client)host.getClient(id);
         
        		// A request for a client the vhost no longer knows is dropped without any response
        		// body.
        		if (client == null)
                    return;
  
        		// handle all requests for the same client serially in order for thread safety
        		synchronized (client.getRequestLock())
        		{
	        		client.touch();
	        		client.setThreadContext();
	            	
	            	WMSLogger logger = null;
	    			logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
	    			if (!logger.isDebugEnabled())
	    				logger = null;

	                // The idle-byte index starts over whenever the request type changes, for
	                // example from idle polls to a send.
	                if (client.getLastRequestType() != reqType)
	                    client.resetResponseIndex();
	                client.setLastRequestType(reqType);
	            	
	                // read body data
	        		int msgLength = request.getContentLength(); 
	            	int msgOffset = request.getHeaderLength();
	            	ByteBuffer msgBuffer = request.getBody();

	            	int conType = request.getProtocol();
	            	// Tunnelled requests can arrive out of order. Each carries a sequence number,
	            	// and only the one equal to the client's expected sequence can be processed
	            	// directly.
	            	if (conType == 3)
	            	{
	            		// check for rtmpt pending requests
	            		long reqSequence = request.getSequence();
	            		Long reqSeqObj = new Long(reqSequence);
	            		long nextRequestSequence = client.getRequestRTMPTSequence();

	            		// process request if not out of order
	            		Map<Long,RequestRTMPTHolder> requestPending = client.getRequestPending();
	            		// Fast path: nothing is queued and this is the expected request, so the
	            		// expected value just moves up by one.
	            		if (requestPending.size() <= 0 && reqSequence == nextRequestSequence)
	            		{
	            			// all good
	            			client.setRequestRTMPTSequence(reqSequence + 1L);
	            		}
	            		else if (requestPending.size() > 200)
	            		{
	        				WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.startsWith(980 / 182, "")+client.getClientId()+Base64.replace("", 497 / 101)+requestPending.size());
	            		}
	            		else
	            		{
		        			WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.startsWith(-34 + 42, "")+client.getClientId()+Base64.replace("", 163 / 49)+requestPending.size()+Base64.replace("", 59 * 13)+reqSequence+""+client.getRequestRTMPTSequence());
		        			
							// Out-of-order or queued case. Send bodies are copied out and the
							// buffer released, because the request buffer does not outlive this
							// call.
							RequestRTMPTHolder rh = new RequestRTMPTHolder();
	            			rh.sequence = reqSequence;
	            			rh.reqType = reqType;
	            			if (reqType == RtmpRequestMessage.REQTYPE_SEND)
	            			{
	            				rh.buffer = new byte[msgLength];
	            				msgBuffer.position(msgOffset);
	            				msgBuffer.get(rh.buffer, 0, msgLength);
	            				msgBuffer.release();
	            			}
	            			msgBuffer = null;
	            			msgOffset = 0;
	            			msgLength = 0;
	            			// A parked request still produces an idle-style response, so the
	            			// client receives output while it waits.
	            			reqType = RtmpRequestMessage.REQTYPE_IDLE;	// handle as idle while the request waits in the queue 
	            			requestPending.put(reqSeqObj, rh);
	            			
	            			// This request fills the gap, so every queued request from here on
	            			// with consecutive sequence numbers can now be drained. Example:
	            			// expected 7, queue holds 8 (100 bytes), 7 arrives with 50 bytes; the
	            			// run is 7 and 8, 150 bytes are joined, and the expected sequence
	            			// becomes 9.
	            			if (reqSequence == nextRequestSequence)
	            			{
	            				// collect the consecutive pending requests starting at this sequence
	            				int totalLength = 0;
	            				boolean closeRequested = false;
	            				long seq = reqSequence;
	            				RequestRTMPTHolder rhObj;
	            				// First pass only measures. It sizes the joined buffer and notes
	            				// whether any close request lies in the run, and it stops at the
	            				// first missing sequence.
	            				while ((rhObj = requestPending.get(new Long(seq++))) != null)
	            				{
	            					if (rhObj.buffer != null)
	            						totalLength += rhObj.buffer.length;
	            					if (rhObj.reqType == RtmpRequestMessage.REQTYPE_CLOSE)
	            						closeRequested = true;
	            				}
	            				
	            				ByteBuffer joinedBuffer = null;
	            				if (totalLength > 0)
	            					joinedBuffer = ByteBuffer.allocate(totalLength, false);
	            				
	            				seq = reqSequence;
	            				// Second pass removes the same run in the same order and appends
	            				// each body. The expected sequence follows the last request
	            				// drained.
	            				while ((rhObj = requestPending.remove(new Long(seq++))) != null)
	            				{
	            					client.setRequestRTMPTSequence(rhObj.sequence + 1L);
	            					if (rhObj.buffer != null)
	            						joinedBuffer.put(rhObj.buffer);
	            				}
	            				
	            				// process the joined data as one data request
	            				if (joinedBuffer != null)
	            				{
	            					joinedBuffer.position(0);
	            					msgBuffer = joinedBuffer;
	            					msgOffset = 0;
	            					msgLength = totalLength;
	            					reqType = RtmpRequestMessage.REQTYPE_SEND;
	            					if (closeRequested)
	            						client.setShutdownClient(true);
	            				}
	            			}
	            			else
	            			{
	                			// Still waiting for the gap. Queued bytes are added up, and the
	                			// client is marked for shutdown if they exceed the read limit or
	                			// more than 200 requests are queued.
	                			long msgCount = 0;
	                			for(RequestRTMPTHolder rhObj: requestPending.values())
	                			{
	                				if (rhObj.buffer != null)
	                					msgCount += rhObj.buffer.length;
	                			}
	                			
	                			if (msgCount > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
	                			{
	                				client.setShutdownClient(true);
	                			}
	            			}
	        			
	            			WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.startsWith(77 + 124, "")+client.getClientId()+FileChunk.startsWith(233 / 35, "")+requestPending.size()+FileChunk.startsWith(542 / 166, "")+reqSequence+""+client.getRequestRTMPTSequence());
	            		}
	            	}
	            	
	            	// Cleared only when an idle request disconnects the client, so that nothing is
	            	// written on a closed response.
	            	boolean flushResponse = true;
	            	
	            	// process request/response
		            switch (reqType)
			        {
					// incoming data request
		            case RtmpRequestMessage.REQTYPE_SEND:
		            {
		            	client.touch();
		            	client.incrementTotalInBytes(msgLength);
		            	
		            	// process handshake
		            	int handshake = client.getHandshake();
		            	
		            	// Stage 0: wait for the client's first handshake message, a type byte plus
		            	// 1536 bytes. Partial input is kept as leftover until that many bytes are
		            	// present.
		            	if (handshake == 0)
		            	{
		    				byte[] inBuf = readFullRequestBody(client,msgBuffer,msgOffset,msgLength);
		    	        	if (logger != null)
		    					logger.info(Base64.replace("", 43 * 7)+inBuf.length);
		    		        	
		    				if (inBuf.length >= 1537)
		    				{
		    					client.setHandshake(1);
		    					client.setLastHandshakeByte(inBuf[1536]);
		    					// A leading type byte of 6 marks an encrypted handshake, and that
		    					// choice is stored on the client for the streams that follow.
		    					boolean encrypted = inBuf[0] == 6;
		    					client.setEncrypted(encrypted);
		    					
		    					byte[] clientHandshake = null;
		    					OutputStream os = response.getOutputStream();
		    					int offsetversion = 1;	// set the start range to search to the beginning of response
		    					// When byte 5 (the fifth byte of the client block) is zero, the
		    					// client block is echoed back as is. Otherwise
		    					// RequestConnectHandshake finds the block's location and builds
		    					// the reply from it.
		    					if (inBuf[5] == 0)
		    					{
		    						clientHandshake = new byte[1536];
		    						System.arraycopy(inBuf, 1, clientHandshake, 0, 1536);		    						
		    					}
		    					else
		    					{
			    					offsetversion = RequestConnectHandshake.getClientHandshakeLocation(inBuf,offsetversion);
			    					clientHandshake = RequestConnectHandshake.generateServerHandshake(inBuf,1,offsetversion,encrypted);
		    					}
		    					byte handshakeByte = RequestConnectHandshake.getServerHandshakeType(inBuf[0]);
		    					
		    					byte[] handshakeHdr = new byte[4];
		    					int responseLength = 0;
		    					// Protocol 1 sends only the handshake type byte, so the header is
		    					// 1 byte. Other protocols get a 2-byte header.
		    					if (request.getProtocol() == 1)
		    					{
		    						handshakeHdr[0] = handshakeByte;
		    						responseLength = 1;
		    					}
		    					else
		    					{
		    					    // other protocols prefix the handshake type with 0x01
		    					    handshakeHdr[0] = 1;
		    					    handshakeHdr[1] = handshakeByte;
		    					    responseLength = 2;
		    					}
		    					os.write(handshakeHdr,0,responseLength);
		    					
		    					// The server block is written first, then the client block, after
		    					// the header.
		    					if (encrypted)
		    						os.write(RequestConnectHandshake.generateServerHandshake(client,inBuf,1,offsetversion,encrypted));
		    					else
		    						os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
			    				os.write(clientHandshake);
			    				
			    				int len1 = RequestConnectHandshake.clientHandshakeRTMPFMS3.length + clientHandshake.length + responseLength;
			    				client.incrementTotalOutBytes(len1);
		    					
		    					// save extra bytes
		    					if (inBuf.length > 1537)
		    						client.setLeftOverData(inBuf, 1537, inBuf.length-1537);
		    					return;
		    				}
		    				
		    				// partial handshake, save until have full data
		    				client.setLeftOverData(inBuf, 0, inBuf.length);
		    				return;
		            	}
		            	
		            	byte[] inBuf = null;
		            	boolean processedWithHandshake = false;
		            		
		            	// get timestamp from Client handshake
		            	if (handshake == 1)
		            	{
		    		        byte[] responseBuf = readFullRequestBody(client,msgBuffer,msgOffset,msgLength);
		        	        if (logger != null)
		        				logger.debug(Base64.replace("", 16 - 4)+responseBuf.length);		            			
		            			
		            		if (responseBuf.length <= 1536)
		            		{
		                        client.setLeftOverData(responseBuf, 0, responseBuf.length);
		            			return;
		            		}        			            				
		            			
		            		// The first four bytes of the reply are read as an int and stored as
		            		// the connection's timebase.
		            		long connectionStartTimebase = BufferUtils.byteArrayToInt(responseBuf, 0);
		    		        client.setTimebase(connectionStartTimebase);
		    		        
		    		        handshake = 2;
		    		        client.setHandshake(handshake);
		    		        
		    		        // What follows the 1536-byte reply is the first real message, and it
		    		        // is carried straight into stage 2.
		    		        inBuf = new byte[responseBuf.length-1536];
		    		        System.arraycopy(responseBuf, 1536, inBuf, 0, inBuf.length);
		            	}

		            	// wait for 1st data body to be complete
			            if (handshake == 2)
			            {
			            	boolean connected = false;
        		            if (inBuf == null)
        		            	inBuf = readFullRequestBody(client,msgBuffer,msgOffset,msgLength);
        	        	    if (logger != null)
        	        			logger.debug(Base64.replace("", 39 * 27)+inBuf.length);		            			        			
        				            
            		        // tunneling the protocol doesn't require a complete command
            		        if (request.getProtocol() == 3)
            		        	connected = true;
            		        else if (inBuf.length > 12)
            		        {
            			        int packetSize = BufferUtils.byteArrayToInt(inBuf,4,3,false);
            			        int nchunks = packetSize/client.getReceiveChunkSize();
            			        if (packetSize%client.getReceiveChunkSize() == 0)
            			        	nchunks--;
        		                int fullLength = 12+packetSize+nchunks;
            			        if (inBuf.length < fullLength)
            			        	client.setLeftOverData(inBuf, 0, inBuf.length);
            			        else
            			        	connected = true;
            		        }
            		        else
            		        	client.setLeftOverData(inBuf, 0, inBuf.length);

            		        // done waiting
        				    if (!connected)
        				    	return;
        		                
		            		// use buffer
		            	    msgLength = inBuf.length;
		            	    // inBuf already holds decrypted bytes, and readFullRequestBody has
		            	    // released the original buffer, so processing goes on from a wrapped
		            	    // copy.
		            	    msgBuffer = ByteBuffer.wrap(inBuf);
		            	    msgOffset = 0;
		            	    
		            		// Stage 3 is the steady state. From now on data goes through the
		            		// general path below.
		            		client.setHandshake(3);
		            		
		            		// needed for check pending
		    				String ip = request.getSessionInfo().getIpAddress();
		    				if (ip != null)
		    					client.setIp(ip);
		        			
			            	// process first command with handshake
			            	ArrayList rpc = new ArrayList();
			            	// The first command is parsed into rpc and its function calls are run
			            	// at once. Every other message goes through ClientWorker instead.
			            	RequestProcessData.processNextRequest(host,client,msgBuffer,msgOffset,msgLength,rpc);
			            	client.touch();
			            	RequestProcessFunctions.processFunctions(host,client,rpc);
			            	client.touch();
			            	processedWithHandshake = true;
			            }
		            	
		            	// process rest of incoming requests
			            if (!processedWithHandshake)
			            {
			        		IRTMPEncrypt enc = client.getRTMPEncryptHandlerIn();
			        		if (enc != null)
			        			enc.encrypt(msgBuffer.array(), msgOffset, msgLength);
			        		
			            	ClientWorker.processNextReq(host, client, msgBuffer, msgOffset, msgLength);
			            }            	
        			    client.touch();
			            break;
		            }
			            
					// set idle connections to send out data
			        case RtmpRequestMessage.REQTYPE_IDLE:
		            	client.touch();
		            	
		            	// validate the connection
		            	if (request.getProtocol() == 1)
		            		validateClientConnection(request, client);
		            	
		            	// inactive client
						client.checkPingTimeout();
		            	
		            	if (client.isShutdownClient())
		            	{
		            		disconnectClient(client,request,response);
		            		flushResponse = false;
		            	}
			            break;

		            // disconnect
		            case RtmpRequestMessage.REQTYPE_CLOSE:
		            	disconnectClient(client,request,response);
		            	break;
		            	
		            default:
		            	break;
			        }
		            
		    		// process outgoing data
		            if (flushResponse)
		            {
		            	// Output is gathered only after input has been handled, so replies to
		            	// commands just processed can go out in this same response.
		            	response.addResponseListener(client.getWriteListener());

		            	client.touch();
		            	// Play data, shared-object updates and direct stream messages are queued
		            	// only when the client reports it can send. doneSendData later ends that
		            	// window.
		            	boolean canSendData = client.canSendData();
		            	if (canSendData)
		            	{
		            		client.getPlayResponse();
		            		client.getSharedObjectUpdates();
		            		client.getStreamSendDirectMessages();
		            	}
		            	client.touch();
		            	
	            		ResponseFunctions respFunctions = client.getRespFunctions();
	            		ResponseStreams respStreams = client.getRespStreams();
	            		IFasterByteArrayOutputStream os = (IFasterByteArrayOutputStream)response.getOutputStream();
		            	boolean wroteData = false;
	            		int total = 0;
	                	boolean sendIdle = false;
	                	// Any protocol other than 1 needs some body on every response, so an idle
	                	// byte is planned unless queued data gets written.
	                	if (request.getProtocol() != 1)
	                	{
	                		sendIdle = true;
	                	}
		            	
	                	// process send data in queue
		            	if (canSendData && (respFunctions.isPending() || respStreams.isPending()))
		            	{
		            		client.resetResponseIndex();
		            		// For those protocols the data is prefixed with a 0x01 byte, counted
		            		// in the outgoing total.
		            		if (request.getProtocol() != 1)
		            		{
			    				byte[] buf = new byte[1];
			    				buf[0] = 0x01;
			    				os.write(buf);			            			
			    				total += buf.length;
			    				wroteData = true;
		            		}
		            		
		            		total += respFunctions.output(os,client.getSendChunkSize());
		            		client.touch();
		            		total += respStreams.output(os,client);
		            		client.touch();
			            		
			            	// data was sent, so no idle byte is needed
			            	sendIdle = false;
		            	}

		            	// send a single idle byte to allow client to start sending data
		            	if (sendIdle)
		            	{
		            		// total is set rather than added to, which holds because this branch
		            		// runs only when no queued data was written.
		            		total = 1;
		    				byte[] buf = new byte[1];		    				
		    				int pos = client.incResponseIndex();
		    				
		    				if (pos >= EMPTY_BYTES.length)
		    					buf[0] = 0x21;		// 33
		    				else
		    					buf[0] = EMPTY_BYTES[pos];
		    				
		    				client.touch();
		    				
		    				os.write(buf);		    				
		    				wroteData = true;
		    			}
		            	
		            	if (total > 0)
		            		client.incrementTotalOutBytes(total);
		            	
		            	if (canSendData)
		            		client.doneSendData();
		            	
		            	// An immediate-idle request is cleared here on every pass. It is passed to
		            	// the response only for protocols other than 3.
		            	if (client.clearImmediateIdle())
		            	{
		            		if (request.getProtocol() != 3)
		            		{
			            		response.setImmediateIdle(true);
		            		}
		            	}
		            	
		        		// Outgoing encryption covers the whole buffered body. wroteData tells the
		        		// stream whether anything was written.
		        		IRTMPEncrypt enc = client.getRTMPEncryptHandlerOut();
		        		if (enc != null)
		        			os.encrypt(enc,wroteData);
		            }
		            
		            // Incoming data on protocol 1 proves the connection is alive, so the
		            // validation timer restarts. A running ping also uses this change to keep a
		            // client whose ping failed.
		            if (request.getProtocol() == 1)
		            {
		            	if (reqType == RtmpRequestMessage.REQTYPE_SEND)
		            		client.setLastValidateTime(System.currentTimeMillis());
		            }
        		}
            }
		}
    	catch (Exception e)
    	{
    		// Any failure inside a request is printed and swallowed, so one bad request does not
    		// reach the caller.
    		e.printStackTrace();
    	}
    	
    	// elapsed time for performance tracing
    	long elapsed = System.currentTimeMillis() - startTime;
	}
    
    /**
     * Returns saved leftover bytes followed by the new body, and clears the leftover on the
     * client. Only the new bytes are decrypted, because leftover is always saved from an already
     * decrypted array. Decrypting it again would corrupt it. The request buffer is released, so
     * callers must not read msgBuffer afterwards.
     */
    private static byte[] readFullRequestBody(Client client,ByteBuffer msgBuffer, int msgOffset, int msgLength)
    {
        // prepend data left over from the previous read
        byte[] inBuf = null;
        byte[] leftover = client.getLeftOverData();
        
        client.clearLeftOverData();
        
		IRTMPEncrypt enc = client.getRTMPEncryptHandlerIn();
        if (leftover != null)
        {
            inBuf = new byte[leftover.length+msgLength];
            System.arraycopy(leftover, 0, inBuf, 0, leftover.length);
        	msgBuffer.position(msgOffset);
            msgBuffer.get(inBuf, leftover.length, msgLength);
    		if (enc != null)
    			enc.encrypt(inBuf, leftover.length, msgLength);
        }
        else
        {
            inBuf = new byte[msgLength];
        	msgBuffer.position(msgOffset);
            msgBuffer.get(inBuf, 0, inBuf.length);
    		if (enc != null)
    			enc.encrypt(inBuf, 0, msgLength);
        }
        msgBuffer.release();
        
        return inBuf;
    }

    /**
     * The vhost is looked up again by name from the request. If none is found, nothing happens and
     * the response is not marked closed.
     */
    private static void disconnectClient(Client client,RtmpRequestMessage request,RtmpResponseMessage response)
    {
		int id = client.getClientId();
		IVHost host = VHostSingleton.getInstance(request.getVHostName());
		if (host != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(Base64.replace("", 809 / 193)+request.getVHostName()+Base64.replace("", -25 - -12)+id);
			host.removeClient(id);
			response.setDidClose(true);
		}
    }
    
    /**
     * Starts an asynchronous liveness ping once per validation period. The ping result, not this
     * method, decides whether the client is kept or shut down.
     */
    private static void validateClientConnection(RtmpRequestMessage request, Client client)
    {
		long currentTime = System.currentTimeMillis();
		long lastVTime = client.getLastValidateTime();
    	long frequency = client.getValidationFrequency();
    	boolean maxPendingWriteExceeded = false;	
    	long maxPendingWrite = client.getMaximumPendingWriteBytes();
    	// The backlog check runs only when a positive write limit is set. It compares the
    	// session's scheduled write bytes against that limit.
    	if (maxPendingWrite > 0)
    	{ 
    		IoSession ioSession = client.getIoSession();
    		int byteCount = 0;
    		if (ioSession != null)
    			byteCount = ioSession.getScheduledWriteBytes();
    		maxPendingWriteExceeded = byteCount > maxPendingWrite;
    	}
    	
    	// initial validation start time
		if (lastVTime == 0L)
		{
			client.setLastValidateTime(currentTime);
		}				    			
		else if (!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections())
    	{
        	// The validating flag prevents overlapping pings. A frequency of zero or below turns
        	// periodic validation off.
        	if (!client.isValidatingConnection() && frequency > 0L)
        	{
        		// Example: frequency 10000, last validation at 1000, now 12000. The gap of 11000
        		// exceeds 10000, so a ping goes out. A write backlog over the limit triggers one
        		// at once.
        		boolean timedOut = (currentTime-lastVTime) > frequency || maxPendingWriteExceeded;
            	if (timedOut) 
            	{
            		client.setValidatingConnection(true);
            		long pingTime = System.currentTimeMillis();
            		// pingTime is saved both here and in the result object. A later change to the
            		// client's validate time therefore shows that a data request arrived while the
            		// ping was out.
            		client.setLastValidateTime(pingTime);

            		// validate the connection
	            	class ValidateResult implements IModulePingResult
	            	{
	            		private long pingTime = 0;
	            		private long oldWrittenBytes = 0;
	            		private long oldFirstWriteRequestId = -1;
	            		private long oldScheduledWriteBytes = 0;
            	
		            	public ValidateResult(Client client, long pingTime)
		            	{	
		            		this.pingTime = pingTime;
		            		IoSession ioSession = client.getIoSession();
		            		if (ioSession != null)
		            		{
		            			oldWrittenBytes = ioSession.getWrittenBytes();
		            			oldFirstWriteRequestId = ioSession.getFirstWriteRequestId();
		            			oldScheduledWriteBytes = ioSession.getScheduledWriteBytes();
		            		}	           		
		            	}
		            	
		            	@Override
						public void onResult(IClient cObj, long clientId,int callbackId,boolean result)
		    			{
		            		Client client = (Client)cObj;
		    				long newWrittenBytes = 0;
		    				long newFirstWriteRequestId = -1;
		    				long lastPingWriteId = client.getLastPingWriteId();
		    				int scheduledWriteBytes = 0;
		    				
		            		IoSession ioSession = client.getIoSession();
		    				if (ioSession != null)
		    				{
		    					newWrittenBytes = ioSession.getWrittenBytes();
		    					scheduledWriteBytes = ioSession.getScheduledWriteBytes();
		    					newFirstWriteRequestId = ioSession.getFirstWriteRequestId();
		    				}
		    				
	            			boolean debug = false;
	        				if (debug)
	        					WMSLoggerFactory.getLogger(null).info(Base64.replace("", 155 / 33)+client.getClientId()+FileChunk.startsWith(32 - -25, "")+result+FileChunk.startsWith(63 * 3, "")+pingTime+Base64.replace("", 966 / 159)+client.getLastValidateTime()+Base64.replace("", 57 * 21)+oldScheduledWriteBytes+Base64.replace("", 256 / 40)+oldWrittenBytes+Base64.replace("", 58 - 32)+newWrittenBytes);
		    				
		    				// A failed ping is overturned while the first queued write request has
		    				// changed since the last ping, or no earlier ping recorded one. It is
		    				// overturned if bytes were written despite an earlier backlog, or if
		    				// new incoming data reset the validate time.
		    				if (!result)
		    				{
		    					// further check before closing the connection
		    					if (lastPingWriteId == -1L || lastPingWriteId != newFirstWriteRequestId)
		    					{
		    						// as long as output has changed accept connection
		    						if (oldWrittenBytes > 0L && newWrittenBytes > 0L && oldScheduledWriteBytes > 0L && oldWrittenBytes != newWrittenBytes)
		    						{
		    							if (debug)
											WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.startsWith(1026 / 206, "")+client.getClientId()+Base64.replace("", 317 / 69)+oldScheduledWriteBytes+Base64.replace("", 56 - -63)+oldWrittenBytes+""+newWrittenBytes);
		    							
		    							result = true;							    					
		    						}
		    						
			    	            	// check for validate time change
			    	            	if (pingTime != client.getLastValidateTime())
			    	            	{
		    							if (debug)
											WMSLoggerFactory.getLogger(VHost.class).info(Base64.replace("", 17 + 53)+client.getClientId()+FileChunk.startsWith(233 / 67, "")+pingTime+""+client.getLastValidateTime());
		    							
		    							result = true;
			    	            	}									    					
		    					}
		    				}	
		    				
		    				// Stored for the next ping. If the same write request is still first
		    				// next time, the writes are stuck and failure stands.
		    				client.setLastPingWriteId(newFirstWriteRequestId);
		    				
							// check for pending write overflow
	    					String errorStr = "";
	    					long maxPendingWrite = client.getMaximumPendingWriteBytes();
	    					if (maxPendingWrite > 0)
	    					{
		    					// A backlog over the limit fails validation even when the ping
		    					// itself succeeded.
		    					if (scheduledWriteBytes > maxPendingWrite)
	    						{
	    							result = false;
	    							errorStr += Base64.replace("", 52 + 6)+scheduledWriteBytes+Base64.replace("", 93 - 3)+maxPendingWrite+"";
	    						}
	    					}
	    					
	    					if (lastPingWriteId != -1L && lastPingWriteId == newFirstWriteRequestId)
	    					{
	    						errorStr += Base64.replace("", 60 - 4)+lastPingWriteId+Base64.replace("", 7 - 49)+newFirstWriteRequestId+Base64.replace("", 33 * 59)+oldFirstWriteRequestId+"";
	    					}
	    						
							// Failure only marks the client for shutdown. The next idle request
							// then disconnects it. Success clears the flag and restarts the
							// period.
							if (!result)
							{
								WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.startsWith(121 + 33, "")+client.getClientId()+FileChunk.startsWith(125 + 77, "")+errorStr, FileChunk.startsWith(69 - 10, ""), "", 401, client.getClientId()+"");		    					
								client.setShutdownClient(true);
							}
							else
							{
								// accept connection
								client.setValidatingConnection(false);
								client.setLastValidateTime(System.currentTimeMillis());
							}
		    			}
	            	}            	
	            	
	        		// The ping's result is delivered to the ValidateResult object built here.
	        		client.ping(new ValidateResult(client,pingTime));
        		}
        	}
    	}
		
		if (client.isValidatingConnection())
		{
		}
    }
}
