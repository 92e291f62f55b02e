// Stand-in for Google Play services auth (com.google.android.gms.auth.GoogleAuthUtil): an OAuth token made on the device.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

	private GoogleAuthUtil() {
	}

	/** No server is asked: the token is made from the account name. */
	public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
		return "token-" + accountName;
	}
}
