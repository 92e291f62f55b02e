package com.sky.and.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

/**
 * What ChangImgLoader asks of the screen or row it loads server images for.
 */
public interface ChangImgLoaderInterface {
	public Context getContext();
	/** Transforms a fetched image before it is cached and shown. */
	public Bitmap changImgGenProcessor(Bitmap bitmap, int urlid);
	/** Cache lifetime in seconds for that url resource; 0 never expires. */
	public int changCacheSecond(int urlid);
	/** Called after the image (possibly null) was applied to v. */
	public void changAfterApplyProcess(Bitmap bitmap, View v, int urlid);
}
