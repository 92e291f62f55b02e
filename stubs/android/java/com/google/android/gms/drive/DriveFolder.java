// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveFolder): the folder MIME type.
package com.google.android.gms.drive;

public class DriveFolder {

	public static final String MIME_TYPE = "application/vnd.google-apps.folder";

	private DriveFolder() {
	}
}
