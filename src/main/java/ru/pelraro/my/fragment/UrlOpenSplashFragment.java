/*
 * Turns the link that opened the app into one of the app's own screens. On every start a
 * background task sends HEAD requests to the link and follows each Location header by hand. It
 * then reads the X-ApiArgs header of the final response into name/value pairs. The pair named type
 * picks a NativeUrl subclass, which checks its required ids, fetches photo data for photo links,
 * and later builds the Intent for its screen. On the main thread the task's result either opens
 * that screen (first sending an unauthorized user through authorization when the type needs an
 * account) or goes to finishWithError.
 */
package ru.pelraro.my.fragment;

import ru.pelraro.my.remote.util.ServerRedirect;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.HttpParams;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AuthorizationActivity;
import ru.pelraro.my.activity.CommentsActivity;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.StartupActivity;
import ru.pelraro.my.activity.UrlOpenSplashActivity;
import ru.pelraro.my.activity.WebViewActivity;
import ru.pelraro.my.activity.video.VideoAlbumActivity;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.VideoAlbum;
import ru.pelraro.my.remote.request.api.PhotosGetRequest;
import ru.pelraro.my.remote.volley.ParamsBuilder;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.StringUtils;

/**
 * Needs a host activity whose intent data holds the link. That link is read once in onCreate and
 * reused for every HEAD attempt and by every error strategy.
 */
public class UrlOpenSplashFragment extends BaseFragment {

    public static final String TAG = "UrlOpen";

    /**
     * Task results next to 0 for success. ERROR_UNKNOWN_TYPE means the final response had no
     * X-ApiArgs header. ERROR_EXCEPTION means something threw, including an unknown type, a
     * missing required pair or a failed photo download.
     */
    private static final int ERROR_UNKNOWN_TYPE = 2;
    private static final int ERROR_EXCEPTION = 1;

    /**
     * Values of the type pair from X-ApiArgs, compared in createForType after that value is
     * lowercased.
     */
    private static final String URL_TYPE_GAME = "game";
    private static final String URL_TYPE_PHOTO_ALBUM = "photo_album";
    private static final String URL_TYPE_VIDEO_ALBUM = "video_album";
    private static final String URL_TYPE_PHOTO = "photo";
    private static final String URL_TYPE_VIDEO = "video";
    private static final String URL_TYPE_PROFILE = "person";
    private static final String URL_TYPE_COMMUNITY = "community";
    private static final String URL_TYPE_MICROPOST = "micropost";
    private static final String URL_TYPE_MULTIPOST = "multipost";
    /**
     * Key of the X-ApiArgs pair that names the link type; read by handleResponse and again by
     * PostUrl.
     */
    private static final String HEADER_FIELD_TYPE = "type";
    /**
     * Argument keys read in onCreate; absent arguments keep the field defaults below.
     */
    private static final String EXTRA_ERROR_STRATEGY = "error_strategy";
    private static final String EXTRA_PRESERVE_GAME_URL = "preserve_url";
    /**
     * A flag in X-ApiArgs counts as true only when its value is exactly this string; any other
     * value or an absent key gives false.
     */
    private static final String TRUE_INT_VALUE = "1";

    // Request code used when the authorization screen is started for result
    private static final int REQUEST_CODE_AUTHORIZATION = 256;

    /**
     * Picks the branch of finishWithError; kept when there are no arguments or they lack the key.
     */
    private int mErrorStrategy = UrlOpenSplashActivity.ERROR_STRATEGY_OPEN_BROWSER;
    /**
     * When true, a game link opens the original link itself instead of the page built from app_id.
     */
    private boolean mPreserveGameUrl = false;

    private String mUrl;
    /**
     * A new task is created on every onStart; cleared when onStop or a failed authorization
     * cancels it.
     */
    private UrlOpenSplashFragment.HeadRequestTask mTask;
    /**
     * Assigned in handleResponse before parseHeader runs, so it is complete only when the task
     * returned 0.
     */
    private NativeUrl mUrlParser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps mUrlParser across activity recreation, and onActivityResult
        // depends on that. onStart still runs again and starts a fresh lookup.
        setRetainInstance(true);
        Intent fragmentIntent = getActivity().getIntent();
        // The whole link as a string. It is the HEAD target and also the fallback target or result
        // data in finishWithError.
        mUrl = fragmentIntent.getDataString();
        DebugLog.v(TAG, mUrl);
        Bundle args = getArguments();
        if(args != null) {
            mErrorStrategy = args.getInt(EXTRA_ERROR_STRATEGY, UrlOpenSplashActivity.ERROR_STRATEGY_OPEN_BROWSER);
            mPreserveGameUrl = args.getBoolean(EXTRA_PRESERVE_GAME_URL, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_link_splash, container, false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so coming back to the screen repeats the lookup from the first HEAD
        // request.
        mTask = new HeadRequestTask();
        mTask.execute();
    }

    @Override
    public void onStop() {
        // Only a task that has not finished is cancelled and cleared; a finished task stays
        // referenced until the next onStart replaces it.
        if(mTask != null && mTask.getStatus() != AsyncTask.Status.FINISHED){
            mTask.cancel(true);
            mTask = null;
        }
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Leaving authorization without success finishes the screen. Any other request code does
        // nothing here. mUrlParser is still set from the earlier task because the instance is
        // retained.
        if (requestCode == REQUEST_CODE_AUTHORIZATION && resultCode == Activity.RESULT_OK) {
            // The chosen screen is opened first, and then the splash activity is finished so it
            // does not stay behind it.
            mUrlParser.launchActivity(getActivity());
            getActivity().finish();
        } else if (requestCode == REQUEST_CODE_AUTHORIZATION) {
            if (mTask != null) {
                mTask.cancel(true);
                mTask = null;
            }
            getActivity().finish();
        }
    }

    /**
     * Every branch ends in finish(). errorreason matters only for the toast strategy. For example,
     * with SHOW_ERROR_TOAST, ERROR_UNKNOWN_TYPE and an error_toast_res_id argument, that string is
     * shown; with ERROR_EXCEPTION the generic error_page_unavailable is shown. A strategy that
     * matches no case only finishes.
     */
    protected void finishWithError(int errorreason){
        switch (mErrorStrategy){
            case UrlOpenSplashActivity.ERROR_STRATEGY_OPEN_BROWSER: {
                Toast.makeText(getActivity(), R.string.error_page_unavailable, Toast.LENGTH_SHORT).show();
                // After the toast, the user picks an app, typically a browser, to open the same
                // link the app could not resolve.
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl)), null));
                break;
            }
            case UrlOpenSplashActivity.ERROR_STRATEGY_FINISH_WITH_RESULT: {
                Intent resultPayload = new Intent().setData(Uri.parse(mUrl));
                // Hands the unresolved link back as result data so the calling activity can deal
                // with it.
                getActivity().setResult(3, resultPayload);
                break;
            }
            case UrlOpenSplashActivity.ERROR_STRATEGY_OPEN_APPLICATION: {
                Intent intent = new Intent(getActivity(), StartupActivity.class);
                startActivity(intent);
                break;
            }
            case UrlOpenSplashActivity.ERROR_STRATEGY_SHOW_ERROR_TOAST: {
                int messageId = R.string.error_page_unavailable;
                if(errorreason == ERROR_UNKNOWN_TYPE){
                    Bundle args = getArguments();
                    if(args != null && args.containsKey("error_toast_res_id")){
                        messageId = args.getInt("error_toast_res_id");
                    }
                }
                Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
            }
        }

        getActivity().finish();
    }

    /**
     * Empty delivery because these requests are performed synchronously on the task thread, and
     * the parsed list is read straight from parseNetworkResponse.
     */
    private static class PhotosGetRequestStub extends PhotosGetRequest{

        public PhotosGetRequestStub(Map<String, String> params) {
            super(params);
        }

        @Override
        protected void deliverResponse(ArrayList<PhotoInfo> list, boolean fromCache) { }

    }

    /**
     * Blocks the calling thread for a network round trip, so it is only called from parseHeader
     * inside doInBackground. A network failure surfaces as VolleyError and ends the task with
     * ERROR_EXCEPTION.
     */
    private static ArrayList<PhotoInfo> downloadAlbum(String aid, String ownerId) throws VolleyError{
        Map<String, String> params = new ParamsBuilder()
                .param("aid", aid)
                .param("uid2", ownerId)
                .build();
        PhotosGetRequest request = new PhotosGetRequestStub(params);
        NetworkResponse networkResponse = VolleySingleton.getNetwork().performRequest(request);
        // The request bypasses the request queue; the response is parsed here and its result is
        // cast to the photo list.
        Response response = request.parseNetworkResponse(networkResponse);
        ArrayList<PhotoInfo> list = (ArrayList<PhotoInfo>) response.result;
        return list;
    }

    /**
     * Contract for each link type. parseHeader runs on the background thread, may do network work,
     * and must throw when a required pair is missing. launchActivity then runs on the main thread
     * using what parseHeader stored. allowUnregView tells onPostExecute whether an unauthorized
     * user may open the screen.
     */
    private static abstract class NativeUrl{
        public abstract void parseHeader(Map<String,String> apiArgs) throws VolleyError;
        public abstract void launchActivity(Context context);
        public abstract boolean allowUnregView();

        /**
         * Matching ignores case. For example, "Photo_Album" becomes "photo_album" and gives
         * PhotoAlbumUrl. An unknown value throws IllegalArgumentException, and a missing type pair
         * fails at toLowerCase; both end as ERROR_EXCEPTION in doInBackground. url and
         * preserveGameUrl are used only for game links.
         */
        public static NativeUrl createForType(String type, String url, boolean preserveGameUrl) {
            String typeLowercase = type.toLowerCase(Locale.getDefault());
            if(URL_TYPE_COMMUNITY.equals(typeLowercase)){
                return new CommunityUrl();
            } else if(URL_TYPE_GAME.equals(typeLowercase)){
                return new GameUrl(url, preserveGameUrl);
            } else if(URL_TYPE_MICROPOST.equals(typeLowercase) || URL_TYPE_MULTIPOST.equals(type)){
                return new PostUrl();
            } else if(URL_TYPE_PHOTO.equals(typeLowercase)){
                return new PhotoUrl();
            } else if(URL_TYPE_PHOTO_ALBUM.equals(typeLowercase)){
                return new PhotoAlbumUrl();
            } else if(URL_TYPE_PROFILE.equals(typeLowercase)){
                return new ProfileUrl();
            } else if(URL_TYPE_VIDEO.equals(typeLowercase)){
                return new VideoUrl();
            } else if(URL_TYPE_VIDEO_ALBUM.equals(typeLowercase)){
                return new VideoAlbumUrl();
            } else {
                throw new IllegalArgumentException("Unknown url type: "+type);
            }
        }
    }

    /**
     * Opens the same profile screen as ProfileUrl, with the community flag set.
     */
    private static class CommunityUrl extends NativeUrl {

        private String uid;

        private CommunityUrl() {
        }

        @Override
        public void parseHeader(Map<String, String> apiArgs) {
            if(!apiArgs.containsKey("uid")){
                // Apache's ParseException is unchecked, so it passes through parseHeader to the
                // catch in doInBackground and becomes ERROR_EXCEPTION.
                throw new ParseException();
            }
            uid = apiArgs.get("uid");
        }

        @Override
        public void launchActivity(Context context) {
            Intent activityIntent = new Intent(context, ProfileActivity.class);
            activityIntent.putExtra("user_id", uid);
            activityIntent.putExtra("is_community", true);
            context.startActivity(activityIntent);
        }

        @Override
        public boolean allowUnregView() {
            return true;
        }
    }

    /**
     * The only link type that refuses unauthorized viewing, so opening it can route through the
     * authorization screen first.
     */
    private static class GameUrl extends NativeUrl {

        private int appId;
        private boolean fullscreen;
        private boolean lockOrientation;
        private String originalUrl;
        private boolean preserveUrl;

        public GameUrl(String originalUrl, boolean preserveUrl) {
            this.originalUrl = originalUrl;
            this.preserveUrl = preserveUrl;
        }

        @Override
        public void parseHeader(Map<String, String> apiArgs) {
            if(!apiArgs.containsKey("app_id")){
                throw new ParseException();
            }
            // A non-numeric app_id throws NumberFormatException, which also ends as
            // ERROR_EXCEPTION.
            appId = Integer.parseInt(apiArgs.get("app_id"));
            // For example, fullscreen=1 gives true, while fullscreen=true or no fullscreen pair
            // gives false.
            fullscreen = TRUE_INT_VALUE.equals(apiArgs.get("fullscreen"));
            lockOrientation = TRUE_INT_VALUE.equals(apiArgs.get("lock_rotation"));
        }

        @Override
        public void launchActivity(Context context) {
            Intent activityIntent = new Intent(context, WebViewActivity.class);
            activityIntent.putExtra("initial_url", getAppUrl());
            activityIntent.putExtra("web_fullscreen", fullscreen);
            activityIntent.putExtra("web_lock_portrait", lockOrientation);
            context.startActivity(activityIntent);
        }

        /**
         * Example: with preserveUrl false and app_id 123, the result ends in
         * /apps/123?mobile_spec=android. With preserveUrl true, the link that opened the splash is
         * used unchanged.
         */
        private String getAppUrl(){
            if(preserveUrl){
                return originalUrl;
            }
            return "http://m.my.pelraro.ru/apps/" + appId + "?mobile_spec=android";
        }

        @Override
        public boolean allowUnregView() {
            return false;
        }
    }

    /**
     * Serves both micropost and multipost links. Only thread_id is required.
     */
    private static class PostUrl extends NativeUrl {

        private String threadId;
        private boolean isMultipost;

        private PostUrl() {
        }

        @Override
        public void parseHeader(Map<String, String> apiArgs) {
            if(!apiArgs.containsKey("thread_id")){
                throw new ParseException();
            }
            threadId = apiArgs.get("thread_id");
            String type = apiArgs.get(HEADER_FIELD_TYPE);
            // Compares the raw, case-sensitive header value. For example, type=multipost sets
            // isMultipost, which is passed on as not_micropost.
            isMultipost = URL_TYPE_MULTIPOST.equals(type);
        }

        @Override
        public void launchActivity(Context context) {
            Intent activityIntent = new Intent(context, CommentsActivity.class);
            activityIntent.putExtra("thread_id", threadId);
            activityIntent.putExtra("not_micropost", isMultipost);
            activityIntent.putExtra("do_first_scroll", false);
            context.startActivity(activityIntent);
        }

        @Override
        public boolean allowUnregView() {
            return true;
        }
    }

    /**
     * The photo is fetched during parseHeader, on the background thread, so launchActivity can
     * build the gallery without network work.
     */
    private static class PhotoUrl extends NativeUrl {

        private PhotoInfo photo;

        private PhotoUrl() {
        }

        @Override
        public void parseHeader(Map<String, String> apiArgs) throws VolleyError {
            if(!apiArgs.containsKey("thread_id")){
                throw new ParseException();
            }
            photo = loadPhotoInfo(apiArgs.get("thread_id"));

        }

        /**
         * Queries photos by thread id and keeps the first entry. An empty list throws
         * ParseException, so a link to a missing photo ends as ERROR_EXCEPTION.
         */
        private PhotoInfo loadPhotoInfo(String threadId) throws VolleyError{
            Map<String, String> params = new ParamsBuilder()
                    .threadId(threadId)
                    .build();
            PhotosGetRequest request = new PhotosGetRequestStub(params);
            NetworkResponse networkResponse = VolleySingleton.getNetwork().performRequest(request);
            Response response = request.parseNetworkResponse(networkResponse);
            ArrayList<PhotoInfo> list = (ArrayList<PhotoInfo>) response.result;
            if (list.isEmpty()) throw new ParseException();
            return list.get(0);
        }

        @Override
        public void launchActivity(Context context) {
            // The gallery gets an owner carrying only the uid and a one-item photo list taken from
            // the fetched photo.
            Person owner = new Person();
            owner.uid = photo.ownerId;
            final ArrayList<PhotoInfo> photoInfos = new ArrayList<PhotoInfo>();
            photoInfos.add(photo);
            final Intent intent = new Intent(context, GalleryActivity.class);
            intent.putExtra("album_id", photo.aid)
                    .putExtra("owner", (Parcelable) owner)
                    .putExtra("photos_list", photoInfos)
                    .putExtra("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
            context.startActivity(intent);
        }

        @Override
        public boolean allowUnregView() {
            return true;
        }
    }

    /**
     * Only uid is required, so aid can be null and is then passed unchanged to downloadAlbum and
     * to the gallery intent.
     */
    private static class PhotoAlbumUrl extends NativeUrl {

        private String aid;
        private String uid;
        private ArrayList<PhotoInfo> photos;

        private PhotoAlbumUrl() {
        }

        @Override
        public void parseHeader(Map<String, String> apiArgs) throws VolleyError {
            if(!apiArgs.containsKey("uid")){
                throw new ParseException();
            }
            uid = apiArgs.get("uid");
            aid = apiArgs.get("aid");
            // Downloads the album synchronously so the gallery opens with its photo list already
            // filled.
            photos = downloadAlbum(aid, uid);
        }

        @Override
        public void launchActivity(Context context){
            Person person = new Person();
            person.uid = uid;
            Intent galleryIntent = new Intent(context, GalleryActivity.class);
            galleryIntent.putExtra("album_id", aid);
            galleryIntent.putExtra("owner", (Parcelable)person);
            galleryIntent.putExtra("photos_list", photos);
            galleryIntent.putExtra("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
            context.startActivity(galleryIntent);
        }

        @Override
        public boolean allowUnregView() {
            return true;
        }
    }

    /**
     * Opens the profile screen for a person, with the community flag cleared.
     */
    private static class ProfileUrl extends NativeUrl {

        private String uid;

        private ProfileUrl() {
        }

        @Override
        public void parseHeader(Map<String, String> apiArgs) {
            if(!apiArgs.containsKey("uid")){
                throw new ParseException();
            }
            uid = apiArgs.get("uid");
        }

        @Override
        public void launchActivity(Context context) {
            final Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("user_id", uid);
            intent.putExtra("is_community", false);
            context.startActivity(intent);
        }

        @Override
        public boolean allowUnregView() {
            return true;
        }
    }

    /**
     * No network work here; only the thread id goes to the player screen.
     */
    private static class VideoUrl extends NativeUrl {

        private String threadId;

        private VideoUrl() {
        }

        @Override
        public void parseHeader(Map<String, String> apiArgs) {
            if(!apiArgs.containsKey("thread_id")){
                throw new ParseException();
            }
            threadId = apiArgs.get("thread_id");
        }

        @Override
        public void launchActivity(Context context) {
            final Intent intent = new Intent(context, VideoPlayerActivity.class);
            intent.putExtra("thread_id", threadId);
            context.startActivity(intent);
        }

        @Override
        public boolean allowUnregView() {
            return true;
        }
    }

    /**
     * Only uid is required; aid may be null and is set on the album object as is.
     */
    private static class VideoAlbumUrl extends NativeUrl {

        private String aid;
        private String uid;
        private String albumName;

        private VideoAlbumUrl() {
        }

        @Override
        public void parseHeader(Map<String, String> apiArgs) {
            if(!apiArgs.containsKey("uid")){
                throw new ParseException();
            }
            uid = apiArgs.get("uid");
            aid = apiArgs.get("aid");
        }

        @Override
        public void launchActivity(Context context) {
            VideoAlbum album = new VideoAlbum();
            album.setId(aid);
            album.setName(albumName);

            final Intent intent = new Intent(context, VideoAlbumActivity.class);
            intent.putExtra("video_album", album);
            intent.putExtra("user_id", uid);
            context.startActivity(intent);
        }

        @Override
        public boolean allowUnregView() {
            return true;
        }
    }

    /**
     * A non-static inner class, so it writes mUrlParser and reads mUrl and mPreserveGameUrl of the
     * fragment directly.
     */
    private class HeadRequestTask extends ru.pelraro.my.remote.request.AsyncTask<Void, Void, Integer>{

        /**
         * Trace: in one chain, the 50th Location header raises redirects to 50. The follow-up is
         * skipped, and that 3xx response itself goes to handleResponse.
         */
        public static final int MAX_REDIRECTS = 50;
        public static final int MAX_FAIL_COUNT = 3;

        /**
         * Reset before each attempt, so the redirect limit applies per chain and not per task.
         */
        private int redirects = 0;

        private HttpClient mClient;

        /**
         * Recursive: each redirect adds one nested call, bounded by MAX_REDIRECTS.
         */
        private HttpResponse doRequest(HttpUriRequest request) throws IOException, VolleyError {
            HttpUriRequest appliedRequest = ServerRedirect.apply(request);
            // Turns off the client's own redirect following for this request, so the Location loop
            // below sees each hop.
            HttpClientParams.setRedirecting(appliedRequest.getParams(), false);
            HttpResponse response = mClient.execute(appliedRequest);
            int code = response.getStatusLine().getStatusCode();
            // These codes abort the whole task through the exception path with no further attempt.
            // Any other non-200 code without a Location header is returned as is.
            if(code == 404 || code == 403 || code == 502 || code == 401 || code == 500){
                throw new IOException("fatal error: "+code);
            }
            if(code != 200){
                Header[] locations = response.getHeaders("Location");
                if(locations!=null && locations.length != 0){
                    // When several Location headers are present, the last one wins.
                    Header locationHeader = locations[locations.length - 1];
                    String location = locationHeader.getValue();
                    DebugLog.v(TAG, "Redirected to: "+location);
                    redirects++;
                    if(redirects != MAX_REDIRECTS) {
                        HttpUriRequest redirectRequest = new HttpHead(location);
                        return doRequest(redirectRequest);
                    } else {
                        DebugLog.v(TAG, "Max redirects reached");
                    }
                }
            }
            return response;
        }

        /**
         * Returns 0 only after a parser was chosen and parseHeader succeeded. A response without
         * the header returns ERROR_UNKNOWN_TYPE, which lets doInBackground try again.
         */
        private Integer handleResponse(HttpResponse response) throws VolleyError {
            Header apiArgsHeader = response.getFirstHeader("X-ApiArgs");
            if(apiArgsHeader == null){
                return ERROR_UNKNOWN_TYPE;
            }
            Map<String, String> apiArgs = StringUtils.splitToNameValuePairs(apiArgsHeader.getValue());
            String urlType = apiArgs.get(HEADER_FIELD_TYPE);
            // Stored on the fragment before parsing, so a parse failure still leaves a partly
            // filled parser.
            mUrlParser = NativeUrl.createForType(urlType, mUrl, mPreserveGameUrl);
            mUrlParser.parseHeader(apiArgs);
            return 0;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // MAX_FAIL_COUNT is positive, so the loop always assigns this before it is returned
            // unless an exception replaces it.
            Integer taskResult = null;
            try {
                MyWorldServerManager serverManager = MyWorldServerManager.getInstance();
                mClient = serverManager.getHttpClient();
                final HttpParams httpParams = mClient.getParams();
                // Automatic redirects are off for each request in doRequest so that it sees each
                // 3xx response with its Location header, follows it with its own HEAD and counts
                // the hops.
                // Only a response without X-ApiArgs (ERROR_UNKNOWN_TYPE) leads to another attempt,
                // for at most MAX_FAIL_COUNT HEAD chains. Any exception stops all attempts at
                // once.
                for(int i = 0; i < MAX_FAIL_COUNT; i++){
                    DebugLog.v(TAG, "Trying : "+mUrl+" for "+i+" time...");
                    // Each attempt restarts from the original link with a fresh redirect count.
                    redirects = 0;
                    HttpUriRequest request = new HttpHead(mUrl);
                    HttpResponse httpResponse = doRequest(request);
                    taskResult = handleResponse(httpResponse);
                    if(taskResult == 0){
                        break;
                    }
                }
            } catch (Exception e) {
                DebugLog.e(TAG, "Head request failed with error", e);
                taskResult =  ERROR_EXCEPTION;
            } finally {
                // The HTTP client comes from the shared server manager, so automatic redirects are
                // kept switched on for it here. Every other user of that client must keep
                // following redirects.
                HttpClientParams.setRedirecting(mClient.getParams(), true);
            }
            return taskResult;
        }

        @Override
        protected void onPostExecute(Integer taskResult) {
            // If the fragment has been detached, the result is dropped, and neither a screen nor
            // an error strategy runs.
            if(!isAdded()) {return;}
            if(taskResult == 0){
                DebugLog.v(TAG, "Success!");
                // Authorization is needed only for an unauthorized user and a type that refuses
                // unregistered viewing; in the code shown that is only GameUrl.
                if (!PrefUtils.isAuthorized() && !mUrlParser.allowUnregView()) {
                    PrefUtils.setUnreg(false);
                    final Intent intent = new Intent(getActivity(), AuthorizationActivity.class)
                            .putExtra("started_for_result", true)
                            .putExtra("disable_unreg", true);
                    // onActivityResult continues from here. RESULT_OK launches mUrlParser's
                    // screen, and any other result finishes the splash.
                    startActivityForResult(intent, REQUEST_CODE_AUTHORIZATION);
                } else {
                    mUrlParser.launchActivity(getActivity());
                    getActivity().finish();
                }
            } else {
                // taskResult is ERROR_EXCEPTION or ERROR_UNKNOWN_TYPE here, and only the toast
                // strategy tells them apart.
                finishWithError(taskResult);
            }
        }
    }
}
