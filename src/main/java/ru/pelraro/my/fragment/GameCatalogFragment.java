/*
 * Loads the game catalog with three Volley requests (published games, best games and, for
 * registered users, the user's own games) and shows them in one list through GameCatalogAdapter.
 * All three requests share mRequestCounter. Each response stores its own list, and only the
 * response or error that brings the counter to zero ends the refresh and builds or updates the
 * adapter. The three lists and the adapter's state go into the saved-instance bundle and are read
 * back on re-creation. Clicking a game opens its URL in a web view and marks the user's games for
 * reload on the next onStart.
 */
package ru.pelraro.my.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.UnregPopupActivity;
import ru.pelraro.my.activity.WebViewActivity;
import ru.pelraro.my.adapter.GameCatalogAdapter;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.GameRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;

/**
 * Shows the game catalog. A refresh sends the catalog and best-games requests and, for registered
 * users only, the "my games" request. Each response is stored, but refresh state and the adapter are only updated
 * once every pending request has answered.
 */
public class GameCatalogFragment extends RefreshableListFragment implements GameCatalogAdapter.GameClickListener {

    private static final String TAG = "GameCatalogFragment";

    /**
     * Bundle keys for the three lists; the adapter saves its own state into the same bundle.
     */
    private static final String STATE_GAMES = "state_games";
    private static final String STATE_MY_GAMES = "state_my_games";
    private static final String STATE_BEST_GAMES = "state_best_games";

    private ErrorHandler mErrorHandler;

    private ArrayList<Game> mGames;
    private ArrayList<Game> mMyGames;
    private ArrayList<Game> mBestGames;
    /**
     * Set by onGameClick and consumed by onStart, so the user's games are fetched again once the
     * fragment is back in front.
     */
    private boolean mUpdateMyGames;
    // Number of catalog requests still pending
    private int mRequestCounter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        // Only the lists are restored here; the adapter is built from them in onViewCreated, once
        // a view exists.
        if (savedInstanceState != null) {
            mGames = savedInstanceState.getParcelableArrayList(STATE_GAMES);
            mMyGames = savedInstanceState.getParcelableArrayList(STATE_MY_GAMES);
            mBestGames = savedInstanceState.getParcelableArrayList(STATE_BEST_GAMES);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // An adapter is built now only when lists were restored; on a first start it is created
        // when the first refresh completes.
        if(mGames != null) {
            initAdapter(savedInstanceState);
        }
        super.onViewCreated(view, savedInstanceState);
        ListView listView = getListView();
        // A fully transparent selector and no divider, so no stock highlight or separator lines
        // are drawn.
        listView.setSelector(new ColorDrawable(0));
        listView.setDivider(null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Skipped while a refresh is running, because that refresh already includes the
        // user's-games request for registered users.
        if(!isRefreshing && mUpdateMyGames && !PrefUtils.isUnregUser()) {
            // Cleared before sending, so a second onStart does not queue another request.
            mUpdateMyGames = false;
            // Counted like a refresh request, so its delivery brings the counter back to zero and
            // updates the adapter.
            mRequestCounter++;
            VolleySingleton.getRequestQueue().add(new GetMyGamesRequest());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null lists are stored as well, so a list that never loaded comes back as null.
        outState.putParcelableArrayList(STATE_GAMES, mGames);
        outState.putParcelableArrayList(STATE_MY_GAMES, mMyGames);
        outState.putParcelableArrayList(STATE_BEST_GAMES, mBestGames);
        GameCatalogAdapter adapter = (GameCatalogAdapter) getListAdapter();
        if(adapter != null) {
            adapter.saveState(outState);
        }
    }

    @Override
    public void onGameClick(Game game, List<Game> friends) {
        // Registered users get the game in WebViewActivity with its fullscreen and rotation flags;
        // unregistered users get a popup instead.
        if(!PrefUtils.isUnregUser()) {
            mUpdateMyGames = true;
            startActivity(new Intent(getActivity(), WebViewActivity.class)
                    .putExtra("initial_url", game.getUrl())
                    .putExtra("web_fullscreen", game.isFullscreen())
                    .putExtra("web_lock_portrait", game.shouldLockRotation()));
        } else {
            UnregPopupActivity.show(getActivity(), R.string.unreg_popup_games);
        }
    }

    @Override
    public void onRefresh(boolean isManual) {
        if(!isRefreshing) {
            isRefreshing = true;
            // Two responses are expected (catalog and best games), plus one more for registered
            // users. Each response or error decrements the counter, and the one that brings it to
            // 0 finishes the refresh.
            mRequestCounter += 2;
            VolleySingleton.getRequestQueue().add(new GetGamesCatalogRequest());
            VolleySingleton.getRequestQueue().add(new GetBestGamesRequest());
            if(!PrefUtils.isUnregUser()) {
                mRequestCounter++;
                VolleySingleton.getRequestQueue().add(new GetMyGamesRequest());
            }
        }
    }

    /**
     * Used only when the view is re-created: builds a new adapter from the restored lists and
     * gives it back its saved state.
     */
    private void initAdapter(Bundle savedInstanceState) {
        GameCatalogAdapter adapter = new GameCatalogAdapter(getActivity());
        adapter.setData(mGames, mMyGames, mBestGames);
        adapter.setGameListener(this);
        if(savedInstanceState != null) {
            adapter.restoreState(savedInstanceState);
        }
        setListAdapter(adapter);
    }

    /**
     * Used after requests finish: reuses the current adapter by swapping its data and notifying
     * it, or creates one without any saved state.
     */
    private void initAdapter() {
        GameCatalogAdapter adapter = (GameCatalogAdapter) getListAdapter();
        if(adapter == null) {
            adapter = new GameCatalogAdapter(getActivity());
            adapter.setData(mGames, mMyGames, mBestGames);
            adapter.setGameListener(this);
            setListAdapter(adapter);
        } else {
            adapter.setData(mGames, mMyGames, mBestGames);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public CharSequence getTitle() {
        return getString(R.string.game_catalog_title);
    }


    private class GetGamesCatalogRequest extends GameRequest {

        public GetGamesCatalogRequest() {
            super(new RequestErrorListener());
        }

        @Override
        public String getUrl() {
            // Example: a male user aged 25 gives
            // "?handler=published&mobile=android&gender=0&age=25"; a female user with age 0 gets
            // only "&gender=1".
            User user = PrefUtils.getUserInfo();
            String prefix = CATALOG_URL + "?handler=published&mobile=android";
            StringBuilder builder = new StringBuilder(prefix);
            builder.append("&").append("gender").append("=").append(user.isMale ? "0" : "1");
            int age = user.age;
            if(age > 0) {
                builder.append("&").append("age").append("=").append(age);
            }
            return builder.toString();
        }

        @Override
        protected void deliverResponse(List<Game> response, boolean isFromCache) {
            // Decremented before the isAdded check, so the count stays correct even when the
            // fragment is detached and the response is dropped. A cached copy is followed by the
            // fresh answer, which is the one counted.
            if(!isFromCache) mRequestCounter--;
            if(!isAdded()) return;
            // The cast relies on GameRequest delivering an ArrayList.
            mGames = (ArrayList<Game>) response;
            // Only the last answer ends the refresh. Example for a registered user: the counter
            // starts at 3, the catalog takes it to 2, best games to 1, and my games to 0, which
            // builds the adapter.
            if(mRequestCounter == 0) {
                refreshComplete();
                isRefreshing = false;
                initAdapter();
            }
        }
    }


    private class GetMyGamesRequest extends GameRequest {

        public GetMyGamesRequest() {
            super(new RequestErrorListener());
        }

        @Override
        public String getUrl() {
            String prefix = CATALOG_URL + "?email=%s&handler=myapps&mobile=android";
            String login = PrefUtils.getLogin();
            return String.format(prefix, Uri.encode(login));
        }

        @Override
        protected void deliverResponse(List<Game> response, boolean isFromCache) {
            // Counted in the same way as the catalog request, with cached copies skipped.
            if(!isFromCache) mRequestCounter--;
            if(!isAdded()) return;
            mMyGames = (ArrayList<Game>) response;
            if(mRequestCounter == 0) {
                refreshComplete();
                isRefreshing = false;
                initAdapter();
            }
        }
    }

    private class GetBestGamesRequest extends GameRequest {

        public GetBestGamesRequest() {
            super(new RequestErrorListener());
        }

        @Override
        public String getUrl() {
            // Best games take no user parameters.
            return CATALOG_URL + "?handler=best&mobile=android";
        }

        @Override
        protected void deliverResponse(List<Game> response, boolean isFromCache) {
            if(!isFromCache) mRequestCounter--;
            if(!isAdded()) return;
            mBestGames = (ArrayList<Game>) response;
            if(mRequestCounter == 0) {
                refreshComplete();
                isRefreshing = false;
                initAdapter();
            }
        }
    }

    /**
     * Shared by all three requests, so a failure counts toward finishing the refresh just like a
     * response does.
     */
    private class RequestErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // Logs the server's error body when there is one, decoded with the platform's default
            // charset.
            DebugLog.e(TAG, "Games catalog failed: "
                    + (error.networkResponse != null && error.networkResponse.data != null
                    ? new String(error.networkResponse.data) : null));

            // Decremented without a cache check, because an error carries no cached flag.
            mRequestCounter--;
            if(!isAdded()) return;
            mErrorHandler.handleError(error);
            if(mRequestCounter == 0) {
                refreshComplete();
                isRefreshing = false;
            }

            // Lists that arrived before or after the failure are still shown, so one failed
            // request does not hide the others. When nothing has loaded, no adapter is set.
            if((mGames != null && !mGames.isEmpty())
                    || (mMyGames != null && !mMyGames.isEmpty())
                    || (mBestGames != null && !mBestGames.isEmpty())) {
                initAdapter();
            }
        }
    }
}
