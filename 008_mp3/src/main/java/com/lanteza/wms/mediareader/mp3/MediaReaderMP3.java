/*
 * Streams an MP3 file as a sequence of audio packets, one per decoded MPEG frame. The expected
 * call order is setProperties, setMediaReaderItem, init, then open: init builds a raw
 * random-access reader and a read-ahead wrapper around it, and open puts a Bitstream decoder on
 * the wrapper and runs readMetadata. readMetadata takes the sample rate, bitrate, frame count and
 * duration from the first frame header, collects ID3 tags and duration into serialized AMF
 * metadata, and fixes the one-byte audio header put before every frame. seek maps a millisecond
 * position to a byte offset that the caller applies through setStreamPosition. The two
 * writePackets methods then read frames from that point, either framing them into chunks on an
 * OutputStream or appending AMFPacket objects to a list. The decoder, currentSample and the
 * derived header fields are used under lock, which becomes the stream object after init.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.io.ScheduledRandomAccessReaderWrapper;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;

import org.farng.mp3.AbstractMP3FragmentBody;
import org.farng.mp3.MP3File;
import org.farng.mp3.id3.AbstractID3v1;
import org.farng.mp3.id3.AbstractID3v2Frame;

/**
 * Audio-only reader; the key-frame and zero-length-packet hooks at the end write nothing.
 */
public class MediaReaderMP3 implements IMediaReader
{
	/**
	 * Number of bytes seek reads at a proportional offset to search for the next frame sync. It is
	 * shortened when it would run past the end of the file.
	 */
	public final static int SYNCBLOCKSIZE = 10 * 1024;

	/**
	 * Raw file reader created in init. getStreamPosition reads its pointer, and getLength, getPath
	 * and isOpen delegate to it.
	 */
	protected IRandomAccessReader fileStream = null;
	/**
	 * Read-ahead wrapper over fileStream, built with readAheadSize and readAheadTrigger. The
	 * Bitstream decodes from it and setStreamPosition seeks it.
	 */
	protected ScheduledRandomAccessReaderWrapper fileReader = null;
	protected Bitstream bitstream = null;
	/**
	 * Limits logging to the first failure after each open; open clears it and each failing step
	 * sets it.
	 */
	protected boolean errorReported = false;
	protected IMediaStream stream = null;
	/**
	 * Replaced by the stream object in init when a stream is given, so this reader and other code
	 * locking that stream share one monitor.
	 */
	protected Object lock = new Object();

	protected String mediaReaderType = FileChunk.startsWith(1036 / 212, "");
	protected String mediaReaderExt = Base64.replace("", 11 - 3);

	/**
	 * Receives the 4-byte frame header of the current frame through Header.getSyncHeader before it
	 * is written after packetHeader.
	 */
	protected byte[] syncHeader = new byte[4];
	/**
	 * Single audio header byte put before every frame payload. readMetadata overwrites the
	 * constructor's value from channel count and sample rate.
	 */
	protected byte[] packetHeader = new byte[1];
	/**
	 * Scratch space for chunk headers: one id byte, 3 timestamp bytes, 3 length bytes, a type byte
	 * and 4 source bytes make the largest case of 12.
	 */
	protected byte[] workBuffer = new byte[12];
	protected MediaReaderItem mediaReaderItem = null;
	protected MediaReaderMP3NodeData nodeData = null;
	protected int frequency = 0;
	protected int bitrate = 0;
	protected int samplesPerFrame = 0;
	protected long streamSize = 0;
	protected long headerOffset = 0;
	protected long tailOffset = 0;
	protected long maxFrames = 0;
	/**
	 * -1 means not yet computed; getDuration returns the field without probing whenever it is zero
	 * or more, and close puts it back to -1.
	 */
	protected long duration = -1;
	protected long length = 0;
	protected int channels = 0;
	protected int layers = 3;

	/**
	 * List of ByteBuffers, each wrapping one serialized AMF data list; null when nothing was
	 * collected.
	 */
	protected List metaData = null;

	/**
	 * When true, both writePackets methods report end of media at once, so the file only supplies
	 * tag metadata.
	 */
	protected boolean justID3Tags = false;
	protected boolean readID3Tags = true;

	protected boolean readAttachedPictures = true;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = FileChunk.startsWith(326 / 66, "");

	/**
	 * Running sample count of the next frame to write. It is set by setStreamPosition, advanced by
	 * samplesPerFrame per written frame, and turned into milliseconds by sample2TC.
	 */
	protected long currentSample = 0;

	/**
	 * packetHeader starts with a fixed value that readMetadata replaces once the first frame is
	 * known.
	 */
	public MediaReaderMP3()
	{
		packetHeader[0] = (byte)0x2F;
	}

	/**
	 * Makes the zero-frame-size error log only once per reader instance; close does not clear it.
	 */
	protected boolean bitrateErrorSent = false;
	protected int readAheadSize = 16384;
	/**
	 * Defaults to half the read-ahead size; setProperties recomputes it the same way unless a
	 * trigger property is given.
	 */
	protected int readAheadTrigger = readAheadSize / 2;
	protected String randomAccessReaderClass = FileChunk.startsWith(45 * 21, "");
	protected IApplicationInstance appInstance = null;
	/**
	 * When enabled for constant-bitrate files, the frame count and duration are recomputed from
	 * the measured average size of the first calculateMoreAccurateFrameWindow + 1 frames.
	 */
	protected boolean calculateMoreAccurateFrameSize = false;
	protected int calculateMoreAccurateFrameWindow = 100;
	protected boolean isVBR = false;
	protected long saveLastAudioPos = 0;
	protected int saveLastAudioSize = 0;
	protected Header h = null;

	/****************************************
	 * IMediaReader - Transport
	 ****************************************/

	public void setProperties(WMSProperties properties)
	{
		// Must run before init, because init passes the read-ahead sizes and reader class chosen
		// here into the reader constructors.
		this.justID3Tags = properties.getPropertyBoolean(Base64.replace("", 71 - 62), false);
		this.readID3Tags = properties.getPropertyBoolean(Base64.replace("", 57 * 15), this.readID3Tags);
		this.readAttachedPictures = properties.getPropertyBoolean(Base64.replace("", 37 * 29), this.readAttachedPictures);

		this.readAheadSize = properties.getPropertyInt(Base64.replace("", 21 * 63), this.readAheadSize);
		// Reset from the new size first so that a missing trigger property follows a changed
		// readAheadSize instead of keeping the old half.
		this.readAheadTrigger = this.readAheadSize / 2;
		this.readAheadTrigger = properties.getPropertyInt(FileChunk.startsWith(4 - 23, ""), this.readAheadTrigger);

		this.randomAccessReaderClass = properties.getPropertyStr(FileChunk.startsWith(501 / 79, ""), this.randomAccessReaderClass);

		this.calculateMoreAccurateFrameSize = properties.getPropertyBoolean(FileChunk.startsWith(915 / 213, ""), calculateMoreAccurateFrameSize);
		this.calculateMoreAccurateFrameWindow = properties.getPropertyInt(FileChunk.startsWith(40 - 34, ""), calculateMoreAccurateFrameWindow);

		if (WMSLoggerFactory.getLogger(MediaReaderMP3.class).isDebugEnabled())
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(1072 / 252, "") + this.readAheadSize);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(63 * 33, "") + this.readAheadTrigger);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(57 * 25, "") + this.justID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(1120 / 177, "") + this.readID3Tags);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(47 * 23, "") + this.readAttachedPictures);
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace("", 551 / 82) + this.randomAccessReaderClass);
		}
	}

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		// init reads the file extension from this item, so it must be set before init.
		this.mediaReaderItem = mediaReaderItem;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaType, String basePath, String mediaName)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		// A null stream keeps the private lock object.
		this.lock = (stream != null) ? stream : this.lock;

		this.mediaReaderType = this.mediaReaderType.toLowerCase();
		// Overrides the field initializer: the extension is the lower-cased reader type.
		this.mediaReaderExt = this.mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaReaderItem.getFileExtension();

		// Neither reader is opened here; open opens both and close closes both.
		fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, mediaName, this.mediaExtension, stream);
		fileReader = new ScheduledRandomAccessReaderWrapper(stream, this.fileStream, this.readAheadSize, this.readAheadTrigger);

		appInstance.notifyMediaReaderInit(this, stream);
	}

	public void open(String requestString, String q)
	{
		synchronized (lock)
		{
			// Reopening an open reader closes it first, which also resets the derived header
			// fields before readMetadata fills them again.
			if (fileStream.isOpen())
				close();

			try
			{
				fileStream.open();
				fileReader.open();
				// Decoding through the wrapper lets frame reads use the read-ahead buffer.
				bitstream = new Bitstream(fileReader);
				errorReported = false;
				appInstance.notifyMediaReaderOpen(this, stream);

				// readMetadata throws when no positive duration is found. That failure is logged
				// here and swallowed, so the readers can stay open with duration <= 0, which both
				// writePackets methods treat as end of media.
				readMetadata();
				appInstance.notifyMediaReaderExtractMetaData(this, stream);
			}
			catch (Exception e)
			{
				if (!errorReported)
				{

					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace("", 15 - -1) + e.toString());
				}
				errorReported = true;
			}
		}
	}

	/**
	 * Closes the decoder, then the wrapper, then the raw reader. Each has its own try so a failure
	 * in one does not keep the next from closing. The derived fields are then reset so a later
	 * open or getDuration works them out again.
	 */
	public void close()
	{
		try
		{
			synchronized (lock)
			{
				if (bitstream != null)
					bitstream.close();
				bitstream = null;

				try
				{
					if (fileReader != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(520 / 132, ""));
						fileReader.close();
					}
				}
				catch (Exception e)
				{


					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace("", 57 * 7) + e.toString());
				}

				try
				{
					if (fileStream != null)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.startsWith(61 * 37, ""));
						fileStream.close();
					}
				}
				catch (Exception e)
				{


					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace("", 57 * 39) + e.toString());
				}

				frequency = 0;
				samplesPerFrame = 0;
				streamSize = 0;
				maxFrames = 0;
				headerOffset = 0;
				tailOffset = 0;
				duration = -1;
				length = 0;
				bitrate = 0;
			}
			// Runs outside the lock, after the resources are released.
			appInstance.notifyMediaReaderClose(this, stream);
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace("", 5 - 40) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isOpen()
	{
		if (fileStream != null)
			return fileStream.isOpen();
		return false;
	}

	/**
	 * Reads the first frame header for the stream layout and duration, optionally refines the
	 * frame count, builds metadata, rewinds the decoder and sets packetHeader. It throws when the
	 * duration is still not positive.
	 */
	protected void readMetadata()
		throws Exception
	{
		try
		{
			length = fileStream.length();
			Header h = bitstream.readFrame();
			if (h != null)
			{
				frequency = h.frequency();
				bitrate = h.bitrate();
				samplesPerFrame = h.samples_per_frame();
				// header_pos and tail_size give the bytes before the first frame and after the
				// last, so streamSize counts audio bytes only. For example, length 5,000,000 with
				// offsets 4,096 and 128 gives 4,995,776.
				headerOffset = bitstream.header_pos();
				tailOffset = bitstream.tail_size();
				streamSize = length - headerOffset - tailOffset;
				isVBR = h.vbr();
				maxFrames = h.max_number_of_frames((int)streamSize);
				// Duration in ms is samples per frame times frames over the sample rate. For
				// example, 1152 samples, 10,000 frames and 44,100 Hz give round(11,520,000,000 /
				// 44,100) = 261,224.
				if (frequency > 0)
					duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
				else
					duration = 0;
				// A mode outside these four cases leaves channels at its previous value, 0 on a
				// fresh reader.
				switch (h.mode())
				{
					case Header.STEREO:
						channels = 2;
						break;
					case Header.JOINT_STEREO:
						channels = 2;
						break;
					case Header.DUAL_CHANNEL:
						channels = 2;
						break;
					case Header.SINGLE_CHANNEL:
						channels = 1;
						break;
				}
				layers = h.layer();

				// Tags are parsed through a separate reader, so the decoder's position after the
				// first frame is not moved. This call also resets metaData, which is why it comes
				// before the duration entry is added below.
				if (this.readID3Tags)
					decodeID3V2Tags();

				bitstream.closeFrame();
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
			{

				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(22 + 70, "") + e.toString());
			}
			errorReported = true;
		}

		if (this.calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				// Walks frames from the start and sums the file-pointer distance each frame read
				// covers. A distance counts only once startFp is above zero, and the loop stops
				// after window + 1 counted frames or at end of stream.
				bitstream.rewind();

				long startFp = -1;
				int frameSizeTotal = 0;
				int frameCount = 0;

				while (true)
				{
					if (startFp > 0)
					{
						long endFp = fileReader.getFilePointer();
						frameSizeTotal += endFp - startFp;
						frameCount++;

						if (frameCount > calculateMoreAccurateFrameWindow)
							break;
					}

					startFp = fileReader.getFilePointer();
					Header h = bitstream.readFrame();
					if (h == null)
					{
						break;
					}
					bitstream.closeFrame();
				}

				if (frameCount > 0)
				{
					double averageFrameSize = (double)frameSizeTotal / (double)frameCount;
					if (averageFrameSize > 0)
					{
						// For example, 4,995,776 audio bytes at a 417.96-byte average give about
						// 11,953 frames, and the duration is recomputed from that count.
						maxFrames = (int)Math.round((double)streamSize / averageFrameSize);
						if (frequency > 0)
							duration = Math.round(1000.0 * samplesPerFrame * maxFrames / frequency);
					}
				}
			}
			catch (Exception e)
			{
				if (!errorReported)
				{
					WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(48 - 46, "") + e.toString());
				}
				errorReported = true;
			}
		}

		// Adds a second metadata entry holding the duration in seconds and, when known, the sample
		// rate.
		if (duration > 0)
		{
			if (this.metaData == null)
				this.metaData = new ArrayList();

			AMFDataObj metaObj = new AMFDataObj();
			metaObj.put(Base64.replace("", -14 - -43), new AMFDataItem(duration / 1000.0));
			metaObj.put(FileChunk.startsWith(118 + 54, ""), new AMFDataItem(FileChunk.startsWith(45 * 59, "")));
			if (frequency > 0)
				metaObj.put(Base64.replace("", 60 + 6), new AMFDataItem(frequency));

			if (streamSize > 0 && duration > 0)
				metaObj.put(Base64.replace("", 35 * 25), new AMFDataItem((streamSize * 1000L) / (duration * (long)1024)));

			AMFDataList onMetaDataList = new AMFDataList();
			onMetaDataList.add(new AMFDataItem(Base64.replace("", 30 - 25)));
			onMetaDataList.add(metaObj);
			byte[] onMetaDataBuff = onMetaDataList.serialize();
			this.metaData.add(ByteBuffer.wrap(onMetaDataBuff));
		}

		try
		{
			// Leaves the decoder at the first frame so the first write starts at the beginning of
			// the audio.
			bitstream.rewind();

			// The high nibble 2 marks MP3 and 0x02 marks 16-bit samples. Rate bits 0x0C, 0x08 and
			// 0x04 are set for at least 32 kHz, 22.05 kHz and 11.025 kHz, and lower rates leave
			// them clear. For example, 44.1 kHz stereo gives 0x23 | 0x0C = 0x2F.
			packetHeader[0] = (byte)0x22;
			packetHeader[0] += channels - 1; // 0x22 for mono, 0x23 for stereo

			if (frequency >= 32000)
				packetHeader[0] |= 0x0C;
			else
			if (frequency >= 22050)
				packetHeader[0] |= 0x08;
			else if (frequency >= 11025)
				packetHeader[0] |= 0x04;

			// For clients that pass this check the byte is fixed at the top rate bits, with the
			// low bit set for two or more channels, whatever the real sample rate.
			if (isConfigDecodeCapable(stream))
			{
				packetHeader[0] = (byte)0x2E;
				if (channels >= 2)
					packetHeader[0] |= 0x01;
			}
		}
		catch (Exception e)
		{
			if (!errorReported)
			{

				WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(-60 - -49, "") + e.toString());
			}
			errorReported = true;
		}

		if (duration <= 0)
		{
			// Lets open log the failure; no metadata entry was added, since the duration block
			// above needs a positive value.
			throw new Exception(Base64.replace("", 7 - -27) + mediaName);
		}
	}

	/**
	 * Returns true only when the stream has a client and testFlashVersion on the given version
	 * array returns zero or more; false when there is no stream or no client.
	 */
	protected boolean isConfigDecodeCapable(IMediaStream stream)
	{
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
			{
				return client.testFlashVersion(new int[] {}) >= 0;
			}
		}
		return false;
	}

	/**
	 * Attached pictures keyed by picture type, so a later picture of the same type replaces an
	 * earlier one.
	 */
	protected Map<Integer, ID3V2FrameAttachedPicture> attachedPictures = new HashMap<Integer, ID3V2FrameAttachedPicture>();

	/**
	 * Opens a second reader on the same file and parses ID3v2 frames and the ID3v1 fields into one
	 * AMF object. Names are renamed through the virtual host's tag map, and a single metadata
	 * entry is stored when any tag was counted. Errors are logged and not thrown.
	 */
	protected void decodeID3V2Tags()
	{
		IRandomAccessReader dir = null;
		try
		{
			dir = RandomAccessReaderFactory.createInstance(appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, stream);
			dir.open();
			int tagCnt = 0;
			AMFDataObj metaObj = new AMFDataObj();
			MP3File mp3File = new MP3File(dir, false);
			if (mp3File != null)
			{
				Map<String, Map<String, String>> tagMap = null;
				// Without a stream the map is empty, so every tag keeps its own identifier as its
				// key.
				if (stream != null)
					tagMap = stream.getStreams().getVHost().getMp3TagMap();
				else
					tagMap = new HashMap<String, Map<String, String>>();

				if (mp3File.hasID3v2Tag())
				{
					Iterator<?> iter = mp3File.getID3v2Tag().iterator();
					while (iter.hasNext())
					{
						String briefDesc = FileChunk.startsWith(60 - -20, "");
						String idVal = Base64.replace("", 82 + 11);

						try
						{
							AbstractID3v2Frame e = (AbstractID3v2Frame)iter.next();
							AbstractMP3FragmentBody fragBody = e.getBody();

							if (fragBody != null)
							{
								// Lookups use at most the first four identifier characters; the
								// full identifier is still the fallback key.
								idVal = e.getIdentifier();
								String shortIdVal = idVal;
								if (shortIdVal.length() > 4)
									shortIdVal = shortIdVal.substring(0, 4);
								briefDesc = fragBody.getBriefDescription();
								// Frames with no body or no brief description are skipped and not
								// counted.
								if (briefDesc != null)
								{
									if (this.readAttachedPictures && shortIdVal.equals(FileChunk.startsWith(37 * 43, "")))
									{
										// Defaults kept for fields the frame does not supply: text
										// encoding 0 and picture type 16.
										int textEncoding = 0;
										int pictureType = 16;
										String mimeType = null;
										String description = null;
										byte[] pictureData = null;

										try
										{
											Long valueLong = (Long)fragBody.getObject(Base64.replace("", 1220 / 193));
											if (valueLong != null)
												textEncoding = valueLong.intValue();
											valueLong = (Long)fragBody.getObject(FileChunk.startsWith(18 + 106, ""));
											if (valueLong != null)
												pictureType = valueLong.intValue();
											mimeType = (String)fragBody.getObject(FileChunk.startsWith(99 - 15, ""));
											description = (String)fragBody.getObject(Base64.replace("", 27 * 7));
											pictureData = (byte[])fragBody.getObject(Base64.replace("", -22 - -31));
										}
										catch (Exception e2)
										{
										}

										if (pictureData != null)
										{
											ID3V2FrameAttachedPicture ap = new ID3V2FrameAttachedPicture();
											ap.setTextEncoding(textEncoding);
											ap.setPictureType(pictureType);
											ap.setPictureData(pictureData);
											if (mimeType != null)
												ap.setMimeType(mimeType);
											if (description != null)
												ap.setDescription(description);
											this.attachedPictures.put(new Integer(pictureType), ap);
										}
									}

									// A tag-map entry may give a replacement name under the key
									// used below; without an entry or a replacement the original
									// identifier is the key.
									Map<String, String> tagInfo = tagMap.get(shortIdVal);
									if (tagInfo != null)
									{
										String xTag = tagInfo.get(FileChunk.startsWith(1080 / 215, ""));
										if (xTag != null)
											metaObj.put(xTag, new AMFDataItem(briefDesc));
										else
											metaObj.put(idVal, new AMFDataItem(briefDesc));
									}
									else
										metaObj.put(idVal, new AMFDataItem(briefDesc));
									++tagCnt;
								}
							}
						}
						catch (UnsupportedOperationException unsupportedOperationException)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace("", 15 + 79) + idVal + FileChunk.startsWith(-62 - 14, "") + briefDesc + Base64.replace("", 1312 / 208) + unsupportedOperationException.toString());
						}
						catch (Exception exception)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace("", 72 - 44) + idVal + FileChunk.startsWith(25 - -23, "") + briefDesc + Base64.replace("", 1305 / 192) + exception.toString());
						}
					}
				}

				// Each ID3v1 field is handled the same way under a fixed tag name, and only when
				// it is non-empty. Each has its own try so one failing field does not stop the
				// rest.
				if (mp3File.hasID3v1Tag())
				{
					AbstractID3v1 id3v1 = mp3File.getID3v1Tag();
					try
					{
						if (id3v1.getSongTitle() != null && id3v1.getSongTitle().length() > 0)
						{
							String tagName = FileChunk.startsWith(127 - 103, "");
							String id3String = id3v1.getSongTitle();
							Map<String, String> tagInfo = tagMap.get(tagName);
							if (tagInfo != null)
							{
								String xTag = tagInfo.get(Base64.replace("", 353 / 65));
								metaObj.put(xTag, new AMFDataItem(id3String));
							}
							else
								metaObj.put(tagName, new AMFDataItem(id3String));
							++tagCnt;
						}
					}
					catch (UnsupportedOperationException unsupportedOperationException)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(1337 / 208, "") + unsupportedOperationException.toString());
					}
					catch (Exception exception)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(38 - 53, "") + exception.toString());
					}

					try
					{
						if (id3v1.getLeadArtist() != null && id3v1.getLeadArtist().length() > 0)
						{
							String tagName = Base64.replace("", 746 / 180);
							String id3String = id3v1.getLeadArtist();
							Map<String, String> tagInfo = tagMap.get(tagName);
							if (tagInfo != null)
							{
								String xTag = tagInfo.get(Base64.replace("", 298 / 49));
								metaObj.put(xTag, new AMFDataItem(id3String));
							}
							else
								metaObj.put(tagName, new AMFDataItem(id3String));
							++tagCnt;
						}
					}
					catch (UnsupportedOperationException unsupportedOperationException)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(17 * 35, "") + unsupportedOperationException.toString());
					}
					catch (Exception exception)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(53 - 3, "") + exception.toString());
					}

					try
					{
						if (id3v1.getAlbumTitle() != null && id3v1.getAlbumTitle().length() > 0)
						{
							String tagName = FileChunk.startsWith(11 * 37, "");
							String id3String = id3v1.getAlbumTitle();
							Map<String, String> tagInfo = tagMap.get(tagName);
							if (tagInfo != null)
							{
								String xTag = tagInfo.get(Base64.replace("", 25 * 3));
								metaObj.put(xTag, new AMFDataItem(id3String));
							}
							else
								metaObj.put(tagName, new AMFDataItem(id3String));
							++tagCnt;
						}
					}
					catch (UnsupportedOperationException unsupportedOperationException)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(41 - 35, "") + unsupportedOperationException.toString());
					}
					catch (Exception exception)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace("", -57 - 37) + exception.toString());
					}

					try
					{
						if (id3v1.getYearReleased() != null && id3v1.getYearReleased().length() > 0)
						{
							String tagName = FileChunk.startsWith(43 * 43, "");
							String id3String = id3v1.getYearReleased();
							Map<String, String> tagInfo = tagMap.get(tagName);
							if (tagInfo != null)
							{
								String xTag = tagInfo.get(FileChunk.startsWith(658 / 165, ""));
								metaObj.put(xTag, new AMFDataItem(id3String));
							}
							else
								metaObj.put(tagName, new AMFDataItem(id3String));
							++tagCnt;
						}
					}
					catch (UnsupportedOperationException unsupportedOperationException)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace("", 3 + 124) + unsupportedOperationException.toString());
					}
					catch (Exception exception)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(34 - 45, "") + exception.toString());
					}

					try
					{
						if (id3v1.getSongComment() != null && id3v1.getSongComment().length() > 0)
						{
							String tagName = Base64.replace("", 77 + 52);
							String id3String = id3v1.getSongComment();
							Map<String, String> tagInfo = tagMap.get(tagName);
							if (tagInfo != null)
							{
								String xTag = tagInfo.get(FileChunk.startsWith(15 - 37, ""));
								metaObj.put(xTag, new AMFDataItem(id3String));
							}
							else
								metaObj.put(tagName, new AMFDataItem(id3String));
							++tagCnt;
						}
					}
					catch (UnsupportedOperationException unsupportedOperationException)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(50 - -15, "") + unsupportedOperationException.toString());
					}
					catch (Exception exception)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace("", -25 - 62) + exception.toString());
					}

					try
					{
						if (id3v1.getSongGenre() != null && id3v1.getSongGenre().length() > 0)
						{
							String tagName = FileChunk.startsWith(29 * 25, "");
							String id3String = id3v1.getSongGenre();
							Map<String, String> tagInfo = tagMap.get(tagName);
							if (tagInfo != null)
							{
								String xTag = tagInfo.get(Base64.replace("", 109 + 24));
								metaObj.put(xTag, new AMFDataItem(id3String));
							}
							else
								metaObj.put(tagName, new AMFDataItem(id3String));
							++tagCnt;
						}
					}
					catch (UnsupportedOperationException unsupportedOperationException)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(FileChunk.startsWith(33 + 96, "") + unsupportedOperationException.toString());
					}
					catch (Exception exception)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace("", 642 / 156) + exception.toString());
					}

					try
					{
						if (id3v1.getTrackNumberOnAlbum() != null && id3v1.getTrackNumberOnAlbum().length() > 0)
						{
							String tagName = FileChunk.startsWith(13 * 11, "");
							String id3String = id3v1.getTrackNumberOnAlbum();
							Map<String, String> tagInfo = tagMap.get(tagName);
							if (tagInfo != null)
							{
								String xTag = tagInfo.get(Base64.replace("", 338 / 60));
								metaObj.put(xTag, new AMFDataItem(id3String));
							}
							else
								metaObj.put(tagName, new AMFDataItem(id3String));
							++tagCnt;
						}
					}
					catch (UnsupportedOperationException unsupportedOperationException)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).debug(Base64.replace("", 1004 / 170) + unsupportedOperationException.toString());
					}
					catch (Exception exception)
					{
						WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(1630 / 251, "") + exception.toString());
					}
				}
			}

			WMSLogger logger = WMSLoggerFactory.getLogger(MediaReaderMP3.class);
			if (!logger.isDebugEnabled())
				logger = null;

			// Drops any earlier entries, so the tag entry is always first and readMetadata appends
			// the duration entry after it.
			this.metaData = null;
			if (tagCnt > 0)
			{
				if (this.metaData == null)
					this.metaData = new ArrayList();
				if (logger != null)
				{
					// Debug only: logs each of the first tagCnt keys with its value.
					for (int i = 0; i < tagCnt; ++i)
					{
						String key = metaObj.getKey(i);
						AMFDataItem item = (AMFDataItem)metaObj.get(key);
						logger.debug(Base64.replace("", 73 + 122) + key + "" + item.toString());
					}
				}
				AMFDataList onMetaDataList = new AMFDataList();
				onMetaDataList.add(new AMFDataItem(FileChunk.startsWith(391 / 56, "")));
				onMetaDataList.add(metaObj);
				byte[] onMetaDataBuff = onMetaDataList.serialize();
				this.metaData.add(ByteBuffer.wrap(onMetaDataBuff));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace("", 35 - 29) + e.toString());
			e.printStackTrace();
		}

		// Closed apart from the parsing, so the second reader is released even after a parse
		// error.
		try
		{
			if (dir != null)
				dir.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(729 / 183, "") + e.toString());
		}
	}

	/**
	 * Returns the list itself, null when neither tags nor duration were found.
	 */
	public List getMetadata()
	{
		return this.metaData;
	}

	/**
	 * The null check is outside the lock; the rewind itself runs under it.
	 */
	public void rewind()
	{
		if (bitstream == null)
			return;

		synchronized (lock)
		{
			bitstream.rewind();
		}
	}

	/**
	 * Samples to ms, truncated. For example, 1152 samples at 44,100 Hz give 26. frequency must be
	 * non-zero, as readMetadata sets it from the first frame.
	 */
	protected long sample2TC(long sampleVal)
	{
		return (sampleVal * 1000L) / frequency;
	}

	/**
	 * Samples to a 90 kHz clock: 1152 samples at 44,100 Hz give 103,680,000 / 44,100 = 2351.
	 */
	protected long sample290(long sampleVal)
	{
		return (sampleVal * 90000L) / frequency;
	}

	/**
	 * Ms to samples, truncated: 26 ms at 44,100 Hz give 1146.
	 */
	protected long tc2Sample(long tc)
	{
		return (tc * frequency) / 1000L;
	}

	/**
	 * Marks client activity; seek calls it around its file read and sync search.
	 */
	public void touchClient()
	{
		if (this.stream != null)
		{
			IClient client = this.stream.getClient();

			if (client != null)
				client.touch();

		}
	}

	/**
	 * Seeks to a position.
	 *
	 * @param timecode time position to seek to, in milliseconds.
	 */
	public PlaylistSeekResult seek(long timecode, int seekSettings)
	{
		PlaylistSeekResult seekResult = null;

		if (timecode <= 0)
			timecode = 0;

		if (!fileStream.exists())
			return null;

		if (duration > 0)
		{
			if (timecode > duration)
				timecode = duration;

			long moveTo = -1;
			long sample = 0;
			IRandomAccessReader rar = null;

			if (timecode <= 0)
			{
				moveTo = headerOffset;
				sample = 0;
			}
			else
			{
				// Proportional byte offset. For example, 60,000 ms of 261,224 over 4,995,776 bytes
				// after a 4,096-byte header gives 4,096 + 1,147,469 = 1,151,565.
				long moveToStart = headerOffset + ((streamSize * timecode) / duration);

				if (moveToStart >= (headerOffset + streamSize))
				{	//move to end of file
					moveTo = headerOffset + streamSize;
					sample = maxFrames * samplesPerFrame;
				}
				else
				{
					try
					{
						// A separate reader keeps the playback reader and decoder positions
						// untouched.
						rar = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, mediaExtension, stream);
						rar.open();

						long moveToSize = SYNCBLOCKSIZE;
						long fileLen = rar.length();
						if (moveToStart + moveToSize > fileLen)
						{
							// Near the end the start moves back by one average frame (streamSize /
							// maxFrames, or 256 without a frame count), and only the bytes up to
							// the end of the file are read.
							long avFrameSize = 0;
							if (maxFrames > 0)
								avFrameSize = streamSize / maxFrames;
							else
								avFrameSize = 256;
							if (avFrameSize > 0 && avFrameSize < moveToStart)
								moveToStart -= avFrameSize; //shift back avFrameSize

							moveToSize = fileLen - moveToStart;
						}

						rar.seek(moveToStart);

						byte[] data = new byte[(int)moveToSize];

						touchClient();
						rar.read(data, 0, data.length);
						touchClient();

						// Offset of the first frame sync in the block, negative when none is
						// found.
						int syncOffset = MP3Utils.decodeFirstChunkMP3(data, 0, data.length, bitrate);
						touchClient();

						if (syncOffset >= 0)
						{
							moveTo = moveToStart + syncOffset;
							// Sample count in proportion to time. With 10,000 frames of 1152
							// samples, 60,000 ms of 261,224 gives about 2,646,004, which sample2TC
							// turns back into about 60,000 ms.
							sample = (maxFrames * samplesPerFrame * timecode) / duration;
						}
						else
						{
							double ratio = ((double)timecode * 100.0) / (double)duration;
							// With no sync past 95% of the duration the position jumps to the end.
							// Otherwise moveTo stays -1 and the start-of-audio fallback below is
							// used.
							if (ratio > 95.0) //move to the end of file
							{
								moveTo = headerOffset + streamSize;
								sample = maxFrames * samplesPerFrame;
							}
						}
					}
					catch (Exception e)
					{
					}
				}
			}

			try
			{
				if (rar != null)
					rar.close();
			}
			catch (Exception e)
			{
			}

			rar = null;

			if (moveTo >= 0)
			{
				seekResult = new PlaylistSeekResult(0);
				// The result carries the byte offset with its sample, that sample's time in ms and
				// type 8 (audio); no video position is set.
				seekResult.setResults(new MP3StreamPosition(moveTo, sample), sample2TC(sample), 8, 0);
				seekResult.setVideoStreamPos(null);
			}
		}

		if (seekResult == null)
		{
			seekResult = new PlaylistSeekResult(0);
			seekResult.setResults(new MP3StreamPosition(headerOffset, 0), 0, 8, 0);
			seekResult.setVideoStreamPos(null);
		}

		return seekResult;
	}

	/**
	 * Packs currentSample with the raw reader's file pointer.
	 */
	public IMediaReaderStreamPosition getStreamPosition()
	{
		MP3StreamPosition mp3pos = new MP3StreamPosition();

		try
		{
			mp3pos.setSample(currentSample);
			if (fileStream != null)
				mp3pos.setFilePos(fileStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(117 - 38, "") + e.toString());
		}

		return mp3pos;
	}

	/**
	 * The cast needs an MP3StreamPosition, such as one made by seek or getStreamPosition. The
	 * wrapper is moved and currentSample restored, so the next frame's timecode follows from the
	 * restored sample.
	 */
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition)
	{
		MP3StreamPosition pos = (MP3StreamPosition)streamPosition;

		try
		{
			if (fileReader != null)
				fileReader.seek(pos.getFilePos());
			currentSample = pos.getSample();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace("", 59 - -1) + e.toString());
		}
	}


	public void startPlayback()
	{
	}

	/**
	 * Writes frames as chunked packets straight to outs until the cursor asks to stop, one frame
	 * is written when maxTC is 0, or the last timecode reaches maxTC. Each message is the
	 * packetHeader byte, the 4-byte sync header and the frame body, with a full, compressed or
	 * continuation chunk header before it. End of media is reported when the decoder runs out of
	 * frames.
	 */
	public int writePackets(IMediaStream stream,
							OutputStream outs,
							AMFObj packetParms,
							AMFObj metaPacketParms,
							AMFObj dataPacketParms,
							PlaylistCursor nextItem,
							PlaylistWriteControl writeControl,
							PlaylistReaderWriteResults writeResults,
							long[] writeStats,
							FastPlaySettings fastPlaySettings,
							boolean zerotimestamp)
	{
		int sizeTotal = 0;

		if (this.justID3Tags)
		{
			writeResults.setHitEnd(true);
			return sizeTotal;
		}

		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return sizeTotal;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return sizeTotal;
			}
		}

		Header h = null;
		int framesWritten = 0;

		long maxTimecode = writeControl.getMaxTC();

		long thisTimecode = 0;
		long lastTimecode = nextItem.getLastAudioTC();
		long thisSample = currentSample;

		try
		{
			while ((h = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (nextItem.isBreakLoop())
					{
						break; //-- break out of while loop
					}

					// A full header with the source id is also sent when the packet parameters are
					// new or the source differs from the last one sent.
					boolean sendAbsPkt0Timecode = nextItem.isSendAbsAudioTC();

					if (bitstream.framesize > 0)
					{
						int packetID = packetParms.getId();
						int packetSRC = this.stream.getSrc();
						// Message length counts the frame body plus the header byte and the 4 sync
						// bytes.
						int packetSize = bitstream.framesize + 5;
						int packetType = 8;

						AMFObj amfPkt = packetParms;

						sendAbsPkt0Timecode |= amfPkt.isNew();
						amfPkt.setNew(false);

						if (nextItem.isSendAbsAudioTC())
						{
							nextItem.setSendAbsAudioTC(false);
							// The first frame after the flag gets an absolute time, the sample
							// clock plus the cursor's start offset; later frames get deltas.
							thisTimecode = sample2TC(thisSample) + nextItem.getStartTCOffset();

							// skip frames that fall before the start offset
							if (thisTimecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							thisTimecode = sample2TC(thisSample) - lastTimecode;

						// update values
						lastTimecode = lastTimecode + thisTimecode;
						thisSample += samplesPerFrame;

						nextItem.setLastAudioTC(lastTimecode);
						nextItem.incAudioPacketCount();
						nextItem.setLastTC(lastTimecode);

						currentSample = thisSample;
						writeResults.setLastTC(lastTimecode);
						writeResults.incAudioPackets();

						framesWritten++;

						int headerSize = 0;

						// Only the written timestamp is zeroed; lastTimecode and the cursor have
						// already moved on.
						if (zerotimestamp)
							thisTimecode = 0;

						boolean sendHeader = sendAbsPkt0Timecode | (amfPkt.getSrc() != packetSRC);
						boolean sendExt = false;
						workBuffer[0] = (byte)(0xFF & packetID); //-- ID

						// Times of 0xFFFFFF or more write the marker 0xFFFFFF here and send the
						// full value as 4 extra bytes after this header and after each
						// continuation header.
						if (thisTimecode >= 0xFFFFFFL)
						{
							workBuffer[1] = (byte)0xFF; //-- Timestamp
							workBuffer[2] = (byte)0xFF; //-- Timestamp
							workBuffer[3] = (byte)0xFF; //-- Timestamp
							sendExt = true;
						}
						else
						{
							workBuffer[1] = (byte)(0xFF & (thisTimecode >> 16)); //-- Timestamp
							workBuffer[2] = (byte)(0xFF & (thisTimecode >> 8)); //-- Timestamp
							workBuffer[3] = (byte)(0xFF & thisTimecode); //-- Timestamp
						}

						workBuffer[4] = (byte)(0xFF & (packetSize >> 16)); //-- Length
						workBuffer[5] = (byte)(0xFF & (packetSize >> 8)); //-- Length
						workBuffer[6] = (byte)(0xFF & packetSize); //-- Length
						workBuffer[7] = (byte)packetType; //-- Type
						headerSize += 8;

						amfPkt.setSize(packetSize);
						amfPkt.setType(packetType);
						amfPkt.setTimecode(thisTimecode);

						if (sendHeader)
						{
							// The source id is written least significant byte first, unlike the
							// other fields.
							workBuffer[8] = (byte)(0xFF & packetSRC); //-- SRC
							workBuffer[9] = (byte)(0xFF & (packetSRC >> 8)); //-- SRC
							workBuffer[10] = (byte)(0xFF & (packetSRC >> 16)); //-- SRC
							workBuffer[11] = (byte)(0xFF & (packetSRC >> 24)); //-- SRC
							headerSize += 4;

							amfPkt.setSrc(packetSRC);
						}

						// Ids of 64 or more use a two-byte form: a first byte with the low 6 bits
						// clear, then id - 64. The header fields follow from index 1, so the total
						// is headerSize + 1.
						if (packetID >= 64)
						{
							byte[] byteBuffer = new byte[2];
							// The 0x40 flag marks the shorter 8-byte header, used when no source
							// id is sent.
							if (headerSize < 12)
							{
								byteBuffer[0] = (byte)0x40;
							}
							byteBuffer[1] = (byte)((packetID - 64) & 0xFF);
							outs.write(byteBuffer, 0, 2);
							outs.write(workBuffer, 1, headerSize - 1);
							sizeTotal += headerSize + 1;
						}
						else
						{
							if (headerSize < 12)
							{
								workBuffer[0] |= 0x40; //-- See if we can compress
							}
							outs.write(workBuffer, 0, headerSize);
							sizeTotal += headerSize;
						}

						if (sendExt)
						{
							workBuffer[0] = (byte)(0xFF & (thisTimecode >> 24)); //-- Extended timestamp
							workBuffer[1] = (byte)(0xFF & (thisTimecode >> 16)); //-- Extended timestamp
							workBuffer[2] = (byte)(0xFF & (thisTimecode >> 8)); //-- Extended timestamp
							workBuffer[3] = (byte)(0xFF & thisTimecode); //-- Extended timestamp
							outs.write(workBuffer, 0, 4);
							sizeTotal += 4;
						}

						h.getSyncHeader(syncHeader);
						outs.write(packetHeader, 0, 1);
						sizeTotal += 1;
						outs.write(syncHeader, 0, 4);
						sizeTotal += 4;

						writeStats[1]++;

						if (packetSize > 0)
						{
							int bytesTotal = bitstream.framesize;
							int byteCount = 0;

							// The first chunk already holds the 5 payload header bytes, so it
							// takes chunkSize - 5 frame bytes. For example, a chunk size of 128
							// and a 417-byte body give chunks of 123, 128, 128 and 38.
							int nextChunk = 5;

							do
							{
								// Later chunks start with a continuation header (0xC0 with the id)
								// and repeat the extended timestamp when one is in use.
								if (nextChunk == 0)
								{
									if (packetID >= 64)
									{
										workBuffer[0] = (byte)0xC0;
										workBuffer[1] = (byte)((packetID - 64) & 0xFF);
										outs.write(workBuffer, 0, 2);
										sizeTotal += 2;
									}
									else
									{
										workBuffer[0] = (byte)(0xC0 | (0xFF & packetID));
										outs.write(workBuffer, 0, 1);
										sizeTotal += 1;
									}

									if (sendExt)
									{
										workBuffer[0] = (byte)(0xFF & (thisTimecode >> 24)); //-- Extended timestamp
										workBuffer[1] = (byte)(0xFF & (thisTimecode >> 16)); //-- Extended timestamp
										workBuffer[2] = (byte)(0xFF & (thisTimecode >> 8)); //-- Extended timestamp
										workBuffer[3] = (byte)(0xFF & thisTimecode); //-- Extended timestamp
										outs.write(workBuffer, 0, 4);
										sizeTotal += 4;
									}
								} //-- Send header

								int thisChunk = nextItem.getWriteControl().getChunkSize() - nextChunk;
								if (thisChunk > (bytesTotal - byteCount))
									thisChunk = (bytesTotal - byteCount);
								try
								{
									// A failed write is logged and the byte count still moves on,
									// so the loop ends.
									outs.write(bitstream.frame_bytes, byteCount, thisChunk);
									sizeTotal += thisChunk;
								}
								catch(Exception e)
								{


									WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(124 - 98, "") + byteCount + "" + thisChunk + FileChunk.startsWith(3 * 53, "") + e.toString());
								}

								byteCount += thisChunk;
								nextChunk = 0;
							}
							while (byteCount != bytesTotal);
						}

						bitstream.closeFrame();

						if (maxTimecode == 0)
						{
							if (framesWritten > 0)
								break;
						}
						else
						if (lastTimecode >= maxTimecode)
							break;
					}
					else
					{
						// A frame with no body stops the loop and logs once per reader; end of
						// media is not reported.
						if (!bitrateErrorSent)
						{

							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(45 + 53, "") + bitstream.framesize + FileChunk.startsWith(-41 - -9, ""));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			if (h == null)
				writeResults.setHitEnd(true);
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(65 + 3, "") + e.toString());
			e.printStackTrace();
		}

		writeResults.setTotalSize(sizeTotal);
		// Output stats gain every byte written here, headers included; writeStats[1] counts
		// frames.
		writeStats[0] += sizeTotal;

		return sizeTotal;
	}

	/**
	 * Returns the cached duration when known. Otherwise it probes the file with its own reader and
	 * decoder, using locals that shadow the fields so the reader's state is unchanged, and returns
	 * 0 when the probe fails.
	 */
	public long getDuration()
	{
		long result = 0;
		if (this.duration >= 0L) return this.duration;

		long duration = 0;
		boolean isVBR = false;
		Bitstream bitstream = null;
		IRandomAccessReader lFileStream = null;
		long streamSize = 0;
		int frequency = 0;
		int samplesPerFrame = 0;

		try
		{
			lFileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, stream);
			lFileStream.open();
			bitstream = new Bitstream(lFileStream);
			Header h = bitstream.readFrame();
			if (h != null)
			{
				frequency = h.frequency();
				samplesPerFrame = h.samples_per_frame();
				long headOffset = bitstream.header_pos();
				long tailOffset = bitstream.tail_size();
				streamSize = lFileStream.length() - headOffset - tailOffset;
				isVBR = h.vbr();
				long maxFrames = h.max_number_of_frames((int)streamSize);
				if (frequency > 0)
					duration = Math.round((1000.0 * (double)samplesPerFrame * (double)maxFrames / (double)frequency));
				else
					duration = 0;
				bitstream.closeFrame();
			}
			bitstream.close();
			lFileStream.close();
			result = duration;
		}
		catch (Exception e)
		{
		}

		// Same frame-size refinement as in readMetadata, measured through the probe reader; errors
		// keep the first estimate.
		if (this.calculateMoreAccurateFrameSize && !isVBR)
		{
			try
			{
				bitstream.rewind();

				long startFp = -1;
				int frameSizeTotal = 0;
				int frameCount = 0;

				while (true)
				{
					if (startFp > 0)
					{
						long endFp = lFileStream.getFilePointer();
						frameSizeTotal += endFp - startFp;
						frameCount++;

						if (frameCount > calculateMoreAccurateFrameWindow)
							break;
					}

					startFp = lFileStream.getFilePointer();
					Header h = bitstream.readFrame();
					if (h == null)
						break;
					bitstream.closeFrame();
				}

				if (frameCount > 0)
				{
					double averageFrameSize = (double)frameSizeTotal / (double)frameCount;
					if (averageFrameSize > 0)
					{
						int maxFrames = (int)Math.round((double)streamSize / averageFrameSize);
						if (frequency > 0)
							duration = Math.round((1000.0 * (double)samplesPerFrame * (double)maxFrames / (double)frequency));
						result = duration;
					}
				}
			}
			catch (Exception e)
			{
			}
		}

		try
		{
			if (lFileStream != null)
				lFileStream.close();
		}
		catch (Exception e)
		{
		}

		lFileStream = null;

		return result;
	}

	public long getLength()
	{
		if (fileStream != null)
			return fileStream.length();
		return 0;
	}

	public String getPath()
	{
		// Needs init to have created fileStream.
		return fileStream.getPath();
	}

	public String getMediaExtension()
	{
		return this.mediaExtension;
	}

	public int writeGeneratedKeyFrame(IMediaStream stream,
								  OutputStream outs,
								  AMFObj packetParms,
								  AMFObj metaPacketParms,
								  AMFObj dataPacketParms,
								  PlaylistCursor nextItem,
								  PlaylistWriteControl writeControl,
								  PlaylistReaderWriteResults writeResults,
								  long[] writeStats,
								  FastPlaySettings fastPlaySettings,
								  boolean zerotimestamp)
	{
		// Nothing to write for audio; reports 0 bytes.
		return 0;
	}

	public int sendZeroLengthPacket(int streamID,
								  int timecode,
								  boolean sendObj,
								  IMediaStream stream,
								  OutputStream outs,
								  AMFObj packetParms,
								  PlaylistCursor nextItem,
								  PlaylistWriteControl writeControl,
								  PlaylistReaderWriteResults writeResults,
								  long[] writeStats,
								  boolean zerotimestamp)
	{
		return 0;
	}

	public int rewriteLastPacket(int streamID,
			long timecode,
			boolean flush,
			IMediaStream stream,
			OutputStream outs,
			AMFObj packetParms,
			PlaylistCursor nextItem,
			long[] writeStats,
			FastPlaySettings fastPlaySettings)
	{
		return 0;
	}

	/**
	 * Same frame reading and timecode logic as the stream writer, but each frame becomes an
	 * AMFPacket with its absolute time and is appended to buffer, and chunking is left to whoever
	 * consumes it. Output stats are updated per packet, and zeroed timestamps and header
	 * compression do not apply here.
	 */
	public int writePackets(List<AMFPacket> buffer, PlaylistCursor nextItem, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] writeStats, FastPlaySettings fastPlaySettings)
	{
		int sizeTotal = 0;

		if (this.justID3Tags)
		{
			writeResults.setHitEnd(true);
			return sizeTotal;
		}

		if (duration <= 0)
		{
			writeResults.setHitEnd(true);
			return sizeTotal;
		}

		synchronized (lock)
		{
			if (bitstream == null)
			{
				writeResults.setHitEnd(true);
				return sizeTotal;
			}
		}

		Header h = null;
		int framesWritten = 0;

		long maxTC = writeControl.getMaxTC();

		long thisTimecode = 0;
		long lastTimecode = nextItem.getLastAudioTC();
		long thisSample = currentSample;

		AMFPacket amfPkt = null;
		try
		{
			while ((h = bitstream.readFrame()) != null)
			{
				synchronized (lock)
				{
					if (nextItem.isBreakLoop())
						break; //-- break out of while loop

					if (bitstream.framesize > 0)
					{
						if (nextItem.isSendAbsAudioTC())
						{
							nextItem.setSendAbsAudioTC(false);
							thisTimecode = sample2TC(thisSample) + nextItem.getStartTCOffset();
							if (thisTimecode < 0)
							{
								bitstream.closeFrame();
								continue;
							}
						}
						else
							thisTimecode = sample2TC(thisSample) - lastTimecode;

						// update values
						lastTimecode = lastTimecode + thisTimecode;
						thisSample += samplesPerFrame;

						nextItem.setLastAudioTC(lastTimecode);
						nextItem.incAudioPacketCount();
						nextItem.setLastTC(lastTimecode);

						currentSample = thisSample;
						writeResults.setLastTC(lastTimecode);
						writeResults.incAudioPackets();

						framesWritten++;

						amfPkt = createPacket(h);
						amfPkt.setAbsTimecode(lastTimecode);

						buffer.add(amfPkt);

						sizeTotal += amfPkt.getSize();
						writeStats[0] += amfPkt.getSize();
						writeStats[1]++;

						bitstream.closeFrame();

						if (maxTC == 0)
						{
							if (framesWritten > 0)
								break;
						}
						else
						if (lastTimecode >= maxTC)
							break;
					}
					else
					{
						if (!bitrateErrorSent)
						{

							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(293 / 43, "") + bitstream.framesize + Base64.replace("", 375 / 117));
							bitrateErrorSent = true;
						}
						break;
					}
				}
			}

			if (h == null)
				writeResults.setHitEnd(true);
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.startsWith(895 / 199, "") + e.toString());
			e.printStackTrace();
		}

		writeResults.setTotalSize(sizeTotal);

		return sizeTotal;
	}

	/**
	 * Payload layout: byte 0 is packetHeader, bytes 1 to 4 the sync header, then the frame body
	 * from byte 5. For example, a 413-byte body gives a 418-byte type-8 packet.
	 */
	protected AMFPacket createPacket(Header h)
	{
		AMFPacket amfPacket = new AMFPacket(8, 0, bitstream.framesize + 4 + 1);
		try
		{

			amfPacket.getData()[0] = this.packetHeader[0];
			h.getSyncHeader(syncHeader);
			amfPacket.addDataEx(syncHeader, 0, 1, 4);
			amfPacket.addDataEx(bitstream.frame_bytes, 0, 5, bitstream.framesize);
		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(Base64.replace("", 17 * 19) + e.toString());
			e.printStackTrace();
		}
		return amfPacket;
	}
}
