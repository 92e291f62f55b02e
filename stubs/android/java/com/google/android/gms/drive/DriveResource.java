// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveResource): a Drive item's metadata result.
package com.google.android.gms.drive;

public interface DriveResource {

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
