/*
 * The window is built in onCreate, which show in the constructor triggers, so the dialog is on
 * screen once constructed. RESULT starts as CANCEL and only butOk changes it; both buttons
 * dismiss, and any other way of closing leaves CANCEL.
 */
package com.sky.and.mania.acts.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

/**
 * Asks before leaving the app, shown at once. getResponse gives RESULT "OK" when the user chose to
 * leave, "CANCEL" otherwise.
 */
public class EndPushDialog extends Dialog implements View.OnClickListener {
	private SkyDataMap res = new SkyDataMap();

	public EndPushDialog(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		res.put("RESULT", "CANCEL");
		// Fresh attributes replace the window's, dimming what lies behind to half.
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);

		setContentView(R.layout.dialg_end_push);
		findViewById(R.id.butOk).setOnClickListener(this);
		findViewById(R.id.butCancel).setOnClickListener(this);
	}

	public SkyDataMap getResponse() {
		return res;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.butOk) res.put("RESULT", "OK");
		dismiss();
	}
}
