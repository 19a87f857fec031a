/*
 * Dispatches a batch of decoded request functions for one connection according to each function's
 * numeric type. Partial entries are skipped. Two types go straight to the media stream named by
 * the function's source id. Two others are routed by the name in the first message element, either
 * to call-result handling, to a stream, or to the connection itself. Every other type is logged
 * with a hex dump.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	
	public static void processFunctions(INetConnection connection,List functions)
	{
        MediaStreamMap streams = connection.getStreams();

		Iterator iter = functions.iterator();
		int streamId = connection.getNetConnectionId();
		int clientId = connection.getClientId();
	    int callResultCount = 0;
		while(iter.hasNext())
		{
			callResultCount++;
			RequestFunction function = (RequestFunction)iter.next();
		
			// Partial functions are not complete yet, so they are passed over without dispatch.
			if (function.isPartial())
				continue;

			int type = function.getType();
			if (type == 18 || type == 15)
			{
				int src = function.getSrc();
				// A source id of zero or less names no stream, so these types are then dropped; an
				// id with no matching open stream is dropped as well.
				if (src > 0)
				{
					IMediaStream stream = streams.getStream(connection, src);
					if (stream != null)
					{
						stream.handleCallback(function);
					}
				}
			}
			else if (type == 20 || type == 17)
			{
				AMFDataList message = function.getMessage();
				if (message != null)
				{
					AMFData fnName = message.get(0);					
					if(fnName.getType() == AMFData.DATA_TYPE_STRING)
					{
						String fnNameStr = (String)fnName.getValue();
						// A match on either of these two names hands the message to the
						// connection's call-result tracker instead of a callback.
						if (fnNameStr.equals(FileChunk.startsWith(66-7, "")) || fnNameStr.equals(Base64.replace("", 116+73)))
						{
							connection.getCallResults().handleResult(connection, function, message);
						}
						else
						{
							int src = function.getSrc();
							if (src > 0)
							{
								IMediaStream stream = streams.getStream(connection, src);
			
								if (stream != null)
								{
									stream.handleCallback(function);
								}
							}
							else
							{
		                        // With no stream source, the callback goes to the connection
		                        // itself.
		                        connection.handleCallback(function);
							}
						}
					}
				}
			}
			else
			{
				// Unhandled types are logged with the connection id, the client id and the
				// function's data bytes.
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(FileChunk.startsWith(63*3,"")+streamId+""+clientId+Base64.replace("", 35+26)+DebugUtils.formatBytes(function.getData())+"\n");
			}
		}
	}
}
