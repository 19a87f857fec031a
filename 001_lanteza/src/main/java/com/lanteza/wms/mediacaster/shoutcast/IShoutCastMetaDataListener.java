package com.lanteza.wms.mediacaster.shoutcast;

// marks a receiver that takes SHOUTcast meta data listeners
public interface IShoutCastMetaDataListener
{
}
