// Stand-in for the TPMN ad SDK (com.tpmn.adsdk.publisher.AdView): an ad view that never shows an ad.
package com.tpmn.adsdk.publisher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * No ad service here: loadAd() requests nothing, so no listener is ever called.
 */
public class AdView extends View {

	public interface OnAdLoadedListener {
		void OnAdLoaded();
	}

	public interface OnAdFailedListener {
		void OnAdFailed(AdError error, String errorMessage);
	}

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInventoryId(String inventoryId) {
	}

	public void setPublisherId(String publisherId) {
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
	}

	public void loadAd() {
	}

	public void destroy() {
	}
}
