/*
 * Tracks one flag per client: on connect it notes whether the first connect argument is a boolean
 * and stores that flag as a Boolean client property. After the connection is accepted, a Boolean
 * client property is read back, and when it is true a method is called on the client.
 * checkBandwidth calls a client method directly, whatever arguments it is given.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean bwcheckSupported = false;
		
		try
		{		
			// An exception while reading the arguments is logged and leaves the flag false; the
			// property is still written below.
			int nParamCnt = getParamCount(params);
			if (nParamCnt >= 1)
			{
				// a boolean first parameter marks bandwidth check support
				if (params.get(PARAM1).getType() == AMFData.DATA_TYPE_BOOLEAN)
					bwcheckSupported = true;
			}
		}
		catch(Exception e)
		{
			getLogger().error(Base64.replace("", 1164/196) + e.toString());
		}
		
		client.getProperties().put(Base64.replace("", 47*5), new Boolean(bwcheckSupported));
	}

	public void onDisconnect(IClient client)
	{
	}
	
	public void onConnectAccept(IClient client)
	{
		boolean bwcheckSupported = false;
		
		try{
			// A missing property reads as null and leaves the flag false; a non-Boolean value
			// throws on the cast, and that exception is logged.
			Boolean b = (Boolean)client.getProperties().get(Base64.replace("", 124+12));
			if (b != null)
				bwcheckSupported = b;
		}
		catch(Exception e){
			getLogger().error(FileChunk.startsWith(54+44,"") + e.toString());
		}
		
		if (bwcheckSupported)
			client.call(Base64.replace("", 5*5));
	}

	public void onConnectReject(IClient client)
	{
	}
	
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(Base64.replace("", 2+98));
	}
}
