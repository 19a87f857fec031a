package com.lanteza.wms.httpstreamer.model;

public interface IHTTPSessionFactory
{
	IHTTPStreamerSession createHTTPSessionInstance();
}
