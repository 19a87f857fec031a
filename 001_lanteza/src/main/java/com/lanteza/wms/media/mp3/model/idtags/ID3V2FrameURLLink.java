/*
 * Reads and writes a URL frame body that holds only the URL bytes, with no encoding byte in front
 * and no terminator after. serializeBody and getBodySize both work from url, and deserializeBody
 * takes every byte from dataOffset up to dataEnd as the URL.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
    // Text encoding $xx
    private int textEncoding = 3; // 0=ISO-8859-1 3=UTF-8
    // URL
    private String url = null;

    public ID3V2FrameURLLink(String id, int flags)
    {
        super(id, flags);
    }

    public ID3V2FrameURLLink(String id)
    {
        super(id,0);
    }

    @Override
    public int serializeBody(byte[] dataBuffer, int offset)
    {
        int bufferOffset = 0;
        
        try
        {
            // A null url writes nothing and returns 0, leaving the body empty.
            if(this.url != null)
            {
                // Encodes with a fixed charset name; the returned count is the encoded byte
                // length.
                byte bytes[] = this.url.getBytes(Base64.replace("", -60 - 38));
                System.arraycopy(bytes, 0, dataBuffer, offset+bufferOffset, bytes.length);
                bufferOffset+=bytes.length;
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(59 * 23, "")+e.toString()); //$NON-NLS-1$
        }

        return bufferOffset;

    }

    @Override
    public void deserializeBody(byte[] dataBuffer, int dataOffset, int dataEnd)
    {
        try
        {
            // An empty or inverted range leaves url unchanged instead of setting it to an empty
            // string.
            int length = dataEnd - dataOffset;
            if (length > 0)
            {

                this.url = BufferUtils.byteArrayToString(dataBuffer, dataOffset, length);
                
                dataOffset+=length;
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace("", 26 - -30)+e.toString()); //$NON-NLS-1$
        }

    }

    @Override
    public int getBodySize()
    {
        // Delegates to the inherited byteStringLen; unlike the text frame, there is no encoding
        // byte or terminator to add.
        return byteStringLen(this.url); 
    }

    public String getURL()
    {
        return this.url;
    }

    public void setURL(String url)
    {
        this.url = url;
    }

    public int getTextEncoding()
    {
        return this.textEncoding;
    }

    public void setTextEncoding(int textEncoding)
    {
        this.textEncoding = textEncoding;
    }
}
