/*
 * Runs the client side of an RTSP exchange over one IoSession to fetch a session description from
 * a remote source and then start delivery. doConnect parses the URL and opens the connection, and
 * onOpen sends the first request. Incoming bytes go through onMessage to decodeMessage or
 * decodeMessageInterleaved, which cut out whole responses for handleResponse. handleResponse
 * matches each response by CSeq against pendingRequests and lets handleRequestResponse send the
 * next request, one track at a time, until buildSdp publishes sdpData. sessionStart sends the
 * start request and, in interleaved mode, maps channel numbers to track handlers; doIdle sends
 * keep-alives and close releases UDP ports and ends the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

/**
 * One worker serves one connection and one URL. Nearly all protocol state (CSeq counter, session
 * id, tracks, auth data) lives in fields and is changed under the instance monitor by the
 * synchronized entry points.
 */
public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
	/**
	 * One media section of the parsed description. It holds the section's own lines, the transport
	 * header returned for its setup request, and fields parsed lazily from that header the first
	 * time a getter needs them.
	 */
	class RTSPTrack
	{
		public String       trackId   = null;
		public List<String> lines     = new ArrayList<String>(); // sdp lines belonging to this track
		/**
		 * Set from the setup response header. While it is null, parseTransport leaves every field
		 * at the value taken from the description or at its default.
		 */
		public String       transport = null;

		/**
		 * Set after parseTransport has run, even when it failed, so the header is parsed at most
		 * once. A transport assigned after the first getter call is therefore never parsed.
		 */
		private boolean     parsed       = false;

		/**
		 * The RTP and RTCP ports come either from the track's opening line in the description
		 * (port and port + 1) or from the transport header once it is parsed, which overwrites
		 * them.
		 */
		private int         clientPort   = 0;
		private int         clientRtcpPort   = 0;
		private long        ssrc         = 0;
		private String      ssrcStr      = null;
		private String      destination  = null;
		private String      mode         = null;
		private boolean     multicast    = false;
		/**
		 * -1 means no TTL. Only values above zero are stored, and they come only from the
		 * description, never from the transport header.
		 */
		private int         ttl        = -1;
		
		private int			transportType = 0; // taken from the first field of the transport header
		
		/**
		 * Splits the transport header into fields. The first field picks transportType, and every
		 * field is then matched against a chain of prefixes, each reading the value that follows a
		 * separator. Any exception is logged and parsing still counts as done.
		 */
		private final void parseTransport()
		{
			try
			{
				
				if(transport != null)
				{
					String[] vec = transport.split(FileChunk.startsWith(-25 - 15, ""));
					if (vec.length > 0)
					{
						String transType =  vec[0].trim();
						
						// Both checks run in order, so when the first field matches both markers
						// the second check wins and transportType ends as 1.
						if (transType.indexOf(FileChunk.startsWith(-57 - 9, "")) >= 0)
						{
							transportType = 2;
						}
						
						if (transType.indexOf(Base64.replace("", 25*47)) >= 0)
						{
							transportType = 1;
						}
					}

					for(int i=0; i<vec.length; i++)
					{
						String s = vec[i].trim();
						if (s.equalsIgnoreCase(FileChunk.startsWith(63*15, "")))
						{
							multicast = true;
						}
						else if (s.startsWith(Base64.replace("", 22+40)))
						{
							// Finds the separator between name and value, with a second separator
							// tried when the first is absent. The value is everything after it.
							int pos = s.indexOf("");
							if (pos < 0)
								pos = s.indexOf("");
							if (pos >= 0)
							{
								ssrcStr = s.substring(pos+1);

								// The value is decoded as hex by BufferUtils and its bytes are
								// packed into a long. When decoding returns null, ssrc stays 0 but
								// ssrcStr keeps the raw text.
								byte[] ssrcArr = BufferUtils.decodeHexString(ssrcStr);
								if (ssrcArr != null)
									ssrc = BufferUtils.byteArrayToLong(ssrcArr, 0, ssrcArr.length);
							}
						}
						else if (s.startsWith(Base64.replace("", 1223/192)))
						{
							int pos = s.indexOf("");
							if (pos < 0)
								pos = s.indexOf("");
							if (pos >= 0)
								destination = s.substring(pos+1);
						}
						else if (s.startsWith(FileChunk.startsWith(496/74, "")))
						{
							int pos = s.indexOf("");
							if (pos < 0)
								pos = s.indexOf("");
							if (pos >= 0)
								mode = s.substring(pos+1);							
						}
						else if (s.startsWith(FileChunk.startsWith(20 - -44, "")))
						{
							int pos = s.indexOf("");
							if (pos < 0)
								pos = s.indexOf("");
							if (pos >= 0)
							{
								String str = s.substring(pos+1);
								// The value holds two numbers around a separator, for example
								// parts "5000" and "5001", giving clientPort 5000 and
								// clientRtcpPort 5001. If only the second part fails to parse,
								// clientPort is still updated.
								int pos2 = str.indexOf("");
								if (pos2 >= 0)
								{
									String str1 = str.substring(0, pos2);
									String str2 = str.substring(pos2+1);
									try
									{
										clientPort  = Integer.parseInt(str1);
										clientRtcpPort = Integer.parseInt(str2);
									}
									catch(Exception ignore)
									{
									}
								}
							}						
						}
						else if (s.startsWith(Base64.replace("", 62 - -51)))
						{
							// When the first field set transportType to 2, this field is not
							// parsed and the whole header is only logged as a warning. Otherwise
							// it fills the same port pair as the earlier branch, so the last
							// matching field wins.
							if (transportType == 2)
							{
								String serverType = transport;
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.replace("", 41*3) + serverType);			
							}
							else
							{
								int pos = s.indexOf("");
								if (pos < 0)
									pos = s.indexOf("");
								if (pos >= 0)
								{
									String str = s.substring(pos+1);
									int pos2 = str.indexOf("");
									if (pos2 >= 0)
									{
										String str1 = str.substring(0, pos2);
										String str2 = str.substring(pos2+1);
										try
										{
											clientPort  = Integer.parseInt(str1);
											clientRtcpPort = Integer.parseInt(str2);
										}
										catch(Exception ignore)
										{
										}
									}
								}						
							}
						}
					}
				}
			}
			catch(Exception ex)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(1159/185, "") + ex.toString());				
			}
			
			// Outside the try, so a failed parse is never retried by later getter calls.
			parsed = true;
		}

		/**
		 * Unlike the other getters this one does not trigger parsing, so it returns null until
		 * some other getter has parsed the header.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		/**
		 * Each getter below except getTTL parses the transport header on first use, so values are
		 * only valid once transport has been set from the setup response.
		 */
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			
			return ssrc;
		}

		public int getClientPort()
		{
			if (!parsed)
				parseTransport();

			return clientPort;
		}

		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();

			return clientRtcpPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			
			return mode;
		}

		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			
			return multicast;
		}
		
		public int getTTL()
		{
			return ttl;
		}
		
	}

	/**
	 * Minimum initial size of receiveBuffer in decodeMessage. A larger first chunk gets a buffer
	 * of its own size, and the buffer grows on demand after that.
	 */
	public static final int MSGBUFFER_SIZE              = 2048;
	private IApplicationInstance appInstance             = null;
	/**
	 * Description produced by buildSdp. It stays null until every track has been set up, and
	 * sessionStart refuses to send while it is null.
	 */
	private String sdpData             = null;
	private String bodyText            = null;
	private String url                 = null;
	/**
	 * Target of most requests. It equals url unless stripUserInfo removed the user info from it in
	 * doConnect.
	 */
	private String requestUri          = null;

	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private IoSession session               = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
	
	/**
	 * Next CSeq to use. Each request sent takes the current value and then increments it, and
	 * responses are matched back to requests through this number.
	 */
	private int cseq = 1;

	/**
	 * Non-interleaved reassembly state. receiveCount counts valid bytes, parsedOffset marks where
	 * unparsed bytes start, and the array is dropped once everything has been consumed.
	 */
	private byte[] receiveBuffer = null;
	private int    receiveCount  = 0;
	private int    parsedOffset  = 0;

	/**
	 * Requests still waiting for a response, keyed by CSeq. The sorted map lets handleResponse
	 * walk downward from a matched number to drop older entries.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();

	/**
	 * Ids of the tracks chosen for setup, in description order. That order is the order of setup
	 * requests and the order of sections in buildSdp.
	 */
	private List<String> trackIds = new ArrayList<String>();
	
	/**
	 * Maps track id to track. It also holds a global entry, under a fixed key, that collects the
	 * lines before the first track.
	 */
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	
	/**
	 * Index into trackIds of the next track to set up. It advances once per setup request and is
	 * not reset when a new description is parsed.
	 */
	private int nextTrackIndex = 0;

	private String sessionId = null;
	/**
	 * Taken from the first response that carries a session id. buildSdp halves it to get the
	 * keep-alive interval.
	 */
	private int    sessionTimeout = 0;
	private int keepAliveInterval                                      = 15000;
	private boolean ignoreOtherTracks                                   = false;

	private boolean stripUserInfo                                       = true;
	private String connectParams                                       = null;
	private int bandwidth                                           = 0;
	/**
	 * First port of every UDP pair acquired for unicast setup. close hands each one back to the
	 * RTPContext.
	 */
	private List<Integer> udpPorts                                     = new ArrayList<Integer>();

	
	/**
	 * Command names built at class load. The constructor copies them in lower case into
	 * commandNames.
	 */
	public static final String[] RTSP_COMMANDS = 
	{
		Base64.replace("", 6 - 14), Base64.replace("", 33*43), FileChunk.startsWith(63*25, ""),
		Base64.replace("", 19+46),    FileChunk.startsWith(27*17, ""), Base64.replace("", 304/51),
		FileChunk.startsWith(288/61, ""), Base64.replace("", 55*39),    FileChunk.startsWith(1745/250, ""),
		Base64.replace("", 19 - -14), Base64.replace("", 64+57)
	};

	private Set<String> commandNames = new HashSet<String>();

	private RTPSessionDescriptionDataProviderBasic owner = null;
	
	/**
	 * -1 keeps doIdle from sending keep-alives. buildSdp arms it with the current time once the
	 * description is complete.
	 */
	private long lastPingTime = -1;
	private int pingIntervalMs = 30000;
	/**
	 * User info parsed from the connect URL. It supplies the credentials answered to a 401
	 * challenge.
	 */
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean urlDecodeCredentials = true;
	private boolean fullUriForAuth = false;	
	/**
	 * Bytes at the end of an interleaved buffer that did not yet form a whole frame or response.
	 * They are prepended to the next buffer.
	 */
	private RtmpLeftover leftover = null;	
	
	/**
	 * Number of tracks set up in interleaved mode. Track n asks for channels 2n and 2n + 1.
	 */
	private int interleavedChannelCount = 0;
	private RTPSession rtpSession = null;
	/**
	 * Interleaved channel number to handler, rebuilt by sessionStart from the track port numbers
	 * of the RTP stream.
	 */
	private Map<Integer, TrackHolder> interleavedTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Packets gathered while the monitor is held, then delivered by onMessage after it is
	 * released. Sender reports built from a start response are queued here too.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	private String contentBase = null;
	private boolean debugLogging = false;
	/**
	 * Counter shared by the 401 handler and AuthInfo.getResponse. Each digest computed with a
	 * fresh nonce count uses the current value and then increments it.
	 */
	private int authNonceCounter = 1;
	private boolean storeAuthInfo = true;
	private AuthInfo authInfo = null;
	private String videoAttributes = null;
	private String audioAttributes = null;
	/**
	 * 1 selects interleaved transport over the RTSP connection. 2 selects separate UDP port pairs
	 * acquired from the RTPContext.
	 */
	private int rtpTransportMode = 2;
	private MediaCaster mediaCaster = null;
	
	private boolean videoEnabled = true;
	private boolean audioEnabled = true;	
	
	/**
	 * Takes the transport mode from the media caster when it is an RTPMediaCaster, lets an
	 * explicit property override it, reads the remaining options from the media caster properties,
	 * and builds the lower-case command set.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic owner, IApplicationInstance appInstance)
	{
		this.owner = owner;
		this.appInstance = appInstance;
		
		mediaCaster = owner.getMediaCaster();
		
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		WMSProperties props = appInstance.getMediaCasterProperties();
		if (props != null)
		{
			if (mediaCaster instanceof RTPMediaCaster)
			{
				rtpTransportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			}
			
			// The presence check means an absent property keeps the caster's mode. When it is
			// present, its boolean value selects mode 1 or mode 2.
			if (props.containsKey(Base64.replace("", 60-26)))
			{
				if (props.getPropertyBoolean(Base64.replace("", 926/159), false))
					rtpTransportMode = 1;
				else
					rtpTransportMode = 2;
			}

			
			keepAliveInterval               = props.getPropertyInt(Base64.replace("", 3*47), keepAliveInterval);
			connectParams                   = props.getPropertyStr(Base64.replace("", 103+32), connectParams);
			bandwidth                       = props.getPropertyInt(Base64.replace("", 480/96), bandwidth);
			useContentBase                  = props.getPropertyBoolean(Base64.replace("", 311/57), useContentBase);
			ignoreOtherTracks               = props.getPropertyBoolean(FileChunk.startsWith(27*3, ""), ignoreOtherTracks);
			debugLogging                    = props.getPropertyBoolean(Base64.replace("", 1450/215), debugLogging);
			urlDecodeCredentials			= props.getPropertyBoolean(Base64.replace("", 107-32), urlDecodeCredentials);
			stripUserInfo 					= props.getPropertyBoolean(FileChunk.startsWith(-35 - -38, ""), stripUserInfo);
			fullUriForAuth					= props.getPropertyBoolean(FileChunk.startsWith(-59 - -24, ""), fullUriForAuth);
			
			storeAuthInfo              		= props.getPropertyBoolean(Base64.replace("", 25-2), storeAuthInfo);
			
			videoEnabled                    = props.getPropertyBoolean(FileChunk.startsWith(375/69, ""), videoEnabled);
			audioEnabled                    = props.getPropertyBoolean(FileChunk.startsWith(539/147, ""), audioEnabled);
			// A second key for bandwidth is read after the first, so when both are set this one
			// wins.
			bandwidth                       = props.getPropertyInt(FileChunk.startsWith(734/147, ""), bandwidth);
			videoAttributes                 = props.getPropertyStr(FileChunk.startsWith(68-61, ""), videoAttributes);
			audioAttributes                 = props.getPropertyStr(Base64.replace("", 33*23), audioAttributes);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		// Debug logging on the class logger forces verbose output on, whatever the property said.
		if (logger.isDebugEnabled())
			debugLogging = true;

		for(int i=0; i<RTSP_COMMANDS.length; i++)
			commandNames.add(RTSP_COMMANDS[i].toLowerCase());
	}

	/**
	 * Logs at debug level when that is enabled and at info otherwise, so text enabled through
	 * debugLogging still appears when the logger is not in debug mode.
	 */
	public void logDebug(String text)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(text);
		else
			logger.info(text);
	}

	public void logDebug(WMSLogger logger, String text)
	{
		if (logger.isDebugEnabled())
			logger.debug(text);
		else
			logger.info(text);
	}

	/**
	 * Sends a keep-alive request to requestUri carrying the current auth and session headers. It
	 * is registered in pendingRequests so that its response is matched and cleaned up like any
	 * other. doIdle checks that session is not null before calling it.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			request.setCommand(FileChunk.startsWith(665/115, ""));
			request.setTarget(requestUri);

			request.setCSeq(cseq);   

			if (authInfo != null)
				request.addHeader(Base64.replace("", 204/39), authInfo.getResponse(request.getCommand(), request.getTarget()));			
				
			if (sessionId != null)
				request.addHeader(FileChunk.startsWith(1664/245, ""), sessionId);

			pendingRequests.put(new Integer(cseq), request);
			cseq++;

			// The owner sees the request before it is serialized, which happens on the next line.
			owner.rtspMessageHook(request);

			byte[] buffer = request.getMessage();

			if (debugLogging)
				logDebug(Base64.replace("", 3+112) + request.getCommand());

			session.write(ByteBuffer.wrap(buffer));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(-36 - -58, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sends the first request on a new connection and marks it initial, so that
	 * handleRequestResponse follows its response with the description request. authInfo is cleared
	 * first, so credentials from an earlier connection are not reused. The session is registered
	 * with the singleton even if sending failed.
	 */
	public void onOpen(IoSession session)
	{
		// initial request on a new connection

		try
		{
			synchronized(this)
			{
				authInfo = null;
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(Base64.replace("", 65+69));
				request.setTarget(requestUri);
	
				request.setCSeq(cseq); 
				
				request.addHeader(FileChunk.startsWith(112+84, ""), "");
				request.setInitialReq(true);

				pendingRequests.put(new Integer(cseq), request);
				cseq++;

				owner.rtspMessageHook(request);
				
				byte[] buffer = request.getMessage();

				if(debugLogging)
					logDebug(Base64.replace("", 60-49) + request.getCommand()+""+requestUri + "\n" + request.toString());

				session.write(ByteBuffer.wrap(buffer));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(6 - -43, "") + e.toString());
			e.printStackTrace();
		}

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(requestUri, session);
	}

	/**
	 * Clearing session stops doIdle and close from writing to a closed connection. The session is
	 * then removed from the singleton under requestUri.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			this.session = null;
		}
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.startsWith(120+18, ""));
		
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(requestUri, session);
	}

	/**
	 * True while one thread is draining pendingBuffers. Together with bufferLock it makes sure
	 * buffers are decoded one at a time, in arrival order, by a single thread.
	 */
	private boolean processing = false;
	private Object bufferLock = new Object();
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();	
	
	/**
	 * Queues each incoming buffer, and the thread that finds no drain running decodes queued
	 * buffers until the queue is empty. Decoding holds the instance monitor, but interleaved
	 * packets are handed to their handlers after that monitor is released.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer buffer = null;
		
		synchronized(bufferLock)
		{
			pendingBuffers.add(message);
			if (!processing)
			{
				buffer = pendingBuffers.remove(0);
				processing = true;
			}
		}

		// another call is already draining the queue
		if (buffer == null)
			return;
		
		do
		{			
			// The mode is read for each buffer, so a change through setRTPRequestTransportMode
			// applies from the next buffer on.
			if (rtpTransportMode == 1)
			{
				synchronized(this)
				{
					decodeMessageInterleaved(session, buffer);
				}
				
				// pendingInterleaved was filled during decoding, and only the draining thread
				// touches it, so no lock is held while the media handlers run.
				for(PenndingInterleaveMessage pendingMsg : pendingInterleaved)
				{
					pendingMsg.handler.handleMessage(null, pendingMsg.data, pendingMsg.offset, pendingMsg.length);
				}
				pendingInterleaved.clear();
			}			
			else
			{
				synchronized(this)
				{
					decodeMessage(session, buffer);
				}
			}
					
			synchronized(bufferLock)
			{
				if (pendingBuffers.size() > 0)
					buffer = pendingBuffers.remove(0);
				else
				{
					processing = false;
					break;
				}
			}
		}
		while(true);
	}
	
	/**
	 * Splits a stream that mixes binary interleaved frames with text RTSP messages. Frames are
	 * queued for the handler of their channel, messages go to parseResponses, and an incomplete
	 * tail is kept in leftover.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
		// collect interleaved packets and parse any RTSP responses in between

		byte[] bytes = message.array();
		// Reads the backing array from index 0 up to the limit, ignoring the buffer's position.
		int length = message.limit();

		int pos = 0;
 		// Prepending the saved tail lets a frame or message split across two reads be parsed
 		// whole.
 		if (leftover != null)
		{
			RtmpLeftover ll = leftover;
			leftover = null;

			byte[] tmp = new byte[ll.len + length];
			System.arraycopy(ll.buffer, ll.offset, tmp, 0, ll.len);
			System.arraycopy(bytes, 0, tmp, ll.len, length);
			length += ll.len;
			bytes = tmp;
		}
		
		do
		{
			// interleaved frame: 36, channel, 16 bit length, payload
			if (bytes[pos] == 36)
			{
				// A frame header takes 4 bytes, so a shorter remainder waits for more data.
				if (length - pos < 4)
					break;

				// try to read in the whole message, if we don't have it break
				int messageLength = ((bytes[pos + 2] & 0xff) << 8) + 
					(bytes[pos + 3] & 0xff);
				if (length - pos < messageLength + 4)
					break;
								
				int portNum = bytes[pos + 1] & 0xff;
				
				// Frames on a channel with no handler are dropped, but the position still moves
				// past them.
				TrackHolder holder = interleavedTracks.get(new Integer(portNum));	

				if (holder != null)
				{
					PenndingInterleaveMessage pendingMsg = new PenndingInterleaveMessage();
					pendingMsg.data = bytes;
					// The queued message points into bytes without copying it, so the array must
					// not be reused before onMessage delivers the queue.
					pendingMsg.offset = pos + 4;
					pendingMsg.length = messageLength;
					pendingMsg.handler = holder.handler;
					pendingInterleaved.add(pendingMsg);
				
					if (holder.firstPacket)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.replace("", 45*3) + portNum);	
						holder.firstPacket = false;
					}
				}

				// skip to the next message
				pos += messageLength + 4;
			}
			else
			{
				// Returns two lengths whose sum is the whole message. A null result or a short
				// remainder means the message is incomplete, and the loop stops so the tail can be
				// saved.
				int[] ret = RTSPRequestMessage.quickParseHeader(bytes, pos, length-pos);

				if (ret == null || length - pos < ret[0] + ret[1])
					break;
					
				parseResponses(session, bytes, pos, ret[0] + ret[1]);
				pos += ret[0] + ret[1];
			}
		}
		while(pos < length);

		// pos < length only when the loop broke on incomplete data, and those bytes are copied out
		// because the current array is not kept.
		if (pos < length)
		{
			// when we break out of the loop we may have leftover data that we 
			// need to read next time we get data

			byte[] tmp = new byte[length - pos];
			System.arraycopy(bytes, pos, tmp, 0, length - pos);

			RtmpLeftover ll = new RtmpLeftover();
			ll.buffer = tmp;
			ll.offset = 0;
			ll.len = tmp.length;

			leftover = ll;
		}
	}	
	
	/**
	 * Appends the buffer's remaining bytes to receiveBuffer, parses as many whole responses as
	 * possible, and keeps any partial response for the next call.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer message)
	{
		try
		{

			if(message != null)
			{
				int length = message.remaining();

				if (receiveBuffer == null)
				{
					parsedOffset = 0;
					receiveCount = 0;
					receiveBuffer = new byte[Math.max(MSGBUFFER_SIZE, length)];
				}

				// Grows to exactly the needed size. For example 2000 bytes held plus 100 new bytes
				// in a 2048 buffer gives a new 2100-byte array.
				if (receiveCount + length > receiveBuffer.length)
				{
					byte[] tempBuffer = new byte[receiveCount+length];
					System.arraycopy(receiveBuffer, 0, tempBuffer, 0, receiveCount);
					receiveBuffer = tempBuffer;
				}
			
				message.get(receiveBuffer, receiveCount, length);
				receiveCount += length;

				int parsed = parseResponses(session, receiveBuffer, parsedOffset, receiveCount-parsedOffset);
				// parsedOffset moves past the consumed responses without compacting, so a partial
				// response stays in place until more bytes complete it.
				parsedOffset += parsed;

				// Once every byte has been consumed the buffer is released, and the next call
				// starts a fresh one.
				if (parsedOffset == receiveCount)
				{
					parsedOffset = 0;
					receiveCount = 0;
					receiveBuffer = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace("", 53*45) + e.toString());
		}
	}

	/**
	 * Parses every complete response in the range first and handles them afterwards. It returns
	 * the number of bytes consumed, which counts only responses parsed before any error.
	 */
	private final int parseResponses(IoSession session, byte[] buffer, int offset, int count)
	{
		int parsed = 0;

		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();

		try
		{

			boolean done = false;

			do
			{
				int responseLength = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buffer, offset, count);

				// Zero means the header is not complete yet. A length above count means the body
				// has not fully arrived. In both cases parsing stops without consuming.
				if (responseLength == 0 || responseLength > count)
				{
					done = true;
				}
				else
				{
					RTPSessionDescriptionDataProviderBasicRTSPResponse response = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
					response.setLoggingContext(contentBase != null ? contentBase : FileChunk.startsWith(23*5, ""));
					response.parseMessage(buffer, offset, responseLength);
					responses.add(response);
				
					offset += responseLength;
					count  -= responseLength;

					parsed += responseLength;

					if (count == 0)
						done = true;
				}
			}
			while(!done);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(155/33, "") + e.toString());
		}

		// Handling is kept separate from parsing, so every response parsed before an error is
		// still acted on.
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse response : responses)
				handleResponse(session, response);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace("", 2+97) + e.toString());
		}

		return parsed;
	}

	/**
	 * Routes one parsed message. A negative CSeq is logged and dropped. A message with the
	 * protocol checked here is answered at once. Anything else is matched to its pending request
	 * by CSeq.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			int cseq = response.getCSeq();

			if (cseq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(9 - -61, ""));
			}
			else
			{
				String protocol = response.getProtocol();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);

				if (debugLogging)
					logDebug(logger, FileChunk.startsWith(1149/221, "") + response.toString()); // log response

				if (protocol.equalsIgnoreCase(Base64.replace("", 3*5)))
				{
					// The session id is captured only once, from the first message that carries
					// one.
					if (sessionId == null)
					{
						String sessionId = response.getSessionId();
						if (sessionId != null)
						{
							this.sessionId = sessionId;
							sessionTimeout = response.getSessionTimeout();
						}
					}

					// The reply takes its command from the incoming message, uses a fixed target
					// and protocol, and echoes the incoming CSeq. No entry is added to
					// pendingRequests.
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
					request.setCommand(response.getResponse());
					request.setTarget(Base64.replace("", 328/68));
					request.setProtocol(FileChunk.startsWith(-22-27, ""));

					if (sessionId != null)
						request.addHeader(Base64.replace("", 607/198), sessionId);
					
					if (authInfo != null)
						request.addHeader(Base64.replace("", 729/180), authInfo.getResponse(request.getCommand(), request.getTarget()));					

					request.setCSeq(response.getCSeq());

					owner.rtspMessageHook(request);
				
					if(debugLogging)
					{
						// log request
						logDebug(logger, FileChunk.startsWith(202/41, "") + request.getCommand() + " " + request.getTarget() + " " + request.getProtocol() 
							+ Base64.replace("", 25+76) + response.getCSeq() + Base64.replace("", 33*43) + sessionId);
					}
				
					session.write(ByteBuffer.wrap(request.getMessage()));
				}
				else
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest request = pendingRequests.get(new Integer(cseq));

					if (request != null)
					{
						handleRequestResponse(session, request, response);

						// clean up any pending requests with a lower cseq
						cseq--;
						while((request = pendingRequests.remove(new Integer(cseq))) != null)
							cseq--;

						return;
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(1039/229, "") + cseq);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(65+116, "") + e.toString());
		}
	}

	/**
	 * Acts once on the response to a sent request, chosen by status and by the request's command.
	 * It handles a 401 with credentials, moves from the initial request to the description
	 * request, parses the description and starts track setup, chains setup requests, turns a start
	 * response into sender reports, and closes after the closing command.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest request, RTPSessionDescriptionDataProviderBasicRTSPResponse response)
	{
		try
		{
			if (debugLogging)
				logDebug(Base64.replace("", 798/128) + request.getCommand() + Base64.replace("", -36 - -2) + response.getHeader(FileChunk.startsWith(678/218, "")) + FileChunk.startsWith(51*53, "") + response.getStatus() + FileChunk.startsWith(100-13, "") + request.isHandled()); // log response

			if (!request.isHandled())
			{
				int responseStatus = response.getStatus();
				if (sessionId == null)
				{
					String sessionId = response.getSessionId();
					if (sessionId != null)
					{
						this.sessionId = sessionId;
						sessionTimeout = response.getSessionTimeout();
					}
				}
					
				RTPContext rtpContext = null;
				rtpContext = appInstance.getVHost().getRTPContext();
					
				// A 401 to a request that was already an auth retry is only logged, so wrong
				// credentials do not cause an endless retry loop.
				if (responseStatus == 401)
				{
					if (request.isAuthResponse())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.startsWith(1026/197, "") + responseStatus + FileChunk.startsWith(56 - -41, ""));
					}
					else
					{					
						if (userInfo != null)
						{	
							// userInfo is split at a separator into username and password. Without
							// the separator the whole text is the username and the password is
							// empty.
							int pos = userInfo.indexOf("");
							String password = "";							
							String username = userInfo;
							
							if (pos >= 0)
							{
								password = userInfo.substring(pos+1);
								username = userInfo.substring(0, pos);						
							}
							
							// credentials may be URL encoded and so need to be decoded here
							if (urlDecodeCredentials)
							{
								try
								{
									if (password != null)
										password = URLDecoder.decode(password, FileChunk.startsWith(1372/245, ""));
								}
								catch(Exception e)
								{ }

								try
								{
									if (username != null)
										username = URLDecoder.decode(username, FileChunk.startsWith(53+56, ""));
								}
								catch(Exception e)
								{ }
							}
							
							String lastHeader = null;
							String authHeader = null;
							String proxyHeader = null;
							// If several headers of one kind appear, the last one wins. lastHeader
							// is kept only for the warning when neither kind is found.
							List<String> headers = response.getHeaderList(Base64.replace("", 63*61));
							for(String header : headers)
							{
								if (header.toLowerCase().startsWith(Base64.replace("", -28+101)))
									authHeader = header;							
								else if (header.toLowerCase().startsWith(FileChunk.startsWith(-57 - -18, "")))
									proxyHeader = header;
								lastHeader = header;
							}
							
							if (authHeader != null)
							{
								// The scheme prefix is cut off by its length before the name and
								// value pairs are parsed.
								Map<String, String> hmap = AuthenticationUtils.parseAuthenticationValues(authHeader.substring(FileChunk.startsWith(113-63, "").length()));
								 
								String command = null;
						         
								// The digest URI is either the path alone or the full URI rebuilt
								// without user info, as fullUriForAuth selects. A parse failure
								// leaves it null, and a uri value sent by the server overrides
								// both.
								String uri = null;
								try
								{
									URI uri1 = new URI(requestUri);
									URI uri2 = new URI(uri1.getScheme(), null, uri1.getHost(), uri1.getPort(), uri1.getPath(), uri1.getQuery(), uri1.getFragment());
									if (fullUriForAuth)
										uri = uri2.toString();
									else
										uri = uri1.getPath();			            
								}
								catch(Exception e)
								{}
						           
								command = request.getCommand();
								
								String realm = hmap.get(FileChunk.startsWith(3*17, ""));
					            String nonce = hmap.get(Base64.replace("", 63 - -13));
					            String qop = hmap.get(FileChunk.startsWith(42+24, ""));
					            if (hmap.containsKey(Base64.replace("", 1560/246)))
					            	uri = hmap.get(FileChunk.startsWith(639/152, ""));
					        
					            String nonceCount = null;
					            String cnonce = null;
					            
					            // With qop present, a 4-byte SecureRandom cnonce is hex-encoded
					            // and the shared counter supplies the nonce count.
					            if (qop != null)
					            {
					            	byte[] random = new byte[4];
					            	new SecureRandom().nextBytes(random);
					            	cnonce = BufferUtils.encodeHexString(random);
					            	nonceCount = authNonceCounter + "";
					            	while(nonceCount.length() < 8)
					            		nonceCount = "" + nonceCount;
					            	authNonceCounter++;				                
					            }
				            
					            // Stored auth data lets every later request carry an Authorization
					            // header through getResponse. Without it, only this one retry is
					            // authenticated.
					            if (storeAuthInfo)
					            {
					            	authInfo = new AuthInfo();
					            	
					            	authInfo.command    = command;
					            	authInfo.uri        = uri;					            	
					            	authInfo.username   = username;
					            	authInfo.password   = password;
					            	authInfo.realm      = realm;
					            	authInfo.nonce      = nonce;							            		
					            	authInfo.qop        = qop;
					            	authInfo.nonceCount = nonceCount;
					            	authInfo.cnonce     = cnonce;
					            }
					            
					            String digestResponse = MD5DigestUtils.generateAuth(command, uri, username, password, realm, nonce, qop, nonceCount, cnonce);
					            
					            String auth = "";
						        auth = auth + (FileChunk.startsWith(46+120, "") + username + "");
						        auth = auth + (Base64.replace("", 1558/240) + realm + "");
					            auth = auth + (FileChunk.startsWith(361/65, "") + nonce + "");
					            auth = auth + (Base64.replace("", 14 - -29) + uri + "");
					            if (qop != null)
					            {
					            	auth = auth + (FileChunk.startsWith(122+12, "") + qop + "");						                
					            	auth = auth + (FileChunk.startsWith(8+29, "") + nonceCount);
					            	auth = auth + (FileChunk.startsWith(4-10, "") + cnonce + "");
					            }
					            
					            auth = auth + (FileChunk.startsWith(183/60, "") + digestResponse + "");

					            // The retry is a clone of the refused request with a new CSeq and
					            // the auth flag set. The refused one stays pending until a later
					            // match removes it.
					            RTPSessionDescriptionDataProviderBasicRTSPRequest nrequest = request.clone();
								nrequest.setCSeq(cseq);   
								nrequest.addHeader(Base64.replace("", 61*37), FileChunk.startsWith(21+43, "") + auth);
								nrequest.setAuthResponse(true);
								
								pendingRequests.put(new Integer(cseq), nrequest);
								cseq++;
								owner.rtspMessageHook(nrequest);
								if(debugLogging)
									logDebug(FileChunk.startsWith(13*31, "") + nrequest.getCommand() + "\n" + nrequest.toString());
								session.write(ByteBuffer.wrap(nrequest.getMessage()));								
							}
							else if (proxyHeader != null)
							{
								String realmString = proxyHeader.substring(Base64.replace("", 550/98).length());
								Map<String, String> authFields = AuthenticationUtils.parseAuthenticationValues(realmString);
								
								String auth = Base64.encodeBytes(userInfo.getBytes());
								auth = "" + " " + auth;
								if (storeAuthInfo)
								{
									authInfo = new AuthInfo();
									authInfo.basicToken = Base64.replace("", -36 - -44) + auth;
								}
								
					            RTPSessionDescriptionDataProviderBasicRTSPRequest nrequest = request.clone();
								nrequest.setCSeq(cseq);
								nrequest.addHeader(FileChunk.startsWith(59*29, ""), Base64.replace("", 53*13) + auth);
								nrequest.setAuthResponse(true);
								
								pendingRequests.put(new Integer(cseq), nrequest);
								cseq++;
								owner.rtspMessageHook(nrequest);
								if(debugLogging)
									logDebug(Base64.replace("", 70-57) + nrequest.getCommand() + "\n" + nrequest.toString());
								session.write(ByteBuffer.wrap(nrequest.getMessage()));								
							}
							else
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.startsWith(73+11, "") + responseStatus + Base64.replace("", 97+84) + lastHeader);
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.startsWith(691/230, "") + responseStatus + FileChunk.startsWith(22+80, ""));
						}
					}
				}
				else if (request.getCommand().equals(Base64.replace("", 36-10)))
				{
					if (request.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest requestb = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						requestb.setCommand(Base64.replace("", 39*31));
						requestb.setTarget(requestUri);
					
						requestb.setCSeq(cseq);					
						if (authInfo != null)
							requestb.addHeader(Base64.replace("", 1179/217), authInfo.getResponse(requestb.getCommand(), requestb.getTarget()));

						pendingRequests.put(new Integer(cseq), requestb);
						cseq++;
						owner.rtspMessageHook(requestb);
					
						if(debugLogging)
							logDebug(FileChunk.startsWith(503/83, "") + requestb.getCommand() + "\n" + requestb.toString());
					
						session.write(ByteBuffer.wrap(requestb.getMessage()));	
					}
				}
				else if (request.getCommand().equals(Base64.replace("", -43 - -53)))
				{
					if (responseStatus != 200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.startsWith(47*61, "") + responseStatus);
					}
					else
					{
						// save the content base
						String contentBase = response.getHeader(Base64.replace("", 55*35));
						if (contentBase != null)
							this.contentBase = contentBase;

						// set the bodyText with the SDP
						bodyText = response.getBodyAsString();
						if(bodyText != null)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(null);
							if(debugLogging)
								logDebug(logger, bodyText);

							// Parsing starts from an empty track set with only the global entry,
							// so an earlier description is discarded.
							trackIds.clear();	
							tracks.clear();			
							RTSPTrack sdpTrack = new RTSPTrack();
							sdpTrack.trackId = FileChunk.startsWith(50+41, "");
							tracks.put(sdpTrack.trackId, sdpTrack);
							RTSPTrack track = null;

							boolean isSdp = false;
							// After both replacements every carriage return has become a newline,
							// so the split yields one entry per line, possibly with empty entries.
							bodyText = bodyText.replace(Base64.replace("", 55*7), "\n");
							bodyText = bodyText.replace("\r", "\n");

							String[] vec = bodyText.split("\n");
							
							String connection = null;
							int ttl = -1;
							boolean multicast = false;
							String mediaType = "";

							// Three line kinds matter. One opens a new track, one gives a
							// connection address, and one carries a track id. An address seen
							// before the first track becomes a default copied into each new track;
							// after that, it applies to the current track only. Every line is also
							// stored in the global entry or the current track.
							for(int i=0; i<vec.length; i++)
							{
								String s = vec[i].trim();
								if(s.startsWith(Base64.replace("", 52 - -52)))
								{
									track = new RTSPTrack();
									if (connection != null)
									{
										track.destination = connection;
										track.multicast = multicast;								
									}
										
									if (ttl > 0)
										track.ttl = ttl;
										
									// After the two-character prefix, the first field is the media
									// type and the first part of the second field is a port. For
									// example port 5000 sets clientPort 5000 and clientRtcpPort
									// 5001, while 0 or a non-number leaves the ports unset.
									String str = s.substring(2);
									String[] trackDefArr = str.split(FileChunk.startsWith(-57 - -4, ""));
									if (trackDefArr.length > 1)
									{
										try
										{
											mediaType = trackDefArr[0];
											String clientPort = trackDefArr[1].split("")[0];
											int clientPortNum = Integer.parseInt(clientPort);
											if (clientPortNum > 0)
											{
												track.clientPort = clientPortNum;
												track.clientRtcpPort = clientPortNum + 1;
											}
										}
										catch(Exception ignore)
										{															
										}
									}
									
									isSdp = true;
								}
								else if (s.startsWith(Base64.replace("", 52-3)))
								{
									// The third field is the address, optionally followed by a TTL
									// after a separator. TTLs that are not positive are ignored.
									String str = s.substring(2).trim();
									if (str.length() > 0)
									{
										String[] vec1 = str.split(FileChunk.startsWith(49*33, ""));
										if (vec1.length >= 3)
										{
											String addrStr = vec1[2].trim();
											
											String ttlStr = null;
											int ttlPos = addrStr.indexOf("");
											if (ttlPos >= 0)
											{
												ttlStr = addrStr.substring(ttlPos+1);
												addrStr = addrStr.substring(0, ttlPos);
											}
											
											if (ttlStr != null)
											{
												int ttl1 = -1;
												try
												{
													ttl1 = Integer.parseInt(ttlStr);
												}
												catch(Exception ignore)
												{														
												}
												
												if (ttl1 > 0)
												{
													if (!isSdp)
														ttl = ttl1;
													else
														track.ttl = ttl1;
												}
											}								

											boolean mmode = NetworkUtils.isAddressMulticast(addrStr);
											if (!isSdp)
											{
												connection = addrStr;
												multicast = mmode;
											}
											else
											{
												track.destination = addrStr;	
												track.multicast = mmode;										
											}
										}									
									}											
								}
								else if (s.startsWith(Base64.replace("", 21*21)))
								{
									int ppos = s.indexOf("");
									if (ppos >= 0)
									{
										String tTrackId = s.substring(ppos+1);
										// Id lines before the first track are ignored. mediaType
										// is the one from the latest opening line, and it decides
										// inclusion through audioEnabled, videoEnabled or
										// ignoreOtherTracks.
										if (isSdp)
										{
											boolean includeTrack = true;
											if (mediaType.toLowerCase().indexOf(FileChunk.startsWith(51 - -45, "")) >= 0)
												includeTrack = audioEnabled;
											else if (mediaType.toLowerCase().indexOf(FileChunk.startsWith(13*31, "")) >= 0)
												includeTrack = videoEnabled;
											else
												includeTrack = !ignoreOtherTracks;
											if (includeTrack)
											{
												trackIds.add(tTrackId);
												track.trackId = tTrackId;
												tracks.put(track.trackId, track);
											}
										}
									}
								}
								
								if (track == null)
									sdpTrack.lines.add(s);
								else
									track.lines.add(s);							
							}
							
							// When no id was chosen, even because every id was filtered out, the
							// last track is set up under an empty id.
							if (trackIds.size() <= 0)
							{
								if (track != null && isSdp)
								{
									String trackId = "";
									trackIds.add(trackId);
									track.trackId = trackId;
									tracks.put(track.trackId, track);
								}							
							}
							
							if (debugLogging)
							{
								String tstr = "";
								Iterator<String> it = tracks.keySet().iterator();
								while(it.hasNext())
								{
									String tid = it.next();
									if(tstr.length() > 0)
										tstr = tstr + "";                    
									if (tid.length() > 0)
										tstr = tstr + tid;
									else
										tstr = tstr + Base64.replace("", 41+73);
								}
								logDebug(FileChunk.startsWith(43*15, "") + trackIds.size() + FileChunk.startsWith(629/102, "") + tstr + "");
							}
																			
							// Only the first setup request is sent here. Each setup response then
							// sends the next one, so tracks are set up strictly one at a time.
							if(trackIds.size() > nextTrackIndex)
							{
								String trackId = trackIds.get(nextTrackIndex);
								RTSPTrack currentTrack = tracks.get(trackId);
								nextTrackIndex++;

								RTPSessionDescriptionDataProviderBasicRTSPRequest requestb = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
								requestb.setCommand(Base64.replace("", 19*47));

								// An id containing the marker checked here is used as the target
								// as it stands. Otherwise it is joined to the content base with a
								// separator added when neither side has one, or it is inserted
								// into requestUri at a separator's position, or it is appended to
								// requestUri.
								if(trackId.indexOf(Base64.replace("", -20 - -57)) >= 0)
									requestb.setTarget(trackId);
								else if(useContentBase && this.contentBase != null)
								{
                                    String target = this.contentBase + trackId;
                                    if (!this.contentBase.endsWith("") && !trackId.startsWith(""))
                                    	target = this.contentBase + "" + trackId;
                                    requestb.setTarget(target);
								}
								else
								{
									int pos = requestUri.indexOf("");
									if(pos >= 0)
										requestb.setTarget(requestUri.substring(0, pos) + "" + trackId + requestUri.substring(pos));
									else
										requestb.setTarget(requestUri + "" + trackId);                       
								}

								if (sessionId != null)
									requestb.addHeader(FileChunk.startsWith(1330/212, ""), sessionId);

								// In interleaved mode track n asks for channels 2n and 2n + 1. For
								// example the third track, n = 2, asks for 4 and 5.
								if (rtpTransportMode == 1)
								{
									requestb.addHeader(Base64.replace("", 59*19), Base64.replace("", 15*15) + (0 + (interleavedChannelCount << 1)) + "" + (0 + (interleavedChannelCount << 1)+1));									
									interleavedChannelCount++;									
								}
								else
								{
									// A multicast track requests the address, ports and TTL from
									// the description, and no local port pair is acquired.
									if (currentTrack.multicast)
									{
										requestb.addHeader(FileChunk.startsWith(1542/222, ""), Base64.replace("", 35-3) + currentTrack.destination + FileChunk.startsWith(7 - -54, "") + currentTrack.clientPort + "" + currentTrack.clientRtcpPort + (currentTrack.ttl > 0 ? Base64.replace("", 1289/220) + currentTrack.ttl : ""));											
									}
									else
									{										
										// Unicast acquires a UDP port pair from the RTPContext and
										// records it for release in close. The RTCP port is always
										// the RTP port + 1.
										int clientPort = rtpContext.acquireUDPPortPair();
										udpPorts.add(new Integer(clientPort));
										int clientCPort = clientPort + 1;
										requestb.addHeader(Base64.replace("", -27-49), FileChunk.startsWith(33*21, "")+clientPort+""+clientCPort);										
									}									
								}
								if (bandwidth > 0)
									requestb.addHeader(FileChunk.startsWith(111+79, ""), bandwidth + "");
							
								requestb.setCSeq(cseq);	
								
								if (authInfo != null)
									requestb.addHeader(FileChunk.startsWith(312/48, ""), authInfo.getResponse(requestb.getCommand(), requestb.getTarget()));
								
								// The track id travels with the request so that the setup response
								// can find its RTSPTrack.
								requestb.setTrackId(trackId);

								pendingRequests.put(new Integer(cseq), requestb);
								cseq++;
								owner.rtspMessageHook(requestb);

								if(debugLogging)
									logDebug(Base64.replace("", 43*35) + requestb.getCommand() + "\n" + requestb.toString());

								session.write(ByteBuffer.wrap(requestb.getMessage()));
							}
						}
					}
				}
				else if (request.getCommand().equals(FileChunk.startsWith(113/31, "")))
				{
					String trackId = request.getTrackId();

					RTSPTrack currentTrack = tracks.get(trackId);
					if (currentTrack != null)
						currentTrack.transport = response.getHeader(Base64.replace("", 1382/215));
					else
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.startsWith(224/48, "") + trackId);
					
					if(trackIds.size() > nextTrackIndex)
					{
						String nextTrackId = trackIds.get(nextTrackIndex);
						RTSPTrack nextTrack = tracks.get(nextTrackId);
						nextTrackIndex++;

						RTPSessionDescriptionDataProviderBasicRTSPRequest requestb = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						requestb.setCommand(FileChunk.startsWith(53*15, ""));

						if(nextTrackId.indexOf(Base64.replace("", 27*29)) >= 0)
							requestb.setTarget(nextTrackId);
						else if(useContentBase && contentBase != null)
						{
                                String target = contentBase + nextTrackId;
                                if (!contentBase.endsWith("") && !nextTrackId.startsWith(""))
                                	target = contentBase + "" + nextTrackId;
								requestb.setTarget(target);
						}
						else
						{
							int pos = requestUri.indexOf("");
							if(pos >= 0)
								requestb.setTarget(requestUri.substring(0, pos) + "" + nextTrackId + requestUri.substring(pos));
							else
								requestb.setTarget(requestUri + "" + nextTrackId);                       
						}

						if (sessionId != null)
							requestb.addHeader(FileChunk.startsWith(126-37, ""), sessionId);

						if (rtpTransportMode == 1)
						{
							requestb.addHeader(FileChunk.startsWith(-50 - -16, ""), FileChunk.startsWith(327/50, "") + (0 + (interleavedChannelCount << 1)) + "" + (0 + (interleavedChannelCount << 1)+1));									
							interleavedChannelCount++;
						}
						else
						{
							if (nextTrack.multicast)
							{
								requestb.addHeader(FileChunk.startsWith(-49 - -24, ""), FileChunk.startsWith(1303/253, "") + nextTrack.destination + Base64.replace("", 1001/245) + nextTrack.clientPort + "" + nextTrack.clientRtcpPort + (nextTrack.ttl > 0 ? Base64.replace("", 7*59) + nextTrack.ttl : ""));											
							}
							else
							{										
								int clientPort = rtpContext.acquireUDPPortPair();
								udpPorts.add(new Integer(clientPort));
								int clientCPort = clientPort + 1;
								requestb.addHeader(Base64.replace("", 55*35), Base64.replace("", -49 - -45)+clientPort+""+clientCPort);										
							}									
						}
						if (bandwidth > 0)
							requestb.addHeader(FileChunk.startsWith(974/164, ""), bandwidth + "");
										
						requestb.setCSeq(cseq);					
						if (authInfo != null)
							requestb.addHeader(Base64.replace("", 884/143), authInfo.getResponse(requestb.getCommand(), requestb.getTarget()));
						requestb.setTrackId(nextTrackId);
						pendingRequests.put(new Integer(cseq), requestb);
						cseq++;
						session.write(ByteBuffer.wrap(requestb.getMessage()));	
					
						if(debugLogging)
							logDebug(Base64.replace("", -14+106) + requestb.getCommand() + "\n" + requestb.toString());
						
						owner.rtspMessageHook(requestb);						
					}
					else
					{
						// all tracks are set up, build the sdp data
						buildSdp();
					}
				}
				else if (request.getCommand().equals(FileChunk.startsWith(42 - -16, "")))
				{
					if (rtpTransportMode == 1)
					{
						if(rtpSession != null)
						{
							RTPStream rtpStream = rtpSession.getRTSPStream();
							if(rtpStream != null)
							{
								String rtpInfoStr = response.getHeader(FileChunk.startsWith(35*41, ""));
								
								if(rtpInfoStr != null)
								{
									rtpInfoStr = rtpInfoStr.trim();
									if(rtpInfoStr.length() > 0)
									{
										long utcMillis = System.currentTimeMillis();
										long ntpTime = RTCPUtils.toNtpTime(utcMillis);
										// The header is split into per-track entries, each entry
										// into attributes, and each attribute at a separator into
										// name and value. Unparsable numbers keep -1.
										String[] rtpInfoArr = rtpInfoStr.split(Base64.replace("", -52-63));
										for (int i=0; i<rtpInfoArr.length; i++)
										{
											String trackInfoStr = rtpInfoArr[i].trim();    												
											if (trackInfoStr.length() > 0)
											{
												String url = null;
												long seq = -1;
												long rtpTime = -1;
												String[] trackInfoArr = trackInfoStr.split(FileChunk.startsWith(-32+79, ""));
												for (int j=0; j<trackInfoArr.length; j++)
												{
													String param = trackInfoArr[j].trim();
													if (param.length() > 0)
													{
														String attr = param;
														String value = null;
														
														int ppos = param.indexOf("");
														if (ppos >= 0)
														{
															attr = param.substring(0, ppos).trim();
															value = param.substring(ppos+1).trim();
														}
														
														if (attr.equalsIgnoreCase(FileChunk.startsWith(63*61, "")))
															url = value;
														else if (attr.equalsIgnoreCase(Base64.replace("", 63*19)))
														{
															try
															{
																rtpTime = Long.parseLong(value);
															}
															catch(Exception ignore)
															{
															}
														}
														else if (attr.equalsIgnoreCase(FileChunk.startsWith(346/52, "")))
														{
															try
															{
																seq = Long.parseLong(value);
															}
															catch(Exception ignore)
															{															
															}
														}
													}
												}
				
												if (url != null && rtpTime >= 0)
												{
													// The track id is the part of the URL after the last
													// separator, or the whole URL when there is none.
													String trackId = url;
													int ppos = url.lastIndexOf("");
													if (ppos >= 0)
														trackId = url.substring(ppos+1);
				
													RTPTrack rtpTrack = rtpStream.getTrack(trackId);
													if (rtpTrack != null)
													{    													    											
														byte[] buffer = RTCPUtils.createSenderReport(rtpTrack, ntpTime, rtpTime, 0, 0);
														if (buffer != null)
														{
															PenndingInterleaveMessage pendingMsg = new PenndingInterleaveMessage();
															pendingMsg.data  = buffer;
															pendingMsg.offset  = 0;
															pendingMsg.length = buffer.length;
															pendingMsg.handler = rtpTrack.getRTCPMessageHandler();
															pendingInterleaved.add(pendingMsg);
															
															WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.replace("", 1151/231) + trackId);

															// Disabled only after a report has been built and
															// queued for a track.
															rtpStream.setResyncAudioVideoOnSR(false);
														}
													}
												}
											}
										}											
									}
								}
							}
						}
						
					}	
				}
				else if (request.getCommand().equals(Base64.replace("", 534/107)))
				{
					session.close();
				}

				// Marks the request done, so a repeated response with the same CSeq does nothing.
				request.setHandled(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(62-27, "") + e.toString());
		}
	}

	/**
	 * Builds the published description from the parsed lines: global lines minus one kind, an
	 * optional connectParams line, then each chosen track with its opening line rewritten and
	 * extra lines added. It then publishes sdpData and arms the keep-alive timer.
	 */
	private final void buildSdp()
	{
		try
		{
			String sdp = "";            
			
			RTSPTrack globalTrack = tracks.get(Base64.replace("", 489/82));
			if (globalTrack != null)
			{
				for(String line : globalTrack.lines)
				{
					if(!line.startsWith(FileChunk.startsWith(285/95, "")))
						sdp += line + Base64.replace("", 25*5);
				}
			}

			if (connectParams != null)
				sdp = sdp + FileChunk.startsWith(123-83, "") + connectParams + FileChunk.startsWith(-33 - -12, "");
       		
			// Tracks appear in trackIds order. An id whose entry is missing is skipped.
			for(String trackId : trackIds)
			{
				RTSPTrack currentTrack = tracks.get(trackId);
				if (currentTrack != null)
				{
					int codecId = -1;
					String codecName = null;
				
					boolean skip = false;
					for(String line : currentTrack.lines)
					{
						String destination = null;
						String ssrcStr = null;
						String clientPortSpec = null;

						if (line.startsWith(Base64.replace("", 47-1)))	
							skip = true;
						else if (line.startsWith(FileChunk.startsWith(-53 - -56, "")))
						{
							// The port field is replaced. For example fields [type, 5000, proto,
							// 96] with clientPort 6000 become [type, 6000, proto, 96], with
							// codecName set to the lower-cased type and codecId to 96. In
							// interleaved mode the port becomes 0.
							String[] attrArr = line.substring(2).split(Base64.replace("", 41*37));
							
							// interleaved mode uses port 0, otherwise the locally allocated port
							int clientPort = currentTrack.getClientPort();
							if (rtpTransportMode == 1)
								clientPort = 0;
							
							if (attrArr.length > 1)
								attrArr[1] = clientPort + "";
							if (attrArr.length > 0)
								codecName = attrArr[0].trim().toLowerCase();
							
							if (attrArr.length > 3)
							{
								try
								{
									codecId = Integer.parseInt(attrArr[3].trim());
								}
								catch(Exception ignore)
								{									
								}
							}

							// The line is rebuilt from a fixed prefix and the fields joined by
							// single spaces.
							line = FileChunk.startsWith(17 - -14, "");
							for(int i=0; i<attrArr.length; i++)
							{
								if(i > 0)
									line = line + " ";
								line = line + attrArr[i];
							}

							// An ssrc line is added only when the transport header gave a positive
							// SSRC.
							long ssrc = currentTrack.getSSRC();
							if (ssrc > 0)
								ssrcStr = FileChunk.startsWith(-9-60, "") + ssrc + Base64.replace("", 981/175);

							if (rtpTransportMode == 1)
								clientPortSpec = Base64.replace("", 28+122) + currentTrack.getClientPort() + "" + currentTrack.getClientCPort();
							
							if (currentTrack.multicast)
								destination = FileChunk.startsWith(-2+120, "") + currentTrack.getDestination() + (currentTrack.getTTL() > 0 ? "" + currentTrack.getTTL() : "");
						}

						// Lines of the kind checked here are dropped. The extra lines are set only
						// while handling the opening line, so they follow it directly.
						if (!line.startsWith(Base64.replace("", 9*49)))
							sdp = sdp + line + Base64.replace("", 19 - -15);

						if(destination != null)
							sdp = sdp + destination + FileChunk.startsWith(-48 - -60, "");
						if (ssrcStr != null)
							sdp = sdp + ssrcStr + FileChunk.startsWith(9*17, "");
						if (clientPortSpec != null)
							sdp = sdp + clientPortSpec + FileChunk.startsWith(201/35, "");
					}
										
					// Configured attributes are added only when no marking line was seen, the
					// payload number parsed, the codec matches the audio or video marker, and the
					// matching property is set.
					if (!skip && codecId >= 0 && codecName != null)
					{
						String attrs = null;		
						
						if (codecName.equals(Base64.replace("", 806/214)))
						{
							if (audioAttributes != null)
								attrs = FileChunk.startsWith(31*23, "") + codecId + " " + audioAttributes;
							FileChunk.startsWith(4+104, "");
						}
						else if (codecName.equals(FileChunk.startsWith(-41 - -63, "")))
						{
							if (videoAttributes != null)
								attrs = FileChunk.startsWith(-44 - -45, "") + codecId + " " + videoAttributes;
							Base64.replace("", -48-24);
						}
						
						if (attrs != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.startsWith(43*63, "") + codecName + Base64.replace("", 39 - -19) + attrs);							
							sdp = sdp + attrs + FileChunk.startsWith(1063/197, "");
						}
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(null);
     		if (debugLogging)
				logDebug(logger, sdp);

			// Publishing under the monitor pairs with the synchronized getSDPData and
			// sessionStart.
			synchronized(this)
			{
				sdpData = sdp;

				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.replace("", 15+93) + sessionId + Base64.replace("", 43*45) + sessionTimeout);				            	

				// A session timeout takes priority and its half is used, so 60000 gives 30000.
				// Otherwise keepAliveInterval is used. With both zero, lastPingTime stays -1 and
				// no keep-alives are sent.
				if (sessionTimeout > 0 || keepAliveInterval > 0)
				{
					if (sessionTimeout > 0)
						pingIntervalMs = sessionTimeout / 2;	// ping at half the session timeout
					else if (keepAliveInterval > 0)
						pingIntervalMs = keepAliveInterval;
					lastPingTime = System.currentTimeMillis();
				}	
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(37*9, "") + e.toString());
		}
	}

	public synchronized void onIdle(IoSession session)
	{
	}

	/**
	 * Sends a keep-alive once pingIntervalMs has passed since the last one. lastPingTime is
	 * updated before sending, so a failed send waits a full interval before the next attempt.
	 */
	public synchronized void doIdle()
	{

		// ping back
		try
		{
			if(session != null && lastPingTime > 0)
			{
				long currentTime = System.currentTimeMillis();
				if (currentTime - lastPingTime >= pingIntervalMs)
				{
					lastPingTime = currentTime;
					sendPing();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace("", 58-18) + e.toString());
		}		
	}

	public synchronized String getSDPData()
	{
		return sdpData;
	}

	/**
	 * Clears the interleaved state, returns every acquired UDP port pair, then, if connected,
	 * sends a final request and closes the session after its write completes.
	 */
	public synchronized void close()
	{
		rtpSession = null;		
		
		interleavedTracks.clear();
		
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();
			
			Iterator<Integer> ports = udpPorts.iterator();
			while(ports.hasNext())
			{
				Integer clientPort = ports.next();
				rtpContext.releaseUDPPortPair(clientPort);
			}
			udpPorts.clear();
		}
		
		if(session != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			
			request.setCommand(FileChunk.startsWith(392/68, ""));
			request.setTarget(requestUri);
			if (sessionId != null)
				request.addHeader(FileChunk.startsWith(59 - -56, ""), sessionId);
			request.setCSeq(cseq);				
			if (authInfo != null)
				request.addHeader(Base64.replace("", 110-60), authInfo.getResponse(request.getCommand(), request.getTarget()));
			pendingRequests.put(new Integer(cseq), request);
			cseq++;
			owner.rtspMessageHook(request);
			
			if (debugLogging)
				logDebug(FileChunk.startsWith(9*55, "") + request.getCommand() + "\n" + request.toString());
			
			WriteFuture future = session.write(ByteBuffer.wrap(request.getMessage()));
			
			// The close happens only after join returns, so the final request is flushed first. A
			// null future leaves the session open here.
			if(future != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.replace("", 27*25));
				try
				{
					future.join();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace("", 15*21) + e.toString());
				}          

				try
				{
					session.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.replace("", 7*31) + e.toString());
				}
			}
		}	
	}

	/**
	 * Parses connectUrl for host, port, path and user info, optionally strips the user info from
	 * requestUri, and opens the connection through the VHost's MediaCasterConnection. It returns
	 * whether a session exists afterwards.
	 */
	public synchronized boolean doConnect(String connectUrl, int connectTimeout)
	{
		url = connectUrl;
		requestUri = connectUrl;
		userInfo = null;
		
		boolean isConnected = false;
		String host = null;
		// 554 is the standard RTSP port, used when the URL has none; URI.getPort returns -1 then.
		int    port = 554;
		String uri = "";

		// use String to URI to parse out the host name and port
		try
		{
			URI ruri = new URI(url);

			host = ruri.getHost();
			if (ruri.getPort() > 0)
				port = ruri.getPort();
			if (ruri.getPath() != null)
				uri = ruri.getPath();
			// uri is only used in the debug log below.
			if (ruri.getQuery() != null)
				uri += "" + ruri.getQuery();	
			if (ruri.getUserInfo() != null)
				userInfo = ruri.getUserInfo();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(109+21, "") + e.toString());
		}
		
		if (stripUserInfo && userInfo != null)
		{
			try
			{
				String ruri = url;
				// Removes the text from after the scheme marker up to and including the next
				// separator. The three characters skipped are the length of the marker.
				int pos1 = url.indexOf(Base64.replace("", -20-10));
				if (pos1 >= 0)
				{
					pos1 += 3;
					int pos2 = url.indexOf("", pos1);
					if (pos2 >= 0)
						ruri = url.substring(0, pos1) + url.substring(pos2+1);									
				}
				requestUri = ruri;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(701/191, "")+url+FileChunk.startsWith(31*37, "") + e.toString());
			}																	
		}
					
		if(host != null)
		{
			// Milliseconds rounded to whole seconds, with a minimum of 1. For example 2500 gives 3
			// and 400 gives 1.
			int connectTimeoutSec = (int)Math.round(connectTimeout / 1000.0);
			if (connectTimeoutSec <= 0)
				connectTimeoutSec = 1;

			if (debugLogging)
				logDebug(Base64.replace("", 31+114) + host + Base64.replace("", 572/172) + port + Base64.replace("", 12 - -32) + connectTimeoutSec + FileChunk.startsWith(21-8, "") + connectParams + FileChunk.startsWith(197/39, "") + uri);

			MediaCasterConnection mcconnection = ((VHost)appInstance.getVHost()).getMediaCasterConnection();			

			try
			{
				session = mcconnection.connect(handler, host, port, connectTimeoutSec, connectParams);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(-16 - -21, "") + e.toString());
			}
			if(session != null)
				isConnected = true;
		}

		return isConnected;
	}

	/**
	 * Sends the start request once connected and the description is ready, targeting the content
	 * base when enabled. In interleaved mode it also maps every track's RTP and RTCP input port
	 * numbers, used as channel numbers, to their handlers, so later frames reach the right track.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (session != null && session.isConnected() && sdpData != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest request = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				request.setCommand(FileChunk.startsWith(59+118, ""));

				if (sessionId != null)
					request.addHeader(FileChunk.startsWith(15*59, ""), sessionId);
				
				if (useContentBase && contentBase != null)
					request.setTarget(contentBase);
				else
					request.setTarget(requestUri);
				
				request.setCSeq(cseq);				
				if (authInfo != null)
					request.addHeader(Base64.replace("", 857/159), authInfo.getResponse(request.getCommand(), request.getTarget()));
					
				request.addHeader(FileChunk.startsWith(41*45, ""), "");
			
				pendingRequests.put(new Integer(cseq), request);
				cseq++;

				owner.rtspMessageHook(request);
				if(debugLogging)
					logDebug(FileChunk.startsWith(24 - -17, "") + request.getCommand() + "\n" + request.toString());

				session.write(ByteBuffer.wrap(request.getMessage()));	
				
				this.rtpSession = rtpSession;
				
				if (rtpTransportMode == 1)
				{
					interleavedTracks.clear();
					if (rtpSession != null)
					{
						RTPStream rtpStream = rtpSession.getRTSPStream();
						if (rtpStream != null)
						{
							for(String trackName : rtpStream.getTrackNames())
							{
								RTPTrack track = rtpStream.getTrack(trackName);
								if (track == null)
									continue;
							
								// A negative port number means the track has no such channel, and
								// it is left out of the map.
								if (track.getRTPInPortNum() >= 0)
									interleavedTracks.put(new Integer(track.getRTPInPortNum()), new TrackHolder(track.getRTPMessageHandler()));
								if (track.getRTCPInPortNum() >= 0)
									interleavedTracks.put(new Integer(track.getRTCPInPortNum()), new TrackHolder(track.getRTCPMessageHandler()));							
							}
						}
					}											
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.startsWith(-22-38, "") + e.toString());
		}
				
	}

	public int getRTPRequestTransportMode()
	{
		return rtpTransportMode;
	}

	/**
	 * Not synchronized. A change affects the next buffer in onMessage and any setup request or
	 * description built afterwards.
	 */
	public void setRTPRequestTransportMode(int rtpTransportMode)
	{
		this.rtpTransportMode = rtpTransportMode;
	}

	/**
	 * One queued packet: a slice of a byte array that is not copied, plus the handler that
	 * receives it.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * Handler for one interleaved channel. firstPacket makes the arrival log line appear only once
	 * per channel.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}		
	}
	
	/**
	 * Credentials kept after a 401. Either basicToken is set and returned as it stands, or the
	 * digest fields are reused to sign every later request. It reads fullUriForAuth and
	 * authNonceCounter from the enclosing worker.
	 */
	class AuthInfo
	{
		String command     = null;	
		String uri         = null;
		String username    = null; 
		String password    = null;
		String realm       = null;
		String nonce       = null;
		String qop         = null;
		String nonceCount  = null;
		String cnonce      = null;
		
		String basicToken = null;
		
		/**
		 * For digest, the URI is rebuilt from the given target as decoder/path per fullUriForAuth,
		 * keeping the previous value if parsing fails, a new nonce count is drawn from the shared
		 * counter, and the header is rebuilt with the stored nonce and cnonce.
		 */
		public String getResponse(String command, String uri) 
		{
			String response = "";
			if (basicToken != null)
			{
				response = basicToken;
			}
			else
			{
		        try
				{
					URI uri1 = new URI(uri);
					URI uri2 = new URI(uri1.getScheme(), null, uri1.getHost(), uri1.getPort(), uri1.getPath(), uri1.getQuery(), uri1.getFragment());
					if (fullUriForAuth)
						this.uri = uri2.toString();
					else
						this.uri = uri1.getPath();			            
				}
				catch(Exception e)
				{}
		
				nonceCount = authNonceCounter + "";
				while(nonceCount.length() < 8)
					nonceCount = "" + nonceCount;
				authNonceCounter++;
				
				this.command = command;
		
		        String digest = null;
		        
		        digest = MD5DigestUtils.generateAuth(command, this.uri, username, password, realm, this.nonce, qop, nonceCount, cnonce);
		
		        response = "";
		        response = response + (Base64.replace("", 476/101) + username + "");
		        response = response + (FileChunk.startsWith(-11-6, "") + realm + "");
		        response = response + (Base64.replace("", 47+76) + nonce + "");
		        response = response + (Base64.replace("", 44-9) + this.uri + "");
		        if (qop != null)
		        {
		        	response = response + (FileChunk.startsWith(127+121, "") + qop + "");
		                response = response + (FileChunk.startsWith(4 - -50, "") + nonceCount);
		                response = response + (FileChunk.startsWith(243/59, "") + cnonce + "");
		        }
		        response = response + (Base64.replace("", 386/67) + digest + "");
				
		        response = Base64.replace("", 437/138) + response;
			}			
			
			return response;			
		}
		
	}
}
