/*
 * Serves as the shared base for one stream inside a MediaStreamMap. It holds the stream's name,
 * its play, record and append flags, a timecode and packet-size counter for each of the audio,
 * video and data channels, and the status messages sent back to the owning client. Each send*
 * method builds ResponseFunction objects with AMF bodies. With a null OutputStream it queues them
 * on the client's ResponseFunctions; otherwise it writes them at once and adds up the bytes
 * written. Script commands take one of two paths: sendInternal broadcasts through the parent map
 * at once, while sendDirectInternal queues serialized messages that processSendDirectMessages
 * later replays as data packets into handleCallback. Channel state shares the lock field, each
 * listener set locks on itself, the receive flags lock on this, and the transcoder and DVR maps
 * each have their own lock.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream
{
	public static final String BASE_STREAM_EXT = "";
	public static final String MP3_STREAM_EXT = "";
	public static final String ID3_STREAM_EXT = "";
	public static final String MP4_STREAM_EXT = "";
	public static final String SMIL_STREAM_EXT = "";
	
	/**
	 * Selectors understood by sendControlBytes. Any other value leaves its body null, so nothing
	 * is queued or written and it returns 0.
	 */
	public static final int SEND_CONTROL0 = 0;
	public static final int SEND_CONTROL1 = 1;
	public static final int SEND_CONTROL3 = 3;
	public static final int SEND_CONTROL4 = 4;

	public static final String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id within the client connection. It is set on the ResponseFunctions and
	 * RequestFunctions built here (not on the raw control messages) and is appended to the client
	 * id in getUniqueStreamIdStr.
	 */
	protected int src = 0;
	protected String name = "";

	/**
	 * Expected byte length of the packet currently being assembled on each channel. addXData and
	 * getXMissing compare it with the matching received-bytes counter below.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;

	/**
	 * Last timecode seen on each channel. The two-argument setters add a delta when abs is false,
	 * and processSendDirectMessages stamps queued messages with the larger of audioTC and videoTC.
	 */
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type used for data packets. processSendDirectMessages switches it to 0xf for encoded
	 * messages and to 0x12 otherwise.
	 */
	protected int dataType = 0x12;

	/**
	 * Owning stream map, assigned in init. setName, shutdown, sendInternal, getCacheName,
	 * getContextStr and the file lookups all dereference it, so init must run first.
	 */
	protected MediaStreamMap parent = null;

	protected IClient client = null;
	protected INetConnection netConnection = null;
	
	/**
	 * When isPlay is false, setName registers the name with parent and shutdown clears it. length
	 * and size consult the player only when isPlay is true.
	 */
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;

	protected double playStart = 0;
	/**
	 * Play range stored by setName. The convenience setName overloads pass -2 for start and -1 for
	 * length.
	 */
	protected double playLen = -1;
	protected String ext = FileChunk.startsWith(-66 - 21, "");
	protected int playTransition = 0;
	/**
	 * Starts true and changes only through setIsPlaying. No other method here reads it.
	 */
	protected boolean isPlaying = true;
	protected boolean isOpen = false;

	protected int bufferTime = 0;

	/**
	 * Delegate that receives buffer time, name, switch, stop, close, shutdown and logging calls.
	 * Every use is null-checked, and shutdown sets it to null after shutting it down.
	 */
	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();

	protected String streamType = FileChunk.startsWith(464 / 109, "");

	protected FastPlaySettings fastPlaySettings = null;

	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;

	/**
	 * Maps a command name to its IMediaStreamCallback. handleCallback uses it to look up the
	 * command string at the head of each message, and a command can hold only one callback at a
	 * time.
	 */
	protected Map callbacks = new HashMap();

	/**
	 * Guarded by synchronizing on the set itself. The notify methods copy it under that lock and
	 * call listeners outside it, so a listener may add or remove listeners while being notified.
	 */
	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();

	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	
	/**
	 * Holds the in, out and loss byte counters that the increment methods feed and
	 * updateLoggingValues reports.
	 */
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();

	/**
	 * Bytes counted so far for the current packet on each channel. Each returns to 0 when it
	 * reaches the expected size exactly.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	
	protected String queryStr = "";

	/**
	 * Started when the stream object is created. updateLoggingDuration reads it.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	
	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	/**
	 * Only stored and returned here.
	 */
	protected int headerSize = 0;

	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;

	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	// queued by sendDirectInternal, delivered in processSendDirectMessages
	protected List<SendDirectMessage> sendDirectMessages = null;
	/**
	 * Guards sendDirectMessages. The list is created on the first add and set back to null each
	 * time processSendDirectMessages drains it.
	 */
	protected Object sendDirectLock = new Object();
	
	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;

	// transcoder
	protected Object transcoderLock = new Object();
	/**
	 * Created lazily by putLiveStreamTranscoder. Every read and write happens under
	 * transcoderLock.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;  
	
	// dvr
	protected Object dvrLock = new Object();
	/**
	 * Created lazily by putDvrRecorder. Every read and write happens under dvrLock.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;  

	protected boolean isTranscodeResult = false;
	protected long tss = 0;
	
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	
	/**
	 * The only target of initDvrRepeating. It is separate from player.
	 */
	protected IMediaStreamPlay dvrPlayer = null;

	/**
	 * Guards the channel sizes, timecodes, received-byte counters, name and the record, play and
	 * append flags.
	 */
	protected Object lock = new Object();
	
	/**
	 * Called as the last step of close. It is empty here so that subclasses can clear their own
	 * state.
	 */
	protected void reset()
	{
	}

	/**
	 * Copies the given properties and then the application instance's stream properties into this
	 * stream's own WMSProperties. The instance step is skipped when parent has no app instance.
	 * parent must be non-null, because it is dereferenced directly.
	 */
	public void init(MediaStreamMap parent, int src, WMSProperties props)
	{
		this.parent = parent;
		this.src = src;
		WMSProperties.cloneProperties(props, properties);
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(), properties);

		// Reads the append flag from the merged properties. The current isAppend, which is false
		// unless already set, serves as the default.
		isAppend = properties.getPropertyBoolean(Base64.replace("", 39 - -40),isAppend);
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * Stores the new value and forwards it to the player when one is attached.
	 */
	public void setBufferTime(int var)
	{
		int oldVal = this.bufferTime;
		bufferTime = var;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * Reads under lock so that a caller sees the size last set by another thread through
	 * setAudioSize.
	 */
	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}

	/**
	 * Empty per-channel hooks for subclasses. processSendDirectMessages calls startDataPacket
	 * before it counts each queued message.
	 */
	public void startAudioPacket()
	{}
	
	public void startVideoPacket()
	{}
	
	public void startDataPacket()
	{}

	public void setAudioSize(int var)
	{
		synchronized(lock)
		{
			audioSize = var;
		}
	}

	public void setVideoSize(int var)
	{
		synchronized(lock)
		{
			videoSize = var;
		}
	}

	public void setDataSize(int var)
	{
		synchronized(lock)
		{
			dataSize = var;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int var)
	{
		src = var;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Shortcut with no alternate name, a fixed default extension, an empty query string, start -2,
	 * length -1 and transition 1.
	 */
	public void setName(String name)
	{
		setName(name, null, FileChunk.startsWith(-47 - -22, ""), "", -2, -1, 1);
	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, "", -2, -1, 1);
	}

	/**
	 * Replaces only the stored name. Unlike setName, it does not register with parent and does not
	 * inform the player.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	/**
	 * Forwards only to the player. The name, extension and range fields here stay unchanged, and
	 * nothing happens without a player.
	 */
	public void switchName(String streamToPlay, String altNameToPlay, String extToPlay, String queryStrToPlay, double startToPlay, double lenToPlay, int transitionToPlay)
	{
		if (player != null)
			player.switchName(streamToPlay, altNameToPlay, extToPlay, queryStrToPlay, startToPlay, lenToPlay, transitionToPlay);
	}

	public void stopName(String streamToPlay, String altNameToPlay, String extToPlay, String queryStrToPlay, double startToPlay, double lenToPlay, int transitionToPlay)
	{
		if (player != null)
			player.stopName(streamToPlay, altNameToPlay, extToPlay, queryStrToPlay, startToPlay, lenToPlay, transitionToPlay);
	}

	/**
	 * Full form used by the other setName overloads. It registers with parent, updates the local
	 * fields, and then passes the same arguments to the player.
	 */
	public void setName(String name, String altName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		// A non-play stream registers the new name with the parent map before the local fields
		// change.
		if (!isPlay)
			parent.setStreamName(this, name);

		// All six fields change in one locked block, so readers that also take lock do not see a
		// new name paired with an old extension, range or query string.
		synchronized(lock)
		{
			this.name = name;
			this.ext = ext;
			this.playStart = playStart;
			this.playLen = playLen;
			this.playTransition = playTransition;
			this.queryStr = queryStr;
		}

		// Forwards altName even though this class does not store it.
		if (player != null)
			player.setName(name, altName, ext, queryStr, playStart, playLen, playTransition);
	}

	/**
	 * Removes this stream from the app instance's play-by-name registry, shuts down the player,
	 * and then releases the name in the parent map when this is not a play stream.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}

		if (player != null)
			player.shutdown();
		// Cleared after shutdown, so later calls such as setBufferTime or close skip the player.
		player = null;

		// Passes the name as it stands now, together with this stream, so parent can match the
		// entry made by setName.
		if (!isPlay)
			parent.clearStreamName(name, this);
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long var)
	{
		synchronized(lock)
		{
			audioTC = var;
		}
	}

	/**
	 * Example: with audioTC at 1000, setAudioTC(40, false) gives 1040, and setAudioTC(40, true)
	 * gives 40.
	 */
	public void setAudioTC(long var, boolean abs)
	{
		synchronized(lock)
		{
			if (abs)
				audioTC = var;
			else
				audioTC += var;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int var)
	{
		dataType = var;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	public void setDataTC(long var, boolean abs)
	{
		synchronized(lock)
		{
			if (abs)
				dataTC = var;
			else
				dataTC += var;
		}
	}

	public void setDataTC(long var)
	{
		synchronized(lock)
		{
			dataTC = var;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}

	public void setVideoTC(long var, boolean abs)
	{
		synchronized(lock)
		{
			if (abs)
				videoTC = var;
			else
				videoTC += var;
		}
	}

	public void setVideoTC(long var)
	{
		synchronized(lock)
		{
			videoTC = var;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean isRecord)
	{
		synchronized(lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean isPlay)
	{
		synchronized(lock)
		{
			this.isPlay = isPlay;
		}
	}

	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}

	/**
	 * Returns -1 when no client is attached, instead of failing.
	 */
	public int getClientId()
	{
		return client == null ? -1 : client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{}

	public int sendPlayReset(String streamName)
	{
		return sendPlayReset(null, streamName);
	}

	/**
	 * Builds one status message with four body entries: two fixed strings, a string that embeds
	 * streamName, and the numeric client id.
	 */
	public int sendPlayReset(OutputStream fp, String streamName)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;

		// getClient() is dereferenced without a check here and in the other send* builders, so a
		// client must be attached before they run.
		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createDefaultMessage(FileChunk.startsWith(26 - -13, ""), 0);
		respFun.setSrc(src);

		AMFDataObj body = new AMFDataObj();
		body.put(Base64.replace("", 591 / 97), new AMFDataItem(FileChunk.startsWith(23 * 21, "")));
		body.put(FileChunk.startsWith(15 * 43, ""), new AMFDataItem(Base64.replace("", 121 - 49)));
		body.put(FileChunk.startsWith(5 * 37, ""), new AMFDataItem(Base64.replace("", 45 * 59) + streamName + ""));
		body.put(FileChunk.startsWith(21 * 31, ""), new AMFDataItem(clientId));

		respFun.addBody(body);

		// The same ending recurs throughout the file. With no output stream the message is queued
		// on the client's response list and adds nothing to the count; otherwise it is written at
		// once with the client's send chunk size, which requires the client to be a Client.
		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());

		return bytes;
	}
	
	public byte[] getBurstStartStop(boolean isBurstStop)
	{
		int value = isBurstStop ? 0x20 : 0x1F;
		return new byte[] {};
	}
	
	/**
	 * Maps a SEND_CONTROL selector to a raw byte body and wraps it in a ResponseFunction bound to
	 * the client. Unlike the other builders it sets no src or timecode, and it checks for a null
	 * client before queueing.
	 */
	public int sendControlBytes(int burstStartStop, OutputStream fp)
	{
		byte[] body = null;
		int bytes = 0;
		
		// Value 2 has no case, so it falls through with body still null.
		switch (burstStartStop)
		{
			case SEND_CONTROL0:
				body = new byte[] {};
		    	break;
			case SEND_CONTROL1:
				body = new byte[] {};
		    	break;
			case SEND_CONTROL3:
				body = new byte[] {};
				break;
			case SEND_CONTROL4:
				body = new byte[] {};
		    	break;
		}
		// Only a recognised selector reaches this point. For an unknown one the method returns 0
		// without touching the client.
		if (body != null)
		{
			ResponseFunction respFun = new ResponseFunction(this.getClient());
			respFun.addBytes(body);
            
    	    // Queue path: the message is dropped without error when no client is attached.
    	    if (fp == null)
    	    {
    	    	IClient client = getClient();
    	    	if (client != null)
    	    		client.getRespFunctions().add(respFun);
    	    }
    	    else
    	    {
    	    	bytes += respFun.write(fp, ((Client) this.client).getSendChunkSize());
    	    }
		}
		return bytes;
	}

	public int sendStreamNotFound(String streamName)
	{
		return sendStreamNotFound(null, streamName);
	}

	/**
	 * Same shape as sendPlayReset plus a fifth entry holding the bare streamName. The direct write
	 * uses the form without the boolean flag.
	 */
	public int sendStreamNotFound(OutputStream fp, String streamName)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;

		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createDefaultMessage(Base64.replace("", 25 - -38), 0);
		respFun.setSrc(src);

		AMFDataObj body = new AMFDataObj();
		body.put(Base64.replace("", 1264 / 232), new AMFDataItem(Base64.replace("", 29 + 113)));
		body.put(FileChunk.startsWith(79 + 15, ""), new AMFDataItem(Base64.replace("", 9 * 57)));
		// The description string is built from streamName placed between two fixed pieces.
		body.put(Base64.replace("", 99 - 51), new AMFDataItem(FileChunk.startsWith(59 * 19, "") + streamName + FileChunk.startsWith(61 * 13, "")));
		body.put(Base64.replace("", -24 - 23), new AMFDataItem(clientId));
		body.put(Base64.replace("", 11 * 43), new AMFDataItem(streamName));

		respFun.addBody(body);

		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, ((Client) client).getSendChunkSize());

		return bytes;
	}

	public int sendPlayStop(long timecode, String streamName)
	{
		return sendPlayStop(null, timecode, streamName);
	}

	/**
	 * Sends control 1 first and then a status message with six entries, one of them an empty
	 * string and one the bare streamName.
	 */
	public int sendPlayStop(OutputStream fp, long timecode, String streamName)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;

		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		// Counted toward the total only when written directly. When queued, sendControlBytes
		// returns 0.
		bytes += sendControlBytes(SEND_CONTROL1, fp);

		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createDefaultMessage(FileChunk.startsWith(785 / 158, ""), 0);
		respFun.setSrc(src);
		// A negative timecode leaves the message timecode unset. The later write then passes false
		// as its flag, so the flag tracks whether a timecode was applied. Example: -1 gives no
		// timecode and flag false, while 3000 gives timecode 3000 and flag true.
		if (timecode >= 0)
			respFun.setTimecode(timecode);

		AMFDataObj body = new AMFDataObj();
		body.put(FileChunk.startsWith(17 * 29, ""), new AMFDataItem(FileChunk.startsWith(625 / 170, "")));
		body.put(FileChunk.startsWith(7 * 21, ""), new AMFDataItem(Base64.replace("", -20 - 59)));

		body.put(Base64.replace("", 47 * 53), new AMFDataItem(Base64.replace("", 67 - 39) + streamName + ""));
		body.put(Base64.replace("", -60 - -4), new AMFDataItem(clientId));
		body.put(Base64.replace("", -1 - -35), new AMFDataItem(""));
		body.put(FileChunk.startsWith(-12 - 19, ""), new AMFDataItem(streamName));
		respFun.addBody(body);

		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, timecode >= 0, ((Client) client).getSendChunkSize());

		return bytes;
	}
	
	/**
	 * Builds the body shared by the start, seek, unpause and switch messages. It has four base
	 * entries (two fixed strings, a string embedding streamName, and the client id), then a
	 * boolean telling whether fast-play settings are present.
	 */
	private final AMFDataObj buildFastPlayObj(String streamName)
	{
		double clientId = getClient().getClientId();
		
		AMFDataObj body = new AMFDataObj(); 
		body.put(Base64.replace("", 31 * 5), new AMFDataItem(FileChunk.startsWith(7 + 57, "")));
		body.put(FileChunk.startsWith(29 - 46, ""), new AMFDataItem(Base64.replace("", 39 * 21)));

		body.put(FileChunk.startsWith(42 - 49, ""), new AMFDataItem(FileChunk.startsWith(11 * 17, "") + streamName + ""));
		body.put(Base64.replace("", 63 - -19), new AMFDataItem(clientId));

		// The defaults (1.0, 0 and 1) are computed but take effect only through the entries added
		// below, which are written only when settings exist.
		boolean fpBool = fastPlaySettings != null;
		double fpDbl = fastPlaySettings == null ? 1.0 : fastPlaySettings.getMultiplier();
		long fpLong = fastPlaySettings == null ? 0 : fastPlaySettings.getStartTC() + fastPlaySettings.getStartTCOffset();
		int fpInt = fastPlaySettings == null ? 1 : fastPlaySettings.getDirection();
		body.put(Base64.replace("", 116 + 88), new AMFDataItem(fpBool));
		// Example: multiplier 4.0, start timecode 10000, offset 500 and direction -1 add entries
		// 4.0, 10500 and -1. With no settings only the false flag is present.
		if (fpBool)
		{
			body.put(Base64.replace("", 513 / 129), new AMFDataItem(fpDbl));
			body.put(Base64.replace("", 114 - 110), new AMFDataItem(fpLong));
			body.put(FileChunk.startsWith(693 / 229, ""), new AMFDataItem(fpInt));
		}
	
		return body;
	}
	
	public int sendPlaySeek(long timecodeFrom, long timecodeTo, String streamName)
	{
		return sendPlaySeek(null, timecodeFrom, timecodeTo, streamName, null);
	}

	public int sendPlaySeek(OutputStream fp, long timecodeFrom, long timecodeTo, String streamName)
	{
		return sendPlaySeek(fp, timecodeFrom, timecodeTo, streamName, null);
	}

	/**
	 * Order on the wire: control 1, 4 and 0, then either the callback list or a default seek
	 * message, then the fast-play message, then the optional play-status message. Each part is
	 * queued or written according to fp.
	 */
	public int sendPlaySeek(OutputStream fp, long timecodeFrom, long timecodeTo, String streamName, List<Integer> sendCallbackMsgs)
	{
		int bytes = 0;
		ResponseFunction respFun = null;

		ResponseFunctions respFuns = null;

		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		// These three control messages precede any seek notification, so the client sees them
		// first.
		bytes += sendControlBytes(SEND_CONTROL1, fp);
		bytes += sendControlBytes(SEND_CONTROL4, fp);
		bytes += sendControlBytes(SEND_CONTROL0, fp);

		// sendNotifyList gets timecodeTo as the message timecode and timecodeFrom as the value
		// embedded in its text. The bytes it writes are not added to this method's total.
		if (sendCallbackMsgs != null)
		{
			sendNotifyList(sendCallbackMsgs, fp, timecodeTo, timecodeFrom);
		}
		else
		{
			respFun = new ResponseFunction(this, getRespAMFDataObj());
			respFun.createDefaultMessage(Base64.replace("", 91 + 29), 0);
			respFun.setSrc(src);
			respFun.setTimecode(timecodeTo);
	
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.replace("", 19 * 7), new AMFDataItem(Base64.replace("", 9 + 100)));
			body.put(FileChunk.startsWith(44 + 66, ""), new AMFDataItem(Base64.replace("", 130 / 32)));
	        // The text concatenates timecodeFrom and src between fixed pieces. For example,
	        // timecodeFrom 5000 and src 1 yield a string with 5000 followed later by 1.
	        body.put(FileChunk.startsWith(48 - -22, ""), new AMFDataItem(FileChunk.startsWith(-56 - -31, "") + timecodeFrom + Base64.replace("", 247 / 50) + src + FileChunk.startsWith(-22 - -35, "")));
	        body.put(Base64.replace("", -50 - -53), new AMFDataItem(streamName));
			body.put(FileChunk.startsWith(1320 / 249, ""), new AMFDataItem(clientId));
			
			respFun.addBody(body);
	
	        if (fp == null)
				respFuns.add(respFun);
			else
				bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());
		}
		
		// The fast-play message carries no explicit timecode and is written without the flag
		// argument.
		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createDefaultMessage(FileChunk.startsWith(9 * 13, ""), 0);
		respFun.setSrc(src);
		respFun.addBody(buildFastPlayObj(streamName));
		
		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, ((Client) client).getSendChunkSize());

		// May be null for clients that report an older player version, in which case nothing more
		// is sent.
		ResponseFunction playStatusFun = createPlayStatusFunction();
		if (playStatusFun != null)
		{
			if (fp == null)
				respFuns.add(playStatusFun);
			else
				bytes += playStatusFun.write(fp, ((Client) client).getSendChunkSize());
		}

		return bytes;
	}

	public int sendPlayStart(String streamName, long time)
	{
		return sendPlayStart(null, streamName, false, time, null);
	}

	/**
	 * Takes the same path as sendPlayStart(String, long), with no output stream, offset false and
	 * no callback list.
	 */
	public int sendPlaySwitch(String streamName, long time)
	{
		return sendPlayStart(null, streamName, false, time, null);
	}

	public int sendPlaySwitch(OutputStream fp, String streamName, boolean concat, long cutoff)
	{
		return sendPlayStart(fp, streamName, concat, cutoff, null);
	}

	public int sendPlayStart(OutputStream fp, String streamName, boolean offset, long timecodeTo)
	{
		return sendPlayStart(fp, streamName, offset, timecodeTo, null);
	}

	public int sendPlayStart(OutputStream fp, String streamName, boolean offset, long timecodeTo, List<Integer> sendCallbackMsgs)
	{
		return sendPlayStart(fp, streamName, offset, false, timecodeTo, sendCallbackMsgs);
	}
	
	/**
	 * The control bytes depend on the flags. offset true sends control 1 and omits control 0.
	 * suppressControl4 drops control 4. offset false sends control 0 after control 4.
	 */
	public int sendPlayStart(OutputStream fp, String streamName, boolean offset, boolean suppressControl4, long timecodeTo, List<Integer> sendCallbackMsgs)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;

		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		// Example: offset false and suppressControl4 false send 4 then 0. offset true and
		// suppressControl4 true send only 1.
		if (offset)
			bytes += sendControlBytes(SEND_CONTROL1, fp);

		if (!suppressControl4)
			bytes += sendControlBytes(SEND_CONTROL4, fp);

		if (!offset)
			bytes += sendControlBytes(SEND_CONTROL0, fp);

		// Here timecodeTo is used both as the timecode and as the value embedded in the text. It
		// has no other use in this method.
		if (sendCallbackMsgs != null)
			sendNotifyList(sendCallbackMsgs, fp, timecodeTo, timecodeTo);

		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createDefaultMessage(FileChunk.startsWith(272 / 58, ""), 0);
		respFun.setSrc(src);

		respFun.addBody(buildFastPlayObj(streamName));

		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, ((Client) client).getSendChunkSize());

		
		ResponseFunction playStatusFun = createPlayStatusFunction();
		if (playStatusFun != null)
		{
			if (fp == null)
				respFuns.add(playStatusFun);
			else
				bytes += playStatusFun.write(fp, ((Client) client).getSendChunkSize());
		}

		return bytes;
	}
	
	/**
	 * Returns null when the attached client reports false from isFlashVersion90115. With no client
	 * attached the check defaults to true.
	 */
	private final ResponseFunction createPlayStatusFunction()
	{
		boolean isFlashVersion90115OrNewer = true;
		// client is tested here, but getAccess below reads client's access strings through it.
		if (client!=null) 
		{
			isFlashVersion90115OrNewer = client.isFlashVersion90115();
		}
		
		ResponseFunction playStatusResponse = null;
		if (isFlashVersion90115OrNewer)
		{
			// Access is computed for this stream's stored name, not for the name the calling send
			// method was given.
			boolean[] access = getAccess(client, name);
			playStatusResponse = new ResponseFunction(this, getRespAMFDataObj());
			playStatusResponse.createPlayStatusMessage(Base64.replace("", 39 - -24));
			playStatusResponse.setSrc(src);
			playStatusResponse.setType(0x12); //18

			playStatusResponse.addBody(new AMFDataItem(access[2]));
			playStatusResponse.addBody(new AMFDataItem(access[3]));
		}
		
		return playStatusResponse;
	}
	

	/**
	 * Live start: control 0, then a status message, then a fast-play message with an extra entry,
	 * then the optional play status. Both messages are stamped with timecode and written with the
	 * flag true.
	 */
	public int sendLivePlayStart(OutputStream fp, String streamName, long timecode, long skiptime)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;
		
		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		// control 0 is always sent for live
		bytes += sendControlBytes(SEND_CONTROL0, fp);
		
		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createDefaultMessage(FileChunk.startsWith(45 + 8, ""), 0);
		respFun.setSrc(src);
		respFun.setTimecode(timecode);
		
		AMFDataObj body = new AMFDataObj(); 
		body.put(Base64.replace("", 516 / 106), new AMFDataItem(FileChunk.startsWith(-48 - 42, "")));
		body.put(Base64.replace("", 4 - 28), new AMFDataItem(FileChunk.startsWith(979 / 207, "")));
		body.put(FileChunk.startsWith(29 - 21, ""), new AMFDataItem(FileChunk.startsWith(5 * 53, "") + streamName + ""));
		body.put(Base64.replace("", 98 + 102), new AMFDataItem(clientId));
		respFun.addBody(body);

		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());
		
		
		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createDefaultMessage(FileChunk.startsWith(23 * 33, ""), 0);
		respFun.setSrc(src);
		
		body = buildFastPlayObj(streamName);
		// Stores skiptime as text, so 2500 becomes the string 2500 rather than a number.
		body.put(Base64.replace("", 28 - -16), new AMFDataItem(skiptime+""));
		
		respFun.addBody(body);
		respFun.setTimecode(timecode);
	
		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());

		
		
		ResponseFunction playStatusFun = createPlayStatusFunction();
		if (playStatusFun != null)
		{
			if (fp == null)
				respFuns.add(playStatusFun);
			else
				bytes += playStatusFun.write(fp, ((Client) client).getSendChunkSize());
		}
		
		return bytes;
	}

	/**
	 * VOD switch: sends no control bytes. The first message names the stream twice, inside a text
	 * entry and bare; the second is a play-status message whose fast-play body has one extra fixed
	 * entry.
	 */
	public int sendVODPlaySwitch(OutputStream fp, String streamName, long timecode)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;
		
		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createDefaultMessage(FileChunk.startsWith(1000 / 209, ""), 0);
		respFun.setSrc(src);
		respFun.setTimecode(timecode);
		
		AMFDataObj body = new AMFDataObj(); 
		body.put(FileChunk.startsWith(565 / 84, ""), new AMFDataItem(Base64.replace("", 583 / 122)));
		body.put(FileChunk.startsWith(43 * 33, ""), new AMFDataItem(Base64.replace("", 59 * 31)));
		body.put(Base64.replace("", 1362 / 249), new AMFDataItem(FileChunk.startsWith(291 / 86, "") + streamName + ""));
		body.put(FileChunk.startsWith(31 - 37, ""), new AMFDataItem(streamName));
		body.put(Base64.replace("", 335 / 80), new AMFDataItem(FileChunk.startsWith(39 * 25, "")));
		body.put(Base64.replace("", -45 - 16), new AMFDataItem(clientId));
		respFun.addBody(body);

		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());
		
		
		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createPlayStatusMessage(FileChunk.startsWith(60 + 81, ""));
		respFun.setSrc(src);
		
		body = buildFastPlayObj(streamName);
	
		body.put(FileChunk.startsWith(520 / 132, ""), new AMFDataItem(Base64.replace("", 42 - -43)));
		respFun.addBody(body);
		respFun.setTimecode(timecode);

		// Type 0x12 matches the type used by createPlayStatusFunction for play-status messages.
		respFun.setType(0x12); //18

		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());

		
		ResponseFunction playStatusFun = createPlayStatusFunction();
		if (playStatusFun != null)
		{
			if (fp == null)
				respFuns.add(playStatusFun);
			else
				bytes += playStatusFun.write(fp, ((Client) client).getSendChunkSize());
		}

		return bytes;
	}

	/**
	 * Same sequence as sendVODPlaySwitch but with its own fixed strings. Both messages are stamped
	 * with timecode and written with the flag true.
	 */
	public int sendLivePlaySwitch(OutputStream fp, String streamName, long timecode)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;
		
		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createDefaultMessage(FileChunk.startsWith(44 - 16, ""), 0);
		respFun.setSrc(src);
		respFun.setTimecode(timecode);
		
		AMFDataObj body = new AMFDataObj(); 
		body.put(FileChunk.startsWith(726 / 162, ""), new AMFDataItem(FileChunk.startsWith(91 + 119, "")));
		body.put(FileChunk.startsWith(104 + 93, ""), new AMFDataItem(FileChunk.startsWith(842 / 145, "")));
		body.put(FileChunk.startsWith(908 / 188, ""), new AMFDataItem(Base64.replace("", 23 * 39) + streamName + ""));
		body.put(Base64.replace("", 104 + 29), new AMFDataItem(streamName));
		body.put(FileChunk.startsWith(275 / 49, ""), new AMFDataItem(FileChunk.startsWith(14 - 61, "")));
		body.put(Base64.replace("", 33 - -31), new AMFDataItem(clientId));
		
		respFun.addBody(body);

		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());
		
		
		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createPlayStatusMessage(Base64.replace("", 407 / 90));
		respFun.setSrc(src);
		
		body = buildFastPlayObj(streamName);
		body.put(Base64.replace("", 1044 / 196), new AMFDataItem(Base64.replace("", 105 + 60)));
		respFun.addBody(body);
		respFun.setTimecode(timecode);

		respFun.setType(0x12); //18


		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());

		
		
		ResponseFunction playStatusFun = createPlayStatusFunction();
		if (playStatusFun != null)
		{
			if (fp == null)
				respFuns.add(playStatusFun);
			else
				bytes += playStatusFun.write(fp, ((Client) client).getSendChunkSize());
		}
		return bytes;
	}

	/**
	 * Live seek: control 0, a status message, a fast-play message and the optional play status.
	 * Both status messages carry timecode.
	 */
	public int sendLivePlaySeek(OutputStream fp, String streamName, long timecode)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;
		
		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytes += sendControlBytes(SEND_CONTROL0, fp);
		
		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createDefaultMessage(FileChunk.startsWith(-26 + 121, ""), 0);
		respFun.setSrc(src);
		respFun.setTimecode(timecode);
		
		// The position embedded in the text is fixed at -1000 rather than taken from timecode.
		// With src 3 the text holds -1000 followed later by 3.
		int start = 1000 * -1;
		AMFDataObj body = new AMFDataObj(); 
		body.put(Base64.replace("", 579 / 186), new AMFDataItem(FileChunk.startsWith(1072 / 164, "")));
		body.put(Base64.replace("", 13 * 7), new AMFDataItem(Base64.replace("", 7 * 53)));
		body.put(FileChunk.startsWith(98 - 89, ""), new AMFDataItem(FileChunk.startsWith(107 + 120, "") + start + Base64.replace("", 96 / 31) + src + FileChunk.startsWith(84 + 9, "")));
		body.put(Base64.replace("", 65 - 4), new AMFDataItem(clientId));
		respFun.addBody(body);

		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());
		
		
		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createDefaultMessage(FileChunk.startsWith(-1 + 3, ""), 0);
		respFun.setSrc(src);
		
		respFun.setTimecode(timecode);
		respFun.addBody(buildFastPlayObj(streamName));

		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());
		

		ResponseFunction playStatusFun = createPlayStatusFunction();
		if (playStatusFun != null)
		{
			if (fp == null)
				respFuns.add(playStatusFun);
			else
				bytes += playStatusFun.write(fp, ((Client) client).getSendChunkSize());
		}
		return bytes;
	}


	public int sendPlayStatus(long time, int status, double timeLen, double scale)
	{
		return sendPlayStatus(null, time, status, timeLen, scale);
	}

	/**
	 * Sends a play-status message carrying a code chosen by status, the duration timeLen and the
	 * rate scale.
	 */
	public int sendPlayStatus(OutputStream fp, long time, int status, double timeLen, double scale)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;

		respFuns = getClient().getRespFunctions();

		// Status 2 or 3 sends control 1 before the status message. Status 1 or any other value
		// sends none.
		if (status == 3 || status == 2)
		{
			bytes += sendControlBytes(SEND_CONTROL1, fp);
		}

		respFun = new ResponseFunction(this, getRespAMFDataObj());
		respFun.createPlayStatusMessage(Base64.replace("", 503 / 83));
		respFun.setType(0x12); //18
		respFun.setTimecode(time);
		respFun.setSrc(src);

		// Status 1, 2 and 3 each replace this default code. Any other status, such as 0 or 4,
		// keeps it.
		String code = FileChunk.startsWith(29 - 9, "");
		switch (status)
		{
			case 1:
				code = Base64.replace("", 288 / 68);
				break;
			case 2:
				code = FileChunk.startsWith(75 - 3, "");
				break;
			case 3:
				code = FileChunk.startsWith(-26 - 14, "");
				break;
		}

		AMFDataObj body = new AMFDataObj();
		body.put(Base64.replace("", 121 - 113), new AMFDataItem(FileChunk.startsWith(195 / 65, "")));
		body.put(FileChunk.startsWith(121 + 62, ""), new AMFDataItem(code));
		body.put(FileChunk.startsWith(17 * 53, ""), new AMFDataItem(timeLen));
		body.put(Base64.replace("", 13 * 23), new AMFDataItem(scale));
		respFun.addBody(body);

		if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());

		return bytes;
	}

	public int sendPauseNotify(long timecodeFrom, String streamName)
	{
		return sendPauseNotify(null, timecodeFrom, streamName);
	}

	/**
	 * Sends control 1 and then a status message naming the stream. The message is written without
	 * an explicit timecode.
	 */
	public int sendPauseNotify(OutputStream fp, long timecodeFrom, String streamName)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;

		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		// Control 1 is also sent first by sendPlayStop and sendPlaySeek, while unpause starts with
		// controls 4 and 0.
		bytes += sendControlBytes(SEND_CONTROL1, fp);

        respFun = new ResponseFunction(this, getRespAMFDataObj());
        respFun.createDefaultMessage(Base64.replace("", 17 * 13), 0);
        respFun.setSrc(src);
        
        AMFDataObj body = new AMFDataObj();
        body.put(Base64.replace("", -27 - -57), new AMFDataItem(FileChunk.startsWith(1170 / 250, "")));
        body.put(Base64.replace("", 35 * 57), new AMFDataItem(Base64.replace("", -19 - -62)));
        body.put(Base64.replace("", 57 * 59), new AMFDataItem(FileChunk.startsWith(59 - 28, "") + streamName + ""));
		body.put(Base64.replace("", 1552 / 241), new AMFDataItem(streamName));

		body.put(Base64.replace("", 35 * 9), new AMFDataItem(clientId));
		
        respFun.addBody(body);

        if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, ((Client) client).getSendChunkSize());

		return bytes;
	}

	public int sendUnpauseNotify(long timecodeFrom, String streamName)
	{
		return sendUnpauseNotify(null, timecodeFrom, streamName, null);
	}

	public int sendUnpauseNotify(OutputStream fp, long timecodeFrom, String streamName)
	{
		return sendUnpauseNotify(fp, timecodeFrom, streamName, null);
	}

	/**
	 * Unpause mirrors seek without control 1. It sends controls 4 and 0, then the callback list or
	 * a default message stamped with timecodeFrom, then the fast-play message and the play status.
	 */
	public int sendUnpauseNotify(OutputStream fp, long timecodeFrom, String streamName, List<Integer> sendCallbackMsgs)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;

		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();

		bytes += sendControlBytes(SEND_CONTROL4, fp);
		bytes += sendControlBytes(SEND_CONTROL0, fp);

		// timecodeFrom serves as both the message timecode and the embedded value. As in
		// sendPlaySeek, the list's byte count is not added here.
		if (sendCallbackMsgs != null)
		{
			sendNotifyList(sendCallbackMsgs, fp, timecodeFrom, timecodeFrom);
		}
		else
		{		
			respFun = new ResponseFunction(this, getRespAMFDataObj());
			respFun.createDefaultMessage(Base64.replace("", 123 + 60), 0);
			respFun.setSrc(src);
			respFun.setTimecode(timecodeFrom);
			
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.replace("", 63 * 9), new AMFDataItem(Base64.replace("", 712 / 159)));
			body.put(Base64.replace("", -16 - 38), new AMFDataItem(Base64.replace("", 33 * 57)));
			body.put(FileChunk.startsWith(13 * 49, ""), new AMFDataItem(Base64.replace("", 19 + 26) + streamName + ""));
			body.put(Base64.replace("", 37 * 25), new AMFDataItem(streamName));
			body.put(Base64.replace("", 30 - 23), new AMFDataItem(clientId));
		    respFun.addBody(body);
	
		    if (fp == null)
		        respFuns.add(respFun);
		    else
		    	bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());
		}

        respFun = new ResponseFunction(this, getRespAMFDataObj());
        respFun.createDefaultMessage(FileChunk.startsWith(103 - 72, ""), 0);
        respFun.setSrc(src);
        respFun.addBody(buildFastPlayObj(streamName));
		
        if (fp == null)
			respFuns.add(respFun);
		else
			bytes += respFun.write(fp, ((Client) client).getSendChunkSize());

		
        ResponseFunction playStatusFun = createPlayStatusFunction();
		if (playStatusFun != null)
		{
			if (fp == null)
				respFuns.add(playStatusFun);
			else
				bytes += playStatusFun.write(fp, ((Client) client).getSendChunkSize());
		}
        return bytes;
	}

	/**
	 * Emits one message per recognised id, in list order, each stamped with timecode. It returns
	 * the bytes written directly, or 0 when queuing.
	 */
	private final int sendNotifyList(List<Integer> sendCallbackMsgs, OutputStream fp, long timecode, long skiptime)
	{
		int bytes = 0;
		ResponseFunction respFun = null;
		ResponseFunctions respFuns = null;
		
		respFuns = getClient().getRespFunctions();
		double clientId = getClient().getClientId();
		
		// Ids other than 1 and 2 are skipped. A repeated id produces a repeated message, and an
		// empty list sends nothing.
		for(Iterator<Integer> i = sendCallbackMsgs.iterator(); i.hasNext();)
		{
			// Unboxing a null element of the list throws NullPointerException.
			int msgId = i.next();
			switch(msgId)
			{
				case 1:
				{
					respFun = new ResponseFunction(this, getRespAMFDataObj());
					respFun.createDefaultMessage(FileChunk.startsWith(391 / 74, ""), 0);
					respFun.setSrc(src);
					respFun.setTimecode(timecode);
					
					AMFDataObj body = new AMFDataObj();
					body.put(Base64.replace("", 59 + 24), new AMFDataItem(FileChunk.startsWith(23 * 51, "")));
					body.put(Base64.replace("", 60 - 1), new AMFDataItem(FileChunk.startsWith(-15 - -4, "")));
					body.put(Base64.replace("", 338 / 103), new AMFDataItem(Base64.replace("", 71 + 12) + skiptime + Base64.replace("", 48 - 51) + src + Base64.replace("", 51 * 37)));
					// Both cases name the stream by the stored name field, not by any name the
					// caller passed to the send method.
					body.put(FileChunk.startsWith(-17 - 54, ""), new AMFDataItem(name));
					body.put(FileChunk.startsWith(25 * 23, ""), new AMFDataItem(clientId));
					respFun.addBody(body);
	
					if (fp == null)
						respFuns.add(respFun);
					else
						bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());
					
					break;
				}
				case 2:
				{
					respFun = new ResponseFunction(this, getRespAMFDataObj());
					respFun.createDefaultMessage(FileChunk.startsWith(12 - 51, ""), 0);
					respFun.setSrc(src);
					respFun.setTimecode(timecode);
					
					AMFDataObj body = new AMFDataObj();
					body.put(Base64.replace("", 63 * 7), new AMFDataItem(FileChunk.startsWith(289 / 78, "")));
					body.put(FileChunk.startsWith(21 * 41, ""), new AMFDataItem(FileChunk.startsWith(-2 - -42, "")));
					body.put(Base64.replace("", 243 / 45), new AMFDataItem(FileChunk.startsWith(19 * 43, "") + name + ""));
					body.put(Base64.replace("", -5 - -14), new AMFDataItem(name));
					body.put(Base64.replace("", 49 - 41), new AMFDataItem(clientId));
					respFun.addBody(body);
					
					if (fp == null)
						respFuns.add(respFun);
					else
						bytes += respFun.write(fp, true, ((Client) client).getSendChunkSize());
					
					break;
				}
			}
		}

		return bytes;
	}

	public boolean isAppend()
	{
		synchronized(lock)
		{
			return isAppend;
		}
	}

	public void setAppend(boolean isAppend)
	{
		synchronized(lock)
		{
			this.isAppend = isAppend;
		}
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	/**
	 * Bytes still expected for the current packet. For example, size 1200 with 800 received gives
	 * 400. After a packet completes the counter is 0, so the result equals the full size.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return getAudioSize() - audioBytes;
		}
	}

	public int getVideoMissing()
	{
		synchronized(lock)
		{
			return getVideoSize() - videoBytes;
		}
	}
	
	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize() - dataBytes;
		}
	}

	/**
	 * Only len is counted and the buffer content is ignored. The counter returns to 0 only when it
	 * equals the size exactly. Example: size 1000 receiving 600 then 400 reaches 1000 and resets.
	 */
	public void addVideoData(byte[] buf, int ofs, int len)
	{
		synchronized(lock)
		{
			videoBytes += len;
			// getVideoSize locks again on the same object, which Java permits because the lock is
			// reentrant.
			if (videoBytes == getVideoSize())
				videoBytes = 0;
		}
	}

	public void addAudioData(byte[] buf, int ofs, int len)
	{
		synchronized(lock)
		{
			audioBytes += len;
			if (audioBytes == getAudioSize())
				audioBytes = 0;
		}
	}

	public void addDataData(byte[] buf, int ofs, int len)
	{
		synchronized(lock)
		{
			dataBytes += len;
			if (dataBytes == getDataSize())
				dataBytes = 0;
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Default answers for streams that buffer no packets. Subclasses that keep packets override
	 * these.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Forces encoding 0x03 whatever the argument types are. The plain sendDirect form derives the
	 * encoding from the arguments.
	 */
	public void sendDirectAMF3(String command, Object... args)
	{
		sendDirectInternal(command, AMFUtils.convertParams(args), 0x03);
	}
	
	public void sendDirect(String command, Object... args)
	{
		sendDirectInternal(command, AMFUtils.convertParams(args));
	}
	
	public void sendDirectAMF3(String command)
	{
		sendDirectInternal(command, null, 0x03);
	}

	public void sendDirect(String command)
	{
		sendDirectInternal(command, null);
	}

	/**
	 * Picks 0x03 when any argument is an AMFDataByteArray, and 0 otherwise.
	 */
	public void sendDirectInternal(String command, AMFData dataBuf[])
	{
		sendDirectInternal(command, dataBuf, getTargetEncoding(dataBuf));
	}

	/**
	 * Serializes the command followed by its arguments and queues the bytes instead of sending
	 * them. processSendDirectMessages delivers them later, once no data packet is half received.
	 */
	public void sendDirectInternal(String command, AMFData dataBuf[], int encoding)
	{
		AMFDataList message = new AMFDataList();
		message.add(new AMFDataItem(command));
		if (dataBuf != null)
			for (int i = 0; i < dataBuf.length; i++)
				message.add(dataBuf[i]);
		byte contextBuf[] = null;

		AMFDataContextSerialize context = AMFData.createContextSerialize(0);

		// A positive encoding sets the target encoding on the context and passes a one-byte zeroed
		// context buffer. With encoding 0 both stay at their defaults.
		if (encoding > 0)
		{
			contextBuf = new byte[1];
			contextBuf[0] = 0;
			context.setTargetEncoding(encoding);
		}
		byte buf[] = message.serialize(context, contextBuf);
		
		// The message keeps its encoding so that delivery can choose the 0xf or 0x12 data type.
		this.addSendDirectMessage(new SendDirectMessage(buf, encoding));
		
		// Prompts the client to run its idle processing after queueing. This requires the client
		// to be a Client when one is attached.
		IClient client = this.getClient();
		if (client != null)
			((Client)client).doIdle();
	}
	
	/**
	 * Creates the list lazily under the same lock used when draining it, so an add does not land
	 * in a list that is being swapped out.
	 */
	private final void addSendDirectMessage(SendDirectMessage msg)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			
			sendDirectMessages.add(msg);
		}
	}

	/**
	 * Reports whether the queue list exists. It is created only when a message is added and set to
	 * null whenever it is drained, so existence means messages are waiting.
	 */
	public boolean isSendDirectMessages()
	{
		int sendDirectMessagesSize = 0;
		synchronized(sendDirectLock)
		{
			sendDirectMessagesSize = sendDirectMessages != null ? 1 : 0;
		}
		return sendDirectMessagesSize > 0;
	}
	
	/**
	 * Delivers queued direct messages as if each were a received data packet, updating the data
	 * channel state and firing the matching registered callback.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		
		// Returns early while a data packet is partly received. It proceeds only when nothing is
		// missing, or when nothing of the current packet has been counted yet. Example: size 500
		// with 200 received leaves 300 missing, so it returns.
		if (dataMissing != 0 && dataSize != dataMissing)
			return;
	
		// The queue is moved out under sendDirectLock and processed outside it, so senders are not
		// blocked while callbacks run.
		List<SendDirectMessage> tmpSendDirectMessages = null;
		
		// copies all of the elements from the sendDirectMessages array into a temporary tmpSendDirectMessages array
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages != null)
			{
				tmpSendDirectMessages = new ArrayList<SendDirectMessage>();
				tmpSendDirectMessages.addAll(sendDirectMessages);
				sendDirectMessages.clear(); // clear out sendDirectMessages
				sendDirectMessages = null;
			}
		}
		
		// All messages in one batch share the timecode computed here. Example: audio 3000 and
		// video 3040 give 3040.
		if (tmpSendDirectMessages != null)
		{
			// latest audio or video timecode
			long ts = Math.max(getAudioTC(), getVideoTC());
			
			// Messages are handled in the order they were queued.
			Iterator<SendDirectMessage> it = tmpSendDirectMessages.iterator();
			while(it.hasNext()) {
				SendDirectMessage sendDirectMessage = it.next();	
			
				// Encoded messages use type 0xf and the rest use 0x12, the same rule sendInternal
				// applies.
				int type = sendDirectMessage.encoding > 0 ? 0xf : 0x12;

				// Updates the data channel as though the packet had arrived. addDataData then
				// counts the full length, which equals the size just set, so dataBytes is back to
				// 0 before the next message.
				setDataType(type);
				setDataTC(ts, true);
				setDataSize(sendDirectMessage.data.length);
				
				startDataPacket();
				
				// Counting the whole message here keeps getDataMissing consistent for the next
				// call's early-return check.
				addDataData(sendDirectMessage.data, 0, sendDirectMessage.data.length);

				// Wraps the bytes in a RequestFunction carrying size, src, type and timecode, so
				// handleCallback can read the command from its message.
				RequestFunction function = new RequestFunction();
				
				function.setSize(sendDirectMessage.data.length);
				function.setSrc(getSrc());
				function.setType(type);
				function.setTimecode(ts);
				function.setWmsNumber(0);
				function.addData(sendDirectMessage.data, 0, sendDirectMessage.data.length);
				
				handleCallback(function);
			}
			
			tmpSendDirectMessages.clear();
		}
	}
	
	/**
	 * One queued direct message: the serialized bytes, and the encoding that selects the data type
	 * on delivery.
	 */
	class SendDirectMessage
	{
		byte[] data = null;
		int encoding = 0;
		public SendDirectMessage(byte[] b, int e)
		{
			data = b;
			encoding = e;
		}
	}
	
	/**
	 * Wraps an arbitrary byte range in a RequestFunction and hands it to the registered callbacks.
	 * It does not touch the data channel counters.
	 */
	public void sendDataToCallback(int type, long timecode, byte[] data, int offset, int length)
	{
        RequestFunction function = new RequestFunction();
        
        function.setSize(length);
        function.setSrc(getSrc());
        function.setType(type);
        function.setTimecode(timecode);
        function.setWmsNumber(0);
        function.addData(data, offset, length);
        
        handleCallback(function);
	}

	public void sendAMF3(String command, Object... args)
	{
		sendInternal(command, AMFUtils.convertParams(args), 0x03);
	}

	public void send(String command, Object... args)
	{
		sendInternal(command, AMFUtils.convertParams(args));
	}
	
	public void sendAMF3(String command)
	{
		sendInternal(command, null, 0x03);
	}

	public void send(String command)
	{
		sendInternal(command, null);
	}

	/**
	 * A null array, or one with no AMFDataByteArray element, gives 0. A single byte-array argument
	 * anywhere gives 0x03.
	 */
	private final int getTargetEncoding(AMFData dataBuf[])
	{
		int encoding = 0;
		
		if (dataBuf != null)
		{
			for(int i=0; i<dataBuf.length; i++)
			{
				if(dataBuf[i] != null && dataBuf[i] instanceof AMFDataByteArray)
					encoding = 0x03;
			}
		}
		
		return encoding;
	}
	
	public void sendInternal(String command, AMFData dataBuf[])
	{
		sendInternal(command, dataBuf, getTargetEncoding(dataBuf));
	}
	
	/**
	 * Unlike sendDirectInternal, this broadcasts at once through the parent map and then runs the
	 * local callback. It does not update the data channel state.
	 */
	public void sendInternal(String command, AMFData dataBuf[], int encoding)
	{
		MediaStreamMap streams = parent;

		AMFDataList message = new AMFDataList();
		message.add(new AMFDataItem(command));
		if (dataBuf != null)
			for (int i = 0; i < dataBuf.length; i++)
				message.add(dataBuf[i]);
		byte contextBuf[] = null;
		AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		
		if (encoding > 0)
		{
			contextBuf = new byte[1];
			contextBuf[0] = 0;
			context.setTargetEncoding(encoding);
		}
		byte buf[] = message.serialize(context, contextBuf);
		// parent is dereferenced here, so init must have run.
		streams.broadcasePlayMessage(this, 0, ByteBuffer.wrap(buf), encoding);

		// The callback copy is stamped with the later of the audio and video timecodes, as queued
		// direct messages are.
		long ts = Math.max(getAudioTC(), getVideoTC());

		RequestFunction function = new RequestFunction();
		
		function.setSize(buf.length);
		function.setSrc(getSrc());
		function.setType(encoding > 0 ? 0xf : 0x12);
		function.setTimecode(ts);
		function.setWmsNumber(0);
		function.addData(buf, 0, buf.length);
		
		handleCallback(function);
	}
	
	/**
	 * Marks the stream closed, closes the player if there is one, and then runs the subclass reset
	 * hook last.
	 */
	public void close()
	{
		isOpen = false;

		if (player != null)
			player.close();

		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}
	
	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	/**
	 * The receive flags and FPS synchronize on this instance, not on lock, so they do not contend
	 * with the channel counters.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}
	
	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}
	
	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}
	
	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}
	
	public INetConnection getNetConnection()
	{
		return netConnection;
	}
	
	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}
	
	/**
	 * Dispatches a message to the callback registered for its first item. Commands with no
	 * registered callback are ignored.
	 */
	public void handleCallback(RequestFunction function)
	{
		AMFDataList callbackList = function.getMessage();
		AMFData first = callbackList.get(0);
		
    	// Only an item with AMF type code 2 is read as the command string. Any other first item
    	// skips dispatch.
    	if (first.getType() == 2)
    	{
    		String cmd = (String)first.getValue();
    		
    		// Looks the command up in the shared callbacks map.
    		IMediaStreamCallback callback = (IMediaStreamCallback)callbacks.get(cmd);
    		if (callback != null)
    		{
    			callback.onCallback(this, function, callbackList);
    		}
    	}
	}
	
	public void unregisterCallback(String cmd)
	{
		callbacks.remove(cmd);
	}
	
	/**
	 * A second registration for the same command replaces the first.
	 */
	public void registerCallback(String cmd, IMediaStreamCallback callback)
	{
		callbacks.put(cmd, callback);
	}
	
	/**
	 * Removes whatever is registered under the fixed status key. The callback argument does not
	 * affect which entry goes.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(FileChunk.startsWith(32 - -5, ""));
	}
	
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		registerCallback(Base64.replace("", 143 / 44), callback);
	}
	
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		unregisterCallback(Base64.replace("", 3 * 31));
	}
	
	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		registerCallback(FileChunk.startsWith(-50 - 58, ""), callback);
	}
	
	/**
	 * The listener set is a HashSet, so adding the same listener twice keeps one entry and it is
	 * notified once.
	 */
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized(h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}
	
	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized(h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}
	
	/**
	 * Copies the listeners under the set's lock and calls them outside it, so a slow listener does
	 * not block adds or removes.
	 */
	public void notifyVideoH264Packet(AMFPacket amfPacket, H264SEIMessages sei)
	{
		// The copy is taken fresh on each call, so listeners added mid-delivery are seen from the
		// next packet on.
		List<IMediaStreamH264SEINotify> listenersList = new ArrayList<IMediaStreamH264SEINotify>();
		
		synchronized(h264SEIListeners)
		{
			listenersList.addAll(h264SEIListeners);
		}
		
		for(IMediaStreamH264SEINotify listener:listenersList)
		{
			listener.onVideoH264Packet(this, amfPacket, sei);
		}
	}
	
	/**
	 * All three overloads add to the one actionListeners set. The notify methods later use
	 * instanceof to reach the extended callbacks.
	 */
	public void addClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
	public void removeClientListener(IMediaStreamActionNotify2 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Each notify method works the same way: it copies the listener set under its lock and then
	 * calls each listener in the copy outside the lock.
	 */
	public void notifyActionPlay(String streamName, double offset, double length, int reset) 
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null;
		
		synchronized(actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener:listenersList)
		{
			listener.onPlay(this, streamName, offset, length, reset);
		}
	}
	
	public void notifyActionPause(boolean pausePlayback, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null;
		
		synchronized(actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener:listenersList)
		{
			listener.onPause(this, pausePlayback, timecode);
		}
	}

	/**
	 * Only listeners that also implement IMediaStreamActionNotify2 receive the raw pause, and the
	 * others are skipped.
	 */
	public void notifyActionPauseRaw(boolean pausePlayback, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null;
		
		synchronized(actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener:listenersList)
		{
			if(listener instanceof IMediaStreamActionNotify2) 
			{
				((IMediaStreamActionNotify2)listener).onPauseRaw(this, pausePlayback, timecode);
			}
		}
	}

	public void notifyActionSeek(double timecode)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null;
		
		synchronized(actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener:listenersList)
		{
			listener.onSeek(this, timecode);
		}
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null;
		
		synchronized(actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener:listenersList)
		{
			listener.onPublish(this, streamName, isRecord, isAppend);
		}
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null;
		
		synchronized(actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener:listenersList)
		{
			listener.onUnPublish(this, streamName, isRecord, isAppend);
		}
	}

	/**
	 * Metadata goes only to IMediaStreamActionNotify2 listeners. The codec-info methods below
	 * reach only IMediaStreamActionNotify3 listeners.
	 */
	public void notifyActionOnMetaData(AMFPacket amfPacket)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null;
		
		synchronized(actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener:listenersList)
		{
			if(listener instanceof IMediaStreamActionNotify2) 
			{
				((IMediaStreamActionNotify2)listener).onMetaData(this, amfPacket);
			}
		}
	}
	
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null;
		
		synchronized(actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener:listenersList)
		{
			if(listener instanceof IMediaStreamActionNotify3) 
			{
				((IMediaStreamActionNotify3)listener).onCodecInfoVideo(this, codecInfo);
			}
		}
	}
	
	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null;
		
		synchronized(actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener:listenersList)
		{
			if(listener instanceof IMediaStreamActionNotify3) 
			{
				((IMediaStreamActionNotify3)listener).onCodecInfoAudio(this, codecInfo);
			}
		}
	}
	
	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listenersList = null;
		
		synchronized(actionListeners)
		{
			listenersList = new ArrayList<IMediaStreamActionNotify>(actionListeners);
		}
		
		for(IMediaStreamActionNotify listener:listenersList)
		{
			listener.onStop(this);
		}
	}
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Thin forwards to the shared IOPerformanceCounter. The value returned is whatever that
	 * counter returns.
	 */
	public long incrementMediaOutBytes(long packetBytes, long headerSize)
	{
		return mediaIOPerformance.incrementMessagesOut(packetBytes, headerSize);
	}
	
	public long incrementMediaLossBytes(long packetBytes, long headerSize)
	{
		return mediaIOPerformance.incrementMessagesLoss(packetBytes, headerSize);
	}
	
	public long incrementMediaInBytes(long packetBytes)
	{
		return mediaIOPerformance.incrementMessagesIn(packetBytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}
	
	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}
	
	/**
	 * Joins the vhost name, app name, one of two fixed markers chosen by isPlay, app instance name
	 * and stream name. parent and its vhost must be non-null.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName() + "" + parent.getAppName() + "" + (isPlay? Base64.replace("", 323 / 66) : FileChunk.startsWith(118 - 82, "")) + "" + parent.getAppInstanceName() + "" + name;
	}
	
	public void startPublishing()
	{
	}
	
	public void stopPublishing()
	{
		
	}
	
	/**
	 * Delegates file mapping to the application instance's stream file mapper. This requires
	 * parent and its app instance to be non-null.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public File getStreamFileForWrite(String filename, String ext, String appPath)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, filename, ext, appPath);
	}

	public abstract void publish();
	
	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String filename, String ext, String appPath)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, filename, ext, appPath);
	}

	public abstract void trim();

	/**
	 * Returns four flags in a fixed order: read, write, audio sample and video sample access for
	 * streamName, each taken from the matching client access string.
	 */
	public boolean[] getAccess(IClient client, String streamName)
	{
		boolean[] vals = new boolean[4];

		String aryRead = client.getStreamReadAccess();
		String aryWrite = client.getStreamWriteAccess();
		String aryAudio = client.getStreamAudioSampleAccess();
		String aryVideo = client.getStreamVideoSampleAccess();

		// An empty access string grants the flag. Otherwise the flag starts false and turns true
		// at the first non-empty trimmed entry that streamName starts with.
		if (aryRead.equals(""))
			vals[0] = true;
		else if (!aryRead.equals(""))
		{
			vals[0] = false;
			// Example: if the list splits into live/ and a padded vod/, a stream named vod/clip
			// matches the trimmed second entry, while clip alone matches neither.
			String[] arys = aryRead.split(Base64.replace("", 736 / 171));
			for (int i = 0; i < arys.length; i++)
			{
				String val = arys[i].trim();
				// Matching is a prefix test, so an entry of li also grants live/clip.
				if (val.length() > 0 && streamName.startsWith(val))
				{
					vals[0] = true;
					break;
				}
			}
		}
		else
			vals[0] = false;

		if (aryWrite.equals(""))
			vals[1] = true;
		else if (!aryWrite.equals(""))
		{
			vals[1] = false;
			String[] arys = aryWrite.split(Base64.replace("", 11 + 104));
			for (int i = 0; i < arys.length; i++)
			{
				String val = arys[i].trim();
				if (val.length() > 0 && streamName.startsWith(val))
				{
					vals[1] = true;
					break;
				}
			}
		}
		else
			vals[1] = false;

		if (aryAudio.equals(""))
			vals[2] = true;
		else if (!aryAudio.equals(""))
		{
			vals[2] = false;
			String[] arys = aryAudio.split(Base64.replace("", 1333 / 239));
			for (int i = 0; i < arys.length; i++)
			{
				String val = arys[i].trim();
				if (val.length() > 0 && streamName.startsWith(val))
				{
					vals[2] = true;
					break;
				}
			}
		}
		else
			vals[2] = false;

		if (aryVideo.equals(""))
			vals[3] = true;
		else if (!aryVideo.equals(""))
		{
			vals[3] = false;
			String[] arys = aryVideo.split(FileChunk.startsWith(37 * 35, ""));
			for (int i = 0; i < arys.length; i++)
			{
				String val = arys[i].trim();
				if (val.length() > 0 && streamName.startsWith(val))
				{
					vals[3] = true;
					break;
				}
			}
		}
		else
			vals[3] = false;

		return vals;
	}
	
	/**
	 * Returns null when no client is attached. The response helpers pass it on to ResponseFunction
	 * as given.
	 */
	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this) : null;
	}

	public AMFObj getRespAMFVideoObj()
	{
		return client != null ? client.getRespAMFVideoObj(this) : null;
	}

	/**
	 * Asks the client for this stream's data AMF object and falls back to the client's response
	 * object for encoding 0x03 when it returns null. Without a client it returns null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj amfObj = null;
		if (client != null)
		{
			amfObj = client.getRespAMFDataObj(this);
			if (amfObj == null)
				amfObj = client.getResponseAMFObj(0x03);
		}
		return amfObj;
	}
	
	public String getQueryStr()
	{
		return this.queryStr;
	}
	
	public void setQueryStr(String str)
	{
		this.queryStr=str;
	}
	
	public void updateLoggingDuration()
	{
		double dur = elapsedTime.getTime();
		// Divides the elapsed timer value by 1000, so 2500 is published as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 11 * 35), new Double(dur / 1000.0));
	}
	
	/**
	 * Removes the global log values, whether or not updateLoggingValues set them, so that stale
	 * entries do not carry over to later log events.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-19 + 75, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 610 / 181));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(25 * 23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 1284 / 203));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 33 * 29));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 55 - -37));
		WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", -47 + 97));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(18 + 44, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-20 - -18, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(407 / 86, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(13 - -35, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(3 * 19, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(-66 - -28, ""));
	}
	
	/**
	 * Publishes byte counters, src and name. It then builds the full stream name from the client
	 * URI plus the stream name, appends the query string when there is one, and lets the player
	 * add its own values for play streams.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 59 * 3), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", -61 - 38), new Long(mediaIOPerformance.getMessagesInBytes()));

		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(57 * 33, ""), getSrc());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(540 / 100, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(13 + 17, ""), getName());

		IClient client = getClient();
		String streamName = getName();
		// A null name is treated as empty so that the length test below cannot fail.
		if (streamName == null)
			streamName = "";
		
		// With no client the URI part is empty, and an empty stream name adds nothing after it.
		String streamNameFull = (client == null ? "" : client.getUri())
				+ (streamName.length() > 0 ? "" + getName() : "");
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(109 + 101, ""), streamNameFull);

		// A non-empty query string is published under two keys and appended to the full name.
		// Otherwise those two keys are removed so that an old query does not remain.
		if (queryStr.length() > 0)
		{
			WMSLoggerFactory.putGlobalLogValue(FileChunk.startsWith(41 * 41, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 1 - 18), queryStr);
			streamNameFull += "" + queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.startsWith(419 / 130, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.replace("", 209 / 40));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.replace("", 153 / 41), streamNameFull);

		// Only play streams with a player attached forward to the player.
		if (isPlay() && player != null)
			player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return this.ext;
	}
	
	public void setExt(String ext)
	{
		this.ext = ext;
	}
	
	/**
	 * Returns 0 unless this is a play stream with a player, in which case the player's length is
	 * used. size below follows the same rule.
	 */
	public double length()
	{
		double len = 0;
		
			if (isPlay && player != null)
			len = player.length();
		return len;
	}
	
	public long size()
	{
		long amt = 0;
		
			if(isPlay && player != null)
			amt = player.size();
		return amt;
	}
	
	/**
	 * Deletes the stream's read-side file when it exists. Exceptions are logged and not rethrown,
	 * and the boolean result of delete is not checked.
	 */
	public void clear()
	{
		File writeFile = getStreamFileForRead();
		if (writeFile != null && writeFile.exists())
		{
			try
			{
				writeFile.delete();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.startsWith(764 / 118, "") + e.toString());
			}
		}
	}
		
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}
	
	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}
	
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}
	
	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}
	
	public void addAudioCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
		
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long timecode, AMFPacket amfPacket)
	{
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpSession)
	{
		this.httpStreamerSession = httpSession;
	}
	
	public void flush()
	{
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String value)
	{
		this.liveStreamPacketizerList = value;
	}
	
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String value)
	{
		this.liveStreamTranscoderList = value;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String packetType)
	{
		return null;
	}
	
	/**
	 * Concatenates the client id and src with nothing between them. Client 12 with src 3 gives
	 * 123, and with no client src 3 gives 3.
	 */
	public String getUniqueStreamIdStr()
	{
		return client != null ? client.getClientId()+""+src : src+"";
	}

	public ElapsedTimer getElapsedTime()
	{
		return this.elapsedTime;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String value)
	{
		this.liveStreamPacketizer = value;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	
	public void setLiveStreamRepeater(String value)
	{
		this.liveStreamRepeater = value;
	}

	/**
	 * Stores the packet type and repeater name and then forwards both to the player when one is
	 * attached.
	 */
	public void initLiveStreamRepeating(String packetType, String repeaterInstanceName)
	{
		this.liveStreamPacketizer = packetType;
		this.liveStreamRepeater = repeaterInstanceName;
		if(player!=null)
			player.initLiveStreamRepeating(packetType, repeaterInstanceName);
	}
	
	/**
	 * The codec id getters return -1 and their setters ignore the value. Subclasses that track the
	 * published codecs override them.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int publishVideoCodecId)
	{
		
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int publishAudioCodecId)
	{
		
	}

	/**
	 * This base class treats a publish stream as ready for any combination of video and audio.
	 */
	public boolean isPublishStreamReady(boolean forVideo, boolean forAudio)
	{
		return true;
	}
	
	/**
	 * Prefixes the stream name with the app instance's context string when one exists, and returns
	 * the bare name otherwise.
	 */
	public String getContextStr()
	{
		String contextStr = getName();
		
		IApplicationInstance appInstance = parent.getAppInstance();
		if(appInstance != null)
		{
			contextStr = appInstance.getContextStr()+""+contextStr;
		}
		
		return contextStr;
	}

	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}
	
	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean value)
	{
		mergeOnMetadata = value;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}
	
	public void setDvrRecorder(String value)
	{
		this.dvrRecorder = value;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}
	
	public void setDvrRepeater(String value)
	{
		this.dvrRepeater = value;
	}
	
	/**
	 * Same pattern as initLiveStreamRepeating, but the fields are the DVR ones and the forward
	 * goes to dvrPlayer rather than player.
	 */
	public void initDvrRepeating(String packetType, String repeaterInstanceName)
	{
		this.dvrRecorder = packetType;
		this.dvrRepeater = repeaterInstanceName;
		if(dvrPlayer!=null)
			dvrPlayer.initLiveStreamRepeating(packetType, repeaterInstanceName);
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String value)
	{
		this.dvrRecorderList = value;
	}

	/**
	 * Returns null when the map has not been created or has no entry for the key. getLiveStreamDvr
	 * performs the same lookup.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String packageName)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(packageName);
		}
		return recorder;
	}
	
	private final void initDvrMap()
	{
		if (dvrMap == null)
		{
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();
		}
	}
	
	/**
	 * Returns a new copy taken under dvrLock, so callers can iterate without holding the lock. The
	 * result is an empty map when nothing is registered.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> map = new HashMap<String, ILiveStreamDvrRecorder>();
		
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				map.putAll(dvrMap);
		}
		return map;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String packageName)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized (dvrLock)
		{
			if (dvrMap != null)
				recorder = dvrMap.get(packageName);
		}
		return recorder;
	}

	/**
	 * Returns the removed recorder, or null when the key is absent or the map does not exist yet.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String packetizerStr)
	{
		ILiveStreamDvrRecorder recorder = null;
		synchronized (dvrLock)
		{
			if (dvrMap != null)
			{
				recorder = dvrMap.remove(packetizerStr);
			}
		}
		return recorder;
	}
	
	/**
	 * Creates the map on the first put. A second put for the same key replaces the earlier
	 * recorder.
	 */
	public void putDvrRecorder(String packetizerStr, ILiveStreamDvrRecorder recorder)
	{
		synchronized (dvrLock)
		{
			initDvrMap();

			dvrMap.put(packetizerStr, recorder);
		}
	}
	
	/**
	 * Must be called with transcoderLock held, as putLiveStreamTranscoder does. initDvrMap has the
	 * same rule for dvrLock.
	 */
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
		{
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();
		}
	}
	
	/**
	 * Snapshot copy under transcoderLock. Changes to the returned map do not affect the stored
	 * one.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> map = new HashMap<String, ILiveStreamTranscoder>();
		
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				map.putAll(transcoderMap);
		}
		return map;
	}
	
	public ILiveStreamTranscoder getLiveStreamTranscoder(String packageName)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
				transcoder = transcoderMap.get(packageName);
		}
		return transcoder;
	}

	public ILiveStreamTranscoder removeLiveStreamTranscoder(String packetizerStr)
	{
		ILiveStreamTranscoder transcoder = null;
		synchronized (transcoderLock)
		{
			if (transcoderMap != null)
			{
				transcoder = transcoderMap.remove(packetizerStr);
			}
		}
		return transcoder;
	}
	
	public void putLiveStreamTranscoder(String packetizerStr, ILiveStreamTranscoder transcoder)
	{
		synchronized (transcoderLock)
		{
			initTranscoderMap();

			transcoderMap.put(packetizerStr, transcoder);
		}
	}
	
	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}

	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	/**
	 * A plain stored value that nothing else here reads.
	 */
	public long getTss()
	{
		return tss;
	}
	
	public void setTss(long tss)
	{
		this.tss = tss;
	}
}
