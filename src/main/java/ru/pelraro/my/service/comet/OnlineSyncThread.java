/*
 * Refreshes the online flag and last visit time for every user who has a cached dialog. It reads
 * their uids from the dialog table, splits them into chunks of 200, and for each chunk issues one
 * HTTP GET with the comma-joined uids. It parses the "users" object and applies one batch of
 * Person updates per chunk. An exception in any chunk ends the whole run and is printed in run;
 * chunks already applied stay applied.
 */
package ru.pelraro.my.service.comet;

import ru.pelraro.my.remote.util.ServerRedirect;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.cache.MyContract;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.JSONUtils;

public class OnlineSyncThread extends Thread {

    /**
     * Example: 450 ids are sent as slices 0–200, 200–400 and 400–450.
     */
    private static final int BATCH_SIZE = 200;


    @Override
    public void run() {
        try {
            syncAllOnlineStatuses();
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (OperationApplicationException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void syncAllOnlineStatuses()
        throws JSONException, InterruptedException, RemoteException,
        OperationApplicationException, IOException {
        List<String> dialogUsersIds = getDialogUsersIds();

        for (int i = 0; i < dialogUsersIds.size(); i += BATCH_SIZE) {
            int endIndex = Math.min(i + BATCH_SIZE, dialogUsersIds.size());
            syncOnlineStatuses(dialogUsersIds.subList(i, endIndex));
        }

        DebugLog.d(CometService.TAG, "Online sync successful");
    }

    private List<String> getDialogUsersIds() {
        ContentResolver resolver = MyWorldApp.getInstance().getContentResolver();
        // The alias makes the column readable as uid, and it is read by index 0.
        Cursor cursor = resolver.query(
            MyContract.Dialog.CONTENT_URI, new String[] { "dialog.uid AS uid" },
            null, null, null);

        ArrayList<String> ids = new ArrayList<String>(cursor.getCount());
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();

        return ids;
    }

    private void syncOnlineStatuses(List<String> userIds)
        throws IOException, ClientProtocolException, JSONException,
        RemoteException, OperationApplicationException {
        String url = "http://status.example/online_status?uids=" + TextUtils.join(",", userIds);
        DebugLog.d(MyWorldServerManager.TAG, url);
        HttpGet request = new HttpGet(url);
        HttpResponse response =
            MyWorldServerManager.getInstance().getHttpClient().execute(ServerRedirect.apply(request));
        HttpEntity entity = response.getEntity();
        // Without an entity, nothing is updated for this chunk and the loop moves on.
        if (entity != null) {
            String responseString = EntityUtils.toString(entity, "UTF-8");
            JSONObject jsonUsers = new JSONObject(responseString).getJSONObject("users");
            ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
            for (Iterator<String> keysIter = jsonUsers.keys(); keysIter.hasNext(); ) {
                String userId = keysIter.next();
                JSONObject person = jsonUsers.getJSONObject(userId);
                int isOnline = person.getInt("online");
                // Online users get the current time. Otherwise last_visit is in seconds and is
                // scaled to milliseconds, so 1000 becomes 1,000,000.
                long lastVisit = isOnline == 1 ? System.currentTimeMillis() :
                    JSONUtils.getLong(person, "last_visit") * 1000;
                // Matched by uid, so returned users with no Person row change nothing.
                ops.add(ContentProviderOperation.newUpdate(MyContract.Person.CONTENT_URI)
                    .withValue("is_online", isOnline)
                    .withValue("last_visit", lastVisit)
                    .withSelection("uid=?", new String[] { userId })
                    .build());
            }

            MyWorldApp.getInstance().getContentResolver()
                .applyBatch("ru.pelraro.my.provider", ops);
        }
    }
}
