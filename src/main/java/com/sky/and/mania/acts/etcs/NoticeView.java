/*
 * Shows a single notice whose board data arrives as a trans string under "board", or under
 * "POP_DATA" when "board" is absent. Each arrival, through onCreate or onNewIntent, deletes the
 * matching local alarm rows through deleteBasAlm. It also clears the push notification for BRD_SEQ
 * and sets the header title from TIT. The notice body is a web page loaded in doResume from a URL
 * built from BRD_SEQ.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.talk.PushProcessor;

public class NoticeView extends CommonActivity {

	private TextView hdrTitle=null;
	private WebView wvCont = null;
	
	/**
	 * Parsed notice fields, re-parsed from each new intent so later steps use the latest values.
	 */
	private SkyDataMap board=new SkyDataMap();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String tstr=getIntent().getStringExtra("board");
		if(tstr!=null)
			board.parseFromTransSt(tstr);
		else {
			tstr=getIntent().getStringExtra("POP_DATA");
			board.parseFromTransSt(tstr);
		}
		
		SkyDataMap dparam=new SkyDataMap(board);
		// The delete parameters carry BRD_SEQ again under the name REL_SEQ.
		dparam.copyField("BRD_SEQ", "REL_SEQ");
		DbHelper.getInstance().excuteSql("deleteBasAlm", dparam);
		PushProcessor.git().clearBrdNoti(board.getAsInt("BRD_SEQ"));
		
		setUpLayout();
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) { // singleTop 일경우 다시 타고 들어와서 setIntent 를 해야한다.
		super.onNewIntent(intent);

		setIntent(intent);
		String tstr=getIntent().getStringExtra("board");
		if(tstr!=null)
			board.parseFromTransSt(tstr);
		else {
			tstr=getIntent().getStringExtra("POP_DATA");
			board.parseFromTransSt(tstr);
		}
		SkyDataMap dparam=new SkyDataMap(board);
		dparam.copyField("BRD_SEQ", "REL_SEQ");
		
		DbHelper.getInstance().excuteSql("deleteBasAlm", dparam);
		PushProcessor.git().clearBrdNoti(board.getAsInt("BRD_SEQ"));
		setUpData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setUpLayout() {
		setContentView(R.layout.act_notice_view);
		findViewById(R.id.hdrLeft).setOnClickListener(this);
		hdrTitle=(TextView) findViewById(R.id.hdrTitle);
		wvCont = (WebView) findViewById(R.id.wvCont);
		wvCont.getSettings().setLoadWithOverviewMode(true);
	}

	private void setUpData() {
		hdrTitle.setText(board.getAsString("TIT"));
	}

	protected boolean isCanBeforeLogin() {
		return true;
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void doResume() {
		// Rebuilt on every doResume from the current board, e.g. host +
		// /etcs/mob_notice_cont.sky?MNA_CD=<mania code>&BRD_SEQ=57, so the page follows the notice
		// last parsed.
		String url=getResources().getString(R.string.HttpHost)
				+"/etcs/mob_notice_cont.sky";
		url+="?MNA_CD=" + getResources().getString(R.string.ManiaCode);
		url+="&BRD_SEQ=" +board.getAsString("BRD_SEQ");
		
		wvCont.loadUrl(url);
	}

	@Override
	public void doPause() {
	}

	@Override
	public void onClick(View v) {
		int tid=v.getId();
		if(tid==R.id.hdrLeft) {
			finish();
		}
	}

	@Override
	public void finish() {
		// When this is the only activity in its task, goToHome runs before finishing and the
		// transition animation is turned off.
		if(isTaskRoot()) {
			goToHome();
			super.finish();
			overridePendingTransition (0,0);
		}
		else super.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void OnSkyEvent(SkyEvent se) {
		se.obj.getId();
	}

	@Override
	public void webResultCallback(String module, String id, int resultcode,
			SkyDataMap result, SkyDataMap param) {
	}
}
