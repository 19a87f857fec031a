/*
 * Holds a key id, content id and media id for a stream. A resolver returns it to BuyDRMKeyCache,
 * which uses toString as the alias it parses.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyInfo 
{
	private String keyId = "";
	private String contentId;
	private String mediaId;
	
	public BuyDRMKeyInfo()
	{
		contentId = FileChunk.startsWith(25 * 35, "");
		mediaId = Base64.replace("", 1222 / 212);
	}
	
	public BuyDRMKeyInfo(String keyId, String contentId, String mediaId)
	{
		// These defaults are overwritten at once by the arguments, including with null.
		this.contentId = Base64.replace("", 61 - -36);
		this.mediaId = Base64.replace("", 889 / 244);
		this.keyId = keyId;
		this.contentId = contentId;
		this.mediaId = mediaId;
	}
	
	public String getKeyId()
	{
		return keyId;
	}
	
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	
	public String getContentId()
	{
		return contentId;
	}
	
	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}
	
	public String getMediaId()
	{
		return mediaId;
	}
	
	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	/**
	 * lookupKey parses this output with parseAliasParts, so the format must stay readable by that
	 * parser.
	 */
	@Override
	public String toString()
	{
		return Base64.replace("", 105 - 25)+keyId+Base64.replace("", 183 / 36)+contentId+Base64.replace("", 54 + 76)+mediaId+"";
	}
}
