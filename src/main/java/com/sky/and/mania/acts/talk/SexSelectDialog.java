/*
 * Dialog asking for male or female that shows itself as soon as it is built. Its result map starts
 * as CANCEL with the caller's WHAT code and becomes OK with SEX M or F when a button is tapped.
 * Callers read it through getResponse.
 */
package com.sky.and.mania.acts.talk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

public class SexSelectDialog extends Dialog implements android.view.View.OnClickListener {
	private SkyDataMap res	= new SkyDataMap();
	private int  cwhat = 0;
	
	public SexSelectDialog(Context context, int what) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		cwhat = what;
		// Calling show() here triggers onCreate, which seeds the result map.
		show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		res.put("WHAT", cwhat);
		// Stays CANCEL if the dialog closes without a sex button tap.
		res.put("RESULT", "CANCEL");
    	WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
        // Dims the screen behind the translucent dialog by half.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.5f;
        getWindow().setAttributes(lpWindow);
    
        setLayout();
	}
	
	private void 		setLayout() {
		setContentView(R.layout.dialg_sex_select);
		
		findViewById(R.id.butMale).setOnClickListener(this);
		findViewById(R.id.butFemale).setOnClickListener(this);
	}

	public SkyDataMap getResponse() {
		return res;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.butMale) {
			res.put("WHAT", cwhat);
			res.put("RESULT", "OK");
			res.put("SEX", "M");
		} else if(v.getId() == R.id.butFemale) {
			res.put("WHAT", cwhat);
			res.put("RESULT", "OK");
			res.put("SEX", "F");
		}
		// Every click closes the dialog, after any result has been recorded.
		dismiss();
	}
}
