/*
 * Holds a music track's link, owner, size, duration, ids and artist and title, and can be passed
 * in a Parcel. Two tracks are equal when their mid values match, and the hash uses mid alone, so
 * tracks can be kept in sets and maps keyed by that id. The protected Parcel constructor must read
 * the twelve fields in exactly the order writeToParcel writes them. isAdded travels as a single
 * byte, 1 for true and 0 for false.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MusicTrack implements Parcelable {

	public String link;

	public String owner;

	public boolean isAdded;

	public int duration;
	public String durationStr;

	public long size;

	public String uploader;

	public String mid;

	public String artist;
	public String title;

	public String nextRandomMid;
	public String prevRandomMid;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mid == null) ? 0 : mid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes, so an instance of a subclass never equals a plain MusicTrack
		// even with the same mid.
		if (getClass() != obj.getClass())
			return false;
		MusicTrack other = (MusicTrack) obj;
		// Two tracks with null mid are equal to each other.
		if (mid == null) {
			if (other.mid != null)
				return false;
		} else if (!mid.equals(other.mid))
			return false;
		return true;
	}

	public MusicTrack() {
	}

	protected MusicTrack(Parcel parcel) {
		link = parcel.readString();
		owner = parcel.readString();
		// Any nonzero byte reads as true.
		isAdded = parcel.readByte() != 0;
		duration = parcel.readInt();
		durationStr = parcel.readString();
		size = parcel.readLong();
		uploader = parcel.readString();
		mid = parcel.readString();
		artist = parcel.readString();
		title = parcel.readString();
		nextRandomMid = parcel.readString();
		prevRandomMid = parcel.readString();
	}

	public static final Creator<MusicTrack> CREATOR = new Creator<MusicTrack>() {
		@Override
		public MusicTrack createFromParcel(Parcel parcel) {
			return new MusicTrack(parcel);
		}

		@Override
		public MusicTrack[] newArray(int i) {
			return new MusicTrack[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(link);
		dest.writeString(owner);
		dest.writeByte((byte) (isAdded ? 1 : 0));
		dest.writeInt(duration);
		dest.writeString(durationStr);
		dest.writeLong(size);
		dest.writeString(uploader);
		dest.writeString(mid);
		dest.writeString(artist);
		dest.writeString(title);
		dest.writeString(nextRandomMid);
		dest.writeString(prevRandomMid);
	}
}
