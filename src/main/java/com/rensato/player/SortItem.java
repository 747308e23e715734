/*
 * A Parcelable pair whose parcel holds the name, then the id.
 */
package com.rensato.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A name and row id handed to the delete and custom sort screens in a Bundle.
 */
public class SortItem implements Parcelable {
	public String name;
	public int id;

	public SortItem(String name, int id) {
		this.name = name;
		this.id = id;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// createFromParcel reads a string and then an int, so these writes and those reads must
		// stay in the same order.
		dest.writeString(name);
		dest.writeInt(id);
	}

	public static final Parcelable.Creator<SortItem> CREATOR = new Parcelable.Creator<SortItem>() {
		@Override
		public SortItem createFromParcel(Parcel source) {
			return new SortItem(source.readString(), source.readInt());
		}

		@Override
		public SortItem[] newArray(int size) {
			return new SortItem[size];
		}
	};
}
