// Stand-in for the app's servers (test replacement server): the platform API's error answer.
package ru.pelraro.stubserver;

/**
 * Answered as {"error":{"error_code":N,"error_msg":"..."}}. Code 102 (unknown or expired
 * session_key) goes out with HTTP 401, so that Volley raises AuthFailureError and the app's
 * AuthRetryPolicy refreshes the token; the Apache path re-authorizes on the 102 in the body.
 * Every other code goes out with HTTP 400.
 */
public class ApiError extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int UNKNOWN_METHOD = 3;
    public static final int BAD_PARAM = 100;
    public static final int BAD_SESSION = 102;
    public static final int NOT_VERIFIED = 107;
    public static final int MRIM_DISABLED = 108;
    public static final int NOT_FOUND = 404;

    public final int code;

    public ApiError(int code, String message) {
        super(message);
        this.code = code;
    }

    public Reply toReply() {
        return Reply.json(code == BAD_SESSION ? 401 : 400,
                Json.obj("error", Json.obj("error_code", code, "error_msg", getMessage())));
    }
}
