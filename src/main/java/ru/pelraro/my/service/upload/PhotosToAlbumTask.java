/*
 * Uploads the intent's photos to the album named by EXTRA_AID and returns how many PhotoInfos came
 * back. When the task finishes with a non-null count, onFinished sends a local broadcast,
 * ACTION_PHOTOS_TO_ALBUM_TASK_FINISHED, that carries the album id and that count for receivers
 * inside the app.
 */
package ru.pelraro.my.service.upload;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;

import ru.pelraro.my.util.Utils;

public class PhotosToAlbumTask extends PhotosToAlbumTaskAbs<Integer> {
    public static final String EXTRA_AID = Utils.formatExtra(PhotosToAlbumTask.class, "AID");
    public static final String EXTRA_PHOTOS = Utils.formatExtra(PhotosToAlbumTask.class, "PHOTOS");

    public static final String EXTRA_RESULT_AID = Utils.formatExtra(PhotosToAlbumTask.class, "RESULT_AID");
    public static final String EXTRA_RESULT_PHOTO_COUNT = Utils.formatExtra(PhotosToAlbumTask.class, "PHOTO_COUNT");

    public static final String ACTION_PHOTOS_TO_ALBUM_TASK_FINISHED = Utils.formatExtra(PhotosToAlbumTask.class,
            "PHOTOS_TO_ALBUM_TASK_FINISHED");

    public PhotosToAlbumTask(Context context, Intent intent, OnTaskFinishedListener onTaskFinishedListener) {
        super(context, intent, onTaskFinishedListener, true);
    }

    @Override
    protected Integer doTask() throws Exception {
        String aid = getIntent().getStringExtra(PhotosToAlbumTask.EXTRA_AID);
        ArrayList<? extends Parcelable> photos = getIntent().getParcelableArrayListExtra(PhotosToAlbumTask.EXTRA_PHOTOS);
        // The result is the size of the returned list, not the number of photos requested.
        return photosToAlbum(aid, null, photos, null).size();
    }

    @Override
    protected void onFinished(TaskStatus status, Integer result) {
        super.onFinished(status, result);
        // A null result sends no broadcast; the superclass handling runs first in every case.
        if (result != null) {
            Intent intent = new Intent(ACTION_PHOTOS_TO_ALBUM_TASK_FINISHED);
            intent.putExtra(EXTRA_RESULT_AID, getIntent().getStringExtra(PhotosToAlbumTask.EXTRA_AID));
            intent.putExtra(EXTRA_RESULT_PHOTO_COUNT, result);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }
    }
}
