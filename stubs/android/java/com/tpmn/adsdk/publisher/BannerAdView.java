// Stand-in for the TPMN ad SDK (com.tpmn.adsdk.publisher.BannerAdView): a banner that never shows an ad.
package com.tpmn.adsdk.publisher;

import android.content.Context;
import android.util.AttributeSet;

public class BannerAdView extends AdView {

	public BannerAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setUseCache(boolean useCache) {
	}

	public void setRefreshInterval(int seconds) {
	}
}
