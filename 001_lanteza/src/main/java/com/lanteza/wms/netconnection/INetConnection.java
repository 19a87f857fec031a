/*
 * The operations of an outgoing server-to-server connection that NetConnectionAdapter and other
 * callers use: queuing calls and pings, matching their results, idle and validation timing, and
 * holding bytes and partly read functions between reads.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

public interface INetConnection
{
	public IApplicationInstance getAppInstance();

	public int getNetConnectionId();

	public int getClientId();

	public void setClientId(int clientId);

	public int getObjectEncoding();

	public String getStreamType();

	public MediaStreamMap getStreams();

	public void registerStream(IMediaStream stream);

	public void unregisterStream(IMediaStream stream);

	/**
	 * In NetConnection, connect and the other calls are only queued in getRespFunctions, and they
	 * are written once the handshake is done.
	 */
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj);

	public void call(String method, INetConnectionCallResult callResult, Object... params);

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params);

	public NetConnectionCallResults getCallResults();

	public void handleCallback(RequestFunction function);

	/**
	 * Returns the ping id that handlePingResult later reports against.
	 */
	public int ping(INetConnectionPingResult pingResult);

	public void handlePingResult(int pingId, boolean isReceived);

	public void checkPingTimeout();

	public void checkLastIdlePing();

	public void doIdle();

	public int getIdleFrequency();

	public INetConnectionIdle getIdleHandler();

	public long getLastValidateTime();

	public void setLastValidateTime(long lastValidateTime);

	public boolean isValidatingConnection();

	public void setValidatingConnection(boolean validatingConnection);

	/**
	 * NetConnectionAdapter keeps an incomplete handshake here until enough bytes are in, then
	 * clears it.
	 */
	public byte[] getLeftOverData();

	public void setLeftOverData(byte[] data, int offset, int len);

	public void clearLeftOverData();

	public Map getPartialFunctions();

	public void addPartialFunction(Integer header, RequestFunction partialFunction);

	public void clearPartialFunctions();

	public List getReqAMFObjs();

	public int getReceiveChunkSize();

	public void setReceiveChunkSize(int receiveChunkSize);

	public ResponseFunctions getRespFunctions();

	public void close();
}
