/*
 * Models one QuickTime-style track atom. It holds the media, user data and header atoms that
 * callers attach through the setters, an ordered list of edit list entries, and a map from sample
 * position to PlayReady index record. getPlayReadySampleInfo finds a sample's encryption data by
 * locating the record at or before the position and walking that record's packed per-sample
 * entries in the file. A cursor made of currentKey, currentFilePos and currentIndex lets calls in
 * sequence carry on from the previous entry instead of searching the map again. Language names
 * come either from a lookup table or from a packed three-letter code.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	// table indexed by small (unpacked) language codes
	static String[] languageNames = {FileChunk.startsWith(571 / 102, ""), Base64.replace("", 110 - 99),
		FileChunk.startsWith(-64 + 110, ""), Base64.replace("", 3 + 98),
		FileChunk.startsWith(85 + 110, ""), FileChunk.startsWith(833 / 123, ""),
		Base64.replace("", 53 * 11), FileChunk.startsWith(31 * 29, ""), Base64.replace("", 1047 / 199),
		Base64.replace("", 49 * 11), Base64.replace("", 5 - 46), Base64.replace("", -10 + 86),
		FileChunk.startsWith(43 - 4, ""), Base64.replace("", 54 + 4), FileChunk.startsWith(51 * 27, ""),
		FileChunk.startsWith(-29 - 60, ""), FileChunk.startsWith(225 / 54, ""), Base64.replace("", 3 + 30),
		FileChunk.startsWith(-48 - 4, ""), Base64.replace("", 45 * 49), Base64.replace("", 347 / 112),
		Base64.replace("", 118 - 62), Base64.replace("", 42 - -45), Base64.replace("", 62 - 44),
		Base64.replace("", 49 * 31), Base64.replace("", 120 + 116), Base64.replace("", 11 * 7),
		Base64.replace("", -62 - -29), Base64.replace("", -37 - -64), "",
		FileChunk.startsWith(-36 - -31, ""), "", FileChunk.startsWith(9 * 13, ""),
		FileChunk.startsWith(51 + 54, ""), "", Base64.replace("", 17 + 50), Base64.replace("", 63 * 9),
		Base64.replace("", 61 * 53), Base64.replace("", 920 / 200), Base64.replace("", 1478 / 216),
		FileChunk.startsWith(636 / 199, ""), FileChunk.startsWith(9 * 25, ""),
		FileChunk.startsWith(724 / 147, ""), FileChunk.startsWith(35 * 43, ""),
		FileChunk.startsWith(61 - 33, ""), FileChunk.startsWith(415 / 124, ""),
		Base64.replace("", -63 - 20), Base64.replace("", -26 - 60), Base64.replace("", -14 - 22),
		FileChunk.startsWith(1350 / 248, ""), Base64.replace("", 11 * 3), Base64.replace("", 27 + 72),
		Base64.replace("", -42 - -19), Base64.replace("", 460 / 90), Base64.replace("", -60 - -4),
		FileChunk.startsWith(34 - -46, ""), FileChunk.startsWith(18 - 27, ""),
		Base64.replace("", 1268 / 235), "", Base64.replace("", -24 - -43), Base64.replace("", -15 - -36),
		Base64.replace("", 46 - -6), Base64.replace("", 170 / 32), Base64.replace("", 13 * 7),
		FileChunk.startsWith(-2 - 63, ""), Base64.replace("", 53 * 37), Base64.replace("", 14 + 33),
		Base64.replace("", 623 / 171), FileChunk.startsWith(65 + 68, ""), FileChunk.startsWith(7 + 60, ""),
		FileChunk.startsWith(17 * 37, ""), FileChunk.startsWith(51 * 23, ""), Base64.replace("", 78 - 65),
		FileChunk.startsWith(41 - -12, ""), Base64.replace("", 35 * 63),
		FileChunk.startsWith(-34 - -37, ""), "", FileChunk.startsWith(31 * 11, ""),
		Base64.replace("", 525 / 155), FileChunk.startsWith(39 - 6, ""), FileChunk.startsWith(16 + 75, ""),
		FileChunk.startsWith(-1 - -18, ""), FileChunk.startsWith(193 / 38, ""),
		FileChunk.startsWith(11 * 25, ""), Base64.replace("", 119 - 91), FileChunk.startsWith(32 + 39, ""),
		Base64.replace("", 49 * 21), Base64.replace("", 1 + 36), Base64.replace("", 122 + 2),
		Base64.replace("", 270 / 82), "", Base64.replace("", 9 * 57), "",
		FileChunk.startsWith(37 - 28, ""), Base64.replace("", 705 / 126), "", "", "", "", "", "", "", "", "",
		"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
		FileChunk.startsWith(251 / 67, ""), FileChunk.startsWith(-17 - 39, ""),
		Base64.replace("", 28 - -19), Base64.replace("", 95 + 100), Base64.replace("", 20 + 1),
		Base64.replace("", 721 / 147), Base64.replace("", -49 - 20),
		FileChunk.startsWith(-20 - -61, ""), FileChunk.startsWith(43 + 110, ""),
		FileChunk.startsWith(407 / 90, ""), FileChunk.startsWith(391 / 80, "")};
	
	/**
	 * Attached by the parser through the setters. getMinfType, isVideo, isAudio and getLanguageStr
	 * read through mdiaAtom, and getTrackId reads through tkhdAtom.
	 */
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Index records keyed by the position of the first sample each covers. TreeMap ordering lets
	 * getPlayReadySampleInfo find the nearest record at or below a position.
	 */
	private TreeMap<Long,PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long,PlayReadySampleIndex>();
	
	private int trackId = 0;
	private int trackIndex = 0;
	
	/**
	 * Kept in the order addEditListEntry is called.
	 */
	private List<QTEditListEntry> editListEntries = new ArrayList<QTEditListEntry>(); 
	
    /**
     * Read cursor: the next sample position expected, its file offset and the record it belongs
     * to. They hold -1, -1 and null when no walk is in progress, which resetSampleState restores.
     */
    private long currentKey = -1;
    private long currentFilePos = -1;
    private PlayReadySampleIndex currentIndex = null;
	
	public QTAtomtrak(String type, long offset, long size, long dataOffset)
	{
		super(type, offset, size, dataOffset);
	}

	public QTAtomtrak(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public QTAtommdia getMdiaAtom()
	{
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom)
	{
		this.mdiaAtom = mdiaAtom;
	}

	public void addEditListEntry(QTEditListEntry editListEntry)
	{
		editListEntries.add(editListEntry);
	}
	
	/**
	 * Without a media atom this returns a fixed fallback string, which isVideo and isAudio then
	 * test against the type lists.
	 */
	public String getMinfType()
	{
		if (mdiaAtom != null)
			return mdiaAtom.getMinfType();
		return Base64.replace("", 805 / 170);
	}

	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	public boolean isVideo()
	{
		return Arrays.asList(QTAtommoov.MINFTYPES_VIDEO).contains(getMinfType());
	}
	
	public boolean isAudio()
	{
		return Arrays.asList(QTAtommoov.MINFTYPES_AUDIO).contains(getMinfType());
	}
	
	public QTAtomtkhd getTkhdAtom()
	{
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom)
	{
		this.tkhdAtom = tkhdAtom;
	}

	/**
	 * Returns -1 when no header atom has been attached.
	 */
	public long getTrackId()
	{
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}	

	public void setTrackId(int trackId)
	{
		this.trackId = trackId;
	}

	public int getTrackIndex()
	{
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex)
	{
		this.trackIndex = trackIndex;
	}

    /**
     * Recreates the map if it is null. A second record for the same position replaces the first.
     */
    public void addPlayReadyIndex(long position,PlayReadySampleIndex playReadyIndex)
    {
    	if (playReadyIndexes == null)
    		playReadyIndexes = new TreeMap<Long,PlayReadySampleIndex>();    	
    	playReadyIndexes.put(new Long(position),playReadyIndex);
    }

    /**
     * Clearing the cursor makes the next call search the map again rather than continue a walk.
     */
    private final void resetSampleState()
    {
    	currentKey = -1;
    	currentFilePos = -1;
    	currentIndex = null;
    }
    
    /**
     * True only when at least one index record has been added.
     */
    public boolean isPlayReadySampleInfo()
    {
    	if (playReadyIndexes == null)
    		return false;
    	
    	if (playReadyIndexes.size() <= 0)
    		return false;

    	return true;
    }
    
    /**
     * Returns the IV and subsample layout for one sample position. It returns null when no records
     * exist, when the position cannot be located, or when reading fails before the result is
     * built. If position equals currentKey the cursor is reused, so reading positions n, n+1, n+2
     * in order reads each entry once. Any other position starts a map search and a walk from the
     * start of the chosen record.
     */
    public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader randomAccessReader,long position)
    {
    	if (playReadyIndexes == null)
    		return null;
    	
    	if (playReadyIndexes.size() <= 0)
    		return null;
    	
    	PlayReadySampleInfo sampleInfo = null;

    	try
    	{
    		// Four bytes hold both the 2-byte counts and clear sizes and the 4-byte encrypted
    		// sizes.
    		byte[] tmpBuffer = new byte[4];
    		
	    	if (position != currentKey)
	    	{
		    	long tmpKey = -1L;
		    	PlayReadySampleIndex tmpIndex = null;
		    	// The search first tries a record that starts exactly at position, then the
		    	// closest one before it. If position precedes every key, the first record is
		    	// taken, but its key is already above position, so the walk can never match it and
		    	// the warning path runs.
		    	SortedMap<Long,PlayReadySampleIndex> sortedMap = playReadyIndexes.tailMap(new Long(position));
		    	if (sortedMap.size() > 0 && sortedMap.firstKey().longValue() == position)
		    	{
		    		tmpKey = sortedMap.firstKey().longValue();
		    		tmpIndex = sortedMap.get(sortedMap.firstKey());
		    	}
				else
				{
					sortedMap = playReadyIndexes.headMap(new Long(position));
					if (sortedMap.size() > 0)
					{
			    		tmpKey = sortedMap.lastKey().longValue();
			    		tmpIndex = sortedMap.get(sortedMap.lastKey());
					}
					else
					{
			    		tmpKey = playReadyIndexes.firstKey().longValue();
			    		tmpIndex = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}	
				
				// Now search for the sample starting from the found index record
		    	if (tmpIndex != null)
				{
		    		currentKey = tmpKey;
		    		currentIndex = tmpIndex;
			    	currentFilePos = currentIndex.getFilePos();
			    	
					int flags = currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();
					
	    			long totalOffset = 0;
	    			// Each entry is ivSize IV bytes, then, when flag 0x02 is set, a 2-byte
	    			// subsample count followed by 6 bytes per subsample. Example: ivSize 8 with a
	    			// count of 3 takes 8 + 2 + 3*6 = 28 bytes, so going from key 100 to position
	    			// 102 adds two such entries to totalOffset.
	    			randomAccessReader.seek(currentFilePos);
					
					while (currentKey != position)
					{
						// IV
						totalOffset += ivSize;
						randomAccessReader.seek(currentFilePos + totalOffset);						

						// Subsample list
						if ((flags & 0x02) == 0x02)
						{
			    			randomAccessReader.read(tmpBuffer, 0, 2);
			    	    	int subSampleCount = BufferUtils.byteArrayToInt(tmpBuffer, 0, 2);
							
			    	    	// Sub sample bytes
							totalOffset += 2 + (subSampleCount * 6);
						}
						
						// Move the file pointer to the end of Sub Sample ranges. This is where the next sequence should start. (in case we need it)
						randomAccessReader.seek(currentFilePos + totalOffset);						
						
						// The walk stops once it reaches the record's end (filePos + size).
						// currentKey is then left short of position, and the lookup ends in the
						// warning.
						if (randomAccessReader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
							break;
						
						currentKey++;
					}
					
					// Points the cursor at the entry for position, or at the record end after a
					// break.
					currentFilePos += totalOffset;
				}
	    	}
	    	
	    	// Reached both after a fresh search and when the cursor already sat on position from
	    	// the previous call.
	    	if (position == currentKey)
	    	{
	    		// Sample info
	    		sampleInfo = new PlayReadySampleInfo();
	    		sampleInfo.algorithmID = currentIndex.getAlgorithmID();
	        	sampleInfo.isLocalKeyId = currentIndex.isLocalKeyId();
	        	sampleInfo.ivSize = currentIndex.getIvSize();
	        	sampleInfo.keyID = currentIndex.getKeyID();
	        	
	        	// IV
	        	sampleInfo.iv = new byte[sampleInfo.ivSize];
    			// Reading the IV leaves the pointer on the subsample count, so the reads below
    			// follow file order without seeking.
    			randomAccessReader.seek(currentFilePos);
    			randomAccessReader.read(sampleInfo.iv, 0, sampleInfo.iv.length);
	        	
	        	int flags = currentIndex.getFlags();
	        	
				// Subsample list
				if ((flags & 0x02) == 0x02)
				{
	    			randomAccessReader.read(tmpBuffer, 0, 2);
	    	    	int subSampleCount = BufferUtils.byteArrayToInt(tmpBuffer, 0, 2);
	    	    	// A count of zero leaves subSample unassigned.
	    	    	if (subSampleCount > 0)
	    	    		sampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
					
					// Sub sample bytes
	    	        for (int i = 0; i < subSampleCount; i++)
	    	        {
	    	        	sampleInfo.subSample[i] = new PlayReadySubSampleInfo();
	        			randomAccessReader.read(tmpBuffer, 0, 2);
		    			sampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(tmpBuffer, 0, 2);

		    			randomAccessReader.read(tmpBuffer, 0, 4);
		    			sampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(tmpBuffer, 0, 4);
	    	        }
				}
       			
    			// When the record is exhausted, the cursor is cleared. Otherwise it moves to the
    			// next entry, so a call for position + 1 reads straight on.
    			if (randomAccessReader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
    				resetSampleState();
    			else
    			{
        			currentFilePos = randomAccessReader.getFilePointer();
    				currentKey++;
    			}
	    	}
	    	else
	    	{
				// No entry matched. Clearing the cursor forces a fresh search next time, and null
				// is returned.
				WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(Base64.replace("", 39 * 47)+position+Base64.replace("", 7 * 47));   		
		    	resetSampleState();
			}
    	}
    	catch(Exception e)
    	{
			// The exception is logged and not rethrown, and the cursor is left as it was. The
			// result is whatever sampleInfo held when the exception occurred.
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(Base64.replace("", -17 - -61)+e.toString());   		
    		e.printStackTrace();
    	}

		return sampleInfo;
    }

    /**
     * A media atom must be set. Codes up to 0x8A are table indexes. Larger codes are three 5-bit
     * letters, highest field first, each added to 0x60. Example: 0x15C7 splits into 5, 14 and 7,
     * giving bytes 0x65, 0x6E and 0x67, which read as "eng".
     */
    public String getLanguageStr()
    {
    	String code = "";
    	int langCode = getMdiaAtom().getLanguage();
    	if (langCode <= 0x8A)
    	{
    		if (langCode < languageNames.length)
    			code = languageNames[langCode];
    	}
    	else
    	{
    		// packed code: three 5-bit characters offset from 0x60
    		byte[] b = new byte[3];
    		// Filling from index 2 downward consumes the lowest 5 bits first, so the last letter
    		// comes from the low bits.
    		for (int i=2;i>=0;i--)
    		{
    			b[i] = (byte)(0x60 + (langCode & 0x1F));
    			langCode >>= 5;
    		}
    		code = new String(b);
    	}

    	return code;
    }
}
