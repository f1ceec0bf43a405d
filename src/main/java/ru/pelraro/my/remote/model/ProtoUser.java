/*
 * Extends User with lists of phones and emails that travel through a Parcel after the User data,
 * and reports no form URL.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class ProtoUser extends User {

    public List<Phone> phones = new ArrayList<Phone>();
    public List<String> emails = new ArrayList<String>();

    public static final int PROTO_USER_TYPE_GUEST = 1;

    public ProtoUser() {
    }

    public ProtoUser(Parcel in) {
        super(in);
        // Lists are read after super's data and in the order writeToParcel writes them: phones,
        // then emails.
        in.readTypedList(phones = new ArrayList<Phone>(), Phone.CREATOR);
        // readStringList fills the list created by the field initializer.
        in.readStringList(emails);
    }

    public static final Creator<ProtoUser> CREATOR = new Creator<ProtoUser>() {
        @Override
        public ProtoUser createFromParcel(Parcel in) {
            return new ProtoUser(in);
        }

        @Override
        public ProtoUser[] newArray(int size) {
            return new ProtoUser[size];
        }
    };

    @Override
    public String getFormUrl() {
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(phones);
        dest.writeStringList(emails);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
