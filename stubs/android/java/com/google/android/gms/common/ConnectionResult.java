// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): a failed connection, without a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

/** GoogleApiClient here never fails to connect, so none is ever made. */
public class ConnectionResult {

	public int getErrorCode() {
		return 0;
	}

	public boolean hasResolution() {
		return false;
	}

	/** There is never a resolution to start, so this does nothing. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
	}
}
