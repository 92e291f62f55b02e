package com.sky.and.mania.acts.join;

import android.os.AsyncTask;

import com.sky.and.data.SkyDataMap;

/**
 * Gets a Google token for the chosen account in the background, then hands JoinSelect the account
 * (EML) for googleLogin. A failed token request goes to JoinSelect.handleGoogleException.
 */
public abstract class AbstractGetNameTask extends AsyncTask<Void, Void, Void> {
	protected JoinSelect activity;
	protected String email;
	protected String scope;

	AbstractGetNameTask(JoinSelect activity, String email, String scope) {
		this.activity = activity;
		this.email = email;
		this.scope = scope;
	}

	/** The OAuth token of email for scope. */
	protected abstract String fetchToken() throws Exception;

	@Override
	protected Void doInBackground(Void... params) {
		try {
			if(fetchToken() != null) {
				SkyDataMap info = new SkyDataMap();
				info.put("EML", email);
				activity.callBackGoogleData(info);
			}
		} catch(Exception e) {
			activity.handleGoogleException(e);
		}
		return null;
	}
}
