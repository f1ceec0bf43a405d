/*
 * Keeps the messages and notification ids of shown notifications for each group id, newest first,
 * in two parallel maps. After every change it writes both maps to files under the app's writable
 * path. instance(context) creates the singleton once and loads the saved state; add, remove and
 * clearAll change the maps and then call store. Each file holds a Java-serialized map passed
 * through MRGS.encode with a key from MRGSDefine. Loading reverses this and leaves the maps empty
 * when a file is missing or unreadable. Group id 0 is ignored by add and remove.
 */
package ru.pelraro.mrgservice;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

class MRGSPushNotificationGrouping {

    private static MRGSPushNotificationGrouping mInstance;
    /**
     * Entries for a group are added to both maps together, so index i in the message list matches
     * index i in the id list.
     */
    private final Map<Integer, List<String>> mGroupMessages = new Hashtable<Integer, List<String>>();
    private final Map<Integer, List<Integer>> mGroupIds = new Hashtable<Integer, List<Integer>>();
    private String mSavePath = null;

    private MRGSPushNotificationGrouping() {
    }

    /**
     * Synchronized so the singleton is created and loaded at most once. The context is used only
     * on the first call, to get the save path.
     */
    static synchronized MRGSPushNotificationGrouping instance(Context context) {
        if (mInstance == null) {
            MRGSLog.v("MRGSPushNotificationGrouping instance has been created");
            mInstance = new MRGSPushNotificationGrouping();
            mInstance.mSavePath = MRGSFileManager.getWritableAppPath(context);
            mInstance.load();

        }
        return mInstance;
    }

    void add(int groupId, int notificationId, String message) {
        if (groupId == 0) return;

        MRGSLog.v(String.format("MRGSPushNotificationGrouping add message: { group: %d, id: %d, msg: %s }", groupId, notificationId, message));
        if (!mGroupMessages.containsKey(groupId)) {
            mGroupMessages.put(groupId, new ArrayList<String>());
        }
        // Inserting at index 0 keeps the newest first; adding ids 5 then 7 gives [7, 5].
        mGroupMessages.get(groupId).add(0, message);

        if (!mGroupIds.containsKey(groupId)) {
            mGroupIds.put(groupId, new ArrayList<Integer>());
        }
        mGroupIds.get(groupId).add(0, notificationId);

        store();
    }

    boolean isGroupVisible(int groupId) {
        return mGroupIds.containsKey(groupId);
    }

    /**
     * Returns the last element, which is the oldest id in the group: [7, 5] gives 5. It returns 0
     * when the group is unknown or its list is empty.
     */
    int getNotificationId(int groupId) {
        int res = 0;

        if (mGroupIds.containsKey(groupId)) {
            List<Integer> ids = mGroupIds.get(groupId);
            if (ids.size() != 0) {
                res = ids.get(ids.size() - 1);
            }
        }

        return res;
    }

    /**
     * Returns the stored list itself, so a caller's changes alter the in-memory state. An unknown
     * group gets a new empty list that is not stored.
     */
    List<String> getGroupMessages(int groupId) {
        return mGroupMessages.containsKey(groupId) ? mGroupMessages.get(groupId) : new ArrayList<String>();
    }

    List<Integer> getGroupIds(int groupId) {
        return mGroupIds.containsKey(groupId) ? mGroupIds.get(groupId) : new ArrayList<Integer>();
    }

    void remove(int groupId) {
        if (groupId == 0) return;

        MRGSLog.v("MRGSPushNotificationGrouping remove group " + groupId);

        mGroupMessages.remove(groupId);
        mGroupIds.remove(groupId);
        store();
    }

    /**
     * Besides clearing the saved groups, it cancels every notification the app has posted through
     * NotificationManager.
     */
    void clearAll(Context context) {
        MRGSLog.v("MRGSPushNotificationGrouping clear all");

        mGroupMessages.clear();
        mGroupIds.clear();
        store();

        NotificationManager notMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notMan.cancelAll();
    }

    /**
     * Called after each change so the files match memory.
     */
    private void store() {
        saveMap(mGroupMessages, mSavePath + "push_groups_msgs.dat");
        saveMap(mGroupIds, mSavePath + "push_groups_ids.dat");
    }

    /**
     * The maps are cleared before putAll, so a failed load leaves them empty rather than holding
     * stale entries.
     */
    private void load() {
        Map<Integer, List<String>> res = loadMap(mSavePath + "push_groups_msgs.dat");
        mGroupMessages.clear();
        if (res != null) {
            mGroupMessages.putAll(res);
        }
        Map<Integer, List<Integer>> res2 = loadMap(mSavePath + "push_groups_ids.dat");
        mGroupIds.clear();
        if (res2 != null) {
            mGroupIds.putAll(res2);
        }
    }

    private static void saveMap(Map map, String fname) {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream oout = null;
        // If the stream cannot be created or written, the error is logged and whatever bytes bout
        // holds, possibly none, are still encoded and written.
        try {
            oout = new ObjectOutputStream(bout);
        } catch (IOException e) {
            Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
        }

        if (oout != null) {
            try {
                oout.writeObject(map);
                oout.close();
            } catch (IOException e) {
                Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
            }
        }

        byte[] encriptData = MRGS.encode(bout.toByteArray(), MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

        MRGSFileManager.writeFile(encriptData, fname);
    }

    private static Map loadMap(String fname) {
        boolean isFail = true;
        Map res = null;

        byte[] buffer = MRGSFileManager.readFile(fname);
        // Returns null for a missing file, a null decode result or any Throwable during
        // deserialization. load() treats null as an empty map.
        if (buffer != null) {
            byte[] decriptData = MRGS.decode(buffer, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

            if (decriptData != null) {
                ByteArrayInputStream bin = new ByteArrayInputStream(decriptData);
                try {
                    ObjectInputStream oin = new ObjectInputStream(bin);
                    res = (Map) oin.readObject();
                    oin.close();
                    isFail = false;
                } catch (Throwable e) {
                    Log.e(MRGSLog.LOG_TAG, e.getMessage(), e);
                }
            }

            if (isFail) {
                res = null;
            }
        }

        return res;
    }
}
