/*
 * Holds the PlayReady key material and header settings for one protected stream, and builds the
 * binary structures sent to players and stored for DVR. getWRMHeaderStr assembles the WRM header
 * text from the key id, algorithm, license URL, optional DSID, custom attributes and checksum.
 * getProtectionHeaderBytes wraps that text in a length-prefixed record, and
 * getProtectionEnvelopeBytes embeds the record, with a license URL, in a larger envelope.
 * serialize writes a separate compact record of the numeric and byte fields. The custom attribute
 * map is guarded by its own monitor in the add and get methods.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo {

	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION = "";
	
	public static final int ALGORITHMID_NONE = 0x00000000;
	public static final int ALGORITHMID_CTR = 0x00000001;
	public static final int ALGORITHMID_CBC = 0x00000002;
	
	/**
	 * Defaults to CTR, so a new instance already passes the algorithm check in isComplete.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	/**
	 * IV length in bytes. It is compared, hashed, cloned and serialized, but the header builders
	 * do not read it.
	 */
	private int ivLen = 16;

	/**
	 * Each key becomes one element in the custom attribute section of the WRM header. It is left
	 * out of equals, hashCode, serialize and the size count.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = Base64.replace("",-24 - 45);
	private String wrmHeaderVersion = Base64.replace("",69 - 31);
	private String wrmDSID = null;

	public PlayReadyKeyInfo()
	{
	}

	/**
	 * Null-safe equality helper: two nulls are equal, one null is unequal, and otherwise the first
	 * object's equals decides.
	 */
	public static boolean equals(Object obj1, Object obj2)
	{
		if(obj1 == null && obj2 == null)
			return true;
		if(obj1 == null || obj2 == null)
			return false;
		return obj1.equals(obj2);
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null || !(o instanceof PlayReadyKeyInfo))
			return false;
		PlayReadyKeyInfo pe = (PlayReadyKeyInfo) o;
		// Byte arrays are compared by content. The custom attribute map is not compared, which
		// keeps this consistent with hashCode.
		return	this.algorithmId==pe.algorithmId && 
				this.ivLen==pe.ivLen && 
				StringUtils.equals(this.licenseURL, pe.licenseURL) &&
		
				// PlayReady
				StringUtils.equals(this.wrmCustomAttributeXMLNS, pe.wrmCustomAttributeXMLNS) && 
				StringUtils.equals(this.wrmHeaderXMLNS, pe.wrmHeaderXMLNS) && 
				StringUtils.equals(this.wrmHeaderVersion, pe.wrmHeaderVersion) && 
				StringUtils.equals(this.wrmDSID, pe.wrmDSID) && 

				// internal
				Arrays.equals(this.keyId, pe.keyId) && 
				Arrays.equals(this.seed, pe.seed) && 
				Arrays.equals(this.contentKey, pe.contentKey) &&
				Arrays.equals(this.checksum, pe.checksum);
	}
	
    @Override
    public int hashCode() {
        // Folds the same fields as equals in the same order, using the usual 31-multiplier scheme.
        // A null contributes 0.
        int hash = 0;
        hash = 31 * hash + algorithmId;
        hash = 31 * hash + ivLen;
        hash = 31 * hash + (licenseURL == null ? 0 : licenseURL.hashCode());

        // PlayReady
        hash = 31 * hash + (wrmCustomAttributeXMLNS == null ? 0 : wrmCustomAttributeXMLNS.hashCode());
        hash = 31 * hash + (wrmHeaderXMLNS == null ? 0 : wrmHeaderXMLNS.hashCode());
        hash = 31 * hash + (wrmHeaderVersion == null ? 0 : wrmHeaderVersion.hashCode());
        hash = 31 * hash + (wrmDSID == null ? 0 : wrmDSID.hashCode());
        

        // internal
        hash = 31 * hash + (keyId == null ? 0 : Arrays.hashCode(keyId));
        hash = 31 * hash + (seed == null ? 0 : Arrays.hashCode(seed));
        hash = 31 * hash + (contentKey == null ? 0 : Arrays.hashCode(contentKey));
        hash = 31 * hash + (checksum == null ? 0 : Arrays.hashCode(checksum));
        return hash;
    }

	@Override
	public String toString()
	{
		// Writes the content key and checksum in both hex and Base64, plus the license URL,
		// algorithm id and seed hex. A null array gets a fixed placeholder in place of its
		// encoding.
		StringBuffer strbuff = new StringBuffer();
		strbuff.append(Base64.replace("",56 + 21));strbuff.append(Base64.replace("",-55 - 21)+getKeyIdAsString()+FileChunk.startsWith(5 * 53, ""));
		strbuff.append(Base64.replace("",8 + 42)+(contentKey ==null?FileChunk.startsWith(-44 - -10,""):BufferUtils.encodeHexString(contentKey))+Base64.replace("",-56 - 2));
		strbuff.append(FileChunk.startsWith(5 * 15,"")+(contentKey ==null?FileChunk.startsWith(1189 / 228,""):Base64.encodeBytes(contentKey))+Base64.replace("",399 / 62));
		strbuff.append(Base64.replace("",553 / 83)+(checksum==null?Base64.replace("",31 * 15):BufferUtils.encodeHexString(checksum))+Base64.replace("",-3 - -50));
		strbuff.append(Base64.replace("",-12 - 29)+(checksum==null?Base64.replace("",56 + 47):Base64.encodeBytes(checksum))+FileChunk.startsWith(55 * 27,""));
		strbuff.append(FileChunk.startsWith(45 + 29,"")+licenseURL+FileChunk.startsWith(-28 - -44,""));
		strbuff.append(Base64.replace("",-63 - -9)+algorithmId+Base64.replace("",31 * 61));
		strbuff.append(FileChunk.startsWith(26 + 27,"")+(seed ==null?FileChunk.startsWith(37 * 39,""):BufferUtils.encodeHexString(seed))+"");
		strbuff.append("");
		return strbuff.toString();
	}

	public boolean isComplete()
	{
		// The key id and seed are not required for completeness. Only the content key, a non-NONE
		// algorithm, the checksum and the license URL are checked.
		return contentKey!=null && 
			   algorithmId!=ALGORITHMID_NONE &&
			   checksum!=null &&
			   licenseURL!=null;
	}

	public static String getKeyIdAsString(byte[] keyId)
	{
		// Uppercase hex of the key id. A 16-byte id yields 32 characters and is regrouped as
		// 8-4-4-4-12 characters.
		String keyIdStr = keyId==null?"":BufferUtils.encodeHexString(keyId).toUpperCase();
		if(keyIdStr.length()==32)
			keyIdStr = keyIdStr.substring(0,8)+""+keyIdStr.substring(8,12)+""+keyIdStr.substring(12,16)+""+keyIdStr.substring(16, 20)+""+keyIdStr.substring(20);
		return keyIdStr;
	}
	
	public String getKeyIdAsString()
	{
		return getKeyIdAsString(keyId);
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}

	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return this.checksum;			
	}
	
	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}
	
	public String getLicenseURL()
	{
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}

	public String getWRMHeaderStr()
	{
		String checksumStr = checksum==null?"":Base64.encodeBytes(checksum);
		String LAURL = licenseURL==null?"":licenseURL;
		// With no key id, the header still advertises a 16-byte key length.
		int keyLen = keyId==null?16:keyId.length;
		String keyIdAsB64Str = "";		
		if(keyId!=null)
		{	
			
			//Convert GUID to Big Endian
			byte[] wrbKeyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, wrbKeyId, 0, keyId.length);
			// Only a 16-byte id is reordered: bytes 00 01 02 03 04 05 06 07 08..0F become 03 02 01
			// 00 05 04 07 06 08..0F. An id of any other length is used as is.
			if(keyId.length==16)
			{
				wrbKeyId[0] = keyId[3];
				wrbKeyId[1] = keyId[2];
				wrbKeyId[2] = keyId[1];
				wrbKeyId[3] = keyId[0];
				
				wrbKeyId[4] = keyId[5];
				wrbKeyId[5] = keyId[4];
				
				wrbKeyId[6] = keyId[7];
				wrbKeyId[7] = keyId[6];
				
			}
						
			keyIdAsB64Str = Base64.encodeBytes(wrbKeyId);
		}
		String wrmCustomAttrStr = "";
		// The custom section is emitted only when at least one attribute exists. It is wrapped
		// with the configured namespace, and each key is written as an element enclosing its
		// value. HashMap iteration order decides the element order.
		if(this.wrmCustomAttributes.size()>0)
		{
			wrmCustomAttrStr = Base64.replace("",11 * 33)+wrmCustomAttributeXMLNS+Base64.replace("",45 * 59);
			for(String key : this.wrmCustomAttributes.keySet())
			{
				String value = this.wrmCustomAttributes.get(key);
				wrmCustomAttrStr += ""+key+"";
				wrmCustomAttrStr += ""+value+FileChunk.startsWith(65 + 94,"")+key+"";				
			}
			wrmCustomAttrStr += Base64.replace("",-61 - 47);
		}
		
		String wrmDSIDStr = "";
		if(wrmDSID!=null)
			wrmDSIDStr = Base64.replace("",-58 - 21)+wrmDSID+FileChunk.startsWith(21 * 35,"");
		// Assembles the header in a fixed order: namespace, version, key length, algorithm name,
		// Base64 key id, license URL, DSID, custom attributes and checksum. A null URL or checksum
		// contributes nothing.
		String wrmHeader = FileChunk.startsWith(10 + 13,"")+wrmHeaderXMLNS+Base64.replace("",53 - 9)+wrmHeaderVersion+FileChunk.startsWith(23 + 70,"")+
						keyLen+FileChunk.startsWith(1395 / 239,"")+PlayReadyUtils.algorithmIdToString(algorithmId)+Base64.replace("",989 / 145)+keyIdAsB64Str+
						Base64.replace("",63 * 59)+LAURL+
						Base64.replace("",578 / 150)+wrmDSIDStr+
						wrmCustomAttrStr+
						FileChunk.startsWith(-18 - -60,"")+checksumStr+FileChunk.startsWith(31 * 15,"");
		return wrmHeader;		
	}	
	
	public byte[] getProtectionEnvelopeBytes(String laUrl)
	{
		return getProtectionEnvelopeBytes(laUrl,null);
	}

	public byte[] getProtectionEnvelopeBytes(String laUrl, byte[] customData)
	{
		byte[] bbEnvelope = null;
		try
		{
			// The embedded header is built with a 40-byte key slot, so it is 10 + headerLen + 44
			// bytes long.
			byte[] bbHeader = getProtectionHeaderBytes(40);
			byte[] bbLAUrl = laUrl.getBytes(Base64.replace("",501 / 117));
			
			// the first two encoded bytes are skipped
			int urlLen = bbLAUrl.length-2;
			// The 50 fixed bytes consist of the 20-byte preamble, the 24-byte custom data slot, a
			// 2-byte URL length and a 4-byte header length. Example: urlLen 60 and header 454 give
			// envSize 564.
			int envSize = 8+42+urlLen+bbHeader.length;
			bbEnvelope = new byte[envSize];
			int pos = 0;
			bbEnvelope[pos++] = 'P';
			bbEnvelope[pos++] = 'R';
			bbEnvelope[pos++] = 'E';
			bbEnvelope[pos++] = 0x07;
			BufferUtils.intToByteArray(envSize, bbEnvelope, pos, 4, true);
			pos += 4;
			
			BufferUtils.intToByteArray(envSize, bbEnvelope, pos, 4, true);
			pos += 4;
			
			BufferUtils.intToByteArray(2, bbEnvelope, pos, 2, true);
			pos += 2;

			BufferUtils.intToByteArray(1, bbEnvelope, pos, 2, true);
			pos += 2;
			
			BufferUtils.intToByteArray(2, bbEnvelope, pos, 4, true);
			pos += 4;
			
			// customData is stored reversed in the slot starting at offset 20. Without it the slot
			// stays zero. pos then skips the whole 24-byte slot either way.
			if(customData!=null)
			{
				for (int i = 0; i < customData.length; i++) {
					bbEnvelope[pos + i] = customData[(customData.length - i) - 1];
				}
			}
			pos += 24;
			BufferUtils.intToByteArray(urlLen, bbEnvelope, pos, 2, true);			
			pos += 2;
			BufferUtils.intToByteArray(bbHeader.length, bbEnvelope, pos, 4, true);
			pos += 4;
			// copy the URL into the envelope, swapping the bytes of each pair
			for(int i=0;i<urlLen/2;i++)
			{
				bbEnvelope[pos+(i<<1)+0] = bbLAUrl[2+(i<<1)+1];
				bbEnvelope[pos+(i<<1)+1] = bbLAUrl[2+(i<<1)+0];
			}
			pos += urlLen;			
			System.arraycopy(bbHeader, 0, bbEnvelope, pos, bbHeader.length);
			pos += bbHeader.length;
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.startsWith(702 / 223,"")+e.toString());
		}	
		return bbEnvelope;
	}	

	public byte[] getProtectionHeaderBytes()
	{
		// The default key slot is 10240 bytes. Only its 4-byte prefix is written, and the rest
		// stays zero.
		return getProtectionHeaderBytes(2,1,10240);
	}
	
	public byte[] getProtectionHeaderBytes(int keyLen)
	{
		return getProtectionHeaderBytes(2,1,keyLen);
	}
	
	public byte[] getProtectionHeaderBytes(int recordCount, int keyCount, int keyLen)
	{
		byte[] bbWRMHeader = null;
		try
		{
			byte[] bbHeader = getWRMHeaderStr().getBytes(Base64.replace("",23 + 1));
			
			// the first two encoded bytes are skipped
			int headerLen = bbHeader.length-2;
			// Example: an encoded header of 402 bytes gives headerLen 400. With keyLen 40,
			// totalLen = 10 + 400 + 44 = 454. With keyLen 0 or less, no key slot is added and
			// totalLen is 410.
			int totalLen = 10+headerLen + (keyLen>0?(4+keyLen):0);
			bbWRMHeader = new byte[totalLen];
			int pos = 0;
			
			BufferUtils.intToByteArray(bbWRMHeader.length, bbWRMHeader, pos, 4, true);
			pos += 4;
			// recordCount and keyCount are truncated to a single byte each, and each is followed
			// by a zero byte.
			bbWRMHeader[pos++] = (byte) recordCount;
			bbWRMHeader[pos++] = 0x00;
			bbWRMHeader[pos++] = (byte) keyCount;
			bbWRMHeader[pos++] = 0x00;
			BufferUtils.intToByteArray(headerLen, bbWRMHeader, pos, 2, true);
			pos += 2;
			// copy the WRM header, swapping the bytes of each pair
			for(int i=0;i<headerLen/2;i++)
			{
				bbWRMHeader[pos+(i<<1)+0] = bbHeader[2+(i<<1)+1];
				bbWRMHeader[pos+(i<<1)+1] = bbHeader[2+(i<<1)+0];
			}
			pos += headerLen;
			
			// The slot is tagged 0x03 0x00, then keyLen low byte and high byte. Only 16 bits are
			// kept, so 10240 (0x2800) is written as 00 28. The keyLen bytes that follow are left
			// zero.
			if(keyLen>0)
			{
				bbWRMHeader[pos++] = 0x03;
				bbWRMHeader[pos++] = 0x00;
				bbWRMHeader[pos++] = (byte)(keyLen & 0x00000000000000ff);
				bbWRMHeader[pos++] = (byte)((keyLen & 0x000000000000ff00)>>8);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(FileChunk.startsWith(759 / 203,"")+e.toString());
		}	
		return bbWRMHeader;
	}	

	public int getIvLen()
	{
		return ivLen;
	}

	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	public int getEncryptionType()
	{
		// Returns 2 for every instance, whatever algorithmId holds.
		return 2;
	}

	public int getSerializeSize()
	{
		// Must mirror serialize field for field: two marker bytes and the 4-byte algorithm id, the
		// 4-byte IV length, then five 2-byte length prefixes, each followed by its data.
		return 2+4+
					4+
					2+ArrayUtils.length(keyId)+
					2+ArrayUtils.length(seed)+
					2+ArrayUtils.length(contentKey)+
					2+ArrayUtils.length(checksum)+
					2+StringUtils.length(licenseURL);
	}

	public byte[] serialize()
	{
		byte[] outBuff = new byte[getSerializeSize()];
		serialize(outBuff,0);
		return outBuff;
	}
	
	public int serialize(byte[] outBuff, int offset)
	{
		int pos = 0;
		// The layout is markers 1 and 2, then algorithmId and ivLen, then keyId, seed, contentKey,
		// checksum and licenseURL, each with a 2-byte length. No WRM header fields are written.
		outBuff[offset++] = 1;
		outBuff[offset++] = 2;
		BufferUtils.intToByteArray(algorithmId, outBuff, offset, 4);offset += 4;
		BufferUtils.intToByteArray(ivLen, outBuff, offset, 4);offset += 4;
		int len = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(len, outBuff, offset, 2);offset += 2;
		if(keyId!=null)
		{
			System.arraycopy(keyId, 0, outBuff, offset, len);
			offset += len;
		}
		len = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(len, outBuff, offset, 2);offset += 2;
		if(seed!=null)
		{
			System.arraycopy(seed, 0, outBuff, offset, len);
			offset += len;
		}
		len = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(len, outBuff, offset, 2);offset += 2;
		if(contentKey!=null)
		{
			System.arraycopy(contentKey, 0, outBuff, offset, len);
			offset += len;
		}
		len = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(len, outBuff, offset, 2);offset += 2;
		if(checksum!=null)
		{
			System.arraycopy(checksum, 0, outBuff, offset, len);
			offset += len;
		}
		len = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(len, outBuff, offset, 2);offset += 2;
		if(licenseURL!=null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, outBuff, offset, len);
			offset += len;
		}
		// pos is still 0 here, so this returns the offset just past the last byte written. That
		// equals the byte count only when the caller started at offset 0.
		pos = offset - pos;
		return pos;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds the copy directly rather than through super.clone. Every byte array is copied
		// into a new array, and the attribute map is copied from a locked snapshot. The strings
		// are shared, as Java strings are immutable.
		PlayReadyKeyInfo peNew = new PlayReadyKeyInfo();
		peNew.algorithmId = algorithmId;
		peNew.ivLen = this.ivLen;
		peNew.licenseURL = this.licenseURL;
		peNew.wrmCustomAttributeXMLNS = this.wrmCustomAttributeXMLNS;
		peNew.wrmHeaderXMLNS = this.wrmHeaderXMLNS;
		peNew.wrmHeaderVersion = this.wrmHeaderVersion;
		peNew.wrmDSID = this.wrmDSID;
		peNew.addWRMCustomAttributes(getWRMCustomAttributes());
		if(keyId!=null)
		{
			peNew.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, peNew.keyId, 0, peNew.keyId.length);
		}
		if(seed!=null)
		{
			peNew.seed = new byte[seed.length];
			System.arraycopy(seed, 0, peNew.seed, 0, peNew.seed.length);
		}
		if(contentKey!=null)
		{
			peNew.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, peNew.contentKey, 0, peNew.contentKey.length);
		}
		if(checksum!=null)
		{
			peNew.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, peNew.checksum, 0, peNew.checksum.length);
		}
		
		return peNew;
	}
   
    public String getWRMCustomAttributeXMLNS()
	{
		return wrmCustomAttributeXMLNS;
	}

	public void setWRMCustomAttributeXMLNS(String wrmCustomAttributeXMLNS)
	{
		this.wrmCustomAttributeXMLNS = wrmCustomAttributeXMLNS;
	}
	
	/**
	 * Adding an existing key replaces its value, so the header keeps one element per key.
	 */
	public void addWRMCustomAttribute(String key, String value)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(key, value);
		}
	}
	
	public void addWRMCustomAttributes(Map<String,String> kvMap)
	{
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(kvMap);
		}
	}
	
	/**
	 * Returns a new map filled under the lock, so callers can iterate it without holding the
	 * monitor.
	 */
	public Map<String,String> getWRMCustomAttributes()
	{
		Map<String, String> outMap = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			outMap.putAll(wrmCustomAttributes);
		}
		
		return outMap;
	}
	
	public String getWRMCustomAttributes( String key )
	{
		synchronized(wrmCustomAttributes)
		{
			return wrmCustomAttributes.get(key);
		}
	}
	
	public String getWRMDSID() {
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID) {
		this.wrmDSID = wrmDSID;
	}
	
	public String getWRMHeaderXMLNS() {
		return wrmHeaderXMLNS;
	}

	public void setWRMHeaderXMLNS(String wrmHeaderXMLNS) {
		this.wrmHeaderXMLNS = wrmHeaderXMLNS;
	}
	
	public String getWRMHeaderVersion() {
		return wrmHeaderVersion;
	}

	public void setWRMHeaderVersion(String wrmHeaderVersion) {
		this.wrmHeaderVersion = wrmHeaderVersion;
	}
}
