package com.lanteza.wms.mediareader.webm;

public class WebMReaderContext
{

}
