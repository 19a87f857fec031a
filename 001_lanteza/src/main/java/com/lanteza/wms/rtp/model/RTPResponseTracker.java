package com.lanteza.wms.rtp.model;

import com.lanteza.wms.client.ClientResponseTracker;

// follows one batch of RTP writes the way the client tracker follows RTMP writes
public class RTPResponseTracker extends ClientResponseTracker
{
}
