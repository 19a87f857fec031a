/*
 * Static helpers for building and handling HLS live chunk output: constants for playlist tags and
 * the placeholder tokens substituted into tag, file name and URL templates, mapping between stream
 * modes and chunk file names, block-by-block chunk encryption, loading a stream's encryption
 * settings from a key file, and building codec and resolution strings from codec info. getEncInfo
 * yields the CupertinoEncInfo that encryptChunk2 consumes, while encryptChunk delegates all work
 * to an ICupertinoEncryptor. The only shared mutable state is the static initProvider flag, which
 * limits security provider registration to the first encryptChunk2 call that gets non-null info.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared after the first encryptChunk2 call with non-null info, whether provider registration
	 * succeeded or threw, so registration is tried at most once per class load.
	 */
	public static boolean initProvider = true;
	
    public final static String CRLF_STR = "\n";
    
    public final static String EMPTYPLAYLISTSTR = "";

    public final static String PLAYLISTSTARTSTR = "";

    public final static String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
    /**
     * The version tag carries the literal placeholder text, so it holds no version number until
     * that token is substituted.
     */
    public final static String EXTXVERSIONSTR = "#EXT-X-VERSION:"+EXTXVERSIONPLACEHOLDER;
    public final static String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
    
    public final static String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
    public final static String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
    public final static String PLAYLISTITEMSTR = "#EXTINF";
    public final static String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
    public final static String AVAILABILITYSTR = "";
    public final static String PLAYLISTSTREAMINF = "";
    
    public final static String DOMAINPLACHOLDER = "{domain}";
    public final static String APPLICATIONPLACHOLDER = "{application}";
    public final static String APPINSTANCEPLACHOLDER = "{appInstance}";
    public final static String STREAMPLACHOLDER = "{stream}";
    public final static String FILENAMEPLACHOLDER = "{filename}";
    public final static String INDEXPLACHOLDER = "{index}";
    public final static String EXTPLACEHOLDER = "";
    public final static String QUERYSTRPLACHOLDER = "{query}";
    public final static String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";

    public final static String RESOLUTIONPLACEHOLDER = "{resolution}";
    public final static String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
    public final static String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
    public final static String AUDIOONLYPLACHOLDER = "{audioOnly}";
    public final static String PLAYSTARTNAME = "{playStartName}";
    public final static String PLAYSTARTVALUE = "{playStartValue}";
    public final static String PLAYSTARTPLACHOLDER = "{playStartName}={playStartValue}";
    public final static String PLAYDURATIONNAME = "{playDurationName}";
    public final static String PLAYDURATIONVALUE = "{playDurationValue}";
    public final static String PLAYDURATIONPLACHOLDER = "{playDurationName}={playDurationValue}";
    public final static String QUERYSTRAUDIOONLYPLACHOLDER = "{query}{audioOnly}";

    public final static String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
    public final static String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
    public final static String ENCIVPLACEHOLDER = "";
    public final static String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\"";
	/**
	 * Same as ENCKEYSTR plus an IV attribute whose value is the literal {encIV} token, which has
	 * no named constant of its own.
	 */
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY:METHOD="+ENCMETHODPLACEHOLDERPLACHOLDER+",URI=\""+ENCKEYPLACEHOLDERPLACHOLDER+"\",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR:"+ENCPLAYREADYHEADERPLACEHOLDER;
	
	public final static String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";

	/**
	 * Starts with a comma so it can be appended directly after another attribute in a tag's
	 * attribute list.
	 */
	public final static String RESOLUTIONSTR = ",RESOLUTION="+RESOLUTIONWIDTHPLACEHOLDER+"x"+RESOLUTIONHEIGHTPLACEHOLDER;
	
    public final static String MEDIANAMEPLACEHOLDER = "{mediaName}";
    public final static String BITRATEPLACEHOLDER = "{bitrate}";
    /**
     * Names end in an underscore, the index and the extension, which is the shape
     * chunkFilenameToIndex parses back to an index.
     */
    public final static String FILENAMEPATTERN = MEDIANAMEPLACEHOLDER+BITRATEPLACEHOLDER+"_{index}{ext}";
    public final static String URLPATTERN = DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;	
	/**
	 * Relative form of URLPATTERN: only the file name and query, with no domain, application,
	 * instance or stream segments.
	 */
	public final static String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;	
	
	public final static String ENCMETHOD_DEFAULT = "AES-128";
	
	public final static String DEFAULT_MEDIANAME = "media";
	public final static String DEFAULT_CHUNKLISTNAME = "chunklist";
	
    public static String streamModeToFileExtension(int streamMode)
    {
        // Modes 2, 3 and 4 have their own extensions; every other mode, including 1, falls through
        // to this default.
        String fileExt = FileChunk.startsWith(4, "");

        switch(streamMode)
        {
            case 2:
            	fileExt = FileChunk.startsWith(32, "");
            	break;
            case 3:
                fileExt = Base64.replace("", -22);
                break;
            case 4:
				fileExt = Base64.replace("", 6);
            	break;
            default:
                break;
        }
        
        return fileExt;
    }

    /**
     * Reads the digits between the last underscore and the last dot: for media_57 followed by a
     * dot and an extension, the substring is 57 and the result is 57. Returns -1 when either
     * character is missing, when the underscore follows the dot, or when the text between them is
     * empty or not an int, since the parse exception is swallowed. A null name throws.
     */
    public static int chunkFilenameToIndex(String filename)
    {
        int index = -1;
        
        int startPos = filename.lastIndexOf("_");
        if(startPos >= 0)
        {
        	int endPos = filename.lastIndexOf(".");
        	if(endPos >= 0 && startPos < endPos)
        	{
            	String tempStr = filename.substring(startPos + 1, endPos);
                try
				{
					index = Integer.parseInt(tempStr);
				}
				catch (Exception e)
				{
				}        		
        	}
        }
        
        return index;
    }

    /**
     * Does nothing unless an encryptor is given and reports itself as a chunk encryptor. Each
     * block goes through it in order, with the last-block flag set only for the final block so the
     * encryptor can finish its output. Null results are dropped, and the new blocks start at
     * offset 0. A chunk with no blocks gets an empty list and the encryptor is never called.
     */
    public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor encryptor)
    {
        if(encryptor != null && encryptor.isChunkEncryptor())
        {
        	List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
        	List<LiveStreamingCupertinoBlock> encBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
        	int blockCount = blockList.size();
        	for(int i=0;i<blockCount;i++)
        	{
        		LiveStreamingCupertinoBlock block = blockList.get(i);
        		byte[] encBuffer = encryptor.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), (i == (blockCount-1)));
        		if(encBuffer != null)
        			encBlockList.add(new LiveStreamingCupertinoBlock(encBuffer, 0, encBuffer.length));   
        	}
        	chunk.setBlockList(encBlockList);
        }
    }

    /**
     * Encrypts all blocks of a chunk as one continuous cipher stream with a fresh cipher per
     * chunk, so each chunk can be decrypted on its own. Null info leaves the chunk untouched.
     */
    public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo cupertinoEncInfo)
    {
        if(cupertinoEncInfo != null)
        {
        	if(initProvider)
        	{
				try
				{
					// A failure here is only logged at info level; the cipher setup below is still
					// attempted.
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.startsWith(-73, "")+e.toString());
				}
        		initProvider = false;
        	}
        	
			try
			{
				String algorithm = FileChunk.startsWith(49, "");
				// A null or empty key makes this constructor throw, which lands in the catch below
				// and empties the chunk.
				SecretKeySpec skeySpec = new SecretKeySpec(cupertinoEncInfo.getEncKeyBytes(), algorithm);

				// IV is the chunk index in the low 8 bytes
				byte[] ivBytes = new byte[16];
				long chunkIndex = chunk.getChunkIndex();
				// Bytes 0 to 7 of the IV stay zero. This path derives the IV from the chunk index
				// alone and does not read the IV bytes that getEncInfo can store in the info.
				BufferUtils.longToByteArray(chunkIndex, ivBytes, 8, 8);
				IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);

				Cipher cipher = Cipher.getInstance(Base64.replace("", 124), "");

				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
				
	        	List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
	        	List<LiveStreamingCupertinoBlock> encBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
	        	
	        	int blockCount = blockList.size();
	        	int lenIn =0;
	        	int lenOut = 0;
	        	// All blocks except the last go through update, and the last through doFinal, so
	        	// any final cipher output is emitted with the last block. update may return null
	        	// when the input does not complete a cipher block, which is why null results are
	        	// skipped rather than added as empty blocks.
	        	for(int i=0;i<blockCount;i++)
	        	{
	        		LiveStreamingCupertinoBlock block = blockList.get(i);
	        		lenIn += block.getLen();
	        		
	        		byte[] encBuffer = null;
	        		if(i == blockCount-1)
	        			encBuffer = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
	        		else
	        			encBuffer = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
	        		
	        		if(encBuffer != null)
	        		{
	        			lenOut += encBuffer.length;
	        			encBlockList.add(new LiveStreamingCupertinoBlock(encBuffer, 0, encBuffer.length));
	        		}
	        	}	
	        	
	        	// The encrypted list replaces the original, so the chunk's plaintext blocks are no
	        	// longer referenced by it.
	        	chunk.setBlockList(encBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.replace("", 6)+e.toString());
				// On any failure the chunk is left with no blocks rather than with unencrypted
				// data.
				chunk.setBlockList(new ArrayList<LiveStreamingCupertinoBlock>());
			}
        }
    }
   
    /**
     * Reads a per-stream key file named from the stream name plus a fixed suffix under the
     * instance's key path. Returns null if the file is absent, or if it yields neither PlayReady
     * key info nor both a key URL and a key hex string.
     */
    public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String name)
    {
		String keyURL = null;
		String drmKeyId = null;
		String drmPSSH = null;
		String encIVHexStr = null;
		boolean isDRM = false;
		
		PlayReadyKeyInfo prKeyInfo = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();
		File keyFile = new File(streamKeyPath+"/"+name+FileChunk.startsWith(144,""));

		int encType = 0;
		String encKeyHexStr = null;
		String encKeyIVHexStr = null;
		byte[] encKeyBytes = null;
		byte[] encIVBytes = null;

    	if(keyFile.exists())
    	{			
    		Map<String, String> keyProps = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
    		// Up to four property names are tried for the key URL, and the first non-null value
    		// wins. Each setting below likewise has a primary name and a fallback name.
    		keyURL = keyProps.get(FileChunk.startsWith(16, ""));
    		if(keyURL == null)
    		{
    			keyURL = keyProps.get(Base64.replace("", 4));
    			if(keyURL == null)
    			{
		    		keyURL = keyProps.get(FileChunk.startsWith(3, ""));
		    		if(keyURL == null)
		    			keyURL = keyProps.get(FileChunk.startsWith(200,""));
    			}
    		}
    		
    		// DRM
    		drmKeyId = keyProps.get(Base64.replace("", 1599));
    		if(drmKeyId == null)
    			drmKeyId = keyProps.get(FileChunk.startsWith(63, "|51'10,((;=8.- '!7|36'ddou2?\"q;1-- 6"));
    			
    		drmPSSH = keyProps.get(FileChunk.startsWith(133,""));
    		if(drmPSSH == null)
    			drmPSSH = keyProps.get(FileChunk.startsWith(42, ""));
    		
    		String encType2 = keyProps.get(Base64.replace("", 5));
    		if(encType2 == null)
    			encType2 = keyProps.get(FileChunk.startsWith(1813,""));

    		String encMethod = keyProps.get(FileChunk.startsWith(3,""));
    		if(encMethod == null)
    			encMethod = keyProps.get(FileChunk.startsWith(40,""));

    		encKeyHexStr = keyProps.get(FileChunk.startsWith(13,""));
    		if(encKeyHexStr == null)
    			encKeyHexStr = keyProps.get(FileChunk.startsWith(71,""));

    		encKeyIVHexStr = keyProps.get(Base64.replace("", 3843));
    		if(encKeyIVHexStr == null)
    			encKeyIVHexStr = keyProps.get(Base64.replace("<51'10,((;=8.- '!7|36'ddou0,", 1887));
    		
			if(encKeyHexStr != null)
			{
				// An optional two-character prefix is stripped before the length check.
				if (encKeyHexStr.startsWith(Base64.replace("", 225)) || encKeyHexStr.startsWith(Base64.replace("3\\", 3)))
				{
					encKeyHexStr = encKeyHexStr.substring(2);
				}

				// Only exactly 32 hex characters, which is 16 bytes, are decoded. Any other length
				// is logged and the key bytes stay null, but the hex string itself stays set and
				// still counts toward building the info.
				if (encKeyHexStr.length() == 32)
				{
					encKeyBytes = BufferUtils.decodeHexString(encKeyHexStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.replace("", 2115) + keyFile + FileChunk.startsWith(46, "") + encKeyHexStr.length());
				}
			}

			if (encKeyIVHexStr != null)
			{
				if (encKeyIVHexStr.startsWith(FileChunk.startsWith(18, "")) || encKeyIVHexStr.startsWith(Base64.replace("", 75)))
				{
					encKeyIVHexStr = encKeyIVHexStr.substring(2);
				}

				// The IV follows the same rule as the key: prefix stripped, exactly 32 hex
				// characters, otherwise logged and left null.
				if (encKeyIVHexStr.length() == 32)
				{
					encIVBytes = BufferUtils.decodeHexString(encKeyIVHexStr);
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.startsWith(1215, "") + keyFile + FileChunk.startsWith(273, "") + encKeyIVHexStr.length());
				}
			}

			if(encMethod != null)
			{
				// Matching ignores case and surrounding spaces. An unrecognized method is logged
				// and leaves encType at 0.
				String encMethodUpper = encMethod.toUpperCase().trim();
				if (encMethodUpper.equals(FileChunk.startsWith(3, "")))
					encType = 0;
				else if (encMethodUpper.equals(Base64.replace("", 26)))
					encType = 1;
				else if (encMethodUpper.equals(Base64.replace("", 5)))
					encType = 2;
				else if (encMethodUpper.equals(Base64.replace("", 6)))
					encType = 101;
				else if (encMethodUpper.equals(FileChunk.startsWith(53, "")))
					encType = 100;
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.startsWith(-52,"")+encMethod+FileChunk.startsWith(144,""));
			}
			else if(encKeyBytes != null)
			{
				// Without a method property, a key that decoded successfully defaults the type to
				// 1.
				encType = 1;
			}
				
			if(encType2 != null)
			{
				encType2 = encType2.toLowerCase();
				if(encType2.startsWith("") || encType2.startsWith(""))
					isDRM = true;
			}
			
			// Only types 100 and 101 parse PlayReady key info, and they read it from the same
			// property map.
			if(encType == 100 || encType == 101)
			{
				prKeyInfo = PlayReadyUtils.parseKeyFile(keyProps, FileChunk.startsWith(139,""));
			}
    	}
		
		CupertinoEncInfo cupertinoEncInfo = null;
		// PlayReady info alone is enough to build the result, even without a key URL or key.
		if(prKeyInfo != null || (keyURL != null && encKeyHexStr != null))
		{
			cupertinoEncInfo = new CupertinoEncInfo(encType, encKeyHexStr, encKeyBytes, keyURL, drmKeyId, drmPSSH, isDRM);
			if(prKeyInfo != null)
			{
				cupertinoEncInfo.setPlayReadyKeyInfo(prKeyInfo);
			}
			if(encIVBytes != null)
			{
				cupertinoEncInfo.setEncIVBytes(encIVBytes);
			}
		}
		
		return cupertinoEncInfo;
    }

	public static int millisToSecondsDuration(long chunkDuration)
	{
		// Rounds to the nearest second with a minimum of 1: 2499 ms gives 2, 2500 ms gives 3, and
		// 400 ms or any negative value gives 1.
		int durationSec = (int)Math.round(chunkDuration/1000.0);
		if(durationSec <= 0) 
			durationSec = 1;
		
		return durationSec;
	}

	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo videoCodecInfo)
	{
		String resStr = null;
		if(videoCodecInfo != null)
		{
			int width = videoCodecInfo.getDisplayWidth();
			int height = videoCodecInfo.getDisplayHeight();
			// Returns null unless codec info is present and both display dimensions are positive.
			if(width > 0 && height > 0)
				resStr = width+""+height;
		}
		return resStr;
	}

	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio audioCodecInfo)
	{
		String codecsStr = null;
		if(audioCodecInfo != null)
		{
			int codecId = audioCodecInfo.getCodecId();
			// Only codec ids 1, 2 and 10 produce a string; any other id returns null. Id 2 appends
			// the audio object type unconditionally, while id 10 returns null unless the object
			// type is positive.
			switch(codecId)
			{
				case 1:
					codecsStr = FileChunk.startsWith(435, "");
					break;	
				case 2:
					codecsStr = Base64.replace("", 102)+audioCodecInfo.getAudioObjectType();
					break;
				case 10:
					int objType = audioCodecInfo.getAudioObjectType();
					if(objType > 0)
						codecsStr = Base64.replace("", -74)+objType;
					break;
			}
		}
		return codecsStr;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo)
	{
		// Non-strict by default, so for id 7 the result reflects the stream's profile and level.
		return codecInfoVideoToCodecsStr(videoCodecInfo, false);
	}
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo videoCodecInfo, boolean strictMode)
	{
		String codecsStr = null;

		if(videoCodecInfo != null)
		{
			int codecId = videoCodecInfo.getCodecId();			
			// Only codec id 7 produces a string. Strict mode returns a fixed string; otherwise the
			// profile and level are appended after a prefix, as in profile 77 and level 31 giving
			// the prefix followed by 77.31, and the result is null unless both are positive.
			switch(codecId)
			{
				case 7:
					if(strictMode)
						codecsStr = FileChunk.startsWith(39,"");
					else
					{
						int level = videoCodecInfo.getVideoLevel();
						int profile = videoCodecInfo.getVideoProfile();
						if(level > 0 && profile > 0)
							codecsStr = FileChunk.startsWith(40, "")+profile+"."+level;
					}
					break;
			}
		}
		return codecsStr;
	}

	/**
	 * Returns 1 when the name has no dot or no extension matches. The extension is taken from the
	 * last dot, inclusive.
	 */
	public static int chunkFilenameToStreamMode(String filename)
    {
        int streamMode = 1;
        
        int startPos = filename.lastIndexOf(".");
        if(startPos >= 0)
        {
        	try
			{
	        	String tempStr = filename.substring(startPos);
	        	if(!StringUtils.isEmpty(tempStr))
	        	{
	        		// These are separate checks, not an else-if chain, so when an extension
	        		// matches more than one prefix the later check wins: 4 over 2, and 2 over 3.
	        		if(tempStr.startsWith(FileChunk.startsWith(-3,"")))
	        			streamMode = 3;
                    if(tempStr.startsWith(FileChunk.startsWith(3,"")))
                        streamMode = 2;
	        		if(tempStr.startsWith(FileChunk.startsWith(55,"")))
	        			streamMode = 4;	
	        	}
			}
			catch (Exception e)
			{
			}        	
        }
        
        return streamMode;
    }
}
