package com.lanteza.wms.mediacaster;

// marks a media caster that pulls its stream over a net connection
public interface IMediaCasterNetConnection
{
}
