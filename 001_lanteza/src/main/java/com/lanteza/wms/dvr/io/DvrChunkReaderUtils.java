/*
 * Loads a DVR chunk file into memory and turns its bytes into a DvrChunk. The reader either comes
 * from the caller or, through loadChunkBytes, is built by DvrChunkReaderFactory from the class
 * named in the stream store's properties. readChunkFile then opens it, reads the whole length in
 * one call and closes it. retrieveChunk keeps the raw bytes, parses them into an atom tree and,
 * when a named top-level atom is present, fills the header fields and codec info from its two
 * GUID-tagged children. Failures are logged and come back as null or as a partly filled chunk.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> thisClass = DvrChunkReaderUtils.class;

	// load bytes from chunk file name -----------------------------------------
	private static byte[] loadChunkBytes(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkFileName)
	{
		// Builds a fresh reader on each call with a null stream, so no I/O performance counters
		// are attached; returns null when no reader could be built or the read came up short.
		byte[] chunkBytes = null;
		
		try
		{
			String appInstanceContextStr = appInstance.getContextStr();
			String chunkReaderClassDefault = FileChunk.startsWith(936 / 187, "");
			
			// The reader class comes from the store's properties, with chunkReaderClassDefault
			// used when the property gives nothing.
			String chunkReaderClass = streamStore.getProperties().getPropertyStr(Base64.replace("", 33 * 29), chunkReaderClassDefault);
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, chunkReaderClass, streamStore.getFileSystem(), chunkFileName);
			if (chunkReader == null)
			{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(Base64.replace("", 85 + 22), 
						Base64.replace("", 733 / 169),
						appInstanceContextStr, 
						chunkReaderClass));
				return null;
			}

			chunkBytes = readChunkFile(chunkReader);
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.replace("", 53 * 23), Base64.replace("", 21 + 61), chunkFileName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.replace("", 17 * 43), FileChunk.startsWith(302 / 51, ""), chunkFileName), e);
			e.printStackTrace();
		}
		
		return chunkBytes;
	}

	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		byte[] chunkBytes = null;
		// A null reader is logged and rejected before any I/O is attempted.
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.replace("", 73 + 113), 
					FileChunk.startsWith(-14 - -42, "")));
			return null;
			
		}
		
	    String mediaName = chunkReader.getMediaName();
	    
	    // read
		try
		{
	    	
		    // open
	    	chunkReader.open();
	    	chunkBytes = new byte[(int)chunkReader.length()];

	    	// Only one read call is made, and a result shorter than the buffer counts as failure
	    	// rather than being retried; for example, a length of 1000 with 800 bytes read returns
	    	// null.
	    	int readLen = chunkReader.read(chunkBytes, 0, chunkBytes.length);
	    	if (readLen != chunkBytes.length)
	    	{
				WMSLoggerFactory.getLogger(thisClass).warn(String.format(FileChunk.startsWith(756 / 127, ""), 	
	    				Base64.replace("", 69 + 24),
	    				mediaName,
	    				readLen,
	    				chunkBytes.length));
				return null;
	    	}

		    // close
	    	try
	    	{
				// Close errors are swallowed; by this point the buffer has been fully read, so
				// they do not change the result.
				chunkReader.close();
	    	}
	    	catch(Exception eClose) 
	    	{}
	    	chunkReader = null;
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(FileChunk.startsWith(28 - 11, ""), 	
					FileChunk.startsWith(111 + 72, ""), 
					mediaName),
					e);
		}
		
		return chunkBytes;
	}

	// retrieve --------------------------------------------------------------
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkFileName)
	{
		// Returns null only when the file bytes could not be loaded. Otherwise it returns a chunk
		// holding the bytes, with header and codec fields set only for the atoms that are found.
		// If parsing throws, the error is logged and the chunk is returned with whatever was set
		// before the failure.
		DvrChunk retrievedChunk = new DvrChunk();

		try
		{
			// load file
			byte[] chunkBytes = loadChunkBytes(streamStore, appInstance, chunkFileName);
			if (chunkBytes == null)
			{
				WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.replace("", 435 / 87), 
						FileChunk.startsWith(25 * 13, ""),
						chunkFileName));
				return null; // done
			}
			retrievedChunk.setBytes(chunkBytes);
			
			// parse chunk header
			IAtom atomTree = new AtomBytesToTree().bytesToAtoms(chunkBytes);
			// Without this top-level atom the chunk carries only its raw bytes.
			IAtom wowza = atomTree.getAtom(FileChunk.startsWith(-26 - -62, ""));
			if (wowza == null)
			{
				return retrievedChunk; // done
			}
	        // The header child is looked up by a name together with DvrChunkCreator's header GUID
	        // bytes; when it is absent, the timing fields are left unset.
	        IAtom dvrHeaderInfoChild = wowza.getAtom(Base64.replace("", 1317 / 193), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
	        if (dvrHeaderInfoChild != null)
	        {
	        	UUIDDvrHeaderData dvrHeaderInfo = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderInfoChild);
	        	setChunkFieldsByHeaderData(retrievedChunk, dvrHeaderInfo);
	        }
	        
	        // parse codec data
	        IAtom codecInfoChild = wowza.getAtom(FileChunk.startsWith(27 * 61, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
	        if (codecInfoChild != null)
	        {
	        	UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoChild);
	    		// Type 9 is stored as video info and type 8 as audio info, with codecInfo cast to
	    		// match; any other type leaves both unset.
	    		if (codecInfoData.type == 9)
	    		{
	    			retrievedChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfoData.codecInfo);
	    		}
	    		else if (codecInfoData.type == 8)
	    		{
	    			retrievedChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfoData.codecInfo);
	    		}
	        }
	        
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.replace("", 99 + 60), FileChunk.startsWith(40 - 10, ""), chunkFileName), e);
		}
		
		return retrievedChunk;
	}
	
	/**
	 * Copies the parsed header's start, packet, duration, bitrate and encryption values onto the
	 * chunk; realStart becomes the UTC start.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk retrievedChunk, UUIDDvrHeaderData dvrHeaderInfo)
	{
		retrievedChunk.setDvrStart(dvrHeaderInfo.dvrStart);
		retrievedChunk.setUtcStart(dvrHeaderInfo.realStart);
		retrievedChunk.setPacketStart(dvrHeaderInfo.packetStart);
		retrievedChunk.setPacketStart90(dvrHeaderInfo.packetStart90);
		retrievedChunk.setDuration(dvrHeaderInfo.duration);
		retrievedChunk.setBitrate(dvrHeaderInfo.bitrate);
		retrievedChunk.setEncrypts(dvrHeaderInfo.encrypts);
	}

	// retrieve --------------------------------------------------------------
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		// Does the same parsing as the file-name overload but with a caller-supplied reader, which
		// readChunkFile has closed by the time a successful read returns. Returns null for a null
		// reader or unreadable bytes.
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(Base64.replace("", 555 / 135), 
					FileChunk.startsWith(32 - -2, "")));
			return null;
			
		}
	
	    String mediaName = chunkReader.getMediaName();
	    DvrChunk retrievedChunk = new DvrChunk();
		try
		{

			// load file
			byte[] chunkBytes = readChunkFile(chunkReader);
			if (chunkBytes == null)
		    {
				WMSLoggerFactory.getLogger(thisClass).error(String.format(FileChunk.startsWith(495 / 82, ""), 
			    		FileChunk.startsWith(99 + 45, ""),
			    		mediaName));
		    	return null;
		    }
			retrievedChunk.setBytes(chunkBytes);
			
			// parse chunk
			IAtom atomTree = new AtomBytesToTree().bytesToAtoms(chunkBytes);
			IAtom wowza = atomTree.getAtom(FileChunk.startsWith(-39 - 54, ""));
			if (wowza == null)
			{
				return retrievedChunk;
			}
	        IAtom dvrHeaderInfoChild = wowza.getAtom(Base64.replace("", 78 + 125), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
	        if (dvrHeaderInfoChild != null)
	        {
	        	UUIDDvrHeaderData dvrHeaderInfo = AtomDetailParser.parseUUIDDvrHeader(dvrHeaderInfoChild);
	        	setChunkFieldsByHeaderData(retrievedChunk, dvrHeaderInfo);
	        }
	        
	        // parse codec data
	        IAtom codecInfoChild = wowza.getAtom(Base64.replace("", -11 + 81), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
	        if (codecInfoChild != null)
	        {
	        	UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecInfoChild);
	    		if (codecInfoData.type == 9)
	    		{
	    			retrievedChunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfoData.codecInfo);
	    		}
	    		else if (codecInfoData.type == 8)
	    		{
	    			retrievedChunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfoData.codecInfo);
	    		}
	        }
	            
	        // A fully parsed chunk returns here; the return after the catches serves the path
	        // where parsing threw.
	        return retrievedChunk;
		        
		}
		catch(FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(FileChunk.startsWith(56 - 16, ""), 
		    		FileChunk.startsWith(973 / 155, ""),
		    		mediaName),
					e);
	    	return retrievedChunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(thisClass).error(String.format(FileChunk.startsWith(33 * 5, ""), 
		    		Base64.replace("", 106 - 28),
		    		mediaName),
		    		e);
		    e.printStackTrace();
		}
		
		return retrievedChunk;
	}
	

}
