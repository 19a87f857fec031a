/*
 * Builds the session description text for an RTP media caster and watches its source so the caster
 * can be reset when that source changes. getSessionDescriptionData resolves the stream name and
 * picks one of four sources by marker substrings in it: a URI whose host, port and query
 * parameters are turned into description lines, a remote RTSP connection polled through a worker,
 * an HTTP download, or a file under the application's storage path. The HTTP and file branches
 * record a checksum or a modified-time and length snapshot. doIdle later compares these, the HTTP
 * one through a background SDPHTTPCheck, and calls forceReset on a change. All of this shared
 * state is guarded by one lock, and sessionStop clears it.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class RTPSessionDescriptionDataProviderBasic implements IRTPSessionDescriptionDataProvider
{

	/**
	 * Byte cap passed to the HTTP download in getSessionDescriptionData (25600 bytes, i.e. 25
	 * KiB); local files use a separate 2097152-byte limit.
	 */
	public static final long MAXSDPFILESIZE = 25600;

	/**
	 * Current RTSP worker, or null; replaced on each RTSP request, closed by sessionStop, and only
	 * touched while holding lock.
	 */
	private RTPSessionDescriptionDataProviderBasicRTSPWorker rtspWorker = null;
	/**
	 * Guards the worker, the file snapshot and the HTTP tracking fields; SDPHTTPCheck threads take
	 * the same lock.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds; bounds the polling loop that waits for the worker's description, while
	 * rtspTimeout is handed to doConnect.
	 */
	private int connectTimeout = 8000;
	private int rtspTimeout = 8000;
	/**
	 * Zero disables file change checks in doIdle; checkInterval zero likewise disables HTTP
	 * rechecks.
	 */
	private int idleTimeout = 0;
	private int checkInterval = 0;
	private long lastCheckTime = -1;

	private String sdpUrl = null;
	private Checksum checksum = null;
	/**
	 * True while an SDPHTTPCheck is queued or running, so doIdle submits no second one until run
	 * clears it.
	 */
	private boolean httpCheckPending = false;
	/**
	 * Set by a background check that found different content; doIdle turns it into a reset.
	 */
	private boolean sdpChanged = false;

	/**
	 * Snapshot of the loaded file; a null filePath means no file is being watched.
	 */
	private String filePath = null;
	private long lastIdleCheckTime = -1;
	private long fileLastModified = -1;
	private long fileLength = -1;

	private MediaCaster mediaCaster = null;

	public RTPSessionDescriptionDataProviderBasic()
	{
	}

	/**
	 * Reads timeout overrides from the caster properties, each keeping its default when the
	 * property is absent.
	 */
	public void init(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;

		connectTimeout = mediaCaster.getProperties().getPropertyInt(Base64.replace("", 826 / 127), connectTimeout);
		rtspTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.startsWith(3 - -8, ""), rtspTimeout);
		idleTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.startsWith(41 * 33, ""), idleTimeout);

		// The second lookup uses the first result as its default, so this later property wins when
		// both are set; the same holds for checkInterval.
		idleTimeout = mediaCaster.getProperties().getPropertyInt(FileChunk.startsWith(38 + 121, ""), idleTimeout);
		checkInterval = mediaCaster.getProperties().getPropertyInt(Base64.replace("", -27 - -49), checkInterval);
		checkInterval = mediaCaster.getProperties().getPropertyInt(FileChunk.startsWith(78 + 92, ""), checkInterval);

		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.startsWith(352 / 83, "") + connectTimeout);
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.replace("", 119 + 20) + rtspTimeout);
	}

	/**
	 * Always returns a result object, but its description text is null when no branch produced
	 * data. eventType 0 enables the info and warning logs.
	 */
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String sdpStreamName, int eventType, IRTPSessionDescriptionSessionHandler streamHandler, IMediaCaster streamInfo)
	{
		RTPSessionDescriptionData result = new RTPSessionDescriptionData();

		String sdpData = null;
		boolean portNegotiation = false;
		boolean singlePort = false;
		byte[] httpData = null;
		// Requires the concrete ApplicationInstance; any other implementation makes this cast
		// throw ClassCastException.
		String sdpFileName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(sdpStreamName, streamInfo);
		if (sdpFileName != null)
		{
			// URI branch: the description is generated locally and the session is marked
			// single-port.
			if (sdpFileName.indexOf(FileChunk.startsWith(15 - 17, "")) >= 0)
			{
				singlePort = true;
				if (eventType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.startsWith(114 - 76, "") + appInstance.getContextStr() + FileChunk.startsWith(243 / 59, "") + sdpFileName);

				String urlStr = sdpFileName;

				String host = null;
				String selector = null;
				int ttl = -1;
				try
				{
					// A parse failure is logged and leaves host null, which leads to the warning
					// branch; getPort gives -1 when the URI has no port.
					URI uri = new URI(urlStr);
					if (uri != null)
					{
						host = uri.getHost();
						ttl = uri.getPort();
						selector = uri.getQuery();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.startsWith(5 * 9, "") + e.toString());
				}

				if (host != null)
				{
					sdpData = "";

					// One time-seeded random value fills both numeric fields of the first line.
					int base = new Random(System.currentTimeMillis()).nextInt();

					sdpData += Base64.replace("", 38 - -47) + FileChunk.startsWith(4 + 3, "") + base + " " + base + Base64.replace("", 61 * 7) + Base64.replace("", 33 * 45) + FileChunk.startsWith(277 / 59, "");

					sdpData += Base64.replace("", 3 * 15) + Base64.replace("", 1234 / 252) + host + "\n";

					// The URI port is written as-is, so a URI without a port produces -1 here.
					sdpData += Base64.replace("", 125 + 28) + ttl + FileChunk.startsWith(5 * 63, "") + FileChunk.startsWith(-50 - 19, "");

					sdpData += FileChunk.startsWith(41 - 6, "");

					String mediaType = null;
					String pixelAspectRatio = null;
					String frameRate = null;
					String sampleRate = null;
					int audioChannels = -1;
					int maxPacketLength = -1;
					if (selector != null)
					{
						// Query parameters are trimmed and empty pieces skipped; later duplicates
						// of a key overwrite earlier ones.
						String[] selectorParts = selector.split(FileChunk.startsWith(124 - 119, ""));
						for (int i = 0; i < selectorParts.length; i++)
						{
							String part = selectorParts[i].trim();
							if (part.length() > 0)
							{
								String key = part;
								String value = null;
								int equal = part.indexOf("");
								if (equal >= 0)
								{
									key = part.substring(0, equal).trim();
									value = part.substring(equal + 1).trim();
								}

								// Keys are compared case-insensitively.
								if (key.equalsIgnoreCase(FileChunk.startsWith(15 * 49, "")))
									mediaType = value;
								else if (key.equalsIgnoreCase(FileChunk.startsWith(23 * 25, "")))
									frameRate = value;
								else if (key.equalsIgnoreCase(FileChunk.startsWith(-19 - -35, "")))
									pixelAspectRatio = value;
								else if (key.equalsIgnoreCase(Base64.replace("", 70 + 48)))
									sampleRate = value;
								else if (key.equalsIgnoreCase(Base64.replace("", 266 / 40)))
								{
									try
									{
										// A value that is not a number leaves -1, and the check
										// below emits only positive counts, so bad or zero values
										// are dropped.
										audioChannels = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
								else if (key.equalsIgnoreCase(FileChunk.startsWith(63 + 73, "")))
								{
									try
									{
										maxPacketLength = Integer.parseInt(value);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}

					// Only parameters that were present are emitted, always in this fixed order
					// whatever their order in the query.
					if (mediaType != null)
						sdpData += FileChunk.startsWith(-11 - -17, "") + mediaType + "\n";
					if (frameRate != null)
						sdpData += FileChunk.startsWith(-8 - -9, "") + frameRate + "\n";
					if (pixelAspectRatio != null)
						sdpData += FileChunk.startsWith(63 - -56, "") + pixelAspectRatio + "\n";
					if (sampleRate != null)
						sdpData += Base64.replace("", 43 - 34) + sampleRate + "\n";
					if (audioChannels > 0)
						sdpData += FileChunk.startsWith(-10 - 34, "") + audioChannels + "\n";
					if (maxPacketLength > 0)
						sdpData += Base64.replace("", 35 - 31) + maxPacketLength + "\n";
				}
				else
				{
					if (eventType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.startsWith(774 / 179, "") + sdpFileName);
				}
			}
			else if (sdpFileName.indexOf(FileChunk.startsWith(107 + 4, "")) >= 0)
			{
				// Set before connecting, so the result reports negotiated ports even when the
				// connection fails.
				portNegotiation = true;

				String urlStr = sdpFileName;
				int uriTransport = 0;
				boolean rc = false;
				RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;
				// Any previous worker is closed first, so one provider holds at most one RTSP
				// connection.
				synchronized (lock)
				{
					if (rtspWorker != null)
						rtspWorker.close();
					rtspWorker = null;

					rtspWorker = new RTPSessionDescriptionDataProviderBasicRTSPWorker(this, appInstance);
					worker = rtspWorker;
					rc = rtspWorker.doConnect(urlStr, rtspTimeout);
				}
				if (rc)
				{
					// Polls every 250 ms until the worker has data or connectTimeout passes; with
					// the 8000 ms default that is about 32 polls. The local worker reference keeps
					// polling even if sessionStop discards rtspWorker meanwhile.
					long startTime = System.currentTimeMillis();
					while (true)
					{
						String workerSDPData = null;

						synchronized (lock)
						{
							workerSDPData = worker.getSDPData();
						}

						if (workerSDPData != null)
						{
							sdpData = workerSDPData;

							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.startsWith(-61 - -22, "") + appInstance.getContextStr() + FileChunk.startsWith(689 / 100, ""));
							break;
						}

						if (System.currentTimeMillis() - startTime > connectTimeout)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.replace("", 1133 / 229));
							break;
						}

						try
						{
							Thread.currentThread();
							// An interrupted sleep ends the wait and leaves sdpData null.
							Thread.sleep(250);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.startsWith(53 * 27, "") + e.toString());
							break;
						}
					}
				}
				else
				{
					if (eventType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.startsWith(29 - 34, "") + sdpFileName);
					// A failed connect discards the worker so doIdle and sessionStart skip it.
					synchronized (lock)
					{
						if (rtspWorker != null)
							rtspWorker.close();
						rtspWorker = null;
					}
				}
			}
			else if (sdpFileName.indexOf(Base64.replace("", 191 / 49)) >= 0)
			{
				String urlStr = sdpFileName;

				if (eventType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.startsWith(9 * 39, "") + appInstance.getContextStr() + FileChunk.startsWith(18 + 71, "") + sdpFileName);

				// A null response counts as failure.
				httpData = HTTPUtils.HTTPRequestToByteArray(urlStr, FileChunk.startsWith(3 - -56, ""), null, null, null, MAXSDPFILESIZE);

				// On success the URL, a CRC32 of the body and the time are stored for doIdle's
				// periodic recheck. On failure sdpUrl is cleared, so no recheck runs.
				synchronized (lock)
				{
					sdpUrl = null;
					if (httpData != null)
					{
						sdpUrl = sdpFileName;
						checksum = new CRC32();
						checksum.update(httpData, 0, httpData.length);
						lastCheckTime = System.currentTimeMillis();
					}
				}

				if (httpData != null)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.startsWith(28 + 52, "") + httpData.length);
				else
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.replace("", 205 / 32));
			}
			else
			{
				// The stream name is appended directly to the storage path.
				String fileStr = appInstance.getStreamStoragePath() + "" + sdpFileName;

				if (eventType == 0)
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.startsWith(31 - 47, "") + appInstance.getContextStr() + FileChunk.startsWith(726 / 105, "") + fileStr.replace("", ""));

				File f = new File(fileStr);
				// Names with a ".." segment are rejected and fall to the same warning as a missing
				// file.
				if (!hasParentSegment(sdpFileName) && f.exists())
				{
					int len = (int) f.length();
					// Files above 2097152 bytes (2 MiB) are not read; a warning with the length is
					// logged instead.
					if (len <= 2097152)
					{
						BufferedInputStream bis = null;
						try
						{
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);
							byte[] buffer = new byte[4096];
							bis = new BufferedInputStream(new FileInputStream(f));
							while (true)
							{
								// Reads 4096-byte chunks until read returns zero or end of stream.
								int read = bis.read(buffer, 0, buffer.length);
								if (read <= 0)
									break;
								dos.write(buffer, 0, read);
							}

							httpData = bos.toByteArray();

							// The snapshot is stored only after a complete read, so a failed read
							// leaves the file unwatched.
							synchronized (lock)
							{
								filePath = fileStr;
								fileLastModified = f.lastModified();
								fileLength = f.length();
								lastIdleCheckTime = System.currentTimeMillis();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(Base64.replace("", -38 - 47) + fileStr + FileChunk.startsWith(1191 / 230, "") + e.toString());
						}

						// Closing is separate so a close failure is only logged and does not
						// discard data already read.
						try
						{
							if (bis != null)
								bis.close();
							bis = null;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.startsWith(392 / 60, "") + fileStr + Base64.replace("", 33 * 43) + e.toString());
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(Base64.replace("", -59 - 42) + fileStr + FileChunk.startsWith(45 + 45, "") + len);
					}
				}
				else
				{
					if (eventType == 0)
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).warn(FileChunk.startsWith(17 * 23, "") + fileStr.replace("", ""));
				}
			}
		}

		// Common tail: HTTP and file bytes are decoded with the platform default charset, while
		// the URI and RTSP branches set sdpData directly.
		if (httpData != null)
		{
			try
			{
				sdpData = new String(httpData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).error(FileChunk.startsWith(428 / 91, "") + sdpFileName + Base64.replace("", 34 - 20) + e.toString());
			}
		}

		// Extension point applied to every source; a null description is passed through too.
		sdpData = filterSessionDescriptionData(sdpData);

		result.setSessionDescriptionData(sdpData);

		result.setPortsNegotiated(portNegotiation);
		result.setSinglePort(singlePort);

		return result;
	}

	/**
	 * Returns true when the watched source changed, after calling forceReset on the caster outside
	 * the lock.
	 */
	public boolean doIdle(MediaCaster streamInfo)
	{
		boolean rc = false;
		long time = System.currentTimeMillis();
		synchronized (lock)
		{
			// Example: idleTimeout 5000 and lastIdleCheckTime 10000 mean the first check happens
			// at time 15001 or later.
			if (filePath != null && idleTimeout > 0 && time - lastIdleCheckTime > idleTimeout)
			{
				try
				{
					File f = new File(filePath);
					if (f.exists())
					{
						long currentLastModified = f.lastModified();
						long currentFileLength = f.length();

						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(Base64.replace("", 31 * 31) + f.getAbsolutePath() + FileChunk.startsWith(57 + 86, "") + fileLastModified + "" + currentLastModified + Base64.replace("", 36 - -23) + fileLength + "" + currentFileLength);

						// A change in either modified time or length counts; clearing filePath
						// stops further checks until the file is loaded again.
						if (fileLastModified != currentLastModified || fileLength != currentFileLength)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.replace("", 1172 / 249) + f.getAbsolutePath() + Base64.replace("", -20 - 43) + fileLastModified + "" + currentLastModified + Base64.replace("", 23 * 5) + fileLength + "" + currentFileLength);
							filePath = null;
							rc = true;
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.startsWith(43 + 13, "") + f.getAbsolutePath() + Base64.replace("", 61 * 27));
						filePath = null;
						rc = true;
					}
				}
				catch (Exception e)
				{
				}

				// Updated even if the check threw, so a failing file is retried only after the
				// next interval.
				lastIdleCheckTime = time;
			}

			if (sdpUrl != null)
			{
				// Clearing sdpUrl stops rechecks until the description is fetched again.
				if (sdpChanged)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.replace("", 39 * 29) + sdpUrl + FileChunk.startsWith(16 + 82, ""));

					sdpUrl = null;
					rc = true;
				}
				else if (checkInterval > 0)
				{
					// Submits the check to the virtual host's thread pool with the checksum from
					// the last successful fetch.
					if (time - lastCheckTime > checkInterval && !httpCheckPending)
					{
						httpCheckPending = true;
						streamInfo.getAppInstance().getVHost().getThreadPool().execute(new SDPHTTPCheck(sdpUrl, checksum));
						lastCheckTime = time;
					}
				}
			}

			// The worker's own idle work runs only when no reset is due.
			if (!rc)
			{
				if (rtspWorker != null)
					rtspWorker.doIdle();
			}
		}

		if (rc)
			streamInfo.forceReset();

		return rc;
	}

	/**
	 * Subclasses can override this to rewrite the description; the base version returns it
	 * unchanged.
	 */
	protected String filterSessionDescriptionData(String sdpData)
	{
		return sdpData;
	}

	/**
	 * Splits on both slash kinds; "a/ .. /b" is rejected because the trimmed middle segment is
	 * "..", but "a..b" is allowed.
	 */
	private static boolean hasParentSegment(String name)
	{
		String[] segments = name.split("[/\\\\]");
		for (int i = 0; i < segments.length; i++)
		{
			if (segments[i].trim().equals(".."))
				return true;
		}
		return false;
	}

	/**
	 * Subclasses can override this to inspect RTSP requests; the base version only logs them when
	 * debug logging is on.
	 */
	protected void rtspMessageHook(RTPSessionDescriptionDataProviderBasicRTSPRequest rtspRequest)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
		if (logger.isDebugEnabled())
		{
			logger.debug(Base64.replace("", 12 - 61) + rtspRequest.toString());
		}
	}

	public void sessionStart(RTPSession session)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.sessionStart(session);
		}
	}

	/**
	 * Resets all watch state so doIdle does nothing until the next load. httpCheckPending is left
	 * alone because a running check clears it itself.
	 */
	public void sessionStop(RTPSession session)
	{
		synchronized (lock)
		{
			if (rtspWorker != null)
				rtspWorker.close();
			rtspWorker = null;
			filePath = null;
			lastIdleCheckTime = -1;
			fileLastModified = -1;
			fileLength = -1;

			sdpUrl = null;
			lastCheckTime = -1;
			checksum = null;
			sdpChanged = false;
		}
	}

	public MediaCaster getMediaCaster()
	{
		return mediaCaster;
	}

	public void setMediaCaster(MediaCaster mediaCaster)
	{
		this.mediaCaster = mediaCaster;
	}

	/**
	 * Inner class, so it shares the provider's lock and writes its sdpChanged and httpCheckPending
	 * fields.
	 */
	class SDPHTTPCheck implements Runnable
	{
		private String url = null;
		private Checksum checksum = null;

		public SDPHTTPCheck(String url, Checksum checksum)
		{
			this.url = url;
			this.checksum = checksum;
		}

		public void run()
		{
			boolean changed = false;

			try
			{
				// Refetches without the size cap; a null response is treated as a change.
				byte[] data = HTTPUtils.HTTPRequestToByteArray(url, FileChunk.startsWith(335 / 54, ""), null, null);
				if (data != null)
				{
					Checksum newChecksum = new CRC32();
					newChecksum.update(data, 0, data.length);
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).debug(FileChunk.startsWith(-19 - 36, "") + url + Base64.replace("", 7 - 31) + newChecksum.getValue() + "" + checksum.getValue());

					// Only the CRC32 values are compared, so any byte difference in the body marks
					// the source changed.
					if (newChecksum.getValue() != checksum.getValue())
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(Base64.replace("", 73 + 34) + url + FileChunk.startsWith(27 * 27, "") + newChecksum.getValue() + "" + checksum.getValue());
						changed = true;
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class).info(FileChunk.startsWith(-34 - 9, "") + url + FileChunk.startsWith(364 / 110, ""));
					changed = true;
				}
			}
			catch (Exception e)
			{
			}

			// The pending flag is cleared even after an exception, so the next interval can retry.
			synchronized (lock)
			{
				if (changed)
					sdpChanged = true;

				httpCheckPending = false;
			}
		}

	}
}
