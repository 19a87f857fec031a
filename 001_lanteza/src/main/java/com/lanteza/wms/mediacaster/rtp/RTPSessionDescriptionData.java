/*
 * Carries an SDP string and two port flags. Validity depends only on the string.
 */
package com.lanteza.wms.mediacaster.rtp;

// the SDP a session description provider found for a stream, and how its ports are set up
public class RTPSessionDescriptionData
{
	private String sessionDescriptionData = null;
	/**
	 * Both flags start false and change only through their setters.
	 */
	private boolean portsNegotiated = false;
	private boolean singlePort = false;

	public boolean isValid()
	{
		// A null or empty string is invalid; the contents of the string are not checked.
		return sessionDescriptionData != null && sessionDescriptionData.length() > 0;
	}

	public String getSessionDescriptionData()
	{
		return sessionDescriptionData;
	}

	public void setSessionDescriptionData(String sessionDescriptionData)
	{
		this.sessionDescriptionData = sessionDescriptionData;
	}

	public boolean isPortsNegotiated()
	{
		return portsNegotiated;
	}

	public void setPortsNegotiated(boolean portsNegotiated)
	{
		this.portsNegotiated = portsNegotiated;
	}

	public void setSinglePort(boolean singlePort)
	{
		this.singlePort = singlePort;
	}
}
