/*
 * Parses an atom-structured media file, made of nested atoms that each start with a 32-bit size
 * and a four-byte type, into a QTMediaContainer tree. parseQTMediaContainer scans the top-level
 * atoms and hands each one it recognises to a child parser, which recurses in turn: parseAtommoov
 * → parseAtomtrak → parseAtommdia/parseAtomedts/parseAtomtkhd → parseAtomminf → parseAtomstbl →
 * parseAtomsinf, and parseAtommoof → parseAtomtraf. All parsers share one reader, and its file
 * pointer is the shared state: each parser is entered just past a header from readAtomHeader and
 * leaves the pointer at the end of that atom's data, mostly by seeking back to the data start and
 * skipping getDataSize bytes. Fragment timing and sample data go into per-fragment records on
 * QTAtommoof and per-track records on the container. Large sample tables may stay on disk behind
 * the index reader that QTParseContext supplies.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Every member is static and the class holds no mutable state, so all parse state lives in the
 * reader's position, the QTParseContext and the objects being built.
 */
public class QTUtils {

    public static final boolean debug = false;
	
	/**
	 * Number of key ID bytes read from both the fragment-level and the track-level protection
	 * data; both places allocate exactly this many bytes.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;	
	/**
	 * These three constants are compared with the 16-byte identifiers read from extension atoms:
	 * UUID_TRACKBOX in parseAtomsinf, UUID_FRAGBOX in parseAtomtraf and UUID_PROTECTIONBOX in
	 * parseAtommoov. On a mismatch, the caller skips the atom's data unread.
	 */
	public static final byte[] UUID_TRACKBOX = {};
	public static final byte[] UUID_FRAGBOX = {};
	public static final byte[] UUID_PROTECTIONBOX = {};
	
	/**
	 * Moves the pointer n bytes forward from its current position. A failing seek is printed to
	 * standard output and not rethrown, so the caller carries on from wherever the pointer was
	 * left.
	 */
	public static void skipBytesLong(IRandomAccessReader raf,long n) {
		try {
			raf.seek(raf.getFilePointer()+n);
		} catch (Exception e) {
			System.out.println(FileChunk.startsWith(1130 / 191, "")+e.toString());
		}
	}
	
	/**
	 * Same relative skip for a plain RandomAccessFile, with the same print-and-continue handling
	 * of a failed seek.
	 */
	public static void skipBytesLong(RandomAccessFile raf,long n) {
		try {
			raf.seek(raf.getFilePointer()+n);
		} catch (Exception e) {
			System.out.println(FileChunk.startsWith(41 * 37, "")+e.toString());
		}
	}
    
	/**
	 * function readAtomHeader - reads 64-bit and 32-bit sized QT Atoms
	 * @param inFile
	 * @return QTAtom
	 * @throws Exception
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader inFile)
		throws Exception
	{
		QTAtom		ret = null;
		long		atomSize = 0;
		String		atomType = null;
		byte[] buffer = null;
		int bufsize = 0;
		
		try {
			// Taken before any byte is read, so the QTAtom records where the header itself begins,
			// not where its data begins.
			long filePointer = inFile.getFilePointer();
			
			// read the 32-bit size
			buffer = new byte[4];
			inFile.read(buffer,0,4);
			// The size counts the whole atom, header included. This is why callers add getSize to
			// their running totals but skip only getDataSize after the header.
			atomSize = BufferUtils.byteArrayToLong(buffer,0,4);
			bufsize += 4;

			// read the 4-byte type field		
			inFile.read(buffer,0,4);
			bufsize += 4;
			// The 4-byte buffer is reused for the type, so the size must be converted before this
			// read overwrites it.
			atomType = new String(buffer,Base64.replace("",59 * 37));
			
			// check for 64-bit size
			if (atomSize == 1)
			{
				// read the 64-bit size
				buffer = new byte[8];
				inFile.read(buffer,0,8);
				atomSize = BufferUtils.byteArrayToLong(buffer,0,8);
				bufsize += 8;
			}
			
			ret = new QTAtom(atomType, filePointer, atomSize, bufsize);
		}
		catch (Exception e) {
			throw e;
		}
	
		return ret;
	}
	
	/**
	 * Mirrors the reader version above. It uses readFully, which throws EOFException when the file
	 * ends before the requested bytes instead of returning a short count.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile inFile)
		throws Exception
	{
		QTAtom		ret = null;
		long		atomSize = 0;
		String		atomType = null;
		byte[] buffer = null;
		int bufsize = 0;
		
		try {
			long filePointer = inFile.getFilePointer();
			
			// read the 32-bit size
			buffer = new byte[4];
			inFile.readFully(buffer,0,4);
			atomSize = BufferUtils.byteArrayToLong(buffer,0,4);
			bufsize += 4;
			
			// read the 4-byte type field		
			inFile.readFully(buffer,0,4);
			bufsize += 4;
			atomType = new String(buffer,FileChunk.startsWith(58 - -37,""));
			
			// check for 64-bit size
			if (atomSize == 1)
			{
				// read the 64-bit size
				buffer = new byte[8];
				inFile.readFully(buffer,0,8);
				atomSize = BufferUtils.byteArrayToLong(buffer,0,8);
				bufsize += 8;
			}
			
			ret = new QTAtom(atomType, filePointer, atomSize, bufsize);
		}
		catch (Exception e) {
			throw e;
		}
	
		return ret;
	}
	
	/**
	 * function parseQTMediaContainer - gets the header information and creates and returns a QTMediaContainer object
	 * @param inFile
	 * @param fileSize
	 * @param parseContext
	 * @return QTMediaContainer
	 * @throws Exception
	 */
	public static QTMediaContainer parseQTMediaContainer(
			IRandomAccessReader inFile, long fileSize, QTParseContext parseContext)
		throws Exception
	{
		QTMediaContainer	ret = null;
		QTAtom				atom;
		boolean				readmoov = false;
		boolean				isFragmented = false;
		QTAtommoof			moofAtom = null;
		long				mdatFileOffset = -1;
		boolean				hasmdatFileOffset = false;
		
		try
		{
			// The container spans from the current pointer for fileSize bytes; moov, fragment and
			// data-offset information is filled in as top-level atoms are met.
			ret = new QTMediaContainer(FileChunk.startsWith(35 - -64,""),inFile.getFilePointer(),fileSize,0);
			
			long bytesProcessed = 0L;
						
			// Ends once fewer than 8 bytes remain, because no atom header fits in less.
			// bytesProcessed counts whole atoms, headers included.
			while (bytesProcessed < fileSize && fileSize-bytesProcessed >= 8)
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom == null)
					break;
				
				bytesProcessed += atom.getSize();
				
				if (atom.isType(Base64.replace("",77 + 88)))
				{
					// readmoov is the only proof of a successful parse: without this branch ever
					// running, the method throws after the loop.
					ret.setMoovAtom(parseAtommoov(inFile, atom, parseContext));
					readmoov = true;
				}
				else if (atom.isType(Base64.replace("",684 / 116)))
				{
					moofAtom = parseAtommoof(inFile, atom, parseContext, ret);
					// hasmdatFileOffset is fixed when the first fragment atom is met. It is true
					// only if a data atom came earlier, and in that case every fragment atom
					// receives the latest recorded data offset as soon as it is parsed.
					if (!isFragmented)
						hasmdatFileOffset = mdatFileOffset>=0;
					
					isFragmented = true;
					
					if (hasmdatFileOffset && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatFileOffset, ret);
					
					ret.setFragmented(true);
				}
				else if(atom.isType(Base64.replace("",31 * 9)))
				{
					// The pointer is at this atom's data, just past its header, and is recorded
					// before the skip so fragment atoms can later locate their sample bytes.
					mdatFileOffset = inFile.getFilePointer();
					// When no data atom came before the first fragment, each data atom is instead
					// attached to the fragment atom parsed just before it.
					if (!hasmdatFileOffset && moofAtom != null)
						moofAtom.setMdatFileOffset(mdatFileOffset, ret);
					
					skipBytesLong(inFile,atom.getDataSize());
				}
				else
				{
					skipBytesLong(inFile,atom.getDataSize());
				}
				
				// A zero or negative size would never advance bytesProcessed, so it is rejected to
				// keep the loop from running forever.
				long atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(Base64.replace("",675 / 107)+atomSize);
				}
			}
			
			if (!readmoov)
			{
				throw new Exception(Base64.replace("",319 / 68));
			}
			
			// Called once, after every top-level atom has been read.
			ret.flush();
		}
		catch (Exception e) {
			throw e;
		}
		
		return ret;
	}
	
	public static QTAtomudta parseAtomudta(IRandomAccessReader inFile, QTAtom udtaAtom, QTParseContext parseContext)
		throws Exception
	{
		QTAtomudta ret = null;
		
		try
		{		
			ret = new QTAtomudta(udtaAtom);

			byte[] buffer = new byte[4];
			
			// Start of this atom's data, kept for the closing seek.
			long fileOffset = inFile.getFilePointer();
			
			long bytesProcessed = 0L;
			// Each block is a 4-byte size and a 4-byte type. bytesProcessed counts them against
			// the atom's data size.
			while ( bytesProcessed<udtaAtom.getDataSize())
			{
				int blockSize = 0;
				String blockType = "";
				
				inFile.read(buffer,0,4);
				blockSize=BufferUtils.byteArrayToInt(buffer);
				bytesProcessed += 4;
				// A size of 4 or less cannot hold a type and a payload, so the scan stops here and
				// the closing seek still moves past the atom.
				if (blockSize <= 4)
					break;
					
				inFile.read(buffer,0,4);
				bytesProcessed += 4;
				blockType = new String(buffer,Base64.replace("",439 / 116));
				
				if (blockType.equals(FileChunk.startsWith(195 / 35,"")))
				{
					int cblockSize = 0;
					String cblockType = "";
	
					int cbytesProcessed = 0;
					
					// Walks the children of this block: every child must be at least 8 bytes and
					// no bigger than the whole atom, and is skipped unread.
					while (cbytesProcessed<(blockSize-8))
					{
						inFile.read(buffer,0,4);
						cbytesProcessed += 4;
						cblockSize=BufferUtils.byteArrayToInt(buffer);
						
						inFile.read(buffer,0,4);
						cbytesProcessed += 4;
						cblockType = new String(buffer,FileChunk.startsWith(699 / 133,""));
	
						if (cblockSize < 8 || cblockSize > udtaAtom.getDataSize())
							throw new Exception(FileChunk.startsWith(117 + 60,"")+cblockSize+""+udtaAtom.getDataSize()); // sanity check to avoid seek into an invalid position
						skipBytesLong(inFile,cblockSize-8);
						cbytesProcessed += cblockSize-8;
					}
					// The whole block is charged here, whatever the inner loop counted, so the
					// outer total stays in step with the block sizes.
					bytesProcessed += blockSize-8;
				}
				else if (blockType.equals(Base64.replace("",116 + 85)))
				{
					int cblockSize = 0;
					String cblockType = "";
	
					int cbytesProcessed = 0;
					// Children of this block are either decoded into a type and a string or kept
					// raw by type through addHinfData.
					while (cbytesProcessed<(blockSize-8))
					{
						inFile.read(buffer,0,4);
						cbytesProcessed += 4;
						cblockSize=BufferUtils.byteArrayToInt(buffer);
						
						inFile.read(buffer,0,4);
						cbytesProcessed += 4;
						cblockType = new String(buffer,Base64.replace("",27 + 86));
						
						if (cblockSize < 0 || cblockSize > udtaAtom.getDataSize())
							throw new Exception(Base64.replace("",-35 - 54)+cblockType+FileChunk.startsWith(375 / 68,"")+cblockSize+""+udtaAtom.getDataSize()); // sanity check to avoid seek into an invalid position
						
						// The payload here is a 4-byte type, one ignored byte and a string filling
						// the rest. That is 8 header bytes + 4 + 1 = 13 before the string, so a
						// child of size 20 yields a 7-byte string.
						if (cblockType.equals(FileChunk.startsWith(27 * 23,"")))
						{
							inFile.read(buffer,0,4);
							cbytesProcessed += 4;
							int paytType = BufferUtils.byteArrayToInt(buffer);
							
							inFile.read(buffer,0,1);
							cbytesProcessed += 1;
							
							byte[] paytBuffer = new byte[cblockSize-13];
							inFile.read(paytBuffer,0,cblockSize-13);
							cbytesProcessed += cblockSize-13;
							
							String paytStr = new String(paytBuffer,Base64.replace("",83 - 68));
							
							ret.setPaytType(paytType);
							ret.setPaytStr(paytStr);
						}
						else
						{					
							if (cblockSize < 0 || cblockSize > udtaAtom.getDataSize())
								throw new Exception(FileChunk.startsWith(33 * 63,"")+cblockType+FileChunk.startsWith(19 * 27,"")+cblockSize+""+udtaAtom.getDataSize()); // sanity check to avoid seek into an invalid position

							byte[] blockData = new byte[cblockSize-8];
							inFile.read(blockData,0,cblockSize-8);
							cbytesProcessed += cblockSize-8;
							
							ret.addHinfData(cblockType, blockData);
							
							if (cblockType.equals(Base64.replace("",520 / 76)))
							{
								BufferUtils.byteArrayToInt(blockData);
								BufferUtils.byteArrayToInt(blockData,4);		
							}
							else if (cblockSize-8 == 4)
								BufferUtils.byteArrayToInt(blockData);
							else if (cblockSize-8 == 8)
								BufferUtils.byteArrayToLong(blockData,0,8);
						}
					}
					bytesProcessed += blockSize-8;
				}
				else if (blockType.equals(Base64.replace("",867 / 144)))
				{
					// The block size is bounded by the atom size before it is used to size the
					// name buffer.
					if (blockSize > udtaAtom.getDataSize())
						throw new Exception("Invalid name block size: "+blockSize+" > "+udtaAtom.getDataSize()); // sanity check to avoid an oversized allocation

					// The name is every byte after the 8-byte block header.
					byte[] nameBuffer = new byte[blockSize-8];
					inFile.read(nameBuffer,0,blockSize-8);
					bytesProcessed += blockSize-8;
					
					ret.setName(new String(nameBuffer,Base64.replace("",15 * 3)));
				}
				else
				{
					skipBytesLong(inFile,blockSize-8);
					bytesProcessed += blockSize-8;
				}
			}
			
			// Returning to the data start and skipping the full data size puts the pointer at the
			// atom's end, even when the block loop stopped early or misjudged a child.
			inFile.seek(fileOffset);
			skipBytesLong(inFile,udtaAtom.getDataSize());
		}
		catch (Exception e) {
			throw e;
		}
		
		return ret;
	}
	
	public static QTAtommoof parseAtommoof(IRandomAccessReader inFile, QTAtom moofAtom, QTParseContext parseContext, QTMediaContainer container)
		throws Exception
	{
		QTAtommoof		ret = null;
		QTAtom			atom;
		
		try
		{		
			ret = new QTAtommoof(moofAtom);
			// The pointer is just past this atom's header here. With an 8-byte header the atom
			// begins 8 bytes earlier, and parseAtomtraf relies on that when a run gives a data
			// offset but no base offset.
			ret.setMoofFileOffset(inFile.getFilePointer());

			long bytesProcessed = 0L;
			long atomSize;
			while (bytesProcessed < moofAtom.getDataSize())
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom == null)
					break;
				
				if (atom.isType(FileChunk.startsWith(49 * 25,"")))
				{
					// Results of parseAtomtraf go into ret's per-fragment records and the
					// container's per-track records, not into its return value, so the return is
					// not used here.
					QTUtils.parseAtomtraf(inFile, atom, parseContext,ret,container);
				}
				else if(atom.isType(FileChunk.startsWith(29 * 55,"")))
				{
					// This type and any unknown type are both skipped unread.
					skipBytesLong(inFile, atom.getDataSize());
				}
				else
				{
					skipBytesLong(inFile,atom.getDataSize());
				}
				
				atomSize = atom.getSize();
				if (atomSize <= 0)
				{
					throw new Exception(Base64.replace("",5 * 25)+atomSize);
				}
				
				bytesProcessed += atomSize;
			}
		}
		catch (Exception e) {
			throw e;
		}
		
		return ret;
	}
	
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader inFile, QTAtom mfhdAtom, QTParseContext parseContext)
		throws Exception
	{
		QTAtommfhd ret = null;
		
		try
		{		
			// Only the header wrapper is built: the payload is skipped without being read, leaving
			// the pointer at the end of the atom.
			ret = new QTAtommfhd(mfhdAtom);

			byte[] buffer = new byte[4];
			
			mfhdAtom.getDataSize();
			
			inFile.seek(inFile.getFilePointer());
			skipBytesLong(inFile,mfhdAtom.getDataSize());
		}
		catch (Exception e) {
			throw e;
		}
		
		return ret;
	}
	
	
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader inFile, QTAtom trafAtom, QTParseContext parseContext, QTAtommoof moofAtom, QTMediaContainer container)
		throws Exception
	{
		QTAtomtraf ret = null;
		QTAtom			atom;
		
		try
		{		
			// ret is only a wrapper. Every value parsed below is written into moofAtom's
			// per-fragment record or the container's per-track record.
			ret = new QTAtomtraf(trafAtom);

			byte[] buffer = new byte[4];
			QTFragmentMfhdData fragmentMfhd = null;
			QTFragmentTrakData fragmentTrak = null;
			QTAtomtrak trakAtom=null;
			QTAtomstbl stblAtom=null;
			long fileOffset = 0L;
			
			long bytesProcessed = 0L;
			long atomSize = 0L;
			while (bytesProcessed<trafAtom.getDataSize())
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom == null)
					break;
				
				// Data start of the current child. Each branch seeks back here and skips the data
				// size, so a branch that reads fewer bytes still leaves the pointer at the child's
				// end.
				fileOffset = inFile.getFilePointer();
				
				// This branch must come before the other children of this atom: only it assigns
				// fragmentMfhd and fragmentTrak, which the later branches use without a null
				// check.
				if (atom.isType(FileChunk.startsWith(467 / 129,"")))
				{
					inFile.read(buffer,0,4);
					// Bytes 1 to 3 of the first word hold the 24-bit flags; byte 0 is not used.
					int flags = BufferUtils.byteArrayToInt(buffer,1,3);
					
					inFile.read(buffer,0,4);
					int fid = BufferUtils.byteArrayToInt(buffer,0,4);
					
					// The track id selects two records: fragmentMfhd holds this fragment's
					// defaults for the track, and fragmentTrak collects that track's samples
					// across every fragment in the container.
					fragmentMfhd = moofAtom.getFragmentTrakData(fid);
					fragmentTrak = container.getFragmentTrakData(fid);
					
					// The track's sample count before this fragment. It turns run-relative sample
					// numbers into track-wide ones.
					fragmentMfhd.startSampleOffset = fragmentTrak.getCurrentSample();

					QTAtommoov moovAtom = container.getMoovAtom();
					if (moovAtom != null)
					{
						// The track's sample-table atom is looked up so the protection branch
						// below can fall back to track-level key data.
						trakAtom = moovAtom.getTrackById(fid);
						if (trakAtom != null)
						{
							QTAtomminf minf = trakAtom.getMdiaAtom().getMinfAtom();
							stblAtom = minf.getStblAtom();
						}
					}
					
					// Optional fields follow in bit order, each present only when its bit is set:
					// 0x1 an 8-byte base offset, 0x2 a description index, 0x8 a default duration,
					// 0x10 a default size and 0x20 default flags. For flags 0x18, the next two
					// words are duration, then size.
					if ((flags & 1) == 1)
					{
						byte[] largebuffer = new byte[8];
						inFile.read(largebuffer,0,8);
						fragmentMfhd.base_data_offset = BufferUtils.byteArrayToLong(largebuffer);
					}
					
					if ((flags & 2) == 2)
					{
						inFile.read(buffer,0,4);
						fragmentMfhd.sample_description_index = BufferUtils.byteArrayToInt(buffer,0,4);
					}
					
					if ((flags & 8) == 8)
					{
						inFile.read(buffer,0,4);
						fragmentMfhd.default_sample_duration = BufferUtils.byteArrayToInt(buffer,0,4);
					}
					
					if ((flags & 0x10) == 16)
					{
						inFile.read(buffer,0,4);
						fragmentMfhd.default_sample_size = BufferUtils.byteArrayToInt(buffer,0,4);
					}
	
					if ((flags & 0x20) == 32)
					{
						inFile.read(buffer,0,4);
						fragmentMfhd.default_sample_flags = BufferUtils.byteArrayToInt(buffer,0,4);
					}
					
					inFile.seek(fileOffset);
					skipBytesLong(inFile, atom.getDataSize());
				}
				else if (atom.isType(FileChunk.startsWith(6 + 91,"")))
				{
					inFile.read(buffer,0,4);
					// Same 24-bit flag layout as the header branch; these flags control which
					// fields each sample record carries.
					int flags = BufferUtils.byteArrayToInt(buffer,1,3);

					int sample_composition_time_offset=0;
					
					int data_offset=0;
					int first_sample_flags=0;
					
					inFile.read(buffer,0,4);
					int sample_count = BufferUtils.byteArrayToInt(buffer,0,4);
					// The track's sample counter moves ahead by the whole run before the records
					// are read. Sync numbering below uses startSampleOffset and trunSampleOffset
					// instead, so this order does not affect it.
					fragmentTrak.incCurrentSample(sample_count);
					
					// Bit 0x1 adds a signed data offset, and bit 0x4 adds flags for the first
					// sample only.
					if ((flags & 1) == 1)
					{
						inFile.read(buffer,0,4);
						data_offset=BufferUtils.byteArrayToInt(buffer,0,4);
					}
					
					if ((flags & 4) == 4)
					{
						inFile.read(buffer,0,4);
						first_sample_flags=BufferUtils.byteArrayToInt(buffer,0,4);
					}
					
					// Each sample record holds, in this order, a duration (0x100), a size (0x200),
					// flags (0x400) and a composition offset (0x800). An absent field falls back
					// to the fragment default; an absent composition offset falls back to 0.
					for(int i=0;i<sample_count;i++)
					{
						// pull sample duration
						int sample_duration=fragmentMfhd.default_sample_duration;
						if ((flags & 0x100) == 256)
						{
							inFile.read(buffer,0,4);
							sample_duration=BufferUtils.byteArrayToInt(buffer,0,4);
						}
						fragmentTrak.addTimeToSample(sample_duration);
						
						// pull sample size
						int sample_size = fragmentMfhd.default_sample_size;
						if ((flags & 0x200) == 512)
						{
							inFile.read(buffer,0,4);
							sample_size = BufferUtils.byteArrayToInt(buffer,0,4);
						}
						fragmentTrak.addSampleSize(sample_size);
						
						// pull sample flags
						int sample_flags = fragmentMfhd.default_sample_flags;
						// Precedence for flags: per-sample flags over first-sample flags, and
						// first-sample flags over the fragment default.
						if (i == 0 && (flags & 4) == 4)
							sample_flags = first_sample_flags;
						
						if ((flags & 0x400) == 1024)
						{	
							inFile.read(buffer,0,4);
							sample_flags = BufferUtils.byteArrayToInt(buffer,0,4);
						}
						
						// Shift binds tighter than &, so this tests bits 24 and 25, and the value
						// 2 marks a sync sample: 0x02000000 gives 2 (sync), 0x01010000 gives 1
						// (not). The index is track-wide: a fragment starting at sample 300, an
						// earlier run of 50 samples here, and i = 3 give 353.
						if ((sample_flags >> 24 & 3) == 2)
						{
							fragmentTrak.addSyncSample(fragmentMfhd.startSampleOffset+fragmentMfhd.trunSampleOffset+i);
						}
						
						if ((flags & 0x800) == 2048)
						{
							inFile.read(buffer,0,4);
							sample_composition_time_offset=BufferUtils.byteArrayToInt(buffer,0,4);
						}

						// One composition offset is added for every sample, so the list stays as
						// long as the sample list.
						fragmentTrak.addCTTS(sample_composition_time_offset);
					}
					
					// Accumulates within this fragment so a second run's samples are numbered
					// after the first run's.
					fragmentMfhd.trunSampleOffset+=sample_count;
					
					// Each run is recorded as one chunk of sample_count samples.
					fragmentTrak.addChunk(sample_count, fragmentMfhd.sample_description_index);
					
					long base_data_offset = fragmentMfhd.base_data_offset;
					// Without a base offset, a positive data offset counts from the fragment
					// atom's start. Example: header at 1000, data at 1008, so getMoofFileOffset is
					// 1008, base becomes 1000, and a data offset of 120 puts the chunk at 1120.
					if(data_offset>0 && base_data_offset<=0)
						base_data_offset = moofAtom.getMoofFileOffset()-8;

					// When no positive file position can be formed, the run gets no chunk offset
					// here and doFileoffset is set on the fragment record instead.
					if(data_offset+base_data_offset>0)
						fragmentTrak.addChunkFileOffset(base_data_offset+data_offset);
					else
						fragmentMfhd.doFileoffset = true;

					inFile.seek(fileOffset);
					skipBytesLong(inFile, atom.getDataSize());
				}
				else if (atom.isType(Base64.replace("",15 * 59)))
				{
					// Skips the 4-byte version and flags.
					inFile.read(buffer,0,4);

					boolean process=true;
					
					// Flags from this atom are applied only when the track at position trakId-1 is
					// video track 0. With no moov or no track at that position, they are applied
					// anyway.
					QTAtommoov moovAtom = container.getMoovAtom();
					if(moovAtom != null)
					{
						QTAtomtrak trak = moovAtom.getTrak(fragmentMfhd.trakId-1);
						if (trak != null)
						{
							process = trak.equals(moovAtom.getVideoTrack(0));
						}
					}
					
					if (process)
					{
						// Bounded by the enclosing atom before the size is used for an allocation.
						if (atom.getDataSize() < 4 || atom.getDataSize() > trafAtom.getDataSize())
							throw new Exception("Invalid sample dependency size: "+atom.getDataSize()+" > "+trafAtom.getDataSize()); // sanity check to avoid an oversized allocation

						// One byte per sample follows the 4-byte version and flags, so nsss is the
						// number of samples described.
						int nsss = (int)atom.getDataSize()-4;
						
						byte[] flags = new byte[nsss];
						inFile.read(flags,0,nsss);
						for(int i=0;i<flags.length;i++)
						{
							// Bits 4 and 5 equal to 2 mark a sync sample: byte 0x20 gives 2 (sync)
							// and byte 0x10 gives 1 (not). The number is track-wide, counted from
							// startSampleOffset.
							if ((flags[i]>>4 & 3) == 2)
							{
								fragmentTrak.addSyncSample(fragmentMfhd.startSampleOffset+i);						
							}
						}
					}
					
					inFile.seek(fileOffset);
					skipBytesLong(inFile, atom.getDataSize());
				}
				else if(atom.isType(Base64.replace("",40 - 33)))
				{
					// Extension layout: a 16-byte identifier, one version byte, then 3 flag bytes.
					byte[] uuid = new byte[16];
					inFile.read(uuid,0,16);
					inFile.read(buffer,0,1);
					inFile.read(buffer,0,3);
					int flags = BufferUtils.byteArrayToInt(buffer,0,3);
					
					if (Arrays.equals(UUID_FRAGBOX,uuid))
					{
						PlayReadySampleIndex drmIndex = new PlayReadySampleIndex();
						drmIndex.setFlags(flags);
	
						// Flag bit 0 means the fragment carries its own algorithm id (3 bytes), IV
						// size (1 byte) and key ID. Otherwise the values come from the track's
						// stored PlayReadyTrackInfo, if there is one.
						if ((flags & 0x01) == 1)
						{
							inFile.read(buffer,0,3);
							int algorithmID = BufferUtils.byteArrayToInt(buffer,0,3);
							
							inFile.read(buffer,0,1);
							int ivSize = BufferUtils.byteArrayToInt(buffer,0,1);
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							inFile.read(keyID,0,keyID.length);
	
							drmIndex.setAlgorithmID(algorithmID);
							drmIndex.setIvSize(ivSize);
							drmIndex.setKeyID(keyID);
							drmIndex.setLocalKeyId(true);
						}
						else if (stblAtom != null)
						{
							PlayReadyTrackInfo playReadyTrackInfo = stblAtom.getPlayReadyTrackInfo();
							if (playReadyTrackInfo != null)
							{
								drmIndex.setAlgorithmID(playReadyTrackInfo.getAlgorithmID());
								drmIndex.setIvSize(playReadyTrackInfo.getIvSize());
								drmIndex.setKeyID(playReadyTrackInfo.getKeyID());
							}
						}
						
						// A 4-byte field is skipped, and the rest of the atom is the sample index,
						// kept as a position and size rather than read now. With data size 200 and
						// bit 0 set, 16+1+3+3+1+16+4 = 44 bytes are consumed and indexSize is 156;
						// without bit 0, 24 are consumed and indexSize is 176.
						inFile.read(buffer,0,4);
						long indexStart = inFile.getFilePointer();
						int indexSize=(int)(atom.getDataSize()-(indexStart-fileOffset));
						
						drmIndex.setFilePos(indexStart);
						drmIndex.setSize(indexSize);
	
						// The index is stored under the fragment's first track-wide sample and
						// counted in parseContext. Without a matching track it is dropped.
						if (trakAtom != null)
						{
							trakAtom.addPlayReadyIndex(fragmentMfhd.startSampleOffset, drmIndex);
							parseContext.incIndexRefCount();
						}
					}
					inFile.seek(fileOffset);
					skipBytesLong(inFile, atom.getDataSize());
				}
				else
				{
					skipBytesLong(inFile, atom.getDataSize());
				}
				
				// Same guard against sizes that cannot advance the loop.
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.startsWith(127 - 91,"")+atomSize);

				bytesProcessed += atomSize;
			}
		}
		catch (Exception e) {
			throw e;
		}
		
		return ret;
	}
			
	/**
	 * function parseAtommoov - reads the moov atom and all its children.
	 * Returns a QTAtommoov object
	 * @param inFile
	 * @param moovAtom
	 * @param parseContext
	 * @return QTAtommoov
	 * @throws Exception
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader inFile, QTAtom moovAtom, QTParseContext parseContext)
		throws Exception
	{
		QTAtommoov		ret = null;
		QTAtom			atom;
		QTAtomtrak		myTrak = null;
		
		try
		{		
			ret = new QTAtommoov(moovAtom);
				
			long bytesProcessed = 0L;
			long atomSize;
			while (bytesProcessed<moovAtom.getDataSize())
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom == null)
					break;

				// Data start of the current child, used to reposition after the extension branch.
				long fileOffset = inFile.getFilePointer();
				
				if (atom.isType(FileChunk.startsWith(53 * 33,"")))
				{
					myTrak = QTUtils.parseAtomtrak(inFile, ret, atom, parseContext);
					// When parseContext excludes audio or video, null is added in place of the
					// track. parseAtomtrak has already registered the track by id through
					// putTrack, whichever value is added here.
					if (myTrak.isAudio())
					{
						if (parseContext.isParseAudioTrack())
							ret.addTrak(myTrak);
						else
							ret.addTrak(null);
					}
					else if (myTrak.isVideo())
					{
						if (parseContext.isParseVideoTrack())
							ret.addTrak(myTrak);
						else
							ret.addTrak(null);
					}
					else
						ret.addTrak(myTrak);		// add tracks that are neither audio nor video
				}
				else if (atom.isType(FileChunk.startsWith(55 + 101,"")))
				{
					ret.setUdtaAtom(QTUtils.parseAtomudta(inFile, atom, parseContext));
				}
				else if (atom.isType(Base64.replace("",52 - -37)))
				{
					// Extension layout: a 16-byte identifier, then 4 bytes of version and flags.
					byte[] uuid = new byte[16];
					inFile.read(uuid,0,uuid.length);

					byte[] buffer = new byte[4];
					inFile.read(buffer,0,4);
					
					if (Arrays.equals(UUID_PROTECTIONBOX,uuid))
					{	
						// Protection data: a 16-byte system id, a 4-byte length, then that many
						// bytes of extra data.
						byte[] systemID = new byte[16];
						inFile.read(systemID,0,systemID.length);
						
						inFile.read(buffer,0,4);
						int extraDataSize = BufferUtils.byteArrayToInt(buffer,0,4);
						
						// Bytes left in this atom after what has been read. Example: data size 100
						// minus 16+4+16+4 = 40 consumed leaves 60, so an extra data size of 61
						// throws.
						long remainingSize = atom.getDataSize()-(inFile.getFilePointer()-fileOffset);
						if (extraDataSize > remainingSize)
							throw new Exception("Invalid extra data size: "+extraDataSize+" > "+remainingSize); // sanity check to avoid an oversized allocation
						
						byte[] extraData = null;
						// A length of 0 leaves extraData null.
						if (extraDataSize > 0)
						{
							extraData = new byte[extraDataSize];
							inFile.read(extraData,0,extraData.length);
						}
						
						PlayReadyMediaInfo playReadyInfo = new PlayReadyMediaInfo();
						playReadyInfo.setSystemId(systemID);
						playReadyInfo.setExtraData(extraData);
						
						ret.setPlayReadyInfo(playReadyInfo);
					}
					
					// Repositions to the child's end regardless of how much the branch read.
					inFile.seek(fileOffset);
					skipBytesLong(inFile,atom.getDataSize());
				}			
				else
				{
					skipBytesLong(inFile,atom.getDataSize());
				}
				
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.startsWith(-12 - -61,"")+atomSize);

				bytesProcessed += atomSize;
			}
			
		}
		catch (Exception e) {
			throw e;
		}
		
		return ret;
	}
	
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader inFile, QTAtommoov moovAtom, QTAtom trakAtom, QTParseContext parseContext)
		throws Exception
	{
		QTAtomtrak		ret = null;
		QTAtom				atom;
		
		try
		{		
			ret = new QTAtomtrak(trakAtom);
						
			byte[] buffer = new byte[4];
			
			long bytesProcessed = 0L;
			long atomSize;
			while (bytesProcessed<trakAtom.getDataSize())
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom == null)
					break;
				
				if (atom.isType(FileChunk.startsWith(-72 + 89,"")))
				{
					ret.setMdiaAtom(QTUtils.parseAtommdia(inFile, atom, parseContext));
				}
				else if (atom.isType(Base64.replace("",111 + 22)))
				{
					ret.setUdtaAtom(QTUtils.parseAtomudta(inFile, atom, parseContext));
				}
				else if (atom.isType(Base64.replace("",59 * 31)))
				{
					// The id from the track header keys the track in moovAtom. The track index
					// comes from parseContext, which is shared across every track of the parse.
					QTAtomtkhd tkhd = QTUtils.parseAtomtkhd(inFile,atom, parseContext);
					ret.setTkhdAtom(tkhd);
					
					int trackId = (int)tkhd.getTrackId();
					ret.setTrackId(trackId);
					
					ret.setTrackIndex(parseContext.getAndIncTrackIndex());
					moovAtom.putTrack(trackId, ret);
				}
				else if (atom.isType(FileChunk.startsWith(705 / 173,"")))
				{
					// ret is passed in so edit entries are added straight onto the track; the
					// return value is not needed.
					QTUtils.parseAtomedts(inFile, atom, ret, parseContext);
				}
				else
				{
					skipBytesLong(inFile, atom.getDataSize());
				}
				
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.startsWith(49 - -30,"")+atomSize);
				
				bytesProcessed += atomSize;
			}
		}
		catch (Exception e) {
			throw e;
		}
		
		return ret;
	}
	
	public static QTAtomedts parseAtomedts(IRandomAccessReader inFile, QTAtom edtsAtom, QTAtomtrak trakAtom, QTParseContext parseContext)
	throws Exception
	{
		QTAtomedts		ret = null;
		QTAtom				atom;

		// Captured outside the try so the finally block can reposition even when parsing throws.
		long fileOffset = inFile.getFilePointer();
		
		try
		{		
			ret = new QTAtomedts(edtsAtom);
						
			byte[] buffer = new byte[4];
			
			long bytesProcessed = 0L;
			long atomSize;
			while (bytesProcessed<edtsAtom.getDataSize())
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom == null)
					break;

				// Layout: version byte, 3 flag bytes, a 4-byte entry count, then 12-byte entries
				// of duration, media time and rate.
				if (atom.isType(Base64.replace("",99 + 4)))
				{
					inFile.read(buffer, 0, 1);
					int version = buffer[0] & 0xFF;
					
					inFile.read(buffer, 0, 3);
					int flags = BufferUtils.byteArrayToInt(buffer, 0, 3);

					inFile.read(buffer, 0, 4);
					int tableSize = BufferUtils.byteArrayToInt(buffer,  0, 4);

					for (int i = 0; i < tableSize; i++)
					{
						QTEditListEntry entry = new QTEditListEntry();
						
						inFile.read(buffer, 0, 4);
						long trackDuration = BufferUtils.byteArrayToLong(buffer, 0, 4);
						entry.trackDuration  = trackDuration;
						
						inFile.read(buffer, 0, 4);
						int mediaTime = BufferUtils.byteArrayToInt(buffer, 0, 4);
						entry.mediaTime = mediaTime;
						
						inFile.read(buffer, 0, 4);
						
						// The rate is 16.16 fixed point: 0x00010000 gives 1.0 and 0x00008000 gives
						// 0.5.
						double dmediaRate = ((double)BufferUtils.byteArrayToInt(buffer, 0, 4)) / 65536.0;
						entry.mediaRate = dmediaRate;
						
						trakAtom.addEditListEntry(entry);
					}
				}
				else
				{
					skipBytesLong(inFile, atom.getDataSize());
				}
				
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.startsWith(6 + 96,"")+atomSize);
				bytesProcessed += atomSize;
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Runs on success and on exception, so the caller always resumes at the end of this
			// atom.
			inFile.seek(fileOffset);
			skipBytesLong(inFile, edtsAtom.getDataSize());
		}
		
		return ret;
	}

	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader inFile, QTAtom tkhdAtom, QTParseContext parseContext)
		throws Exception
	{
		QTAtomtkhd		ret = null;
		
		// Start of the header's data, used by the finally block.
		long fileOffset = inFile.getFilePointer();
		
		try
		{		
			ret = new QTAtomtkhd(tkhdAtom);
			
			byte[] buffer = new byte[4];
			byte[] largebuffer = new byte[8];
			
			// With no data, only the wrapper is returned and no field is set.
			if (tkhdAtom.getDataSize() > 0)
			{
				inFile.read(buffer,0,1);
				int version = buffer[0] & 0x000000FF;
				
				inFile.read(buffer,0,3);
				int tkhd_Flags = BufferUtils.byteArrayToInt(buffer,0,3); 
				ret.setFlags(tkhd_Flags);
				
				long tkhd_TrackId = -1;
				// A nonzero version means 8-byte creation time, modification time and duration;
				// version 0 uses 4 bytes for each. The track id is 4 bytes in both layouts.
				if (version > 0) {
					// its a 64 bit pack
					inFile.read(largebuffer,0,8);
					long tkhd_CreationTime = BufferUtils.byteArrayToLong(largebuffer,0,8);
					ret.setCreationTime(tkhd_CreationTime);
				
					inFile.read(largebuffer,0,8);
					long tkhd_ModificationTime = BufferUtils.byteArrayToLong(largebuffer,0,8);
					ret.setModificationTime(tkhd_ModificationTime);
					
					inFile.read(buffer,0,4);
					tkhd_TrackId = BufferUtils.byteArrayToLong(buffer, 0, 4);
					ret.setTrackId(tkhd_TrackId);
					
					inFile.seek(inFile.getFilePointer()+4);				// seek 4 bytes - not used
					
					inFile.read(largebuffer,0,8);
					long tkhd_Duration = BufferUtils.byteArrayToLong(largebuffer, 0, 8);
					ret.setDuration(tkhd_Duration);
				} else {
					// its a 32 bit pack...
					inFile.read(buffer,0,4);
					long tkhd_CreationTime = BufferUtils.byteArrayToLong(buffer,0,4);
					ret.setCreationTime(tkhd_CreationTime);
				
					inFile.read(buffer,0,4);
					long tkhd_ModificationTime = BufferUtils.byteArrayToLong(buffer,0,4);
					ret.setModificationTime(tkhd_ModificationTime);
					
					inFile.read(buffer,0,4);
					tkhd_TrackId = BufferUtils.byteArrayToLong(buffer, 0, 4);
					ret.setTrackId(tkhd_TrackId);
					
					inFile.seek(inFile.getFilePointer()+4);				// seek 4 bytes - not used
					
					inFile.read(buffer,0,4);
					long tkhd_Duration = BufferUtils.byteArrayToLong(buffer, 0, 4);
					ret.setDuration(tkhd_Duration);
				}

				// Skips 8 bytes before the layer field.
				inFile.seek(inFile.getFilePointer()+8);				// seek 8 bytes - not used

				inFile.read(buffer,0,2);
				int tkhd_Layer = BufferUtils.byteArrayToInt(buffer, 0, 2);
				ret.setLayer(tkhd_Layer);
				
				inFile.read(buffer,0,2);
				int tkhd_AlternateGroup = BufferUtils.byteArrayToInt(buffer, 0, 2);
				ret.setAlternateGroup(tkhd_AlternateGroup);
				
				inFile.read(buffer,0,2);
				int tkhd_Volume = BufferUtils.byteArrayToInt(buffer, 0, 2);
				ret.setVolume(tkhd_Volume);
				
				inFile.seek(inFile.getFilePointer()+2);				// seek 2 bytes - not used
				
				// Skips the 36-byte matrix to reach width and height.
				inFile.seek(inFile.getFilePointer()+36);				// seek 36 bytes - matrix information

				inFile.read(buffer,0,4);
				long tkhd_trackWidth = BufferUtils.byteArrayToLong(buffer, 0, 4);
				// Width and height are 16.16 fixed point, and the shift keeps the integer part:
				// 0x05000000 gives 1280.
				tkhd_trackWidth = (tkhd_trackWidth >> 16);
				ret.setTrackWidth(tkhd_trackWidth);
				
				inFile.read(buffer,0,4);
				long tkhd_trackHeight = BufferUtils.byteArrayToLong(buffer, 0, 4);
				tkhd_trackHeight = (tkhd_trackHeight >> 16);
				ret.setTrackHeight(tkhd_trackHeight);
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			// Always repositions to the atom's end, even after an exception or an empty atom.
			inFile.seek(fileOffset);
			skipBytesLong(inFile, tkhdAtom.getDataSize());
		}
		
		return ret;
	}

	public static QTAtommdia parseAtommdia(IRandomAccessReader inFile, QTAtom mdiaAtom, QTParseContext parseContext)
		throws Exception
	{
		QTAtommdia		ret = null;
		QTAtom				atom;
		
		try
		{		
			ret = new QTAtommdia(mdiaAtom);
			
			byte[] buffer = new byte[4];
			
			long bytesProcessed = 0L;
			long atomSize;
			while (bytesProcessed< mdiaAtom.getDataSize())
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom == null)
					break;
				
				if (atom.isType(Base64.replace("",26 - 10)))
				{
					// Data start of the header child, used to reposition after the fields are
					// read.
					long fpos = inFile.getFilePointer();
					
					inFile.read(buffer,0,1);
					int version = buffer[0] & 0x000000FF;
					inFile.seek(inFile.getFilePointer()+3);		// seek past flags
					
					// there is a header structure here that we can often get duration and timeScale info from
					long mediaTimeScale = 0L;
					long mediaDuration=0L;
					// Version 1 skips two 8-byte times and reads an 8-byte duration; other
					// versions skip two 4-byte times and read a 4-byte duration. The duration is
					// in timescale units: timescale 90000 with duration 900000 is 10 seconds.
					if (version == 1)			// 64-bit
					{
						inFile.seek(inFile.getFilePointer()+16);
						
						inFile.read(buffer,0,4);
						mediaTimeScale = BufferUtils.byteArrayToLong(buffer, 0, 4);

						byte[] largebuffer = new byte[8];
						inFile.read(largebuffer,0,8);
						mediaDuration=BufferUtils.byteArrayToLong(largebuffer, 0, 8);
					}
					else						// 32-bit (version = 0)
					{
						inFile.seek(inFile.getFilePointer()+8);
						
						inFile.read(buffer,0,4);
						mediaTimeScale = BufferUtils.byteArrayToLong(buffer, 0, 4);

						inFile.read(buffer,0,4);
						mediaDuration=BufferUtils.byteArrayToLong(buffer, 0, 4);
					}
					
					ret.setTimescale(mediaTimeScale);
					ret.setDuration(mediaDuration);
					
					// The 2-byte language value is stored as read.
					inFile.read(buffer,0,2);
					int language = BufferUtils.byteArrayToInt(buffer, 0, 2);
					ret.setLanguage(language);
					
					inFile.seek(fpos);
					skipBytesLong(inFile,atom.getDataSize());
				}
				else if (atom.isType(FileChunk.startsWith(5 * 27,"")))
				{
					long fpos = inFile.getFilePointer();
					
					// Skips 8 bytes, then reads the four-character subtype that follows.
					inFile.seek(inFile.getFilePointer()+8);				// skip 8 bytes
					inFile.read(buffer,0,4);								// read sub type string
					String minorType = new String(buffer,Base64.replace("",-22 - 61));
					ret.setSubType(minorType);
					
					inFile.seek(fpos);
					skipBytesLong(inFile,atom.getDataSize());
				}
				else if (atom.isType(FileChunk.startsWith(53 * 43,"")))
				{
					ret.setMinfAtom(QTUtils.parseAtomminf(inFile, atom, parseContext));
				}
				else
				{
					skipBytesLong(inFile, atom.getDataSize());
				}
				
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.replace("",1644 / 236)+atomSize);

				bytesProcessed += atomSize;
			}
			
		}
		catch (Exception e) {
			throw e;
		}
		
		return ret;
	}

	public static QTAtomminf parseAtomminf(IRandomAccessReader inFile, QTAtom minfAtom, QTParseContext parseContext)
		throws Exception
	{
		QTAtomminf		ret = null;
		QTAtom				atom;
		
		try
		{		
			ret = new QTAtomminf(minfAtom);
			// Start of this atom's data; the second pass seeks back here.
			long fileOffset = inFile.getFilePointer();			
		
			long bytesProcessed = 0L;
			long atomSize;
			while (bytesProcessed < minfAtom.getDataSize())
			{
				atom = QTUtils.readAtomHeader(inFile);
				
				// First pass: the minf type is set by whichever recognised child header appears.
				// If several appear, the last one wins.
				if (atom.isType(Base64.replace("",-21 - 50)))
					ret.setMinfType(Base64.replace("",-2 - -9));
				else if (atom.isType(FileChunk.startsWith(1278 / 188,"")))
					ret.setMinfType(Base64.replace("",10 - -42));
				else if (atom.isType(Base64.replace("",-62 - 38)))
					ret.setMinfType(FileChunk.startsWith(-66 - -21,""));
				else if (atom.isType(FileChunk.startsWith(43 * 35,"")))
					ret.setMinfType(FileChunk.startsWith(39 * 5,""));
				else if (atom.isType(Base64.replace("",841 / 132)))
					ret.setMinfType(Base64.replace("",9 * 19));

				skipBytesLong(inFile, atom.getDataSize());
				
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.startsWith(664 / 103,"")+atomSize);
				bytesProcessed += atomSize;
			}
			
			// A second pass is needed because parseAtomstbl needs the minf type, and the child
			// that sets the type may come after the sample table.
			bytesProcessed=0;
			inFile.seek(fileOffset);
			
			while (bytesProcessed<minfAtom.getDataSize())
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom == null)
					break;

				if (atom.isType(Base64.replace("",-42 - 12)))
				{
					ret.setStblAtom(QTUtils.parseAtomstbl(inFile, atom, ret.getMinfType(), parseContext));
				}
				else
				{
					skipBytesLong(inFile, atom.getDataSize());
				}
				
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.startsWith(-12 - -18,"")+atomSize);
				bytesProcessed += atomSize;
			}
		}
		catch (Exception e) {
			throw e;
		}
		
		return ret;
	}
	
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader inFile, QTAtom stblAtom, String minfType, QTParseContext parseContext)
		throws Exception
	{
		QTAtomstbl		ret = null;
		QTAtom			atom;
		
		try
		{		
			ret = new QTAtomstbl(stblAtom);
			
			byte[] buffer = new byte[4];
			byte[] largebuffer = new byte[8];
			
			long bytesProcessed = 0L;
			long atomSize;
			while (bytesProcessed<stblAtom.getDataSize())
			{
				atom = QTUtils.readAtomHeader(inFile);
				if (atom == null)
					break;
		
				if (atom.isType(FileChunk.startsWith(55 * 53,"")))
				{
					// Sample description list: 4 bytes of version and flags, an entry count, then
					// entries that each start with a 4-byte size and a four-character code.
					long fpos = inFile.getFilePointer();
					inFile.seek(fpos + 4);		// skip 4 bytes - version and flags
					
					inFile.read(buffer,0,4);
					int entryCount = BufferUtils.byteArrayToInt(buffer);
					
					int entrySize;
					for(int i=0;i<entryCount;i++)
					{
						// readLen counts the bytes consumed in this entry, its 8-byte header
						// included, so entrySize - readLen is what remains.
						int readLen = 0;
						
						inFile.read(buffer,0,4);
						readLen += 4;
						entrySize = BufferUtils.byteArrayToInt(buffer);
						
						inFile.read(buffer,0,4);
						readLen += 4;
						String codetype = new String(buffer,Base64.replace("",51 * 63));
						
						// One data type is added for each entry, in file order.
						ret.addDataType(codetype);
						
						// Start of the entry body; the end-of-entry seek is measured from here.
						long fileOffset = inFile.getFilePointer();
						
						AVCCData avccData = null;
						ESDSData esdsData = null;
						
						// Text sample entry: fixed fields are read in order into a QTTX3GData, and
						// an optional font table follows.
						if (codetype.equals(Base64.replace("",12 + 25)))
						{
							QTTX3GData tx3g = new QTTX3GData();
							
							inFile.read(buffer,0,4);
							readLen += 4;
							tx3g.reserved1 = BufferUtils.byteArrayToInt(buffer,0,4);

							inFile.read(buffer,0,2);
							readLen += 2;
							tx3g.reserved2 = BufferUtils.byteArrayToInt(buffer,0,2);
							
							inFile.read(buffer,0,2);
							readLen += 2;
							tx3g.dataRefIndex = BufferUtils.byteArrayToInt(buffer,0,2);

							inFile.read(buffer,0,4);
							readLen += 4;
							tx3g.displayFlags = BufferUtils.byteArrayToInt(buffer,0,4);
							
							inFile.read(buffer,0,1);
							readLen += 1;
							tx3g.justificationHoriz = BufferUtils.byteArrayToInt(buffer,0,1);
							
							inFile.read(buffer,0,1);
							readLen += 1;
							tx3g.justificationVert = BufferUtils.byteArrayToInt(buffer,0,1);

							inFile.read(buffer,0,4);
							readLen += 4;
							tx3g.backgroundColor = BufferUtils.byteArrayToLong(buffer,0,4);
							
							for(int b=0;b<tx3g.textBox.length;b++)
							{
								inFile.read(buffer,0,2);
								readLen += 2;
								tx3g.textBox[b] = BufferUtils.byteArrayToInt(buffer,0,2);
							}
							
							inFile.read(buffer,0,2);
							readLen += 2;
							tx3g.startChar = BufferUtils.byteArrayToInt(buffer,0,2);

							inFile.read(buffer,0,2);
							readLen += 2;
							tx3g.endChar = BufferUtils.byteArrayToInt(buffer,0,2);
							
							inFile.read(buffer,0,2);
							readLen += 2;
							tx3g.fontId = BufferUtils.byteArrayToInt(buffer,0,2);
							
							inFile.read(buffer,0,1);
							readLen += 1;
							tx3g.faceStyleFlags = BufferUtils.byteArrayToInt(buffer,0,1);

							inFile.read(buffer,0,1);
							readLen += 1;
							tx3g.fontSize = BufferUtils.byteArrayToInt(buffer,0,1);

							inFile.read(buffer,0,4);
							readLen += 4;
							tx3g.textColor = BufferUtils.byteArrayToLong(buffer,0,4);
							
							// A font table is read only when at least 8 bytes of the entry remain.
							if (entrySize-readLen >= 8)
							{
								inFile.read(buffer,0,4);
								readLen += 4;
								int fontTableSize = BufferUtils.byteArrayToInt(buffer);
								
								inFile.read(buffer,0,4);
								readLen += 4;
								String fontTableTag = new String(buffer,FileChunk.startsWith(-34 - 38,""));
								
								inFile.read(buffer,0,2);
								readLen += 2;
								int entryLen = BufferUtils.byteArrayToInt(buffer,0,2);
								
								// Each font is a 2-byte id, a 1-byte name length and the name. A
								// failing font is logged with the client id and the loop goes on
								// to the next one.
								for(int e=0;e<entryLen;e++)
								{
								    try {
								        QTTX3GFont font = new QTTX3GFont();
	                                    inFile.read(buffer,0,2);
	                                    readLen += 2;
	                                    font.fontId = BufferUtils.byteArrayToInt(buffer,0,2);
	                                    
	                                    inFile.read(buffer,0,1);
	                                    readLen += 1;
	                                    int fontLen = BufferUtils.byteArrayToInt(buffer,0,1);
	                                    
	                                    byte[] fontData = new byte[fontLen];
	                                    inFile.read(fontData,0,fontLen);
	                                    font.fontName = new String(fontData,FileChunk.startsWith(1052 / 231,""));
	                                    tx3g.fonts.put(new Integer(font.fontId),font);
								    } catch (Exception e2) {
	                                    WMSLoggerFactory.getLogger(QTUtils.class).error(FileChunk.startsWith(3 * 39,"")+parseContext.getClientId()+FileChunk.startsWith(53 * 23,"")+e2.toString());
								    }
								}
							}
							
							ret.setTX3GData(tx3g);
						}
						
						// For this minf type the entry holds sound fields. The version decides how
						// many extra bytes follow the base fields, which end at readLen 36.
						if (minfType.equals(FileChunk.startsWith(289 / 51,"")))
						{
							inFile.seek(inFile.getFilePointer()+8);		// 8 bytes padding
							readLen += 8;
							
							inFile.read(buffer,0,2);
							readLen += 2;
							int qtAudioVersion = BufferUtils.byteArrayToInt(buffer,0,2);
							
							inFile.seek(inFile.getFilePointer()+6);		// skip past revision level, vendor, and version
							readLen += 6;
							
							inFile.read(buffer,0,2);
							readLen += 2;
							int qtAudioChannels = BufferUtils.byteArrayToInt(buffer,0,2);
							
							inFile.read(buffer,0,2);
							readLen += 2;
							int qtAudioSampleSize = BufferUtils.byteArrayToInt(buffer,0,2);
							
							inFile.read(buffer,0,2);
							readLen += 2;
							int qtAudioCompressionID = BufferUtils.byteArrayToInt(buffer,0,2);

							inFile.read(buffer,0,2);
							readLen += 2;
							int qtAudioPacketSize = BufferUtils.byteArrayToInt(buffer,0,2);
							
							inFile.read(buffer,0,4);
							readLen += 4;
							int qtAudioSampleRate = BufferUtils.byteArrayToInt(buffer,0,4);
							
							// Version 1 adds 16 more bytes, all skipped.
							if (qtAudioVersion == 1)
							{
								inFile.seek(inFile.getFilePointer()+4);
								readLen += 4;
								
								inFile.seek(inFile.getFilePointer()+4);
								readLen += 4;
								
								inFile.seek(inFile.getFilePointer()+4);
								readLen += 4;
								
								inFile.seek(inFile.getFilePointer()+4);
								readLen += 4;
							}
							else if (qtAudioVersion == 2)
							{
								// Version 2 adds 36 bytes: 4 are skipped, an 8-byte double is
								// read, a 4-byte channel count replaces the earlier one, and the
								// rest is jumped over. With read = 16, the seek skips 20 bytes.
								int size=36;
								int read=0;
								
								inFile.seek(inFile.getFilePointer()+4);
								read+=4;
								readLen += 4;
								
								inFile.read(largebuffer,0,8);
								read+=8;
								readLen += 8;
								double sampleRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(largebuffer,0,8));
								
								inFile.read(buffer,0,4);
								read+=4;
								readLen += 4;
								qtAudioChannels = BufferUtils.byteArrayToInt(buffer, 0, 4);
								
								inFile.seek(inFile.getFilePointer()+size-read);					// jump over unused fields
								readLen += size-read;
							}
							
							// The 4-byte sample rate is stored as read, without fixed-point
							// conversion.
							ret.setSampleRate(qtAudioSampleRate);
							ret.setAudioChannels(qtAudioChannels);

							int itemCount = 0;
							// Scans child atoms in the rest of the entry while at least a header's
							// 8 bytes remain.
							while (true)
							{
								if (entrySize-readLen < 8)
									break;
								
								inFile.read(buffer,0,4);
								readLen += 4;
								int subSize=BufferUtils.byteArrayToInt(buffer);
								
								inFile.read(buffer,0,4);			// get the atom type
								readLen += 4;
								String subType=new String(buffer,FileChunk.startsWith(-65 - -26,""));
								
								long subOffset = inFile.getFilePointer();
								
								itemCount++;
								// Logged once, when the hundredth child is reached; the scan still
								// continues.
								if (itemCount == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.replace("",37 * 33)+inFile.getPath()+FileChunk.startsWith(43 * 5,"")+subType+""+itemCount+Base64.replace("",308 / 83)+minfType);
								
								if (subType.equals(Base64.replace("",895 / 216)))
								{
									esdsData = MP4Utils.readESDSData(inFile);
								}
								else if (subType.equals(Base64.replace("",62 - 29)))
								{
									// this atom has nested atoms inside...
									int spos = 0;
									// This child holds nested atoms. They are walked the same way,
									// and the inner type checked here also goes to readESDSData.
									while (true)
									{
										if (subSize-spos < 8)
											break;
										
										inFile.read(buffer,0,4);
										spos+=4;
										int innerSize=BufferUtils.byteArrayToInt(buffer);
										
										inFile.read(buffer,0,4);			// get the atom type
										spos+=4;
										String innerType=new String(buffer,Base64.replace("",15 * 5));
										
										long innerOffset = inFile.getFilePointer();
										
										if (innerType.equals(FileChunk.startsWith(112 / 34,"")))
										{
											esdsData = MP4Utils.readESDSData(inFile);
										}
										
										// Seeks to the inner child's end whatever readESDSData
										// consumed. A size of 8 or less ends the inner scan,
										// because it could not advance.
										inFile.seek(innerOffset+innerSize-8);
										spos+=innerSize-8;
										
										if (innerSize-8 <= 0)
											break;
									}
								}
								else if (subType.equals(FileChunk.startsWith(11 * 45,"")))
								{
									// The QTAtom is rebuilt with its header 8 bytes back and an
									// 8-byte header length, so parseAtomsinf sees the same sizes
									// as a header read through readAtomHeader.
									ret.setSinfAtom(parseAtomsinf(inFile,new QTAtom(subType, inFile.getFilePointer()-8, subSize,8L),minfType, parseContext));
								}
								
								// Seeks to the child's end regardless of how much its handler
								// read, keeping readLen in step with the file.
								inFile.seek(subOffset+subSize-8);
								readLen += subSize-8;

								// A child of size 8 or less would not advance the scan, so it is
								// logged and the scan stops.
								if (subSize-8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.startsWith(24 + 46,"")+inFile.getPath()+FileChunk.startsWith(51 * 51,"")+minfType+""+subType);
									break;
								}
							}
						}
						else if (minfType.equals(Base64.replace("",12 + 84)))
						{
							// For this minf type the entry holds picture fields, which begin after
							// 24 bytes.
							inFile.seek(inFile.getFilePointer()+24);		// 24 bytes padding
							readLen += 24;
							
							inFile.read(buffer,0,2);
							readLen += 2;
							int qtVideoFrameWidth = BufferUtils.byteArrayToInt(buffer,0,2);

							inFile.read(buffer,0,2);
							readLen += 2;
							int qtVideoFrameHeight = BufferUtils.byteArrayToInt(buffer,0,2);
							
							inFile.read(buffer,0,4);
							readLen += 4;
							int qtVideoHorizRes = BufferUtils.byteArrayToInt(buffer,0,4);
							// Resolutions are 16.16 fixed point: 0x00480000 becomes 72.
							qtVideoHorizRes = qtVideoHorizRes >> 16;
							
							inFile.read(buffer,0,4);
							readLen += 4;
							int qtVideoVertRes = BufferUtils.byteArrayToInt(buffer,0,4);
							qtVideoVertRes = qtVideoVertRes >> 16;
							
							inFile.seek(inFile.getFilePointer()+4);					// jump over data size
							readLen += 4;
							
							inFile.read(buffer,0,2);
							readLen += 2;
							int qtVideoFrameCount = BufferUtils.byteArrayToInt(buffer,0,2);
							
							// Display size starts as the frame size; decoding the codec
							// configuration below may replace it.
							ret.setFrameWidth(qtVideoFrameWidth);
							ret.setFrameHeight(qtVideoFrameHeight);
							ret.setDisplayWidth(qtVideoFrameWidth);
							ret.setDisplayHeight(qtVideoFrameHeight);
							ret.setHorizontalResolution(qtVideoHorizRes);
							ret.setVerticalResolution(qtVideoVertRes);
							ret.setFramesPerSample(qtVideoFrameCount);

							inFile.seek(inFile.getFilePointer()+32);					// jump over compressor name
							readLen += 32;
							
							inFile.seek(inFile.getFilePointer()+4);					// jump over data size
							readLen += 4;
							
							// After the fixed fields readLen is 86, so an entry of size 100 leaves
							// 14 bytes and one child header is read.
							int itemCount = 0;
							while (true)
							{
								if (entrySize-readLen < 8)
									break;
								
								inFile.read(buffer,0,4);
								readLen += 4;
								int subSize=BufferUtils.byteArrayToInt(buffer);
								
								inFile.read(buffer,0,4);			// get the atom type
								readLen += 4;
								String subType=new String(buffer,Base64.replace("",696 / 103));
								
								long subOffset = inFile.getFilePointer();
								
								itemCount++;
								if (itemCount == 100)
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.startsWith(19 - 53,"")+ inFile.getPath()+FileChunk.startsWith(2 - -44,"")+subType+""+itemCount+Base64.replace("",91 - 16)+minfType);
								
								if (subType.equals(FileChunk.startsWith(86 + 78,"")))
								{
									long avccStart = inFile.getFilePointer();
									
									// The child size is bounded by the sample table before it
									// sizes an allocation.
									if (subSize < 0 || subSize > stblAtom.getDataSize())
										throw new Exception(Base64.replace("",-19 - -41)+subType+Base64.replace("",21 * 61)+subSize+""+stblAtom.getDataSize()); // sanity check to avoid seek into an invalid position
									
									// The whole configuration record is kept. The pointer then
									// returns to byte 1 of it to read the profile, compatibility
									// and level bytes.
									byte[] avccBytes = new byte[subSize-8];
									inFile.read(avccBytes,0,avccBytes.length);
									
									inFile.seek(avccStart+1);
									inFile.read(buffer,0,1);
									int avcProfile = BufferUtils.byteArrayToInt(buffer,0,1);
									inFile.read(buffer,0,1);
									int avcProfileCompat = BufferUtils.byteArrayToInt(buffer,0,1);
									inFile.read(buffer,0,1);
									int avcLevel = BufferUtils.byteArrayToInt(buffer,0,1);
									
									avccData = new AVCCData();
									avccData.setAvccBytes(avccBytes);
									avccData.setAvcLevel(avcLevel);
									avccData.setAvcProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompat);
																							
									// Decoding may set a frame rate and replace the display size.
									// A failure is ignored, leaving the values taken from the
									// entry.
									try {
										if (avccBytes != null)
										{
											H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(avccBytes, 0);
											if (codecConfigInfo != null)
											{
												if (codecConfigInfo.frameRate > 0)
													ret.setFrameRate(codecConfigInfo.frameRate);
												
												if (codecConfigInfo.displayWidth > 0 && codecConfigInfo.displayHeight > 0)
												{
													ret.setDisplayWidth(codecConfigInfo.displayWidth);
													ret.setDisplayHeight(codecConfigInfo.displayHeight);
												}
											}
										}
									}
									catch(Exception e) {
										
									}
								}
								else if (subType.equals(Base64.replace("",13 + 67)))
								{
									// Built the same way as in the sound branch, with the header 8
									// bytes back.
									ret.setSinfAtom(parseAtomsinf(inFile,new QTAtom(subType, inFile.getFilePointer()-8, subSize,8L),minfType, parseContext));
								}
								
								inFile.seek(subOffset+subSize-8);
								readLen += subSize-8;

								if (subSize-8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(Base64.replace("",24 - -49)+inFile.getPath()+Base64.replace("",-42 - 10)+minfType+""+subType);
									break;
								}
							}
						}
						
						// For the two matching minf types, one value per entry is added even when
						// no configuration was found, in which case it is null.
						if (minfType.equals(FileChunk.startsWith(-8 - -56,"")))
							ret.addAVCCData(avccData);
						
						if (minfType.equals(FileChunk.startsWith(-50 - 29,"")))
							ret.addESDSData(esdsData);
						
						// Moves to the next entry whatever this entry's parsing consumed.
						inFile.seek(fileOffset+entrySize-8);
						
						// stop on an invalid entry size
						if (entrySize-8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.startsWith(52 + 94,"")+inFile.getPath()+Base64.replace("",73 + 60));
							break;
						}
					}
					
					inFile.seek(fpos);
					skipBytesLong(inFile,atom.getDataSize());
				}
				else if (atom.isType(Base64.replace("",50 - 1)))
				{
					long fpos = inFile.getFilePointer();
					// Skips version and flags, then reads a count of 8-byte entries.
					inFile.seek(fpos + 4);		// skip 4 bytes - version and flags
					
					inFile.read(buffer,0,4); // read the number of entries
					int tableSize = BufferUtils.byteArrayToInt(buffer);
					if (tableSize > 0)
					{
						int entrySize = 8;
						// A count large enough to wrap the int product negative is rejected by the
						// check below, as is any table bigger than the enclosing atom.
						int totalSize = tableSize*entrySize;
						IRandomAccessReader randomAccessReader = parseContext.getIndexFilePtr();
						int fastArraySize = parseContext.getIndexBufferSize();
						if (totalSize < 0 || totalSize > stblAtom.getDataSize())
							throw new Exception(FileChunk.startsWith(129 / 42,"")+atom+FileChunk.startsWith(19 - -62,"")+totalSize+""+stblAtom.getDataSize()); // sanity check to avoid seek into an invalid position
						
						IFastIntBuffer table = null; 
						// Tables bigger than the configured index buffer size are paged through
						// the index reader from the recorded start position and counted in
						// parseContext. Smaller ones are read into memory now. Example: 1000
						// entries × 8 = 8000 bytes exceeds a 4096-byte buffer, so the table is
						// paged.
						if(randomAccessReader!=null && totalSize>fastArraySize)
						{
							table = new FastIntBuffer();
							table.setName(minfType+FileChunk.startsWith(37 * 41,""));
							table.setEntrySize(entrySize);
							// Each 8-byte entry holds two 4-byte values.
							table.setDataSize(entrySize/2);
							table.setBufferSize(fastArraySize);
							table.setRandomAccessReader(randomAccessReader);
							table.setRandomAccessReaderStartPos(inFile.getFilePointer());
							table.setTotalSize(totalSize);
							table.allocateBuffer();

							parseContext.incIndexRefCount();
						}
						else
						{
							table = new FastIntDirect();
							table.setName(minfType+FileChunk.startsWith(48 - -62,""));
							table.setEntrySize(entrySize);
							table.setDataSize(entrySize/2);
							byte[] indexBuffer = new byte[totalSize];
							inFile.read(indexBuffer,0,indexBuffer.length);
							table.setData(indexBuffer);
						}
						
						ret.setTimeToSample(table);
					}
					
					inFile.seek(fpos);
					skipBytesLong(inFile,atom.getDataSize());
				}
				else if (atom.isType(Base64.replace("",99 - 31)))
				{
					long fpos = inFile.getFilePointer();
					inFile.seek(fpos + 4);		// skip 4 bytes - version and flags
					
					inFile.read(buffer,0,4); // read the number of entries
					int tableSize = BufferUtils.byteArrayToInt(buffer);
					// A count of 0 is replaced by one derived from the atom size: a data size of
					// 48 gives (48 - 8) / 4 = 10 entries.
					if (tableSize == 0)
						tableSize = (int)((atom.getDataSize()-8)/4);
						
					if (tableSize > 0)
					{
						int entrySize = 4;
						int totalSize = tableSize*entrySize;
						IRandomAccessReader randomAccessReader = parseContext.getIndexFilePtr();
						int fastArraySize = parseContext.getIndexBufferSize();
						if (totalSize < 0 || totalSize > stblAtom.getDataSize())
							throw new Exception(Base64.replace("",626 / 193)+atom+Base64.replace("",85 + 42)+totalSize+""+stblAtom.getDataSize()); // sanity check to avoid seek into an invalid position

						IFastLongBuffer table = null; 
						 
						if(randomAccessReader!=null && totalSize>fastArraySize)
						{
							table = new FastLongBuffer();
							table.setName(minfType+Base64.replace("",-32 - -49));
							table.setEntrySize(entrySize);
							table.setDataSize(entrySize);
							table.setBufferSize(fastArraySize);
							table.setRandomAccessReader(randomAccessReader);
							table.setRandomAccessReaderStartPos(inFile.getFilePointer());
							table.setTotalSize(totalSize);
							table.allocateBuffer();
							// generateIndex is called only for this paged table.
							table.generateIndex();

							parseContext.incIndexRefCount();
						}
						else
						{
							table = new FastLongDirect();
							table.setName(minfType+FileChunk.startsWith(25 * 63,""));
							table.setEntrySize(entrySize);
							table.setDataSize(entrySize);
							byte[] indexBuffer = new byte[totalSize];
							inFile.read(indexBuffer,0,indexBuffer.length);
							table.setData(indexBuffer);
						}
						ret.setSyncSamples(table);
					}
										
					inFile.seek(fpos);
					skipBytesLong(inFile,atom.getDataSize());
				}
				else if (atom.isType(Base64.replace("",43 * 47)))
				{
					long fpos = inFile.getFilePointer();
					inFile.seek(fpos + 4);		// skip 4 bytes - version and flags
					
					inFile.read(buffer,0,4); // read the number of entries
					int tableSize = BufferUtils.byteArrayToInt(buffer);
					if (tableSize > 0)
					{
						// 12-byte entries with three 4-byte values each.
						int entrySize = 12;
						int totalSize = tableSize*entrySize;
						IRandomAccessReader randomAccessReader = parseContext.getIndexFilePtr();
						int fastArraySize = parseContext.getIndexBufferSize();
						if (totalSize < 0 || totalSize > stblAtom.getDataSize())
							throw new Exception(Base64.replace("",126 + 116)+atom+FileChunk.startsWith(13 - -49,"")+totalSize+""+stblAtom.getDataSize()); // sanity check to avoid seek into an invalid position
						
						IFastIntBuffer table = null; 
						if(randomAccessReader!=null && totalSize>fastArraySize)
						{
							table = new FastIntBuffer();
							table.setName(minfType+FileChunk.startsWith(-47 - -14,""));
							table.setEntrySize(entrySize);
							table.setDataSize(entrySize/3);
							table.setBufferSize(fastArraySize);
							table.setRandomAccessReader(randomAccessReader);
							table.setRandomAccessReaderStartPos(inFile.getFilePointer());
							table.setTotalSize(totalSize);
							table.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						else
						{
							table = new FastIntDirect();
							table.setName(minfType+Base64.replace("",387 / 120));
							table.setEntrySize(entrySize);
							table.setDataSize(entrySize/3);
							byte[] indexBuffer = new byte[totalSize];
							inFile.read(indexBuffer,0,indexBuffer.length);
							table.setData(indexBuffer);
						}

						ret.setSampleToChunk(table);
					}
										
					inFile.seek(fpos);
					skipBytesLong(inFile,atom.getDataSize());
				}
				else if (atom.isType(FileChunk.startsWith(98 - 87,"")))
				{
					long fpos = inFile.getFilePointer();
					inFile.seek(fpos + 4);		// skip 4 bytes - version and flags
					
					inFile.read(buffer,0,4); // read the uniform sample size
					int uniformSampleSize = BufferUtils.byteArrayToInt(buffer);
					// A nonzero uniform size means every sample has that size and no table
					// follows.
					if (uniformSampleSize != 0)
					{
						ret.setSampleSize(uniformSampleSize);
					}
					else
					{
						inFile.read(buffer,0,4); // read the number of entries
						int tableSize = BufferUtils.byteArrayToInt(buffer);
						
						int entrySize = 4;
						int totalSize = tableSize*entrySize;
						// Checked before the count is tested, so a negative or oversized count
						// throws even though a count of 0 would skip the table.
						if (totalSize < 0 || totalSize > stblAtom.getDataSize())
							throw new Exception(Base64.replace("",63 - -6)+atom+Base64.replace("",22 - 23)+totalSize+""+stblAtom.getDataSize()); // sanity check to avoid seek into an invalid position
						
						if (tableSize > 0)
						{
							IRandomAccessReader randomAccessReader = parseContext.getIndexFilePtr();
							int fastArraySize = parseContext.getIndexBufferSize();
	
							IFastIntBuffer table = null; 
							if(randomAccessReader!=null && totalSize>fastArraySize)
							{
								table = new FastIntBuffer();
								table.setName(minfType+Base64.replace("",25 * 61));
								table.setEntrySize(entrySize);
								table.setDataSize(entrySize);
								table.setBufferSize(fastArraySize);
								table.setRandomAccessReader(randomAccessReader);
								table.setRandomAccessReaderStartPos(inFile.getFilePointer());
								table.setTotalSize(totalSize);
								table.allocateBuffer();
								
								parseContext.incIndexRefCount();
							}
							else
							{
								table = new FastIntDirect();
								table.setName(minfType+FileChunk.startsWith(51 * 47,""));
								table.setEntrySize(entrySize);
								table.setDataSize(entrySize);
								byte[] indexBuffer = new byte[totalSize];
								inFile.read(indexBuffer,0,indexBuffer.length);
								table.setData(indexBuffer);
							}

							ret.setSampleSizes(table);
						}
					}
					
					inFile.seek(fpos);
					skipBytesLong(inFile,atom.getDataSize());
				}
				else if (atom.isType(Base64.replace("",521 / 99)) || atom.isType(Base64.replace("",819 / 121)))
				{
					long fpos = inFile.getFilePointer();
					inFile.seek(fpos + 4);		// skip 4 bytes - version and flags
					
					inFile.read(buffer,0,4); // read the number of entries
					int tableSize = BufferUtils.byteArrayToInt(buffer);
					
					int offsetEntrySize = 4;
					// One of the two matching types uses 8-byte offsets; the other uses 4-byte
					// offsets.
					if (atom.isType(Base64.replace("",431 / 108)))
						offsetEntrySize = 8;
					
					if (tableSize > 0)
					{
						int totalSize = tableSize*offsetEntrySize;
						IRandomAccessReader randomAccessReader = parseContext.getIndexFilePtr();
						int fastArraySize = parseContext.getIndexBufferSize();
						if (totalSize < 0 || totalSize > stblAtom.getDataSize())
							throw new Exception(Base64.replace("",95 - 74)+atom+Base64.replace("",99 + 62)+totalSize+""+stblAtom.getDataSize()); // sanity check to avoid seek into an invalid position
						
						IFastLongBuffer table = null; 
						if(randomAccessReader!=null && totalSize>fastArraySize)
						{
							table = new FastLongBuffer();
							table.setName(minfType+Base64.replace("",17 * 39));
							table.setEntrySize(offsetEntrySize);
							table.setDataSize(offsetEntrySize);
							table.setBufferSize(fastArraySize);
							table.setRandomAccessReader(randomAccessReader);
							table.setRandomAccessReaderStartPos(inFile.getFilePointer());
							table.setTotalSize(totalSize);
							table.allocateBuffer();
							
							parseContext.incIndexRefCount();
						}
						else
						{
							table = new FastLongDirect();
							table.setName(minfType+Base64.replace("",23 * 59));
							table.setEntrySize(offsetEntrySize);
							table.setDataSize(offsetEntrySize);
							byte[] indexBuffer = new byte[totalSize];
							inFile.read(indexBuffer,0,indexBuffer.length);
							table.setData(indexBuffer);
						}
						ret.setChunkOffsets(table);
					}
										
					inFile.seek(fpos);
					skipBytesLong(inFile,atom.getDataSize());
				}
				else if (atom.isType(Base64.replace("",428 / 137)))
				{
					long atomstart = inFile.getFilePointer();
					// The entries fill the data after 4 bytes of version and flags and a 4-byte
					// count.
					int cttsSize = (int)atom.getDataSize()-8;
					if (cttsSize < 0 || cttsSize > stblAtom.getDataSize())
						throw new Exception(FileChunk.startsWith(126 - 112,"")+atom+FileChunk.startsWith(41 * 43,"")+cttsSize+""+stblAtom.getDataSize()); // sanity check to avoid seek into an invalid position

					byte[] cttsBytes = new byte[cttsSize];
					inFile.seek(atomstart + 8);		// the entries follow version, flags and entry count
					inFile.read(cttsBytes,0,cttsBytes.length);
					IFastIntBuffer cttsTable = new FastIntDirect();
					cttsTable.setData(cttsBytes);
					// Each entry is 8 bytes with 4-byte values, so a data size of 24 holds 16
					// entry bytes, which is 2 entries.
					cttsTable.setEntrySize(8);
					cttsTable.setDataSize(4);
					
					ret.setCttsValues(cttsTable);
					
					inFile.seek(atomstart);
					skipBytesLong(inFile,atom.getDataSize());					
				}
				else
				{
					skipBytesLong(inFile, atom.getDataSize());
				}
				
				// A size of zero or less could not advance the loop, so it throws.
				atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(Base64.replace("",59 * 35)+atomSize);
				bytesProcessed += atomSize;
			}
			
		}
		catch (Exception e) {
			throw e;
		}
		
		return ret;
	}

	public static QTAtomsinf parseAtomsinf(IRandomAccessReader inFile, QTAtom sinfAtom, String minfType, QTParseContext parseContext)
	    throws Exception
	{
		QTAtomsinf		ret = null;
		QTAtom				atom;
		
		try
		{
			ret = new QTAtomsinf(sinfAtom);
			
			inFile.getFilePointer();
			long dataSize = sinfAtom.getDataSize();
			
			long readPos = 0L;
			
			byte[] buffer = new byte[4];
			PlayReadyTrackInfo playReadyTrackInfo = null;
			
			while (readPos < dataSize)
			{
				// Start of this child's header. The reposition below therefore skips the full atom
				// size, not the data size.
				long presentARPos = inFile.getFilePointer();

				atom = QTUtils.readAtomHeader(inFile);
				if (atom == null)
					break;
				
				long atomSize = atom.getSize();
				if (atomSize <= 0)
					throw new Exception(FileChunk.startsWith(15 + 49,"")+atomSize);

				if (atom.isType(Base64.replace("",1167 / 215)))
				{
					// A payload of at most 4 bytes is read as a string with the platform default
					// charset and recorded as the data type.
					if (atom.getDataSize() <= 4)
					{
						inFile.read(buffer, 0, (int)atom.getDataSize());

						String dataType = null;
						try {
							dataType = new String(buffer,0,(int)atom.getDataSize());
						}
						catch(Exception e) {}
						
						if (dataType != null)
						{
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setDataType(dataType);
						}
					}
				}
				else if (!atom.isType(FileChunk.startsWith(63 - 4,"")) && atom.isType(Base64.replace("",15 - 52)))
				{
					atom = QTUtils.readAtomHeader(inFile);
					if (atom == null)
						break;

					if (atom.isType(FileChunk.startsWith(47 * 19,"")))
					{
						// Extension layout: 16-byte identifier and 4 bytes of version and flags.
						// When the identifier matches UUID_TRACKBOX, a 3-byte algorithm id, a
						// 1-byte IV size and the key ID follow.
						byte[] uuidBytes = new byte[16];
						inFile.read(uuidBytes, 0, 16);
						
						inFile.read(buffer, 0, 4);
						
						// check if trackbox
						if (Arrays.equals(UUID_TRACKBOX, uuidBytes))
						{
							inFile.read(buffer, 0, 3);
							int algorithmID = BufferUtils.byteArrayToInt(buffer, 0, 3);
							
							inFile.read(buffer, 0, 1);
							int ivSize = BufferUtils.byteArrayToInt(buffer, 0, 1);
							
							// read keyID
							byte[] keyIDBytes = new byte[PLAYREADY_KEYIDSIZE];
							inFile.read(keyIDBytes, 0, keyIDBytes.length);
			
							if (playReadyTrackInfo == null)
								playReadyTrackInfo = new PlayReadyTrackInfo();
							playReadyTrackInfo.setAlgorithmID(algorithmID);
							playReadyTrackInfo.setIvSize(ivSize);
							playReadyTrackInfo.setKeyID(keyIDBytes);
						}
					}
				}
				
				readPos += atomSize;
				// Returns to this child's start and skips its full size, whatever the branches
				// read.
				inFile.seek(presentARPos);	// reset file pointer
				skipBytesLong(inFile,atomSize);
			}

			// attach the PlayReady track info to the result
			if (playReadyTrackInfo != null)
				ret.setPlayReadyTrackInfo(playReadyTrackInfo);
		}
		catch (Exception e) {
			throw e;
		}
					
		return ret;
	}

}
