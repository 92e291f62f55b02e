// Stand-in for the Google Drive Android API (com.google.android.gms.drive.OpenFileActivityBuilder): the Drive picker as an ACTION_PICK intent.
package com.google.android.gms.drive;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * build() wraps an ACTION_PICK intent (type: the first MIME type, else any; extra "mime_types": all
 * of them, when set) in a PendingIntent for an activity. Whoever answers it returns RESULT_OK with a
 * DriveId under EXTRA_RESPONSE_DRIVE_ID.
 */
public class OpenFileActivityBuilder {

	public static final String EXTRA_RESPONSE_DRIVE_ID = "response_drive_id";

	private String[] mimeTypes = null;

	OpenFileActivityBuilder() {
	}

	public OpenFileActivityBuilder setMimeType(String[] mimeTypes) {
		this.mimeTypes = mimeTypes;
		return this;
	}

	public IntentSender build(GoogleApiClient client) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		if( mimeTypes != null && mimeTypes.length > 0 ) {
			intent.setType(mimeTypes[0]);
			intent.putExtra("mime_types", mimeTypes);
		} else {
			intent.setType("*/*");
		}
		return PendingIntent.getActivity(client.getContext(), 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).getIntentSender();
	}
}
