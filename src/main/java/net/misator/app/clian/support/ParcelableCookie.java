/*
 * Copies a cookie's name, value, domain, path and expiry into a Parcelable, so a cookie store can
 * be put into a Bundle and rebuilt with toCookie. Only these five attributes are carried.
 * writeToParcel and readFromParcel must keep the same order: four strings, then one long.
 */
package net.misator.app.clian.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * Parcelable wrapper for org.apache.http Cookie objects. Makes them easier to
 * save into Bundles.
 */
class ParcelableCookie implements Parcelable {
	/**
	 * Left package-visible so the cookie restore can skip names that are already in the store.
	 */
	String name;
	private String value;
	private String domain;
	private String path;
	private Date expiryDate;

	public ParcelableCookie(Cookie c) {
		this.name = c.getName();
		this.value = c.getValue();
		this.domain = c.getDomain();
		this.path = c.getPath();
		this.expiryDate = c.getExpiryDate();
	}

	public ParcelableCookie(Parcel in) {
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		this.name = in.readString();
		this.value = in.readString();
		this.domain = in.readString();
		this.path = in.readString();

		long expiryLong = in.readLong();
		// A 0 written by writeToParcel means no expiry, so an expiry of exactly epoch millisecond
		// 0 would come back as null.
		if (expiryLong == 0) {
			this.expiryDate = null;
		} else {
			this.expiryDate = new Date(expiryLong);
		}
	}

	public int describeContents() {
		return 0;
	}

	public Cookie toCookie() {
		BasicClientCookie c = new BasicClientCookie(this.name, this.value);
		c.setDomain(this.domain);
		c.setPath(this.path);

		// Without an expiry the rebuilt cookie keeps no date.
		if (expiryDate != null) {
			c.setExpiryDate(this.expiryDate);
		}

		return c;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.name);
		dest.writeString(this.value);
		dest.writeString(this.domain);
		dest.writeString(this.path);

		if (expiryDate == null) {
			dest.writeLong(0);
		} else {
			dest.writeLong(this.expiryDate.getTime());
		}
	}

	/**
	 * Android reads this static CREATOR field to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new ParcelableCookieCreator();
}
