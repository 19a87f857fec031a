/*
 * Reads and writes a text frame body: one encoding byte followed by the text, plus a zero byte
 * after it when addTrailingZero is set. serializeBody and getBodySize must agree on that length,
 * while deserializeBody picks a charset from the encoding byte and passes the decoded text through
 * the inherited trimTrailingZero.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.charset.StandardCharsets;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
    // Text encoding $xx
    private int textEncoding = 3; // 0=ISO-8859-1 3=UTF-8
    // text string
    private String value = null;

    /**
     * Protected so subclasses can ask for the extra zero byte; serializeBody and getBodySize each
     * add one byte when it is true.
     */
    protected boolean addTrailingZero = false;

    public ID3V2FrameTextInformation(String id, int flags)
    {
        super(id, flags);
    }

    public ID3V2FrameTextInformation(String id)
    {
        super(id,0);
    }

    @Override
    public int serializeBody(byte[] dataBuffer, int offset)
    {
        int bufferOffset = 0;
        
        try
        {
            dataBuffer[offset+bufferOffset] = (byte)(this.textEncoding & 0xFF);
            bufferOffset+=1;
            
            // A null value writes only the encoding byte, plus the optional zero byte.
            if(this.value != null)
            {
                // Encodes with a fixed charset name regardless of textEncoding; the cursor moves
                // by the encoded length.
                byte bytes[] = this.value.getBytes(Base64.replace("", 978 / 162));
                System.arraycopy(bytes, 0, dataBuffer, offset+bufferOffset, bytes.length);
                bufferOffset+=bytes.length;
            }
            
            if(this.addTrailingZero)
            {
            	dataBuffer[offset+bufferOffset] = 0;
                bufferOffset+=1;
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(94 + 51, "")+e.toString()); //$NON-NLS-1$
        }
        
        return bufferOffset;

    }

    @Override
    public void deserializeBody(byte[] dataBuffer, int dataOffset, int dataEnd)
    {
        try
        {
            // Needs at least two bytes in the range, one for the encoding and one for text;
            // otherwise both fields keep their previous values.
            if (dataOffset + 1 < dataEnd)
            {
                this.textEncoding = (dataBuffer[dataOffset] & 0xFF);
                dataOffset+=1;
                int length = dataEnd - dataOffset;
                if (length > 0)
                {

                    // The three Unicode codes select UTF-8, UTF-16 or UTF-16BE, and Java's UTF-16
                    // decoder honours a byte-order mark and otherwise reads big-endian. Any other
                    // code falls back to BufferUtils.byteArrayToString.
                    if (this.textEncoding == TEXTENCODING_UTF16 || this.textEncoding == TEXTENCODING_UTF16BE || this.textEncoding == TEXTENCODING_UTF8)
                        this.value = new String(dataBuffer, dataOffset, length, this.textEncoding == TEXTENCODING_UTF8 ? StandardCharsets.UTF_8 : this.textEncoding == TEXTENCODING_UTF16 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_16BE);
                    else
                        this.value = BufferUtils.byteArrayToString(dataBuffer, dataOffset, length);
                    
                    dataOffset+=length;
                    this.value = trimTrailingZero(this.value);
                }
            }
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(37 * 33, "")+e.toString()); //$NON-NLS-1$
        }

    }

    /**
     * The encoding byte, plus byteStringLen of value, plus one when addTrailingZero is set; a
     * value measured as 5 with the flag set gives 7.
     */
    @Override
    public int getBodySize()
    {
        int size = 1; // text encoding
        
        size += byteStringLen(this.value);
        if(this.addTrailingZero)
        	size++;
        return size;
    }

    public String getValue()
    {
        return this.value;
    }

    public void setValue(String value)
    {
        this.value = value;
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
