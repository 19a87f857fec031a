package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

/**
 * Hands the complete commands (types 20 and 17) a client sent on: the first one connects the client, the others go to the
 * functions of the client's application instance; a command no module serves that carries a call id is the answer to a
 * call of the server.
 */
public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Object item : functions)
		{
			RequestFunction function = (RequestFunction)item;
			if (function.isPartial() || (function.getType() != 20 && function.getType() != 17))
				continue;
			AMFDataList params = function.getMessage();
			if (params == null || params.size() == 0 || params.getType(0) != AMFData.DATA_TYPE_STRING)
				continue;
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance == null)
			{
				ModuleConnect.connect(vhost, client, function, params);
				continue;
			}
			ModuleFunctions moduleFunctions = appInstance.getModFunctions();
			boolean invoked = moduleFunctions != null && moduleFunctions.invoke(params.getString(0), client, function, params);
			if (!invoked && params.getType(1) == AMFData.DATA_TYPE_NUMBER && params.getDouble(1) > 0)
				client.getCallResults().handleResult(client, function, params);
		}
	}
}
