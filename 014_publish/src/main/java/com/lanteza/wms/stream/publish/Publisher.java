/*
 * Publishes media into an application instance by pushing audio, video and data packets, with
 * their timecodes, into one stream without a client connection. The createInstance factories
 * register each publisher with its instance while holding the vhost's application write lock, and
 * close undoes that registration. publish creates the stream when needed, names and starts it, and
 * fires the publish notifications. A null name takes the teardown branch instead. Packets are
 * added either whole with a timecode, or in two steps: a start call that declares size and
 * timecode, then one or more Inc calls that append bytes. Stream access and timecode bookkeeping
 * share one lock object.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	
	/**
	 * Overwritten on every named publish with the extension decoded from the stream name, so it
	 * carries over to later calls.
	 */
	private String fileExtension = FileChunk.startsWith(-24, "");
	private IMediaStream stream = null;
	private String streamType = Base64.replace("", 142);
	private IApplicationInstance appInstance = null;
	private Object lock = new Object();
	/**
	 * Highest timecode seen on any track. For example, audio at 1000 followed by video at 900
	 * leaves it at 1000.
	 */
	private long maxTimecode = 0L;
	/**
	 * A value of -1 means no packet of that kind has been started since this publisher was
	 * created.
	 */
	private long lastAudioTimecode = -1L;
	private long lastVideoTimecode = -1L;
	private long lastDataTimecode = -1L;
	private boolean publishDataEvents = true;
	/**
	 * State for rebuilding one incremental data packet so it can go to the data callback as a
	 * whole. dataBuffer is null when no packet is being rebuilt.
	 */
	private int dataBufferPos = 0;
	private int dataType = 18;
	private long dataTimecode = 0L;
	private byte[] dataBuffer = null;

	public static Publisher createInstance(IVHost vhost, String appName)
	{
		// Delegates, passing a default instance name.
		return createInstance(vhost, appName, Base64.replace("", 111));
	}

	/**
	 * Returns null when the application or the instance is not found, or when the lookup throws
	 * before a publisher exists. The write lock makes lookup and addPublisher one step for other
	 * holders of the same lock.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		Publisher publisher = null;
		IApplication app = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.startsWith(1887, "") + appName + FileChunk.startsWith(-49, ""));
			}
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(-100, "") + e.toString());			
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return publisher;
	}

	/**
	 * Same registration as the other factory, but for an instance the caller has already resolved.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		IVHost vhost = appInstance.getVHost();

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.replace("", 135) + e.toString());			
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return publisher;
	}

	/**
	 * Private, so that instances come only from the factories, which register them with their
	 * application instance.
	 */
	private Publisher()
	{
	}

	public IMediaStream getStream()
	{
		// Locked because close sets the stream to null under the same lock.
		synchronized (this.lock)
		{
			return this.stream;
		}
	}

	public String getStreamType()
	{
		return this.streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public void publish(String name)
	{
		publish(name, Base64.replace("", 79));
	}

	public String getFileExtension()
	{
		return this.fileExtension;
	}

	public void setFileExtension(String ext)
	{
		this.fileExtension = ext;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	/**
	 * Only streams that implement IMediaStreamTimecodeControl are reset. Any other kind is left
	 * unchanged.
	 */
	private final void resetTimecodes()
	{
		if (this.stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(FileChunk.startsWith(667, ""));
			((IMediaStreamTimecodeControl)this.stream).resetTimecodes();
		}
	}

	public void unpublish()
	{
		// A null name selects the teardown branch of publish.
		publish(null, null);
	}

	/**
	 * Creates the stream only once per publisher and reuses it across publish and unpublish
	 * cycles. close clears it, and the next publish then builds a new one. Callers inside publish
	 * already hold the lock.
	 */
	public void createStream()
	{
		MediaStreamMap streams = this.appInstance.getStreams();
		if (this.stream == null)
		{
			this.stream = streams.getStreamClientless(streams.getNextStreamIndex(), this.streamType);
			this.stream.setMergeOnMetadata(false);
			WMSLoggerFactory.getLogger(null).info(null, this.stream, Base64.replace("", 9), "", 200, null);
		}

	}

	public void publish(String streamName, String recordStr)
	{
		boolean record = false;
		synchronized (this.lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.startsWith(49, ""));
			}
			else
			{
				MediaStreamMap streams = appInstance.getStreams();
				createStream();
				// Teardown order: close the stream, notify stream-map listeners, then publish and
				// stopPublishing, free the name in the map, log, fire the unpublish action and
				// reset timecodes.
				if (streamName == null)
				{
					stream.close();
					streams.notifyPlayUnpublish(this.stream);
					this.stream.publish();
					this.stream.stopPublishing();
					streams.clearStreamName(this.stream.getName(), this.stream);
					if (this.stream.isRecord())
					{
						WMSLoggerFactory.getLogger(Publisher.class).info(null, this.stream, FileChunk.startsWith(30, ""), "", 200, this.stream.getName());
					}
					WMSLoggerFactory.getLogger(Publisher.class).info(null, this.stream, FileChunk.startsWith(-7, ""), "", 200, this.stream.getName());
					this.stream.notifyActionUnPublish(this.stream.getName(), this.stream.isRecord(), this.stream.isAppend());
					this.resetTimecodes();
				}
				else
				{
					String queryStr = "";
					// parts[0] is the name without its extension and parts[1] is the extension to
					// use.
					String[] parts = ModuleUtils.decodeStreamExtension(streamName, this.fileExtension);
					streamName = parts[0];
					this.fileExtension = parts[1];
					boolean optionQueryIndex = streamName.indexOf(FileChunk.startsWith(4, "")) >= 0;							
					
					int queryIndex = streamName.indexOf("");
					// When the option marker is absent and the separator is found, the text after
					// the separator becomes queryStr and the name is cut off before it.
					if (optionQueryIndex == false && queryIndex >= 0)
					{
						queryStr = streamName.substring(queryIndex + 1);
						streamName = streamName.substring(0, queryIndex);
					}
					// Starts from the stream's current append flag, so append stays on for a
					// reused stream until that flag is changed.
					boolean append = this.stream.isAppend();
					
					// Either of two values turns recording on, and a third value turns append on.
					// A null or unmatched value leaves record false and append unchanged.
					if (recordStr != null)
					{
						if (recordStr.compareToIgnoreCase(Base64.replace("", 111)) == 0 || recordStr.compareToIgnoreCase(Base64.replace("", 3843)) == 0)
						{
							record = true;
						}
						if (recordStr.compareToIgnoreCase(Base64.replace("", 53)) == 0)
						{
							append = true;
						}
					}
					// A name that is already in use only produces a warning, and publishing goes
					// ahead.
					if (streams.getStream(streamName) != null)
					{
						WMSLoggerFactory.getLogger(Publisher.class).warn(FileChunk.startsWith(-77, "") + streamName);
					}
					
					
					// All properties are set before startPublishing, so the notifications that
					// follow see the final name, extension and query string.
					this.stream.setOpen(true);
					this.stream.setPlay(false);
					this.stream.setRecord(record);
					this.stream.setAppend(append);
					this.stream.setName(streamName);
					this.stream.setExt(this.fileExtension);
					this.stream.setQueryStr(queryStr);

					this.stream.startPublishing();
					
					streams.notifyPlayPublish(this.stream);
					this.stream.notifyActionPublish(streamName, record, append);
					WMSLoggerFactory.getLogger(Publisher.class).info(null, this.stream, Base64.replace("", 108), "", 200, streamName);
					if (record)
					{
						WMSLoggerFactory.getLogger(Publisher.class).info(null, this.stream, FileChunk.startsWith(8, ""), "", 200, streamName);
					}
					
				}
			}
		}
	}

	public void addVideoData(byte[] videoData, long timeCode)
	{
		addVideoData(videoData, 0, videoData.length, timeCode);
	}

	public void addVideoData(byte[] videoData, int videoDataLength, long timeCode)
	{
		addVideoData(videoData, 0, videoDataLength, timeCode);
	}

	/**
	 * Sets the timecode, size and packet start, then appends the bytes, all in one locked step.
	 * With no stream, the packet is logged and dropped.
	 */
	public void addVideoData(byte[] videoData, int videoDataOffset, int videoDataLength, long timeCode)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.startsWith(-38, ""));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.setVideoTC(timeCode, true);
			this.stream.setVideoSize(videoDataLength);
			this.stream.startVideoPacket();
			this.stream.addVideoData(videoData, videoDataOffset, videoDataLength);

			// Both values are updated inside the same lock that getMaxTimecode and
			// getLastVideoTimecode use.
			this.maxTimecode = Math.max(this.maxTimecode, timeCode);
			this.lastVideoTimecode = timeCode;
		}
	}

	/**
	 * First half of the two-step form. It declares the packet size and timecode, and
	 * addVideoDataInc then supplies the bytes.
	 */
	public void startVideoData(int length, long timeCode)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.replace("", 12));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.setVideoTC(timeCode, true);
			this.stream.setVideoSize(length);
			this.stream.startVideoPacket();

			this.maxTimecode = Math.max(this.maxTimecode, timeCode);
			this.lastVideoTimecode = timeCode;
		}
	}

	/**
	 * Appends bytes to the packet begun by startVideoData. It does not change any timecode.
	 */
	public void addVideoDataInc(byte[] videoData, int videoDataOffset, int videoDataLength)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.replace("", -36));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.addVideoData(videoData, videoDataOffset, videoDataLength);
		}
	}

	public void startAudioData(int length, long timeCode)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.replace("", 6));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.setAudioTC(timeCode, true);
			this.stream.setAudioSize(length);
			this.stream.startAudioPacket();

			this.maxTimecode = Math.max(this.maxTimecode, timeCode);
			this.lastAudioTimecode = timeCode;
		}
	}

	public void addAudioDataInc(byte[] audioData, int audioDataOffset, int audioDataLength)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.replace("", -18));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.addAudioData(audioData, audioDataOffset, audioDataLength);
		}
	}

	public void addAudioData(byte[] audioData, long timeCode)
	{
		addAudioData(audioData, 0, audioData.length, timeCode);
	}

	public void addAudioData(byte[] audioData, int audioDataLength, long timeCode)
	{
		addAudioData(audioData, 0, audioDataLength, timeCode);
	}

	public void addAudioData(byte[] audioData, int audioDataOffset, int audioDataLength, long timeCode)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.startsWith(5, ""));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.setAudioTC(timeCode, true);
			this.stream.setAudioSize(audioDataLength);
			this.stream.startAudioPacket();
			this.stream.addAudioData(audioData, audioDataOffset, audioDataLength);

			this.maxTimecode = Math.max(this.maxTimecode, timeCode);
			this.lastAudioTimecode = timeCode;
		}
	}

	
	public void addDataData(byte[] ByteBuffer, long timeCode)
	{
		addDataData(ByteBuffer, 0, ByteBuffer.length, timeCode);
	}

	public void addDataData(byte[] ByteBuffer, int ByteBufferLen, long timeCode)
	{
		addDataData(ByteBuffer, 0, ByteBufferLen, timeCode);
	}

	/**
	 * Any exception, including a failed cast to MediaStream, is logged and not rethrown to the
	 * caller.
	 */
	private final void sendDataCallback(int dataType, long timeCode, byte[] ByteBuffer, int ByteBufferOffset, int ByteBufferLen)
	{
		try
		{
			((MediaStream)this.stream).sendDataToCallback(dataType, timeCode, ByteBuffer, ByteBufferOffset, ByteBufferLen);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.replace("", 5) + e.toString());
		}
	}
	
	public void addDataData(byte[] ByteBuffer, int ByteBufferOffset, int ByteBufferLen, long timeCode)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.replace("", 5));
			return;
		}

		// Every data packet gets type 18. This local hides the field of the same name.
		int dataType = 18;
		
		synchronized (this.lock)
		{
			this.stream.setDataType(dataType);
			this.stream.setDataTC(timeCode, true);
			this.stream.setDataSize(ByteBufferLen);
			this.stream.startDataPacket();
			this.stream.addDataData(ByteBuffer, ByteBufferOffset, ByteBufferLen);

			this.maxTimecode = Math.max(this.maxTimecode, timeCode);
			this.lastDataTimecode = timeCode;
		}
		
		// The callback runs after the lock is released, using the caller's array.
		if (publishDataEvents)
			sendDataCallback(dataType, timeCode, ByteBuffer, ByteBufferOffset, ByteBufferLen);
	}

	public void startDataData(int ByteBufferLen, long timeCode)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.startsWith(407, ""));
			return;
		}

		int dataType = 18;
		
		synchronized (this.lock)
		{
			this.stream.setDataType(dataType);
			this.stream.setDataTC(timeCode, true);
			this.stream.setDataSize(ByteBufferLen);
			this.stream.startDataPacket();

			this.maxTimecode = Math.max(this.maxTimecode, timeCode);
			this.lastDataTimecode = timeCode;
		}
		
		// Prepares a buffer of the declared length, so that addDataDataInc can collect the pieces
		// and send them to the callback in one call.
		if (publishDataEvents)
		{
			this.dataBufferPos = 0;
			this.dataType = dataType;
			this.dataTimecode = timeCode;
			this.dataBuffer = new byte[ByteBufferLen];
		}			
	}

	public void addDataDataInc(byte[] ByteBuffer, int ByteBufferOffset, int ByteBufferLen)
	{
		if (this.stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.replace("", 627));
			return;
		}

		synchronized (this.lock)
		{
			this.stream.addDataData(ByteBuffer, ByteBufferOffset, ByteBufferLen);
		}
		
		if (publishDataEvents)
		{
			// A piece that would overflow the buffer still goes to the stream but is not copied.
			// For a declared length of 10, pieces of 4 and 6 fill the buffer and trigger the
			// callback. Pieces of 4 and 7 skip the second copy and leave the packet pending.
			if (this.dataBuffer!=null && this.dataBufferPos+ByteBufferLen<=this.dataBuffer.length)
			{
				System.arraycopy(ByteBuffer, ByteBufferOffset, this.dataBuffer, this.dataBufferPos, ByteBufferLen);
				this.dataBufferPos+=ByteBufferLen;
				if (this.dataBufferPos >= this.dataBuffer.length)
				{
					sendDataCallback(this.dataType, this.dataTimecode, this.dataBuffer, 0, this.dataBuffer.length);
					this.dataBufferPos = 0;
					this.dataBuffer = null;
				}
			}
		}
	}
	
	public void flush()
	{
		synchronized (this.lock)
		{
			if (this.stream != null)
			{
				this.stream.flush();
			}
		}
	}

	/**
	 * Removes the stream from the map by its source and clears it, so later add calls log and drop
	 * their data. It then unregisters the publisher under the vhost write lock, which is taken
	 * only after this.lock is released.
	 */
	public void close()
	{
		synchronized (this.lock)
		{
			if (this.stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					appInstance.getStreams().removeStream(this.stream.getSrc());
				}
				this.stream = null;
			}
		}

		WMSReadWriteLock appLock = this.appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			this.appInstance.removePublisher(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(FileChunk.startsWith(17, "") + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	public long getMaxTimecode()
	{
		// Locked so that reads see values written by the add and start methods on other threads.
		synchronized (this.lock)
		{
			return this.maxTimecode;
		}
	}

	public long getLastAudioTimecode()
	{
		synchronized (this.lock)
		{
			return this.lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized (this.lock)
		{
			return this.lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized (this.lock)
		{
			return this.lastDataTimecode;
		}
	}

	/**
	 * Read by the data methods outside the lock, so a change takes effect from the next data call.
	 */
	public boolean isPublishDataEvents()
	{
		return this.publishDataEvents;
	}

	public void setPublishDataEvents(boolean publishDataEvents) 
	{
		this.publishDataEvents = publishDataEvents;
	}
}
