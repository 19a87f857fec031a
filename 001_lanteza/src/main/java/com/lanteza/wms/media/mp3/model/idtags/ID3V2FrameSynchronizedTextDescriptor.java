package com.lanteza.wms.media.mp3.model.idtags;

public interface ID3V2FrameSynchronizedTextDescriptor
{

}
