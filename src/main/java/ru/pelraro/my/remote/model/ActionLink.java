package ru.pelraro.my.remote.model;

import android.os.Parcel;

/**
 * A button of a game event in the feed: the label and the address it opens. The text may be null,
 * and the button then shows a default label.
 */
public class ActionLink extends Link {

    public ActionLink() {
    }

    protected ActionLink(Parcel in) {
        super(in);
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
