/*
 * Offers a list of ways to get a photo, such as the camera, a file, the phone's storage or the
 * app's own gallery, and reports the choice as a code. The Builder collects the visible labels and
 * their CHOOSER_CHOICES ordinals in two parallel lists. show turns the labels into the dialog
 * items and stores the codes under PARAM_POSITIONS_CODE_MAP. doDialogButtonClick maps the clicked
 * position back to its code for both the target fragment and the activity. ChooserAction holds
 * static helpers that start the activities matching each choice.
 */
package ru.pelraro.my.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import ru.pelraro.my.MyWorldApp;
import ru.pelraro.my.R;
import ru.pelraro.my.activity.AlbumListActivity;
import ru.pelraro.my.activity.CameraImagePreviewActivity;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.activity.PhotoPickerActivity;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.util.SdCardUtil;
import ru.pelraro.my.util.UserInfoHelper;

public class PhotoChooserFragment extends AlertDialogFragment {

    public static final String PARAM_POSITIONS_CODE_MAP = "position_code_maps";
    private static final String PARAM_ID = "id";
    private static final String PARAM_TITLE_ID = "titleId";
    private static final String PARAM_TITLE = "title";
    private static final String PARAM_ITEMS = "items";

    public static class ChooserAction {
        /**
         * Opens the gallery as a fixed album holding just this one photo, with the user's full
         * name as the title.
         */
        public static void showCover(Fragment fragment, PhotoInfo photo, User user) {
            ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
            photos.add(photo);
            Intent intent = new Intent(fragment.getActivity(), GalleryActivity.class)
                    .putParcelableArrayListExtra("photos_list", photos)
                    .putExtra("custom title", user.fullName)
                    .putExtra("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
            fragment.startActivity(intent);
        }

        public static void showAvatar(Fragment fragment, User user) {
            ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
            PhotoInfo photo = new PhotoInfo();

            photo.owner = user;
            photo.ownerId = user.uid;
            // Both the normal and the big URL point to the full-size avatar built for this user.
            photo.urlBig = photo.url = UserInfoHelper.buildAvatarUrl(user.getAvatar(User.AVATAR_FULL), user);

            boolean hideOwnerInfo = true;
            // Owner info stays hidden unless the user has a picture id; when one exists it becomes
            // the photo's pid so the gallery can link to it.
            if (!TextUtils.isEmpty(user.picId)) {
                photo.pid = user.picId;
                hideOwnerInfo = false;
            }
            photos.add(photo);
            Intent intent = new Intent(fragment.getActivity(), GalleryActivity.class)
                    .putParcelableArrayListExtra("photos_list", photos)
                    .putExtra("custom title", user.fullName)
                    .putExtra("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM)
                    .putExtra("hide_owner_info", hideOwnerInfo);
            fragment.startActivity(intent);
        }

        public static void makePicture(Fragment fragment, int requestCode, boolean drawHighlight) {
            Intent intent = new Intent(fragment.getActivity(), CameraImagePreviewActivity.class);
            // The request code is also sent as an extra, so the launched activity can read which
            // request started it.
            intent.putExtra("request_code", requestCode);
            // The draw_highlight extra is only added when it is true, so the receiving activity
            // sees no such extra otherwise.
            if (drawHighlight) {
                intent.putExtra("draw_highlight", true);
            }
            fragment.startActivityForResult(intent, requestCode);
        }

        public static void pickFromCard(Fragment fragment, int requestCode) {
            Intent intent = new Intent(fragment.getActivity(), PhotoPickerActivity.class);
            intent.putExtra("request_code", requestCode);
            fragment.startActivityForResult(intent, requestCode);
        }

        public static void pickFromGallery(Fragment fragment, User user, String albumId, int requestCode) {
            Intent intent = new Intent(fragment.getActivity(), AlbumListActivity.class);
            intent.putExtra("owner", user);

            // The album id travels as the intent's action string, not as an extra.
            intent.setAction(albumId);
            intent.putExtra("request_code", requestCode);

            fragment.startActivityForResult(intent, requestCode);
        }
    }

    public static class Builder {

        /**
         * mOptions and mItemsCode stay in step: index i of one list is the label and index i of
         * the other is the code for dialog position i.
         */
        private ArrayList<String> mOptions = new ArrayList<String>();
        private ArrayList<Integer> mItemsCode = new ArrayList<Integer>();
        protected Bundle bundle;
        protected int id;
        /**
         * The application-wide instance is used for the package manager and string lookups, so no
         * activity context is needed.
         */
        private Context mContext = MyWorldApp.getInstance();

        public Builder() {
            bundle = new Bundle();
        }

        public PhotoChooserFragment create() {
            PhotoChooserFragment fragment = new PhotoChooserFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        public void show(Fragment sourceFragment) {
            // Any items set earlier through setItems are replaced here by the labels gathered with
            // the add...Option methods.
            setItems(mOptions.toArray(new String[mOptions.size()]));
            bundle.putIntegerArrayList(PhotoChooserFragment.PARAM_POSITIONS_CODE_MAP, mItemsCode);

            PhotoChooserFragment fragment = create();
            // The bundle has already been handed to the fragment by create(), and this put writes
            // into that same bundle object.
            bundle.putInt("target_fragment_id", sourceFragment.getId());
            // The dialog id is also the request code of the target link, so a fragment showing
            // several choosers can tell them apart.
            fragment.setTargetFragment(sourceFragment, id);
            fragment.show(sourceFragment.getFragmentManager(), "DialogFragment" + id);
        }

        /**
         * No target fragment is set on this path, so a click is only reported to the activity if
         * it implements the listener.
         */
        public void show(FragmentActivity activity) {
            setItems(mOptions.toArray(new String[mOptions.size()]));
            bundle.putIntegerArrayList(PhotoChooserFragment.PARAM_POSITIONS_CODE_MAP, mItemsCode);

            PhotoChooserFragment fragment = create();
            fragment.show(activity.getSupportFragmentManager(), "DialogFragment" + id);
        }

        public Builder setId(int id) {
            this.id = id;
            bundle.putInt(PARAM_ID, id);
            return this;
        }

        public Builder setItems(CharSequence[] items) {
            bundle.putCharSequenceArray(PARAM_ITEMS, items);
            return this;
        }

        public Builder setTitle(int resId) {
            bundle.putInt(PARAM_TITLE_ID, resId);
            return this;
        }

        public Builder setTitle(CharSequence text) {
            bundle.putCharSequence(PARAM_TITLE, text);
            return this;
        }

        public Builder addCameraOption() {
            // The camera option is left out entirely on devices without a camera, so positions
            // after it shift down by one.
            final boolean cameraEnabled = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            if (cameraEnabled) {
                mItemsCode.add(CHOOSER_CHOICES.CAMERA.ordinal());
                mOptions.add(mContext.getString(R.string.photo_take_picture));
            }
            return this;
        }

        public Builder addOpenOption() {
            mItemsCode.add(CHOOSER_CHOICES.OPEN_PHOTO.ordinal());
            mOptions.add(mContext.getString(R.string.photo_open_file));
            return this;
        }

        public Builder addPhonePhotoOption() {
            // The phone-storage option only appears when an SD card is available.
            if (SdCardUtil.isCardAvailable()) {
                mItemsCode.add(CHOOSER_CHOICES.SELECT_FROM_PHONE.ordinal());
                mOptions.add(mContext.getString(R.string.photo_choose_card));
            }
            return this;
        }

        public Builder addMyWorldPhotoOption() {
            mItemsCode.add(CHOOSER_CHOICES.SELECT_FROM_MY_WORLD.ordinal());
            mOptions.add(mContext.getString(R.string.photo_gallery_choose));
            return this;
        }

    }

    @Override
    protected void doDialogButtonClick(int i) {
        // Example: with no camera but an SD card, the codes are [2, 3]; clicking position 1 gives
        // code 3, which is SELECT_FROM_MY_WORLD.
        ArrayList<Integer> codes = getArguments().getIntegerArrayList(PARAM_POSITIONS_CODE_MAP);
        int code = codes.get(i);
        Fragment targetFragment = getTargetFragment();
        // The target fragment and the activity are each notified if they implement the listener,
        // so both can receive the same click.
        if (targetFragment != null && targetFragment instanceof ru.pelraro.my.fragment.dialog.AlertDialogFragment.AlertDialogFragmentClickListener) {
            ((AlertDialogFragmentClickListener) targetFragment).onDialogButtonClick(mId, code);
        }
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof ru.pelraro.my.fragment.dialog.AlertDialogFragment.AlertDialogFragmentClickListener) {
            ((AlertDialogFragmentClickListener) activity).onDialogButtonClick(mId, code);
        }
    }

    /**
     * The codes sent to listeners are these ordinals: OPEN_PHOTO 0, CAMERA 1, SELECT_FROM_PHONE 2
     * and SELECT_FROM_MY_WORLD 3. Reordering the constants changes the codes.
     */
    public enum CHOOSER_CHOICES {
        OPEN_PHOTO,
        CAMERA,
        SELECT_FROM_PHONE,
        SELECT_FROM_MY_WORLD,
    }

}
