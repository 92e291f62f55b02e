// Stand-in for the Google Drive Android API (com.google.android.gms.drive.Metadata): what the picked DriveId carries.
package com.google.android.gms.drive;

public class Metadata {

	private final DriveId driveId;

	Metadata(DriveId driveId) {
		this.driveId = driveId;
	}

	public DriveId getDriveId() {
		return driveId;
	}

	public String getTitle() {
		return driveId.title;
	}

	public boolean isShared() {
		return driveId.shared;
	}
}
