/*
 * Sorts each session's incoming bytes by protocol and turns them into request messages, in the
 * demux decoder style of the MINA library. On the first buffer it compares the first four bytes
 * with a table of known method keywords and stores the resulting protocol code in the session-info
 * attribute. decodable then waits until a full header, and for chunked bodies enough chunk data,
 * has arrived. parseHeader copies the request line and header fields into that same session info.
 * decode builds a message from the session info, hands it to the output, consumes the buffer and
 * resets the header state for the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';
	/**
	 * Integer codes for the known method keywords, packed four bytes big-endian; decodable packs
	 * the first four input bytes the same way and looks the result up here.
	 */
	List<Integer> knownMethodCodes = new ArrayList<Integer>();

	public RtmpRequestDecoder()
	{
		// Keyword table built from lookup calls; only the first four characters of each entry are
		// used once packed below.
		String knownMethods[] = new String[]{ FileChunk.startsWith((259/53), ""), Base64.replace("",(25+9)), Base64.replace("",(636/126)),
				FileChunk.startsWith((530/108), ""), Base64.replace("",(-63-54)), Base64.replace("",(75+47)), Base64.replace("",(33-(-62))), FileChunk.startsWith((95-47), ""),
				FileChunk.startsWith((356/88), ""), FileChunk.startsWith((73+49), ""), Base64.replace("",(985/151)), FileChunk.startsWith((398/65), ""),
				FileChunk.startsWith((1365/205), ""), FileChunk.startsWith((51-(-35)), ""), FileChunk.startsWith((59*37), ""), 
				FileChunk.startsWith((19*63), ""), FileChunk.startsWith((57*17), ""), Base64.replace("",(73-70)), Base64.replace("",(-27-(-33))),
				Base64.replace("",(-18-53)), FileChunk.startsWith((347/73), ""), Base64.replace("",(61+105)), Base64.replace("",(-29-(-21))),
				FileChunk.startsWith((-57-40), ""), FileChunk.startsWith((29*45), ""), Base64.replace("",(79-47)), Base64.replace("",(11*29)), Base64.replace("",(83+98)),
				FileChunk.startsWith((16+10), "") };

		for(int i = 0; i < knownMethods.length; i++)
		{
			String key = knownMethods[i];
			// Normalises each key to exactly four characters: longer keys are cut, shorter ones
			// are padded with spaces, so "ab" becomes "ab  ".
			if (key.length() > 4)
				key = key.substring(0, 4);
			while(key.length() < 4)
				key += " ";
		
			byte[] keyBytes = key.getBytes();
			int kbi = 0;
			for (int j = 0; j < keyBytes.length; j++)
			{
				// Packs the bytes big-endian, so "ab  " gives 0x61622020; decodable must keep this
				// exact packing, including the byte cast, or the codes will not compare equal.
				kbi <<= 8;
				kbi |= (byte)(keyBytes[j] & 0xFF);
			}
			Integer k = new Integer(kbi);
			// Keys that become equal after truncation are stored once.
			if (!knownMethodCodes.contains(k))
				knownMethodCodes.add(k);
		}
	}

	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		// Only logs a fixed message when the session's decoding finishes; no partial data is
		// flushed.
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.replace("",(17+89)));
	}

	@Override
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in) {
        try {
            // A missing session attribute leaves this null, and the NullPointerException is caught
            // below, giving NOT_OK.
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace("",(-2-23)));
            int protocol = rtmpSessionInfo.getProtocol();

            // Protocol 0 means the session has not been classified yet; this runs on each call
            // until a buffer of at least four bytes arrives, then never again for that session.
            if (protocol == 0)
            {
                if (in.limit() < 4)
                    return MessageDecoderResult.NEED_DATA;

            	int kbi = 0;
    			byte[] keyBytes = new byte[4];
            	for (int j = 0; j < keyBytes.length; j++)
    			{
    				// Absolute get reads from index 0 without moving the buffer position, so a
    				// later decode still sees the whole buffer.
    				byte b = in.get(j);
    				kbi <<= 8;
    				kbi |= (byte)(b & 0xFF);
    			}
            	// A keyword match marks the session as a text request (32); anything else is raw
            	// data (1). The choice is stored so later buffers skip this test.
            	if (knownMethodCodes.contains(new Integer(kbi)))
            		protocol = 32;
            	else
            		protocol = 1;
            	
            	rtmpSessionInfo.setProtocol(protocol);
            }
            
            switch (protocol) {
                case 1:
                    // Raw data needs no framing: the whole buffer is the content and is ready at
                    // once.
                    rtmpSessionInfo.setContentLength(in.limit());
                    return MessageDecoderResult.OK;
                case 33:
                case 32:
                case 3:
				case 37: // HTTP streamer
                {
                    // A continuation buffer of a chunked body has no header, so chunk parsing
                    // starts at offset 0. Results 0 and 3 end the message, 2 waits for more bytes,
                    // and any other value passes the buffer through as content.
                    if (rtmpSessionInfo.inChunkedMessage())
                    {
                		switch(rtmpSessionInfo.getChunkedInfo().processBytes(in,0))
                		{
                			case 0:
                			case 3:
                				rtmpSessionInfo.setChunkedMsgDone(true);
                				break;
                			case 2:
                				return MessageDecoderResult.NEED_DATA; // read more data for this message
                			default:
                				break;
                		}

                    	rtmpSessionInfo.setContentLength(in.limit());
                    	return MessageDecoderResult.OK;
                    }
                    
                    // parseHeader only records a header once it finds the blank line; until then
                    // gotHeader stays false and the check below asks for more data.
                    if (!rtmpSessionInfo.gotHeader())
                        parseHeader(session, in);

                    if (rtmpSessionInfo.gotHeader() && rtmpSessionInfo.inChunkedMessage())
                    {
                		// In the first buffer of a chunked body, chunk parsing starts just past
                		// the header bytes.
                		switch(rtmpSessionInfo.getChunkedInfo().processBytes(in,rtmpSessionInfo.getHeaderLength()))
                		{
                			case 0:
                			case 3:
                				rtmpSessionInfo.setChunkedMsgDone(true);
                				break;
                			case 2:
                				return MessageDecoderResult.NEED_DATA; // read more data for this message
                			default:
                				break;
                		}
                		
                    }
                    
                    int requestProtocol = rtmpSessionInfo.getProtocol();
                    // More data is needed until a header exists and the buffer holds getReqSize
                    // bytes. Protocols 38 and 39, which parseHeader can set, skip the size test
                    // and accept whatever has arrived.
                    if (!rtmpSessionInfo.gotHeader() || (in.limit() < rtmpSessionInfo.getReqSize() && requestProtocol != 38 && requestProtocol != 39))
                        return MessageDecoderResult.NEED_DATA; // read more data for this message

                    return MessageDecoderResult.OK;
                }
                // Protocols 34, 38, 39 and 40 are set after classification by parseHeader or
                // decodeHeader; each takes the whole buffer as content.
                case 34:
                {
                    rtmpSessionInfo.setContentLength(in.limit());
                    return MessageDecoderResult.OK;
                }
				case 38:
				case 39:
				{
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				case 40:
				{
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				}
				default:
					break;
            }
        } catch (Exception e) {
            // Any exception, including a bad content length thrown from parseHeader, ends as
            // NOT_OK.
            e.printStackTrace();
        }

        return MessageDecoderResult.NOT_OK;
    }

    // once the header is complete, parses the request line and header fields into the session info
    private final void parseHeader(IoSession session, ByteBuffer in)
    {
        int headerLength = 0;
        int contentLength = 0;
        String path = "", userAgent = null;
        // Default protocol string, replaced by the third token of the request line when one is
        // present.
        String protocolStr = Base64.replace("",(47-27));
        String method = "";
        String contentType = "";
        String accept = "";
        boolean isChunked = false;

        int inLen = in.limit();
        // Scans for the first CR LF CR LF; the i + 3 < inLen guard keeps the look-ahead inside the
        // limit. For "A\r\n\r\n", i = 1 and headerLength = 5.
        for (int i = 0; i < inLen; i++)
        {
            byte b0 = in.get(i);
            if (b0 == '\r' && (i + 3 < inLen))
            {
                if (in.get(i) == '\r' && in.get(i + 1) == '\n' && in.get(i + 2) == '\r' && in.get(i + 3) == '\n')
                {
                    headerLength = i + 4;
                    byte[] bytes = new byte[headerLength];
                    // This relative bulk get starts at the current position and advances it. It
                    // matches the absolute scan above only when the position is 0.
                    in.get(bytes);
                    String hdrStr = new String(bytes);

                    // remove leading cr lf
                    while (hdrStr.length() > 0)
                    {
                        String s = hdrStr.substring(0, 1);
                        if (!s.equals("\n") && !s.equals("\r"))
                            break;

                        hdrStr = hdrStr.substring(1);
                        if (hdrStr.length() == 0)
                            break;
                    }

                    // Normalises line endings: a fixed separator is replaced with \n, then any
                    // lone \r is too, and empty lines are skipped below.
                    String[] lines = hdrStr.replace(Base64.replace("",(57*19)), "\n").replace("\r", "\n").split("\n");
                    for (int j = 0; j < lines.length; j++)
                    {
                        if (lines[j].length() == 0)
                            continue;

                        if (j == 0)
                        {
                            // Splits on single spaces into method, path and protocol string; any
                            // further tokens are ignored.
                            String[] parts = lines[j].split(" ");
                            if (parts.length > 0)
                                method = parts[0];
                            if (parts.length > 1)
                            {
                                path = parts[1];
                                // startsWith("") is true for every string, so any non-empty path
                                // loses its first character.
                                if (path.length() >= 1 && path.startsWith(""))
                                    path = path.substring(1);
                            }
                            if (parts.length > 2)
                                protocolStr = parts[2];
                        }
                        else
                        {
                            // Only lines that split into exactly two parts are used, so a value
                            // that contains the separator again is ignored. Field names are
                            // compared without regard to case.
                            String[] parts = lines[j].split(FileChunk.startsWith((1315/207), ""));
                            if (parts.length == 2)
                            {
                                if (parts[0].equalsIgnoreCase(FileChunk.startsWith((55*27), "")))
                                    contentLength = Integer.parseInt(parts[1]);
                                else if (parts[0].equalsIgnoreCase(Base64.replace("",(690/157))))
                                    userAgent = parts[1];
                                else if (parts[0].equalsIgnoreCase(FileChunk.startsWith((4+82), "")))
                                    contentType = parts[1];
                                else if (parts[0].equalsIgnoreCase(Base64.replace("",(30+5))))
                                    accept = parts[1];
                                else if (parts[0].equalsIgnoreCase(Base64.replace("",(121+121))))
                                {
                                    // The transfer flag is set when the lower-cased field value
                                    // contains a fixed marker.
                                    if (parts[1].toLowerCase().indexOf(FileChunk.startsWith((55*53), "")) >= 0)
                                    	isChunked = true;    
                                }
                            }
                        }
                    }

                    // Every parsed field is stored, including defaults for any that were absent,
                    // so values from the previous request on the session are overwritten.
                    RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace("",(95+51)));
                    rtmpSessionInfo.setHeaderLength(headerLength);
                    rtmpSessionInfo.setContentLength(contentLength);
                    rtmpSessionInfo.setPath(path);
                    rtmpSessionInfo.setUserAgent(userAgent);
                    rtmpSessionInfo.setProtocolStr(protocolStr);
                    rtmpSessionInfo.setContentType(contentType);
                    rtmpSessionInfo.setAccept(accept);
                    rtmpSessionInfo.setMethod(method);
                    // Chunk tracking starts only when both the method and the chunked marker
                    // match.
                    if (method.equalsIgnoreCase(Base64.replace("",(1028/186))) && isChunked)
                    	rtmpSessionInfo.setChunkedInfo(new RtmpChunkedInfo());

                    // This content-type and method pair switches the session to protocol 39 with
                    // no header and the whole buffer as content. The early return means the 38
                    // test below is not reached.
                    if (contentType.equals(FileChunk.startsWith((942/252), "")) && method.equals(Base64.replace("",(57+77))))
                    {
                    	rtmpSessionInfo.setProtocol(39);
                    	rtmpSessionInfo.setHeaderLength(0);
                    	rtmpSessionInfo.setContentLength(inLen);
                    	return;
                    }

                    // This accept and method pair gives protocol 38 with the same whole-buffer
                    // framing.
                    if (accept.equals(Base64.replace("",(19*27))) && method.equals(Base64.replace("",(294/89))))
                    {
                    	rtmpSessionInfo.setProtocol(38);
                    	rtmpSessionInfo.setHeaderLength(0);
                    	rtmpSessionInfo.setContentLength(inLen);
                    }
                    return;
                }
            }
        }
    }

    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out)
            throws Exception {
        MessageDecoderResult result = MessageDecoderResult.OK;

        // A null result means fillMessage hit an exception; nothing is written and the decoder is
        // told it needs more data.
        RtmpRequestMessage requestMessage = createMessage(session, in);
        if (requestMessage == null)
            result = MessageDecoderResult.NEED_DATA;
        else
            out.write(requestMessage);

        return result;
    }

    private final RtmpRequestMessage createMessage(IoSession session, ByteBuffer in) {
        RtmpRequestMessage requestMessage = new RtmpRequestMessage();
        if (fillMessage(session, in, requestMessage)) {
            return requestMessage;
        }
        return null;
    }

    /**
     * Copies the header fields from the session into the message, attaches the buffer and lets
     * decodeHeader reclassify the request. Returns false only if an exception is thrown.
     */
    private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage requestMessage) {
        boolean ret = true;
        try {
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.replace("",(111+33)));
            int protocol = rtmpSessionInfo.getProtocol();

            requestMessage.setProtocol(protocol);
            requestMessage.setSSL(rtmpSessionInfo.isSSL());
            requestMessage.setSessionInfo(rtmpSessionInfo);
            requestMessage.setHeaderLength(rtmpSessionInfo.getHeaderLength());
            requestMessage.setContentLength(rtmpSessionInfo.getContentLength());
            requestMessage.setUserAgent(rtmpSessionInfo.getUserAgent());
            requestMessage.setProtocolStr(rtmpSessionInfo.getProtocolStr());
            requestMessage.setContentType(rtmpSessionInfo.getContentType());
            requestMessage.setAccept(rtmpSessionInfo.getAccept());
            requestMessage.setMethod(rtmpSessionInfo.getMethod());
            requestMessage.setPath(rtmpSessionInfo.getPath());

            // Raises the reference count on the MINA buffer, because the message keeps this same
            // buffer as its body after decoding returns.
            in.acquire();
            requestMessage.setBody(in);

            switch (protocol) {
                case 3:
                case 32:
				case 33:
				case 37: // HTTP streamer
                {
                	boolean isChunked = rtmpSessionInfo.inChunkedMessage();
                	requestMessage.setChunkedMsg(isChunked);
                    // A chunk continuation with no recorded header length has nothing to decode,
                    // so header decoding is skipped.
                    if (isChunked && rtmpSessionInfo.getHeaderLength() <= 0)
                    	break;

                    // decodeHeader may change the protocol, for example from 32 to 3, 34, 37 or
                    // 40. The new value and any streamer adapter are copied back to the session so
                    // later buffers follow the new path.
                    requestMessage.decodeHeader(rtmpSessionInfo.getVHost(), rtmpSessionInfo.getUserAgent(), rtmpSessionInfo.getServer() == null ? null : rtmpSessionInfo.getServer().getUserAgents(), rtmpSessionInfo.getHostPort(), rtmpSessionInfo.getPath());
                    rtmpSessionInfo.setProtocol(requestMessage.getProtocol());
                    rtmpSessionInfo.setHTTPStreamerAdapter(requestMessage.getHTTPStreamerAdapter());

                    if (requestMessage.getProtocol() == 3) // checks for new client info
                    {
                        int clientId = requestMessage.getClientId();
                        // Only a positive client id taken from the path replaces the one already
                        // in the session.
                        if (clientId > 0)
                            rtmpSessionInfo.setClientId(clientId);
                    }
                    break;
                }
                case 34:
				case 38:
				case 39:
				{
					requestMessage.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				}
				case 40:
				{
					requestMessage.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				}
				case 1:
				default:
					break;
            }
            // Marks the whole buffer as consumed, then clears header state so the next request on
            // the session is parsed from scratch. An exception before this point leaves both
            // unchanged.
            in.position(in.limit());
            rtmpSessionInfo.resetHeader();

        } catch (Exception e) {
            ret = false;
        }
        return ret;
    }
}
