package ru.pelraro.my.remote.model;

/**
 * Holds the error code and message from a response. Codes are not in sequence: NOT_VERIFIED is 107
 * while MRIM_DISABLED, declared above it, is 108.
 */
public class MyWorldResponseError {

    public final static int UNKNOWN_ERROR = 1;

    public final static int INVALID_PARAMS = 100;

    /**
     * User does not have MyWorld account.
     */
    public final static int AUTHORIZATION_FAILED = 102;


    public final static int APP_LOOKUP_FAILED = 103;
    /**
     * Incorrect a signature of the request is specified.
     */
    public final static int INCORRECT_SIGNATURE = 104;
    /**
     * There is no valid authorization for the user and the requested scope.
     */
    public final static int APP_IS_NOT_INSTALLED = 105;


    public final static int MRIM_DISABLED = 108;
    /**
     * Missing phone number verification
     */
    public final static int NOT_VERIFIED = 107;
    /**
     * Message text that goes with NOT_VERIFIED.
     */
    public static final String MSG_NOT_VERIFIED = "User not verified";

    /**
     * For translation messages disallowed by your account.
     */
    public final static int ACCESS_DENIED = 202;
    /**
     * Execution of the method is denied by your account.
     */
    public final static int PERMISSION_FAILED = 200;
    /**
     * User is banned
     */
    public final static int USER_IS_BANNED = 701;
    /**
     * You have exceeded allowed request rate
     */
    public final static int RATE_LIMIT = 601;

    public String errorMsg;
    /**
     * Both fields are public and mutable, so any holder of the object can change them.
     */
    public int errorCode;

    public MyWorldResponseError(String mes, int code) {
        this.errorMsg = mes;
        this.errorCode = code;
    }

    @Override
    public String toString() {
        // For example, code 107 with MSG_NOT_VERIFIED prints as [107: User not verified].
        return "[" + errorCode + ": " + errorMsg + "]";
    }
}
