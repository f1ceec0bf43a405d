/*
 * Runs a background thread that polls the server's photo log ("photosafe.xlog") every ten seconds
 * and mirrors it into the local safe_photo content provider. Each pass follows next_req cursors
 * page by page until a page sets sleep. compress merges the pages' records into a pid-ordered set
 * and deletes rows for removals. Then appendNew fetches metadata in batches through
 * updateMetadata, or initializeFromScratch reconciles the whole table if any page said drop. The
 * cursor stored in PrefUtils moves forward only after a pass finishes without an exception, so a
 * failed pass retries from the same point. A static flag tells other code whether a pass is
 * running, and a progress notification shows during the sync.
 */
package ru.pelraro.my.service.safe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.photosafe.SafePhotoHelper;
import ru.pelraro.my.remote.model.Location;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.model.Xlog;
import ru.pelraro.my.remote.model.XlogRecord;
import ru.pelraro.my.remote.util.MyWorldRequestUtils;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.JSONUtils;
import ru.pelraro.my.util.PrefUtils;

public class XlogThread extends PhotoSafeThread {
    private static final String TAG = "XlogThread";
    /**
     * Volatile so that other threads calling isSyncInProgress see what the sync thread writes; it
     * is set at the start of each pass and cleared in finally.
     */
    private static volatile boolean sSyncInProgress = false;

    /**
     * Upper bound on pids per pidsinfo request; appendNew sends a batch when it reaches this size
     * or when the set runs out.
     */
    private static final int MAX_PID_BATCH_COUNT = 100;
    /**
     * Pause in milliseconds between passes, passed to Thread.sleep, so ten seconds.
     */
    private static final int XLOG_INTERVAL = 10000;

    /**
     * Pulls the cursor pair out of next_req, e.g. "...xid=42&pid=7" gives groups "42" and "7"; the
     * star lets either group be empty.
     */
    private static final Pattern NEXT_REQ_PATTERN = Pattern.compile("xid=([0-9]*)\\&pid=([0-9]*)");
    /**
     * Projection for initializeFromScratch, which reads only the pid and sha columns from it.
     */
    private static final String[] SAFE_PROJECTION = {
            "safe_photo._id AS _id",
            "pid",
            "sha",
            "state",
            "local_id"
    };

    public static boolean isSyncInProgress() {
        return sSyncInProgress;
    }

    /**
     * Shared by both request types and only logs the error body if there is one; the requests run
     * synchronously through Network.performRequest, which throws the error to the caller.
     */
    private static Response.ErrorListener sErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            DebugLog.e(TAG,"Xlog error response: "
                    + (error.networkResponse != null ? new String(error.networkResponse.data) : null));
        }
    };

    /**
     * Orders records by the sign of their pid difference alone, so the TreeSets and the binary
     * search below treat records with equal pids as the same element whatever their sha or action.
     */
    private static Comparator<XlogRecord> sPidComparator = new Comparator<XlogRecord>() {
        @Override
        public int compare(XlogRecord lhs, XlogRecord rhs) {
            if (lhs.pid - rhs.pid < 0)
                return -1;
            else if (lhs.pid - rhs.pid > 0)
                return 1;

            return 0;
        }
    };

    private NotificationManager mNotifManager;

    public XlogThread(PhotoSafeService service) {
        super(service);
        DebugLog.v(TAG, "XlogThread starting");
        mNotifManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        setName(TAG);
    }

    /**
     * Runs the request synchronously on this thread through Volley's Network instead of a queue
     * and parses the body with XlogRequest.parseJson. The cursor parameters are sent only when
     * both xid and pid are non-empty; otherwise the request carries no cursor.
     */
    private Xlog getXlog(Pair<String, String> lastRequest) throws VolleyError {
        TreeMap<String, String> params = new TreeMap<String, String> ();
        if (!TextUtils.isEmpty(lastRequest.first) && !TextUtils.isEmpty(lastRequest.second)) {
            params.put("xid", lastRequest.first);
            params.put("pid", lastRequest.second);
        }
        DebugLog.v(TAG, "Xlog request with xid: " + lastRequest.first + " pid: " + lastRequest.second);
        XlogRequest request = new XlogRequest(params, sErrorListener);
        NetworkResponse response = VolleySingleton.getNetwork().performRequest(request);
        return request.parseNetworkResponse(response).result;
    }

    /**
     * Indeterminate progress (0, 0, true) because the number of pages is not known ahead of time;
     * posted on the "notification_general" channel.
     */
    public Notification createNotification() {
        NotificationCompat.Builder b = new NotificationCompat.Builder(mService, "notification_general");

        b.setContentTitle(mService.getString(R.string.photosafe_sync))
                .setSmallIcon(R.drawable.ic_notif_ps_sync);

        b.setProgress(0, 0, true);

        return b.build();
    }


    @Override
    public void run() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(MyWorldApp.getInstance());
        Xlog xlog;
        Pair<String, String> lastRequest;

        while (!isCanceled) {
            try {
                sSyncInProgress = true;
                ArrayList<XlogRecord> toAppend = new ArrayList<>();
                ArrayList<XlogRecord> toDelete = new ArrayList<>();
                boolean reinitialze = false;

                // A null stored xid means no cursor has been saved yet, so the notification
                // appears before the first request; otherwise it appears only once the log turns
                // out to have news.
                if ((lastRequest = PrefUtils.getPsLastRequest()).first == null) {
                    mNotifManager.notify(PhotoSafeService.XLOG_NOTIF_ID, createNotification());
                }

                xlog = getXlog(lastRequest);
                // Nothing to process when the server returns the cursor that was sent, or the pair
                // "0"/"0"; the stored cursor is left unchanged in both cases.
                if ((xlog.nextReqXid.equals(lastRequest.first) && xlog.nextReqPid.equals(lastRequest.second))
                || (xlog.nextReqXid.equals("0") && xlog.nextReqPid.equals("0"))) {
                    DebugLog.v(TAG, "Xlog is up to date, sleeping");
                } else {
                    mNotifManager.notify(PhotoSafeService.XLOG_NOTIF_ID, createNotification());
                    boolean hasSleep;
                    // Records are added before sleep is tested, so the page that says sleep is
                    // processed too. A DROP on any page throws away what earlier pages collected
                    // and switches the pass to full reinitialization.
                    do {
                        hasSleep = xlog.hasSleep;
                        mNotifManager.notify(PhotoSafeService.XLOG_NOTIF_ID, createNotification());
                        if (xlog.existAction == Xlog.ExistAction.DROP) {
                            reinitialze = true;
                            toAppend.clear();
                            toDelete.clear();
                        }
                        // album_content records go to toAppend and album_change records, each
                        // tagged ADD or DELETE, go to toDelete; compress sorts them out.
                        if (xlog.albumContent != null)
                            toAppend.addAll(xlog.albumContent);
                        if (xlog.albumChange != null)
                            toDelete.addAll(xlog.albumChange);
                        if (!hasSleep)
                            xlog = getXlog(new Pair<>(xlog.nextReqXid, xlog.nextReqPid));
                    } while (!hasSleep);

                    // compress runs before either branch and has already deleted the rows for
                    // non-ADD changes by the time these methods start.
                    if (reinitialze)
                        initializeFromScratch(compress(toAppend, toDelete));
                    else
                        appendNew(compress(toAppend, toDelete));

                    // Saves the cursor of the last page, the one that said sleep, so the next pass
                    // resumes from it.
                    PrefUtils.setPsLastRequest(new Pair<>(xlog.nextReqXid, xlog.nextReqPid));
                    mNotifManager.cancel(PhotoSafeService.XLOG_NOTIF_ID);
                    broadcastManager.sendBroadcast(new Intent("ru.pelraro.my.ps_sync_finished"));
                }
            } catch (Exception e) {
                DebugLog.e(TAG, "Xlog Thread run exception", e);
                // An interrupt ends the thread. Any other exception falls through to the sleep,
                // and the next pass retries with the cursor unchanged.
                if (e instanceof InterruptedException)
                    return;
            } finally {
                // Runs on every exit path, including the up-to-date branch, where it removes the
                // notification that may have been posted for a first request.
                mNotifManager.cancel(PhotoSafeService.XLOG_NOTIF_ID);
                sSyncInProgress = false;
            }
            try {
                Thread.sleep(XLOG_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
                return;
            }
        }
    }


    /**
     * Applies the changes on top of the content set keyed by pid. Example: content pids {5, 9} and
     * changes [DELETE 9, ADD 12] give {5, 12}, and the rows for pid 9 are deleted. Because
     * TreeSet.add keeps an existing equal element, an ADD for a pid already in the set does not
     * replace its sha. Only ADD is tested, so a record with a null action counts as a deletion.
     */
    private TreeSet<XlogRecord> compress(ArrayList<XlogRecord> toAppend, ArrayList<XlogRecord> toDelete) {
        int deleted;
        TreeSet<XlogRecord> appendSet = new TreeSet<>(sPidComparator);
        appendSet.addAll(toAppend);

        for (XlogRecord record : toDelete) {
            if (record.action == Xlog.Action.ADD)
                appendSet.add(record);
            else {
                appendSet.remove(record);
                // The rows are deleted at once, even when the pass goes on to reinitialize.
                deleted = deleteFromBase(record);
                DebugLog.v(TAG, "Will delete pid: " + record.pid + " sha: " + record.sha + " deleted: " + deleted);
            }
        }

        return appendSet;
    }

    /**
     * Deletes by pid only, so every row with that pid goes whatever its sha; returns the number of
     * rows removed.
     */
    private int deleteFromBase(XlogRecord record) {
        return MyWorldApp.getInstance().getContentResolver().delete(MyContract.SafePhoto.CONTENT_URI,
                "pid=?",
                new String[]{String.valueOf(record.pid)});
    }

    /**
     * Walks the set in ascending pid order and sends batches. For example, 250 pids give batches
     * of 100, 100 and 50; appendLeft reaching 0 forces the last partial batch, and an empty set
     * sends nothing. When parsing or the network fails, the batch is still stored as NO_META rows
     * so its pids stay in the table. Other exceptions reach run.
     */
    private void appendNew(TreeSet<XlogRecord> appendSet) {
        DebugLog.v(TAG, "Xlog appending " + appendSet.size() + " pids");
        Iterator<XlogRecord> appendIter = appendSet.iterator();

        ArrayList<XlogRecord> pids = new ArrayList<>();
        int appendLeft = appendSet.size();
        while (appendIter.hasNext()) {
            pids.add(appendIter.next());
            --appendLeft;
            if (pids.size() == MAX_PID_BATCH_COUNT || appendLeft == 0) {
                try {
                    updateMetadata(pids);
                } catch (JSONException e) {
                    DebugLog.e(TAG, "Metadata result parse error", e);
                    insertNoMetadataRecords(pids);
                } catch (VolleyError e) {
                    DebugLog.e(TAG, "Metadata request failed: "
                            + (e.networkResponse != null ? new String(e.networkResponse.data) : null), e);
                    insertNoMetadataRecords(pids);
                }

                pids = new ArrayList<>();
            }
        }
    }

    /**
     * Writes one row per record holding only the pid, the sha and the NO_META state, without
     * checking for an existing row.
     */
    private void insertNoMetadataRecords(ArrayList<XlogRecord> records) {
        ContentResolver contentResolver = MyWorldApp.getInstance().getContentResolver();

        for (XlogRecord record : records) {
            SafePhoto safePhoto = new SafePhoto();
            safePhoto.pid = Long.toString(record.pid);
            safePhoto.sha = record.sha;
            safePhoto.state = SafePhoto.SafePhotoState.NO_META;
            DebugLog.d(TAG, "Inserting NO_META safephoto with pid: " + safePhoto.pid + " sha: " + safePhoto.sha);
            contentResolver.insert(MyContract.SafePhoto.CONTENT_URI, safePhoto.writeToContentValues());
        }
    }

    /**
     * Retries exactly once: a VolleyError on the first attempt triggers a second identical call,
     * and a second failure goes to the caller.
     */
    private static NetworkResponse doMetaRequest(MetaRequest request) throws VolleyError {
        NetworkResponse response;
        Network network = VolleySingleton.getNetwork();
        try {
            response = network.performRequest(request);
        } catch (VolleyError error) {
            DebugLog.w(TAG, "pidsinfo failed, trying again... "
                    + (error.networkResponse != null ? new String(error.networkResponse.data) : null));
            response = network.performRequest(request);
        }
        return response;
    }

    /**
     * Static and public, so it can be called without this thread. It sends all pids in one "pids"
     * parameter built by MyWorldRequestUtils.buildVarargParam. A returned photo updates every row
     * it matches, either by the same pid or, for a row with no pid, by the same sha; if no row
     * matches, it is inserted. Photos that have coordinates go to PhotoSafeService.runGeo once
     * they have all been stored.
     */
    public static void updateMetadata(ArrayList<XlogRecord> pids) throws VolleyError, JSONException {
        DebugLog.v(TAG, "Running metadata request for " + pids.size() + " pids");
        LocalBroadcastManager.getInstance(MyWorldApp.getInstance());

        ContentResolver contentResolver = MyWorldApp.getInstance().getContentResolver();
        TreeMap<String, String> params = new TreeMap<String, String> ();
        params.put("pids", MyWorldRequestUtils.buildVarargParam(pids));
        MetaRequest request = new MetaRequest(params, sErrorListener);
        NetworkResponse response = doMetaRequest(request);

        ArrayList<SafePhoto> resultPhotos = request.parseJson(new String(response.data));
        ArrayList<SafePhoto> geoPhotos = new ArrayList<>();

        long safePhotoId;
        Cursor query;
        for (SafePhoto resultPhoto : resultPhotos) {
            boolean pidExists = false;
            // Reads every row with no selection, so the matching is done in Java below.
            query = contentResolver.query(MyContract.SafePhoto.CONTENT_URI, SafePhotoHelper.PROJECTION, null, null, null);
            if (query.moveToFirst()) {
                do {
                    safePhotoId = query.getInt(query.getColumnIndexOrThrow("_ID"));
                    String queryPid = query.getString(query.getColumnIndexOrThrow("pid"));
                    // A row without a pid yet (a local upload) matches only by its sha.
                    if (resultPhoto.pid.equals(queryPid) || (TextUtils.isEmpty(queryPid)
                            && TextUtils.equals(resultPhoto.sha, query.getString(query.getColumnIndexOrThrow("sha"))))) {
                        // Copies the row's local_id and _id into the photo before writing it back
                        // to that row; if several rows match, dbId ends up holding the last one.
                        resultPhoto.localId = query.getInt(query.getColumnIndexOrThrow("local_id"));
                        resultPhoto.dbId = safePhotoId;
                        contentResolver.update(MyContract.SafePhoto.CONTENT_URI, resultPhoto.writeToContentValues(),
                                "_id=?", new String[] {Long.toString(safePhotoId)});
                        DebugLog.v(TAG, "Updated photo with existing sha: " + resultPhoto.sha + " pid: " + queryPid);
                        pidExists = true;
                    }
                } while (query.moveToNext());
            }
            //insert only if photo had not been found in database
            if (!pidExists) {
                // dbId comes from the last path segment of the returned uri, via
                // ContentUris.parseId.
                Uri uri = contentResolver.insert(MyContract.SafePhoto.CONTENT_URI, resultPhoto.writeToContentValues());
                resultPhoto.dbId = ContentUris.parseId(uri);
            }

            if (resultPhoto.hasCoords()) {
                geoPhotos.add(resultPhoto);
            }
            // Closed once per photo because each iteration opens a new cursor.
            query.close();
        }
        if (!geoPhotos.isEmpty()) {
            PhotoSafeService.runGeo(MyWorldApp.getInstance(), geoPhotos);
        }


    }

    /**
     * Reconciles the table with the server's full set. Rows whose pid is not in appendSet are
     * deleted, rows that are present keep their data, and only pids missing locally go to
     * appendNew. Example: table pids {3, 7} and set {3, 8}: pid 7 is deleted and only 8 is
     * fetched. A row with no pid is given pid 0 for the comparison. currentList follows the
     * query's "pid ASC" order, which binarySearch depends on.
     */
    private void initializeFromScratch(TreeSet<XlogRecord> appendSet) throws VolleyError, JSONException {
        DebugLog.v(TAG, "Xlog drop received, initializing from scratch with " + appendSet.size() + " photos");
        TreeSet<XlogRecord> initializeSet = new TreeSet<> (sPidComparator);
        ArrayList<XlogRecord> currentList = new ArrayList<>();
        Cursor query = MyWorldApp.getInstance().getContentResolver().query(MyContract.SafePhoto.CONTENT_URI,
                SAFE_PROJECTION, null, null, "pid ASC");
        XlogRecord tmpBaseRecord;
        if (query != null && query.getCount() != 0) {
            query.moveToFirst();
            do {
                tmpBaseRecord = new XlogRecord();
                String tmpPid = query.getString(query.getColumnIndexOrThrow("pid"));
                if (!TextUtils.isEmpty(tmpPid))
                    tmpBaseRecord.pid = Long.parseLong(tmpPid);
                else
                    tmpBaseRecord.pid = 0;
                tmpBaseRecord.sha = query.getString(query.getColumnIndexOrThrow("sha"));
                if (!appendSet.contains(tmpBaseRecord))
                    deleteFromBase(tmpBaseRecord);
                else
                    currentList.add(tmpBaseRecord);
            } while (query.moveToNext());
        }
        query.close();
        for (XlogRecord record : appendSet) {
            if (Collections.binarySearch(currentList, record, sPidComparator) < 0)
                initializeSet.add(record);
        }
        appendNew(initializeSet);

    }

    /**
     * @return Double value if present and valid; null otherwise
     */
    private static Double parseCoords(String string) {
        // Rejects the text "null", which optString returns for a JSON null, and anything
        // Double.parseDouble refuses.
        if (string != null && !TextUtils.isEmpty(string) && !string.equals("null")) {
            try {
                return Double.parseDouble(string);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * deliverResponse is empty because getXlog reads the result straight from
     * parseNetworkResponse.
     */
    private class XlogRequest extends ApiRequest<Xlog> {
        private static final String ACTION_ADD = "ADD";
        private static final String ACTION_DELETE = "DELETE";

        @Override
        protected void deliverResponse(Xlog response, boolean cached) {
        }

        public XlogRequest(Map<String, String> params, Response.ErrorListener eListener) {
            super(Request.Method.GET, "photosafe.xlog", params, null, eListener);
        }

        @Override
        protected Xlog parseJson(String jsonString) throws JSONException {
            Xlog result = new Xlog();
            JSONObject json = new JSONObject(jsonString);
            Matcher match = NEXT_REQ_PATTERN.matcher(json.getString("next_req"));
            if (!match.find())
                throw new JSONException("Invalid string for next_req");
            result.nextReqXid = match.group(1);
            result.nextReqPid = match.group(2);
            result.hasSleep = json.optInt("sleep") != 0;

            String exists = json.optString("action_on_exists", "none");
            if (exists.equals("drop"))
                result.existAction = Xlog.ExistAction.DROP;
            else if (exists.equals("extend"))
                result.existAction = Xlog.ExistAction.EXTEND;
            else
                result.existAction = Xlog.ExistAction.NONE;

            result.albumChange = parseXlog("album_change", "xlog", result, json);
            result.albumContent = parseXlog("album_content", "pids", result, json);
            return result;
        }

        /**
         * Returns null when the section object is missing, and run then skips it; a section that
         * is present must hold the named array. An item whose pid is missing or not a number makes
         * Long.parseLong throw, so it is logged and skipped, and the list can be shorter than the
         * array. Unknown action strings leave action null.
         */
        private ArrayList<XlogRecord> parseXlog(String type, String logIdent, Xlog result, JSONObject json) throws JSONException {
            JSONObject obj = json.optJSONObject(type);
            if (obj != null) {
                ArrayList<XlogRecord> resultList = new ArrayList<>();
                JSONArray array = obj.getJSONArray(logIdent);
                for (int i = 0; i < array.length(); ++i) {
                        try {
                        XlogRecord record = new XlogRecord();
                        JSONObject recjson = array.getJSONObject(i);
                        record.sha = recjson.optString("sha1");
                        record.pid = Long.parseLong(recjson.optString("pid"));
                        record.xid = recjson.optString("xid");
                        String actionStr = recjson.optString("action");
                        if (!TextUtils.isEmpty(actionStr) && actionStr.equals(ACTION_ADD))
                            record.action = Xlog.Action.ADD;
                        else if (!TextUtils.isEmpty(actionStr) && actionStr.equals(ACTION_DELETE))
                            record.action = Xlog.Action.DELETE;
                        else
                            record.action = null;
                        resultList.add(record);
                    } catch (Exception e) {
                            DebugLog.e(TAG, "Item parse error", e);
                    }
                }
                return resultList;
            }
            return null;
        }
    }

    /**
     * Static and so holds no thread reference, which lets the static updateMetadata create it.
     */
    private static class MetaRequest extends ApiRequest<ArrayList<SafePhoto>> {
        @Override
        protected void deliverResponse(ArrayList<SafePhoto> response, boolean cached) {
        }

        public MetaRequest(Map<String, String> params, Response.ErrorListener eListener) {
            super(Request.Method.GET, "photosafe.pidsinfo", params, null, eListener);
        }

        @Override
        protected ArrayList<SafePhoto> parseJson(String jsonString) throws JSONException {
            JSONObject jsonObject = new JSONObject(jsonString);
            ArrayList<SafePhoto> safePhotoArrayList = new ArrayList<> ();
            JSONArray dataArray = jsonObject.optJSONArray("data");
            for (int i = 0; i < dataArray.length(); ++i) {
                JSONObject photojs = dataArray.getJSONObject(i);
                SafePhoto safePhoto = new SafePhoto();

                safePhoto.width = photojs.optInt("width");
                safePhoto.height = photojs.optInt("height");
                safePhoto.sha = photojs.optString("sha1");
                safePhoto.pid = photojs.optString("pid");
                safePhoto.url = photojs.optString("src_big_filed");

                JSONObject exif;
                if ((exif = photojs.optJSONObject("exif")) != null) {
                    // An XClientDate read as a long takes priority; without one, DateTimeOriginal
                    // is read through JSONUtils.getLong. An XClientDate that is not a number is
                    // only logged.
                    String xdate = exif.optString("XClientDate");
                    if (xdate == null || TextUtils.isEmpty(xdate) || xdate.equals("null")) {
                        safePhoto.creationDate = JSONUtils.getLong(exif, "DateTimeOriginal");
                    } else {
                        try {
                            safePhoto.creationDate = Long.parseLong(xdate);
                        } catch (NumberFormatException e) {
                            DebugLog.e(TAG, "Invalid XClientDate", e);
                        }
                    }

                    // The X-prefixed pair wins. The plain GPS pair is read only when both X values
                    // are missing. Coordinates are kept only as a complete pair, so a latitude
                    // without a longitude is dropped.
                    Double longitude = parseCoords(exif.optString("XGPSLongitude"));
                    Double latitude = parseCoords(exif.optString("XGPSLatitude"));
                    if (longitude == null && latitude == null) {
                        longitude = parseCoords(exif.optString("GPSLongitude"));
                        latitude = parseCoords(exif.optString("GPSLatitude"));
                    }

                    if (longitude != null && latitude != null) {
                        safePhoto.gpsLat = latitude;
                        safePhoto.gpsLong = longitude;
                    }
                }

                // Falls back to the current time in seconds, e.g. 1700000000000 ms becomes
                // 1700000000.
                if (safePhoto.creationDate == 0)
                    safePhoto.creationDate = System.currentTimeMillis() / 1000;

                DebugLog.v(TAG, "Incoming photo parsed: " + safePhoto);

                // Photos with coordinates get the UPLOADED state, and updateMetadata later passes
                // them to runGeo. Photos without coordinates get a Location whose four ids are all
                // 1 and the GEOLOCATED state.
                if (safePhoto.hasCoords()) {
                    safePhoto.state = SafePhoto.SafePhotoState.UPLOADED;
                } else {
                    safePhoto.location = new Location();
                    safePhoto.location.countryId = 1;
                    safePhoto.location.regionId = 1;
                    safePhoto.location.cityId = 1;
                    safePhoto.location.districtId = 1;
                    safePhoto.state = SafePhoto.SafePhotoState.GEOLOCATED;
                }

                // Called only after creationDate has its final value, including the current-time
                // fallback.
                IndexerThread.fillCalendar(safePhoto);

                safePhotoArrayList.add(safePhoto);
            }
            return safePhotoArrayList;
        }
    }

}
