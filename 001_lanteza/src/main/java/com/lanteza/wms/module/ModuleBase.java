/*
 * Static helpers for module handlers: they read typed arguments from an AMF parameter list, queue
 * replies and status messages on a client, and hand a call on to the module function table. A
 * request list keeps the method name at index 0 and the invoke ID as a number at index 1, and its
 * arguments start at index 3. A callback list starts its arguments at index 1. The typed getters
 * never throw for an index past the end; they return a default value instead. The reply and status
 * helpers do not write anything directly; they append a ResponseFunction to the client's response
 * list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase
{
	/**
	 * Request arguments start at index 3, so PARAMn is n + 2. For example, PARAM10 is 12.
	 */
	public static final int PARAMMETHODNAME = 0;		// string
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;
	
	/**
	 * Callback lists reserve only index 0, so CALLBACK_PARAMn equals n.
	 */
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;
	
	public static final String PLAYTRANSITIONSTR_APPEND = "append";
	public static final String PLAYTRANSITIONSTR_RESET = "reset";
	public static final String PLAYTRANSITIONSTR_STOP = "stop";
	public static final String PLAYTRANSITIONSTR_SWAP = "swap";
	public static final String PLAYTRANSITIONSTR_SWITCH = "switch";
	public static final String PLAYTRANSITIONSTR_UNKNOWN = "unknown";
	
	/**
	 * The numeric codes are not contiguous (0 to 3, then 10, 12, 13 and 14), so match them against
	 * the named constants and never as a range.
	 */
	public static final int PLAYTRANSITION_APPEND = 0;
	public static final int PLAYTRANSITION_RESET = 1;
	public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	public static final int PLAYTRANSITION_STOP = 10;
	public static final int PLAYTRANSITION_SWAP = 12;
	public static final int PLAYTRANSITION_SWITCH = 13;
	public static final int PLAYTRANSITION_UNKNOWN = 14;
	
	/**
	 * Counts the entries after the three leading slots; a list of size 5 gives 2, and a list
	 * shorter than 3 gives a negative count.
	 */
	protected static int getParamCount(AMFDataList parameters) {
		return parameters.size() - 3;
	}
	
	/**
	 * Only index 0 is reserved here, so a list of size 4 gives 3.
	 */
	protected static int getCallbackParamCount(AMFDataList parameters) { 
		return parameters.size() - 1;
	}

	/**
	 * Also returns 5 when the slot exists but holds a Java null.
	 */
	protected static int getParamType(AMFDataList parameters, int paramNum) {
		// type 5 is returned when the parameter is missing
		int ret = 5;
		if (parameters.size() > paramNum)
		{
			AMFData parameter = parameters.get(paramNum);
			if (parameter != null)
				ret =  parameter.getType();
		}
		
		return ret;
	}

	/**
	 * Returns the raw entry with no type check, or null when paramNum is at or past the end.
	 */
	protected static AMFData getParam(AMFDataList parameters, int paramNum) {
		AMFData ret = null;
		if (parameters.size() > paramNum)
			ret = parameters.get(paramNum);
		
		return ret;
	}
	
	/**
	 * The cast is unchecked, so an entry of another AMF type throws ClassCastException; an index
	 * past the end gives null.
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList parameters, int paramNum) {
		AMFDataMixedArray ret = null;
		if (parameters.size() > paramNum)
			ret = (AMFDataMixedArray)parameters.get(paramNum);
		
		return ret;
	}

	/**
	 * Like getParamMixedArray: a wrong type throws on the cast, and a missing index gives null.
	 */
	protected static AMFDataObj getParamObj(AMFDataList parameters, int paramNum) {
		AMFDataObj ret = null;
		if (parameters.size() > paramNum)
			ret = (AMFDataObj)parameters.get(paramNum);
		
		return ret;
	}
	
	protected static String getParamString(AMFDataList parameters, int paramNum) {
		return getParamString(parameters, paramNum, null);
	}

	/**
	 * A string entry returns its value and an explicit AMF null returns null, even when a default
	 * is given. Any other type keeps the default; for example, a number entry with default "x"
	 * yields "x".
	 */
	protected static String getParamString(AMFDataList parameters, int paramNum, String defaultValue) {
		String ret = defaultValue;
		if (parameters.size() > paramNum)
		{
			AMFData parameter = parameters.get(paramNum);
			if (parameter.getType() == AMFData.DATA_TYPE_STRING)
				ret = (String)parameter.getValue();
			else if (parameter.getType() == AMFData.DATA_TYPE_NULL)
				ret = null;
		}
		
		return ret;
	}
	
	/**
	 * Yields a value only for a DATA_TYPE_DATE entry; any other type or a missing index gives
	 * null.
	 */
	protected static Date getParamDate(AMFDataList parameters, int paramNum) {
		Date ret = null;
		if (parameters.size() > paramNum)
		{
			AMFData parameter = parameters.get(paramNum);
			if (parameter.getType() == AMFData.DATA_TYPE_DATE)
				ret = (Date)parameter.getValue();
		}
		
		return ret;
	}

	protected static int getParamInt(AMFDataList parameters, int paramNum) {
		return getParamInt(parameters, paramNum, 0);
	}

	/**
	 * AMF numbers arrive as Double, and intValue truncates toward zero: 3.9 gives 3 and -3.9 gives
	 * -3. An entry that is not a number keeps the default.
	 */
	protected static int getParamInt(AMFDataList parameters, int paramNum, int defaultValue) {
		int ret = defaultValue;
		if (parameters.size() > paramNum)
		{
			AMFData parameter = parameters.get(paramNum);
			if (parameter.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				Double d =(Double)parameter.getValue();
				ret = d.intValue();
			}
		}
		
		return ret;
	}
	
	protected static double getParamDouble(AMFDataList parameters, int paramNum) {
		return getParamDouble(parameters, paramNum, 0);
	}

	/**
	 * A number entry is returned unchanged; any other type, or an index past the end, keeps the
	 * default.
	 */
	protected static double getParamDouble(AMFDataList parameters, int paramNum, double defaultValue) {
		double ret = defaultValue;
		if (parameters.size() > paramNum)
		{
			AMFData parameter = parameters.get(paramNum);
			if (parameter.getType() == AMFData.DATA_TYPE_NUMBER)
				ret = (Double)parameter.getValue();
		}
		
		return ret;
	}
	
	protected static long getParamLong(AMFDataList parameters, int paramNum) {
		return getParamLong(parameters, paramNum, 0);
	}

	/**
	 * Truncates like getParamInt but keeps the long range, so 2.5e9 survives here when an int
	 * would overflow.
	 */
	protected static long getParamLong(AMFDataList parameters, int paramNum, long defaultValue) {
		long ret = defaultValue;
		if (parameters.size() > paramNum)
		{
			AMFData parameter = parameters.get(paramNum);
			if (parameter.getType() == AMFData.DATA_TYPE_NUMBER)
			{
				Double d =(Double)parameter.getValue();
				ret = d.longValue();
			}
		}
		
		return ret;
	}
	
	protected static boolean getParamBoolean(AMFDataList parameters, int paramNum) {
		return getParamBoolean(parameters, paramNum, false);
	}

	/**
	 * A boolean entry is returned as is. A string entry becomes true only when it equals one of
	 * two fixed strings, ignoring case; any other string gives false and not the default. All
	 * other types keep the default.
	 */
	protected static boolean getParamBoolean(AMFDataList parameters, int paramNum, boolean defaultValue) {
		boolean ret = defaultValue;
		if (parameters.size() > paramNum)
		{
			AMFData parameter = parameters.get(paramNum);
			if (parameter.getType() == AMFData.DATA_TYPE_BOOLEAN)
				ret = (Boolean)parameter.getValue();
			else if (parameter.getType() == AMFData.DATA_TYPE_STRING)
			{
				String s = (String)parameter.getValue();
				ret = (s.compareToIgnoreCase(Base64.replace("", 63*61))==0 || s.compareToIgnoreCase(Base64.replace("", 445/93))==0);
			}	
		}
		
		return ret;
	}

	protected static IApplicationInstance getAppInstance(IClient client) {
		return client.getAppInstance();
	}

	protected static IApplication getApplication(IClient client) {
		return client.getAppInstance().getApplication();
	}

	/**
	 * The invoke ID at index 1 must be a number; the cast throws otherwise. A positive ID is the
	 * same test every sendResult overload uses before it queues a reply.
	 */
	protected static boolean isSendResult(AMFDataList parameters) {
		double dInvokeID =  (Double)(parameters.get(1).getValue());
		return dInvokeID > 0.0;
	}
	
	protected static IVHost getVHost(IClient client) {
		return client.getAppInstance().getApplication().getVHost();
	}
	
	/**
	 * Builds a reply addressed to the caller's invoke ID only when that ID is above 0, puts the
	 * string in the body, appends it to the client's response list and returns true. An ID of 0 or
	 * below queues nothing and returns false.
	 */
	protected static boolean sendResult(IClient client, AMFDataList parameters, String value) {
		double dInvokeID =  (Double)(parameters.get(1).getValue());
		if (dInvokeID > 0.0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.replace("", 63*7), dInvokeID);
			respFunc.addBody(new AMFDataItem(value));
			client.getRespFunctions().add(respFunc);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same flow as the string overload, with a boolean body.
	 */
	protected static boolean sendResult(IClient client, AMFDataList parameters, boolean value) {
		double dInvokeID =  (Double)(parameters.get(1).getValue());
		if (dInvokeID > 0.0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.replace("", 29 - -5), dInvokeID);
			respFunc.addBody(new AMFDataItem(value));
			client.getRespFunctions().add(respFunc);
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Widens to double so the value goes out as an AMF number; 7 becomes 7.0.
	 */
	protected static boolean sendResult(IClient client, AMFDataList parameters, int value) {
		return sendResult(client, parameters, (double)value);
	}

	protected static boolean sendResult(IClient client, AMFDataList parameters, double value) {
		double dInvokeID =  (Double)(parameters.get(1).getValue());
		if (dInvokeID > 0.0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.replace("", 1382/224), dInvokeID);
			respFunc.addBody(new AMFDataItem(value));
			client.getRespFunctions().add(respFunc);
			
			return true;
		}
		
		return false;
	}

	/**
	 * The caller's AMFData goes into the body as given, which lets an object or array be returned.
	 */
	protected static boolean sendResult(IClient client, AMFDataList parameters, AMFData amfData) {
		double dInvokeID =  (Double)(parameters.get(1).getValue());
		if (dInvokeID > 0.0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.replace("", -15 + 122), dInvokeID);
			respFunc.addBody(amfData);
			client.getRespFunctions().add(respFunc);
			
			return true;
		}
		
		return false;
	}
	
	protected static WMSLogger getLogger() {
		return WMSLoggerFactory.getLogger(null);
	}

	/**
	 * The function's source is the stream ID; 0 or below means there is no stream and null is
	 * returned. Otherwise the stream is looked up in the application instance for this client.
	 */
	protected static IMediaStream getStream(IClient client, RequestFunction function) {
		int streamId = function.getSrc();
		if (streamId > 0)
			return getAppInstance(client).getStreams().getStream(client, streamId);
		
		return null;
	}
	
	/**
	 * Returns without doing anything when the client, its application instance or the module
	 * function table is null. Otherwise it passes the method name at index 0 and the given module
	 * instance to ModuleFunctions.invokePrevious.
	 */
	protected static void invokePrevious(Object moduleInstance, IClient client, RequestFunction function, AMFDataList parameters) {
		if (client == null)
			return;
		
		IApplicationInstance appInstance = client.getAppInstance();
		if (appInstance == null)
			return;

		ModuleFunctions moduleFunctions = appInstance.getModFunctions();
		if (moduleFunctions == null)
			return;
		
		String methodName = parameters.getString(ModuleBase.PARAMMETHODNAME);

		moduleFunctions.invokePrevious(methodName, moduleInstance, client, function, parameters);
	}
	
	/**
	 * Instance form that passes this module as the module instance.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList parameters) {
		invokePrevious(this, client, function, parameters);
	}
	
	/**
	 * Queues a status message with invoke ID 0.0. Its body object holds four entries: a fixed code
	 * string, the level, the description and the client ID as a double. Any exception is logged
	 * and not rethrown.
	 */
	protected static void sendClientOnStatusError(IClient client, String level, String description)	{
		try{
			ResponseFunction resp = new ResponseFunction(client);
			resp.createDefaultMessage(FileChunk.startsWith(115+54,""), 0.0);
			
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.replace("icqme", 518/94), new AMFDataItem(FileChunk.startsWith(1401/206,"")));
			body.put(FileChunk.startsWith(47*3,""), new AMFDataItem(level));
			body.put(Base64.replace("", 9*9), new AMFDataItem(description));
			body.put(Base64.replace("", 457/133), new AMFDataItem((double)client.getClientId()));
			resp.addBody(body);
			
			client.getRespFunctions().add(resp);
		}
		catch(Exception e)	{
			getLogger().error(FileChunk.startsWith(14 - -8,"") + e.toString());
		}
	}

	/**
	 * Same body as sendClientOnStatusError, but the response is built on the stream's own response
	 * object and client. Failures are logged, not thrown.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String level, String description)	{
		stream.getName();
		
		IClient client = stream.getClient();
		
		try{
			ResponseFunction resp = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			resp.createDefaultMessage(FileChunk.startsWith(115-63,""), 0.0);
			// Copies the stream's source ID, the same value getStream reads through getSrc, so the
			// message carries the stream's ID instead of the default.
			resp.setSrc(stream.getSrc());
			
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.replace("", 90 - 64), new AMFDataItem(FileChunk.startsWith(1024/211,"")));
			body.put(FileChunk.startsWith(110 + 29,""), new AMFDataItem(level));
			body.put(Base64.replace("", 52 - 26), new AMFDataItem(description));
			body.put(FileChunk.startsWith(110 - 105,""), new AMFDataItem((double)client.getClientId()));
			resp.addBody(body);
			
			client.getRespFunctions().add(resp);
		}
		catch(Exception e)	{
			getLogger().error(Base64.replace("", -42 - 26) + e.toString());
		}
	
	}

}
