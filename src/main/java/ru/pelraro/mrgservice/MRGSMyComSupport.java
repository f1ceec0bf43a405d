/*
 * Remembers a per-user notification URL in shared preferences and uses it to tell one registered
 * listener whether the current user has support tickets. saveInfo stores the URL under a key built
 * from the user id, and tryGetInfo reads it back. checkTickets runs on a background thread, sends
 * a GET to the saved URL, treats HTTP 200 as "has tickets" and posts the answer to the listener on
 * the main thread. The support dialog's header handling calls saveInfo, and a check returns
 * silently while no URL has been saved for the current user.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;

public class MRGSMyComSupport {
    /**
     * Keys inside this preference file are NOTIFY_URL_PREFIX plus the user id, so user "42" is
     * stored under "notify_url_42".
     */
    private static final String PREFERENCE_NAME = "mrgservice.mycom.support.preferences";

    private static final String NOTIFY_URL_PREFIX = "notify_url_";

    public interface TicketListener {
        void onTicketResponse(boolean hasTickets);
    }

    /**
     * One static listener is shared by all callers, so a later set replaces the earlier one and
     * null stops delivery; it is read again when the result is posted, so whichever listener is
     * set at delivery time gets the answer.
     */
    private static TicketListener mListener;

    public static void setTicketListener(TicketListener listener) {
        mListener = listener;
    }

    public static void checkTickets(final Context context) {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {

                String userId = MRGSUsers.instance().getCurrentUserId();

                // Anonymous users never have a saved key, so the check ends here without any
                // network call.
                if (userId == null || userId.length() == 0) return;

                Info info = tryGetInfo(context, userId);
                // An empty URL is what gets saved when the server sent no notify header, so it is
                // skipped the same way as a missing one.
                if (info == null || info.notifyUrl == null || info.notifyUrl.length() == 0) return;

                MRGSRestClient client = new MRGSRestClient(info.notifyUrl);

                try {
                    client.Execute(MRGSRestClient.RequestMethod.GET, false);
                    // Any status other than 200, such as 204 or 404, is reported as false.
                    final boolean hasTicket = client.getResponseCode() == 200;
                    // The listener is only called when Execute returns; an encoding failure is
                    // logged and the listener hears nothing.
                    invokeListener(context, hasTicket);
                }
                catch (UnsupportedEncodingException e) {
                    MRGSLog.error("Fail to check user tickets in My.com support");
                }
            }
        });

    }

    /**
     * Only the timer runs on the main looper; when it fires, checkTickets moves the network work
     * to a background thread.
     */
    public static void checkTicketsWithDelay(final Context context, int milliseconds){
        Looper looper = Looper.getMainLooper();
        Handler handler = new Handler(looper);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkTickets(context);
            }
        }, milliseconds);
    }

    static void saveInfo(Context context, Info info) {
        // A blank user id would produce a key that is just the prefix, so such records are not
        // written.
        if (info.userId == null || info.userId.length() == 0) return;

        SharedPreferences prefs = MRGService.getSharedPreferences(PREFERENCE_NAME);
        SharedPreferences.Editor editor = prefs.edit();

        // This overwrites any earlier URL for the same user, and an empty string is stored as
        // well, so tryGetInfo later returns an Info with "" rather than null.
        editor.putString(NOTIFY_URL_PREFIX + info.userId, info.notifyUrl);

        // commit writes synchronously and blocks until the file is written.
        editor.commit();
    }

    /** returns null if the user is anonymous or no notify url is saved for him */
    static Info tryGetInfo(Context context, String userId) {
        if (userId == null || userId.length() == 0) return null;

        SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        String urlKey = NOTIFY_URL_PREFIX + userId;

        // contains separates "never saved", which returns null, from "saved as empty", which
        // returns an Info whose URL is "".
        if (prefs.contains(urlKey)) {
            return new Info(userId, prefs.getString(urlKey, ""));
        }

        return null;
    }

    private static void invokeListener(Context context, final boolean hasNotifications) {
        // The outer check avoids posting when nobody listens; the inner check repeats it because
        // the listener may be cleared before the posted runnable runs.
        if (mListener != null) {
            Handler mainHandler = new Handler(context.getMainLooper());
            mainHandler.post(new Runnable() {
                public void run() {
                    TicketListener listener = MRGSMyComSupport.mListener;
                    if (listener != null) listener.onTicketResponse(hasNotifications);
                }
            });
        }
    }

    /**
     * Immutable pair of user id and notify URL that is passed between the dialog and the
     * preference code.
     */
    static final class Info {
        final String userId;
        final String notifyUrl;

        public Info(String userId, String notifyUrl) {
            this.userId = userId;
            this.notifyUrl = notifyUrl;
        }
    }
}
