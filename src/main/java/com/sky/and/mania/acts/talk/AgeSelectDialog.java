package com.sky.and.mania.acts.talk;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

/**
 * Age picker (12 to 89), shown by its constructor. getResponse returns RESULT ("CANCEL" until the
 * OK button is pressed), plus AGE once it is. The callers' code (what) is not read back.
 */
public class AgeSelectDialog extends Dialog implements android.view.View.OnClickListener {
	private SkyDataMap res	= new SkyDataMap();
	private int  cage = 0;
	private NumberPicker npAge = null;
	
	public AgeSelectDialog(Context context, int what, int age) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		cage = age;
		show();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		res.put("RESULT", "CANCEL");
		WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();
		lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		lpWindow.dimAmount = 0.5f;
		getWindow().setAttributes(lpWindow);
		
		setContentView(R.layout.dialg_age_select);
		npAge = (NumberPicker)findViewById(R.id.npAge);
		npAge.setMinValue(12);
		npAge.setMaxValue(89);
		npAge.setValue(cage);
		findViewById(R.id.butOk).setOnClickListener(this);
	}

	public SkyDataMap getResponse() {
		return res;
	}

	@Override
	public void onClick(View v) {
		res.put("RESULT", "OK");
		res.put("AGE", npAge.getValue());
		dismiss();
	}
}
