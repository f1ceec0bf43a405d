/*
 * Represents an event on a video, carrying the video's info and an optional comment, and opens the
 * video player for the video's thread when clicked. The Parcel layout is the base fields, then the
 * video info, then the comment, and the Parcel constructor reads them back in that order.
 */
package ru.pelraro.my.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.Date;

import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.remote.model.Comment;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.VideoInfo;

public class VideoEventNotification extends Notification {
    public static final Parcelable.Creator<VideoEventNotification> CREATOR = new Parcelable.Creator<VideoEventNotification>() {
	public VideoEventNotification createFromParcel(Parcel src) {
	    return new VideoEventNotification(src);
	}

	public VideoEventNotification[] newArray(int size) {
	    return new VideoEventNotification[size];
	}
    };

    private VideoInfo videoInfo;

    /**
     * Left null by the constructor; filled only by setComment or from a Parcel.
     */
    private Comment comment;

    public VideoEventNotification(Notification.TYPE type, User user, String id, Date date,
			    boolean isUnreaded, int state, VideoInfo videoInfo) {
		super(type, user, id, date, isUnreaded, state);
		this.videoInfo = videoInfo;
	    }

    public VideoEventNotification(Parcel src) {
		super(src);
		videoInfo = src.readParcelable(VideoInfo.class.getClassLoader());
		comment = src.readParcelable(Comment.class.getClassLoader());
	    }

    @Override
    protected void onClick(Activity activity, Fragment fragment) {
		Intent intent = new Intent(activity, VideoPlayerActivity.class);
		// videoInfo must be non-null here, since its thread id is read directly; the player is
		// located by thread id rather than by the video object.
		intent.putExtra("thread_id", videoInfo.getThreadId());
		startActivity(activity, fragment, intent);
	    }

    public VideoInfo getVideoInfo() {
		return videoInfo;
	    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
	super.writeToParcel(dest, flags);
	// writeParcelable accepts null, so a missing video info or comment is written as null and read
	// back as null.
	dest.writeParcelable(videoInfo, flags);
	dest.writeParcelable(comment, flags);
    }

    public int describeContents() {
	return 0;
    }

    public Comment getComment() {
        return comment;
    }

    public void setComment(Comment comment) {
        this.comment = comment;
    }
}
