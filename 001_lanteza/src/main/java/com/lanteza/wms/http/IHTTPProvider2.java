package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();

	public boolean canHandle(String uri);

	public String getPath(IHTTPRequest httpReq, boolean bStripMatch);

	public String getRequestFilters();

	public void setRequestFilters(String requestFilters);

	public String getAuthenticationMethod();

	public void setAuthenticationMethod(String authenticationMethod);
}
