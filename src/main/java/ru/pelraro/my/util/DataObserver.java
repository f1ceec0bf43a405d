/*
 * Delivers in-process data-change notifications through LocalBroadcastManager. notifyObservers
 * saves an object's changed fields into a Bundle tagged with its id and broadcasts it under an
 * action derived from a key. A DataObserver registered for the same key keeps the latest Bundle
 * per id in its patches map. applyPatches or applyPatch later pushes those bundles into matching
 * items. Register before changes are sent, apply, then call clearPatches and unregister.
 */
package ru.pelraro.my.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Каждый класс, который хочет получать оповещения об изменении данных, должен сделать следующее:
 *
 * <ul>
 *  <li>Создать экземпляр класса {@code DataObserver},</li>
 *  <li>Зарегистрировать его методом {@code register}</li>
 *  <li>Вызвать метод {@code applyPatches} (или {@code applyPatch}) с данными объекта</li>
 *  <li>По окончании работы вызвать {@code unregister}</li>
 * </ul>
 *
 * Каждый класс-данные который хочет получать оповещения об их изменении должен реализовать интерфейс {@code ObservableData}:
 * <ul>
 *     <li>Метод {@code getObservableId} - должен возвращать уникальный идентификатор объекта.</li>
 *     <li>Класс, непосредственно отсылающий измение данных вызывает метод {@code notifyObservers} при изменении данных.</li>
 * </ul>
 *
 */
public class DataObserver extends BroadcastReceiver {

    private final static String TAG = DataObserver.class.getSimpleName();
    /**
     * The full class name prefixes every action, so register and notifyObservers only meet when
     * given the same key.
     */
    private final static String BASE_ACTION = DataObserver.class.getName();
    private final static String KEY_ID = "observable_id";

    /**
     * Lets unregister do nothing when the receiver is not registered.
     */
    private boolean isRegistered;
    private Context ctx;

    /**
     * Keyed by observable id. It is created on the first patch received and set back to null by
     * clearPatches. A later broadcast for the same id replaces the earlier bundle.
     */
    private Map<String, Bundle> patches;

    /**
     * The application context is kept, so the observer holds no reference to a shorter-lived
     * context.
     */
    public DataObserver(Context ctx) {
        this.ctx = ctx.getApplicationContext();
    }

    public void register(String key) {
        DebugLog.d(TAG, "observer registered for "+key);
        IntentFilter intentFilter = new IntentFilter(buildAction(key));
        LocalBroadcastManager.getInstance(ctx).registerReceiver(this, intentFilter);
        isRegistered = true;
    }

    public void unregister() {
        if (isRegistered) {
            DebugLog.d(TAG, "observer unregistered");
            LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this);
            isRegistered = false;
        }
    }

    public boolean hasPatches() {
        return patches != null && !patches.isEmpty();
    }

    /**
     * Returns the live map itself, which may be null.
     */
    public Map<String, Bundle> getPatches() {
        return patches;
    }

    public void clearPatches() {
        patches = null;
    }

    /**
     * Every stored id is checked against the items. With singleHit, only the first matching item
     * gets that id's patch; for example, two items both matching id "7" means only the first is
     * patched, and the loop moves on to the next id. Applied patches stay stored until
     * clearPatches.
     */
    public boolean applyPatches(List<? extends ObservableData> items, boolean singleHit) {
        boolean applied = false;
        if (items != null && !items.isEmpty() && hasPatches()) {
            Set<String> keys = patches.keySet();
            for(String key : keys) {
                for(ObservableData item : items) {
                    if (item.checkObservableId(key)) {
                        item.applyPatch(patches.get(key));
                        applied = true;
                        DebugLog.d(TAG, "Patch applied");
                        if (singleHit) break;
                    }
                }
            }
        }
        return applied;
    }

    /**
     * Each stored id is tested, so one item can receive several bundles, in HashMap order.
     */
    public boolean applyPatch(ObservableData item) {
        boolean applied = false;
        if (item != null && hasPatches()) {
            Set<String> keys = patches.keySet();
            for(String key : keys) {
                if (item.checkObservableId(key)) {
                    item.applyPatch(patches.get(key));
                    applied = true;
                    DebugLog.d(TAG, "Patch applied");
                }
            }
        }
        return applied;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.d(TAG, "Patch received");
        // The stored bundle holds the sender's saved fields plus the id entry.
        Bundle data = intent.getExtras();
        if (data != null) {
            String key = data.getString(KEY_ID);
            // Broadcasts without an id are ignored.
            if (!TextUtils.isEmpty(key)) {
                if (patches == null) patches = new HashMap<>();
                patches.put(key, data);
            }
        }
    }

    public static void notifyObservers(Context ctx, String action, ObservableData object) {
        String key = object.getObservableId();
        if (!TextUtils.isEmpty(key)) {
            Intent intent = new Intent(buildAction(action));
            Bundle data = new Bundle();
            object.savePatch(data);
            intent.putExtras(data);
            // Put after the saved fields, so it overrides any same-named entry written by
            // savePatch.
            intent.putExtra(KEY_ID, key);
            LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
            DebugLog.d(TAG, "Observers notified");
        }
    }

    /**
     * Concatenated with no separator.
     */
    private static String buildAction(String action) {
        return BASE_ACTION + action;
    }

    /**
     * savePatch and applyPatch must write and read the same Bundle keys. checkObservableId decides
     * which stored ids an item accepts.
     */
    public static interface ObservableData {
        public String getObservableId();
        public void savePatch(Bundle patch);
        public void applyPatch(Bundle patch);
        public boolean checkObservableId(String id);
    }
}
