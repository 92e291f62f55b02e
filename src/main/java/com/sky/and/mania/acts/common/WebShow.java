package com.sky.and.mania.acts.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;

/**
 * Shows the page of the "url" extra under the "title" extra (the terms and privacy pages of the
 * slide menu). A new intent shows its page in the same screen.
 */
public class WebShow extends CommonActivity {
	private TextView hdrTitle = null;
	private WebView wvCont = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_web_show);
		hdrTitle = (TextView)findViewById(R.id.hdrTitle);
		wvCont = (WebView)findViewById(R.id.wvCont);
		findViewById(R.id.hdrLeft).setOnClickListener(this);
		setUpData();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		setUpData();
	}

	private void setUpData() {
		hdrTitle.setText(getIntent().getStringExtra("title"));
		wvCont.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.hdrLeft) {
			finish();
		}
	}
	@Override
	public void OnSkyEvent(SkyEvent se) {
	}
	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
	}
	@Override
	public boolean aliveOrDie() {
		return true;
	}
	@Override
	public void doResume() {}
	@Override
	public void doPause() {}
}
