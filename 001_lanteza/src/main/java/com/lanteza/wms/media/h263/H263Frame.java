package com.lanteza.wms.media.h263;

public class H263Frame
{

}
