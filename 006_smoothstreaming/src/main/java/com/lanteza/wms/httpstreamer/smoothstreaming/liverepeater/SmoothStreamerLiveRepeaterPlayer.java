/*
 * Relays a live Smooth Streaming packetizer's repeater items to a downstream client as framed
 * chunks. Each call to the output-stream play overload does three things. The first call locks the
 * repeater streams. Every call looks up the packetizer by stream name and collects the audio and
 * video holders newer than the last sequences sent. outputHolders then writes the control holders
 * first and the media holders merged by timecode, and packetOutput frames each holder into pieces
 * no longer than the client's send chunk size. The sequence cursors, packetizer id and work buffer
 * persist between calls, so init must run before play.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolderSerialized;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class SmoothStreamerLiveRepeaterPlayer extends NullLivePlayer
{
	private static final Class<SmoothStreamerLiveRepeaterPlayer> logClass = SmoothStreamerLiveRepeaterPlayer.class;
	
	private IMediaStream stream = null;
	private String packetizerName = null;
	private String repeaterName = null;
	/**
	 * Sequence passed to getRepeaterAudioItems on the next call; -1 until audio items arrive, and
	 * again after the packetizer id changes.
	 */
	private long lastAudioSequence = -1;
	private long lastVideoSequence = -1;
	/**
	 * Scratch buffer for chunk headers and extended timestamps; grown by checkWorkBuffer and never
	 * shrunk.
	 */
	private byte[] workBuffer = null;
	private int sendChunkSize = 0;
	/**
	 * Id of the packetizer served last; a different id resets both sequence cursors and queues a
	 * control message.
	 */
	private int packetizerId = -1;
	private boolean packetizerFound = true;
	
	private HTTPStreamerMediaCasterStreamLock repeaterLock = new HTTPStreamerMediaCasterStreamLock();
	/**
	 * Set in init; only when true does the first play lock the repeater streams.
	 */
	private boolean hasRepeater = false;
	private IApplicationInstance appInstance = null;
	private boolean firstPlay = true;
	
	/**
	 * Key info is checked on the first call that finds a smooth streaming packetizer and is
	 * cleared even when that packetizer has none.
	 */
	private boolean playReadyPending = true;
		
	@Override
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		super.init(stream, streams);
		this.stream = stream;
		this.packetizerName = this.stream.getLiveStreamPacketizer();
		this.repeaterName = this.stream.getLiveStreamRepeater();
		appInstance = streams.getAppInstance();
		// True only if the application instance already has a packetizer registered under the
		// repeater name at init time.
		hasRepeater = appInstance.containsLiveStreamPacketizer(this.repeaterName);
	}

	@Override
	public void close()
	{
		// Releases the lock taken on the first play before the base class closes.
		repeaterLock.unlockRepeaterStreams(appInstance);
		super.close();
	}

	/**
	 * Reallocates only when the buffer is missing or too short, discarding old contents; e.g. a
	 * 128-byte buffer with len 4096 becomes a new 4096-byte array, while len 64 keeps the 128-byte
	 * one.
	 */
	protected void checkWorkBuffer(int len)
	{
		boolean bCreateBuffer=false;
		if (this.workBuffer==null)
		{
			bCreateBuffer=true;
		}
		else
		{
			if (this.workBuffer.length<len)
			{
				bCreateBuffer=true;
			}
		}
		if (bCreateBuffer)
		{
			this.workBuffer=new byte[len];
		}
	}

	/**
	 * This overload and the next two do no work: they report success or zero bytes, and all output
	 * goes through the output-stream overload without a stream argument.
	 */
	public boolean play(IMediaStream stream)
	{
		return true;
	}

	public boolean play()
	{
		return true;
	}

	public int play(IMediaStream stream, OutputStream outStream, AMFObj aprobj, AMFObj avprobj, AMFObj volprobj, long timeCode[])
	{
		int size = 0;
		return size;
	}
	
	/**
	 * Returns the byte count reported by outputHolders, or 0 when no packetizer is found, no items
	 * are new or an exception is caught and logged.
	 */
	public int play(OutputStream outStream, AMFObj aprobj, AMFObj avprobj, AMFObj volprobj, long timeCode[])
	{
		int size = 0;
		
		if (firstPlay)
		{
			if (hasRepeater)
			{
				String streamName = this.stream.getName();
				String mediaCasterName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
				String lockArgument = FileChunk.startsWith(1302 / 244, "");
				repeaterLock.lockRepeaterStreams(mediaCasterName, appInstance, this.packetizerName, this.repeaterName, lockArgument);
			}
			firstPlay = false;
		}
		
		// Read on every call so the work buffer and chunking follow the client's current chunk
		// size.
		this.sendChunkSize = ((Client)this.stream.getClient()).getSendChunkSize();

		checkWorkBuffer(this.sendChunkSize);
		
		try
		{
			String streamName = this.stream.getName();
			MediaStreamMap streams = this.stream.getStreams();
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, this.packetizerName, false);
			// With no packetizer, nothing is written and the lookup is simply repeated on the next
			// call.
			if (packetizer == null)
			{
				if (packetizerFound)
				{
					packetizerFound = false;
				}
			}
			else if (packetizer instanceof LiveStreamPacketizerSmoothStreaming)
			{
				packetizerFound = true;

				List<SmoothStreamingRepeaterHolder> control = new ArrayList<SmoothStreamingRepeaterHolder>();
				int newPacketizerId = packetizer.getLiveStreamPacketizerId();
				// Also true on the first call, when packetizerId is still -1; the message chosen
				// depends on whether a previous id above zero existed.
				if (this.packetizerId != newPacketizerId)
				{
					lastAudioSequence = -1;
					lastVideoSequence = -1;
					
					control.add(SmoothStreamingRepeaterHolder.createRepeaterMessage(packetizerId > 0 ? Base64.replace("", -6 - 42) : Base64.replace("", 631 / 201)));
				}
				
				this.packetizerId = newPacketizerId;
					
				LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = (LiveStreamPacketizerSmoothStreaming)packetizer;		
				// The key info travels as a repeater type 6 holder, the type the receiver hands to
				// setPlayReadKeyInfo.
				if (playReadyPending)
				{
					PlayReadyKeyInfo playReadyKeyInfo = smoothStreamingPacketizer.getPlayReadKeyInfo();
					if (playReadyKeyInfo != null)
					{
						SmoothStreamingRepeaterHolder repeaterHolder = new SmoothStreamingRepeaterHolder();
						repeaterHolder.setRepeaterType(6);
						repeaterHolder.setPlayReadyKeyInfo(playReadyKeyInfo);
						control.add(repeaterHolder);
					}
					playReadyPending = false;
				}
				
				List<SmoothStreamingRepeaterHolder> audioList = new ArrayList<SmoothStreamingRepeaterHolder>();
				List<SmoothStreamingRepeaterHolder> videoList = new ArrayList<SmoothStreamingRepeaterHolder>();
				smoothStreamingPacketizer.getRepeaterAudioItems(audioList, lastAudioSequence);
				smoothStreamingPacketizer.getRepeaterVideoItems(videoList, lastVideoSequence);

				// Cursors move to the last returned sequence plus one; e.g. a last video sequence
				// of 41 makes the next request start at 42.
				if (audioList.size() > 0)
					lastAudioSequence = audioList.get(audioList.size() - 1).getSequence() + 1;
				if (videoList.size() > 0)
					lastVideoSequence = videoList.get(videoList.size() - 1).getSequence() + 1;
				
				int itemCount = audioList.size() + videoList.size();
				
				// Control holders are built per call and written only alongside at least one media
				// item; they are not kept for a later call.
				if (itemCount > 0)
					size += outputHolders(control, audioList, videoList, outStream, aprobj, avprobj, volprobj, timeCode);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(728 / 216, "")+e.toString());
		}

		return size;
	}
	
	/**
	 * Writes every control holder in list order, then drains both media lists, always taking the
	 * head with the lower timecode. Ties go to video, so audio 0,40 and video 0,33 are sent as
	 * video 0, audio 0, video 33, audio 40. Both lists are emptied in place.
	 */
	private final int outputHolders(List<SmoothStreamingRepeaterHolder> control, List<SmoothStreamingRepeaterHolder> audioList, List<SmoothStreamingRepeaterHolder> videoList, OutputStream outStream, AMFObj aprobj, AMFObj avprobj, AMFObj volprobj, long timeCode[])
	{
		int size = 0;
		
		try
		{
			for (SmoothStreamingRepeaterHolder holder : control)
			{
				SmoothStreamingRepeaterHolderSerialized serializedHolder = holder.serialize();
				packetOutput(outStream, serializedHolder.getHeader(), serializedHolder.getHoffset(), serializedHolder.getHlen(), serializedHolder.getData(), serializedHolder.getDoffset(), serializedHolder.getDlen(), serializedHolder.getTimecode(), serializedHolder.getType(), avprobj,this.workBuffer,this.sendChunkSize);
			}
			
			int audioLength = audioList.size();
			int videoLength = videoList.size();

			// send audio and video items interleaved in timecode order
			while (true)
			{
				// Long.MAX_VALUE for an empty list makes the other list win every comparison.
				long nextAudioTimecode = audioLength > 0 ? audioList.get(0).getTimecode() : Long.MAX_VALUE;
				long nextVideoTimecode = videoLength > 0 ? videoList.get(0).getTimecode() : Long.MAX_VALUE;
				
				SmoothStreamingRepeaterHolder holder = null;
				
				if (nextAudioTimecode < nextVideoTimecode)
				{
					holder = audioList.remove(0);
					audioLength--;
				}
				else
				{
					holder = videoList.remove(0);
					videoLength--;
				}
				
				if (holder == null)
					break;
				
				SmoothStreamingRepeaterHolderSerialized serializedHolder = holder.serialize();
				packetOutput(outStream, serializedHolder.getHeader(), serializedHolder.getHoffset(), serializedHolder.getHlen(), serializedHolder.getData(), serializedHolder.getDoffset(), serializedHolder.getDlen(), serializedHolder.getTimecode(), serializedHolder.getType(), avprobj, this.workBuffer, this.sendChunkSize);

				// Stops once both lists are drained.
				if (!(audioLength > 0 || videoLength > 0))
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(650 / 145, "")+e.toString());
		}

		return size;
	}

	
	/**
	 * Frames one message from header and data bytes. It writes a chunk header, then the payload in
	 * pieces of at most chunkSize bytes, header bytes before data bytes. aprobj carries
	 * per-channel state between calls: its new flag, last absolute timecode, and last src. Slices
	 * of work written through IFasterByteArrayWriteReference are copied into fresh arrays first,
	 * because work is overwritten later in the same call.
	 */
	public int packetOutput(OutputStream outS, byte[] header,int hoffset, int hlen,byte[] data, int doffset, int dlen, long timecode, int type,  AMFObj aprobj,byte[] work,int chunkSize)
	{
		int size=0;
		try 
		{
			int id = aprobj.getId();
			// Written little-endian after the type byte when a full header is sent.
			int src = 1; 
			
			int len = hlen + dlen;
			// An absolute timecode is used when the channel is new or time went backwards,
			// otherwise a delta. E.g. last 1000 and timecode 1040 gives 40, while timecode 900 is
			// sent as 900.
			boolean use_abs_tc = aprobj.isNew();
			
			IFasterByteArrayWriteReference outBA = null;
			if (outS instanceof IFasterByteArrayWriteReference)
			{
				outBA = (IFasterByteArrayWriteReference)outS;
			}			

            if (!use_abs_tc)
            {
                use_abs_tc = (timecode<aprobj.getAbsTimecode());
            }

            long abs = use_abs_tc?timecode:(timecode-aprobj.getAbsTimecode());
            aprobj.setAbsTimecodeLong(timecode);
            aprobj.setNew(false);
            
            boolean f_first=use_abs_tc;
            boolean extTS=false;
            
			// Only the low 24 bits fit the timestamp field, and 0xffffff itself is written as 0.
			long tc = abs & 0x00ffffff;
			if (tc == 0x00ffffff)
				tc = 0;

			// Header layout: byte 0 holds the id, then a 3-byte big-endian timestamp, a 3-byte
			// big-endian length and a type byte. A 4-byte src follows only on absolute sends or
			// when src changes, giving 8 or 12 bytes.
			int ind = 0;
			work[ind++] = (byte) (0xFF & (id));

			if (tc >= 0x00ffffff)
			{
				extTS = true;
				work[ind++] = (byte) 0xff;
				work[ind++] = (byte) 0xff;
				work[ind++] = (byte) 0xff;
			}
			else
			{
				work[ind++] = (byte) (0xff & (tc >> 16));
				work[ind++] = (byte) (0xff & (tc >> 8));
				work[ind++] = (byte) (0xff & (tc));
			}

			work[ind++] = (byte) (0xff & (len >> 16));
			work[ind++] = (byte) (0xff & (len >> 8));
			work[ind++] = (byte) (0xff & (len));

			work[ind++] = (byte) type;

			{
				// Recorded so the next call on this channel can compare against this message.
				aprobj.setSize(len);
				aprobj.setType(type);
				aprobj.setTimecode(use_abs_tc?0:abs);
			}
			
			if(f_first || aprobj.getSrc() != src)
			{
				work[ind++] = (byte) (0xff & (src));
				work[ind++] = (byte) (0xff & (src >> 8));
				work[ind++] = (byte) (0xff & (src >> 16));
				work[ind++] = (byte) (0xff & (src >> 24));
				aprobj.setSrc(src);
			}

			// remember whether the last send used an absolute timecode
			aprobj.setLastSentAbsTimecode(use_abs_tc);
			
			// When the 4-byte src is omitted (ind below 12), byte 0 gets the 0x40 flag.
			if(id < 64)
			{
				if(ind < 12)
				{
					work[0] |= 0x40;  // set the new flag
				}

				if (outBA != null)
				{
					byte[] tmpBuf = new byte[ind];
					System.arraycopy(work, 0, tmpBuf, 0, ind);
					outBA.write(tmpBuf, 0, tmpBuf.length, true);
				}
				else
				{
					outS.write(work, 0, ind);
				}
				size += ind;
			}
			else
			{
				// the var uint chunk writer
				int varuint = id - 64;
				// Ids of 64 or more replace byte 0 with 2 or 3 bytes holding id minus 64. E.g. id
				// 70 gives varuint 6 and overflow {0x40, 6} for an 8-byte header; with a 12-byte
				// header the first byte stays 0.
				int nbytes = (varuint > 255) ? 3 : 2;
				byte[] overflow = new byte[nbytes];
				
				if (ind < 12)
					overflow[0] = (byte) (0x40 + (nbytes - 2));

				overflow[1] = (byte) (0xff & (varuint));

				if(nbytes == 3)
					overflow[2] = (byte) (0xff & (varuint >> 8));

				if (outBA != null)
				{
					outBA.write(overflow, 0, overflow.length, true);

					byte[] tmpBuf = new byte[ind - 1];
					System.arraycopy(work, 1, tmpBuf, 0, ind - 1);
					outBA.write(tmpBuf, 0, tmpBuf.length, true);
				}
				else
				{
					outS.write(overflow,0,overflow.length);
					outS.write(work, 1, ind - 1);
				}
				// Counts the header with its first byte replaced by the overflow bytes.
				size += ind + overflow.length - 1;
			}

			if(extTS)
			{
				work[0] = (byte) (0xff & (abs >> 24));
				work[1] = (byte) (0xff & (abs >> 16));
				work[2] = (byte) (0xff & (abs >> 8));
				work[3] = (byte) (0xff & (abs));

				
				if (outBA != null)
				{
					byte[] tmpBuf = new byte[4];
					System.arraycopy(work, 0, tmpBuf, 0, 4);
					outBA.write(tmpBuf, 0, tmpBuf.length, true);
				}
				else
				{
					outS.write(work, 0, 4);
				}
				size = 4;
			}
			
			// E.g. hlen 100, dlen 4000 and chunkSize 4096 take two passes: 100 header and 3996
			// data bytes, then a continuation header and the last 4 data bytes.
			if (len > 0)
			{
				int total = hlen + dlen;
				int hpos = 0;
				int dpos = 0;
				int ipos;

				do
				{
					// Every pass after the first starts with a continuation header: the id with
					// 0xc0 set, or for ids of 64 or more 0xc0 plus the id bytes.
					if ((hpos + dpos) > 0)
					{
						// continuation chunk header
						if (id >= 64)
						{
							ind = 0;				
							int varuint = id - 64;
							int nbytes = (varuint > 255) ? 3 : 2;

							work[ind++] = (byte)(0xc0+(nbytes-2));
							work[ind++] = (byte)(0xff&(varuint));
							if (nbytes==3) 
							{
								work[ind++] = (byte)(0xff&(varuint>>8));
							}
							if (outBA != null)
							{
								byte[] tmpBuf = new byte[ind];
								System.arraycopy(work, 0, tmpBuf, 0, ind);
								outBA.write(tmpBuf, 0, tmpBuf.length, true);
							}
							else
							{
								outS.write(work,0,ind);
							}
							size += ind;
						}
						else
						{
							work[0] = (byte) (0xff & (id) | 0xc0);

							if (outBA != null)
							{
								byte[] tmpBuf = new byte[1];
								System.arraycopy(work, 0, tmpBuf, 0, tmpBuf.length);
								outBA.write(tmpBuf, 0, tmpBuf.length, true);
							}
							else
							{
								outS.write(work, 0, 1);
							}
							size += 1;
						}

						if (extTS)
						{
							work[0] = (byte) (0xff & (abs >> 24));
							work[1] = (byte) (0xff & (abs >> 16));
							work[2] = (byte) (0xff & (abs >> 8));
							work[3] = (byte) (0xff & (abs));
							
							if (outBA != null)
							{
								byte[] tmpBuf = new byte[4];
								System.arraycopy(work, 0, tmpBuf, 0, tmpBuf.length);
								outBA.write(tmpBuf, 0, tmpBuf.length, true);
							}
							else
							{
								outS.write(work, 0, 4);
							}
							size = 4;
						}
					}

					ipos = chunkSize;

					// The last pass is trimmed to the bytes still unsent.
					if (ipos > (total - (hpos + dpos)))
					{
						ipos = total - (hpos + dpos);
					}

					if (ipos > 0 && hpos < hlen)
					{
						int ihlen = ipos;
						if (ihlen > (hlen - hpos))
							ihlen = hlen - hpos;
						if (outBA != null)
						{
							outBA.write(header, hoffset + hpos, ihlen, true);
						}
						else
						{
							outS.write(header, hoffset + hpos, ihlen);
						}
						hpos += ihlen;
						size += ihlen;
						ipos -= ihlen;
					}

					if (ipos > 0 && dpos < dlen)
					{
						int idlen = ipos;
						if (idlen > (dlen - dpos))
							idlen = dlen - dpos;
						if (outBA != null)
						{
							outBA.write(data, doffset + dpos, idlen, true);
						}
						else
						{
							outS.write(data, doffset + dpos, idlen);
						}
						dpos += idlen;
						size += idlen;
						ipos -= idlen;
					}

				} while ((hpos + dpos) < total);
			}

		}
		catch (Exception e)
		{
			// Exceptions are logged and printed, and the byte count reached so far is returned.
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace("", 9 * 13) + e.toString());
			e.printStackTrace();
		}
		
		return size;
	}
}
