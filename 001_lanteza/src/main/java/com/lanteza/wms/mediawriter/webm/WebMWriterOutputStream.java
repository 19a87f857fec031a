package com.lanteza.wms.mediawriter.webm;

public class WebMWriterOutputStream
{

}
