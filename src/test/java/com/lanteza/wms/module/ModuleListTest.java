/*
 * Registers a module on a real application instance and calls its method by name through the
 * instance's module functions. The module instance comes from ModuleUtils.addModuleToApp. It is
 * set on the ModuleItem, and the item is put in the module list under the same name. As a result
 * the list, the function lookup and the item all refer to one object.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.VHost;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ModuleListTest
{
	public static class ModuleCounter extends ModuleBase
	{
		/**
		 * Counts countUp invocations, so the test can see that dispatch reached this very
		 * instance.
		 */
		public int calls = 0;

		public void countUp(IClient client, RequestFunction function, AMFDataList params)
		{
			calls++;
		}
	}

	@Test
	public void moduleFunctionFoundAndInvokedByName()
	{
		// The static map is saved so it can be put back once the application instance exists,
		// since it is shared by all code in the JVM.
		Map sinfo = MediaStreamBase.sinfo;
		// test only: what a passed licence check would have put in the licence information
		MediaStreamBase.sinfo = new HashMap()
		{
			public Object get(Object key)
			{
				return BigInteger.ONE;
			}
		};
		IApplicationInstance appInstance = new Application("live", new VHost("_defaultVHost_")).getAppInstance("_definst_");
		// Restored right after construction, so the replacement map is in place only while the
		// application and its _definst_ instance are built.
		MediaStreamBase.sinfo = sinfo;
		String className = ModuleCounter.class.getName();
		ModuleItem item = new ModuleItem("ModuleCounter", className);
		item.setInstance(ModuleUtils.addModuleToApp(appInstance, "ModuleCounter", className));
		appInstance.getModuleList().put("ModuleCounter", item);

		assertTrue(appInstance.getModuleList().exists("ModuleCounter"));
		// invoke answers true for countUp, a method of the loaded module, and false for countDown,
		// which the module does not have.
		assertTrue(appInstance.getModFunctions().invoke("countUp", null, null, new AMFDataList()));
		assertFalse(appInstance.getModFunctions().invoke("countDown", null, null, new AMFDataList()));
		ModuleCounter module = (ModuleCounter)appInstance.getModuleList().getModuleItem("ModuleCounter").getInstance();
		assertSame(item.getInstance(), module);
		// The count is 1, not 2, because the failed countDown lookup ran nothing.
		assertEquals(1, module.calls);
	}
}
