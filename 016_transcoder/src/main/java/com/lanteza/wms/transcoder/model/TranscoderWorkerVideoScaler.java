/*
 * Moves decoded video frames through the native scaler into encoder buffer slots and fans each
 * frame out to the video encoder workers. New decoded frames and encoder completion marks are
 * recorded in the shared TranscoderSessionVideo under its lock. run pairs the next free encoder
 * slot with the next decoded frame. Outside the lock it applies pending source and destination
 * overlays, destination rectangles and padding, transfers the frame, and serves frame grabs. It
 * then advances the decoder and encoder counters and queues the frame to every encoder that is not
 * pass-through.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoderWorkers = null;

	public TranscoderWorkerVideoScaler()
	{
		super();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(liveStreamTranscoder);

		this.sessionVideo = this.transcodingSession.getSessionVideo();
		// The session video lock guards all scaler, decoder-counter and encoder-counter
		// bookkeeping used below.
		this.lock = this.sessionVideo.getLock();

		this.sourceVideo = sourceVideo;
		this.videoDecoderWorker = this.transcodingSession.getVideoDecoderWorker();
		this.videoEncoderWorkers = this.transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			this.sessionVideo.addScalerDecodedFrame(decodedFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long markFrame)
	{
		synchronized(lock)
		{
			// A completed encoder frame can change what isScalerWorkWaiting reports, so
			// runIfNeeded is rechecked here as it is for new decoded frames.
			this.sessionVideo.markEncoderFrameDone(markFrame);
			runIfNeeded();
		}
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;

			return this.sessionVideo.isScalerWorkWaiting();
		}
	}

	public void run()
	{
		int processedCount=0;
		
		while(true)
		{
			try
			{

				TranscoderDecodedFrame decodedFrame = null;
				long encoderNextFrame = -1;

				synchronized(lock)
				{
					boolean doStop = false;

					// Same cycle cap as the other workers: with maxCycleCount 10, up to 11 frames
					// are scaled per run.
					if (!active || processedCount > maxCycleCount)
					{
						doStop = true;
					}		
					else
					{
						encoderNextFrame = this.sessionVideo.getEncoderNextFrame();
						// A negative slot means no encoder buffer is free. The run stops before
						// popping, so the decoded frame stays queued.
						if (encoderNextFrame < 0)
						{
							doStop = true;
						}
						else
						{
							// The decoded frame is popped only once a slot is secured, so a frame
							// is never taken without a place to put it.
							decodedFrame = this.sessionVideo.popScalerDecodedFrame();
							if (decodedFrame == null)
								doStop = true;
							else
								processedCount++;
						}
					}

					if (doStop)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				sessionVideo.notifyOnBeforeScaleFrame(this.sourceVideo, frameCount);				

				if (this.sourceVideo.isOverlayAvailable())
				{
					// Pending overlays are cleared as they are read, so each change is applied
					// once. A null entry clears that overlay index. A disabled frame, or one whose
					// image is not valid, is skipped, which leaves the native slot unchanged.
					Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = sourceVideo.getAndClearPendingOverlays();

					for (int overlayIndex : overlayFrames.keySet())
					{
						TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(overlayIndex);
						if (overlayFrame == null)
						{
							this.nativeSession.videoDecoderBufferSetOverlayVideoFrame(this.nativeObj, overlayIndex, null);
						}
						else
						{
							if (!overlayFrame.isEnabled())
								continue;

							
							overlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());

							TranscoderNativeVideoFrame nokFrame = overlayFrame.getVideoFrame();
							if (!nokFrame.isValid())
								continue;
							
							this.nativeSession.videoDecoderBufferSetOverlayVideoFrame(this.nativeObj, overlayIndex, nokFrame);
						}
					}
				}

				//--- DST RECT & PADDING
				TranscoderStreamDestinationVideo dstVideo = null;
				for(TranscoderStreamDestination dstOut : liveStreamTranscoder.getTranscodingStream().getDestinations())
				{					
					dstVideo = dstOut.getVideo();
					
					long frameSizeIndex = dstVideo.getFrameSizeIndex();
					// A negative frame size index means the destination has no encoder buffer, so
					// it gets no rect, padding or overlay.
					if (frameSizeIndex < 0)
						continue;

					if (dstVideo.checkAndClearDidDstRectChange())
					{
						// Rect and padding are pushed only when they have changed. The int[4] is
						// widened to long[4], for example {0,0,640,360} becomes the same four
						// longs, and a null array is passed through as null.
						int dstRect[] = dstVideo.getDstRect();
						long dstRectLong[] = null;						
						if (dstRect != null)
						{
							dstRectLong = new long[4];
							for (int i = 0; i < 4; i++)
								dstRectLong[i] = dstRect[i];
						}
						
						nativeSession.videoEncoderBufferSetDestinationRect(this.nativeObj, frameSizeIndex, dstRectLong);
					}

					if (dstVideo.checkAndClearDidPaddingChange())
					{
						int padding[] = dstVideo.getPadding();
						long paddingLong[] = null;
						if (padding != null)
						{
							paddingLong = new long[4];
							for (int i = 0; i < 4; i++)
								paddingLong[i] = padding[i];
						}
						
						nativeSession.videoEncoderBufferSetPadding(this.nativeObj, frameSizeIndex, paddingLong);
					}
					
					if (dstVideo.isOverlayAvailable())
					{
						Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = dstVideo.getAndClearPendingOverlays();

						for (int overlayIndex : overlayFrames.keySet())
						{
							TranscoderVideoOverlayFrame overlayFrame = overlayFrames.get(overlayIndex);
							if (overlayFrame == null)
							{
								this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, frameSizeIndex, overlayIndex, null);
							}
							else
							{
								if (!overlayFrame.isEnabled())
									continue;

								
								overlayFrame.loadImage(this.liveStreamTranscoder.getAppInstance());

								TranscoderNativeVideoFrame nokFrame = overlayFrame.getVideoFrame();
								if (!nokFrame.isValid())
									continue;
								
								this.nativeSession.videoEncoderBufferSetOverlayVideoFrame(this.nativeObj, frameSizeIndex, overlayIndex, nokFrame);
							}
						}
					}
				}

				try
				{
					
					// Both counters index ring buffers. A decoder frame number of 13 with 8
					// decoder frames maps to slot 5, and an encoder frame number of 9 with 4
					// encoder frames maps to slot 1.
					this.nativeSession.videoDecoderTransferFrame(this.nativeObj, decodedFrame.decoderNextFrame % this.sessionVideo.getDecoderTotalFrames(), encoderNextFrame % this.sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch(Exception e)
				{
					// A failed transfer is only logged; counters still advance and the frame is
					// still handed to the encoders.
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace("", 634 / 193)+e.toString());
				}

				if (this.sourceVideo.isFrameGrabAvailable())
				{
					// Each grab reads the same decoder slot at the requested width and height.
					// Grabs that return bytes are finished on the vhost handler thread pool so the
					// scaler is not blocked, and grabs with no bytes are dropped.
					List<TranscoderFrameGrabHolder> holders = this.sourceVideo.getAndClearPendingFrameGrabs();

					for(TranscoderFrameGrabHolder holder: holders)
					{
						TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
						videoFrame.setWidth(holder.width);
						videoFrame.setHeight(holder.height);
						
						this.nativeSession.videoDecoderBufferGetVideoFrame(this.nativeObj, decodedFrame.decoderNextFrame % this.sessionVideo.getDecoderTotalFrames(), videoFrame);
						
						if (videoFrame.bytes != null)
						{
							TranscoderFrameGrabRunner run = new TranscoderFrameGrabRunner(holder, videoFrame);
							this.liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(run);
						}
					}
				}				
				
				sessionVideo.notifyOnAfterScaleFrame(this.sourceVideo, frameCount);

				frameCount++;

				synchronized(lock)
				{
					// Both counters advance under the lock before encoders see the frame, so the
					// next scaler cycle pairs fresh positions.
					this.videoDecoderWorker.incDecoderCurrentFrame();
					this.sessionVideo.incEncoderSentFrames();
					
					int addCount = 0;
					
					for(TranscoderWorkerVideoEncoder encoderWorker : videoEncoderWorkers)
					{
						if (encoderWorker.isPassThrough())
							continue;
						
						addCount++;
						
						// The same decodedFrame object goes to every encoder, carrying the encoder
						// slot it was scaled into.
						decodedFrame.encoderNextFrame = encoderNextFrame;
						encoderWorker.addEncoderFrame(decodedFrame);
					}

					// Records how many encoders received this slot: three encoders with one
					// pass-through register 2. If all are pass-through, nothing is recorded.
					if (addCount > 0)
						this.sessionVideo.addEncoderFrameCounter(encoderNextFrame, addCount);
				}
				
				
			}
			catch(Exception e)
			{
				// An exception abandons only the current frame; it is logged and the loop
				// continues with the next one.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.replace("", 571 / 145)+e.toString());
				e.printStackTrace();
			}					
		}
	}
}
