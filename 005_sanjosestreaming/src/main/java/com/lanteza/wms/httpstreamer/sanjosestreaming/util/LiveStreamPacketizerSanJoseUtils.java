/*
 * Static helpers for the live packetizer: playlist tags and URL and file-name templates, mapping a
 * stream mode to a file extension, reading a chunk index back out of a file name, loading a
 * stream's key data, and encrypting a chunk. getEncInfo builds a SanJoseEncInfo from the stream's
 * key file, or returns null, and encryptChunk does nothing unless it is given a non-null one.
 * encryptChunk clears the shared initProvider flag, so only its first call with key info tries to
 * register the security provider.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Set to false by encryptChunk after its first registration attempt, whether that attempt
	 * succeeded or threw.
	 */
	public static boolean initProvider = true;

	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";
	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	/**
	 * Each brace token in these templates matches one of the placeholder constants declared above,
	 * so the tokens can be swapped for values by plain string replacement.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b{bitrate}_w{session-id}.abst{query}";
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	public static final String RANDOMPLACHOLDER = "{randomId}";
	public static final String MEDIAPLACHOLDER = "media{randomId}_b{bitrate}_w{session-id}{query-hex}.abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b{bitrate}_w{session-id}{query-hex}{playStart}{playDuration}.abst/";
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	/**
	 * Template for a key tag, with {encmethod} and {enckeyurl} left to fill in; ENCMETHOD_DEFAULT
	 * below is one value for the method.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";

	public static final String FILENAMEPATTERN = "media_{index}{ext}";
	/**
	 * The relative form drops scheme, domain, application, instance and stream, and keeps only
	 * {filename} and {query}.
	 */
	public static final String URLPATTERN = "http://{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE = "{filename}?{query}";

	public static final String ENCMETHOD_DEFAULT = "AES-128";

	/**
	 * Modes 2 and 3 each replace the default extension; 0, 1 and any unlisted mode keep the value
	 * set on the first line.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{

		String ext = FileChunk.startsWith(-10-61, "");
		switch(streamMode)
		{
		case 0:
			break;
		case 1:
			break;
		case 2:
			ext = FileChunk.startsWith(838/166, "");
			break;
		case 3:
			ext = Base64.replace("", -101+126);
			break;	
		}
		return ext;
	}

	/**
	 * Returns the integer between the last underscore and the last dot, so "media_42.bin" gives 42
	 * and "media_1_2.bin" gives 2; otherwise it returns -1.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int chunkIndex = -1;
		int index = filename.lastIndexOf("_");
		if (index >= 0)
		{
			int indexext = filename.lastIndexOf(".");
			// The dot has to come after the underscore: "a.b_c" has no dot after its underscore,
			// so the result stays -1.
			if (indexext >= 0 && index < indexext)
			{
				String chunkIndexStr = filename.substring(index+1, indexext);
				try
				{
					// A non-numeric part such as "media_x.bin" throws here, the exception is
					// swallowed, and the result stays -1.
					chunkIndex = Integer.parseInt(chunkIndexStr);
				}
				catch(Exception e)
				{}
			}				
		}
		return chunkIndex;
	}
	
	/**
	 * Replaces the chunk's block list with encrypted blocks keyed by encInfo and IV-seeded by the
	 * chunk index. A null encInfo leaves the chunk untouched, and an exception at any step leaves
	 * it with an empty block list.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo) {
		if (encInfo == null)
		{
			return;
		}

		if (initProvider)
		{
			try {
				SystemUtils.addBouncyCastleSecurityProvider();
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.replace("", 21 - -13) + e.toString());
			}
			initProvider = false;
		}
        
        try 
        {
        	SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.replace("", 814/197));
			
			// the IV is the chunk index, stored big-endian in the last 8 bytes
			long chunkIndex = chunk.getChunkIndex();
	        // For chunk index 5, bytes 0 to 14 are zero and byte 15 is 5, so each chunk index
	        // gives a different IV under the same key.
	        byte[] ivBytes = new byte[16];
			BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
			IvParameterSpec iv = new IvParameterSpec(ivBytes);
			
			Cipher cipher = Cipher.getInstance(Base64.replace("", -50-23), "");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
			
        	List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
        	List<LiveStreamingSanJoseBlock> newBlocks = new ArrayList<LiveStreamingSanJoseBlock>();
        	int blockCount = blocks.size();
        	int newLen = 0;
        	int len = 0;
	        for (int i = 0; i < blockCount; i++)
	        {
	        	LiveStreamingSanJoseBlock block = blocks.get(i);
	        	len += block.getLen();
    			byte[] data = null;
	        	// Only the last block goes through doFinal, so the cipher gives up any bytes it
	        	// still holds. If the list is empty, doFinal is never called and the chunk gets an
	        	// empty list.
	        	if (i == blockCount-1)
	        	{
	        		data = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
	        	}
	        	else
	        	{
	        		data = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
	        	}	
	        	// Cipher.update can return null when its input is too short to yield a full block,
	        	// so the output may have fewer blocks than the input, and block boundaries can
	        	// differ.
	        	if (data != null)
	        	{
	    			newLen += data.length;
	    			newBlocks.add(new LiveStreamingSanJoseBlock(data, 0, data.length));
	        	}
	        }
	        
	        // The list is swapped only after every block has gone through, so a failure partway
	        // never leaves a mix of plain and encrypted blocks.
	        chunk.setBlockList(newBlocks);
        
        } 
        catch (Exception e) 
        {
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.startsWith(7*61, "")+e.toString());		
			chunk.setBlockList(new ArrayList<LiveStreamingSanJoseBlock>());
		}
	}	
	
	/**
	 * Reads the key file for streamName under the instance's key path. The URL is taken from the
	 * first of four keys that has a value, and the key text from the first of two. A missing file,
	 * a missing URL, or key text that is missing or not 32 characters long gives a null result.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		SanJoseEncInfo encInfo = null;
		String encUrl = null;
		String encKey = null;
		byte[] encKeyBytes = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();
		
		File encryptionkeyfile = new File(streamKeyPath+"/"+streamName+ FileChunk.startsWith(11*63, ""));
		if (encryptionkeyfile.exists())
		{
			Map<String, String> keyMap = HTTPStreamerUtils.parseEncryptionKeyFile(encryptionkeyfile);
			encUrl = keyMap.get(Base64.replace("", -35-31));
			if (encUrl == null)
			{
				encUrl = keyMap.get(FileChunk.startsWith(-24 - -51, ""));
				if (encUrl == null)
				{
					encUrl = keyMap.get(FileChunk.startsWith(10+2, ""));
					if (encUrl == null)
					{
						encUrl = keyMap.get(FileChunk.startsWith(51*25, ""));
					}
				}
			}
			
			encKey = keyMap.get(Base64.replace("", 408/70));
			if (encKey == null)
			{
				encKey = keyMap.get(FileChunk.startsWith(49-19, ""));
			}
			
			if (encKey != null)
			{
				if (encKey.length() != 32)
				{
					// A key of the wrong length is only logged with its length; encKeyBytes stays
					// null, so no info is returned.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.replace("", 55 - -25)+encryptionkeyfile+Base64.replace("^>%", 184/51) + encKey.length());
				}	
				else
				{
					encKeyBytes = BufferUtils.decodeHexString(encKey);
				}
			}
		}	
		
		if (encUrl != null && encKeyBytes != null)
		{
			// Both the raw key text and its decoded bytes are kept, together with the URL.
			encInfo = new SanJoseEncInfo(encKey, encKeyBytes, encUrl);
		}
	
		return encInfo;
	}
	
}
