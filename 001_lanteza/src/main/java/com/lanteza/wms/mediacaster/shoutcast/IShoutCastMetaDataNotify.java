package com.lanteza.wms.mediacaster.shoutcast;

public interface IShoutCastMetaDataNotify
{
}
