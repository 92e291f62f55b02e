// Stand-in for the Google Drive Android API (com.google.android.gms.drive.DriveId): a picked item's resource id, title and shared flag.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The picker's answer. It carries what Metadata reports, since there is no Drive to ask. Whoever
 * answers the picker (a test) makes one with the public constructor.
 */
public class DriveId implements Parcelable {

	final String resourceId;
	final String title;
	final boolean shared;

	public DriveId(String resourceId, String title, boolean shared) {
		this.resourceId = resourceId;
		this.title = title;
		this.shared = shared;
	}

	public String getResourceId() {
		return resourceId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(resourceId);
		dest.writeString(title);
		dest.writeInt(shared ? 1 : 0);
	}

	public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
		@Override
		public DriveId createFromParcel(Parcel in) {
			return new DriveId(in.readString(), in.readString(), in.readInt() == 1);
		}

		@Override
		public DriveId[] newArray(int size) {
			return new DriveId[size];
		}
	};
}
