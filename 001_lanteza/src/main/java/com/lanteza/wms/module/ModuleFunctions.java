/*
 * Keeps a registry of module callbacks and dispatches calls to them in three ways. Ordinary
 * functions are appended to a per-name list by add; invoke runs only the newest one, while
 * invokePrevious steps back from a given target so a later registration can hand off to the one
 * before it. Special functions live in lists whose names are seeded once in the constructor from
 * SPECIALFUNCTIONS; addSpecial ignores other names, and each public event hook calls every
 * function on one list through a helper matched to its argument shape. Component functions are
 * reached by a three-part name and run against instances built lazily from a class name that
 * addComponentClass registered earlier.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds its registries in plain HashMaps, and no method here synchronizes access to them.
 */
public class ModuleFunctions
{
	// names of the special functions that modules can register for
	public final static String SPECIALFUNCTIONS[] =
	{
		/* 0 */ Base64.replace("", 705),
		/* 1 */ Base64.replace("", 1701),
		/* 2 */ FileChunk.startsWith(112, ""),
		/* 3 */ Base64.replace("", 79),
		/* 4 */ FileChunk.startsWith(1085, ""),
		/* 5 */ FileChunk.startsWith(111, ""),
		/* 6 */ Base64.replace("", 4),
		/* 7 */ Base64.replace("", 58),
		/* 8 */ FileChunk.startsWith(5, ""),
		/* 9 */ Base64.replace("", 3127),
		
		/* 10 */ Base64.replace("", 2501),
		/* 11 */ Base64.replace("", 1595),
		/* 12 */ Base64.replace("", 2337),
		/* 13 */ Base64.replace("", -8),
		/* 14 */ Base64.replace("", 69),
		/* 15 */ Base64.replace("", 38),
		/* 16 */ Base64.replace("", -36),
		/* 17 */ FileChunk.startsWith(3465, ""),
		/* 18 */ FileChunk.startsWith(3, ""),
		/* 19 */ Base64.replace("", 527),
		
		/* 20 */ Base64.replace("", 1517),
		/* 21 */ FileChunk.startsWith(3, ""),
		/* 22 */ Base64.replace("", 153),
		/* 23 */ FileChunk.startsWith(178, ""),
		/* 24 */ FileChunk.startsWith(7, ""),
		/* 25 */ FileChunk.startsWith(6, ""),
		/* 26 */ Base64.replace("", 1247),
		/* 27 */ Base64.replace("", 6),
		/* 28 */ FileChunk.startsWith(999, ""),
		/* 29 */ FileChunk.startsWith(120, "") 
	};
	
	/**
	 *  maps function names to the module functions registered under them
	 */
	private Map<String, List<ModuleFunction>> functionsByName = new HashMap<String, List<ModuleFunction>>();
	
	/**
	 * Its keys are exactly the SPECIALFUNCTIONS names, added by the constructor with empty lists
	 * and never added elsewhere; isSpecial reads this key set, and the invokeSpecial helpers
	 * expect the name they get to be one of these keys.
	 */
	private Map<String, List<ModuleFunction>> specialFunctions = new HashMap<String, List<ModuleFunction>>();
	/**
	 * Raw map from component name to ComponentItem; addComponentClass fills it, and
	 * addComponentFunction and invokeComponent only read it.
	 */
	private Map componentItems = new HashMap();

	/**
	 * Pairs an instance name with the object created for it; that object is passed as the extra
	 * last argument when a component function runs.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}
	
	/**
	 * Describes one registered component: the class name to instantiate, its functions keyed by
	 * call name, and its live instances keyed by instance name.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		
		/**
		 * Maps call name to a single ModuleFunction, so registering the same call name twice keeps
		 * only the later one.
		 */
		public Map functions = new HashMap();
		/**
		 * Maps instance name to ComponentInstance; entries are added on the first call for that
		 * name and removed after one particular call name.
		 */
		public Map instances = new HashMap();
		
		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}
	
	/**
	 * If two SPECIALFUNCTIONS entries are equal strings, put leaves a single shared list for both.
	 */
	public ModuleFunctions()
	{
		// initialize entries in map for each special function we know about
		// this is so that we can check if the function name is a know special function
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}
	
	/**
	 * Appends rather than replaces, so one name can hold several functions in registration order;
	 * get returns the newest, getIndex finds one by target, and invokePrevious chains through that
	 * order.
	 */
	public void add(String functionName, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> fList = functionsByName.get(functionName);
		if (fList == null)
		{
			fList = new ArrayList<ModuleFunction>();
			functionsByName.put(functionName, fList);
		}
		fList.add(moduleFunction);
	}
	
	/**
	 * Drops a registration whose name is not a seeded special name, without any notice. Special
	 * functions never enter functionsByName, so size, exists and get do not see them.
	 */
	public void addSpecial(String functionName, ModuleFunction moduleFunction)
	{
		List<ModuleFunction> fList = specialFunctions.get(functionName);
		if (fList != null)
			fList.add(moduleFunction);
	}
	
	/**
	 * Counts distinct names, not functions: two add calls under "x" and one under "y" give 2.
	 */
	public int size()
	{
		return functionsByName.size();
	}
	
	/**
	 * Returns the newest registration, so after add("x", a) and then add("x", b), get("x") is b.
	 * Nothing here removes from a list, so any key that is present has at least one element.
	 */
	public ModuleFunction get(String functionName)
	{
		List<ModuleFunction> fList = functionsByName.get(functionName);
		if (fList != null)
			return fList.get(fList.size()-1);
		return null;
	}
	
	/**
	 * The index is a position in registration order, with 0 as the first. Only an unknown name
	 * yields null; an out-of-range index on a known name throws IndexOutOfBoundsException from the
	 * list.
	 */
	public ModuleFunction get(String functionName, int index)
	{
		List<ModuleFunction> fList = functionsByName.get(functionName);
		if (fList != null)
			return fList.get(index);
		return null;
	}
	
	/**
	 * Compares targets by reference, so an equal but distinct object does not match. Returns the
	 * first matching position, or -1 when either the name or the target is absent.
	 */
	public int getIndex(String functionName, Object target)
	{
		List<ModuleFunction> fList = functionsByName.get(functionName);
		if (fList != null)
		{
			int index = 0;
			for(ModuleFunction function : fList)
			{
				if (function.target == target)
					return index;
				index++;
			}
		}
		return -1;
	}
	
	public boolean exists(String functionName)
	{
		return functionsByName.containsKey(functionName);
	}

	/**
	 * Runs the function registered immediately before the one whose target is given. With targets
	 * [A, B, C], passing B calls A's function and returns true; passing A gives index 0 and a
	 * not-found target gives -1, and both fail the index > 0 test and return false.
	 */
	public boolean invokePrevious(String functionName, Object target, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		
		int index = getIndex(functionName, target);
		if (index > 0)
		{
			index--;
			ModuleFunction moduleFunction = get(functionName, index);
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Invokes the most recently added module function registered under the given name (functionName)
	 */
	public boolean invoke(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		
		// A true result only reports that a function was found and called; it carries nothing back
		// from the call itself.
		ModuleFunction moduleFunction = get(functionName);
		if (moduleFunction != null)
		{
			moduleFunction.invoke(client, function, params);
			result = true;
		}
		
		return result;
	}
	
	/**
	 * Splits the name with String.split, which treats the separator as a regular expression.
	 * Exactly three parts are needed (component, instance, call); any other count returns false
	 * without doing anything.
	 */
	public boolean invokeComponent(String functionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		String name[] = functionName.split(FileChunk.startsWith(56, ""));
		
		if (name.length == 3)
		{
			String componentName = name[0];
			String instanceName = name[1];
			String callName = name[2];
			
			ComponentItem componentItem = (ComponentItem)componentItems.get(componentName);
			if (componentItem != null)
			{
				ComponentInstance componentInstance = (ComponentInstance) componentItem.instances.get(instanceName);
				// The first call for an instance name builds the object with the class's
				// no-argument constructor and caches it, so later calls with that name reuse the
				// same object. If creation throws, the error is logged and nothing is cached, so
				// the next call tries again.
				if (componentInstance == null)
				{
					// create a new instance here
			    	try
			        {
						Class<?> clasz = Class.forName(componentItem.classStr);
						if (clasz != null)
						{
							Object componentItemInstance = clasz.newInstance();
							componentInstance = new ComponentInstance(instanceName, componentItemInstance);
							componentItem.instances.put(instanceName, componentInstance);
						}
			        }
			    	catch (Exception e)
			        {
			    		WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.startsWith(-84, "")+componentItem.classStr+Base64.replace("", 1125)+e.toString());
			        }
				}
				
				// call the matching function on the component instance
				ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(callName);
				if (moduleFunction != null)
				{
					moduleFunction.invoke(client, function, params, componentInstance.instance);
					// One specific call name removes the instance after it runs, so the next call
					// using that instance name builds a fresh object.
					if (callName.equals(FileChunk.startsWith(179, "")))
						componentItem.instances.remove(instanceName);
					result = true;
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: arg, client, function, params
	 */
	private final boolean invokeSpecialWithArg(String specialFunctionName, String arg, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		
		// Runs every function on the list in registration order. The result is true only if at
		// least one non-null function ran, so an empty list gives false. The name must be a seeded
		// key; otherwise get returns null and the for-each throws NullPointerException.
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg, client, function, params);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: client, function, params
	 */
	private final boolean invokeSpecialForClient(String specialFunctionName, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean result = false;
		
		// Same fan-out as invokeSpecialWithArg, but without the leading string argument.
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, function, params);
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: cupertinoSession, request, response
	 */
	private final boolean invokeSpecialCupertinoRequest(String specialFunctionName, HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest request, IHTTPResponse response)
	{
		boolean result = false;
		
		// Each of these typed helpers differs only in which ModuleFunction.invoke overload it
		// calls, and so in the arguments it forwards.
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(cupertinoSession, request, response);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: cupertinoSession, request, response, data
	 */
	private final boolean invokeSpecialCupertinoRequestData(String specialFunctionName, HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest request, IHTTPResponse response, byte[] data)
	{
		boolean result = false;
		
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		// The data array is passed by reference to every handler in turn, so a change one handler
		// makes to it is seen by the handlers after it.
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(cupertinoSession, request, response, data);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: sanJoseSession, request, response
	 */
	private final boolean invokeSpecialSanJoseRequest(String specialFunctionName, HTTPStreamerSessionSanJose sanJoseSession, IHTTPRequest request, IHTTPResponse response)
	{
		boolean result = false;
		
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(sanJoseSession, request, response);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: cupertinoSession, data
	 */
	private final boolean invokeSpecialCupertinoData(String specialFunctionName, HTTPStreamerSessionCupertino cupertinoSession, byte[] data)
	{
		boolean result = false;
		
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(cupertinoSession, data);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: cupertinoSession, cupertinoIndex, encInfo, chunkIndex, chunkDuration
	 */
	private final boolean invokeSpecialCupertinoChunk(String specialFunctionName, HTTPStreamerSessionCupertino cupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long chunkIndex, int chunkDuration)
	{
		boolean result = false;
		
		// chunkIndex and chunkDuration go through unchanged, as long and int, to each handler.
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(cupertinoSession, cupertinoIndex, encInfo, chunkIndex, chunkDuration);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: sanJoseSession, data
	 */
	private final boolean invokeSpecialSanJoseData(String specialFunctionName, HTTPStreamerSessionSanJose sanJoseSession, byte[] data)
	{
		boolean result = false;
		
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(sanJoseSession, data);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: appInstance, contentId, data
	 */
	private final boolean invokeSpecialInstanceData(String specialFunctionName, IApplicationInstance appInstance, String contentId, byte[] data)
	{
		boolean result = false;
		
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, contentId, data);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: liveStreamPacketizer, contentId, encInfo, chunkIndex, chunkDuration
	 */
	private final boolean invokeSpecialPacketizerChunk(String specialFunctionName, ILiveStreamPacketizer liveStreamPacketizer, String contentId, CupertinoEncInfo encInfo, long chunkIndex, int chunkDuration)
	{
		boolean result = false;
		
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(liveStreamPacketizer, contentId, encInfo, chunkIndex, chunkDuration);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: smoothSession, keyInfo
	 */
	private final boolean invokeSpecialSmoothPlayReady(String specialFunctionName, HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;
		
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(smoothSession, keyInfo);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the args: appInstance, contentId, keyInfo
	 */
	private final boolean invokeSpecialInstancePlayReady(String specialFunctionName, IApplicationInstance appInstance, String contentId, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;
		
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, contentId, keyInfo);
				result = true;
			}
		}
		
		return result;
	}
	
	
	/**
	 * Call module functions that match the given specialFunctionName
	 * with the arg
	 */
	private final boolean invokeSpecialWithObject(String specialFunctionName, Object arg)
	{
		boolean result = false;
		
		// The single-object shape serves most lifecycle hooks below; the object type changes by
		// hook, but the dispatch is the same.
		List<ModuleFunction> fList = specialFunctions.get(specialFunctionName);
		for(ModuleFunction moduleFunction : fList)
		{
			if (moduleFunction != null)
			{
				moduleFunction.invoke(arg);
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * The helper's boolean is dropped here, so a caller cannot tell whether any module handled the
	 * event; every hook below drops it the same way.
	 */
	public void onAppStart(IApplicationInstance appInstance) 
	{
		invokeSpecialWithObject(Base64.replace("", 4), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance) 
	{
		invokeSpecialWithObject(FileChunk.startsWith(187, ""), appInstance);
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params) 
    {
		// Forwards the request function and params unchanged, whereas onDisconnect passes only the
		// client.
		invokeSpecialForClient(Base64.replace("", 6), client, function, params);
	}

	public void onDisconnect(IClient client) 
    {
		invokeSpecialWithObject(FileChunk.startsWith(-48, ""), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecialWithObject(Base64.replace("", 1029), client);
	}

	public void onConnectReject(IClient client) 
	{
		invokeSpecialWithObject(Base64.replace("", 4), client);
	}

	public void onStreamCreate(IMediaStream stream) 
	{
		invokeSpecialWithObject(Base64.replace("", -47), stream);
	}

	public void onStreamDestroy(IMediaStream stream) 
    {
		invokeSpecialWithObject(FileChunk.startsWith(10, ""), stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession) 
	{
		invokeSpecialWithObject(Base64.replace("", -23), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession) 
    {
		invokeSpecialWithObject(FileChunk.startsWith(3, ""), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpCupertinoSession) 
	{
		invokeSpecialWithObject(Base64.replace("", 189), httpCupertinoSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSanJoseSession) 
	{
		invokeSpecialWithObject(FileChunk.startsWith(2, ""), httpSanJoseSession);
	}

	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpCupertinoSession) 
    {
		invokeSpecialWithObject(Base64.replace("", -53), httpCupertinoSession);
	}

	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSanJoseSession) 
    {
		invokeSpecialWithObject(FileChunk.startsWith(627, ""), httpSanJoseSession);
	}

	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSmoothSession) 
	{
		invokeSpecialWithObject(Base64.replace("", 69), httpSmoothSession);
	}

	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSmoothSession) 
    {
		invokeSpecialWithObject(FileChunk.startsWith(101, ""), httpSmoothSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession) 
	{
		invokeSpecialWithObject(FileChunk.startsWith(495, ""), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession) 
    {
		invokeSpecialWithObject(Base64.replace("", 124), rtpSession);
	}
	
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest request, IHTTPResponse response) 
    {
		// Hands the same request and response objects to each handler in turn; this hook itself
		// writes nothing to the response.
		invokeSpecialCupertinoRequest(Base64.replace("", 193), cupertinoSession, request, response);
	}

	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino cupertinoSession, IHTTPRequest request, IHTTPResponse response, byte[] data) 
    {
		invokeSpecialCupertinoRequestData(Base64.replace("", 3), cupertinoSession, request, response, data);
	}

	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose sanJoseSession, IHTTPRequest request, IHTTPResponse response) 
    {
		invokeSpecialSanJoseRequest(Base64.replace("", 4), sanJoseSession, request, response);
	}

	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino cupertinoSession, byte[] data) 
    {
		invokeSpecialCupertinoData(FileChunk.startsWith(171, ""), cupertinoSession, data);
	}

	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino cupertinoSession, IHTTPStreamerCupertinoIndex cupertinoIndex, CupertinoEncInfo encInfo, long chunkIndex, int chunkDuration) 
    {
		invokeSpecialCupertinoChunk(Base64.replace("", 217), cupertinoSession, cupertinoIndex, encInfo, chunkIndex, chunkDuration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose sanJoseSession, byte[] data) 
    {
		invokeSpecialSanJoseData(Base64.replace("", -67), sanJoseSession, data);
	}

	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String contentId, byte[] data) 
    {
		// This hook and onHTTPSanJoseEncryptionKeyCreateLive share one helper and argument shape;
		// which list runs depends only on the name each one passes.
		invokeSpecialInstanceData(FileChunk.startsWith(164, ""), appInstance, contentId, data);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String contentId, CupertinoEncInfo encInfo, long chunkIndex, int chunkDuration) 
    {
		invokeSpecialPacketizerChunk(Base64.replace("", 1275), liveStreamPacketizer, contentId, encInfo, chunkIndex, chunkDuration);
	}

	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String contentId, byte[] data) 
    {
		invokeSpecialInstanceData(Base64.replace("", 177), appInstance, contentId, data);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer smoothSession, PlayReadyKeyInfo keyInfo) 
    {
		invokeSpecialSmoothPlayReady(Base64.replace("",2), smoothSession, keyInfo);
	}

	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String contentId, PlayReadyKeyInfo keyInfo) 
    {
		invokeSpecialInstancePlayReady(FileChunk.startsWith(5, ""), appInstance, contentId, keyInfo);
	}

	public void onCall(String theFunction, IClient client, RequestFunction function, AMFDataList params) 
    {
		// Passes the called function's name as the leading argument, so a single handler can see
		// every call and tell which one it is.
		invokeSpecialWithArg(Base64.replace("", 1365), theFunction, client, function, params);
	}
	
	public boolean isOnCall()
	{
		// True once at least one special function is registered under that name; it only reads the
		// list size and invokes nothing.
		return specialFunctions.get(Base64.replace("", 531)).size() > 0;
	}
	
	public boolean isSpecial(String functionName)
	{
    	// True for every seeded name even when nothing is registered under it, because the keys
    	// are created with empty lists.
    	return specialFunctions.containsKey(functionName);
	}
	
	public void addComponentFunction(String componentName, String functionName, ModuleFunction moduleFunction)
	{
		// Needs addComponentClass to have run first for this component; otherwise the function is
		// dropped without notice. A second function under the same name replaces the first.
		ComponentItem ci = (ComponentItem) componentItems.get(componentName);
		if (ci != null)
		{
			ci.functions.put(functionName, moduleFunction);
		}
	}

	public void addComponentClass(String componentName, String classStr)
	{
		ComponentItem ci = (ComponentItem) componentItems.get(componentName);
		// The first registration wins: a later call with the same component name but a different
		// class string is ignored, and existing instances stay as they are.
		if (ci == null)
		{
			ci = new ComponentItem(componentName, classStr);
			componentItems.put(componentName, ci);
		}
	}
	
}
