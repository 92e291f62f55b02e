/*
 * Startup screen that, on its first resume, sends the device's saved state to the "maniam" web
 * service and routes the user from the reply. doResume calls getStarUpInfo when a user is already
 * stored locally and getMyInfoWithDevid otherwise, with identical parameters. webResultCallback
 * handles both replies the same way at first: it saves the check date, replaces the local
 * common-code table and stores the main menus. It then calls versionCheck, which can open an
 * upgrade dialog and block routing. Result code 1 leads to home unless the user is invalid or
 * flagged bad, -1 leads to the join screen, and any other code closes the app.
 */
package com.sky.and.mania.acts;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.event.SkyEvent;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.CommonActivity;
import com.sky.and.mania.acts.join.JoinSelect;
import com.sky.and.mania.acts.join.LogIn;
import com.sky.and.mania.doc;
import com.sky.and.net.SkyWebServiceCaller;
import com.sky.and.util.ChangImgLoader;
import com.sky.and.util.ConfirmCallback;
import com.sky.and.util.ConfirmDialog;
import com.sky.and.util.Util;

/*************************************************************
 *프로그램명 : Starter
 *프로그램내용 : 최초 접속시 화면 전환등의 처리를 담당
 *************************************************************/
public class Starter extends CommonActivity implements ConfirmCallback {

	/**
	 * Identifies the upgrade dialog when its answer comes back in confirmDialogResult.
	 */
	private static final int CONFIRM_WHAT_ASK_UPGRADE = 50001;
	/**
	 * Makes doResume send its request once per activity instance, even if the screen is resumed
	 * again while the reply is pending.
	 */
	private boolean isLoaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.starter);

        doc.lastFullAdSec = 0;
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean aliveOrDie() {
		return true;
	}

	@Override
	public void doResume() {
		// Every branch of webResultCallback either starts another screen or finishes, so one
		// request per instance is enough.
		if(!isLoaded){
			isLoaded = true;
			
			SkyDataMap myinfo = doc.git().getMyInfo();
			Log.d(tag,"myinfo : "+myinfo);

			//---------------------------------
			//- 현재 DB Version 값 
			SkyDataMap comver = DbHelper.getInstance().selectForMap("selectComCd_ver");
			// Defaults to "0" when the local version row is missing or its NUM_ETC is blank, so
			// NUM_ETC always carries a value.
			String comv = "0";
			if (comver != null && comver.checkSt("NUM_ETC")) {
				comv = comver.getAsString("NUM_ETC");
			}
			
			ChangImgLoader.getInstance().regenDir(this);
			
			// A stored USR_SEQ of at least 1 means a known local user. For example, USR_SEQ 12
			// calls getStarUpInfo, while a missing value or 0 calls getMyInfoWithDevid.
			if(myinfo.checkSt("USR_SEQ") && myinfo.getAsInt("USR_SEQ")>=1){
				SkyDataMap param = new SkyDataMap();
				param.put("MNA_CD", getResources().getString(R.string.ManiaCode));
				param.put("DEV_ID", doc.git().getDevId());
				param.put("NUM_ETC", comv);
				param.put("CHK_DAT", doc.git().getChkDat());
				param.put("APP_VER", doc.git().myVersion());

				// maniam modulename
	            // getStarUpInfo methodname
				SkyWebServiceCaller.webServiceAction(this, "maniam", "getStarUpInfo", param, true);
			}else{
				SkyDataMap param = new SkyDataMap();
				param.put("MNA_CD", getResources().getString(R.string.ManiaCode));
				param.put("DEV_ID", doc.git().getDevId());
				param.put("NUM_ETC", comv);
				param.put("CHK_DAT", doc.git().getChkDat());
				param.put("APP_VER", doc.git().myVersion());

				// maniam modulename
	            // getMyInfoWithDevid methodname
				SkyWebServiceCaller.webServiceAction(this, "maniam", "getMyInfoWithDevid", param, true);
			}
		}
	}

	public void startMania(){
		super.goToHomeAndMyFinish();
	}
	
	public void startLogin(){
		Log.d(tag,"public void startLogin()");
		Intent i = new Intent(this, LogIn.class);
		startActivity(i);
		finish();
	}

	public void startJoin(){
		Log.d(tag,"public void startJoin()");
		Intent i = new Intent(this, JoinSelect.class);
		startActivity(i);
		finish();
	}

	@Override
	public void doPause() {
	}


	/**
	 * Empties the table and then inserts each row, so afterwards the table holds exactly the
	 * received list. Callers skip this for a null or empty list, so an empty reply keeps the
	 * existing codes.
	 */
	private void setComs(SkyDataList dl){
		DbHelper.getInstance().excuteSql("truncateComs");
    	for(int i=0;i<dl.size();i++) {
    		DbHelper.getInstance().excuteSql("insertComcd", dl.getAsMap(i));
    	}
	}
    
	@Override
	public void webResultCallback(String module, String id, int resultcode, SkyDataMap result, SkyDataMap param) {
		if(id.equals("getMyInfoWithDevid")){
			if(result.checkSt("CHK_DAT")){
				doc.git().setChkDat(result.getAsString("CHK_DAT"));
			}
			SkyDataList coms = result.getAsSkyList("coms");
	    	if(coms!=null && coms.size()!=0){
	    		setComs(coms);
	    	}

			SkyDataList menulist = result.getAsSkyList("mainmenulist");
			if(menulist!=null && menulist.size()!=0){
				doc.git().setMainMenus(menulist);
	    	}

			// A false result means the upgrade dialog is showing. No routing happens here, and
			// confirmDialogResult finishes the activity later.
			if(versionCheck(result)){
				if(resultcode==1){
					SkyDataMap myinfo = result.getAsSkyMap("myinfo");
					// A negative sequence means the server returned an unusable user, so the app
					// closes before that user is saved.
					if(myinfo.getAsInt("USR_SEQ")<0){
						Util.toastLong("사용자 정보에 이상이 있습니다.\n다시 접속해 보시거나 안되면 어플을 삭제후 다시 인스톨 하십시요.");
						finish();
					}else{
						doc.git().setMyInfo(myinfo);
						if(myinfo.isEqual("BAD_YN", "Y")){
							Util.toastLong("불량 이용자 이거나 불량 디바이스라 사용 할수 없습니다.");
							finish();
						}else{
							// This branch always calls doPutIdProcess. The getStarUpInfo branch
							// calls it only when PUT_ID is blank.
							doc.git().doPutIdProcess();
							startMania();
						}
					}
				}else if(resultcode==-1){
					startJoin();
				}else{
					Util.toastShort("인터넷에 연결이 없습니다.\n인터넷 연결 후 다시 시도해 주십시요.");
					finish();
				}
			}
		}else if(id.equals("getStarUpInfo")){
			if(result.checkSt("CHK_DAT")){
				doc.git().setChkDat(result.getAsString("CHK_DAT"));
			}
			SkyDataList coms = result.getAsSkyList("coms");
	    	if(coms!=null && coms.size()!=0){
	    		setComs(coms);
	    	}

			SkyDataList menulist = result.getAsSkyList("mainmenulist");
			if(menulist!=null && menulist.size()!=0){
				doc.git().setMainMenus(menulist);
	    	}

			if(versionCheck(result)){
				if(resultcode==1){
					SkyDataMap myinfo = result.getAsSkyMap("myinfo");
					if(myinfo.getAsInt("USR_SEQ")<0){
						Util.toastLong("사용자 정보에 이상이 있습니다.\n다시 접속해 보시거나 안되면 어플을 삭제후 다시 인스톨 하십시요.");
						finish();
					}else{
						doc.git().setMyInfo(myinfo);
						if(myinfo.isEqual("BAD_YN", "Y")){
							Util.toastLong("불량 이용자 이거나 불량 디바이스라 사용 할수 없습니다.");
							finish();
						}else{
							// Calls doPutIdProcess only when the returned user has no PUT_ID yet.
							if(!myinfo.checkSt("PUT_ID")){
								doc.git().doPutIdProcess();
							}
							startMania();
						}
					}
				}else if(resultcode==-1){
					// A -1 for a locally stored user wipes the doc data and the local database,
					// and reloads user info, before the join screen opens.
					Util.truncateDocDat();
					DbHelper.getInstance().clearDatabase();
					doc.git().reloadMyInfo();
					startJoin();
				}else{
					Util.toastShort("인터넷에 연결이 없습니다.\n인터넷 연결 후 다시 시도해 주십시요.");
					finish();
				}
			}
		}
	}
	
	/**
	 * Always applies the AD_YN setting when it is present, even when the version check then fails.
	 * It returns false only when the server's APP_VER is greater than the local version. For
	 * example, local 12 and server 13 show the upgrade dialog and return false, while server 12
	 * returns true. A local version of 0 skips the check.
	 */
	private boolean versionCheck(SkyDataMap result){
		boolean retb = true;
		if(result.checkSt("AD_YN")){
			Log.d(tag,"Setting up AD push : "+result.getAsString("AD_YN"));
			DbHelper.getInstance().excuteSql("setAdYn", result);
			doc.git().setNullAdPush();
			Log.d(tag,"ad result : "+doc.git().isAdPush());
		}
		if(result.checkSt("APP_VER") && doc.git().myVersion()!=0 && doc.git().myVersion() < result.getAsInt("APP_VER")){
			ConfirmDialog.pushConfirm(this, CONFIRM_WHAT_ASK_UPGRADE, 
					getResources().getString(R.string.app_name)+"새버젼이 나왔습니다.\n새버전으로 업데이트 하세요.\n업그레이드 하지 않으면 사용하실수 없습니다.", 
					"업그레이드", "종료", null);
			retb = false;
		}
		return retb;
	}
    
    /**
     * Reads the versionCode of this app's own package. That lookup can only fail if the running
     * package is missing, so the failure is turned into an AssertionError.
     */
    public int myVersion() {
        PackageManager m = getPackageManager();
        try {
            return m.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError();
        }
    }
    
	public void menuDialogCallback(int forwhat, int resultIdx, Object parameter) {
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
        }
	}

	public Context getContextForDialog() {
		return this;
	}

	@Override
	public void OnSkyEvent(SkyEvent se) {
		switch(se.obj.getId()){
		}
	}

	public void yesClick(int what, Object param) {
	}

	public void noClick(int what, Object param) {
	}

	@Override
	public void confirmDialogResult(boolean result, int what, Object param) {
		if(what==CONFIRM_WHAT_ASK_UPGRADE){
			if (result) {
				Log.d(tag, "packagename : "+getPackageName());
				Intent writeReviewIntent = new Intent(Intent.ACTION_VIEW);
				writeReviewIntent.setData(Uri.parse("market://details?id="+getPackageName()));
				startActivity(writeReviewIntent);
				finish();
			}else{
				finish();
			}
		}
	}
}
