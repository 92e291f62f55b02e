// Stand-in for Google Play services GCM (com.google.android.gms.gcm.GoogleCloudMessaging): message types and a registration id made on the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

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
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/** The intent's "message_type" extra; a plain message when the extra is missing. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	/**
	 * No server is asked: the id is made from the first sender id and an id kept for this install,
	 * so it is the same on every call.
	 */
	public String register(String... senderIds) throws IOException {
		SharedPreferences prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
		String install = prefs.getString("install_id", null);
		if( install == null ) {
			install = UUID.randomUUID().toString();
			prefs.edit().putString("install_id", install).commit();
		}
		return "gcm-" + senderIds[0] + "-" + install;
	}
}
