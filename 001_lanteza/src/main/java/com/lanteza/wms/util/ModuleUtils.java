/*
 * Turns configured names into working parts. decodeStreamExtension splits a stream name, and the
 * two add methods load a class by name through reflection and register its qualifying public
 * methods in the application's ModuleFunctions. Failures are logged under the module name and not
 * rethrown.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.util.Arrays;

public class ModuleUtils
{
	/**
	 * Compared with Arrays.equals, so the parameters must be exactly these types in this order;
	 * subclasses or extra parameters don't match.
	 */
	private static final Class<?>[] CALL_PARAMS = {IClient.class, RequestFunction.class, AMFDataList.class};

	/**
	 * Splits a stream name with an extension prefix ("mp4:name") into {name, extension}; without a
	 * prefix the extension is the given default. A URL scheme ("rtsp://") is no prefix.
	 */
	public static String[] decodeStreamExtension(String streamName, String defaultExt)
	{
		int pos = streamName.indexOf(':');
		if (pos > 0 && !streamName.startsWith("//", pos + 1) && streamName.lastIndexOf('/', pos) < 0)
			return new String[] {streamName.substring(pos + 1), streamName.substring(0, pos)};
		return new String[] {streamName, defaultExt};
	}

	/**
	 * Creates the module and registers its public methods with the application: a method whose
	 * name is a special function name as that function, one taking (IClient, RequestFunction,
	 * AMFDataList) as a call clients can make.
	 */
	public static Object addModuleToApp(IApplicationInstance appInstance, String modName, String modClass)
	{
		try
		{
			Class<?> c = Class.forName(modClass);
			// Needs a public no-argument constructor; otherwise the exception is logged and null
			// is returned.
			Object instance = c.newInstance();
			ModuleFunctions functions = appInstance.getModFunctions();
			for (Method method : c.getMethods())
			{
				// getMethods includes inherited public methods; those declared by Object are
				// skipped.
				if (method.getDeclaringClass() == Object.class)
					continue;
				ModuleFunction function = new ModuleFunction(c, method, method.getName(), instance);
				// The special check comes first, so a special name that also has the call
				// signature is registered only as special.
				if (functions.isSpecial(method.getName()))
					functions.addSpecial(method.getName(), function);
				else if (Arrays.equals(method.getParameterTypes(), CALL_PARAMS))
					functions.add(method.getName(), function);
			}
			return instance;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(modName + ": " + e.toString());
		}
		return null;
	}

	/**
	 * Registers a component module: its calls are made on one instance per component instance name,
	 * created when first called.
	 */
	public static void addComponentModuleToApp(IApplicationInstance appInstance, String component, String modName, String modClass)
	{
		try
		{
			Class<?> c = Class.forName(modClass);
			ModuleFunctions functions = appInstance.getModFunctions();
			functions.addComponentClass(component, modClass);
			for (Method method : c.getMethods())
			{
				// Only the call signature counts here; special names get no component
				// registration, and no instance is bound.
				if (Arrays.equals(method.getParameterTypes(), CALL_PARAMS))
					functions.addComponentFunction(component, method.getName(), new ModuleFunction(c, method, method.getName(), null));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(modName + ": " + e.toString());
		}
	}
}
