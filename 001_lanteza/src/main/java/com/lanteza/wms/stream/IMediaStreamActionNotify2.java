package com.lanteza.wms.stream;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onPauseRaw(IMediaStream stream, boolean isPause, long location);
}
