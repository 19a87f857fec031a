/*
 * Parses an HTTP-style response header from a stream and then forwards MP3 or AAC frames to an
 * IShoutCastFrameReceiver. After the header, the remaining bytes are split into audio segments of
 * a header-given length, each followed by a length-prefixed metadata chunk. All input enters
 * through addData under lock. The first header block goes through readHeaderBlock and
 * handleHeader, and the decoder then alternates between readChunk/parseMetaData and processMp3 or
 * processAac. The process methods accumulate bytes in audioBuffer, locate the first frame once
 * enough data is buffered, emit whole frames and compact what is left. Repeated decode errors make
 * addData hand a ForceReset task to the virtual host's handler pool, and warnings are throttled
 * through sendWarningReport.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds per-stream parse state; addData and reset synchronize on lock, and every private helper is
 * reached only from inside addData's synchronized block.
 */
public class ShoutCastDecoder
{
	/**
	 * Minimum number of buffered audio bytes before processMp3 or processAac runs its first-frame
	 * search; smaller amounts are only accumulated.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	
	/**
	 * Upper bound on an accepted MP3 frame size; a decoded header giving a larger size is handled
	 * as a sync error.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	public static final int SOUNDFORMAT_MP3 = 1;
	public static final int SOUNDFORMAT_AAC = 2;

	/**
	 * True while the decoder is inside an audio segment; set when a header block or metadata chunk
	 * has been fully read, cleared when blockOffset reaches blockLength.
	 */
	private boolean blockReady = false;
	/**
	 * Bytes of a header whose terminator has not arrived yet, prepended to the next call's input.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBlock = null;
	private byte[] audioBuffer = null;
	/**
	 * audioBuffer holds bufferLength valid bytes and readOffset marks the first unconsumed one;
	 * both are moved back to the start after each process call.
	 */
	private long bufferLength = 0;
	private long readOffset = 0;
	private MP3HeaderData headerData = new MP3HeaderData();

	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Sliding four-byte window tested at each position for an MP3 frame header.
	 */
	private byte[] syncBuffer = new byte[4];

	private Object lock = new Object();
	/**
	 * True until the first-frame search has run; set again after a decode error so the next call
	 * resynchronizes.
	 */
	private boolean firstChunk = true;
	/**
	 * Cleared, refilled and returned by parseHeaders, so it always holds the most recently parsed
	 * header and is read again later by handleHeader and processMp3.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Audio bytes between metadata chunks, taken from a response header; 0 makes addData treat all
	 * later bytes as audio.
	 */
	private int blockLength = 0;
	private int blockOffset = 0;
	private boolean readingHeader = true;
	private int codec = SOUNDFORMAT_MP3;
	private boolean firstFrame = true;
	private long lastWarningTime = -1;
	private int errorCount = 0;
	/**
	 * Length of the current metadata chunk, or -1 while its length byte has not been read.
	 */
	private int chunkSize = -1;
	private byte[] chunkBuffer = null;
	private int chunkFill = 0;

	public ShoutCastDecoder(ShoutCastReceiver shoutCastReceiver, IShoutCastFrameReceiver audioSupport2)
	{
		this.frameReceiver = audioSupport2;
		this.receiver = shoutCastReceiver;
	}

	/**
	 * Returns true on the first call and afterwards only when more than 5000 ms have passed since
	 * the last true result, e.g. calls at 0, 3000 and 5001 ms give true, false, true.
	 */
	public boolean sendWarningReport(long timeNow)
	{
		boolean sendReport = false;
		if (lastWarningTime == -1)
		{
			sendReport = true;
			lastWarningTime = timeNow;
		}
		else if ((timeNow - lastWarningTime) > 5000L)
		{
			sendReport = true;
			lastWarningTime = timeNow;
		}
		return sendReport;
	}
	
	/**
	 * Runs receiver.forceReset on a pool thread and swallows any exception it throws.
	 */
	class ForceReset implements Runnable
	{
		public void run()
		{
			try
			{
				if (receiver != null)
					receiver.forceReset();
			}
			catch(Exception e) {}
		}
	}

	/**
	 * Clears the audio buffer and MP3 state but leaves readingHeader, firstChunk, the segment
	 * counters and chunk state as they are.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			blockReady = false;
			headerBlock = null;
			pendingHeader = null;
			audioBuffer = null;
			bufferLength = 0;
			readOffset = 0;
			codec = SOUNDFORMAT_MP3;
			firstFrame = true;
			headerData = new MP3HeaderData();
		}
	}

	/**
	 * Loops until all len bytes are consumed, choosing on each pass between the header, a metadata
	 * chunk and audio by the readingHeader and blockReady flags.
	 */
	public void addData(byte[] buf, int start, int len)
	{
		int off = start;
		int readLen = 0;
		boolean forceReset = false;

		synchronized (lock)
		{
			try
			{
				do
				{
					if (!blockReady)
					{
					    // The header is read only once per decoder; readHeaderBlock leaves
					    // blockReady true, so the bytes after the header go straight to audio.
					    if (readingHeader)
					    {
							readLen += readHeaderBlock(buf, off + readLen, len - readLen);
							if (blockReady)
							{
								handleHeader(headerBlock);
								readingHeader = false;
								clearHeaderBlock();
							}
					    }
					    else
					    {
							// A finished metadata chunk sets blockReady, which starts the next
							// audio segment.
							readLen += readChunk(buf, off + readLen, len - readLen);
							if (blockReady)
							{
								parseMetaData(headerBlock);
								resetChunk();
							}
					    }
					}
					
					if (readLen < len)
					{
						// With a segment length, audio is cut at the segment boundary so the
						// following bytes are read as a metadata chunk.
						if (blockLength > 0)
						{
							int n = len - readLen;
							// For example, with blockLength 8192, blockOffset 8000 and 500 bytes
							// left, only 192 go to the codec.
							if (n >= blockLength - blockOffset)
								n = blockLength - blockOffset;
							if (n > 0) //if there is audio to be written out
							{
								switch(codec)
								{
									case SOUNDFORMAT_MP3:
										if (!processMp3(buf, off + readLen, n))
											forceReset = true;
										break;
									case SOUNDFORMAT_AAC:
										if (!processAac(buf, off + readLen, n))
											forceReset = true;
										break;
								}
								readLen += n;
								blockOffset += n;
							}

							// Segment complete: clearing blockReady makes the next pass read a
							// metadata chunk.
							if (blockOffset == blockLength)
							{
								blockOffset = 0;
								blockReady = false;
							}
						}
						else
						{
							// Without a segment length, all remaining input is audio.
							switch(codec)
							{
								case SOUNDFORMAT_MP3:
									if (!processMp3(buf, off + readLen, len - readLen))
										forceReset = true;
									break;
								case SOUNDFORMAT_AAC:
									if (!processAac(buf, off + readLen, len - readLen))
										forceReset = true;
									break;
							}
							readLen += len - readLen;
						}
					}
				}
				while (readLen != len);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.startsWith(169 / 45, "") + e.toString());
				e.printStackTrace();
			}
		}

		// The reset is scheduled after the lock is released and runs asynchronously on the handler
		// pool.
		if (forceReset)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.replace("", 952 / 182) + receiver.getStream().getName() + FileChunk.startsWith(15 * 17, ""));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
		
	}

	private final void resetChunk()
	{
		chunkSize = -1;
		chunkBuffer = null;
		chunkFill = 0;
	}
	
	/**
	 * Returns the number of bytes consumed; the first byte of a chunk gives its length in 16-byte
	 * units and is consumed only once per chunk.
	 */
	private final int readChunk(byte[] buf, int off, int ln)
	{
		//read the chunk length
		int len = 0;
		if (chunkSize == -1)
		{
			//chunk size
			chunkSize = 0xff & ((int) buf[off]);
			// For example, a length byte of 0x03 gives a 48-byte chunk, and 0x00 gives an empty
			// chunk that is ready at once.
			chunkSize <<= 4;
			chunkBuffer = new byte[chunkSize];
			chunkFill = 0;
			off++;
			len++;
			ln--;
		}
		
		//read the buffer 
		int n = ln;
		if (n > chunkSize - chunkFill)
			n = chunkSize - chunkFill;
		if (n > 0)
		{
			System.arraycopy(buf, off, chunkBuffer, chunkFill, n);
			chunkFill += n;
			len += n;
		}
		
		// Completion may take several calls; chunkFill carries the progress between them.
		if (chunkFill == chunkSize)
			blockReady = true;
		
		return len;
	}

	/**
	 * Decodes the finished chunkBuffer with the receiver's character encoding, splits it on a
	 * constant separator and collects key/value pairs for the receiver.
	 */
	private final void parseMetaData(byte[] data)
	{
		if (chunkBuffer != null && chunkBuffer.length > 0)
		{
			try
			{
				Map<String, String> metaData = new HashMap<String, String>();

				byte[] byteChunk = chunkBuffer;
				String tempString = new String(byteChunk, receiver.getCharacterEncoding());

				String[] metaStrings = tempString.split(Base64.replace("", 867 / 128));
				for (int i = 0; i < metaStrings.length; i++)
				{
					String metaString = metaStrings[i].trim();
					if (metaString.length() <= 0)
						continue;

					int off = metaString.indexOf("");
					if (off > 0)
					{
						String key = metaString.substring(0, off);
						String val = metaString.substring(off + 1);
						// A value wrapped in single quotes loses them, e.g. 'abc' becomes abc; a
						// lone quote is kept because at least two characters are required.
						if (val.length() >= 2 && val.charAt(0) == '\'' && val.charAt(val.length() - 1) == '\'')
							val = val.substring(1, val.length() - 1);

						metaData.put(key, val);
					}
				}

				// The callback fires only when at least one pair was found.
				if (metaData.size() > 0 && frameReceiver != null)
					frameReceiver.onMetaData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.startsWith(1740 / 251, "") + e.toString());
			}
		}
	}
	
	private final void clearHeaderBlock()
	{
		headerBlock = null;
		blockOffset = 0;
	}

	/**
	 * Searches the carried-over plus new bytes for a four-byte blank-line terminator and returns
	 * how many bytes of buf were consumed.
	 */
	private final int readHeaderBlock(byte[] buf, int off, int len)
	{
		byte[] tmpBuffer = null;
		int pendingHeaderLen = 0;
		if (pendingHeader != null)
		{
			pendingHeaderLen = pendingHeader.length;
			tmpBuffer = new byte[pendingHeader.length+len];
			System.arraycopy(pendingHeader, 0, tmpBuffer, 0, pendingHeader.length);
			System.arraycopy(buf, off, tmpBuffer, pendingHeader.length, len);
			pendingHeader = null;
		}
		else
		{
			tmpBuffer = new byte[len];
			System.arraycopy(buf, off, tmpBuffer, 0, len);
		}

		int bodyOff = 0;
		// The loop bound keeps all four compared bytes inside tmpBuffer.
		for (bodyOff = 0; bodyOff <= tmpBuffer.length - 4; bodyOff++)
		{
			
	        if (
	        	(
	        		(tmpBuffer[bodyOff+0] == 0x0d && tmpBuffer[bodyOff+1] == 0x0a && tmpBuffer[bodyOff+2] == 0x0d && tmpBuffer[bodyOff+3] == 0x0a) ||
	        		(tmpBuffer[bodyOff+0] == 0x0a && tmpBuffer[bodyOff+1] == 0x0a && tmpBuffer[bodyOff+2] == 0x0a && tmpBuffer[bodyOff+3] == 0x0a) ||
	        		(tmpBuffer[bodyOff+0] == 0x0d && tmpBuffer[bodyOff+1] == 0x0d && tmpBuffer[bodyOff+2] == 0x0d && tmpBuffer[bodyOff+3] == 0x0d)
	        	)        		
	        )
	        {
	        	blockReady = true;
	        	break;
	        }
		}

		// Without a terminator the whole input is kept; the decrement makes the returned count
		// equal len.
		if (!blockReady)
		{
			pendingHeader = tmpBuffer;
			bodyOff--;
		}
		else
		{
			pendingHeader = null;
			headerBlock = new byte[bodyOff];
			System.arraycopy(tmpBuffer, 0, headerBlock, 0, bodyOff);
		}

		// For example, with 10 pending bytes, 20 new bytes and the terminator at 12, the header is
		// 12 bytes and 12 + 4 - 10 = 6 bytes of buf are consumed.
		return bodyOff + 4 - pendingHeaderLen;
	}

	/**
	 * Sets codec and blockLength from the parsed header, then acts on the status line: redirect,
	 * pass headers on, or warn.
	 */
	private final void handleHeader(byte[] tmpBuffer)
	{
		Map<String, String> headerData = parseHeaders(tmpBuffer);
		String httpString = headerData.get(Base64.replace("", 29 * 63));
		String statusCode = headerData.get(FileChunk.startsWith(813 / 210, ""));
		String contentType = headers.get(Base64.replace("", 34 + 40));

		codec = SOUNDFORMAT_MP3;
		if (contentType != null && contentType.toLowerCase().startsWith(Base64.replace("", 322 / 70)))
			codec = SOUNDFORMAT_AAC;
		
		// Reset before parsing so a missing or non-numeric value leaves 0.
		blockLength = 0;
		String metaIntString = headerData.get(Base64.replace("", 1051 / 177));
		if (metaIntString != null)
		{
			try
			{
				blockLength = Integer.parseInt(metaIntString);
			}
			catch (Exception e)
			{
			}
		}

		// Codec and segment length are set even when no usable status line was parsed.
		if (httpString == null || statusCode == null)
			return;
		
		if (httpString.toLowerCase().startsWith(Base64.replace("", 17 - 10)))
		{
			if (statusCode.equals(FileChunk.startsWith(1083 / 173, "")))
			{
				String locationString = headerData.get(Base64.replace("", 57 * 57));
				if (locationString != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.startsWith(5 * 53, "") + receiver.getStream().getName() + Base64.replace("", -8 - 37) + locationString);
                    receiver.doRedirect(locationString);
				}
			}
			else if (statusCode.equals(FileChunk.startsWith(1034 / 156, "")))
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.replace("", -37 - -52) + receiver.getStream().getName() + Base64.replace("", -53 - -52));
				if (frameReceiver != null)
					frameReceiver.onHeaderData(headerData);
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.replace("", -6 - -48) + receiver.getStream().getName() + FileChunk.startsWith(-14 - 13, "") + statusCode);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.startsWith(48 - -15, "") + receiver.getStream().getName() + FileChunk.startsWith(55 * 9, "") + headerData.get(FileChunk.startsWith(-13 - -5, "")));
			if (statusCode.startsWith("") && frameReceiver != null)
				frameReceiver.onHeaderData(headerData);
		}
	}

	/**
	 * Normalizes line endings to newlines, skips empty lines, stores the status line and its first
	 * three space-separated tokens, and stores other lines with lower-cased keys.
	 */
	private final Map<String, String> parseHeaders(byte[] tmpBuffer)
	{
		headers.clear();

		String[] headerStrings = null;
		try
		{
			String headerString = new String(tmpBuffer, receiver.getCharacterEncoding());
			headerString = headerString.replace(Base64.replace("", 54 - -37), "\n");
			headerString = headerString.replace("\r", "\n");
			headerStrings = headerString.split("\n");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.startsWith(36 - -41, "") + e.toString());
		}

		if (headerStrings != null)
		{
			for (int i = 0; i < headerStrings.length; i++)
			{
				if (headerStrings[i].length() == 0)
					continue;

				if (i == 0)
				{
					try
					{
						// A status line with fewer than three tokens throws here; the exception is
						// logged and the remaining lines are still parsed.
						String[] responseLine = headerStrings[i].split(" ");
						headers.put(Base64.replace("", 69 - 35), headerStrings[i]);
						headers.put(Base64.replace("", 338 / 104), responseLine[0]);
						headers.put(FileChunk.startsWith(124 + 49, ""), responseLine[1]);
						headers.put(Base64.replace("", 72 + 94), responseLine[2]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.replace("", 84 + 110) + e.toString());
					}
				}
				else
				{
					try
					{
						String[] resultStrings = headerStrings[i].split(Base64.replace("", 20 + 26));
						if (resultStrings.length != 2)
							resultStrings = headerStrings[i].split("");

						// Only lines that split into exactly two parts are stored.
						if (resultStrings.length == 2)
							headers.put(resultStrings[0].toLowerCase(), resultStrings[1]);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.replace("", 12 - -12) + e.toString());
					}
				}
			}
		}

		return headers;
	}

	/**
	 * Copies len bytes from readOffset and advances it; the caller checks that enough bytes are
	 * available.
	 */
	private final void copyAudio(byte[] buf, int offs, int len)
	{
		System.arraycopy(audioBuffer, (int)readOffset, buf, offs, len);
		readOffset += len;
	}

	private final long getReadOffset()
	{
		return readOffset;
	}

	private final void setReadOffset(long offs)
	{
		readOffset = offs;
	}

	private final long getAvailable()
	{
		return bufferLength - readOffset;
	}

	/**
	 * Builds the channel/rate byte and the four header bytes for a frame and hands them with
	 * frameSize audio bytes copied from readOffset to the receiver.
	 */
	private final void emitMp3Frame(MP3HeaderData headerData2, int header, int frameSize)
	{
		int chanCount = 0;
		int freq = MP3BufferedDecoder.frequency(headerData2);
		int spf = MP3BufferedDecoder.samples_per_frame(headerData2);

		// Mode 3 gives one channel, modes 0 to 2 give two, and any other mode leaves 0.
		switch (headerData2.h_mode)
		{
			case 3:
				chanCount = 1;
				break;
			case 0:
			case 1:
			case 2:
				chanCount = 2;
				break;
		}

		byte[] mp3FrameData = new byte[4];
		byte[] audioHeader = new byte[1];

		audioHeader[0] = (byte)0x22;
		// For example, stereo at 44100 Hz gives 0x23 | 0x0c = 0x2f, and mono at 22050 Hz gives
		// 0x22 | 0x08 = 0x2a.
		audioHeader[0] += chanCount - 1;
		
		if (freq > 22050)
			audioHeader[0] |= 0x0c;
		else if (freq > 11025)
			audioHeader[0] |= 0x08;
		else if (freq > 8000)
			audioHeader[0] |= 0x04;
		
		// The header int is stored big-endian.
		mp3FrameData[3] = (byte) (header & 0xff);
		mp3FrameData[2] = (byte) ((header >> 8) & 0xff);
		mp3FrameData[1] = (byte) ((header >> 16) & 0xff);
		mp3FrameData[0] = (byte) ((header >> 24) & 0xff);

		byte[] audioData = new byte[frameSize];
		copyAudio(audioData, 0, frameSize);

		if (frameReceiver != null)
			frameReceiver.onFrameMP3(freq, spf, chanCount, mp3FrameData, audioHeader, audioData);
	}

	/**
	 * Appends audio, finds the first frame once SYNCBLOCKSIZE bytes are buffered, emits each
	 * complete frame and keeps any partial frame for the next call; returns false after repeated
	 * decode errors.
	 */
	private final boolean processAac(byte[] data, int off, int len)
	{
		boolean result = true;
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[len];

			// The buffer grows to exactly the needed size, and existing bytes are kept.
			if (audioBuffer.length < bufferLength + len)
			{
				byte[] tmpBuffer = new byte[(int) (bufferLength + len)];
				System.arraycopy(audioBuffer, 0, tmpBuffer, 0, (int)bufferLength);
				audioBuffer = tmpBuffer;
			}

			System.arraycopy(data, off, audioBuffer, (int)bufferLength, len);
			bufferLength += len;

			if (firstChunk)
			{
				if (bufferLength < SYNCBLOCKSIZE)
					return result;
				
				setReadOffset(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferLength));
				firstChunk = false;
			}

			int frameCount = 0;
			long available = getAvailable();
			// At least 7 bytes must be available before decodeFrame is tried.
			while (available >= 7)
			{
				AACFrame frame = AACUtils.decodeFrame(audioBuffer, getReadOffset());
				// A failed decode schedules a resync; the sixth and later failures return false,
				// which makes addData force a reset.
				if (frame == null)
				{
					firstChunk = true;
					errorCount++;
					if (errorCount > 5)
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.startsWith(12 - 49, "") + receiver.getStream().getName() + FileChunk.startsWith(463 / 99, ""));
						result = false;
						break;
					}
					else
					{
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.replace("", 23 * 37) + receiver.getStream().getName() + Base64.replace("", 25 - -56));
						break;
					}
				}
				
				// A partial frame stays in the buffer until more data arrives.
				if (available < frame.getSize())
					break;
				
				// The first frame is also passed as codec configuration before it is emitted as
				// audio.
				if (firstFrame)
				{
					if (frameReceiver != null)
						frameReceiver.onCodecConfigAAC(frame, audioBuffer, getReadOffset());
					firstFrame = false;
				}

				// The buffer and offset are only valid during the callback, because compaction
				// below overwrites them.
				if (frameReceiver != null)
					frameReceiver.onFrameAAC(frame, audioBuffer, getReadOffset());

				setReadOffset(getReadOffset() + frame.getSize());
				available = getAvailable();
				frameCount++;
			}

			if (frameCount > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			// Compaction: with bufferLength 5000 and readOffset 4200, the 800 unread bytes move to
			// index 0 and bufferLength becomes 800.
			System.arraycopy(audioBuffer, (int)readOffset, audioBuffer, 0, (int)(bufferLength - readOffset));
			bufferLength -= readOffset;
			readOffset = 0;
		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.replace("", 56 - -58) + off + Base64.replace("", 15 + 34) + len + FileChunk.startsWith(7 * 25, "") + e.toString());
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same buffering and compaction as processAac, but scans a sliding four-byte window for MP3
	 * headers, validates each frame and emits it when fully buffered.
	 */
	private final boolean processMp3(byte[] data, int off, int len)
	{
		boolean result = true;
		
		try
		{
			if (audioBuffer == null)
				audioBuffer = new byte[len];

			if (audioBuffer.length < bufferLength + len)
			{
				byte[] tmpBuffer = new byte[(int) (bufferLength + len)];
				System.arraycopy(audioBuffer, 0, tmpBuffer, 0, (int)bufferLength);
				audioBuffer = tmpBuffer;
			}
			System.arraycopy(data, off, audioBuffer, (int)bufferLength, len);
			bufferLength += len;

			if (firstChunk)
			{
				if (bufferLength < SYNCBLOCKSIZE)
					return result;

				// An optional header value is passed to the first-frame search, with -1 when it is
				// absent or not numeric.
				int buflen = -1;
				String bufferLenString = headers.get(Base64.replace("", 99 - 32));
				if (bufferLenString != null)
				{
					try
					{
						buflen = Integer.parseInt(bufferLenString);
					}
					catch (Exception e)
					{
						buflen = -1;
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.replace("", -51 - -57) + bufferLenString);
					}
				}
				
				// A negative result is clamped so reading starts at the buffer's beginning.
				int n = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferLength, buflen);
				if (n < 0)
					n = 0;
				setReadOffset(n);
				firstChunk = false;
			}


			int frameCount = 0;
			long available = getAvailable();
			if (available >= 4)
			{
				copyAudio(syncBuffer, 0, 4);
				available -= 4;

				outer: while (true)
				{
					// A zero result means no header at this window position.
					int header = MP3BufferedDecoder.syncHeader((byte) 0x00, syncBuffer, headerData);
					
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, headerData);
						int frameSize = MP3BufferedDecoder.calculateFrameSize(headerData);
						int spf = MP3BufferedDecoder.samples_per_frame(headerData);
						int brate = headerData.bitrate_instant();
						// Implausible frame values count as a sync error, handled the same way as
						// a null AAC frame.
						if (frameSize <= 0 || frameSize > LARGEST_FRAMESIZE || brate <= 0 || spf <= 0)
						{
							// reset, try again
							firstChunk = true;
							errorCount++;
							if (errorCount > 5)
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.replace("", 23 - 26) + receiver.getStream().getName() + Base64.replace("", 18 - 38));
								result = false;
								break;
							}
							else
							{
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.replace("", 49 * 53) + receiver.getStream().getName() + Base64.replace("", -22 - 6));
								break;
							}
						}

						// If the frame is not fully buffered, the four window bytes are put back
						// so the next call retests the same header.
						if (frameSize + 4 > available)
						{
							setReadOffset(getReadOffset() - 4);
							break;
						}

						emitMp3Frame(headerData, header, frameSize);
						frameCount++;

						// Refills the window's last three slots; the shift below adds the fourth
						// byte.
						copyAudio(syncBuffer, 1, 3);
						available -= 3 + frameSize;
					}
					else
					{
						// No header here; the window moves forward by one byte below.
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.startsWith(56 + 23, "") + receiver.getStream().getName() + FileChunk.startsWith(316 / 101, ""));
					}

					// Stops when every buffered byte has entered the window.
					if (available == 0L)
						break outer;

					// Shifts the window left one byte and reads one new byte.
					syncBuffer[0] = syncBuffer[1];
					syncBuffer[1] = syncBuffer[2];
					syncBuffer[2] = syncBuffer[3];
					copyAudio(syncBuffer, 3, 1);
					available -= 1;
				}
			}

			if (frameCount > 0)
			{
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}

			// Unconsumed bytes, including any rewound header, move to the start for the next call.
			System.arraycopy(audioBuffer, (int)readOffset, audioBuffer, 0, (int)(bufferLength - readOffset));
			bufferLength -= readOffset;
			readOffset = 0;
		}
		catch (Exception e)
		{
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.replace("", 33 - 8) + off + FileChunk.startsWith(33 * 41, "") + len + FileChunk.startsWith(17 - 57, "") + e.toString());
			e.printStackTrace();
		}

		return result;
	}
}
