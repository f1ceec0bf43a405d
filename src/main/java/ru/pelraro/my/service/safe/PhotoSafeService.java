/*
 * Finds new device images, records each in the app's own photo table and uploads them through a
 * worker thread, then geocodes the uploaded ones that carry coordinates. Start commands in
 * onStartCommand and local broadcasts in mInternalReceiver drive the work. ACTION_INDEX and the
 * MediaStore observer hand image ids to indexBatch, which starts the upload thread and its
 * foreground notification before IndexBatchTask hashes, inserts and queues the photos. A
 * batch_uploaded broadcast ends the foreground state, posts a summary and passes the uploaded
 * photos to the geolocation thread. Worker threads live in fields, are created lazily and are
 * stopped through killThread; ps_kill stops them all and the service.
 */
package ru.pelraro.my.service.safe;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.model.Location;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.model.SafePhoto.SafePhotoState;
import ru.pelraro.my.remote.model.XlogRecord;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.ConnectionAwareService;
import ru.pelraro.my.service.upload.PhotoSafeUploadRequest;
import ru.pelraro.my.util.CompatUtils;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.Utils;

public class PhotoSafeService extends ConnectionAwareService
{
    private static final String TAG = "PhotoSafeService";

    /**
     * Used both for the foreground progress notification and for the final summary, so the summary
     * takes the progress notification's place once stopForeground has removed it.
     */
    public static final int UPLOAD_NOTIF_ID = 100;
    public static final int XLOG_NOTIF_ID = 101;

    public static final String ACTION_START_MONITORING = "start_monitor";
    public static final String ACTION_STOP_MONITORING = "stop_monitor";
    public static final String ACTION_AUTO_UPLOAD_START = "action_auto_start";
    public static final String ACTION_AUTO_UPLOAD_STOP = "action_auto_stop";
    public static final String ACTION_INDEX = "action_index";
    /**
     * Key for the long[] of MediaStore image ids that an ACTION_INDEX start command must carry.
     */
    public static final String EXTRAS_IDS = "ids";

    public static final Uri EXTERNAL_IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    /**
     * getSafePhotoFromMediaStore finds these columns by name, so their order does not matter, but
     * each must be present or getColumnIndexOrThrow throws.
     */
    public static final String[] MEDIA_STORE_PROJECTION = new String[] { MediaStore.Images.Media._ID, Media.DATE_ADDED, Media.DATE_TAKEN, Media.LATITUDE, Media.LONGITUDE, Media.DATA };
    /**
     * IndexBatchTask only tests whether a row with a given sha exists, so these columns are never
     * read.
     */
    public static final String[] SAFE_PROJECTION = new String[] { "_id", "pid", "sha" };

    /**
     * Non-null only while auto-upload is watching the image store; registerContentObserver
     * replaces it and unregisterObservers clears it.
     */
    private ContentObserver mExternalObserver;

    private ContentResolver mResolver;
    /**
     * Null when no upload runs. startUploadTask sets it and onUploadFinished or
     * CancelAllUploadTask clears it; retry_upload, IndexBatchTask and scanPhotosafe use it right
     * after startUploadTask has run.
     */
    private PhotosafeUploadThread mUploadThread;
    private XlogThread mXlogThread;
    private IndexerThread mIndexerThread;
    private GeolocationThread mGeoThread;

    private LocalBroadcastManager mManager;

    /**
     * 1000 ms × 60 × 20 = 1,200,000 ms, which is 20 minutes between scan alarms.
     */
    private static final int SCAN_INTERVAL_MS = 1000 * 60 * 20;

    private static boolean scanWorking = false;

    /**
     * Receives only broadcasts sent through LocalBroadcastManager inside this app, for the actions
     * in the filter built in onCreate; it runs on the main thread.
     */
    public BroadcastReceiver mInternalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("ru.pelraro.my.ps_kill".equals(action))
            {
                // PhotoSafe was switched off: every worker ends and the service stops.
                unregisterObservers();
                killThread(mXlogThread);
                mXlogThread = null;
                killThread(mGeoThread);
                mGeoThread = null;
                // The upload and indexer threads are cancelled on a separate thread, so the
                // receiver returns without waiting for their cancel calls.
                new CancelAllUploadTask().start();
                stopService();
            }
            else if ("ru.pelraro.my.ps_cancel_upload".equals(action))
            {
                ArrayList<SafePhoto> photos = intent.getParcelableArrayListExtra("photos_list");
                // A cancel request that comes while no upload thread exists, or one without a
                // photo list, is ignored.
                if (mUploadThread != null && photos != null)
                    mUploadThread.cancelUpload(photos);
            }
            else if ("ru.pelraro.my.batch_uploaded".equals(action))
            {
                final ArrayList<SafePhoto> uploaded = intent.getParcelableArrayListExtra("photos_list");
                ArrayList<SafePhoto> failed = intent.getParcelableArrayListExtra("failed_photos_list");
                // onUploadFinished releases the system locks taken by startUploadTask and clears
                // mUploadThread, so the next upload request builds a fresh thread.
                onUploadFinished(uploaded.size(), failed);
                // startGeolocationTask can block in wait() until a connection exists, so it runs
                // on its own thread rather than on the main thread.
                new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        startGeolocationTask(uploaded);
                    }
                }).start();
            }
            else if ("ru.pelraro.my.ps_sync_finished".equals(action))
            {
                onSyncFinished();
            }
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        DebugLog.logOnCreate(TAG);

        mManager = LocalBroadcastManager.getInstance(this);
        mResolver = getContentResolver();
        // The filter lists the four actions mInternalReceiver handles; a local broadcast with any
        // other action never reaches it.
        IntentFilter filter = new IntentFilter("ru.pelraro.my.ps_kill");
        filter.addAction("ru.pelraro.my.ps_cancel_upload");
        filter.addAction("ru.pelraro.my.batch_uploaded");
        filter.addAction("ru.pelraro.my.ps_sync_finished");
        mManager.registerReceiver(mInternalReceiver, filter);

        //sheduling autoupload
        if (PrefUtils.isPhotoSafeEnabled() && PrefUtils.getPsAutouploadEnabledDate() > 0)
        {
            // The work is scheduled only on API 24 and above; older devices get no scheduled
            // auto-upload job from here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                PhotoSafeAutoUploader.scheduleWork(getApplicationContext());
            }
        }

        // Starts the chain of scan alarms; each ps_scan command sets the next one while PhotoSafe
        // stays enabled.
        setScanAlarm();
    }

    @Override
    public void onDestroy()
    {
        DebugLog.logOnDestroy(TAG);
        // Pairs with the registration in onCreate, so no broadcast reaches a destroyed service.
        mManager.unregisterReceiver(mInternalReceiver);
        super.stopService(); // the system may stop the service without ps_kill
        super.onDestroy();
    }

    /**
     * ps_kill stops the base class's work and then the service itself. onDestroy calls
     * super.stopService() directly so that stopSelf is not called again on a service that is
     * already being destroyed.
     */
    @Override
    protected void stopService()
    {
        super.stopService();
        stopSelf();
    }

    private void setScanAlarm()
    {
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(this, PhotoSafeService.class);
        intent.setAction("ru.pelraro.my.ps_scan");
        // A fixed request code yields the same PendingIntent on each call, so setting it replaces
        // any earlier scan alarm.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT);
        // RTC does not wake the device, so the alarm fires at the first moment the device is awake
        // 1,200,000 ms after now. Calling again with the same PendingIntent moves the alarm rather
        // than adding another.
        alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + SCAN_INTERVAL_MS, pendingIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // A null intent comes when the system restarts a sticky service; nothing is started then,
        // and the restart itself is not made sticky.
        if (intent == null)
            return START_NOT_STICKY;

        String action = intent.getAction();
        DebugLog.d(TAG, "onStartCommand " + action);

        // Every recognised action returns START_STICKY below, while an unknown non-null action
        // throws IllegalStateException.
        if (action == null)
            return START_NOT_STICKY;

        if (action.equals(ACTION_INDEX))
        {
            Bundle b = intent.getExtras();
            // The extras must hold EXTRAS_IDS; indexBatch counts every id into the upload total
            // before any of them is checked.
            long[] ids = b.getLongArray(EXTRAS_IDS);
            indexBatch(ids);
        }
        else if (action.equals(ACTION_AUTO_UPLOAD_START))
        {
            registerContentObserver(EXTERNAL_IMAGES);
        }
        else if (action.equals(ACTION_AUTO_UPLOAD_STOP))
        {
            unregisterObservers();
        }
        else if (action.equals(ACTION_START_MONITORING))
        {
            // At most one monitoring thread runs at a time; a second start command while a sync
            // runs or the field is set is ignored.
            if (!XlogThread.isSyncInProgress() && mXlogThread == null)
            {
                mXlogThread = new XlogThread(this);
                mXlogThread.start();
                onSyncStarted();
            }
        }
        else if (action.equals(ACTION_STOP_MONITORING))
        {
            // Stops monitoring without interrupt(), so only the thread's cancel() ends its work.
            killThread(mXlogThread, false);
            mXlogThread = null;
        }
        else if (action.equals("ru.pelraro.my.pause_upload"))
        {
            if (mUploadThread != null)
                mUploadThread.pauseUpload(true);
        }
        else if (action.equals("ru.pelraro.my.resume_upload"))
        {
            if (mUploadThread != null)
                mUploadThread.resumeUpload(true);
        }
        else if (action.equals("ru.pelraro.my.retry_upload"))
        {
            ArrayList<SafePhoto> photos = intent.getParcelableArrayListExtra("photos_list");

            DebugLog.v(TAG, "Retry upload received, uploading " + photos.size() + " photos");
            // startUploadTask makes sure a live upload thread exists and adds the retried count to
            // its total before the photos are queued, so addPhotos always has a target.
            startUploadTask(photos.size()); //here incrementing upload total count
            mUploadThread.addPhotos(photos);
        }
        else if (action.equals("ru.pelraro.my.cancel_upload"))
        {
            DebugLog.v(TAG, "Cancel all upload");
            new CancelAllUploadTask().start();
        }
        else if (action.equals("ru.pelraro.my.ps_scan"))
        {
            if (isConnectionValid() && !XlogThread.isSyncInProgress() && (mUploadThread == null || !PhotosafeUploadThread.isUploadInProgress()))
            {
                DebugLog.v(TAG, "PhotoSafe SCAN initiated...");
            }
            // The next alarm is set only while PhotoSafe is enabled, so turning it off ends the
            // chain after the current alarm.
            if (PrefUtils.isPhotoSafeEnabled())
                setScanAlarm();
        }
        else
        {
            throw new IllegalStateException("PhotoSafeService: Invalid start command");
        }
        return START_STICKY;
    }

    /**
     * Watches the device's images: each change sends the new ones the way the picker's upload
     * does, starting with those that came while nothing watched (the auto-upload job starts this
     * on a change). A later start replaces the observer.
     */
    private void registerContentObserver(Uri uri)
    {
        unregisterObservers();
        // The handler on the main looper means onChange, and the MediaStore query in
        // indexNewImages, run on the main thread.
        mExternalObserver = new ContentObserver(new Handler(Looper.getMainLooper()))
        {
            @Override
            public void onChange(boolean selfChange)
            {
                indexNewImages();
            }
        };
        // notifyForDescendants is true, so changes to single image URIs under the collection URI
        // also trigger onChange.
        getContentResolver().registerContentObserver(uri, true, mExternalObserver);
        DebugLog.d(TAG, "External ContentObserver registered");
        indexNewImages();
    }

    /**
     * Images added after auto-upload was turned on and past the last indexed id.
     */
    private void indexNewImages()
    {
        // The first argument filters out images already handled; the second filters out images
        // added before auto-upload was enabled. Ascending _ID order makes the last row the largest
        // id.
        Cursor cur = mResolver.query(EXTERNAL_IMAGES, new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media._ID + " > ? AND " + Media.DATE_ADDED + " > ?",
                new String[] { Long.toString(PrefUtils.getPhotoSafeLastIndexedId()), Long.toString(PrefUtils.getPsAutouploadEnabledDate()) },
                MediaStore.Images.Media._ID + " ASC");
        if (cur == null)
            return;
        long[] ids = new long[cur.getCount()];
        for (int i = 0; cur.moveToNext(); i++)
            ids[i] = cur.getLong(0);
        cur.close();
        if (ids.length > 0)
        {
            // The highest id is saved before indexing starts, so a second onChange that arrives
            // soon after selects only newer rows. For example, with the last id at 120 and new
            // rows 121 and 122, 122 is saved and the next query starts above it.
            PrefUtils.setPhotoSafeLastIndexedId(ids[ids.length - 1]);
            indexBatch(ids);
        }
    }

    /**
     * Safe to call repeatedly: the field is cleared after unregistering, so a second call does
     * nothing.
     */
    private void unregisterObservers()
    {
        if (mExternalObserver != null)
        {
            unregisterObserver(mExternalObserver);
            mExternalObserver = null;
        }
    }

    private void unregisterObserver(ContentObserver o)
    {
        DebugLog.d(TAG, "External ContentObserver unregistered");
        getContentResolver().unregisterContentObserver(o);
    }

    /**
     * The upload thread must exist before startForeground, because its current notification
     * becomes the foreground notification.
     */
    private void onUploadStarted(int totalCount)
    {
        startUploadTask(totalCount);
        startForeground(UPLOAD_NOTIF_ID, mUploadThread.getCurrentNotification());
    }

    /**
     * Reverses onUploadStarted: the locks are released, the thread reference is dropped and the
     * ongoing notification is removed before the summary is posted.
     */
    private void onUploadFinished(int uploaded, ArrayList<SafePhoto> failed)
    {
        lockSystemLocks(false);
        mUploadThread = null;
        stopForeground(true);
        postFinalNotification(uploaded, failed);
    }

    private void postFinalNotification(int uploaded, ArrayList<SafePhoto> failed)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "notification_general");
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        builder.setContentTitle(getString(R.string.photosafe_upload_in_progress))
                .setSmallIcon(R.drawable.ic_noitf_ps_upload);

        MyWorldApp app = MyWorldApp.getInstance();
        if (failed != null && !failed.isEmpty())
        {
            builder.setContentTitle(getString(R.string.photosafe_title));
            // The second number is the batch size. For example, 8 uploaded and 2 failed reports 2
            // failed out of 10.
            builder.setContentText(getString(R.string.photosafe_upload_failed, failed.size(), uploaded + failed.size()));
            builder.setSmallIcon(R.drawable.ic_notif_ps_failed);
            Intent intent = new Intent(app, PhotoSafeService.class);
            intent.setAction("ru.pelraro.my.retry_upload");
            intent.putParcelableArrayListExtra("photos_list", failed);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT;
            // The request code comes from the current time, so each summary gets its own
            // PendingIntent and a later retry list does not overwrite an earlier one's extras
            // through FLAG_UPDATE_CURRENT.
            PendingIntent pendingIntent = PendingIntent.getService(app, (int)System.currentTimeMillis(), intent, flags);

            builder.addAction(R.drawable.ic_notif_retry, getString(R.string.photosafe_upload_retry), pendingIntent);
        }
        else
        {
            builder.setContentTitle(getString(R.string.photosafe_title));
            builder.setContentText(getString(R.string.photosafe_upload_completed, uploaded));
            builder.setSmallIcon(R.drawable.ic_notif_ps_uploaded);
        }

        builder.setProgress(0, 0, false);
        // Vibrates only when push vibration is enabled in the preferences; otherwise it uses the
        // default lights alone.
        builder.setDefaults(PrefUtils.isPushVibrationEnabled() ? NotificationCompat.DEFAULT_VIBRATE : NotificationCompat.DEFAULT_LIGHTS);
        builder.setOngoing(false);
        builder.setAutoCancel(true);

        Intent activityIntent = new Intent(this, MainActivity.class);
        activityIntent.setAction("ru.pelraro.my.show_photosafe");
        PendingIntent pendingActivityIntent = PendingIntent.getActivity(MyWorldApp.getInstance(), (int)System.currentTimeMillis(), activityIntent, PendingIntent.FLAG_UPDATE_CURRENT | CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT);
        builder.setContentIntent(pendingActivityIntent);

        // Posted under UPLOAD_NOTIF_ID, so it replaces any earlier summary from this service.
        manager.notify(UPLOAD_NOTIF_ID, builder.build());
    }

    private void onSyncStarted()
    {
        DebugLog.v(TAG, "PhotoSafe SYNC started");
    }

    private void onSyncFinished()
    {
        DebugLog.v(TAG, "PhotoSafe SYNC finished");
    }

    /**
     * The whole id count is reserved first, which starts the upload thread and the foreground
     * notification at once; IndexBatchTask later subtracts the ids it skips. The task runs off the
     * calling thread, which is the main thread when called from the observer.
     */
    private void indexBatch(long[] ids)
    {
        onUploadStarted(ids.length);
        new IndexBatchTask(ids).start();
    }

    /**
     * For each MediaStore id: read the row, skip missing files and already-known hashes, and
     * insert the rest. Then hand them to the upload thread.
     */
    private class IndexBatchTask extends Thread
    {
        /**
         * MediaStore image ids of the batch, each read as one item URI.
         */
        private long[] mIds;
        public IndexBatchTask(long[] ids) { mIds = ids; }

        @Override
        public void run()
        {
            try
            {
                ArrayList<SafePhoto> toIndex = new ArrayList<>();

                for (long id : mIds)
                {
                    Cursor cur = null;
                    try
                    {
                        Uri itemUri = ContentUris.withAppendedId(EXTERNAL_IMAGES, id);
                        cur = mResolver.query(itemUri, MEDIA_STORE_PROJECTION, null, null, null);

                        // An empty cursor means the id no longer exists in MediaStore, and the id
                        // is skipped without a log entry.
                        boolean res = cur.moveToFirst();
                        if (res)
                        {
                            SafePhoto photo = getSafePhotoFromMediaStore(cur);
                            String url = photo.url;
                            File file = new File(url);
                            if (!file.exists())
                            {
                                DebugLog.w(TAG, "File doesn't exist: " + url);
                                continue;
                            }

                            // calculateSha reads the whole file, so this step's cost grows with
                            // the image size.
                            photo.sha = calculateSha(file);

                            // skip photos already stored in PhotoSafe
                            Cursor cur2 = mResolver.query(MyContract.SafePhoto.CONTENT_URI, SAFE_PROJECTION, "sha=?",
                                    new String[] { photo.sha }, null);
                            // A row with the same SHA-1 hex in any state counts as known. A
                            // duplicate within the same batch is caught too, because each photo is
                            // inserted before the next one is hashed.
                            boolean known = cur2.moveToFirst();
                            cur2.close();
                            if (known)
                            {
                                DebugLog.w(TAG, "DELETE File with SHA: " + photo.sha + " is already in PhotoSafe: " + photo.url);
                                continue;
                            }

                            // addToBase fills photo.dbId, which the upload thread's update and delete
                            // depend on, so it must run before the photo is queued.
                            addToBase(photo);
                            toIndex.add(photo);
                        }
                    }
                    catch (Exception e)
                    {
                        // A photo that cannot be read, hashed or stored is skipped and logged; the
                        // rest of the batch goes on.
                        DebugLog.e(TAG, "Error indexing photo " + id, e);
                    }
                    finally
                    {
                        if (cur != null)
                            cur.close();
                    }
                }

                DebugLog.v(TAG, "ADDED " + toIndex.size() + " photos, starting upload");

                // The upload thread (its notification with pause, resume and cancel) uploads them;
                // photos skipped above leave its total, and with none left it ends at once.
                // Geocoding follows on batch_uploaded.
                mUploadThread.decrementTotalCount(mIds.length - toIndex.size());
                // Example: with 10 ids of which 3 were missing or already known, the total goes
                // from 10 down to 7 and 7 photos are queued. If all 10 were skipped, the thread is
                // killed instead of being handed an empty list.
                if (toIndex.isEmpty())
                    killThread(mUploadThread);
                else
                    mUploadThread.addPhotos(toIndex);
            }
            catch (Exception e)
            {
                // An exception while handing the batch to the upload thread is only logged.
                DebugLog.e(TAG, "Error in index task thread ", e);
            }
        }
    }

    /**
     * Defaults to interrupting the thread as well, so a thread blocked in a wait or sleep wakes
     * up.
     */
    private void killThread(PhotoSafeThread t)
    {
        killThread(t, true);
    }

    /**
     * A null thread is ignored. interrupt() comes before cancel() when requested, and callers
     * clear their field afterwards.
     */
    private void killThread(PhotoSafeThread t, boolean callInterrupt)
    {
        if (t != null)
        {
            DebugLog.d(TAG, "Killing thread: " + t.getName() + " forced: " + callInterrupt);
            if (callInterrupt)
            {
                t.interrupt();
            }
            t.cancel();
        }
    }

    /**
     * Inserts the photo's ContentValues and copies the id parsed from the returned row URI into
     * dbId; later updates and deletes find the row by that id.
     */
    private void addToBase(SafePhoto photo)
    {
        DebugLog.v(TAG, "ADDING photo " + photo.localId + " url: " + photo.url);
        Uri uri = mResolver.insert(MyContract.SafePhoto.CONTENT_URI, photo.writeToContentValues());
        long id = ContentUris.parseId(uri);
        photo.dbId = id;
    }

    /**
     * Reuses a live indexer thread. A dead or missing one is replaced, with the photos added
     * before start() so the new thread sees them at once.
     */
    private void startIndexerTask(ArrayList<SafePhoto> photos)
    {
        DebugLog.d(TAG, "Starting indexing for: " + photos.size() + " photos");
        if (mIndexerThread == null || !mIndexerThread.isAlive())
        {
            mIndexerThread = new IndexerThread(this);
            mIndexerThread.addPhotos(photos);
            mIndexerThread.start();
        }
        else
        {
            mIndexerThread.addPhotos(photos);
        }
    }

    private void startGeolocationTask(ArrayList<SafePhoto> photos)
    {
        // Removes entries from the caller's list, which on batch_uploaded is the list read from
        // that broadcast.
        Iterator<SafePhoto> it = photos.iterator();
        while (it.hasNext())
        {
            SafePhoto photo = it.next();
            if (!photo.hasCoords())
            {
                // photos without coords can't be geolocated
                it.remove();
            }
        }

        if (photos.isEmpty())
        {
            return;
        }

        // wait() releases the lock until it is notified; the loop then checks the state again, so
        // a notify that leaves the state at NONE keeps waiting. An interrupt drops the whole
        // batch.
        synchronized (getConnectionLock())
        {
            // wait for connection
            while (getConnectionState() == ConnectionState.NONE)
            {
                try
                {
                    getConnectionLock().wait();
                }
                catch (InterruptedException e)
                {
                    DebugLog.d(TAG, "Waiting on connection interrupted");
                    return;
                }
            }
        }

        DebugLog.d(TAG, "Starting geolocation for: " + photos.size() + " photos");
        // One geolocation thread is created on first use and kept; later batches are added to it.
        if (mGeoThread == null)
        {
            mGeoThread = new GeolocationThread(this);
            mGeoThread.start();
        }
        mGeoThread.addPhotos(photos);
    }

    /**
     * Each call takes the system locks; a single onUploadFinished releases them. A dead thread is
     * replaced, so a finished upload thread is never reused.
     */
    private void startUploadTask(int size)
    {
        lockSystemLocks(true);
        if (mUploadThread == null || !mUploadThread.isAlive())
        {
            mUploadThread = new PhotosafeUploadThread(this);
            mUploadThread.incrementTotalCount(size);
            mUploadThread.start();
        }
        else
        {
            mUploadThread.incrementTotalCount(size);
        }
    }

    @Override
    protected void onConnectionStateChanged(ConnectionState newState)
    {
        super.onConnectionStateChanged(newState);
    }

    /**
     * The cursor must be on a row that has every column in MEDIA_STORE_PROJECTION. The result is
     * in state ADDED, with no sha and no dbId yet.
     */
    private SafePhoto getSafePhotoFromMediaStore(Cursor cur)
    {
        SafePhoto photo = new SafePhoto();
        int indexId = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
        photo.localId = cur.getLong(indexId);

        // Example: a DATE_TAKEN of 1,500,000,000,123 ms becomes 1,500,000,000 seconds; the
        // remaining milliseconds are dropped.
        int indexTime = cur.getColumnIndexOrThrow(Media.DATE_TAKEN);
        photo.creationDate = cur.getLong(indexTime) / 1000; // in milliseconds in MediaStore

        // If we have invalid or empty metadata date we get date when added to Media Collection from Media.DATE_ADDED (seconds)
        if (photo.creationDate == 0)
            photo.creationDate = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));

        int indexLat = cur.getColumnIndexOrThrow(Media.LATITUDE);
        photo.gpsLat = cur.getDouble(indexLat);

        int indexLong = cur.getColumnIndexOrThrow(Media.LONGITUDE);
        photo.gpsLong = cur.getDouble(indexLong);

        int indexPath = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        photo.url = cur.getString(indexPath);

        photo.state = SafePhotoState.ADDED;

        try
        {
            // EXIF coordinates, when the file has them, take the place of the MediaStore latitude
            // and longitude. An unreadable file keeps the MediaStore values.
            ExifInterface exifInterface = new ExifInterface(photo.url);
            double[] coords = exifInterface.getLatLong();
            if (coords != null)
            {
                photo.gpsLat = coords[0];
                photo.gpsLong = coords[1];
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Calendar uses the device's default time zone, so day, month, year and week follow local
        // time.
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(photo.creationDate * 1000);

        // Zero here means both DATE_TAKEN and DATE_ADDED were zero; the date fields then get
        // SafePhoto's null markers.
        if (photo.creationDate != 0)
        {
            photo.day = date.get(Calendar.DAY_OF_MONTH); // 1....31
            photo.month = date.get(Calendar.MONTH); // 0...11
            photo.year = date.get(Calendar.YEAR); // year
            photo.week = date.get(Calendar.WEEK_OF_YEAR);
        }
        else
        {
            photo.day = SafePhoto.DATE_DAY_NULL;
            photo.month = SafePhoto.DATE_MONTH_NULL;
            photo.year = SafePhoto.DATE_YEAR_NULL;
            photo.week = 1970;
        }
        return photo;
    }


    /**
     * Reads every stored photo whose state is not UPLOADED, oldest creation date first, and sorts
     * each into a list by state. It then rechecks metadata, resumes indexing and uploading, and
     * starts geocoding for the matching lists.
     */
    private void scanPhotosafe()
    {
        ArrayList<SafePhoto> added = new ArrayList<>();
        ArrayList<SafePhoto> noMeta = new ArrayList<>();
        ArrayList<SafePhoto> indexed = new ArrayList<>();
        ArrayList<SafePhoto> uploaded = new ArrayList<>();
        int geolocated = 0;
        int brokenUploaded = 0;

        ContentResolver resolver = getContentResolver();
        // The alias keeps _id pointing at safe_photo's own id when "*" brings in other columns.
        Cursor cur = resolver.query(MyContract.SafePhoto.CONTENT_URI, new String[] { "safe_photo._id AS _id", "*" },
                "state != ?", new String[] { Integer.toString(SafePhotoState.UPLOADED.ordinal())}, "creation_date ASC");
        if (cur != null && cur.getCount() != 0)
        {
            cur.moveToFirst();
            do
            {
                SafePhoto photo = new SafePhoto();
                photo.fillFromCursor(cur, null);
                switch (photo.state)
                {
                    case INDEXED:
                        // An INDEXED photo is queued again only when it is local.
                        if (photo.isLocal())
                            indexed.add(photo);
                        break;
                    case UPLOADED:
                        if (photo.hasCoords())
                            uploaded.add(photo);
                        else
                            ++brokenUploaded;
                        break;
                    case GEOLOCATED:
                        ++geolocated;
                        break;
                    case ADDED:
                        added.add(photo);
                        break;
                    case NO_META:
                        noMeta.add(photo);
                        break;
                    default:
                        break;
                }
            }
            while (cur.moveToNext());
        }

        cur.close();

        DebugLog.v(TAG, "SCAN Photosafe statistics: " +noMeta.size() + " NO_META; "+ added.size() + " ADDED; "+  indexed.size() + " INDEXED; "+
                brokenUploaded + " BAD-UPLOADED(not geolocated and no coords); " + uploaded.size() + " UPLOADED(goto geolocation); " + geolocated + " GEOLOCATED(GOOD)");

        // checkMetadata calls XlogThread.updateMetadata and blocks until it returns or fails.
        if (!noMeta.isEmpty())
        {
            checkMetadata(noMeta);
        }

        // One count covers both lists. onUploadStarted runs before either list is used, so
        // mUploadThread exists when the indexed photos are added.
        if (!added.isEmpty() || !indexed.isEmpty())
            onUploadStarted(added.size() + indexed.size());

        if (!added.isEmpty())
        {
            startIndexerTask(added);
        }
        if (!indexed.isEmpty())
        {
            mUploadThread.addPhotos(indexed);
        }
        if (!uploaded.isEmpty())
        {
            startGeolocationTask(uploaded);
        }
    }

    /**
     * Inserts each MediaStore image newer than the saved last id and added after auto-upload was
     * enabled, then hands the new rows to the indexer. Returns true only when at least one image
     * was found.
     */
    private boolean scanMediaStore()
    {
        DebugLog.v(TAG, "SCAN mediastore...");
        long prevLocalId = PrefUtils.getPhotoSafeLastIndexedId();

        // Both values are numbers put straight into the SQL text, so no selection arguments are
        // needed.
        String selection = MediaStore.Images.Media._ID + " > " + prevLocalId + " AND " +
                Media.DATE_ADDED + " > " + PrefUtils.getPsAutouploadEnabledDate();
        Cursor cur = getContentResolver().query(EXTERNAL_IMAGES, MEDIA_STORE_PROJECTION,
                selection, null, MediaStore.Images.Media.DATE_ADDED+" ASC");
        ArrayList<SafePhoto> newPhotos = new ArrayList<>();

        if (cur != null && cur.getCount() > 0)
        {
            cur.moveToFirst();
            do
            {
                SafePhoto photo = getSafePhotoFromMediaStore(cur);
                // The saved id advances row by row, so an exception partway through keeps the rows
                // already inserted from being picked again.
                PrefUtils.setPhotoSafeLastIndexedId(photo.localId);
                DebugLog.d(TAG, "New photo in MediaStore: " + photo);
                addToBase(photo);
                newPhotos.add(photo);
            }
            while (cur.moveToNext());
        }
        if (cur != null)
            cur.close();

        if (!newPhotos.isEmpty())
        {
            // The upload total and the foreground notification are set up before the indexer
            // receives the photos; the two-second sleep blocks the calling thread.
            onUploadStarted(newPhotos.size());
            // short pause before indexing the new photos
            try { Thread.sleep(2000); } catch (InterruptedException ignore) {};
            startIndexerTask(newPhotos);
            return true;
        }

        return false;
    }

    /**
     * Wi-Fi always counts and no connection never does; a mobile connection, fast or slow, counts
     * only when cellular upload is enabled.
     */
    public static boolean isConnectionValid()
    {
        boolean psCellular = PrefUtils.isPsCellularUploadEnabled();
        switch (getConnectionState())
        {
            case MOBILE_SLOW :
            case MOBILE_FAST :
            {
                return psCellular;
            }

            case WIFI :
                return true;
            case NONE :
                return false;
        }
        return false;
    }

    /**
     * Static, and it writes through the application's ContentResolver, so it needs no service
     * instance. Each photo must already have a dbId.
     */
    public static void runGeo(Context c, ArrayList<SafePhoto> photos)
    {
        Geocoder geo = new Geocoder(c);
        for (SafePhoto photo : photos)
        {
            try
            {
                // Geocoder lookups block, so this must run off the main thread. Up to 5 candidate
                // addresses are requested per photo; no match may come as null.
                List<Address> addresses = geo.getFromLocation(photo.gpsLat, photo.gpsLong, 5);
                // With no addresses every name stays empty, and every id falls back to 1 in
                // parseLocation.
                photo.location = parseLocation(addresses != null ? addresses : Collections.<Address>emptyList());
                ContentValues values = new ContentValues();
                values.put("city_id", photo.location.cityId);
                values.put("country_id", photo.location.countryId);
                values.put("region_id", photo.location.regionId);
                values.put("district_id", photo.location.districtId);
                // The in-memory state changes before the update, so the photo object shows
                // GEOLOCATED even if the update matches no row.
                photo.state = SafePhotoState.GEOLOCATED;
                values.put("state", photo.state.ordinal());

                MyWorldApp.getInstance().getContentResolver().update(MyContract.SafePhoto.CONTENT_URI, values, "safe_photo._id=?",
                        new String[] { Long.toString(photo.dbId) });
            }
            catch (IOException e)
            {
                // An IOException from the geocoder skips only this photo, whose row keeps its
                // earlier state.
                DebugLog.d(TAG, "Parse location failed", e);
            }
        }
    }

    /**
     * Builds a country, region, city and district chain from the geocoder results and inserts each
     * level into the app's tables. Each level's returned id becomes the parent id of the next
     * level, and any level without a name gets id 1.
     */
    private static Location parseLocation(List<Address> addresses)
    {
        String country = "";
        String region = "";
        String city = "";
        String district = "";
        String cityBackup = "";
        String thoroughfare = "";
        String habitation = "";
        String streetIndex = "";
        String feature = "";
        // For each field the first non-empty value, taken in address order, wins.
        // TextUtils.isEmpty treats null like an empty string, so a null from one address is filled
        // from the next.
        for (Address addr : addresses)
        {
            if (TextUtils.isEmpty(country))
                country = addr.getCountryName();
            if (TextUtils.isEmpty(region))
                region = addr.getAdminArea();
            if (TextUtils.isEmpty(city))
                city = addr.getLocality();
            if (TextUtils.isEmpty(district))
                district = addr.getSubAdminArea();
            if (TextUtils.isEmpty(cityBackup))
                cityBackup = addr.getSubLocality();
            if (TextUtils.isEmpty(thoroughfare))
                thoroughfare = addr.getThoroughfare();
            if (TextUtils.isEmpty(habitation))
                habitation = addr.getSubThoroughfare();
            if (TextUtils.isEmpty(streetIndex))
                streetIndex = addr.getPostalCode();
        }

        // City falls back to the sub-locality. Feature is the first feature name that starts with
        // none of the other parts and contains '|' past its first character.
        for (Address addr : addresses)
        {
            String locationName = addr.getFeatureName();
            if (TextUtils.isEmpty(city))
                city = cityBackup;

            // FeatureName must not just repeat one of the other address parts
            if (TextUtils.isEmpty(feature) && locationName != null
                    && (TextUtils.isEmpty(streetIndex) || !locationName.startsWith(streetIndex))
                    && (TextUtils.isEmpty(country) || !locationName.startsWith(country))
                    && (TextUtils.isEmpty(region) || !locationName.startsWith(region))
                    && (TextUtils.isEmpty(city) || !locationName.startsWith(city))
                    && (TextUtils.isEmpty(district) || !locationName.startsWith(district))
                    && (TextUtils.isEmpty(thoroughfare) || !locationName.startsWith(thoroughfare))
                    && (TextUtils.isEmpty(habitation) || !locationName.startsWith(habitation)))
            {
                // Example: in "Park Gate |x" the '|' is at index 10, and substring(0, 9) gives
                // "Park Gate", dropping the character just before the bar.
                int indexOfLine = locationName.indexOf('|');
                if (indexOfLine > 0)
                    feature = locationName.substring(0, indexOfLine - 1);
            }
        }

        // If no feature name qualified, the street name is used, and the house part only when the
        // street is empty.
        if (TextUtils.isEmpty(feature))
        {
            // feature name unavailable. use backup street value
            if (!TextUtils.isEmpty(thoroughfare))
                feature = thoroughfare;
            else
                feature = habitation;
        }

        if (!TextUtils.isEmpty(feature))
        {
            // a non-empty feature replaces the district
            district = feature;
        }

        // Still empty after every fallback: the last address's feature name is used, which may
        // itself be null.
        if (TextUtils.isEmpty(district) && !addresses.isEmpty())
            district = addresses.get(addresses.size() - 1).getFeatureName();

        DebugLog.v(TAG, "GEOLOCATION RESULT: country: " + country + " region: " + region + " city: " + city + " district: " + district);
        Location location = new Location();
        ContentResolver resolver = MyWorldApp.getInstance().getContentResolver();
        if (!TextUtils.isEmpty(country))
        {
            ContentValues cv = new ContentValues();
            cv.put("country_name", country);
            Uri uri = resolver.insert(MyContract.Country.CONTENT_URI, cv);
            // The new row's id is the last segment of the URI the insert returns.
            location.countryId = Long.parseLong(uri.getLastPathSegment());
        }
        else
        {
            location.countryId = 1;
        }

        if (!TextUtils.isEmpty(region))
        {
            ContentValues cv = new ContentValues();
            cv.put("country_id", location.countryId);
            cv.put("region_name", region);
            Uri uri = resolver.insert(MyContract.Region.CONTENT_URI, cv);
            location.regionId = Long.parseLong(uri.getLastPathSegment());
        }
        else
        {
            location.regionId = 1;
        }

        if (!TextUtils.isEmpty(city))
        {
            ContentValues cv = new ContentValues();
            cv.put("region_id", location.regionId);
            cv.put("city_name", city);
            Uri uri = resolver.insert(MyContract.City.CONTENT_URI, cv);
            location.cityId = Long.parseLong(uri.getLastPathSegment());
        }
        else
        {
            location.cityId = 1;
        }

        if (!TextUtils.isEmpty(district))
        {
            ContentValues cv = new ContentValues();
            cv.put("city_id", location.cityId);
            cv.put("district_name", district);
            Uri uri = resolver.insert(MyContract.District.CONTENT_URI, cv);
            location.districtId = Long.parseLong(uri.getLastPathSegment());
        }
        else
        {
            location.districtId = 1;
        }

        return location;
    }

    /**
     * Sends each photo's pid, parsed as a long, with its sha to XlogThread.updateMetadata in a
     * single request. Failures are only logged, so the photos keep their NO_META state until the
     * next call.
     */
    private void checkMetadata(ArrayList<SafePhoto> photos)
    {
        ArrayList<XlogRecord> recheckList = new ArrayList<>();
        DebugLog.v(TAG, "Running metadata recheck request for: " + photos.size() + " photos");

        for (SafePhoto photo : photos)
        {
            XlogRecord r = new XlogRecord();
            r.pid = Long.parseLong(photo.pid);
            r.sha = photo.sha;
            recheckList.add(r);
        }

        try
        {
            XlogThread.updateMetadata(recheckList);
        }
        catch (VolleyError e)
        {
            // A VolleyError may come without a network response, and then an empty body is logged;
            // a present body is decoded with the platform default charset.
            String data = e.networkResponse != null ? new String(e.networkResponse.data) : "";
            DebugLog.e(TAG, "Metadata request error" + data, e);
        }
        catch (JSONException e)
        {
            DebugLog.e(TAG, "Metadata result parse error", e);
        }
    }

    /**
     * Cancels the pending uploads first, then cancels and kills the indexer, and kills the upload
     * thread last, clearing each field so later commands create new threads. Any exception is
     * logged and ends the task.
     */
    private class CancelAllUploadTask extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                if (mUploadThread != null)
                    mUploadThread.cancelAllUpload();

                if (mIndexerThread != null)
                {
                    mIndexerThread.cancelAllIndex();
                    killThread(mIndexerThread);
                    mIndexerThread = null;
                }

                killThread(mUploadThread);
                mUploadThread = null;
            }
            catch (Exception e)
            {
                DebugLog.e(TAG, "Error in cancel all thread ", e);
            }
        }
    }

    /**
     * Returns the SHA-1 digest of the whole file as a hex string from Utils.getHexString.
     * IOException and NoSuchAlgorithmException go to the caller; IndexBatchTask logs them and
     * skips the photo.
     */
    public static String calculateSha(File f) throws IOException, NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        InputStream is = new BufferedInputStream(new FileInputStream(f));
        try
        {
            final byte[] buffer = new byte[1024 * 8];
            int read = 0;
            // The file is read in 8,192-byte chunks until read returns -1; a read of zero bytes
            // adds nothing to the digest.
            while ((read = is.read(buffer)) >= 0)
            {
                md.update(buffer, 0, read);
            }
        }
        finally
        {
            is.close();
        }
        return Utils.getHexString(md.digest());
    }

    /**
     * Deletes the app's photo row whose own id matches, the dbId that addToBase stored, not the
     * MediaStore id.
     */
    protected void deletePhoto(long id)
    {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        resolver.delete(MyContract.SafePhoto.CONTENT_URI, "safe_photo._id=?", new String[] { Long.toString(id) });
    }
}
