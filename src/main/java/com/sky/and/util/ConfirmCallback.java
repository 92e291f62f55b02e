package com.sky.and.util;

/**
 * Answer of ConfirmDialog: result is true only for the yes button; param comes back unchanged.
 */
public interface ConfirmCallback {
	public void confirmDialogResult(boolean result, int what, Object param);
}
