/*
 * Parcelable factory exposed as Draft.CREATOR. createFromParcel rebuilds a Draft through its
 * Parcel constructor, and newArray allocates a typed Draft array; the public helper methods do the
 * work.
 */
package net.misator.app.clian.ui;

import android.os.Parcel;
import android.os.Parcelable;

final class DraftCreator implements Parcelable.Creator {

	@Override
	public Draft createFromParcel(final Parcel source) {

		return this.createDraft(source);
	}

	public Draft createDraft(final Parcel source) {

		return new Draft(source);
	}

	@Override
	public Draft[] newArray(final int size) {

		return this.newDraftArray(size);
	}

	public Draft[] newDraftArray(final int size) {

		return new Draft[size];
	}

}
