/*
 * Carries one registration error as two ints, the field it concerns and the string resource id of
 * its message, and can travel through an Android Parcel.
 */
package ru.pelraro.my.remote.registration;

import android.os.Parcel;
import android.os.Parcelable;

public class RegError implements Parcelable {
	
	/**
	 * Field codes used by the parser's lookup tables; they only need to be distinct, and the codes
	 * are not contiguous, as six is followed by ten.
	 */
	public static final int FIELD_FIRST_NAME = 0;
	public static final int FIELD_LAST_NAME = 1;
	public static final int FIELD_BIRTHDAY = 2;
	public static final int FIELD_LOGIN = 3;
	public static final int FIELD_PASSWORD = 4;
	public static final int FIELD_PHONE = 5;
	public static final int FIELD_SMS_CODE = 6;
	public static final int FIELD_SEX = 10;
	
	public int fieldCode;
	public int errorResId;
	
	public RegError(final int fieldCode, final int errorResId) {
		this.fieldCode = fieldCode;
		this.errorResId = errorResId;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The two ints are written in this order, and read must take them back in the same order
		// or the field and message ids get swapped.
		dest.writeInt(fieldCode);
		dest.writeInt(errorResId);
	}
	
	/**
	 * Android finds this static field by name to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<RegError> CREATOR = new Creator<RegError>() {
		
		@Override
		public RegError[] newArray(int size) {
			return new RegError[size];
		}
		
		@Override
		public RegError createFromParcel(Parcel source) {
			return new RegError(source);
		}
	};
	
	private RegError(Parcel src) {
		read(src);
	}
	
	private void read(Parcel src) {
		fieldCode = src.readInt();
		errorResId = src.readInt();
	}
}
