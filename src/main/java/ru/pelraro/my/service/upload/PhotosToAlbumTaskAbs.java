/*
 * Puts a list of photos into an album on a background task, one synchronous API request per photo,
 * and can show a progress notification while it runs. photosToAlbum sends each item to an upload
 * or copy path by its runtime type. copyByPhotoInfo and copyBySafePhoto each end in uploadByUri or
 * copyByPid. Every request passes through executeRequest, so the shared RequestHolder always knows
 * the request in flight and abort can cancel it from another thread. When the task ends,
 * onFinished hides the notification on cancel and otherwise swaps it for a completed one.
 */
package ru.pelraro.my.service.upload;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.VolleyError;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.util.PluralsHelper;

abstract class PhotosToAlbumTaskAbs<T> extends Task<T> {

    private final NotificationHelper mNotificationHelper;
    private final RequestHolder mRequestHolder;

    public PhotosToAlbumTaskAbs(Context context, Intent intent, OnTaskFinishedListener listener) {
        this(context, intent, listener, true);
    }

    public PhotosToAlbumTaskAbs(Context context, Intent intent, OnTaskFinishedListener listener, boolean showNotification) {
        super(context, intent, listener);
        // Stays null when notifications are turned off. Every use below checks for null, except
        // onShowCompletedNotification, which is only reached through the null check in onFinished.
        mNotificationHelper = showNotification ? new NotificationHelper(context) : null;
        mRequestHolder = new RequestHolder();
    }

    @Override
    protected void onFinished(TaskStatus status, T result) {
        super.onFinished(status, result);
        if (mNotificationHelper != null) {
            // A cancelled task leaves no notification behind. Failure and success both show the
            // completed notification, and the flag tells them apart.
            if (status == TaskStatus.STATUS_CANCELLED) {
                mNotificationHelper.hideNotification();
            } else {
                onShowCompletedNotification(status == TaskStatus.STATUS_SUCCESS);
            }
        }
    }

    @Override
    public void abort() {
        super.abort();
        if (mNotificationHelper != null) {
            mNotificationHelper.cancel();
        }
        mRequestHolder.cancel();
    }

    protected NotificationHelper getNotificationHelper() {
        return mNotificationHelper;
    }

    protected void onShowCompletedNotification(boolean success) {
        mNotificationHelper.showCompletedNotificationForPhoto(success, true);
    }

    protected List<PhotoInfo> photosToAlbum(String aid, String uid, List<? extends Parcelable> photos, String text) throws VolleyError {
        // Builds a default title from the count. For 3 photos it gives "3" followed by the plural
        // string for quantity 3, with no separator added between them.
        if (TextUtils.isEmpty(text)) {
            int photosCount = photos == null ? 0 : photos.size();
            String string = PluralsHelper.getInstance().getPluralResources()
                    .getQuantityString(R.plurals.photos_generic, photosCount);
            text = Integer.toString(photosCount) + string;
        }
        if (mNotificationHelper != null) {
            mNotificationHelper.showProgressNotification(getId(), text);
        }
        // Results keep input order. A cancel stops the loop and returns only the photos done so
        // far. A failing request throws out of the loop, so earlier results are lost and Task
        // reports a failure.
        List<PhotoInfo> result = new ArrayList<PhotoInfo>();
        if (photos != null) {
            int photosCount = photos.size();
            if (mNotificationHelper != null) {
                // Progress starts at 0 of n and steps once per finished item, so 4 photos show
                // 0/4, 1/4, 2/4, 3/4 and then 4/4.
                mNotificationHelper.setNotificationProgress(0, photosCount);
            }
            int i = 0;
            for (Parcelable item : photos) {
                if (isCancelled()) {
                    break;
                }
                if (item instanceof Uri) {
                    result.add(uploadByUri(aid, uid, (Uri) item));
                } else if (item instanceof Pid) {
                    result.add(copyByPid(aid, uid, (Pid) item));
                } else if (item instanceof PhotoInfo) {
                    result.add(copyByPhotoInfo(aid, uid, (PhotoInfo) item));
                } else if (item instanceof SafePhoto) {
                    result.add(copyBySafePhoto(aid, uid, (SafePhoto) item));
                } else {
                    // Any other Parcelable ends the whole task. Task.doInBackground catches the
                    // exception and the task finishes as failed.
                    throw new InvalidParameterException("Unsupported photo item: " + item);
                }
                if (mNotificationHelper != null) {
                    mNotificationHelper.setNotificationProgress(++i, photosCount);
                }
            }
        }
        return result;
    }

    /**
     * The method's own T shadows the class's T, so the return type follows the request rather than
     * the task's result.
     */
    protected <T> T executeRequest(ApiRequest<T> request) throws VolleyError {
        return mRequestHolder.executeRequest(request);
    }

    protected PhotoInfo uploadByUri(String aid, String uid, Uri uri) throws VolleyError {
        return executeRequest(new UploadByUriRequest(getContext(), aid, uid, uri));
    }

    protected PhotoInfo copyByPhotoInfo(String aid, String uid, PhotoInfo photoInfo) throws VolleyError {
        // A local PhotoInfo has its url parsed as a URI and uploaded. A remote one is copied by
        // its pid as an ordinary album photo. A non-local PhotoInfo with an empty pid throws.
        if (photoInfo.isLocal) {
            return uploadByUri(aid, uid, Uri.parse(photoInfo.url));
        } else if (!TextUtils.isEmpty(photoInfo.pid)) {
            return copyByPid(aid, uid, new Pid(photoInfo.pid, false));
        } else {
            throw new IllegalStateException("PhotoInfo is local but pid is null");
        }
    }

    protected PhotoInfo copyBySafePhoto(String aid, String uid, SafePhoto safePhoto) throws VolleyError {
        // A remote SafePhoto is copied by pid with the PhotoSafe flag set, which sends it to
        // CopyFromPhotoSafeRequest. Any other SafePhoto has its local URI uploaded.
        if (safePhoto.isRemote()) {
            return copyByPid(aid, uid, new Pid(safePhoto.pid, true));
        } else {
            return uploadByUri(aid, uid, safePhoto.getLocalUri());
        }
    }

    protected PhotoInfo copyByPid(String aid, String uid, Pid pid) throws VolleyError {
        // A PhotoSafe copy is only allowed when uid is empty. With a uid it throws, while an album
        // copy passes the uid on as uid2.
        if (pid.isFromPhotoSafe()) {
            if (TextUtils.isEmpty(uid)) {
                return executeRequest(new CopyFromPhotoSafeRequest(aid, pid));
            } else {
                throw new InvalidParameterException("Can't copy photo from PhotoSafe to another user");
            }
        } else {
            return executeRequest(new CopyFromAlbumRequest(aid, uid, pid));
        }
    }

    /**
     * Callers use the PhotoInfo returned from executeRequest, so deliverResponse has nothing to
     * do.
     */
    private static class CopyFromAlbumRequest extends ApiRequest<PhotoInfo> {

        public CopyFromAlbumRequest(String aid, String uid, Pid pid) {
            super(Method.GET, "photos.copy", buildParams("aid", aid, "uid2", uid, "pid", pid.getValue()));
        }

        @Override
        protected PhotoInfo parseJson(String json) throws JSONException {
            return new PhotoInfo(new JSONObject(json));
        }

        @Override
        protected void deliverResponse(PhotoInfo response, boolean fromCache) {
            // do nothing
        }
    }

    private static class CopyFromPhotoSafeRequest extends ApiRequest<PhotoInfo> {

        public CopyFromPhotoSafeRequest(String aid, Pid pid) {
            // Sends the single pid value under "pids".
            super(Method.GET, "photosafe.public", buildParams("aid", aid, "pids", pid.getValue(), "sync", "1"));
        }

        @Override
        protected PhotoInfo parseJson(String json) throws JSONException {
            return new PhotoInfo(new JSONObject(json));
        }

        @Override
        protected void deliverResponse(PhotoInfo response, boolean fromCache) {
            // do nothing
        }
    }

}
