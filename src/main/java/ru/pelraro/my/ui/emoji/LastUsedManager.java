package ru.pelraro.my.ui.emoji;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.util.DebugLog;

/**
 * Remembers the smile codes the user picked last, newest first, and the keyboard page that was
 * open. The list lives in memory and is written to preferences by saveRecent (when the keyboard
 * closes); the page is written at once.
 */
public class LastUsedManager {
    private static final String TAG = "LastUsedManager";

    private static final String PREFERENCE_NAME = "smile_keyboard";
    private static final String PREF_RECENT_SMILES = "recent_smiles";
    private static final String PREF_RECENT_PAGE = "recent_page";

    /**
     * The recent page shows at most this many smiles; an older one drops off when a new one comes.
     */
    static final int MAX_RECENT = 40;

    private static LastUsedManager sInstance;

    private final Context mContext;
    private final List<String> mRecent = new ArrayList<String>();

    private LastUsedManager(Context context) {
        mContext = context.getApplicationContext();
        loadRecent();
    }

    public static synchronized LastUsedManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LastUsedManager(context);
        }
        return sInstance;
    }

    private SharedPreferences getPreferences() {
        return mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private void loadRecent() {
        String saved = getPreferences().getString(PREF_RECENT_SMILES, null);
        if (saved == null) {
            return;
        }
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length() && mRecent.size() < MAX_RECENT; i++) {
                mRecent.add(array.getString(i));
            }
        } catch (JSONException e) {
            // A damaged list is dropped and the recent page starts empty.
            DebugLog.e(TAG, "Can't read recent smiles: " + e.getMessage());
        }
    }

    public synchronized void saveRecent() {
        JSONArray array = new JSONArray();
        for (String code : mRecent) {
            array.put(code);
        }
        getPreferences().edit().putString(PREF_RECENT_SMILES, array.toString()).apply();
    }

    /**
     * Puts code first; a code already in the list moves to the front instead of repeating.
     */
    public synchronized void push(String code) {
        mRecent.remove(code);
        mRecent.add(0, code);
        while (mRecent.size() > MAX_RECENT) {
            mRecent.remove(mRecent.size() - 1);
        }
    }

    public synchronized int size() {
        return mRecent.size();
    }

    /**
     * A copy of the codes, newest first.
     */
    public synchronized List<String> getRecent() {
        return new ArrayList<String>(mRecent);
    }

    public int getRecentPage() {
        return getPreferences().getInt(PREF_RECENT_PAGE, 0);
    }

    public void setRecentPage(int page) {
        getPreferences().edit().putInt(PREF_RECENT_PAGE, page).apply();
    }
}
