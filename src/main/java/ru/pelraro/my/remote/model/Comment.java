package ru.pelraro.my.remote.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A comment on a post, photo or video. rt is the id of the comment it answers, or empty/null for
 * a top-level comment. A "parent" comment is a copy of the answered comment shown right above the
 * answer; it is never sent to the server.
 */
public class Comment implements Parcelable {

    public String id;
    public String text;
    /**
     * Milliseconds.
     */
    public long time;
    public User user;
    public String rt;
    public boolean parent;

    /**
     * Users mentioned in the text.
     */
    public final List<Person> attachedUsers = new ArrayList<Person>();

    public Comment() {
    }

    /**
     * Returns a copy of this comment marked as a parent copy. It shares the user and keeps its
     * own list of mentions.
     */
    public Comment buildParentComment() {
        Comment copy = new Comment();
        copy.id = id;
        copy.text = text;
        copy.time = time;
        copy.user = user;
        copy.rt = rt;
        copy.attachedUsers.addAll(attachedUsers);
        copy.parent = true;
        return copy;
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected Comment(Parcel in) {
        id = in.readString();
        text = in.readString();
        time = in.readLong();
        user = in.readParcelable(User.class.getClassLoader());
        rt = in.readString();
        parent = in.readByte() != 0;
        in.readTypedList(attachedUsers, Person.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(text);
        dest.writeLong(time);
        dest.writeParcelable(user, flags);
        dest.writeString(rt);
        dest.writeByte((byte) (parent ? 1 : 0));
        dest.writeTypedList(attachedUsers);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "Comment [id=" + id + ", rt=" + rt + ", text=" + text + "]";
    }

    public static final Creator<Comment> CREATOR = new Creator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel in) {
            return new Comment(in);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }
    };
}
