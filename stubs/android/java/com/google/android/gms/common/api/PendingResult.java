// Stand-in for Google Play services (com.google.android.gms.common.api.PendingResult): a result that is already there.
package com.google.android.gms.common.api;

public class PendingResult<R> {

	private final R result;

	public PendingResult(R result) {
		this.result = result;
	}

	/** Hands the result to the callback before returning. */
	public void setResultCallback(ResultCallback<R> callback) {
		callback.onResult(result);
	}
}
