/*
 * Publishes one multipost that combines text with photos, some already on the server and some
 * local. doTask records each photo's id in the original order, leaving null slots for photos that
 * still need uploading. It uploads those photos to the "_publisher" album through photosToAlbum,
 * fills the slots from the results, and then sends one multipost.send request that lists every
 * photo. On failure, the completion notification reopens NewPostActivity with the original text
 * and photos.
 */
package ru.pelraro.my.service.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

import ru.pelraro.my.activity.NewPostActivity;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.Utils;

public class MultiPostPhotosTask extends PhotosToAlbumTaskAbs<Void> {
    public static final String EXTRA_TEXT = Utils.formatExtra(MultiPostPhotosTask.class, "TEXT");
    public static final String EXTRA_PHOTOS = Utils.formatExtra(MultiPostPhotosTask.class, "PHOTOS");

    public MultiPostPhotosTask(Context context, Intent intent, OnTaskFinishedListener onTaskFinishedListener) {
        super(context, intent, onTaskFinishedListener);
    }

    @Override
    protected Void doTask() throws Exception {
        String text = getIntent().getStringExtra(MultiPostPhotosTask.EXTRA_TEXT);
        // Copied so that photos already on the server can be removed while iterating, leaving only
        // the ones to upload; the intent's own list is not changed.
        ArrayList<? extends Parcelable> photos = new ArrayList<Parcelable>(getIntent().<Parcelable>getParcelableArrayListExtra(MultiPostPhotosTask.EXTRA_PHOTOS));

        // Runs parallel to the original photo order: a Pid for each photo known on the server, and
        // null for each photo still to upload.
        List<Pid> albumPhotosIds = new ArrayList<Pid>();
        Iterator<? extends Parcelable> it = photos.iterator();
        while (it.hasNext()) {
            Parcelable p = it.next();
            if (p instanceof Pid) {
                albumPhotosIds.add((Pid) p);
                it.remove();
            } else if (p instanceof SafePhoto) {
                SafePhoto photo = (SafePhoto) p;
                if (!photo.isLocal()) {
                    albumPhotosIds.add(new Pid(photo.pid, true));
                    it.remove();
                } else {
                    albumPhotosIds.add(null);
                }
            } else {
                albumPhotosIds.add(null);
            }
        }

        List<? extends PhotoInfo> photoInfos = photosToAlbum("_publisher", null, photos, text);
        if (isCancelled()) {
            return null;
        }
        int index = 0;
        // Nulls are filled in the order the uploads came back, which assumes photoInfos matches
        // the remaining photos one to one. Example: [local A, remote B, local C] gives [null, B,
        // null]; uploading A and C yields infos 0 and 1, which fill slots 0 and 2.
        for (int i = 0; i < albumPhotosIds.size(); i++) {
            Pid pid = albumPhotosIds.get(i);
            if (pid == null) {
                albumPhotosIds.set(i, new Pid(photoInfos.get(index).pid, false));
                index++;
            }
        }
        // Switches the progress bar to indeterminate while the final post request runs.
        getNotificationHelper().setNotificationProgressIndeterminate();
        publish(text, albumPhotosIds);

        return null;
    }

    @Override
    protected void onShowCompletedNotification(boolean success) {
        if (success) {
            getNotificationHelper().showCompletedNotificationForText(true);
        } else {
            Intent newPostIntent = new Intent(Intent.ACTION_SEND_MULTIPLE, null, getContext(), NewPostActivity.class);
            newPostIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra(EXTRA_TEXT));
            newPostIntent.putExtra(Intent.EXTRA_STREAM, getIntent().getParcelableArrayListExtra(EXTRA_PHOTOS));
            getNotificationHelper().showCompletedNotificationForText(false, newPostIntent);
        }
    }

    private void publish(String text, List<Pid> photoIds) throws VolleyError {
        String uid = PrefUtils.getUid();
        String[] photos = new String[photoIds.size()];
        for (int i = 0; i < photoIds.size(); i++) {
            Pid pid = photoIds.get(i);
            // Each entry is "<uid>:<pid value>" for the current user, and the entries are joined
            // with commas into the photo parameter.
            photos[i] = uid + ":" + pid.getValue();
        }
        executeRequest(new MultiPostRequest(text, Utils.arrayToString(photos, ',')));
    }

    @SuppressWarnings("deprecation")
    private static class MultiPostRequest extends ApiRequest<Void> {

        private MultiPostRequest(String text, String photos) {
            super(Method.GET, "multipost.send", buildParams("text", text, "photo", photos));
        }

        @Override
        protected Void parseJson(String result) throws JSONException {
            return null;
        }

        @Override
        protected void deliverResponse(Void response, boolean fromCache) {

        }
    }


}
