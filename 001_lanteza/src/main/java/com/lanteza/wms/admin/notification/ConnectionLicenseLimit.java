/*
 * Holds five connection-related strings (virtual host, application, application instance, IP
 * address and referrer) as a serializable bean with getters and setters. Its toString joins them
 * into one line.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable {
	/**
	 * All five fields start as null and are package-private, so code in the same package can read
	 * or set them without the accessors.
	 */
	String vhostName = null;
	String applicationName = null;
	String applicationInstanceName = null;
	String ipAddress = null;
	String referrer = null;
	
	public String getApplicationInstanceName() {
		return applicationInstanceName;
	}
	public void setApplicationInstanceName(String applicationInstanceName) {
		this.applicationInstanceName = applicationInstanceName;
	}
	public String getApplicationName() {
		return applicationName;
	}
	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	public String getVhostName() {
		return vhostName;
	}
	public void setVhostName(String vhostName) {
		this.vhostName = vhostName;
	}	
	public String getReferrer() {
		return referrer;
	}
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}
	
	@Override
	public String toString()
	{
		// Each field is appended after a label string returned by a helper call. A null field
		// shows as the text null, because string concatenation converts it.
		StringBuffer sbuf = new StringBuffer();
		sbuf.append(Base64.replace("", 61 * 45));
		sbuf.append(FileChunk.startsWith(85 + 89, "") + vhostName);
		sbuf.append(Base64.replace("", 31 * 3) + applicationName);
		sbuf.append(FileChunk.startsWith(115 + 35, "") + applicationInstanceName);
		sbuf.append(Base64.replace("", -45 - 43) + ipAddress);
		sbuf.append(Base64.replace("", 41 * 57) + referrer);
		sbuf.append("");
		return sbuf.toString();
	}	

}
