// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveFile): a picked file or folder.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public class DriveFile {

	private final DriveId driveId;

	DriveFile(DriveId driveId) {
		this.driveId = driveId;
	}

	/** The result is ready at once; setResultCallback answers before it returns. */
	public PendingResult<DriveResource.MetadataResult> getMetadata(GoogleApiClient client) {
		return new PendingResult<DriveResource.MetadataResult>(new DriveResource.MetadataResult(new Metadata(driveId)));
	}
}
