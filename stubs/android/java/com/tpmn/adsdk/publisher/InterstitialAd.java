// Stand-in for the TPMN ad SDK (com.tpmn.adsdk.publisher.InterstitialAd): a full-screen ad that never shows.
package com.tpmn.adsdk.publisher;

import android.content.Context;

public class InterstitialAd extends AdView {

	private static boolean fullSize = false;
	private static int startAnimationDuration = 0;
	private static int endAnimationDuration = 0;

	public InterstitialAd(Context context) {
		super(context);
	}

	public static void setFullSize(boolean full) {
		fullSize = full;
	}

	public static void setStartAnimationDuration(int millis) {
		startAnimationDuration = millis;
	}

	public static void setEndAnimationDuration(int millis) {
		endAnimationDuration = millis;
	}
}
