// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging): message types and a device-made registration id.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		Context app = context.getApplicationContext();
		return new GoogleCloudMessaging(app != null ? app : context);
	}

	/** The intent's "message_type" extra; a plain message when the extra is missing. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	/**
	 * No server is asked: the id is made from the first sender id and the device's ANDROID_ID, or,
	 * when the device has none, an id kept for this install. It is the same on every call.
	 */
	public String register(String... senderIds) throws IOException {
		if( senderIds == null || senderIds.length == 0 ) {
			throw new IOException("No sender id");
		}
		String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if( device == null || device.length() == 0 ) {
			SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
			device = prefs.getString("install_id", null);
			if( device == null ) {
				device = UUID.randomUUID().toString();
				prefs.edit().putString("install_id", device).commit();
			}
		}
		return "gcm-" + senderIds[0] + "-" + device;
	}
}
