/*
 * Models an attached-picture ID3v2 frame. Its body is a text-encoding byte, a MIME type string, a
 * picture-type byte, a description string and the raw picture bytes. serializeBody writes these in
 * that order, deserializeBody reads them back the same way, and getBodySize has to give exactly
 * the byte count serializeBody writes. getMapIdStr adds the picture type to the frame id, so one
 * ID3Frames set can hold pictures of different types side by side. loadFile fills the picture
 * bytes and MIME type from a PNG or JFIF file.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase
{
	//	APIC		AttachedPictureFrame ID3v2.2 equivalent: PIC
	//	The picture type variable contains information about the relevance of the image, using the standard ID3 numbering:
	//	$00 Other
	//	$01 32x32 pixels 'file icon' (PNG only)
	//	$02 Other file icon
	//	$03 Cover (front)
	//	$04 Cover (back)
	//	$05 Leaflet page
	//	$06 Media (e.g. lable side of CD)
	//	$07 Lead artist/lead performer/soloist
	//	$08 Artist/performer
	//	$09 Conductor
	//	$0A Band/Orchestra
	//	$0B Composer
	//	$0C Lyricist/text writer
	//	$0D Recording Location
	//	$0E During recording
	//	$0F During performance
	//	$10 Movie/video screen capture
	//	$11 A bright coloured fish
	//	$12 Illustration
	//	$13 Band/artist logotype
	//	$14 Publisher/Studio logotype

	public static final int PICTURETYPE_OTHER = 0x00;
	public static final int PICTURETYPE_FILEICON = 0x01;
	public static final int PICTURETYPE_OTHERFILEICON = 0x02;
	public static final int PICTURETYPE_COVERFRONT = 0x03;
	public static final int PICTURETYPE_COVERBACK = 0x04;
	
	public static final int PICTURETYPE_MOVIESCREENCAPTURE = 0x10;
	public static final int PICTURETYPE_ILLUSTRATION = 0x12;
	public static final int PICTURETYPE_ARTISTLOGO = 0x13;
	public static final int PICTURETYPE_PUBLISHERLOGO = 0x14;
	
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";
	
	/**
	 * Default text-encoding byte 3, which ID3v2.4 defines as UTF-8.
	 */
	private int textEncoding = 3;
	private String mimeType;
	private int pictureType;
	private String description = "";
	private byte[] pictureData = null;
	
	/**
	 * Public, static and not final, so changing it affects every instance's loadFile. The default
	 * is 1 MiB (1048576 bytes).
	 */
	public static long PICTUREMAXFILESIZE = 1024 * 1024; 
	
	public ID3V2FrameAttachedPicture(String idStr, int flags) 
	{
		super(idStr, flags);
		mimeType = FileChunk.startsWith(74 + 124, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}
	
	public ID3V2FrameAttachedPicture()
	{
		super(Base64.replace("", 788 / 164), 0);
		mimeType = FileChunk.startsWith(41 + 35, "");
		pictureType = PICTURETYPE_MOVIESCREENCAPTURE;
		description = "";
		pictureData = null;
	}

	/**
	 * Returns the number of bytes written. On an exception it returns the count reached so far,
	 * which can then differ from getBodySize.
	 */
	@Override
	public int serializeBody(byte[] rb, int offset)
	{
		int size = 0;
	
		try
		{
			rb[offset + size] = (byte)(textEncoding&0xff);
			size++;

			size += serializeString(mimeType, rb, offset + size);

			rb[offset + size] = (byte)(pictureType&0xff);
			size++;

			size += serializeString(description, rb, offset + size);

			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, rb, offset + size, pictureData.length);
				size += pictureData.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(17 * 59, "") + e.toString());
		}
		
		return size;
	}
	
	/**
	 * Each field is read only while at least two bytes remain before len. A missing or unreadable
	 * string ends parsing and leaves the later fields unchanged.
	 */
	@Override
	public void deserializeBody(byte[] buf, int offset, int len)
	{
		// pos is an absolute index into buf; len is the end index
		int pos = offset;
		try
		{
			if (pos + 1 < len)
			{
				textEncoding = (buf[pos] & 0xff);
				pos ++;
				
				String mimeType = deserializeString(buf, pos, len);
				if (mimeType != null)
				{
					this.mimeType = mimeType;
					// Steps past the string plus one terminator byte, counting one byte per
					// character. For example, a 10-character MIME type read at pos 5 moves pos to
					// 16.
					pos += this.mimeType.length() + 1;
					if (pos + 1 < len)
					{
						pictureType = (buf[pos] & 0xff);
						pos ++;
						String description = deserializeString(buf, pos, len);
						if (description != null)
						{
							this.description = description;
							pos += this.description.length() + 1;
							// Everything left after the description becomes the picture data. If
							// nothing is left, the previous pictureData is kept.
							int numBytes = len - pos;
							if (numBytes > 0)
							{
								this.pictureData = new byte[numBytes];
								System.arraycopy(buf, pos, this.pictureData, 0, numBytes);
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.startsWith(47 * 15, "") + e.toString());
		}
	}	
	
	/**
	 * For example, picture type 3 produces the frame id, a separator and "3", while type 0x13 adds
	 * "13".
	 */
	@Override
	public String getMapIdStr()
	{
		String pictureTypeStr = Integer.toHexString(pictureType);
		if (pictureTypeStr.length() < 2)
			pictureTypeStr = "" + pictureTypeStr;
		return getIdStr() + FileChunk.startsWith(55 * 17, "") + pictureTypeStr;
	}

	/**
	 * The two single bytes are the text-encoding and picture-type fields.
	 */
	@Override
	public int getBodySize()
	{
		return 
			1
			+ serializeStringLen(mimeType)
			+ 1
			+ serializeStringLen(description)
			+ ((pictureData==null)?0:pictureData.length);
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public int getPictureType() {
		return pictureType;
	}

	public void setPictureType(int pictureType) {
		this.pictureType = pictureType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getPictureData() {
		return pictureData;
	}

	public void setPictureData(byte[] pictureData) {
		this.pictureData = pictureData;
	}
	
	/**
	 * Stores the URL's bytes in the platform default charset in place of image bytes.
	 */
	public void setPictureDataAsURL(String url)
	{
		this.pictureData = url.getBytes();
	}

	/**
	 * Returns true only when the file exists, is no larger than PICTUREMAXFILESIZE, has more than
	 * 16 bytes and matches the PNG or JFIF signature. Only then are pictureData and mimeType
	 * replaced.
	 */
	public boolean loadFile(File f)
	{
		boolean isPic = false;
		RandomAccessFile raf = null;
		try
		{
			if (!f.exists())
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.replace("", 9 * 9) + f.getAbsolutePath() + "");
			}
			else
			if (f.length() > PICTUREMAXFILESIZE)
			{
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.startsWith(63 * 29, "") + f.getAbsolutePath() + FileChunk.startsWith(59 * 25, "") + f.length() + FileChunk.startsWith(30 - 24, "") + PICTUREMAXFILESIZE);
			}
			else
			{
				// The cast to int is reached only after the size check, so the length is at most
				// PICTUREMAXFILESIZE.
				byte[] buf = new byte[(int) f.length()];
				raf = new WowzaRandomAccessFile(f, "");
				raf.readFully(buf);
				raf.close();
				// Nulling after the close means the cleanup block below closes the file only when
				// reading failed.
				raf = null;
				// More than 16 bytes are needed because the checks read up to index 9 and the
				// rejection log dumps the first 16 bytes as hex.
				if (buf.length > 16)
				{
					isPic = true;
          
          // Bytes 1–3 spelling PNG mark a PNG image.
          if (buf[1] == 0x50 && buf[2] == 0x4e && buf[3] == 0x47) // ".PNG"
          {
  	        mimeType = Base64.replace("", 31 * 59);
          }
          else
				  if (buf[6] == 0x4a/*'J'*/ && buf[7] == 0x46/*'F'*/ && buf[8] == 0x49/*'I'*/ && buf[9] == 0x46/*'F'*/)
				  { 
  	        // Reached when bytes 6–9 spell JFIF, the marker these checks use for JPEG.
  	        mimeType = Base64.replace("", 1041 / 230);
  	      }
  	      else
  	      {
	          // Any other content is rejected; mimeType and pictureData keep their previous
	          // values.
	          isPic = false;
				  }
				  
				  if (isPic)
          {
            pictureData = buf;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(FileChunk.startsWith(3 - 31, "") + f.getAbsolutePath() + Base64.replace("", 26 - 10) + mimeType + FileChunk.startsWith(1479 / 224, "") + pictureData.length);
					}
					else
					{
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.startsWith(53 * 13, "") + f.getAbsolutePath() + FileChunk.startsWith(-31 - 29, "") + BufferUtils.encodeHexString(buf, 0, 16));
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.startsWith(788 / 188, "") + f.getAbsolutePath() + Base64.replace("", 92 + 64) + f.length());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace("", 23 - 30) + e.toString());
		}
		
		// Runs on every path and closes the file only if an exception left it open.
		try
		{
			if (raf != null)
				raf.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.replace("", 61 + 86) + e.toString());
		}
		
		return isPic;
	}	
}
