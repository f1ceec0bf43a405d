/*
 * Holds an error message and numeric code taken from a JSON response body, with named constants
 * for known codes. parseError builds one from the object's "error" member, reading "error_msg" and
 * "error_code".
 */
package com.android.volley;

import org.json.JSONException;
import org.json.JSONObject;

public class MyWorldResponseError {
    public static final int INVALID_PARAMS = 100;
    public static final int AUTHORIZATION_FAILED = 102;
    public static final int APP_LOOKUP_FAILED = 103;
    public static final int INCORRECT_SIGNATURE = 104;
    public static final int APP_IS_NOT_INSTALLED = 105;
    public static final int NOT_VERIFIED = 107;
    public static final int MRIM_DISABLED = 108;
    public static final String MSG_NOT_VERIFIED = "User not verified";

    public static final int UNKNOWN_ERROR = 1; //что-то пошло не так

    public static final int ACCESS_DENIED = 202;
    public static final int PERMISSION_FAILED = 200;

    public static final int RATE_LIMIT = 601;

    public static final int USER_IS_BANNED = 701;

    public String errorMsg;
    public int errorCode;

    public MyWorldResponseError(String errorMsg, int errorCode) {
        this.errorMsg = errorMsg;
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // For example, code 601 with message "x" gives "[601: x]".
        return "[" + errorCode + ": " + errorMsg + "]";
    }

    /**
     * Returns null when the text is not a JSON object, has no "error" object, or either field is
     * missing or can't be converted. The stack trace is printed, so callers must check for null.
     */
    public static MyWorldResponseError parseError(String responseString) {
        try {
            JSONObject jsError = new JSONObject(responseString).getJSONObject("error");
            return new MyWorldResponseError(jsError.getString("error_msg"), jsError.getInt("error_code"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
