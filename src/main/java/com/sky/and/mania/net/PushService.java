/*
 * Android service that keeps at most one PushServiceThread in a static field. Each start command
 * ends any running thread and starts a new one. Other code can send through the static sendDataMap
 * and test isActive. When the thread's loop ends it calls pauseService, which clears the field and
 * stops the service. Restarts and onDestroy use terminateWithoutPause instead, so an old thread
 * cannot stop the service afterwards.
 */
package com.sky.and.mania.net;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.sky.and.data.SkyDataMap;

public class PushService extends Service {
	
	public static String tag = "PushServiceALL";
	
	private static PushServiceThread msThread = null;
	
	public static void networkChangeFired() {
		Log.d(tag, "public static void networkChangeFired()");
	}
	
	public static boolean isActive() {
		return msThread != null;
	}
	
	/**
	 * The result reports only that a thread existed: the thread's own send result is dropped, so a
	 * failed send still returns true.
	 */
	public static boolean sendDataMap(SkyDataMap datamap) {
		// The thread may clear the field as it ends, so one read of it is used.
		PushServiceThread thread = msThread;
		if (thread == null) {
			return false;
		} else {
			thread.sendDataMap(datamap);
			return true;
		}
	}
	
	@Override
	public void onCreate() {
		Log.d(tag, "public void onCreate() {");
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// Ended without pausing: the service is going anyway, and a late pauseService from the
		// old thread would stop a service started again meanwhile.
		if (msThread != null) 
			msThread.terminateWithoutPause();
		msThread = null;
		Log.d(tag, "onDestroy");
		super.onDestroy();
	}
	
	public class CommBinder extends Binder {
		public PushService getService() {
	        return PushService.this;
	      }
	}
	
	private final IBinder mBinder = new CommBinder();
    
    @Override
    public IBinder onBind(Intent intent) {
    	return mBinder;
    }
	
	/**
	 * Called by PushServiceThread at the end of run when withService is set.
	 */
	public void pauseService() {
		Log.d(tag, "누군가 잠깐 중지래~~~");
		if (msThread != null)
			msThread.terminate();
		msThread = null;
		this.stopSelf();
	}
	
	/**
	 * Ends the thread before forwarding the stop request.
	 */
	@Override
	public boolean stopService(Intent name) {
		Log.d(tag, "public boolean stopService(Intent name) {");
		if (msThread != null)
			msThread.terminate();
		msThread = null;
		return super.stopService(name);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(tag, "Push service startting...");
		// The old thread is ended without pausing, since its ending would otherwise stop the
		// service that is about to run the new thread.
		if (msThread != null) {
			Log.d(tag, "이미 돌아가는 놈 있어 이놈 죽이고~~");
			msThread.terminateWithoutPause();
			msThread = null;
		}
		if (msThread == null) 
			msThread = new PushServiceThread(this);
		// The system does not recreate the service after killing it, so pushes resume only when
		// the service is started again.
		return START_NOT_STICKY;
	}

}
