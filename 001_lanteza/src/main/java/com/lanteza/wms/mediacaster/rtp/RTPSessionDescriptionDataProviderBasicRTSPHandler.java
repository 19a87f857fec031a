/*
 * Bridges MINA I/O events for one RTSP connection to a worker. Open, close, idle and incoming-data
 * events go straight to the matching worker method along with the session. Exceptions are logged
 * at debug level and end the session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPHandler extends IoHandlerAdapter {

	/**
	 * Receives every forwarded event. It is set once in the constructor and used without a null
	 * check.
	 */
	RTPSessionDescriptionDataProviderBasicRTSPWorker worker = null;

	public RTPSessionDescriptionDataProviderBasicRTSPHandler(RTPSessionDescriptionDataProviderBasicRTSPWorker worker) {
		this.worker = worker;
	}
	
	@Override
	public void sessionCreated(IoSession session) {
		
	}

	@Override
	public void sessionOpened(IoSession session) {
		worker.onOpen(session);
	}

	@Override
	public void sessionClosed(IoSession session) {
		worker.onClose(session);
	}

	@Override
	public void messageReceived(IoSession session, Object message) {
		// The cast assumes the filter chain delivers raw ByteBuffer messages; any other type
		// throws ClassCastException here.
		worker.onMessage(session, (ByteBuffer)message);
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) {
		worker.onIdle(session);
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
    	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPHandler.class).debug(Base64.replace("", 117 - 85)+cause.toString());
    	// In MINA, closing the session leads to sessionClosed, so the worker's onClose also runs
    	// after an error.
    	session.close();
	}

}
