// Stand-in for the Google Drive Android API (com.google.android.gms.drive.Drive): the picker and file lookup, answered on the device.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

public class Drive {

	public static final String API = "drive";
	public static final String SCOPE_FILE = "https://www.googleapis.com/auth/drive.file";
	public static final Drive DriveApi = new Drive();

	private Drive() {
	}

	/** The file needs no server: its metadata comes from the DriveId itself. */
	public DriveFile getFile(GoogleApiClient client, DriveId driveId) {
		return new DriveFile(driveId);
	}

	public OpenFileActivityBuilder newOpenFileActivityBuilder() {
		return new OpenFileActivityBuilder();
	}
}
