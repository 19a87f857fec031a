package com.lanteza.wms.media.ac3;

public class AC3Utils
{

}
