/*
 * Builds and shows an AlertDialog whose context is the callback itself, so the callback must be a
 * Context. Exactly one answer goes back through ConfirmCallback.
 */
package com.sky.and.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Two-button message. Yes answers true; no, back or any other close answers false, once.
 */
public class ConfirmDialog {

	public static void pushConfirm(final ConfirmCallback callback, final int what, String message, String yes, String no, final Object param) {
		// A one-slot array, because the listeners can capture only final locals. It stops the
		// dismiss that follows yes from answering a second time.
		final boolean[] answered = new boolean[]{ false };
		AlertDialog.Builder builder = new AlertDialog.Builder( (Context)callback );
		builder.setMessage( message );
		builder.setPositiveButton( yes , new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				answered[0] = true;
				callback.confirmDialogResult( true , what , param );
			}
		});
		// No listener is needed here: the button closes the dialog, and the dismiss listener then
		// reports false.
		builder.setNegativeButton( no , null );
		builder.setOnDismissListener( new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if( answered[0] ) return;
				answered[0] = true;
				callback.confirmDialogResult( false , what , param );
			}
		});
		builder.show();
	}
}
