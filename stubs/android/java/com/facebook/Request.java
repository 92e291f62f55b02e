// Stand-in for the Facebook Android SDK 3 (com.facebook.Request): the /me request, answered from the session's account.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/** Calls back before returning with the session's user. */
	public void executeAsync() {
		callback.onCompleted(new GraphUser() {
			@Override
			public String getId() {
				return session.userId;
			}
		}, new Response());
	}
}
