/*
 * Offers the app's sign-in choices: a new normal-member sign-up, a login form with the NOR or SKY
 * flag, Facebook login, and Google login. The sign-up and login-form buttons move to the Agree or
 * LogIn screen and finish this one. The Facebook and Google buttons collect an identity from the
 * provider and post it to the maniam web service as facebookLogin or googleLogin.
 * webResultCallback then branches on the reply code, and a confirmed device rebind sends
 * setDevToMe from confirmDialogResult. Google login goes through an account picker and
 * onActivityResult, with the chosen account kept in mEmail between the two.
 */
package com.sky.and.mania.acts.join;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

public class JoinSelect extends CommonActivity implements ConfirmCallback {
	
	public static final String EXTRA_ACCOUNTNAME = "extra_accountname";
	
	
	
	/**
	 * OAuth2 scope passed with mEmail to every Google name task built by getTask; it asks for the
	 * userinfo.profile scope.
	 */
	private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
	
	/**
	 * All five buttons are bound in setLayout, and this activity is the click listener for each of
	 * them.
	 */
	private View butNewMember = null;
	private View butSkylove = null;
	private View butFacebook = null;
	private View butGoogle = null;
	private View butLogin = null;
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Views must be bound before any data setup runs.
		setLayout();
		setUpData();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent keeps later getIntent calls current. LogIn.goBack uses SINGLE_TOP
		// with CLEAR_TOP, so an existing instance receives that intent here instead of in
		// onCreate.
		this.setIntent(intent);
		setUpData();
	}
	
	private void setLayout() {
		this.setContentView(R.layout.act_join_select);
		
		this.butNewMember = this.findViewById(R.id.butNewMember);
		this.butSkylove = this.findViewById(R.id.butSkylove);
		this.butFacebook = this.findViewById(R.id.butFacebook);
		this.butGoogle = this.findViewById(R.id.butGoogle);
		this.butLogin = this.findViewById(R.id.butLogin);
		
		this.butNewMember.setOnClickListener(this);
		this.butSkylove.setOnClickListener(this);
		this.butFacebook.setOnClickListener(this);
		this.butGoogle.setOnClickListener(this);
		this.butLogin.setOnClickListener(this);
		
	}
	private void setUpData() {
		
	}
	
	/**
	 * Leaves through the base class's goToHomeAndMyFinish once login or device binding has
	 * succeeded.
	 */
	private void startMania() {
		Log.d(this.tag, "public void startMania()");
		super.goToHomeAndMyFinish();
	}
	
	
	
	@Override
	public void OnSkyEvent(SkyEvent se) {
	}
	/**
	 * Routes web replies by request id. For both provider logins, 1 means logged in, -1 means a
	 * new user who must pass Agree, and -4 means the account is bound to another device; any other
	 * code shows the server's ErrSt or a generic network error.
	 */
	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
		if(id.equals("facebookLogin") || id.equals("googleLogin")) {
			// facebook or google login
			if(resultcode == 1) {
				// The returned profile is stored in the doc singleton, and doPutIdProcess runs
				// before leaving for home.
				SkyDataMap myinfo = (SkyDataMap)result.get("myinfo");
				doc.git().setMyInfo(myinfo);
				doc.git().doPutIdProcess();
				this.startMania();
			} else if(resultcode == -1) {
				// goto Agree and finish
				Intent intent = new Intent(this, Agree.class);
				// CLEAR_TOP with SINGLE_TOP reuses an Agree instance already in the task, and
				// finish() keeps this screen from staying behind it.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
						Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// param is the map this request sent, so Agree receives the provider identity
				// fields, for example USR_FLG GOL with DEV_ID and MNA_CD, as a serialized string.
				intent.putExtra("DATA", param.toTransString());
				this.startActivity(intent);
				this.finish();
			} else if(resultcode == -4) {
				// The profile is stored first, and the confirm id routes a positive answer to
				// confirmDialogResult, which sends setDevToMe.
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
		// Reply to the rebind request sent from confirmDialogResult; success continues exactly
		// like a normal login.
		if(id.equals("setDevToMe")) {
			// setDevToMe
			if(resultcode == 1) {
				doc.git().doPutIdProcess();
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
		// A new member goes straight to Agree with only USR_FLG set to NOR.
		if(tid == R.id.butNewMember) {
			Intent intent = new Intent(this, Agree.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
			SkyDataMap data = new SkyDataMap();
			data.put("USR_FLG", "NOR");
			intent.putExtra("DATA", data.toTransString());
			this.startActivity(intent);
			this.finish();
		} else if(tid == R.id.butFacebook) {
			// Opens or reuses the Facebook session with the login UI allowed. The callback runs on
			// session state changes, and only an opened session goes on to the /me request.
			Session.openActiveSession(this, true, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					if (session.isOpened()) {
						Log.d(tag, "session is opened!!!");
						// make request to the /me API
						Request.newMeRequest(session, new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user, Response response) {
								Log.d(tag, "on completed!!!");
								if (user != null) {
									SkyDataMap faceinfo = new SkyDataMap();
									faceinfo.put("USR_FLG", "FAC");
									// EML carries the Facebook user id here, not an email address.
									faceinfo.put("EML", user.getId());
									faceinfo.put("DEV_ID", doc.git().getDevId());
									faceinfo.put("MNA_CD", getResources().getString(R.string.ManiaCode));
									faceinfo.put("APP_VER", doc.git().myVersion());
									faceinfo.put("CHK_DAT", doc.git().getChkDat());
									Log.d(tag, faceinfo.toString());
									SkyWebServiceCaller.webServiceAction(JoinSelect.this, "maniam", "facebookLogin", faceinfo, true);
								} else {
									Log.d(tag, "user is null");
								}
							}
						}).executeAsync();
					}
				}
			});
		} else if(tid == R.id.butGoogle) {
			// Either opens the account picker first or, once an account is known, starts the name
			// task.
			this.getUsername();
		} else if(tid == R.id.butLogin || tid == R.id.butSkylove) {
			Intent intent = new Intent(this, LogIn.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// butLogin maps to NOR and butSkylove to SKY; LogIn picks its texts from this flag and
			// sends it with the request.
			intent.putExtra("USR_FLG", tid == R.id.butLogin ? "NOR" : "SKY");
			this.startActivity(intent);
			this.finish();
		}
	}
	/**
	 * Copies info into a fresh map, so the added fields never touch the caller's map. The fields
	 * are filled and the googleLogin request is sent on the UI thread, so the method can be called
	 * from a background thread.
	 */
	public void callBackGoogleData(SkyDataMap info) {
		final SkyDataMap data = new SkyDataMap();
		data.putAll(info);
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				data.put("USR_FLG", "GOL");
				data.put("DEV_ID", doc.git().getDevId());
				data.put("MNA_CD", getResources().getString(R.string.ManiaCode));
				data.put("APP_VER", doc.git().myVersion());
				data.put("CHK_DAT", doc.git().getChkDat());
				Log.d(tag, data.toString());
				SkyWebServiceCaller.webServiceAction(JoinSelect.this, "maniam", "googleLogin", data, true);
			}
		});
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CODE_PICK_ACCOUNT) {
			// Closes the wait popup that pickUserAccount opened; a cancelled pick ends here with
			// mEmail still unset.
			Util.hideWaitPopup();
			if(resultCode == RESULT_OK) {
				mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				// mEmail is now set, so this second getUsername call starts the name task instead
				// of the picker.
				getUsername();
			}
		} else if(requestCode == REQUEST_CODE_RECOVER_FROM_AUTH_ERROR || requestCode == REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR) {
			if(resultCode == RESULT_OK) {
				handleAuthorizeResult(resultCode, data);
				return;
			}
		}
		if(Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(JoinSelect.this, requestCode, resultCode, data);
		}
	}
	/**
	 * Runs on the UI thread. A Play Services availability error shows the platform error dialog,
	 * and a user-recoverable auth error launches its consent intent. Both come back through
	 * onActivityResult under request code 1002, and any other exception is ignored.
	 */
	public void handleGoogleException(final Exception e) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(e instanceof GooglePlayServicesAvailabilityException) {
					int statusCode = ((GooglePlayServicesAvailabilityException)e).getConnectionStatusCode();
					Dialog dialog = GooglePlayServicesUtil.getErrorDialog(statusCode, JoinSelect.this, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
					dialog.show();
				} else if (e instanceof UserRecoverableAuthException) {
					Intent intent = ((UserRecoverableAuthException) e).getIntent();
					startActivityForResult(intent, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
				}
			}
		});
	}
	
	
	
	// **구글** //
	
	private String mEmail;
	
	/**
	 * Distinct request codes that let onActivityResult tell the account pick apart from the two
	 * recovery flows.
	 */
	static final int REQUEST_CODE_PICK_ACCOUNT = 1000;
	static final int REQUEST_CODE_RECOVER_FROM_AUTH_ERROR = 1001;
	static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 1002;
	
	/**
	 * From onActivityResult this is reached only with RESULT_OK, so a non-null intent always leads
	 * to a retry of the name task with the stored mEmail.
	 */
	private void handleAuthorizeResult(int resultCode, Intent data) {
		if(data == null) {
			Log.d(tag, "Unknown error, click the button again");
			return;
		}
		if(resultCode == RESULT_OK) {
			Log.i(tag, "Retrying");
			getTask(JoinSelect.this, mEmail, SCOPE).execute();
			return;
		}
		if(resultCode == RESULT_CANCELED) {
			Log.d(tag, "User rejected authorization.");
			return;
		}
		Log.d(tag, "Unknown error, click the button again");
	}
	
	/**
	 * Works in two steps: with no account yet it opens the picker, whose result calls back in
	 * here; with an account it checks the network before starting the task.
	 */
	private void getUsername() {
		if(this.mEmail == null) {
			pickUserAccount();
		} else {
			if (isDeviceOnline()) {
				getTask(this, this.mEmail, SCOPE).execute();
			} else {
				Toast.makeText(this, "No network connection available", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	private void pickUserAccount() {
		// The popup stays up until onActivityResult hides it for REQUEST_CODE_PICK_ACCOUNT.
		Util.pushWaitPopup();
		String[] accountTypes = new String[] { "com.google" };
		// Limits the picker to Google accounts; the false argument means it does not force the
		// prompt when a choice could be skipped.
		Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, false, "매니아에 사용할 구글계정을 선택하세요.", null, null, null);
		startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
	}

	private boolean isDeviceOnline() {
		ConnectivityManager connMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// Reports false when there is no active network as well as when one exists but is not
		// connected.
		return networkInfo != null && networkInfo.isConnected();
	}
	
	private AbstractGetNameTask getTask(JoinSelect activity, String email, String scope) {
		return new GetNameInForeground(activity, email, scope);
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
				SkyWebServiceCaller.webServiceAction(this, "maniam", "setDevToMe", wparam, true);
			}
		}
	}
	
	/**
	 * Must match the id passed to pushConfirm; LogIn uses the same value for its own prompt.
	 */
	private static final int CONFIRM_TO_DEL_OTHER = 243342;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			this.findViewById(R.id.tvJoinTitle).setVisibility(View.GONE);
			this.findViewById(R.id.tvCopyRight).setVisibility(View.GONE);
		} else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.findViewById(R.id.tvJoinTitle).setVisibility(View.VISIBLE);
			this.findViewById(R.id.tvCopyRight).setVisibility(View.VISIBLE);
		}
	}
	
}
