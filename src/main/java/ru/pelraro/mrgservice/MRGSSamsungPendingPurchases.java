/*
 * Keeps Samsung purchases that are still pending in a private SharedPreferences file. Each key is
 * an item id, and its value is a JSON array of purchase objects tagged with the user id they
 * belong to. put appends one object to the array for its item id. getAll rebuilds MRGSPurchaseItem
 * objects for one user from every key, and remove drops the first stored entry under an item's
 * sku. The single instance is created lazily from the application context and keeps no other
 * state, so each call reads the stored values afresh.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MRGSSamsungPendingPurchases {
    private static MRGSSamsungPendingPurchases mInstance;
    private Context mContext;

    private static final String PREFERENCES_NAME = "MRGSSamsungPendingPurchases";
    private static final String JSON_USER_ID = "json.user.id";

    private MRGSSamsungPendingPurchases(Context context) {
        mContext = context;
    }

    static MRGSSamsungPendingPurchases instance() {
        if (mInstance == null)
            mInstance = new MRGSSamsungPendingPurchases(MRGService.getAppContext());
        return mInstance;
    }

    /**
     * Clears result, then fills it and the returned list in step, so index i of both refers to the
     * same stored object. Entries without a user id, or with another user's id, are skipped. A
     * value that fails to parse logs an error and leaves the rest of that key's array unread,
     * while later keys are still read.
     */
    List<String> getAll(List<MRGSPurchaseItem> result, String userId) {
        final List<String> resultObjects = new ArrayList<String>();
        result.clear();
        Map<String, ?> all = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getAll();
        if (all != null) {
            for (Map.Entry<String, ?> item : all.entrySet()) {
                String json = item.getValue().toString();
                try {
                    JSONArray jsonArray = new JSONArray(json);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if (jsonObject.has(JSON_USER_ID)) {
                            if (userId.equals(jsonObject.getString(JSON_USER_ID))) {
                                MRGSPurchaseItem purchaseItem = MRGSPurchaseItem.fromSamsungJSON(jsonObject.toString());
                                result.add(purchaseItem);
                                resultObjects.add(jsonObject.toString());
                            }
                        }
                    }
                } catch (JSONException e) {
                    MRGSLog.error("PendingPurchases: Fail to deserialize MRGSPurchaseItem from JSON: " + json);
                }
            }
        }
        return resultObjects;
    }

    /**
     * The object must carry an mItemId field, which becomes the preference key; two puts for item
     * "gems" leave an array of two objects under "gems". On a JSON error nothing is staged, so the
     * commit writes no change.
     */
    void put(String resultObject, String userId) {
        SharedPreferences.Editor editor = MRGService.getSharedPreferences(PREFERENCES_NAME).edit();
        try {
            JSONObject json = new JSONObject(resultObject);
            json.put(JSON_USER_ID, userId);
            String itemId = json.getString("mItemId");
            String list = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(itemId, "[]");
            JSONArray array = new JSONArray(list);
            array.put(json);
            editor.putString(itemId, array.toString());
        } catch (JSONException e) {
            MRGSLog.error("PendingPurchases: Fail to add result object to MRGSPurchaseItem JSON");
        }
        editor.commit();
    }

    public void remove(MRGSPurchaseItem item) {
        if (item != null) {
            String list = MRGService.getSharedPreferences(PREFERENCES_NAME).getString(item.sku, "[]");
            JSONArray array = new JSONArray();
            try {
                JSONArray oldArray = new JSONArray(list);
                // Starting at 1 drops the first, oldest entry; only the item's sku is used to find
                // the array. If nothing remains, or the stored value fails to parse, the key is
                // deleted.
                for (int i = 1; i < oldArray.length(); i++)
                    array.put(oldArray.get(i));
            } catch (JSONException e) {
                MRGSLog.error("PendingPurchases: Fail to remove MRGSPurchaseItem with ID=" + item.sku);
            }

            SharedPreferences.Editor editor = MRGService.getSharedPreferences(PREFERENCES_NAME).edit();
            if (array.length() > 0)
                editor.putString(item.sku, array.toString());
            else
                editor.remove(item.sku);
            editor.commit();
        }
    }
}
