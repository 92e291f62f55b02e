// Stand-in for Google Play services auth (com.google.android.gms.auth.GooglePlayServicesAvailabilityException): Play services missing or out of date (never thrown here).
package com.google.android.gms.auth;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {

	/** The status for GooglePlayServicesUtil.getErrorDialog; there is none here. */
	public int getConnectionStatusCode() {
		return 0;
	}
}
