/*
 * Shows a person's profile as a list with a header holding the avatar, cover, name and either
 * extra info or editing controls. The person comes from saved state or the "extra_user" argument,
 * and the cover is fetched through MyWorldServerManager, whose callbacks arrive in
 * onRequestSuccess or onRequestFailure and store it in mCover. The header views are inflated in
 * onViewCreated, but the cover view comes from onCreateView, which runs first. For the current
 * user, a visibility spinner sends a friends-only request: the flag is changed before the request
 * and flipped back if it fails. Clicks on the avatar or cover open a photo chooser for the user's
 * own profile, or GalleryActivity for anyone else.
 */
package ru.pelraro.my.fragment.anketa;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.AnketaActivity;
import ru.pelraro.my.activity.GalleryActivity;
import ru.pelraro.my.adapter.AnketaViewAdapter;
import ru.pelraro.my.fragment.BaseListFragment;
import ru.pelraro.my.fragment.dialog.PhotoChooserFragment;
import ru.pelraro.my.fragment.gallery.BaseGalleryStrategy;
import ru.pelraro.my.fragment.interfaces.Refreshable;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.remote.volley.FiledImageView;
import ru.pelraro.my.ui.CoverOverscrollListener;
import ru.pelraro.my.ui.OverscrollListView;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UserInfoHelper;

public class AnketaViewFragment extends BaseListFragment implements View.OnClickListener, Refreshable, AsyncRequestListener {

    public static final String TAG = "AnketaViewFragment";
    /**
     * Bundle keys under which the shown person and the fetched cover survive recreation.
     */
    private static final String STATE_PERSON = "state_person";
    private static final String STATE_COVER = "cover";
    /**
     * Spinner positions for the entries of R.array.anketa_visibility: position 0 means not
     * friends-only and position 1 means friends-only, so the array's order must match.
     */
    private static final int EVERYONE_INDEX = 0;
    private static final int FRIENDS_ONLY_INDEX = 1;
    /**
     * Read without null checks throughout; setAnketa replaces it, and setFriendsOnly changes its
     * isOnlyForFriends before the server confirms.
     */
    private Person mPerson;
    private AnketaViewAdapter mAdapter;
    private AvatarImageView mAvatarView;
    /**
     * Set in onViewCreated; it is null before that.
     */
    private Context mContext;
    private View mChangeCoverText;
    private View mChangeAvatarIcon;
    private Spinner mVisibilitySpinner;
    private TextView mUserInfo;
    private View mAnketaHeader;
    private TextView mUserName;
    /**
     * Assigned in onCreateView, so it is already set when onViewCreated passes it to
     * CoverOverscrollListener.
     */
    private FiledImageView mCoverView;
    /**
     * Null until a cover fetch succeeds or a saved cover is restored; populateAnketa uses this to
     * choose between fetching and redisplaying.
     */
    private PhotoInfo mCover;

    @Override
    public void onCreate(Bundle inState) {
        super.onCreate(inState);
        // Saved state wins over the arguments, so a person passed to setAnketa or a toggled
        // visibility flag survives recreation.
        if (inState != null && inState.containsKey(STATE_PERSON)) {
            // restore person from saved state
            mPerson = inState.getParcelable(STATE_PERSON);
        } else {
            // Precondition: the fragment is created with arguments holding an "extra_user" Person,
            // because later code dereferences mPerson without checks.
            mPerson = getArguments().getParcelable("extra_user");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle inState) {
        super.onViewCreated(view, inState);

        mContext = getActivity();
        // Inflated without a parent because it becomes a list header below.
        View container = View.inflate(mContext, R.layout.header_anketa, null);
        OverscrollListView listView = (OverscrollListView) getListView();
        listView.setDividerHeight(0);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        listView.setFadingEdgeLength(0);
        // fetch views
        mAvatarView = (AvatarImageView) container.findViewById(R.id.avatar);
        mAnketaHeader = container.findViewById(R.id.anketa_header);
        mUserName = (TextView) container.findViewById(R.id.name);
        mUserInfo = (TextView) container.findViewById(R.id.info);
        mChangeCoverText = container.findViewById(R.id.anketa_change_cover);
        mChangeAvatarIcon = container.findViewById(R.id.anketa_change_avatar);
        mVisibilitySpinner = (Spinner) container.findViewById(R.id.anketa_visibility);

        // This depends on mCoverView having been set in onCreateView.
        listView.setOverscrollListener(new CoverOverscrollListener(mCoverView, mAnketaHeader));
        mAvatarView.setOnClickListener(this);
        container.findViewById(R.id.cover_overlay).setOnClickListener(this);
        // The cover is restored before populateAnketa runs, so it is redisplayed rather than
        // fetched again.
        if (inState != null) {
            mCover = inState.getParcelable(STATE_COVER);
        }
        // wrap with header view for ListView
        listView.addHeaderView(container);
        // anketa part
        populateAnketa();
    }

    @Override
    public void onDestroyView() {
        setListAdapter(null);
        super.onDestroyView();
    }

    /**
     * Sets the avatar, then either starts a cover fetch (answered in onRequestSuccess) or redraws
     * the cached cover, then fills the parts that setAnketa can also refresh.
     */
    private void populateAnketa() {
        // display avatar
        mAvatarView.setAvatar(mPerson, User.AVATAR_BIG);
        // check if cover is already displayed - this usually happen when
        // fragment is resumed or restored
        if (mCover == null) {
            // Not displayed - trigger cover fetch
            MyWorldServerManager.getInstance().usersGetCover(this, mPerson.uid);
        } else {
            // displayed - re-display it
            displayCover();
        }
        populateExternallyEditableAnketaPart();
    }

    /**
     * Populates anketa part which may be changed externally via {@link #setAnketa(Person)}
     */
    private void populateExternallyEditableAnketaPart() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(mPerson.fullName);
        mUserName.setText(mPerson.fullName);
        // A new adapter is built on every call, so setAnketa shows the new person's fields; the
        // host activity must be an AnketaActivity or the cast fails.
        mAdapter = new AnketaViewAdapter((AnketaActivity) getActivity(), mPerson);
        setListAdapter(mAdapter);
        // In the self branch mUserInfo is left as the layout defines it; only other people's
        // profiles get the extended info text.
        if (isSelf()) {
            // current user's own anketa: show editing controls
            showCurrentUserButtons();
        } else {
            mUserInfo.setVisibility(View.VISIBLE);
            mUserInfo.setText(UserInfoHelper.getExtendedInfo(mPerson));
        }
    }

    private boolean isSelf() {
        // mPerson.uid must be non-null, since equals is called on it.
        return mPerson.uid.equals(PrefUtils.getUid());
    }

    private void showCurrentUserButtons() {
        mChangeCoverText.setVisibility(View.VISIBLE);
        mChangeAvatarIcon.setVisibility(View.VISIBLE);
        String[] spinnerValues = getResources().getStringArray(R.array.anketa_visibility);
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(mContext, R.layout.anketa_spinner,
                spinnerValues);
        spinnerAdapter.setDropDownViewResource(R.layout.item_autocomplete);
        mVisibilitySpinner.setAdapter(spinnerAdapter);
        // The current flag is selected before the listener is attached; any selection the spinner
        // reports later for this same position is ignored by setFriendsOnly.
        mVisibilitySpinner.setSelection(mPerson.isOnlyForFriends ? FRIENDS_ONLY_INDEX : EVERYONE_INDEX);
        mVisibilitySpinner.setVisibility(View.VISIBLE);
        mVisibilitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: picking position 1 calls setFriendsOnly(true), and picking position 0
                // calls setFriendsOnly(false).
                setFriendsOnly(position == FRIENDS_ONLY_INDEX);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    /**
     * The spinner also reports positions that this class sets itself; the equality check turns
     * those into no-ops, so only a real change sends a request. Example: with the flag false,
     * choosing position 1 sets the flag true and sends the request. If the request fails,
     * onRequestFailure flips the flag back to false and reselects position 0, which matches the
     * flag and sends nothing.
     */
    private void setFriendsOnly(boolean friendsOnly) {
        if (mPerson.isOnlyForFriends != friendsOnly) {
            // install currently select option
            DebugLog.v(TAG, "Friends only selected: " + friendsOnly);
            // Both request callbacks dismiss this dialog.
            showProgressDialog();
            mPerson.isOnlyForFriends = friendsOnly;
            MyWorldServerManager.getInstance().setFriendsOnly(this, friendsOnly);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs before onViewCreated, so the cover view and its parallax link exist before the
        // header code uses mCoverView.
        View fragmentView = inflater.inflate(R.layout.fr_anketa_view, container, false);
        OverscrollListView mListView = (OverscrollListView) fragmentView.findViewById(android.R.id.list);
        mCoverView = (FiledImageView) fragmentView.findViewById(R.id.cover);
        mListView.parallaxViewBy(mCoverView, 0.5f);
        return fragmentView;
    }

    @Override
    public void onClick(View v) {
        // On the user's own profile, avatar and cover clicks open choosers for replacing them; on
        // anyone else's profile they open a fullscreen view.
        switch (v.getId()) {
            case R.id.avatar:
                if (isSelf()) {
                    showAvatarOptions();
                } else {
                    displayAvatarFullscreen();
                }
                break;
            case R.id.cover_overlay:
                if (isSelf()) {
                    showCoverPhotoOptions();
                } else {
                    displayCoverFullscreen();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The cover is only saved once fetched; when the key is missing, restoring yields null and
        // populateAnketa fetches the cover again.
        if (mCover != null) {
            outState.putParcelable(STATE_COVER, mCover);
        }
        outState.putParcelable(STATE_PERSON, mPerson);
    }

    /**
     * Fetches the cover again even when mCover is set, and the success callback overwrites it; the
     * name, adapter and spinner are not rebuilt.
     */
    @Override
    public void refresh() {
        // display avatar
        mAvatarView.setAvatar(mPerson, User.AVATAR_BIG);
        // trigger cover fetch
        MyWorldServerManager.getInstance().usersGetCover(this, mPerson.uid);
    }

    /**
     * Replaces the person and rebuilds only the name, title, adapter and controls; the avatar and
     * cover stay as they were. This must be called after onViewCreated, since it uses the header
     * views.
     */
    public void setAnketa(Person person) {
        mPerson = person;
        populateExternallyEditableAnketaPart();
    }

    private void displayAvatarFullscreen() {
        // create PhotoInfo instance, as GalleryActivity operates only with
        // these objects
        PhotoInfo avatar = new PhotoInfo();
        avatar.owner = mPerson;
        avatar.ownerId = mPerson.uid;
        // use large avatar version only
        // add random avatar to avatarUrl so that there won't be any caching issues
        final String randomizedUrl = UserInfoHelper.buildAvatarUrl(mPerson.getAvatar(User.AVATAR_FULL), mPerson);
        avatar.urlBig = randomizedUrl;
        avatar.url = randomizedUrl;
        // if contact doesn't have a pid, that means he doesn't have picture
        // so, hide all details, so user won't like/comment/etc contact's avatar
        Bundle args = new Bundle();
        // GalleryActivity operates on arrays only, so create an array with
        // one element
        args.putInt("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
        // A non-empty picId becomes the photo's pid; without one, the gallery is asked to hide the
        // owner info.
        if (!TextUtils.isEmpty(mPerson.picId)) {
            avatar.pid = mPerson.picId;
        } else {
            args.putBoolean("hide_owner_info", true);
        }
        ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
        photos.add(avatar);
        args.putParcelableArrayList("photos_list", photos);
        getActivity().startActivity(new Intent(getActivity(), GalleryActivity.class).putExtras(args));
    }

    private void displayCover() {
        // Prefers urlFiled and falls back to url when urlFiled is null or empty; for example, an
        // empty urlFiled loads url.
        String s = TextUtils.isEmpty(mCover.urlFiled)? mCover.url : mCover.urlFiled;
        mCoverView.setImageUrl(s);
    }

    private void displayCoverFullscreen() {
        // Reads the PhotoInfo from mCover; with no fetched cover the click does nothing.
        PhotoInfo cover = mCover;
        // Null before the cover fetch completes, so a click at that point opens nothing.
        if (cover != null) {
            ArrayList<PhotoInfo> photos = new ArrayList<PhotoInfo>();
            photos.add(cover);
            Bundle bndl = new Bundle();
            bndl.putInt("gallery_type", BaseGalleryStrategy.TYPE_FIXED_ALBUM);
            bndl.putParcelableArrayList("photos_list", photos);
            Intent intent = new Intent(getActivity(), GalleryActivity.class).putExtras(bndl);
            getActivity().startActivity(intent);
        }
    }

    private void showAvatarOptions() {
        FlurryAgent.logEvent("Анкета: установка аватара");
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.set_avatar));
        args.putInt("photopicker_mode", 1);
        args.putBoolean("show_gallery", isPhotosAvailable());
        args.putParcelable("owner", mPerson);
        PhotoChooserFragment.showChooser(getActivity(), args);
    }

    /**
     * Differs from showAvatarOptions only in its title, event name and photopicker_mode value.
     */
    private void showCoverPhotoOptions() {
        FlurryAgent.logEvent("Анкета: установка обложки");
        Bundle args = new Bundle();
        args.putString("title", getString(R.string.set_cover));
        args.putInt("photopicker_mode", 2);
        args.putBoolean("show_gallery", isPhotosAvailable());
        args.putParcelable("owner", mPerson);
        PhotoChooserFragment.showChooser(getActivity(), args);
    }

    private boolean isPhotosAvailable() {
        // The gallery option is offered only when the person has at least one public photo; a
        // count of 0 hides it.
        return mPerson != null && mPerson.publicPhotoCount > 0;
    }

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        switch (type) {
            case USERS_GET_COVER:
                DebugLog.e(TAG, "Cover load failed", e);
                break;
            case SET_FRIENDS_ONLY:
                // setFriendsOnly flipped the flag exactly once, so inverting it here restores the
                // earlier value; the reselection then matches the flag, and the listener sends
                // nothing.
                dismissProgressDialog();
                // invert to previous state if request was rejected
                mPerson.isOnlyForFriends = !mPerson.isOnlyForFriends;
                mVisibilitySpinner.setSelection(mPerson.isOnlyForFriends ? FRIENDS_ONLY_INDEX : EVERYONE_INDEX);
                Toast.makeText(getActivity(), R.string.error_server_send, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        switch (type) {
            case USERS_GET_COVER:
                mCover = (PhotoInfo) result;
                // Attaches the owner so that the PhotoInfo handed to GalleryActivity by
                // displayCoverFullscreen carries it.
                mCover.owner = mPerson;
                displayCover();
                break;
            case SET_FRIENDS_ONLY:
                dismissProgressDialog();
                // sync spinner with the state stored in mPerson
                mVisibilitySpinner.setSelection(mPerson.isOnlyForFriends ? FRIENDS_ONLY_INDEX : EVERYONE_INDEX);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> initialParams) {
    }
}
