/*
 * Holds the state of a post being composed and makes it Parcelable so it can be saved and
 * restored. That state is the subject, the body, the category choice, and the attachment slots
 * with their sizes. writeToParcel and readFromParcel must keep the same field order, because a
 * Parcel stores no field names.
 */
package net.misator.app.clian.ui;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

class Draft implements Parcelable {

	public static final Parcelable.Creator CREATOR = new DraftCreator();
	public String content;

	public String extra2;

	public int maxSize;

	public String mimeType;

	/**
	 * Category names; selectedIndex points into this list.
	 */
	public ArrayList categories = new ArrayList();

	public int selectedIndex;

	public String subject;
	/**
	 * fileSlots and sizes are parallel lists indexed by attachment slot; AttachTask sets both at
	 * the same index.
	 */
	public ArrayList fileSlots = new ArrayList();
	public ArrayList<Long> sizes = new ArrayList<Long>();

	public Draft() {
		super();
	}

	public Draft(final Parcel source) {
		this();
		readFromParcel(source);
	}

	private void readFromParcel(final Parcel source) {
		this.subject = source.readString();
		this.mimeType = source.readString();
		this.maxSize = source.readInt();
		source.readStringList(this.categories);
		source.readStringList(this.fileSlots);
		// sizes is replaced by the deserialized list. categories and fileSlots are instead
		// appended into the lists made by the field initializers.
		this.sizes = (ArrayList<Long>) source.readSerializable();
		this.selectedIndex = source.readInt();
		this.content = source.readString();
		this.extra2 = source.readString();
	}

	@Override
	public int describeContents() {

		return 0;
	}

	public String getSelectedCategory() {

		// ArrayList.get throws when selectedIndex is out of range, for example with no categories,
		// so check hasNoCategories first.
		return (String) this.categories.get(this.selectedIndex);
	}

	public boolean hasNoCategories() {

		return (this.categories == null) || this.categories.isEmpty();
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

		dest.writeString(this.subject);
		dest.writeString(this.mimeType);
		dest.writeInt(this.maxSize);
		dest.writeStringList(this.categories);
		dest.writeStringList(this.fileSlots);
		dest.writeSerializable(this.sizes);
		dest.writeInt(this.selectedIndex);
		dest.writeString(this.content);
		dest.writeString(this.extra2);
	}

}
