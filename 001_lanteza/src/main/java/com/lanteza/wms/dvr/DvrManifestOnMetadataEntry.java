package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

/**
 * The DvrManifestOnMetadataEntry object contains all the information found in the OnMetaData.
 */
public class DvrManifestOnMetadataEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestOnMetadataEntry> logClass = DvrManifestOnMetadataEntry.class;
	protected DvrChunkArtifact artifact;
	protected byte[] data;
	
	/**
	 * Returns the onMetaData artifact
	 * @return
	 * The DvrChunkArtifact object containing the artifact info
	 */
	public DvrChunkArtifact getDvrArtifact() {
		return artifact;
	}

	/**
	 * Creates an onMetaData manifest entry.
	 * @param chunk_index Index of the entry
	 * @param dvr_start DVR timestamp start (also used as the stop)
	 * @param pkt_start Packet start time
	 * @param pkt_utc Packet utc time
	 * @param artifact Artifact holding the onMetaData chunk, may be null
	 * @param data Raw onMetaData bytes
	 */
	public DvrManifestOnMetadataEntry(int chunk_index, long dvr_start, long pkt_start, long pkt_utc, DvrChunkArtifact artifact,  byte[] data)
	{
		super(0, chunk_index, dvr_start, dvr_start, pkt_start, pkt_utc);
		this.artifact=artifact;
		this.data=data;
	}

	/**
	 * Returns the raw onMetaData bytes
	 * @return
	 * The onMetaData data
	 */
	public byte[] getData()
	{
		return data;
	}

	@Override
	public void serialize(java.io.DataOutputStream stream)
	{
		try
		{
			stream.writeByte(2); //version
			stream.writeInt(type);			//4
			stream.writeInt(index); 		//4
			stream.writeLong(dvrStart);		//8
			stream.writeLong(packetTime);	//8
			stream.writeLong(utcTime);		//8
				if(artifact!=null)
				{
					stream.writeInt(artifact.container.length());
					stream.writeBytes(artifact.container);
					stream.writeInt(artifact.artifact.length());
					stream.writeBytes(artifact.artifact);
					stream.writeInt(artifact.size);
				}
				else
				{
					stream.writeInt(0);	//4
					stream.writeInt(0);	//4
					stream.writeInt(0); //4
				}
				if(data!=null&&data.length>0)
				{
					stream.writeInt(data.length);
					stream.write(data);
				}
				else
				{
					stream.writeInt(0);
				}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace("", 11 * 31) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String buf = String.format(Base64.replace("", 64 + 74), FileChunk.startsWith(338 / 57,""), dvrStop);
		buf = buf + getArtifactsTextRepresentation();
		buf = buf + String.format(Base64.replace("", 21 * 55), Base64.replace("", 56 + 102), encodeBytes(data));
		return getCommonInitialTextRepString() + buf + FileChunk.startsWith(13 * 41,"");
	}

	protected String getArtifactsTextRepresentation()
	{
		String buf = "";
		if(artifact!=null)
		{
			buf = String.format(Base64.replace("", 575 / 85), Base64.replace("", -56 - -14), artifact.size, FileChunk.startsWith(231 / 61,""), artifact.artifact);
		}
		return buf;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.replace("", 1091 / 221), FileChunk.startsWith(3 * 9,""), type, index, dvrStart ,artifact,data.length);
	}
}
