/*
 * Reads and writes a synchronized-text frame body: an encoding byte, a three-byte language, a
 * timestamp-format byte, a content-type byte, then a list of text and timecode descriptors.
 * serializeBody writes these fields in that order into a buffer the caller supplies, and
 * getBodySize counts the same bytes so that buffer can be sized first. deserializeBody fills the
 * fields and the descriptor list from a byte range. The descriptor list is shared mutable state:
 * getContentDescriptors returns the live list, so anything added through it or through
 * addContentDescriptor changes what is next serialized and sized.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase
{

    /**
     * Content-type codes kept in the single contentType byte; serializeBody writes only the low
     * eight bits.
     */
    public static final int CONTENTTYPE_OTHER = 0x00;
    public static final int CONTENTTYPE_LYRICS = 0x01;
    public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
    public static final int CONTENTTYPE_MOVEMENT = 0x03;
    public static final int CONTENTTYPE_EVENTS = 0x04;
    public static final int CONTENTTYPE_CHORD = 0x05;
    public static final int CONTENTTYPE_TRIVIA = 0x06;
    public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
    public static final int CONTENTTYPE_URLIMAGES = 0x08;
    
    /**
     * Timestamp-format codes; this class stores the chosen code but does not itself interpret the
     * timecodes.
     */
    public static final int TIMESTAMPFORMAT_MPEG = 0x01;
    public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;

    
    // $xx Text encoding
    private int textEncoding = 3; // 0=ISO-8859-1 3=UTF-8
    // $xx xx xx Language
    private String language = null; // 3 bytes

    private byte timeStampFormat = (byte)TIMESTAMPFORMAT_MILLISECONDS;
    private byte contentType = (byte)CONTENTTYPE_OTHER;

    /**
     * Both constructors create this list, and serialization and sizing iterate it without a null
     * check.
     */
    private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors = null;
    
    public ID3V2FrameSynchronizedText(String id, int flags)
    {
        super(id, flags);
        language = Base64.replace("", 122 + 15); // default value
        timeStampFormat = (byte)TIMESTAMPFORMAT_MILLISECONDS;
        contentType = (byte)CONTENTTYPE_OTHER; // default value
        contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
    }

    /**
     * Takes its frame id from FileChunk.startsWith and uses zero flags; the other defaults match
     * the two-argument constructor.
     */
    public ID3V2FrameSynchronizedText()
    {
        super(FileChunk.startsWith(23 * 5, ""), 0);
        language = Base64.replace("", 21 * 17); // default value
        timeStampFormat = (byte)TIMESTAMPFORMAT_MILLISECONDS;
        contentType = (byte)CONTENTTYPE_OTHER; // default value
        contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
    }

    @Override
    public int serializeBody(byte[] dataBuffer, int offset)
    {

        // Counts bytes written past offset; the return value is this count, so the caller can
        // advance its own cursor by it.
        int bufferOffset = 0;
        try
        {
            dataBuffer[offset + bufferOffset] = (byte) (this.textEncoding & 0xFF);
            bufferOffset += 1;

            // Copies exactly three bytes of the platform-default encoding of language; a language
            // that encodes to fewer bytes makes arraycopy throw, which the catch logs, and the
            // method then returns only the bytes written before that point.
            System.arraycopy(this.language.getBytes(), 0, dataBuffer, offset + bufferOffset, 3);
            bufferOffset += 3;

            dataBuffer[offset + bufferOffset] = (byte) (this.timeStampFormat & 0xFF);
            bufferOffset += 1;

            dataBuffer[offset + bufferOffset] = (byte) (this.contentType & 0xFF);
            bufferOffset += 1;

            // An empty list is written as a single zero byte, so the body is never shorter than
            // seven bytes.
            if(this.contentDescriptors.size() > 0)
            {
            	for(ID3V2FrameSynchronizedTextDescriptor contentDescriptor : this.contentDescriptors)
            	{
            		// Each descriptor is its string as written by the inherited serializeString,
            		// whose returned length moves the cursor, followed by a four-byte timecode.
            		bufferOffset += serializeString(contentDescriptor.getValue(), dataBuffer, offset + bufferOffset);

                    BufferUtils.longToByteArray(contentDescriptor.getTimecode(), dataBuffer, offset + bufferOffset, 4);
                    bufferOffset += 4;
            	}
            }
            else
            {
                dataBuffer[offset + bufferOffset] = 0x00; // terminator
                bufferOffset += 1;
            }

        }
        catch (Exception e)
        {
            // Failures are logged, not rethrown, and the partial byte count is still returned.
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace("", 38 + 87) + e.toString()); //$NON-NLS-1$
        }

        return bufferOffset;
    }

    /**
     * Must match the descriptor part of serializeBody byte for byte: for each descriptor,
     * serializeStringLen of its value plus 4, or 1 for the empty-list terminator. For example, two
     * descriptors whose strings measure 6 and 3 give 6+4+3+4 = 17.
     */
    private final int getContentDescriptorsSize()
    {
    	int size = 0;
        if(this.contentDescriptors.size() > 0)
        {
        	for(ID3V2FrameSynchronizedTextDescriptor contentDescriptor : this.contentDescriptors)
        	{
        		size += serializeStringLen(contentDescriptor.getValue());
        		size += 4;
        	}
        }
        else
        {
        	size+=1; // terminator
        }
    	return size;
    }
    
    @Override
    public void deserializeBody(byte[] dataBuffer, int dataOffset, int dataEnd)
    {
        try
        {
            // Each field is read only when the remaining range passes its bounds check; a range
            // that fails a check leaves that field and every later field at its previous value.
            if (dataOffset + 1 < dataEnd)
            {

                this.textEncoding = dataBuffer[dataOffset] & 0xFF;
                dataOffset += 1;

                if (dataOffset + 3 < dataEnd)
                {
                    this.language = BufferUtils.byteArrayToString(dataBuffer, dataOffset, 3);
                    dataOffset += 3;

                    if (dataOffset + 1 < dataEnd)
                    {
                    	
                        this.timeStampFormat = (byte) (dataBuffer[dataOffset] & 0xFF);
                        dataOffset += 1;

                        if (dataOffset + 1 < dataEnd)
                        {
                            this.contentType = (byte) (dataBuffer[dataOffset] & 0xFF);
                            dataOffset += 1;

                            long timecode = 0;
                            String descriptorValue = null;
                            
                            // Clearing here rather than at the top means a body too short to reach
                            // the content type keeps the old descriptors.
                            this.contentDescriptors.clear();
                            
                            // The loop ends on a null or empty string, which includes the single
                            // zero byte written for an empty list.
                            while ((descriptorValue = deserializeString(dataBuffer, dataOffset, dataEnd)) != null && descriptorValue.length() > 0 )
                            {
                            	// Skips the string and its terminator byte, counting one byte per
                            	// character.
                            	dataOffset += descriptorValue.length() + 1;

                            	// stop when no room is left for the timecode
                            	if (dataOffset + 4 > dataEnd)
                            		break;

                                // A descriptor is added only after both its string and its
                                // four-byte timecode have been read, so a trailing string without
                                // a timecode is dropped.
                                timecode = BufferUtils.byteArrayToLong(dataBuffer, dataOffset, 4);
                                dataOffset += 4;
                                this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, descriptorValue));
                            }
                        }
                    }
                }

            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace("", 64 + 10) + e.toString()); //$NON-NLS-1$
        }
    }

    /**
     * Six fixed bytes plus getContentDescriptorsSize; with no descriptors this is 1+3+1+1+1 = 7,
     * the same seven bytes serializeBody writes.
     */
    @Override
    public int getBodySize()
    {
        int bodysize = 0;
        
        bodysize += 1; // $xx Text encoding
        bodysize += 3; // $xx xx xx Language
        
        bodysize += 1; // timeStampFormat
        bodysize += 1; // contentType
        bodysize += getContentDescriptorsSize();

        return bodysize;
    }

    public int getTextEncoding()
    {
        return textEncoding;
    }

    public void setTextEncoding(int textEncoding)
    {
        this.textEncoding = textEncoding;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

	public byte getTimeStampFormat()
	{
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat)
	{
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType()
	{
		return contentType;
	}

	public void setContentType(byte contentType)
	{
		this.contentType = contentType;
	}

	/**
	 * Returns the live list rather than a copy, so changes made through it affect later
	 * serialization and sizing.
	 */
	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors()
	{
		return contentDescriptors;
	}
	
	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor)
	{
		this.contentDescriptors.add(contentDescriptor);
	}
	
	/**
	 * Wraps the timecode and value in a new descriptor; value is not checked for null here.
	 */
	public void addContentDescriptor(long timecode, String value)
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, value));
	}
}
