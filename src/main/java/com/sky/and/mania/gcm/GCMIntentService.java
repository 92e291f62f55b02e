/*
 * Receives GCM intents on the IntentService worker thread and turns ordinary push messages into a
 * SkyDataMap for PushProcessor. Send-error and deleted-message notices are only logged. For a
 * normal message, the "skydata" extra is URL-decoded as UTF-8 and parsed into the map, and
 * "collapse_key" is stored under SEP_WHAT. The wake lock is released at the end for every intent,
 * including one with an empty bundle.
 */
package com.sky.and.mania.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.sky.and.data.SkyDataMap;
import com.sky.and.mania.acts.talk.PushProcessor;

import java.net.URLDecoder;
import java.util.Iterator;

public class GCMIntentService extends IntentService {
	
	private final static String tag = GCMIntentService.class.getSimpleName();
	
	public GCMIntentService() {
		super(tag);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);

		// With an empty bundle the message type is never checked, and control goes straight to the
		// wake-lock release.
		if (!extras.isEmpty()) {
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.w(tag, "Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.w(tag, "Deleted messages on server: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String key, value;
				SkyDataMap data = new SkyDataMap();
				Iterator<String> ks = extras.keySet().iterator();
				while(ks.hasNext()) {
					key = ks.next();
					value = extras.get(key).toString();
					Log.d(tag, "key(value):" + key + "(" + value + ")");
					
					if (key.equals("skydata")) {
						// A decode or parse failure is swallowed, so the map may carry only
						// SEP_WHAT or be empty, and it is still passed on.
						try {
							data.parseFromTransSt(URLDecoder.decode(value, "UTF-8"));
						} catch (Exception ignore) {}
					} else if (key.equals("collapse_key")) {
						data.put("SEP_WHAT", value);
					}
				}
				
				Log.d(tag, "data = " + data.toString());
				// Runs for every message-type intent, even when no recognised key was found.
				processPush(data);
			}
		}
		// Release the wake lock provided by GCMBroadcastReceiver. 
		GCMBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	
	private void processPush(SkyDataMap data) {
		// This is the same entry point that PushCommThread uses for pushes arriving over TCP, so
		// both channels share one handler.
		PushProcessor.git().doProcessForGcm(data);
	}
}
