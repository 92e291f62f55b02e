package com.sky.and.mania.acts.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

/**
 * Popup for a talk message that arrived with no screen up: NICK and CNT of the TLK_CNT extra, the
 * newest one when another arrives. "Open" starts TalkDlg with the same TLK_CNT.
 */
public class TalkNotiPop extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_noti);
		findViewById(R.id.butOpen).setOnClickListener(this);
		findViewById(R.id.butClose).setOnClickListener(this);
		setUpData();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		setUpData();
	}

	private void setUpData() {
		SkyDataMap tlkcnt = new SkyDataMap();
		tlkcnt.parseFromTransSt(getIntent().getStringExtra("TLK_CNT"));
		((TextView) findViewById(R.id.tvTit)).setText(tlkcnt.getAsString("NICK"));
		((TextView) findViewById(R.id.tvCnt)).setText(tlkcnt.getAsString("CNT"));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.butOpen) {
			Intent intent = new Intent(this, TalkDlg.class);
			intent.putExtra("TLK_CNT", getIntent().getStringExtra("TLK_CNT"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}
}
