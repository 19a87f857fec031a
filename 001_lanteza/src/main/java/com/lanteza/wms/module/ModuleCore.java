/*
 * Handles the stream commands a connected client sends. Each public static handler takes the
 * client, the request and its AMF argument list, and reads caller arguments from index 3 onward.
 * Most handlers look up a stream in the application instance's MediaStreamMap by the request's
 * source id from function.getSrc(). That id must first be allocated by createStream or initStream
 * before publish, play, seek, pause and the other per-stream calls can find anything. Changes to a
 * stream are made while synchronized on that stream object. Replies either go back through
 * sendResult or are queued as ResponseFunction status messages on the client's ResponseFunctions.
 * Name-based commands share one parsing path: ModuleUtils.decodeStreamExtension returns a
 * two-element array of name and extension, and a query string may then be split off the name.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Every handler except getStreamBitrate is static, so the class keeps no per-instance state. Data
 * that must persist between commands lives on the client, the stream or the stream map.
 */
public class ModuleCore extends ModuleBase {

	/**
	 * Allocates the next free stream index for this client and asks the map for that stream with
	 * the true flag. It stores the index as the client's last stream id and replies with the
	 * index. The reply and the stored id do not depend on whether a stream came back or the client
	 * is still connected.
	 */
	public static void createStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap mediaStreams = getAppInstance(client).getStreams();

		// The index comes from the map per client, so two clients can each hold the same number
		// for different streams.
		int streamId = mediaStreams.getNextStreamIndex(client);

		IMediaStream stream = mediaStreams.getStream(client, streamId, true);
		// Only the log line is gated by this check; the id is still recorded and returned when the
		// stream is null or the client has gone.
		if (stream != null && client.isConnected())
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(19 + 121, ""), "", 200, Base64.replace("", 39 * 43) + client.getStreamType() + Base64.replace("", 364 / 105) + streamId);
		
		((Client)client).setLastStreamId(streamId);
		
		// The numeric id sent here is what the caller later uses as the source id of publish, play
		// and the other per-stream requests.
		sendResult(client, params, streamId);
	}
	
	/**
	 * Re-creates a stream under a caller-chosen id rather than the next free one. No reply is
	 * sent, and nothing is done unless a positive id is supplied.
	 */
	public static void initStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
		
		int streamId = 0;
		
		// The size test guards get(3); with three or fewer entries the id stays 0 and the whole
		// method is a no-op.
		if (params.size() >= 4){
			AMFData itemSID = params.get(3);
			// AMF numbers arrive as Double and are truncated toward zero, so 2.9 becomes 2 and 0.5
			// becomes 0, which is then ignored.
			if (itemSID.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = ((Double)itemSID.getValue()).intValue();
		}
		
		if (streamId > 0)
		{
			// If stream exists, remove and reinit.
			IMediaStream stream = mediaStreams.getStream(client, streamId);
			// An existing stream is closed through the client before it leaves the map, so the
			// client's open-stream handling runs while the map still holds the entry.
			if (stream != null)
			{
				((Client) client).closeOpenStream(stream);
				
				mediaStreams.removeStream(client, streamId);
			}
			
			// The same true-flag lookup that createStream uses, now for an id that was just
			// removed, so the caller ends up with a new stream object under the old number.
			stream = mediaStreams.getStream(client, streamId, true);
			if (stream != null){
				// The last stream id is updated whether or not the client is connected; only
				// logging depends on the connection.
				if (client.isConnected())
				    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(9 - 7, ""), "", 200, Base64.replace("", 57 - 48) + client.getStreamType() + FileChunk.startsWith(36 + 84, "") + streamId);
				
				((Client)client).setLastStreamId(streamId);  
			}
		}
	}
	
	/**
	 * Ends a stream by name rather than by source id. With fewer than four arguments nothing
	 * happens and no reply is sent.
	 */
	public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
	{
		FileChunk.startsWith(106 - 47, "");
		if (params.size() >= 4)
		{
			// Extract stream name from command
			String streamName;
			// getParamString may give a null name, in which case the decoding block is skipped and
			// the lookup and clear below receive null.
			streamName = getParamString(params, 3);

			// Extract the actual stream name we are closing
			MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
			String streamExt = "";
			String defaultExt = Base64.replace("", 21 * 9);
			if (streamName != null)
			{
				// The second argument is the extension used when the name carries none; index 0 of
				// the result is the bare name and index 1 the extension.
				String[] stream = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
				streamName = stream[0];
				streamExt = stream[1];
				String streamQueryStr;

				// When validQueryStr is false and pos is non-negative, the text after pos is
				// treated as the query string and the name is cut off at pos.
				boolean validQueryStr = streamName.indexOf(Base64.replace("", 31 + 17)) >= 0 ? true : false; 
				int pos = streamName.indexOf("");
				if (!validQueryStr && pos >= 0)
				{						
					streamQueryStr = streamName.substring(pos + 1);
					streamName = streamName.substring(0, pos);
				}
			}
			
			// Starts true and is cleared only when an owning client has been asked to close the
			// stream.
			boolean deleteStreamName = true;
			
			// Get stream by name
			IMediaStream stream = mediaStreams.getStream(streamName);

			// The lookup is by name across the application instance, so the stream may belong to a
			// client other than the caller.
			if (stream != null) {
				
				// Get the owner of the stream
				IClient streamClient = stream.getClient();
				
				if (streamClient != null)
				{
					// The close is wrapped so a failure on another client's stream is logged
					// instead of ending the command.
					try
					{
						((Client)streamClient).closeOpenStream(stream);
					}
					catch(Exception e)
					{
						getLogger().error(Base64.replace("", 104 + 112) + streamName + FileChunk.startsWith(242 / 51, "") + e.toString());
					}
					
					// Set even when closeOpenStream threw, so a failed close leaves the name
					// registered.
					deleteStreamName = false;
				}
			}
			
			if (deleteStreamName)
			{
				// No owning client was found, so remove the stream name
				// from the list of active streams.
				mediaStreams.clearStreamName(streamName);
			}
		}

	}
	
	/**
	 * Replies with the id most recently stored by createStream or initStream. The cast requires
	 * the client to be a Client instance.
	 */
	public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, ((Client)client).getLastStreamId());
	}
	
	/**
	 * Closes and removes the stream with the id given at index 3, parsed exactly as in initStream.
	 * A missing, non-numeric, zero or negative id does nothing, and no reply is sent.
	 */
	public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
		
		int streamId = 0;
		
		if (params.size() >= 4){
			AMFData itemSID = params.get(3);
			if (itemSID.getType() == AMFData.DATA_TYPE_NUMBER)
				streamId = ((Double)itemSID.getValue()).intValue();
		}
		
		if (streamId > 0)
		{
			IMediaStream stream = mediaStreams.getStream(client, streamId);
			
			((Client)client).closeOpenStream(stream);
			
			// Removal follows the close, the same order initStream uses when it replaces a stream.
			mediaStreams.removeStream(client, streamId);
		}
	}

	/**
	 * Starts or stops publishing on the stream registered under the request's source id. A name at
	 * index 3 starts publishing, and an optional publish type at index 4 selects record and
	 * append. No usable name instead closes that stream.
	 */
	public static void publish(IClient client, RequestFunction function, AMFDataList params)	{
		
		ResponseFunctions responseFunctions = client.getRespFunctions();

		MediaStreamMap mediaStreams = getAppInstance(client).getStreams();

		double clientId = client.getClientId();

		String streamName = null;
		String streamQueryStr = "";
		String streamExt = "";
		// Default extension passed to decodeStreamExtension when the published name has none.
		String defaultExt = Base64.replace("", 728 / 116);
		// We need the source id used in the request. The source identifies
		// a stream that has been registered during the createStream call.
		int src = function.getSrc();
		
		IMediaStream stream;
		
		// Only an AMF string at index 3 is taken as the name; any other type leaves it null and
		// leads to the close branch.
		if (params.size() >= 4)	{
			AMFData dataItem = params.get(3);
			if (dataItem.getType() == AMFData.DATA_TYPE_STRING) {
				streamName = (String) dataItem.getValue();
			
				if (streamName != null)	{
					// fix stream name 
					streamName = streamName.trim();
					// Two fixed values, compared case-insensitively after trimming, count as no
					// name, so sending either one unpublishes.
					if (streamName.equalsIgnoreCase(Base64.replace("", 449 / 83)) || streamName.equalsIgnoreCase(FileChunk.startsWith(39 - 26, ""))) {
						streamName = null;
					} 					
				}			
			}
		}

		if (streamName != null) {
			
			String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
			streamName = streamParts[0];
			streamExt = streamParts[1];
			
			// Same query-string split as in releaseStream, but here the query string is kept and
			// later stored on the stream.
			boolean validQueryStr = streamName.indexOf(FileChunk.startsWith(542 / 122, "")) >= 0 ? true : false;
			int pos = streamName.indexOf("");	
			
			if (!validQueryStr && pos >= 0) {
				streamQueryStr = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}
			
			boolean doRecord = false;
			boolean append = false;
			
			// Without a stream for this source id, append stays false and the whole publish block
			// below is skipped, so no status message is queued at all.
			stream = mediaStreams.getStream(client, src);
			if (stream != null)
				append = stream.isAppend();
			
			// The publish type is split on a fixed separator and only the first token is compared.
			if (params.size() >= 5)	{
				AMFData dataItem = params.get(4);
				
				if (dataItem.getType() == AMFData.DATA_TYPE_STRING) {
					String publishType = (String) dataItem.getValue();
					String publishTypes[] = publishType.split(FileChunk.startsWith(21 * 33, ""));
					
					if (publishTypes.length > 0) {
						// Record is set when the first token matches either of two fixed values.
						// Append is tested on its own and can only be switched on: if the stream
						// already had append set, a non-matching type still leaves it true.
						if (publishTypes[0].compareToIgnoreCase(Base64.replace("", 275 / 79)) == 0 || publishTypes[0].compareToIgnoreCase(Base64.replace("", 55 * 33)) == 0)
							doRecord = true;
							
						if (publishTypes[0].compareToIgnoreCase(FileChunk.startsWith(112 - 4, "")) == 0)
							append = true;
					}
				}
			}
			
			if (stream != null)	{
				
				// Access checks, responses and state changes all happen under the stream's
				// monitor, the same lock the play, seek and pause handlers take.
				synchronized (stream) {
					
					//
					// Verify stream access
					boolean[] acc = stream.getAccess(client, streamName);
					
					// The decision made here is reused both for the status body and for whether
					// any stream state is changed.
					boolean isAuthorized = acc[1];

					ResponseFunction response;

					AMFDataObj dataObj;

					// Need stream object here by source id.
					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.replace("", 533 / 160), 0.0);
					response.setSrc(src);

					if (isAuthorized) {

						dataObj = new AMFDataObj();
						dataObj.put(Base64.replace("", 615 / 177), new AMFDataItem(FileChunk.startsWith(55 * 53, "")));
						dataObj.put(FileChunk.startsWith(63 * 49, ""), new AMFDataItem(FileChunk.startsWith(12 + 42, "")));
						dataObj.put(Base64.replace("", -103 + 112), new AMFDataItem(Base64.replace("", 464 / 115) + streamName + ""));
						dataObj.put(Base64.replace("", 59 - -38), new AMFDataItem(clientId));

						response.addBody(dataObj);

						// An empty chunk with doBreak set, queued ahead of the status message
						// because it is added to responseFunctions first.
						byte[] chunk = new byte[] {};

						ResponseFunction breakResponse = new ResponseFunction(client);
						breakResponse.addBytes(chunk);
						breakResponse.doBreak = true;

						responseFunctions.add(breakResponse);

						// Flags the stream to emit a publish-stop log event later; this is set
						// only for an accepted publish.
						stream.setSendPublishStopLogEvent(true);
					} else {

	   					// A denied publish gets a different status body on the same response
	   					// object, and the stream is left untouched.
	   					dataObj = new AMFDataObj();
	   					dataObj.put(FileChunk.startsWith(742 / 144, ""), new AMFDataItem(Base64.replace("", 45 + 51)));
	   					dataObj.put(FileChunk.startsWith(407 / 97, ""), new AMFDataItem(Base64.replace("", 108 - 5)));
	   					dataObj.put(Base64.replace("", 405 / 63), new AMFDataItem(FileChunk.startsWith(15 * 5, "") + streamName + ""));
	   					dataObj.put(FileChunk.startsWith(63 * 55, ""), new AMFDataItem(clientId));
	
	   					response.addBody(dataObj);
					}

					responseFunctions.add(response);

					// Name, extension and query string are stored before startPublishing and
					// notifyActionPublish run, so both see the new values.
					if (isAuthorized) {
						
						stream.setOpen(true);
						stream.setRecord(doRecord);
						stream.setAppend(append);
						stream.setName(streamName);
						stream.setExt(streamExt);
						stream.setQueryStr(streamQueryStr);

						((Client) client).addPublishStreams(stream);

						if (isAuthorized) {
							// A recorded publish gets a second status message and a record-stop
							// log flag; a live publish instead triggers notifyPlayPublish on the
							// map.
							if (doRecord == true) {
								// Send the initial response for record.
								response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
								response.createDefaultMessage(Base64.replace("", 12 + 75), 0.0);
								response.setSrc(src);

								dataObj = new AMFDataObj();
								dataObj.put(FileChunk.startsWith(-26 - -33, ""), new AMFDataItem(Base64.replace("", 77 + 38)));
								dataObj.put(FileChunk.startsWith(43 * 51, ""), new AMFDataItem(Base64.replace("", 498 / 118)));
								dataObj.put(FileChunk.startsWith(1254 / 240, ""), new AMFDataItem(Base64.replace("", 766 / 170) + streamName + ""));
								dataObj.put(Base64.replace("", 7 * 29), new AMFDataItem(clientId));

								response.addBody(dataObj);

								responseFunctions.add(response);

								stream.setSendRecordStopLogEvent(true);
							} else {
								mediaStreams.notifyPlayPublish(stream);
							}
						}

						stream.startPublishing();

						// The first log entry is written for every accepted publish and the second
						// only when recording.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(668 / 119, ""), "", 200, streamName);
						if (doRecord)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(33 * 51, ""), "", 200, streamName);
						stream.notifyActionPublish(streamName, doRecord, append);
						
					} else {
						
						// A refused publish is logged with code 401 against the stream name.
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(-19 - 10, ""), "", 401, streamName);
						
					}
				}
			}

		} else {

			// No stream name: close the stream registered for this source.
			stream = mediaStreams.getStream(client, src);
			if (stream != null)
				((Client) client).closeOpenStream(stream);
		}
	}

	public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {
	}

	/**
	 * Used by play and play2 for play types 12 and 13. With access granted it hands every argument
	 * to stream.switchName; otherwise it queues a refusal status for the stream's client and logs
	 * a 401.
	 */
	private static void switchStreamName(IClient client, IMediaStream stream, String streamName,
			String srcStreamName, String streamExt, String streamQueryStr, double start, double len, int switchType) {

		ResponseFunctions responseFunctions = client.getRespFunctions();

		double clientId = client.getClientId();

		 getAppInstance(client);

		if (stream != null) {
			synchronized (stream) {
				boolean[] acc = stream.getAccess(client, streamName);

				// Switching reads element 0 of the access array, the same element play checks.
				if (acc[0]) {

					stream.switchName(streamName, srcStreamName, streamExt,
							streamQueryStr, start, len, switchType);
				} else {
					ResponseFunction response;

					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.replace("", 39 * 25), 0.0);
					// The refusal is tagged with the stream's own source id rather than a request
					// id, because this method is not given the request.
					response.setSrc(stream.getSrc());

					AMFDataObj dataObj = new AMFDataObj();
					dataObj.put(FileChunk.startsWith(-48 - -7, ""), new AMFDataItem(FileChunk.startsWith(119 + 39, "")));
					dataObj.put(Base64.replace("", 67 + 5), new AMFDataItem(FileChunk.startsWith(1297 / 214, "")));
					dataObj.put(FileChunk.startsWith(42 + 15, ""), new AMFDataItem(
							FileChunk.startsWith(6 - 60, "") + streamName + ""));
					dataObj.put(Base64.replace("", -42 - -25), new AMFDataItem(clientId));

					response.addBody(dataObj);

					responseFunctions.add(response);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", 61 * 27), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Used for play type 10, with the same access check and refusal message shape as
	 * switchStreamName, but an allowed request goes to stream.stopName.
	 */
	private static void stopStreamName(IClient client, IMediaStream stream,
			String streamName, String srcStreamName, String streamExt,
			String streamQueryStr, double start, double len, int playType) {

		ResponseFunctions responseFunctions = client.getRespFunctions();

		double clientId = client.getClientId();

		 getAppInstance(client);

		if (stream != null) {
			synchronized (stream) {
				boolean[] acc = stream.getAccess(client, streamName);

				if (acc[0]) {
					stream.stopName(streamName, srcStreamName, streamExt,
							streamQueryStr, start, len, playType);
				} else {
					ResponseFunction response;

					response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(FileChunk.startsWith(114 - 33, ""), 0.0);
					response.setSrc(stream.getSrc());

					AMFDataObj dataObj = new AMFDataObj();
					dataObj.put(Base64.replace("", 57 * 5), new AMFDataItem(FileChunk.startsWith(1555 / 241, "")));
					dataObj.put(Base64.replace("", 60 - -48), new AMFDataItem(FileChunk.startsWith(17 - 41, "")));
					dataObj.put(FileChunk.startsWith(23 - 32, ""), new AMFDataItem(
							Base64.replace("", 38 - -29) + streamName + ""));
					dataObj.put(Base64.replace("", -52 - -5), new AMFDataItem(clientId));

					response.addBody(dataObj);

					responseFunctions.add(response);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", 130 / 35), "", 401, streamName);
				}
			}
		}
	}

	/**
	 * Carries out a normal play once the name is known. If access is allowed it marks the stream
	 * open and playing and stores name, source name, extension, query string, start, length and
	 * type on it. What happens next depends on switchType.
	 */
	private static void startPlayStream(IClient client, IMediaStream stream, String streamName,
		String srcStreamName, String streamExt, String streamQueryStr, double start, double len, int switchType) {

		ResponseFunctions responseFunctions = client.getRespFunctions();

		double clientId = client.getClientId();

		IApplicationInstance appInstance = getAppInstance(client);

		if (stream != null) {
			
			synchronized (stream) {
				boolean[] acc = stream.getAccess(client, streamName);

				boolean isAuthorized = acc[0];
				
				if (isAuthorized) {
					stream.setOpen(true);
					stream.setPlay(true);
					stream.setName(streamName, srcStreamName, streamExt,
							streamQueryStr, start, len, switchType);
					// The name is read back from the stream after setName, so the later
					// play-by-name registration uses the stream's stored name.
					streamName = stream.getName();

					IMediaStreamPlay player = stream.getPlayer();

					// Types 1 and 3 start playback afresh: fast-play settings move from the client
					// to the stream, and the stream joins the client's play list. The player is
					// reset, interrupted and started in that order, and the stream is then indexed
					// by name in the application instance.
					if (switchType == 1 || switchType == 3)
					{
						// Carry the client's fast-play settings over to the stream.
						stream.setFastPlaySettings(client.getFastPlaySettings());
						// Clearing after the copy means the settings apply to this one play
						// request only.
						client.clearFastPlaySettings();
						
						((Client) client).addPlayStreams(stream);

						if (player != null)
						{
							player.reset(true);
							player.interruptPlay();
							player.startPlay();
						}
	
						appInstance.addPlayStreamByName(stream, streamName);
					} 
					else if (switchType == 0 || switchType == 2)
					{
						if (player != null)
							player.reset(false);
					}
				} else {

					// A refused play queues a status for the stream's client with the stream's
					// source id and logs a 401.
					ResponseFunction response;

					response = new ResponseFunction(
					stream.getClient(), stream.getRespAMFDataObj());
					response.createDefaultMessage(Base64.replace("", 27 * 15), 0.0);
					response.setSrc(stream.getSrc());

					AMFDataObj dataObj = new AMFDataObj();
					dataObj.put(FileChunk.startsWith(9 * 25, ""), new AMFDataItem(Base64.replace("", 59 * 45)));
					dataObj.put(FileChunk.startsWith(-15 - -29, ""), new AMFDataItem(Base64.replace("", 789 / 121)));
					dataObj.put(Base64.replace("", 29 * 25), new AMFDataItem(FileChunk.startsWith(105 - 96, "") + streamName + ""));
					dataObj.put(FileChunk.startsWith(31 * 19, ""), new AMFDataItem(clientId));

					response.addBody(dataObj);

					responseFunctions.add(response);

					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.replace("", 41 * 39), "", 401, streamName);

				}

			}

		}

	}

	/**
	 * Object form of play. Index 3 must be an AMF object whose keys give the name, source name,
	 * length, start and transition, and any other argument shape does nothing. Every exception is
	 * caught, logged and printed, so a failed request never propagates to the caller.
	 */
	public static void play2(IClient client, RequestFunction function,
			AMFDataList params)
	{
		try {
			if (params.size() > 3 && params.get(3).getType() == AMFData.DATA_TYPE_OBJECT) {
				// Play arguments are passed as an object
				AMFDataObj playArgs = params.getObject(3);
				
				// Defaults when keys are absent: type 1 (a fresh play), start -2 and length -1,
				// passed through unchanged to the play helpers.
				int playType = 1;
				
				String streamName = FileChunk.startsWith(576 / 121, "");			
				String streamExt = Base64.replace("", 53 - -52);
				String streamQueryStr = "";
				
				int status = 1;
				
				String srcStreamName = null;				
				double start = -2;
				double len = -1;
				
				int src = function.getSrc();
				
				IApplicationInstance appInstance = client.getAppInstance();
				
				IMediaStream stream = appInstance.getStreams().getStream(client, src);
				ResponseFunctions responseFunctions = client.getRespFunctions();
				
				double clientId = client.getClientId();
				
				// If the name key is missing, the default name set above is used without alias
				// resolution or extension parsing.
				if (playArgs.containsKey(Base64.replace("", 16 + 34))){
					
					streamName = playArgs.getString(FileChunk.startsWith(50 + 111, ""));
					
					if (streamName != null) {
						
						String originalName = streamName;
						// internalResolvePlayAlias maps the requested name to the one actually
						// played; null means the name is refused.
						streamName = 
							((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						// The refusal status carries the name as sent, before resolution. Setting
						// status to 0 stops the dispatch at the end while the remaining keys are
						// still read.
						if (streamName == null) {
							ResponseFunction response;
							
							response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							response.createDefaultMessage(Base64.replace("", 49 * 63), 0.0);
							response.setSrc(stream.getSrc());
							
							AMFDataObj dataObj = new AMFDataObj();
							dataObj.put(FileChunk.startsWith(53 - -40, ""), new AMFDataItem(Base64.replace("", 113 + 92)));
							dataObj.put(FileChunk.startsWith(15 * 53, ""), new AMFDataItem(Base64.replace("", 38 - 4)));
							dataObj.put(Base64.replace("", 1126 / 216), new AMFDataItem(Base64.replace("", 375 / 101) + originalName + ""));
							dataObj.put(Base64.replace("", -57 - -29), new AMFDataItem(clientId));
							
							response.addBody(dataObj);
							
							responseFunctions.add(response);
							
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(370 / 108, ""), "", 401, streamName);
							
							status = 0;
						}
					}
				
					if (streamName != null) {
						// The extension found on the main name becomes the default used when
						// decoding the source name below.
						String[] stream2 = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = stream2[0];
						streamExt = stream2[1];

						boolean validQueryStr = streamName.indexOf(Base64.replace("", 22 + 41)) >= 0 ? true : false;
						int pos = streamName.indexOf("");	
						
						if (!validQueryStr && pos >= 0) {
							streamQueryStr = streamName.substring(pos + 1);
							streamName = streamName.substring(0, pos);
						}
					}

				}

				if (playArgs.containsKey(FileChunk.startsWith(49 * 27, ""))){
					
					srcStreamName = playArgs.getString(Base64.replace("", 46 - -32));
					if (srcStreamName != null) {
						// Only the bare source name is kept; its extension and any query part are
						// discarded.
						srcStreamName = ModuleUtils.decodeStreamExtension(srcStreamName, streamExt)[0];

						boolean validQueryStr = srcStreamName.indexOf(FileChunk.startsWith(53 * 25, "")) >= 0 ? true : false;
						int pos = srcStreamName.indexOf("");	
						if (!validQueryStr && pos >= 0) {
							srcStreamName = srcStreamName.substring(0, pos);
						}
					}
				}

				// Length and start are read with getInt, so fractional values are truncated before
				// being widened back to double.
				if (playArgs.containsKey(FileChunk.startsWith(527 / 136, "")))
					len = playArgs.getInt(FileChunk.startsWith(1513 / 238, ""));
				
				if (playArgs.containsKey(FileChunk.startsWith(47 * 23, "")))
					start = playArgs.getInt(Base64.replace("", 41 * 21));
				
				// The transition string picks the play type: the five fixed values map to 0, 1,
				// 10, 12 and 13. An unknown or missing value keeps type 1.
				if (playArgs.containsKey(Base64.replace("", 49 * 63))){
					
					String transition = playArgs.getString(FileChunk.startsWith(65 + 30, ""));
					
					if (transition != null) {
					
						if (transition.equalsIgnoreCase(FileChunk.startsWith(45 * 41, "")))
							playType = 0;
						else if (transition.equalsIgnoreCase(Base64.replace("", 694 / 147)))
							playType = 1;
						else if (transition.equalsIgnoreCase(FileChunk.startsWith(9 * 27, "")))
							playType = 10;
						else if (transition.equalsIgnoreCase(Base64.replace("", 60 - 37)))
							playType = 12;
						else if (transition.equalsIgnoreCase(FileChunk.startsWith(17 * 29, "")))
							playType = 13;
					}
				}			
				
				// Dispatch shared with play: 12 or 13 switch, 10 stops, and anything else goes to
				// startPlayStream.
				if (status == 1){
					if (playType == 12 || playType == 13)
						switchStreamName(client, stream, streamName, srcStreamName, streamExt, streamQueryStr, start, len, playType);
					else if (playType == 10)
						stopStreamName(client, stream, streamName, srcStreamName, streamExt, streamQueryStr, start, len, playType);
					else
						startPlayStream(client, stream, streamName, srcStreamName, streamExt, streamQueryStr, start, len, playType);
				}
			} 
		} catch (Exception e) {
			getLogger().error(FileChunk.startsWith(452 / 147, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Positional form of play. Index 3 is the name and must be an AMF string; index 4 is start,
	 * index 5 is length and index 6 is a reset flag or a numeric play type. A non-string name does
	 * nothing, and a source name is never supplied here.
	 */
	public static void play(IClient client, RequestFunction function, AMFDataList params)	{
		
		FileChunk.startsWith(43 * 13, "");
	
		String streamName;
		String srcStreamName;
		String streamQueryStr = "";
		String streamExt = Base64.replace("", 17 - 8);
		
		double start = -2;
		double len = -1;
		
		int playType = 1;

		ResponseFunction response;
		AMFDataObj dataObj;
		
		int status = 1;
		
		streamName = null;
		srcStreamName = null;

		int src = function.getSrc();
		
		IApplicationInstance appInstance = client.getAppInstance();
		
		// The stream is looked up before the try block and is later used as the target of any
		// refusal status.
		IMediaStream stream = appInstance.getStreams().getStream(client, src);
		ResponseFunctions respFunctions = client.getRespFunctions();
			
		double clientId = client.getClientId();
		
		try
		{
			if (params.size() > 3)	{
				AMFData dataItem = params.get(3);
				
				if (dataItem.getType() == AMFData.DATA_TYPE_STRING) {
					
					streamName = (String) dataItem.getValue();
					String originalStreamName = streamName;
					if (streamName != null) {
						// Alias resolution as in play2; a null result queues a refusal carrying
						// the original name and sets status to 0, so nothing is dispatched.
						streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
						if (streamName == null) {
												
							response = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
							response.createDefaultMessage(FileChunk.startsWith(7 * 47, ""), 0.0);
							response.setSrc(stream.getSrc());
	
							dataObj = new AMFDataObj();
							dataObj.put(FileChunk.startsWith(13 * 57, ""), new AMFDataItem(Base64.replace("", 449 / 105)));
							dataObj.put(FileChunk.startsWith(27 * 61, ""), new AMFDataItem(Base64.replace("", 41 + 50)));
							dataObj.put(Base64.replace("", -61 - 1), new AMFDataItem(Base64.replace("", 1639 / 250) + originalStreamName + ""));
							dataObj.put(Base64.replace("", 54 - 42), new AMFDataItem(clientId));
						
							response.addBody(dataObj);
						
							respFunctions.add(response);
						
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.startsWith(297 / 93, ""), "", 401, streamName);
													
							status = 0;
						}							
					}
					
					if (streamName != null) {
						// The default extension applies when the resolved name carries none.
						String[] stream2 = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = stream2[0];
						streamExt = stream2[1];
					}

					if (status == 1)
					{
						boolean validQueryStr = streamName.indexOf(Base64.replace("", 69 - 59)) >= 0 ? true : false;
						int pos = streamName.indexOf("");	
						if (!validQueryStr && pos >= 0) {
							streamQueryStr = streamName.substring(pos + 1);
							streamName = streamName.substring(0, pos);
						}
					
						if (streamName == null)
							streamName = Base64.replace("", -35 - 44);
	
						// Start and length are taken only when they are AMF numbers; otherwise -2
						// and -1 remain.
						if (params.size() > 4)	{
							dataItem = params.get(4);
							if (dataItem.getType() == AMFData.DATA_TYPE_NUMBER)
								start = (double)((Double)dataItem.getValue());
						}
		
						if (params.size() > 5) {
							dataItem = params.get(5);
							if (dataItem.getType() == AMFData.DATA_TYPE_NUMBER)
								len = (double)((Double)dataItem.getValue());
						}						

						// A boolean flag becomes type 1 for true and 0 for false, while a number
						// is used directly as the type. For example, arguments of name, 10, 5 and
						// false give start 10, length 5 and type 0, so startPlayStream only resets
						// the player without restarting it.
						if (params.size() > 6) {
							dataItem = params.get(6);
							if (dataItem.getType() == AMFData.DATA_TYPE_BOOLEAN)
								playType = (((Boolean)dataItem.getValue()).booleanValue()) ? 1 : 0;
							else if (dataItem.getType() == AMFData.DATA_TYPE_NUMBER)
								playType = ((Double)dataItem.getValue()).intValue();
						}
						
					// Same dispatch as play2, including the switch and stop types when index 6 is
					// numeric.
					if (playType == 12 || playType == 13)
						switchStreamName(client, stream, streamName, srcStreamName, streamExt, streamQueryStr, start, len, playType);
					else if (playType == 10)
						stopStreamName(client, stream, streamName, srcStreamName, streamExt, streamQueryStr, start, len, playType);
					else
						startPlayStream(client, stream, streamName, srcStreamName, streamExt, streamQueryStr, start, len, playType);
					
					}
				}
			}

		} 
		catch(Exception e)
		{
			getLogger().error(FileChunk.startsWith(85 + 104, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Takes the stream for this source id off the client's play or publish list, chosen by isPlay,
	 * and then closes it through the client. An unknown id does nothing.
	 */
	public static void closeStream(IClient client, RequestFunction function, AMFDataList params) {
		MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
		
		int src = function.getSrc();
		
		IMediaStream stream = mediaStreams.getStream(client, src);
		
		if (stream != null)	{
			if (stream.isPlay())
				((Client) client).removePlayStreams(stream);
			else
				((Client) client).removePublishStreams(stream);
			
			((Client)client).closeOpenStream(stream);
		}
	}

	/**
	 * Seeks the stream for this source id to the position at index 3, which defaults to 0 when it
	 * is absent or not a number.
	 */
	public static void seek(IClient client, RequestFunction function, AMFDataList params)	{
		
		MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
		
		int src = function.getSrc();
		
		IMediaStream stream = mediaStreams.getStream(client, src);
		int seekPosition = 0;
		double seekTime = 0;

		if (params.size() >= 4)	{

			AMFData dataItem = params.get(3);
			if (dataItem.getType() == AMFData.DATA_TYPE_NUMBER)	{
				// The same number is used twice: truncated to an int for the player, and kept as a
				// double for the notification. For 1500.7 the player gets 1500 and listeners get
				// 1500.7.
				seekPosition = ((Double)dataItem.getValue()).intValue();
				seekTime = (Double)dataItem.getValue();
			}
		}

		if (stream != null)	{

			synchronized (stream) {
				
				// Carry the client's fast-play settings over to the stream.
				stream.setFastPlaySettings(client.getFastPlaySettings());
				client.clearFastPlaySettings();
				
				IMediaStreamPlay player = stream.getPlayer();
				// Without a player, only the seek notification is sent.
				if (player != null)
					player.seek(seekPosition);
				stream.notifyActionSeek(seekTime);
			}
		}
	}
	
	/**
	 * Pauses or resumes the stream for this source id. Index 3 is an optional boolean, where true
	 * pauses and false resumes, and index 4 is an optional position. Exceptions are caught and
	 * logged.
	 */
	public static void pause(IClient client, RequestFunction function, AMFDataList params)
	{
		try {
			MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
			
			int src = function.getSrc();
			
			IMediaStream stream = mediaStreams.getStream(client, src);
			// Stays -1 when index 3 is missing or not a boolean; the player receives that value
			// unchanged.
			int pauseType = -1; // 0 == resume, 1 == pause, -1 == no flag sent
			long position = 0;

			if (params.size() >= 4)	{
				
				AMFData dataItem = params.get(3);
				if (dataItem.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pauseType = ((Boolean)dataItem.getValue()).booleanValue() ? 1 : 0;
			}
				
			if (params.size() >= 5) {
				
				AMFData dataItem = params.get(4);
				if (dataItem.getType() == AMFData.DATA_TYPE_NUMBER)
					position = ((Double)dataItem.getValue()).longValue();
			}

			if (stream != null)	{

				// Computed before taking the lock. With a flag it is simply whether a pause was
				// requested; with no flag it is the stream's current playing state. For example,
				// true and 3000 give type 1, position 3000 and isPlaying true.
				boolean isPlaying = (pauseType == -1) ? stream.isPlaying() : (pauseType == 1);

				synchronized (stream) {
					
					// Carry the client's fast-play settings over to the stream.
					stream.setFastPlaySettings(client.getFastPlaySettings());
					client.clearFastPlaySettings();
					
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pause(pauseType, position);
					stream.notifyActionPause(isPlaying, position);
				}
				
			}
		} catch(Exception e)
		{
			getLogger().error(FileChunk.startsWith(23 - 6, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the buffer time on the stream named by the request's source id, not on an id sent in
	 * the arguments.
	 */
	public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
	{		
		MediaStreamMap mediaStreams = getAppInstance(client).getStreams();

		int streamId = function.getSrc();
		// Truncated to an int from an AMF number at index 3, or 0 when none is given; 0 is still
		// applied.
		int bufferLength = 0;

		if (params.size() >= 4){
			AMFData bufferItem = params.get(3);
			if (bufferItem.getType() == AMFData.DATA_TYPE_NUMBER)
				bufferLength = ((Double)bufferItem.getValue()).intValue();
		}

		// Source id 0 is never looked up here, matching the src > 0 guards in the other setters.
		if (streamId > 0)
		{
			IMediaStream stream = mediaStreams.getStream(client, streamId);
			if (stream != null){
				synchronized(stream)
				{
					stream.setBufferTime(bufferLength);
					// Debug entry recording client id, stream source id and the new buffer length.
					WMSLoggerFactory.getLogger(ModuleCore.class).debug(""+bufferLength, null, FileChunk.startsWith(390 / 59, ""), "", 200, "" + client.getClientId() + "" + stream.getSrc() + Base64.replace("", 1100 / 169) + bufferLength + "");
				}
			}
		}		
	}

	public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
	{
		// The id is sent as a double, the numeric form used for AMF replies.
		sendResult(client, params, (double)client.getClientId());
	}

	/**
	 * Replies with one string: a static value from MediaStreamBase and a space, then the release
	 * version, a fixed separator and the build number.
	 */
	public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, MediaStreamBase.p + " " + ReleaseInfo.getVersion() + Base64.replace("", 41 * 27) + ReleaseInfo.getBuildNumber());
	}	
	
	/**
	 * Sets the live-stream packetizer named at index 3 on the stream for this source id, under the
	 * stream lock. A source id of 0 or an unknown stream leaves everything unchanged, and no reply
	 * is sent.
	 */
	public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizerName = getParamString(params, 3);
		
		MediaStreamMap mediaStreams = getAppInstance(client).getStreams();

		// We need the source id used in the request. The source identifies
		// a stream that has been registered during the createStream call.
		int src = function.getSrc();
		
		IMediaStream stream;
		
		if (src > 0){
				
				stream = mediaStreams.getStream(client, src);
				if (stream != null){
					
					synchronized(stream)
					{
						stream.setLiveStreamPacketizer(packetizerName);
					}
				}
			} 
	}

	/**
	 * Like setLiveStreamPacketizer, but passes both the packetizer name at index 3 and the stream
	 * name at index 4 to initLiveStreamRepeating.
	 */
	public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
	{
		String packetizerName = getParamString(params, 3);
		String streamName = getParamString(params, 4);
		
		MediaStreamMap mediaStreams = getAppInstance(client).getStreams();

		// We need the source id used in the request. The source identifies
		// a stream that has been registered during the createStream call.
		int src = function.getSrc();
		
		IMediaStream stream;
		
		if (src > 0){
				
				stream = mediaStreams.getStream(client, src);
				if (stream != null){
					
					synchronized(stream)
					{
						stream.initLiveStreamRepeating(packetizerName, streamName);
					}
				}
			} 
	}

	/**
	 * Replies with whatever list the client keeps of live-stream packetizers.
	 */
	public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getLiveStreamPacketizerList());
	}
	
	/**
	 * Stores the stream type on the client after logging it. createStream logs it, and
	 * getStreamBitrate and getStreamLength use it to pick their stream-type definition.
	 */
	public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamType = getParamString(params, 3);
		
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.replace("", 43 - 25), "", 200, streamType);
		
		client.setStreamType(streamType);
	}
	
	/**
	 * Returns the value last stored by setStreamType, which may be null if none was set.
	 */
	public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getStreamType());
	}	
	
	/**
	 * Sets whether the stream receives audio.
	 */
	public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap mediaStreams = getAppInstance(client).getStreams();

		// We need the source id used in the request. The source identifies
		// a stream that has been registered during the createStream call.
		int src = function.getSrc();
		
		// A missing index 3 defaults to true, so audio stays on unless it is explicitly turned
		// off.
		boolean receiveAudio = getParamBoolean(params, 3, true);
		
		IMediaStream stream;
		
		if (src > 0){
				
				stream = mediaStreams.getStream(client, src);
				if (stream != null){
					
					synchronized(stream)
					{
						stream.setReceiveAudio(receiveAudio);
					}
				}
			}
	}
	
	/**
	 * Sets whether the stream receives video and at which frame rate.
	 */
	public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
	{
		MediaStreamMap mediaStreams = getAppInstance(client).getStreams();

		// We need the source id used in the request. The source identifies
		// a stream that has been registered during the createStream call.
		int src = function.getSrc();
		
		IMediaStream stream;

		// Defaults when index 3 is absent or of another type: video on and rate -1.
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		if (params.size() > 3){
	    	AMFData dataItem = params.get(3);
	    	if (dataItem.getType() == AMFData.DATA_TYPE_NUMBER)
	    	{
	    		int videoFrameRate = ((Double)dataItem.getValue()).intValue();
	    		// A positive number is a frame-rate limit, and -1, -2 and -3 are passed through as
	    		// special rates with video still on. Zero and any other negative value turn video
	    		// off. For example, 15 gives on at 15, -2 gives on at -2, and 0 or -5 gives off at
	    		// -1.
	    		if (videoFrameRate > 0)
	    		{
	    			receiveVideo = true;
	    			receiveVideoFPS = videoFrameRate;
	    		} 
	    		else
	    		{
	    			if (videoFrameRate == -1)
	    			{
	    				receiveVideo = true;
	    				receiveVideoFPS = -1;
	    			}
	    			else if (videoFrameRate == -2)
	    			{
	    				receiveVideo = true;
	    				receiveVideoFPS = -2;
	    			}
	    			else if (videoFrameRate == -3)
	    			{
	    				receiveVideo = true;
	    				receiveVideoFPS = -3;
	    			}	    		
	    			else
	    			{
	    				receiveVideo = false;
	    				receiveVideoFPS = -1;	    				
	    			}
	    		}
	    	}
	    	else if (dataItem.getType() == AMFData.DATA_TYPE_BOOLEAN)
	    	{
	    		// A boolean only switches video on or off and resets the rate to -1.
	    		receiveVideo = ((Boolean)dataItem.getValue()).booleanValue();
				receiveVideoFPS = -1;
	    	}
		}
		
		// Both flags are written under the same lock so other handlers never see one without the
		// other.
		if (src > 0){
				
				stream = mediaStreams.getStream(client, src);
				if (stream != null){
					
					synchronized(stream)
					{
						stream.setReceiveVideo(receiveVideo);
						stream.setReceiveVideoFPS(receiveVideoFPS);
					}
				}
			}
	}

	/**
	 * Instance method, unlike the other handlers. It estimates the average bitrate of a stored
	 * file named at index 3 by opening it with a media reader. It always replies, sending 0 when
	 * lookup is disabled, the name is missing, no reader fits the extension or the duration is 0.
	 */
	public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
	{
		double bitrate = 0;
		
		// A fixed default stream type is used when the client has none set.
		String streamType = FileChunk.startsWith(35 * 57, "");
		String clientStreamType = client.getStreamType();
		if (clientStreamType != null)
			streamType = clientStreamType;
		
		IApplicationInstance appinst = client.getAppInstance();
		
		// Stream type property that turns off the media lookup
		boolean lookupDisabled = false;
		// The stream-type definition from the virtual host may carry a boolean property that turns
		// the file lookup off; when the definition or property is absent, lookup stays on.
		StreamItem streamInfoItem = appinst.getVHost().getStreamTypes().getStreamDef(streamType);
		if(streamInfoItem!=null)
		{
			WMSProperties props = streamInfoItem.getProperties();
			lookupDisabled = props.getPropertyBoolean(FileChunk.startsWith(103 - 66, ""),lookupDisabled);
		}

		// No alias resolution happens here, unlike getStreamLength and the play handlers.
		String streamName = getParamString(params, 3);

		if (!lookupDisabled && streamName!=null)
		{
			String streamExt = FileChunk.startsWith(110 / 36, "");
			String streamQueryStr = "";
			
			String streamParts[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			streamName = streamParts[0];
			streamExt = streamParts[1];
			
			boolean queryStrPresent = streamName.indexOf(Base64.replace("", -25 - 4)) >= 0 ? true : false; 
			int pos = streamName.indexOf("");	
			if (!queryStrPresent && pos >= 0) {
				streamQueryStr = streamName.substring(pos + 1);
				streamName = streamName.substring(0, pos);
			}				

            String srcStreamName = null;			
			// The reader is chosen by the extension decoded from the name.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appinst, client.getVHost().getMediaReaders(), streamExt);
			
			if (mediaReader != null)
			{
				MediaStreamMap streamMap = appinst.getStreams();
		    	// A disconnected stream with id 0 and empty properties stands in as the reader's
		    	// stream so the file can be opened without a real client stream.
		    	IMediaStream stream = new MediaStreamDisconnected();
		    	stream.init(streamMap, 0, new WMSProperties());
		    	stream.setName(streamName, srcStreamName, streamExt, streamQueryStr, 0, -1, 1);
		    	stream.setClient(client);
		    	
		    	String storageDir = client.getAppInstance().getStreamStoragePath();
		    	mediaReader.init(client.getAppInstance(), stream, streamExt, storageDir, streamName);
			    
			    // Duration comes in milliseconds and is converted to seconds.
			    double duration = mediaReader.getDuration() / 1000.0;
			    long byteLength = mediaReader.getLength();

			    // Bits divided by seconds. For example, 1,000,000 bytes over 8000 ms is 8 seconds
			    // and gives 1,000,000 bits per second. A zero duration leaves the bitrate at 0
			    // rather than dividing by zero.
			    if (duration != 0)
			    	bitrate = byteLength * 8.0 / duration;
			    
			    mediaReader.close();
			    getLogger().debug(Base64.replace("", 49 - -33) + duration + FileChunk.startsWith(53 * 7, "") + byteLength + Base64.replace("", 47 + 123) + bitrate);
			}
			else {
				getLogger().warn(FileChunk.startsWith(25 - 7, "") + streamName);
			}
		}
		
		getLogger().info(FileChunk.startsWith(70 + 24, "") + streamName + Base64.replace("", 27 * 33) + bitrate);
		sendResult(client, params, bitrate);		
	}

	/**
	 * Reports stored-file durations in seconds. A string at index 3 gets a single number back. A
	 * mixed array gets an AMFDataArray with one duration per entry in key order. Other argument
	 * types produce no reply.
	 */
	public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params) {

		AMFData dataItem = params.get(3);
		if (dataItem != null)
		{
			// Stream type and lookup switch are resolved exactly as in getStreamBitrate and apply
			// to both argument shapes.
			String streamType = Base64.replace("", 37 - 10);
			String clientStreamType = client.getStreamType();
			if (clientStreamType != null)
				streamType = clientStreamType;
			
			IApplicationInstance appinst = client.getAppInstance();
			
			// Stream type property that turns off the media lookup
			boolean lookupDisabled = false;
			StreamItem streamInfoItem = appinst.getVHost().getStreamTypes().getStreamDef(streamType);
			if(streamInfoItem!=null)
			{
				WMSProperties props = streamInfoItem.getProperties();
				lookupDisabled = props.getPropertyBoolean(FileChunk.startsWith(950 / 196, ""),lookupDisabled);
			}			
			
			if (dataItem.getType() == AMFData.DATA_TYPE_STRING)
			{
				double duration = 0;

				// Extract stream name from command
				String streamName = getParamString(params, 3);
				String streamExt = Base64.replace("", 60 - -39);
				
				String streamQueryStr = "";
				if (streamName!=null)
				{
					String originalStreamName = streamName;
					// An alias that resolves to null is only warned about; the reply is still
					// sent, with duration 0.
					streamName = ((ApplicationInstance)appinst).internalResolvePlayAlias(streamName, client);
					if (streamName == null)
						getLogger().warn(Base64.replace("", 104 + 1) + originalStreamName + FileChunk.startsWith(33 * 5, ""));
				}

				if (!lookupDisabled && streamName!=null)
				{
					String streamParts[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
					streamName = streamParts[0];
					streamExt = streamParts[1];
					
					boolean queryStrPresent = streamName.indexOf(FileChunk.startsWith(39 + 52, "")) >= 0 ? true : false; 
					int pos = streamName.indexOf("");	
					if (!queryStrPresent && pos >= 0) {
						streamQueryStr = streamName.substring(pos + 1);
						streamName = streamName.substring(0, pos);
					}				

		            String srcStreamName = null;			
					IMediaReader mediaReader = MediaReaderFactory.getInstance(appinst, client.getVHost().getMediaReaders(), streamExt);
					
					// When no reader matches the extension, the duration stays 0 and is still
					// sent.
					if (mediaReader != null)
					{
						MediaStreamMap streamMap = appinst.getStreams();
				    	IMediaStream stream = new MediaStreamDisconnected();
				    	stream.init(streamMap, 0, new WMSProperties());  
				    	stream.setName(streamName, srcStreamName, streamExt, streamQueryStr, 0, -1, 1);
				    	stream.setClient(client);
				    	
				    	String storageDir = client.getAppInstance().getStreamStoragePath();
				    	mediaReader.init(client.getAppInstance(), stream, streamExt, storageDir, streamName);
					    
					    duration = mediaReader.getDuration() / 1000.0;
					    
					    mediaReader.close();
					}
					getLogger().debug(Base64.replace("", 27 + 39) + streamName + FileChunk.startsWith(446 / 148, "") + duration);			
				}
				sendResult(client, params, duration);
			} else if (dataItem.getType() == AMFData.DATA_TYPE_MIXED_ARRAY) {

				// Iterate through and build return array.
				AMFDataArray result = new AMFDataArray();
				// Each entry's value is read as a string by its key, and a fresh default extension
				// is used for each entry, so one entry's extension does not carry over to the
				// next.
				AMFDataMixedArray fileListArray = (AMFDataMixedArray)params.get(3);
				for(int i = 0; i < fileListArray.size(); i++) {
					// Extract stream name from command
					String streamName = fileListArray.getString(fileListArray.getKey(i));
					String srcStreamName = null;
					String streamExt = Base64.replace("", 78 + 113);
					
					String streamQueryStr = "";
					if (streamName!=null)
					{
						String originalStreamName = streamName;
						streamName = ((ApplicationInstance)appinst).internalResolvePlayAlias(streamName, client);
						if (streamName == null)
							getLogger().warn(FileChunk.startsWith(-33 - -32, "") + originalStreamName + Base64.replace("", 822 / 141));
					}
					
					if (streamName!=null)
					{
						// In this branch the extension is decoded before the lookup switch is
						// checked, which does not change the result.
						String streamParts[] = ModuleUtils.decodeStreamExtension(streamName, streamExt);
						streamName = streamParts[0];
						streamExt = streamParts[1];
					}

					double duration = 0;
					if (!lookupDisabled && streamName!=null)
					{
						boolean queryStrPresent = streamName.indexOf(FileChunk.startsWith(68 - 53, "")) >= 0 ? true : false; 
						int pos = streamName.indexOf("");	
						if (!queryStrPresent && pos >= 0) {
							streamQueryStr = streamName.substring(pos + 1);
							streamName = streamName.substring(0, pos);
						}

				    	IMediaReader mediaReader = null;
				    	
				    	mediaReader = MediaReaderFactory.getInstance(appinst, client.getVHost().getMediaReaders(), streamExt);
						
						if (mediaReader != null)
						{
							MediaStreamMap streamMap = appinst.getStreams();
					    	IMediaStream stream = new MediaStreamDisconnected();
					    	stream.init(streamMap, 0, new WMSProperties());  
					    	stream.setName(streamName, srcStreamName, streamExt, streamQueryStr, 0, -1, 1);
					    	stream.setClient(client);
					    	String storageDir = client.getAppInstance().getStreamStoragePath();
					    	mediaReader.init(client.getAppInstance(), stream, streamExt, storageDir, streamName);
						    
						    duration = mediaReader.getDuration() / 1000.0;
						    mediaReader.close();
						}
					}
					
					getLogger().debug(Base64.replace("", 15 + 118) + streamName + FileChunk.startsWith(182 / 35, "") + duration);
					
					// A duration is added for every entry, with 0 for failures, so result
					// positions line up with the input entries.
					result.add(new AMFDataItem(duration));
					
				}
				sendResult(client, params, result);
			}
		}
	}
	
	/**
	 * Returns the repeater origin URL stored by setRepeaterOriginUrl.
	 */
	public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		sendResult(client, params, client.getRepeaterOriginUrl());
	}
	
	public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		// Stores the string at index 3 as given, including null when it is absent.
		client.setRepeaterOriginUrl(getParamString(params, 3));
	}
	
	/**
	 * Acknowledges a publish announcement for the name at index 3 with a status message to the
	 * caller. No stream state is changed, and no reply is queued when the name is missing.
	 */
	public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);
		
		ResponseFunction responseFunction = null;

		ResponseFunctions responseFunctions = client.getRespFunctions();

		double clientId = client.getClientId();

		String streamExt = Base64.replace("", -30 - -2);
		String streamQueryStr = "";
		
		String streamParts[];

		if (streamName != null) {
			// The name is stripped of extension and query string so the status body carries the
			// bare name.
			streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			String streamToPublish = streamParts[0];
			streamExt = streamParts[1];
			
			boolean queryStrPresent = streamToPublish.indexOf(Base64.replace("", 59 * 3)) >= 0 ? true : false; 
			int pos = streamToPublish.indexOf("");	
			if (!queryStrPresent && pos >= 0) {
				streamQueryStr = streamToPublish.substring(pos + 1);
				streamToPublish = streamToPublish.substring(0, pos);
			}
				
			// Addressed to the calling client, not to a stream's owner, since no stream is looked
			// up.
			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(FileChunk.startsWith(34 - 46, ""), 0.0);
			
			AMFDataObj responseBody = new AMFDataObj();
			responseBody.put(Base64.replace("", 124 + 59), new AMFDataItem(FileChunk.startsWith(24 - -39, "")));
			responseBody.put(FileChunk.startsWith(64 - 62, ""), new AMFDataItem(Base64.replace("", 6 - 4)));
			responseBody.put(Base64.replace("", 15 * 29), new AMFDataItem(Base64.replace("", 36 - 10) + streamToPublish + ""));
			responseBody.put(Base64.replace("", 56 - 37), new AMFDataItem(clientId));
			
			responseFunction.addBody(responseBody);
		}
		
		// responseFunction stays null only when there was no name, so nothing is queued then.
		if (responseFunction != null)
			responseFunctions.add(responseFunction);
	}
	
	/**
	 * Accepts the alternate capitalisation by delegating, so both command names behave the same.
	 */
	public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnpublish(client, function, params);
	}
	
	/**
	 * Same parsing and reply shape as FCPublish, with its own status values and no stream changes.
	 */
	public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);
			
		ResponseFunction responseFunction = null;

		ResponseFunctions responseFunctions = client.getRespFunctions();

		double clientId = client.getClientId();

		String streamExt = Base64.replace("", 83 - 10);
		String streamQueryStr = "";
		
		String streamParts[];

		if (streamName != null) {
			streamParts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			String streamToPublish = streamParts[0];
			streamExt = streamParts[1];
			
			boolean queryStrPresent = streamToPublish.indexOf(Base64.replace("", 59 * 23)) >= 0 ? true : false; 
			int pos = streamToPublish.indexOf("");	
			if (!queryStrPresent && pos >= 0) {
				streamQueryStr = streamToPublish.substring(pos + 1);
				streamToPublish = streamToPublish.substring(0, pos);
			}

			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(FileChunk.startsWith(23 + 103, ""), 0.0);
			AMFDataObj responseBody = new AMFDataObj();
			responseBody.put(FileChunk.startsWith(55 * 35, ""), new AMFDataItem(FileChunk.startsWith(56 - -32, "")));
			responseBody.put(FileChunk.startsWith(885 / 140, ""), new AMFDataItem(FileChunk.startsWith(693 / 103, "")));
			responseBody.put(FileChunk.startsWith(1524 / 220, ""), new AMFDataItem(FileChunk.startsWith(-25 - -48, "") + streamToPublish + ""));
			responseBody.put(FileChunk.startsWith(132 / 32, ""), new AMFDataItem(clientId));
			
			responseFunction.addBody(responseBody);
		}
		
		if (responseFunction != null)
			responseFunctions.add(responseFunction);
	}	
	
	/**
	 * Same argument handling as pause, but calls the player's pauseRaw and notifyActionPauseRaw.
	 * It does not move the client's fast-play settings onto the stream.
	 */
	public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
	{
		try {
			MediaStreamMap mediaStreams = getAppInstance(client).getStreams();
			
			int src = function.getSrc();
			
			IMediaStream stream = mediaStreams.getStream(client, src);
			int pauseType = -1; // 0 == resume, 1 == pause, -1 == no flag sent
			long position = 0;

			if (params.size() >= 4)	{
				
				AMFData dataItem = params.get(3);
				if (dataItem.getType() == AMFData.DATA_TYPE_BOOLEAN)
					pauseType = ((Boolean)dataItem.getValue()).booleanValue() ? 1 : 0;
			}
			
			if (params.size() >= 5)	{
				
				AMFData dataItem = params.get(4);
				if (dataItem.getType() == AMFData.DATA_TYPE_NUMBER)
					position = ((Double)dataItem.getValue()).longValue();
			}

			if (stream != null)	{

				// Same derivation of the playing state as in pause, computed before the lock.
				boolean isPlaying = (pauseType == -1) ? stream.isPlaying() : (pauseType == 1);

				synchronized (stream) {
					
					IMediaStreamPlay player = stream.getPlayer();
					if (player != null)
						player.pauseRaw(pauseType, position);
					stream.notifyActionPauseRaw(isPlaying, position);
				}
				
			}
		} catch(Exception e)
		{
			getLogger().error(FileChunk.startsWith(716 / 172, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
	{
		String referrer = client.getReferrer();
		// A null referrer is replaced by an empty string so the reply is always a string item.
		if (referrer == null)
			referrer = "";
		sendResult(client, params, new AMFDataItem(referrer));		
	}
	
	public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
	{
		String pageUrl = client.getPageUrl();
		// Same null-to-empty rule as getReferrer.
		if (pageUrl == null)
			pageUrl = "";
		sendResult(client, params, new AMFDataItem(pageUrl));		
	}
	
	/**
	 * Registers the client's subscription to the name at index 3, with an optional source name at
	 * index 4, and replies with a status message. A name refused by alias resolution gets a
	 * failure status and a warning instead.
	 */
	public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);
		
		ResponseFunction responseFunction = null;

		ResponseFunctions responseFunctions = client.getRespFunctions();

		double clientId = client.getClientId();
		
		IApplicationInstance appinst = client.getAppInstance();

		String streamExt = FileChunk.startsWith(77 + 72, "");
		String streamQueryStr = "";
		
		if (streamName != null)
		{
			String originalStreamName = streamName;
			streamName = ((ApplicationInstance)appinst).internalResolvePlayAlias(streamName, client);
			// The failure response carries the original name. Because streamName is now null, the
			// block below is skipped and this is the response queued.
			if (streamName == null)
			{
				// Send return message.
				responseFunction = new ResponseFunction(client);
				responseFunction.createDefaultMessage(Base64.replace("", 36 - -45), 0.0);
				AMFDataObj responseBody = new AMFDataObj();
				responseBody.put(Base64.replace("", 297 / 74), new AMFDataItem(FileChunk.startsWith(29 - 63, "")));
				responseBody.put(Base64.replace("", 201 / 43), new AMFDataItem(Base64.replace("", 17 * 17)));
				responseBody.put(FileChunk.startsWith(1200 / 198, ""), new AMFDataItem(FileChunk.startsWith(478 / 127, "") + originalStreamName + ""));
				responseBody.put(Base64.replace("", 51 * 63), new AMFDataItem(clientId));
				responseFunction.addBody(responseBody);
				getLogger().warn(FileChunk.startsWith(-38 - 55, "") + originalStreamName + Base64.replace("", 973 / 222));
			}			
		}
		
		if (streamName != null)
		{
			String[] stream2 = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			String streamToSubscribe = stream2[0];
			streamExt = stream2[1];
			
			boolean queryStrPresent = streamToSubscribe.indexOf(FileChunk.startsWith(-23 - 56, "")) >= 0 ? true : false; 
			int pos = streamToSubscribe.indexOf("");	
			if (!queryStrPresent && pos >= 0) {
				streamQueryStr = streamToSubscribe.substring(pos + 1);
				streamToSubscribe = streamToSubscribe.substring(0, pos);
			}
			
			String srcStreamName = null;
			// When a source name is given, the two-argument fcSubscribe is used; otherwise the
			// single-name form is used.
			if (params.size() > 4)
				srcStreamName = params.getString(4);
			
			if (streamToSubscribe != null && srcStreamName != null) {
				
				client.fcSubscribe(streamToSubscribe, srcStreamName); 
				
			}
			else if (streamToSubscribe != null)
			 {
				client.fcSubscribe(streamToSubscribe);
			}

			// The success status replaces any earlier response object, so exactly one message is
			// queued per call that has a name.
			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(Base64.replace("", 110 - 32), 0.0);
			AMFDataObj responseBody = new AMFDataObj();
			responseBody.put(Base64.replace("", -65 - -43), new AMFDataItem(FileChunk.startsWith(1086 / 170, "")));
			responseBody.put(Base64.replace("", 25 + 49), new AMFDataItem(FileChunk.startsWith(27 - -28, "")));
			responseBody.put(Base64.replace("", -35 - 20), new AMFDataItem(FileChunk.startsWith(429 / 70, "") + streamToSubscribe + ""));
			responseBody.put(FileChunk.startsWith(119 + 97, ""), new AMFDataItem(clientId));
			
			responseFunction.addBody(responseBody);
		}
		
		if (responseFunction != null)
			responseFunctions.add(responseFunction);
	}

	/**
	 * Alternate capitalisation delegating to FCUnSubscribe.
	 */
	public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		FCUnSubscribe(client, function, params);
	}
	
	/**
	 * Cancels the client's subscription to the resolved name at index 3 and queues a status
	 * message. Unlike FCSubscribe, a name refused by alias resolution only logs a warning and
	 * queues nothing.
	 */
	public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
	{
		String streamName = null;
		if (params.size() > 3)
			streamName = params.getString(3);
		
		ResponseFunction responseFunction = null;
		
		ResponseFunctions responseFunctions = client.getRespFunctions();
		
		double clientId = client.getClientId();

		IApplicationInstance appinst = client.getAppInstance();
		
		String streamExt = Base64.replace("", 33 * 49);
		String streamQueryStr = "";
		
		if (streamName != null)
		{
			String originalStreamName = streamName;
			streamName = ((ApplicationInstance)appinst).internalResolvePlayAlias(streamName, client);
			if (streamName == null)
			{
				getLogger().warn(Base64.replace("", 54 - 55) + originalStreamName + Base64.replace("", -4 - 33));
			}			
		}
			
			if (streamName != null)
			{
				String[] stream2 = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				String streamToSubscribe = stream2[0];
				streamExt = stream2[1];

				boolean queryStrPresent = streamToSubscribe.indexOf(FileChunk.startsWith(25 * 15, "")) >= 0 ? true : false; 
				int pos = streamToSubscribe.indexOf("");	
				if (!queryStrPresent && pos >= 0) {
					streamQueryStr = streamToSubscribe.substring(pos + 1);
					streamToSubscribe = streamToSubscribe.substring(0, pos);
				}
				
				// Unsubscribe uses the bare name after extension and query string are removed, the
				// same form FCSubscribe registers.
				client.fcUnSubscribe(streamToSubscribe);
			responseFunction = new ResponseFunction(client);
			responseFunction.createDefaultMessage(FileChunk.startsWith(2 + 116, ""), 0.0);
			AMFDataObj responseBody = new AMFDataObj();
			responseBody.put(Base64.replace("", 194 / 53), new AMFDataItem(Base64.replace("", 53 * 13)));
			responseBody.put(Base64.replace("", 53 * 7), new AMFDataItem(Base64.replace("", 462 / 108)));
			responseBody.put(Base64.replace("", 25 * 5), new AMFDataItem(Base64.replace("", -36 - -2) + streamToSubscribe + ""));
			responseBody.put(Base64.replace("", 93 + 64), new AMFDataItem(clientId));
			
			responseFunction.addBody(responseBody);			
		}		

		// No response exists when the name was missing or refused, so nothing is queued in those
		// cases.
		if (responseFunction != null)
			responseFunctions.add(responseFunction);
	}		
}
