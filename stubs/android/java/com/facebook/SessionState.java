// Stand-in for the Facebook Android SDK 3 (com.facebook.SessionState): a session's state.
package com.facebook;

public enum SessionState {
	OPENED
}
