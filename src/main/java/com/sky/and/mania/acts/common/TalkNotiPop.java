package com.sky.and.mania.acts.common;

import android.content.Intent;

import com.sky.and.data.SkyDataMap;

/**
 * Popup for a talk message that arrived with no screen up: NICK and CNT of the TLK_CNT extra, the
 * newest one when another arrives. "Open" starts TalkDlg with the same TLK_CNT.
 */
public class TalkNotiPop extends NotiPop {

	@Override
	protected void setUpData() {
		SkyDataMap tlkcnt = new SkyDataMap();
		tlkcnt.parseFromTransSt(getIntent().getStringExtra("TLK_CNT"));
		show(tlkcnt.getAsString("NICK"), tlkcnt.getAsString("CNT"));
	}

	@Override
	protected void open() {
		Intent intent = new Intent(this, TalkDlg.class);
		intent.putExtra("TLK_CNT", getIntent().getStringExtra("TLK_CNT"));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
