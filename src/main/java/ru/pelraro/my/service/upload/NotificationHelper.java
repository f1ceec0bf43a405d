/*
 * Owns one upload notification per instance: a progress notification while work runs, then a
 * completed notification that replaces it under the same id. Every public method is synchronized
 * and does nothing after cancel(), which hides the notification and drops the manager. The
 * progress setters reuse the builder created by showProgressNotification, while
 * showCompletedNotification builds its own builder and discards it after posting.
 */
package ru.pelraro.my.service.upload;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.util.CompatUtils;
import ru.pelraro.my.util.PrefUtils;

class NotificationHelper {
    /**
     * Gives each helper a distinct id, starting at 100. The id serves as the notification id and
     * as the PendingIntent request code, so helpers do not overwrite each other's intents under
     * FLAG_UPDATE_CURRENT.
     */
    private static final AtomicInteger ID_COUNTER = new AtomicInteger(100);

    private final int mId;
    private final Context mContext;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager mManager;

    public NotificationHelper(Context context) {
        mContext = context.getApplicationContext();
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mId = ID_COUNTER.getAndIncrement();
    }

    public synchronized void hideNotification() {
        if (isCancelled()) {
            return;
        }
        mManager.cancel(mId);
    }

    public synchronized void cancel() {
        hideNotification();
        // A null manager is the cancelled flag that every public method checks, and nothing sets
        // it again.
        mManager = null;
    }

    public synchronized boolean isCancelled() {
        return mManager == null;
    }

    /**
     * Starts an ongoing, indeterminate notification that opens MainActivity. A cancel action is
     * added only for a positive taskId and points at UploadService's cancel intent for that task.
     */
    public synchronized void showProgressNotification(int taskId, String title, String message, int iconResId) {
        if (isCancelled()) {
            return;
        }

        mBuilder = new NotificationCompat.Builder(mContext, "notification_general");
        setNotificationParams(title, message, iconResId, true, false);
        mBuilder.setProgress(0, 0, true);

        Intent intent = new Intent(mContext, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mId, intent, CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);

        if (taskId > 0) {
            Intent deleteIntent = UploadService.createCancelIntent(mContext, taskId);
            PendingIntent deletePendingIntent = PendingIntent.getService(mContext, mId, deleteIntent, CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT | PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.addAction(R.drawable.ic_notif_cancel, mContext.getString(R.string.cancel), deletePendingIntent);
        }

        updateNotification();
    }

    public synchronized void showProgressNotification(int taskId, String text) {
        showProgressNotification(taskId, getString(R.string.upload_to_my_world), text, R.drawable.ic_upload);
    }

    /**
     * Needs the builder from showProgressNotification. The builder takes max first: 3 of 10 photos
     * calls setProgress(10, 3, false).
     */
    public synchronized void setNotificationProgress(int progress, int max) {
        if (isCancelled()) {
            return;
        }
        mBuilder.setProgress(max, progress, false);
        updateNotification();
    }

    public synchronized void setNotificationProgressIndeterminate() {
        if (isCancelled()) {
            return;
        }
        mBuilder.setProgress(0, 0, true);
        updateNotification();
    }

    public synchronized void showCompletedNotification(String title, String message, int iconResId) {
        showCompletedNotification(title, message, iconResId, null);
    }

    /**
     * Builds a fresh auto-cancelling, vibrating, non-ongoing notification under the same id, so it
     * replaces any progress notification. Without a click intent, it opens MainActivity with the
     * PROFILE action and the current uid.
     */
    public synchronized void showCompletedNotification(String title, String message, int iconResId, Intent onClickIntent) {
        if (isCancelled()) {
            return;
        }
        mBuilder = new NotificationCompat.Builder(mContext, "notification_general");
        setNotificationParams(title, message, iconResId, false, true);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        if (onClickIntent == null) {
            onClickIntent = new Intent(mContext, MainActivity.class);
            onClickIntent.setAction("ru.pelraro.my.PROFILE");
            onClickIntent.putExtra("extra", PrefUtils.getUid());
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, mId, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT | CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT);
        mBuilder.setContentIntent(pendingIntent);
        updateNotification();
        // The builder is dropped after posting, so the progress setters need a new
        // showProgressNotification before they are used again.
        mBuilder = null;
    }

    public synchronized void showCompletedNotificationForText(boolean success) {
        showCompletedNotificationForText(success, null);
    }

    public synchronized void showCompletedNotificationForText(boolean success, Intent onClickIntent) {
        if (isCancelled()) {
            return;
        }
        if (success) {
            showCompletedNotification(getString(R.string.upload_success_title), getString(R.string.upload_success_text),
                    R.drawable.ic_upload_success, onClickIntent);
        } else {
            showCompletedNotification(getString(R.string.upload_fail_title), getString(R.string.upload_fail_text),
                    R.drawable.ic_upload_failed, onClickIntent);
        }
    }

    public synchronized void showCompletedNotificationForPhoto(boolean success, boolean multiple) {
        showCompletedNotificationForPhoto(success, multiple, null);
    }

    /**
     * The success text depends on multiple; the failure text is the same as in
     * showCompletedNotificationForText.
     */
    public synchronized void showCompletedNotificationForPhoto(boolean success, boolean multiple, Intent onClickIntent) {
        if (isCancelled()) {
            return;
        }
        if (success) {
            showCompletedNotification(getString(R.string.upload_success_title), multiple
                            ? getString(R.string.upload_success_multiple_photo) : getString(R.string.upload_success_single_photo),
                    R.drawable.ic_upload_success, onClickIntent);
        } else {
            showCompletedNotification(getString(R.string.upload_fail_title), getString(R.string.upload_fail_text), R.drawable.ic_upload_failed, onClickIntent);
        }
    }

    private void setNotificationParams(String title, String message, int iconResId, boolean ongoing, boolean autoCancel) {
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(message);
        mBuilder.setSmallIcon(iconResId);
        mBuilder.setOngoing(ongoing);
        mBuilder.setAutoCancel(autoCancel);
    }

    /**
     * Posts the current builder under this helper's id; callers check cancellation first, because
     * mManager is null afterwards.
     */
    private void updateNotification() {
        mManager.notify(mId, mBuilder.build());
    }

    private String getString(int strId) {
        return mContext.getString(strId);
    }
}
