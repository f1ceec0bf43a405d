/*
 * Shows a person's profile and, when it is the current user's own profile, lets them change the
 * avatar, the cover and who can see the profile. A click on the avatar or the cover text asks for
 * camera and storage permissions, then opens a PhotoChooserFragment. The user's choice comes back
 * in onDialogButtonClick, which starts a camera or picker activity under a request code.
 * onActivityResult turns codes 236 to 239 into upload calls on MyWorldServerManager, and
 * onRequestSuccess or onRequestFailure closes the progress dialog opened before each call. The
 * visibility spinner changes mUser.isOnlyForFriends at once and flips it back if the server
 * request fails.
 */
package ru.pelraro.my.fragment.anketa;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AnketaActivity;
import ru.pelraro.my.adapter.AnketaViewAdapter;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.fragment.dialog.PhotoChooserFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UpdateableContent;
import ru.pelraro.my.util.UserInfoHelper;

public class PersonAnketaViewFragment extends AbstractAnketaViewFragment implements AlertDialogFragment.AlertDialogFragmentClickListener {

    public static final String TAG = "AnketaViewFragment";

    private static final String STATE_PERSON = "state_person";
    private static final String STATE_COVER = "cover";
    /**
     * Ids given to the two photo chooser dialogs; they come back as dialogId in
     * onDialogButtonClick, which picks the avatar or cover branch by them.
     */
    private static final int DIALOG_AVATAR_OPTIONS = 1;
    private static final int DIALOG_COVER_OPTIONS = 2;
    /**
     * Spinner positions of the visibility entries; onItemSelected compares only against
     * FRIENDS_ONLY_INDEX, so any other position means everyone.
     */
    private static final int EVERYONE_INDEX = 0;
    private static final int FRIENDS_ONLY_INDEX = 1;

    private View mChangeCoverText;
    private View mChangeAvatarIcon;
    private Spinner mVisibilitySpinner;

    private AnketaViewAdapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this fragment instance and its fields when the activity is re-created, instead of
        // building a new fragment.
        setRetainInstance(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mChangeCoverText = view.findViewById(R.id.anketa_change_cover);
        mChangeAvatarIcon = view.findViewById(R.id.anketa_change_avatar);
        // Only the cover text gets a click listener here; onClick also handles clicks from
        // R.id.avatar.
        mChangeCoverText.setOnClickListener(this);
        mVisibilitySpinner = (Spinner) view.findViewById(R.id.anketa_visibility);

        // Must run after the views above are found, since for the current user it makes the cover,
        // avatar and spinner controls visible.
        populateExternallyEditableAnketaPart();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled result or a missing Intent goes to the else branch and is only logged, so no
        // upload starts.
        if (resultCode == Activity.RESULT_OK && data != null) {
            switch (requestCode) {
                // avatar picked from gallery / phone, or taken with the camera
                case 236:
                case 237:
                    showProgressDialog();
                    // Both avatar codes share this path: the Uri in data is resolved to a file
                    // path and sent with the extras; the progress dialog is closed in
                    // onRequestSuccess or onRequestFailure.
                    MyWorldServerManager.getInstance().photosUploadAvatar(this, ImageUtils.getImagePath(getActivity(), data.getData()), data.getExtras());
                    break;
                // cover picked from gallery / phone, or taken with the camera
                case 238:
                case 239:
                    showProgressDialog();
                    // Cover uploads send only the file path and no extras; completion arrives as
                    // USERS_SET_COVER.
                    MyWorldServerManager.getInstance().usersSetCoverFile(this, ImageUtils.getImagePath(getActivity(), data.getData()));
                    break;
                // anketa edited
                case 252:
                    // The edited Person replaces the shown one and is also handed back to the
                    // launching activity under the same extra key.
                    Person user = (Person) data.getParcelableExtra("extra_user");
                    setAnketa(user);
                    getActivity().setResult(2, new Intent().putExtra("extra_user", user));
                    break;
            }
        } else {
            DebugLog.e(TAG, "onActivityResult error: " + data);
        }
    }

    @Override
    protected void populateExternallyEditableAnketaPart() {
        // The extended info line is hidden when empty rather than shown blank.
        String prompt = UserInfoHelper.getExtendedInfo((Person) mUser);
        if (!TextUtils.isEmpty(prompt)) {
            mUserInfo.setVisibility(View.VISIBLE);
            mUserInfo.setText(prompt);
        } else {
            mUserInfo.setVisibility(View.GONE);
        }

        mUserName.setText(mUser.fullName);
        // A new adapter is built from the current mUser on each call, so the list follows the
        // latest data.
        mAdapter = new AnketaViewAdapter(((AnketaActivity) getActivity()), ((Person) mUser));
        setListAdapter(mAdapter);

        // Edit controls are touched only for the own profile; for other people this method leaves
        // them as they are.
        if( isSelf() ) {
            showCurrentUserButtons();
        }
    }

    private void showCurrentUserButtons(){
        mChangeCoverText.setVisibility(View.VISIBLE);
        mChangeAvatarIcon.setVisibility(View.VISIBLE);
        String[] entries = getResources().getStringArray(R.array.anketa_visibility);
        ArrayAdapter adapter = new ArrayAdapter<>(mContext, R.layout.anketa_spinner, entries);
        adapter.setDropDownViewResource(R.layout.item_autocomplete);
        mVisibilitySpinner.setAdapter(adapter);
        // The selection is set before the listener is attached, and setFriendsOnly ignores a
        // position equal to the stored value, so showing the current setting sends no request.
        mVisibilitySpinner.setSelection(mUser.isOnlyForFriends ? FRIENDS_ONLY_INDEX : EVERYONE_INDEX);
        mVisibilitySpinner.setVisibility(View.VISIBLE);
        mVisibilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setFriendsOnly(position == FRIENDS_ONLY_INDEX);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // DO NOTHING
            }
        });
    }

    private void setFriendsOnly(boolean friendsOnly) {
        // Optimistic update: the flag changes before the server answers. For example, with the
        // stored value false the user picks position 1, so the flag becomes true and a request is
        // sent. On failure onRequestFailure sets it back to false and the spinner back to position
        // 0, whose callback then finds no change.
        if (mUser.isOnlyForFriends != friendsOnly) {
            DebugLog.v(TAG, "Friends only selected: " + friendsOnly);
            showProgressDialog();
            mUser.isOnlyForFriends = friendsOnly;
            MyWorldServerManager.getInstance().setFriendsOnly(this, friendsOnly);
        }
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            // The avatar branch checks isSelf and the cover branch does not; the cover text is
            // made visible only in showCurrentUserButtons.
            case R.id.avatar:
                if (isSelf()) {
                    // Options open at once only when requestPermissions returns true; codes 103
                    // and 104 are the ones onRequestedPermissionsGranted maps back to the avatar
                    // and cover options.
                    if (requestPermissions(103,
                            R.string.error_all_permissions, Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showAvatarOptions();
                    }
                }
                break;
            case R.id.anketa_change_cover:
                if(requestPermissions(104,
                        R.string.error_all_permissions, Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showCoverPhotoOptions();
                }
                break;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first denied result shows a single toast and stops the loop; an empty array shows
        // nothing.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(getContext(), R.string.error_all_permissions, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
    }

    @Override
    protected void onRequestedPermissionsGranted(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestedPermissionsGranted(requestCode, permissions, grantResults);
        // These codes match the ones passed to requestPermissions in onClick.
        switch (requestCode){
            case 103:
                showAvatarOptions();
                break;
            case 104:
                showCoverPhotoOptions();
                break;
        }
    }

    private void showAvatarOptions() {
        PhotoChooserFragment.Builder builder = new PhotoChooserFragment.Builder();
        builder.setId(DIALOG_AVATAR_OPTIONS);
        // The open option is offered only when an avatar exists. Camera and phone options are
        // always offered, and the in-app photo option only when the user has public photos.
        if (mUser.hasPic) {
            builder.addOpenOption();
        }
        builder.addCameraOption().addPhonePhotoOption();

        if (isPhotosAvailable()) {
            builder.addMyWorldPhotoOption();
        }
        builder.setTitle(getString(R.string.set_avatar)).show(this);
    }

    private void showCoverPhotoOptions() {
        PhotoChooserFragment.Builder builder = new PhotoChooserFragment.Builder();
        builder.setId(DIALOG_COVER_OPTIONS);
        // The open option depends on mCover being set, the cover counterpart of hasPic.
        if (mCover != null) {
            builder.addOpenOption();
        }
        builder.addCameraOption().addPhonePhotoOption();
        if (isPhotosAvailable()) {
            builder.addMyWorldPhotoOption();
        }
        builder.setTitle(getString(R.string.set_cover))
                .show(this);
    }

    private boolean isPhotosAvailable() {
        // For example, publicPhotoCount 0 or a null mUser gives false, so the My World option is
        // left out.
        return mUser != null && mUser.publicPhotoCount > 0;
    }

    @Override
    public void onRequestFailure(RequestType type, Exception error, TreeMap<String, String> parameters) {
        super.onRequestFailure(type, error, parameters);
        // Each handled failure closes the progress dialog opened before its request; any other
        // type is left to the base class.
        switch (type) {
            case PHOTOS_SET_AVATAR:
            case PHOTOS_UPLOAD_AVATAR:
                dismissProgressDialog();
                DebugLog.e(TAG, "Failed to upload or set an avatar", error);
                mErrorHandler.handleError(getString(R.string.error_server_send));
                break;
            case SET_FRIENDS_ONLY:
                dismissProgressDialog();
                // Undoes the optimistic change from setFriendsOnly; resetting the spinner fires
                // onItemSelected, which now finds the value unchanged and sends nothing.
                mUser.isOnlyForFriends = !mUser.isOnlyForFriends;
                mVisibilitySpinner.setSelection(mUser.isOnlyForFriends ? FRIENDS_ONLY_INDEX : EVERYONE_INDEX);
                Toast.makeText(getActivity(), R.string.error_server_send, Toast.LENGTH_SHORT).show();
                break;
            case USERS_SET_COVER:
                dismissProgressDialog();
                DebugLog.d(TAG, "Set cover error");
                mErrorHandler.handleError(getString(R.string.error_server_send));
                break;
        }
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> parameters) {
        super.onRequestSuccess(type, result, parameters);
        switch (type) {
            case PHOTOS_SET_AVATAR:
                DebugLog.d(TAG, "Set avatar success");
                dismissProgressDialog();
                // A fresh key from the current time marks the avatar as changed, so each success
                // stores a different value.
                PrefUtils.setUserAvatarRandomKey(String.valueOf(System.currentTimeMillis()));
                UpdateableContent.Photo.logUpdate();
                refresh();
                // The same result code 2 is set after an edit in onActivityResult.
                getActivity().setResult(2);
                break;
            case PHOTOS_UPLOAD_AVATAR:
                DebugLog.d(TAG, "Upload avatar success");
                dismissProgressDialog();
                PrefUtils.setUserAvatarRandomKey(String.valueOf(System.currentTimeMillis()));
                UpdateableContent.Photo.logUpdate();
                refresh();
                getActivity().setResult(2);
                break;
            case USERS_SET_COVER:
                DebugLog.d(TAG, "Set cover success");
                dismissProgressDialog();
                UpdateableContent.Photo.logUpdate();
                refresh();
                getActivity().setResult(2);
                break;
            case SET_FRIENDS_ONLY:
                // The flag was already set in setFriendsOnly, so success only closes the dialog.
                dismissProgressDialog();
                break;
        }
    }

    @Override
    public void onDialogButtonClick(int dialogId, int userChoice) {
        // userChoice is used as an ordinal index into CHOOSER_CHOICES, and dialogId tells the
        // avatar dialog from the cover dialog.
        PhotoChooserFragment.CHOOSER_CHOICES choice = PhotoChooserFragment.CHOOSER_CHOICES.values()[userChoice];
        switch (dialogId) {
            case DIALOG_AVATAR_OPTIONS:
                switch (choice) {
                    case OPEN_PHOTO:
                        PhotoChooserFragment.ChooserAction.showAvatar(this, mUser);
                        break;
                    case CAMERA:
                        // Avatar requests use 237 for the camera and 236 for both pickers,
                        // matching onActivityResult; makePicture gets true here and false for the
                        // cover.
                        PhotoChooserFragment.ChooserAction.makePicture(this, 237, true);
                        break;
                    case SELECT_FROM_MY_WORLD:
                        PhotoChooserFragment.ChooserAction.pickFromGallery(this, mUser, "ru.pelraro.my.pick_photo", 236);
                        break;
                    case SELECT_FROM_PHONE:
                        PhotoChooserFragment.ChooserAction.pickFromCard(this, 236);
                        break;
                }
                break;
            case DIALOG_COVER_OPTIONS:
                switch (choice) {
                    case OPEN_PHOTO:
                        PhotoChooserFragment.ChooserAction.showCover(this, mCover, mUser);
                        break;
                    case CAMERA:
                        // Cover requests use 239 for the camera and 238 for both pickers, matching
                        // the cover cases in onActivityResult.
                        PhotoChooserFragment.ChooserAction.makePicture(this, 239, false);
                        break;
                    case SELECT_FROM_MY_WORLD:
                        PhotoChooserFragment.ChooserAction.pickFromGallery(this, mUser, "ru.pelraro.my.pick_photo", 238);
                        break;
                    case SELECT_FROM_PHONE:
                        PhotoChooserFragment.ChooserAction.pickFromCard(this, 238);
                        break;
                }
                break;
        }
    }
}
