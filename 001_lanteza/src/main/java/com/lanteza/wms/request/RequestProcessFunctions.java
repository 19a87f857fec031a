package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.Arrays;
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
			if (!function.isPartial() && client.getAppInstance() != null && (function.getType() == 19 || function.getType() == 16))
				processSharedObjectEvents(client, function);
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

	/**
	 * A shared object message: name, version, persistence flag and 4 reserved bytes, then events (type, length, data):
	 * 1 use, 2 release, 3 set a slot (key, value), 6 send (handler name, arguments), 10 remove a slot (key).
	 */
	private static void processSharedObjectEvents(Client client, RequestFunction function)
	{
		ByteBuffer buf = ByteBuffer.wrap(function.getData());
		if (function.getType() == 16)
			buf.get();
		String name = readString(buf);
		buf.getInt();
		boolean persistent = buf.getInt() != 0;
		buf.getInt();
		AMFDataContextDeserialize ctx = AMFData.createContextDeserialize();
		while (buf.remaining() >= 5)
		{
			int type = buf.get();
			int len = buf.getInt();
			if (len < 0 || len > buf.remaining())
				break;
			int end = buf.position() + len;
			switch (type)
			{
			case 1:
				SharedObjectActions.connect(client, name, persistent, ctx);
				break;
			case 2:
				SharedObjectActions.disconnect(client, name, persistent, ctx);
				break;
			case 3:
				String key = readString(buf);
				SharedObjectActions.setValue(client, name, persistent, key, Arrays.copyOfRange(buf.array(), buf.position(), end), ctx);
				break;
			case 6:
				buf.get();
				String handler = readString(buf);
				SharedObjectActions.send(client, name, persistent, handler, Arrays.copyOfRange(buf.array(), buf.position(), end), ctx);
				break;
			case 10:
				SharedObjectActions.delete(client, name, persistent, readString(buf), ctx);
				break;
			default:
				break;
			}
			buf.position(end);
		}
	}

	private static String readString(ByteBuffer buf)
	{
		byte[] bytes = new byte[buf.getShort() & 0xFFFF];
		buf.get(bytes);
		return new String(bytes, java.nio.charset.Charset.forName("UTF-8"));
	}
}
