/*
 * Builds share links and ACTION_SEND intents for photos, videos, albums, profiles and feed events,
 * and reports share statistics. Every link starts in appendUrl with a fixed base, then the item
 * uid with any http or https scheme removed, then a type query parameter. Callers then append
 * thread or uid parameters with an ampersand. sharePhoto and shareVideo wrap the intent in a
 * chooser, start it from the given activity and send a make_share stat. getEventShareIntent and
 * the get*Url methods only build the intent or URL and leave starting it to the caller.
 */
package ru.pelraro.my.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.request.api.StatConsumerRequest;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;

public class ShareTool {

    public static final String URL_PARAM_TYPE = "type";
    public static final String URL_PARAM_UID = "uid";
    public static final String URL_PARAM_THREAD_ID = "threadId";
    protected static final String TAG = "ShareTool";

    public static enum ContentType {
        PHOTO, COMMUNITY, PERSON, VIDEO, EVENT, ALBUM, APPS
    }

    public static StringBuilder createUrlBuilder(String uid, ContentType type) {
        // The computed size is only the starting capacity, and the builder grows past it if
        // needed. A null uid adds nothing to the estimate.
        StringBuilder sb = new StringBuilder(34 + type.name().length() + (uid != null ? uid.length() : 0));
        appendUrl(uid, type, sb);
        return sb;
    }

    public static void appendUrl(String uid, ContentType type, StringBuilder sb) {
        sb.append("http://r.pelraro.ru/clb4866576/");
        if (uid != null) {
            sb.append(uid.replaceAll("https?://", ""));
        }
        sb.append("?").append(URL_PARAM_TYPE).append("=").append(type.name());
    }

    public static void sharePhoto(Activity activity, String pictureUid, String albumUid, String body, Uri thumbnail) {
        String url = getPhotoShareUrl(pictureUid, albumUid);
        share(ContentType.PHOTO, activity, body, url, thumbnail);
    }

    public static String getPhotoShareUrl(String pictureUid, String albumUid) {
        StringBuilder sb = createUrlBuilder(pictureUid, ContentType.PHOTO);
        // A null albumUid is appended as the text null, as StringBuilder does for null strings.
        sb.append("&").append(URL_PARAM_THREAD_ID).append("=").append(albumUid);
        return sb.toString();
    }

    public static String getAlbumShareUrl(String albumUid) {
        StringBuilder sb = createUrlBuilder(albumUid, ContentType.ALBUM);
        return sb.toString();
    }

    public static String getProfileShareUrl(ContentType conentType, Activity activity, String calleeUid, String callerUid) {
        // The callee uid forms the path and the caller uid goes into the uid parameter, under
        // whichever content type the caller passes.
        StringBuilder sb = createUrlBuilder(calleeUid, conentType);
        sb.append("&").append(URL_PARAM_UID).append("=").append(callerUid);
        return sb.toString();
    }

    @SuppressWarnings("deprecation")
    public static Intent getEventShareIntent(Activity activity, FeedEvent event, Uri uri) {
        // apps events are shared with their own title and link
        if (event.type == FeedEvent.TYPE_VIDEO_SHARE) {
            return getShareIntent(event.title, event.clickUrl, uri);
        }
        // The link source is chosen in order: the click URL, else the first attached photo, else
        // the first attached video, else the event alone by its thread id.
        ContentType type = ContentType.EVENT;
        // If none of the three sources is present, uid stays null and the link carries only the
        // EVENT type and the thread id.
        String uid = null;
        if (!TextUtils.isEmpty(event.clickUrl)) {
            uid = event.clickUrl;
            type = ContentType.EVENT;
        } else if (!event.attachedPhotos.isEmpty()) {
            uid = event.attachedPhotos.get(0).clickUrl;
            type = ContentType.PHOTO;
        } else if (!event.attachedVideos.isEmpty()) {
            uid = event.attachedVideos.get(0).getClickUrl();
            type = ContentType.VIDEO;
        }
        StringBuilder sb = createUrlBuilder(uid, type);
        sb.append("&").append(URL_PARAM_THREAD_ID).append("=").append(event.threadId);
        String url = sb.toString();
        String body = null;
        if (!TextUtils.isEmpty(event.userText)) {
        	// User text longer than 150 characters is cut to its first 150 and followed by three
        	// dots, so a 200-character text becomes 153 characters. Null or empty text leaves the
        	// body null.
        	if (event.userText.length() > 150) {
        		body = event.userText.substring(0, 150) + "...";
        	} else {
        		body = event.userText;
        	}
        }

        // Unlike sharePhoto and shareVideo, this method starts nothing and sends no stats.
        return getShareIntent(body, url, uri);
    }

    public static void shareVideo(Activity activity, String videoUid, Uri thumbnail, String body, String threadId) {
        StringBuilder sb = createUrlBuilder(videoUid, ContentType.VIDEO);
        sb.append("&").append(URL_PARAM_THREAD_ID).append("=").append(threadId);
        String url = sb.toString();
        share(ContentType.VIDEO, activity, body, url, thumbnail);
    }

    private static void share(ContentType type, Activity activity, String body, String url, Uri thumbnail) {
        Intent share = getShareIntent(body, url, thumbnail);
        // Stats are sent right after the chooser is started, so they are counted whether or not
        // the user picks a target.
        activity.startActivity(Intent.createChooser(share, activity.getString(R.string.menu_share)));
        sendCreateStats(type);
    }

    public static Intent getShareIntent(String body) {
        return getShareIntent(null, body, null);
    }

    public static Intent getShareIntent(String title, String body, Uri thumbnail) {
        Intent share = new Intent(Intent.ACTION_SEND);
        // With this flag, the share target's activity is cleared from this task when the task is
        // reset.
        share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        if (thumbnail != null) {
            // With a thumbnail, the intent is typed image/jpeg and carries the image as a stream.
            // The text extra is set in both cases.
            share.setType("image/jpeg");
            share.putExtra(Intent.EXTRA_STREAM, thumbnail);
        } else {
            share.setType("text/plain");
        }
        // A non-empty title is placed above the body, separated by a blank line. Otherwise the
        // body alone is the text, even when it is null.
        share.putExtra(Intent.EXTRA_TEXT, !TextUtils.isEmpty(title) ? (title + "\n\n" + body) : body);
        share.putExtra("ru.pelraro.my.local_intent", true);
        return share;
    }

    public static void sendCreateStats(ContentType type) {
        DebugLog.d(TAG, "sending create share stats");
        sendStats(type, true);
    }

    public static void sendOpenStats(ContentType type) {
        DebugLog.d(TAG, "sending open share stats");
        sendStats(type, false);
    }

    private static void sendStats(ContentType type, boolean share) {
        String albumType = null;
        // ALBUM and APPS have no case, so their stat request is built with a null type value.
        switch (type) {
            case PHOTO:
                albumType = "photo";
                break;
            case VIDEO:
                albumType = "video";
                break;
            case COMMUNITY:
                albumType = "group";
                break;
            case EVENT:
                albumType = "post";
                break;
            case PERSON:
                albumType = "user";
                break;
        }
        // The share flag selects make_share for created shares and visit_share for opened ones.
        // The request is then added to the shared Volley queue.
        ApiRequest statRequest = new StatConsumerRequest(ApiRequest.buildParams("type", albumType, "action", "myshare", "operation", share ? "make_share" : "visit_share"));
        VolleySingleton.getRequestQueue().add(statRequest);
    }
}
