/*
 * Declares the callbacks a listener implements to follow a LiveStreamTranscoder. They cover init
 * start and stop, steps before and after a template load, source bitrates, decoded source codec
 * info, the creation, init and setup of encode sessions and destinations, codec info per encode
 * session, name group registration, stream resets, and shutdown start and stop. Each callback
 * passes the transcoder first, so one listener can follow several transcoders.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;

/**
 * Told of each step of a live stream transcoder's life.
 */
public interface ILiveStreamTranscoderActionNotify
{
	/**
	 * Audio and video bitrates arrive through separate callbacks, each as a long.
	 */
	public void onCalculateSourceAudioBitrate(LiveStreamTranscoder liveStreamTranscoder, long bitrate);

	public void onCalculateSourceVideoBitrate(LiveStreamTranscoder liveStreamTranscoder, long bitrate);

	public void onInitAfterLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	public void onInitBeforeLoadTemplate(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * This is the only callback given the stream name, extension, application instance and
	 * definition, so a listener that needs them later keeps them from here.
	 */
	public void onInitStart(LiveStreamTranscoder liveStreamTranscoder, String streamName, String streamExt, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem);

	public void onInitStop(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * Register and unregister each pass the name group involved.
	 */
	public void onRegisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup nameGroup);

	public void onResetStream(LiveStreamTranscoder liveStreamTranscoder);

	/**
	 * Decode callbacks take only the codec info and no session. The matching encode callbacks also
	 * name the encode session they concern.
	 */
	public void onSessionAudioDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoAudio codecInfoAudio);

	public void onSessionAudioEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfoAudio);

	/**
	 * Audio and video encode sessions each have create, init and setup callbacks.
	 */
	public void onSessionAudioEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	public void onSessionAudioEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	public void onSessionAudioEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionAudioEncode sessionAudioEncode);

	/**
	 * Data encode sessions have create and init callbacks, but no setup or codec info one.
	 */
	public void onSessionDataEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	public void onSessionDataEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDataEncode sessionDataEncode);

	/**
	 * Destinations have only a create callback.
	 */
	public void onSessionDestinationCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionDestination sessionDestination);

	public void onSessionVideoDecodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionVideoEncodeCodecInfo(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfoVideo);

	public void onSessionVideoEncodeCreate(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionVideoEncodeInit(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	public void onSessionVideoEncodeSetup(LiveStreamTranscoder liveStreamTranscoder, TranscoderSessionVideoEncode sessionVideoEncode);

	/**
	 * Shutdown is reported at its start and its stop, as init is.
	 */
	public void onShutdownStart(LiveStreamTranscoder liveStreamTranscoder);

	public void onShutdownStop(LiveStreamTranscoder liveStreamTranscoder);

	public void onUnregisterStreamNameGroup(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamNameGroup nameGroup);
}
