// Stand-in for the Google Drive Android API (com.google.android.gms.drive.OpenFileActivityBuilder): the Drive picker as an ACTION_PICK intent.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * build() wraps an ACTION_PICK intent (type: the first MIME type, else any) in a PendingIntent for
 * an activity. Whoever answers it returns RESULT_OK with a DriveId under EXTRA_RESPONSE_DRIVE_ID.
 */
public class OpenFileActivityBuilder {

	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

	private String mimeType = "*/*";

	OpenFileActivityBuilder() {
	}

	public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
		mimeType = mimeTypes[0];
		return this;
	}

	public IntentSender build(GoogleApiClient client) {
		Intent intent = new Intent(Intent.ACTION_PICK).setType(mimeType);
		return PendingIntent.getActivity(client.getContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
	}
}
