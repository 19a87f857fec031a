package com.lanteza.wms.stream;

public class PlaylistSeekResult
{
}
