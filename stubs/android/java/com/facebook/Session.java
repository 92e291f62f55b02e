// Stand-in for the Facebook Android SDK 3 (com.facebook.Session): a sign-in that answers only the account a test sets.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

/**
 * Nobody is signed in unless setTestAccount gave an account id. Then openActiveSession opens a
 * session for it and calls back before returning; otherwise it returns null and never calls back.
 */
public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static String testAccount = null;
	private static Session activeSession = null;

	final String userId;

	private Session(String userId) {
		this.userId = userId;
	}

	/** Test hook: the Facebook user id the next sign-in answers (null: nobody). Drops the active session. */
	public static void setTestAccount(String id) {
		testAccount = id;
		activeSession = null;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		if( testAccount == null ) {
			return null;
		}
		activeSession = new Session(testAccount);
		callback.call(activeSession, SessionState.OPENED, null);
		return activeSession;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** Only opened sessions are made. */
	public boolean isOpened() {
		return true;
	}

	/** No login screen is ever started, so there is no result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
