package com.sky.and.util;

import android.content.Context;

/**
 * resultIdx is the string resource id of the chosen MenuDialog item.
 */
public interface MenuDialogCallback {
	public Context getContext();
	public void menuDialogCallback(int forwhat, int resultIdx, Object parameter);
}
