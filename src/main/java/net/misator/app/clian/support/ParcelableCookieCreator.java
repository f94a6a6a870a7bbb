/*
 * Rebuilds ParcelableCookie instances and typed arrays from a Parcel, so saved cookie arrays can
 * be read back.
 */
package net.misator.app.clian.support;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableCookieCreator implements Parcelable.Creator {
	public ParcelableCookie createCookie(Parcel parcel) {
		return new ParcelableCookie(parcel);
	}

	public Object createFromParcel(Parcel in) {
		return createCookie(in);
	}

	public Object[] newArray(int size) {
		return new ParcelableCookie[size];
	}
}
