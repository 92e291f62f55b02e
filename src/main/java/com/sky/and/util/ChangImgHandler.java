/*
 * Hands a bitmap from the loader thread to every request that waits for it, running on the looper
 * this handler is bound to; a bitmap that no request takes is recycled.
 */
package com.sky.and.util;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

public class ChangImgHandler extends Handler {

	public String tag = getClass().getName();

	@SuppressWarnings("unchecked")
	@Override
	public void handleMessage(Message msg) {
		@SuppressWarnings("unchecked")
		HashMap<String, Object> map = (HashMap<String, Object>) msg.obj;
		ArrayList<ChangImgData> tlist = (ArrayList<ChangImgData>) map.get(
				"TARGET");
		Bitmap bitmap = (Bitmap) map.get("BITMAP");

		boolean isUsed = false;
		if (tlist == null) {
			if (bitmap != null)
				bitmap.recycle();
		} else {
			for (int i = 0; i < tlist.size(); i++) {
				ChangImgLoaderInterface cili = tlist.get(i).getCili();
				// The view reference may already be cleared, so a callback can receive a null
				// view, and it receives a null bitmap when loading failed.
				if (cili != null && tlist.get(i).getView() != null) {
					cili.changAfterApplyProcess(bitmap, tlist.get(i).getView()
							.get(), tlist.get(i).getUrlId());
					isUsed = true;
				}
			}

			if (!isUsed) {
				if (bitmap != null)
					bitmap.recycle();
			}
		}
	}
}
