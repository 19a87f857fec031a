/*
 * Serves a stored media file as a Cupertino VOD index. init wraps the named file in a disconnected
 * stream and reads encryption settings, open builds a media reader for it, indexFile has that
 * reader fill the index items and then gives each item its encryption info, and fillChunk fills
 * one item's chunk with ID3 frames and encryption applied. The reader is shared by these calls and
 * guarded by one lock. Whenever the reader is null, the fill and index steps do nothing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;

public class HTTPStreamerCupertinoIndexFile extends HTTPStreamerCupertinoIndexBase
{	
	/**
	 * Set only by open, and only when the factory's reader implements IMediaReaderCupertino. Read
	 * or replaced only while holding lock.
	 */
	private IMediaReaderCupertino mediaReader = null;
	/**
	 * Guards mediaReader across open, close, indexFile and fillChunk, which may run on different
	 * threads.
	 */
	private Object lock = new Object();
	private String encUrlPrefix = null;
	private String encKeyPath = null;
	/**
	 * Two header/footer pairs. fillChunk and getID3Bitrate pick the Audio pair when
	 * isID3TimedMetadata is true and this pair otherwise.
	 */
	private ID3Frames id3Header = new ID3Frames();
	private ID3Frames id3Footer = new ID3Frames();
	private ID3Frames id3HeaderAudio = new ID3Frames();
	private ID3Frames id3FooterAudio = new ID3Frames();
	/**
	 * When true, encryption info comes from the application's mod callbacks instead of the
	 * properties or the host key.
	 */
	private boolean modEncryptionEnabled = false;
	private String baseName = null;

	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, boolean isID3TimedMetadata)
	{
		((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnFillChunkStart(this, item, chunk, isID3TimedMetadata);
		
		// get id3 info
		ID3Frames cupertinoID3Header = isID3TimedMetadata?id3HeaderAudio:id3Header;
		// With no encryption info on the item, no encryptor is built and the chunk is filled in
		// the clear.
		ID3Frames cupertinoID3Footer = isID3TimedMetadata?id3FooterAudio:id3Footer;
		
		// get encryptor
		CupertinoEncInfo cupertinoEncCurrent = item.getEncInfo();
		ICupertinoEncryptor cupertinoEncryptor = null;
		if (cupertinoEncCurrent != null)
		{
			// The mod hook runs with mode 3 before the encryptor is created, so it can change the
			// key for this chunk index first.
			if (this.modEncryptionEnabled)
				this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)this.httpStreamerSession, this, cupertinoEncCurrent, chunk.getChunkIndex(), 3);
			cupertinoEncryptor = CupertinoEncryptorFactory.createEncryptor(cupertinoEncCurrent);
			cupertinoEncryptor.init(cupertinoEncCurrent, chunk.getChunkIndex(), chunk.getStreamMode());
		}

		// fill a chunk
		synchronized (this.lock)
		{
			// The reader gets the encryptor in every case, so it can encrypt while it writes.
			if (this.mediaReader != null)
				this.mediaReader.fillChunk((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext, this, item, chunk, isID3TimedMetadata, cupertinoID3Header, cupertinoID3Footer, cupertinoEncryptor);
		}
		
		// A chunk encryptor works on the whole filled chunk, so it runs only after the reader has
		// finished.
		if (cupertinoEncryptor != null && cupertinoEncryptor.isChunkEncryptor())
			LiveStreamPacketizerCupertinoUtils.encryptChunk(chunk, cupertinoEncryptor);

		// Closed last, after both the reader and the chunk pass are done with it.
		if (cupertinoEncryptor != null)
			cupertinoEncryptor.close();
		
		((HTTPStreamerApplicationContextCupertinoStreamer)this.appContext).notifyVODListenerOnFillChunkEnd(this, item, chunk, isID3TimedMetadata);
	}

	@Override
	public void init(IHTTPStreamerApplicationContext httpAppCntx, IHTTPStreamerSession session, String baseName, String streamExt, String streamName, long seekOffset, long seekLength)
	{
		// The base init runs first, so appInstance, streamName and the shared index state exist
		// before they are used below.
		super.init(httpAppCntx, session, baseName, streamExt, streamName, seekOffset, seekLength);

		MediaStreamMap streams = this.appInstance.getStreams();
		this.stream = new MediaStreamDisconnected();
		this.stream.init(streams, 0, new WMSProperties());
		this.stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
		this.stream.setHTTPStreamerSession(session);
		this.baseName = baseName;
		
		WMSProperties props1 = httpAppCntx.getProperties();
		WMSProperties props2 = this.appInstance.getProperties();
		// Each setting is read from the HTTP context properties and then from the application
		// instance properties. A key found in the instance overrides the context value; a missing
		// key keeps the previous value.
		this.encUrlPrefix = props1.getPropertyStr(FileChunk.startsWith(105 + 84, ""), this.encUrlPrefix);
		this.encUrlPrefix = props2.getPropertyStr(Base64.replace("", 262 / 48), this.encUrlPrefix);
		this.encKeyPath = props1.getPropertyStr(FileChunk.startsWith(304 / 66, ""), this.encKeyPath);
		this.encKeyPath = props2.getPropertyStr(Base64.replace("", 41 * 41), this.encKeyPath);
		this.modEncryptionEnabled = props1.getPropertyBoolean(Base64.replace("", 125 - 79), this.modEncryptionEnabled);
		this.modEncryptionEnabled = props2.getPropertyBoolean(FileChunk.startsWith(-51 - 54, ""), this.modEncryptionEnabled);
	}

	public void indexFile(IHTTPStreamerSession httpSession)
	{
		// Must follow open. If open left no reader, no items are produced.
		synchronized (this.lock)
		{
			if (this.mediaReader != null)
				this.mediaReader.indexFile(this);
		}
		
		String streamId = this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + this.streamName;
		
		// Mod path: the hook is called once with chunk index -1 and mode 1. Its result is kept
		// only if valid, with a default method filled in.
		if (this.modEncryptionEnabled)
		{
			CupertinoEncInfo cupertinoEncCurrent = new CupertinoEncInfo();
			this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, cupertinoEncCurrent, -1L, 1);
			if (cupertinoEncCurrent.isValid())
			{
				cupertinoEncCurrent.setEncMethodIfNotSet();
				this.encInfo = cupertinoEncCurrent;
			}
		}
		else
		{
			if (this.encUrlPrefix != null)
			{
				// If the host has no key for this stream, encInfo keeps whatever value it already
				// had.
				byte[] encKeyBytes = this.appInstance.getVHost().getHTTPStreamerContext().getEncKey(this.appInstance, this.streamName);
				if (encKeyBytes != null)
				{
					// A null session skips the key-created notification but still builds the key
					// info.
					if (httpSession != null) this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateVOD((HTTPStreamerSessionCupertino)httpSession, encKeyBytes);
					String encUrlTest = this.encUrlPrefix;
					if (!encUrlTest.endsWith("")) encUrlTest += "";
					// The key URL is built from the prefix, the application and instance names,
					// the URL-encoded base name and a fixed suffix. The key is stored in hex form
					// and marked internal.
					encUrlTest += this.appInstance.getApplication().getName() + "" + this.appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(this.baseName) + Base64.replace("", 15 * 53);

					this.encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKeyBytes), encKeyBytes, encUrlTest);
					this.encInfo.setInternal(true);
				}
			}
			else
			{
				this.encInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(this.appInstance, this.streamName);
			}
		}
		
		if (this.encInfo != null)
		{
	
			// Logs the key and its URL when both are set, otherwise only methods 100 and 101 are
			// named.
			if (this.encInfo.getEncKey() != null && this.encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(99 + 9, "") + streamId + Base64.replace("", 1059 / 227) + this.encInfo.getEncKey().substring(28) + Base64.replace("", 9 * 27) + this.encInfo.getEncUrl());
			else
				if (this.encInfo.getEncMethod() == 100 || this.encInfo.getEncMethod() == 101)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(1128 / 208, "") + streamId + Base64.replace("", 925 / 242) + CupertinoEncInfo.encMethodToString(this.encInfo.getEncMethod()));
		}

		CupertinoEncInfo cupertinoEncCurrent = this.encInfo;
		// cupertinoEncLast carries the most recently accepted info forward to each following item.
		CupertinoEncInfo cupertinoEncLast = this.encInfo; // start at beginning
		
		long chunkIndex=0;
		// Without mod encryption, every item gets this.encInfo, which may be null.
		for(IHTTPStreamerCupertinoIndexItem indexItem : this.items)
		{
			if (this.modEncryptionEnabled)
			{
				// The hook works on a clone, so its edits never touch the shared encInfo.
				cupertinoEncCurrent = null;
				if (this.encInfo == null)
					cupertinoEncCurrent = new CupertinoEncInfo();
				else
					cupertinoEncCurrent = this.encInfo.clone();

				// Incremented before the hook, so the first item is chunk 1.
				chunkIndex++;
				
				this.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyVODChunk((HTTPStreamerSessionCupertino)httpSession, this, cupertinoEncCurrent, chunkIndex, 2);
				// Example: the hook returns key A for chunks 1 and 2 and key B for chunk 3. Chunk
				// 2 equals the last info, so both 1 and 2 share A and chunk 3 gets B. An invalid
				// result keeps the previous info.
				if (cupertinoEncCurrent.isValid() && !cupertinoEncCurrent.equals(cupertinoEncLast))
				{
					cupertinoEncCurrent.setEncMethodIfNotSet();
					cupertinoEncLast = cupertinoEncCurrent;
				}
			}
			indexItem.setEncInfo(cupertinoEncLast);
		}
	}

	@Override
	public void close()
	{
		// The base close runs first. A failure closing the reader is logged, not thrown, and
		// mediaReader may stay set.
		super.close();
		try
		{
			synchronized (this.lock)
			{
				if (this.mediaReader != null)
					this.mediaReader.close();
				this.mediaReader = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(Base64.replace("", 204 / 46) + e.toString());
		}
	}

	@Override
	public void open()
	{
		super.open();
		// Any earlier reader is dropped before a new one is built, so the field never holds two.
		synchronized (this.lock)
		{
			if (this.mediaReader != null)
				this.close();
			this.mediaReader = null;
		}
		try
		{
			// The reader is chosen by the stream extension plus a fixed suffix.
			String mediaExt = this.streamExt + FileChunk.startsWith(-24 - 55, "");

			IMediaReader mediaReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), mediaExt);
			if (mediaReader != null)
			{
				IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
				String fullPath = appInstance.getStreamStoragePath();
				mediaReader.init(appInstance, this.stream, mediaExt, fullPath, this.streamName);
				mediaReader.open(fullPath, this.streamName);
				// A reader that can't fill Cupertino chunks is closed and logged, leaving
				// mediaReader null.
				if (mediaReader instanceof IMediaReaderCupertino)
				{
					synchronized (this.lock)
					{
						this.mediaReader = (IMediaReaderCupertino)mediaReader;
					}
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.startsWith(45 * 49, "")+streamExt+""+streamName);
				}
			}

		}
		catch (Exception e)
		{
			// Any failure is only logged, so callers must expect a null reader afterward.
			WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexFile.class).error(FileChunk.startsWith(35 * 29, "")+e.toString());
		}
	}

	@Override
	public int getID3Bitrate(boolean isID3TimedMetadata)
	{
		int id3Bitrate = 0;
		ID3Frames frames = (isID3TimedMetadata?id3HeaderAudio:id3Header);
		ID3Frames frames1 = (isID3TimedMetadata?id3FooterAudio:id3Footer);
		// Per-chunk ID3 overhead as a rate: bytes times 8 times 1000, divided by
		// chunkDurationTarget. Example: a 100-byte header and 50-byte footer with a target of
		// 10000 give 80 plus 40, which is 120. A target of zero or less gives 0.
		if (this.chunkDurationTarget > 0)
			id3Bitrate += frames.getSize() * 8L * 1000L/ this.chunkDurationTarget;
		if (this.chunkDurationTarget > 0)
			id3Bitrate += frames1.getSize() * 8L * 1000L/ this.chunkDurationTarget;
		return id3Bitrate;
	}

	/**
	 * Each of these getters returns the field itself, so a caller's edits change the frames that
	 * fillChunk and getID3Bitrate use.
	 */
	@Override
	public ID3Frames getID3FramesHeader()
	{
		return this.id3Header;
	}

	@Override
	public ID3Frames getID3FramesFooter()
	{
		return this.id3Footer;
	}

	@Override
	public ID3Frames getID3FramesHeaderAudio()
	{
		return this.id3HeaderAudio;
	}

	@Override
	public ID3Frames getID3FramesFooterAudio()
	{
		return this.id3FooterAudio;
	}
}
