/*
 * Posts the app's two kinds of status-bar notification through NotificationCompat: an
 * incoming-message alert that opens MainActivity with a dialog action, and a fixed error alert
 * that opens the system sync settings. Both static methods build on the caller's context and pass
 * the result to NotificationManager under a constant id. A new message therefore replaces the
 * previous message notification and a new error replaces the previous error, but the two never
 * replace each other. Both are dismissed when tapped.
 */
package ru.pelraro.my.gcm;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import androidx.core.app.NotificationCompat;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;

public class NotificationTool {

    private static final int ID_MESSAGE = 1;
    private static final int ID_ERROR = 2;

    /**
     * InlinedApi is suppressed because FLAG_ACTIVITY_CLEAR_TASK is used only behind the SDK 11
     * check below.
     */
    @SuppressLint("InlinedApi")
    public static void showMessage(Context context, String caption, String ticker, long when, Bitmap largeIcon) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentTitle(caption);
        builder.setContentText(ticker);
        // The ticker text doubles as the body shown under the caption.
        builder.setTicker(ticker);
        builder.setWhen(when);
        builder.setSmallIcon(R.drawable.ic_notif_message);
        // DEFAULT_ALL asks for the system default sound, vibration and lights.
        builder.setDefaults(Notification.DEFAULT_ALL);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("ru.pelraro.my.DIALOG");
        // From API 11 the activity starts in a fresh task that replaces any existing one; older
        // versions lack CLEAR_TASK, so an existing MainActivity at the top of the stack is reused
        // instead.
        if (Build.VERSION.SDK_INT >= 11) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(ID_MESSAGE, builder.build());
    }

    public static void showError(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getString(R.string.gcm_error_title));
        builder.setContentText(context.getString(R.string.gcm_error_text));
        builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        builder.setLargeIcon(largeIcon);
        // Tapping the error opens the system sync settings screen rather than the app.
        Intent intent = new Intent(android.provider.Settings.ACTION_SYNC_SETTINGS);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        builder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(ID_ERROR, builder.build());
    }
}
