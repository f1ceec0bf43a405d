/*
 * Builds a bit mask of which listed messenger and social packages are installed, then queues a
 * StatConsumerRequest reporting it as installed_apps, all inside doInBackground.
 */
package ru.pelraro.my.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.remote.request.AsyncTask;
import ru.pelraro.my.remote.request.api.StatConsumerRequest;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;

public class CollectExternalAppInfoTask extends AsyncTask<Void, Void, Void>{

    /**
     * Array position is the bit index in the reported mask, so reordering or inserting entries
     * changes the meaning of existing bits.
     */
    private static final String[] APPS=new String[]{"com.whatsapp",
            "com.viber.voip",
            "com.instagram.android",
            "jp.naver.line.android",
            "com.tencent.mm",
            "ru.ok.android",
            "com.vkontakte.android",
            "com.facebook.katana",
            "com.twitter.android",
            "ru.pelraro",
            "org.telegram.messenger"
    };

    @Override
    protected Void doInBackground(Void... params) {
        List<ApplicationInfo> packages = MyWorldApp.getInstance().getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        int appFlags = 0;
        for (ApplicationInfo packageInfo : packages) {
            String packageName = packageInfo.packageName;
            for (int i=0 ; i<APPS.length; i++) {
                if (packageName.equals(APPS[i])) {
                    // Example: com.whatsapp at index 0 and com.vkontakte.android at index 6 give 1
                    // + 64 = 65; the break stops the scan at the first matching entry.
                    appFlags += (1 << i);
                    break;
                }
            }
        }

        // Flags are sent as hex without leading zeros, so 65 becomes 41 and no matches becomes 0.
        ApiRequest<Boolean> statConsumerRequest = new StatConsumerRequest(ApiRequest.buildParams(
                "action", "installed_apps",
                "flags", Integer.toHexString(appFlags)));
        VolleySingleton.getRequestQueue().add(statConsumerRequest);
        return null;
    }
}
