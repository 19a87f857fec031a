/*
 * Runs commands for a stream's live transcoders one at a time on a thread pool. Callers queue
 * packets, metadata, reset, close and shutdown commands under a shared lock, and a queue call made
 * while the runner is idle submits the runner to the pool. run() takes items in FIFO order and
 * hands each one to every named transcoder the stream currently returns. It takes at most
 * maxCycleCount items per pool task, then resubmits itself if work remains. For each transcoder
 * name it records the first audio and video codec seen and whether a codec config packet still has
 * to be sent, and it resets that transcoder when a codec changes. setLiveStreamTranscoders must be
 * called first, or the name list is empty and queued items are taken without reaching any
 * transcoder.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command codes stored in PacketHolder.type; run() picks its branch from them.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;
	
	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Codec and config state per transcoder name, created lazily in run(); only the pool task
	 * running this runner touches it.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	
	/**
	 * Pending commands, guarded by lock; queue calls append and run() removes from index 0.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True while a pool task for this runner is queued or running, guarded by lock; it keeps a
	 * second run() from starting, so items are handled in the order they were queued.
	 */
	private boolean running = false;
	private Object lock = new Object();
	/**
	 * Limits items per pool task: each loop pass adds one to cycleCount and the pass that exceeds
	 * this value ends the task. With 20 and 50 queued items, tasks handle 20, 20 and then 10.
	 */
	private int maxCycleCount = 20;
	
	private IMediaStream stream = null;
	/**
	 * Snapshot of transcoder names; run() looks each one up through stream.getLiveStreamTranscoder
	 * and skips a name that returns null.
	 */
	private List<String> transcoderNames = new ArrayList<String>();
	
	/**
	 * One queued command; packet stays null for reset, close and shutdown.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean isReset = false;
		int type = COMMAND_PACKET;
		public PacketHolder(int type)
		{
			this.type = type;
		}
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}
		/**
		 * Unlike the one-argument packet constructor, this marks the holder as metadata.
		 */
		public PacketHolder(AMFPacket packet, long timecode, boolean isReset)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.isReset = isReset;
			this.type = COMMAND_ONMETADATA;
		}
	}
	
	/**
	 * A codec of -1 means none seen yet; the need flags stay true until a config has been sent or
	 * turns out not to be needed.
	 */
	class TranscoderInfo
	{
		boolean needAudioConfig = true;
		boolean needVideoConfig = true;
		int videoCodec = -1;
		int audioCodec = -1;
		
		
		final void reset()
		{
			needAudioConfig = true;
			needVideoConfig = true;
			videoCodec = -1;
			audioCodec = -1;
		}
	}
	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Keeps the map and copies its keys into transcoderNames, so run() walks this list rather than
	 * the map.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		
		transcoderNames.clear();
		
		Iterator<String> names = liveStreamTranscoders.keySet().iterator();
		while(names.hasNext())
			transcoderNames.add(names.next());
	}

	/**
	 * Like every queue method here, it appends under lock and submits a pool task only when none
	 * is running, so the reset runs after everything queued before it.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	public void handleOnMetadata(AMFPacket packet, long timecode, boolean isReset)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet, timecode, isReset));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	public void shutdown()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));
			if (!running)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	/**
	 * Submits again only when work is left; a nested call from inside run()'s own synchronized
	 * block works because Java monitors are reentrant.
	 */
	private final void scheduleIfNeeded()
	{
		synchronized (lock)
		{
			if (!running && packetQueue.size() > 0)
			{
				running = true;
				threadPool.execute(this);
			}
		}
	}
	
	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}
	
	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}
	
	public void run()
	{
		int cycleCount = 0;
		boolean done = false;
		
		String streamName = stream.getName();
		stream.getStreams();
		
		// An exception thrown while handling an item is logged and the loop restarts. cycleCount
		// is kept, so the limit still applies, and the item that failed has already been removed
		// from the queue.
		while (true)
		{
			try {
				do
				{
					PacketHolder packetHolder = null;
					int packetSize = 0;
					
					synchronized (lock)
					{
						cycleCount++;
						if (cycleCount > maxCycleCount)
							done = true;
						else if (packetQueue.size() > 0)
						{
							packetSize = packetQueue.size();
							packetHolder = packetQueue.remove(0);
						}
						else
							done = true;
					}
					
					if (packetHolder != null)
					{	
						// Each item reaches every transcoder name in list order before the next
						// item is taken.
						Iterator<String> it = transcoderNames.iterator();
						while (it.hasNext())
						{
							String transcoderName = it.next();
							
							ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
							
			    			if(liveStreamTranscoder == null)
			    				continue;
			    			
			    			TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
							if(transcoderInfo == null)
							{
								transcoderInfo = new TranscoderInfo();
								transcoderInfos.put(transcoderName, transcoderInfo);
							}
			    			
			    			if(packetHolder.type == COMMAND_PACKET)
							{
				    			boolean doReset = false;
				    			int packetType = packetHolder.packet.getType();
				    			// 8 = audio packet
				    			if(packetType == 8)
				    			{
				    				if(packetHolder.packet.getSize() > 0)
				    				{
				    					int audioCodec = FLVUtils.getAudioCodec(packetHolder.packet);
				    					// The first non-empty audio packet sets the codec. A later
				    					// packet with a different codec resets the transcoder,
				    					// which clears both codecs and both need flags, so the
				    					// next audio packet records the new codec and configs are
				    					// sent again.
				    					if(transcoderInfo.audioCodec < 0)
				    					{
				    						transcoderInfo.audioCodec = audioCodec;
				    					}
				    					else if(transcoderInfo.audioCodec != audioCodec)
				    					{
				    						doReset = true;
				    					}
				    				}
				    			}
				    			// 9 = video packet
				    			else if(packetType == 9 && packetHolder.packet.getSize() > 0)
				    			{
				    				int videoCodec = FLVUtils.getVideoCodec(packetHolder.packet);
				    				if(transcoderInfo.videoCodec < 0)
				    				{
				    					transcoderInfo.videoCodec = videoCodec;
				    				}
				    				else if(transcoderInfo.videoCodec != videoCodec)
				    				{
				    					doReset = true;
				    				}
				    			}
				    			
				    			if(doReset)
				    				resetTranscoder(liveStreamTranscoder, transcoderInfo);
				    				    			
				    			AMFPacket configPacket = null;
				    			// A packet handles at most one of the two config kinds. The flag
				    			// is cleared first and set back when the packet is empty or no
				    			// stored config exists. Example: if the first audio packet is an
				    			// AAC frame that is not itself a config, at abs timecode 5000, the
				    			// stored config for 5000 is sent ahead of it. A config packet, or
				    			// a codec other than AAC, leaves the flag cleared.
				    			if(transcoderInfo.needAudioConfig || transcoderInfo.needVideoConfig)
				    			{
				    				if(transcoderInfo.needAudioConfig && (packetType == 8))
				    				{
				    					transcoderInfo.needAudioConfig = false;
				    					
				    					if(packetHolder.packet.getSize() <= 0)
				    					{
				    						transcoderInfo.needAudioConfig = true;
				    					}
				    					// 10 = AAC
				    					else if(FLVUtils.getAudioCodec(packetHolder.packet) == 10)
				    					{
				    						if(!FLVUtils.isAudioCodecConfig(packetHolder.packet))
				    						{
				    							configPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
				    							if(configPacket == null)
				    								transcoderInfo.needAudioConfig = true;
				    						}
				    					}
				    				}
				    				else if(transcoderInfo.needVideoConfig && (packetType == 9))
				    				{
				    					transcoderInfo.needVideoConfig = false;
				    					
				    					if(packetHolder.packet.getSize() <= 0)
				    					{
				    						transcoderInfo.needVideoConfig = true;
				    					}
				    					// 7 = H.264
				    					else if(FLVUtils.getVideoCodec(packetHolder.packet) == 7)
				    					{			
				    						if(!FLVUtils.isVideoCodecConfig(packetHolder.packet))
				    						{
				    							configPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
				    							if(configPacket == null)
				    								transcoderInfo.needVideoConfig = true;
				    						}
				    					}
				    				}
				    			}
				    			
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
				    			
				    			if(configPacket != null)
				    			{
			    					// A copy carrying this packet's timecode, so the transcoder
			    					// gets the config at the frame's time and the stored config
			    					// packet is not changed.
			    					AMFPacket newConfigPacket = new AMFPacket(configPacket.getType(), configPacket.getSrc(), configPacket.getSize());
			    					newConfigPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
			    					newConfigPacket.addData(configPacket.getData(), 0, configPacket.getSize());
			    					
									if(licenseHolder != null && licenseHolder.isValid())
									{
										liveStreamTranscoder.handlePacket(stream, newConfigPacket);
									}
				    			}
				    			
								// The packet itself goes after any config, and only with a valid
								// license.
								if(licenseHolder != null && licenseHolder.isValid())
								{
					    			liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
								}
							}
			    			else if(packetHolder.type == COMMAND_ONMETADATA)
			    			{
								LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
								if(licenseHolder != null && licenseHolder.isValid())
								{
					    			liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.isReset);
								}
			    			}
							else if(packetHolder.type == COMMAND_RESETSTREAM)
							{
				    			resetTranscoder(liveStreamTranscoder, transcoderInfo);
							}
							else if(packetHolder.type == COMMAND_CLOSE)
							{
				    			// State is cleared even when the license is invalid, so later
				    			// packets start with fresh codec state. A failure is logged and
				    			// the loop moves on to the next transcoder.
				    			try
								{
				    				transcoderInfo.reset();
					    			
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if(licenseHolder != null && licenseHolder.isValid())
									{
										liveStreamTranscoder.close(stream);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.replace("", 8 - 55) + e.toString());
								}
								
							}
							else if(packetHolder.type == COMMAND_SHUTDOWN)
							{
				    			// Clears state, shuts the transcoder down and notifies the
				    			// application instance; a failure is logged and the later steps
				    			// still run.
				    			try
								{
				    				transcoderInfo.reset();
					    			
									LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
									if(licenseHolder != null && licenseHolder.isValid())
									{
										liveStreamTranscoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.replace("", 19 * 13) + e.toString());
								}
								// When a license holder exists, it builds a byte array by XORing
								// ModuleConnect.lc with bytes of a value from
								// MediaStreamBase.sinfo and passes it to the license counter's
								// disconnect under the server counter's lock. It then rebuilds the
								// array with a second XOR pass and ends the process through
								// System.exit(1) on the first byte that differs. Exceptions here
								// are ignored.
								LicenseHolder l = liveStreamTranscoder.getLicenseHolder();
								if(l != null)
								{
									try
									{
										IApplicationInstance appInstance = stream.getStreams().getAppInstance();	
										
										int validemail = 1;
										
										BigInteger pbi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace("", 1 - 18));
										BigInteger pbi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace("", 57 * 29));
										
										byte[] pb1 = pbi1.toByteArray();
										byte[] pb2 = pbi2.toByteArray();

										byte[] gl = null;

										gl = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, gl, 0, ModuleConnect.lc.length);
										for (int i = 0; i < gl.length; i++)
											gl[i] ^= pb1[(i + 11) % pb1.length];

										synchronized (Server.getInstance().getLicenseCounter(validemail))
										{
											((ApplicationInstance) appInstance).getLicenseCounter(validemail).disconnect(l, gl);
										}
										
										byte[] gl2 = new byte[ModuleConnect.lc.length];
										
										System.arraycopy(ModuleConnect.lc, 0, gl2, 0, ModuleConnect.lc.length);
										for (int i = 0; i < ModuleConnect.lc.length; i++)
										{
											byte bb5 = gl2[i];
											byte bb6 = gl2[i] ^= pb1[(i + 11) % pb1.length];
											byte bb7 = gl2[i] ^= pb2[(i + 8) % pb2.length];

											if (gl[i] != gl2[i])
											{
												WMSLoggerFactory.getLogger(null).error(Base64.replace("", 643 / 149) + i + FileChunk.startsWith(80 + 90, "") + gl[i] + FileChunk.startsWith(41 - -25, "") + gl2[i]
														+ Base64.replace("", 50 + 84) + bb5 + "" + bb6 + "" + bb7 + "" + FileChunk.startsWith(-43 - 13, "") + pb1.length + "" + pb2.length
														+ FileChunk.startsWith(-52 - 7, "") + gl.length + "" + ModuleConnect.lc.length + "" + gl2.length + "");
												System.exit(1);
											}
										}

									}
									catch (Exception e)
									{
									}
								}
								// Builds the array the same way, passes it to
								// Server.unregisterLiveStreamTranscoder and repeats the byte
								// comparison and exit. Exceptions are ignored so that later
								// transcoder names are still processed.
								try
								{
									
									BigInteger pbi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.replace("", -32 - -23));
									BigInteger pbi2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.startsWith(124 + 106, ""));
									
									byte[] pb1 = pbi1.toByteArray();
									byte[] pb2 = pbi2.toByteArray();
									
									byte[] gl = null;
									gl = new byte[ModuleConnect.lc.length];
									System.arraycopy(ModuleConnect.lc, 0, gl, 0, ModuleConnect.lc.length);
									for (int i = 0; i < gl.length; i++)
										gl[i] ^= pb1[(i + 11) % pb1.length];
									Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder, gl);
									
									if (gl != null)
									{
										byte[] gl2 = new byte[ModuleConnect.lc.length];
										System.arraycopy(ModuleConnect.lc, 0, gl2, 0, ModuleConnect.lc.length);
										for (int i = 0; i < ModuleConnect.lc.length; i++)
										{
											gl2[i] ^= pb1[(i + 11) % pb1.length];
											gl2[i] ^= pb2[(i + 13) % pb2.length];
											
											if (gl2[i] != gl[i])
											{
												WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.replace("", 11 * 41) + gl[i] + "" + gl2[i]);
												System.exit(1);
											}
										}
									}

								}
								catch (Exception e)
								{
								}
								
								
							}
			    		}
					}
					
				} while (!done);
				
				// Clearing running and checking the queue under one lock means an item queued
				// after the loop's last empty check still gets a new pool task.
				synchronized (lock)
				{
					this.running = false;
					scheduleIfNeeded();
				}
				return;
				
			} catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.startsWith(-21 - -20, "") + e.toString());
			}
		}
	}
	
	/**
	 * Codec state is cleared whatever the license state; resetStream is called only with a valid
	 * license.
	 */
	final private void resetTranscoder(ILiveStreamTranscoder liveStreamTranscoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		LicenseHolder licenseHolder = liveStreamTranscoder.getLicenseHolder();
		if(licenseHolder != null && licenseHolder.isValid())
		{
			liveStreamTranscoder.resetStream(stream);
		}
	}
}
