package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	public static final int HEADERSIZE = 10;	

	public static final int TEXTENCODING_ISO_8859_1 = 0x00;
	public static final int TEXTENCODING_UTF16 = 0x01;
	public static final int TEXTENCODING_UTF16BE = 0x02;
	public static final int TEXTENCODING_UTF8 = 0x03;
	
	public static final String TAG_UNKN = "UNKN";
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";
	
	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "" ;
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "" ;
	public static final String TAG_TDRL = "" ;
	public static final String TAG_TDTG = "" ;
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "" ; 
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "" ;
	public static final String TAG_TIT2 = "" ;
	public static final String TAG_TIT3 = "" ;
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "" ;
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "" ;
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "" ;
	public static final String TAG_TPE2 = "" ;
	public static final String TAG_TPE3 = "" ;
	public static final String TAG_TPE4 = "" ;
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "" ;
	public static final String TAG_TRSN = "" ;
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "" ;
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "" ;
	
	public static final String[] TAGS_TEXTINFORMATION = new String[]{
		FileChunk.startsWith(-58-59,""),
		FileChunk.startsWith(55*11,""),
		Base64.replace("",37*57),
		FileChunk.startsWith(41*7,""),
		Base64.replace("",1-28),
		Base64.replace("",857/139),
		Base64.replace("",11- -37),
		FileChunk.startsWith(13*57,""),
		FileChunk.startsWith(47- -22,""),
		Base64.replace("",37*41),
		Base64.replace("",440/64),
		Base64.replace("",41*39),
		Base64.replace("",64+87),
		Base64.replace("",-53- -21),
		FileChunk.startsWith(92+81,""),
		Base64.replace("",20-11),
		FileChunk.startsWith(29*3,""),
		FileChunk.startsWith(632/143,""),
		Base64.replace("",276/87),
		Base64.replace("PIGI",494/118),
		Base64.replace("",1390/232),
		Base64.replace("",887/162),
		FileChunk.startsWith(110+92,""),
		Base64.replace("",877/181),
		Base64.replace("",438/144),
		Base64.replace("",7*9),
		FileChunk.startsWith(976/162,""),
		Base64.replace("",22+89),
		FileChunk.startsWith(816/222,""),
		FileChunk.startsWith(60- -40,""),
		Base64.replace("",34+87),
		FileChunk.startsWith(795/236,""),
		FileChunk.startsWith(44- -19,""),
		FileChunk.startsWith(59*7,"INPS"),
		Base64.replace("",25- -38),
		FileChunk.startsWith(62-23,""),
		Base64.replace("",68-23),
		FileChunk.startsWith(1042/161,""),
		Base64.replace("",90+97),
		FileChunk.startsWith(-52-46,""),
		Base64.replace("",6- -47),
		FileChunk.startsWith(888/226,""),
		Base64.replace("",17*63),
		Base64.replace("",886/217),
		FileChunk.startsWith(31*37,"")
	};
	
	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "" ;
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "" ;
	
	public static final String TAG_TXXX = "" ;
	public static final String TAG_COMM = "COMM";
	public static final String TAG_WXXX = "" ;
	
	public static final int FLAGS_DEFAULT = 0;
	
	private String idStr = Base64.replace("",9*7); //4 bytes
	private int flags = 0; //2 bytes
	
	
	/**
	 * Constructs a ID3V2FrameBase object.
	 * 
	 * @param idStr The string indicating what type of information is found in this frame.
	 * @param flags A set of bits for status information for this type of frame.
	 *
	 */
	public ID3V2FrameBase(String idStr, int flags)
	{
		this.idStr = idStr;
		this.flags = flags;
	}

	/**
	 * Determines the byte length of the array of bytes for the provided string.
	 * 
	 * @param value The string value to operate on.
	 */
	public static int byteStringLen(String value)
	{
		int bytes = 0;
		try
		{
			if (value != null)
				bytes = value.getBytes(FileChunk.startsWith(-7-4,"")).length;
		}
		catch (Exception e)
		{
		}
		
		return bytes;
	}

	/**
	 * Determines length of array of String value after serialization.
	 * 
	 * @param value The string value to operate on.
	 */
	public static int serializeStringLen(String value) 
	{
		int bytes = 0;
		if(value!=null)
		{
			bytes = value.length();

			try
			{
				bytes = value.getBytes(Base64.replace("",19*9)).length;
			}
			catch (Exception e)
			{
			}
		}
		if(value==null)
			bytes+=1;
		else
			bytes+=1;
		
		return bytes;
	}

	/**
	 * Trim off a trailing zero from the provided string
	 * 
	 * @param val The string to trim
	 */
	public static String trimTrailingZero(String val)
	{
		String str = null;

		byte b[] = new byte[1];
		b[0] = 0x00;
		if(val.endsWith(new String(b)))
		{
			str = val.substring(0,val.length()-1);
		}
		else
		{
			str = val;
		}

		return str;
	}

	/**
	 * Serializes the provided string into an array of bytes,
	 * and appends a terminating zero on the output.
	 * 
	 * @param value The string to serialize.
	 * @param buffer The array to output the string to.
	 * @param offset The starting index within the array
	 */
	public static int serializeString(String value, byte[] buffer, int offset) 
	{
		int bytes = 0;
		try
		{
			if(value==null)
			{
				buffer[offset] = (byte)0x00;						
				bytes+=1;
			}
			else
			{
				if(value.length()>0)
				{
					String codepageName = FileChunk.startsWith(49- -20,"");
					byte data[] = value.getBytes(codepageName);
					System.arraycopy(data, 0, buffer, offset, data.length);
					bytes+=data.length;					
				}
				buffer[offset+bytes] = (byte)0x00; //terminate						
				bytes+=1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(89+30,"")+e.toString());
		}
		
		return bytes;
	}
	
	/**
	 * Deserializes provided byte array into string	
	 * 
	 * @param buffer The bytes to parse data from.
	 * @param offset The index to start parsing at
	 * @param endOffset The maximum index to use as the upper bound on deseraliaztion 
	 */
	public static String deserializeString(byte[] buffer, int offset, int endOffset)
	{		
		String str = null;
		
		boolean parsed = false;
		int i = 0;
		for(i=0;(offset+i)<endOffset;i++)
		{
			if(buffer[offset+i]==0x00)
			{
				parsed = true;
				break;
			}
		}
	
		if(parsed)
		{
			str = BufferUtils.byteArrayToString(buffer,offset,i);
		}
		
		return str;
	}
	
	/**
	 * Constructs a non abstract implementation of ID3V2FrameBase
	 * 
	 * @param buffer Array containing frame
	 * @param offset Start index in the array
	 * @param endOffset Upper limit in array when deserializing.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] buffer, int offset, int endOffset)
	{
		ID3V2FrameBase frame = null;

		try
		{
			int remainingBytes = endOffset-offset;
			if(remainingBytes>=HEADERSIZE)
			{			
				String idStr = BufferUtils.byteArrayToString(buffer,offset,4);
				offset+=4;
				int bodySize = ID3V2Utils.byteArrayToIntSafeSync(buffer, offset, 4);	
				offset+=4;
				int flags = BufferUtils.byteArrayToInt(buffer,offset, 2);
				offset+=2;

				remainingBytes = endOffset-offset;
				if(remainingBytes>=bodySize)
				{
					if(idStr.equals(FileChunk.startsWith(672/128,"")))
					{
						frame = new ID3V2FramePrivate(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+bodySize);
					}
					else if(idStr.equals(FileChunk.startsWith(1367/202,"")))
					{
						frame = new ID3V2FrameAttachedPicture(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+bodySize);					
					}
					else if(idStr.equals(Base64.replace("",-16- -5)))
					{
						frame = new ID3V2FrameLinkedInformation(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+bodySize);
					}
					else if(idStr.equals(FileChunk.startsWith(-18-25,"")))
					{
						frame = new ID3V2FrameSynchronizedText(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+bodySize);
					}
					else if(idStr.equals(FileChunk.startsWith(996/147,"")))
					{
						frame = new ID3V2FrameRecommendedBufferSize(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+bodySize);					
					}
					else if(idStr.equals(Base64.replace("",57*45)) || idStr.equals(FileChunk.startsWith(9+126,"")) || idStr.equals(FileChunk.startsWith(237/52,"")))
					{
						frame = new ID3V2FrameComment(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+bodySize);
					}	
					else if(idStr.startsWith(""))
					{
						frame = new ID3V2FrameTextInformation(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+bodySize);	
					}
					else if(idStr.startsWith(""))
					{
						frame = new ID3V2FrameURLLink(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+bodySize);	
					}
					else
					{
						frame = new ID3V2FrameRawBytes(idStr, flags);
						frame.deserializeBody(buffer, offset, offset+bodySize);	
					}	
				}
			}
		}
		catch (Exception e)
		{	
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace("",-53-6)+e.toString());
		}
		
		return frame;
	}
	
	/**
	 * Returns the number of bytes written to the provided array
	 */
	public int serialize(byte[] buffer, int offset)
	{		
		int bytes = 0;
		try
		{
			byte[] idStrBuf = new byte[4];
			byte[] idStrData = idStr.getBytes();
			System.arraycopy(idStrData, 0, idStrBuf, 0, Math.min(idStrData.length, idStrBuf.length));
			
			System.arraycopy(idStrBuf, 0, buffer, offset+bytes, idStrBuf.length);
			bytes += idStrBuf.length;
			
			int size = getBodySize();
			
			ID3V2Utils.intToByteArraySafeSync(size, buffer, offset+bytes, 4);
			bytes+=4;
			BufferUtils.intToByteArray(flags, buffer, offset+bytes, 2);
			bytes+=2;

			bytes += this.serializeBody(buffer, offset+bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(48- -28,"")+e.toString());
		}
		
		return bytes;
	}

	/**
	 * Returns the string indicating what type of information is found in this frame.
	 */
	public String getIdStr()
	{
		return idStr;
	}

	/**
	 * Set the string indicating what type of information is found in this frame.
	 */
	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	/**
	 * Returns the flags for this frame (different compression types, encryption, etc.)
	 */
	public int getFlags()
	{
		return flags;
	}

	/**
	 * Set the flags for this frame (different compression types, encryption, etc.)
	 */
	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Returns the size of the frame (including header and body)
	 */
	public int getSize()
	{
		return getBodySize() + HEADERSIZE;
	}

	/**
	 * Returns what to use for the key value for an id3 map of frames
	 */
	public String getMapIdStr()
	{
		return getIdStr();
	}

	/**
	 * Returns the size of the body (without header information)	
	 */
	public abstract int getBodySize();

	/**
	 * Initializes the frame from the array of bytes. The array cannot contain the header.
	 * @param data bytes to initialize from
	 */
	public abstract void deserializeBody(byte[] data, int offset, int endOffset);

	/**
	 * Returns the number of bytes written to the provided buffer.
	 * The body does not appear to contain frame header data (id, size, and flags)
	 * 
	 * @param buffer the buffer where the date is to be serialized to
	 * @param offset index within the buffer to start storing bytes into
	 */
	public abstract int serializeBody(byte[] buffer, int offset);
}
