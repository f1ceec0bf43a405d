/*
 * Shows one user's games in a grid, for the login passed in the fragment's "login" argument. The
 * list is fetched once, in onStart, and only while no list is held. It is kept in the
 * saved-instance bundle so that re-creation does not fetch it again.
 */
package ru.pelraro.my.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.GameSubCatalogAdapter;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.request.GameRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.DebugLog;

public class GameSubCatalogFragment extends Fragment {

    private static final String TAG = "GameSubCatalogFragment";

    private static final String STATE_GAMES = "state_games";

    private GridView mGrid;

    /**
     * Read from the arguments; stays null when no arguments were given.
     */
    private String mLogin;
    private List<Game> mGames;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            mLogin = getArguments().getString("login");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGrid = (GridView) inflater.inflate(R.layout.fr_game_sub_catalog, container, false);
        // After re-creation the list comes from the bundle. A list still held in memory when only
        // the view is rebuilt is reused without a request.
        if(savedInstanceState != null) {
            mGames = savedInstanceState.getParcelableArrayList(STATE_GAMES);
            initAdapter();
        } else if(mGames != null) {
            initAdapter();
        }
        return mGrid;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only once loaded, so a re-created fragment without a list fetches it again in
        // onStart.
        if(mGames != null) {
            outState.putParcelableArrayList(STATE_GAMES, (ArrayList<Game>) mGames);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A loaded list is never refreshed; a request is sent only when no list is held.
        if(mGames == null) {
            VolleySingleton.getRequestQueue().add(new GetUserGamesRequest());
        }
    }

    private void initAdapter() {
        mGrid.setAdapter(new GameSubCatalogAdapter(getActivity(), mGames));
    }


    private class GetUserGamesRequest extends GameRequest {

        public GetUserGamesRequest() {
            super(new RequestErrorListener());
        }

        @Override
        public String getUrl() {
            String prefix = CATALOG_URL + "?email=%s&handler=myapps&mobile=android";
            // Same query as the catalog's "my games", but for the login from the arguments rather
            // than the signed-in user.
            return String.format(prefix, Uri.encode(mLogin));
        }

        @Override
        protected void deliverResponse(List<Game> response, boolean isFromCache) {
            // A response that arrives after detaching is dropped.
            if(!isAdded()) return;
            mGames = (ArrayList<Game>) response;
            initAdapter();
        }
    }

    /**
     * Failures are only logged; the grid stays empty and no retry is made.
     */
    private class RequestErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            DebugLog.e(TAG, "Games catalog failed: "
                    + (error.networkResponse != null && error.networkResponse.data != null
                    ? new String(error.networkResponse.data) : null));
        }
    }
}
