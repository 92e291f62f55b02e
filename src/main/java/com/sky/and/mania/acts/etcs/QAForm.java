/*
 * Collects the text of a new Q&A entry and, when the header's right button is tapped, sends it
 * with the base parameters to the "saveQa_cnt" service. Empty text is rejected with a toast before
 * any request is made. On a successful reply a confirmation toast is shown and the activity
 * finishes. Otherwise the server's ErrSt or a generic network error is shown, and the text stays
 * for another try.
 */
package com.sky.and.mania.acts.etcs;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.Util;

public class QAForm extends CommonActivity {

	private EditText etCnt=null;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setUpLayout();
		setUpData();
	}
	
	@Override
	protected void onNewIntent(Intent intent) { // singleTop 일경우 다시 타고 들어와서 setIntent 를 해야한다.
		super.onNewIntent(intent);
		
		setIntent(intent);
		setUpData();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void setUpLayout() {
		setContentView(R.layout.act_qaform);
		findViewById(R.id.hdrLeft).setOnClickListener(this);
		findViewById(R.id.hdrRight).setOnClickListener(this);
		
		etCnt=(EditText) findViewById(R.id.etCnt);
	}

	private void setUpData() {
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
		else if(tid==R.id.hdrRight) {
			saveAction();
		}
	}
	
	private void saveAction() {
		String cnt=etCnt.getText().toString();
		// Util.checkSt decides whether the text counts as written; when it fails, no request is
		// sent.
		if(!Util.checkSt(cnt)){
			Util.toastShort("내용이 작성되지 않았습니다.");
		}
		else {
			SkyDataMap wparam=doc.git().getBaseParam();
			wparam.put("CNT",cnt);
			SkyWebServiceCaller.webServiceAction(this, "maniam", "saveQa_cnt",wparam,true);
		}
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
		if(id.equals("saveQa_cnt")) {
			if(resultcode==1) {
				Util.toastShort("Q&A가 작성되었습니다.");
				// Finishing returns control to the caller; QA reloads its lists when it gets the
				// REQ_ACT_QAFORM result.
				finish();
			}
			else {
				if(result!=null&&result.checkSt("ErrSt"))
					Util.toastShort(result.getAsString("ErrSt"));
				else Util.toastShort(R.string.err_inet_com);
			}
		}
	}
}
