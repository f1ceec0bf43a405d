package ru.pelraro.my.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.Date;

import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;

/**
 * An item of the notification list (notify.get). The user is the one the event came from (the
 * commenter for comment events); the state is the event count the row shows, such as the number
 * of likers or comments. Subclasses append their own fields to the Parcel after these, and each
 * has its own CREATOR.
 */
public abstract class Notification implements Parcelable {

    /**
     * The kinds of notification. Each keeps the type name the server uses for it in notify.get
     * and notify.action. The NotificationAdapter uses the ordinals as view types.
     */
    public enum TYPE {
        FRIENDSHIP_ASK("friendship"),
        FRIENDSHIP_ACCEPTED("friendship"),
        FRIENDSHIP_REJECTED("friendship"),
        PHOTO_LIKE("like_photo"),
        PHOTO_COMMENT("comment_photo"),
        MICROPOST_LIKE("like_micropost"),
        MICROPOST_COMMENT("comment_micropost"),
        MULTIPOST_LIKE("like_user_multipost"),
        MULTIPOST_COMMENT("comment_user_multipost"),
        SHARE_LIKE("like_share"),
        SHARE_COMMENT("comment_share"),
        VIDEO_LIKE("like_video"),
        VIDEO_COMMENT("comment_video"),
        GAME_NOTIFY("app_ios_android_notify"),
        GAME_INVITE("app_invite_mobile"),
        GAME_INVITE_WEB("app_invite_mobile_web"),
        GAME_REQUEST("app_request_mobile"),
        GAME_REQUEST_WEB("app_request_mobile_web");

        private final String mServerName;

        TYPE(String serverName) {
            mServerName = serverName;
        }

        public String getServerName() {
            return mServerName;
        }
    }

    /**
     * Notifications the user answers in the list itself, such as a friend request.
     */
    public interface Action {
        void accept(AsyncRequestListener listener);

        void reject(AsyncRequestListener listener);
    }

    protected TYPE type;
    protected User user;
    private String id;
    private Date date;
    private boolean unread;
    private int state;

    public Notification(TYPE type, User user, String id, Date date, boolean unread, int state) {
        this.type = type;
        this.user = user;
        this.id = id;
        this.date = date;
        this.unread = unread;
        this.state = state;
    }

    /**
     * Reads in the order writeToParcel writes; a null date is stored as -1.
     */
    protected Notification(Parcel src) {
        type = TYPE.values()[src.readInt()];
        user = src.readParcelable(User.class.getClassLoader());
        id = src.readString();
        long time = src.readLong();
        date = time < 0 ? null : new Date(time);
        unread = src.readByte() != 0;
        state = src.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeParcelable(user, flags);
        dest.writeString(id);
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeByte((byte) (unread ? 1 : 0));
        dest.writeInt(state);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public TYPE getType() {
        return type;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public User getUser() {
        return user;
    }

    public String getId() {
        return id;
    }

    public Date getDate() {
        return date;
    }

    public boolean isUnread() {
        return unread;
    }

    /**
     * How many events the row stands for: the likers of a like, the comments of a comment.
     */
    public int getEventCount() {
        return state;
    }

    /**
     * Dismisses the notification on the server; the answer comes to the listener as NOTIFY_ACTION.
     */
    public void hide(AsyncRequestListener listener) {
        MyWorldServerManager.getInstance().notifyAction(listener, id, type.getServerName(), false);
    }

    /**
     * Opens what the notification is about from the list hosted by the fragment.
     */
    public void onClick(Fragment fragment) {
        onClick(fragment.getActivity(), fragment);
    }

    protected abstract void onClick(Activity activity, Fragment fragment);

    /**
     * Starts through the fragment when there is one, so the fragment's host stays in charge.
     */
    protected void startActivity(Activity activity, Fragment fragment, Intent intent) {
        if (fragment != null) {
            fragment.startActivity(intent);
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * The result goes to the fragment's onActivityResult when there is a fragment, otherwise to the
     * activity's.
     */
    protected void startActivityForResult(Activity activity, Fragment fragment, Intent intent,
            int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /**
     * Two notifications are the same when the server gave them the same id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Notification)) {
            return false;
        }
        Notification other = (Notification) obj;
        return id == null ? other.id == null : id.equals(other.id);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [type=" + type + ", id=" + id + ", date=" + date + "]";
    }
}
