/*
 * Holds a named geographic entry with an id that can be sorted by name and passed in a Parcel.
 * Parceling writes name then id, and the private constructor reads them back in that order.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class GeoParam implements Comparable<GeoParam>, Parcelable {
	/**
	 * Both fields start as empty strings rather than null.
	 */
	public GeoParam() {
		this.name = "";
		this.id = "";
	}

	public String name;
	public String id;

	@Override
	public String toString() {
		return name;
	}

	/**
	 * A null own name sorts first (-1) regardless of the other entry; otherwise names compare
	 * lexicographically.
	 */
	@Override
	public int compareTo(GeoParam another) {
		if (name == null) {
			return -1;
		}
		return name.compareTo(another.name);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(id);
	}

	public static final Parcelable.Creator<GeoParam> CREATOR = new Parcelable.Creator<GeoParam>() {
		@Override
		public GeoParam createFromParcel(Parcel in) {
			return new GeoParam(in);
		}

		@Override
		public GeoParam[] newArray(int size) {
			return new GeoParam[size];
		}
	};

	private GeoParam(Parcel in) {
		this.name = in.readString();
		this.id = in.readString();
	}
}
