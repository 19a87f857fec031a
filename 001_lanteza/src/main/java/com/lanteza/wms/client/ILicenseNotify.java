/*
 * Told when a license counter accepts, rejects or drops a license holder, with a date and a stamp.
 * A reject carries a reason code, and a disconnect says whether the holder had been accepted.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface ILicenseNotify
{
	public void onAcceptLicense(LicenseCounter counter, LicenseHolder holder, Date date, long stamp);

	public void onRejectLicense(LicenseCounter counter, LicenseHolder holder, int reason, Date date, long stamp);

	public void onDisconnect(LicenseCounter counter, LicenseHolder holder, boolean wasAccepted, Date date, long stamp);
}
