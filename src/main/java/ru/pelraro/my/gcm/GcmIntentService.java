/*
 * Handles the device's GCM lifecycle and turns incoming pushes into system notifications.
 * Registration and unregistration hand the registration id and the stored uid to
 * ServerRegistrationService. Each push is first checked against the current uid, then a fresh
 * CountersInfo is fetched synchronously, and showNotification picks the texts, icon and tap target
 * from the push type. Pushes that carry a user id are posted only after GetUserInfo and the Volley
 * image loader try to fetch that user's avatar. All paths end in postNotification, and onError
 * shows a one-time account error notification.
 */
package ru.pelraro.my.gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.StartupActivity;
import ru.pelraro.my.activity.UrlOpenSplashActivity;
import ru.pelraro.my.activity.WebViewActivity;
import ru.pelraro.my.remote.counters.CountersRequest;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.model.CountersInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.service.SessionTrackingService;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.Utils;

public class GcmIntentService extends GCMBaseIntentService {

  /**
   * Notification id for the account error; postNotification with the same id replaces an earlier
   * error notification.
   */
  private static final int ID_ERROR = 0;

  /**
   * Push type codes as read from the "type" extra; they are matched exactly in the switch, never
   * tested as bit flags.
   */
  public static final int TYPE_PUSH_NEW_DIALOGUE = 1;
  public static final int TYPE_PUSH_FRIENDSHIP = 2;
  public static final int TYPE_PUSH_FRIENDSHIP_ACCEPT = 4;
  public static final int TYPE_PUSH_NEW_COMMENT = 8;
  public static final int TYPE_PUSH_BIRTHDAY = 16;
  public static final int TYPE_PUSH_LIKE = 32;
  /**
   * Not a type sent by the server; used only as the notification id for photo likes, so they
   * collapse separately from other likes (id 32).
   */
  public static final int TYPE_PUSH_LIKE_PHOTO = 33;
  public static final int TYPE_PUSH_VIRAL  = 64;
  public static final int TYPE_PUSH_GAME = 256;
  public static final int TYPE_PUSH_APP_INVITE = 512;
  public static final int TYPE_PUSH_APP_REQUEST = 1024;
  /**
   * 0x80000000 equals Integer.MIN_VALUE, the value the switch and onMessage test for the
   * show-webview push.
   */
  public static final int TYPE_PUSH_SHOW_WEBVIEW = 0x80000000;


  public GcmIntentService() {
    super("YOUR_GCM_SENDER_ID");
  }

  @Override
  protected void onRegistered(Context context, String regId) {
    DebugLog.d("GCM", "Device registered on GCM");
    // регистрация девайса в системе
    Context appcontext = getApplicationContext();
    String uid = PrefUtils.getUid();
    if(!TextUtils.isEmpty(uid)) {
      // Server registration needs a logged-in uid; with no uid the GCM id is only received and no
      // server call is made.
      ServerRegistrationService.runIntentInService(appcontext, regId, uid, "ru.auto.my.gcm.SERVER_REGISTRATION");
    }
    // The current code version is saved after every registration, even when no uid was available
    // for the server call.
    int codeVesrion = GcmManager.getInstance().getCurrentCodeVersion();
    PrefUtils.setCodeVersion(codeVesrion);
  }

  @Override
  protected void onUnregistered(Context context, String regId) {
    DebugLog.d("GCM", "Device unregistered on GCM");
    String uid = PrefUtils.getUid();
    if(!TextUtils.isEmpty(uid)) {
      // When a re-registration is in progress, the unregister callback triggers a fresh GCM
      // register instead of a server unregistration. The flag is cleared first, so the next
      // unregister takes the normal path.
      if(PrefUtils.isReRegistrationStarted()) {
        PrefUtils.setReRegistrationStarted(false);
        GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
      } else {
        ServerRegistrationService.runIntentInService(getApplicationContext(), regId, uid, "ru.auto.my.gcm.SERVER_UNREGISTRATION");
      }
    }
  }

  @Override
  protected void onMessage(Context context, Intent intent) {

    // A missing "type" extra yields 0, which matches no case and is dropped with a log in
    // showNotification.
    int type = getStringOrInt(intent, "type", 0);
    DebugLog.e("GCM", "Push with type: " + type + " received");
    // проверить что пуш именно для текущего пользователя
    // так как пуш может приходить для другого пользователя если в приложении выполнен логаут и параллельно логаут на другом пользователе
    String uid = PrefUtils.getUid();
    String pushUID = intent.getStringExtra("uid");
    // A push is dropped when it has a normal type but no uid, or when its uid differs from the
    // stored one. Example: type 2 with no uid is dropped; a show-webview push (MIN_VALUE) with no
    // uid passes.
    if(((type != Integer.MIN_VALUE) && TextUtils.isEmpty(pushUID)) || ((pushUID != null) && !pushUID.equals(uid))) {
      DebugLog.e("GCM", "Push for another user UID =  " + pushUID);
      return;
    }
    // запросить для данной нотификации актуальные данные счетчиков
    CountersInfo counters = null;
    try {
      CountersRequest request = new CountersRequest();
      // Performs the counters request on the calling thread and blocks until the reply arrives, so
      // the counts shown match the server state at the time of the push.
      NetworkResponse response = VolleySingleton.getNetwork().performRequest(request);
      counters = request.parseNetworkResponse(response).result;
    } catch (VolleyError error) {
      String content = null;
      if ((error.networkResponse != null) && (error.networkResponse.data != null)) {
        // The error body is decoded only for the log; a failure leaves counters null.
        content = new String(error.networkResponse.data);
      }
      DebugLog.e("GCMBaseIntentService", "Counters update failed: " + content);
    }
    DebugLog.v("GCM", "Counters: " + counters);
    if (counters == null) {
      // Falls back to an empty CountersInfo so showNotification can read its counter fields
      // without null checks.
      counters = new CountersInfo();
    }
    // показываем нотификацию если приложение свернуто
    if((type != Integer.MIN_VALUE) && (type != TYPE_PUSH_BIRTHDAY)) {
      // A running SessionTrackingService is taken to mean the app is open, and the push is not
      // shown.
      if(isAppSessionStarted()) {
        DebugLog.d("GCM", "activity is in foreground, ignore push ");
        // показываем пуш только если приложение свернуто
      } else {
        // The type doubles as the notification id, so a new push of the same type replaces the
        // earlier one instead of stacking.
        showNotification(context, type, type, intent, counters);
      }
    } else {
      // если тип Integer.MIN_VALUE, то это пуш типа 'показать вебвью' - их показывать всегда по условиям
      // если тип dr, то пуш дня рождения приходит на указанное время и показывать его только если приложение завернуто не имеет смысла
      int id = (int) System.currentTimeMillis();
      showNotification(context, type, id, intent, counters);
    }

  }

  private boolean isAppSessionStarted() {
    boolean isStarted = false;

    ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    // Scans every running service; the scan stops at the first one whose class name matches
    // SessionTrackingService.
    for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE)) {
      if (SessionTrackingService.class.getName().equals(service.service.getClassName())) {
        isStarted = true;
        break;
      }
    }

    return isStarted;
  }

  /**
   * Accepts the value both as a string extra and as an int extra, since either form can be
   * delivered.
   */
  private int getStringOrInt(Intent intent, String key, int defaultValue) {
    String stringValue = intent.getStringExtra(key);
    int type = defaultValue;
    if (stringValue != null) {
      try {
        // Parsed as long and then cast, so values above Integer.MAX_VALUE wrap around:
        // "2147483648" becomes Integer.MIN_VALUE, the show-webview type.
        type = (int) Long.parseLong(stringValue);
      } catch (NumberFormatException e) {
        DebugLog.e("GCM", "incorrect data in push intent: string should contain int", e);
      }
    } else {
      type = intent.getIntExtra(key, defaultValue);
    }
    return type;
  }

  /**
   * type selects the texts and tap target, while id is the notification id passed on to
   * postNotification and may be changed for photo likes.
   */
  private void showNotification(Context context, int type, int id, Intent intent, CountersInfo counters) {
    String title = null;
    String text = null;
    String longText = "";
    String action = null;
    String extra = "";
    String encodedAppId = "";
    String encodedData = "";
    String url = "";
    int smallIconResId;

    String nick = intent.getStringExtra("nick");
    String msg = intent.getStringExtra("text");
    // Stays 1 for types that read no counter, so the summary style at the end applies only where a
    // counter above 1 was read.
    int counter = 1;

    String uid2 = intent.getStringExtra("uid2");

    int viralInt = intent.getIntExtra("viral", 0);
    boolean viral = false;
    // Only the exact int 1 turns on viral; it changes only the friend-request title.
    if(viralInt == 1) {
      viral = true;
    }

    Resources res = context.getResources();

    DebugLog.d("GCM", "PUSH show Notif:\n\tfrom " + nick + "\n\tcounters:" + counters.toString()
      + "\n\tuid2: " + uid2 + "\n\ttype: " + type + "\n\tcollapseId: " + id + "\n\ttext:" + msg);
    DebugLog.d("GCM", "PUSH full bundle: " + Utils.bundleToString(intent.getExtras()));
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    // DEFAULT_ALL adds vibration; without it only sound and lights are used.
    if (PrefUtils.isPushVibrationEnabled()) {
      builder.setDefaults(Notification.DEFAULT_ALL);
    } else {
      builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
    }
    builder.setWhen(System.currentTimeMillis());
    switch (type) {
    case TYPE_PUSH_NEW_DIALOGUE: {
      smallIconResId = R.drawable.ic_push_message;
      counter = counters.dialoguesUnread;
      // With 0 or 1 unread dialogues, the notification names the sender and opens that dialogue
      // through uid2. With 2 or more, it shows a plural count and opens the dialogue list.
      if (counter < 2) {
        title = res.getString(R.string.new_message);
        if (msg != null) {
          text = nick + ": " + msg;
        } else {
          text = res.getString(R.string.send_you_message) + " " + nick;
        }
        action = "ru.pelraro.my.DIALOG";
        extra = uid2;
      } else {
        title = PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.many_new_messages, counter, counter);
        text = res.getString(R.string.last_message_from) + " " + nick;
        action = "ru.pelraro.my.DIALOG_LIST";
      }
      break;
    }
    case TYPE_PUSH_FRIENDSHIP_ACCEPT: {
      smallIconResId = R.drawable.ic_push_friendship_accept;
      counter = counters.friendship;
      // Below 2 new friends, the notification opens the friend's profile; otherwise it shows a
      // count and opens the friends list.
      if (counter < 2) {
        title = res.getString(R.string.friendship_confirmation);
        text = nick + " " + res.getString(R.string.and_you_are_friends);
        action = "ru.pelraro.my.PROFILE";
        extra = uid2;
      } else {
        title = res.getString(R.string.friendship_confirmation);
        text = PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.you_have_new_friends, counter, counter);
        action = "ru.pelraro.my.FRIENDS";
      }
      break;
    }
    case TYPE_PUSH_FRIENDSHIP: {
      smallIconResId = R.drawable.ic_push_friend_add;
      counter = counters.friendshipProposals;
      if (counter < 2) {
        if(!viral) {
          title = res.getString(R.string.friend_request);
        } else {
          title = res.getString(R.string.friend_request_friend);
        }
        text = nick + " " + res.getString(R.string.offer_you_friendship);
        action = "ru.pelraro.my.PROFILE";
        extra = uid2;

        // Only a single friend request gets an inline Accept button. Its PendingIntent always uses
        // request code 0 with FLAG_UPDATE_CURRENT, so a newer request's uid replaces the extra of
        // the previous button's intent.
        Intent acceptIntent = new Intent(context, MainActivity.class);
        acceptIntent.setAction("ru.pelraro.my.ACCEPT").putExtra("extra", extra);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_push_accept, getString(R.string.accept), pIntent);

      } else {
        title = PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.many_friend_requests, counter, counter);
        text = res.getString(R.string.last_offer_from) + " " + nick;
        action = "ru.pelraro.my.NOTIFICATIONS";
      }
      break;
    }
    case TYPE_PUSH_LIKE: {
      smallIconResId = R.drawable.ic_push_like;
      title = nick;
      String extraType = intent.getStringExtra("t");
      String i = intent.getStringExtra("i");
      String subject = "";
      DebugLog.v("GCM", "extra push type: " + extraType + " id: " + i);
      // The "t" extra names what was liked. Only a photo with an "i" id switches the notification
      // id to 33. Unknown kinds post nothing.
      if ((i != null) && extraType.equals("ph")) {
        subject = res.getString(R.string.push_like_photo);
        id = TYPE_PUSH_LIKE_PHOTO;
      } else if (extraType.equals("vi")) {
        subject = res.getString(R.string.push_like_video);
      } else if (extraType.equals("mu")) {
        subject = res.getString(R.string.push_like_multipost);
      } else if (extraType.equals("sh")) {
        subject = res.getString(R.string.push_like_share);
      } else if (extraType.equals("mi")) {
        subject = res.getString(R.string.push_like_micropost);
      } else {
        DebugLog.e("GCM", "Unknown type: " + extraType);
        return;
      }
      text = res.getString(R.string.push_liked_your) + " " + subject;
      action = "ru.pelraro.my.NOTIFICATIONS";
      extra = uid2;
      break;
    }
    case TYPE_PUSH_NEW_COMMENT: {
        smallIconResId = R.drawable.ic_push_comment;
        counter = counters.comments;
        // Below 2 comments, the notification opens the commenter's profile; otherwise it shows a
        // per-user plural count and opens the feed.
        if (counter < 2) {
          title = res.getString(R.string.new_comment_from);
          text = res.getString(R.string.last_comment_from) + " " + nick;
          action = "ru.pelraro.my.PROFILE";
          extra = uid2;
        } else {
          title = PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.comments_of_n_users, counter, counter);
          text = res.getString(R.string.last_comment_from) + " " + nick;
          action = "ru.pelraro.my.FEED";
        }
        break;
    }
    case TYPE_PUSH_BIRTHDAY: {
      smallIconResId = R.drawable.ic_push_birthday;
      title = res.getString(R.string.birthday);
      text = nick + " " + res.getString(R.string.celebrates_birthday);
      action = "ru.pelraro.my.PROFILE";
      extra = uid2;
      break;
    }
    case TYPE_PUSH_VIRAL: {
      smallIconResId = R.drawable.ic_push_started_using;
      title = res.getString(R.string.push_your_friend) + " " + nick;
      text = res.getString(R.string.push_started_using);
      action = "ru.pelraro.my.PROFILE";
      extra = uid2;
      break;
    }
    // The show-webview push supplies its own url, title and text, and the text also goes into the
    // expanded style.
    case Integer.MIN_VALUE: {
      smallIconResId = R.drawable.ic_push_promo;
      action = "ru.pelraro.my.show_webview";

      url = intent.getStringExtra("url");
      title = intent.getStringExtra("title");
      text = intent.getStringExtra("text");
      longText = text;
      break;
    }
    case TYPE_PUSH_GAME: {
      smallIconResId = R.drawable.ic_apps;
      title = intent.getStringExtra("app_name");
      text = intent.getStringExtra("t");
      longText = text;

      action = "ru.pelraro.my.game";
      // The app id and data come as encoded strings and are later placed unchanged into the app
      // page URL.
      encodedAppId = intent.getStringExtra("a");
      encodedData = intent.getStringExtra("d");
      break;
    }
    case TYPE_PUSH_APP_INVITE: {
      smallIconResId = R.drawable.ic_apps;
      title = intent.getStringExtra("app_name");
      text = getString(R.string.app_invite_fmt, nick);
      longText = text;

      action = "ru.pelraro.my.game";
      encodedAppId = intent.getStringExtra("app_id");
      break;
    }
    case TYPE_PUSH_APP_REQUEST: {
      smallIconResId = R.drawable.ic_apps;
      title = intent.getStringExtra("app_name");
      text = getString(R.string.app_request_fmt, nick, intent.getStringExtra("req_text"));
      longText = text;

      action = "ru.pelraro.my.game";
      encodedAppId = intent.getStringExtra("app_id");
      break;
    }
    default:
      DebugLog.e("GCM", "Unknown Push notif type: " + type);
      return;
    }


    builder.setContentTitle(title).setContentText(text).setTicker(title + "\n" + text).setAutoCancel(true)
        .setSmallIcon(smallIconResId);

    // When a message exists and the counter is 2 or more, the expanded view shows the summary text
    // followed by the last message. Otherwise it shows longText if one was set.
    if ((msg != null) && (counter > 1)) { // show summary
      builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text + ": " + msg));
    }
    else if (!TextUtils.isEmpty(longText)) {
      NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
      textStyle.bigText(longText);
      builder.setStyle(textStyle);
    }
    Intent notificationIntent;
    PendingIntent contentIntent;
    if ((type == TYPE_PUSH_GAME) || (type == TYPE_PUSH_APP_INVITE) || (type == TYPE_PUSH_APP_REQUEST)) {
      // Game-type pushes open an app page URL built from the app id. The data parameter is added
      // only when the push carried some.
      Uri.Builder uriBuilder = Uri.parse(String.format("https://m.my.pelraro.ru/apps/%s?mobile_spec=android", encodedAppId)).buildUpon();
      if (!TextUtils.isEmpty(encodedData)) {
        uriBuilder.appendQueryParameter("data", encodedData);
      }
      notificationIntent = new Intent(context, UrlOpenSplashActivity.class).setData(uriBuilder.build())
          .putExtra("preserve_url", true).putExtra("error_strategy", UrlOpenSplashActivity.ERROR_STRATEGY_OPEN_APPLICATION);
      // A time-based request code keeps each PendingIntent distinct, so FLAG_UPDATE_CURRENT does
      // not overwrite the extras of an earlier notification's intent.
      contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    } else if(type == Integer.MIN_VALUE) {
      notificationIntent = new Intent(context, WebViewActivity.class);
      notificationIntent.putExtra("initial_url", url);
      notificationIntent.putExtra("extra_title", title);

      Intent launchIntent = new Intent(context, StartupActivity.class);
      launchIntent.setAction(Intent.ACTION_VIEW);
      launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

      Intent[] intents = {launchIntent, notificationIntent};
      // Both intents launch together, with StartupActivity placed below WebViewActivity, so going
      // back from the web page lands in the app.
      contentIntent = PendingIntent.getActivities(context, (int) System.currentTimeMillis(), intents, PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      notificationIntent = new Intent(context, MainActivity.class);
      notificationIntent.setAction(action);
      // MainActivity receives the action, the type and, when present, the user id or app id under
      // "extra" to choose its screen.
      notificationIntent.putExtra("type", type);
      if(!TextUtils.isEmpty(extra)) {
        notificationIntent.putExtra("extra", extra);
      }
      if(!TextUtils.isEmpty(encodedAppId)) {
        notificationIntent.putExtra("extra", encodedAppId);
      }
      contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    builder.setContentIntent(contentIntent);
    // When the push names a user (uid2), posting is deferred until the avatar lookup finishes.
    // Otherwise the notification is posted right away without a large icon.
    if(!TextUtils.isEmpty(extra)) {
      notificationIntent.putExtra("extra", extra);
      loadAvatar(context, id, extra, builder);
    } else {
      postNotification(context, id, builder.build());
    }
  }

  private void postNotification(Context context, int id, Notification notification) {;
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    nm.notify(id, notification);
  }
  
  @Override
  protected void onError(Context context, String errorId) {
    DebugLog.e("GCM", "GCM error received: " + errorId);
    // Only the account and authentication errors are shown, and only once, until the stored flag
    // is cleared elsewhere.
    if (("ACCOUNT_MISSING".equals(errorId) || "AUTHENTICATION_FAILED".equals(errorId))
        && !PrefUtils.isGcmErrorDisplayed()) {
      showError(context);
      PrefUtils.setGcmErrorDisplayed(true);
    }
  }
  
  private void showError(Context context) {
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
    builder.setAutoCancel(true);
    builder.setContentTitle(context.getString(R.string.gcm_error_title));
    builder.setContentText(context.getString(R.string.gcm_error_text));
    builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
    Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
    builder.setLargeIcon(icon);
    // Tapping the error notification opens the system sync settings, where an account can be
    // added.
    Intent intent = new Intent(Settings.ACTION_SYNC_SETTINGS);
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
    builder.setContentIntent(contentIntent);
    postNotification(context, ID_ERROR, builder.build());
  }

  /**
   * Queues an asynchronous users.getInfo call for one uid. Every outcome of that call ends in
   * postNotification with the same id and builder.
   */
  private void loadAvatar(Context context, int id, String userId, NotificationCompat.Builder builder) {
    Map<String, String> params = new HashMap<String, String>();
    params.put("uids", userId);
    GetUserInfo request = new GetUserInfo(context, params, id, builder);
    VolleySingleton.getRequestQueue().add(request);
  }

  /**
   * Holds the builder and id until the reply arrives, so the notification can be completed after
   * showNotification has returned.
   */
  class GetUserInfo extends ApiRequest<User> {
    private Context context;
    private int id;
    private NotificationCompat.Builder builder;
    public GetUserInfo(Context context, Map<String, String> params, int id, NotificationCompat.Builder builder) {
      // Errors in the request itself go to GetUserErrorListener, which posts the notification
      // without an avatar.
      super(Request.Method.GET, "users.getInfo", params, new GetUserErrorListener(context, id, builder));
      this.context = context;
      this.id = id;
      this.builder = builder;
    }

    @Override
    protected User parseJson(String json) throws JSONException {
      JSONArray userArr = new JSONArray(json);
      ArrayList<User> list = MyWorldResponseParserImpl.parseUsersJsonArray(userArr);

      User user = null;
      // Returns the first user in the array, or null when the array is empty. A null response
      // posts the notification without a large icon.
      if(list != null && !list.isEmpty()) {
        user = list.get(0);
      }
      return user;
    }

    @Override
    protected void deliverResponse(User response, boolean fromCache) {
      if(response != null) {
        final String avatar = response.getAvatar(User.AVATAR_MIDDLE);
        // Volley's ImageLoader may call onResponse first with a null bitmap while the image is
        // still loading. Posting only on a non-null bitmap avoids posting twice.
        VolleySingleton.getImageLoader().get(avatar, new ImageLoader.ImageListener() {
          @Override
          public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
            Bitmap largeIcon = response.getBitmap();
            if (largeIcon != null) {
              builder.setLargeIcon(largeIcon);
              postNotification(context, id, builder.build());
            }
          }

          @Override
          public void onErrorResponse(VolleyError error) {
            // Without an avatar the notification is still posted under the push's id.
            postNotification(context, id, builder.build());
          }
        });
      } else {
        postNotification(context, id, builder.build());
      }
    }
  }

  private class GetUserErrorListener implements Response.ErrorListener {
    private Context context;
    /**
     * Defaults to the error id; the three-argument constructor replaces it with the push's id.
     */
    private int id = ID_ERROR;
    private NotificationCompat.Builder builder;

    public GetUserErrorListener(Context context, NotificationCompat.Builder builder) {
      this.context = context;
      this.builder = builder;
    }

    public GetUserErrorListener(Context context, int id, NotificationCompat.Builder builder) {
      this(context, builder);
      this.id = id;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      DebugLog.e("GCMBaseIntentService", "users.getInfo returned error");
      // A failed users.getInfo still posts the notification, without a large icon, under the push's id.
      postNotification(context, id, builder.build());
    }
  }
}
