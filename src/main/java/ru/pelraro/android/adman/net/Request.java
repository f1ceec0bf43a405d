/*
 * Sets the contract shared by all request types: priority, a repeat budget, execution counters, a
 * completion listener, and synchronous or asynchronous execution. It also defines the query
 * parameter names that requests use as URL keys. RequestsPool.send reads isSuccess and
 * getFailExecutions right after execute returns, so these must already reflect that attempt by
 * then.
 */
package ru.pelraro.android.adman.net;

import android.content.Context;

public interface Request {

    public interface ExecuteListener {
        void onExecute(Request request);
    }

    /**
     * A higher number means a higher priority. RequestsPool keeps its queue in descending order
     * and, when full, drops only requests below HIGH.
     */
    public interface RequestPriority {
        int LOW = 1;
        int NORMAL = 2;
        int HIGH = 3;
        int HIGHEST = 4;
    }

    String DEVICE_ID = "device_id";
    String REFERRER = "referrer";
    String OS = "os";
    String OSVER = "osver";
    String MANUFACTURE = "manufacture";
    String DEVICE = "device";
    String APP = "app";
    String MRGS_APP_ID = "mrgs_app_id";
    String MRGS_DEVICE_ID = "mrgs_device_id";
    String MRGS_USER_ID = "mrgs_user_id";
    /**
     * The key under which the connection string passed to execute is added to the query.
     */
    String CONNECTION = "connection";
    String LANG = "lang";
    String APPVER = "appver";
    String OPERATOR_ID = "operator_id";
    String OPERATOR_NAME = "operator_name";
    String HEIGHT = "h";
    String WIDTH = "w";
    String EUNAME = "euname";
    String ADVERTISING_ID = "advertising_id";
    String MAC = "mac";
    String APP_ID = "app_id";
    String DENSITY = "density";
    String ANDROID_ID = "android_id";
    String ICQ_ID = "icq_id";
    String OK_ID = "ok_id";
    String EVENT = "event";
    String CELL = "cell";
    String WIFI = "wifi";
    String EMAIL = "email";
    String LOCATION = "location";
    String LOCATION_PROVIDER = "location_provider";
    String FORMATS = "formats";
    String APP_LANG = "app_lang";
    String ADMAN_VERSION = "adman_ver";
    String SIM_OPERATOR_ID = "sim_operator_id";
    String SIM_LOC = "sim_loc";
    String TIMEZONE = "timezone";
    String DPI = "dpi";

    void setExecuteListener(ExecuteListener listener);
    void setPriority(int priority);
    void setRepeatsOnFail(int repeatsOnFail);
    String getUrl();
    boolean isSuccess();
    ExecuteListener getExecuteListener();
    int getPriority();
    /**
     * The number of extra attempts allowed: a request is dropped once getFailExecutions() is
     * greater than this value.
     */
    int getRepeatsOnFail();
    int getTotalExecutions();
    int getFailExecutions();
    int getSuccessExecutions();
    void execute(Context context, String connection);
    void executeAsync(final Context context, final String connection);

}
