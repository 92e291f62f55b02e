// Stand-in for Google Play services (com.google.android.gms.common.GooglePlayServicesUtil): the error dialog.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GooglePlayServicesUtil {

	private GooglePlayServicesUtil() {
	}

	/** A plain dialog naming the error code; it starts nothing, so requestCode is unused. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services error " + errorCode)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
