package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A button of a game event in the feed: the label and the address it opens. The text may be null,
 * and the button then shows a default label.
 */
public class ActionLink implements Parcelable {

    public String text;
    public String url;

    public ActionLink() {
    }

    protected ActionLink(Parcel in) {
        text = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ActionLink> CREATOR = new Creator<ActionLink>() {
        @Override
        public ActionLink createFromParcel(Parcel in) {
            return new ActionLink(in);
        }

        @Override
        public ActionLink[] newArray(int size) {
            return new ActionLink[size];
        }
    };
}
