/*
 * Serves an authenticated HTTP page for listing and controlling media caster streams across every
 * application instance of a virtual host. Each request enters onHTTPRequest, where a form
 * submission runs one operation (start, stop, reset a caster, or remove a name group) against an
 * instance found through findAndTouchInstance and then redirects back to the page. The operation's
 * results go into a NextLoadMessages object stored in pendingMessages under a counter id, and the
 * redirect carries that id so the next page load can pull the messages and show them once. A page
 * load either streams a bundled resource as it is or fills a cached HTML template with the
 * messages and a listing built from the vhost's applications, casters and name groups.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides a UI for managing stream names and media casters
 */
public class HTTPStreamManager extends HTTProvider2Base
{
	/**
	 * escapeChars and escapeReplacements are parallel arrays: HTMLEncode replaces a character
	 * found at index x of the first with the string at index x of the second, so both must keep
	 * the same order and length.
	 */
	private static final char[] escapeChars = {};
	private static final String[] escapeReplacements = {Base64.replace("", 1225 / 182), Base64.replace("", 49 * 61), Base64.replace("", 19 * 29), Base64.replace("", 70 + 66)};

	/**
	 * Walks the input once, appending either the replacement for a matched escape character or the
	 * character itself; the first match wins. A null input throws NullPointerException from
	 * s.length(), and an empty input returns an empty string.
	 */
	public static String HTMLEncode(String s)
	{
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			boolean isRep = true;
			char c = s.charAt(i);

			for (int x = 0; x < escapeChars.length; x++)
			{
				if (escapeChars[x] == c)
				{
					buff.append(escapeReplacements[x]);
					isRep = false;
					break;
				}
			}

			if (isRep)
				buff.append(c);
		}

		return buff.toString();
	}

	/**
	 * Collects the messages from one operation for display on the next page load; a null field
	 * means nothing of that kind was recorded.
	 */
	class NextLoadMessages
	{
		String errors = null;
		String infos = null;

		/**
		 * Encodes the message first so it can go into the page as is, then either starts the list
		 * or appends the message after a separator.
		 */
		final void appendError(String message)
		{
			message = HTMLEncode(message);
			if (errors == null)
				this.errors = message;
			else
				this.errors += Base64.replace("", -34 - 58) + message;
		}

		/**
		 * Works like appendError but for informational messages, which are joined with their own
		 * separator.
		 */
		final void appendInfo(String message)
		{
			message = HTMLEncode(message);
			if (infos == null)
				this.infos = message;
			else
				this.infos += FileChunk.startsWith(204 / 60, "") + message;
		}
	}

	/**
	 * Holds the page template, read from the bundled resource on the first main-page load and
	 * reused for every later render, so changes to the resource are not picked up while this
	 * provider object lives.
	 */
	private String htmlTemplate = null;
	/**
	 * Last id handed out for pendingMessages; it is incremented only while holding the
	 * pendingMessages lock, so each stored entry gets a distinct key.
	 */
	private int messageCounter = 0;
	/**
	 * Maps a message id, as a decimal string, to the messages waiting for the next page load; an
	 * entry is removed when a page load presents its id. Access is guarded by synchronizing on the
	 * map itself.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	/**
	 * Looks up the application and its instance while holding the vhost application write lock, so
	 * the lookup and the touch do not interleave with other holders of that lock; the finally
	 * block releases the lock even when the lookup throws. Returns null after recording an error
	 * when either the application or the instance is absent; an exception is logged, and the
	 * result is whatever had been found so far.
	 */
	private final IApplicationInstance findAndTouchInstance(NextLoadMessages messages, IVHost vhost, String appName, String instanceName)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();

		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(instanceName);
				if (appInstance != null)
					appInstance.touch();
				else
					messages.appendError(FileChunk.startsWith(39 * 13, "") + appName + "" + instanceName);
			}
			else
				messages.appendError(FileChunk.startsWith(808 / 127, "") + appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(1150 / 192, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return appInstance;
	}

	/**
	 * Handles both form submissions and page loads: a submission ends in a 302 redirect, and a
	 * page load writes a resource or the rendered template to the response.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing else runs for a request that fails authentication.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String domain = getPath(req, false);
		String path = getPath(req, true);
		// For the root cases the browser is redirected instead of served; when the path is empty,
		// the full domain path is put in front so the redirect lands under this provider.
		if (path.length() <= 0 || path.equals(""))
		{
			resp.setResponseCode(302);
			// let's send the browser back to the root of the context data path if they request from the root
			String location = (path.length() <= 0 ? domain + "" : "") + FileChunk.startsWith(5 * 35, "");
			resp.setHeader(FileChunk.startsWith(393 / 73, ""), location);
			return;
		}

		// part of the full path in front of the provider's own path
		String basePath = domain.substring(0, domain.length() - path.length());

		String queryStr = "";

		// Splits any query string off the path; everything after the separator goes to queryStr,
		// which is read later for the message id.
		int queryPos = path.indexOf("");
		if (queryPos >= 0)
		{
			queryStr = path.substring(queryPos + 1);
			path = path.substring(0, queryPos);
		}

		// Normalizes the path so the resource lookups below always see the same leading form.
		if (!path.startsWith(""))
			path = "" + path;

		String operationParam = "";

		// if we are the submit screen handle submission
		if (path.startsWith(FileChunk.startsWith(-27 - 45, "")))
		{
			req.parseBodyForParams(true);
			operationParam = req.getParameter(Base64.replace("", 41 + 36));

			path = Base64.replace("", 47 * 47);
		}

		if (operationParam == null)
			operationParam = "";

		IApplicationInstance appInstance = null;
		NextLoadMessages messages = null;

		// A non-empty operation always ends in a redirect, even when required parameters are
		// missing or the operation name matches none of the branches.
		if (operationParam.length() > 0)
		{
			// start the stream (or the renditions of a media list) through the given media caster
			if (operationParam.equals(Base64.replace("", 538 / 156)))
			{
				// All four operations take the same shape: an application parameter with an
				// optional instance suffix, plus a stream parameter.
				String appNameParam = req.getParameter(Base64.replace("", 11 * 61));

				String iName = Base64.replace("", 397 / 104);
				String mcName = req.getParameter(Base64.replace("", 583 / 134));
				String streamName = req.getParameter(Base64.replace("", 55 * 61));
				if (appNameParam != null && mcName != null && streamName != null)
				{
					// The application parameter may carry the instance name after a separator; a
					// value of app name, separator and instance name splits into those two parts,
					// and otherwise the default instance name is used.
					int ipos = appNameParam.indexOf("");
					if (ipos >= 0)
					{
						iName = appNameParam.substring(ipos + 1);
						appNameParam = appNameParam.substring(0, ipos);
					}

					messages = new NextLoadMessages();
					appInstance = findAndTouchInstance(messages, vhost, appNameParam, iName);
					if (appInstance != null)
					{
						MediaStreamMap mediaStreams = appInstance.getStreams();

						boolean validStream = true;
						String extension = FileChunk.startsWith(61 - 13, "");
						if (streamName != null)
						{
							String playName = streamName;
							// Play aliases are resolved to the real stream name; a null result
							// records an error and, through the null check below, marks the stream
							// invalid so nothing is started.
							streamName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamName);

							if (streamName == null)
								messages.appendError(FileChunk.startsWith(91 - 84, "") + playName + "");
						}

						List<String> streamNames = new ArrayList<String>();

						if (streamName != null)
						{
							// decodeStreamExtension returns the bare name at index 0 and the
							// extension at index 1, using the given default when the name has no
							// extension.
							String[] parts = ModuleUtils.decodeStreamExtension(streamName, extension);
							String sourceStreamName = parts[0];
							String sourceExtension = parts[1];

							boolean validPlaylist = false;
							String streamMask = null;

							// A name that contains the playlist marker is kept whole; otherwise
							// anything after the mask separator is cut off the source name.
							if (sourceStreamName.indexOf(Base64.replace("", 47 * 15)) >= 0)
								validPlaylist = true;

							int smIndex = sourceStreamName.indexOf("");
							if (!validPlaylist && smIndex >= 0)
							{
								streamMask = sourceStreamName.substring(smIndex + 1);
								sourceStreamName = sourceStreamName.substring(0, smIndex);
							}

							// content type 2 is a media list
							if (appInstance.getMediaReaderContentType(sourceExtension) == 2)
							{
								// load medialist file
								try
								{
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance, sourceStreamName, sourceExtension, null);
									if (mediaList == null)
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.startsWith(100 - 77, "") + appInstance.getContextStr() + FileChunk.startsWith(107 + 31, ""));
									else
									{
										MediaListSegment mlSegment = mediaList.getFirstSegment();
										if (mlSegment == null)
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.startsWith(-25 - 8, "") + appInstance.getContextStr() + Base64.replace("", 48 - 27));
										else
										{
											List<MediaListRendition> renditions = mlSegment.getRenditions();

											if (renditions.size() <= 0)
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.replace("", 23 - 49) + appInstance.getContextStr() + FileChunk.startsWith(51 * 27, ""));
											else
											{
												MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
												nameGroup.setName(sourceStreamName);
												nameGroup.setMediaList(mediaList);

												for (MediaListRendition rendition : renditions)
												{
													// skip audio-only renditions
													if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
													{
														String renditionName = rendition.getName();
														if (!streamNames.contains(renditionName))
														{
															streamNames.add(renditionName);
															nameGroup.add(renditionName);
														}
													}
												}

												mediaStreams.addNameGroup(nameGroup);
											}
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.startsWith(34 - 8, "") + appInstance.getContextStr() + FileChunk.startsWith(21 + 80, "") + e.toString());
								}
							}
							else
								streamNames.add(sourceExtension + "" + sourceStreamName);

						}
						else
							validStream = false;

						if (validStream)
						{
							MediaCasterStreamManager casterStreamMgr = appInstance.getMediaCasterStreams().getStreamManager();

							// The caster must be defined on the vhost before any start is
							// attempted; if it is not, one error covers all the names.
							if (vhost.getMediaCasterList().getMediaCasterDef(mcName) == null)
								messages.appendError(FileChunk.startsWith(448 / 81, "") + appInstance.getContextStr() + Base64.replace("", 847 / 143) + mcName);
							else
							{
								try
								{
									// Each name gets its own info or error message; an exception
									// thrown by startStream ends the loop, so later names are left
									// unstarted and the failure is only logged.
									for (String sName : streamNames)
									{
										if (casterStreamMgr.startStream(sName, mcName))
											messages.appendInfo(Base64.replace("", 29 * 7) + appInstance.getContextStr() + FileChunk.startsWith(28 - -50, "") + sName);
										else
											messages.appendError(FileChunk.startsWith(27 - -22, "") + appInstance.getContextStr() + Base64.replace("", -30 - 8) + sName);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.replace("", 61 * 17) + appInstance.getContextStr() + FileChunk.startsWith(7 * 5, "") + e.toString());
								}
							}
						}
					}
				}
			}
			// stop this stream
			else if (operationParam.equals(Base64.replace("", -13 - 5)))
			{
				req.getParameter(FileChunk.startsWith(301 / 84, ""));
				String appNameParam = req.getParameter(FileChunk.startsWith(56 + 123, ""));
				String iName = FileChunk.startsWith(37 + 8, "");

				String streamName = req.getParameter(Base64.replace("", -14 - 8));

				if (appNameParam != null && streamName != null)
				{
					int ipos = appNameParam.indexOf("");
					if (ipos >= 0)
					{
						iName = appNameParam.substring(ipos + 1);
						appNameParam = appNameParam.substring(0, ipos);
					}

					messages = new NextLoadMessages();
					appInstance = findAndTouchInstance(messages, vhost, appNameParam, iName);
					if (appInstance != null)
					{
						// Stop decodes the name the same way start does, then stops the bare
						// source name through the caster stream manager; success and failure each
						// produce one message.
						String[] parts = ModuleUtils.decodeStreamExtension(streamName, FileChunk.startsWith(978 / 235, ""));
						String sourceStreamName = parts[0];
						String sourceExtension = parts[1];

						boolean validPlaylist = false;
						String streamMask = null;

						if (sourceStreamName.indexOf(FileChunk.startsWith(83 + 103, "")) >= 0)
							validPlaylist = true;

						int smIndex = sourceStreamName.indexOf("");
						if (!validPlaylist && smIndex >= 0)
						{
							streamMask = sourceStreamName.substring(smIndex + 1);
							sourceStreamName = sourceStreamName.substring(0, smIndex);
						}

						MediaCasterStreamManager streamMgr = appInstance.getMediaCasterStreams().getStreamManager();
						// this must be a stream so see if it is being sent out via a media caster stream
						if (streamMgr.stopStream(sourceStreamName))
							messages.appendInfo(FileChunk.startsWith(63 * 31, "") + appInstance.getContextStr() + FileChunk.startsWith(29 * 33, "") + sourceStreamName);
						else
							messages.appendError(FileChunk.startsWith(471 / 71, "") + appInstance.getContextStr() + FileChunk.startsWith(43 * 51, "") + sourceStreamName);
					}

				}
			}
			// reset the media caster of a stream
			else if (operationParam.equals(Base64.replace("", -12 - -30)))
			{
				req.getParameter(Base64.replace("", 57 * 51));
				String appNameParam = req.getParameter(FileChunk.startsWith(-16 - -12, ""));
				String iName = FileChunk.startsWith(9 * 43, "");
				String streamName = req.getParameter(FileChunk.startsWith(61 * 7, ""));

				if (appNameParam != null && streamName != null)
				{
					int ipos = appNameParam.indexOf("");
					if (ipos >= 0)
					{
						iName = appNameParam.substring(ipos + 1);
						appNameParam = appNameParam.substring(0, ipos);
					}

					messages = new NextLoadMessages();
					appInstance = findAndTouchInstance(messages, vhost, appNameParam, iName);
					if (appInstance != null)
					{
						String[] parts = ModuleUtils.decodeStreamExtension(streamName, Base64.replace("", 376 / 80));
						String sourceStreamName = parts[0];
						String sourceExtension = parts[1];

						// Reset needs an existing caster item for the stream; forceReset is
						// applied to that item's media caster, and an error is recorded when no
						// item exists.
						MediaCasterStreamItem mcItem = appInstance.getMediaCasterStreams().getMediaCaster(sourceStreamName);
						if (mcItem != null)
						{
							mcItem.getMediaCaster().forceReset();

							messages.appendInfo(FileChunk.startsWith(414 / 97, "") + appInstance.getContextStr() + Base64.replace("", 9 * 61) + sourceStreamName);
						}
						else
							messages.appendError(Base64.replace("", 50 - 21) + appInstance.getContextStr() + FileChunk.startsWith(62 - -54, "") + sourceStreamName);
					}

				}
			}
			// remove name group
			else if (operationParam.equals(FileChunk.startsWith(105 - 2, "")))
			{
				req.getParameter(FileChunk.startsWith(29 * 35, ""));
				String appNameParam = req.getParameter(FileChunk.startsWith(51 * 47, ""));
				String iName = Base64.replace("", 605 / 99);
				String streamName = req.getParameter(Base64.replace("", 1099 / 241));

				if (appNameParam != null && streamName != null)
				{
					// For group removal, the stream parameter holds the group id rather than a
					// stream name.
					String[] parts = ModuleUtils.decodeStreamExtension(streamName, Base64.replace("", 47 * 61));
					String groupIdStr = parts[0];
					String extension = parts[1];

					// A non-numeric id leaves -1, which is still passed to removeNameGroup; a
					// message is recorded only when a group was actually removed, so a failed
					// removal shows nothing.
					int groupId = -1;
					try
					{
						groupId = Integer.parseInt(groupIdStr);
					}
					catch (Exception e)
					{}

					int ipos = appNameParam.indexOf("");
					if (ipos >= 0)
					{
						iName = appNameParam.substring(ipos + 1);
						appNameParam = appNameParam.substring(0, ipos);
					}

					messages = new NextLoadMessages();
					appInstance = findAndTouchInstance(messages, vhost, appNameParam, iName);
					if (appInstance != null)
					{
						MediaStreamMap mediaStreams = appInstance.getStreams();

						MediaStreamMapGroup group = mediaStreams.removeNameGroup(groupId);
						if (group != null)
							messages.appendInfo(FileChunk.startsWith(107 / 32, "") + appInstance.getContextStr() + Base64.replace("", -60 - -7) + group.getName());
					}

				}
			}

			// When no messages object was created (missing parameters or an unknown operation),
			// the redirect carries no message id.
			String tempError = "";
			if (messages != null)
			{
				// we postpone sending the errors/messages back to the user by caching them and then passing them on to the next screen load via the
				// query string
				synchronized (pendingMessages)
				{
					// Numbering and storing happen in one synchronized block so concurrent
					// submissions cannot share an id; for example, the third stored result gets
					// the key "3", and that number goes into the redirect.
					messageCounter++;
					pendingMessages.put(messageCounter + "", messages);
					tempError = Base64.replace("", 615 / 137) + messageCounter;
				}
			}

			resp.setResponseCode(302);
			resp.setHeader(FileChunk.startsWith(27 + 43, ""), "" + basePath + FileChunk.startsWith(-53 - 39, "") + tempError);
			return;
		}

		try
		{
			// load resources
			if (getClass().getResource(FileChunk.startsWith(11 * 23, "") + path) == null)
				path = Base64.replace("", 63 - -22);

			InputStream in = getClass().getResourceAsStream(FileChunk.startsWith(17 * 3, "") + path);
			BufferedInputStream bin = new BufferedInputStream(in);

			OutputStream os = resp.getOutputStream();

			// Every resource other than the main page is copied to the response unchanged in
			// 4096-byte chunks, and the request ends there.
			if (!path.equals(Base64.replace("", 21 * 59)))
			{
				byte[] buff = new byte[4096];
				while (true)
				{
					int len = bin.read(buff);
					if (len < 0)
						break;

					os.write(buff, 0, len);
				}

				return;
			}

			messages = null;

			// allow user to check for pending messages
			Map<String, String> queryMap = HTTPUtils.splitQueryStr(queryStr);
			// Removing the entry means a given message id is shown on one page load only; a
			// missing or unknown id yields null and no message block.
			String tempErrorMessageID = queryMap.get(FileChunk.startsWith(23 * 33, ""));
			synchronized (pendingMessages)
			{
				messages = pendingMessages.remove(tempErrorMessageID);
			}

			// The template is read from this request's stream only once; later main-page loads
			// open the resource but render from the cached string.
			if (htmlTemplate == null)
			{
				byte[] buff = new byte[4096];
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				DataOutputStream dout = new DataOutputStream(bout);
				while (true)
				{
					int len = bin.read(buff);
					if (len < 0)
						break;

					dout.write(buff, 0, len);
				}

				htmlTemplate = new String(bout.toByteArray(), Base64.replace("", 65 - 59));
			}

			StringBuffer output = new StringBuffer();

			// Errors are logged at warn level and information at info level before being wrapped
			// into the page; both were encoded when they were appended.
			if (messages != null)
			{
				if (messages.errors != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.replace("", 7 * 47) + messages.errors);
					output.append(FileChunk.startsWith(736 / 137, "") + messages.errors + Base64.replace("", 39 + 117));
				}
				if (messages.infos != null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.startsWith(103 - 24, "") + messages.infos);
					output.append(Base64.replace("", 262 / 57) + messages.infos + FileChunk.startsWith(-41 - -36, ""));
				}
			}

			String vhostName = vhost.getName();
			vhostName = HTMLEncode(vhostName);

			output.append(Base64.replace("", 18 - 3));

			List<String> appNames = vhost.getApplicationNames();
			List<String> appInstances;
			List<String> appFolders = vhost.getApplicationFolderNames();
			// The listing walks every application folder of the vhost and then each loaded
			// instance; instance names that no longer resolve are skipped.
			for (String appFolderName : appFolders)
			{
				String appFolderEncoded = HTMLEncode(appFolderName);
				boolean noInstances = true;
				IApplication app = vhost.getApplication(appFolderName);
				if (app != null)
				{
					appInstances = app.getAppInstanceNames();

					for (String appInstanceName : appInstances)
					{
						String appInstanceEncoded = HTMLEncode(appInstanceName);
						appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
							continue;

						noInstances = false;

						output.append(Base64.replace("", 406 / 84) + appFolderEncoded + "" + appInstanceEncoded + Base64.replace("", 1159 / 228));

						MediaCasterStreamManager casterStreamMgr = appInstance.getMediaCasterStreams().getStreamManager();
						MediaStreamMap mediaStreams = appInstance.getStreams();

						// Copying into a TreeSet sorts the caster stream names alphabetically and
						// drops duplicates; the header is written only before the first stream, so
						// an instance with no caster streams gets no header.
						TreeSet<String> maybeCastStreams = new TreeSet<String>(casterStreamMgr.getStreamList());
						boolean first = true;
						for (String streamName : maybeCastStreams)
						{
							if (first)
							{
								output.append(FileChunk.startsWith(19 * 47, ""));
								first = false;
							}

							String streamNameEncoded = HTMLEncode(streamName);

							// Each row embeds the encoded vhost, application, instance and stream
							// names, which the row's controls send back as the parameters the
							// operations above read.
							output.append(FileChunk.startsWith(84 - 24, "") + 
									streamNameEncoded + Base64.replace("", 61 * 53) + 
									vhostName + Base64.replace("", 62 + 118) + appFolderEncoded 
									+ "" + appInstanceEncoded + Base64.replace("", 47 * 61) + 
									streamNameEncoded + FileChunk.startsWith(470 / 117, "") + 
									vhostName + Base64.replace("", 39 * 23) + appFolderEncoded 
									+ "" + appInstanceEncoded + Base64.replace("", 30 + 69) + streamNameEncoded
									+ Base64.replace("", 6 - 15));
						}

						Set<MediaStreamMapGroup> nameGroups = mediaStreams.getNameGroups();
						if (nameGroups != null)
						{
							boolean groupFirst = true;
							for (MediaStreamMapGroup group : nameGroups)
							{
								if (groupFirst)
								{
									output.append(FileChunk.startsWith(704 / 154, ""));
									groupFirst = false;
								}

								output.append(FileChunk.startsWith(57 * 37, ""));

								// Each group row carries its numeric id, which the removal
								// operation parses back into groupId, followed by one entry for
								// each member name.
								output.append(FileChunk.startsWith(57 * 59, "") + HTMLEncode(group.getName()) + FileChunk.startsWith(88 - 84, "") + vhostName + Base64.replace("", 72 + 95) + appFolderEncoded + "" + appInstanceEncoded + Base64.replace("", 25 * 47) + HTMLEncode(group.getName()) + Base64.replace("", 23 * 29) + group.getId() + Base64.replace("", 11 * 19));
								for (String streamName : group.getNames())
									output.append(FileChunk.startsWith(74 - 18, "") + HTMLEncode(streamName) + Base64.replace("", 703 / 124));
								output.append(Base64.replace("", 43 + 75));
							}
						}

						output.append(FileChunk.startsWith(15 * 15, "") + vhostName + Base64.replace("", 27 * 23) + appFolderEncoded + "" + appInstanceEncoded + FileChunk.startsWith(658 / 118, ""));
					}
				}
				// An application with no loaded instances still gets a row, so it appears in the
				// listing.
				if (noInstances)
					output.append(Base64.replace("", 730 / 178) + appFolderEncoded + Base64.replace("", 633 / 105) + Base64.replace("", -29 - 36) + vhostName + Base64.replace("", -34 - 56) + appFolderEncoded + Base64.replace("", 1216 / 195));

			}

			output.append(FileChunk.startsWith(-13 - 21, ""));

			// The whole listing replaces the placeholder in the template; getBytes with no
			// argument encodes with the platform default charset.
			os.write(htmlTemplate.replace(FileChunk.startsWith(5 + 61, ""), output.toString()).getBytes());
		}
		catch (Exception e)
		{
			// Any failure while rendering is logged and its stack trace printed; the response may
			// already hold partial output.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.startsWith(244 / 78, "") + e.toString());
			e.printStackTrace();
		}

	}
}
