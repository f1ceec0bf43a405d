/*
 * Represents an event on a single photo, carrying the photo and an optional comment. The photo
 * drives both identity, layered on top of the base class's equals and hashCode, and the click
 * action, which opens a gallery fixed to just that photo. Both objects are written with
 * writeParcelable after the base fields, and that call accepts null, so the comment may be absent
 * in a Parcel.
 */
package ru.pelraro.my.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;

import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.remote.model.Comment;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;

public class PhotoEventNotification extends Notification {
    public static final Parcelable.Creator<PhotoEventNotification> CREATOR = new Parcelable.Creator<PhotoEventNotification>() {
	public PhotoEventNotification createFromParcel(Parcel src) {
	    return new PhotoEventNotification(src);
	}

	public PhotoEventNotification[] newArray(int size) {
	    return new PhotoEventNotification[size];
	}
    };

    private PhotoInfo mPhoto;

    /**
     * Only assigned through setComment or when restored from a Parcel; the constructor leaves it
     * null.
     */
    private Comment mComment;

    public PhotoEventNotification(Notification.TYPE type, User user, String id, Date date, boolean isUnreaded,
    		PhotoInfo photo, int state) {
	super(type, user, id, date, isUnreaded, state);
	mPhoto = photo;
    }

    public PhotoEventNotification(Parcel src) {
	super(src);
	// Must be read in the same order writeToParcel writes them: photo before comment.
	mPhoto = src.readParcelable(PhotoInfo.class.getClassLoader());
	mComment = src.readParcelable(Comment.class.getClassLoader());
    }

    public void writeToParcel(Parcel dest, int flags) {
	super.writeToParcel(dest, flags);
	dest.writeParcelable(mPhoto, flags);
	dest.writeParcelable(mComment, flags);
    }

    public int describeContents() {
	return 0;
    }

    public PhotoInfo getPhoto() {
        return mPhoto;
    }

    public void setPhoto(PhotoInfo photo) {
        this.mPhoto = photo;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Starts from the base class hash and mixes in the photo: a base hash h and photo hash p
        // give 31 * h + p, or 31 * h when there is no photo.
        int result = super.hashCode();
        result = prime * result + ((mPhoto == null) ? 0 : mPhoto.hashCode());
        return result;
    }

    /**
     *
     * Уведомления считаются одинаковыми, если они относятся к одной фотографии
     *
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The base class check runs first, so two notifications with the same photo are still
        // unequal if the base class deems them different.
        if (!super.equals(obj))
            return false;
        // Requires the exact same runtime class, so a subclass instance never equals a
        // PhotoEventNotification even when its fields match.
        if (getClass() != obj.getClass())
            return false;
        PhotoEventNotification other = (PhotoEventNotification) obj;
        if (mPhoto == null) {
	        if (other.mPhoto != null)
		        return false;
        } else if (!mPhoto.equals(other.mPhoto))
	        return false;
        return true;
    }

    @Override
    protected void onClick(Activity activity, Fragment fragment) {
	ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
	// The gallery receives a one-element list, so it shows only this photo.
	photos.add(mPhoto);
	Intent intent = new Intent(activity, GalleryActivity.class);
	intent.putExtra("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
	intent.putParcelableArrayListExtra("photos_list", photos);
	startActivity(activity, fragment, intent);
    }

    /**
     * @return Комментарий к текущему событию
     */
    public Comment getComment() {
        return mComment;
    }

    /**
     * Задает комментарий к текущему событию
     *
     * @param comment комментарий
     */
    public void setComment(Comment comment) {
        this.mComment = comment;
    }
}
