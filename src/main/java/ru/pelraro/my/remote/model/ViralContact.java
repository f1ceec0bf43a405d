/*
 * Holds one contact (id, name, phones, emails and avatar URI) and passes it between Android
 * components as a Parcelable. The parcel constructor reads the fields in exactly the order
 * writeToParcel writes them, and CREATOR routes unparcelling into that constructor. The transient
 * fields and primaryContact are never written, so after a round trip they come back as null and
 * false.
 */
package ru.pelraro.my.remote.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.util.Utils;

public class ViralContact implements Parcelable {
    public int id;
    public String name;
    public List<Phone> phones = new ArrayList<>();
    public List<String> emails = new ArrayList<>();
    public Uri avatar;

    public transient Object primaryContact;
    public transient boolean isPhonePrimary;
    public transient boolean isSelected;
    public transient boolean isVisible;

    public ViralContact() {
    }

    public ViralContact(Parcel in) {
        id = in.readInt();
        name = in.readString();
        // phones gets a fresh list here, while emails keeps the list from its field initializer,
        // which runs before this body, so readStringList has a non-null list to fill.
        phones = new ArrayList<Phone>();
        in.readTypedList(phones, Phone.CREATOR);
        in.readStringList(emails);
        // The avatar goes through the Utils helpers on both sides, so this read must stay paired
        // with the write at the end of writeToParcel.
        avatar = (Uri) Utils.readParcelableSafely(in, Uri.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeTypedList(phones);
        dest.writeStringList(emails);
        Utils.writeToParcelSafely(dest, avatar, 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ViralContact> CREATOR = new Creator<ViralContact>() {
        @Override
        public ViralContact createFromParcel(Parcel source) {
            return new ViralContact(source);
        }

        @Override
        public ViralContact[] newArray(int size) {
            return new ViralContact[size];
        }
    };
}
