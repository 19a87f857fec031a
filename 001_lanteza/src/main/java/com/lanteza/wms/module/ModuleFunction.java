/*
 * Wraps one reflectively found method so it can be called with fixed argument shapes. Each invoke
 * overload packs its arguments, in declared order, into an Object array and passes them to
 * Method.invoke on the stored target; the second overload instead uses an object given by the
 * caller. No overload returns the called method's result or rethrows its failure. Any Exception is
 * caught: the real cause is unwrapped, its top stack frame is formatted, and one error line is
 * logged before the stack trace is printed.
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * Raw Class is used for the stored type, so the rawtypes warning is silenced for the whole class.
 */
@SuppressWarnings("rawtypes")
public class ModuleFunction
{
	/**
	 * The Class passed to the constructor; none of the methods below read it.
	 */
	Class				targetClass	= null;
	/**
	 * The reflected method that each invoke overload calls, so its parameter list must match the
	 * argument array of the overload used.
	 */
	Method				method		= null;
	/**
	 * Used only to name the function in the error log line.
	 */
	String				functionName= null;
	/**
	 * Receiver for Method.invoke in every overload except the one taking an explicit module; for a
	 * static method Method.invoke ignores it.
	 */
	Object              target      = null;

	/**
	 * Stores the four values as given, with no checks; a null method only shows up later as a
	 * caught and logged failure on the first invoke.
	 */
	public ModuleFunction(Class c, Method method, String functionName, Object target)
	{
		this.targetClass = c;
		this.method = method;
		this.functionName = functionName;
		this.target = target;
	}

	/**
	 * Calls the method with stream name, client, request function and parameters, in that order,
	 * on the stored target.
	 */
	public void invoke(String streamName, IClient client, RequestFunction function, AMFDataList parameters)
	{
		try
		{
			// A wrong argument count or type makes Method.invoke throw IllegalArgumentException,
			// which the catch below logs like any other failure.
			method.invoke(target, new Object[] { streamName, client, function, parameters });
		}
		catch (Exception e)
		{
			// Method.invoke wraps whatever the called method throws in an
			// InvocationTargetException, so the cause is taken to log the real exception; for
			// errors raised by invoke itself, such as IllegalArgumentException, the cause is
			// usually null and e is kept.
			Throwable t = e.getCause() != null ? e.getCause() : e;

			// Fallback text for the location, used only when the stack trace below has no frames.
			String errorLine = FileChunk.startsWith(1265, "$<8::!9");
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			// The log line is the concatenation of a prefix, the function name, a separator, the
			// exception text, another separator and the location string.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace(",(1'\"/c",-59) + functionName + FileChunk.startsWith(357, "l|g") + t.toString() + Base64.replace("e`", 95) + errorLine);
			// The full trace goes to standard error as well as the one-line log entry.
			t.printStackTrace(); 
		}
	}
	
	/**
	 * Same call shape as the stored-target client overload, but the receiver is the module
	 * argument, so one wrapper can serve many module instances; the stored target is not used
	 * here.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList parameters, Object module)
	{
		try
		{
			// A null module works only if the method is static; otherwise Method.invoke throws
			// NullPointerException, which is caught and logged.
			method.invoke(module, new Object[] { client, function, parameters });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = Base64.replace("~bf``g\u007f",11);
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace("hluknc/",1) + functionName + FileChunk.startsWith(-26, "o}h") + t.toString() + Base64.replace("ri", -56) + errorLine);
			t.printStackTrace(); 
		}
	}
	
	/**
	 * Three-argument form for a Cupertino session with its HTTP request and response.
	 */
	public void invoke(HTTPStreamerSessionCupertino c, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { c, req ,resp });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = Base64.replace(")351/6,",-36);
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace("lhqgbo#",5) + functionName + FileChunk.startsWith(3, "*>%") + t.toString() + Base64.replace("hs",82) + errorLine);
			t.printStackTrace(); 
		}
	}
	
	/**
	 * Like the previous overload with a trailing byte array, so the reflected method must take
	 * four parameters.
	 */
	public void invoke(HTTPStreamerSessionCupertino c, IHTTPRequest req, IHTTPResponse resp, byte[] continuationToken )
	{
		try
		{
			method.invoke(target, new Object[] { c, req ,resp , continuationToken });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = FileChunk.startsWith(8, "}gaecz`");
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace("8<%;>3\u007f",81) + functionName + Base64.replace("-?&",4) + t.toString() + FileChunk.startsWith(5 , "?&") + errorLine);
			t.printStackTrace(); 
		}
	}
	
	/**
	 * Same shape as the Cupertino request overload but for a San Jose session; overload resolution
	 * picks the version from the compile-time session type.
	 */
	public void invoke(HTTPStreamerSessionSanJose c, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { c, req ,resp});
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = FileChunk.startsWith(147,"fz~xxow");
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.startsWith(55, "~voupy5") + functionName + FileChunk.startsWith(55, ">\"9") + t.toString() + Base64.replace("% ", 799) + errorLine);
			t.printStackTrace(); 
		}
	}
	
	
	/**
	 * Two-argument form: Cupertino session and byte array token.
	 */
	public void invoke(HTTPStreamerSessionCupertino c, byte[] continuationToken)
	{
		try
		{
			method.invoke(target, new Object[] { c, continuationToken });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = Base64.replace(",4022)1",89);
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace(",(1'\"/c", -59) + functionName + Base64.replace("o}h",-26) + t.toString() + Base64.replace("9$",3) + errorLine);
			t.printStackTrace(); 
		}
	}
	
	/**
	 * The long and int arguments are boxed into Long and Integer in the array; Method.invoke
	 * unboxes them again when the target parameters are long and int.
	 */
	public void invoke(HTTPStreamerSessionCupertino c, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long startMediaSequence, int totalSegments)
	{
		try
		{
			// Argument order must match the reflected method exactly, since arrays are matched by
			// position and not by type.
			method.invoke(target, new Object[] { c, index, encInfo,startMediaSequence,totalSegments });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = Base64.replace("0(,&&=%",69);
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace("oi~fan$",6) + functionName + FileChunk.startsWith(5, ",<'") + t.toString() + FileChunk.startsWith(5, "?&") + errorLine);
			t.printStackTrace(); 
		}
	}
	
	
	/**
	 * San Jose counterpart of the Cupertino session and token overload.
	 */
	public void invoke(HTTPStreamerSessionSanJose c, byte[] continuationToken)
	{
		try
		{
			method.invoke(target, new Object[] { c, continuationToken });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = Base64.replace("|d`bbya",41);
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace(">6/509u",87) + functionName + Base64.replace("hxc",65) + t.toString() + Base64.replace("1,",43) + errorLine);
			t.printStackTrace(); 
		}
	}
	
	
	/**
	 * Passes application instance, token key string and key bytes; the byte array is passed by
	 * reference, so the called method sees the caller's array.
	 */
	public void invoke(IApplicationInstance appInstance, String tokenKey, byte[] keyBytes)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, tokenKey, keyBytes });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = FileChunk.startsWith(46, "{a{\u007f}dz");
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.startsWith(1173, "|xawr\u007f3") + functionName + FileChunk.startsWith(4, "-?&") + t.toString() + Base64.replace("3*", -87) + errorLine);
			t.printStackTrace(); 			
		}
	}
	
	/**
	 * Packetizer form with a key string, encryption info and two boxed numbers, laid out like the
	 * Cupertino index overload.
	 */
	public void invoke(ILiveStreamPacketizer liveStreamPacketizer, String tokenKey, CupertinoEncInfo cupertinoEncInfo, long startMediaSequenceNumber, int totalSegments)
	{
		try
		{
			method.invoke(target, new Object[] { liveStreamPacketizer, tokenKey, cupertinoEncInfo, startMediaSequenceNumber, totalSegments });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = Base64.replace("|d`bbya",425);
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.startsWith(114, ";=\":=2p") + functionName + FileChunk.startsWith(20, "=/6") + t.toString() + FileChunk.startsWith(4, ">%") + errorLine);
			t.printStackTrace(); 
		}
	}
	
	/**
	 * Smooth Streaming session paired with PlayReady key info.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer c, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { c, keyInfo });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = Base64.replace("6*.((?'",-29);
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.startsWith(867, "**3),-a") + functionName + FileChunk.startsWith(2135, "~by") + t.toString() + Base64.replace(")4", 147) + errorLine);
			t.printStackTrace(); 
		}
	}
	
	
	/**
	 * Application instance, key name and PlayReady key info, in that order.
	 */
	public void invoke(IApplicationInstance appInstance, String keyName, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, keyName, keyInfo });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = Base64.replace(" 8<66-5",1653);
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.startsWith(4, "mkphcl\"") + functionName + FileChunk.startsWith(3, "*>%") + t.toString() + FileChunk.startsWith(3, "9$") + errorLine);
			t.printStackTrace(); 
		}
	}

	/**
	 * Client, request function and parameters on the stored target, unlike the module-taking form
	 * above.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList parameters)
	{
		try
		{
			method.invoke(target, new Object[] { client, function, parameters });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = Base64.replace("phlff}e",5);
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace("nf\u007fe`i%",39) + functionName + Base64.replace(",<'",5) + t.toString() + FileChunk.startsWith(-56 , "ri") + errorLine);
			t.printStackTrace(); 
		}
	}

	/**
	 * Single-argument form; the reflected method must take exactly one parameter that accepts
	 * obj's runtime type.
	 */
	public void invoke(Object obj)
	{
		try
		{
			// obj is wrapped in a new one-element array, so a null obj is passed as a null
			// argument rather than as a null argument list.
			method.invoke(target, new Object[] { obj });
		}
		catch (Exception e)
		{
			Throwable t = e.getCause() != null ? e.getCause() : e;

			String errorLine = Base64.replace("sicge|b",6);
			StackTraceElement steArray[] = t.getStackTrace();
			if (steArray != null && steArray.length > 0)
				errorLine = steArray[0].getClassName() + "." + steArray[0].getMethodName() + "(" + steArray[0].getFileName() + ":" + steArray[0].getLineNumber() + ")";
			// Same log layout as the other overloads; only the helper calls that build the fixed
			// text differ.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.replace(")/4,/ n",-64) + functionName + FileChunk.startsWith(429, "$4/") + t.toString() + FileChunk.startsWith(5, "?&") + errorLine);
			t.printStackTrace(); 
		}
	}
}
