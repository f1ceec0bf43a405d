// Stand-in for the file upload screen of the maker's service SDK
// (ru.pelraro.mrgservice.MRGSMyComSupportUtilActivity; the SDK's core is not here). Written for
// this project from its caller, MRGSMyComSupportDialog. The support service's upload is not
// rebuilt: the screen reports at once that no file was uploaded (a null response) and closes.
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

public class MRGSMyComSupportUtilActivity extends Activity {

    public interface OnUploadResponseCallback {
        void onUploadFinished(String response);

        void onUploadStart();
    }

    public static OnUploadResponseCallback responseCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (responseCallback != null) {
            responseCallback.onUploadFinished(null);
        }
        finish();
    }
}
