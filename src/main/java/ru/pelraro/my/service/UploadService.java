/*
 * Runs photo uploads in the background: multipost photos (each photo uploaded, then one multipost
 * sent), album photos, and chat photos (uploaded or copied, then posted as a chat message whose
 * local row is updated). onStartCommand reads the "uploader_type" extra and passes the intent to
 * startTask, which starts one AsyncTask. Multipost and album tasks sit in tasks under their
 * notification id, while chat tasks are only counted. After a network error, a task waits on lock
 * until the connectivity receiver reports a connection. stopService runs once no task of either
 * kind remains, cancelling tasks and releasing the wake and Wi-Fi locks.
 */
package ru.pelraro.my.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.android.volley.MyWorldResponseError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.client.HttpResponseException;
import org.json.JSONException;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.MyWorldResponseParser;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Message;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.service.comet.CometService;
import ru.pelraro.my.util.ConnectionUtils;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UpdateableContent;

public class UploadService extends Service {

    /**
     * Carries the local message row id together with the failure cause, so markMessageError can
     * find the row to mark or delete.
     */
    public class MessageSendException extends Exception {

        private static final long serialVersionUID = -402364387229116743L;
        private long messageId;

        public MessageSendException(long messageId, Throwable cause) {
            super(cause);
            this.messageId = messageId;
        }

        public long getMessageId() {
            return messageId;
        }
    }
    public static final String TAG = "UploadService";
    public static final String CANCEL_POSTING_ID = "cancel_posting_id";
    private static final String LOCK_TAG = "my_world_upload_lock";
    /**
     * Values of the "uploader_type" extra read in onStartCommand; an intent without that extra
     * counts as TYPE_MULTIPOST_PHOTOS.
     */
    public static final int TYPE_MULTIPOST_PHOTOS = 1;
    public static final int TYPE_CHAT_PHOTOS = 2;
    public static final int TYPE_ALBUM_PHOTOS = 3;
    public static final int CANCEL_UPLOAD = 2;
    /**
     * Upload notification ids start here, so they never clash with id 0, which onPostExecute uses
     * for the last task's result.
     */
    private static final int FIRST_NOTIFICATION_ID = 1000;

    /**
     * Multipost and album tasks keyed by notification id; the same id travels in the cancel
     * intent, which is how cancelUploadTask finds the task.
     */
    private Map<Integer, PhotoTask> tasks = new TreeMap<Integer, PhotoTask>();
    /**
     * Written under lock by the connectivity receiver; upload tasks wait on lock until it turns
     * true.
     */
    private Boolean isConnected = false;
    private Object lock = new Object();
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    private NotificationManager notifManager;
    /**
     * Id for the next task: onStartCommand hands it to newNotification and startTask, then
     * increments it for every start intent, chat ones included. Example: the first upload gets
     * 1000, the next 1001.
     */
    private int lastNotifId = FIRST_NOTIFICATION_ID;
    /**
     * Number of chat tasks still running. Chat tasks are not kept in tasks.
     */
    private int chatTaskCount = 0;

    /**
     * Keeps isConnected current while uploads run; registered in onStartCommand and unregistered
     * in stopService.
     */
    private BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // EXTRA_NO_CONNECTIVITY is true only when no network is left, so a broadcast without
            // it reads as connected.
            boolean connectedUpdate = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            DebugLog.d(TAG, "Connection state updated: " + connectedUpdate);
            synchronized (lock) {
                isConnected = connectedUpdate;
                // notifyAll rather than notify, because several tasks can be waiting at once and
                // each rechecks isConnected in its own loop.
                lock.notifyAll();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logOnCreate(TAG);
        notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Stays START_NOT_STICKY unless a start intent below actually launches a task.
        int startMode = START_NOT_STICKY; // At the moment there is no options to restart killed service
        synchronized (isConnected) {
            isConnected = ConnectionUtils.isConnected();
        }
        // A null intent, or one without extras, starts nothing; the cancel intent always carries
        // CANCEL_POSTING_ID, so it passes this check.
        if (intent != null && intent.getExtras() != null) {
            if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_DELETE)) {
                // -1 means the id extra was missing, so nothing is cancelled.
                int id = intent.getIntExtra(CANCEL_POSTING_ID, -1);
                if (id != -1) {
                    cancelUploadTask(id);
                }

            } else {
                DebugLog.d(TAG, "Upload intent received " + intent);
                NotificationCompat.Builder builder = null;
                int type = intent.getIntExtra("uploader_type", TYPE_MULTIPOST_PHOTOS);
                switch (type) {
                    case TYPE_MULTIPOST_PHOTOS:
                    case TYPE_ALBUM_PHOTOS:
                        // Multipost and album uploads get a progress notification with a cancel
                        // action; chat uploads keep builder null and show no notification.
                        boolean needCancel = true;
                        builder = newNotification(needCancel);
                        // Only the first running upload puts the service in the foreground, under
                        // its own notification id; later tasks post theirs through
                        // updateNotification.
                        if (tasks.isEmpty()) { // First task starting
                            DebugLog.d(TAG, "UploadService starting for " + lastNotifId);
                            startForeground(lastNotifId, builder.build());
                        }
                        break;
                }
                // builder was created with the current lastNotifId, so the cancel action and the
                // task share one id; the increment must come after both use it.
                startTask(type, lastNotifId, intent, builder);
                lastNotifId++;
                // Registered on every start intent. An unknown type has already thrown in
                // startTask, so neither the receiver nor the locks are taken for it.
                registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                lockSystemLocks(true);
                startMode = START_STICKY;
            }
        } else {
            DebugLog.e(TAG, "Upload intent is NULL!");
            // Nothing to run, so the service ends at once.
            stopSelf();
        }
        return startMode;
    }

    @Override
    public void onDestroy() {
        DebugLog.logOnDestroy(TAG);
        super.onDestroy();
    }

    /**
     * Ends all uploads: unregisters the receiver (the IllegalArgumentException means it was not
     * registered), removes the foreground notification, cancels and forgets every task in tasks,
     * releases the locks and stops. Chat tasks are not in tasks, so both callers check
     * chatTaskCount before calling this.
     */
    private void stopService() {

        DebugLog.d(TAG, "Stop Service");
        try {
            unregisterReceiver(mConnectivityReceiver);
        } catch (IllegalArgumentException exp) {
            DebugLog.w(TAG, "Receiver unregistered while trying to unregister it");
        }
        stopForeground(true);
        for (Integer id : tasks.keySet()) {
            tasks.get(id).cancel(true);
        }
        tasks.clear();
        lockSystemLocks(false); // when service stops it always unlock
        stopSelf();
    }

    /**
     * Cancels the task, removes its notification and drops it from tasks. An id with no task, such
     * as one already finished, changes nothing here but still lets the service stop when nothing
     * else runs.
     */
    private void cancelUploadTask(int id) {

        DebugLog.d(TAG, "Cancelling upload #" + id);
        if (tasks.get(id) != null) {
            tasks.get(id).cancel(true);
            notifManager.cancel(id);
            tasks.remove(id);
        }
        if (tasks.isEmpty() && chatTaskCount == 0) {
            stopService();
        }
    }

    private void updateNotification(int id, Notification notification) {
        notifManager.notify(id, notification);
    }

    /**
     * Reads the photo list and the type-specific extras ("text", "album_id", "user_id") and starts
     * one task in parallel. Multipost and album tasks go into tasks under id, while chat tasks
     * raise chatTaskCount, which their onPostExecute lowers again.
     */
    private void startTask(int type, int id, Intent intent, NotificationCompat.Builder builder) {

        // photos list functionality is reused for albums and multipost
        Bundle data = intent.getExtras();
        ArrayList<Uri> uris;
        PhotoTask photoTask;
        switch (type) {
            case TYPE_MULTIPOST_PHOTOS:
                uris = data.getParcelableArrayList("photos_list");
                String message = data.getString("text");
                photoTask = new PhotoTask(id, uris, message, builder);
                tasks.put(id, photoTask);
                photoTask.executeParallel();
                break;

            case TYPE_ALBUM_PHOTOS:
                uris = data.getParcelableArrayList("photos_list");
                String album_id = data.getString("album_id");
                AlbumPhotosTask albumPhotoTask = new AlbumPhotosTask(id, uris, null, builder, album_id);
                tasks.put(id, albumPhotoTask);
                albumPhotoTask.executeParallel();
                break;
            case TYPE_CHAT_PHOTOS:
                ArrayList<PhotoInfo> photos = data.getParcelableArrayList("photos_list");
                String uid2 = data.getString("user_id");
                AsyncTask<Void, Void, Void> dialogTask;
                // The first photo's isLocal picks the task for the whole list: local files are
                // uploaded, anything else is copied on the server.
                if (photos.get(0).isLocal) {
                    dialogTask = new ChatLocalPhotoTask(photos, uid2);
                } else {
                    dialogTask = new ChatAlbumPhotoTask(photos, uid2);
                }
                chatTaskCount++;
                dialogTask.executeParallel();
                break;
            default:
                // Thrown before onStartCommand registers the receiver or takes the locks.
                throw new IllegalArgumentException("Invalid uploader type");

        }
    }

    /**
     * Builds the common notification; with needCancel it adds a cancel action whose service intent
     * carries lastNotifId, so it must be called before lastNotifId is incremented.
     */
    private NotificationCompat.Builder newNotification(boolean needCancel) {

        NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);

        notifBuilder.setContentTitle(getString(R.string.upload_to_my_world))
                .setSmallIcon(R.drawable.ic_upload)
                .setOngoing(false)
                .setAutoCancel(false);


        notifBuilder.setStyle(new NotificationCompat.BigTextStyle());

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        notifBuilder.setContentIntent(pendingIntent);
        if (needCancel) {
            Intent intentDismiss = new Intent(this, UploadService.class);
            intentDismiss.setAction(Intent.ACTION_DELETE);
            intentDismiss.putExtra(CANCEL_POSTING_ID, lastNotifId); // store id for cancel
            // lastNotifId as the request code keeps each task's PendingIntent distinct, so every
            // cancel button carries its own id.
            PendingIntent piDismiss = PendingIntent.getService(this, lastNotifId, intentDismiss, PendingIntent.FLAG_ONE_SHOT);
            notifBuilder.addAction(R.drawable.ic_notif_cancel, getString(R.string.cancel), piDismiss);
        }
        return notifBuilder;
    }

    /**
     * Prevents CPU sleeping and WiFi switching off
     *
     * @param toWake
     */
    @SuppressLint("Wakelock")
    private void lockSystemLocks(boolean toWake) {

        DebugLog.d(TAG, "Locks locked: " + toWake);
        // Acquire only when not yet held: both locks are reference counted by default, so a second
        // acquire would need a second release, and stopService releases only once.
        if (toWake) {
            // Locks are created on the first upload and reused afterwards.
            if (wakeLock == null || wifiLock == null) {
                createLocks();
            }
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
            }
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } else if (!toWake) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void createLocks() {

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; WIFI_MODE_FULL keeps
        // Wi-Fi active during uploads.
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_TAG + "_cpu");

        WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, LOCK_TAG + "_wifi");
    }

    /**
     * Uploads a queue of photos one at a time, then sends a single multipost with all their pids,
     * showing progress in notification id. Subclasses change the upload target through
     * sendUploadingRequest and the progress share through getPhotosSummaryPercent.
     */
    public class PhotoTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Pause before retrying after a network error, in milliseconds.
         */
        private static final int UPLOAD_ERROR_DELAY_MS = 10000;
        protected final int id;
        /**
         * Photos still to upload; a photo whose upload hit a network error is put back at the
         * tail.
         */
        protected LinkedBlockingQueue<Uri> mediaQueue = new LinkedBlockingQueue<Uri>();
        protected NotificationCompat.Builder builder;
        private String text;
        /**
         * Count at creation and the denominator for progress; photos put back into the queue do
         * not change it.
         */
        private final int totalCount;

        public PhotoTask(int id, ArrayList<Uri> uris, String text, NotificationCompat.Builder builder) {
            this.mediaQueue.addAll(uris);
            this.totalCount = uris.size();
            this.text = text;
            this.builder = builder;
            this.id = id;
        }

        @Override
        protected void onPreExecute() {
            // Starts at 0 of 100; the content text is the caption if there is one, otherwise the
            // photo count followed by its plural word.
            builder.setProgress(100, 0, false);
            if (TextUtils.isEmpty(text)) {
                int quantity = mediaQueue.size();
                String photosQuantity = PluralsHelper.getInstance().getPluralResources()
                        .getQuantityString(R.plurals.photos_generic, quantity, quantity);
                builder.setContentText(quantity + photosQuantity);
            } else {
                builder.setContentText(text);
            }
            updateNotification(id, builder.build());
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Returns false on interruption and on any other error, including the
            // IllegalStateException that uploadPhoto throws for non-network failures.
            // sendMultipost runs only once the queue is empty, and since network errors requeue,
            // that means every photo was uploaded.
            Boolean loopResult = false;
            try {
                final ArrayList<PhotoInfo> uploadedPhotos = new ArrayList<PhotoInfo>();
                while (!mediaQueue.isEmpty()) {
                    uploadPhoto(uploadedPhotos);
                }
                loopResult = sendMultipost(uploadedPhotos);
            } catch (InterruptedException e) {
                DebugLog.d(TAG, "Upload task " + id + " interrupted");
            } catch (Exception e) {
                DebugLog.e(TAG, "Unrecoverable error", e);
            }
            return loopResult;
        }

        /**
         * Returns the error and the JSON reply as a pair; uploadPhoto checks both.
         */
        protected Pair<Exception, String> sendUploadingRequest(Uri uri) {

            Pair<Exception, String> result = MyWorldServerManager.getInstance().photosUploadFile(
                    "_publisher",
                    ImageUtils.getImagePath(MyWorldApp.getInstance(), uri),
                    null,
                    null,
                    5,
                    null,
                    true
            );
            return result;
        }

        /**
         * Share of the bar filled by the photo uploads; the rest is reached when the multipost
         * succeeds.
         */
        protected int getPhotosSummaryPercent() {

            return 70;
        }

        /**
         * Takes one uri, uploads it, parses the reply into a PhotoInfo and publishes progress.
         * Example with totalCount 4 and a share of 70: after the first success 3 remain, so 70 -
         * 70 * 3/4 = 17.5, cast to 17; after the last one, 0 remain, giving 70.
         */
        protected void uploadPhoto(ArrayList<PhotoInfo> uploadedPhotos) throws InterruptedException {

            // The ratio below is remaining photos over the count queued when the task was created.
            int initialSize = totalCount;
            Uri uri = mediaQueue.take();
            Pair<Exception, String> result = sendUploadingRequest(uri);
            Exception e = result.first;
            String myJson = result.second;
            if ((e == null) && !TextUtils.isEmpty(myJson)) {
                try {
                    MyWorldResponseParser parser = new MyWorldResponseParserImpl();
                    PhotoInfo uploaded = (PhotoInfo) parser.parseResult(myJson, RequestType.UPLOAD_PHOTO_FILE, null);
                    uploadedPhotos.add(uploaded);
                    int summaryPercent = getPhotosSummaryPercent();
                    int percent = (int) (summaryPercent - summaryPercent * ((float)(mediaQueue.size()) / initialSize));
                    publishProgress(percent);
                } catch (Exception exp) {
                    e = exp;
                }
            }

            // No exception with an empty reply also lands here; because null is not an
            // IOException, it fails the task.
            if (e != null || TextUtils.isEmpty(result.second)) {
                // Sleep after error in order to do not overload media with requests
                DebugLog.e(TAG, "Upload photo error, sleeping...", e);
                if (!(e instanceof IOException)) {
                    // Only network errors are retried. Any other error ends the task as failed.
                    throw new IllegalStateException("Upload photo failed", e);
                }
                // put on this unbounded queue does not block, and the photo is retried after the
                // ones already waiting.
                mediaQueue.put(uri);
                // If the thread is interrupted, sleep and wait throw InterruptedException, which
                // doInBackground turns into false.
                Thread.sleep(UPLOAD_ERROR_DELAY_MS);
                synchronized(lock) {
                    // Network errors block until the receiver reports a connection.
                    if (e instanceof IOException) {
                        while (!isConnected) {
                            lock.wait();
                        }
                    }
                }
            }
        }

        /**
         * Sends the pids of all uploaded photos with the user id and caption. Returns true when no
         * exception came back: a parsed reply also moves the bar to 100, while an empty reply with
         * no exception returns true but leaves the bar where it was.
         */
        private boolean sendMultipost(List<PhotoInfo> uploaded) {
            boolean success = false;
            // collect pids
            List<String> uploadedPids = new ArrayList<String>();
            for(PhotoInfo photo : uploaded) {
                uploadedPids.add(photo.pid);
            }
            Pair<Exception, String> result = MyWorldServerManager.getInstance().multipostSend(
                    PrefUtils.getUid(),
                    text,
                    uploadedPids);
            Exception e = result.first;
            String myJson = result.second;
            if ((e == null) && !TextUtils.isEmpty(myJson)) {
                MyWorldResponseParser parser = new MyWorldResponseParserImpl();
                try {
                    parser.parseResult(myJson, RequestType.MULTIPOST_SEND, null);
                    publishProgress(100);
                } catch (JSONException e1) {
                    e = e1;
                }
            }

            if (e != null) {
                DebugLog.e(TAG, "send.multipost error", e);
            } else {
                success = true;
            }
            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Reposts the same builder under id, so the new progress replaces the task's existing
            // notification.
            int percent = progress[0];
            builder.setProgress(100, percent, false);
            updateNotification(id, builder.build());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A fresh builder without the cancel action, since the finished upload can no longer
            // be cancelled.
            builder = newNotification(false);
            if (result) {
                builder.setContentTitle(getString(R.string.upload_success_title));
                builder.setContentText(getString(R.string.upload_success_text));
                builder.setSmallIcon(R.drawable.ic_upload_success);
            } else {
                builder.setContentTitle(getString(R.string.upload_fail_title));
                builder.setContentText(getString(R.string.upload_fail_text));
                builder.setSmallIcon(R.drawable.ic_upload_failed);
            }

            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

            builder.setOngoing(false);
            builder.setAutoCancel(true);
            // Removed before the check, so this task no longer counts as running.
            tasks.remove(id);
            if (!tasks.isEmpty()) {
                updateNotification(id, builder.build());
            } else {
                // For the last task, the result goes under id 0: stopService then calls
                // stopForeground(true), which removes the foreground notification, and that
                // notification's id may be this task's own.
                updateNotification(0, builder.build());
                // A running chat upload keeps the service alive even when tasks is empty.
                if (chatTaskCount == 0) {
                    stopService();
                }
            }
        }
    }

    /**
     * Uploads photos into an album with no multipost afterwards, so the uploads fill the whole
     * bar; success text differs for one photo and for several.
     */
    public class AlbumPhotosTask extends PhotoTask {

        private String albumId;
        private boolean isSinglePhoto;

        public AlbumPhotosTask(int id, ArrayList<Uri> uris, String text, NotificationCompat.Builder builder, String albumId) {
            super(id, uris, text, builder);
            // An empty or missing album_id uploads into "_myphoto".
            if (TextUtils.isEmpty(albumId)) {
                this.albumId = "_myphoto";
            } else {
                this.albumId = albumId;
            }
            // Decided by the count at creation. startTask passes null text, so onPreExecute shows
            // the photo count.
            if (uris.size() > 1) {
                isSinglePhoto = false;
            } else {
                isSinglePhoto = true;
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean loopResult = false;
            try {
                final ArrayList<PhotoInfo> uploadedPhotos = new ArrayList<PhotoInfo>();
                while (!mediaQueue.isEmpty()) {
                    uploadPhoto(uploadedPhotos);
                }
                // Success once every queued photo is uploaded; non-network failures throw out of
                // uploadPhoto and leave this false.
                loopResult = true;
            } catch (InterruptedException e) {
                DebugLog.d(TAG, "Upload task " + id + " interrupted");
            } catch (Exception e) {
                DebugLog.e(TAG, "Unrecoverable error", e);
            }
            return loopResult;
        }


        @Override
        protected Pair<Exception, String> sendUploadingRequest(Uri uri) {

            Pair<Exception, String> result = MyWorldServerManager.getInstance().photosUploadFile(
                    albumId,
                    ImageUtils.getImagePath(MyWorldApp.getInstance(), uri),
                    null,
                    null,
                    5,
                    PrefUtils.getUid(),
                    false);
            return result;
        }

        /**
         * Example with 2 photos: the bar shows 50 after the first upload and 100 after the second.
         */
        @Override
        protected int getPhotosSummaryPercent() {

            return 100;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            builder = newNotification(false);
            if (result) {
                int textId;
                if (isSinglePhoto) {
                    textId = R.string.upload_success_single_photo;
                } else {
                    textId = R.string.upload_success_multiple_photo;
                }
                builder.setContentTitle(getString(R.string.upload_success_title));
                builder.setContentText(getString(textId));
                builder.setSmallIcon(R.drawable.ic_upload_success);
                // Marks photo content as changed, and only on success.
                UpdateableContent.Photo.logUpdate();
            } else {
                builder.setContentTitle(getString(R.string.upload_fail_title));
                builder.setContentText(getString(R.string.upload_fail_text));
                builder.setSmallIcon(R.drawable.ic_upload_failed);
            }

            builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            // Same ending as PhotoTask: the last task's result goes under id 0, and the service
            // stops only when no chat task runs.
            tasks.remove(id);
            if (!tasks.isEmpty()) {
                updateNotification(id, builder.build());
            } else {
                updateNotification(0, builder.build());
                if (chatTaskCount == 0) {
                    stopService();
                }
            }
        }
    }

    /**
     * Uploads local chat photos to "_mydialog" and posts each one as a message to uid2, updating
     * the local message row whose id is the photo's threadId. A failure marks only that photo's
     * message, and the loop goes on with the rest.
     */
    public class ChatLocalPhotoTask extends AsyncTask<Void, Void, Void> {

        /**
         * Message body that refers to the uploaded photo by login, album id, photo id, width and
         * height.
         */
        protected static final String MESSAGE_PHOTO_FORMAT = "<foto author_email=\"%s\" album_url=\"%s\" image_id=\"%s\" width=\"%s\" height=\"%s\">";
        /**
         * Shorter retry pause than the one PhotoTask uses.
         */
        protected static final int UPLOAD_ERROR_DELAY_MS = 5 * 1000;

        protected LinkedBlockingQueue<PhotoInfo> mediaQueue = new LinkedBlockingQueue<PhotoInfo>();
        protected String uid2;
        /**
         * String resource for a toast shown on completion; 0 means none, and a later failure
         * overwrites an earlier one.
         */
        protected int mToastMessageId;

        public ChatLocalPhotoTask(ArrayList<PhotoInfo> uris, String uid) {
            mediaQueue.addAll(uris);
            uid2 = uid;
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!mediaQueue.isEmpty()) {
                try {
                    PhotoInfo photo = null;
                    try {
                        photo = mediaQueue.take();
                    } catch (InterruptedException e) {
                        DebugLog.e(TAG, "Interrupted exception while mediaQueue.take", e);
                        // Nothing was taken, so the loop only checks the queue again.
                        continue;
                    }
                    // threadId holds the local message row id, used to update the row and carried
                    // in MessageSendException.
                    long internalId = Long.parseLong(photo.threadId);
                    try {
                        PhotoInfo uploaded = uploadPhoto(internalId, photo);
                        // null means a network error put the photo back in the queue, so its
                        // message is sent on a later pass.
                        if (uploaded != null) {
                          Uri oldUri = Uri.parse(photo.url);
                          if (photo.isLocal) {
                              String oldUrl =ImageUtils.getImagePath(getApplicationContext(), oldUri);
                              sendPhotoMessage(internalId, uploaded, oldUrl);
                          } else {
                              sendPhotoMessage(internalId, uploaded, null);
                          }
                        }
                    } catch (InterruptedException e) {
                        // An interruption while retrying counts as a failed send for this message
                        // only; the loop continues with the next photo.
                        throw new MessageSendException(internalId, e);
                    }
                } catch (MessageSendException e) {
                    markMessageError(e);
                }
            }
            return null;
        }

        /**
         * Access denied deletes the message row and sets a toast; rate limit only sets a toast. In
         * every other case, and when the delete removed no row, the row's state becomes SendError.
         */
        protected void markMessageError(MessageSendException e) {
            final ContentValues updateContent = new ContentValues();
            long messageId = e.getMessageId();
            final Uri messageUri = ContentUris.withAppendedId(MyContract.Message.CONTENT_URI, messageId);
            DebugLog.e(TAG, "Send photo message error id: " + messageId, e);
            Throwable cause = e.getCause();
            boolean deleted = false;
            if (cause != null && cause instanceof HttpResponseException) {
                int statusCode = ((HttpResponseException) cause).getStatusCode();
                Context context = MyWorldApp.getInstance();
                switch (statusCode) {
                    case MyWorldResponseError.ACCESS_DENIED :
                        mToastMessageId = R.string.chat_error_access_denied;
                        // delete returns the number of rows removed, so 0 falls through to the
                        // SendError update.
                        deleted = context.getContentResolver().delete(messageUri, null/* get by id */, null/* get by id */) > 0;
                        break;
                    case MyWorldResponseError.RATE_LIMIT:
                        mToastMessageId = R.string.chat_error_rate_limit;
                        break;
                }
            }

            if (!deleted) {
                updateContent.put("state", Message.State.SendError.ordinal());
                MyWorldApp.getInstance().getContentResolver().update(messageUri, updateContent, null, null);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Resource ids are positive, so 0 means no toast was set.
            if (mToastMessageId > 0) {
                Toast.makeText(MyWorldApp.getInstance(), mToastMessageId, Toast.LENGTH_SHORT).show();
            }
            chatTaskCount--;
            // Chat tasks are not kept in tasks but are counted in chatTaskCount, so this stops the
            // service only when no other upload is running.
            if (tasks.isEmpty() && chatTaskCount == 0) {
                stopService();
            }
        }

        /**
         * Posts the photo tag as a message to uid2 and, when the reply parses, writes the server's
         * id, numeric id, time, text and Sent state into the local row. A request error or bad
         * JSON throws MessageSendException.
         */
        protected void sendPhotoMessage(long internalId, PhotoInfo photo, String oldUrl) throws MessageSendException {
            String tag = String.format(MESSAGE_PHOTO_FORMAT,
                    PrefUtils.getLogin(),
                    photo.aid,
                    photo.pid,
                    photo.width,
                    photo.height);
            // The semaphore from CometService serializes message posts with it; it is released
            // before any throw, so a failed post does not keep it held.
            CometService.getMessagePostSemaphore().acquireUninterruptibly();
            Pair<Exception, String> result = MyWorldServerManager.getInstance().syncMessagesPost(uid2, tag);
            Exception e = result.first;
            String myJson = result.second;
            if ((e == null)) {
                MyWorldResponseParser parser = new MyWorldResponseParserImpl();
                try {
                    final Message msg = (Message) parser.parseResult(myJson, RequestType.POST_MESSAGE, null);
                    final ContentValues updateContent = new ContentValues();
                    updateContent.put("id", msg.id);
                    updateContent.put("numeric_id", msg.numericId);
                    updateContent.put("time", msg.time);
                    updateContent.put("text", msg.text);
                    updateContent.put("state", Message.State.Sent.ordinal());
                    final Uri messageUri = ContentUris.withAppendedId(MyContract.Message.CONTENT_URI, internalId);
                    MyWorldApp.getInstance().getContentResolver().update(messageUri, updateContent, null, null);
                } catch (JSONException jsonExp) {
                    e = jsonExp;
                }
            }
            CometService.getMessagePostSemaphore().release();
            if (e != null) {
                throw new MessageSendException(internalId, e);
            }
        }

        /**
         * Uploads one photo to "_mydialog" for uid2 and returns the parsed PhotoInfo. After a
         * network error it requeues the photo and returns null, only once a connection is
         * reported. Any other error, or an empty reply with no exception (cause null), throws
         * MessageSendException.
         */
        private PhotoInfo uploadPhoto(long messageId, PhotoInfo photo) throws MessageSendException,
                InterruptedException {

            PhotoInfo result = null;
            Uri uri = Uri.parse(photo.url);
            DebugLog.v(TAG, "Service uploads photo: " + photo.url);
            Pair<Exception, String> loc = MyWorldServerManager.getInstance().photosUploadFile(
                    "_mydialog",
                    ImageUtils.getImagePath(MyWorldApp.getInstance(), uri),
                    null,
                    null,
                    5,
                    uid2,
                    true
            );
            Exception e = loc.first;
            String myJson = loc.second;
            if (e == null) {
                try {
                    if (!TextUtils.isEmpty(myJson)) {
                        MyWorldResponseParser parser = new MyWorldResponseParserImpl();
                        result = (PhotoInfo) parser.parseResult(myJson, RequestType.UPLOAD_PHOTO_FILE, null);
                    }
                } catch (Exception exp) {
                    e = exp;
                }
            }
            if (e != null || TextUtils.isEmpty(myJson)) {
                // Sleep after error in order to do not overload media with requests
                DebugLog.e(TAG, "Upload photo error", e);
                if (e instanceof IOException) {
                    // Postpone uploading until network connection appears
                    mediaQueue.put(photo);
                    Thread.sleep(UPLOAD_ERROR_DELAY_MS);
                    synchronized(lock) {
                        while (!isConnected) {
                            lock.wait();
                        }
                    }
                } else {
                    throw new MessageSendException(messageId, e);
                }
            }
            return result;
        }
    }

    /**
     * For photos already on the server: each one is copied for uid2, then the copy is posted.
     * Unlike the local task, no error is retried, so each failure marks its message.
     */
    public class ChatAlbumPhotoTask extends ChatLocalPhotoTask {

        public ChatAlbumPhotoTask(ArrayList<PhotoInfo> uris, String uid) {
            super(uris, uid);
        }

        @Override
        protected Void doInBackground(Void... params) {
            while (!mediaQueue.isEmpty()) {
                try {
                    PhotoInfo photo = null;
                    try {
                        photo = mediaQueue.take();
                    } catch (InterruptedException e) {
                        DebugLog.e(TAG, "Interrupted exception while mediaQueue.take", e);
                        continue;
                    }
                    long internalId = Long.parseLong(photo.threadId);
                    // movePhoto must run first, because it swaps info.pid for the copy's pid,
                    // which sendPhotoMessage puts in the tag.
                    movePhoto(internalId, photo);
                    sendPhotoMessage(internalId, photo, null);
                } catch (MessageSendException e) {
                    markMessageError(e);
                }
            }
            return null;
        }

        /**
         * Asks the server to copy the photo and stores the returned pid in info; a request or JSON
         * error becomes a MessageSendException for the message.
         */
        private void movePhoto(long internalId, PhotoInfo info) throws MessageSendException {

            Pair<Exception, String> loc = MyWorldServerManager.getInstance().syncPhotosCopy(uid2, info.pid);
            Exception e = loc.first;
            String myJson = loc.second;
            if (e == null) {
                try {
                    String newPid = new MyWorldResponseParserImpl().parseCopyPhotos(myJson);
                    info.pid = newPid;
                } catch (JSONException exp) {
                    e = exp;
                }
            }
            if (e != null) {
                throw new MessageSendException(internalId, e);
            }
        }
    }
}
