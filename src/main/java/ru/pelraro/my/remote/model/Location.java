/*
 * Bundles four numeric ids for a location, from country down to district, so they can be passed in
 * a Parcel. The constructor and writeToParcel must keep the same order: country, region, city,
 * district.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Location implements Parcelable {

	public long countryId;
	public long regionId;
	public long cityId;
	public long districtId;

	/**
	 * All ids stay 0 until set.
	 */
	public Location() {

	}

	public Location(Parcel in) {
		this.countryId = in.readLong();
		this.regionId = in.readLong();
		this.cityId = in.readLong();
		this.districtId = in.readLong();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(countryId);
		dest.writeLong(regionId);
		dest.writeLong(cityId);
		dest.writeLong(districtId);

	}

	public static final Parcelable.Creator<Location> CREATOR = new Parcelable.Creator<Location>() {

		@Override
		public Location createFromParcel(Parcel source) {
			return new Location(source);
		}

		@Override
		public Location[] newArray(int size) {
			return new Location[size];
		}

	};

	@Override
	public String toString() {
		// Prints the ids in order, e.g. ids 1, 2, 3, 4 give "Location [1, 2, 3, 4]".
		return "Location [" + countryId + ", " + regionId + ", " + cityId + ", " + districtId + "]";
	}

}
