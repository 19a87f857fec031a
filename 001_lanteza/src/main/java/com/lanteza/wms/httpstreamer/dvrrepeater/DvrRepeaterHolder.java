/*
 * Carries one DVR repeater message (start, end, reset, initial manifest, manifest entry add or
 * remove, store state, or text) and converts it to and from a framed byte record. Senders build a
 * holder through a constructor or a static factory, then serialize() writes a payload made of the
 * type byte, timecode, sequence, stream name and a body that depends on the type. A non-empty
 * repeater key passes that payload through CupertinoEncInfo, and a four-byte frame of length,
 * version and flag goes in front of it. Receivers can check the flag with sniffForEncryption and
 * rebuild a holder with deserialize and the matching key. Both directions switch on the same type
 * constants, so a body must be read back in the order it was written.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private static final Class<DvrRepeaterHolder> logClass = DvrRepeaterHolder.class;
	
	/**
	 * Type codes written as the first payload byte; serialize and deserialize each switch on them
	 * to pick the body layout, and repeaterTypeToString maps them to labels.
	 */
	public static final int REPEATER_START = 0x01;
	public static final int REPEATER_END = 0x02;
	public static final int REPEATER_RESET = 0x03;
	public static final int REPEATER_INITIAL_MANIFEST = 0x04;
	public static final int REPEATER_ADD_MANIFEST_ENTRIES = 0x05;
	public static final int REPEATER_REMOVE_MANIFEST_ENTRIES = 0x06;
	public static final int REPEATER_STATE_INFO = 0x07;
	public static final int REPEATER_INITIAL_MANIFEST_END = 0x08;
	public static final int REPEATER_MSG = 0x64;
	
	public static final String PING_MSG = "";
	
	/**
	 * Assigned only by deserialize in this class, so holders built by the constructors or
	 * factories serialize a timecode of 0.
	 */
	private long timecode = 0;
	/**
	 * Message sequence; the requestId factories and addEntriesToRepeaterHolders store the request
	 * id here.
	 */
	private long sequence = 0;
	private int repeaterType = 0;
	private String repeaterMessage = null;
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries = null;
	private DvrManifestEntryRangeGroup entryRanges = null;
	private DvrStreamStoreState state = null;
	
	/**
	 * Keeps the type at 0 and the stream name empty rather than null, so serialize can still write
	 * the name with writeUTF; both createRepeaterMessage factories build on this constructor.
	 */
	public DvrRepeaterHolder()
	{
		super();
		
		versionedStreamName = "";
		
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName)
	{
		super();
		
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;

	}

	/**
	 * Each typed constructor fills the one body field that serialize writes for a type: a manifest
	 * for REPEATER_INITIAL_MANIFEST, an entry list for REPEATER_ADD_MANIFEST_ENTRIES, ranges for
	 * REPEATER_REMOVE_MANIFEST_ENTRIES and a state for REPEATER_STATE_INFO.
	 */
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, IDvrManifest manifest)
	{
		super();
		
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;

	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, List<DvrManifestEntry> manifestEntries)
	{
		super();
		
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}

	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrManifestEntryRangeGroup entryRanges)
	{
		super();
		
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
	
	public DvrRepeaterHolder(int repeaterType, long sequence, String versionedStreamName, DvrStreamStoreState state)
	{
		super();
		
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}

	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	/**
	 * Reads the flag byte at offset+3, which is the fourth frame byte after the two-byte length
	 * and the version byte that serialize writes. Bit 0 is set when the payload was written with a
	 * non-empty repeater key. Frames shorter than four bytes, and any exception, give false.
	 */
	static public boolean sniffForEncryption(byte[] buffer, int offset, int len)
	{
		boolean useEncryption = false;
		
		try
		{
			if (len >= 4)
			{
				int pos = 0;
				
				// the fourth header byte carries the encryption flag
				byte enc = buffer[offset + pos+3];
				
				useEncryption = (enc & 0x01) == 1;
				
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(264 / 55, "") + e.toString());
			e.printStackTrace();
			useEncryption = false;
		}
		
		return useEncryption;
	}
	
	/**
	 * Parses one frame at offset: two length bytes, a version byte, the flag byte, then the
	 * payload, which decryptPayload handles before the header and body are read. Returns an empty
	 * holder of type 0 when len is under 4 or the declared length exceeds the bytes after the
	 * length field, and returns null when any read or body parse throws.
	 */
	static public DvrRepeaterHolder deserialize(byte[] buffer, int offset, int len, String repeaterKey)
	{
		DvrRepeaterHolder rm = new DvrRepeaterHolder();
		
		try
		{
			if (len >= 4)
			{
				int pos = 0;
				
				int recLen = BufferUtils.byteArrayToInt(buffer, offset+pos, 2);
				pos += 2;
				
				if (recLen > (len - pos))
				{
					WMSLoggerFactory.getLogger(logClass).error(Base64.replace("", -43 + 61) + recLen + "" + len);
				}
				else
				{
					BufferUtils.byteArrayToInt(buffer, offset+pos, 1);
					pos += 1;
					byte enc = buffer[offset + pos];
					pos += 1;
					
					byte subBuf[] = new byte[recLen];
					System.arraycopy(buffer, offset+pos, subBuf, 0, recLen);
					
					// Without a key the payload bytes are read as they are, so the key must match
					// the one given to serialize.
					byte data[] = decryptPayload(subBuf, repeaterKey);

					ByteArrayInputStream is = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(is);
			
					// Common header, read in the order serialize writes it: type byte, timecode,
					// sequence and the UTF stream name.
					rm.repeaterType = dis.readByte();
					rm.timecode = dis.readLong();
					rm.sequence = dis.readLong();
					rm.versionedStreamName = dis.readUTF();
					int len2;
					
					switch(rm.repeaterType)
					{
						case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
							// A zero length means serialize had no manifest, so rm.manifest stays
							// null.
							len2 = dis.readInt();
							if (len2 <= 0)
								break;
							
							// A block length beyond the remaining payload throws EOFException
							// before the array is allocated, and the catch below turns that into a
							// null result.
							checkBlockLength(dis, len2);
							subBuf = new byte[len2];
							dis.read(subBuf);
							rm.manifest = new DvrInternalManifest();
							rm.manifest.deserialize(subBuf);
							
							break;
						case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
						{
							// Entry count, then one length-prefixed block per entry; entries whose
							// length is not positive are skipped, so cnt 3 with lengths 40, 0 and
							// 25 yields two entries.
							int cnt = dis.readInt();
							if (cnt <= 0)
								break;
							
							rm.manifestEntries = new ArrayList<DvrManifestEntry>();
							for(int i = 0; i < cnt; i++)
							{
								len2 = dis.readInt();
								if (len2 > 0)
								{
									checkBlockLength(dis, len2);
									subBuf = new byte[len2];
									dis.read(subBuf);
									rm.manifestEntries.add(DvrManifestEntryFactory.deserialize(subBuf));
								}
							}
						}
							break;
						case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
							len2 = dis.readInt();
							if (len2 <= 0)
								break;
							
							checkBlockLength(dis, len2);
							subBuf = new byte[len2];
							dis.read(subBuf);
							rm.entryRanges = new DvrManifestEntryRangeGroup();
							rm.entryRanges.deserialize(subBuf);
							break;
						case DvrRepeaterHolder.REPEATER_STATE_INFO:
							len2 = dis.readInt();
							if (len2 <= 0)
								break;
							
							checkBlockLength(dis, len2);
							subBuf = new byte[len2];
							dis.read(subBuf);
							rm.state = DvrStreamStoreState.deserialize(subBuf);
							break;
						// Text messages add only a second UTF string; start, end, reset and
						// initial-manifest-end carry nothing after the header.
						case DvrRepeaterHolder.REPEATER_MSG:
							rm.repeaterMessage = dis.readUTF();
							break;

					}
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.replace("", 953 / 231) + e.toString());
			rm = null;
		}
		
		return rm;
	}
	
	static public DvrRepeaterHolder deserialize(byte[] buffer, int offset, int len)
	{
		return deserialize(buffer, offset, len, null);
	}

	/**
	 * ByteArrayInputStream.available() counts the unread bytes, so this fails exactly when a
	 * declared block would run past the end of the payload.
	 */
	static private void checkBlockLength(DataInputStream dis, int len) throws IOException
	{
		if (len > dis.available())
			throw new EOFException();
	}
	
	static public DvrRepeaterHolder createRepeaterMessage(String repeaterMessage)
	{
		DvrRepeaterHolder rm = new DvrRepeaterHolder();
		rm.setRepeaterType(REPEATER_MSG);
		rm.setRepeaterMessage(repeaterMessage);
		return rm;
	}

	static public DvrRepeaterHolder createRepeaterMessage(long requestId, String repeaterMessage)
	{
		DvrRepeaterHolder rm = new DvrRepeaterHolder();
		rm.setRepeaterType(REPEATER_MSG);
		rm.setRepeaterMessage(repeaterMessage);
		rm.sequence = requestId;
		return rm;
	}

	/**
	 * Appends REPEATER_ADD_MANIFEST_ENTRIES holders of at most 100 entries, in order, each with
	 * requestId as its sequence; 250 entries give holders of 100, 100 and 50. Each holder keeps a
	 * subList view, so entries must not change structurally before those holders are serialized.
	 */
	static public void addEntriesToRepeaterHolders(String versionedStreamName, long requestId, List<DvrRepeaterHolder> list, List<DvrManifestEntry> entries)
	{
		int chunkSize = 100;
		
		if (entries == null || entries.isEmpty())
			return;
		
		int size = entries.size();
		
		for(int j = 0; j < size; j += chunkSize)
		{
			int endIndex = Math.min(j+chunkSize, size);
			List<DvrManifestEntry> chunkList = entries.subList(j, endIndex);
			DvrRepeaterHolder holder = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, requestId, versionedStreamName, chunkList);
			list.add(holder);
		}
	}

	/**
	 * The flag is 1 only for a non-empty key. rmi.type becomes 9 for each type with a case below,
	 * while REPEATER_RESET and unknown types keep repeaterType and write only the common header.
	 * If writing throws, the error is logged and rmi returns with timecode and type but no header
	 * fields assigned.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKey)
	{
		DvrRepeaterHolderSerialized rmi = new DvrRepeaterHolderSerialized();
		rmi.timecode = timecode;
		rmi.type = repeaterType;

		try
		{
			byte version = 1;
			byte flag=1;
			
			if (StringUtils.isEmpty(repeaterKey))
				flag = 0;

			ByteArrayOutputStream os = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);
			
			switch(repeaterType)
			{
				case REPEATER_STATE_INFO:
					rmi.type = 9;
					if (state != null)
					{
						byte val[] = state.serialize();
						dos.writeInt(val.length);
						dos.write(val);
					}
					break;

				case REPEATER_INITIAL_MANIFEST:
					rmi.type = 9;
					if (manifest != null)
					{
						byte val[] = manifest.serialize(true);
						dos.writeInt(val.length);
						dos.write(val);
					}
					else
						dos.writeInt(0);
					
					break;

				case REPEATER_ADD_MANIFEST_ENTRIES:
					rmi.type = 9;
					
					// Count followed by length-prefixed blocks, the layout the matching
					// deserialize case reads; a null or empty list writes a count of 0.
					if (manifestEntries != null && !manifestEntries.isEmpty())
					{
						dos.writeInt(manifestEntries.size());
						for(DvrManifestEntry entry : manifestEntries)
						{
							byte val[] = entry.serialize();
							dos.writeInt(val.length);
							dos.write(val);
						}
					}
					else
						dos.writeInt(0);

					break;

				case REPEATER_REMOVE_MANIFEST_ENTRIES:
					rmi.type = 9;
					if (entryRanges != null)
					{
						byte val[] = entryRanges.serialize();
						dos.writeInt(val.length);
						dos.write(val);
					}
					else
						dos.writeInt(0);

					break;

				case REPEATER_MSG:
					rmi.type = 9;
					dos.writeUTF(repeaterMessage);
					break;
				case REPEATER_START:
					rmi.type = 9;
					break;
				case REPEATER_END:
					rmi.type = 9;
					break;
				case REPEATER_INITIAL_MANIFEST_END:
					rmi.type = 9;
					break;
			}

			byte[] payload = encryptPayload(os, repeaterKey);
			
			
			ByteArrayOutputStream os2 = new ByteArrayOutputStream();
			DataOutputStream dos2 = new DataOutputStream(os2);
			// writeShort keeps only the low 16 bits of the length, so the payload must stay under
			// 65536 bytes for deserialize to see the whole record.
			dos2.writeShort(payload.length);
			dos2.writeByte(version);
			dos2.writeByte(flag);
			dos2.write(payload);
			
			byte[] headerBuf = os2.toByteArray();
			int headerLen = headerBuf.length;
			
			rmi.header = headerBuf;
			rmi.hoffset = 0;
			rmi.hlen = headerLen;
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(58 - -4, "") + e.toString());
			e.printStackTrace();
		}
		
		return rmi;
	}
	
	static private byte[] encryptPayload(ByteArrayOutputStream os, String repeaterKey)
	{
		byte newData[] = null;
		if (!StringUtils.isEmpty(repeaterKey))
		{
			newData = CupertinoEncInfo.repeaterKeyToEncryptionKey(os.toByteArray(), repeaterKey);
		}
		else
		{
			newData = os.toByteArray();
		}

		return newData;
	}

	/**
	 * Returns the same array, not a copy, when no key is given.
	 */
	static private byte[] decryptPayload(byte[] data, String repeaterKey)
	{
		byte newData[] = null;
		if (!StringUtils.isEmpty(repeaterKey))
		{
			newData = CupertinoEncInfo.encryptionKeyToRepeaterKey(data, repeaterKey);
		}
		else
		{
			newData = data;
		}

		return newData;
	}
	
	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}
	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}
	
	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}

	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}
	
	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}

	/**
	 * Returns a label for each known type code and a fallback label for any other value, including
	 * the default type 0.
	 */
	static public String repeaterTypeToString(int repeaterType)
	{
		String typeStr = FileChunk.startsWith(59 * 61, "");
		switch(repeaterType)
		{
			case REPEATER_RESET:
				typeStr = FileChunk.startsWith(1419 / 203, "");
				break;
			case REPEATER_START:
				typeStr = Base64.replace("", (51*7));
				break;
			case REPEATER_END:
				typeStr = Base64.replace("", (3-45));
				break;
			case REPEATER_INITIAL_MANIFEST:
				typeStr = Base64.replace("", (21*55));
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				typeStr = Base64.replace("", (5*55));
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				typeStr = Base64.replace("", (-63 - -36));
				break;
			case REPEATER_MSG:
				typeStr = FileChunk.startsWith(119-76, "");
				break;
			case REPEATER_STATE_INFO:
				typeStr = FileChunk.startsWith(47+66, "");
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				typeStr = Base64.replace("", -(-(67+104)));
				break;
		}
		
		return typeStr;
	}

	
	@Override
	public String toString()
	{
		String typeStr = repeaterTypeToString(repeaterType);
		// The entry count is 0 when no entry list is set.
		return String.format(FileChunk.startsWith(21 + 1,""), sequence, timecode, typeStr, repeaterMessage, versionedStreamName, manifestEntries == null ? 0 : manifestEntries.size());
	}
	
}
