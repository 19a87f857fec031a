/*
 * Holds the server-side state of one connected session on a virtual host and drives its request
 * queue, per-stream response channels and teardown. Incoming buffers are appended by
 * addRequestData to a FIFO guarded by the clientWorker monitor, and a ClientWorker is submitted to
 * the host thread pool on demand to drain it through getNextRequestData. Outgoing messages are
 * built as ResponseFunction objects and appended to respFunctions, while played streams borrow
 * triples of AMFObj slots from respAMFObjs. shutdownClientInternal tears down in a fixed order:
 * worker, media caster subscriptions, RTP stream, open streams, shared objects, then the
 * application instance. Policy limits are resolved from the application instance first, then the
 * vhost, then a class constant.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Per-connection object that many server threads touch, so each mutable collection carries its own
 * lock rather than one lock for the whole client.
 */
public class Client implements IClient
{
	/**
	 * Step between byte-received thresholds, and also the first threshold: successive values of
	 * nextConfirmBytesReceived are 625500, 1251000, 1876500 and so on.
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;

	/**
	 * Fallback returned by getValidationFrequency only when neither appInstance nor vHost is set.
	 */
	public static final int VALIDATIONFREQUENCY = 8000;

	/**
	 * Fallback returned by getMaximumPendingWriteBytes only when neither appInstance nor vHost is
	 * set.
	 */
	public static final int MAXIMUMPENDINGWRITEBYTES = 0;

	/**
	 * Fallback of 524288 bytes returned by getMaximumPendingReadBytes when neither appInstance nor
	 * vHost is set.
	 */
	public static final int MAXIMUMPENDINGREADBYTES = 512 * 1024;

	/**
	 * Fallback returned by getMaximumSetBufferTime only when neither appInstance nor vHost is set.
	 */
	public static final int MAXIMUMSETBUFFERTIME = 0;

	/**
	 * Initial value of sendChunkSize; setSendChunkSize can change it later.
	 */
	public static final int SMALLCHUNKSIZE = 512;

	public static final int LARGECHUNKSIZE = 4096;
	/**
	 * Version string parsed by testFlashVersion and checked by isFlashMediaLiveEncoder; the
	 * default comes from a FileChunk constant until setFlashVer replaces it.
	 */
	private String flashVer = FileChunk.startsWith(-22 - -4, ""); //$NON-NLS-1$

	/**
	 * Counter handed out by incResponseIndex, which returns the value before incrementing.
	 */
	private int responseIndex = 0;

	private int lastRequestType = 0;

	/**
	 * Streams being played; the list object doubles as the lock for itself and for the
	 * response-slot bookkeeping done while adding or removing.
	 */
	private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();

	/**
	 * Streams being published; the list object is its own lock.
	 */
	private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

	/**
	 * Guards sendInProgress so that canSendData can test and set it in one step.
	 */
	private Object sendLock = new Object();

	/**
	 * True while some thread holds the right to send; claimed by canSendData and released by
	 * doneSendData.
	 */
	private boolean sendInProgress = false;

	private IVHost vHost = null;

	/**
	 * Outcome of connection checks; acceptConnection sets it true, while the reject and redirect
	 * variants set it false.
	 */
	private boolean acceptConnection = true;

	/**
	 * Description sent with the accept or reject result; reject and redirect keep the earlier
	 * value when given null.
	 */
	private AMFData acceptConnectionObj = null;

	/**
	 * Extra fields for a redirect result, created lazily by redirectConnection.
	 */
	private AMFDataObj acceptConnectionExObj = null;

	/**
	 * Set only by redirectConnection, and never cleared in this class.
	 */
	private boolean acceptConnectionExIsRedirect = false;

	/**
	 * Code string for a reject or redirect; a null code leaves the previous one in place.
	 */
	private String acceptConnectionDescription = null;

	/**
	 * Extra named values attached on accept, filled through addAcceptConnectionAttribute.
	 */
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();

	/**
	 * Used by fcSubscribe and fcUnSubscribe to look up a stream definition on the vhost; when it
	 * is null those methods use their own default type.
	 */
	private String streamType = FileChunk.startsWith(15 - 47, ""); //$NON-NLS-1$

	private String ip = FileChunk.startsWith(783 / 128, ""); //$NON-NLS-1$

	private long connectTime = 0;

	private long pingRoundTripTime = 0;

	/**
	 * This flag and the three after it act as a cache: 0 means not yet computed, a positive value
	 * means true and a negative value means false.
	 */
	private int h264CapableFlag = 0;

	private int flashVersion90115Flag = 0;

	private int flashVersion10Flag = 0;

	private int flashMediaLiveEncoderFlag = 0;

	private int liveRepeaterFlag = 0;

	private int handshake;

	private int debugDumpData = 0;

	/**
	 * Bytes kept from a previous read that did not yet make a whole unit; null means nothing is
	 * held.
	 */
	private byte[] leftOverData = null;

	/**
	 * Count stored alongside leftOverData by the four-argument setter; reset to 0 on clear.
	 */
	private int leftOverMissing = 0;

	/**
	 * Request-side AMF object slots; the constructor pre-fills indexes 0 to 4 with null.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();

	/**
	 * Starts at 128 and is replaced through setReceiveChunkSize.
	 */
	private int receiveChunkSize = 128;

	private int sendChunkSize = SMALLCHUNKSIZE;

	/**
	 * Partially received functions keyed by header; setPartialFunctions merges into this map
	 * rather than replacing it.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();

	private ResponseFunctions respFunctions = new ResponseFunctions();

	private ResponseStreams respStreams = new ResponseStreams();

	/**
	 * Response AMF object slots. Indexes 0 to 4 are fixed, with 3 and 4 created in the
	 * constructor, and each played stream gets a triple of data, audio and video slots starting at
	 * index 5.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();

	/**
	 * Maps a played stream to the first index of its triple in respAMFObjs; an absent entry means
	 * no slots.
	 */
	private Map<IMediaStream, Integer> streamRespIndex = new HashMap<IMediaStream, Integer>();

	/**
	 * Control-channel object with id 5; setObjectEncoding keeps its encoding in step with the
	 * client's.
	 */
	private AMFObj controlAMFObj = new AMFObj(5, 0);

	private byte lastHandshakeByte = 0;

	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();

	/**
	 * Snapshot of totalIOPerformance taken by the previous addIOPerformance call, used as the base
	 * of the next difference.
	 */
	private IOPerformanceCounter lastIOPerformance = null;

	/**
	 * Independent snapshot for addIOPerformance2, so the two measuring callers do not disturb each
	 * other's deltas.
	 */
	private IOPerformanceCounter lastIOPerformance2 = null;

	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Next byte total at which receipt is confirmed; advanced by CONFIRM_BYTESRECEIVED each time.
	 */
	private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;

	private IApplicationInstance appInstance = null;

	/**
	 * Time in milliseconds of the last touch, read and written only under touchLock.
	 */
	private long touchTime = 0;

	private Object touchLock = new Object();

	private boolean connected = false;

	/**
	 * FIFO of pending request buffers; every access is synchronized on clientWorker.
	 */
	private List<RequestData> requestData = null;

	private ClientWorker clientWorker = null;

	/**
	 * Stays -1 only until the constructor assigns the id.
	 */
	private int clientId = -1;

	private WMSProperties properties = new WMSProperties();

	private int lastStreamId = 0;

	private ClientCallResults callResults = new ClientCallResults();

	private ClientPingResults pingResults = new ClientPingResults();

	/**
	 * Shared objects this client is attached to, without duplicates; the list is its own lock.
	 */
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();

	/**
	 * Streams created for this client; removeOpenStreams closes each one at shutdown.
	 */
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();

	private FastPlaySettings fastPlaySettings = null;

	private boolean validatingConnection = false;

	private long lastValidateTime = 0;

	private boolean shuttingDown = false;

	private ConnectionHolder connectionHolder = new ConnectionHolder(this);

	private ElapsedTimer elapsedTime = new ElapsedTimer();

	private int bufferTime = 0;

	private String queryStr = ""; //$NON-NLS-1$

	private String referrer = ""; //$NON-NLS-1$

	private String pageUrl = ""; //$NON-NLS-1$

	private String uri = ""; //$NON-NLS-1$

	/**
	 * updateLoggingValues picks a different logging value set when this equals 3.
	 */
	private int protocol = 1;

	private boolean ssl = false;

	private boolean encrypted = false;

	private HostPort serverHostPort = null;

	/**
	 * Pending-idle flag, read and written only under immediateIdleLock.
	 */
	private boolean immediateIdle = false;

	private Object immediateIdleLock = new Object();

	private IoSession ioSession = null;

	/**
	 * Default of 500, replaced by the vhost value in the constructor and in reparentClient.
	 */
	private int idleFrequency = 500;

	private String streamVideoSampleAccess = ""; //$NON-NLS-1$

	private String streamAudioSampleAccess = ""; //$NON-NLS-1$

	private String streamReadAccess = ""; //$NON-NLS-1$

	private String streamWriteAccess = ""; //$NON-NLS-1$

	private String sharedObjectReadAccess = ""; //$NON-NLS-1$

	private String sharedObjectWriteAccess = ""; //$NON-NLS-1$

	private ClientWriteListener writeListener = new ClientWriteListener(this);

	private long timebase = 0;

	/**
	 * Number of outstanding I/O waits; a positive value makes isWaitingForIO report true.
	 */
	private int waitingForIOCount = 0;

	private Object ioWaitLock = new Object();

	/**
	 * Time the current wait was first observed by isWaitingForIO; -1 means the timer is not
	 * running, and every inc or dec resets it.
	 */
	private long waitingSince = -1;

	private String repeaterOriginUrl = null;

	private int objectEncoding = 0;

	/**
	 * Held in an AtomicReference so that get and set from different threads see the latest stream
	 * without a lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);

	private IRTMPEncrypt rtmpEncryptHandlerIn = null;

	private IRTMPEncrypt rtmpEncryptHandlerOut = null;

	private long lastPingWriteId = -1;

	private String liveStreamPacketizerList = null;

	private String liveStreamTranscoderList = null;

	private int liveRepeaterCapabilities = 0;

	private Object fcSubscribeLock = new Object();

	/**
	 * Media caster subscriptions by stream name; created lazily and accessed only under
	 * fcSubscribeLock.
	 */
	private Map<String, FCSubscribeHolder> fcSubscribeMap = null;

	private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();

	private boolean validateFMLEConnections = false;

	/**
	 * Plain counter with no lock of its own.
	 */
	private long lastReqChunkCounter = 0;

	private Object requestLock = new Object();

	/**
	 * Created lazily on the first getRequestPending call.
	 */
	private Map<Long, RequestRTMPTHolder> requestPending = null;

	/**
	 * Sequence value that starts at 1 and is changed only through setRequestRTMPTSequence.
	 */
	private long requestRTMPTSequence = 1;

	public Client(IVHost vhost, int id)
	{
		this.vHost = vhost;
		this.clientId = id;
		this.requestData = new ArrayList<RequestData>();
		this.clientWorker = new ClientWorker(this);
		this.connectTime = System.currentTimeMillis();

		// Reads the idle frequency from the vhost, so vhost must be non-null here.
		this.idleFrequency = vHost.getClientIdleFrequency();

		connectionHolder.setConnectionType(0);

		// Adds five nulls to each list, indexes 0 to 4, so that later set calls on those indexes
		// are within bounds.
		for (int x = 0; x <= 4; x++)
		{
			this.respAMFObjs.add(null);
			this.reqAMFObjs.add(null);
		}
		// Only slots 3 and 4 get objects, each with an id equal to its index; slots 0 to 2 stay
		// null, and allocateResponseSlots never hands out indexes below 5.
		this.respAMFObjs.set(3, new AMFObj(3, this.objectEncoding));
		this.respAMFObjs.set(4, new AMFObj(4, this.objectEncoding));
	}

	/**
	 * Moves the client to another vhost and takes that vhost's idle frequency; nothing else tied
	 * to the old host is changed here.
	 */
	public void reparentClient(IVHost newHost)
	{
		this.vHost = newHost;
		this.idleFrequency = vHost.getClientIdleFrequency();
	}

	/**
	 * Stores the instance before calling initClient, so the client already reports the new
	 * instance while initClient runs.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance) appInstance).initClient(this);
	}

	public int getClientId()
	{
		return this.clientId;
	}

	/**
	 * Waits for the worker to finish, for about ten seconds at most. After that it logs the worker
	 * thread's stack and interrupts it. This method does not stop the worker itself.
	 */
	private final void stopClientWorker()
	{
		if (this.clientWorker == null)
			return;

		int count = 0;
		// Checked under the same monitor that addRequestData uses, so a concurrent enqueue cannot
		// start the worker between the two reads.
		synchronized (clientWorker)
		{
			boolean isRunning = clientWorker.isRunning();
			Thread clientWorkerThread = clientWorker.getThread();
			// The worker is marked running but has no thread, meaning it was submitted and never
			// began; clearing the flag lets the next addRequestData submit it again instead of
			// waiting on a flag that nothing will clear.
			if (isRunning && clientWorkerThread == null)
			{
				// clientWorker reported to have never started
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.replace("", 921 / 237) + getClientId()); //$NON-NLS-1$
				clientWorker.setRunning(false);
				return;
			}
		}

		// Polls without holding the monitor so the worker can still take it to dequeue and finish.
		while (clientWorker.isRunning())
		{
			try
			{
				Thread.currentThread().sleep(100);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(42 + 25, "") + e.toString()); //$NON-NLS-1$
			}
			count++;
			// The break comes after the 101st sleep of 100 ms, so the wait ends after roughly 10.1
			// seconds.
			if (count > 100)
			{
				Thread clientWorkerThread = clientWorker.getThread();
				if (clientWorkerThread != null)
				{
					// thread is still running after waiting, so lets see where it is stuck
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.replace("", 705 / 191) + getClientId()); //$NON-NLS-1$
					// Each stack frame is logged at debug level before the interrupt so the
					// blocking point is recorded.
					StackTraceElement ste[] = clientWorkerThread.getStackTrace();
					if (ste != null)
					{
						for (int x = 0; x < ste.length; x++)
						{
							WMSLoggerFactory.getLogger(Client.class).debug(
									Base64.replace("", 1019 / 248) + ste[x].getClassName() + "" + ste[x].getMethodName() + FileChunk.startsWith(23 * 9, "") + ste[x].getLineNumber()); //$NON-NLS-1$
						}
					}

					try
					{
						clientWorkerThread.interrupt();
					}
					catch (Exception e3)
					{
						WMSLoggerFactory.getLogger(Client.class).error(Base64.replace("", 598 / 192) + e3.toString()); //$NON-NLS-1$
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(Client.class).debug(Base64.replace("", 560 / 115) + getClientId()); //$NON-NLS-1$
				}
				// Leaves the loop whether or not the interrupt stops the worker; the method does
				// not wait again.
				break;
			}

		}
	}

	@NoMBean
	public int getRequestDataSize()
	{
		synchronized (clientWorker)
		{
			return requestData.size();
		}
	}

	/**
	 * Enqueues one buffer and, if no worker is active, marks it running before submitting it. Both
	 * steps happen inside the monitor, so two concurrent callers submit the worker only once.
	 */
	@NoMBean
	public void addRequestData(ByteBuffer buf, int src, int amfType, List respAMFObjs)
	{
		synchronized (clientWorker)
		{
			requestData.add(new RequestData(buf, src, amfType, respAMFObjs));
			if (!clientWorker.isRunning())
			{
				ThreadPool threadPool = vHost.getThreadPool();
				clientWorker.setRunning(true);
				threadPool.execute(clientWorker);
			}
		}
	}

	/**
	 * Removes the oldest entry first; returns null when the queue is empty.
	 */
	@NoMBean
	public RequestData getNextRequestData()
	{
		RequestData requestHandler = null;
		synchronized (clientWorker)
		{
			if (requestData.size() > 0)
			{
				requestHandler = requestData.remove(0);
			}
		}

		return requestHandler;
	}

	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}

	/**
	 * Returns the base index of the stream's slot triple, or -1 when none was allocated.
	 */
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int rsid = -1;
		try
		{
			Integer rsidI = streamRespIndex.get(stream);
			if (rsidI != null)
				rsid = rsidI.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(97 - 40, "") + e.toString()); //$NON-NLS-1$		
		}
		return rsid;
	}

	/**
	 * Audio uses base plus 1; for a stream whose base is 5 that is slot 6, and an unallocated
	 * stream gives null.
	 */
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj respAMFObj = null;
		try
		{
			int rsid = getRespAFMIndex(stream);
			if (rsid >= 0)
				respAMFObj = respAMFObjs.get(rsid + 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.replace("", 66 - 59) + e.toString()); //$NON-NLS-1$		
		}
		return respAMFObj;
	}

	/**
	 * Video uses base plus 2; for base 5 that is slot 7.
	 */
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj respAMFObj = null;
		try
		{
			int rsid = getRespAFMIndex(stream);
			if (rsid >= 0)
				respAMFObj = respAMFObjs.get(rsid + 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(46 + 49, "") + e.toString()); //$NON-NLS-1$		
		}
		return respAMFObj;
	}

	/**
	 * Data uses the base index itself; for base 5 that is slot 5.
	 */
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj respAMFObj = null;
		try
		{
			int rsid = getRespAFMIndex(stream);
			if (rsid >= 0)
				respAMFObj = respAMFObjs.get(rsid + 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(-40 - -62, "") + e.toString()); //$NON-NLS-1$		
		}
		return respAMFObj;
	}

	public String getFlashVer()
	{
		return flashVer;
	}

	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}

	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}

	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}

	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}

	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}

	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}

	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}

	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}

	/**
	 * Post-increment: starting from 0, successive calls return 0, 1, 2.
	 */
	@NoMBean
	public int incResponseIndex()
	{
		int ret = responseIndex;
		responseIndex++;
		return ret;
	}

	@NoMBean
	public void resetResponseIndex()
	{
		this.responseIndex = 0;
	}

	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}

	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}

	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}

	/**
	 * Clones the running total, adds the change since the previous snapshot into the caller's
	 * counter, then keeps the clone as the next base. The caller therefore receives only the
	 * traffic since its last call, while the shared total is returned unchanged.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter measureIOPerformance)
	{
		IOPerformanceCounter measureIOPerformance2 = totalIOPerformance.clone();
		measureIOPerformance.addDifference(measureIOPerformance2, lastIOPerformance);
		lastIOPerformance = measureIOPerformance2;
		return totalIOPerformance;
	}

	/**
	 * Same delta logic as addIOPerformance, but with its own snapshot, so interleaved calls to the
	 * two methods do not reset each other's base.
	 */
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter measureIOPerformance)
	{
		IOPerformanceCounter measureIOPerformance2 = totalIOPerformance.clone();
		measureIOPerformance.addDifference(measureIOPerformance2, lastIOPerformance2);
		lastIOPerformance2 = measureIOPerformance2;
		return totalIOPerformance;
	}

	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	@NoMBean
	public long incrementTotalInBytes(long inc)
	{
		return totalIOPerformance.incrementMessagesIn(inc);
	}

	@NoMBean
	public long incrementTotalOutBytes(long inc)
	{
		return totalIOPerformance.incrementMessagesOut(inc);
	}

	@NoMBean
	public long incrementMediaOutBytes(long inc, long curMsgLen)
	{
		return mediaIOPerformance.incrementMessagesOut(inc, curMsgLen);
	}

	@NoMBean
	public long incrementMediaLossBytes(long numMessagesLost, long bytesLost)
	{
		return mediaIOPerformance.incrementMessagesLoss(numMessagesLost, bytesLost);
	}

	@NoMBean
	public long incrementTotalLossBytes(long numMessagesLost, long bytesLost)
	{
		return totalIOPerformance.incrementMessagesLoss(numMessagesLost, bytesLost);
	}

	@NoMBean
	public long incrementMediaInBytes(long inc)
	{
		return mediaIOPerformance.incrementMessagesIn(inc);
	}

	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}

	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}

	/**
	 * Moves the threshold forward one step; from 625500 it becomes 1251000.
	 */
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		this.nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return this.nextConfirmBytesReceived;
	}

	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}

	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Finds or creates a triple of response slots for a stream. It is not synchronized itself; its
	 * shown caller holds the playStreams lock.
	 */
	private final void allocateResponseSlots(IMediaStream Stream)
	{
		int found = 0;
		int x = 5;

		// check if stream has already allocated slots
		if (streamRespIndex.containsKey(Stream))
			return;

		// find answer slots on client
		for (x = 5; x <= respAMFObjs.size() - 3; x = x + 3)
		{
			if (respAMFObjs.get(x) == null)
			{
				found = 1;
				break;
			}
		}
		// When no free triple exists, x already equals the old list size, which is exactly where
		// the three appended entries begin. From 5 entries the new slots are 5, 6 and 7; from 8
		// they are 8, 9 and 10.
		if (found == 0)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		// save response slot & create answer objects
		streamRespIndex.put(Stream, new Integer(x));
		// Each AMFObj id equals its list index and uses the current object encoding.
		respAMFObjs.set(x, new AMFObj(x, this.objectEncoding));
		respAMFObjs.set(x + 1, new AMFObj(x + 1, this.objectEncoding));
		respAMFObjs.set(x + 2, new AMFObj(x + 2, this.objectEncoding));
	}

	/**
	 * Nulls the stream's triple so that allocateResponseSlots can reuse it; the list never
	 * shrinks.
	 */
	private final void releaseResponseSlots(IMediaStream stream)
	{
		try
		{
			int rsid = getRespAFMIndex(stream);
			if (rsid >= 0)
			{
				respAMFObjs.set(rsid, null);
				respAMFObjs.set(rsid + 1, null);
				respAMFObjs.set(rsid + 2, null);
			}
			streamRespIndex.remove(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.replace("", 103 + 39) + e.toString()); //$NON-NLS-1$		
		}
	}

	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized (playStreams)
		{
			playStreams.add(stream);
			allocateResponseSlots(stream);
		}
	}

	/**
	 * Asks every published stream to process its direct messages while holding publishStreams, so
	 * publishers cannot be added or removed mid-pass. Each element is cast to MediaStream.
	 */
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized (publishStreams)
		{
			if (this.publishStreams.size() > 0)
			{
				Iterator<IMediaStream> it = this.publishStreams.iterator();
				while (it.hasNext())
				{
					IMediaStream stream = it.next();
					((MediaStream) stream).processSendDirectMessages();
				}
			}
		}
	}

	/**
	 * Lets each play stream that has a player attempt playback and queues the stream on
	 * respStreams when play returns true; streams without a player are skipped.
	 */
	@NoMBean
	public int getPlayResponse()
	{
		int responseNumber = 0;
		synchronized (playStreams)
		{
			if (this.playStreams.size() > 0)
			{
				Iterator<IMediaStream> it = this.playStreams.iterator();
				while (it.hasNext())
				{
					IMediaStream playStream = it.next();
					IMediaStreamPlay player = playStream.getPlayer();
					if (player != null)
					{
						boolean isPlaying = player.play();
						if (isPlaying)
						{
							respStreams.addStreamResponse(playStream);
						}
					}
				}
			}
		}
		return responseNumber;
	}

	/**
	 * Releases the response slots even when the stream is not in the list; that release is
	 * harmless because an unallocated stream has index -1.
	 */
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized (playStreams)
			{
				int index = playStreams.indexOf(stream);
				if (index >= 0)
					playStreams.remove(index);
				releaseResponseSlots(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(59 * 19, "") + e.toString()); //$NON-NLS-1$		
		}
	}

	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}

	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		synchronized (publishStreams)
		{
			this.publishStreams.add(stream);
		}
		return;
	}

	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			synchronized (publishStreams)
			{
				this.publishStreams.remove(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(1214 / 238, "") + e.toString()); //$NON-NLS-1$
		}
		return;
	}

	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}

	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}

	@NoMBean
	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * Adds to the existing map, so entries absent from the argument are kept.
	 */
	@NoMBean
	public void setPartialFunctions(Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	@NoMBean
	public void clearPartialFunctions()
	{
		this.partialFunctions.clear();
	}

	@NoMBean
	public void addPartialFunction(Integer header, RequestFunction partialFunction)
	{
		this.partialFunctions.put(header, partialFunction);
	}

	/**
	 * Shuts the stream down while holding its stream lock, then clears the reference so a second
	 * call does nothing.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized (rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}

			setRTPStream(null);
		}
	}

	/**
	 * Teardown order matters: the worker is stopped first so that no queued request runs against
	 * half-removed state. Subscriptions, RTP and open streams are released before the application
	 * instance is told, and the session's write listeners are cleared last.
	 */
	public void shutdownClientInternal()
	{
		stopClientWorker();
		fcUnSubscribeAll();
		shutdownRTPStream();
		removeOpenStreams();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.replace("", 99 + 46), "", 200, getClientId() + ""); //$NON-NLS-1$
		removeFromSharedObjects();
		if (appInstance != null)
		{
			appInstance.shutdownClient(this);
		}
		connected = false;
		respFunctions.clear();
		if (ioSession != null)
			ioSession.clearWriteListeners();
		ioSession = null;
	}

	/**
	 * Only queues a response carrying zero bytes onto respFunctions; the state teardown itself is
	 * in shutdownClientInternal.
	 */
	public void shutdownClient()
	{
		byte[] data = new byte[0];
		ResponseFunction resp = new ResponseFunction(this);
		resp.addBytes(data);
		this.getRespFunctions().add(resp);
		return;
	}

	/**
	 * Records the current time under touchLock; doIdle calls it before and after firing idle.
	 */
	@NoMBean
	public void touch()
	{
		synchronized (touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}

	@NoMBean
	public long getTouch()
	{
		long ret = 0;
		synchronized (touchLock)
		{
			ret = touchTime;
		}
		return ret;
	}

	@NoMBean
	public void setIsConnected(boolean isConnected)
	{
		this.connected = isConnected;
	}

	public boolean isConnected()
	{
		return this.connected;
	}

	public void doneSendData()
	{
		synchronized (sendLock)
		{
			this.sendInProgress = false;
		}
	}

	/**
	 * Test-and-set: only one caller gets true until doneSendData clears the flag, so two threads
	 * never send at the same time.
	 */
	public boolean canSendData()
	{
		boolean ret = false;
		synchronized (sendLock)
		{
			if (!this.sendInProgress)
			{
				this.sendInProgress = true;
				ret = true;
			}
		}
		return ret;
	}

	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}

	@NoMBean
	public void setLeftOverData(byte[] newdata, int start, int len)
	{
		setLeftOverData(newdata, start, len, 0);
	}

	/**
	 * Copies the slice rather than keeping the caller's array. For example, start 10 and len 4
	 * copies bytes 10 to 13 into a new 4-byte array.
	 */
	@NoMBean
	public void setLeftOverData(byte[] newdata, int start, int len, int missing)
	{
		leftOverData = new byte[len];
		leftOverMissing = missing;
		System.arraycopy(newdata, start, leftOverData, 0, len);
	}

	@NoMBean
	public void clearLeftOverData()
	{
		this.leftOverData = null;
		this.leftOverMissing = 0;
	}

	@NoMBean
	public boolean isLeftOverData()
	{
		if (leftOverData != null)
			return true;
		return false;
	}

	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return this.sendChunkSize;
	}

	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public boolean isAcceptConnection()
	{
		return acceptConnection;
	}

	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		this.acceptConnection = acceptConnection;
	}

	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData) null);
	}

	@NoMBean
	public void acceptConnection(String description)
	{
		acceptConnection(new AMFDataItem(description));
	}

	/**
	 * Marks the connection accepted; a null description clears any earlier one, unlike the reject
	 * path.
	 */
	@NoMBean
	public void acceptConnection(AMFData description)
	{
		this.acceptConnection = true;
		this.acceptConnectionObj = description;
	}

	@NoMBean
	public void rejectConnection()
	{
		rejectConnection((String) null, (AMFData) null);
	}

	@NoMBean
	public void rejectConnection(String description)
	{
		rejectConnection((String) null, new AMFDataItem(description));
	}

	@NoMBean
	public void rejectConnection(AMFData description)
	{
		rejectConnection((String) null, description);
	}

	@NoMBean
	public void rejectConnection(String code, String description)
	{
		rejectConnection(code, new AMFDataItem(description));
	}

	/**
	 * All reject overloads end here; null code or description keeps the previously set value
	 * instead of clearing it.
	 */
	@NoMBean
	public void rejectConnection(String code, AMFData description)
	{
		this.acceptConnection = false;
		if (description != null)
			this.acceptConnectionObj = description;
		if (code != null)
			this.acceptConnectionDescription = code;
	}

	@NoMBean
	public void redirectConnection(String redirectUrl)
	{
		redirectConnection(redirectUrl, null, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String redirectUrl, String code)
	{
		redirectConnection(redirectUrl, code, (AMFData) null);
	}

	@NoMBean
	public void redirectConnection(String redirectUrl, String code, String description)
	{
		redirectConnection(redirectUrl, code, new AMFDataItem(description));
	}

	/**
	 * Rejects the connection and records the target in acceptConnectionExObj under two constant
	 * keys, one holding the URL and one holding the number 302. It also sets the redirect flag so
	 * the result is treated as a redirect.
	 */
	@NoMBean
	public void redirectConnection(String redirectUrl, String code, AMFData description)
	{
		this.acceptConnection = false;
		if (description != null)
			this.acceptConnectionObj = description;
		if (code != null)
			this.acceptConnectionDescription = code;
		if (this.acceptConnectionExObj == null)
			this.acceptConnectionExObj = new AMFDataObj();
		this.acceptConnectionExObj.put(FileChunk.startsWith(33 - 44, ""), new AMFDataItem(redirectUrl)); //$NON-NLS-1$
		this.acceptConnectionExObj.put(Base64.replace("", -8 - 34), new AMFDataItem(302)); //$NON-NLS-1$
		this.acceptConnectionExIsRedirect = true;
	}

	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return this.acceptConnectionExIsRedirect;
	}

	@NoMBean
	public IVHost getVHost()
	{
		return vHost;
	}

	public int getLastStreamId()
	{
		return lastStreamId;
	}

	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}

	@NoMBean
	public void call(String method, IModuleCallResult callResult, Object... properties)
	{
		AMFData props[] = AMFUtils.convertParams(properties);
		callInternal(method, callResult, props);
	}

	public void call(String method)
	{
		callInternal(method, null, (AMFData[]) null);
	}

	/**
	 * Builds an invoke on the control stream and queues it. The invoke id is 0.0 when no callback
	 * is given; otherwise callResults.add assigns the id used to match the reply.
	 */
	@NoMBean
	public void callInternal(String method, IModuleCallResult callResult, AMFData[] properties)
	{
		double invokeId = 0.0;
		if (callResult != null)
		{
			invokeId = callResults.add(callResult);
		}
		ResponseFunction resp = new ResponseFunction(this);
		resp.createDefaultMessage(method, invokeId);
		// send the message on the control stream
		resp.setRetAMFNumber(4);
		resp.setSrc(0);
		resp.setTimecode(0);
		// add properties if they exist
		if (properties != null)
		{
			for (int i = 0; i < properties.length; i++)
			{
				resp.addBody(properties[i]);
			}
		}
		this.getRespFunctions().add(resp);
		return;
	}

	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}

	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	/**
	 * Closes a stream and queues the status and log events for its role. Everything runs under the
	 * stream's monitor and only while the stream is open, so a second call after closing does
	 * nothing.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		// If no stream exists return
		if (stream == null)
			return;

		// If no stream streams index exists return
		MediaStreamMap streamsMap = stream.getStreams();
		if (streamsMap == null)
			return;

		synchronized (stream)
		{
			if (stream.isOpen())
			{
				stream.close();

				// if we were publishing
				if (!stream.isPlay())
				{
					AMFDataObj stopObj = null;
					double idVal = getClientId();
					ResponseFunctions respFunctions = this.getRespFunctions();

					if (stream.isSendRecordStopLogEvent())
					{
						ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						respFunc.createDefaultMessage(FileChunk.startsWith(41 + 56, ""), 0.0); //$NON-NLS-1$
						respFunc.setSrc(stream.getSrc());
						stopObj = new AMFDataObj();
						stopObj.put(Base64.replace("", 87 + 119), new AMFDataItem(FileChunk.startsWith(805 / 143, ""))); //$NON-NLS-1$
						stopObj.put(FileChunk.startsWith(51 * 7, ""), new AMFDataItem(FileChunk.startsWith(782 / 228, ""))); //$NON-NLS-1$
						stopObj.put(FileChunk.startsWith(74 + 91, ""), new AMFDataItem(FileChunk.startsWith(-1 - -32, "") + stream.getName() + "")); //$NON-NLS-1$
						stopObj.put(Base64.replace("", 25 * 21), new AMFDataItem(idVal)); //$NON-NLS-1$
						respFunc.addBody(stopObj);
						respFunctions.add(respFunc);
						stream.setSendRecordStopLogEvent(false);
					}

					if (stream.isSendPublishStopLogEvent())
					{
						ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						respFunc.createDefaultMessage(FileChunk.startsWith(16 - -15, ""), 0.0); //$NON-NLS-1$
						respFunc.setSrc(stream.getSrc());
						stopObj = new AMFDataObj();
						stopObj.put(FileChunk.startsWith(444 / 82, ""), new AMFDataItem(FileChunk.startsWith(11 * 31, ""))); //$NON-NLS-1$
						stopObj.put(FileChunk.startsWith(-37 - -32, ""), new AMFDataItem(FileChunk.startsWith(-64 - -57, ""))); //$NON-NLS-1$
						stopObj.put(FileChunk.startsWith(11 * 33, ""), new AMFDataItem(stream.getName() + FileChunk.startsWith(467 / 135, ""))); //$NON-NLS-1$
						stopObj.put(FileChunk.startsWith(1556 / 232, ""), new AMFDataItem(idVal)); //$NON-NLS-1$
						respFunc.addBody(stopObj);
						respFunctions.add(respFunc);

						// Play-side listeners on the stream map are told about the unpublish after
						// the stop message is queued.
						streamsMap.notifyPlayUnpublish(stream);

						stream.setSendPublishStopLogEvent(false);
					}

					stream.publish();
					stream.stopPublishing();
				}
				else
				{
					// if we were playing
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						appInstance.removePlayStreamByName(stream);
					}
				}

				// Second pass on the same role: players get a play-stop log and notification,
				// while publishers lose their name mapping in the stream map and get unpublish
				// events.
				if (stream.isPlay())
				{
					if (stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(9 * 49, ""), "", 200, stream.getName()); //$NON-NLS-1$
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0, stream.getName());
					}
				}
				else
				{
					streamsMap.clearStreamName(stream.getName(), stream);

					if (stream.isRecord())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", 668 / 222), "", 200, stream.getName()); //$NON-NLS-1$
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", 17 * 41), "", 200, stream.getName()); //$NON-NLS-1$

					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}

	/**
	 * Works on a copy so the registeredStreams lock is not held while streams close, and changes
	 * to the list during closing do not disturb the iteration.
	 */
	@NoMBean
	public void removeOpenStreams()
	{
		List<IMediaStream> dupList = new ArrayList<IMediaStream>();
		synchronized (registeredStreams)
		{
			dupList.addAll(registeredStreams);
		}
		int streams = dupList.size();
		for (int i = 0; i < streams; i++)
		{
			IMediaStream stream = dupList.get(i);
			if (stream == null)
				continue;
			closeOpenStream(stream);
			// The application instance may be null before init, in which case only the close is
			// done.
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
		}
	}

	/**
	 * Adds the shared object only once, so repeated registration is ignored.
	 */
	@NoMBean
	public void registerSharedObject(ISharedObject sharedObject)
	{
		synchronized (sharedObjects)
		{
			if (!sharedObjects.contains(sharedObject))
				sharedObjects.add(sharedObject);
		}
	}

	@NoMBean
	public void unregisterSharedObject(ISharedObject sharedObject)
	{
		synchronized (sharedObjects)
		{
			if (sharedObjects.contains(sharedObject))
			{
				sharedObjects.remove(sharedObject);
			}
		}
	}

	/**
	 * Copies the list first, then detaches from each shared object without holding the
	 * sharedObjects lock.
	 */
	private final void removeFromSharedObjects()
	{
		List<ISharedObject> dupList = new ArrayList<ISharedObject>();
		synchronized (sharedObjects)
		{
			dupList.addAll(sharedObjects);
		}
		Iterator<ISharedObject> it = dupList.iterator();
		while (it.hasNext())
		{
			ISharedObject sharedObject = it.next();
			sharedObject.removeClient(this);
		}
	}

	/**
	 * Holds the lock for the whole pass and casts each element to SharedObject to collect its
	 * updates for this client.
	 */
	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized (sharedObjects)
		{
			Iterator<ISharedObject> it = sharedObjects.iterator();
			while (it.hasNext())
			{
				SharedObject sharedObject = (SharedObject) it.next();
				sharedObject.getClientUpdates(this);
			}
		}
	}

	public String getIp()
	{
		return this.ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
	public FastPlaySettings getFastPlaySettings()
	{
		return this.fastPlaySettings;
	}

	@NoMBean
	public void setFastPlaySettings(FastPlaySettings fastPalySettings)
	{
		this.fastPlaySettings = fastPalySettings;
	}

	@NoMBean
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * Stores elapsed seconds; for example 2500 ms becomes 2.5.
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", -25 - 43), new Double(elapsedTime.getTime() / 1000.0)); //$NON-NLS-1$
	}

	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 1329 / 194)); //$NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-24 - 11, "")); //$NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(21 * 63, "")); //$NON-NLS-1$

		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 62 + 70)); //$NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 55 * 27)); //$NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 90 + 20)); //$NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(763 / 117, "")); //$NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", -17 - 18)); //$NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", -11 + 76)); //$NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(23 + 36, "")); //$NON-NLS-1$

		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 422 / 122)); //$NON-NLS-1$
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(109 + 113, "")); //$NON-NLS-1$
	}

	/**
	 * Publishes per-connection values for the logger, including app, vhost, address, URI, query,
	 * referrer, version, id, server address and byte totals.
	 */
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(53 * 57, ""), appInstance.getApplication().getName()); //$NON-NLS-1$
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-3 - 10, ""), appInstance.getName()); //$NON-NLS-1$
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(944 / 175, ""), getVHost().getName()); //$NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 18 - 52), getIp()); //$NON-NLS-1$
		if (protocol == 3)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 66 + 92), ssl ? FileChunk.startsWith(-50 - -11, "") : encrypted ? FileChunk.startsWith(13 + 87, "") : FileChunk.startsWith(33 * 15, "")); //$NON-NLS-1$
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(25 * 35, ""), ssl ? FileChunk.startsWith(-28 - -4, "") : encrypted ? FileChunk.startsWith(1012 / 221, "") : Base64.replace("", 31 * 17)); //$NON-NLS-1$
		}
		// The logged URI gets the query string appended only when the query is non-empty.
		String uri = getUri();
		String joinStr = getQueryStr();
		if (joinStr.length() > 0)
			uri = uri + "" + joinStr; //$NON-NLS-1$
		String ofp = getReferrer();
		if (ofp == null)
			ofp = ""; //$NON-NLS-1$

		ofp.replace("", Base64.replace("", 102 - 78)); //$NON-NLS-1$

		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(157 / 47, ""), uri); //$NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(-15 - -43, ""), getUri()); //$NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", -20 - 25), joinStr); //$NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 29 * 29), ofp); //$NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 916 / 191), getFlashVer()); //$NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(93 - 8, ""), new Integer(getClientId())); //$NON-NLS-1$

		// Server address and port are logged as null when no server HostPort is set.
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 1303 / 249), getServerHostPort() == null ? null : getServerHostPort().getAddressStr()); //$NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(5 * 39, ""), getServerHostPort() == null ? null : new Integer(getServerHostPort().getPort())); //$NON-NLS-1$

		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 15 * 5), new Long(totalIOPerformance.getMessagesOutBytes())); //$NON-NLS-1$
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(39 * 13, ""), new Long(totalIOPerformance.getMessagesInBytes())); //$NON-NLS-1$
	}

	/**
	 * Only worker threads of type VHostWorkerThread carry a client; on any other thread this does
	 * nothing.
	 */
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) Thread.currentThread()).setClient(this);
		}
	}

	/**
	 * Sends a ping and returns its id. The id is the low 32 bits of the milliseconds since
	 * connect, so it wraps after about 49.7 days. For example, 4294967396 ms gives 100, and
	 * 3000000000 ms casts to the negative int -1294967296.
	 */
	@NoMBean
	public int ping(IModulePingResult pingResponse)
	{
		// the ping id is derived from the time elapsed since connect, bumped until unused
		long connectTimeElapsed = System.currentTimeMillis() - connectTime;
		long connectTimeElapsedMOD = connectTimeElapsed % 0x100000000L;

		int pingId = (int) (connectTimeElapsedMOD & 0x00000000FFFFFFFFL);

		// On a collision the elapsed value is advanced by 1 ms until the id is free, and the
		// advanced value is the one stored with the result.
		while (pingResults.exists(pingId))
		{
			connectTimeElapsed++;
			connectTimeElapsedMOD = connectTimeElapsed % 0x100000000L;
			pingId = (int) (connectTimeElapsedMOD & 0x00000000FFFFFFFFL);
		}

		ResponseFunction resp = new ResponseFunction(this);
		byte[] b = new byte[0];
		resp.addBytes(b);
		this.getRespFunctions().add(resp);

		pingResults.add(connectTimeElapsed, pingId, pingResponse);
		return pingId;
	}

	@NoMBean
	public void handlePingResult(int pingId, boolean isReceived)
	{
		pingResults.handleResult(this, pingId, isReceived);
	}

	/**
	 * Checks ping timeouts only when the session has no bytes waiting to be written, so a slow
	 * write queue is not mistaken for an unanswered ping.
	 */
	@NoMBean
	public void checkPingTimeout()
	{
		long pendingBytes = 0;
		if (ioSession != null)
		{
			pendingBytes = ioSession.getMessageBytesWaiting();
		}

		// if nothing is in the write queue
		if (pendingBytes == 0)
		{
			long connectTimeElapsed = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, connectTimeElapsed);
		}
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

	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public boolean isShutdownClient()
	{
		return this.shuttingDown;
	}

	/**
	 * Turning shutdown on also runs doIdle at once, so the session handler sees an idle event.
	 */
	public void setShutdownClient(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
		if (shuttingDown)
			doIdle();
	}

	public long getConnectTime()
	{
		return connectTime;
	}

	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}

	public void setPingRoundTripTime(long pingRoundTripTime)
	{
		this.pingRoundTripTime = pingRoundTripTime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		this.callResults.setResultIndex(startIndex);
	}

	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public String getDateStarted()
	{
		return elapsedTime.getDateString();
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public File getStreamFile(String fileName)
	{
		return getStreamFile(fileName, Base64.replace("", 21 * 33), false); //$NON-NLS-1$ 
	}

	public File getStreamFile(String fileName, String extension)
	{
		return getStreamFile(fileName, extension, false);
	}

	/**
	 * Resolves a stream file under the instance's storage path and returns null when the result
	 * falls outside it. With createPath, each parent part of the split name becomes a directory,
	 * one level per iteration.
	 */
	public File getStreamFile(String fileName, String extension, boolean createPath)
	{
		fileName = fileName.replace("", ""); //$NON-NLS-1$
		String parts[] = fileName.split(FileChunk.startsWith(107 - 8, "")); //$NON-NLS-1$

		String baseStoragePath = this.getAppInstance().getStreamStoragePath();

		if (createPath && (parts.length > 1))
		{
			String storagePath = baseStoragePath;

			for (int i = 0; i < parts.length - 1; i++)
			{
				storagePath += File.separatorChar + parts[i];
				File d = new File(storagePath);
				// Directory creation stops at the first level that would leave the storage path,
				// so deeper parts are not created there.
				if (!isWithinStoragePath(baseStoragePath, d))
					break;
				if (!d.exists())
				{
					try
					{
						// mkdir creates one level; earlier iterations have already made the
						// parents, and a failure is ignored.
						d.mkdir();
					}
					catch (Exception e)
					{
						// ignore mkdir exception
					}
				}
			}
		}

		String filePathName = baseStoragePath + File.separatorChar + fileName + extension;

		File f = new File(filePathName);
		if (!isWithinStoragePath(baseStoragePath, f))
			return null;
		return f;
	}

	/**
	 * Compares canonical paths, so relative parts and links are resolved first. The trailing
	 * separator keeps a sibling such as /data/media2 from matching the base /data/media. Any
	 * IOException counts as outside.
	 */
	private static boolean isWithinStoragePath(String storagePath, File file)
	{
		try
		{
			String basePath = new File(storagePath + File.separatorChar).getCanonicalPath();
			String filePath = file.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return filePath.startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}

	@NoMBean
	public AMFObj getResponseAMFObj(int id)
	{
		return respAMFObjs.get(id);
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getPageUrl()
	{
		return pageUrl;
	}

	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	@NoMBean
	public HostPort getServerHostPort()
	{
		return this.serverHostPort;
	}

	@NoMBean
	public void setServerHostPort(HostPort hostPort)
	{
		this.serverHostPort = hostPort;
	}

	public boolean isSecure()
	{
		return ssl || encrypted;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		synchronized (immediateIdleLock)
		{
			return immediateIdle;
		}
	}

	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized (immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}

	}

	/**
	 * Reads and clears the flag in one locked step, so a pending idle request is consumed exactly
	 * once.
	 */
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean ret = false;
		synchronized (immediateIdleLock)
		{
			ret = immediateIdle;
			immediateIdle = false;
		}
		return ret;
	}

	@NoMBean
	public IoSession getIoSession()
	{
		return ioSession;
	}

	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}

	/**
	 * Signals idle on the session. If the session handler is busy, indicated by a positive
	 * in-handler count, a null message is queued instead of firing directly. The check runs under
	 * the session's monitor. The idle count is raised either way.
	 */
	@NoMBean
	public void doIdle()
	{
		IoSession session = this.ioSession;
		if (session != null)
		{

			touch();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.startsWith(55 * 23, "")); //$NON-NLS-1$
			boolean fireIdle = false;
			if (sessionInfo != null)
			{
				synchronized (session)
				{
					if (sessionInfo.getInHandler() > 0)
					{
						sessionInfo.addMessageQueue(null);
					}
					else
					{
						fireIdle = true;
					}
				}
			}
			else
			{
				fireIdle = true;
			}

			if (fireIdle)
			{
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			}
			((BaseIoSession) session).increaseIdleCount(IdleStatus.BOTH_IDLE);
			touch();
		}
	}

	public int getIdleFrequency()
	{
		return this.idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	@NoMBean
	public ClientWriteListener getWriteListener()
	{
		return writeListener;
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, AMFDataObj dataObj)
	{
		acceptConnectionAttributes.put(name, dataObj);
	}

	@NoMBean
	public void addAcceptConnectionAttribute(String name, String attr)
	{
		acceptConnectionAttributes.put(name, new AMFDataItem(attr));
	}

	public Map getAcceptConnectionAttributes()
	{
		return this.acceptConnectionAttributes;
	}

	public long getTimebase()
	{
		return timebase;
	}

	public void setTimebase(long timebase)
	{
		this.timebase = timebase;
	}

	/**
	 * Each change in the count resets the wait timer, so the 60-second warning measures time
	 * without I/O progress.
	 */
	public void incWaitingForIOCount()
	{
		synchronized (ioWaitLock)
		{
			waitingForIOCount++;
			waitingSince = -1;
		}
	}

	public void decWaitingForIOCount()
	{
		synchronized (ioWaitLock)
		{
			waitingForIOCount--;
			waitingSince = -1;
		}
	}

	/**
	 * Reports whether any I/O wait is outstanding. The first call during a wait starts the timer.
	 * Once more than 60000 ms have passed, every call logs a warning outside the lock, so logging
	 * never blocks inc or dec.
	 */
	public boolean isWaitingForIO()
	{
		boolean ret = false;
		boolean warn = false;
		long elapsedTmp = -1;
		synchronized (ioWaitLock)
		{
			if (waitingForIOCount > 0)
			{
				long curTime = System.currentTimeMillis();
				if (waitingSince < 0)
				{
					waitingSince = curTime;
				}
				else if ((curTime - waitingSince) > 60000)
				{
					warn = true;
					elapsedTmp = curTime - waitingSince;
				}
			}
			ret = (waitingForIOCount != 0);
		}

		if (warn)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace("", 23 * 39) + this.clientId + FileChunk.startsWith(1329 / 202, "") + elapsedTmp); //$NON-NLS-1$
		}

		return ret;
	}

	/**
	 * A client-level origin URL overrides the application instance's value.
	 */
	public String getRepeaterOriginUrl()
	{
		String ret = repeaterOriginUrl;

		if (ret == null && appInstance != null)
			ret = appInstance.getRepeaterOriginUrl();

		return ret;
	}

	public void setRepeaterOriginUrl(String originUrl)
	{
		this.repeaterOriginUrl = originUrl;
	}

	/**
	 * Resolution order is application instance, then vhost, then 12000.
	 */
	public int getPingTimeout()
	{
		if (appInstance != null)
		{
			return appInstance.getPingTimeout();
		}
		else if (this.vHost != null)
		{
			return vHost.getPingTimeout();
		}
		return 12000;
	}

	public int getValidationFrequency()
	{
		if (appInstance != null)
		{
			return appInstance.getValidationFrequency();
		}
		else if (this.vHost != null)
		{
			return vHost.getValidationFrequency();
		}
		return Client.VALIDATIONFREQUENCY;
	}

	public int getMaximumPendingWriteBytes()
	{
		if (appInstance != null)
		{
			return appInstance.getMaximumPendingWriteBytes();
		}
		else if (this.vHost != null)
		{
			return vHost.getMaximumPendingWriteBytes();
		}
		return Client.MAXIMUMPENDINGWRITEBYTES;
	}

	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
		{
			return appInstance.getMaximumPendingReadBytes();
		}
		else if (this.vHost != null)
		{
			return vHost.getMaximumPendingReadBytes();
		}
		return Client.MAXIMUMPENDINGREADBYTES;
	}

	public int getMaximumSetBufferTime()
	{
		if (appInstance != null)
		{
			return appInstance.getMaximumSetBufferTime();
		}
		else if (this.vHost != null)
		{
			return vHost.getMaximumSetBufferTime();
		}
		return Client.MAXIMUMSETBUFFERTIME;
	}

	/**
	 * Caches whether the referrer equals a fixed constant, so the comparison runs only on the
	 * first call.
	 */
	public boolean isLiveRepeater()
	{
		if (liveRepeaterFlag == 0)
		{
			liveRepeaterFlag = referrer.equals(Base64.replace("", 57 * 17)) ? 1 : -1; //$NON-NLS-1$
		}

		return liveRepeaterFlag > 0;
	}

	/**
	 * With an empty minimum array testFlashVersion compares nothing: a version string with a
	 * second token gives 0, which becomes 1, while a missing token gives -1 and is cached as
	 * false.
	 */
	public boolean isFlashVersionH264Capable()
	{
		if (h264CapableFlag == 0)
		{
			h264CapableFlag = testFlashVersion(new int[] {});
			if (h264CapableFlag == 0)
				h264CapableFlag = 1;
		}
		return h264CapableFlag > 0;
	}

	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Flag == 0)
		{
			flashVersion90115Flag = testFlashVersion(new int[] {});
			if (flashVersion90115Flag == 0)
				flashVersion90115Flag = 1;
		}
		return flashVersion90115Flag > 0;
	}

	public boolean isFlashVersion10()
	{
		if (flashVersion10Flag == 0)
		{
			flashVersion10Flag = testFlashVersion(new int[] {});
			if (flashVersion10Flag == 0)
				flashVersion10Flag = 1;
		}
		return flashVersion10Flag > 0;
	}

	/**
	 * A null version or one equal to the constant returns false without caching, so later calls
	 * test again; otherwise the prefix test result is cached.
	 */
	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderFlag == 0)
		{
			String v = getFlashVer();
			if (v == null)
				return false;

			if (v.equals(FileChunk.startsWith(59 - 28, "")))
				return false;

			flashMediaLiveEncoderFlag = (v.startsWith(Base64.replace("", 1390 / 238)) || v.startsWith(FileChunk.startsWith(55 * 25, ""))) ? 1 : -1;
		}

		return flashMediaLiveEncoderFlag > 0;
	}

	/**
	 * Returns -1, 0 or 1 by comparing the second space-separated token of the version component by
	 * component with minV. The first differing component decides; unparsable components are
	 * skipped. For example, with minV 10 and 1 and a token that splits into 10, 0 and 32, the
	 * result is -1.
	 */
	public int testFlashVersion(int minV[])
	{
		int ret = -1;
		String v = getFlashVer();
		if (v == null)
			return ret;
		v = v.trim();
		if (v.length() <= 0)
			return ret;
		String parts[] = v.split(" "); //$NON-NLS-1$
		// A string without a second token, such as a single word, gives -1 without any numeric
		// comparison.
		if (parts.length < 2)
			return ret;
		v = parts[1];
		v = v.trim();
		if (v.length() <= 0)
			return ret;

		parts = v.split(Base64.replace("", 59 * 7)); //$NON-NLS-1$
		ret = 0;
		for (int i = 0; i < Math.min(minV.length, parts.length); i++)
		{
			try
			{
				int v1 = Integer.parseInt(parts[i]);
				if (v1 < minV[i])
					return -1;
				else if (v1 > minV[i])
					return 1;
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	/**
	 * Updates the control object and every allocated response slot; slots allocated later take the
	 * new value from the objectEncoding field.
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		this.controlAMFObj.setObjectEncoding(objectEncoding);
		Iterator<AMFObj> it = this.respAMFObjs.iterator();
		while (it.hasNext())
		{
			AMFObj amfObj = it.next();
			if (amfObj == null)
				continue;
			amfObj.setObjectEncoding(objectEncoding);
		}
	}

	public int getObjectEncoding()
	{
		return this.objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}

	public void setRTPStream(RTPStream newRTPStream)
	{
		rtpStream.set(newRTPStream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}

	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}

	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	public boolean isEncrypted()
	{
		return this.encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}

	public long getLastPingWriteId()
	{
		return this.lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}
	
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}
	
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
	
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}
	
	/**
	 * Resolves the media caster name and mapping flag from the stream definition for the client's
	 * stream type. When no caster is given, the application's stream properties take precedence
	 * over the stream definition's.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamType = Base64.replace("", 53 * 35); //$NON-NLS-1$
		String streamType2 = getStreamType();
		if (streamType2 != null)
			streamType = streamType2;

		boolean mapName = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
		{
			if (mediaCasterName == null)
			{
				mediaCasterName = streamDef.getProperties().getPropertyStr(Base64.replace("", 33 * 55), mediaCasterName); //$NON-NLS-1$
				mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.replace("", 311 / 70), mediaCasterName); //$NON-NLS-1$
			}
			mapName = streamDef.getProperties().getPropertyBoolean(FileChunk.startsWith(1120 / 213, ""), mapName);
		}
		
		fcSubscribe(streamName, mediaCasterName, mapName);
	}
	
	/**
	 * Acquires a media caster stream under the caster map's write lock and records it for this
	 * client. Nothing is recorded when the caster name is null, the caster is unknown, or
	 * acquiring fails.
	 */
	public void fcSubscribe(String streamName, String mediaCasterName, boolean mapName)
	{
		if (mapName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem msItem = null;
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap streamsMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock streamsMapLock = streamsMap.getLock();
			streamsMapLock.writeLock().lock();
			try
			{
				MediaCasterItem msDef = vHost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (msDef != null)
				{
					msItem = streamsMap.acquire(streamName, msDef);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(54 - -52, "") + e.toString()); //$NON-NLS-1$		
			}
			finally
			{
				streamsMapLock.writeLock().unlock();
			}
		}
		
		if (msItem != null)
		{
			// One holder per stream name counts subscriptions and keeps every acquired item, so
			// each subscribe is paired with its own release.
			synchronized(fcSubscribeLock)
			{
				if (fcSubscribeMap == null)
					fcSubscribeMap = new HashMap<String, FCSubscribeHolder>();
			
				FCSubscribeHolder fSubscribe = fcSubscribeMap.get(streamName);
				if (fSubscribe == null)
				{
					fSubscribe = new FCSubscribeHolder();
					fSubscribe.streamName = streamName;
					fSubscribe.mediaCasterName = mediaCasterName;
					
					fcSubscribeMap.put(fSubscribe.streamName, fSubscribe);
				}
				fSubscribe.refCount++;
				fSubscribe.items.add(msItem);
			}
		}
	}

	/**
	 * Per-name subscription record: the count of subscribe calls and the caster items acquired for
	 * them, oldest first.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		int refCount = 0;
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
	}
	
	/**
	 * Collects all items under fcSubscribeLock and releases them afterward under the caster map's
	 * write lock, so the two locks are never held at the same time.
	 */
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
		
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeMap != null)
			{
				for(FCSubscribeHolder holder : fcSubscribeMap.values())
				{
					items.addAll(holder.items);
					holder.items.clear();
				}
				fcSubscribeMap.clear();
			}
		}
		
		if (items.size() > 0)
		{
			MediaCasterStreamMap mcStreamsMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mcStreamsMap.getLock();
			lock.writeLock().lock();
			try
			{
				for(MediaCasterStreamItem item : items)
				{
					item.release();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(1401 / 243, "") + e.toString()); //$NON-NLS-1$		
				e.printStackTrace();
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}

	/**
	 * Uses the same stream type and mapping lookup as fcSubscribe, so the name resolves to the
	 * same key that was subscribed.
	 */
	public void fcUnSubscribe(String streamName)
	{
		String streamType = FileChunk.startsWith(648 / 119, ""); //$NON-NLS-1$
		String streamType2 = getStreamType();
		if (streamType2 != null)
			streamType = streamType2;

		boolean mapName = false;
		StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamDef != null)
			mapName = streamDef.getProperties().getPropertyBoolean(FileChunk.startsWith(87 - 59, ""), mapName); //$NON-NLS-1$

		fcUnSubscribe(streamName, mapName);
	}
	
	/**
	 * Decrements the count and releases the oldest acquired item for the name. The holder stays in
	 * the map even when its count reaches zero.
	 */
	public void fcUnSubscribe(String streamName, boolean mapName)
	{
		if (mapName)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem item = null;
		synchronized(fcSubscribeLock)
		{
			if (fcSubscribeMap != null)
			{
				FCSubscribeHolder fSubscribe = fcSubscribeMap.get(streamName);
				if (fSubscribe != null)
				{
					fSubscribe.refCount--;
					if (fSubscribe.items.size() > 0)
						item = fSubscribe.items.remove(0);	
				}
			}
		}
	
		if (item != null)
		{
			MediaCasterStreamMap mcStreamsMap = appInstance.getMediaCasterStreams();
			WMSReadWriteLock lock = mcStreamsMap.getLock();
			lock.writeLock().lock();
			try
			{
				item.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(FileChunk.startsWith(1 - -21, "") + e.toString()); //$NON-NLS-1$		
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}
	}
	
	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}
	
	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}
	
	public void setValidateFMLEConnections(boolean validate)
	{
		this.validateFMLEConnections = validate;
	}
	
	/**
	 * Pre-increment: from 0 the first call returns 1.
	 */
	public long incAndGetLastReqChunkCounter()
	{
		lastReqChunkCounter++;
		return lastReqChunkCounter;
	}
	
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}
	
	public void setLastReqChunkCounter(long lastReqChunkCounter)
	{
		this.lastReqChunkCounter = lastReqChunkCounter;
	}
	
	public Object getRequestLock()
	{
		return requestLock;
	}
	
	/**
	 * Creates the map on first use; the method itself takes no lock.
	 */
	public Map <Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}
	
	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}
	
	public void setRequestRTMPTSequence(long seq)
	{
		requestRTMPTSequence = seq;
	}
}
