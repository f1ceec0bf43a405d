/*
 * Shows a friends list whose loading, item clicks, refresh, paging and search-field reactions are
 * all delegated to one strategy object. onCreate reads the arguments and picks the strategy: the
 * music-friends variant, the current user's own friends, only common friends, or all friends of
 * another user. onCreateView wires the search panel and hands the strategy its search field before
 * calling switchOn. onActivityCreated then gives the strategy the error handler, and onDestroyView
 * calls switchOff. The fragment only forwards events and manages the reset button and keyboard.
 */
package ru.pelraro.my.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.fragment.friends.AllFriendsStrategy;
import ru.pelraro.my.fragment.friends.BaseFriendsStrategy;
import ru.pelraro.my.fragment.friends.CommonFriendsStrategy;
import ru.pelraro.my.fragment.friends.FriendsMusicStrategy;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;

/**
 * Shows a list of friends; the loading strategy is chosen from the fragment arguments
 */
@SuppressWarnings("ConstantConditions")
public class FriendsFragment extends RefreshableListFragment implements AdapterView.OnItemClickListener, View.OnClickListener, TextWatcher,
        TextView.OnEditorActionListener, View.OnTouchListener {

    /**
     * Id of the user whose friends are shown; it stays null when the fragment has no arguments.
     */
    private String mUserId;
    private boolean mCommonOnly; //Loading only common friends
    /**
     * Set in onCreate for the music variant and for the current user's own list; only these two
     * cases show the search panel.
     */
    private boolean mOwnFriends; //Showing friends of the current user
    private boolean mIsMusicFriendsFragment;
    private ErrorHandler mErrorHandler;
    private ImageButton mResetQueryBtn;
    private EditText mSearchEditText;
    /**
     * Created in onCreate, so it already exists when onCreateView and onActivityCreated configure
     * it.
     */
    private BaseFriendsStrategy mStrategy;

    //flag of the text changes listener
    private boolean isTextListenerEnabled = false;


    @Override
    protected int getRootViewRes() {
        return R.layout.fr_friends;
    }

    /**
     * The strategy gets the search field and is switched on only after the listeners are attached
     * and the reset button is disabled, so its initial state sees the final wiring.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //creating list view
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        final View searchLayout = view.findViewById(R.id.search_panel);
        mSearchEditText = (EditText) view.findViewById(R.id.enter_friend_view);
        Button searchButton = (Button) view.findViewById(R.id.search_new_friends_btn);
        mResetQueryBtn = (ImageButton) view.findViewById(R.id.reset_query_btn);

        searchLayout.setOnTouchListener(this);
        searchButton.setOnClickListener(this);
        // The flag is reset on each view creation, so the next text change after this point is
        // swallowed by onTextChanged.
        isTextListenerEnabled = false;
        mSearchEditText.addTextChangedListener(this);
        mSearchEditText.setOnEditorActionListener(this);
        mResetQueryBtn.setOnClickListener(this);
        mResetQueryBtn.setEnabled(false);

        //show search panel only to own friends
        if (!mOwnFriends) {
            searchLayout.setVisibility(View.GONE);
        }

        //apply the friends search strategy specific changes
        mStrategy.setSearchEditText(mSearchEditText);
        mStrategy.switchOn();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be read before the branch below, because it relies on the music flag,
        // user id and common-only flag.
        readParams();
        final String uid = PrefUtils.getUid();
        // The branches are checked in order: the music flag wins over the id comparison, and the
        // own-friends case wins over the common-only flag.
        if (mIsMusicFriendsFragment) {
            FlurryAgent.logEvent("Мои друзья");
            mOwnFriends = true;
            mStrategy = new FriendsMusicStrategy(this, uid, true);
        } else if (mUserId.equals(uid)) { //This fragment will loading own friends.
            FlurryAgent.logEvent("Мои друзья");
            mOwnFriends = true;
            mStrategy = new AllFriendsStrategy(this, uid, true);
        } else if (mCommonOnly) { //This fragment will loading only common friends.
            FlurryAgent.logEvent("Общие друзья");
            mStrategy = new CommonFriendsStrategy(this, mUserId);
        } else {
            FlurryAgent.logEvent("Друзья пользователя");
            mStrategy = new AllFriendsStrategy(this, mUserId, false);
        }
    }

    @Override
    public void onDestroyView() {
        // Switches the strategy off before the parent tears down the view it was attached to.
        mStrategy.switchOff();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //creating error handler
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        mStrategy.setErrorHandler(mErrorHandler);

        //setting listeners
        getPullToRefreshListView().setOnItemClickListener(this);

        // For the music variant the panel stays visible (mOwnFriends is true), but the button that
        // opens the user search is hidden.
        if (mIsMusicFriendsFragment)
            getView().findViewById(R.id.search_new_friends_btn).setVisibility(View.GONE);
    }

    private void readParams() {
        final Bundle params = getArguments();
        // Keys missing from the bundle give null for the id and false for both flags.
        if (params != null) {
            mUserId = params.getString("user_id");
            mCommonOnly = params.getBoolean("common_only");
            mIsMusicFriendsFragment = params.getBoolean("friends_music");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        mStrategy.onRefresh();
    }

    @Override
    public void onAppend(ListAdapter wrappedAdapter) {
        mStrategy.onAppend();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mStrategy.onItemClick(parent, view, position, id);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_new_friends_btn: {
                // The cast assumes the host activity is MainActivity; any other host throws
                // ClassCastException here.
                final MainActivity activity = (MainActivity) getActivity();
                activity.showFragment(SearchFragment.class.getName(), null, true, false);
                break;
            }
            case R.id.reset_query_btn: {
                // Clearing the text also runs onTextChanged, which disables the reset button and
                // forwards the empty text to the strategy before onResetButtonClick.
                mSearchEditText.setText("");
                hideKeyboard();
                mStrategy.onResetButtonClick();
                break;
            }
        }
    }

    /*============================================================================================*/
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // The first change after onCreateView only sets the flag; neither the reset button nor the
        // strategy sees it.
        if (isTextListenerEnabled) {
            // The button state is touched only when it differs, so typing "ab" enables it once on
            // "a" and leaves it alone on "b".
            if (s.length() == 0 && mResetQueryBtn.isEnabled()) {
                mResetQueryBtn.setEnabled(false);
            } else if (s.length() > 0 && !mResetQueryBtn.isEnabled()) {
                mResetQueryBtn.setEnabled(true);
            }

            mStrategy.onTextChanged(s, start, before, count);
        } else {
            isTextListenerEnabled = true;
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /*============================================================================================*/

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A null event comes from an IME action without a key event; that check runs first, so the
        // later event.getAction() is never called on null.
        if (event == null || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_SEARCH
                || (event.getAction() == KeyEvent.ACTION_DOWN &&
                event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            hideKeyboard();
            mStrategy.onEnterKeyPressed();
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final float xPosition = event.getX();
        // A touch on the search panel at or right of the reset button's left edge counts as a
        // reset click. For example, with the button's left at 400 px, a touch at x=420 resets the
        // query, but only while the button is enabled.
        if (xPosition >= mResetQueryBtn.getLeft() && mResetQueryBtn.isEnabled()) {
            onClick(mResetQueryBtn);
            return true;
        }
        return false;
    }
}
