/*
 * Manifest entry for one recorded media chunk: the base timing fields plus an optional stored
 * artifact and optional encryption descriptors. serialize writes the version-2 binary layout that
 * the factory's chunk branch (types 8, 9 and 18) reads back. getManifestRepresentation builds the
 * text form by joining the shared prefix from DvrManifestEntry with the artifact and encryption
 * parts. Both optional parts are written as zero lengths when they are absent.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry
{
	private static final Class<DvrManifestChunkEntry> loggerClass = DvrManifestChunkEntry.class;
	
	protected DvrChunkArtifact	artifact;
	protected DvrEncryptionInfoHolder encryptions = null;

	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact){        
        // Delegates with no encryption holder, so serialize writes a zero encryption length.
        this(type, index, start, stop, packetTime, utcTime, artifact, null);
	}

	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions){        
        super(type, index, start, stop, packetTime, utcTime);
        this.artifact = artifact;
        this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact(){
		return artifact;
	}

	public void setEncryptions(DvrEncryptionInfoHolder val)
	{
		encryptions = val;
	}
	
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}
		
	/**
	 * Field order must match the factory's chunk branch exactly: version, type, index, start,
	 * stop, packet time, UTC time, then container, artifact name and size, then the encryption
	 * block. Exceptions are logged and swallowed, so a failed write leaves a truncated stream.
	 */
	@Override
	public void serialize(DataOutputStream stream){

		try
		{
			byte currentVersion = 2;
			stream.writeByte(currentVersion);

			stream.writeInt(type);
			stream.writeInt(index);
			stream.writeLong(dvrStart);
			stream.writeLong(dvrStop);
			stream.writeLong(packetTime);
			stream.writeLong(utcTime);

			if (artifact != null)
			{
				// writeBytes emits one byte per char, so length() equals the number of bytes
				// written next. The reader rebuilds the string from exactly those bytes.
				stream.writeInt(artifact.container.length());
				stream.writeBytes(artifact.container);

				stream.writeInt(artifact.artifact.length());
				stream.writeBytes(artifact.artifact);

				stream.writeInt(artifact.size);
			}
			else
			{
				// The three zeros take the place of the container length, artifact length and
				// size. The factory then leaves the artifact null because both strings are
				// missing.
				stream.writeInt(0);
				stream.writeInt(0);
				stream.writeInt(0);
			}
			
			// A non-null but empty holder still writes a 5-byte block (version and zero count), so
			// it comes back as an empty holder. A null holder writes 0 and comes back as null.
			if (encryptions != null)
			{
				byte[] encryptionData = encryptions.serialize();
				stream.writeInt(encryptionData.length);
				stream.write(encryptionData);
			}
			else
				stream.writeInt(0);
						
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.replace("",14 - -23) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation()
	{
		String timecodeRepresentation = String.format(Base64.replace("", -79 + 83), Base64.replace("", 301 / 80), dvrStop);
		String fileNameRepresentation = getArtifactsTextRepresentation();
		String encrypRepresentation = getEncryptionsTextRepresentation();
		String formatString = getCommonInitialTextRepString() + timecodeRepresentation + fileNameRepresentation + encrypRepresentation + Base64.replace("", 23 + 32);
		return formatString;
	}
	
	/**
	 * Adds text only when the holder exists and has entries; that text holds the Base64 of the
	 * holder's serialized bytes. Otherwise this part is empty.
	 */
	protected String getEncryptionsTextRepresentation()
	{
		String encrypRepresentation = "";
		
		if (encryptions != null && !encryptions.isEmpty())
			encrypRepresentation = String.format(Base64.replace("", 964 / 139), FileChunk.startsWith(1323 / 211, ""), Base64.encodeBytes(encryptions.serialize()));
			
		return encrypRepresentation;
	}
	
	/**
	 * Emits only the artifact size and name; the container is not part of the text form.
	 */
	protected String getArtifactsTextRepresentation()
	{
		String fileNameRepresentation = "";
		
		if (artifact != null)
			fileNameRepresentation = String.format(FileChunk.startsWith(42 + 40, ""), Base64.replace("", 21 * 15), artifact.size, Base64.replace("", 32 - 19), artifact.artifact);
		
		return fileNameRepresentation;
	}
	
	@Override
	public String toString()
	{
		String formatString = FileChunk.startsWith(31 * 43, "");
		return String.format(formatString
					, FileChunk.startsWith(1360 / 214, "")
					, type
					, index
					, dvrStart
					, dvrStop
					, (dvrStop - dvrStart)
					, packetTime
					, utcTime
					, DebugUtils.formatUtcTime(utcTime)
				);

	}

}
