/*
 * Builds a post from text and photo thumbnails, then sends it. Photo posts go to a background
 * upload service. Text-only posts use a direct request whose outcome arrives through the
 * request-listener callbacks. Content comes from share and publish intents, from the photo picker
 * and preview screens through onActivityResult, and from saved instance state. All of it is kept
 * in the ordered map mPhotos, which links each PhotoHolder to its thumbnail view; adding,
 * removing, refreshing, saving and sending all walk it. The add-photo button has two forms: a
 * full-width centered form while no thumbnails exist, and a compact left-aligned form once one is
 * added.
 */
package ru.pelraro.my.activity;

import android.app.ActionBar;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.SafePhoto;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.service.upload.Pid;
import ru.pelraro.my.service.upload.UploadService;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.StringUtils;
import ru.pelraro.my.util.UpdateableContent;

/**
 * Acts as the click listener for the add button and every thumbnail, as the callback target for
 * server requests, and as the receiver of the cancel-confirmation dialog buttons.
 */
public class NewPostActivity extends SessionTrackingActivity implements View.OnClickListener, AsyncRequestListener, AlertDialogFragment.AlertDialogFragmentClickListener {
    private static final String TAG = "NewPostActivity";

    /**
     * Bundle keys used by onSaveInstanceState and restoreInstanceState; both methods must use the
     * same keys.
     */
    private static final String POST_TEXT = "POST_TEXT";
    private static final String POST_TEXT_CURSOR = "POST_TEXT_CURSOR";
    private static final String POST_PHOTOS = "POST_PHOTOS";

    /**
     * The three REQUEST_CODE values are told apart in onActivityResult; the permission code is
     * checked in onRequestedPermissionsGranted.
     */
    private static final int REQUEST_PERMISSION_CAMERA_EXTERNAL_STORAGE = 101;
    private static final int REQUEST_CODE_IMAGES_PICKER = 242;
    private static final int REQUEST_CODE_IMAGES = 243;
    private static final int REQUEST_CODE_LOGIN = 256;

    /**
     * Set to false once photos arrive from a share or publish intent; after that, tapping a
     * thumbnail opens no preview.
     */
    private boolean mAllowImageClick = true;

    private ActionBar ab;

    private TextView mPhotosBtnCaption;
    private RelativeLayout mPhotosBtn;
    private HorizontalScrollView mScrollView;
    private ViewGroup mPhotosLayout;
    private EditText mPostValue;
    /**
     * A LinkedHashMap keeps insertion order, which fixes the order of ids sent to the picker and
     * of items handed to the upload service. Keys compare by uri and pid, so adding an equal
     * holder again replaces its view instead of adding a second one.
     */
    private HashMap<PhotoHolder, View> mPhotos = new LinkedHashMap<>();

    /**
     * The trimmed text captured by send; onRequestSuccess reads it again to decide whether an
     * uploaded photo also needs a comment.
     */
    private String mUploadMessage;
    /**
     * Set once an intent with an action has been processed, so calling handleIntent again with it
     * adds nothing; onNewIntent clears it. The field is not saved, so after recreation the
     * launching intent is processed again.
     */
    private boolean intentConsumed;

    private ErrorHandler mErrorHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_new_post);

        mPhotosBtn = (RelativeLayout) findViewById(R.id.photos_btn);
        mPhotosBtn.setOnClickListener(this);
        mPhotosBtnCaption = (TextView) findViewById(R.id.photos_caption);
        mPostValue = (EditText) findViewById(R.id.new_post_value);
        mPhotosLayout = (ViewGroup) findViewById(R.id.photos_layout);
        mErrorHandler = ErrorHandler.newInstanceForActivity(this);
        mScrollView = (HorizontalScrollView) findViewById(R.id.scrollView);

        ab = getActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(getString(R.string.menu_publisher));
        ab.setDisplayShowHomeEnabled(true);
        ab.setLogo(R.drawable.ic_ab_logo);

        if (!PrefUtils.isAuthorized()) {
            // not authorized: log in first, passing the original intent along
            Intent authIntent = new Intent(this, AuthorizationActivity.class)
                    .putExtra("tunneled_intent", getIntent())
                    .putExtra("started_for_result", true);
            // If login does not return RESULT_OK, onActivityResult finishes this screen.
            startActivityForResult(authIntent, REQUEST_CODE_LOGIN);
        }

        // handleIntent returns true only for the single-send and multi-send paths. With no action,
        // an unknown action, the two publish actions, or an exception, the button is put in its
        // centered form.
        boolean handledIntent = handleIntent(getIntent());
        if (!handledIntent) {
            movePhotosBtnToCenter();
        }
        // instance state is restored after the intent has been handled
        if (savedInstanceState != null) {
            // When the intent is replayed after recreation, the saved text overwrites the shared
            // text, and saved photos equal to intent photos replace their views rather than
            // duplicating them.
            restoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the holders are saved; restoreInstanceState rebuilds the views through addImage.
        // The photo key is written only when there is at least one photo.
        outState.putString(POST_TEXT, mPostValue.getText().toString());
        outState.putInt(POST_TEXT_CURSOR, mPostValue.getSelectionStart());
        if (mPhotos.size() > 0) {
            outState.putParcelableArrayList(POST_PHOTOS, new ArrayList<>(mPhotos.keySet()));
        }
    }

    @SuppressWarnings("unchecked")
    public void restoreInstanceState(Bundle savedInstanceState) {
        mPostValue.setText(savedInstanceState.getString(POST_TEXT));
        int cursorPosition = savedInstanceState.getInt(POST_TEXT_CURSOR);
        // A stored position of 0, which is also what getInt returns when the key is missing, skips
        // setSelection.
        if (savedInstanceState.getInt(POST_TEXT_CURSOR) != 0) {
            mPostValue.setSelection(cursorPosition);
        }
        // Null when nothing was saved under the key, because onSaveInstanceState writes it only
        // for a non-empty map.
        ArrayList<PhotoHolder> photos = savedInstanceState.getParcelableArrayList(POST_PHOTOS);
        if (photos != null) {
            for (PhotoHolder photo : photos) {
                addImage(photo);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void movePhotosBtnToCenter() {
        if (mPhotosLayout.getChildCount() == 0) {
            mPhotosBtn.post(new Runnable() {
                @Override
                public void run() {
                    mPhotosBtnCaption.setText(getString(R.string.add_photo));
                    mPhotosBtnCaption.setTextSize(14);
                    mPhotosBtn.setBackgroundDrawable(null);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPhotosBtn.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    params.width = mScrollView.getMeasuredWidth();
                    mPhotosBtn.setLayoutParams(params);
                    mPhotosBtn.invalidate();
                }
            });
        }
    }

    @SuppressWarnings("deprecation")
    private void movePhotosBtnToLeft() {
        if (mPhotosLayout.getChildCount() == 0) {
            mPhotosBtnCaption.setText(getString(R.string.add));
            mPhotosBtnCaption.setTextSize(12);
            mPhotosBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_stroke));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mPhotosBtn.getLayoutParams();
            int left = getResources().getDimensionPixelSize(R.dimen.left_margin);
            int right = getResources().getDimensionPixelSize(R.dimen.photo_spacing);
            params.setMargins(left, right, right, right);
            params.width = LinearLayout.LayoutParams.MATCH_PARENT;
            mPhotosBtn.setLayoutParams(params);
            mPhotosBtn.invalidate();
        }
    }

    /**
     * Hides the soft keyboard for the text field's window and drops focus, so the keyboard is gone
     * before the screen closes or sends.
     */
    private void hideKeyboard() {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(mPostValue.getWindowToken(), 0);
        mPostValue.clearFocus();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.fr_send, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_send) {
            send();
        } else if (item.getItemId() == android.R.id.home) {
            // Pressing Up asks for confirmation only when there is something to lose; an empty
            // post closes at once with RESULT_CANCELED.
            if (isPostNotEmpty()) {
                showCancelPostDialog();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
            return true;
        }
        return false;
    }

    private void showCancelPostDialog() {
        // The positive button's result reaches onDialogButtonClick, which ignores the request code
        // and acts only on the positive button.
        new AlertDialogFragment.Builder().setMessage(R.string.cancel_adding_post)
                .setPositiveButton(R.string.yes).setNegativeButton(R.string.no).show(this);
    }

    @Override
    public void onDialogButtonClick(int requestCode, int button) {
        if (button == DialogInterface.BUTTON_POSITIVE) {
            hideKeyboard();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clears the consumed flag so the new intent's content is added to the current post.
        intentConsumed = false;
        handleIntent(intent);
    }

    @SuppressWarnings("unchecked")
    private boolean handleIntent(Intent intent) {
        if (intentConsumed) {
            return false;
        }

        try {
            String action = intent.getAction();
            if (action == null) {
                return false;
            }
            // The flag is set before any extras are read, so an intent that throws part-way is
            // still not processed a second time.
            intentConsumed = true;

            if (action.equals(Intent.ACTION_SEND)) {
                String type = intent.getType();
                Bundle bundle = intent.getExtras();

                // A missing key reads as false, which turns session tracking off for shares from
                // outside the app.
                setSessionTrackingEnabled(bundle.getBoolean("ru.pelraro.my.local_intent"));

                // The text and image checks are separate. For text, a stream's file contents take
                // priority over EXTRA_TEXT.
                if (type.contains("text/")) {
                    String text = null;
                    if (bundle.containsKey(Intent.EXTRA_STREAM)) {
                        text = getContentText((Uri) bundle.getParcelable(Intent.EXTRA_STREAM));
                    } else if (bundle.containsKey(Intent.EXTRA_TEXT)) {
                        text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    }
                    DebugLog.d(TAG, "Shared type:" + type + " content=" + text);
                    mPostValue.setText(text);
                    movePhotosBtnToCenter();
                }
                // For a single shared image, the add button is hidden and previews are disabled.
                // EXTRA_TEXT replaces the post text only when it is non-empty.
                if (type.contains("image/") && bundle.containsKey(Intent.EXTRA_STREAM)) {
                    Uri image = (Uri) bundle.getParcelable(Intent.EXTRA_STREAM);
                    DebugLog.d(TAG, "Shared type:" + type + " content=" + image.toString());
                    addImage(image);
                    mPhotosBtn.setVisibility(View.GONE);
                    mAllowImageClick = false;
                    if (bundle.containsKey(Intent.EXTRA_TEXT)) {
                        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                        if (!TextUtils.isEmpty(sharedText)) {
                            mPostValue.setText(sharedText);
                        }
                    }
                }
                return true;
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && intent.hasExtra(Intent.EXTRA_STREAM)) {
                // Unlike the single-image path, the text is set even when EXTRA_TEXT is absent,
                // which leaves the field empty.
                mPostValue.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
                ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Uri uri : imageUris) {
                    addImage(uri);
                }
                mPhotosBtn.setVisibility(View.GONE);
                mAllowImageClick = false;
                return true;
            } else if ("ru.pelraro.my.photosafe_publish".equals(action)) {
                ArrayList<SafePhoto> photoSafeList = intent.getParcelableArrayListExtra("photos_list");
                for (SafePhoto photoSafeResponse : photoSafeList) {
                    addImage(photoSafeResponse);
                }
                mPhotosBtn.setVisibility(View.GONE);
                mAllowImageClick = false;
            } else if ("ru.pelraro.my.album_publish".equals(action)) {
                ArrayList<PhotoInfo> photoInfoList = intent.getParcelableArrayListExtra("photos_list");
                for (PhotoInfo photoInfo : photoInfoList) {
                    addImage(photoInfo);
                }
                mPhotosBtn.setVisibility(View.GONE);
                mAllowImageClick = false;
            } else {
                DebugLog.w(TAG, "Unknown intent action: " + action);
            }
        } catch (Exception e) {
            // Any exception, such as missing extras, is logged, and the method reports the intent
            // as not handled.
            DebugLog.e(TAG, "Error in Intent", e);
        }
        return false;
    }

    /**
     * Resolves the shared uri to a file path. It returns empty text when that path lies inside
     * this app's data directory or when reading fails with IOException.
     */
    private String getContentText(Uri uri) {
        String path = ImageUtils.getImagePath(this, uri);
        try {
            if (path != null && isInAppDataDir(path)) {
                return "";
            }
            return StringUtils.readTextFile(path);
        } catch (IOException e) {
            return "";
        }
    }

    private boolean isInAppDataDir(String path) throws IOException {
        // Canonical paths resolve "." , ".." and symbolic links, so the check compares real
        // locations. The separator suffix stops sibling names from matching: with data dir
        // "/d/app", the path "/d/app2/f" fails because it does not start with "/d/app/".
        String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
        String filePath = new File(path).getCanonicalPath();
        return filePath.equals(dataDir) || filePath.startsWith(dataDir + File.separator);
    }

    private void addImage(final PhotoHolder photoHolder) {
        // Posted to the layout's queue, so thumbnails are built on the UI thread in the order
        // addImage was called. Each view is a square of the photo_thumbs dimension. Both the
        // checkbox and the image carry the holder as their tag, for onClick.
        mPhotosLayout.post(new Runnable() {
            @Override
            public void run() {
                final int padding = getResources().getDimensionPixelSize(R.dimen.photo_thumbs);
                final NewPostActivity activity = NewPostActivity.this;
                if (activity.mPhotosLayout.getChildCount() == 0) {
                    movePhotosBtnToLeft();
                }
                View image = View.inflate(activity, R.layout.item_thumb_new_post, null);
                image.setLayoutParams(new LinearLayout.LayoutParams(padding, padding));
                FiledImageView photo = (FiledImageView) image.findViewById(R.id.photo);
                CheckBox check = (CheckBox) image.findViewById(R.id.check);
                check.setTag(photoHolder);
                photo.setTag(photoHolder);
                check.setOnClickListener(activity);
                photo.setOnClickListener(activity);
                // A failed thumbnail load only shows a toast; the view and its map entry stay in
                // place.
                ImageUtils.loadThumbnail(photo, photoHolder.uri, ImageUtils.THUMBNAIL_KIND_MINI, new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyWorldApp.getInstance(), R.string.image_attach_fail, Toast.LENGTH_SHORT).show();
                    }
                });
                // put returns the view stored for an equal key. LinkedHashMap keeps that key's
                // original position, so the on-screen order stays aligned with the map.
                View oldPhoto = mPhotos.put(photoHolder,  image);
                if (oldPhoto == null) {
                    // add new photo
                    mPhotosLayout.addView(image);
                } else {
                    // refresh old photo position
                    int oldPhotoIndex = mPhotosLayout.indexOfChild(oldPhoto);
                    mPhotosLayout.removeView(oldPhoto);
                    mPhotosLayout.addView(image, oldPhotoIndex);
                }
            }
        });
    }

    private void addImage(Uri uri) {
        addImage(new PhotoHolder(uri));
    }

    private void addImage(SafePhoto photo) {
        addImage(new PhotoHolder(photo.getUri(), photo.pid));
    }

    private void addImage(PhotoInfo photo) {
        addImage(new PhotoHolder(Uri.parse(photo.urlFiled), photo.pid));
    }

    /**
     * Removes only the view; callers must also remove the map entry. The recentering check then
     * sees the updated child count, so removing the last thumbnail restores the centered button.
     */
    private void removeImage(PhotoHolder photoHolder) {
        View image = mPhotos.get(photoHolder);
        mPhotosLayout.removeView(image);
        movePhotosBtnToCenter();
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void send() {
        mUploadMessage = mPostValue.getText().toString().trim();
        hideKeyboard();
        if(TextUtils.isEmpty(mUploadMessage) && mPhotos.isEmpty()){
            Toast.makeText(getApplicationContext(), R.string.invalid_new_post_data, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!mPhotos.isEmpty()) {
            ArrayList images = new ArrayList<>(mPhotos.size());
            for (PhotoHolder photoHolder : mPhotos.keySet()) {
                if (photoHolder.pid != null) {
                    images.add(new Pid(photoHolder.pid, true));
                } else {
                    images.add(photoHolder.uri);
                }
            }
            UploadService.startMultiPostPhotosTask(this, mUploadMessage, images);
            Toast.makeText(getApplicationContext(), R.string.background_send, Toast.LENGTH_SHORT).show();
            setResult(RESULT_OK);
            finish();
        } else {
            // A text post closes the screen in onRequestSuccess, so a failure leaves the text here.
            MyWorldServerManager.getInstance().multipostSend(this, mUploadMessage);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event is intercepted; auto-repeat events from a held key go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (isPostNotEmpty()) {
                showCancelPostDialog();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private boolean isPostNotEmpty() {
        // Counts untrimmed text, so whitespace alone still triggers the cancel dialog, even though
        // send would reject it as empty.
        return !mPhotos.isEmpty() || mPostValue.getText().length() > 0;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photos_btn:
                // When the call returns true, the picker opens at once; otherwise
                // onRequestedPermissionsGranted opens it once this request code is granted.
                if (requestPermissions(REQUEST_PERMISSION_CAMERA_EXTERNAL_STORAGE, R.string.error_all_permissions,
                        "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE",
                        "android.permission.READ_EXTERNAL_STORAGE")) {
                    startPhotoPicker();
                }
                break;
            case R.id.check:
                // The view is removed before the map entry because removeImage looks the view up
                // in the map.
                PhotoHolder photoHolder = (PhotoHolder) v.getTag();
                removeImage(photoHolder);
                mPhotos.remove(photoHolder);
                break;
            case R.id.photo:
                if (mAllowImageClick) {
                    Intent intent = new Intent(getApplicationContext(), MultiImagePreviewActivity.class);
                    PhotoHolder photoHolderTag = (PhotoHolder) v.getTag();
                    intent.putExtra("selected_image_ids", getImageIds());
                    intent.putExtra("selected", true);
                    // The clicked photo's id is the numeric last path segment of its uri, as in
                    // getImageIds; the preview returns its selection under REQUEST_CODE_IMAGES.
                    intent.putExtra("photo_id", Long.parseLong(photoHolderTag.uri.getLastPathSegment()));
                    intent.putExtra("request_code", REQUEST_CODE_IMAGES);
                    startActivityForResult(intent, REQUEST_CODE_IMAGES);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onRequestedPermissionsGranted(int requestCode, String[] grantedPermissions, int[] grantResults) {
        super.onRequestedPermissionsGranted(requestCode, grantedPermissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CAMERA_EXTERNAL_STORAGE) {
            startPhotoPicker();
        }
    }

    private void startPhotoPicker() {
        Intent pickPhotoIntent = new Intent(this, PhotoPickerActivity.class);
        pickPhotoIntent.putExtra("selected_image_ids", getImageIds());
        startActivityForResult(pickPhotoIntent, REQUEST_CODE_IMAGES_PICKER);
    }

    /**
     * Builds ids in map order from each uri's last path segment. For example, a uri ending in
     * "/media/42" yields 42.
     */
    private long[] getImageIds() {
        long[] result = new long[mPhotos.size()];
        int i = 0;
        for (PhotoHolder photoHolder : mPhotos.keySet()) {
            result[i] = Long.parseLong(photoHolder.uri.getLastPathSegment());
            i++;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A cancelled login closes the screen, because posting requires authorization.
            case REQUEST_CODE_LOGIN:
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
            case REQUEST_CODE_IMAGES_PICKER:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // falls through: an accepted picker result is handled like a preview result
            case REQUEST_CODE_IMAGES:
                // Both result paths return the full selected id set, not a difference; the refresh
                // is posted to the layout's queue alongside pending addImage runnables.
                if (data != null) {
                    final long[] photos = data.getLongArrayExtra("selected_image_ids");
                    mPhotosLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            refreshPhotos(photos);
                        }
                    });
                }
                break;
            default:
                DebugLog.e(TAG, "Unknown reqcode in activity result");
                break;
        }
    }

    private void refreshPhotos(long[] photoIds) {
        // Sorting the ids once allows a binary search for each entry. Entries whose id is absent
        // are dropped through the iterator, because map.remove during iteration would throw
        // ConcurrentModificationException.
        Iterator<Map.Entry<PhotoHolder, View>> i = mPhotos.entrySet().iterator();
        Arrays.sort(photoIds);
        while (i.hasNext()) {
            Map.Entry<PhotoHolder, View> entry = i.next();
            if (Arrays.binarySearch(photoIds, Long.parseLong(entry.getKey().uri.getLastPathSegment())) < 0) {
                removeImage(entry.getKey());
                i.remove();
            }
        }
        // Every selected id is added again. Holders equal to stored ones replace their views in
        // place, and new ones are appended. For example, map {5, 9} with result {9, 12}: 5 is
        // removed, 9 is refreshed in place, and 12 is appended.
        for (long id : photoIds) {
            addImage(ContentUris.withAppendedId(PhotoPickerActivity.MEDIA_STORE_IMAGES, id));
        }
    }

    //Callbacks of Interface AsyncRequestListener

    @Override
    public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> requestParams) {
        DebugLog.d(TAG, "onRequestFailure, type = " + requestType, exception);
        switch (requestType) {
            case MULTIPOST_SEND:
                mErrorHandler.handleError(exception);
                break;
            case UPLOAD_PHOTO_FILE:
                mErrorHandler.handleError(exception);
                break;
            case POST_STREAM_COMMENT:
                mErrorHandler.handleError(exception);
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestSuccess(RequestType requestType, Object result, TreeMap<String, String> requestParams) {
        DebugLog.d(TAG, "onRequestSuccess, type = " + requestType);
        switch (requestType) {
            case MULTIPOST_SEND:
                Toast.makeText(getApplicationContext(), R.string.succesful_message_post, Toast.LENGTH_SHORT).show();
                UpdateableContent.Micropost.logUpdate();
                setResult(RESULT_OK);
                finish();
                break;
            case UPLOAD_PHOTO_FILE:
                if (!TextUtils.isEmpty(mUploadMessage)) {
                    UpdateableContent.Micropost.logUpdate();
                    UpdateableContent.Photo.logUpdate();
                    PhotoInfo newPhoto = (PhotoInfo) result;
                    MyWorldServerManager.getInstance().streamComment(this, newPhoto.threadId, mUploadMessage, null);
                } else {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
            case POST_STREAM_COMMENT:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType requestType, Object result, TreeMap<String, String> requestParams) {
    }

    /**
     * Identifies one attached photo: a uri always, plus a pid for photos that already have a
     * server id. As a Parcelable it can be saved in a Bundle, and its value-based equals and
     * hashCode make it usable as a key in mPhotos.
     */
    private static class PhotoHolder implements Parcelable {
        public final Uri uri;
        public final String pid;

        public PhotoHolder(Uri uri) {
            this.uri = uri;
            pid = null;
        }

        public PhotoHolder(Uri uri, String pid) {
            this.uri = uri;
            this.pid = pid;
        }

        /**
         * Reads fields in the same order writeToParcel writes them, uri then pid; changing one
         * order without the other corrupts restored photos.
         */
        protected PhotoHolder(Parcel in) {
            uri = in.readParcelable(Uri.class.getClassLoader());
            pid = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(uri, 0);
            dest.writeString(pid);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PhotoHolder> CREATOR = new Creator<PhotoHolder>() {
            @Override
            public PhotoHolder createFromParcel(Parcel in) {
                return new PhotoHolder(in);
            }

            @Override
            public PhotoHolder[] newArray(int size) {
                return new PhotoHolder[size];
            }
        };

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((pid == null) ? 0 : pid.hashCode());
            result = prime * result + ((uri == null) ? 0 : uri.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Compares exact classes, so only two PhotoHolder instances with matching uri and pid,
            // nulls included, count as equal.
            if (getClass() != obj.getClass())
                return false;
            PhotoHolder other = (PhotoHolder) obj;
            if (pid == null) {
                if (other.pid != null)
                    return false;
            } else if (!pid.equals(other.pid))
                return false;
            if (uri == null) {
                if (other.uri != null)
                    return false;
            } else if (!uri.equals(other.uri))
                return false;
            return true;
        }
    }
}
