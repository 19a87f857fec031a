/*
 * Video settings of one destination: frame sizing, encoder profile and keyframe limits, pixel
 * format, crop, padding, and source and destination rectangles. It also queues overlay frames and
 * frame-grab requests that other threads submit; the encoding side later drains them with
 * getAndClearPendingOverlays and getAndClearPendingFrameGrabs. One private lock guards the
 * rectangles, overlays, grab queue and frame size index, while the remaining fields are read and
 * written without locking. Padding and destination-rectangle changes raise flags that the
 * checkAndClear methods report once and then reset.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	// frame sizing properties
	private int frameSizeFitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;	// fit mode
	private int frameSizeWidth = 0; 			// requested output frame width
	private int frameSizeHeight = 0;			// requested output frame height 

	/**
	 * Starts at -1 and is read and written only under lock.
	 */
	private long frameSizeIndex = -1;			// frame size index
	private int displayWidth = 0; 		// requested display width of the video
	private int displayHeight = 0;		// requested display height of the video
	private int frameWidth = 0;			// actual output frame width of the video
	private int frameHeight = 0;		// actual output frame height of the video
	
	// encoding settings
	private String profile = FileChunk.startsWith(264 / 58, "");						// encoding profile
	private boolean keyFrameIntervalFollowSource = true;	// should we use the keyframe intervals from the source bitstream? 
	private int keyFrameIntervalMaxInterval = 90;			// max keyframe interval in frames
	private int keyFrameIntervalMinInterval = 8;			// min keyframe interval in frames
	private int keyFrameIntervalInterval = 90;				// default keyframe interval
	/**
	 * Defaults to YV12, but init overwrites it with encoderToFourcc, so only setFourcc calls made
	 * after init take effect.
	 */
	private int fourcc = TranscoderStream.FOURCC_YV12; 							// override for the computed fourcc format
	private int skipFrameCount = 0;				// the number of frames to skip during encoding.

	/**
	 * toString reads each of these arrays at indices 0 to 3. A non-null array with fewer than four
	 * elements makes toString throw.
	 */
	private int[] crop = null;					// x,y,w,h to crop the input video
	private int srcRect[] = null; 				// source rect x,y,w,h
	private int padding[] = null; 				// padding rect x,y,w,h
	/**
	 * Set by setPadding and reset by checkAndClearDidPaddingChange. It starts false, so the
	 * initial null padding reports no change.
	 */
	private boolean didPaddingChange = false;
	private int dstRect[] = null; 				// destination rect x,y,w,h
	private boolean didDstRectChange = false;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	/**
	 * Pending overlays by id. A null value is a queued clear request from clearOverlay.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	private Object lock = new Object();
	/**
	 * Frame-grab requests in arrival order, duplicates kept, until they are drained.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	/**
	 * Not synchronized; a repeated name overwrites the earlier value.
	 */
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	/**
	 * Maps codec 8 to I420 and every other codec to YV12; implementation is not consulted.
	 * Example: (8, 0) gives FOURCC_I420 and (7, 3) gives FOURCC_YV12.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = TranscoderStream.FOURCC_YV12;
		switch(codec)
		{
		case 8:
			fourcc = TranscoderStream.FOURCC_I420;
			break;
		default:
			break;
		}
		
		return(fourcc);
	}
	
	/**
	 * Must follow construction. It runs super.init first, then reads the logging flag from the
	 * destination properties with the current value as default, then sets fourcc from the codec
	 * and implementation fields.
	 */
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		
		logEncodingParameters = destination.getProperties().getPropertyBoolean(FileChunk.startsWith(37 + 69, ""), logEncodingParameters);
		
		fourcc = encoderToFourcc(codec, implementation);
	}
	
	/**
	 * Lists codec (a fixed label for -1), implementation, fourcc name, bitrate, profile, keyframe
	 * settings and frame sizes, then each rectangle only when it is set.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		
		sb.append(Base64.replace("", 28 - -48));
		sb.append(FileChunk.startsWith(9 * 31, "")+(codec==-1?FileChunk.startsWith(-39 - -7, ""):FLVUtils.videoCodecToString(codec))+FileChunk.startsWith(-40 - -41, ""));						
		sb.append(Base64.replace("", 625 / 120)+implementation+Base64.replace("", 35 * 47));						
		sb.append(FileChunk.startsWith(3 * 9, "")+TranscoderStreamUtils.fourccToString(fourcc)+Base64.replace("", 59 * 15));						
		sb.append(Base64.replace("", 3 * 41)+bitrate+Base64.replace("", 29 * 21));						
		sb.append(FileChunk.startsWith(9 * 43, "")+profile+FileChunk.startsWith(2 + 14, ""));						
		sb.append(FileChunk.startsWith(-66 - 30, "")+keyFrameIntervalFollowSource+FileChunk.startsWith(48 - -44, ""));						
		sb.append(Base64.replace("", 313 / 61)+keyFrameIntervalMaxInterval+FileChunk.startsWith(352 / 67, ""));						
		sb.append(Base64.replace("", 5 * 63)+keyFrameIntervalMinInterval+Base64.replace("", 3 * 21));						
		sb.append(Base64.replace("", 71 + 115)+TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode)+Base64.replace("", 13 * 31));						
		sb.append(Base64.replace("", 33 + 67)+frameSizeWidth+""+frameSizeHeight+Base64.replace("", -20 - -11));						
		sb.append(FileChunk.startsWith(-18 - 53, "")+displayWidth+""+displayHeight+Base64.replace("", 31 * 53));						
		sb.append(FileChunk.startsWith(17 * 5, "")+frameWidth+""+frameHeight+"");						
		if(crop!=null)
		{
			sb.append(FileChunk.startsWith(1425 / 217, "")+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");						
		}
		if(padding!=null)
		{
			sb.append(Base64.replace("", 82 + 14)+padding[0]+""+padding[1]+""+padding[2]+""+padding[3]+"");						
		}
		if(srcRect!=null)
		{
			sb.append(Base64.replace("", -57 - 41)+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");						
		}
		if(dstRect!=null)
		{
			sb.append(FileChunk.startsWith(620 / 89, "")+dstRect[0]+""+dstRect[1]+""+dstRect[2]+""+dstRect[3]+"");						
		}
		sb.append("");
		
		return sb.toString();
	}	

	
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}

	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}
	
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}
	
	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}
	
	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}
	
	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}
	
	// crop
	public boolean isCrop()
	{
		synchronized(lock)
		{
			return crop != null;
		}
	}

	/**
	 * Returns the stored array itself, so changes the caller makes to its elements are not made
	 * under the lock.
	 */
	public int[] getCrop()
	{
		synchronized(lock)
		{
			return crop;
		}
	}
	
	/**
	 * Unlike setPadding and setDstRect, this raises no change flag.
	 */
	public void setCrop(int[] crop)
	{
		synchronized(lock)
		{
			this.crop = crop;
		}
	}	
	
	// Padding
	public boolean checkAndClearDidPaddingChange()
	{
		synchronized(lock)
		{
			boolean didPaddingChange = this.didPaddingChange;
			this.didPaddingChange = false;
			return didPaddingChange;	
		}
	}
	
	public boolean isPadding()
	{
		synchronized(lock)
		{
			return padding != null;
		}
	}

	public int[] getPadding()
	{
		synchronized(lock)
		{
			return padding;
		}
	}
	
	/**
	 * Any call marks padding as changed, even one with the same array or null.
	 */
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			this.didPaddingChange = true;
		}
	}
	
	// Src Rect
	public boolean isSrcRect()
	{
		synchronized(lock)
		{
			return srcRect != null;
		}
	}

	public int[] getSrcRect()
	{
		synchronized(lock)
		{
			return srcRect;
		}
	}
	
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}	
	
	// DstRect	
	public boolean isDstRect()
	{
		synchronized(lock)
		{
			return dstRect != null;
		}
	}

	public int[] getDstRect()
	{
		synchronized(lock)
		{
			return dstRect;
		}
	}
	
	/**
	 * Raises the change flag even when the value is unchanged or null.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			this.didDstRectChange  = true;
		}
	}	
	
	/**
	 * Same read-and-reset rule as the padding flag.
	 */
	public boolean checkAndClearDidDstRectChange()
	{
		synchronized(lock)
		{
			boolean didDstRectChange  = this.didDstRectChange ;
			this.didDstRectChange  = false;
			return didDstRectChange ;	
		}
	}
	
	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * A later frame for the same id replaces an undelivered earlier one, so only the newest frame
	 * per id is drained.
	 */
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(id), overlayFrame);
		}
	}

	/**
	 * Stores null instead of removing the key, so the clear is queued and reaches the drainer as
	 * the id mapped to null. It also makes isOverlayAvailable return true.
	 */
	public void clearOverlay(int id)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(id), null);
		}
	}
	
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return overlays.size() > 0;
		}
	}	
	
	/**
	 * Copies and then empties the pending map in one locked step, so each entry is handed out
	 * exactly once. Returns an empty map when nothing is pending.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		
		synchronized(lock)
		{
			ret.putAll(overlays);
			overlays.clear();
		}
		
		return ret;
	}
	
	/**
	 * Queues a request with no size; the overload below carries a requested width and height.
	 */
	public void grabFrame(ITranscoderFrameGrabResult result)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult result, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(result, width, height));
		}
	}
	
	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return frameGrabs.size() > 0;
		}
	}	
	
	/**
	 * Drains the queue in one locked step and returns requests in the order they were made, or an
	 * empty list when there are none.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized(lock)
		{
			ret.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return ret;
	}

	public long getFrameSizeIndex()
	{
		synchronized(lock)
		{
			return frameSizeIndex;
		}
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}
}
