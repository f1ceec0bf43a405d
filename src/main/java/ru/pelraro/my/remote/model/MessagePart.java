/*
 * Describes one typed piece of a message, such as text, a smile, a photo or a link. It has a type
 * code, string data and an optional Parcelable attachment. Parceling writes type, data and
 * attachment, and the protected constructor reads them back in that order.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

public class MessagePart implements Parcelable {

	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_SMILE = 1;
	public static final int TYPE_PHOTO = 2;
	public static final int TYPE_LINK = 3;
	public static final int TYPE_FILE = 4;
	public static final int TYPE_VIDEO = 5;
	public static final int TYPE_AUDIO = 6;
	public static final int TYPE_MUSIC = 7;

	/**
	 * Stays TYPE_UNKNOWN (-1) until a type is assigned.
	 */
	public int type = TYPE_UNKNOWN;
	public String data;
	public Parcelable attach;

	public MessagePart() {
	}

	protected MessagePart(Parcel parcel) {
		type = parcel.readInt();
		data = parcel.readString();
		// Uses this class's loader so the concrete attachment class can be resolved when
		// unparceling.
		attach = parcel.readParcelable(MessagePart.class.getClassLoader());
	}

	public static final Creator<MessagePart> CREATOR = new Creator<MessagePart>() {
		@Override
		public MessagePart createFromParcel(Parcel parcel) {
			return new MessagePart(parcel);
		}

		@Override
		public MessagePart[] newArray(int size) {
			return new MessagePart[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeString(data);
		// A null attachment is written as a null marker and reads back as null.
		dest.writeParcelable(attach, flags);
	}
}
