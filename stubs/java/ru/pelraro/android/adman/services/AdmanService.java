// Stand-in for the sending service of the maker's ad SDK
// (ru.pelraro.android.adman.services.AdmanService; not here). Written for this project from its
// caller (Sender, which starts it after queueing a request). No ad network is reached: the queued
// requests stay in Sender's pool unsent, and the service only logs their number and stops.
package ru.pelraro.android.adman.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.pelraro.android.adman.Tracer;
import ru.pelraro.android.adman.net.Sender;

public class AdmanService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Sender.getPool().hasRequests()) {
            Tracer.d("ad requests stay queued: not sent in this build");
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
