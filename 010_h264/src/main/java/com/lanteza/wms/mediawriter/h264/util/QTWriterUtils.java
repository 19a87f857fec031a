/*
 * Builds and patches QuickTime-style atom files through a RandomAccessFile. startAtom writes an
 * 8-byte zero placeholder, and stopAtom later seeks back to fill in the size and type once the
 * payload is written. Containers that stay open across calls push their data offset on the
 * QTWriterContext stack and pop it when closed, so the start and stop calls must nest. For
 * appending, loadForAppend copies the existing MOOV into a temp file, parses it in PARSETEMP_OPEN
 * mode and truncates the file after its MDAT. flushForAppend then re-parses each track in
 * PARSETEMP_CLOSE mode before writeMOOVAtom writes the new MOOV.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

public class QTWriterUtils
{
	/**
	 * Mode used while loadForAppend parses the MOOV copy. In this mode the parsers read the MVHD,
	 * TKHD, MDHD and handler fields, copy the codec config entries, and read the tables kept
	 * through getSTTS and getSTSC, whose sums give the sample and chunk counts.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Mode used by flushForAppend when each track is parsed again from the temp file. Only the
	 * branches feeding getSTSS, getSTSZ, getCTTS and getSTCO act in it.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * Size in bytes of the buffer loadForAppend uses to copy the MOOV into the temp file. A
	 * 100000-byte atom goes over in pieces of 49152, 49152 and 1696.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 49152;
	
	/**
	 * Closes an atom opened by startAtom, given the data offset startAtom returned. The file
	 * pointer must sit at the end of the atom's payload. The header is written back in place and
	 * the pointer is returned to where it was, so the caller keeps writing after the atom.
	 */
	public static void stopAtom(RandomAccessFile f, QTWriterContext context, String atomType, long offset)
	{
		try
		{
			// Payload length, measured from the first byte after the placeholder. For example,
			// offset 1000 with the pointer at 1100 gives 100.
			long dataSize = f.getFilePointer() - offset;
			byte[] buffer = context.getWorkBuffer();

			// The 32-bit size field counts the 8-byte header too, so the 16-byte large form is
			// needed once dataSize + 8 exceeds 0xFFFFFFFF.
			if (dataSize + 8 > 0xFFFFFFFFL)
			{
				// Lands on offset - 12, the last four bytes before the placeholder. These bytes
				// are the type field when an 8-byte atom precedes it, which writeNewFileHeader
				// arranges by calling writeAtomWIDE just before writeStartMDAT.
				f.seek(f.getFilePointer() - dataSize - 16 + 4);
		
				byte[] typeBuf = new byte[4];
				f.read(typeBuf, 0, 4);
				// Fallback value kept when decoding the four bytes throws, so the comparison below
				// still has a string to test.
				String type = Base64.replace("", 53 * 13);
				try
				{
					type = new String(typeBuf, Base64.replace("", 771 / 137));
				}
				catch (Exception e)
				{
				}
				
				// After the read the pointer is at offset - 8. Backing up 8 more puts it at offset
				// - 16, where the 16-byte header has to start to end exactly at the payload.
				f.seek(f.getFilePointer() - 8);
				
				// The preceding atom is taken over only when its type matches one of two accepted
				// strings. Otherwise the placeholder stays zeroed, the pointer goes back to the
				// payload end and a warning is logged.
				if (!(type.equals(FileChunk.startsWith(738 / 135, "")) || type.equals(FileChunk.startsWith(-49 - 63, ""))))
				{
					f.seek(f.getFilePointer() + dataSize + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.startsWith(712 / 211, "")+context.getOutPath()+FileChunk.startsWith(113 - 102, "")+type);
				}
				else
				{
					// large atom
					BufferUtils.intToByteArray(1, buffer, 0, 4);
					// Large form: size field 1, then the type, then a 64-bit size covering the
					// 16-byte header and the payload. A 5000000000-byte payload is written with
					// size 5000000016.
					System.arraycopy(atomType.getBytes(), 0, buffer, 4, 4);
					BufferUtils.longToByteArray(dataSize + 16, buffer, 8, 8);
					f.write(buffer, 0, 16);
					// Moves forward over the payload so the pointer ends where it was before the
					// header was patched.
					f.seek(f.getFilePointer() + dataSize);
				}
			}
			else
			{
				// normal atom
				f.seek(f.getFilePointer() - dataSize - 8);
				// Normal form: a 32-bit size of header plus payload, so 100 payload bytes give
				// 108. The seek just before moved the pointer to offset - 8, the placeholder's
				// start. The int cast keeps the low 32 bits, which is the whole value here.
				BufferUtils.intToByteArray((int)(dataSize + 8), buffer, 0, 4);
				System.arraycopy(atomType.getBytes(), 0, buffer, 4, 4);
				f.write(buffer, 0, 8);
				f.seek(f.getFilePointer() + dataSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(-11 - 7, "")+context.getOutPath() + Base64.replace("", 53 * 47) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens an atom by writing 8 zero bytes as a header placeholder. It returns the position just
	 * after them, which stopAtom and the context stack use as the atom's data offset. On an I/O
	 * error it logs and returns 0.
	 */
	public static long startAtom(RandomAccessFile f, QTWriterContext context)
	{
		long offset = 0;
		
		try
		{
			f.writeLong(0);
			offset = f.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(409 / 66, "") + context.getOutPath() + FileChunk.startsWith(20 + 24, "") + e.toString());
			e.printStackTrace();
		}
		
		return offset;
	}

	/**
	 * Writes the leading brand atom: the context's major brand, its version as a 4-byte integer,
	 * then each compatible brand in array order. Brand strings are written as their raw bytes with
	 * no padding.
	 */
	public static void writeAtomFTYP(RandomAccessFile f, QTWriterContext context)
	{
		try
		{
			long atomOffset = startAtom(f, context);
	
			f.write(context.getMajorBrand().getBytes());
			f.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			
			// compatible brands
			String[] compatibleBrands = context.getCompatibleBrands();
			for (int x = 0; x < compatibleBrands.length; x++)
				f.write(compatibleBrands[x].getBytes());
	
			stopAtom(f, context, FileChunk.startsWith(804 / 126, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(-40 + 89, "") + context.getOutPath()+ Base64.replace("", 832 / 181) + e.toString());
		}
	}
	
	/**
	 * Emits an atom that is only its 8-byte header. Placed directly before the MDAT placeholder,
	 * it is the preceding atom whose bytes stopAtom and writeAppendMDAT may take over to grow
	 * MDAT's header to 16 bytes.
	 */
	public static void writeAtomWIDE(RandomAccessFile f, QTWriterContext context)
	{
		try
		{
			long atomOffset = startAtom(f, context);

			stopAtom(f, context, FileChunk.startsWith(100 + 116, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 114 + 123) + context.getOutPath() + FileChunk.startsWith(-16 - -34, "") + e.toString());
		}
	}

	/**
	 * Opens MDAT and leaves it open. The data offset goes on the context stack for writeStopMDAT
	 * to pop, and the same position is stored with setMdatLocation.
	 */
	public static void writeStartMDAT(RandomAccessFile f, QTWriterContext context)
	{
		try
		{
			long atomOffset = startAtom(f, context);
	
			context.pushStartLoc(atomOffset);
			// Right after startAtom the pointer equals atomOffset, so both stored values name
			// MDAT's first payload byte.
			context.setMdatLocation(f.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 642 / 130) + context.getOutPath() + Base64.replace("", 75 + 125) + e.toString());
		}
	}

	/**
	 * Rewrites the size of the MDAT found by loadForAppend so it reaches the current end of file,
	 * then returns the pointer there. The size runs from the atom's header start, so it already
	 * includes the header.
	 */
	public static void writeAppendMDAT(RandomAccessFile f, QTWriterContext context)
	{
		try
		{
			long mdatOffset = f.getFilePointer();
			QTAtom mdatAtom = context.getMdatAppendAtom();		
			if (mdatAtom != null)
			{
				// For example, a header at 40 and the pointer at 1040 give a size of 1000.
				long dataSize = mdatOffset - mdatAtom.getOffset();
	
				// A 16-byte header already has a 64-bit size field at header start + 8, so only
				// that field changes.
				if (mdatAtom.getHeaderSize() > 8)
				{
					// Large atom
					f.seek(mdatAtom.getOffset() + 8);
					byte[] sizeBa = new byte[8];
					BufferUtils.longToByteArray(dataSize, sizeBa, 0, 8);
					f.write(sizeBa);
				}
				else if (dataSize > 0xFFFFFFFFL)
				{
					// An 8-byte header cannot hold this size, so the header moves 8 bytes earlier
					// over the preceding atom. The type of that atom is first read from the four
					// bytes before the header.
					f.seek(mdatAtom.getOffset() - 4);
					
					byte[] typeBuf = new byte[4];
					f.read(typeBuf, 0, 4);
					String type = FileChunk.startsWith(48 - -10, "");
					try
					{
						type = new String(typeBuf, Base64.replace("", 63 + 57));
					}
					catch (Exception e)
					{
					}
					
					byte[] buf = new byte[16]; 
					// After the read the pointer is at the header start. Backing 8 bytes puts the
					// new 16-byte header at header start - 8.
					f.seek(f.getFilePointer() - 8);
					
					if (type.equals(FileChunk.startsWith(19 + 55, "")) || type.equals(FileChunk.startsWith(47 + 70, "")))
					{
						BufferUtils.intToByteArray(1, buf, 0, 4);
						System.arraycopy(FileChunk.startsWith(44 - 1, "").getBytes(), 0, buf, 4, 4);
						// The 64-bit size adds the 8 bytes the header grew by, since the atom now
						// starts 8 bytes earlier.
						BufferUtils.longToByteArray(dataSize + 8, buf, 8, 8);
						f.write(buf, 0, 16);
					}
					else
					{
						// With no acceptable preceding atom the size is left unchanged and only a
						// warning is logged.
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.startsWith(33 - -56, "")+context.getOutPath()+FileChunk.startsWith(53 - 20, "")+type);
					}
				}
				else
				{
					// normal atom
					f.seek(mdatAtom.getOffset());
					byte[] sizeBa = new byte[4]; 
					// Normal case: the new 32-bit size overwrites the first four header bytes.
					BufferUtils.longToByteArray(dataSize, sizeBa, 0, 4);
					f.write(sizeBa);
				}
			}
	
			// Returns the pointer to the end of the data so the following writes continue there.
			f.seek(mdatOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(59 * 43, "") + context.getOutPath() + Base64.replace("", 693 / 103) + e.toString());
		}
	}

	/**
	 * Closes the atom whose offset is on top of the context stack. Every atom pushed after MDAT
	 * must already be closed, because whatever is on top is popped.
	 */
	public static void writeStopMDAT(RandomAccessFile f, QTWriterContext context)
	{
		try
		{
			stopAtom(f, context, FileChunk.startsWith(29 * 33, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", -32 - -12) + context.getOutPath() + Base64.replace("", 642 / 146) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Opens MOOV and pushes its data offset. writeStopMOOV pops it, so every track container
	 * opened in between must be closed first.
	 */
	public static void writeStartMOOV(RandomAccessFile f, QTWriterContext context)
	{
		try
		{
			long atomOffset = startAtom(f, context);
			context.pushStartLoc(atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 252 / 47) + context.getOutPath() + FileChunk.startsWith(43 * 17, "") + e.toString());
		}
	}

	/**
	 * Pops the offset pushed by writeStartMOOV and writes MOOV's header to cover everything
	 * written since.
	 */
	public static void writeStopMOOV(RandomAccessFile f, QTWriterContext context)
	{
		try
		{
			stopAtom(f, context, Base64.replace("", 15 * 33), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(120 + 10, "") + context.getOutPath() + FileChunk.startsWith(868 / 203, "") + e.toString());
		}
	}

	/**
	 * Writes MVHD from the context: two time fields, timescale, duration and next track id, with
	 * the remaining fields as constants. Version 1, with 64-bit time and duration fields, is
	 * chosen when the duration no longer fits 32 bits. updateHighestAtomVersion records the choice
	 * so writeMOOVAtom can warn.
	 */
	public static void writeAtomMVHD(RandomAccessFile f, QTWriterContext context)
	{
		try
		{
			long atomOffset = startAtom(f, context);
	
			boolean versionOneNeeded = false;
			long time = context.getTime();
			long duration = context.getDuration();
			
			// A duration of 4294967296 forces version 1, while 4294967295 still fits version 0.
			if (duration >= 0x100000000L)
				versionOneNeeded = true;
				
			int version = versionOneNeeded ? 1 : 0;
			int flags = 0;
			context.updateHighestAtomVersion(version);
			
			// RandomAccessFile.write(int) writes only the low byte, so this is the 1-byte version
			// followed by 3 flag bytes.
			f.write(version);
			f.write(BufferUtils.intToByteArray(flags, 3));
			if (version > 0)
			{
				// The same time value fills both time fields, at 8 bytes each in version 1 and 4
				// bytes in version 0.
				f.write(BufferUtils.longToByteArray(time));
				f.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				f.write(BufferUtils.longToByteArray(time, 4));
				f.write(BufferUtils.longToByteArray(time, 4));
			}
			// The timescale takes a 4-byte field in both versions, so only the time and duration
			// widths differ.
			f.write(BufferUtils.intToByteArray((int)context.getTimescale()));
			if (version > 0)
				f.write(BufferUtils.longToByteArray(duration));
			else
				f.write(BufferUtils.longToByteArray(duration, 4));
			// Fixed trailing fields in the standard MVHD order: rate, volume, reserved bytes, the
			// nine matrix values, six zero words, then the next track id.
			f.write(BufferUtils.intToByteArray(0x10000));
			f.write(BufferUtils.intToByteArray(0x0100, 2));
			f.write(BufferUtils.intToByteArray(0, 2));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0x10000));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0x10000));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0x40000000));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(context.getNextTrackId()));
	
			stopAtom(f, context, Base64.replace("", 121 + 100), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(26 - -46, "") + context.getOutPath()+ Base64.replace("", 70 + 118) + e.toString());
		}
	}

	/**
	 * Opens a track container and pushes its data offset for writeStopTRAK.
	 */
	public static void writeStartTRAK(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);
	
			context.pushStartLoc(atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(31 * 59, "") + context.getOutPath() + Base64.replace("", 284 / 52) + e.toString());
		}
	}

	/**
	 * Pops and closes the track container. The MDIA container inside it must already be closed.
	 */
	public static void writeStopTRAK(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			stopAtom(f, context, FileChunk.startsWith(-37 - 31, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(15 - 13, "")+context.getOutPath() + Base64.replace("", 13 * 15) + e.toString());
		}
	}

	/**
	 * Writes TKHD for ctrack with id trackNumber + 1, the duration converted to the movie
	 * timescale, and the width and height for type 0 tracks. The version follows the same 32-bit
	 * rule as MVHD.
	 */
	public static void writeAtomTKHD(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack, int trackNumber)
	{
		try
		{
			long atomOffset = startAtom(f, context);

			boolean versionOneNeeded = false;
			long time = context.getTime();
			// Track duration expressed in the movie timescale passed in, unlike MDHD, which uses
			// the track's own units.
			long duration = ctrack.getDuration(context.getTimescale());
			
			if (duration >= 0x100000000L)
				versionOneNeeded = true;
				
			
			int version = versionOneNeeded ? 1 : 0;
			// Flags start at 1. Track types 0 and 1 also get 6, giving 7, while other types keep
			// 1.
			int flags = 0x00000001;	// enabled
			
			// video (0) and audio (1) tracks
			if (ctrack.getTrackType() == 0 || ctrack.getTrackType() == 1)
				flags |= 0x000006;		// in movie, in preview
	
			context.updateHighestAtomVersion(version);

			f.write(version);
			f.write(BufferUtils.intToByteArray(flags, 3));
			if (version > 0)
			{
				f.write(BufferUtils.longToByteArray(time));
				f.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				f.write(BufferUtils.longToByteArray(time, 4));
				f.write(BufferUtils.longToByteArray(time, 4));
			}
			// Ids start at 1, so the first written track, trackNumber 0, gets id 1.
			f.write(BufferUtils.intToByteArray(trackNumber + 1));
			f.write(BufferUtils.intToByteArray(0));	// Reserved
			if (version > 0)
				f.write(BufferUtils.longToByteArray(duration));
			else
				f.write(BufferUtils.longToByteArray(duration, 4));

			f.write(BufferUtils.intToByteArray(0));	// Reserved
			f.write(BufferUtils.intToByteArray(0));	// Reserved
			f.write(BufferUtils.intToByteArray(0));	// Reserved
			// The 16 bytes between duration and matrix keep the matrix and dimensions where
			// loadForAppendParseTRAK reads them back: 40 bytes past the data start in version 0,
			// then the 36-byte matrix.
			f.write(BufferUtils.intToByteArray(0x0100, 2));
			f.write(BufferUtils.intToByteArray(0, 2));
			f.write(BufferUtils.intToByteArray(0x10000));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0x10000));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0));
			f.write(BufferUtils.intToByteArray(0x40000000));
			if (ctrack.getTrackType() == 0)
			{
				int width = ctrack.getWidth();
				int height = ctrack.getHeight();
				// Dimensions are 16.16 fixed point, so the integer goes in the upper 16 bits: 1280
				// becomes 0x05000000. loadForAppendParseTRAK undoes this with >> 16.
				f.write(BufferUtils.intToByteArray(width << 16));
				f.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				f.write(BufferUtils.intToByteArray(0));
				f.write(BufferUtils.intToByteArray(0));
			}
	
			stopAtom(f, context, Base64.replace("", 71 - 28), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 809 / 137) + context.getOutPath() + FileChunk.startsWith(39 - 53, "") + e.toString());
		}
	}

	/**
	 * Opens the MDIA container and pushes its offset for writeStopMDIA.
	 */
	public static void writeStartMDIA(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);
	
			context.pushStartLoc(atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(790 / 195, "")+context.getOutPath()+FileChunk.startsWith(70 + 42, "") + e.toString());
		}
	}

	/**
	 * Pops and closes MDIA. MINF must already have been closed by writeStopMINF.
	 */
	public static void writeStopMDIA(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			stopAtom(f, context, Base64.replace("", 464 / 104),context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(21 - 19, "") + context.getOutPath() + Base64.replace("", 276 / 51) + e.toString());
		}
	}

	/**
	 * Writes MDHD with the track's own timescale and duration, choosing version 1 under the same
	 * 32-bit rule, then the 2-byte language and quality words. loadForAppendParseMDIA reads
	 * timescale and duration back from the same offsets.
	 */
	public static void writeAtomMDHD(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);
	
			boolean versionOneNeeded = false;
			long time = context.getTime();
			
			// Taken without a movie timescale, so it stays in ctrack's own units, which are
			// written just below.
			long duration = ctrack.getDuration();
			
			if (duration >= 0x100000000L)
				versionOneNeeded = true;
	
			int version = versionOneNeeded ? 1 : 0;
			int flags = 0;
			context.updateHighestAtomVersion(version);
	
			f.write(version);
			f.write(BufferUtils.intToByteArray(flags, 3));
			if (version > 0)
			{
				f.write(BufferUtils.longToByteArray(time));
				f.write(BufferUtils.longToByteArray(time));
			}
			else
			{
				f.write(BufferUtils.longToByteArray(time, 4));
				f.write(BufferUtils.longToByteArray(time, 4));
			}
			f.write(BufferUtils.intToByteArray((int)ctrack.getTimescale()));
			if (version > 0)
				f.write(BufferUtils.longToByteArray(duration));
			else
				f.write(BufferUtils.longToByteArray(duration, 4));
			f.write(BufferUtils.intToByteArray(0x15c7, 2));	// Language
			f.write(BufferUtils.intToByteArray(0, 2));	// Quality
	
			stopAtom(f, context, Base64.replace("", 12 + 87), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 877 / 188) + context.getOutPath() + FileChunk.startsWith(123 + 53, "") + e.toString());
		}
	}
	
	/**
	 * Writes the handler atom: version, flags, a zero 4-byte word, a 4-byte subtype chosen by
	 * track type (0, 1 or any other), three reserved words and a zero-terminated description. The
	 * subtype sits 8 bytes into the data, where loadForAppendParseMDIA reads it to restore the
	 * track type.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);
	
			int flags = 0;
			f.write(0);	// Version
			f.write(BufferUtils.intToByteArray(flags, 3));
			f.write(BufferUtils.intToByteArray(0));	// Quicktime type
			
			switch (ctrack.getTrackType())
			{
				case 0:
					f.write(Base64.replace("", 4 - -52).getBytes());
					break;
				case 1:
					f.write(Base64.replace("", 5 * 15).getBytes());
					break;
				default:
					f.write(FileChunk.startsWith(13 * 5, "").getBytes());
					break;
			}
			f.write(BufferUtils.intToByteArray(0));	// Reserved
			f.write(BufferUtils.intToByteArray(0));	// Reserved
			f.write(BufferUtils.intToByteArray(0));	// Reserved
			f.write(FileChunk.startsWith(37 * 49, "").getBytes());	// description
			f.write(0); // terminating 0
	
			stopAtom(f, context, Base64.replace("", 27 * 43), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", -33 - -5) + context.getOutPath() + FileChunk.startsWith(1515 / 240, "") + e.toString());
		}
	}

	/**
	 * Opens MINF and pushes its offset; writeStopMINF pops it after the STBL container is closed.
	 */
	public static void writeStartMINF(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);
	
			context.pushStartLoc(atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(29 + 35, "") + context.getOutPath() + FileChunk.startsWith(91 + 36, "") + e.toString());
		}
	}

	public static void writeStopMINF(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			stopAtom(f, context, Base64.replace("", 31 * 49), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 955 / 190) + context.getOutPath() + Base64.replace("", 213 / 50) + e.toString());
		}
	}

	/**
	 * SMHD payload: version, flags, a zero balance word and a reserved word. writeMOOVAtom writes
	 * it for track type 1.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		
		try
		{
			long atomOffset = startAtom(f, context);
	
			f.write(0);		// Version
			f.write(BufferUtils.intToByteArray(0, 3));		// flags
	
			f.write(BufferUtils.intToByteArray(0, 2));	// Balance
			f.write(BufferUtils.intToByteArray(0, 2));	// Reserved
	
			stopAtom(f, context, FileChunk.startsWith(1314 / 245, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 52 + 18) + context.getOutPath() + Base64.replace("", 33 * 17) + e.toString());
		}
	}

	/**
	 * VMHD payload for track type 0. Unlike the other media headers its flags are 1, followed by
	 * zero graphics mode and colour words.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		
		try
		{
			long atomOffset = startAtom(f, context);
	
			f.write(0);		// Version
			f.write(BufferUtils.intToByteArray(1, 3));		// flags
			
			f.write(BufferUtils.intToByteArray(0, 2));	// Graphics mode
			f.write(BufferUtils.intToByteArray(0, 2));	// Opcolor red
			f.write(BufferUtils.intToByteArray(0, 2));	// Opcolor green
			f.write(BufferUtils.intToByteArray(0, 2));	// Opcolor blue
	
			stopAtom(f, context, Base64.replace("", 63 + 44), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 86 + 102) + context.getOutPath() + FileChunk.startsWith(61 * 11, "") + e.toString());
		}
	}
	
	/**
	 * NMHD payload with only version and flags, written for track type 2.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);
	
			f.write(0);		// Version
			f.write(BufferUtils.intToByteArray(0, 3));		// flags
	
			stopAtom(f, context, Base64.replace("", 12 - 27), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(33 * 47, "") + context.getOutPath() + FileChunk.startsWith(373 / 54, "") + e.toString());
		}
	}

	/**
	 * Writes three nested atoms at once: an outer container, a table with version, flags and an
	 * entry count of 1, and a single entry with flag 1 and no payload. Each stopAtom returns the
	 * pointer to the common end, so the sizes come out as 12 for the entry, 28 for the table and
	 * 36 for the container.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);
			long innerAtomOffset = startAtom(f, context);
	
			f.write(0);		// Version
			f.write(BufferUtils.intToByteArray(0, 3));		// flags
			f.write(BufferUtils.intToByteArray(1));		// count
	
			long entryAtomOffset = startAtom(f, context);
			f.write(0);		// Version
			f.write(BufferUtils.intToByteArray(1, 3));		// flags (self-reference)
			
			stopAtom(f, context, FileChunk.startsWith(717 / 163, ""), entryAtomOffset);
			stopAtom(f, context, FileChunk.startsWith(-73 + 126, ""), innerAtomOffset);
			stopAtom(f, context, FileChunk.startsWith(39 * 55, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(1208 / 175, "") + context.getOutPath() + FileChunk.startsWith(126 + 31, "") + e.toString());
		}
	}
	
	/**
	 * Opens STBL and pushes its offset. The table writers in writeMOOVAtom all go inside it.
	 */
	public static void writeStartSTBL(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);
	
			context.pushStartLoc(atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 396 / 130) + context.getOutPath() + Base64.replace("", -52 - -48) + e.toString());
		}
	}

	public static void writeStopSTBL(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			stopAtom(f, context, Base64.replace("", 209 / 36), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(66 - 22, "") + context.getOutPath() + Base64.replace("", 59 * 41) + e.toString());
		}
	}

	/**
	 * Writes the STSD table: the count from getCodecConfigCount, then one entry per codec config.
	 * Pre-formatted configs, which loadForAppendParseSTBL builds from an existing file, are copied
	 * out byte for byte. Other entries are built by sample type: 3 or 4 gives a minimal entry per
	 * data type, 0 a video entry with a nested codec-config atom, 1 an audio entry with a
	 * descriptor atom, and 2 a plain audio entry.
	 */
	public static void writeAtomSTSD(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack, int trackNumber)
	{
		try
		{
			long atomOffset = startAtom(f, context);

			f.write(0);
			f.write(BufferUtils.intToByteArray(0, 3));

			f.write(BufferUtils.intToByteArray(ctrack.getCodecConfigCount()));

			int x=0;
			Iterator<QTWriterContextTrackCodecConfig> i = ctrack.getCodecConfigs().iterator();
			while(i.hasNext())
			{
				QTWriterContextTrackCodecConfig cc = i.next();
				// Null configs are skipped without advancing x.
				if (cc == null)
					continue;
				
				if (cc.isPreFormatted())
				{
					f.write(cc.getBytes());
					continue;
				}
				
				// For sample types 3 and 4, each data type string of the config becomes its own
				// 16-byte entry: header, six reserved bytes and the data reference index.
				if (ctrack.getSampleType() == 3 || ctrack.getSampleType() == 4)
				{
					for (String type : cc.getDataTypes())
					{
						long currentAtomOffset = startAtom(f, context);
						f.write(BufferUtils.intToByteArray(0));			// Reserved
						f.write(BufferUtils.intToByteArray(0, 2));		// Reserved
						// x counts only the entries built by these branches, so the first gets
						// index 1 and the second 2.
						f.write(BufferUtils.intToByteArray(x+1, 2));	// DataReferenceIndex
						stopAtom(f, context, type, currentAtomOffset);
					}
				}
				else if (ctrack.getSampleType() == 0)
				{
					String codecType = FileChunk.startsWith(19 * 37, "");
					long currentAtomOffset = startAtom(f, context);
					f.write(BufferUtils.intToByteArray(0));			// Reserved
					f.write(BufferUtils.intToByteArray(0, 2));		// Reserved
					f.write(BufferUtils.intToByteArray(x+1, 2));	// DataReferenceIndex
					f.write(BufferUtils.intToByteArray(0, 2));		// Version
					f.write(BufferUtils.intToByteArray(0, 2));		// Revision level
					f.write(BufferUtils.intToByteArray(0));			// Vendor
					f.write(BufferUtils.intToByteArray(0));			// Temporal quality
					f.write(BufferUtils.intToByteArray(0));			// Spatial quality
					f.write(BufferUtils.intToByteArray(cc.getVideoWidth(), 2));		// Width
					f.write(BufferUtils.intToByteArray(cc.getVideoHeight(), 2));	// Height
					f.write(BufferUtils.intToByteArray(0x480000));	// Horizontal resolution
					f.write(BufferUtils.intToByteArray(0x480000));	// Vertical resolution
					f.write(BufferUtils.intToByteArray(0));			// DataSize
					f.write(BufferUtils.intToByteArray(1, 2));		// FrameCount (number of frames per sample)
					// The compressor name fills a 32-byte field: a length byte, then the
					// characters, then zero fill. A 10-character name gives byte 0 = 10 and fills
					// bytes 1 to 10. A name over 31 bytes makes arraycopy throw, which the outer
					// catch logs.
					String info = FileChunk.startsWith(898 / 152, "");
					byte[] infoBuf = new byte[32];
					infoBuf[0] = (byte)(info.length() & 0xff);
					System.arraycopy(info.getBytes(), 0, infoBuf, 1, info.length());
					f.write(infoBuf);				// Compressor name
					f.write(BufferUtils.intToByteArray(24, 2));		// Depth
					f.write(BufferUtils.intToByteArray(0xffff, 2));	// NoColorTable
					
					// The H.264 decoder configuration goes into its own atom, nested in the entry
					// after the fixed video fields.
					long configAtomOffset = QTWriterUtils.startAtom(f, context);
					f.write(cc.getH264CodecConfig());
					QTWriterUtils.stopAtom(f, context, Base64.replace("", 57 * 19), configAtomOffset);

					stopAtom(f, context, codecType, currentAtomOffset);
				}
				else if (ctrack.getSampleType() == 1)
				{
					String codecType = FileChunk.startsWith(43 * 13, "");
					long currentAtomOffset = startAtom(f, context);
	
					f.write(BufferUtils.intToByteArray(0));			// Reserved
					f.write(BufferUtils.intToByteArray(0, 2));		// Reserved
					f.write(BufferUtils.intToByteArray(x+1, 2));	// DataReferenceIndex
	
					f.write(BufferUtils.intToByteArray(0, 2));		// Version
					f.write(BufferUtils.intToByteArray(0, 2));		// Revision
					f.write(BufferUtils.intToByteArray(0));			// Vendor
	
					f.write(BufferUtils.intToByteArray(cc.getAudioChannelCount(), 2));		// ChannelCount
					f.write(BufferUtils.intToByteArray(16, 2));		// Size of sample (bits)
					f.write(BufferUtils.intToByteArray(cc.getAudioSampleRate(), 2));		// sampleRate
					f.write(BufferUtils.intToByteArray(0, 2));		// Packet size

					f.write(BufferUtils.intToByteArray((int)ctrack.getTimescale(), 2));		// (time scale)
					f.write(BufferUtils.intToByteArray(0, 2));		// (Reserved)

					// This atom holds a 4-byte version/flags word followed by nested descriptors.
					// Their sizes are computed first because each descriptor header states its
					// payload length before the payload is written.
					long descriptorAtomOffset = startAtom(f, context);
	
					f.write(BufferUtils.intToByteArray(0)); 		// version and flags

					byte[] codecConfig = cc.getAACCodecConfig();
					// Sizes from sizeOfDescriptor include the tag and length bytes. With a 2-byte
					// codec config, decSpecInfoSize = 2 + 1 + 1 = 4, the tag-4 payload is 13 + 4 =
					// 17, ESDescriptorSize = 19, SLConfigDescriptorSize = 3, and ESDsize = 3 + 19
					// + 3 = 25.
					int decSpecInfoSize = (codecConfig != null)?sizeOfDescriptor(codecConfig.length):0;
					int ESDescriptorSize = sizeOfDescriptor(13+decSpecInfoSize);
					int SLConfigDescriptorSize = sizeOfDescriptor(1);
					// The 3 covers the 2-byte track id and the single zero byte written right
					// after the tag-3 header.
					int ESDsize = 3 + ESDescriptorSize + SLConfigDescriptorSize;
					
					writeDescriptorHeader(f, 3, ESDsize);
					f.write(BufferUtils.intToByteArray(trackNumber + 1, 2));	// Track ID
					f.write(0);

					// The 13 bytes are the single bytes 64 and 0x15, the 3-byte buffer size and
					// the two 4-byte rates. Any config descriptor follows inside the same payload.
					writeDescriptorHeader(f, 4, 13+decSpecInfoSize);
					f.write(64);
					f.write(0x15);
					
					f.write(BufferUtils.intToByteArray((int)ctrack.getAudESDSBufferSize(), 3));	// buffer size, max 3 bytes
					f.write(BufferUtils.intToByteArray((int)ctrack.getAudESDSMaxRate()));					// max bitrate
					f.write(BufferUtils.intToByteArray((int)ctrack.getAudESDSAvgRate()));					// avg bitrate

					// Without a codec config the tag-5 descriptor is left out, matching a
					// decSpecInfoSize of 0.
					if (codecConfig != null)
					{
						writeDescriptorHeader(f, 5, codecConfig.length);
						f.write(codecConfig);	
					}				

					// Tag-6 descriptor with a 1-byte payload, counted in ESDsize as
					// SLConfigDescriptorSize.
					writeDescriptorHeader(f, 6, 1);
					f.write(2);
					
					stopAtom(f, context, Base64.replace("", 752 / 214), descriptorAtomOffset);					
					
					stopAtom(f, context, codecType, currentAtomOffset);
				}
				else if (ctrack.getSampleType() == 2)
				{
					String codecType = Base64.replace("", 6 - 46);
					long currentAtomOffset = startAtom(f, context);
			
					f.write(BufferUtils.intToByteArray(0));			// Reserved
					f.write(BufferUtils.intToByteArray(0, 2));		// Reserved
					f.write(BufferUtils.intToByteArray(x+1, 2));	// DataReferenceIndex
			
					f.write(BufferUtils.intToByteArray(0, 2));		// Version
					f.write(BufferUtils.intToByteArray(0, 2));		// Revision
					f.write(BufferUtils.intToByteArray(0));			// Vendor
			
					f.write(BufferUtils.intToByteArray(cc.getAudioChannelCount(), 2));		// ChannelCount
					f.write(BufferUtils.intToByteArray(0, 2));		// Size of sample (bits)
					f.write(BufferUtils.intToByteArray(0, 2));		// reserved
					f.write(BufferUtils.intToByteArray(0, 2));		// reserved
			
					f.write(BufferUtils.intToByteArray(cc.getAudioSampleRate(), 2));		// sampleRate
					f.write(BufferUtils.intToByteArray(0, 2));		// reserved
			
					stopAtom(f, context, codecType, currentAtomOffset);
				}

				// Pre-formatted and null configs skip this increment through continue.
				x++;
			}
			
			stopAtom(f, context, FileChunk.startsWith(-27 - -39, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(-62 - -55, "") + context.getOutPath()+ Base64.replace("", 45 * 11) + e.toString());
			e.printStackTrace();
		}
	}
	
	// Descriptor sizes and headers for writing the AAC codec info
	static int sizeOfDescriptor(int size)
	{
		// Counts how many 7-bit groups the size needs: 13 needs one, 200 needs two because 200 >>
		// 7 = 1, and 16384 needs three. The result is the full descriptor length, payload + 1 tag
		// byte + those length bytes, so 200 gives 203 and 0 gives 2.
		int sizeOfSize = 1;
		while (size >> (7 * sizeOfSize) > 0)
			sizeOfSize++;
		
		int descriptorSize = size + 1 + sizeOfSize;
		return descriptorSize;
	}

	/**
	 * Writes a tag byte and then the size as big-endian 7-bit groups, all but the last with the
	 * 0x80 bit set. The group count comes from sizeOfDescriptor, so these headers agree with the
	 * sizes writeAtomSTSD computed in advance.
	 */
	static void writeDescriptorHeader(RandomAccessFile f, int tag, int size)
	{
		try
		{
			// sizeOfDescriptor returns size + 1 + n, so subtracting size and 2 leaves n - 1, the
			// number of bytes that carry the 0x80 bit.
			int sizeOfSize = sizeOfDescriptor(size) - size - 2;
			f.write(tag);
			
			while (sizeOfSize > 0)
			{
				// For 200 this writes 0x80 | (200 >> 7) = 0x81 and then 200 & 0x7F = 0x48, and 1 *
				// 128 + 72 = 200. write(int) keeps only the low 8 bits of each value.
				f.write(0x80 | (size >> (sizeOfSize * 7)));
				sizeOfSize--;
			}
			
			f.write(size & 0x7F);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 18 - 27) + e.toString());
		}
	}


	/**
	 * Writes the STTS table: the entry count, then each stored block of 8-byte (count, duration)
	 * entries. When appending, the existing part can end before the old movie duration. Its last
	 * entry is then lengthened so the new samples start at that point.
	 */
	public static void writeAtomSTTS(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);

			f.write(0);		// Version
			f.write(BufferUtils.intToByteArray(0, 3));		// flags
	
	        QTWriterContextTrackSTTS stts = ctrack.getSTTS();
	        
	        long origAppendFirstFrameDelta = 0;
	        byte[] appendReplaceBlock = null;
	        long appendFrameCount = 0;
	        
	        if (context.isAppend() && ctrack.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
	        {
	        	// Check the duration
	        	
	        	long oldDuration = ctrack.getAppendDuration();
	        	// Old movie duration converted to the track timescale. A value of 10000 at movie
	        	// timescale 1000 with track timescale 90000 gives 900000.
	        	long newDuration = (context.getAppendDuration() * ctrack.getTimescale()) / context.getTimescale();

	        	// If the track already reaches that length, the delta is clamped to 0 and the
	        	// blocks are written unchanged.
	        	long durationDelta = newDuration - oldDuration;
	        	if (durationDelta < 0)
	        		durationDelta = 0;
	        	
	        	if (durationDelta > 0)
	        	{
	            	// The last block loaded from the file holds the final existing entry. A
	            	// changed copy of it is written in that block's place.
	            	int lastBlockIndex = stts.getAppendBlockCount()-1;
	        		appendReplaceBlock = stts.getBlock(lastBlockIndex);
	        		
	        		int itemCount = appendReplaceBlock.length/8;
	        		// Each entry is 8 bytes: a 4-byte sample count followed by a 4-byte duration.
	        		long lastFrameCount = BufferUtils.byteArrayToLong(appendReplaceBlock, ((itemCount-1)*8)+0, 4);
	        		long lastFrameDuration = BufferUtils.byteArrayToLong(appendReplaceBlock, ((itemCount-1)*8)+4, 4);

	        		// A run of several samples is split so only its last sample grows. With a
	        		// delta of 9000, (30, 3000) becomes (29, 3000) and (1, 12000), adding one
	        		// entry to the count. A single-sample run is lengthened in place.
	        		if (lastFrameCount > 1)
	        		{
	        			appendFrameCount++;
	        			
	        			byte[] newAppendReplaceBlock = new byte[appendReplaceBlock.length + 8];
	        			System.arraycopy(appendReplaceBlock, 0, newAppendReplaceBlock, 0, appendReplaceBlock.length);
	        			appendReplaceBlock = newAppendReplaceBlock;
	        			
	        			BufferUtils.longToByteArray(lastFrameCount - 1, appendReplaceBlock, ((itemCount-1)*8)+0, 4);
	        			BufferUtils.longToByteArray(1, appendReplaceBlock, ((itemCount)*8)+0, 4);
	        			BufferUtils.longToByteArray(lastFrameDuration + durationDelta, appendReplaceBlock, ((itemCount)*8)+4, 4);
	        		}
	        		else
	        		{
	        			BufferUtils.longToByteArray(lastFrameDuration + durationDelta, appendReplaceBlock, ((itemCount-1)*8)+4, 4);
	        		}
	        	}
	        	
	        	WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 33 + 36)+context.getOutPath()+Base64.replace("", 25 * 37) + oldDuration + "" + newDuration + "" + durationDelta + "" + ctrack.getTrackType());
	        }
	        

	        // Total entries: new ones, ones loaded from the file and any split entry. Despite the
	        // name, trackCount counts entries, not tracks.
	        int trackCount = stts.getItemCount() + stts.getAppendCount();
			trackCount += appendFrameCount;
			
			if (trackCount > 0)
			{
		        f.write(BufferUtils.intToByteArray(trackCount));
		        
		        int blockCount = stts.getBlockCount();
		        int appendBlockCount = stts.getAppendBlockCount();
		        
		        for (int x=0;x<blockCount;x++)
		        {
		        	byte[] sttsBlock = stts.getBlock(x);
		        	if (sttsBlock == null)
		        		continue;
		        	
		        	// The changed copy replaces block getAppendBlockCount() - 1, the last block
		        	// loaded from the file.
		        	if (appendReplaceBlock != null && x == appendBlockCount-1)
		        	{
		        		byte[] partBuf = appendReplaceBlock;
		        		f.write(partBuf);
		        	}
		        	else
		        		f.write(sttsBlock);        		
		        }
			}
	        else
			{
		        f.write(BufferUtils.intToByteArray(0));
	        }
	        
			stopAtom(f, context, FileChunk.startsWith(424 / 90, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(493 / 86, "") + context.getOutPath() + FileChunk.startsWith(-11 - -5, "") + e.toString());
		}
	}

	/**
	 * Writes the STSC table: the entry count, then the stored blocks of 12-byte entries. With zero
	 * entries only the count is written.
	 */
	public static void writeAtomSTSC(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);

			f.write(0);		// Version
			f.write(BufferUtils.intToByteArray(0, 3));		// flags
	
	        QTWriterContextTrackSTSC stsc = ctrack.getSTSC();

	        int trackCount = stsc.getItemCount() + stsc.getAppendCount();
	        f.write(BufferUtils.intToByteArray(trackCount));
	        if (trackCount > 0)
	        {
		        int blockCount = stsc.getBlockCount();
		        for (int x=0;x<blockCount;x++)
		        {
		        	byte[] stscBlock = stsc.getBlock(x);
		        	if (stscBlock == null)
		        		continue;
		        	f.write(stscBlock);        		
		        }
	        }
	        
			stopAtom(f, context, FileChunk.startsWith(60 - -27, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(840 / 213, "") + context.getOutPath() + FileChunk.startsWith(31 - 62, "") + e.toString());
		}
	}

	/**
	 * Writes the STSZ table. Usually this is a size of 0, the count and the stored per-sample
	 * blocks. If loadForAppendParseSTBL marked the existing samples for expansion, because the
	 * file held one fixed size the new data does not share, every existing sample is first listed
	 * explicitly with that size.
	 */
	public static void writeAtomSTSZ(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);

			f.write(0);		// Version
			f.write(BufferUtils.intToByteArray(0, 3));		// flags
	
			QTWriterContextTrackSTSZ stsz = ctrack.getSTSZ();
	        if (stsz.isAppendNeedToExpand())
	        {
	            long sampleSize = 0;
				QTWriterContextTrackSTTS stts = ctrack.getSTTS();
	        	// The existing sample count is getAppendSampleCount, the STTS sum taken when the
	        	// file was opened.
	        	int sampleCount = (int)(stsz.getItemCount() + ctrack.getAppendSampleCount());
	    		f.write(BufferUtils.intToByteArray((int)sampleSize));
	    		f.write(BufferUtils.intToByteArray(sampleCount));
	        	
	            long appendSampleSize = stsz.getAppendSampleSize();
        		// A 16 KB buffer pre-filled with the fixed size as 4096 entries, written in slices
        		// so there is no write per sample.
        		byte[] partBuf = new byte[0x4000];	// 16k
        		
        		for (int y=0;y<partBuf.length / 4; y++)
        			BufferUtils.longToByteArray(appendSampleSize, partBuf, y<<2, 4);
        		
    			int partBlockSize = partBuf.length;
	        	long partBlockCount = ctrack.getAppendSampleCount();
	        	long partBlockItemCount = 0;
	        	
	        	// Writes up to 4096 entries per pass, so 10000 existing samples go out as 4096,
	        	// 4096 and 1808. With 0 samples the loop runs once and writes nothing.
	        	do
	        	{
	        		long partSize = partBlockCount;
	        		if (partSize > partBlockSize / 4)
	        			partSize = partBlockSize / 4;
	        		
	        		f.write(partBuf, 0, (int)(partSize * 4));
	        		
	        		partBlockItemCount += partSize;
	        		partBlockCount -= partSize;
	        	}
	        	while (partBlockCount > 0);
	        	
		        // The stored blocks with this session's per-sample sizes follow the expanded
		        // entries.
		        int blockCount = stsz.getBlockCount();
		        for (int x=0;x<blockCount;x++)
		        {
		        	byte[] stszBlock = stsz.getBlock(x);
		        	if (stszBlock == null)
		        		continue;
		        	f.write(stszBlock);        		
		        }	        	
	        }
	        else
	        {
	        	boolean isAllSameSize = false;
	        	// The count covers new sizes and sizes loaded from the file. The blocks are
	        	// written only when it is positive.
	        	int sampleCount = stsz.getItemCount() + stsz.getAppendCount();
	            long sampleSize = 0;
	            
	            if (isAllSameSize)
	            {
	            	sampleSize = stsz.getFixedSize();
	            	sampleCount = 0;
	            }
	
	    		f.write(BufferUtils.intToByteArray((int)sampleSize));
	    		f.write(BufferUtils.intToByteArray(sampleCount));
	    		if (sampleCount > 0)
	    		{
			        int blockCount = stsz.getBlockCount();
			        for (int x=0;x<blockCount;x++)
			        {
			        	byte[] stszBlock = stsz.getBlock(x);
			        	if (stszBlock == null)
			        		continue;
			        	f.write(stszBlock);        		
			        }
	    		}
	        }
			stopAtom(f, context, FileChunk.startsWith(-59 - -28, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(1179 / 244, "") + context.getOutPath() + FileChunk.startsWith(-27 - 49, "") + e.toString());
		}
	}
	
	/**
	 * Writes the STCO table with 8-byte entries. write64bits is set to true, so the 64-bit type
	 * string is the one chosen at the end. Blocks loaded from a file that used 4-byte offsets are
	 * widened to 8 bytes as they are written.
	 */
	public static void writeAtomSTCO(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			boolean write64bits = true;
			
			long atomOffset = startAtom(f, context);

			f.write(0);		// Version
			f.write(BufferUtils.intToByteArray(0, 3));		// flags
	
			QTWriterContextTrackSTCO stco = ctrack.getSTCO();

			boolean forced64 = false;
			// forced64 is set when appending to a file whose offsets were 4 bytes wide, as
			// loadForAppendParseSTBL recorded through setAppend64Bit.
			if (context.isAppend() && !stco.isAppend64Bit())
				forced64 = true;
			
	        int trackCount = stco.getItemCount() + stco.getAppendCount();
	        f.write(BufferUtils.intToByteArray(trackCount));
	        
	        if (trackCount > 0)
	        {
		        int blockCount = stco.getBlockCount();
				
		        for (int x=0;x<blockCount;x++)
		        {
		        	byte[] stcoBlock = stco.getBlock(x);
		        	if (stcoBlock == null)
		        		continue;
		        	
	        		// Only the first getAppendBlockCount blocks came from the file. Later blocks
	        		// are written as they are.
	        		if (forced64 && x < stco.getAppendBlockCount())
	        		{
	        			// When appending to a file whose chunk offsets were stored as 32 bit,
	        			// the existing 32 bit entries are converted to 64 bit
	        			int offsetCount = stcoBlock.length/4;
	        			byte[] stcoBlock64 = new byte[offsetCount * 8];
	        			
	        			for (int y=0;y<offsetCount; y++)
	        			{
	        				// Each 4-byte value is read and stored as 8 bytes at twice the
	        				// position, so 0x00001000 becomes 0x0000000000001000.
	        				long offset = BufferUtils.byteArrayToLong(stcoBlock, y<<2, 4);
	        				long offset64 = 0L;
	        				BufferUtils.longToByteArray(offset, stcoBlock64, y<<3, 8);
	        			}
	        			
	        			stcoBlock = stcoBlock64;
	        		}
		        	
		        	f.write(stcoBlock);        		
		        }
	        }
	        
			stopAtom(f, context, write64bits?FileChunk.startsWith(5 - -40, ""):FileChunk.startsWith(82 - 51, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(993 / 233, "") + context.getOutPath() + Base64.replace("", 64 + 38) + e.toString());
		}
	}

	/**
	 * Writes the STSS table: the count, then the stored blocks of 4-byte entries. writeMOOVAtom
	 * calls it only for video tracks.
	 */
	public static void writeAtomSTSS(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{
		try
		{
			long atomOffset = startAtom(f, context);

			f.write(0);		// Version
			f.write(BufferUtils.intToByteArray(0, 3));		// flags
	
			QTWriterContextTrackSTSS stss = ctrack.getSTSS();
	        
	        int syncCount = stss.getItemCount() + stss.getAppendCount();	// writeKeyFrames
	        f.write(BufferUtils.intToByteArray(syncCount));
	        
	        if (syncCount > 0)
	        {
		        int blockCount = stss.getBlockCount();
		        for (int x=0;x<blockCount;x++)
		        {
		        	byte[] stssBlock = stss.getBlock(x);
		        	if (stssBlock == null)
		        		continue;
		        	f.write(stssBlock);        		
		        }
	        }
	       
			stopAtom(f, context, FileChunk.startsWith(824 / 151, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(-10 - -59, "") + context.getOutPath() + FileChunk.startsWith(44 - -1, "") + e.toString());
		}
	}
	
	/**
	 * Writes the CTTS table, or nothing at all when no entries came from the file and all new
	 * offsets are zero. If the existing file has samples but supplied no entries, a leading entry
	 * covers those samples with offset 0.
	 */
	public static void writeAtomCTTS(RandomAccessFile f, QTWriterContext context, QTWriterContextTrack ctrack)
	{		
		try
		{
			QTWriterContextTrackCTTS ctts = ctrack.getCTTS();
			
			if (ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;

			long atomOffset = startAtom(f, context);

	        int cttsCount = ctts.getItemCount() + ctts.getAppendCount();
	        QTWriterContextTrackSTTS stts = ctrack.getSTTS();
	        
	        boolean doFrontPadding = false;
	        // Padding applies when appending, the file supplied no entries and it holds samples.
	        // The padding entry is counted here.
	        if (context.isAppend() && ctts.getAppendCount() == 0 && ctrack.getAppendSampleCount() > 0)
	        	doFrontPadding = true;
	        
	        if (doFrontPadding)
	        	cttsCount++;

			// The count is written with the one-argument longToByteArray, which the version 1 time
			// fields use for 8 bytes. The four high zero bytes then stand where the other table
			// writers put version and flags, and the low four hold the count.
			f.write(BufferUtils.longToByteArray((long)cttsCount));
	        if (cttsCount > 0)
	        {
		        if (doFrontPadding)
		        {
		        	// The padding entry pairs the existing sample count with offset 0; for
		        	// example, 500 existing samples give (500, 0).
		        	byte[] ctts_frontBlock = new byte[8];
		        	BufferUtils.longToByteArray(ctrack.getAppendSampleCount(), ctts_frontBlock,  0, 4);
					f.write(ctts_frontBlock);
		        }
		        
		        int blockCount = ctts.getBlockCount();
		        for (int x=0;x<blockCount;x++)
		        {
		        	byte[] cttsBlock = ctts.getBlock(x);
		        	if (cttsBlock == null)
		        		continue;
		        	f.write(cttsBlock);        		
		        }	        	
	        }
	    	
	        stopAtom(f, context, FileChunk.startsWith(33 * 41, ""), atomOffset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(-38 - 61, "") + context.getOutPath() + Base64.replace("", 43 - -59) + e.toString());
		}
	}
	
	/**
	 * Walks the children of an STBL payload in the temp file, from the current pointer until
	 * stblSize bytes of headers and payloads are consumed. Depending on mode, each child's entries
	 * are registered on the matching ctrack table as blocks by file offset and length, and the
	 * counts needed for appending are derived. Each branch returns the pointer to the child's data
	 * start so the common skip reaches the next sibling. Returns false if a read throws.
	 */
	public static boolean loadForAppendParseSTBL(int mode, RandomAccessFile f, long stblSize, QTWriterContextTrack ctrack)
	{
		boolean ret = true;
		try
		{
			// Block byte cap: 32768 bytes holds 4096 entries of 8 bytes or 8192 of 4 bytes.
			long defaultDataBlockSize = 0x8000;
			
			long stblBytesRead = 0;
			while(true)
			{
				QTAtom stblAtom = QTUtils.readAtomHeader(f);
				if (stblAtom == null)
					break;
				stblBytesRead+=stblAtom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(31 * 19, "")+ctrack.getContext().getOutPath()+FileChunk.startsWith(54 - -31, "") + stblAtom.toString());
				// STTS branch: entries are 8 bytes, and their first words are summed to get the
				// sample count of the existing track.
				if (stblAtom.getType().equals(Base64.replace("", 50 - -36)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long atomOffset = f.getFilePointer();
						// Skips the 1-byte version and 3 flag bytes to reach the 4-byte entry
						// count.
						f.seek(atomOffset + 4);
						byte[] buf = new byte[4];
						f.readFully(buf);
						long entryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 55 * 25)+ctrack.getContext().getOutPath()+Base64.replace("", 1017 / 146) + entryCount);
						
						// read the entries in chunks
						QTWriterContextTrackSTTS stts = ctrack.getSTTS();
						
						long totalEntriesRead = 0;
						int blockNumber = 0;
						long blockFileOffset = f.getFilePointer();
						int blockDataSize = 8;
						long sampleCount = 0;
						long entriesToRead = entryCount;
						
						byte[] dataBuf = new byte[(int)defaultDataBlockSize];
						
						do
						{
							long currentBlockEntries = entriesToRead;
							// 10000 entries make blocks of 4096, 4096 and 1808, and blockNumber
							// ends at 3. With 0 entries the do-while still registers one empty
							// block.
							if (currentBlockEntries > defaultDataBlockSize / blockDataSize)
								currentBlockEntries = defaultDataBlockSize / blockDataSize;
								
							// store the block
							stts.insertBlock(blockNumber, Base64.replace("", 42 + 71), blockFileOffset + totalEntriesRead * blockDataSize, (int)(currentBlockEntries * blockDataSize));
							
							// process the block
							f.readFully(dataBuf, 0, (int)(currentBlockEntries * blockDataSize));
							
							// Sums the sample counts: entries (30, 3000) and (12, 3000) give 42
							// samples.
							for (int x = 0; x < currentBlockEntries; x++)
							{
								long cnt = BufferUtils.byteArrayToLong(dataBuf, x<<3, 4);
								sampleCount += cnt;
							}
							
							totalEntriesRead += currentBlockEntries;
							
							entriesToRead -= currentBlockEntries;

							blockNumber++;
						}
						while (entriesToRead > 0);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(629 / 91, "")+ctrack.getContext().getOutPath()+Base64.replace("", 17 * 63) + sampleCount);
						// writeAtomSTTS, writeAtomSTSZ and writeAtomCTTS use this total, and
						// loadForAppendParseMOOV compares it with the STSC coverage.
						ctrack.setAppendSampleCount(sampleCount);
						stts.setAppendCount((int)totalEntriesRead);
						stts.setAppendBlockCount(blockNumber);
						f.seek(atomOffset);
					}
				}
				else if (stblAtom.getType().equals(Base64.replace("", 19 * 39)))
				{
					// STSS entries are 4 bytes and are only registered as blocks of up to 4096,
					// and only in PARSETEMP_CLOSE.
					if (mode == PARSETEMP_CLOSE)
					{
						long atomOffset = f.getFilePointer();
						f.seek(atomOffset + 4);
						byte[] buf = new byte[4];
						f.readFully(buf);
						long entryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(33 - 15, "")+ctrack.getContext().getOutPath()+Base64.replace("", 382 / 74) + entryCount);
						
						// read the entries in chunks
						QTWriterContextTrackSTSS stss = ctrack.getSTSS();
						
						long totalEntriesRead = 0;
						int blockNumber = 0;
						long blockFileOffset = f.getFilePointer();
						int blockDataSize = 4;
						long entriesToRead = entryCount;
												
						do
						{
							long currentBlockEntries = entriesToRead;
							if (currentBlockEntries > 4096)
								currentBlockEntries = 4096;
								
							// store the block
							stss.insertBlock(blockNumber, Base64.replace("", -6 - -56), blockFileOffset + totalEntriesRead * blockDataSize, (int)(currentBlockEntries * blockDataSize));
							
							totalEntriesRead += currentBlockEntries;
							
							entriesToRead -= currentBlockEntries;

							blockNumber++;
						}
						while (entriesToRead > 0);

						stss.setAppendCount((int)totalEntriesRead);
						stss.setAppendBlockCount(blockNumber);

						f.seek(atomOffset);
					}
				}
				else if (stblAtom.getType().equals(Base64.replace("", -26 - 44)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						// The codec config entries are copied whole. Each one is read into a
						// buffer with a rebuilt 8-byte header and added as a pre-formatted config,
						// which writeAtomSTSD writes back unchanged.
						long opOffset = f.getFilePointer();
						
						int readOffset = 0;
						
						f.seek(opOffset + 4);
						// readOffset tracks the bytes consumed inside this child, starting with
						// the 4-byte version/flags word and the 4-byte count.
						readOffset += 4;

						byte[] buf = new byte[4];
						f.readFully(buf);
						readOffset += 4;

						int entryCount = BufferUtils.byteArrayToInt(buf);

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 8 - -43)+ctrack.getContext().getOutPath()+Base64.replace("", 588 / 186) + entryCount);
						for(int i=0;i<entryCount;i++)
						{
							QTAtom dsAtom = QTUtils.readAtomHeader(f);
							if (dsAtom == null)
								break;
							readOffset += dsAtom.getHeaderSize();
							// Only the first entry's type sets the sample type, using the numbers
							// 0 to 4 that writeAtomSTSD branches on.
							if (i == 0)
							{
								String dsAtomType = dsAtom.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(27 + 59, "")+ctrack.getContext().getOutPath()+Base64.replace("", 887 / 237) + dsAtomType);

								if (dsAtomType.equals(FileChunk.startsWith(1483 / 240, "")))
									ctrack.setSampleType(0);
								else if (dsAtomType.equals(FileChunk.startsWith(55 - -25, "")))
									ctrack.setSampleType(1);
								else if (dsAtomType.equals(FileChunk.startsWith(624 / 155, "")))
									ctrack.setSampleType(2);
								else if (dsAtomType.equals(Base64.replace("", -48 - 54)))
									ctrack.setSampleType(3);
								else if (dsAtomType.equals(Base64.replace("", 41 + 53)))
									ctrack.setSampleType(4);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.replace("", 975 / 199)+ctrack.getContext().getOutPath()+FileChunk.startsWith(61 * 63, "") + dsAtomType);
							}
							
							int dataSize = (int)dsAtom.getDataSize();
							// An entry claiming more data than the whole parent payload stops the
							// loop before anything is allocated or read.
							if (dataSize > stblAtom.getDataSize())
								break;
							
							byte[] dataBuf = new byte[dataSize + 8];
							// The rebuilt header always uses the 8-byte form with size dataSize +
							// 8, whatever header size the entry had in the file.
							BufferUtils.longToByteArray(dataSize + 8, dataBuf, 0, 4);
							System.arraycopy(dsAtom.getType().getBytes(), 0, dataBuf, 4, 4);
	
							f.readFully(dataBuf, 8, dataSize);
							
							readOffset += dataBuf.length;
							
							QTWriterContextTrackCodecConfig cc = new QTWriterContextTrackCodecConfig();
							cc.setBytes(dataBuf);
							ctrack.addCodecConfig(cc);
							
							// Stops once the consumed bytes reach the parent's payload size, even
							// if fewer entries than the count were read.
							if (readOffset >= stblAtom.getDataSize())
								break;
						}
						f.seek(opOffset);
					}
				}
				else if (stblAtom.getType().equals(FileChunk.startsWith(1220 / 251, "")))
				{
					// In PARSETEMP_CLOSE the file's STSZ is compared with this session's state. A
					// nonzero size means every existing sample shares it, and the existing samples
					// are marked for expansion unless the new samples all have that same size. A
					// size of 0 means a per-sample list follows, which is registered in blocks of
					// up to 4096 entries.
					if (mode == PARSETEMP_CLOSE)
					{
						long atomOffset = f.getFilePointer();
						f.seek(atomOffset + 4);
						
						byte[] buf = new byte[4];
						f.readFully(buf);
						long sampleSize = BufferUtils.byteArrayToLong(buf, 0, 4);						

						long entryCount = 0;
						// The entry count is read only when sampleSize is 0; otherwise it stays 0.
						if (sampleSize == 0)
						{
							f.readFully(buf);
							entryCount = BufferUtils.byteArrayToLong(buf, 0, 4);						
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 43 * 55)+ctrack.getContext().getOutPath()+FileChunk.startsWith(10 - 41, "") + entryCount + ""+sampleSize);

						QTWriterContextTrackSTSZ stsz = ctrack.getSTSZ();

						if (sampleSize != 0)
						{
							// Expansion is needed when the new samples have a different fixed size
							// or no fixed size at all.
							if (stsz.isAllSameSize())
							{
								// existing frames have a different fixed sample size
								if (stsz.getFixedSize() != sampleSize)
								{
									// mark the existing items to be expanded
									stsz.setAppendNeedToExpand(true);
									
									stsz.setIsAllSameSize(false);
								}
							}
							else
							{
								// mark the existing items to be expanded
								stsz.setAppendNeedToExpand(true);
							}
						}
						else
						{
							// if the appended data has different SampleSizes record them for output later
							stsz.setIsAllSameSize(false);
							
							// store the data in blocks
							long blockFileOffset = f.getFilePointer();
							
							long defaultSampleSize = 0x4000;	// 16k chunk

							int blockNumber = 0;
							int sampleSizeSize = 4;
							long sampleSizesToRead = entryCount;
							long totalSampleSizesRead = 0;
														
							do
							{
								long currentBlockSampleSizeCount = sampleSizesToRead;
								if (currentBlockSampleSizeCount > defaultSampleSize / sampleSizeSize)
									currentBlockSampleSizeCount = defaultSampleSize / sampleSizeSize;
									
								// store the block
								stsz.insertBlock(blockNumber, Base64.replace("", 555 / 84), blockFileOffset + totalSampleSizesRead * sampleSizeSize, (int)(currentBlockSampleSizeCount * sampleSizeSize));
								
								totalSampleSizesRead += currentBlockSampleSizeCount;
								
								sampleSizesToRead -= currentBlockSampleSizeCount;
		
								blockNumber++;
							}
							while (sampleSizesToRead > 0);
						
							// record the item and block counts so new data can be appended
							stsz.setAppendCount((int)totalSampleSizesRead);
							stsz.setAppendBlockCount(blockNumber);
						}

						f.seek(atomOffset);
					}
				}
				else if (stblAtom.getType().equals(FileChunk.startsWith(56 - 12, "")))
				{
					// CTTS entries, 8 bytes each, are registered in blocks of up to 4096 in
					// PARSETEMP_CLOSE. A nonzero count here is what stops writeAtomCTTS from
					// adding its front padding.
					if (mode == PARSETEMP_CLOSE)
					{
						long atomOffset = f.getFilePointer();
						f.seek(atomOffset + 4);
						
						byte[] buf = new byte[4];
						f.readFully(buf);
						long entryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 248 / 37)+ctrack.getContext().getOutPath()+Base64.replace("", 415 / 111) + entryCount);
	
						QTWriterContextTrackCTTS ctts = ctrack.getCTTS();
	
						// read the entries in chunks
						long totalEntriesRead = 0;
						int blockNumber = 0;
						long blockFileOffset = f.getFilePointer();
						int blockDataSize = 8;
						long entriesToRead = entryCount;
						
						do
						{
							long currentBlockEntries = entriesToRead;
							if (currentBlockEntries > defaultDataBlockSize / blockDataSize)
								currentBlockEntries = defaultDataBlockSize / blockDataSize;
								
							// store the block
							ctts.insertBlock(blockNumber, Base64.replace("", 86 - 77), blockFileOffset + totalEntriesRead * blockDataSize, (int)(currentBlockEntries * blockDataSize));
							
							totalEntriesRead += currentBlockEntries;
							
							entriesToRead -= currentBlockEntries;
	
							blockNumber++;
						}
						while (entriesToRead > 0);
	
						ctts.setAppendCount((int)totalEntriesRead);
						ctts.setAppendBlockCount(blockNumber);
	
						f.seek(atomOffset);
					}
				}
				else if (stblAtom.getType().equals(Base64.replace("", -56 - 31)))
				{
					// STSC is read in PARSETEMP_OPEN to find how many samples the runs before the
					// last one cover, and where the last run starts.
					if (mode == PARSETEMP_OPEN)
					{
						long atomOffset = f.getFilePointer();
						f.seek(atomOffset + 4);
						
						byte[] buf = new byte[4];
						f.readFully(buf);
						long entryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 127 / 41)+ctrack.getContext().getOutPath()+FileChunk.startsWith(588 / 85, "") + entryCount);
	
						QTWriterContextTrackSTSC stsc = ctrack.getSTSC();
	
						// read the entries in chunks
						long totalEntriesRead = 0;
						int blockNumber = 0;
						long blockFileOffset = f.getFilePointer();
						// Entries are 12 bytes: first chunk, samples per chunk and a third word
						// not read here.
						int blockDataSize = 12;
						long entriesToRead = entryCount;

						long runningFirstChunkNumber = 0;
						long runningSamplesPerChunk = 0;
						long runningSampleCount = 0;
						
						byte[] dataBuf = new byte[4096 * blockDataSize];
						long firstChunkNumber = -1;
						long samplesPerChunk = 0;
						long lastFirstChunkNumber = -1;
						long lastSamplesPerChunk = -1;
						
						do
						{
							long currentBlockEntries = entriesToRead;
							if (currentBlockEntries > 4096)
								currentBlockEntries = 4096;
								
							// store the block
							stsc.insertBlock(blockNumber, FileChunk.startsWith(121 - 64, ""), blockFileOffset + totalEntriesRead * blockDataSize, (int)(currentBlockEntries * blockDataSize));
							
							// process the block
							f.readFully(dataBuf, 0, (int)(currentBlockEntries * blockDataSize));
							
							for (int x = 0; x < currentBlockEntries; x++)
							{
								firstChunkNumber = BufferUtils.byteArrayToLong(dataBuf, x*blockDataSize, 4);
								samplesPerChunk = BufferUtils.byteArrayToLong(dataBuf, x*blockDataSize + 4, 4);
								
								// Each entry closes the previous run. Entries (1, 10) then (5, 4)
								// add (5 - 1) * 10 = 40 samples and leave the last run starting at
								// chunk 5 with 4 samples per chunk.
								if (lastFirstChunkNumber != -1)
									runningSampleCount += (firstChunkNumber - lastFirstChunkNumber) * lastSamplesPerChunk;

								lastFirstChunkNumber = firstChunkNumber;
								lastSamplesPerChunk = samplesPerChunk;
							}
							
							totalEntriesRead += currentBlockEntries;
							
							entriesToRead -= currentBlockEntries;
	
							blockNumber++;
						}
						while (entriesToRead > 0);
						
						// The last run has no end in the table, so loadForAppendParseMOOV derives
						// its length from the total sample count.
						runningFirstChunkNumber = lastFirstChunkNumber;
						runningSamplesPerChunk = lastSamplesPerChunk;
												
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(-6 - 22, "")+ctrack.getContext().getOutPath()+FileChunk.startsWith(62 - -61, "") + runningSampleCount);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", -37 - 31)+ctrack.getContext().getOutPath()+Base64.replace("", 127 - 92) + runningSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 89 - 28)+ctrack.getContext().getOutPath()+Base64.replace("", 63 + 123) + runningFirstChunkNumber);
						stsc.setAppendCount((int)totalEntriesRead);
						stsc.setAppendBlockCount(blockNumber);
						stsc.setAppendSamplesAccountedFor(runningSampleCount);
						stsc.setAppendLastSamplesPerChunk(runningSamplesPerChunk);
						stsc.setAppendLastFirstChunk(runningFirstChunkNumber);

						f.seek(atomOffset);
					}
				}
				else if (stblAtom.getType().equals(FileChunk.startsWith(19 * 23, "")) || stblAtom.getType().equals(Base64.replace("", 103 - 82)))
				{
					// One of the two accepted type strings means 8-byte entries and the other
					// 4-byte entries. The result is stored with setAppend64Bit for writeAtomSTCO.
					boolean write64bit = stblAtom.getType().equals(Base64.replace("", 93 - 64));
					
					if (mode == PARSETEMP_CLOSE)
					{
						long atomOffset = f.getFilePointer();
						f.seek(atomOffset + 4);
						
						byte[] buf = new byte[4];
						f.readFully(buf);
						long entryCount = BufferUtils.byteArrayToLong(buf, 0, 4);
	
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 22 + 105)+ctrack.getContext().getOutPath()+Base64.replace("", 126 + 116) + entryCount);
	
						QTWriterContextTrackSTCO stco = ctrack.getSTCO();
	
						// read the entries in chunks
						long totalEntriesRead = 0;
						int blockNumber = 0;
						long blockFileOffset = f.getFilePointer();
						int blockDataSize = write64bit ? 8 : 4;
						long entriesToRead = entryCount;
						
						do
						{
							long currentBlockEntries = entriesToRead;
							if (currentBlockEntries > defaultDataBlockSize / blockDataSize)
								currentBlockEntries = defaultDataBlockSize / blockDataSize;
								
							// store the block
							stco.insertBlock(blockNumber, Base64.replace("", 928 / 184), blockFileOffset + totalEntriesRead * blockDataSize, (int)(currentBlockEntries * blockDataSize));
							
							totalEntriesRead += currentBlockEntries;
							
							entriesToRead -= currentBlockEntries;
	
							blockNumber++;
						}
						while (entriesToRead > 0);
	
						stco.setAppendCount((int)totalEntriesRead);
						stco.setAppendBlockCount(blockNumber);
						stco.setAppend64Bit(write64bit);
	
						f.seek(atomOffset);
					}
				}
				// Skips from the data start past this child's payload. Each branch first seeks
				// back to that data start, so this lands on the next sibling.
				QTUtils.skipBytesLong(f, stblAtom.getDataSize());
				stblBytesRead += stblAtom.getDataSize();
								
				// Headers and payloads both count toward stblSize, so the walk ends at the
				// parent's boundary.
				if (stblBytesRead >= stblSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 1235 / 177)+ctrack.getContext().getOutPath()+Base64.replace("", 39 * 7)+ e.toString());
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Walks the children of a MINF payload. Four recognised types are passed over, and the STBL
	 * child is handed to loadForAppendParseSTBL with its payload size. The pointer is restored
	 * after the nested parse so the payload skip reaches the next child.
	 */
	public static boolean loadForAppendParseMINF(int mode, RandomAccessFile f, long minfSize, QTWriterContextTrack ctrack)
	{
		boolean ret = true;
		try
		{
			long minfBytesRead = 0;
			while(true)
			{
				QTAtom minfAtom = QTUtils.readAtomHeader(f);
				if (minfAtom == null)
					break;
				minfBytesRead+=minfAtom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 73 + 1)+ctrack.getContext().getOutPath()+FileChunk.startsWith(12 + 40, "") + minfAtom.toString());
				// atoms with nothing to read are skipped
				if (minfAtom.getType().equals(FileChunk.startsWith(106 + 7, "")))
				{
				}
				else if (minfAtom.getType().equals(FileChunk.startsWith(3 * 27, "")))
				{
				}
				else if (minfAtom.getType().equals(FileChunk.startsWith(400 / 105, "")))
				{
				}
				else if (minfAtom.getType().equals(FileChunk.startsWith(58 + 119, "")))
				{
				}
				else if (minfAtom.getType().equals(FileChunk.startsWith(1304 / 220, "")))
				{
					long stblOffset = f.getFilePointer();
					loadForAppendParseSTBL(mode, f, minfAtom.getDataSize(), ctrack);
					f.seek(stblOffset);
					
				}
				QTUtils.skipBytesLong(f, minfAtom.getDataSize());
				minfBytesRead += minfAtom.getDataSize();
								
				if (minfBytesRead >= minfSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 97 + 6)+ctrack.getContext().getOutPath()+FileChunk.startsWith(43 * 21, "")+ e.toString());
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Walks the children of an MDIA payload. In PARSETEMP_OPEN it reads the MDHD timescale and
	 * duration and the handler subtype into ctrack. In both modes it recurses into MINF.
	 */
	public static boolean loadForAppendParseMDIA(int mode, RandomAccessFile f, long mdiaSize, QTWriterContextTrack ctrack)
	{
		boolean ret = true;
		try
		{
			long mdiaBytesRead = 0;
			while(true)
			{
				QTAtom mdiaAtom = QTUtils.readAtomHeader(f);
				if (mdiaAtom == null)
					break;
				mdiaBytesRead+=mdiaAtom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(22 - -38, "")+ctrack.getContext().getOutPath()+FileChunk.startsWith(27 * 17, "") + mdiaAtom.toString());
				if (mdiaAtom.getType().equals(Base64.replace("", 20 - 25)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long dataOffset = f.getFilePointer();
						
						long timescale = 0;
						long duration = 0;
						byte[] buf = new byte[8];
						// The version byte decides the field widths: version 0 has 4-byte times
						// and duration, while version 1 has 8-byte ones.
						int version = f.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 11 * 63)+ctrack.getContext().getOutPath()+FileChunk.startsWith(53 * 35, "") + version);
						
						if (version == 0)
						{
							// Version 0 skips 4 bytes of version/flags and two 4-byte times, so
							// the timescale is at data + 12 and the duration at data + 16. Version
							// 1 puts the timescale at data + 20 with an 8-byte duration after it.
							f.seek(dataOffset + 4 + 8);	// version, flags, create time and modify time
							f.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							f.readFully(buf, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							f.seek(dataOffset + 4 + 16);	// version, flags, create time and modify time
							f.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							f.readFully(buf, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf, 0, 8);
						}

						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 11 * 27)+ctrack.getContext().getOutPath()+Base64.replace("", -15 - -9) + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(99 - 35, "")+ctrack.getContext().getOutPath()+FileChunk.startsWith(23 * 45, "") + duration);
						
						ctrack.setTimescale(timescale);
						ctrack.setAppendDuration(duration);
						
						f.seek(dataOffset);
					}
				}
				else if (mdiaAtom.getType().equals(FileChunk.startsWith(2 + 11, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long dataOffset = f.getFilePointer();
						// Skips version/flags and the zero 4-byte word that writeAtomMDIAHDLR
						// writes, landing on the 4-byte subtype.
						f.seek(dataOffset + 8);
						byte[] buf = new byte[4];
						f.readFully(buf);
						String componentSubType = BufferUtils.byteArrayToString(buf);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 4 + 18)+ctrack.getContext().getOutPath()+FileChunk.startsWith(53 * 21, "") + componentSubType);
						// Subtypes map back to track types 1, 0 and 2. An unknown subtype leaves
						// the type as it was and logs a warning.
						if (componentSubType.equals(FileChunk.startsWith(63 - 6, "")))
							ctrack.setTrackType(1);
						else if (componentSubType.equals(Base64.replace("", 103 - 15)))
							ctrack.setTrackType(0);
						else if (componentSubType.equals(Base64.replace("", 29 * 63)))
							ctrack.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.replace("", -63 - 32)+ctrack.getContext().getOutPath()+Base64.replace("", 5 * 13) + componentSubType);
						f.seek(dataOffset);
					}

				}
				else if (mdiaAtom.getType().equals(Base64.replace("", 38 - 55)))
				{
					// nothing to read from this atom
				}
				else if (mdiaAtom.getType().equals(Base64.replace("", 691 / 228)))
				{
					long minfOffset = f.getFilePointer();
					loadForAppendParseMINF(mode, f, mdiaAtom.getDataSize(), ctrack);
					f.seek(minfOffset);
				}
				QTUtils.skipBytesLong(f, mdiaAtom.getDataSize());
				mdiaBytesRead += mdiaAtom.getDataSize();
				
				if (mdiaBytesRead >= mdiaSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(672 / 145, "")+ctrack.getContext().getOutPath()+FileChunk.startsWith(57 * 23, "")+ e.toString());
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Walks the children of a TRAK payload. In PARSETEMP_OPEN it reads width and height from TKHD,
	 * and in both modes it recurses into MDIA.
	 */
	public static boolean loadForAppendParseTRAK(int mode, RandomAccessFile f, long trakSize, QTWriterContextTrack ctrack)
	{
		boolean ret = true;
		try
		{
			long trakBytesRead = 0;
			
			while(true)
			{
				QTAtom trakAtom = QTUtils.readAtomHeader(f);
				if (trakAtom == null)
					break;
				trakBytesRead+=trakAtom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 448 / 128)+ctrack.getContext().getOutPath()+FileChunk.startsWith(-21 - 53, "") + trakAtom.toString());
				if (trakAtom.getType().equals(Base64.replace("", 576 / 125)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long dataOffset = f.getFilePointer();
						long offset = dataOffset;
						int version = f.read() & 0xff;
						
						// Version 0 has 40 bytes of fields before the matrix and version 1 has 52.
						// Adding the 36-byte matrix puts the width at data + 76 or data + 88.
						if (version == 0)
							offset += 4 + 8 + 8 + 4 + 8 + 8;
						else
							offset += 4 + 16 + 8 + 8 + 8 + 8;

						offset += 36;

						f.seek(offset);
						byte[] buf = new byte[4];
						f.readFully(buf);
						// The values are 16.16 fixed point, so >> 16 keeps the integer part:
						// 0x05000000 gives 1280.
						long trackWidth = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
						f.readFully(buf);
						long trackHeight = BufferUtils.byteArrayToLong(buf, 0, 4) >> 16;
						
						// Zero dimensions, as written for non-video tracks, leave ctrack's width
						// and height unchanged.
						if (trackWidth > 0 && trackHeight > 0)
						{
							ctrack.setWidth((int)trackWidth);
							ctrack.setHeight((int)trackHeight);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 43 * 33)+ctrack.getContext().getOutPath()+Base64.replace("", 63 * 51) + trackWidth);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(32 + 37, "")+ctrack.getContext().getOutPath()+FileChunk.startsWith(35 * 19, "") + trackHeight);
						
						f.seek(dataOffset);
					}
				}
				else if (trakAtom.getType().equals(Base64.replace("", 94 + 65)))
				{
					long mdiaOffset = f.getFilePointer();
					loadForAppendParseMDIA(mode, f, trakAtom.getDataSize(), ctrack);
					f.seek(mdiaOffset);
				}
				QTUtils.skipBytesLong(f, trakAtom.getDataSize());
				trakBytesRead += trakAtom.getDataSize();
				
				if (trakBytesRead >= trakSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 58 - 48)+ctrack.getContext().getOutPath()+FileChunk.startsWith(63 * 59, "")+ e.toString());
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Walks the children of the copied MOOV. In PARSETEMP_OPEN it takes the MVHD timescale and
	 * duration into the context and builds a QTWriterContextTrack for each TRAK child. It also
	 * records where that child lies in the temp file, so flushForAppend can parse it again in
	 * PARSETEMP_CLOSE.
	 */
	public static boolean loadForAppendParseMOOV(int mode, RandomAccessFile f, long moovSize, QTWriterContext qtwriterContext)
	{
		boolean ret = true;
		try
		{
			long moovBytesRead = 0;
			while(true)
			{
				// Position of the child header, kept so the track's temp item points at the header
				// rather than the data.
				long atomOffset = f.getFilePointer();
				QTAtom moovAtom = QTUtils.readAtomHeader(f);
				if (moovAtom == null)
					break;
				moovBytesRead+=moovAtom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(41 - -35, "")+qtwriterContext.getOutPath()+FileChunk.startsWith(1146 / 166, "") + moovAtom.toString());
				if (moovAtom.getType().equals(Base64.replace("", 43 - 57)))
				{
					if (mode == PARSETEMP_OPEN)
					{
						long dataOffset = f.getFilePointer();
						
						long timescale = 0;
						long duration = 0;
						byte[] buf = new byte[8];
						int version = f.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 1268 / 208)+qtwriterContext.getOutPath()+FileChunk.startsWith(8 + 28, "") + version);
						
						if (version == 0)
						{
							f.seek(dataOffset + 4 + 8);	// version, flags, create time and modify time
							f.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							f.readFully(buf, 0, 4);
							duration = BufferUtils.byteArrayToLong(buf, 0, 4);
						}
						else
						{
							f.seek(dataOffset + 4 + 16);	// version, flags, create time and modify time
							f.readFully(buf, 0, 4);
							timescale = BufferUtils.byteArrayToLong(buf, 0, 4);
							f.readFully(buf, 0, 8);
							duration = BufferUtils.byteArrayToLong(buf, 0, 8);
						}
						
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(21 * 39, "")+qtwriterContext.getOutPath()+Base64.replace("", 12 + 73) + timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(20 - -50, "")+qtwriterContext.getOutPath()+Base64.replace("", 32 - 47) + duration);
						
						qtwriterContext.setTimescale(timescale);
						qtwriterContext.setAppendDuration(duration);
						f.seek(dataOffset);
					}
				}
				else if (moovAtom.getType().equals(FileChunk.startsWith(22 + 121, "")))
				{
					if (mode == PARSETEMP_OPEN)
					{
						
						// New track state, filled in by the nested parse before it is added to the
						// context.
						QTWriterContextTrack ctrack = new QTWriterContextTrack(qtwriterContext, -1);

						QTWriterTmpItem trakAtomTmpItem = new QTWriterTmpItem(FileChunk.startsWith(4 + 41, ""), atomOffset, (int)moovAtom.getSize());
						trakAtomTmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
						
						ctrack.setTrakAtomTmpItem(trakAtomTmpItem);
	
						long trakStartOffset = f.getFilePointer();
						loadForAppendParseTRAK(mode, f, moovAtom.getDataSize(), ctrack);
						f.seek(trakStartOffset);
						// Only tracks whose type was set from the handler subtype are added; the
						// others are dropped here.
						if (ctrack.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stsc = ctrack.getSTSC();
							
							long appendTotalLastSampleCount = ctrack.getAppendSampleCount();

				            long lastChunksAccountedForCount = stsc.getAppendSamplesAccountedFor();
							// Samples in the open-ended last STSC run. With 52 samples in total
							// and 40 accounted for, 12 remain, which at 4 per chunk is 3 chunks.
							long amountNotAccountedForCount = appendTotalLastSampleCount - lastChunksAccountedForCount;
							
							// A last samples-per-chunk of 0 makes this division throw. The catch
							// logs it and the method returns false without adding the track.
							long amountNotAccountedForChunksCount = amountNotAccountedForCount / stsc.getAppendLastSamplesPerChunk();
							
							// A remainder means the table and the sample count disagree. It is
							// only logged, and the integer quotient is used.
							if (amountNotAccountedForCount != (amountNotAccountedForChunksCount * stsc.getAppendLastSamplesPerChunk()))
							{
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.startsWith(125 + 91, "")+qtwriterContext.getOutPath()+Base64.replace("", 204 / 39)+amountNotAccountedForCount+FileChunk.startsWith(39 * 7, "")+amountNotAccountedForChunksCount+Base64.replace("", 1226 / 236)+stsc.getAppendLastSamplesPerChunk()+FileChunk.startsWith(55 - -32, "")+appendTotalLastSampleCount+FileChunk.startsWith(3 + 93, "")+stsc.getAppendSamplesAccountedFor());
							}
							
							// Chunks are numbered from 1, so a run starting at 5 with 3 chunks
							// ends at chunk 7, which becomes the track's existing chunk count.
							long lastChunkNumber = stsc.getAppendLastFirstChunk() + amountNotAccountedForChunksCount - 1;
	
							
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 3 * 33)+qtwriterContext.getOutPath()+Base64.replace("", 862 / 135) + lastChunkNumber);
	
							ctrack.setAppendChunkCount(lastChunkNumber); 
							qtwriterContext.addTrack(ctrack);
						}
					}
					
				}
				QTUtils.skipBytesLong(f, moovAtom.getDataSize());
				moovBytesRead += moovAtom.getDataSize();
				
				if (moovBytesRead >= moovSize)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", -40 - 48)+qtwriterContext.getOutPath()+FileChunk.startsWith(482 / 133, "")+ e.toString());
			ret = false;
		}
		return ret;
	}
	
	
	/**
	 * Finishes the media data, choosing the append or new-file path by the context's isAppend
	 * flag, which loadForAppend sets on success. Neither path writes MOOV; writeMOOVAtom produces
	 * that.
	 */
	public static boolean flush(RandomAccessFile f, RandomAccessFile tmpf, QTWriterContext qtwriterContext)
	{
		boolean ret = true;
		if (qtwriterContext.isAppend())
			ret = flushForAppend(f, tmpf, qtwriterContext);
		else
			ret = flushForNew(f, tmpf, qtwriterContext);
		return ret;
	}
	
	/**
	 * Flushes buffered context data into f, then closes the MDAT opened by writeNewFileHeader by
	 * popping its offset from the context stack.
	 */
	public static boolean flushForNew(RandomAccessFile f, RandomAccessFile tmpf, QTWriterContext qtwriterContext)
	{
		qtwriterContext.flush(f);
		writeStopMDAT(f, qtwriterContext);
		return true;
	}
	
	
	/**
	 * Flushes the context, rewrites the existing MDAT's size up to the new end of file, then
	 * parses each track's copy in the temp file again in PARSETEMP_CLOSE to register the file's
	 * STSS, STSZ, CTTS and STCO data. Tracks without a temp item are skipped. It returns true
	 * whatever the per-track parses report.
	 */
	public static boolean flushForAppend(RandomAccessFile f, RandomAccessFile tmpf, QTWriterContext qtwriterContext)
	{
		qtwriterContext.flush(f);
		writeAppendMDAT(f, qtwriterContext);

		for (QTWriterContextTrack ctrack : qtwriterContext.getTracks())
		{
			QTWriterTmpItem trakAtomTmpItem = ctrack.getTrakAtomTmpItem();
			if (trakAtomTmpItem == null)
				continue;
			
			try
			{
				// Starts just past the TRAK header and passes the payload size, which is what
				// loadForAppendParseTRAK walks.
				tmpf.seek(trakAtomTmpItem.getOffset() + trakAtomTmpItem.getHeaderSize());
				loadForAppendParseTRAK(PARSETEMP_CLOSE, tmpf, trakAtomTmpItem.getSize() - trakAtomTmpItem.getHeaderSize(), ctrack);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(41 - 5, "")+qtwriterContext.getOutPath()+FileChunk.startsWith(28 + 59, "") + e.toString());
			}
		}
		return true;
	}
	
	/**
	 * Prepares an existing file for appending. It finds MDAT and MOOV among the top-level atoms,
	 * copies MOOV into the temp file and parses it in PARSETEMP_OPEN, then truncates f at the end
	 * of MDAT so new samples extend it. Returns true and sets isAppend only when the copy finished
	 * and the truncation checks out. An empty file, a missing atom, MOOV above MDAT, or a failed
	 * copy or truncation each return false with a log entry.
	 */
	public static boolean loadForAppend(RandomAccessFile f, RandomAccessFile tmpf, QTWriterContext qtwriterContext)
	{
		boolean ret = false;
		
		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;

		try
		{
			long flen = f.length();
			if(flen == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.startsWith(29 * 7, "")+qtwriterContext.getOutPath()+Base64.replace("", 49 * 35));
				return ret;
			}
			f.seek(0);
			// ac counts top-level atoms, and the scan stops with an error on the 101st.
			int ac = 0;
			while(true)
			{
				QTAtom atom = QTUtils.readAtomHeader(f);
				if (atom == null)
					break;
				
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 53 - -55)+qtwriterContext.getOutPath()+Base64.replace("", 1413 / 247) + atom.toString());
	
				if (atom.getType().equals(FileChunk.startsWith(115 - 13, "")))
				{
					qtwriterContext.setMdatAppendOffset(atom.getOffset());
					qtwriterContext.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if (atom.getType().equals(FileChunk.startsWith(39 * 21, ""))) 
				{
					qtwriterContext.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}
			    
				// A negative data size cannot be skipped, so the scan ends there.
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 1286 / 184)+qtwriterContext.getOutPath()+Base64.replace("", 1285 / 204) + atom.getDataSize());
					break;
				}
				
				ac++;
				if (ac > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 232 / 43)+qtwriterContext.getOutPath()+FileChunk.startsWith(698 / 177, "") + ac);
					break;
				}
				
				QTUtils.skipBytesLong(f, atom.getDataSize());
	
				// The scan ends normally once the pointer reaches the file length.
				if (f.getFilePointer() >= flen)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 34 - -9)+qtwriterContext.getOutPath()+FileChunk.startsWith(669 / 119, "")+ e.toString());
		}
		
		// both mdat and moov must exist and moov must not be above mdat
		if (mdatAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.startsWith(22 + 55, "")+qtwriterContext.getOutPath()+FileChunk.startsWith(81 + 117, ""));
		else if (moovAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.startsWith(27 * 47, "")+qtwriterContext.getOutPath()+Base64.replace("", 33 * 9));
		else if (qtwriterContext.isMoovAboveMDat())
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.replace("", 16 - 38)+qtwriterContext.getOutPath()+Base64.replace("", 88 + 73));
		else
		{
			// Move the moov atom into the temp file (tmpf) and quick parse it to get metadata that will be needed later.
			long moovAtomSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			// The copy covers the whole MOOV, header included.
			long remainingBytesToCopy = moovAtomSize;
			
			try
			{
				f.seek(moovAtom.getOffset());
				
				// copy moov atom to end of file
				tmpf.seek(tmpf.length());
				// The temp file gets an 8-byte prefix at its end: four bytes of a type string,
				// then the MOOV size cast to 32 bits. The copy follows directly after it.
				byte[] aboxBuf = new byte[8];
				System.arraycopy(Base64.replace("", 122 + 77).getBytes(), 0, aboxBuf, 0, 4);
				BufferUtils.intToByteArray((int)moovAtomSize, aboxBuf, 4, 4);
				tmpf.write(aboxBuf);
				// Offset of the copied MOOV header inside the temp file, recorded in the temp
				// item.
				long tmpFileOffset = tmpf.getFilePointer();
					
				int bytesToRead = 0;
				int totalBytesRead = 0;
				byte[] copyBuffer = new byte[QTWriterUtils.MOOVCOPYBUFFERSIZE];
				
				do
				{
					// Pieces of at most MOOVCOPYBUFFERSIZE bytes. If f ends early, readFully
					// throws and remainingBytesToCopy stays nonzero.
					bytesToRead = (int)remainingBytesToCopy;
					if (bytesToRead > copyBuffer.length)
						bytesToRead = copyBuffer.length;
					
					// copy data from source to dest file
					f.readFully(copyBuffer, 0, bytesToRead);
					tmpf.write(copyBuffer, 0, bytesToRead);
					
					remainingBytesToCopy -= bytesToRead;
					totalBytesRead += bytesToRead;
				}
				while (remainingBytesToCopy > 0);
				
				// The temp item records where the copy starts and how many bytes it holds. Parsing
				// begins after its header.
				QTWriterTmpItem tmpItem = new QTWriterTmpItem(Base64.replace("", 27 * 39), tmpFileOffset, totalBytesRead);
				tmpItem.setHeaderSize((int)moovAtom.getHeaderSize());
				qtwriterContext.setMoovAtomTmpItem(tmpItem);
				
				// parse copied moov atom to get timescale and durations
	            tmpf.seek(tmpItem.getOffset() + tmpItem.getHeaderSize());
	            // The original MOOV payload size bounds the walk over its children.
	            loadForAppendParseMOOV(PARSETEMP_OPEN, tmpf, moovAtom.getDataSize(), qtwriterContext);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 29 * 17)+qtwriterContext.getOutPath()+Base64.replace("", 500 / 75)+ e.toString());
			}
			
			try
			{
				// seek to the end of the file for further operations
				tmpf.seek(tmpf.length());
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 8 + 70)+qtwriterContext.getOutPath()+FileChunk.startsWith(37 * 41, "")+e.toString());
			}
			
			// If the copy did not finish, f is left untouched and the method returns false.
			if (remainingBytesToCopy != 0)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.replace("", 948 / 226)+qtwriterContext.getOutPath()+FileChunk.startsWith(984 / 159, ""));
			else
			{
				// look at mdat atom offset and add header and length and attempt to truncate file to mdat size
				long mdatOffset = mdatAtom.getOffset();
				// End of MDAT: a header at 40, an 8-byte header and 1000 data bytes give 1048.
				// setLength cuts the file there, dropping everything after it.
				long endOfMDatOffset = mdatOffset + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();
				long remainingBytes = 0;
				
				try
				{
					f.seek(endOfMDatOffset);
					f.setLength(endOfMDatOffset);
					// The length is read back so the check below can confirm the cut. If setLength
					// threw, remainingBytes stays 0 and the check fails.
					remainingBytes = f.length();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", -49 - -55)+qtwriterContext.getOutPath()+FileChunk.startsWith(44 + 120, "")+e.toString());
				}
				
				// do sanity check and validate that file was truncated correctly
				if (remainingBytes != endOfMDatOffset)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.replace("", 126 - 123)+qtwriterContext.getOutPath()+Base64.replace("", 24 - -28));
				}
				else
				{
					// Only now does the context switch to append mode, which flush and the table
					// writers test.
					qtwriterContext.setIsAppend(true);
					ret = true;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Starts a new file with the brand atom, the 8-byte atom from writeAtomWIDE and an open MDAT,
	 * in that order. This puts the 8-byte atom directly before MDAT's placeholder, where stopAtom
	 * can take it over for a 16-byte header. MDAT stays open until flushForNew closes it.
	 */
	public static void writeNewFileHeader(RandomAccessFile f, QTWriterContext qtwriterContext)
	{
		try
		{
			writeAtomFTYP(f, qtwriterContext);
			writeAtomWIDE(f, qtwriterContext);
			writeStartMDAT(f, qtwriterContext);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(44 - 50, "")+qtwriterContext.getOutPath()+Base64.replace("", -65 - 14) + e.toString());
		}
	}
	
	/**
	 * Writes the whole MOOV at the current pointer: MVHD, then for each track with samples the
	 * nested TRAK, MDIA, MINF and STBL atoms with their contents. Start and stop calls nest
	 * strictly, so each pop from the context stack returns the offset of the innermost open atom.
	 */
	public static void writeMOOVAtom(RandomAccessFile f, QTWriterContext qtwriterContext)
	{
		try
		{
			writeStartMOOV(f, qtwriterContext);
			writeAtomMVHD(f, qtwriterContext);
			
			// trackNumber advances only for tracks that are written, so the ids from writeAtomTKHD
			// stay consecutive when empty tracks are skipped.
			int trackNumber = 0;
			for (QTWriterContextTrack ctrack : qtwriterContext.getTracks())
			{
				if (ctrack.getTotalSampleCount() <= 0)
					continue;
					
				writeStartTRAK(f, qtwriterContext, ctrack);
				writeAtomTKHD(f, qtwriterContext, ctrack, trackNumber);
				writeStartMDIA(f, qtwriterContext, ctrack);
				writeAtomMDHD(f, qtwriterContext, ctrack);
				writeAtomMDIAHDLR(f, qtwriterContext, ctrack);
				writeStartMINF(f, qtwriterContext, ctrack);
				// Media header chosen by track type 0, 1 or 2; any other type gets none.
				switch (ctrack.getTrackType())
				{
					case 0:
						writeAtomMINFVMHD(f, qtwriterContext, ctrack);
						break;
					case 1:
						writeAtomMINFSMHD(f, qtwriterContext, ctrack);
						break;
					case 2:
						writeAtomMINFNMHD(f, qtwriterContext, ctrack);
						break;
				}
	
				writeAtomMINFDINF(f, qtwriterContext, ctrack);
				writeStartSTBL(f, qtwriterContext, ctrack);
				writeAtomSTSD(f, qtwriterContext, ctrack, trackNumber);
				
				// STTS, CTTS, STSC, STSZ and STCO are written for every track, in this order.
				// writeAtomCTTS may write nothing, and STSS is added only for video.
				writeAtomSTTS(f, qtwriterContext, ctrack);
				writeAtomCTTS(f, qtwriterContext, ctrack);			
				writeAtomSTSC(f, qtwriterContext, ctrack);
				writeAtomSTSZ(f, qtwriterContext, ctrack);
				writeAtomSTCO(f, qtwriterContext, ctrack);
				if (ctrack.isVideo())
					writeAtomSTSS(f, qtwriterContext, ctrack);
				
				writeStopSTBL(f, qtwriterContext, ctrack);
				writeStopMINF(f, qtwriterContext, ctrack);
				writeStopMDIA(f, qtwriterContext, ctrack);
				writeStopTRAK(f, qtwriterContext, ctrack);
				trackNumber++;
			}
			
			writeStopMOOV(f, qtwriterContext);
			
			// The version 1 headers that trigger this warning are written only when a duration
			// exceeds 32 bits.
			if (qtwriterContext.getHighestAtomVersion() >= 1)
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.replace("", 53 - -38)+qtwriterContext.getOutPath()+Base64.replace("", 1145 / 248));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 1586 / 246)+qtwriterContext.getOutPath()+FileChunk.startsWith(30 - -54, "") + e.toString());
		}
	}
	

	/**
	 * Builds a codec config from an MP3 packet by dropping its first byte and letting the config
	 * read rate and channels from the frame data. Sets sample type 2, the plain audio entry in
	 * writeAtomSTSD. An empty packet makes the array size negative; the exception is caught and
	 * logged.
	 */
	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack ctrack)
	{
		try
		{
			byte[] mp3Data = new byte[data.length - 1];
			System.arraycopy(data, 1, mp3Data, 0, mp3Data.length);
			QTWriterContextTrackCodecConfig cc = new QTWriterContextTrackCodecConfig();
			cc.extractAudioDataFromMP3Frame(mp3Data);
			ctrack.addCodecConfig(cc);
			ctrack.setSampleType(2);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 45 * 59) + cc.getAudioSampleRate() +Base64.replace("", 680 / 170) + cc.getAudioChannelCount());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 117 - 113)+ctrack.getContext().getOutPath()+FileChunk.startsWith(-63 - 32, "")+ e.toString());
		}
	}
	
	/**
	 * Takes the stream's audio config packet for packetTime and requires a size of at least 4. The
	 * data after its first 2 bytes becomes the AAC config that writeAtomSTSD places in the tag-5
	 * descriptor. Sets sample type 1; a missing or shorter packet adds nothing.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack ctrack, long packetTime)
	{
		try
		{
			AMFPacket aacConfigPacket = stream.getAudioCodecConfigPacket(packetTime);
			if (aacConfigPacket != null && aacConfigPacket.getSize() >= 4)
			{
				byte[] aacData = aacConfigPacket.getData();
				byte[] aacCodecConfig = new byte[aacData.length - 2];
				System.arraycopy(aacData, 2, aacCodecConfig, 0, aacCodecConfig.length);
				
				QTWriterContextTrackCodecConfig cc = new QTWriterContextTrackCodecConfig();
				cc.setAACCodecConfig(aacCodecConfig);
				ctrack.addCodecConfig(cc);
				ctrack.setSampleType(1);
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.startsWith(436 / 67, "") + cc.getAudioSampleRate() +FileChunk.startsWith(627 / 146, "") + cc.getAudioChannelCount());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.startsWith(-38 - -23, "")+ctrack.getContext().getOutPath()+Base64.replace("", 63 * 3) + e.toString());
			e.printStackTrace();
		}
	}

	
	/**
	 * Takes the stream's video config packet for packetTime, requires at least 5 bytes and drops
	 * the first 5. The rest becomes the H.264 config written inside the type-0 entry. Sets sample
	 * type 0 and logs the parsed config info when getH264CodecConfigInfo returns one.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack ctrack, long packetTime)
	{
		try
		{
			AMFPacket keyFrameConfigPacket = stream.getVideoCodecConfigPacket(packetTime);
			if (keyFrameConfigPacket != null && keyFrameConfigPacket.getSize() >= 5)
			{
				byte[] h264Data = keyFrameConfigPacket.getData();
				byte[] h264CodecConfig = new byte[h264Data.length - 5];
				System.arraycopy(h264Data, 5, h264CodecConfig, 0, h264CodecConfig.length);
				QTWriterContextTrackCodecConfig cc = new QTWriterContextTrackCodecConfig();
				cc.setH264CodecConfig(h264CodecConfig);
				ctrack.addCodecConfig(cc);
				ctrack.setSampleType(0);
				
				H264CodecConfigInfo codecConfigInfo = cc.getH264CodecConfigInfo();
				if (codecConfigInfo != null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.replace("", 22 + 30)+codecConfigInfo.toString());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.replace("", 84 + 55)+ctrack.getContext().getOutPath()+Base64.replace("", 486 / 75) + e.toString());
		}
	}
}
