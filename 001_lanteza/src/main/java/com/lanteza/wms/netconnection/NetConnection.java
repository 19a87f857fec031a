/*
 * Holds the client-side state of one connection: the handshake stage, the chunk sizes, the queue
 * of outgoing messages in respFunctions, the pending call and ping callbacks, and bytes carried
 * between reads. connect opens the session, and NetConnectionAdapter then drives the handshake. It
 * writes respFunctions only after stage 2, so call, callConnect and ping may be used before the
 * handshake ends; their messages wait in the queue. Ping ids and ping timeouts are measured in
 * milliseconds from construction.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

/**
 * An outgoing RTMP connection from this server to another one, opened through the virtual host's
 * NetConnectionConnection; NetConnectionAdapter runs its handshake and its traffic.
 */
public class NetConnection implements INetConnection
{
	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private int clientId = -1;
	private int objectEncoding = 0;
	/**
	 * 0 before and during connect, 1 once C0 and C1 are written, 2 once C2 is written; only stage
	 * 2 lets queued messages out.
	 */
	private int handshake = 0;
	/**
	 * Both start at 128 bytes; the send size is passed to ResponseFunctions.output when the queue
	 * is written.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private int liveRepeaterCapabilities = 0;
	/**
	 * Set at construction, not in connect: ping ids and ping timeouts count from here.
	 */
	private long connectTime = System.currentTimeMillis();
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastPingWriteId = -1;
	/**
	 * 0 at first, so checkLastIdlePing fires on its first call once an idle handler is set.
	 */
	private long lastIdlePingTime = 0;

	private IoSession session = null;
	private IMediaStream targetStream = null;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;

	private byte[] leftOverData = null;
	private Map partialFunctions = new HashMap();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private NetConnectionCallResults callResults = new NetConnectionCallResults();
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastIoPerformance = new IOPerformanceCounter();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// Five null slots, indexes 0 to 4, so get or set at those indexes works before anything is
		// stored.
		for (int x = 0; x <= 4; x++)
			reqAMFObjs.add(null);
	}

	public void connect(String host, int port, int timeoutMillis, INetConnectionCallResult handshakeResult)
	{
		// Resetting handshake to 0 keeps queued messages back until the new session's handshake
		// completes.
		this.handshakeResult = handshakeResult;
		this.handshake = 0;
		// The session comes from the virtual host's NetConnectionConnection;
		// appInstance.getVHost() must be a VHost, or the cast throws ClassCastException.
		this.session = ((VHost)appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, timeoutMillis);
	}

	public IoSession getSession()
	{
		return session;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public String getStreamType()
	{
		return appInstance.getStreamType();
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			// Duplicates are kept; unregisterStream removes one occurrence at a time.
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	int getHandshake()
	{
		return handshake;
	}

	void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectObj)
	{
		callInternal("connect", callResult, 0, new AMFData[]{connectObj});
	}

	public void call(String method, INetConnectionCallResult callResult, Object... params)
	{
		callInternal(method, callResult, 0, AMFUtils.convertParams(params));
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		// A null stream sends on source 0, the same as the call without a stream.
		callInternal(method, callResult, stream == null ? 0 : stream.getSrc(), AMFUtils.convertParams(params));
	}

	private final void callInternal(String method, INetConnectionCallResult callResult, int src, AMFData[] params)
	{
		// 0 means no result is expected; with a callback, callResults.add supplies the invoke id
		// written into the message, so the callback can be matched later.
		double invokeId = 0.0;
		if (callResult != null)
			invokeId = callResults.add(callResult);
		ResponseFunction resp = new ResponseFunction(this);
		resp.createDefaultMessage(method, invokeId);
		resp.setRetAMFNumber(4);
		resp.setSrc(src);
		resp.setTimecode(0);
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				resp.addBody(params[i]);
		}
		// Only queued; NetConnectionAdapter.service writes it on a later call once the handshake
		// is at 2.
		respFunctions.add(resp);
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public void handleCallback(RequestFunction function)
	{
		// Incoming callbacks are only logged at debug level.
		WMSLoggerFactory.getLogger(NetConnection.class).debug(function.toString());
	}

	public int ping(INetConnectionPingResult pingResult)
	{
		// The id is the time since construction cut to 32 bits, so past 2^31 ms it turns negative
		// as an int.
		long elapsed = System.currentTimeMillis() - connectTime;
		int pingId = (int)(elapsed % 0x100000000L);
		// A clash with a pending id moves on one millisecond until an id is free: if 5000 is
		// pending, 5001 is tried, and the bumped time is what gets recorded.
		while (pingResults.exists(pingId))
		{
			elapsed++;
			pingId = (int)(elapsed % 0x100000000L);
		}
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(new byte[0]);
		respFunctions.add(resp);
		pingResults.add(elapsed, pingId, pingResult);
		return pingId;
	}

	public void handlePingResult(int pingId, boolean isReceived)
	{
		pingResults.handleResult(this, pingId, isReceived);
	}

	public void checkPingTimeout()
	{
		IoSession session = this.session;
		// No timeout check while the session still has bytes scheduled for writing, so a ping
		// stuck behind them is not counted as lost; with no session it always checks.
		if (session == null || session.getScheduledWriteBytes() == 0)
			pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	public void checkLastIdlePing()
	{
		// Fires when the virtual host's idle frequency has passed since the last doIdle.
		if (idleHandler != null && System.currentTimeMillis() - lastIdlePingTime >= getIdleFrequency())
			doIdle();
	}

	public void doIdle()
	{
		IoSession session = this.session;
		// doIdle does not need an idle handler; without a session nothing fires and the idle clock
		// is not restarted.
		if (session == null)
			return;
		lastIdlePingTime = System.currentTimeMillis();
		session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public int getIdleFrequency()
	{
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		// A copy, so the caller may reuse data afterwards.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer header, RequestFunction partialFunction)
	{
		// One partly read function per Integer header; a second one for the same header replaces
		// the first.
		partialFunctions.put(header, partialFunction);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public void incrementMediaInBytes(int len)
	{
		ioPerformance.incrementMessagesIn(len);
	}

	public void addIOPerformance(IOPerformanceCounter counter)
	{
		// Adds only what came in since the previous call, then takes a snapshot: a total of 10,000
		// after a snapshot of 7,000 adds 3,000.
		counter.addDifference(ioPerformance, lastIoPerformance);
		lastIoPerformance.doSet(ioPerformance);
	}

	public void close()
	{
		// Read into a local once, so the null check and close act on the same session.
		IoSession session = this.session;
		if (session != null)
			session.close();
	}
}
