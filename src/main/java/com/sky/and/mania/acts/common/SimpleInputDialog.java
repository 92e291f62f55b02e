package com.sky.and.mania.acts.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;

/**
 * One-line text input that shows itself. getResponse returns WHAT (the caller's code), RESULT
 * (CANCEL unless OK was pressed) and CNT, the text entered. emptyOk lets an empty text through.
 */
public class SimpleInputDialog extends Dialog implements View.OnClickListener {
	private SkyDataMap res = new SkyDataMap();
	private int cwhat = 0;
	private String prompt = null;
	private String text = null;
	private boolean emptyOk = false;
	private EditText etCnt = null;

	public SimpleInputDialog(Context context, int what, String prompt, String text, boolean emptyOk) {
		super(context, R.style.MenuDialogStyle);
		cwhat = what;
		this.prompt = prompt;
		this.text = text;
		this.emptyOk = emptyOk;
		show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		res.put("WHAT", cwhat);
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
			String cnt = etCnt.getText().toString();
			if(!emptyOk && !Util.checkSt(cnt)) {
				Util.toastShort("내용을 입력하세요.");
				return;
			}
			res.put("RESULT", "OK");
			res.put("CNT", cnt);
		}
		dismiss();
	}
}
