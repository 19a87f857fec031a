/*
 * Listener told when a DVR stream manager is created, initialized and destroyed; each call passes
 * the manager.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.dvr.IDvrStreamManager;

public interface IDvrStreamManagerActionNotify
{
	public void onDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerInit(IDvrStreamManager dvrStreamManager);
	public void onDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager);
}
