// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveResource): a Drive item and its metadata result.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveResource {

	PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

	class MetadataResult {
		private final Metadata metadata;

		MetadataResult(Metadata metadata) {
			this.metadata = metadata;
		}

		public Metadata getMetadata() {
			return metadata;
		}
	}
}
