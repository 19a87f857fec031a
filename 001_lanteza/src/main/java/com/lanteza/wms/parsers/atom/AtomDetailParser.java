/*
 * Every parser takes an atom's data without its 8 byte header, reads fields through BufferUtils at
 * fixed or flag-driven offsets, and returns them in a holder object; none writes to the data. In
 * the full-box layouts byte 0 is the version and bytes 1 to 3 are the flags. The uuid atoms put
 * their fields after UUID_DATA_START.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the fields of the fragment atoms (mfhd, tfhd, trun, sdtp) and of the uuid atoms that
 * MP4FragmentWriter, DvrChunkCreator and DvrOnMetadataChunkWriter write
 */
public class AtomDetailParser
{
	// uuid atoms: 16 byte GUID then version and flags
	private static final int UUID_DATA_START = 16 + 4;

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// The 4 bytes after version and flags.
		return new MfhdData(BufferUtils.byteArrayToInt(atom.getData(), 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int trackId = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;
		// -1 marks each optional field the flags leave out.
		long baseDataOffset = -1;
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		int[] values = {-1, -1, -1, -1};
		// Present fields follow in this order, 4 bytes each: with flags 0x21, the 8 byte offset
		// sits at 8 and the 0x20 field at 16.
		int[] masks = {0x02, 0x08, 0x10, 0x20};
		for(int i=0;i<masks.length;i++)
		{
			if ((flags & masks[i]) == 0)
				continue;
			values[i] = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		return new TfhdData(version, flags, trackId, baseDataOffset, values[0], values[1], values[2], values[3]);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int version = data[0] & 0xff;
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int count = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;
		// Unlike in tfhd, only these two default to -1; per-sample fields that are absent stay 0.
		int dataOffset = -1;
		int firstSampleFlags = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		for(int i=0;i<count;i++)
		{
			int[] values = new int[4];
			for(int f=0;f<4;f++)
			{
				// Bits 0x100, 0x200, 0x400 and 0x800 each add one 4 byte field per sample: flags
				// 0x301 read the offset at 8, then 8 bytes per sample from 12.
				if ((flags & (0x100 << f)) == 0)
					continue;
				values[f] = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
			records.add(new TrunDataRecord(values[0], values[1], values[2], values[3]));
		}
		return new TrunData(version, flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Everything after version and flags is one byte per sample.
		byte[] samples = new byte[data.length-4];
		System.arraycopy(data, 4, samples, 0, samples.length);
		return new SdtpData(data[0] & 0xff, samples);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// The long at offset 28 is passed first and the one at 20 second.
		return new UUIDDurationData(BufferUtils.byteArrayToLong(data, UUID_DATA_START+8, 8), BufferUtils.byteArrayToLong(data, UUID_DATA_START, 8));
	}

	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_DATA_START;
		int type = BufferUtils.byteArrayToInt(data, pos, 2);
		int codec = BufferUtils.byteArrayToInt(data, pos+2, 4);
		int size = BufferUtils.byteArrayToInt(data, pos+6, 2);
		pos += 8;
		IMediaCodecInfo codecInfo = null;
		// A size of 0 means no serialized codec info, and the codec info stays null.
		if (size > 0)
		{
			// Type 9 is read as video info; any other type as audio.
			MediaCodecInfoBase info = type == 9 ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			info.deserialize(data, pos, pos+size);
			codecInfo = info;
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_DATA_START;
		// The version comes from byte 16, the first byte after the GUID, while the fields start at
		// 20.
		int version = data[16] & 0xff;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		long realStart = BufferUtils.byteArrayToLong(data, pos+8, 8);
		long packetStart = BufferUtils.byteArrayToLong(data, pos+16, 8);
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos+24, 8);
		int duration = BufferUtils.byteArrayToInt(data, pos+32, 4);
		int bitrate = BufferUtils.byteArrayToInt(data, pos+36, 4);
		int encSize = BufferUtils.byteArrayToInt(data, pos+40, 4);
		pos += 44;
		DvrEncryptionInfoHolder encrypts = null;
		// The encryption info follows the 44 bytes of fixed fields, at offset 64; with a size of 0
		// it stays null.
		if (encSize > 0)
		{
			byte[] encBytes = new byte[encSize];
			System.arraycopy(data, pos, encBytes, 0, encSize);
			encrypts = new DvrEncryptionInfoHolder();
			encrypts.deserialize(encBytes);
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	// count, then a start time and a duration per read-ahead entry
	public static List<UUIDDurationData> parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int count = data[UUID_DATA_START] & 0xff;
		List<UUIDDurationData> ret = new ArrayList<UUIDDurationData>();
		for(int i=0;i<count;i++)
		{
			// Entries are 16 bytes each from offset 21, after the count byte: entry 2 starts at
			// 53, and as in the duration atom the second long is passed first.
			int pos = UUID_DATA_START + 1 + (i << 4);
			ret.add(new UUIDDurationData(BufferUtils.byteArrayToLong(data, pos+8, 8), BufferUtils.byteArrayToLong(data, pos, 8)));
		}
		return ret;
	}

	// the onMetadata packet bytes
	public static String parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// A 4 byte length at offset 20, then that many bytes from 24.
		int size = BufferUtils.byteArrayToInt(data, UUID_DATA_START, 4);
		return DebugUtils.formatBytesShort(data, UUID_DATA_START+4, size);
	}

	// the sample encryption entries
	public static String parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Everything after the 20 byte uuid header.
		return DebugUtils.formatBytesShort(data, UUID_DATA_START, data.length-UUID_DATA_START);
	}
}
