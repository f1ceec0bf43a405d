/*
 * Represents a friendship notification whose accept and reject both report a decision for this
 * notification's id to the server manager under the "friendship" action, differing only in the
 * boolean sent. A click opens the sender's profile. The class adds no Parcel fields of its own, so
 * writing and reading go entirely through the base class and stay in step.
 */
package ru.pelraro.my.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.Date;

import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;

public class FriendshipNotification extends Notification implements Notification.Action {
    public static final Parcelable.Creator<FriendshipNotification> CREATOR =
	    new Parcelable.Creator<FriendshipNotification>() {
		public FriendshipNotification createFromParcel(Parcel src) {
		    return new FriendshipNotification(src);
		}

		public FriendshipNotification[] newArray(int size) {
		    return new FriendshipNotification[size];
		}
    };

    public FriendshipNotification(Notification.TYPE type, User user, String id,
	    Date date, boolean isUnreaded) {
	// The trailing argument is fixed at 1 for every friendship notification rather than taken from
	// the caller.
	super(type, user, id, date, isUnreaded, 1);
    }

    public FriendshipNotification(Parcel src) {
	super(src);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	super.writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void accept(AsyncRequestListener listener) {
	MyWorldServerManager.getInstance().notifyAction(listener, getId(),
		"friendship", true);
    }

    @Override
    public void reject(AsyncRequestListener listener) {
	MyWorldServerManager.getInstance().notifyAction(listener, getId(),
		"friendship", false);
    }

    @Override
    protected void onClick(Activity activity, Fragment fragment) {
	// The community flag comes from the runtime class of the inherited user, so the profile screen
	// can tell a community from a person with the same id.
	startActivity(activity, fragment,
		new Intent(activity, ProfileActivity.class).putExtra("user_id", user.uid)
			.putExtra("is_community", user instanceof Community));
    }
}
