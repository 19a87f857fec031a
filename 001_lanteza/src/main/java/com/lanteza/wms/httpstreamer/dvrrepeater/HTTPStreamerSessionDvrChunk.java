/*
 * Session type for DVR chunk HTTP streaming: the constructor sets fixed connection type, session
 * protocol and timeout values on the base session, and updateLoggingValues adds one global log
 * value after the base values.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase
{

	private static final Class<HTTPStreamerSessionDvrChunk> logClass = HTTPStreamerSessionDvrChunk.class;
	
	public HTTPStreamerSessionDvrChunk()
	{
		super();
		connectionHolder.setConnectionType(7);
		setSessionProtocol(5);
		setSessionTimeout(20000);
	}
	
	
	@Override
	public void shutdown()
	{
		super.shutdown();
	}
	
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(41 * 3, ""), "");
		
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}
	
	

}
