package com.sky.and.mania.acts.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

/**
 * Search keyword input, shown at once with the current keyword. getResponse gives RESULT ("CANCEL"
 * unless the search button was pressed) and TOKEN, the trimmed keyword ("" clears the search).
 */
public class SearchDialog extends Dialog implements View.OnClickListener {
	private SkyDataMap res = new SkyDataMap();
	private String token = null;
	private EditText etToken = null;

	public SearchDialog(Context context, String token) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		// Stored before show(), because show() runs onCreate, which reads it.
		this.token = token;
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

		setContentView(R.layout.dialg_search);
		etToken = (EditText)findViewById(R.id.etToken);
		etToken.setText(token);
		findViewById(R.id.butSearch).setOnClickListener(this);
		findViewById(R.id.butCancel).setOnClickListener(this);
	}

	public SkyDataMap getResponse() {
		return res;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.butSearch){
			res.put("RESULT", "OK");
			res.put("TOKEN", etToken.getText().toString().trim());
		}
		dismiss();
	}
}
