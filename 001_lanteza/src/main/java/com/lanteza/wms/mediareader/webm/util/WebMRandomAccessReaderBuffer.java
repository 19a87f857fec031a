package com.lanteza.wms.mediareader.webm.util;

public class WebMRandomAccessReaderBuffer
{

}
