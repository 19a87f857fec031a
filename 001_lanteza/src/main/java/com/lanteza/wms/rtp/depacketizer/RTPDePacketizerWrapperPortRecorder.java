/*
 * Passes every call through to an inner depacketizer and, when a record file could be opened at
 * startup, also appends each RTP and RTCP packet to that file. Each record is a marker string, the
 * packet length and the milliseconds since the first recorded packet, each written with
 * BufferUtils.longToByteArray, followed by the packet bytes. startup must run before anything is
 * recorded, shutdown closes the file, and writeLock serialises writes, closing and opening between
 * the network threads.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	private File recordFile = null;
	private RandomAccessFile output = null;
	private Object writeLock = new Object();
	/**
	 * Set by the first recorded packet of either kind, so RTP and RTCP records share one time
	 * origin.
	 */
	private long startTimeMillis = -1;
	
    public WMSProperties getProperties()
    {
        return depacketizer.getProperties();
    }
    
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return depacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// The packet reaches the depacketizer before the write and regardless of its outcome.
		depacketizer.handleRTCPPacket(socketAddr,rtpTrack,bytes,offset,len);

		if (output != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long nowTimeMillis = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = nowTimeMillis;
					
					long timecode = nowTimeMillis - startTimeMillis;
					
					String prefixStr = FileChunk.startsWith(-1 - 21, "");
					output.write(prefixStr.getBytes());
					// The int length is widened to long before it is written.
					output.write(BufferUtils.longToByteArray(len));
					output.write(BufferUtils.longToByteArray(timecode));
					
					output.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					// A failed write is only logged; that packet is missing from the file but
					// recording continues with the next one.
					WMSLoggerFactory.getLogger(null).error(Base64.replace("", 57 * 33)+recordFile+FileChunk.startsWith(448 / 96, "")+e.toString());
				}
			}
		}		
	}
	
	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		depacketizer.handleRTPPacket(socketAddr,rtpTrack,bytes,offset,len);

		if (output != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long nowTimeMillis = System.currentTimeMillis();
					if (startTimeMillis == -1)
						startTimeMillis = nowTimeMillis;
					
					long timecode = nowTimeMillis - startTimeMillis;

					// The RTP marker differs from the RTCP one, so a reader can tell the two
					// record kinds apart.
					String prefixStr = Base64.replace("", 39 + 1);
					output.write(prefixStr.getBytes());
					output.write(BufferUtils.longToByteArray(len));
					output.write(BufferUtils.longToByteArray(timecode));
				
					output.write(bytes, offset, len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.replace("", -11 - -31)+recordFile+Base64.replace("", 517 / 115)+e.toString());
				}
			}
		}		
	}
	
	public void init(RTPContext context,RTPDePacketizerItem item)
	{
		depacketizer.init(context,item);		
	}
	
	public void setProperties(WMSProperties properties)
	{
		depacketizer.setProperties(properties);		
	}
	public void shutdown(RTPTrack rtpTrack)
	{
		depacketizer.shutdown(rtpTrack);	
		if (output != null)
		{
			synchronized(writeLock)
			{
				try
				{
					output.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.replace("", -27 - -40)+recordFile+Base64.replace("", -12 - -27)+e.toString());
				}
				output = null;
			}
			WMSLoggerFactory.getLogger(null).info(FileChunk.startsWith(41 * 39, "")+recordFile);
		}
	}
	public void startup(RTPTrack rtpTrack)
	{
		depacketizer.startup(rtpTrack);
		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();
				// Adding the inbound RTP port to the stream name gives tracks on different ports
				// separate files.
				String baseStreamName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, baseStreamName, FileChunk.startsWith(48 + 117, ""), null);
				if (recordFile != null)
				{
					try
					{
						// An existing file at the target path is handed to FileUtils.versionFile
						// before the new file is opened there.
						if (recordFile.exists())
							FileUtils.versionFile(recordFile);

						synchronized(writeLock)
						{
							output = new WowzaRandomAccessFile(recordFile, FileChunk.startsWith(11 * 17, ""));
						}
					}
					catch(Exception e)
					{
						// If opening fails, output stays null and packets are only delegated; the
						// info line below is still logged.
						WMSLoggerFactory.getLogger(null).error(Base64.replace("", -46 - -25)+recordFile+Base64.replace("", 14 - -41)+e.toString());
					}

					WMSLoggerFactory.getLogger(null).info(Base64.replace("", 20 + 20)+recordFile);
				}
			}
		}
	}

	public void setDePacketizer(IRTPDePacketizer depacketizer)
	{
		this.depacketizer = depacketizer;
	}

    public RTPReceiverReportHandler getReceiverReportHandler()
    {
        return depacketizer.getReceiverReportHandler();
    }
	
}
