/*
 * Checks that sendAMF3 on a stream reaches the callback registered under the same name, typed as a
 * data message. The application instance is a proxy that returns fresh properties and null for
 * every other call.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MediaStreamTest
{
	@Test
	public void sendAMF3ReachesTheCallbackAsADataMessage()
	{
		IApplicationInstance appInstance = (IApplicationInstance)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IApplicationInstance.class },
			(proxy, method, args) -> method.getReturnType() == WMSProperties.class ? new WMSProperties() : null);
		MediaStream stream = new MediaStreamDisconnected();
		stream.init(new MediaStreamMap(appInstance), 1, new WMSProperties());
		final List<String> received = new ArrayList<String>();
		// Records the function's type and params.getString(1), the text that was sent.
		stream.registerCallback("onTextData", (s, function, params) -> received.add(function.getType() + " " + params.getString(1)));

		stream.sendAMF3("onTextData", "hello");

		// 15 is the expected type of the AMF3 data message, followed by the text.
		assertEquals("[15 hello]", received.toString());
	}
}
