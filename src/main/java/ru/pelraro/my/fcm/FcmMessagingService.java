/*
 * Turns incoming FCM data messages into system notifications for the signed-in user.
 * onMessageReceived checks the message's uid against the stored one and fetches fresh counters
 * synchronously. It then decides whether to show the push at all and hands off to
 * showNotification, which picks title, text, icon and target intent per push type. When a sender
 * user id remains, posting waits for a users.getInfo request and an avatar download on the shared
 * Volley queue. The GetUserInfo and GetUserErrorListener callbacks share one builder and
 * notification id and post it whichever way those requests end; with no sender id, the
 * notification is posted at once.
 */
package ru.pelraro.my.fcm;

import static ru.pelraro.my.fcm.FcmRegistrationService.FCM_TAG;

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
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
import ru.pelraro.my.util.CompatUtils;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.PrefUtils;

public class FcmMessagingService extends FirebaseMessagingService {

	/**
	 * Codes carried in the push's type field. The webview code is the sign bit, equal to
	 * Integer.MIN_VALUE. Most types also use their code as the notification id, so codes must stay
	 * distinct.
	 */
	public static final int TYPE_PUSH_SHOW_WEBVIEW = 0x80000000;
	public static final int TYPE_PUSH_NEW_DIALOGUE = 0x00000001;
	public static final int TYPE_PUSH_FRIENDSHIP = 0x00000002;
	public static final int TYPE_PUSH_FRIENDSHIP_ACCEPT = 0x00000004;
	public static final int TYPE_PUSH_NEW_COMMENT = 0x00000008;
	public static final int TYPE_PUSH_BIRTHDAY = 0x00000010;
	public static final int TYPE_PUSH_VIRAL = 0x00000040;
	public static final int TYPE_PUSH_LIKE = 0x00000020;
	/**
	 * Works out to 0x21, one above the general like id 0x20, so photo likes and other likes are
	 * posted under different ids and don't replace each other.
	 */
	public static final int TYPE_PUSH_LIKE_PHOTO = TYPE_PUSH_LIKE + 1;

	public static final int TYPE_PUSH_GAME = 256;
	public static final int TYPE_PUSH_APP_INVITE = 512;
	public static final int TYPE_PUSH_APP_REQUEST = 1024;

	/**
	 * Fixed id, so a repeated error notification replaces the earlier one instead of stacking.
	 */
	private static final int ID_ERROR = 0;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);

		Map<String, String> data = remoteMessage.getData();

		DebugLog.d(FCM_TAG, "new message %s, %s, %s", remoteMessage.getTo(), remoteMessage.getMessageType(), data);

		try {
			String uid = PrefUtils.getUid();
			JSONObject jsonObject = new JSONObject(data);
			// org.json converts the string value to an int here; a missing type or uid key throws
			// JSONException, which the outer catch logs, and the push is dropped.
			int type = jsonObject.getInt("type");

			String messageUid = jsonObject.getString("uid");

			// Drops the push whenever its uid differs from the stored one; for any type other than
			// the webview one, an empty uid also drops it.
			if (type != TYPE_PUSH_SHOW_WEBVIEW && TextUtils.isEmpty(messageUid) || !messageUid.equals(uid)) {
				DebugLog.e(FCM_TAG, "Push for another user UID =  " + messageUid);
				return;
			}

			CountersInfo counters = null;
			// The counters request runs synchronously on this thread, so the notification can show
			// current totals; a VolleyError only logs the server body and leaves counters null.
			try {
				CountersRequest request = new CountersRequest();
				counters = request.parseNetworkResponse(
						VolleySingleton.getNetwork().performRequest(request)
				).result;
			} catch (VolleyError e) {
				DebugLog.e(FCM_TAG, "Counters update failed: " + (
						e.networkResponse != null && e.networkResponse.data != null
								? new String(e.networkResponse.data) : null
				));
			}

			DebugLog.v(FCM_TAG, "Counters: " + counters);
			// An empty CountersInfo lets the switch in showNotification read counter fields
			// without null checks.
			if (counters == null) counters = new CountersInfo();

			// Webview and birthday pushes are shown even while a session is running, and each gets
			// its own id, so several can stand side by side.
			if (type == TYPE_PUSH_SHOW_WEBVIEW || type == TYPE_PUSH_BIRTHDAY) {
				// The cast keeps the low 32 bits of the time, e.g. 4,294,967,396 ms becomes 100;
				// the id only needs to differ between pushes.
				int id = (int) System.currentTimeMillis();
				showNotification(this, type, id, jsonObject, counters);
			} else {
				if (isAppSessionStarted()) {
					DebugLog.d(FCM_TAG, "activity is in foreground, ignore push ");
				} else {
					// Using the type as id makes a newer push of the same type replace the older
					// notification, which fits the aggregate texts built from counters.
					int id = type;
					showNotification(this, type, id, jsonObject, counters);
				}
			}
		} catch (Exception e) {
			// Catches JSON errors from showNotification as well, so a push missing a required
			// field is logged and never shown.
			DebugLog.e(FCM_TAG, "Push parsing failed", e);
		}
	}

	/**
	 * Returns true when SessionTrackingService appears among the running services;
	 * onMessageReceived then suppresses most push types.
	 */
	private boolean isAppSessionStarted() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		if (manager != null) {
			List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

			for (ActivityManager.RunningServiceInfo rsi : services) {
				if (SessionTrackingService.class.getName().equals(rsi.service.getClassName())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * attachId is the notification id and is replaced for photo likes. An unknown type or an
	 * unknown like kind returns without posting. Fields read with getString are required and throw
	 * JSONException to the caller when absent.
	 */
	private void showNotification(Context context, int type, int attachId, final JSONObject pushJson, CountersInfo counters) throws JSONException {
		final String from = pushJson.optString("nick");
		String text = pushJson.optString("text");
		String uid2 = pushJson.optString("uid2");
		int viral = pushJson.optInt("viral");

		String title = "";
		String content = "";
		String bigText = "";
		String activity = "";
		String url = "";
		String appId = "";
		String data = "";
		int icon = 0;

		Resources res = context.getResources();
		DebugLog.d(FCM_TAG,
				"PUSH show Notif:"
				+ "\n\tfrom " + from
				+ "\n\tcounters:" + counters.toString()
				+ "\n\tuid2: " + uid2
				+ "\n\ttype: " + type
				+ "\n\tcollapseId: " + attachId
				+ "\n\ttext:" + text
		);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_general");
		// DEFAULT_ALL includes vibration; without the preference only lights and sound are
		// requested.
		if (PrefUtils.isPushVibrationEnabled()) {
			builder.setDefaults(Notification.DEFAULT_ALL);
		} else {
			builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
		}
		builder.setWhen(System.currentTimeMillis());

		// Stays 1 for types that don't read counters, so the counter > 1 big-text branch below
		// never applies to them.
		int counter = 1;
		switch (type) {
			case TYPE_PUSH_NEW_DIALOGUE:
				activity = "ru.pelraro.my.DIALOG";
				counter = counters.dialoguesUnread;
				// One unread dialogue names the sender and opens that dialogue. With
				// dialoguesUnread at 3, the title is the plural form with 3 and the list opens
				// instead. Clearing uid2 then skips the avatar lookup, and the notification is
				// posted immediately.
				if (counter < 2) {
					title = res.getString(R.string.new_message);
					content = !TextUtils.isEmpty(text) ? from + ": " + text : res.getString(R.string.send_you_message) + " " + from;
				} else {
					activity = "ru.pelraro.my.DIALOG_LIST";
					title = PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.many_new_messages, counter, counter);
					content = res.getString(R.string.last_message_from) + " " + from;
					uid2 = "";
				}
				icon = R.drawable.ic_push_message;
				break;
			case TYPE_PUSH_FRIENDSHIP:
				counter = counters.friendshipProposals;
				if (counter < 2) {
					if (viral != 1) title = res.getString(R.string.friend_request);
					else title = res.getString(R.string.friend_request_friend);
					content = from + " " + res.getString(R.string.offer_you_friendship);
					activity = "ru.pelraro.my.PROFILE";
					Intent intent = new Intent(context, MainActivity.class);
					intent.setAction("ru.pelraro.my.ACCEPT").putExtra("extra", uid2);
					// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
					// refreshes its uid2 extra with each single friend request; this matches the
					// one notification kept under the friendship id.
					PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT | PendingIntent.FLAG_UPDATE_CURRENT);
					builder.addAction(R.drawable.ic_push_accept, getString(R.string.accept), pIntent);
				} else {
					activity = "ru.pelraro.my.NOTIFICATIONS";
					title = PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.many_friend_requests, counter, counter);
					content = res.getString(R.string.last_offer_from) + " " + from;
					uid2 = "";
				}
				icon = R.drawable.ic_push_friend_add;
				break;
			case TYPE_PUSH_FRIENDSHIP_ACCEPT:
				counter = counters.friendship;
				if (counter < 2) {
					activity = "ru.pelraro.my.PROFILE";
					title = res.getString(R.string.friendship_confirmation);
					content = from + " " + res.getString(R.string.and_you_are_friends);
				} else {
					activity = "ru.pelraro.my.FRIENDS";
					title = res.getString(R.string.friendship_confirmation);
					content = PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.you_have_new_friends, counter, counter);
					uid2 = "";
				}
				icon = R.drawable.ic_push_friendship_accept;
				break;
			case TYPE_PUSH_NEW_COMMENT:
				activity = "ru.pelraro.my.NOTIFICATIONS";
				counter = counters.comments;
				if (counter < 2) {
					title = res.getString(R.string.new_comment_from);
					content = res.getString(R.string.last_comment_from) + " " + from;
				} else {
					title = PluralsHelper.getInstance().getPluralResources().getQuantityString(R.plurals.comments_of_n_users, counter, counter);
					content = res.getString(R.string.last_comment_from) + " " + from;
					uid2 = "";
				}
				icon = R.drawable.ic_push_comment;
				break;
			case TYPE_PUSH_LIKE:
				activity = "ru.pelraro.my.NOTIFICATIONS";
				// Like pushes must carry t (kind) and i (id). Kind ph is a photo; vi, mu, sh and
				// mi map to their strings; any other kind is logged and nothing is posted.
				String likeType = pushJson.getString("t");
				String likeId = pushJson.getString("i");
				DebugLog.v(FCM_TAG, "extra push type: " + likeType + " id: " + likeId);

				String kind;
				if (likeId != null && likeType.equals("ph")) {
					kind = res.getString(R.string.push_like_photo);
					// photo likes are collapsed under their own notification id
					attachId = TYPE_PUSH_LIKE_PHOTO;
				} else {
					if (likeType.equals("vi")) {
						kind = res.getString(R.string.push_like_video);
					} else if (likeType.equals("mu")) {
						kind = res.getString(R.string.push_like_multipost);
					} else if (likeType.equals("sh")) {
						kind = res.getString(R.string.push_like_share);
					} else if (likeType.equals("mi")) {
						kind = res.getString(R.string.push_like_micropost);
					} else {
						DebugLog.e(FCM_TAG, "Unknown type: " + likeType);
						return;
					}
				}

				title = from;
				content = res.getString(R.string.push_liked_your) + " " + kind;
				icon = R.drawable.ic_push_like;
				break;
			case TYPE_PUSH_BIRTHDAY:
				activity = "ru.pelraro.my.PROFILE";
				title = res.getString(R.string.birthday);
				content = from + " " + res.getString(R.string.celebrates_birthday);
				icon = R.drawable.ic_push_birthday;
				break;
			case TYPE_PUSH_VIRAL:
				activity = "ru.pelraro.my.PROFILE";
				title = res.getString(R.string.push_your_friend) + " " + from;
				content = res.getString(R.string.push_started_using);
				icon = R.drawable.ic_push_started_using;
				break;
			case TYPE_PUSH_SHOW_WEBVIEW:
				activity = "ru.pelraro.my.show_webview";
				// Webview pushes must carry url, title and text; the text is reused as big text so
				// long messages expand.
				url = pushJson.getString("url");
				title = pushJson.getString("title");
				content = pushJson.getString("text");
				bigText = content;
				uid2 = "";
				icon = R.drawable.ic_push_promo;
				break;

			case TYPE_PUSH_APP_REQUEST:
				// App pushes clear uid2, so no avatar is loaded; appId feeds the launch URL built
				// below.
				title = pushJson.getString("app_name");
				content = getString(R.string.app_request_fmt, from, pushJson.getString("req_text"));
				bigText = content;
				activity = "ru.pelraro.my.game";
				appId = pushJson.getString("app_id");
				uid2 = "";
				icon = R.drawable.ic_apps;
				break;
			case TYPE_PUSH_APP_INVITE:
				title = pushJson.getString("app_name");
				content = getString(R.string.app_invite_fmt, from);
				bigText = content;
				activity = "ru.pelraro.my.game";
				appId = pushJson.getString("app_id");
				uid2 = "";
				icon = R.drawable.ic_apps;
				break;

			case TYPE_PUSH_GAME:
				title = pushJson.getString("app_name");
				content = pushJson.getString("t");
				bigText = pushJson.getString("t");
				appId = pushJson.getString("a");
				// d must be present, but may be empty; an empty value adds no data parameter to
				// the URL.
				data = pushJson.getString("d");
				activity = "ru.pelraro.my.game";
				uid2 = "";
				icon = R.drawable.ic_apps;
				break;

			default:
				DebugLog.e(FCM_TAG, "Unknown Push notif type: " + type);
				return;
		}

		builder.setContentTitle(title)
				.setContentText(content)
				.setTicker(title + "\n" + content)
				.setAutoCancel(true)
				.setSmallIcon(icon);

		// With text present and a counter above 1, the expanded view shows the aggregate line
		// followed by ": " and the push text. Otherwise any bigText set in the switch is used.
		if (!TextUtils.isEmpty(text) && counter > 1) {
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(content + ": " + text));
		} else if (!TextUtils.isEmpty(bigText)) {
			NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
			bigTextStyle.bigText(bigText);
			builder.setStyle(bigTextStyle);
		}


		PendingIntent pendingIntent;
		Intent intent;
		if (type == TYPE_PUSH_APP_INVITE || type == TYPE_PUSH_APP_REQUEST || type == TYPE_PUSH_GAME) {
			// appId goes into the path and mobile_spec=android is fixed; Uri.Builder encodes data
			// when adding it as a query parameter.
			Uri uri = Uri.parse(String.format("https://m.my.pelraro.ru/apps/%s?mobile_spec=android", appId));
			Uri.Builder uriBuilder = uri.buildUpon();
			if (!TextUtils.isEmpty(data)) {
				uriBuilder.appendQueryParameter("data", data);
			}

			uri = uriBuilder.build();
			intent = new Intent(context, UrlOpenSplashActivity.class)
					.setData(uri)
					.putExtra("preserve_url", true)
					.putExtra("error_strategy", UrlOpenSplashActivity.ERROR_STRATEGY_OPEN_APPLICATION);
			// Each use of the current time as request code gives a separate PendingIntent, so
			// FLAG_UPDATE_CURRENT does not rewrite the intents of notifications already shown.
			pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
					CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT | PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (type == TYPE_PUSH_SHOW_WEBVIEW) {
			intent = new Intent(context, WebViewActivity.class);
			intent.putExtra("initial_url", url).putExtra("extra_title", title);
			Intent launcherIntent = new Intent(context, StartupActivity.class)
					.setAction(Intent.ACTION_VIEW)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// StartupActivity sits below WebViewActivity in the launched stack, so pressing back
			// from the page lands in the app rather than leaving it.
			Intent[] intents = new Intent[] {launcherIntent, intent};
			pendingIntent = PendingIntent.getActivities(context, (int) System.currentTimeMillis(), intents,
					CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT | PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			// MainActivity routes by the action string chosen in the switch; type and the sender
			// id travel as extras.
			intent = new Intent(context, MainActivity.class);
			intent.setAction(activity);
			intent.putExtra("type", type);
			if (!TextUtils.isEmpty(uid2)) {
				intent.putExtra("extra", uid2);
			}

			if (!TextUtils.isEmpty(appId)) {
				intent.putExtra("extra", appId); // setting App ID instead of UID
			}

			pendingIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
					CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT | PendingIntent.FLAG_UPDATE_CURRENT);
		}

		builder.setContentIntent(pendingIntent);

		// A remaining uid2 defers posting until the avatar lookup finishes; otherwise the
		// notification is posted now.
		if (!TextUtils.isEmpty(uid2)) {
			intent.putExtra("extra", uid2);
			loadAvatar(context, attachId, uid2, builder);
		} else {
			postNotification(context, attachId, builder.build());
		}
	}

	private void postNotification(Context context, int attachId, Notification n) {
		NotificationManager nMan = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		// Posting with an id already in use replaces that notification.
		nMan.notify(attachId, n);
	}

	/**
	 * Opens the system sync settings when tapped and shows the launcher icon as large icon.
	 */
	private void showError(Context context) {
		int id = ID_ERROR;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "notification_general");
		builder.setAutoCancel(true);
		builder.setContentTitle(context.getString(R.string.gcm_error_title));
		builder.setContentText(context.getString(R.string.gcm_error_text));
		builder.setSmallIcon(android.R.drawable.ic_dialog_alert);
		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
		builder.setLargeIcon(icon);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(Settings.ACTION_SYNC_SETTINGS), CompatUtils.PENDING_INTENT_FLAG_IMMUTABLE_COMPAT);
		builder.setContentIntent(pendingIntent);

		postNotification(context, id, builder.build());
	}

	/**
	 * Queues a users.getInfo request for one uid; the request's callbacks post the notification
	 * under attachId once it ends.
	 */
	private void loadAvatar(Context context, int attachId, String uid, NotificationCompat.Builder builder) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("uids", uid);
		GetUserInfo request = new GetUserInfo(context, params, attachId, builder);
		VolleySingleton.getRequestQueue().add(request);
	}

	class GetUserInfo extends ApiRequest<User> {

		private Context context;
		private int attachId;
		private NotificationCompat.Builder builder;

		public GetUserInfo(Context context, Map<String, String> params, int attachId, NotificationCompat.Builder builder) {
			// The error listener is handed to the base request, so a failed lookup still posts the
			// notification, only without an avatar.
			super(Request.Method.GET, "users.getInfo", params, new GetUserErrorListener(context, attachId, builder));
			this.context = context;
			this.attachId = attachId;
			this.builder = builder;
		}

		@Override
		protected User parseJson(String json) throws JSONException {
			// The response is a JSON array of users; only the first is used, and an empty array
			// yields null.
			JSONArray jsonArray = new JSONArray(json);
			ArrayList<User> users = MyWorldResponseParserImpl.parseUsersJsonArray(jsonArray);

			if (users != null && !users.isEmpty()) {
				return users.get(0);
			}

			return null;
		}

		@Override
		protected void deliverResponse(User user, boolean fromCache) {
			if (user != null) {
				// Volley's ImageLoader may first call onResponse immediately with a null bitmap
				// while it downloads; that call is skipped and posting happens when the bitmap
				// arrives.
				VolleySingleton.getImageLoader().get(user.getAvatar(User.AVATAR_MIDDLE), new ImageLoader.ImageListener() {
					@Override
					public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        Bitmap bitmap = response.getBitmap();
						if (bitmap != null) {
							builder.setLargeIcon(bitmap);
							postNotification(context, attachId, builder.build());
						}
					}

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// A failed image download still posts the notification, without a large
						// icon.
						postNotification(context, attachId, builder.build());
					}
				});
			} else {
				// No user in the response: the notification is posted with its small icon only.
				postNotification(context, attachId, builder.build());
			}
		}
	}

	/**
	 * When users.getInfo fails, the notification is still posted without an avatar, under attachId.
	 */
	private class GetUserErrorListener implements Response.ErrorListener {

		private Context context;
		private int attachId;
		private NotificationCompat.Builder builder;

		public GetUserErrorListener(Context context, int attachId, NotificationCompat.Builder builder) {
			this.context = context;
			this.attachId = attachId;
			this.builder = builder;
		}

		@Override
		public void onErrorResponse(VolleyError volleyError) {
			DebugLog.e(FCM_TAG, "users.getInfo returned error");

			postNotification(context, attachId, builder.build());
		}
	}
}
