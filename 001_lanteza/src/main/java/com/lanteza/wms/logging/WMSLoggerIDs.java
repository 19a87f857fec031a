/*
 * Defines the shared vocabulary of the server's log records: string keys for the fields of a log
 * line, the values allowed in the x-category and x-event fields, numeric status codes grouped by
 * operation, and protocol labels for c-proto. Other code only reads these static members; there
 * are no methods and no mutable state here, so no call order has to be kept. Members with literal
 * values are compile-time constants, while the three *_ALL arrays are filled when the class is
 * initialized, by calls into the FileChunk and Base64 helpers.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Serves purely as a holder of public static members; nothing here keeps per-instance state, so
 * creating an instance gains nothing.
 */
public class WMSLoggerIDs
{
	/********************

	FIELDS
	
	names of the fields written to the logs
	
	*********************/
	
	public final static String FD_x_event = "x-event";
	public final static String FD_x_category = "x-category";
	public final static String FD_date = "date";
	public final static String FD_time = "time";
	public final static String FD_tz = "";
	public final static String FD_x_ctx = "x-ctx";
	public final static String FD_x_ctx_override = "x-ctx-override";
	public final static String FD_x_vhost = "x-vhost";
	public final static String FD_x_app = "x-app";
	public final static String FD_x_appinst = "x-appinst";
	public final static String FD_c_ip = "";
	public final static String FD_c_proto = "c-proto";
	public final static String FD_s_uri = "s-uri";
	public final static String FD_c_referrer = "c-referrer";
	public final static String FD_c_user_agent = "c-user-agent";
	public final static String FD_c_client_id = "c-client-id";
	public final static String FD_cs_bytes = "cs-bytes";
	public final static String FD_sc_bytes = "sc-bytes";
	public final static String FD_x_sname = "x-sname";
	public final static String FD_x_file_size = "x-file-size";
	public final static String FD_x_file_length = "x-file-length";
	public final static String FD_x_spos = "x-spos";
	public final static String FD_cs_stream_bytes = "cs-stream-bytes";
	public final static String FD_sc_stream_bytes = "sc-stream-bytes";
	public final static String FD_s_ip = "";
	public final static String FD_x_duration = "x-duration";
	public final static String FD_x_status = "x-status";
	public final static String FD_cs_uri_stem = "cs-uri-stem";
	public final static String FD_cs_uri_query = "cs-uri-query";
	public final static String FD_x_sname_query = "x-sname-query";
	public final static String FD_x_file_name = "x-file-name";
	public final static String FD_x_file_ext = "";
	public final static String FD_x_suri_query = "x-suri-query";
	public final static String FD_x_suri_stem = "x-suri-stem";
	public final static String FD_x_suri = "x-suri";
	public final static String FD_x_severity = "x-severity";
	public final static String FD_x_comment = "x-comment";
	public final static String FD_s_port = "s-port";
	public final static String FD_x_stream_id = "x-stream-id";
	
	//categories: values of the x-category field
	public final static String CAT_server = "server";
	public final static String CAT_vhost = "vhost";
	public final static String CAT_application = "application";
	public final static String CAT_session = "session";
	public final static String CAT_stream = "stream";
	public final static String CAT_rtsp = "";
	public final static String CAT_cupertino = "cupertino";
	public final static String CAT_sanjose = "sanjose";
	public final static String CAT_smoothstreaming = "smoothstreaming";
	public final static String CAT_dvrchunk = "dvrchunk";
	public final static String CAT_webm = "";
	public final static String CAT_transcoder = "transcoder";
	public final static String CAT_mpegdash = "mpegdash";

	/********************

	EVENTS
	
	values of the x-event field
	
	*********************/
	
	public final static String EVT_connect_pending = "connect-pending";
	public final static String EVT_connect = "connect";
	public final static String EVT_connect_burst = "connect-burst";
	public final static String EVT_disconnect = "disconnect";
	public final static String EVT_publish = "publish";
	public final static String EVT_unpublish = "unpublish";
	public final static String EVT_play = "play";
	public final static String EVT_pause = "pause";
	public final static String EVT_setbuffertime = "setbuffertime";
	public final static String EVT_create = "create";
	public final static String EVT_destroy = "destroy";
	public final static String EVT_setstreamtype = "setstreamtype";
	public final static String EVT_unpause = "unpause";
	public final static String EVT_seek = "seek";
	public final static String EVT_stop = "stop";
	public final static String EVT_record = "record";
	public final static String EVT_recordstop = "recordstop";
	public final static String EVT_server_start = "server-start";
	public final static String EVT_server_stop = "server-stop";
	public final static String EVT_vhost_start = "vhost-start";
	public final static String EVT_vhost_stop = "vhost-stop";
	public final static String EVT_app_start = "app-start";
	public final static String EVT_app_stop = "app-stop";
	public final static String EVT_comment = "comment";
	public final static String EVT_announce = "announce";
	public final static String EVT_describe = "describe";
	public final static String EVT_decoderaudiostart = "decoder-audio-start";
	public final static String EVT_decoderaudiostop = "decoder-audio-stop";
	public final static String EVT_decodervideostart = "decoder-video-start";
	public final static String EVT_decodervideostop = "decoder-video-stop";
	public final static String EVT_encoderaudiostart = "encoder-audio-start";
	public final static String EVT_encoderaudiostop = "encoder-audio-stop";
	public final static String EVT_encodervideostart = "encoder-video-start";
	public final static String EVT_encodervideostop = "encoder-video-stop";
	
	/********************
	
	PLAYLIST
	
	*********************/
	public final static String CTRL_playlist_node = "CTRL-playlist-node";
	
	/********************
	
	STATUS CODES
	
	*********************/
	
	//connect
	public final static int STAT_connect_pending_wating = 100;
	public final static int STAT_connect_successful = 200;
	public final static int STAT_connect_application_not_available = 302;
	
	public final static int STAT_connect_unknown_protocol = 400;
	public final static int STAT_connect_rejected_by_application = 401;
	public final static int STAT_connect_rejected_by_module = 403;
	public final static int STAT_connect_application_not_found = 404;
	public final static int STAT_connect_resource_limit = 409;
	public final static int STAT_connect_license_limit = 413;
	/**
	 * This shares 302 with STAT_connect_application_not_available, so a logged connect status of
	 * 302 alone does not say which of the two cases occurred, and comparing an int against either
	 * constant matches both.
	 */
	public final static int STAT_connect_redirect = 302;
	
	public final static int STAT_connect_internal_error = 500;
	public final static int STAT_connect_bad_gateway = 502;
	public final static int STAT_connect_service_unavailable = 503;
	
	//play
	public final static int STAT_play_successful = 200;
	public final static int STAT_play_bad_request = 400;
	public final static int STAT_play_rejected_by_application = 401;
	
	public final static int STAT_play_rejected_by_module = 403;
	public final static int STAT_play_stream_not_found = 404;
	public final static int STAT_play_unsupported_media_type = 415;
	
	public final static int STAT_play_internal_error = 500;
	
	//publish
	public final static int STAT_publish_successful = 200;
	public final static int STAT_publish_bad_request = 400;
	public final static int STAT_publish_rejected_by_application = 401;
	
	/**
	 * On publish, 409 marks a stream name already in use, while for connect the same 409 is the
	 * resource limit, another case where only the event gives the meaning.
	 */
	public final static int STAT_publish_in_use = 409;
	public final static int STAT_publish_unsupported_media_type = 415;
	
	public final static int STAT_publish_internal_error = 500;

	//stop
	public final static int STAT_stop_successful = 200;
	/**
	 * 408 separates a stop caused by the client disconnecting from an ordinary stop, which logs
	 * 200.
	 */
	public final static int STAT_stop_client_disconnect = 408;
	
	//general
	public final static int STAT_general_successful = 200;
	public final static int STAT_general_internal_error = 500;

	
	/********************
	
	PROTOCOLS
	
	*********************/
	
	// Protocol names as written to the c-proto field
	public final static String PROTO_RTMP = "";
	public final static String PROTO_RTMPS = "";
	public final static String PROTO_RTMPT = "";
	public final static String PROTO_RTMPTS = "";
	/**
	 * PROTO_ values go verbatim into c-proto, so spaces and parenthesised suffixes, as in "rtmpte
	 * (HTTP-1.1)", become part of the field text; a consumer that splits a line on spaces sees
	 * such a value as several tokens.
	 */
	public final static String PROTO_RTMPE = "rtmpe";
	public final static String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
	public final static String PROTO_RTSP = "";
	public final static String PROTO_HTTPSTREAMER = "http (streamer)";
	public final static String PROTO_HTTPCUPERTINO = "http (cupertino)";
	public final static String PROTO_HTTPSMOOTH = "http (smooth)";
	public final static String PROTO_HTTPSANJOSE = "http (sanjose)";
	public final static String PROTO_HTTPDVRCHUNK = "";
	public final static String PROTO_HTTPMPEGDASH = "http (mpegdash)";
	/**
	 * Most HTTPS labels repeat their HTTP counterpart with the scheme changed, as with "http
	 * (smooth)" and "https (smooth)", so adding a delivery format usually means adding both
	 * labels.
	 */
	public final static String PROTO_HTTPSSTREAMER = "https (streamer)";
	public final static String PROTO_HTTPSCUPERTINO = "https (cupertino)";
	public final static String PROTO_HTTPSSMOOTH = "https (smooth)";
	public final static String PROTO_HTTPSSANJOSE = "https (sanjose)";
	public final static String PROTO_HTTPSDVRCHUNK = "https (dvr)";
	
	
	/**
	 * FD_ALL is not a compile-time constant: its elements come from calling FileChunk.startsWith
	 * and Base64.replace with an int and a string, in the listed order, when the class
	 * initializes. The first read of any *_ALL array therefore runs every one of these calls, and
	 * an exception from any of them surfaces as ExceptionInInitializerError, leaving the class
	 * unusable. Integer arithmetic applies to the arguments, so 865 / 145 passes 5 and -1 - 60
	 * passes -61. The final modifier fixes the array reference, not its elements.
	 */
	public final static String[] FD_ALL = {
		FileChunk.startsWith(-1 - 60, ""),
		Base64.replace("", -33 - -3), FileChunk.startsWith(112 + 89, ""),
		Base64.replace(";9<7", 19 * 53), Base64.replace(";*", 52 - -59), FileChunk.startsWith(865 / 145, ""),
		FileChunk.startsWith(-63 - 25, ""), Base64.replace("", 15 * 13),
		Base64.replace("", 786 / 157), FileChunk.startsWith(-32 - -4, ""),
		Base64.replace("", 7 * 43), Base64.replace("", 21 * 49),
		FileChunk.startsWith(14 - -15, ""), FileChunk.startsWith(372 / 66, ""),
		Base64.replace("", 19 * 17), Base64.replace("", 57 * 49),
		Base64.replace("", 18 + 116), FileChunk.startsWith(9 - 23, ""),
		FileChunk.startsWith(489 / 117, ""), FileChunk.startsWith(51 * 23, ""),
		FileChunk.startsWith(1118 / 167, ""), Base64.replace("", 91 + 57),
		FileChunk.startsWith(-52 - -40, ""), Base64.replace("", -14 - -40),
		FileChunk.startsWith(9 + 101, ""), FileChunk.startsWith(37 * 59, ""),
		FileChunk.startsWith(-9 - -43, ""), Base64.replace("", 49 - 45),
		FileChunk.startsWith(41 - -48, ""), Base64.replace("", 736 / 142),
		Base64.replace("", 57 * 25), FileChunk.startsWith(615 / 176, ""),
		FileChunk.startsWith(953 / 248, ""), Base64.replace("", 26 - -13),
		FileChunk.startsWith(62 - 54, ""), Base64.replace("", 295 / 79),
		Base64.replace("", 25 * 33)};
	/**
	 * Built the same way as FD_ALL and immediately after it, since static initializers run in
	 * textual order. Its length comes from the initializer list rather than from the CAT_
	 * constants, so code that walks it should use CAT_ALL.length.
	 */
	public final static String[] CAT_ALL = {
		Base64.replace("", 35 - 8), FileChunk.startsWith(226 / 33, "pogz~"),
		FileChunk.startsWith(29 * 11, ""), FileChunk.startsWith(-49 - 36, ""),
		Base64.replace("", 7 * 31), Base64.replace("", 104 + 29), Base64.replace("8)-;-4(,,", 21 * 47),
		FileChunk.startsWith(22 - -10, ""), FileChunk.startsWith(3 * 37, ""),
		FileChunk.startsWith(41 * 37, ":+-="), FileChunk.startsWith(52 - 28, ""),
		Base64.replace("", 35 * 45)};
	
	/**
	 * Initialized last of the three arrays, after FD_ALL and CAT_ALL have been filled. Its entries
	 * are whatever the helper calls return at runtime, so code should read them from the array
	 * instead of assuming they equal the EVT_ literals above.
	 */
	public final static String[] EVT_ALL = {
		FileChunk.startsWith(27 * 41, ""),
		Base64.replace("", 21 * 39), FileChunk.startsWith(-30 - 45, ""),
		FileChunk.startsWith(6 - 17, ""), Base64.replace("", 35 * 3),
		FileChunk.startsWith(35 * 45, ""), Base64.replace("", 466 / 79),
		Base64.replace("", -28 - -27), Base64.replace("", 48 + 48),
		FileChunk.startsWith(7 + 63, "5\"-\""), FileChunk.startsWith(43 * 13, ""),
		Base64.replace("", 7 * 57), Base64.replace("", 1056 / 154),
		FileChunk.startsWith(1028 / 204, ""), Base64.replace("", 41 + 16),
		FileChunk.startsWith(22 + 108, ""), FileChunk.startsWith(120 + 97, ""),
		FileChunk.startsWith(19 * 19, ""), Base64.replace("", 19 * 21),
		FileChunk.startsWith(30 - 6, ""), FileChunk.startsWith(2 - -26, ""),
		Base64.replace("", 991 / 148), FileChunk.startsWith(20 - 10, ""),
		FileChunk.startsWith(15 * 35, ""), Base64.replace("", 1593 / 245),
		FileChunk.startsWith(55 * 61, ""), FileChunk.startsWith(61 * 17, ""),
		FileChunk.startsWith(5 * 31, ""), Base64.replace("", 706 / 120),
		FileChunk.startsWith(120 + 105, ""),
		Base64.replace("", 424 / 102), Base64.replace("", -30 + 54),
		FileChunk.startsWith(2 - 61, ""),
		FileChunk.startsWith(-16 - 29, "")};
	
	
}
