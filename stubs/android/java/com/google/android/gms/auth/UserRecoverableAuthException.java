// Stand-in for Google Play services auth (com.google.android.gms.auth.UserRecoverableAuthException): a token failure the user can fix through an activity (never thrown here).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

	/** The activity that lets the user fix it; there is none here. */
	public Intent getIntent() {
		return null;
	}
}
