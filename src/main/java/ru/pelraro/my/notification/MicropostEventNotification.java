/*
 * Models like and comment events on a post identified by threadId, carrying the acting author and
 * an optional comment. Identity is defined by threadId alone, so collections keyed on these
 * objects collapse several events on one post into one entry. Because equals uses instanceof,
 * subclass instances with the same threadId also match. A click opens the post's comments, and
 * multipost and share types are flagged so the comments screen treats them as non-microposts.
 * Subclasses append their own Parcel fields after the ones written here.
 */
package ru.pelraro.my.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.Date;

import ru.pelraro.my.activity.CommentsActivity;
import ru.pelraro.my.remote.model.Comment;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.util.Utils;

public class MicropostEventNotification extends Notification {

    public static final Parcelable.Creator<MicropostEventNotification> CREATOR = new Parcelable.Creator<MicropostEventNotification>() {
	@Override
	public MicropostEventNotification createFromParcel(Parcel src) {
	    return new MicropostEventNotification(src);
	}

	@Override
	public MicropostEventNotification[] newArray(int size) {
	    return new MicropostEventNotification[size];
	}
    };

    /**
     * ID записи, лайк которой берется в уведомдении или комментарии к которой
     * писали.
     */
    private String threadId;

    private User author;

    /**
     * Not set by the constructor; it stays null unless setComment is called or a Parcel supplies
     * it.
     */
    private Comment comment;

    public MicropostEventNotification(Notification.TYPE type, User user, String id,
	    Date date, boolean isUnreaded, String threadId, int state, User author) {
	super(type, user, id, date, isUnreaded, state);
	this.threadId = threadId;
	this.author = author;
    }

    public MicropostEventNotification(Parcel src) {
	super(src);
	// Read order must mirror writeToParcel exactly: base fields, author, comment, then threadId.
	// Subclass constructors read their extra fields only after this returns.
	author = (User) Utils.readParcelableSafely(src, Person.class.getClassLoader());
	comment = (Comment) Utils.readParcelableSafely(src, Comment.class.getClassLoader());
	threadId = src.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	super.writeToParcel(dest, flags);
	Utils.writeToParcelSafely(dest, author, flags);
	Utils.writeToParcelSafely(dest, comment, flags);
	dest.writeString(threadId);
    }

    public String getThreadId() {
	return threadId;
    }

    public void setThreadId(String threadId) {
	this.threadId = threadId;
    }

    public void setAuthor(User author) {
	this.author = author;
    }

    public User getAuthor() {
	return author;
    }

    /**
     * The hash uses only threadId, as equals does. Events on the same post therefore hash
     * alike.
     */
    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	// With a null threadId this yields 31 * 1 + 0 = 31, so all notifications without a thread
	// share that hash, consistent with equals treating two null threadIds as equal.
	result = prime * result + ((threadId == null) ? 0 : threadId.hashCode());

	return result;
    }

    @Override
    public boolean equals(Object o) {
	if (o instanceof MicropostEventNotification) {
	    MicropostEventNotification other = (MicropostEventNotification) o;
	    // A null threadId matches only another null threadId; a non-null one is compared with
	    // String.equals.
	    return (other.threadId == null && this.threadId == null) //
		    || (other.threadId != null && other.threadId.equals(this.threadId));
	}

	return false;
    }

    @Override
    protected void onClick(Activity activity, Fragment fragment) {
	Intent intent = new Intent(activity, CommentsActivity.class);
	intent.putExtra("thread_id", threadId);
	intent.putExtra("do_first_scroll", false);
	if (type == Notification.TYPE.MULTIPOST_LIKE //
		|| type == Notification.TYPE.MULTIPOST_COMMENT //
		|| type == Notification.TYPE.SHARE_LIKE //
		|| type == Notification.TYPE.SHARE_COMMENT) {
	    intent.putExtra("not_micropost", true);
	}
	// Launched for a result with request code 240, so the caller's result handler can recognise
	// the return from the comments screen.
	startActivityForResult(activity, fragment, intent, 240);
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }
}
