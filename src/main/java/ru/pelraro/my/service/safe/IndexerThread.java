/*
 * Drains the photo queue on a low-priority thread and indexes each photo. It hashes the file,
 * rejects hashes already stored, fills in the creation date and its calendar parts, reads the
 * image size without decoding pixels, and writes the row in the INDEXED state. A photo that fails
 * any step has its row deleted and triggers a failure broadcast. After each photo, the stored last
 * indexed local id is raised. On Android N and later, upload work is scheduled after every 30
 * indexed photos or when the queue empties.
 */
package ru.pelraro.my.service.safe;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;

public class IndexerThread extends PhotoSafeThread {
    private static final String TAG = "IndexerThread";

    private static final int MAX_BATCH_PHOTOS_COUNT = 30;
    
    private ContentResolver mResolver;

    public IndexerThread(PhotoSafeService service) {
        super(service);

        mResolver = service.getContentResolver();
        setName(TAG);
    }

    @Override
    public void run() {
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        LocalBroadcastManager bc = LocalBroadcastManager.getInstance(MyWorldApp.getInstance());

        List<SafePhoto> updatedPhotos = new ArrayList<SafePhoto>();

        // The thread exits as soon as the queue is empty instead of waiting for more photos.
        while (!mQueue.isEmpty() && !isCanceled) {
            SafePhoto data;
            try {
                data = mQueue.take();
            } catch (InterruptedException e) {
                DebugLog.e(TAG, "Indexer thread interrupted", e);
                return;
            }

            try {
                long startTime = SystemClock.uptimeMillis();

                String path = data.url;
                File f = new File(path);
                if (f.exists()) {
                    data.sha = PhotoSafeService.calculateSha(f);
                } else {
                    throw new IOException("File doesn't exist: " + path);
                }

                Cursor c = mResolver.query(MyContract.SafePhoto.CONTENT_URI, PhotoSafeService.SAFE_PROJECTION, "sha=?",
                        new String[]{data.sha}, null);
                // A matching hash means the same content is already stored; the thrown exception
                // sends the new row down the deletion path below.
                if (c.moveToFirst()) {
                    DebugLog.w(TAG, "DELETE File with SHA: " + data.sha + " is already in PhotoSafe: " + data.url);
                    c.close();
                    throw new Exception("Already in photosafe");
                } else {
                    c.close();
                }

                // photo creation date (millisecs => secs)
                if (0L == data.creationDate) {
                    // Only a zero date is replaced by the file's modification time, so a date
                    // already set on the photo is kept.
                    data.creationDate = f.lastModified() / 1000;
                }
                fillCalendar(data);

                // image height and width
                BitmapFactory.Options o = new BitmapFactory.Options();
                // Bounds-only decoding fills outWidth and outHeight without allocating the bitmap;
                // an undecodable file leaves both at -1.
                o.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, o);
                data.width = o.outWidth;
                data.height = o.outHeight;

                data.state = SafePhoto.SafePhotoState.INDEXED;

                updatedPhotos.add(data);

                ContentValues cv = data.writeToContentValues();
                mResolver.update(MyContract.SafePhoto.CONTENT_URI, cv, "safe_photo._id=?",
                        new String[] {Long.toString(data.dbId)});

                String time = Long.toString(SystemClock.uptimeMillis() - startTime);
                DebugLog.d(TAG, "Indexed id: " + data.dbId + " time: " + time + " Photo: " + data);
            } catch (Exception e) {
                DebugLog.e(TAG, "Photo indexing failed, removing from base", e);
                bc.sendBroadcast(new Intent("ru.pelraro.my.ps_index_failed"));

                // removal from db
                MyWorldApp.getInstance().getContentResolver().delete(MyContract.SafePhoto.CONTENT_URI, "safe_photo._id=?",
                        new String[] {Long.toString(data.dbId)});
            } finally {
                // Runs for successes and failures alike, and max keeps the stored id from moving
                // backward: with 120 stored and a photo at 95, the value stays 120.
                PrefUtils.setPhotoSafeLastIndexedId(
                        Math.max(PrefUtils.getPhotoSafeLastIndexedId(), data.localId));
                // updatedPhotos holds only successfully indexed photos and is reset after each
                // scheduling; a failure on the last photo still triggers scheduling through the
                // empty-queue check.
                if (updatedPhotos.size() == MAX_BATCH_PHOTOS_COUNT || mQueue.isEmpty()) {
                    DebugLog.w(TAG, "Scheduling work");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        PhotoSafeAutoUploader.scheduleWork(MyWorldApp.getInstance());
                    }
                    updatedPhotos = new ArrayList<SafePhoto>();
                }
            }
        }
    }

    /**
     * After cancel(), removes every photo still queued and deletes its row, so the cancelled
     * photos leave no unindexed rows behind.
     */
    public void cancelAllIndex() {
        cancel();
        Iterator<SafePhoto> iter = mQueue.iterator();
        while (iter.hasNext()) {
            SafePhoto photo = iter.next();
            iter.remove();
            DebugLog.w(TAG, "DELETE Cancel index " + photo.url);
            mResolver.delete(MyContract.SafePhoto.CONTENT_URI, "safe_photo._id=?",
                    new String[]{Long.toString(photo.dbId)});
        }
    }

    /**
     * Converts creationDate from seconds to milliseconds for the calendar. Calendar.MONTH is
     * zero-based, so a January photo gets month 0. A zero date gets the null markers instead.
     */
    public static void fillCalendar(SafePhoto data) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(data.creationDate * 1000);

        if (0L != data.creationDate) {
            data.day = cal.get(Calendar.DAY_OF_MONTH);
            data.month = cal.get(Calendar.MONTH);
            data.year = cal.get(Calendar.YEAR);
            data.week = cal.get(Calendar.WEEK_OF_YEAR);
        } else {
            data.day = SafePhoto.DATE_DAY_NULL;
            data.month = SafePhoto.DATE_MONTH_NULL;
            data.year = SafePhoto.DATE_YEAR_NULL;
            data.week = 1970;
        }
    }

}
