package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmoothStreamingMulticastAuthorizerTest
{
	@Test
	public void aGroupThatCannotBeJoinedStartsNoListener()
	{
		// a unicast address is no multicast group, so joining it fails
		SmoothStreamingMulticastAuthorizer authorizer = new SmoothStreamingMulticastAuthorizer("127.0.0.1");
		authorizer.init();
		authorizer.shutdown();
		assertEquals(Thread.State.NEW, authorizer.getState());
	}
}
