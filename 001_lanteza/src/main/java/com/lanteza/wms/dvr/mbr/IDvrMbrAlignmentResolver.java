package com.lanteza.wms.dvr.mbr;

public interface IDvrMbrAlignmentResolver
{
	public void createAlignment();
	public void updateAlignment();
}
