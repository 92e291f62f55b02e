// Stand-in for the TPMN ad SDK (com.tpmn.adsdk.publisher.AdView): an ad view that never shows an ad.
package com.tpmn.adsdk.publisher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Keeps what it is given, and loadAd() never reports a loaded or failed ad. Unless a layout fixes
 * its size, the view takes no room.
 */
public class AdView extends View {

	public interface OnAdLoadedListener {
		void OnAdLoaded();
	}

	public interface OnAdFailedListener {
		void OnAdFailed(AdError error, String errorMessage);
	}

	private String inventoryId = null;
	private String publisherId = null;
	private OnAdLoadedListener loadedListener = null;
	private OnAdFailedListener failedListener = null;

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setInventoryId(String inventoryId) {
		this.inventoryId = inventoryId;
	}

	public void setPublisherId(String publisherId) {
		this.publisherId = publisherId;
	}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		loadedListener = listener;
	}

	public void setOnAdFailedListener(OnAdFailedListener listener) {
		failedListener = listener;
	}

	/** No ad service here: nothing is requested and no listener is called. */
	public void loadAd() {
	}

	public void destroy() {
		loadedListener = null;
		failedListener = null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}
}
