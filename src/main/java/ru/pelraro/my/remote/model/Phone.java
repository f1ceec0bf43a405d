package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A phone number as it came from the address book, the local cache or the server. The server
 * format is digits only, with the Russian trunk prefix 8 of an 11-digit number replaced by the
 * country code 7: "8 (916) 123-45-67" and "+7 916 123 45 67" both become "79161234567".
 */
public class Phone implements Parcelable {

    private final String mNumber;

    public Phone(String number) {
        mNumber = number;
    }

    protected Phone(Parcel in) {
        mNumber = in.readString();
    }

    /**
     * The number as the server stores and compares it.
     */
    public String getServerFormat() {
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < mNumber.length(); i++) {
            char c = mNumber.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        if (digits.length() == 11 && digits.charAt(0) == '8') {
            digits.setCharAt(0, '7');
        }
        return digits.toString();
    }

    /**
     * The number for showing: as written when it was written by a person, otherwise (a bare
     * 11-digit server number) grouped as "+7 916 123-45-67".
     */
    public String getHumanFormat() {
        String digits = getServerFormat();
        if (digits.length() == 11 && (mNumber.equals(digits) || mNumber.equals("+" + digits))) {
            return "+" + digits.charAt(0) + " " + digits.substring(1, 4) + " "
                    + digits.substring(4, 7) + "-" + digits.substring(7, 9) + "-" + digits.substring(9);
        }
        return mNumber.trim();
    }

    @Override
    public String toString() {
        return mNumber;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Phone> CREATOR = new Creator<Phone>() {
        @Override
        public Phone createFromParcel(Parcel in) {
            return new Phone(in);
        }

        @Override
        public Phone[] newArray(int size) {
            return new Phone[size];
        }
    };
}
