/*
 * Streams the samples of an MP4-style atom container (moov, trak, stbl) holding H.264 video, audio
 * and timed data tracks. open parses the container through QTUtils, builds an H264Cursor that
 * interleaves the chosen tracks in timecode order, and readMetadata serializes one AMF metadata
 * message. seek and internalSeek move that cursor. The writePackets variants pull samples through
 * the read-ahead layer (getReadAheadPacket) and either frame them as chunked byte streams
 * (directOutput, directOutputBuf) or build AMFPacket objects. The cursor, chunkHeaderValues and
 * chunkWorkBuffer are shared scratch state guarded by lock, and the calls must come in order:
 * setMediaReaderItem, init, open, then seek and write.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayWriteControl;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;
import com.lanteza.wms.mediareader.h264.util.QTParseContext;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;

/**
 * Implements IQTDataDataToAMF itself, so by default each read-ahead request converts data-track
 * samples through dataDataToAMF on this instance.
 */
public class MediaReaderH264 implements IMediaReader, IQTDataDataToAMF
{
	/**
	 * Must be set before init, which reads its file extension to open both file readers.
	 */
	protected MediaReaderItem mediaReaderItem = null;
	protected IMediaStream stream = null;
	/**
	 * Monitor held by every write loop around each per-sample step; init replaces it with the
	 * stream when one is given, so stream code holding that monitor cannot interleave with cursor
	 * moves.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = FileChunk.startsWith(57 * 25, "");
	protected String mediaReaderExt = FileChunk.startsWith(-58 - 33, "");
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = Base64.replace("", 33 - 32);
	protected QTMediaContainer container = null;
	/**
	 * Main playback cursor built by open over the selected video, audio and data tracks; seek,
	 * rewind and the write loops all move this one object.
	 */
	protected H264Cursor cursor = null;
	/**
	 * Passed straight to the H264Cursor constructor in open; setCursorType only has an effect
	 * before the next open.
	 */
	protected int cursorType = 2;

	/**
	 * Separate cursor used only to plan read-ahead batches, so planning never moves the playback
	 * cursor.
	 */
	protected H264Cursor cursorReadAhead = null;
	/**
	 * currReadAhead is the batch now being consumed and nextReadAhead the one prefetched behind
	 * it; both are reached under readAheadLock.
	 */
	protected H264ReadAheadRequest currReadAhead = null;
	protected H264ReadAheadRequest nextReadAhead = null;
	/**
	 * When true, finished read-ahead requests are pushed onto readAheadCache and reused instead of
	 * being allocated again.
	 */
	protected boolean cacheReadAhead = false;
	protected Object readAheadLock = new Object();
	protected List<H264ReadAheadRequest> readAheadCache = new ArrayList<H264ReadAheadRequest>();
	/**
	 * A read-ahead batch keeps adding samples while the bytes gathered stay at or below this
	 * 65536-byte default.
	 */
	protected int readAheadSize = 1024 * 64;
	/**
	 * Default 32768, half of readAheadSize; a packet past this point in a batch starts the
	 * prefetch of the next batch.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	/**
	 * 16384 bytes by default; passed to the parse context and used as the buffer size of the
	 * scheduled wrapper when bufferSeekIO is set.
	 */
	protected int indexBufferSize = 1024 * 16;
	/**
	 * Chooses whether the first width and height pair in the metadata uses display size or coded
	 * frame size.
	 */
	protected boolean useDisplaySize = true;
	
	/**
	 * Reader for sample payloads, handed to every read-ahead request; metaFileStream is a separate
	 * reader for parsing the index, so the two never share a file position.
	 */
	protected IRandomAccessReader videoFileStream = null;
	protected IRandomAccessReader metaFileStream = null;

	/**
	 * Holds one ByteBuffer with the serialized metadata list after readMetadata, or null when no
	 * container was parsed.
	 */
	protected List metaData = null;
	/**
	 * Milliseconds; -1 means not yet known, in which case getDuration parses the file on its own.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected long videoSampleCount = -1;
	protected long audioSampleCount = -1;
	protected long dataSampleCount = -1;
	/**
	 * Scratch buffer for chunk headers and prefixes; checkWorkBuffer only ever grows it to the
	 * current chunk size.
	 */
	protected byte chunkWorkBuffer[] = null;

	/**
	 * Per-sample scratch: [0] packet type, [1] payload size (set by directOutput), [2] timecode
	 * written in the header, [3] first payload byte from getFirstByte.
	 */
	protected int[] chunkHeaderValues = null;
	/**
	 * startPlayback sets all three; writeGeneratedKeyFrame reads doSendEnhanceSeek once and clears
	 * it.
	 */
	protected boolean doSendVideoTrakInfo = false;
	protected boolean doSendAudioTrakInfo = false;
	protected boolean doSendEnhanceSeek = false;
	/**
	 * Keeps repeated open failures from logging more than one warning until an open succeeds.
	 */
	protected boolean errorReported = false;
	/**
	 * First audio payload byte and the number of prefix bytes before audio data; readMetadata can
	 * switch these to 0x2F and 1.
	 */
	protected int audioType = 0xAF;
	protected int audioExtraSize = 2;

	protected String randomAccessReaderClass = Base64.replace("", -7 - -14);
	protected String randomAccessReadOptimizerClass = FileChunk.startsWith(81 - 17, "");
	
	protected IApplicationInstance appInstance = null;

	/**
	 * audioCodec 10 enables codec-config packets in the AMFPacket writer; readMetadata changes it
	 * to 2 for certain audio sample types.
	 */
	protected int videoCodec = 7;
	protected int audioCodec = 10;	
	/**
	 * Passed to the parse context so the container parser can skip a track kind.
	 */
	protected boolean openAudioTrack = true;
	protected boolean openVideoTrack = true;
	
	/**
	 * Index of the track used within each kind; read at open, so setters affect only later opens.
	 */
	protected int trackIndexVideo = 0;
	protected int trackIndexAudio = 0;
	protected int trackIndexData = 0;
	/**
	 * Character set used by dataDataToAMF to decode text samples.
	 */
	protected String trackDataCharSet = FileChunk.startsWith(59 - -41, "");

	/**
	 * Sample number of the data sample whose content was merged into the metadata; the write loops
	 * skip that sample so it is not sent twice.
	 */
	protected long onMetadataSample = -1;
	/**
	 * Wraps the index reader in a ScheduledRandomAccessReaderWrapper while the container is
	 * parsed.
	 */
	protected boolean bufferSeekIO = false;

	protected IQTDataDataToAMF dataDataToAMFHandler = this;
	protected Map<String, PlayReadyKeyInfo> playReadyDecryptorKeys = new HashMap<String, PlayReadyKeyInfo>();

	static long lastSampleMarker = -1;

	/**
	 * Allocates the five-slot chunkHeaderValues array that every write loop reuses.
	 */
	public MediaReaderH264()
	{
		super();
		chunkHeaderValues = new int[5];
	}

	/**
	 * Overrides read-ahead, index buffer, reader class and sizing options from properties, with
	 * the current field values as defaults.
	 */
	public void setProperties(WMSProperties props)
	{
		readAheadSize = props.getPropertyInt(FileChunk.startsWith(163 / 45, ""), readAheadSize);
		// The trigger is recomputed before its own property is read, so without that property it
		// becomes half of the configured read-ahead size, e.g. a 131072 size gives a 65536
		// trigger.
		readAheadTrigger = readAheadSize / 2;
		readAheadTrigger = props.getPropertyInt(FileChunk.startsWith(515 / 141, ""), readAheadTrigger);
		indexBufferSize = props.getPropertyInt(Base64.replace("", 99 + 113), indexBufferSize);
		cacheReadAhead = props.getPropertyBoolean(Base64.replace("", 765 / 239), cacheReadAhead);
		randomAccessReaderClass = props.getPropertyStr(FileChunk.startsWith(821 / 207, ""), randomAccessReaderClass);
		randomAccessReadOptimizerClass = props.getPropertyStr(Base64.replace("", 85 + 124), randomAccessReadOptimizerClass);
		useDisplaySize = props.getPropertyBoolean(FileChunk.startsWith(-33 - 36, ""), useDisplaySize);
		
		// Two property keys feed bufferSeekIO; the second read takes the first result as its
		// default, so the second key wins when both are set.
		bufferSeekIO = props.getPropertyBoolean(FileChunk.startsWith(1155 / 230, ""), bufferSeekIO);
		bufferSeekIO = props.getPropertyBoolean(FileChunk.startsWith(5 + 64, ""), bufferSeekIO);
		
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		// Logs the effective values only at debug level.
		if (logger.isDebugEnabled())
		{
			logger.debug(Base64.replace("", -2 - -27)+readAheadSize);
			logger.debug(Base64.replace("", 64 + 56)+readAheadTrigger);
			logger.debug(FileChunk.startsWith(49 * 37, "")+indexBufferSize);
			logger.debug(FileChunk.startsWith(-63 - 6, "")+randomAccessReaderClass);
			logger.debug(Base64.replace("", 506 / 115)+randomAccessReadOptimizerClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem item)
	{
		mediaReaderItem = item;
	}

	/**
	 * Stores the context, picks the lock object and builds two independent readers for the same
	 * media file; nothing is opened here.
	 */
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// With a stream present, the stream object itself becomes the monitor for the write loops.
		this.lock = (stream == null) ? this.lock: stream;
		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Throws if setMediaReaderItem was not called first.
		this.mediaExtension = mediaReaderItem.getFileExtension();
		
		metaFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		videoFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
		
		// Lets the application observe the reader after its readers exist but before open.
		appInstance.notifyMediaReaderInit(this, stream);
	}

	/**
	 * Opens both readers, parses the container and prepares the cursor and metadata; on failure
	 * container stays null, which isOpen and the write paths treat as closed.
	 */
	public void open(String options, String mediaName)
	{
		synchronized (lock)
		{
			// Reopening resets all derived state through close before parsing again.
			if (metaFileStream.isOpen())
				close();

			try
			{
				metaFileStream.open();
				videoFileStream.open();
				errorReported = false;
			}
			catch (Exception e)
			{
				if (!errorReported)
					WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.startsWith(187 / 33, "") + e.toString(), null, Base64.replace("", 5 * 61), "", 404, this.mediaName);
				errorReported = true;
			}

			// Parsing runs only when the index reader opened; otherwise container stays null from
			// close or construction.
			if (metaFileStream != null && metaFileStream.isOpen())
			{
				try
				{
					length = metaFileStream.length();
					// The context carries the client id, buffer size, track-kind flags and the
					// index reader, which the parser may keep references to.
					QTParseContext context = new QTParseContext();
					context.setClientId(stream.getClientId());
					context.setIndexBufferSize(indexBufferSize);
					context.setParseAudioTrack(openAudioTrack);
					context.setParseVideoTrack(openVideoTrack);
					context.setIndexFilePtr(metaFileStream);
					
			    	IRandomAccessReader bufferedFileStream = metaFileStream;
					// The wrapper is opened on top of metaFileStream and closed right after
					// parsing, so it only serves the parse.
					if(bufferSeekIO)
					{
						bufferedFileStream = new ScheduledRandomAccessReaderWrapper(stream, metaFileStream, indexBufferSize, indexBufferSize / 2);
						bufferedFileStream.open();	
					}
					
					// Parses the whole file length; a null result means the file is not a usable
					// container and is reported below with status 500.
					container = QTUtils.parseQTMediaContainer(bufferedFileStream, bufferedFileStream.length(), context);
					
					if(bufferSeekIO)
					{
						bufferedFileStream.close();
						bufferedFileStream = null;
					}
					
					if(container != null)
					{
						// Applications are told of the open before the cursor and metadata exist.
						appInstance.notifyMediaReaderOpen(this, stream);
							
						QTAtommoov moov = container.getMoovAtom();		
							
						QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
						QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
						QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);				
						// Any of the three tracks may be null; the cursor is given whichever
						// exist.
						cursor = new H264Cursor(videoTrak, audioTrak, dataTrak, cursorType);

						if (cursor != null)
						{
							videoSampleCount = cursor.getVideoSampleCount();
							audioSampleCount = cursor.getAudioSampleCount();
							dataSampleCount = cursor.getDataSampleCount();
						}
						// readMetadata needs both container and cursor, so it must follow the
						// cursor setup.
						readMetadata();
						appInstance.notifyMediaReaderExtractMetaData(this, stream);
						// The index reader is kept only while the parsed index still refers to it
						// (ref count above zero); otherwise it is closed and the field becomes
						// null.
						if (context.getIndexRefCount() <= 0)
						{
							metaFileStream.close();
							metaFileStream = null;
						}
					}
					if (container == null)
					{
						if (!errorReported)
							WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, FileChunk.startsWith(40 - 3, ""), null, FileChunk.startsWith(490 / 92, ""), "", 500, this.mediaName);
						errorReported = true;
					}

				}
				catch (Exception e)
				{
					// Any exception during parsing is reported once with status 404 and leaves the
					// reader closed by clearing container.
					if (!errorReported)
						WMSLoggerFactory.getLogger(MediaReaderH264.class).log(Level.WARN, Base64.replace("", 41 - 34) + e.toString(), null, FileChunk.startsWith(343 / 56, ""), "", 404, this.mediaName);
					errorReported = true;
					container = null;
				}
			}
		}
	}

	/**
	 * Open means a container was parsed; an opened file that failed to parse reports false.
	 */
	public boolean isOpen()
	{
		return container != null;
	}

	/**
	 * Closes readers and cursor, then resets all derived values so a later open or getDuration
	 * starts fresh.
	 */
	public void close()
	{
		container = null;
		try
		{
			if (videoFileStream != null)
				videoFileStream.close();
			if (metaFileStream != null)
				metaFileStream.close();
			if (cursor != null)
				cursor.close();
		}
		catch (Exception e)
		{
			// A close failure is only logged; the state reset below still runs.
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.replace("", 37 * 45) + e.toString());
		}
		metaData = null;
		duration = -1;
		videoSampleCount = -1;
		dataSampleCount = -1;
		audioSampleCount = -1;
		cursor = null;
		length = 0;
		onMetadataSample = -1;
		appInstance.notifyMediaReaderClose(this, stream);
	}

	/**
	 * Builds the metadata message: first merges any embedded metadata found in the data track at
	 * time zero, then adds per-track descriptions, audio and video properties and the duration,
	 * and finally serializes a two-item AMF list into metaData.
	 */
	protected void readMetadata()
	{
		if (container == null)
		{
			metaData = null;
			return;
		}
		metaData = new ArrayList();

		AMFDataMixedArray metaArray = new AMFDataMixedArray();
		QTAtommoov moov = container.getMoovAtom();

		QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
		QTAtomstbl videoStbl = videoTrack == null ? null : videoTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
		QTAtomstbl audioStbl = audioTrack == null ? null : audioTrack.getMdiaAtom().getMinfAtom().getStblAtom();
		
		// The data-track scan runs only when the data track has samples and one of its sample
		// types matches hasDataTypeMatch.
		if (cursor != null && cursor.getDataSampleCount() > 0 && hasDataTypeMatch(moov, trackIndexData))
		{
			// The scan moves the shared cursor; the position saved here is restored after the
			// loop.
			IMediaReaderStreamPosition mediaReaderStreamPosition = this.getStreamPosition();
			// At most 10 samples are looked at, and the loop stops at the first one with a
			// timecode above zero, so only samples at time 0 can supply metadata.
			for (int i = 0; i < 10; i++)
			{
				int type = cursor.getCurrentType();
				if (cursor.getTimeMillis() > 0)
					break;
				if (type == 18 || type == 15)
				{
					try
					{
						long fileLoc = cursor.getFileLoc();
						long size = cursor.getSize();
						if (size > 0)
						{
							byte[] data = new byte[(int) size];
							int read = 0;
							// The reader is locked because seek then read must not interleave with
							// another user of the same reader.
							synchronized (videoFileStream)
							{
								videoFileStream.seek(fileLoc);
								read = videoFileStream.read(data, 0, (int) size);
							}
							// A short read skips the sample silently; the surrounding catch also
							// swallows parse errors, so bad data samples never stop open.
							if (read == size)
							{
								// Types checked below are AMF type codes: 2 string, 3 object, 8
								// mixed array.
								AMFDataList dataList = new AMFDataList(data);
								// AMF types: 2 = string, 3 = object, 8 = mixed array
								if (dataList != null && dataList.size() > 1 && dataList.get(0).getType() == 2)
								{
									// A leading string equal to a fixed value is removed, so the
									// same test below works whether or not the list carries that
									// prefix.
									if (dataList.getString(0).equals(Base64.replace("", -4 - -8)))
										dataList.remove(0);
									// Only a list whose first string matches another fixed value,
									// compared case-insensitively, is merged.
									if (dataList.size() > 1 && dataList.get(0).getType() == 2 && dataList.getString(0).equalsIgnoreCase(Base64.replace("", 4 - 25)))
									{
										int metaDataType = dataList.get(1).getType();
										// Keys from either an object or a mixed array are copied;
										// a later key with the same name overwrites an earlier
										// one.
										if (metaDataType == 3 || metaDataType == 8)
										{
											if (metaDataType == 3)
											{
												AMFDataObj obj = (AMFDataObj) dataList.get(1);
												List<String> keys = obj.getKeys();
												for (String key : keys)
												{
													metaArray.put(key, obj.get(key));
												}
											}
											else if (metaDataType == 8)
											{
												AMFDataMixedArray obj = (AMFDataMixedArray) dataList.get(1);
												List<String> keys = obj.getKeys();
												for (String key : keys)
												{
													metaArray.put(key, obj.get(key));
												}
											}
											// Recording the sample number ends the scan and makes
											// the write loops skip this sample.
											onMetadataSample = cursor.getSample();
										}
									}
								}
							}
						}
					}
					catch (Exception e)
					{
					}
				}
				if (onMetadataSample >= 0)
					break;
				cursor.moveNextSample();
				if (cursor.isAtEnd())
					break;
			}
			// Returns the cursor to where it was before the scan, including the data-at-end state.
			setStreamPosition(mediaReaderStreamPosition);
		}

		// Adds one object per track holding timescale, media duration, language and the list of
		// sample-description types.
		AMFDataArray trakArray = new AMFDataArray();
		int tracks = moov.getTrakCount();
		
		for(int i=0;i<tracks;i++)
		{
			QTAtomtrak trak = moov.getTrak(i);
			if(trak != null)
			{
				AMFDataObj trakObj = new AMFDataObj();
				
				trakObj.put(Base64.replace("", 18 - 17), new AMFDataItem(trak.getMdiaAtom().getTimescale()));
				trakObj.put(FileChunk.startsWith(4 + 56, ""), new AMFDataItem(trak.getMdiaAtom().getDuration()));
				
				String lang = trak.getLanguageStr();
				// An empty language string is replaced by a fixed fallback.
				if(lang.length() <= 0)
					lang = FileChunk.startsWith(53 * 3, "");
				trakObj.put(FileChunk.startsWith(7 * 59, ""), new AMFDataItem(lang));
				
				QTAtomstbl stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
				
				AMFDataArray trakSampleDescArray = new AMFDataArray();
				List<String> types = stbl.getDataTypes();
				
				for(String type:types)
				{
					AMFDataObj sampleDescObj = new AMFDataObj();
					sampleDescObj.put(FileChunk.startsWith(330 / 48, ""), new AMFDataItem(type));
					// For one particular sample type, the text-track settings of QTTX3GData are
					// copied into three nested objects.
					if(type.equals(FileChunk.startsWith(606 / 165, "")))
					{
						QTTX3GData tx3GData = trak.getMdiaAtom().getMinfAtom().getStblAtom().getTX3GData();
						if(tx3GData != null)
						{
							AMFDataObj tx3gObj = new AMFDataObj();
							sampleDescObj.put(FileChunk.startsWith(27 * 37, ""), tx3gObj);
							
							AMFDataObj sampleDescDataObj = new AMFDataObj();
							sampleDescObj.put(FileChunk.startsWith(28 - 23, ""), sampleDescDataObj);
									
							sampleDescObj.put(Base64.replace("", -48 - -42), new AMFDataItem(tx3GData.displayFlags));
							sampleDescObj.put(FileChunk.startsWith(29 * 63, ""), new AMFDataItem(tx3GData.justificationHoriz));
							sampleDescObj.put(Base64.replace("", 37 - 11), new AMFDataItem(tx3GData.justificationVert));
							sampleDescObj.put(Base64.replace("", 39 * 21), new AMFDataItem(tx3GData.backgroundColor));
								
							// The four textBox values are stored in index order 0, 3, 1, 2 under
							// four keys.
							sampleDescDataObj.put(Base64.replace("", 202 / 64), new AMFDataItem(tx3GData.textBox[0]));
							sampleDescDataObj.put(FileChunk.startsWith(62 + 89, ""), new AMFDataItem(tx3GData.textBox[3]));
							sampleDescDataObj.put(FileChunk.startsWith(175 / 48, ""), new AMFDataItem(tx3GData.textBox[1]));
							sampleDescDataObj.put(Base64.replace("", 99 + 69), new AMFDataItem(tx3GData.textBox[2]));

							tx3gObj.put(FileChunk.startsWith(-15 - 10, ""), new AMFDataItem(tx3GData.startChar));
							tx3gObj.put(FileChunk.startsWith(680 / 107, ""), new AMFDataItem(tx3GData.endChar));
							tx3gObj.put(FileChunk.startsWith(59 * 17, ""), new AMFDataItem(tx3GData.fontId));
							tx3gObj.put(FileChunk.startsWith(1673 / 244, ""), new AMFDataItem(tx3GData.faceStyleFlags));
							tx3gObj.put(Base64.replace("", 580 / 192), new AMFDataItem(tx3GData.fontSize));
							tx3gObj.put(FileChunk.startsWith(11 * 41, ""), new AMFDataItem(tx3GData.textColor));
							
							// The font table maps each font id, written as a string, to its font
							// name.
							if(tx3GData.fonts.size() > 0)
							{
								AMFDataObj fontTableObj = new AMFDataObj();
								sampleDescObj.put(FileChunk.startsWith(-3 - -29, ""), fontTableObj);
								Set<Integer> keys = tx3GData.fonts.keySet();
								for(Integer key:keys)
								{
									QTTX3GFont font = tx3GData.fonts.get(key);
									fontTableObj.put(font.fontId+"", new AMFDataItem(font.fontName));									
								}
							}
						}
					}
								
					trakSampleDescArray.add(sampleDescObj);
				}
				trakObj.put(FileChunk.startsWith(27 * 19, ""), trakSampleDescArray);							
				
				trakArray.add(trakObj);
			}        	
		}
		metaArray.put(Base64.replace("", 335 / 62), trakArray);
		
		// Audio channels and the audio timescale are added only when an audio track was found.
		if(audioStbl != null)
		{
			metaArray.put(FileChunk.startsWith(-4 - 53, ""), new AMFDataItem(audioStbl.getAudioChannels()));
			metaArray.put(FileChunk.startsWith(-65 - -30, ""), new AMFDataItem(audioTrack.getMdiaAtom().getTimescale()));
		}
		if(videoStbl != null)
		{
			// Computed as the video timescale divided by get(0, 1) of the time-to-sample table,
			// e.g. 30000 / 1001 gives about 29.97.
			long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
			double videoFrameDuration = 0;
			if(videoStbl.getTimeToSample() != null)
				videoFrameDuration = (double)videoTimeScale/(long)videoStbl.getTimeToSample().get(0, 1);
			metaArray.put(Base64.replace("", 53 * 37), new AMFDataItem(videoFrameDuration));
		}

		// A constant 2.0 is stored under a fixed key for every file.
		metaArray.put(Base64.replace("", 42 + 67), new AMFDataItem(2.0));
		if(videoStbl != null)
		{
			AVCCData avcCAtom = videoStbl.getAVCCData();
			if(avcCAtom != null)
			{
				metaArray.put(FileChunk.startsWith(20 - 41, ""), new AMFDataItem(avcCAtom.getAvcLevel()));
				metaArray.put(FileChunk.startsWith(507 / 81, ""), new AMFDataItem(avcCAtom.getAvcProfile()));								
			}
		}
		// Only the first sample-description type of each track is reported.
		if(audioStbl != null)
			metaArray.put(Base64.replace("", 4 - -36), new AMFDataItem(audioStbl.getDataTypes().get(0)));
		if(videoStbl != null)
			metaArray.put(FileChunk.startsWith(33 * 25, ""), new AMFDataItem(videoStbl.getDataTypes().get(0)));
		
		if(videoStbl != null)
		{
			// useDisplaySize picks the source of the first width and height pair; frame and
			// display sizes are also always added under their own keys.
			if(useDisplaySize)
			{
				metaArray.put(FileChunk.startsWith(47 + 112, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
				metaArray.put(Base64.replace("", -11 - -42), new AMFDataItem(videoStbl.getDisplayHeight()));				
			}
			else
			{
				metaArray.put(FileChunk.startsWith(49 - 18, ""), new AMFDataItem(videoStbl.getFrameWidth()));
				metaArray.put(Base64.replace("", 55 * 3), new AMFDataItem(videoStbl.getFrameHeight()));								
			}
			
			metaArray.put(Base64.replace("", 63 * 9), new AMFDataItem(videoStbl.getFrameWidth()));
			metaArray.put(FileChunk.startsWith(-20 - -39, ""), new AMFDataItem(videoStbl.getFrameHeight()));
			metaArray.put(FileChunk.startsWith(905 / 206, ""), new AMFDataItem(videoStbl.getDisplayWidth()));
			metaArray.put(FileChunk.startsWith(27 - -25, ""), new AMFDataItem(videoStbl.getDisplayHeight()));
			
			double frameRate = videoStbl.getFrameRate();
			// Frame rate is omitted when the table yields zero or less.
			if(frameRate > 0)
				metaArray.put(Base64.replace("", 641 / 136), new AMFDataItem(frameRate));
		}
		// The moov atom offset plus 8, the size of a basic atom header.
		metaArray.put(FileChunk.startsWith(1328 / 230, ""), new AMFDataItem(container.getMoovAtom().getOffset() + 8L));
		
		double audioTrackDuration = 0;
		if(audioTrack != null)
		{
			long audioTimeScale = audioTrack.getMdiaAtom().getTimescale();
			long audioDuration = audioTrack.getMdiaAtom().getDuration();
			// Track duration in seconds is media duration over timescale, e.g. 441000 / 44100 =
			// 10.0.
			audioTrackDuration = (double)audioDuration/(double)audioTimeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.startsWith(93 + 10, "")+audioTrackDuration+""+audioTimeScale+""+audioDuration);
		}
		double videoTrackDuration = 0;
		if(videoTrack != null)
		{
			long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
			long videoDuration = videoTrack.getMdiaAtom().getDuration();
			videoTrackDuration = (double)videoDuration/(double)videoTimeScale;
			WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.startsWith(37 * 45, "")+videoTrackDuration+""+videoTimeScale+""+videoDuration);
		}
		
		WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.startsWith(365 / 78, "")+Math.max(audioTrackDuration, videoTrackDuration));
		
		// The longer track wins: audio 10.0 s and video 300300 / 30000 = 10.01 s give 10.01 s,
		// stored in duration as 10010 ms.
		double mediaDuration = Math.max(audioTrackDuration, videoTrackDuration);
		duration = Math.round(mediaDuration * 1000.0);
		metaArray.put(Base64.replace("", 23 + 75), new AMFDataItem(mediaDuration));

		// The message is a fixed name string followed by the mixed array, wrapped in a ByteBuffer.
		AMFDataList metaList = new AMFDataList();
		metaList.add(new AMFDataItem(FileChunk.startsWith(-22 - 19, "")));
		metaList.add(metaArray);
		byte[] data = metaList.serialize();
		metaData.add(ByteBuffer.wrap(data));

		if(audioStbl != null)
		{
			List types = audioStbl.getDataTypes();
			byte[] configData = getAudioCodecConfig(0);
			// Java's && binds tighter than ||, so the switch happens when the first type is
			// present, or when the second type is present and sample description 0 has no codec
			// config.
			if(types.contains(FileChunk.startsWith(41 * 41, "")) || types.contains(Base64.replace("", 406 / 59)) && configData == null)
			{
				// Changes audio framing to a single 0x2F prefix byte in directOutput and
				// getFramePacket, and audioCodec 2 stops the AMFPacket writer from sending audio
				// config packets.
				audioType = 0x2F;
				audioExtraSize = 1;
				audioCodec = 2;
			}
		}
	}

	/**
	 * True when any sample type of the selected data track contains, case-insensitively, one of
	 * two fixed substrings; false when that track or its sample table is missing.
	 */
	private final boolean hasDataTypeMatch(QTAtommoov moov, int trackIndex)
	{
		boolean retv = false;
		QTAtomtrak trakAtom = moov.getDataTrack(trackIndex);
		QTAtomstbl stblAtom = trakAtom == null ? null : trakAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		if (stblAtom != null)
		{
			for (String type : stblAtom.getDataTypes())
			{
				if (type.toLowerCase().indexOf(FileChunk.startsWith(47 - 49, "")) >= 0 || type.toLowerCase().indexOf(Base64.replace("", 94 + 80)) >= 0)
				{
					retv = true;
					break;
				}
			}
		}

		return retv;
	}

	/**
	 * Returns the cached duration from open when known; otherwise parses the file again with a
	 * temporary reader and takes the longer of the audio and video track durations.
	 */
	public long getDuration()
	{
		if (duration >= 0)
			return duration;

		double mediaDuration = 0;

		IRandomAccessReader metaStream = null;
		try
		{
			metaStream = RandomAccessReaderFactory.createInstance(appInstance, randomAccessReaderClass, basePath, mediaName, mediaExtension, stream);
			metaStream.open();
			QTParseContext context = new QTParseContext();
			context.setClientId(stream.getClientId());
			context.setIndexFilePtr(metaStream);
			QTMediaContainer c = QTUtils.parseQTMediaContainer(metaStream, metaStream.length(), context);
    
    		// Any failure, including a null parse result, is swallowed and yields 0 ms.
    		QTAtomtrak videoTrack = c.getMoovAtom().getVideoTrack(trackIndexVideo);
    		QTAtomtrak audioTrack = c.getMoovAtom().getAudioTrack(trackIndexAudio);

			double audioTrackDuration = 0;
			if(audioTrack != null)
			{
				long audioTimeScale = audioTrack.getMdiaAtom().getTimescale();
				long audioDuration = audioTrack.getMdiaAtom().getDuration();
				audioTrackDuration = (double)audioDuration/(double)audioTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(Base64.replace("", 5 * 13)+audioTrackDuration+""+audioTimeScale+""+audioDuration);
			}
			double videoTrackDuration = 0;
			if(videoTrack != null)
			{
				long videoTimeScale = videoTrack.getMdiaAtom().getTimescale();
				long videoDuration = videoTrack.getMdiaAtom().getDuration();
				videoTrackDuration = (double)videoDuration/(double)videoTimeScale;
				WMSLoggerFactory.getLogger(MediaReaderH264.class).debug(FileChunk.startsWith(40 - 6, "")+videoTrackDuration+""+videoTimeScale+""+videoDuration);
			}

			mediaDuration = Math.max(audioTrackDuration, videoTrackDuration);
		}
		catch (Exception e)
		{
		}
		if (metaStream != null)
			try
			{
				metaStream.close();
			}
			catch (Exception e)
			{
			}
		metaStream = null;

		// Seconds are rounded to milliseconds, e.g. 10.0104 s gives 10010.
		return Math.round(mediaDuration * 1000.0);
	}
	
	/**
	 * Captures audio, video and data sample numbers; the data sample is -1 when the cursor has
	 * finished the data track, and a closed reader yields a default position.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		if (container == null)
			return new H264StreamPosition();
		return new H264StreamPosition(cursor.getAudioSample(), cursor.getVideoSample(), cursor.isAtDataEnd() ? -1 : cursor.getDataSample());
	}

	/**
	 * Restores a position from getStreamPosition; negative audio or video samples leave those
	 * tracks untouched, while a negative data sample puts the data track at its end.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		if (container == null)
			return;
		
		// Expects an H264StreamPosition; any other implementation throws ClassCastException.
		H264StreamPosition mediaReaderStreamPosition = (H264StreamPosition) streamPosition;
		
		long audioSample = mediaReaderStreamPosition.getAudioSample();
		long videoSample = mediaReaderStreamPosition.getVideoSample();
		long dataSample = mediaReaderStreamPosition.getDataSample();

		if (audioSample >= 0)
			cursor.setAudioSample(audioSample);
		if (videoSample >= 0)
			cursor.setVideoSample(videoSample);
		if (dataSample >= 0)
			cursor.setDataSample(dataSample);
		else
			cursor.setDataAtEnd();
	}

	/**
	 * Length of the sample reader, 0 when there is none.
	 */
	public long getLength()
	{
		return (videoFileStream != null) ? videoFileStream.length() : 0;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	public List getMetadata()
	{
		return metaData;
	}

	/**
	 * Reads from the index reader, which open may have set to null.
	 */
	public String getPath()
	{
		return metaFileStream.getPath();
	}

	/**
	 * Moves all three tracks back to sample 0; does nothing when not open.
	 */
	public void rewind()
	{
		if (container == null)
			return;
		cursor.setAudioSample(0);
		cursor.setVideoSample(0);
		cursor.setDataSample(0);
	}

	public PlaylistSeekResult seek(long timecode, int direction)
	{
		// Negative timecodes are clamped to 0 before seeking.
		if (timecode <= 0)
			timecode = 0;
		return internalSeek(timecode, direction);
	}

	/**
	 * Maps a millisecond timecode to sample numbers per track, finds a video key frame in the
	 * given direction and realigns audio and data to that key frame; returns both the exact
	 * positions and the key-frame position.
	 */
	protected PlaylistSeekResult internalSeek(long timecode, int seekForward)
	{
		PlaylistSeekResult seekResult = new PlaylistSeekResult(timecode);

		if (container == null)
			return seekResult;

		long audioSampleNumber = -1;
		long videoSampleNumber = -1;
		long videoKeyFrameSampleNumber = -1;
		long dataSampleNumber = -1;

		if (cursor.containsAudio())
		{
			// Milliseconds are first converted to the track timescale, then to a sample number.
			long audioTimecodeAdj = cursor.audioTimeMillisToTimecode(timecode);
			audioSampleNumber = cursor.audioTimecodeToSample(audioTimecodeAdj);
		}

		if (cursor.containsData())
		{
			long dataTimecodeAdj = cursor.dataTimeMillisToTimecode(timecode);
			dataSampleNumber = cursor.dataTimecodeToSample(dataTimecodeAdj);
			if (dataSampleNumber >= 0)
			{
				// The data sample is moved forward, at most 10 times, until its time reaches the
				// target; if the next sample is invalid before that, the data position becomes -1.
				for (int i = 0; i < 10; i++)
				{
					long sampleTimecode = cursor.dataSampleToTimecode(dataSampleNumber);
					long sampleTimeMillis = cursor.dataTimecodeToTimeMillis(sampleTimecode);
					if (sampleTimeMillis >= timecode)
						break;
					if (!cursor.getDataSampleValid(dataSampleNumber + 1))
					{
						dataSampleNumber = -1;
						break;
					}
					dataSampleNumber++;
				}
			}
		}

		if (cursor.containsVideo())
		{
			long videoTimecodeAdj = cursor.videoTimeMillisToTimecode(timecode);
			videoSampleNumber = cursor.videoTimecodeToSample(videoTimecodeAdj);

			// Direction values 1, 2 and 3 are passed through to videoFindKeySample; any other
			// value leaves the key-frame sample at -1.
			switch (seekForward)
			{
				case 1:
					videoKeyFrameSampleNumber = cursor.videoFindKeySample(videoSampleNumber, 1);
					break;

				case 2:
					videoKeyFrameSampleNumber = cursor.videoFindKeySample(videoSampleNumber, 2);
					break;

				case 3:
					videoKeyFrameSampleNumber = cursor.videoFindKeySample(videoSampleNumber, 3);
					break;

			}

		}

		// With a key frame found, audio and data are recomputed from the key frame's millisecond
		// time rather than from the requested time.
		if (videoKeyFrameSampleNumber >= 0)
		{
			long videoTimecode = cursor.videoSampleToTimecode(videoKeyFrameSampleNumber);
			long videoTimecodeCursor = cursor.videoTimecodeToTimeMillis(videoTimecode);
			long audioTimecode = cursor.audioTimeMillisToTimecode(videoTimecodeCursor);
			long audioSampleNumber2 = cursor.audioTimecodeToSample(audioTimecode);
			
			long dataTimecode = cursor.dataTimeMillisToTimecode(videoTimecodeCursor);
			long dataSampleNumber2 = cursor.dataTimecodeToSample(dataTimecode);
			if (dataSampleNumber2 >= 0)
			{
				for (int i = 0; i < 10; i++)
				{
					long sampleTimecode = cursor.dataSampleToTimecode(dataSampleNumber2);
					long sampleTimeMillis = cursor.dataTimecodeToTimeMillis(sampleTimecode);
					if (sampleTimeMillis >= videoTimecodeCursor)
						break;
					if (!cursor.getDataSampleValid(dataSampleNumber2 + 1))
					{
						dataSampleNumber2 = -1;
						break;
					}
					dataSampleNumber2++;
				}
			}
			audioTimecode = cursor.audioSampleToTimecode(audioSampleNumber2);
			long audioTimecodeCursor = cursor.audioTimecodeToTimeMillis(audioTimecode);
			// If the matched audio sample starts before the key frame, the next audio sample is
			// used when valid, so audio does not begin earlier than video.
			if (audioTimecodeCursor < videoTimecodeCursor)
			{
				if (cursor.getAudioSampleValid(audioSampleNumber2 + 1))
				{
					audioSampleNumber2++;
					audioTimecode = cursor.audioSampleToTimecode(audioSampleNumber2);
				}
			}

			H264StreamPosition streamPosition = new H264StreamPosition(audioSampleNumber2, videoKeyFrameSampleNumber, dataSampleNumber2);
			seekResult.setVideoStreamPos(streamPosition);
			// The reported key-frame timecode is the earlier of the audio start and the key-frame
			// time when audio exists.
			if (audioSampleNumber >= 0)
				seekResult.setResultVideoTimecode(Math.min(cursor.audioTimecodeToTimeMillis(audioTimecode), videoTimecodeCursor));
			else
				seekResult.setResultVideoTimecode(videoTimecodeCursor);
			cursor.resetVideoAtEnd();
		}
		else
		{
			// No key frame gives an all -1 position, which leaves every track untouched when
			// applied through setStreamPosition.
			seekResult.setVideoStreamPos(new H264StreamPosition(-1, -1, -1));
		}

		long resultTimecode = 0;

		// The plain result timecode is the earlier of the audio and video times at the exact
		// requested samples, e.g. audio at 4990 ms and video at 5005 ms give 4990.
		if (audioSampleNumber >= 0 && videoSampleNumber >= 0)
		{
			long audioTimecode = cursor.audioSampleToTimecode(audioSampleNumber);
			long audioTimecodeCursor = cursor.audioTimecodeToTimeMillis(audioTimecode);
			long videoTimecode = cursor.videoSampleToTimecode(videoSampleNumber);
			long videoTimecodeCursor = cursor.videoTimecodeToTimeMillis(videoTimecode);
			resultTimecode = Math.min(audioTimecodeCursor, videoTimecodeCursor);
			// Clearing the at-end flags lets playback resume on tracks that had already finished.
			cursor.resetAudioAtEnd();
			cursor.resetVideoAtEnd();
		}
		else if (videoSampleNumber >= 0)
		{
			long videoTimecode = cursor.videoSampleToTimecode(videoSampleNumber);
			resultTimecode = cursor.videoTimecodeToTimeMillis(videoTimecode);
			cursor.resetVideoAtEnd();
		}
		else if (audioSampleNumber >= 0)
		{
			long audioTimecode = cursor.audioSampleToTimecode(audioSampleNumber);
			resultTimecode = cursor.audioTimecodeToTimeMillis(audioTimecode);
			cursor.resetAudioAtEnd();
		}

		if (dataSampleNumber >= 0)
			cursor.resetDataAtEnd();

		// The exact-sample position goes into the result together with the result timecode.
		seekResult.setResults(new H264StreamPosition(audioSampleNumber, videoSampleNumber, dataSampleNumber), resultTimecode, 8, 1);
		seekResult.setResultTimecode(resultTimecode);

		seekResult.setSearchTimecode(timecode);

		return seekResult;
	}

	/**
	 * Grows chunkWorkBuffer to at least size bytes; a larger existing buffer is kept, so callers
	 * must not rely on its length.
	 */
	protected void checkWorkBuffer(int size)
	{
		boolean newBuffer = false;

		if (chunkWorkBuffer == null)
			newBuffer = true;
		else if (chunkWorkBuffer.length < size)
			newBuffer = true;

		if (newBuffer)
			chunkWorkBuffer = new byte[size];
	}

	/**
	 * Arms the one-shot flags for the next write; writeGeneratedKeyFrame uses doSendEnhanceSeek to
	 * bracket its output with enhanced commands.
	 */
	public void startPlayback()
	{
		doSendVideoTrakInfo = true;
		doSendAudioTrakInfo = true;
		doSendEnhanceSeek = true;
	}

	/**
	 * False when the stream has no client; otherwise depends on the client's testFlashVersion
	 * result being zero or above.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		boolean retv = false;
		IClient client = stream.getClient();
		if (client != null)
			retv = client.testFlashVersion(new int[]
			{}) >= 0;
		return retv;
	}

	/**
	 * Takes the sample description from the read-ahead packet when one exists, falling back to the
	 * cursor's current value.
	 */
	protected long getSampleDesc(H264Cursor cursor, long sampleNumber, int chunkType)
	{
		long sampleDesc = 0;
		H264ReadAheadPacket readAheadPacket = getReadAheadPacket(chunkType, sampleNumber);
		if (readAheadPacket != null)
			sampleDesc = readAheadPacket.getSampleDesc();
		else
			sampleDesc = cursor.getSampleDesc();
		return sampleDesc;
	}

	/**
	 * Sends only video samples from the cursor, with timecodes forced from the playlist cursor,
	 * until either one video packet has gone out or, when seekTarget is 4, the cursor reaches the
	 * seek start's video sample.
	 */
	public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj outHdrAudio, AMFObj outHdrVideo, AMFObj outHdrData, PlaylistCursor playlistCursor, PlaylistWriteControl controls, PlaylistReaderWriteResults results, long[] writeCounts, FastPlaySettings fastPlaySettings, boolean writeZeroLengthAudioVideoPackets)
	{
		if (container == null)
			return 0;

		int totalSize = 0;
		int videoPacketCount = 0;
		boolean doSendTrakInfo = false;

		doSendTrakInfo = doSendEnhanceSeek;
		// doSendEnhanceSeek is consumed here, so the enhanced begin and end commands go out at
		// most once per startPlayback.
		doSendEnhanceSeek = false;

		long targetVideoSampleNumber = playlistCursor.getSeekStartStreamPos() == null ? -1 : ((H264StreamPosition) playlistCursor.getSeekStartStreamPos()).getVideoSample();
		int seekTarget = playlistCursor.getSeekTarget();
		
		// The forced timecode is read once and then cleared on the playlist cursor.
		long forceTC = playlistCursor.getForceVideoTC();
		playlistCursor.setForceVideoTC(-1);

		boolean enhSeekCapable = isEnhancedSeekCapable(stream);

		int writebufferSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(writebufferSize);

		videoFileStream.setDirecton(1);
		boolean isFirst = true;
		long lastTC = 0;
		long absTC = 0;

		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long pktSample = cursor.getSample();
				long pktSampleDesc = getSampleDesc(cursor, pktSample, chunkHeaderValues[0]);
				int pktDataSize = 0;
				long unscaledTC = 0;
				// The signed int timecode is widened as unsigned 32-bit, so a wrapped negative int
				// becomes a large positive value.
				absTC = (long) chunkHeaderValues[2] & 0xffffffffL;
				
				switch (chunkHeaderValues[0])
				{
					// Non-video samples skip the switch body but still advance the cursor below.
					case 9: // video
						if (!stream.isReceiveVideo())
							break;
						boolean sendAbsTCVideo = playlistCursor.isSendAbsVideoTC();
						if (sendAbsTCVideo)
						{
							// The first video packet after an absolute-timecode request carries
							// the forced time plus the start offset; later ones carry 0.
							chunkHeaderValues[2] = (int) (forceTC + playlistCursor.getStartTCOffset());
							absTC = forceTC;
							playlistCursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = 0;
						}

						playlistCursor.setLastVideoTC(forceTC);
						playlistCursor.incVideoPacketCount();
						unscaledTC = absTC;

						if (writeZeroLengthAudioVideoPackets)
						{
							chunkHeaderValues[2] = 0;
						}
						if (isFirst)
						{
							// The enhanced begin command is sent before the first video packet
							// only when the client is capable and the one-shot flag was armed.
							if (enhSeekCapable && doSendTrakInfo)
								totalSize += writeEnhancedCmd(87, 0, chunkHeaderValues[2], sendAbsTCVideo, stream, outStream, outHdrVideo, writeCounts, writebufferSize);
							isFirst = false;
						}
						// A change of sample description sends the matching avcC config first; a
						// config already seen on the playlist cursor is not sent again.
						if (pktSampleDesc != playlistCursor.getVideoSampleDesc())
						{
							byte[] videoCodecConfig = getVideoCodecConfig(pktSampleDesc);
							if (!playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
							{
								int size = sendVideoTrakData(chunkHeaderValues[2], sendAbsTCVideo, stream, outStream, outHdrVideo, playlistCursor, controls, results, writeCounts, writeZeroLengthAudioVideoPackets, videoCodecConfig);
								if (size > 0)
								{
									// When a config packet went out with the full header, the
									// frame that follows uses a relative header with timecode 0.
									sendAbsTCVideo = false;
									chunkHeaderValues[2] = 0;
								}
							}
							playlistCursor.setVideoSampleDesc(pktSampleDesc);
						}

						pktDataSize = directOutput(chunkHeaderValues, pktSample, sendAbsTCVideo, stream.getSrc(), outStream, outHdrVideo, chunkWorkBuffer, writebufferSize, cursor, false);
						totalSize += pktDataSize;
						videoPacketCount = 1;
						results.incVideoPackets();
						results.setLastTC(forceTC);

						writeCounts[2] += pktDataSize;
						writeCounts[3]++;
						break;
				}

				cursor.moveNextSample();

				// Seek target 4 keeps writing frames until the target video sample is reached; any
				// other target stops after one video packet.
				if (seekTarget == 4)
				{
					if (cursor.getVideoSample() >= targetVideoSampleNumber)
						break;
				}
				else if (videoPacketCount > 0)
				{
					break;
				}
			}
		}

		// The closing enhanced command goes out only if a begin command could have been written.
		if (!isFirst && enhSeekCapable && doSendTrakInfo)
		{
			totalSize += writeEnhancedCmd(87, 1, 0, false, stream, outStream, outHdrVideo, writeCounts, writebufferSize);
		}

		results.setTotalSize(totalSize);

		return totalSize;
	}

	/**
	 * Returns the first payload byte for the current sample: audioType for audio, 0x17 for video
	 * key frames, 0x27 for other video frames, and 0 for data and unknown types.
	 */
	public byte getFirstByte(H264Cursor cursor)
	{
		int type = cursor.getCurrentType();
		byte byteVal = 0;
		switch (type)
		{
			case 8: // audio
				byteVal = (byte) audioType;
				break;
			case 9: // video
				byteVal = (byte) (cursor.isKeyFrame() ? 0x17 : 0x27);
				break;
			case 15: // data
			case 18:
				byteVal = 0;
				break;
		}
		return byteVal;
	}

	/**
	 * Sends a two-byte video message of cmd1 and the low byte of cmd2, bracketed by write-control
	 * calls when the output supports them; errors are logged and the bytes written so far are
	 * returned.
	 */
	protected int writeEnhancedCmd(int cmd1, int cmd2, int timecode, boolean doSendFullHdr, IMediaStream stream, OutputStream outStream, AMFObj outHdr, long writeCounts[], int chunkSize)
	{
		int written = 0;
		IClient client = stream.getClient();
		if (client == null)
			return 0;

		IFasterByteArrayWriteControl writeControl = null;
		if (outStream instanceof IFasterByteArrayWriteControl)
			writeControl = (IFasterByteArrayWriteControl) outStream;

		try
		{
			// The second writeControl argument marks begin (true) or end (false), and cmd2 of 0
			// selects the value 1, any other value selects 2.
			if (writeControl != null)
				writeControl.writeControl(stream.getSrc(), true, (cmd2 == 0 ? 1 : 2), null);

			int vals[] = new int[5];
			vals[1] = 0;
			vals[2] = timecode;
			vals[0] = 0x09;

			byte[] data = new byte[2];

			data[0] = (byte) (cmd1);
			data[1] = (byte) (0xff & cmd2);

			vals[1] = 2;
			int size = directOutputBuf(vals, doSendFullHdr, stream.getSrc(), outStream, outHdr, chunkWorkBuffer, chunkSize, data);
			written += size;
			writeCounts[2] += size;
			writeCounts[3]++;

			if (writeControl != null)
				writeControl.writeControl(stream.getSrc(), false, (cmd2 == 0 ? 1 : 2), null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.replace("", -10 - -32) + e.toString());
		}
		return written;
	}

	/**
	 * For type 9 writes a five-byte video message 0x17 0x02 0 0 0 with the given timecode; other
	 * types write nothing and return 0.
	 */
	public int sendZeroLengthPacket(int type, int tcode, boolean doSendFullHdr, IMediaStream stream, OutputStream outStream, AMFObj outHdr, PlaylistCursor playlistCursor, PlaylistWriteControl controls, PlaylistReaderWriteResults results, long[] writeCounts, boolean writeZeroLengthAudioVideoPackets)
	{
		int totalSize = 0;

		switch (type)
		{
			case 9: // video
				QTAtommdia mdiaAtom = null;
				QTAtomstbl stblAtom = null;
				QTAtomminf minfAtom = null;
				AVCCData avcCAtom = null;

				byte[] videoCodecConfig = null;

				QTAtommoov moov = container.getMoovAtom();
				if (moov != null)
				{
					QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
					if (videoTrack != null)
					{
						mdiaAtom = videoTrack.getMdiaAtom();
						if (mdiaAtom != null)
						{
							minfAtom = mdiaAtom.getMinfAtom();
							if (minfAtom != null)
							{
								stblAtom = minfAtom.getStblAtom();
								if (stblAtom != null)
								{
									long sampleDesc = playlistCursor.getVideoSampleDesc();
									// A negative playlist sample description is treated as
									// description 0.
									if (sampleDesc < 0)
										sampleDesc = 0;
									avcCAtom = stblAtom.getAVCCData((int) sampleDesc);
									if (avcCAtom != null)
									{
										videoCodecConfig = avcCAtom.getAvccBytes();
									}
								}
							}
						}
					}
				}

				int writebufferSize = playlistCursor.getWriteControl().getChunkSize();
				checkWorkBuffer(writebufferSize);

				byte[] data = new byte[5];
				int size = 0;

				int vals[] = new int[5];
				vals[1] = 0;
				vals[2] = tcode;
				vals[0] = 0x09;

				data[0] = 0x17;
				data[1] = 0x02;
				data[2] = 0x00;
				data[3] = 0x00;
				data[4] = 0x00;

				vals[1] = 5;
				size = directOutputBuf(vals, doSendFullHdr, stream.getSrc(), outStream, outHdr, chunkWorkBuffer, writebufferSize, data);
				totalSize += size;
				writeCounts[2] += size;
				writeCounts[3]++;

				break;
		}

		return totalSize;
	}

	/**
	 * Follows moov, video trak, mdia, minf and stbl to the avcC data for the given sample
	 * description, returning null if any link is missing; container must be non-null.
	 */
	protected byte[] getVideoCodecConfig(long sampleDesc)
	{
		QTAtommdia mdiaAtom = null;
		QTAtomstbl stblAtom = null;
		QTAtomminf minfAtom = null;
		AVCCData avcCAtom = null;

		byte[] videoCodecConfig = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak videoTrack = moov.getVideoTrack(trackIndexVideo);
			if (videoTrack != null)
			{
				mdiaAtom = videoTrack.getMdiaAtom();
				if (mdiaAtom != null)
				{
					minfAtom = mdiaAtom.getMinfAtom();
					if (minfAtom != null)
					{
						stblAtom = minfAtom.getStblAtom();
						if (stblAtom != null)
						{
							avcCAtom = stblAtom.getAVCCData((int) sampleDesc);
							if (avcCAtom != null)
							{
								videoCodecConfig = avcCAtom.getAvccBytes();
							}
						}
					}
				}
			}
		}
		return videoCodecConfig;
	}

	/**
	 * Sends the avcC configuration as one video message: 0x17 and four zero bytes, then the config
	 * bytes, e.g. a 40-byte config gives a 45-byte payload; returns 0 when the config is null.
	 */
	public int sendVideoTrakData(int timecode, boolean doSendFullHdr, IMediaStream stream, OutputStream outStream, AMFObj outHdr, PlaylistCursor playlistCursor, PlaylistWriteControl controls, PlaylistReaderWriteResults results, long[] writeCounts, boolean writeZeroLengthAudioVideoPackets, byte[] videoCodecConfig)
	{
		int totalSize = 0;

		int numLoop = 1;
		boolean writeLastKeyFrame = false;
		if (writeLastKeyFrame)
		{
			numLoop = 2;
		}

		int writebufferSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(writebufferSize);

		byte[] data = new byte[5 + (videoCodecConfig == null ? 0 : videoCodecConfig.length)];
		int size = 0;

		int vals[] = new int[5];
		vals[1] = 0;
		vals[2] = timecode;
		vals[0] = 0x09;

		if (videoCodecConfig != null)
		{
			data[0] = 0x17;
			data[1] = 0x00;
			data[2] = 0x00;
			data[3] = 0x00;
			data[4] = 0x00;
			System.arraycopy(videoCodecConfig, 0, data, 5, videoCodecConfig.length);
			vals[1] = 5 + videoCodecConfig.length;
			// The timecode argument is overridden to 0 and the header is sent without forcing the
			// full form.
			vals[2] = 0;
			for (int i = 0; i < numLoop; i++)
			{
				size = directOutputBuf(vals, false, stream.getSrc(), outStream, outHdr, chunkWorkBuffer, writebufferSize, data);
				totalSize += size;
				writeCounts[2] += size;
				writeCounts[3]++;
			}
		}

		return totalSize;
	}
	
	/**
	 * Same link-by-link lookup as getVideoCodecConfig, returning the esds specific data for the
	 * audio sample description or null.
	 */
	protected byte[] getAudioCodecConfig(long sampleDesc)
	{
		QTAtommdia mdiaAtom = null;
		QTAtomstbl stblAtom = null;
		QTAtomminf minfAtom = null;
		ESDSData esdsAtom = null;

		byte[] audioCodecConfig = null;

		QTAtommoov moov = container.getMoovAtom();
		if (moov != null)
		{
			QTAtomtrak audioTrack = moov.getAudioTrack(trackIndexAudio);
			if (audioTrack != null)
			{
				mdiaAtom = audioTrack.getMdiaAtom();
				if (mdiaAtom != null)
				{
					minfAtom = mdiaAtom.getMinfAtom();
					if (minfAtom != null)
					{
						stblAtom = minfAtom.getStblAtom();
						if (stblAtom != null)
						{
							esdsAtom = stblAtom.getESDSData((int) sampleDesc);
							if (esdsAtom != null)
							{
								audioCodecConfig = esdsAtom.specData;
							}
						}
					}
				}
			}
		}
		return audioCodecConfig;
	}	
	
	/**
	 * Sends the audio configuration as one audio message of 0xAF, 0 and the config bytes, counted
	 * in the audio slots 0 and 1 of writeCounts.
	 */
	public int sendAudioTrakData(int timecode, boolean doSendFullHdr, IMediaStream stream, OutputStream outStream, AMFObj outHdr,
			PlaylistCursor playlistCursor, PlaylistWriteControl controls, PlaylistReaderWriteResults results, long[] writeCounts,
			boolean writeZeroLengthAudioVideoPackets, byte[] audioCodecConfig)
	{
		int totalSize = 0;
		
		if (audioCodecConfig != null)
		{
			int writebufferSize = playlistCursor.getWriteControl().getChunkSize();
			checkWorkBuffer(writebufferSize);

			int vals[] = new int[5];
			vals[1] = 0;
			vals[2] = timecode;
			vals[0] = 0x08;

			byte[] data = new byte[audioCodecConfig.length + 2];
			data[0] = (byte)0xAF;
			data[1] = 0x00;

			System.arraycopy(audioCodecConfig, 0, data, 2, audioCodecConfig.length);
			vals[1] = audioCodecConfig.length + 2;

			int size = directOutputBuf(vals, doSendFullHdr, stream.getSrc(), outStream, outHdr, chunkWorkBuffer, writebufferSize, data);
			totalSize += size;
			writeCounts[0] += size;
			writeCounts[1]++;
		}

		return totalSize;
	}

	/**
	 * Dispatches on fast-play settings: none, or a negative direction, go to the normal forward
	 * writer; any other direction goes to writePacketsFastPlay.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj outHdrAudio, AMFObj outHdrVideo, AMFObj outHdrData, PlaylistCursor playlistCursor, PlaylistWriteControl controls, PlaylistReaderWriteResults results, long[] writeCounts, FastPlaySettings fastPlaySettings, boolean writeZeroLengthAudioVideoPackets)
	{
		if (container == null)
			return 0;

		if (fastPlaySettings != null)
		{
			if (fastPlaySettings.getDirection() < 0)
				return writePackets(stream, outStream, outHdrAudio, outHdrVideo, outHdrData, playlistCursor, controls, results, writeCounts, writeZeroLengthAudioVideoPackets);
			else
				return writePacketsFastPlay(stream, outStream, outHdrAudio, outHdrVideo, outHdrData, playlistCursor, controls, results, writeCounts, fastPlaySettings, writeZeroLengthAudioVideoPackets);
		}
		return writePackets(stream, outStream, outHdrAudio, outHdrVideo, outHdrData, playlistCursor, controls, results, writeCounts, writeZeroLengthAudioVideoPackets);
	}

	/**
	 * Writes interleaved audio, video and data samples from the cursor as chunked messages,
	 * turning each timecode into either an absolute value or a delta from the previous packet of
	 * the same kind, until a stop condition is met.
	 */
	public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj outHdrAudio, AMFObj outHdrVideo, AMFObj outHdrData, PlaylistCursor playlistCursor, PlaylistWriteControl controls, PlaylistReaderWriteResults results, long[] writeCounts, boolean writeZeroLengthAudioVideoPackets)
	{
		int packets = 0;
		int totalSize = 0;
		int audioPacketCount = 0;
		int videoPacketCount = 0;
		int dataPacketCount = 0;
		long absTC = 0;
		long lastTC = 0;
		// A positive max timecode stops output at that time; 0 means write a small batch.
		long endTC = controls.getMaxTC();

		videoFileStream.setDirecton(1);

		int writebufferSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(writebufferSize);
		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}
				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long pktSample = cursor.getSample();
				long pktSampleDesc = getSampleDesc(cursor, pktSample, chunkHeaderValues[0]);
				int pktDataSize = 0;
				long unscaledTC = 0;
				absTC = (long) chunkHeaderValues[2] & 0xffffffffL;
				// Samples at or past the limit are left unread so the next call starts with them.
				if (endTC > 0 && absTC >= endTC)
					break;

				switch (chunkHeaderValues[0])
				{
					case 8: // audio
						// Audio is skipped when the stream does not take audio or the controls
						// filter it; the sample is still consumed below.
						if (!stream.isReceiveAudio() || controls.isSkipAudio() || controls.isAudioFilter())
							break;
						boolean sendAbsTCAudio = playlistCursor.isSendAbsAudioTC();
						if (playlistCursor.isSendAbsAudioTC() == true)
						{
							// The first audio packet after a reset carries the absolute time plus
							// the start offset; a negative result drops this sample and keeps the
							// flag set for the next audio sample.
							chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							playlistCursor.setSendAbsAudioTC(false);
						}
						else
						{
							// Delta timing: with the last audio packet at 1000 ms and this one at
							// 1023 ms, the header carries 23.
							chunkHeaderValues[2] = (int) (absTC - playlistCursor.getLastAudioTC() & 0xffffffffL);
						}
						if (chunkHeaderValues[2] >= 0)
						{
							if (writeZeroLengthAudioVideoPackets)
							{
								chunkHeaderValues[2] = 0;
							}
							// A new sample description triggers a config message first, unless the
							// playlist cursor already holds the same config.
							if (pktSampleDesc != playlistCursor.getAudioSampleDesc())
							{
								byte[] audioCodecConfig = getAudioCodecConfig(pktSampleDesc);
								if (!playlistCursor.compareAndSetAudioCodecConfig(audioCodecConfig))
								{
									int size = sendAudioTrakData(chunkHeaderValues[2], sendAbsTCAudio, stream, outStream, outHdrAudio, playlistCursor, controls, results, writeCounts, writeZeroLengthAudioVideoPackets, audioCodecConfig);
									if (size > 0)
									{
										sendAbsTCAudio = false;
										chunkHeaderValues[2] = 0;
									}
								}
								playlistCursor.setAudioSampleDesc(pktSampleDesc);
							}

							// Last audio time is updated even when the header timecode was forced
							// to 0.
							playlistCursor.setLastAudioTC(absTC);
							playlistCursor.incAudioPacketCount();
							unscaledTC = absTC;
							pktDataSize = directOutput(chunkHeaderValues, pktSample, sendAbsTCAudio, stream.getSrc(), outStream, outHdrAudio, chunkWorkBuffer, writebufferSize, cursor, false);
							totalSize += pktDataSize;
							audioPacketCount = 0;
							results.incAudioPackets();

							writeCounts[0] += pktDataSize;
							writeCounts[1]++;
						}
						break;
					case 9: // video
						// A video sample is dropped here only when the stream does not take video
						// and videoCodec is not 7; with videoCodec 7 the frame still goes out with
						// isDRM set, which sends it with an empty payload.
						if (!stream.isReceiveVideo() && videoCodec != 7)
							break;
						// While waiting for a key frame, every non-key video sample is dropped.
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
								break;
							else
								playlistCursor.setWaitForKeyFrame(false);
						}

						boolean sendAbsTCVideo = playlistCursor.isSendAbsVideoTC();
						if (playlistCursor.isSendAbsVideoTC() == true)
						{
							long forceTC = playlistCursor.getForceVideoTC();
							// A forced timecode replaces the sample's own time for the first
							// absolute packet, and absTC follows it so later deltas are measured
							// from the forced time.
							if (forceTC >= 0)
							{
								chunkHeaderValues[2] = (int) (forceTC + playlistCursor.getStartTCOffset());
								absTC = forceTC;
							}
							else
								chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							playlistCursor.setForceVideoTC(-1);
							playlistCursor.setSendAbsVideoTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (absTC - playlistCursor.getLastVideoTC() & 0xffffffffL);
						}

						// testVideoFrame decides from the first payload byte whether this frame
						// type is allowed under the current controls.
						boolean isFrameOkay = controls.testVideoFrame(chunkHeaderValues[3]);
						if (chunkHeaderValues[2] >= 0 && isFrameOkay)
						{
							if (writeZeroLengthAudioVideoPackets)
							{
								chunkHeaderValues[2] = 0;
							}
							
							if (pktSampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] videoCodecConfig = getVideoCodecConfig(pktSampleDesc);
								if (!playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
								{
									int size = sendVideoTrakData(chunkHeaderValues[2], sendAbsTCVideo, stream, outStream, outHdrVideo, playlistCursor, controls, results, writeCounts, writeZeroLengthAudioVideoPackets, videoCodecConfig);
									if (size > 0)
									{
										sendAbsTCVideo = false;
										chunkHeaderValues[2] = 0;
									}
									totalSize += size;
								}
								playlistCursor.setVideoSampleDesc(pktSampleDesc);
							}

							playlistCursor.setLastVideoTC(absTC);
							playlistCursor.incVideoPacketCount();
							unscaledTC = absTC;
							boolean isDRM = !stream.isReceiveVideo() && videoCodec == 7;
							pktDataSize = directOutput(chunkHeaderValues, pktSample, sendAbsTCVideo, stream.getSrc(), outStream, outHdrVideo, chunkWorkBuffer, writebufferSize, cursor, isDRM);
							totalSize += pktDataSize;
							results.incVideoPackets();

							// the last video sample is followed by an empty video packet
							if (videoSampleCount > 0 && pktSample == videoSampleCount - 1)
							{
								totalSize += directOutput(chunkHeaderValues, pktSample, sendAbsTCVideo, stream.getSrc(), outStream, outHdrVideo, chunkWorkBuffer, writebufferSize, cursor, true);
								results.incVideoPackets();
							}

							writeCounts[2] += pktDataSize;
							writeCounts[3]++;
							videoPacketCount = 1;
						}
						else if (!isFrameOkay)
						{
							writeCounts[6] += chunkHeaderValues[1];
							writeCounts[7]++;
						}
						break;
					case 15: // data
					case 18:
						// The sample merged into the metadata at open is not sent again.
						if (onMetadataSample >= 0 && pktSample == onMetadataSample)
							break;
						boolean sendAbsTCData = playlistCursor.isSendAbsBroadcastTC();
						if (playlistCursor.isSendAbsBroadcastTC() == true)
						{
							chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							playlistCursor.setSendAbsBroadcastTC(false);
						}
						else
						{
							chunkHeaderValues[2] = (int) (absTC - playlistCursor.getLastBroadcastTC() & 0xffffffffL);
						}
						playlistCursor.setLastBroadcastTC(absTC);
						playlistCursor.incDataPacketCount();
						unscaledTC = absTC;
						if (writeZeroLengthAudioVideoPackets)
						{
							chunkHeaderValues[2] = 0;
						}

						pktDataSize = directOutput(chunkHeaderValues, pktSample, sendAbsTCData, stream.getSrc(), outStream, outHdrData, chunkWorkBuffer, writebufferSize, cursor, false);
						totalSize += pktDataSize;
						writeCounts[4] += pktDataSize;
						writeCounts[5]++;

						dataPacketCount = 0;
						break;
				}
				// The cursor advances on every pass, including skipped samples.
				results.setLastTC(absTC);
				packets++;
				cursor.moveNextSample();

				// With no max timecode the call returns after the first video packet or after more
				// than 20 samples, e.g. 21 audio samples in a row.
				if (endTC == 0)
				{
					if (videoPacketCount > 0 || packets > 20)
						break;
				}
				else if (absTC >= endTC)
					break;
			}
		}
		results.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Fast play: sends key frames only, with timecodes compressed by the multiplier, moving
	 * forward or backward through the file, plus data samples with adjusted timecodes; audio
	 * samples are passed over.
	 */
	public int writePacketsFastPlay(IMediaStream stream, OutputStream outStream, AMFObj outHdrAudio, AMFObj outHdrVideo, AMFObj outHdrData, PlaylistCursor playlistCursor, PlaylistWriteControl controls, PlaylistReaderWriteResults results, long[] writeCounts, FastPlaySettings fastPlaySettings, boolean writeZeroLengthAudioVideoPackets)
	{
		int totalSize = 0;
		boolean isFrameOkay = false;
		int videoPacketCount = 0;
		int dataPacketCount = 0;
		long absTC = 0;
		double multi = fastPlaySettings.getMultiplier();
		int direction = fastPlaySettings.getDirection();
		long spacing = Math.round(1000.0 / fastPlaySettings.getFps());
		long startTC = fastPlaySettings.getStartTC();

		// The direction is also passed to the sample reader; a negative direction disables both
		// frame permissions on the playlist cursor.
		videoFileStream.setDirecton(direction);

		if (direction < 0)
		{
			playlistCursor.setVideoCanDFrame(false);
			playlistCursor.setVideoCanPFrame(false);
		}
		int writebufferSize = playlistCursor.getWriteControl().getChunkSize();
		checkWorkBuffer(writebufferSize);

		int frameType = 0;
		long endTC = controls.getMaxTC();

		while (true)
		{
			synchronized (lock)
			{
				if (playlistCursor.isBreakLoop())
					break;
				if (cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) cursor.getTimeMillis();
				chunkHeaderValues[0] = cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(cursor);
				long pktSample = cursor.getSample();
				long pktSampleDesc = getSampleDesc(cursor, pktSample, chunkHeaderValues[0]);
				int pktDataSize = 0;
				long unscaledTC = 0;
				absTC = (long) chunkHeaderValues[2] & 0xffffffffL;
				if (endTC > 0 && absTC >= endTC)
					break;

				switch (chunkHeaderValues[0])
				{
					case 9: // video
						frameType = FLVUtils.getFrameType(chunkHeaderValues[3]);
						if (playlistCursor.isWaitForKeyFrame())
						{
							if (frameType != 1)
								break;
							else
								playlistCursor.setWaitForKeyFrame(false);
						}
						isFrameOkay = false;

						boolean sendAbsTCVideo = playlistCursor.isSendAbsVideoTC();
						if (playlistCursor.isSendAbsVideoTC() == true)
						{
							long forceTC = playlistCursor.getForceVideoTC();
							if (forceTC >= 0)
							{
								chunkHeaderValues[2] = (int) (forceTC + playlistCursor.getStartTCOffset());
								absTC = forceTC;
							}
							else
								chunkHeaderValues[2] += playlistCursor.getStartTCOffset();
							if (chunkHeaderValues[2] < 0)
								break;
							playlistCursor.setForceVideoTC(-1);
							playlistCursor.setSendAbsVideoTC(false);
							playlistCursor.setLastVideoFastTC(absTC);
							// The first frame after a reset is sent whatever its type and becomes
							// the base for the scaled timecodes.
							isFrameOkay = true;
						}
						else
						{
							// only key frames are sent, with the timecode scaled by the play multiplier
							long lastFastTC = playlistCursor.getLastVideoFastTC() - startTC;
							// With startTC 0, multiplier 4, a key frame at 8000 ms and 1000 ms
							// already sent, the delta is round(8000 / 4) - 1000 = 1000.
							long nextTC = Math.round(Math.abs((startTC - absTC)) / multi);
							nextTC = nextTC - lastFastTC;
							isFrameOkay = frameType == 1;
							if (isFrameOkay)
							{
								chunkHeaderValues[2] = (int) (nextTC & 0xffffffffL);
								playlistCursor.incLastVideoFastTC(nextTC);
							}
						}
						if (isFrameOkay)
						{
							if (writeZeroLengthAudioVideoPackets)
							{
								chunkHeaderValues[2] = 0;
							}
							if (pktSampleDesc != playlistCursor.getVideoSampleDesc())
							{
								byte[] videoCodecConfig = getVideoCodecConfig(pktSampleDesc);
								if (!playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
								{
									int size = sendVideoTrakData(chunkHeaderValues[2], sendAbsTCVideo, stream, outStream, outHdrVideo, playlistCursor, controls, results, writeCounts, writeZeroLengthAudioVideoPackets, videoCodecConfig);
									if (size > 0)
									{
										sendAbsTCVideo = false;
										chunkHeaderValues[2] = 0;
									}
								}
								playlistCursor.setVideoSampleDesc(pktSampleDesc);
							}

							playlistCursor.setLastVideoTC(absTC);							
							playlistCursor.incVideoPacketCount();
							unscaledTC = absTC;

							pktDataSize = directOutput(chunkHeaderValues, pktSample, sendAbsTCVideo, stream.getSrc(), outStream, outHdrVideo, chunkWorkBuffer, writebufferSize, cursor, false);
							totalSize += pktDataSize;
							writeCounts[2] += pktDataSize;
							writeCounts[3]++;
							videoPacketCount = 1;

							results.incVideoPackets();

							// allow P or B frames
							if (direction > 0)
							{
								// In forward fast play a sent frame allows P frames, and a sent
								// key frame also allows D frames, on the playlist cursor.
								playlistCursor.setVideoCanPFrame(true);
								if (frameType == 1)
								{
									playlistCursor.setVideoCanDFrame(true);
								}
							}
						}
						else
						{
							// exclude P or B frames
							if (direction > 0)
							{
								playlistCursor.setVideoCanPFrame(false);
								if (frameType == 1)
									playlistCursor.setVideoCanDFrame(false);
							}
							break;
						}

						break;
					case 15: // data
					case 18:
						if (onMetadataSample >= 0 && pktSample == onMetadataSample)
							break;
						boolean sendAbsTCData = true;
						// Data packets always carry an absolute timecode from calcTCAdj on the
						// sample time plus the start offset; a negative sum drops the sample.
						long dataTC = ((long) chunkHeaderValues[2] & 0xffffffffL) + playlistCursor.getStartTCOffset();
						if (dataTC >= 0)
							chunkHeaderValues[2] = (int) (playlistCursor.calcTCAdj(dataTC) & 0xffffffffL);
						else
							break;
						if (writeZeroLengthAudioVideoPackets)
						{
							chunkHeaderValues[2] = 0;
						}

						pktDataSize = directOutput(chunkHeaderValues, pktSample, sendAbsTCData, stream.getSrc(), outStream, outHdrData, chunkWorkBuffer, writebufferSize, cursor, false);
						totalSize += pktDataSize;

						playlistCursor.setLastBroadcastTC(absTC);
						playlistCursor.incDataPacketCount();
						unscaledTC = absTC;

						writeCounts[4] += pktDataSize;
						writeCounts[5]++;
						dataPacketCount = 0;
						break;
				}
				results.setLastTC(absTC);

				// Backward fast play walks the cursor toward earlier samples.
				if (direction < 0)
					cursor.movePrevSample();
				else
					cursor.moveNextSample();

				// Stops after one video packet when there is no max timecode, or once the adjusted
				// time of the sent frame reaches the max.
				if (videoPacketCount > 0)
				{
					if (endTC == 0)
						break;
					else if (playlistCursor.calcTCAdj(absTC) >= endTC)
						break;
				}
			}
		}
		results.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Writes one sample as chunked messages: a header of up to 12 bytes built from outHdr and
	 * vals, an optional 4-byte extended timecode, then the payload in pieces of at most
	 * writebufferSize bytes, each later piece preceded by a continuation header; returns the total
	 * bytes written.
	 */
	protected int directOutput(int vals[], long pktSample, boolean doSendFullHdr, int streamId, OutputStream outStream, AMFObj outHdr, byte[] outBuf, int writebufferSize, H264Cursor cursor, boolean isDRM)
	{
		int pktDataSize = 0;
		try
		{
			long absTC = (long) vals[2] & 0xffffffffL;

			int packetType = vals[0];
			int packetSize = 0;
			byte[] data = null;
			int dataOffset = 0;
			int readAheadChunkOffset = 0;

			// The payload comes only from the read-ahead layer; with no packet the size is 0 and
			// only the header and prefix go out.
			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(vals[0], pktSample);
			if (readAheadPacket != null)
			{
				data = readAheadPacket.getBuffer();
				dataOffset = readAheadPacket.getBufferOffet();
				packetSize = (int) readAheadPacket.getSize();
				// A data sample whose first payload byte is 0 is sent with packet type 15 instead
				// of 18.
				if (packetSize > 0 && (vals[0] == 18 || vals[0] == 15))
				{
					if (data[dataOffset] == 0)
						packetType = 15;
				}
			}

			// isDRM forces an empty payload, so only the media prefix bytes are sent.
			if (isDRM)
				packetSize = 0;

			vals[1] = packetSize;
			int mediaChunkOffset = 0;
			// Audio gets audioExtraSize prefix bytes and video 5; data has none.
			if (packetType == 8)
				mediaChunkOffset = audioExtraSize;
			else if (packetType == 9)
				mediaChunkOffset = 5;

			int realStreamSize = vals[1];
			// The announced length includes the prefix, e.g. a 10000-byte video sample is
			// announced as 10005 bytes.
			int streamSize = realStreamSize + mediaChunkOffset;

			int cmdId = outHdr.getId();
			int cmdIdExt = 0;
			boolean firstFlag = false;

			// The full header with stream id is used when asked for or when outHdr has not been
			// used yet; outHdr is then marked used.
			if (doSendFullHdr || outHdr.isNew())
			{
				firstFlag = true;
			}
			doSendFullHdr = firstFlag;
			outHdr.setNew(false);
			int outHeaderOffset = 0;

			outBuf[0] = (byte) (0xff & cmdId);
			// Timecodes below 0xffffff fit in the three header bytes; 0xffffff and above put
			// 0xffffff there and append the full 32-bit value after the header, e.g. 16777216 ms.
			if (absTC < 0x00ffffffL)
			{
				outBuf[1] = (byte) (0xff & (absTC >> 16));
				outBuf[2] = (byte) (0xff & (absTC >> 8));
				outBuf[3] = (byte) (0xff & absTC);
			}
			else
			{
				outBuf[1] = (byte) 0xff;
				outBuf[2] = (byte) 0xff;
				outBuf[3] = (byte) 0xff;
				cmdIdExt = 1;
			}
			outBuf[4] = (byte) (0xff & (streamSize >> 16));
			outBuf[5] = (byte) (0xff & (streamSize >> 8));
			outBuf[6] = (byte) (0xff & streamSize);
			outBuf[7] = (byte) packetType;
			outHeaderOffset += 8;

			outHdr.setSize(streamSize);
			outHdr.setType(packetType);
			outHdr.setTimecode(absTC);

			// The 4-byte stream id, least significant byte first, is included on the full header
			// or when the stream id changed since the last message.
			if (doSendFullHdr || outHdr.getSrc() != streamId)
			{
				outBuf[8] = (byte) (0xff & (streamId));
				outBuf[9] = (byte) (0xff & (streamId >> 8));
				outBuf[10] = (byte) (0xff & (streamId >> 16));
				outBuf[11] = (byte) (0xff & (streamId >> 24));

				outHeaderOffset += 4;

				outHdr.setSrc(streamId);
			}

			// Ids of 64 and above are written in a 2-byte form, or 3 bytes when id - 64 exceeds
			// 255; e.g. id 70 is written as 64-based value 6 in the second byte.
			if (cmdId >= 64)
			{
				int cmdIdAdj = cmdId - 64;
				int cmdIdLen = cmdIdAdj > 255 ? 3 : 2;

				byte[] outCmdId = new byte[cmdIdLen];
				if (outHeaderOffset < 12)
					outCmdId[0] = (byte) (64 + (cmdIdLen - 2));
				outCmdId[1] = (byte) (0xff & cmdIdAdj);
				if (cmdIdLen == 3)
					outCmdId[2] = (byte) (0xff & (cmdIdAdj >> 8));
				outStream.write(outCmdId, 0, cmdIdLen);
				outStream.write(outBuf, 1, outHeaderOffset - 1);
				pktDataSize += outHeaderOffset + 1;
			}
			else
			{
				// 0x40 in the first byte marks the 8-byte header that leaves out the stream id.
				if (outHeaderOffset < 12)
					outBuf[0] |= 0x40;
				outStream.write(outBuf, 0, outHeaderOffset);
				pktDataSize += outHeaderOffset;
			}

			if (cmdIdExt == 1)
			{
				outBuf[0] = (byte) (0xff & (absTC >> 24));
				outBuf[1] = (byte) (0xff & (absTC >> 16));
				outBuf[2] = (byte) (0xff & (absTC >> 8));
				outBuf[3] = (byte) (0xff & absTC);
				outStream.write(outBuf, 0, 4);
				pktDataSize += 4;
			}

			int chunkSize = 0;
			int dataWritten = 0;
			boolean isFirstChunk = true;
			int bytesLeft = (streamSize > 0) ? streamSize : 0;

			if (bytesLeft > 0)
			{ // send out media chunks
				do
				{
					// Pieces after the first begin with a continuation byte, 0xc0 combined with
					// the id, plus the extended timecode when one was used.
					if (dataWritten > 0)
					{
						if (cmdId >= 64)
						{
							int cmdIdAdj = cmdId - 64;
							int cmdIdLen = cmdIdAdj > 255 ? 3 : 2;

							outBuf[0] = (byte) (192 + (cmdIdLen - 2));
							outBuf[1] = (byte) (0xff & cmdIdAdj);
							if (cmdIdLen == 3)
								outBuf[2] = (byte) (0xff & (cmdIdAdj >> 8));
							outStream.write(outBuf, 0, cmdIdLen);
							pktDataSize += cmdIdLen;
						}
						else
						{
							outBuf[0] = (byte) (0xff & cmdId | 0xc0);
							outStream.write(outBuf, 0, 1);
							pktDataSize += 1;
						}

						if (cmdIdExt == 1)
						{
							outBuf[0] = (byte) (0xff & (absTC >> 24));
							outBuf[1] = (byte) (0xff & (absTC >> 16));
							outBuf[2] = (byte) (0xff & (absTC >> 8));
							outBuf[3] = (byte) (0xff & absTC);
							outStream.write(outBuf, 0, 4);
							pktDataSize += 4;
						}
					}

					// Each piece is the chunk size or the remainder: 10005 bytes with a 4096 chunk
					// size give pieces of 4096, 4096 and 1813.
					chunkSize = (bytesLeft - dataWritten) < writebufferSize ? (bytesLeft - dataWritten) : writebufferSize;

					try
					{
						// The first piece starts with the prefix: first byte, then 1, and for
						// video the 24-bit composition offset from getCTTSMillis.
						if (mediaChunkOffset > 0 && isFirstChunk)
						{
							outBuf[0] = getFirstByte(cursor);
							outBuf[1] = 1;
							if (mediaChunkOffset >= 5 && cursor.getCurrentType() == 9)
							{
								int lastTC = cursor.getCTTSMillis();
								outBuf[2] = (byte) ((lastTC >> 16) & 0xff);
								outBuf[3] = (byte) ((lastTC >> 8) & 0xff);
								outBuf[4] = (byte) (lastTC & 0xff);
							}
							outStream.write(outBuf, 0, mediaChunkOffset);
						}

						if (data != null)
						{
							// The first piece carries chunk size minus the prefix in payload
							// bytes, e.g. 4091 after a 5-byte prefix, and readAheadChunkOffset
							// tracks how far into the read-ahead buffer writing has got.
							int chunkSize1 = isFirstChunk ? chunkSize - mediaChunkOffset : chunkSize;
							outStream.write(data, dataOffset + readAheadChunkOffset, chunkSize1);
							readAheadChunkOffset += chunkSize1;
						}

						isFirstChunk = false;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.startsWith(907 / 218, "") + e.toString());
						e.printStackTrace();
					}

					// The byte count includes the prefix, since chunkSize was measured against the
					// announced length.
					pktDataSize += chunkSize;
					dataWritten += chunkSize;
				} while (dataWritten != bytesLeft);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.startsWith(780 / 130, "") + e.toString());
			e.printStackTrace();
		}

		return pktDataSize;
	}

	/**
	 * Same header and chunking as directOutput, but the whole payload, including any prefix, comes
	 * from the data array and the byte count in vals[1] is announced unchanged.
	 */
	protected int directOutputBuf(int vals[], boolean doSendFullHdr, int streamId, OutputStream outStream, AMFObj outHdr, byte[] outBuf, int writebufferSize, byte[] data)
	{
		int pktDataSize = 0;
		try
		{
			long absTC = (long) vals[2] & 0xffffffffL;

			int realStreamSize = vals[1];
			int streamSize = realStreamSize;
			int chunkType = vals[0];

			int cmdId = outHdr.getId();
			int cmdIdExt = 0;
			boolean firstFlag = false;

			if (doSendFullHdr || outHdr.isNew())
			{
				firstFlag = true;
			}
			doSendFullHdr = firstFlag;
			outHdr.setNew(false);
			int outHeaderOffset = 0;

			outBuf[0] = (byte) (0xff & cmdId);
			if (absTC < 0x00ffffffL)
			{
				outBuf[1] = (byte) (0xff & (absTC >> 16));
				outBuf[2] = (byte) (0xff & (absTC >> 8));
				outBuf[3] = (byte) (0xff & absTC);
			}
			else
			{
				outBuf[1] = (byte) 0xff;
				outBuf[2] = (byte) 0xff;
				outBuf[3] = (byte) 0xff;
				cmdIdExt = 1;
			}
			outBuf[4] = (byte) (0xff & (streamSize >> 16));
			outBuf[5] = (byte) (0xff & (streamSize >> 8));
			outBuf[6] = (byte) (0xff & streamSize);
			outBuf[7] = (byte) chunkType;
			outHeaderOffset += 8;

			outHdr.setSize(streamSize);
			outHdr.setType(chunkType);
			outHdr.setTimecode(absTC);

			if (doSendFullHdr || outHdr.getSrc() != streamId)
			{
				outBuf[8] = (byte) (0xff & (streamId));
				outBuf[9] = (byte) (0xff & (streamId >> 8));
				outBuf[10] = (byte) (0xff & (streamId >> 16));
				outBuf[11] = (byte) (0xff & (streamId >> 24));

				outHeaderOffset += 4;

				outHdr.setSrc(streamId);
			}

			if (cmdId >= 64)
			{
				int cmdIdAdj = cmdId - 64;
				int cmdIdLen = cmdIdAdj > 255 ? 3 : 2;

				byte[] outCmdId = new byte[cmdIdLen];
				if (outHeaderOffset < 12)
					outCmdId[0] = (byte) (64 + (cmdIdLen - 2));
				outCmdId[1] = (byte) (0xff & cmdIdAdj);
				if (cmdIdLen == 3)
					outCmdId[2] = (byte) (0xff & (cmdIdAdj >> 8));
				outStream.write(outCmdId, 0, cmdIdLen);
				outStream.write(outBuf, 1, outHeaderOffset - 1);
				pktDataSize += outHeaderOffset + 1;
			}
			else
			{
				if (outHeaderOffset < 12)
					outBuf[0] |= 0x40;
				outStream.write(outBuf, 0, outHeaderOffset);
				pktDataSize += outHeaderOffset;
			}

			if (cmdIdExt == 1)
			{
				outBuf[0] = (byte) (0xff & (absTC >> 24));
				outBuf[1] = (byte) (0xff & (absTC >> 16));
				outBuf[2] = (byte) (0xff & (absTC >> 8));
				outBuf[3] = (byte) (0xff & absTC);
				outStream.write(outBuf, 0, 4);
				pktDataSize += 4;
			}

			int chunkSize = 0;
			int dataWritten = 0;
			int bytesLeft = (realStreamSize > 0) ? realStreamSize : 0;

			if (bytesLeft > 0)
			{ // send out media chunks
				do
				{
					if (dataWritten > 0)
					{
						if (cmdId >= 64)
						{
							int cmdIdAdj = cmdId - 64;
							int cmdIdLen = cmdIdAdj > 255 ? 3 : 2;

							outBuf[0] = (byte) (192 + (cmdIdLen - 2));
							outBuf[1] = (byte) (0xff & cmdIdAdj);
							if (cmdIdLen == 3)
								outBuf[2] = (byte) (0xff & (cmdIdAdj >> 8));
							outStream.write(outBuf, 0, cmdIdLen);
							pktDataSize += cmdIdLen;
						}
						else
						{
							outBuf[0] = (byte) (0xff & cmdId | 0xc0);
							outStream.write(outBuf, 0, 1);
							pktDataSize += 1;
						}

						if (cmdIdExt == 1)
						{
							outBuf[0] = (byte) (0xff & (absTC >> 24));
							outBuf[1] = (byte) (0xff & (absTC >> 16));
							outBuf[2] = (byte) (0xff & (absTC >> 8));
							outBuf[3] = (byte) (0xff & absTC);
							outStream.write(outBuf, 0, 4);
							pktDataSize += 4;
						}
					}

					chunkSize = (bytesLeft - dataWritten) < writebufferSize ? (bytesLeft - dataWritten) : writebufferSize;

					try
					{
						outStream.write(data, dataWritten, chunkSize);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.startsWith(538 / 166, "") + e.toString());
					}

					pktDataSize += chunkSize;
					dataWritten += chunkSize;
				} while (dataWritten != bytesLeft);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(Base64.replace("", 13 - 9) + e.toString());
			e.printStackTrace();
		}

		return pktDataSize;
	}

	/**
	 * Walks a private cursor of type 1 over every sample and logs each one whose size is zero or
	 * below, or at least maxdsize, then logs the count; the playback cursor is not touched.
	 */
	public void debugPackets(int maxdsize)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderH264.class);
		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
		QTAtomtrak datATrak = moov.getDataTrack(trackIndexData);
		H264Cursor c = new H264Cursor(videoTrak, audioTrak, datATrak, 1);
		int idx = 0;
		while (true)
		{
			int size = (int) c.getSize();
			long tc = c.getTimeMillis();
			if (size <= 0 || size >= maxdsize)
			{
				logger.info(Base64.replace("", 19 + 95) + size + "" + maxdsize);
			}
			c.moveNextSample();
			if (c.isAtEnd())
			{
				logger.info(FileChunk.startsWith(52 - 6, "") + idx);
				break;
			}
			idx++;
		}
	}

	/**
	 * Plans the next read-ahead batch starting where currReadAhead ended, or at the playback
	 * cursor when it is null, fills it with sample locations and submits it to the stream's I/O
	 * scheduler; returns null when the planning cursor is already at the end.
	 */
	protected H264ReadAheadRequest tiggerNextReadAhead(H264ReadAheadRequest currReadAhead)
	{
		H264ReadAheadRequest readAheadRequest = null;

		QTAtommoov moov = container.getMoovAtom();
		QTAtomtrak videoTrak = moov.getVideoTrack(trackIndexVideo);
		QTAtomtrak audioTrak = moov.getAudioTrack(trackIndexAudio);
		QTAtomtrak dataTrak = moov.getDataTrack(trackIndexData);

		// Created on first use and reused for every later batch.
		if (cursorReadAhead == null)
			cursorReadAhead = new H264Cursor(videoTrak, audioTrak, dataTrak);

		if (currReadAhead != null)
		{
			cursorReadAhead.setCurrentPosition(currReadAhead.getCursorPosition());
		}
		else
		{
			cursorReadAhead.setCurrentPosition(cursor.getCurrentPosition());
		}

		if (!cursorReadAhead.isAtEnd())
		{
			// Reuses a cached request when one is available; a new request is given the data track
			// and the data converter, while a reused one keeps those from its creation.
			if (readAheadCache.size() > 0)
			{
				readAheadRequest = readAheadCache.remove(0);
				readAheadRequest.clear();
			}
			else
			{
				readAheadRequest = new H264ReadAheadRequest();
				readAheadRequest.setDataTrack(dataTrak);
				readAheadRequest.setDataDataToAMFHandler(dataDataToAMFHandler);
			}
			readAheadRequest.setFileStream(videoFileStream);
			readAheadRequest.setReadAheadTrigger(readAheadTrigger);

			long offset = 0;
			// At least one sample is always added, and sampling continues while the total stays at
			// or below readAheadSize, so a batch can pass it by one sample: 30000-byte samples
			// with a 65536 limit give 30000, 60000, 90000, three samples.
			do
			{
				long dataSize = cursorReadAhead.getSize();
				int type = cursorReadAhead.getCurrentType();
				long sample = cursorReadAhead.getSample();
				long sampleDesc = cursorReadAhead.getSampleDesc();
				readAheadRequest.addPacket(type, sample, cursorReadAhead.getFileLoc(), dataSize, sampleDesc);
				offset += dataSize;
				cursorReadAhead.moveNextSample();
			} while (offset <= readAheadSize && !cursorReadAhead.isAtEnd());

			if (readAheadRequest != null)
			{
				// The planning cursor's position after the last added sample is where the
				// following batch will begin.
				readAheadRequest.setCursorPosition(cursorReadAhead.getCurrentPosition());
				// Without a stream the request is returned but never submitted.
				if (stream != null)
					stream.getStreams().getVHost().getIOScheduler().executeRaw(readAheadRequest);
			}
		}

		return readAheadRequest;
	}

	/**
	 * Finds the buffered bytes for a sample by trying the current batch, then the prefetched
	 * batch, then a newly planned batch from the playback cursor, waiting for each batch to finish
	 * loading; on a hit past the trigger point it starts prefetching the batch after it.
	 */
	protected H264ReadAheadPacket getReadAheadPacket(int type, long sample)
	{
		H264ReadAheadPacket readAheadPkt = null;
		synchronized(readAheadLock)
		{
			if (currReadAhead != null)
			{
				currReadAhead.waitForComplete();
				readAheadPkt = currReadAhead.getReadAheadPacket(type, sample);
				if (readAheadPkt == null)
				{
					// A batch that lacks the requested sample is retired, going into the reuse
					// cache when cacheReadAhead is set.
					if (cacheReadAhead)
						readAheadCache.add(currReadAhead);
					currReadAhead = null;
				}
			}
	
			if (readAheadPkt == null)
			{
				// The prefetched batch becomes current and the prefetch slot is emptied.
				currReadAhead = nextReadAhead;
				nextReadAhead = null;
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					readAheadPkt = currReadAhead.getReadAheadPacket(type, sample);
					if (readAheadPkt == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
	
			if (readAheadPkt == null)
			{
				// Planning from the playback cursor is the fallback after a seek or when the
				// batches ran out; waiting for it makes the read synchronous.
				currReadAhead = tiggerNextReadAhead(null);
				if (currReadAhead != null)
				{
					currReadAhead.waitForComplete();
					readAheadPkt = currReadAhead.getReadAheadPacket(type, sample);
					if (readAheadPkt == null)
					{
						if (cacheReadAhead)
							readAheadCache.add(currReadAhead);
						currReadAhead = null;
					}
				}
			}
	
			if (readAheadPkt != null && nextReadAhead == null)
			{
				// Only one prefetch is kept in flight; it starts when a packet past the trigger is
				// served.
				if (readAheadPkt.isAfterTrigger)
					nextReadAhead = tiggerNextReadAhead(currReadAhead);
			}
		}
		return readAheadPkt;
	}

	/**
	 * Same interleaving as the chunked writer but collects AMFPacket objects in destList with
	 * absolute timecodes, sending config packets when a sample description changes; it stops like
	 * the chunked writer and adds samples only while their time is below a positive maxTC.
	 */
	public int writePackets(List<AMFPacket> destList, PlaylistCursor playlistCursor, PlaylistWriteControl controls, PlaylistReaderWriteResults results, long[] writeCounts, FastPlaySettings fastPlaySettings)
	{
		int totalSize = 0;
		boolean isFrameOkay = false;
		int audioPacketCount = 0;
		int videoPacketCount = 0;
		int dataPacketCount = 0;
		int packets = 0;
		long absTC = 0;
		long maxTC = controls.getMaxTC();

		videoFileStream.setDirecton(1);

		long lastTC = 0;
		AMFPacket pkt = null;
		while (true)
		{
			synchronized (lock)
			{
				// Also stops when the reader has been closed and the cursor cleared.
				if (playlistCursor.isBreakLoop() || this.cursor == null)
					break;
				if (this.cursor.isAtEnd())
				{
					results.setHitEnd(true);
					break;
				}

				chunkHeaderValues[2] = (int) this.cursor.getTimeMillis();
				chunkHeaderValues[0] = this.cursor.getCurrentType();
				chunkHeaderValues[3] = getFirstByte(this.cursor);
				long pktSample = this.cursor.getSample();
				long pktSampleDesc = getSampleDesc(this.cursor, pktSample, chunkHeaderValues[0]);
				absTC = (long) chunkHeaderValues[2] & 0xffffffffL;
				long unscaledTC = 0;

				if (maxTC <= 0 || absTC < maxTC)
				{
					switch (chunkHeaderValues[0])
					{
						case 8: // audio
							if (!stream.isReceiveAudio() || controls.isSkipAudio() || controls.isAudioFilter())
								break;
							playlistCursor.setLastAudioTC(absTC);
							playlistCursor.incAudioPacketCount();
							unscaledTC = absTC;
							// Audio config packets are built only while audioCodec is 10.
							if(audioCodec == 10)
							{
								if(pktSampleDesc != playlistCursor.getAudioSampleDesc())
								{
									byte[] audioCodecConfig = getAudioCodecConfig(pktSampleDesc);
									if(!playlistCursor.compareAndSetAudioCodecConfig(audioCodecConfig))
									{
										AMFPacket configPkt = buildAudioCodecPacket(chunkHeaderValues[2], audioCodecConfig);
										if(configPkt != null)
										{
											configPkt.setAbsTimecode(absTC);
											destList.add(configPkt);
											packets++;
											totalSize += configPkt.getSize();
											writeCounts[0] += configPkt.getSize();
											writeCounts[1]++;
											// The sample description is recorded only when a
											// config packet was built.
											playlistCursor.setAudioSampleDesc(pktSampleDesc);
										}
									}	            		
								}
							}
							
							// A null packet, meaning no buffered bytes or an empty sample, is
							// skipped but the cursor still advances.
							pkt = getFramePacket(chunkHeaderValues, pktSample);
							if (pkt != null)
							{
								pkt.setAbsTimecode(absTC);
								destList.add(pkt);
								packets++;
								totalSize += pkt.getSize();
								audioPacketCount = 0;
								results.incAudioPackets();
								videoPacketCount = 0;

								writeCounts[0] += pkt.getSize();
								writeCounts[1]++;
							}
							break;
						case 9: // video
							if (!stream.isReceiveVideo())
								break;
							if (playlistCursor.isWaitForKeyFrame())
							{
								if (FLVUtils.getFrameType(chunkHeaderValues[3]) != 1)
									break;
								else
									playlistCursor.setWaitForKeyFrame(false);
							}
							// Rejected frames are counted in slots 6 and 7, as in the chunked
							// writer.
							isFrameOkay = controls.testVideoFrame(chunkHeaderValues[3]);
							if (isFrameOkay)
							{
								if (pktSampleDesc != playlistCursor.getVideoSampleDesc())
								{
									byte[] videoCodecConfig = getVideoCodecConfig(pktSampleDesc);
									if (!playlistCursor.compareAndSetVideoCodecConfig(videoCodecConfig))
									{
										AMFPacket configPkt = buildVideoCodecPacket(chunkHeaderValues[2], videoCodecConfig);
										if(configPkt != null)
										{
											configPkt.setAbsTimecode(absTC);
											destList.add(configPkt);
											packets++;
											totalSize += configPkt.getSize();
											results.incVideoPackets();
											writeCounts[2] += configPkt.getSize();
											writeCounts[3]++;
											playlistCursor.setVideoSampleDesc(pktSampleDesc);
										}		            		
									}
								}

								playlistCursor.setLastVideoTC(absTC);
								playlistCursor.incVideoPacketCount();
								unscaledTC = absTC;
								pkt = getFramePacket(chunkHeaderValues, pktSample);
								if (pkt != null)
								{
									pkt.setAbsTimecode(absTC);
									destList.add(pkt);
									packets++;
									totalSize += pkt.getSize();
									results.incVideoPackets();

									writeCounts[2] += pkt.getSize();
									writeCounts[3]++;
									videoPacketCount = 1;
								}
							}
							else
							{
								writeCounts[6] += chunkHeaderValues[1];
								writeCounts[7]++;
							}
							break;
						case 15: // data
						case 18:
							if (onMetadataSample >= 0 && pktSample == onMetadataSample)
								break;
							playlistCursor.incDataPacketCount();

							pkt = getFramePacket(chunkHeaderValues, pktSample);
							if (pkt != null)
							{
								pkt.setAbsTimecode(absTC);
								destList.add(pkt);
								packets++;
								totalSize += pkt.getSize();
								dataPacketCount = 0;
								results.incDataPackets();
								videoPacketCount = 0;

								writeCounts[4] += pkt.getSize();
								writeCounts[5]++;
							}
							break;
					}
					results.setLastTC(absTC);

					this.cursor.moveNextSample();

					// With maxTC 0 the call returns after a video packet or more than 20 packets.
					if (maxTC == 0)
					{
						if (videoPacketCount > 0 || packets > 20)
							break;
					}
					else if (absTC >= maxTC)
						break;
				}
				else
					break;
			}
		}
		results.setTotalSize(totalSize);
		return totalSize;
	}

	/**
	 * Builds a video config AMFPacket of 0x17, four zero bytes and the avcC bytes, or null when
	 * there is no config.
	 */
	private final AMFPacket buildVideoCodecPacket(int timecode, byte[] videoCodecConfig)
	{
		AMFPacket pkt = null;
		if (videoCodecConfig != null)
		{
			pkt = new AMFPacket(9, 0, videoCodecConfig.length + 5);     
			byte[] outBuf = pkt.getData();
			outBuf[0] = 0x17;
			outBuf[1] = 0x00;
			outBuf[2] = 0x00;
			outBuf[3] = 0x00;
			outBuf[4] = 0x00;
			pkt.addDataEx(videoCodecConfig, 0, 5, videoCodecConfig.length);
		}

		return pkt;
	}
	
	/**
	 * Builds an audio config AMFPacket of 0xAF, 0 and the config bytes, or null when there is no
	 * config.
	 */
	private final AMFPacket buildAudioCodecPacket(int timecode, byte[] audioCodecConfig)
	{
		AMFPacket pkt = null;
		if (audioCodecConfig != null)
		{
			pkt = new AMFPacket(8, 0, audioCodecConfig.length + 2);     
			byte[] outBuf = pkt.getData();
			outBuf[0] = (byte)0xAF;
			outBuf[1] = 0x00;
			
			pkt.addDataEx(audioCodecConfig, 0, 2, audioCodecConfig.length);
		}

		return pkt;
	}

	/**
	 * Builds one AMFPacket for the current sample from the read-ahead buffer with the same prefix
	 * rules as directOutput; returns null when no buffered bytes exist or the size is zero, and
	 * logs any exception.
	 */
	protected AMFPacket getFramePacket(int[] vals, long pktSample)
	{
		AMFPacket pkt = null;
		try
		{
			int packetType = vals[0];
			int packetSize = 0;

			H264ReadAheadPacket readAheadPacket = getReadAheadPacket(packetType, pktSample);
			if (readAheadPacket != null)
				packetSize = (int) readAheadPacket.getSize();

			if (packetSize > 0)
			{
				// Prefix length is 5 for video, audioExtraSize for audio and 0 for data, e.g. a
				// 300-byte AAC frame with 2 extra bytes becomes a 302-byte packet.
				int mediaChunkOffset = 5;
				if (packetType == 8)
					mediaChunkOffset = audioExtraSize;
				else if (packetType == 18 || packetType == 15)
					mediaChunkOffset = 0;

				int packetStreamSize = packetSize + mediaChunkOffset;
				pkt = new AMFPacket(vals[0], 0, packetStreamSize);
				byte[] outBuf = pkt.getData();

				// The first byte comes from the shared chunkHeaderValues, so the caller must have
				// filled it for this same sample.
				outBuf[0] = (byte) chunkHeaderValues[3];
				// The second prefix byte is set to 1 only when the prefix has at least two bytes,
				// so the one-byte audio prefix carries just the first byte.
				if (mediaChunkOffset > 1)
					outBuf[1] = 1;
				if (mediaChunkOffset == 5)
				{
					// The composition offset is read from the playback cursor, which must still be
					// on this sample.
					int lastTC = cursor.getCTTSMillis();
					outBuf[2] = (byte) ((lastTC >> 16) & 0xff);
					outBuf[3] = (byte) ((lastTC >> 8) & 0xff);
					outBuf[4] = (byte) (lastTC & 0xff);
				}

				byte[] data = null;
				int dataOffset = 0;
				if (readAheadPacket != null)
				{
					data = readAheadPacket.getBuffer();
					dataOffset = readAheadPacket.boffset;
				}

				pkt.addDataEx(data, dataOffset, mediaChunkOffset, packetSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264.class).error(FileChunk.startsWith(1654 / 241, "") + e.toString());
			e.printStackTrace();
		}

		return pkt;
	}	

	public int getTrackIndexVideo() {
		return trackIndexVideo;
	}

	public void setTrackIndexVideo(int trackIndexVideo) {
		this.trackIndexVideo = trackIndexVideo;
	}

	public int getTrackIndexAudio() {
		return trackIndexAudio;
	}

	public void setTrackIndexAudio(int trackIndexAudio) {
		this.trackIndexAudio = trackIndexAudio;
	}

	public int getTrackIndexData() {
		return trackIndexData;
	}

	public void setTrackIndexData(int trackIndexData) {
		this.trackIndexData = trackIndexData;
	}
	
	/**
	 * Track counts by kind are 0 when the reader is not open.
	 */
	public int getTrackCountVideo() 
	{
		int tracks = 0;
		if(container != null)
			tracks = container.getMoovAtom().getVideoTrackCount();
		
		return tracks;
	}
	
	public int getTrackCountAudio() 
	{
		int tracks = 0;
		if(container != null)
			tracks = container.getMoovAtom().getAudioTrackCount();
		
		return tracks;
	}
	
	public int getTrackCountData() 
	{
		int tracks = 0;
		if(container != null)
			tracks = container.getMoovAtom().getDataTrackCount();
		
		return tracks;
	}

	public String getTrackLanguageAudio(int index)
	{
		String lang = "";
		if(container != null)
			lang = container.getMoovAtom().getAudioTrackLanguage(index);
		return lang;
	}
	
	public String getTrackLanguageData(int index)
	{
		String lang = "";
		if(container != null)
			lang = container.getMoovAtom().getDataTrackLanguage(index);
		return lang;
	}
	
	/**
	 * Track ids come from the track header of the index-th data track, or -1 when not open or not
	 * found.
	 */
	public long getTrackDataTrackId(int index)
	{
		long trackId = -1;
		if(container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
			if(trackAtom != null)
				trackId = trackAtom.getTkhdAtom().getTrackId();			
		}
		return trackId;
	}

	public long getTrackAudioTrackId(int index)
	{
		long trackId = -1;
		if(container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
			if(trackAtom != null)
				trackId = trackAtom.getTkhdAtom().getTrackId();			
		}
		return trackId;
	}
	
	public QTAtomtrak getTrackDataAtom(int index) 
	{
		QTAtomtrak trackAtom = null;
		if(container != null)
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_DATA, index);
		return trackAtom;
	}
	
	public QTAtomtrak getTrackAudioAtom(int index) 
	{
		QTAtomtrak trackAtom = null;
		if(container != null)
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, index);
		return trackAtom;
	}
	
	public QTAtomtrak getTrackVideoAtom(int index) 
	{
		QTAtomtrak trackAtom = null;
		if(container != null)
			trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
		return trackAtom;
	}

	public long getTrackVideoTrackId(int index)
	{
		long trackId = -1;
		if(container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if(trackAtom != null)
				trackId = trackAtom.getTkhdAtom().getTrackId();			
		}
		return trackId;
	}
	
	/**
	 * Width and height come from the track header, not the sample description; -1 when not open or
	 * not found.
	 */
	public long getTrackVideoWidth(int index)
	{
		long width = -1;
		if(container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if(trackAtom != null)
				width = trackAtom.getTkhdAtom().getTrackWidth();			
		}
		return width;
	}
	
	public long getTrackVideoHeight(int index)
	{
		long height = -1;
		if(container != null)
		{
			QTAtomtrak trackAtom = container.getMoovAtom().getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, index);
			if(trackAtom != null)
				height = trackAtom.getTkhdAtom().getTrackHeight();			
		}
		return height;
	}

	public String getTrackDataCharSet() {
		return trackDataCharSet;
	}

	public void setTrackDataCharSet(String trackDataCharSet) {
		this.trackDataCharSet = trackDataCharSet;
	}
	
	/**
	 * Converts one text sample of a data track whose type is 2 into a serialized AMF list of a
	 * fixed name and an object with three descriptive fields plus the decoded text; returns null
	 * for other track types or a null track.
	 */
	public byte[] dataDataToAMF(QTAtomtrak trackAtom, byte[] data, int offset, int size)
	{
		byte[] outBuffer = null;

		QTAtomstbl stblAtom = trackAtom == null ? null : trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
		AMFDataList dataList = null;

		if (stblAtom != null && stblAtom.getDataTrackType() == 2)
		{
			dataList = new AMFDataList();
			AMFDataObj dataObj = new AMFDataObj();
			dataList.add(new AMFDataItem(FileChunk.startsWith(834 / 235, "")));
			dataList.add(dataObj);

			String languageStr = trackAtom.getLanguageStr();
			dataObj.put(Base64.replace("", -62 - -48), new AMFDataItem(""));
			dataObj.put(FileChunk.startsWith(83 - 4, ""), new AMFDataItem(trackAtom.getTrackIndex()));
			dataObj.put(Base64.replace("", 57 * 37), new AMFDataItem(languageStr));

			// sample starts with a 2-byte text length
			if (size >= 2)
			{
				int pos = 0;
				// The length is read from the first two bytes at offset; a text field is added
				// only when it is positive and fits in the rest of the sample, e.g. size 7 allows
				// up to 5.
				int len = BufferUtils.byteArrayToInt(data, offset, 2);
				pos += 2;
				if (len > 0 && len <= size - pos)
				{
					String text = "";
					try
					{
						// Decoding uses trackDataCharSet; an unknown charset leaves the text empty
						// rather than failing.
						text = new String(data, offset + pos, len, trackDataCharSet);
					}
					catch (Exception e)
					{
					}
					dataObj.put(Base64.replace("", 37 * 19), new AMFDataItem(text));
				}
			}
		}

		if (dataList != null)
			outBuffer = dataList.serialize(0);

		return outBuffer;
	}
	
	public int getCursorType() {
		return cursorType;
	}

	public void setCursorType(int cursorType) {
		this.cursorType = cursorType;
	}

	/**
	 * Stores the key under the hex form of its key id, or under a fixed string when the id is
	 * null; a key with the same id replaces the earlier one.
	 */
	public void addPlayReadyDecryptorKey(PlayReadyKeyInfo keyInfo)
	{
		String kid = FileChunk.startsWith(27 * 33, "");
		byte[] bkid = keyInfo.getKeyId();
		if(bkid != null)
			kid = BufferUtils.encodeHexString(bkid);
		playReadyDecryptorKeys.put(kid, keyInfo);
	}
	
	/**
	 * Reads PlayReady sample info for the audio track at index through the index reader, starting
	 * at 0; container must be non-null.
	 */
	public PlayReadySampleInfo getPlayReadyAudioTrackInfo(int index)
	{
		PlayReadySampleInfo sampleInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		
		if(moov != null)
		{
			QTAtomtrak trak = moov.getAudioTrack(index);
			if(trak != null)
				sampleInfo = trak.getPlayReadySampleInfo(metaFileStream, 0);
		}
		return sampleInfo;
	}
	
	public PlayReadySampleInfo getPlayReadyVideoTrackInfo(int index)
	{
		PlayReadySampleInfo sampleInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		
		if(moov != null)
		{
			QTAtomtrak trak = moov.getVideoTrack(index);
			if(trak != null)
				sampleInfo = trak.getPlayReadySampleInfo(metaFileStream, 0);
		}
		return sampleInfo;
	}
	
	/**
	 * Returns the PlayReady media info parsed into the moov atom, or null when there is no moov
	 * atom.
	 */
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		PlayReadyMediaInfo drmInfo = null;
		QTAtommoov moov = container.getMoovAtom();
		
		if(moov != null)
		{
			drmInfo = moov.getPlayReadyInfo();
		}
		return drmInfo;
	}
}
