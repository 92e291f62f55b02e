package com.sky.and.mania.acts.join;

import com.google.android.gms.auth.GoogleAuthUtil;

/**
 * Asks the token while the user is in the app, so a recoverable failure can be shown at once.
 */
public class GetNameInForeground extends AbstractGetNameTask {

	public GetNameInForeground(JoinSelect activity, String email, String scope) {
		super(activity, email, scope);
	}

	@Override
	protected String fetchToken() throws Exception {
		return GoogleAuthUtil.getToken(activity, email, scope);
	}
}
