/*
 * Conversation model with one user: message counts, the last message and its delivery state. It
 * crosses process boundaries as a Parcelable and is stored as a ContentValues row keyed by the
 * user's uid. Equality and hashing depend only on the user.
 */
package ru.pelraro.my.remote.model;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import ru.pelraro.my.cache.Content;

public class Dialog implements Parcelable, Content {

    public String id;
    public int outgoing, incoming, unread;
    public User user;
    public long time;
    public String lastMessageId;
    public String lastMessage;
    public boolean isLastMessageSelf;
    public Message.State lastMessageState = Message.State.Unknown;
    /**
     * Not written by writeToParcel or writeToContentValues, so it comes back null after either
     * round trip.
     */
    public transient String protoUserDialogId;

    protected Dialog(Parcel in) {
        id = in.readString();
        outgoing = in.readInt();
        incoming = in.readInt();
        unread = in.readInt();
        // Field order here must match writeToParcel exactly; the user is read with User's class
        // loader.
        user = in.readParcelable(User.class.getClassLoader());
        time = in.readLong();
        lastMessageId = in.readString();
        lastMessage = in.readString();
        isLastMessageSelf = in.readInt() == 1;
        lastMessageState = Message.State.values()[in.readInt()];
    }

    public Dialog() {}

    @Override
    public int hashCode() {
        // Two dialogs with the same user are equal even if their ids differ; user must be non-null
        // or this throws NullPointerException.
        return user.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Dialog other = (Dialog) obj;
        return user.equals(other.user);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(outgoing);
        dest.writeInt(incoming);
        dest.writeInt(unread);
        dest.writeParcelable(user, flags);
        dest.writeLong(time);
        dest.writeString(lastMessageId);
        dest.writeString(lastMessage);
        dest.writeInt(isLastMessageSelf ? 1 : 0);
        dest.writeInt(lastMessageState.ordinal());
    }

    public static final Parcelable.Creator<Dialog> CREATOR = new Parcelable.Creator<Dialog>() {
        public Dialog createFromParcel(Parcel in) {
            return new Dialog(in);
        }

        public Dialog[] newArray(int size) {
            return new Dialog[size];
        }
    };

    @Override
    public ContentValues writeToContentValues() {
        // Only part of the model is stored: id, outgoing and incoming are not written, and
        // is_incoming is the inverse of isLastMessageSelf.
        ContentValues cv = new ContentValues();
        cv.put("uid", user.uid);
        cv.put("unread_count", unread);
        cv.put("last_message_id", lastMessageId);
        cv.put("last_message", lastMessage);
        cv.put("last_time", time);
        cv.put("is_incoming", !isLastMessageSelf);
        // The state is stored as its ordinal, so stored rows depend on the order of Message.State
        // constants.
        cv.put("state", lastMessageState.ordinal());
        return cv;
    }
}
