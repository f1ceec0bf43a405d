/*
 * Fetches counters on a background thread by running a CountersRequest directly through Volley's
 * network layer rather than its request queue. It then hands the parsed CountersInfo, or the
 * error, to an OnGetCountersListener on the UI thread.
 */
package ru.pelraro.my.remote.request;

import android.util.Pair;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

import ru.pelraro.my.remote.counters.CountersRequest;
import ru.pelraro.my.remote.model.CountersInfo;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;

/**
 * <p>{@link AsyncTask}, которая выполняет запрос к серверу
 * для получения и отображения новых счетчиков.
 */
public class GetCountersTask extends AsyncTask<Void, Void, Pair<Exception, CountersInfo>> {

    private static final String TAG = GetCountersTask.class.getSimpleName();

    /**
     * Слушатель.
     */
    private OnGetCountersListener mListener;

    public interface OnGetCountersListener {
        void onGetCountersError(Exception error);
        void onGetCountersSuccess(CountersInfo result);
    }

    public GetCountersTask(OnGetCountersListener listener) {
        mListener = listener;
    }

    @Override
    protected Pair<Exception,CountersInfo> doInBackground(final Void... arg0) {

        VolleyError error = null;
        CountersInfo result = null;

        try {
            CountersRequest request = new CountersRequest();

            // performRequest blocks until the reply arrives, which is why it runs in
            // doInBackground; HTTP failures arrive as a VolleyError.
            NetworkResponse response = VolleySingleton.getNetwork().
                    performRequest(request);

            // parseNetworkResponse is called by hand, because no request queue is involved to call
            // it.
            result = request.parseNetworkResponse(response).result;

        } catch (VolleyError volleyError) {
            error = volleyError;
            // The error body, when present, is decoded with the platform default charset and used
            // only for logging.
            String responseBody = (error.networkResponse != null && error.networkResponse.data != null) ?
                    new String(error.networkResponse.data) : null;
            DebugLog.e(TAG, "Counters update failed: " + responseBody);
        }

        return new Pair<Exception, CountersInfo>(error, result);
    }

    @Override
    protected void onPostExecute(Pair<Exception, CountersInfo> data) {
        // A cancelled task reports nothing to the listener.
        if (isCancelled()) {
            return;
        }

        if (data.first == null) {
            mListener.onGetCountersSuccess(data.second);
        } else {
            mListener.onGetCountersError(data.first);
        }
    }

}
