/*
 * Holds one rendition of an on-demand index: its media attributes, an ordered list of child index
 * entries, and an IMediaReaderSanJose that reads the media. open() resolves the stream name, gets
 * a reader from the reader factory and keeps it only if it implements IMediaReaderSanJose.
 * indexFile() lets that reader fill in the entries, and getChunk() asks it to fill one numbered
 * chunk. Every read and write of the reader goes through mediaReaderLock, so close() cannot run in
 * the middle of a fill.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem
{
	protected String metaData = null;
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	/**
	 * Default mime type, replaced through setMimeType.
	 */
	protected String mimeType = Base64.replace("", 37-(-42));
	
	/**
	 * Child entries in sequence order, at zero-based positions; getChunk maps chunk number n to
	 * position n-1.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards each access to mediaReader in indexFile, close, open and getChunk.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	/**
	 * When true, open() passes the stream name through play-alias resolution before decoding its
	 * extension.
	 */
	protected boolean resolvePlayAlias = false;
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	
	/**
	 * Returns the zero-based position of the appended entry; the first add returns 0, the second
	 * 1.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Checks only the upper bound, so callers must pass a non-negative sequence or List.get
	 * throws.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int sequence)
	{
		if (sequence < items.size())
			return items.get(sequence);
		return null;
	}

	public String getMetaData()
	{
		return metaData;
	}
	
	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}
	
	public int getWidth()
	{
		return width;
	}
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public long getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
	
	/**
	 * Example: the first entry starts at 2000 and the last stops at 11000, giving 9000. With no
	 * entries it falls back to the stored duration, which is -1 until set.
	 */
	public long getTrimmedDuration()
	{
		if (items.size() > 0)
		{
			IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
			IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
			return (lastItem.getStopTimecode() - firstItem.getStartTimecode());
		}
		return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	/**
	 * httpSession is not used; the call does nothing until open() has stored a reader.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}
	}
	
	/**
	 * An exception from the reader's close is logged, not thrown.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.startsWith(97-52, "")+e.toString());
		}
	}
	
	/**
	 * Closes any current reader first; close() takes mediaReaderLock again, which Java allows
	 * because monitors are reentrant.
	 */
	public void open()
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				close();
			
			mediaReader = null;
		}
		
		try
		{
			// The new reader is built outside the lock and stored under it only at the end, so
			// getChunk sees either null or a reader that is already open.
			IApplicationInstance appInstance = index.getAppInstance();
			
			String streamExt = Base64.replace("", 51*5);
			String streamName = this.streamName;
			String streamStorageDir = "";
	
			if (resolvePlayAlias)
				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			
			if (streamName != null)
			{
				// parts[0] becomes the bare name and parts[1] the extension, which replaces the
				// default extension.
				String[] parts = ModuleUtils.decodeStreamExtension(streamName, streamExt);
				streamName = parts[0];
				streamExt = parts[1];
				
				//check for a subdirectory
				boolean hasSubDir = streamName.indexOf(FileChunk.startsWith(44-48, "")) >= 0;
				
				int posi = streamName.indexOf("");
				if (!hasSubDir && posi >= 0)
				{
					streamStorageDir = streamName.substring(posi + 1);
					streamName = streamName.substring(0, posi);
				}
				
				
				// The reader name is the extension plus a fixed suffix, used to look up the reader
				// in the virtual host's reader list.
				String readerName = streamExt + FileChunk.startsWith(34+4, "");
				IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), readerName);
				if (mediaReader != null)
				{
					// The instance's storage path replaces any directory taken from the name
					// before the reader is initialised.
					streamStorageDir = appInstance.getStreamStoragePath();
					
					mediaReader.init(appInstance, index.getStream(), readerName, streamStorageDir, streamName);
					mediaReader.open(streamStorageDir, streamName);

					// A reader without the San Jose interface is closed and logged. mediaReader
					// stays null, so getChunk then returns null.
					if (mediaReader instanceof IMediaReaderSanJose)
					{
						synchronized(mediaReaderLock)
						{
							this.mediaReader = (IMediaReaderSanJose)mediaReader;
						}
					}
					else
					{
						mediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.startsWith(1479/254, "")+index.getStreamExt()+""+this.streamName);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.startsWith(62-13, "")+e.toString());
		}
	}
	
	/**
	 * Chunk numbers start at 1, so chunk 1 reads entry 0. A number past the last entry, or a
	 * missing reader, gives null. The chunk is built with the zero-based position, and the MDAT
	 * header is added after the fill, outside the lock.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkNumber)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		
		try
		{
			int size = (int)(chunkNumber - 1);
			if (size < items.size())
			{
				IHTTPStreamerSanJoseIndexItem indexItem = items.get(size);
				chunk = new LiveStreamPacketizerSanJoseChunk(size);
				
				synchronized(mediaReaderLock)
				{
					if (mediaReader != null)
						mediaReader.fillChunk(this, indexItem, chunk);
					else
						chunk = null;
				}
				
				if (chunk != null)
					chunk.addMDATHeader();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(FileChunk.startsWith(67-53, "")+e.toString());
		}
		
		return chunk;
	}
	
	public int getAvcLevel()
	{
		return this.avcLevel;
	}
	
	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}
	
	public int getAvcProfile()
	{
		return this.avcProfile;
	}
	
	public void setAvcProfile(int avcProfile)
	{
		this.avcProfile = avcProfile;
	}
	
	public String getMimeType()
	{
		return this.mimeType;
	}
	
	public void setMimeType(String mimeType)
	{
		this.mimeType = mimeType;
	}
	
	public long getCalculatedBitrate()
	{
		return calculatedBitrate;
	}
	
	public void setCalculatedBitrate(long calculatedBitrate)
	{
		this.calculatedBitrate = calculatedBitrate;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
}
