package com.sky.and.mania;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sky.and.data.DbHelper;
import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.Base.R;
import com.sky.and.mania.net.PushService;
import com.sky.and.net.SkyWebServiceCaller;

import java.io.IOException;
import java.util.UUID;

/**
 * What the app knows of itself: the device id (kept in preferences, so a wiped database keeps it),
 * my info, CHK_DAT and AD_YN (kept in the database, cached here) and the main menus (memory).
 */
public class doc {
	/** Time of the last full-screen ad, in milliseconds. */
	public static long lastFullAdSec = 0;
	private static Application application = null;
	private static doc instance = null;

	private String devId = null;
	private SkyDataMap myinfo = null;
	private String chkDat = null;
	private Boolean adPush = null;
	private SkyDataList mainMenus = null;

	/**
	 * A new application starts with a new doc.
	 */
	public static synchronized void setApplication(Application app) {
		doc.application = app;
		instance = null;
	}

	public static Application getApplication() {
		return doc.application;
	}

	public static synchronized doc git() {
		if(instance == null) instance = new doc();
		return instance;
	}

	public synchronized String getDevId() {
		if(devId == null) {
			SharedPreferences pref = application.getSharedPreferences("doc", Context.MODE_PRIVATE);
			devId = pref.getString("DEV_ID", null);
			if(devId == null) {
				devId = UUID.randomUUID().toString();
				pref.edit().putString("DEV_ID", devId).commit();
			}
		}
		return devId;
	}

	/**
	 * Never null: an empty map while nobody is signed in.
	 */
	public synchronized SkyDataMap getMyInfo() {
		if(myinfo == null) reloadMyInfo();
		return myinfo;
	}

	/**
	 * Merges the given fields into the stored my info, so local settings and PWD survive.
	 */
	public synchronized void setMyInfo(SkyDataMap info) {
		SkyDataMap merged = new SkyDataMap(getMyInfo());
		merged.putAll(info);
		DbHelper.getInstance().excuteSql("saveMyInfo", merged);
		reloadMyInfo();
	}

	public synchronized void reloadMyInfo() {
		SkyDataMap row = DbHelper.getInstance().selectForMap("selectMyInfo");
		myinfo = row == null ? new SkyDataMap() : row;
	}

	public synchronized String getChkDat() {
		if(chkDat == null) {
			SkyDataMap row = DbHelper.getInstance().selectForMap("selectDocDat");
			chkDat = row == null || !row.checkSt("CHK_DAT") ? "" : row.getAsString("CHK_DAT");
		}
		return chkDat;
	}

	public void setChkDat(String chk) {
		setChkDat(chk, null);
	}

	/**
	 * Written through db when given; db stays open. A blank value is ignored.
	 */
	public synchronized void setChkDat(String chk, SQLiteDatabase db) {
		if(chk == null || chk.trim().length() == 0) return;
		SkyDataMap param = new SkyDataMap();
		param.put("CHK_DAT", chk);
		DbHelper.getInstance().excuteSql("setChkDat", param, db, false);
		chkDat = chk;
	}

	public synchronized boolean isAdPush() {
		if(adPush == null) {
			SkyDataMap row = DbHelper.getInstance().selectForMap("selectDocDat");
			adPush = row != null && row.isEqual("AD_YN", "Y");
		}
		return adPush;
	}

	public synchronized void setNullAdPush() {
		adPush = null;
	}

	public SkyDataList getMainMenus() {
		return mainMenus;
	}

	public void setMainMenus(SkyDataList list) {
		mainMenus = list;
	}

	/**
	 * The app's versionCode; 0 when unknown.
	 */
	public int myVersion() {
		try {
			return application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
		} catch(Exception e) {
			return 0;
		}
	}

	/**
	 * A new map on each call with MNA_CD and my USR_SEQ.
	 */
	public SkyDataMap getBaseParam() {
		SkyDataMap param = new SkyDataMap();
		param.put("MNA_CD", application.getResources().getString(R.string.ManiaCode));
		param.put("USR_SEQ", getMyInfo().getAsString("USR_SEQ"));
		return param;
	}

	public boolean isMe(SkyDataMap row) {
		return row != null && getMyInfo().checkSt("USR_SEQ") && getMyInfo().isEqual("USR_SEQ", row.getAsString("USR_SEQ"));
	}

	public void deleteTlkSeq(String tlkSeq) {
		SkyDataMap param = new SkyDataMap();
		param.put("TLK_SEQ", tlkSeq);
		DbHelper.getInstance().excuteSql("deleteTlkSeq", param);
	}

	/**
	 * Gets a push id, reports it to the server and keeps it in my info, then starts the push service.
	 */
	public void doPutIdProcess() {
		// register blocks, so the whole step runs on its own thread.
		new Thread() {
			@Override
			public void run() {
				try {
					String putId = GoogleCloudMessaging.getInstance(application).register(application.getString(R.string.GcmSenderId));
					SkyDataMap param = getBaseParam();
					param.put("DEV_ID", getDevId());
					param.put("PUT_ID", putId);
					SkyWebServiceCaller.callSyncWebService("maniam", "setPutId", param);
					SkyDataMap info = new SkyDataMap();
					info.put("PUT_ID", putId);
					setMyInfo(info);
					application.startService(new Intent(application, PushService.class));
				} catch(IOException e) {
					Log.d("doc", "no push id: " + e);
				}
			}
		}.start();
	}

	/**
	 * Drops everything cached here; the device id stays.
	 */
	public synchronized void clearDocData() {
		myinfo = null;
		chkDat = null;
		adPush = null;
		mainMenus = null;
	}
}
