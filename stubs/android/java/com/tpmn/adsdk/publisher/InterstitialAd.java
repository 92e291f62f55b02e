// Stand-in for the TPMN ad SDK (com.tpmn.adsdk.publisher.InterstitialAd): a full-screen ad that never shows.
package com.tpmn.adsdk.publisher;

import android.content.Context;

public class InterstitialAd extends AdView {

	public InterstitialAd(Context context) {
		super(context);
	}

	public static void setFullSize(boolean full) {
	}

	public static void setStartAnimationDuration(int millis) {
	}

	public static void setEndAnimationDuration(int millis) {
	}
}
