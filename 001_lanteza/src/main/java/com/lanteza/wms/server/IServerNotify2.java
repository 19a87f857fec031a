package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
}
