package com.lanteza.wms.mediawriter.webm;

public class WebMWriterGroupItem
{

}
