package com.lanteza.wms.mediareader.h264;

public class H264Cursor
{

}
