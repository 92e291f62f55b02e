package com.sky.and.mania.acts.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;

/**
 * Popup for an alarm push (APP, NOTI, BRD_NOTI, FRD_BRD, SAT_ADD): the kind's title and CNT of the
 * DATA extra. "Open" starts CLASS_NAME with the same map as POP_DATA, as the notification does.
 * A plain Activity, so it neither becomes the current screen nor clears the message notification.
 * TalkNotiPop fills and opens it its own way.
 */
public class NotiPop extends Activity implements View.OnClickListener {
	private SkyDataMap data = null;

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

	protected void setUpData() {
		data = new SkyDataMap();
		data.parseFromTransSt(getIntent().getStringExtra("DATA"));
		String kind = data.getAsString("SEP_KEY");
		// The titles of PushProcessor's notifications; BRD_NOTI and FRD_BRD share one.
		String title = "매니아 게시글 알림";
		if ("APP".equals(kind)) title = "매니아 어플 추천 알림";
		else if ("NOTI".equals(kind)) title = "매니아 공지 알림";
		else if ("SAT_ADD".equals(kind)) title = "매니아 댓글 알림";
		show(title, data.getAsString("CNT"));
	}

	protected void show(String tit, String cnt) {
		((TextView) findViewById(R.id.tvTit)).setText(tit);
		((TextView) findViewById(R.id.tvCnt)).setText(cnt);
	}

	protected void open() {
		data.put("FROM_POP", "Y");
		try {
			Intent intent = new Intent(this, Class.forName(data.getAsString("CLASS_NAME")));
			intent.putExtra("POP_DATA", data.toTransString());
			startActivity(intent);
		} catch (ClassNotFoundException ignore) {}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.butOpen) open();
		finish();
	}
}
