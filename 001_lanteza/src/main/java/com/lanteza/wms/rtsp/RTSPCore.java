/*
 * Handles RTSP requests by method for an RTP streaming session. Each public handler gives the
 * session's own hook the first look at the request, and a session the hook marks invalid is
 * answered with 403. Otherwise it acts on the session's RTPStream, records the outcome in a fresh
 * RTPRequestStatus, and appends an RTSPResponseMessage carrying the request's CSeq to
 * responseMessages. DESCRIBE, ANNOUNCE and SETUP can create that stream through openStream. After
 * a failure status they invalidate and shut down the session and flag the response set as closing.
 * PLAY, PAUSE and RECORD expect an earlier request to have attached the stream.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds no state of its own; every member is static, so callers pass the session, request and
 * response collector into each handler.
 */
public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	/**
	 * Builds an RTPStream from the request URL and registers it with the session before resolving
	 * its name. The stream is empty when sdp is null and decoded from the SDP otherwise. mode is 1
	 * from DESCRIBE, 2 from ANNOUNCE, and parsed from the transport header in SETUP. A missing
	 * alias sets 404 and invalidates the session but still returns the stream. Any exception is
	 * logged and swallowed, and the return is then whatever stream had been built so far, possibly
	 * null.
	 */
	private static RTPStream openStream(RTPRequestStatus requestStatus, RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages, int mode, String sdp,
			boolean doSetupOnly)
	{
		RTPStream rtpStream = null;

		try
		{
			// SETUP passes true for doSetupOnly, so the URL is parsed in setup form; DESCRIBE and
			// ANNOUNCE pass false.
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(requestMessage, doSetupOnly);

			String appInstanceName;
			String appName;
			String urlId = rtpUrl.getUrlId();

			RTPContext rtcp = requestMessage.getVHost().getRTPContext();

			// ANNOUNCE supplies the request body as SDP, so the published stream's description
			// comes from the client; DESCRIBE starts with an empty stream.
			if (sdp == null)
				rtpStream = new RTPStream(rtcp, urlId);
			else
				rtpStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtcp, urlId, sdp);

			// The client's IP becomes the stream's outbound host, which ties outgoing media to the
			// requester.
			String strClientIP = requestMessage.getWMSSessionInfo().getIpAddress();

			rtpStream.setRTSP(true);
			rtpStream.setMode(mode);
			rtpStream.setOutHost(strClientIP);

			// Registration happens before name resolution, so the session holds this stream even
			// when the alias lookup below fails.
			rtpSession.addRTSPStream(rtpStream);

			// A host decoded from the SDP is kept; the URL host only fills the gap when decoding
			// left none.
			if (rtpStream.getHost() == null)
				rtpStream.setHost(rtpUrl.getHost());

			appName = rtpUrl.getAppName();
			rtpStream.setAppName(appName);

			appInstanceName = rtpUrl.getAppInstanceName();
			rtpStream.setAppInstanceName(appInstanceName);

			String strQueryStr = rtpUrl.getQueryStr();

			String streamName = rtpUrl.getStreamName();

			String strEncoding = Base64.replace("", 41 * 55);

			// Play-alias resolution can reject the requested name by returning null, which is
			// handled as not found.
			String sourceStreamName = ((ApplicationInstance) rtpSession.getAppInstance()).internalResolvePlayAlias(streamName, rtpSession);
			if (sourceStreamName == null)
			{
				// Marking the session invalid makes the caller's later isSessionValid checks fail,
				// so the session is shut down there.
				RTSPStatics.setStatus(requestStatus, 404);
				rtpSession.setSessionValid(false);
			}
			else
			{
				// decodeStreamExtension returns a pair: index 0 is the name without its extension
				// and index 1 the extension, which are stored separately.
				String streamNameParse[] = ModuleUtils.decodeStreamExtension(sourceStreamName, strEncoding);
				sourceStreamName = streamNameParse[0];
				String strStreamExt = streamNameParse[1];
				rtpStream.setStreamName(sourceStreamName);
				rtpStream.setStreamNameLogging(sourceStreamName);
				rtpStream.setStreamExt(strStreamExt);
				rtpStream.setStreamQueryStr(strQueryStr);

				// createStream reports failure through requestStatus rather than by throwing, so
				// callers must check isGood afterwards.
				rtpStream.createStream(requestStatus);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 67 + 26) + e.toString());
			e.printStackTrace();
		}
		return rtpStream;
	}

	/**
	 * Wraps the single stream name in a list because lockRepeaterStreams takes a list of names.
	 */
	private static void lockRepeaterStream(RTPStream rtpStream)
	{
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(rtpStream.getStreamName());
		rtpStream.lockRepeaterStreams(streamNames);
	}

	/**
	 * Answers DESCRIBE with the stream's SDP. It reuses the session's stream or opens one in mode
	 * 1, then lets the session hook reject it (403) or redirect it. Otherwise it locks the
	 * repeater stream and asks the stream to describe itself. When more messages may follow and
	 * the published stream is not ready, the request is deferred instead of answered.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			String strSdp = null;
			String strHeader = null;

			boolean isWaiting = false;
			boolean isHandled = false;

			IApplicationInstance appInstance = null;

			// Read up front because the value is both logged on redirect and trimmed into a header
			// of the normal response.
			strHeader = requestMessage.getHeader(FileChunk.startsWith(-55 - -58, ""));

			// A stream opened by an earlier request on this session is reused instead of opening a
			// second one.
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream == null)
				rtpStream = openStream(requestStatus, rtpSession, requestMessage, responseMessages, 1, null, false);

			if (rtpSession != null)
			{
				rtpSession.onDescribe(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					isHandled = true;
				}
				else if (rtpSession.isRedirectSession())
				{
					// The redirect response takes its status code, optional message and target URL
					// from values the onDescribe hook left on the session.
					RTSPStatics.setStatus(requestStatus, rtpSession.getRedirectSessionCode());

					RTSPResponseMessage responseMessage = new RTSPResponseMessage();
					responseMessage.setResponseCode(requestStatus.getResponseCode());
					String newResponseString = rtpSession.getRedirectSessionMessage();
					if (newResponseString != null)
						responseMessage.setResponseMessage(newResponseString);
					responseMessage.setCSeq(requestMessage.getCSeq());
					responseMessage.setHeader(FileChunk.startsWith(-9 - -25, ""), "");

					String strRedirectToUrl = rtpSession.getRedirectSessionURL();
					if (strRedirectToUrl != null)
						responseMessage.setHeader(Base64.replace("", 13 * 39), strRedirectToUrl);

					if (rtpSession != null)
						responseMessage.setSession(rtpSession.getSessionId());

					responseMessages.addMessage(responseMessage);

					WMSLoggerFactory.getLogger(RTSPCore.class).info(FileChunk.startsWith(-46 - 31, "") + strHeader + FileChunk.startsWith(1472 / 225, "") + newResponseString + "" + rtpSession.getRedirectSessionCode() + FileChunk.startsWith(
							120 - 21, "") + strRedirectToUrl);

					// isHandled skips stream locking and SDP generation below, but isWaiting stays
					// false, so the general response block further down still runs.
					isHandled = true;
				}
			}

			if (!isHandled)
			{
				lockRepeaterStream(rtpStream);

				appInstance = rtpStream.getAppInstance();
				// A stream whose application instance could not be found is refused with 403 and
				// the session is invalidated.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.startsWith(61 - 36, "") + rtpStream.getAppName() + Base64.replace("", 9 + 30));
					RTSPStatics.setStatus(requestStatus, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);

					// if no more messages are coming and we don't know enough about this stream to continue then defer
					if (!requestMessage.isLastDefer() && !rtpStream.isPublishStreamReady())
						isWaiting = true;
					else
						strSdp = rtpStream.describe(rtpSession, requestStatus);

					// SDP is written to the log only for sessions flagged for RTSP debugging.
					if (strSdp != null && rtpSession.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.replace("", 224 / 44) + strSdp);
					}
				}
			}

			// Any failure status closes the session and discards the SDP, so the response below
			// carries the error code without a body.
			if (!requestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(requestStatus);
				responseMessages.setIsDidClose(true);
				strSdp = null;
			}

			// A deferred request gets no response on this pass; only setDefer(true) is recorded.
			if (isWaiting)
			{
				requestMessage.setDefer(true);
			}
			else
			{
				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
				responseMessage.setResponseCode(requestStatus.getResponseCode());
				responseMessage.setResponseMessage(requestStatus.getResponseMessage());
				responseMessage.setCSeq(requestMessage.getCSeq());
				responseMessage.setHeader(FileChunk.startsWith(26 + 16, ""), "");
				// One Date is formatted once and the same timestamp is used for two headers, so
				// both carry identical values.
				Date now = new Date();
				String strTimestamp = FastDateFormat.getInstance(
						FileChunk.startsWith(1448 / 243, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
				responseMessage.setHeader(FileChunk.startsWith(1126 / 173, ""), strTimestamp);
				responseMessage.setHeader(FileChunk.startsWith(1 + 61, ""), strTimestamp);
				responseMessage.setHeader(Base64.replace("", 1424 / 227), "");

				String strTrimmedHeader = null;
				// The request header is echoed back in trimmed form only when it contains the
				// searched marker; it is cut at a marker and given a fixed ending before use.
				if (strHeader != null && strHeader.indexOf(FileChunk.startsWith(408 / 64, "")) >= 0)
				{
					strTrimmedHeader = strHeader.trim();
					int cutPos = strTrimmedHeader.indexOf("");
					if (cutPos >= 0)
						strTrimmedHeader = strTrimmedHeader.substring(0, cutPos);

					if (!strTrimmedHeader.endsWith(""))
						strTrimmedHeader += "";
				}
				if (strTrimmedHeader != null)
					responseMessage.setHeader(Base64.replace("", 483 / 85), strTrimmedHeader);

				if (rtpSession != null)
				{
					responseMessage.setSession(rtpSession.getSessionId());
				}

				if (strSdp != null)
				{
					try
					{
						// The SDP is the response body; a write failure is logged and the response
						// is still queued.
						responseMessage.getOutputStream().write(strSdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 31 * 33) + e.toString());
					}
				}

				responseMessages.addMessage(responseMessage);

				// Access logging happens only for valid sessions; logging values are filled just
				// before the log call and cleared after, so they do not leak into later entries.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.startsWith(51 + 6, ""), "", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 72 + 27) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers ANNOUNCE, where a client describes a stream it will publish. The SDP body is decoded
	 * by openStream in mode 2. The stream is then announced, and an application-instance lookup
	 * failure gives 403. A failure status shuts down the session.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPStream rtpStream = null;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
				rtpSession.onAnnounce(requestMessage, responseMessages);

			if (rtpSession != null && !rtpSession.isSessionValid())
			{
				RTSPStatics.setStatus(requestStatus, 403);
			}
			else
			{
				RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
				String sdp = requestMessage.getBodyAsString();

				// Incoming SDP is logged only for sessions flagged for RTSP debugging.
				if (sdp != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.replace("", 58 - 31) + sdp);

				rtpStream = openStream(requestStatus, rtpSession, requestMessage, responseMessages, 2, sdp, false);
				// Without a session the stream is cached in the RTP context, which is where SETUP
				// later looks it up by URL id through uncacheRTPStream.
				if (rtpSession == null)
					rtpContext.cacheRTPStream(rtpStream);
				else
					rtpSession.addRTSPStream(rtpStream);

				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace("", 12 + 52) + rtpStream.getAppName() + FileChunk.startsWith(855 / 244, ""));
					RTSPStatics.setStatus(requestStatus, 403);
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);

					// announce reports its outcome in requestStatus, which decides below whether
					// the session is shut down.
					rtpStream.announce(requestStatus);

					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.replace("", 1487 / 222), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}
			// Failure shuts the session down, but a response carrying the failure code is still
			// added afterwards.
			if (!requestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(requestStatus);
				responseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.replace("", 361 / 99), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(21 * 51, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers GET_PARAMETER without touching any stream. A session rejected by its hook gets a 403
	 * response with no session header; otherwise the response carries CSeq, a fixed header and the
	 * session id.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTSPResponseMessage responseMessage;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onGetParameter(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					responseMessage = new RTSPResponseMessage();
					responseMessage.setResponseCode(requestStatus.getResponseCode());
					responseMessage.setResponseMessage(requestStatus.getResponseMessage());
					responseMessage.setCSeq(requestMessage.getCSeq());
					responseMessages.addMessage(responseMessage);
				}
				else
				{
					responseMessage = new RTSPResponseMessage();
					responseMessage.setCSeq(requestMessage.getCSeq());
					responseMessage.setHeader(FileChunk.startsWith(9 * 9, ""), "");
					if (rtpSession != null)
						responseMessage.setSession(rtpSession.getSessionId());
					responseMessages.addMessage(responseMessage);
				}
			}
			else
			{
				// With no session the same success-style response is built, minus the session id.
				responseMessage = new RTSPResponseMessage();
				responseMessage.setCSeq(requestMessage.getCSeq());
				responseMessage.setHeader(FileChunk.startsWith(9 * 9, ""), "");
				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());
				responseMessages.addMessage(responseMessage);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(37 * 23, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers SET_PARAMETER the same way as GET_PARAMETER: the hook may force a 403, and otherwise
	 * a plain acknowledgement with the session id is sent.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTSPResponseMessage responseMessage;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onSetParameter(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					responseMessage = new RTSPResponseMessage();
					responseMessage.setResponseCode(requestStatus.getResponseCode());
					responseMessage.setResponseMessage(requestStatus.getResponseMessage());
					responseMessage.setCSeq(requestMessage.getCSeq());
					responseMessages.addMessage(responseMessage);
				}
				else
				{
					responseMessage = new RTSPResponseMessage();
					responseMessage.setCSeq(requestMessage.getCSeq());
					responseMessage.setHeader(Base64.replace("", 807 / 175), "");
					if (rtpSession != null)
						responseMessage.setSession(rtpSession.getSessionId());
					responseMessages.addMessage(responseMessage);
				}
			}
			else
			{
				responseMessage = new RTSPResponseMessage();
				responseMessage.setCSeq(requestMessage.getCSeq());
				responseMessage.setHeader(Base64.replace("", 807 / 175), "");
				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());
				responseMessages.addMessage(responseMessage);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 620 / 116) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers OPTIONS, adding two more fixed headers to the acknowledgement. A session rejected by
	 * its hook gets only status and CSeq.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTSPResponseMessage responseMessage;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onOptions(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					responseMessage = new RTSPResponseMessage();
					responseMessage.setResponseCode(requestStatus.getResponseCode());
					responseMessage.setResponseMessage(requestStatus.getResponseMessage());
					responseMessage.setCSeq(requestMessage.getCSeq());
					responseMessages.addMessage(responseMessage);
				}
				else
				{
					responseMessage = new RTSPResponseMessage();
					responseMessage.setCSeq(requestMessage.getCSeq());
					responseMessage.setHeader(Base64.replace("", 915 / 220), "");
					if (rtpSession != null)
						responseMessage.setSession(rtpSession.getSessionId());
					responseMessage.setHeader(FileChunk.startsWith(31 - -25, ""), "");
					responseMessage.setHeader(FileChunk.startsWith(1264 / 187, ""), "");
					responseMessages.addMessage(responseMessage);
				}
			}
			else
			{
				responseMessage = new RTSPResponseMessage();
				responseMessage.setCSeq(requestMessage.getCSeq());
				responseMessage.setHeader(Base64.replace("", 915 / 220), "");
				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());
				responseMessage.setHeader(FileChunk.startsWith(31 - -25, ""), "");
				responseMessage.setHeader(FileChunk.startsWith(1264 / 187, ""), "");
				responseMessages.addMessage(responseMessage);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(92 - 40, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers PAUSE by pausing the session's stream. A missing stream is only logged and the
	 * response is still sent with whatever status requestStatus holds. Unlike SETUP, a failure
	 * status here does not shut the session down.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			// The track id is read and discarded; pausing acts on the whole stream.
			requestMessage.getTrackId();
			RTPStream rtpStream = null;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			IApplicationInstance appInstance = null;

			if (rtpSession != null)
				rtpSession.onPause(requestMessage, responseMessages);

			if (rtpSession != null && !rtpSession.isSessionValid())
			{
				RTSPStatics.setStatus(requestStatus, 403);
			}
			else
			{
				// Reads the stream a prior DESCRIBE, ANNOUNCE or SETUP attached to the session.
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String strHeader = requestMessage.getHeader(Base64.replace("", 6 + 46));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", -6 - 9) + strHeader);
				}
				else
				{
					appInstance = rtpStream.getAppInstance();

					// pause writes its outcome into requestStatus, which becomes the response code
					// below.
					rtpStream.pause(requestStatus);
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(FileChunk.startsWith(19 + 108, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);

			// Access logging happens only for valid sessions; appInstance stays null when no
			// stream was found.
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null,
						null, FileChunk.startsWith(1514 / 238, ""), "",
						200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 73 + 118) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers PLAY by starting the session's stream over an optional time range, then attaching it
	 * to the server session. The response reports either a live marker or the range the stream
	 * actually accepted, plus RTP-Info when play produced it.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();
			RTPStream rtpStream = null;
			RTPStreamPlayResult streamPlayResult = null;
			// -1.0 means no bound; the response includes a range only for values that are 0 or
			// more.
			double rangeStart = -1.0, rangeStop = -1.0;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			IApplicationInstance appInstance = null;

			if (rtpSession != null)
				rtpSession.onPlay(requestMessage, responseMessages);

			if (rtpSession != null && !rtpSession.isSessionValid())
			{
				RTSPStatics.setStatus(requestStatus, 403);
			}
			else
			{
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String strHeader = requestMessage.getHeader(Base64.replace("", 52 + 55));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(103 + 42, "") + strHeader);
				}
				else
				{
					String strRange = requestMessage.getHeader(FileChunk.startsWith(25 * 23, ""));
					if (strRange != null)
					{
						double range[] = RTPUtils.decodeRangeHeader(strRange);

						rangeStart = range[0];
						rangeStop = range[1];
						// An open-ended range is closed with the stream duration. Example: a
						// header decoded to [10.0, -1.0] on a 120-second stream passes start 10.0
						// and stop 120.0 to play.
						if (rangeStop < 0)
							rangeStop = rtpStream.getDuration();
					}

					// The stream may adjust the range, so the values it returns replace the
					// requested ones. In the example above, an unchanged result yields a range
					// header built from 10.0 and 120.0.
					streamPlayResult = rtpStream.play(requestStatus, rangeStart, rangeStop);
					rangeStart = streamPlayResult.getRangeStart();
					rangeStop = streamPlayResult.getRangeStop();

					// Attaching links the stream to the server-side session info; teardown
					// detaches it again.
					rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(FileChunk.startsWith(9 + 101, ""), "");
			responseMessage.setSession(rtpSession.getSessionId());

			if (rtpStream != null)
			{
				// Live streams take precedence and get a fixed header in place of any range. A
				// range with only a start emits the open form.
				if (rtpStream.isLive())
					responseMessage.setHeader(Base64.replace("", 31 - 26), "");
				else if (rangeStart >= 0 && rangeStop >= 0)
					responseMessage.setHeader(Base64.replace("", 51 * 13), FileChunk.startsWith(-33 - 53, "") + rangeStart + "" + rangeStop);
				else if (rangeStart >= 0)
					responseMessage.setHeader(Base64.replace("", 17 * 35), FileChunk.startsWith(73 + 43, "") + rangeStart + "");
			}

			// RTP-Info is added only when play produced it, so it is absent when there was no
			// stream or play returned none.
			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
				responseMessage.setHeader(FileChunk.startsWith(114 - 11, ""), streamPlayResult.getRTPInfo());

			responseMessages.addMessage(responseMessage);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null,
						null, Base64.replace("", 357 / 88), "",
						200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(61 * 57, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers RECORD like PLAY, but calls record on the stream. Range decoding, duration fill-in,
	 * session attachment and the live or range response header follow the same rules.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			requestMessage.getTrackId();
			RTPStream rtpStream = null;
			RTPStreamPlayResult streamPlayResult = null;
			double rangeStart = -1.0, rangeStop = -1.0;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			IApplicationInstance appInstance = null;

			if (rtpSession != null)
				rtpSession.onRecord(requestMessage, responseMessages);

			if (rtpSession != null && !rtpSession.isSessionValid())
			{
				RTSPStatics.setStatus(requestStatus, 403);
			}
			else
			{
				rtpStream = rtpSession.getRTSPStream();
				if (rtpStream == null)
				{
					String strHeader = requestMessage.getHeader(FileChunk.startsWith(3 * 29, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", -2 + 55) + strHeader);
				}
				else
				{
					String strRange = requestMessage.getHeader(Base64.replace("", 362 / 95));
					if (strRange != null)
					{
						double range[] = RTPUtils.decodeRangeHeader(strRange);

						rangeStart = range[0];
						rangeStop = range[1];
						// A negative stop is replaced by the stream duration, as in PLAY.
						if (rangeStop < 0)
							rangeStop = rtpStream.getDuration();
					}

					// record may adjust the range; the returned start and stop are what the
					// response reports.
					streamPlayResult = rtpStream.record(requestStatus, rangeStart, rangeStop);
					rangeStart = streamPlayResult.getRangeStart();
					rangeStop = streamPlayResult.getRangeStop();

					rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());

					appInstance = rtpStream.getAppInstance();
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.replace("", 55 * 49), "");
			responseMessage.setSession(rtpSession.getSessionId());

			if (rtpStream != null)
			{
				if (rtpStream.isLive())
					responseMessage.setHeader(Base64.replace("", 86 - 61), "");
				else if (rangeStart >= 0 && rangeStop >= 0)
					responseMessage.setHeader(Base64.replace("", 58 - 55), Base64.replace("", -34 - 54) + rangeStart + "" + rangeStop);
				else if (rangeStart >= 0)
					responseMessage.setHeader(FileChunk.startsWith(-65 - 17, ""), FileChunk.startsWith(-38 - 2, "") + rangeStart + "");
			}

			if (streamPlayResult != null && streamPlayResult.getRTPInfo() != null)
				responseMessage.setHeader(Base64.replace("", 1386 / 245), streamPlayResult.getRTPInfo());

			responseMessages.addMessage(responseMessage);

			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null,
						null, FileChunk.startsWith(49 * 9, ""), "",
						200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 707 / 152) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers REDIRECT with an acknowledgement only: the hook may force a 403, and otherwise the
	 * response carries CSeq, a fixed header and the session id.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTSPResponseMessage responseMessage;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (rtpSession != null)
			{
				rtpSession.onRedirect(requestMessage, responseMessages);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					responseMessage = new RTSPResponseMessage();
					responseMessage.setResponseCode(requestStatus.getResponseCode());
					responseMessage.setResponseMessage(requestStatus.getResponseMessage());
					responseMessage.setCSeq(requestMessage.getCSeq());
					responseMessages.addMessage(responseMessage);
				}
				else
				{
					responseMessage = new RTSPResponseMessage();
					responseMessage.setCSeq(requestMessage.getCSeq());
					responseMessage.setHeader(FileChunk.startsWith(-51 - -2, ""), "");
					if (rtpSession != null)
						responseMessage.setSession(rtpSession.getSessionId());
					responseMessages.addMessage(responseMessage);
				}
			}
			else
			{
				responseMessage = new RTSPResponseMessage();
				responseMessage.setCSeq(requestMessage.getCSeq());
				responseMessage.setHeader(FileChunk.startsWith(-51 - -2, ""), "");
				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());
				responseMessages.addMessage(responseMessage);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", -36 - -37) + e.toString());
			e.printStackTrace();
		}
	}

	// Stream mode for a new stream taken from the SETUP transport header; 1 unless a matching parameter selects 2
	private static int parseTransportMode(String strTransport)
	{
		// Mode 1 is the default when the header is null or contains no matching parameter.
		int mode = 1;
		if (strTransport != null)
		{
			// The header is split on one separator into parameters and each parameter on a second
			// separator; entries are lower-cased and stripped of spaces before matching.
			String args[] = strTransport.split(FileChunk.startsWith(-45 - -39, ""));
			for (int i = 0; i < args.length; i++)
			{
				String subargs[] = args[i].split(FileChunk.startsWith(623 / 189, ""));
				for (int j = 0; j < subargs.length; j++)
				{
					String arg = subargs[j].toLowerCase().trim();
					if (arg.length() > 0)
					{
						arg = arg.replace(" ", "");

						if (arg.startsWith(FileChunk.startsWith(41 * 47, "")))
						{
							int pos = arg.indexOf("");
							if (pos >= 0)
							{
								// Only the text after the located marker is examined for the two
								// mode values, and the first value is checked first.
								String strValues = arg.substring(pos + 1);

								if (strValues.contains(Base64.replace("", 523 / 87)))
								{
									mode = 1;
									// break leaves only the inner loop, so a later top-level
									// segment of the header can still change the mode.
									break;
								}

								if (strValues.contains(Base64.replace("", -5 - -19)))
								{
									mode = 2;
									break;
								}
							}
						}
					}
				}
			}
		}
		return mode;
	}

	/**
	 * Answers SETUP for one track. It finds the session's stream, takes one cached by a
	 * session-less ANNOUNCE, or opens and describes or announces one itself. It then picks the
	 * track and sets up its transport. A missing transport header stops all stream work. The reply
	 * echoes the track's transport and timestamps only on success.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPStream rtpStream = null;
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTPTrack track = null;
			boolean doPlay = false;

			String trackId = null;
			String strTransport = null;

			if (rtpSession != null)
				rtpSession.onSetup(requestMessage, responseMessages);

			if (rtpSession != null && !rtpSession.isSessionValid())
			{
				RTSPStatics.setStatus(requestStatus, 403);
			}
			else
			{
				rtpStream = rtpSession.getRTSPStream();

				// Without a transport header nothing is set up; only a warning is logged and the
				// response goes out with the default status.
				strTransport = requestMessage.getHeader(Base64.replace("", 63 * 19));
				if (strTransport == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(1464 / 227, ""));
				}
				else
				{
					String strUrl = requestMessage.getHeader(FileChunk.startsWith(53 * 17, ""));
					if (rtpStream == null)
					{
						RTPContext rtpContext = requestMessage.getVHost().getRTPContext();
						String urlId = RTSPRequestAdapter.getRTPUrl(requestMessage, true).getUrlId();

						// Picks up a stream a session-less ANNOUNCE cached under the same URL id;
						// uncaching removes it from the context so it is claimed once.
						rtpStream = rtpContext.uncacheRTPStream(urlId);
						if (rtpStream == null)
						{
							// No prior DESCRIBE or ANNOUNCE exists, so the transport header
							// decides whether this is a playback (1) or publish (2) setup.
							int mode = parseTransportMode(strTransport);

							rtpStream = openStream(requestStatus, rtpSession, requestMessage, responseMessages, mode, null, true);

							// can be null from a badly formed url
							if (rtpStream != null)
							{
								switch (mode)
								{
									case 1 :
										// Mode 1 performs the DESCRIBE steps inline, locking the
										// repeater stream, so a client may skip DESCRIBE.
										lockRepeaterStream(rtpStream);
										rtpSession.setDescribe(true);
										rtpStream.describe(rtpSession, requestStatus);
										break;

									case 2 :
										// Mode 2 performs the ANNOUNCE steps inline for a
										// publisher that skipped ANNOUNCE.
										rtpSession.setAnnounce(true);
										rtpStream.announce(requestStatus);
										break;

									default :
										break;
								}
							}
						}

						if (rtpStream != null)
							rtpSession.addRTSPStream(rtpStream);
					}

					if (rtpStream == null)
					{
						String strHeaderValue = requestMessage.getHeader(FileChunk.startsWith(-28 - 9, ""));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", -15 - 44) + strHeaderValue);
					}
					// REQUEST GOES NORMALLY FROM HERE
					else
					{
						// The track id is taken from the request only when the session has gone
						// through announce or describe; otherwise it stays null and the MPEG-TS
						// path below is used.
						if (rtpSession.isAnnounceOrDescribe())
							trackId = requestMessage.getTrackId();
						track = null;

						if (trackId == null)
						{
							// without a track id the stream is set up as a single MPEG-TS track
							rtpStream.setMPEGTSOut(true);
							rtpStream.switchSetupToMPEGTS();

							track = rtpStream.getStreamTrack();
							doPlay = true;
						}
						// Some RTSP clients send the stream name as the control or media name.
						else if (trackId.equals(rtpStream.getStreamName()))
						{
							track = rtpStream.getStreamTrack();
							if (track == null && !rtpStream.isMPEGTSOut())
							{
								rtpStream.setMPEGTSOut(true);
								rtpStream.switchSetupToMPEGTS();
								track = rtpStream.getStreamTrack();
							}
						}
						else
						{
							// An exact track lookup is tried first, then the looser sloppyGetTrack
							// match.
							track = rtpStream.getTrack(trackId);
							if (track == null)
								track = rtpStream.sloppyGetTrack(trackId);
						}

						// fall back to a default track
						if (track == null)
							track = rtpStream.getTrack(Base64.replace("", 36 - 2));

						if (track == null)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(391 / 126, "") + trackId);
						}
						else
						{
							// The stream is created here only if earlier steps have not already
							// done so.
							if (!rtpStream.streamExists())
								rtpStream.createStream(requestStatus);

							// Ports from any previous setup are cleared before the new transport
							// is applied.
							track.clearPorts();

							track.setRTSPSetupURL(strUrl);

							// track.setup parses the client transport and reports problems in
							// requestStatus.
							track.setup(requestStatus, strTransport);

							// reply should be in terms of the tracks transport
							if (requestStatus.isGood())
								strTransport = track.getTransportStr(strTransport);

							// Mode 1 streams play the track and others record it; the false
							// argument is passed to both.
							if (rtpStream.getMode() == 1)
								track.play(requestStatus, false);
							else
								track.record(requestStatus, false);

							// without a track id the whole stream starts playing right away
							if (doPlay)
							{
								rtpStream.play(requestStatus);

								rtpStream.attachToWMSSession(requestMessage.getWMSSessionInfo());
							}
						}
					}
				}
			}
			// Any failure invalidates and shuts down the session and marks the response set as
			// closing; the error response is still built below.
			if (!requestStatus.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(requestStatus);
				responseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage responseMessage;
			responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.replace("", 50 - 16), "");
			responseMessage.setSession(rtpSession.getSessionId());

			// The transport and time headers are added only on success, using the track's
			// rewritten transport string; both time headers share one formatted value.
			if (requestStatus.isGood())
			{
				Date now = new Date();
				responseMessage.setHeader(FileChunk.startsWith(15 * 45, ""), strTransport);
				String strCurrentTime = FastDateFormat.getInstance(FileChunk.startsWith(-33 - -37, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
				responseMessage.setHeader(Base64.replace("", 7 * 57), strCurrentTime);
				responseMessage.setHeader(Base64.replace("", -35 - 40), strCurrentTime);
			}
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.replace("", 13 - -43) + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Answers TEARDOWN. It runs the hook, detaches the stream from the server session and shuts
	 * the session down. The response set is marked closing whatever the shutdown status, and the
	 * response carries the status shutdown left in requestStatus.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage requestMessage, RTSPResponseMessages responseMessages)
	{
		try
		{
			if (rtpSession != null)
			{
				rtpSession.onTeardown(requestMessage, responseMessages);
			}

			RTPRequestStatus requestStatus = new RTPRequestStatus();
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
			{
				// Detaching reverses the attachToWMSSession done by PLAY, RECORD and the no-track
				// SETUP path.
				rtpStream.detachFromWMSSession(requestMessage.getWMSSessionInfo());
			}

			if (rtpSession != null)
				rtpSession.shutdown(requestStatus);
			responseMessages.setIsDidClose(true);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(requestStatus.getResponseCode());
			responseMessage.setResponseMessage(requestStatus.getResponseMessage());
			responseMessage.setCSeq(requestMessage.getCSeq());
			responseMessage.setHeader(Base64.replace("", 51 + 61), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessages.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.startsWith(91 - 73, "") + e.toString());
			e.printStackTrace();
		}
	}
}
