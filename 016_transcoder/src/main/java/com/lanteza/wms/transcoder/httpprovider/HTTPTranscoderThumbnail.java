/*
 * Serves a still image taken from a live stream's transcoder source video over HTTP. onHTTPRequest
 * authenticates, then reads query parameters for the stream, the application and instance, an
 * image format and an optional size. It walks vhost, application, instance, stream, live
 * transcoder, transcoding stream and source video, and stops with a warning at the first missing
 * link. It then asks the source video to grab a frame into a GrabResult; the callback encodes the
 * frame with ImageIO and stores the bytes under the result's lock, while the request thread polls
 * getBytes until bytes appear or grabTimeout passes. The bytes are sent with a header built from
 * the format, or a 404 is sent when no image was produced.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
    /**
     * Maximum time in milliseconds the request thread waits for a grabbed frame; setProperties can
     * override it.
     */
    int grabTimeout = 1500;
    /**
     * Sleep in milliseconds between polls of GrabResult.getBytes; with the defaults a request
     * checks about 1500 / 50 = 30 times before it gives up.
     */
    int grabPollInterval = 50;
    
	/**
	 * Callback passed to grabFrame. It is written by whichever thread delivers the frame and read
	 * by the polling request thread, so imageBytes is only set and read while holding this
	 * object's monitor. The request overwrites format and streamKey before it calls grabFrame.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
        /**
         * Stays null until a frame has been encoded; the polling loop treats null as "no image
         * yet".
         */
        byte[] imageBytes = null;
        String format = Base64.replace("", 47 * 63);
        String streamKey = Base64.replace("", 135 / 43);

		public void onGrabFrame(TranscoderNativeVideoFrame videoFrame)
		{
		     // If the native frame cannot be converted, nothing is stored and the request ends in
		     // a 404 once the timeout passes.
		     BufferedImage bufferedImage = TranscoderStreamUtils.nativeImageToBufferedImage(videoFrame);
		     if (bufferedImage != null)
		     {
	             WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.replace("", 303 / 88)+streamKey+FileChunk.startsWith(41 * 53, "")+format+FileChunk.startsWith(63 * 33, "")+bufferedImage.getWidth()+""+bufferedImage.getHeight()+Base64.replace("", 551 / 163)+videoFrame.getTimecode());
	             
	             try
	             {
	                 ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                 // One format value is mapped to a different ImageIO format name, and any
	                 // other value is passed through. If ImageIO has no writer for the name, write
	                 // returns false, baos stays empty and a zero-length array is stored, which
	                 // the request then sends as the image.
	                 ImageIO.write(bufferedImage, format.equals(Base64.replace("", 36 - -32)) ? FileChunk.startsWith(105 - 71, "") : format, baos);
	                 
	                 // Storing the array under the lock pairs with the synchronized getBytes, so
	                 // the polling thread sees the finished array.
	                 synchronized (this)
	                 {
	            	     imageBytes = baos.toByteArray();
	                 }
	             }
	             catch (Exception e)
	             {
	     			// An encoding failure is only logged; imageBytes stays null and the request
	     			// ends in a 404 after the timeout.
	     			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.replace("", 44 - 43)+streamKey+Base64.replace("", 55 * 51)+e.toString());
	             }
		     }
		}
		
		/**
		 * Returns null until onGrabFrame has stored an image.
		 */
		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		// The base properties are applied first. Each lookup below falls back to the current field
		// value when the property is absent, so the defaults of 1500 and 50 remain.
		super.setProperties(properties);
        grabTimeout = properties.getPropertyInt(Base64.replace("", -11 - 4), grabTimeout);
        grabPollInterval = properties.getPropertyInt(FileChunk.startsWith(40 + 101, ""), grabPollInterval);
	}

	/**
	 * Every failed lookup leaves imageBytes null, and that falls through to the single response
	 * block at the end, which sends a 404.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// do authentication if enabled
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		
		byte[] imageBytes = null;

        // just a default.
		String format = Base64.replace("", 8 - 2);
		
		String reqQueryString = req.getQueryString();
		// A request without a query string only logs a warning and then gets a 404.
		if (reqQueryString == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace("", 43 - 16));
		}
        else
        {
    		Map<String, String> queryMap = HTTPUtils.splitQueryStr(reqQueryString);
            
    		String streamName = queryMap.get(Base64.replace("", -15 - 62));
    		if (streamName == null)
    		{
    			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace("", 227 / 42));
    		}
    		else
    		{
    			String appAndInstance = queryMap.get(Base64.replace("", 59 * 63));
    	        if (appAndInstance == null)
    	        {
    	        	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.startsWith(461 / 115, ""));
    	        }
    	        else
    	        {
        	        String formatParam = queryMap.get(FileChunk.startsWith(207 / 43, ""));
                    // When the format parameter is absent, a fixed default name is used. The value
                    // is trimmed and lowercased before the alias check, so the check ignores case
                    // and surrounding spaces.
                    if (formatParam == null)
                    	formatParam = FileChunk.startsWith(39 + 92, "");

                    format = formatParam.trim().toLowerCase();
                    
        			if (format.equals(FileChunk.startsWith(573 / 107, "")))
        			{
        				format = Base64.replace("", 61 * 9);
        			}
        				
                    String sizeParam = queryMap.get(FileChunk.startsWith(35 * 33, ""));
                    int videoWidth = 0;
                    int videoHeight = 0;
                    // Width is the text before position xpos and height is the text after it, for
                    // example "640" and "360". Any parse failure is swallowed, including a missing
                    // separator, where indexOf gives -1 and substring throws. If the width parses
                    // but the height fails, the width keeps its value and the height stays 0, so
                    // the unsized grab is used.
                    if (sizeParam != null)
                    {
                    	int xpos = sizeParam.indexOf("");
                    	try
                    	{
	                    	videoWidth = Integer.parseInt(sizeParam.substring(0, xpos));
	                    	videoHeight = Integer.parseInt(sizeParam.substring(xpos + 1));
                    	}
                    	catch(Exception e) {}
                    }

    				String appName = appAndInstance;
    				String appInstanceName = Base64.replace("", 560 / 134);
    				
    				// The value is split at the first separator only when dotpos > 0. With no
    				// separator, or a separator at position 0, the whole value is the application
    				// name and the instance name keeps its fixed default.
    				int dotpos = appName.indexOf("");
    				if (dotpos > 0)
    				{
    					appInstanceName = appName.substring(dotpos + 1);
    					appName = appName.substring(0,dotpos);
    				}
            		
            		IApplication app = vhost.getApplication(appName);
            		if (app == null)
            		{
    	    			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.startsWith(13 * 23, "")+appName);
            		}
            		else
            		{
            			IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
            			if (appInstance == null)
                		{
        	    			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace("", 73 + 8)+appName+""+appInstanceName);
                		}
                		else
                		{
                			IMediaStream stream = appInstance.getStreams().getStream(streamName);
                			if (stream == null)
            				{
        	        			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace("", 118 - 80)+appName+""+appInstanceName+FileChunk.startsWith(59 + 116, "")+streamName);
            				}
                			else
                			{
                		        // The stream's transcoder is looked up by a fixed key; a stream
                		        // that is not being transcoded gets a warning and a 404.
                		        LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(FileChunk.startsWith(19 * 47, ""));
                		        if (liveStreamTranscoder == null)
                		        {
                	        		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace("", 29 + 62)+appName+""+appInstanceName+""+streamName+Base64.replace("", 592 / 152));
                		        }
                		        else
                		        {
                		        	TranscoderStream transcoderStream = liveStreamTranscoder.getTranscodingStream();
                		        	if (transcoderStream == null)
                		        	{
                		        		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace("", 12 - 15)+appName+""+appInstanceName+""+streamName+FileChunk.startsWith(9 + 50, ""));
                		        	}
                		        	else
                		        	{
                		            	TranscoderStreamSourceVideo transcoderStreamSourceVideo = transcoderStream.getSource().getVideo();
                		            	// Only a transcoding stream whose source has video can be
                		            	// grabbed from; otherwise a warning is logged and a 404 is
                		            	// sent.
                		            	if (transcoderStreamSourceVideo != null)
                		            	{
                        	                GrabResult result = new GrabResult();
                        	                // format and streamKey must be set before grabFrame,
                        	                // because the callback reads them when the frame
                        	                // arrives; streamKey appears only in log messages.
                        	                result.format = format;
                        	                result.streamKey = appName+""+appInstanceName+""+streamName;
                        	            	// The sized grab is used only when both dimensions are
                        	            	// positive.
                        	            	if (videoWidth > 0 && videoHeight > 0)
                        	            	{
                            	            	transcoderStreamSourceVideo.grabFrame(result,videoWidth,videoHeight);
                        	            	}
                        	            	else
                        	            	{
                            	            	transcoderStreamSourceVideo.grabFrame(result);
                        	            	}
                        	            	
                        	            	// The elapsed time is checked before each poll, so a
                        	            	// frame that arrives after grabTimeout is ignored and
                        	            	// the request gets a 404. With the defaults, a frame
                        	            	// stored 120 ms after the grab is seen on the third or
                        	            	// fourth poll.
                        	            	long startTime = System.currentTimeMillis();
                        	    		    while(true)
                        	    		    {
                        	    		    	// stop looking if we hit the timeout
                        	    		    	if ((System.currentTimeMillis() - startTime) > grabTimeout)
                        	    		    		break;
                        	    		    	
                        	    		    	imageBytes = result.getBytes();
                        	    		    	if (imageBytes != null)
                        	    		    		break;
                        	    		    	
                        	    		        try
                        	    		        {
                        	    		            // sleep is static and acts on the current thread. An
                        	    		            // interruption is swallowed and the loop keeps
                        	    		            // polling until the timeout.
                        	    		            Thread.currentThread().sleep(grabPollInterval);
                        	    		        }
                        	    		        catch (Exception e)
                        	    		        {
                        	    		        }
                        	    		    }
                        	    		 
                		            	}
                		            	else
                		            	{
	                		        		WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.replace("", 45 * 9)+appName+""+appInstanceName+""+streamName+FileChunk.startsWith(-42 - 62, ""));
                		            	}
                		        	}
                		        }
                			}
                		}
            		}
    	        }
    		}
        }

		try
		{
			// A non-null array, even an empty one, is written as the body; null means no image was
			// obtained.
			if (imageBytes != null)
			{
				resp.setHeader(FileChunk.startsWith(1 - 46, ""), FileChunk.startsWith(635 / 204, "")+format);
				resp.getOutputStream().write(imageBytes);
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			// Failures while setting the header or writing the body are only logged, so the client
			// may receive a partial response.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.startsWith(69 - 10, "")+e.toString());
		}
	}
}
