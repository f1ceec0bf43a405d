/*
 * Community profile model: a User subclass that adds subscription state, category and
 * descriptions, parcelled after the User fields. SubscriptionState derives the member's state from
 * two JSON flags, and getFormUrl builds a mobile info URL from the latin nickname and the device
 * language.
 */
package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.MyWorldApp;

public class Community extends User {
	
	public enum SubscriptionState {
		None, Waiting, Subscribed;

        public static SubscriptionState parse(String jsonObjectString) throws JSONException {
            return parse(new JSONObject(jsonObjectString));
        }

        /**
         * subscribe_waited only matters when subscribe is 1: subscribe=1 with subscribe_waited=1
         * gives Waiting, subscribe=1 alone gives Subscribed, anything else gives None.
         */
        public static SubscriptionState parse(JSONObject obj) {
			if (obj.optInt("subscribe") == 1) {
				if (obj.optInt("subscribe_waited") == 1) {
					return Waiting;
				} else {
					return Subscribed;
				}
			}

			return None;
		}
	}
	
	public SubscriptionState subscriptionState;
	public int categoryId;
	public String categoryName;
	public String shortDescription;
	public String fullDescription;

    public static final Parcelable.Creator<Community> CREATOR
            = new Parcelable.Creator<Community>() {
        public Community createFromParcel(Parcel in) {
            return new Community(in);
        }

        public Community[] newArray(int size) {
            return new Community[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public Community() {
        super();
    }

    @Override
    public String getFormUrl() {
        // Returns null without a latin nickname; otherwise the nickname is sent with an @community
        // suffix plus the current locale's language code.
        final String latinNickname = getLatinNickname();
        return !TextUtils.isEmpty(latinNickname) ?
                String.format("http://mobile.social.example/cgi-bin/my/wapi?method=users.getInfo&uids=%s@community&community=1&platform=Android&lang=%s", latinNickname, MyWorldApp.getInstance().getResources().getConfiguration().locale.getLanguage())
                :
                null;
    }

    public Community(Parcel in) {
        super(in);
        // Fields are read in the same order writeToParcel writes them, after the User part; the
        // state travels as an enum ordinal, so reordering SubscriptionState constants changes what
        // a stored ordinal means.
        subscriptionState = SubscriptionState.values()[in.readInt()];
        categoryId = in.readInt();
        categoryName = in.readString();
        shortDescription = in.readString();
        fullDescription = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null state is written as None, so the reading constructor gets a valid ordinal.
        dest.writeInt((subscriptionState == null ? SubscriptionState.None : subscriptionState).ordinal());
        dest.writeInt(categoryId);
        dest.writeString(categoryName);
        dest.writeString(shortDescription);
        dest.writeString(fullDescription);
    }
}
