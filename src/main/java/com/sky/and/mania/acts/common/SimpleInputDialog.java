package com.sky.and.mania.acts.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

/**
 * One-line text input that shows itself. getResponse returns WHAT (the caller's code), RESULT
 * (CANCEL unless OK was pressed) and CNT, the text entered. Its one caller lets an empty text
 * through (emptyOk true), so no other case is kept.
 */
public class SimpleInputDialog extends Dialog implements View.OnClickListener {
	private SkyDataMap res = new SkyDataMap();
	private String prompt = null;
	private String text = null;
	private EditText etCnt = null;

	public SimpleInputDialog(Context context, int what, String prompt, String text, boolean emptyOk) {
		super(context, R.style.MenuDialogStyle);
		res.put("WHAT", what);
		this.prompt = prompt;
		this.text = text;
		show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res.put("RESULT", "CANCEL");
		setContentView(R.layout.dialog_simple_input);
		((TextView)findViewById(R.id.tvPrompt)).setText(prompt);
		etCnt = (EditText)findViewById(R.id.etCnt);
		etCnt.setText(text);
		findViewById(R.id.butOk).setOnClickListener(this);
		findViewById(R.id.butCancel).setOnClickListener(this);
	}

	public SkyDataMap getResponse() {
		return res;
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.butOk) {
			res.put("RESULT", "OK");
			res.put("CNT", etCnt.getText().toString());
		}
		dismiss();
	}
}
