/*
 * Shows an ID and password login form whose texts and request flag come from the USR_FLG extra:
 * NOR for existing email members and SKY for the other ID type. login validates both fields, then
 * posts a maniam login request. webResultCallback turns each reply code into a toast, a move to
 * Agree, a device rebind prompt, or the home screen. A confirmed rebind sends setDevToMe, whose
 * reply is handled the same way. Both the back key and the header-left button return to JoinSelect
 * and finish this screen.
 */
package com.sky.and.mania.acts.join;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

public class LogIn extends CommonActivity implements ConfirmCallback {
	
	private TextView hdrTitle = null;
	private TextView tvExp = null;
	private EditText etEml = null;
	private EditText etPwd = null;
	
	/**
	 * Holds NOR or SKY; a missing or other value gives a waiting header and no field-specific
	 * empty-EML toast.
	 */
	private String usr_flg = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before setUpData, because setUpData chooses its texts from it.
		this.usr_flg = this.getIntent().getStringExtra("USR_FLG");
		
		this.setLayout();
		this.setUpData();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.setIntent(intent);
		// A reused instance rereads the flag from the new intent so the texts match the button
		// pressed in JoinSelect.
		this.usr_flg = this.getIntent().getStringExtra("USR_FLG");
		this.setUpData();
	}
	
	@Override
	public void onBackPressed() {
		// Replaces the default finish so JoinSelect is brought back rather than whatever lies
		// below in the task.
		this.goBack();
	}
	
	private void setLayout() {
		this.setContentView(R.layout.act_login);
		
		this.hdrTitle = (TextView)this.findViewById(R.id.hdrTitle);
		this.etEml = (EditText)this.findViewById(R.id.etEml);
		this.etPwd = (EditText)this.findViewById(R.id.etPwd);
		this.findViewById(R.id.butLogin).setOnClickListener(this);
		this.findViewById(R.id.hdrLeft).setOnClickListener(this);
		this.tvExp = (TextView)this.findViewById(R.id.tvExp);
	}
	private void setUpData() {
		if("NOR".equals(this.usr_flg)) {
			this.hdrTitle.setText("기존 매니아 Email 로그인");
			this.tvExp.setText("기존 매니아 Email로 로그인 하십시요\n다른 매니아 서비스를 가입하셨으면 같은 아이디로 로그인 합니다.");
			this.etEml.setHint("이메일을 입력하세요");
		} else if("SKY".equals(this.usr_flg)) {
			this.hdrTitle.setText("하늘사랑 아이디 로그인");
			this.tvExp.setText("하늘사랑 ID로 로그인 하십시요\n하늘사랑에 가입되어 있으면 그 아이디로 로그인 가능합니다.");
			this.etEml.setHint("하늘사랑 아이디를 입력하세요");
		} else {
			this.hdrTitle.setText("잠시만 기다리십시요.");
			this.tvExp.setText("");
		}
		SkyDataMap myinfo = doc.git().getMyInfo();
		// Prefills the ID from the stored profile, for example one saved by an earlier login or a
		// -4 reply.
		if(myinfo.checkSt("EML")) {
			this.etEml.setText(myinfo.getAsString("EML"));
		}
	}
	
	private void login() {
		// Every field is gathered first, and checkSt then stops the request, with a toast, for EML
		// and then PWD in that order.
		SkyDataMap param = new SkyDataMap();
		param.put("EML", this.etEml.getText().toString());
		param.put("PWD", this.etPwd.getText().toString());
		param.put("MNA_CD", this.getResources().getString(R.string.ManiaCode));
		param.put("DEV_ID", doc.git().getDevId());
		param.put("APP_VER", doc.git().myVersion());
		param.put("CHK_DAT", doc.git().getChkDat());
		param.put("USR_FLG", this.usr_flg);
		if(!param.checkSt("EML")) {
			if("NOR".equals(this.usr_flg)) {
				Util.toastShort("이메일이 입력되지 않았습니다.");
			} else if("SKY".equals(this.usr_flg)) {
				Util.toastShort("하늘사랑 ID가 입력되지 않았습니다.");
			}
			return;
		}
		if(!param.checkSt("PWD")) {
			Util.toastShort("암호가 입력되지 않았습니다.");
			return;
		}
		SkyWebServiceCaller.webServiceAction(this, "maniam", "login", param, true);
	}
	
	private void startMania() {
		Log.d(this.tag, "public void startMania()");
		super.goToHomeAndMyFinish();
	}
	
	
	
	@Override
	public void OnSkyEvent(SkyEvent se) {
	}
	/**
	 * Maps login reply codes. 1 logs in, while -1, -2 and -9 only show a toast and leave the form
	 * open. -3 sends the request data to Agree, and -4 asks whether to rebind the account to this
	 * device.
	 */
	@Override
	public void webResultCallback(String module, String id,
			int resultcode, SkyDataMap result, SkyDataMap param) {
		if(id.equals("login")) {
			// login //
			if(resultcode == 1) {
				SkyDataMap myinfo = (SkyDataMap)result.get("myinfo");
				// The typed password is copied from the request into the stored profile before
				// doPutIdProcess runs.
				myinfo.put("PWD", param.getAsString("PWD"));
				doc.git().setMyInfo(myinfo);
				doc.git().doPutIdProcess();
				// CHK_DAT is updated only when the server returns one, otherwise the stored value
				// is kept.
				if(result.checkSt("CHK_DAT")) {
					doc.git().setChkDat(result.getAsString("CHK_DAT"));
				}
				this.startMania();
			} else if(resultcode == -1) {
				Util.toastShort("해당하는 사용자가 존재하지 않습니다.");
			} else if(resultcode == -2) {
				Util.toastShort("암호가 틀렸습니다.");
			} else if(resultcode == -3) {
				Util.toastShort("정보를 입력하세요.");
				// go to input join and finish
				Intent intent = new Intent(this, Agree.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("DATA", param.toTransString());
				this.startActivity(intent);
				this.finish();
			} else if(resultcode == -9) {
				Util.toastShort("올바른 로그인 요청이 아닙니다.");
			} else if(resultcode == -4) {
				SkyDataMap myinfo = (SkyDataMap)result.get("myinfo");
				myinfo.put("PWD", param.getAsString("PWD"));
				doc.git().setMyInfo(myinfo);
				ConfirmDialog.pushConfirm(this, CONFIRM_TO_DEL_OTHER, 
						"다른 장비가 매치되어 있습니다.\n이 장비로 " + this.getResources().getString(R.string.app_name) 
						+ "매니아 서비스를 매치 할까요?", 
						"확인", "취소", null);
			} else {
				if(result != null && result.checkSt("ErrSt")) {
					Util.toastShort(result.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
			return;
		}
		// Reply to the rebind request; success also refreshes CHK_DAT before going home.
		if(id.equals("setDevToMe")) {
			// setDevToMe
			if(resultcode == 1) {
				doc.git().doPutIdProcess();
				if(result.checkSt("CHK_DAT")) {
					doc.git().setChkDat(result.getAsString("CHK_DAT"));
				}
				this.startMania();
			} else {
				if(result != null && result.checkSt("ErrSt")) {
					Util.toastShort(result.getAsString("ErrSt"));
				} else {
					Util.toastShort(R.string.err_inet_com);
				}
			}
			return;
		}
	}
	@Override
	public void onClick(View v) {
		final int tid = v.getId();
		if(tid == R.id.butLogin) {
			this.login();
		} else if(tid == R.id.hdrLeft) {
			this.goBack();
		}
	}
	
	/**
	 * Opens JoinSelect with SINGLE_TOP and CLEAR_TOP, so an existing instance receives
	 * onNewIntent, then closes this screen.
	 */
	private void goBack() {
		Intent intent = new Intent(this, JoinSelect.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		this.finish();
	}
	@Override
	public void doResume() {}
	@Override
	public void doPause() {}
	@Override
	public boolean aliveOrDie() {
		return true;
	}
	@Override
	public void confirmDialogResult(boolean result, int what, Object param) {
		if(result) {
			SkyDataMap map = null;
			if(param != null) {
				map = (SkyDataMap)param;
			}
			if(what == CONFIRM_TO_DEL_OTHER) {
				SkyDataMap wparam = doc.git().getBaseParam();
				wparam.put("DEV_ID", doc.git().getDevId());
				wparam.put("CHK_DAT", doc.git().getChkDat());
				SkyWebServiceCaller.webServiceAction(this, "maniam", "setDevToMe", wparam, true);
			}
		}
	}
	private static final int CONFIRM_TO_DEL_OTHER = 243342;
	
}
