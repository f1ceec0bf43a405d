/*
 * Runs upload tasks, driven by start intents. The static start helpers put the task's extras into
 * an intent, and onStartCommand picks the task class by the intent's action and runs it on its own
 * thread. mTasks holds the live tasks by id. Each task reports back through onTaskFinished, which
 * removes it and stops the service once none remain. A cancel intent aborts one task by id. All
 * the map access happens on the main thread, in service callbacks and in AsyncTask completion
 * callbacks, so the map has no lock.
 */
package ru.pelraro.my.service.upload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelraro.my.util.Utils;

/**
 * <p>The point of entry to upload tasks</p>
 */
public class UploadService extends Service implements OnTaskFinishedListener {
    public static final String TAG = "UploadService";

    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_CANCELLED = 2;

    public static final String ACTION_MULTI_POST_PHOTOS = Utils.formatAction(UploadService.class, "MULTI_POST_PHOTOS");
    public static final String ACTION_PHOTOS_TO_ALBUM = Utils.formatAction(UploadService.class, "PHOTOS_TO_ALBUM");
    public static final String ACTION_CHAT_PHOTO = Utils.formatAction(UploadService.class, "CHAT_PHOTO");

    private static final String ACTION_CANCEL_TASK = Utils.formatAction(UploadService.class, "CANCEL_TASK");
    private static final String EXTRA_TASK_ID = Utils.formatExtra(UploadService.class, "EXTRA_TASK_ID");

    /**
     * Holds the most recent start id. stopSelf with this id stops the service only if no newer
     * start has arrived.
     */
    private int mStartId;
    private final Map<Integer, Task> mTasks = new HashMap<Integer, Task>();
    /**
     * With no core threads and a SynchronousQueue, each task gets a new or idle thread at once and
     * tasks run in parallel. Idle threads end after 5 seconds.
     */
    private final ThreadPoolExecutor mExecutor = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            5L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    public static void startMultiPostPhotosTask(Context context,
            String text,
            ArrayList<? extends Parcelable> photos) {
        Intent intent = createIntent(context, ACTION_MULTI_POST_PHOTOS);
        intent.putExtra(MultiPostPhotosTask.EXTRA_TEXT, text);
        intent.putParcelableArrayListExtra(MultiPostPhotosTask.EXTRA_PHOTOS, photos);
        context.startService(intent);
    }

    public static void startPhotosToAlbumTask(Context context,
            String deviceAlbumId,
            ArrayList<? extends Parcelable> photos) {
        Intent intent = createIntent(context, ACTION_PHOTOS_TO_ALBUM);
        intent.putExtra(PhotosToAlbumTask.EXTRA_AID, deviceAlbumId);
        intent.putParcelableArrayListExtra(PhotosToAlbumTask.EXTRA_PHOTOS, photos);
        context.startService(intent);
    }

    public static void startChatPhotoTask(Context context,
            String uid,
            ArrayList<? extends Parcelable> photos,
            long[] messageIds) {
        Intent intent = createIntent(context, ACTION_CHAT_PHOTO);
        intent.putExtra(ChatPhotoTask.EXTRA_UID, uid);
        intent.putParcelableArrayListExtra(ChatPhotoTask.EXTRA_PHOTOS, photos);
        intent.putExtra(ChatPhotoTask.EXTRA_MESSAGE_IDS, messageIds);
        context.startService(intent);
    }

    protected static Intent createCancelIntent(Context context, int taskId) {
        Intent intent = createIntent(context, ACTION_CANCEL_TASK);
        intent.putExtra(EXTRA_TASK_ID, taskId);
        return intent;
    }

    private static Intent createIntent(Context context, String action) {
        return new Intent(action, null, context, UploadService.class);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The map is cleared right after aborting. When the aborted tasks report back later,
        // onTaskFinished finds no entry and does nothing more.
        for (Task task : mTasks.values()) {
            task.abort();
        }
        mTasks.clear();
        checkStopSelf();
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        for (Task task : mTasks.values()) {
            task.abort();
        }
        mTasks.clear();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;
        String action = intent.getAction();
        if (ACTION_CANCEL_TASK.equals(action)) {
            // A missing id defaults to 0, which no task has because ids start at 1. An aborted
            // task stays in the map until its cancel callback reports, so checkStopSelf does not
            // stop the service while it is still there.
            cancelTask(intent.getIntExtra(EXTRA_TASK_ID, 0));
        } else if (ACTION_MULTI_POST_PHOTOS.equals(action)) {
            startTask(new MultiPostPhotosTask(this, intent, this));
        } else if (ACTION_PHOTOS_TO_ALBUM.equals(action)) {
            startTask(new PhotosToAlbumTask(this, intent, this));
        } else if (ACTION_CHAT_PHOTO.equals(action)) {
            startTask(new ChatPhotoTask(this, intent, this));
        }
        // The service is not restarted after its process is killed, so unfinished uploads are
        // dropped.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskFinished(Task<?> task) {
        int taskId = task.getId();
        // Skips tasks already removed by onTaskRemoved or onDestroy. This keeps a late report from
        // triggering a second stop.
        if (mTasks.containsKey(taskId)) {
            mTasks.remove(taskId);
            checkStopSelf();
        }
    }

    private void startTask(Task<?> task) {
        mTasks.put(task.getId(), task);
        task.executeOnExecutor(mExecutor);
    }

    private void cancelTask(int taskId) {
        Task task = mTasks.get(taskId);
        if (task != null) {
            task.abort();
        }
        checkStopSelf();
    }

    private void checkStopSelf() {
        if (mTasks.size() == 0) {
            stopSelf(mStartId);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
