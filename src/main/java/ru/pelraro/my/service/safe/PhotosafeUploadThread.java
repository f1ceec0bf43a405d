/*
 * Uploads queued photos one at a time on its own thread while keeping an ongoing notification with
 * progress, pause/resume and cancel actions. run() loops until canceled or the uploaded count
 * reaches mTotalCount, which callers raise with incrementTotalCount and which cancellations,
 * missing files and given-up retries lower. Each pass holds mLock, waits while paused, waits on
 * the service's connection lock while the connection is invalid, then uploads one photo and
 * records it in the content provider. When the loop ends, failed photos' rows are deleted and a
 * local broadcast reports uploaded and failed lists.
 */
package ru.pelraro.my.service.safe;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.upload.PhotoSafeUploadRequest;
import ru.pelraro.my.util.CompatUtils;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PluralsHelper;

public class PhotosafeUploadThread extends PhotoSafeThread {

    private static final String TAG = "PhotosafeUploadThread";

    /**
     * A photo whose upload fails is put back once, so it is attempted at most twice before it is
     * counted as failed.
     */
    private static final int UPLOAD_RETRY_COUNT = 1;

    private static final int CONNECTION_CHANGE_SLEEP_TIME_MS = 5 * 1000;

    /**
     * Static and volatile so other threads can ask, through isUploadInProgress, whether any upload
     * loop is running; run() sets it on entry and clears it in its finally block.
     */
    private static volatile boolean mUploadInProgress = false;

    private NotificationManager mNotifManager;

    private Network mNetwork;

    private NotificationCompat.Builder mNotifBuilder;

    /**
     * Target number of photos for the current batch; run() stops once mUploaded reaches it, so
     * every path that drops a photo must decrement it or the loop never ends.
     */
    private AtomicInteger mTotalCount;

    /**
     * Concurrent because run() appends to it while the notification methods, called from other
     * threads, read its size.
     */
    private ConcurrentLinkedQueue<SafePhoto> mUploaded;

    private final Lock mLock = new ReentrantLock();
    private final Condition mPausedCondition = mLock.newCondition();
    /**
     * Guarded by mLock; run() awaits mPausedCondition while this is true, and resumeUpload clears
     * it and signals.
     */
    private boolean mPaused;

    private ContentResolver mResolver;
    /**
     * Number of failed attempts per photo, only touched by the upload thread and cleared when
     * run() ends.
     */
    private HashMap<SafePhoto, Integer> uploadRetryCount;
    private ArrayList<SafePhoto> failedPhotos;
    private boolean firstRun = true;

    public PhotosafeUploadThread(PhotoSafeService service) {
        super(service);

        mNetwork = VolleySingleton.getNetwork();
        mTotalCount = new AtomicInteger(0);
        mUploaded = new ConcurrentLinkedQueue<>();
        mResolver = MyWorldApp.getInstance().getContentResolver();
        uploadRetryCount = new HashMap<>();
        failedPhotos = new ArrayList<>();
        DebugLog.v(TAG, "PhotosafeUploadThread created");
        mNotifManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotification();
        // Before the first batch arrives the bar is indeterminate, since no total is known yet.
        mNotifBuilder.setProgress(0, 0, true);
        setName(TAG);
    }

    public Notification getCurrentNotification() {
        return mNotifBuilder.build();
    }

    public void addPhotos(ArrayList<SafePhoto> photos) {
        DebugLog.w(TAG, "adding " + photos.size() + " photos");
        // The first batch replaces the bare constructor notification with one that has pause and
        // cancel actions; run() also clears firstRun when it shows the waiting notification, so a
        // later batch does not overwrite that one.
        if (firstRun) {
            createNotification();
            addPauseButton();
            addCancelButton();
            updateProgress();
            firstRun = false;
        }
        super.addPhotos(photos);
    }

    private void postNotification(Notification notification) {
        mNotifManager.notify(PhotoSafeService.UPLOAD_NOTIF_ID, notification);
    }

    /**
     * Only photos still INDEXED or ADDED are pulled from the queue and have their database rows
     * deleted; queued photos in any other state stay where they are.
     */
    public void cancelAllUpload() {
        cancel();
        mNotifManager.cancel(PhotoSafeService.UPLOAD_NOTIF_ID);
        for (Iterator<SafePhoto> it = mQueue.iterator(); it.hasNext(); ) {
            SafePhoto photo = it.next();
            if (photo.state == SafePhoto.SafePhotoState.INDEXED || photo.state == SafePhoto.SafePhotoState.ADDED) {
                it.remove();
                DebugLog.w(TAG, "DELETE Cancel all " + photo.url);
                mResolver.delete(MyContract.SafePhoto.CONTENT_URI, "safe_photo._id=?",
                        new String[]{Long.toString(photo.dbId)});
            }
        }
    }

    /**
     * Only photos that were actually still in the queue are counted, so the total drops by exactly
     * the number removed; their database rows are left untouched.
     */
    public void cancelUpload(ArrayList<SafePhoto> photos) {
        int removeCount = 0;
        for (SafePhoto photo : photos) {
            if (mQueue.remove(photo)) {
                removeCount++;
            }
        }
        DebugLog.d(TAG, "Removed from upload queue: " + removeCount);
        mTotalCount.getAndAdd(-removeCount);
        setProgressCount();
        postNotification(mNotifBuilder.build());
    }

    public static boolean isUploadInProgress() {
        return mUploadInProgress;
    }

    public void createNotification() {
        // A fresh builder drops any earlier progress and actions, which is why callers that swap
        // the pause and resume buttons rebuild the notification first and then add the buttons
        // again.
        mNotifBuilder = new NotificationCompat.Builder(mService, "notification_general");
        mNotifBuilder.setContentTitle(mService.getString(R.string.photosafe_upload_in_progress)).setSmallIcon(R.drawable.ic_noitf_ps_upload);
        Intent notifIntent = new Intent(mService, MainActivity.class);
        notifIntent.setAction("ru.pelraro.my.show_photosafe");
        // The current millisecond time, truncated to int, is used as the PendingIntent request
        // code.
        int time = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getActivity(MyWorldApp.getInstance(),
                time, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT);
        mNotifBuilder.setOngoing(true);
        mNotifBuilder.setContentIntent(contentIntent);
    }

    public void addPauseButton() {
        Intent notifIntent = new Intent(mService, PhotoSafeService.class);
        notifIntent.setAction("ru.pelraro.my.pause_upload");
        int time = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getService(MyWorldApp.getInstance(),
                time, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT);
        mNotifBuilder.addAction(R.drawable.ic_notif_ps_pause, mService.getString(R.string.photosafe_upload_pause), contentIntent);
    }

    public void addResumeButton() {
        Intent notifIntent = new Intent(mService, PhotoSafeService.class);
        notifIntent.setAction("ru.pelraro.my.resume_upload");
        int time = (int) System.currentTimeMillis();
        PendingIntent contentIntent = PendingIntent.getService(MyWorldApp.getInstance(),
                time, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT | CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT);
        mNotifBuilder.addAction(R.drawable.ic_notif_ps_resume, mService.getString(R.string.photosafe_upload_resume), contentIntent);
    }

    public void addCancelButton() {
        Intent notifIntent = new Intent(mService, PhotoSafeService.class);
        notifIntent.setAction("ru.pelraro.my.cancel_upload");
        int time = (int) System.currentTimeMillis();
        // FLAG_ONE_SHOT lets this cancel intent be sent only once, unlike the pause and resume
        // intents, which use FLAG_UPDATE_CURRENT.
        PendingIntent contentIntent = PendingIntent.getService(MyWorldApp.getInstance(),
                time, notifIntent, PendingIntent.FLAG_ONE_SHOT | CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT);
        mNotifBuilder.addAction(R.drawable.ic_notif_cancel, mService.getString(R.string.photosafe_upload_cancel), contentIntent);
    }

    public void addRetryButton() {
    }

    public void setProgressCount() {
        PluralsHelper phelper = PluralsHelper.getInstance();
        // Builds text such as "3 <from> 10" followed by the plural photo word; the "uploaded from"
        // prefix only appears once at least one photo has finished.
        String photoText = phelper.getPluralResources().getQuantityString(R.plurals.photos_generic, mTotalCount.intValue(), mTotalCount.intValue());
        StringBuilder message = new StringBuilder();
        if (!mUploaded.isEmpty()) {
            message.append(mUploaded.size());
            message.append(" ");
            message.append(mService.getString(R.string.from));
            message.append(" ");
        }
        message.append(mTotalCount.intValue()).append(photoText);
        mNotifBuilder.setContentText(message.toString());
    }

    public void incrementTotalCount(int newCount) {
        mTotalCount.addAndGet(newCount);
        setProgressCount();
        postNotification(mNotifBuilder.build());
    }

    public void decrementTotalCount(int count) {
        int newValue = mTotalCount.addAndGet(-count);
        // Reaching zero removes the notification instead of showing an empty count.
        if (newValue == 0) {
            mNotifManager.cancel(PhotoSafeService.UPLOAD_NOTIF_ID);
        } else {
            setProgressCount();
            postNotification(mNotifBuilder.build());
        }
    }

    /**
     * Setting the flag needs mLock, which run() holds through a whole upload including network I/O
     * and retry sleeps, so the lock is taken on a background task rather than on the caller's
     * thread. The pause only takes effect at the next loop pass; a photo already uploading
     * finishes first.
     */
    public void pauseUpload(final boolean changeNotification) {
        DebugLog.d(TAG, "Pause upload in thread");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    mLock.lock();
                    DebugLog.d(TAG, "Lock locked OK: pauseUpload");
                    mPaused = true;
                    return null;
                } finally {
                    mLock.unlock();
                    DebugLog.d(TAG, "Lock unlocked");
                }
            }

            protected void onPostExecute(Void result) {
                // Synchronized on the thread object so this rebuild of mNotifBuilder does not
                // interleave with updateProgress, which is a synchronized method on the same
                // object.
                synchronized (PhotosafeUploadThread.this) {
                    if (changeNotification && PhotosafeUploadThread.isUploadInProgress()) {
                        createNotification();
                        addResumeButton();
                        addCancelButton();
                        updateProgress();
                    }
                }
            }
        }.executeParallel();
    }

    public void resumeUpload(final boolean changeNotification) {
        DebugLog.d(TAG, "Resume upload in thread");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    mLock.lock();
                    DebugLog.d(TAG, "Lock locked OK: resumeUpload");
                    mPaused = false;
                    // signalAll wakes run() out of its await on mPausedCondition so it can
                    // continue with the next photo.
                    mPausedCondition.signalAll();
                    return null;
                } finally {
                    mLock.unlock();
                    DebugLog.d(TAG, "Lock unlocked");
                }
            }

            protected void onPostExecute(Void result) {
                DebugLog.d(TAG, "Resume upload in thread");
                synchronized (PhotosafeUploadThread.this) {
                    // The resume notification swaps the resume action back to pause; it is skipped
                    // when no loop is running, so a finished upload does not reappear.
                    if (changeNotification && PhotosafeUploadThread.isUploadInProgress()) {
                        createNotification();
                        addPauseButton();
                        addCancelButton();
                        updateProgress();
                    }
                }
            }
        }.executeParallel();
    }

    private void uploadNextPhoto() throws InterruptedException {
        SafePhoto photo = mQueue.take();
        DebugLog.w(TAG, "upload next photo");
        File uploadFile = new File(photo.url);
        // A queued photo whose file is gone is dropped by deleting its row and lowering the total,
        // otherwise the loop condition uploaded < total could never be met.
        if (!uploadFile.exists()) {
            DebugLog.w(TAG, "DELETE File is not on the disk!: " + photo.url);
            // stub to not get infinite loop
            deletePhoto(photo.dbId);
            return;
        }
        try {
            DebugLog.v(TAG, "Uploading photo: " + photo.url);
            Uri photoUri = ContentUris.withAppendedId(PhotoSafeService.EXTERNAL_IMAGES, photo.localId);
            String timestamp = Long.toString(photo.creationDate);
            String gpsLat = Double.toString(photo.gpsLat);
            String gpsLon = Double.toString(photo.gpsLong);
            PhotoSafeUploadRequest request = new PhotoSafeUploadRequest(mService, photoUri, timestamp, gpsLat, gpsLon);
            NetworkResponse response;
            response = mNetwork.performRequest(request);
            Response<PhotoInfo> parsedResponse = request.parseNetworkResponse(response);
            PhotoInfo pi = parsedResponse.result;
            // The server's pid and the UPLOADED state are written to the photo object, added to
            // mUploaded and then persisted to the photo's row by its database id.
            photo.pid = pi.pid;
            photo.state = SafePhoto.SafePhotoState.UPLOADED;
            ContentValues cv = new ContentValues();
            cv.put("pid", photo.pid);
            cv.put("state", photo.state.ordinal());
            mUploaded.add(photo);
            MyWorldApp.getInstance().getContentResolver().update(MyContract.SafePhoto.CONTENT_URI, cv,
                    "safe_photo._id=?", new String[]{Long.toString(photo.dbId)});
        } catch (VolleyError error) {
            NetworkResponse response = error.networkResponse;
            // The error body, when a response exists, is turned into a string only for the log.
            String resp = response == null ? "" : new String(response.data);
            DebugLog.e(TAG, "Photo upload failed: " + photo.url + " Data: " + resp, error);

            // With no connection at all the thread sleeps five seconds before retrying, so a
            // dropped network does not use up attempts instantly; an interrupt during that sleep
            // is ignored.
            if (error instanceof NoConnectionError) {
                try {
                    Thread.sleep(CONNECTION_CHANGE_SLEEP_TIME_MS);
                } catch (InterruptedException ignored) {
                }
            }
            Integer retryCount = uploadRetryCount.get(photo);
            if (retryCount == null) {
                retryCount = 0;
            }
            // With UPLOAD_RETRY_COUNT at 1, the first failure sees 0 and re-queues the photo at
            // the tail; the second sees 1, so the total is lowered and the photo is kept in
            // failedPhotos for deletion when run() ends.
            if (retryCount < UPLOAD_RETRY_COUNT) {
                mQueue.put(photo);
            } else {
                DebugLog.e(TAG, "Retried count reached max");
                mTotalCount.decrementAndGet();
                failedPhotos.add(photo);
            }
            uploadRetryCount.put(photo, retryCount + 1);
        } finally {
            // Runs after every attempt, successful or not, so the bar and counts reflect each
            // retry and give-up.
            updateProgress();
        }
    }

    protected void deletePhoto(long dbId) {
        // Lowering the total keeps the loop's end condition reachable after a photo is discarded.
        mTotalCount.decrementAndGet();
        ContentResolver cr = MyWorldApp.getInstance().getContentResolver();
        cr.delete(MyContract.SafePhoto.CONTENT_URI, "safe_photo._id=?",
                new String[]{Long.toString(dbId)});
        updateProgress();
    }

    private synchronized void updateProgress() {
        mNotifBuilder.setProgress(100, getProgressPercent(), false);
        setProgressCount();
        postNotification(mNotifBuilder.build());
    }

    private int getProgressPercent() {
        // Float division gives the percentage, e.g. 3 uploaded of 12 is 0.25 * 100 = 25; with
        // nothing uploaded and a total of 0, 0f / 0 is NaN and the int cast yields 0.
        return (int) (((float) mUploaded.size()) / mTotalCount.intValue() * 100);
    }

    private void notifyWaiting() {
        // Rebuilding the builder removes every action, so the waiting notification shows only the
        // connection message until run() adds the pause or resume button back after the wait.
        createNotification();
        mNotifBuilder.setContentText(mService.getString(R.string.photosafe_upload_connection_notify));
        postNotification(mNotifBuilder.build());
    }

    @Override
    public void run() {
        try {
            DebugLog.w(TAG, "run()");
            mUploadInProgress = true;
            // If the total is still 0 when the thread starts, the loop body never runs and the
            // finally block immediately reports an empty batch.
            while (!isCanceled && mUploaded.size() < mTotalCount.intValue()) {
                mLock.lock();
                DebugLog.d(TAG, "Lock locked OK: run");
                try {
                    // mLock is held for the whole pass, so await releases it while paused and
                    // reacquires it before continuing.
                    while (mPaused) {
                        mPausedCondition.await();
                    }
                    synchronized (mService.getConnectionLock()) {
                        while (!PhotoSafeService.isConnectionValid()) {
                            DebugLog.d(TAG, "Connection invalid: waiting");
                            firstRun = false;
                            notifyWaiting();
                            // Waits until the service notifies its connection lock; the condition
                            // is checked again afterwards, so a wakeup while the connection is
                            // still invalid shows the waiting notification again.
                            mService.getConnectionLock().wait();
                            // The action added after the wait matches the current paused state,
                            // since pause or resume may have been requested during the wait.
                            if (mPaused) {
                                addResumeButton();
                            } else {
                                addPauseButton();
                            }
                            setProgressCount();
                            postNotification(mNotifBuilder.build());
                        }
                    }
                    uploadNextPhoto();
                } finally {
                    mLock.unlock();
                    DebugLog.d(TAG, "Lock unlocked");
                }
            }
        } catch (Exception e) {
            DebugLog.e(TAG, "Upload thread was stopped", e);
        } finally {
            mUploadInProgress = false;
            uploadRetryCount.clear();
            DebugLog.v(TAG, "Finally: UPLOADED: " + mUploaded.size() + " FAILED: " + failedPhotos.size());
            // Photos that used up their retries have their database rows removed so they are not
            // kept as pending entries.
            for (SafePhoto photo : failedPhotos) {
                DebugLog.w(TAG, "DELETE Failed file: " + photo.url);
                ContentResolver cr = MyWorldApp.getInstance().getContentResolver();
                cr.delete(MyContract.SafePhoto.CONTENT_URI, "safe_photo._id=?",
                        new String[]{Long.toString(photo.dbId)});
            }
            // The total is reset to 0, while mUploaded keeps its photos; both lists are copied
            // into new ArrayLists for the batch_uploaded broadcast.
            mTotalCount.set(0);
            LocalBroadcastManager.getInstance(MyWorldApp.getInstance()).sendBroadcast(
                    new Intent("ru.pelraro.my.batch_uploaded").
                            putParcelableArrayListExtra("photos_list", new ArrayList<>(mUploaded)).
                            putParcelableArrayListExtra("failed_photos_list", new ArrayList<>(failedPhotos))
            );
        }
    }
}
