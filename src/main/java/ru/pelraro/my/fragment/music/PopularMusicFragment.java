/*
 * Shows a list of top tracks with free albums and an optional music banner on top. When attached,
 * it registers with the host SessionTrackingActivity for session changes, and it unregisters on
 * detach. onCreate queues a Volley request for albums, whose response replaces the album list and
 * is pushed into the adapter if one exists. The refresh and append tasks fetch top tracks from
 * MyWorldServerManager, starting at offset 0 or at mOffset. The banner appears only when the
 * current config holds a music banner that LocalBannerUtil accepts.
 */
package ru.pelraro.my.fragment.music;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.SessionTrackingActivity;
import ru.pelraro.my.adapter.UnregMusicAdapter;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.ApplicationConfig;
import ru.pelraro.my.remote.model.MusicAlbum;
import ru.pelraro.my.remote.model.block.BannerBlock;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.ui.DismissMusicSwipeListener;
import ru.pelraro.my.ui.OnMusicSwipeListener;
import ru.pelraro.my.util.LocalBannerUtil;

public class PopularMusicFragment extends BaseMusicFragment implements SessionTrackingActivity.SessionListener {
    /**
     * Starts empty so initAdapter can build the adapter before GetAlbums answers; the response
     * later replaces this reference.
     */
    private List<MusicAlbum> mAlbums = new ArrayList<MusicAlbum>();

    @Override
    public void onAttach(Activity activity) {
        // The host must be a SessionTrackingActivity, otherwise the cast below throws
        // ClassCastException.
        super.onAttach(activity);
        ((SessionTrackingActivity)activity).addSessionListener(this);
    }

    @Override
    public void onDetach() {
        ((SessionTrackingActivity)getActivity()).removeSessionListener(this);
        // The listener is removed before super.onDetach so that getActivity still returns the
        // host.
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Albums are requested once per creation, separately from the track tasks, so the answer
        // may come before or after the adapter exists.
        VolleySingleton.getRequestQueue().add(new GetAlbums());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_music_main, container, false);
    }

    @Override
    protected AsyncRequestTask createRefreshTask() {
        return MyWorldServerManager.getInstance().audioGetTop(this, TRACKS_LIMIT, 0);
    }

    @Override
    protected AsyncRequestTask createAppendTask() {
        return MyWorldServerManager.getInstance().audioGetTop(this, TRACKS_LIMIT, mOffset);
    }

    @Override
    protected OnMusicSwipeListener getSwipeListener() {
        return new DismissMusicSwipeListener(getPullToRefreshLayout(), mSwipeTouchListener, mMusicAdapter);
    }


    @Override
    public CharSequence getTitle() {
        return getResources().getString(R.string.menu_music);
    }

    @Override
    protected void initAdapter() {
        mMusicAdapter = new UnregMusicAdapter(getActivity(), mAlbums, mTracks);
        setListAdapter(mMusicAdapter);
        // The adapter must be installed first: updateBanner reads it back and does nothing while
        // it is null.
        updateBanner();
        addSwipeTouchListener();
    }


    @Override
    public void onSessionInfoChanged(ApplicationConfig config) {
        updateBanner();
    }

    /**
     * If a config exists but LocalBannerUtil rejects its banner, the method falls through to
     * setBanner(null), clearing any banner shown before.
     */
    private void updateBanner() {
        UnregMusicAdapter adapter = (UnregMusicAdapter) getOriginalListAdapter();
        if (adapter != null) {
            ApplicationConfig config = ((SessionTrackingActivity) getActivity()).getApplicationConfig();
            if (config != null) {
                BannerBlock musicBanner = config.getMusicBanner();
                if ( LocalBannerUtil.hasMusicBannerForMe(musicBanner)) {
                    adapter.setBanner(musicBanner);
                    return;
                }
            }
            adapter.setBanner(null);
        }
    }

    /**
     * Fetches "audio.albums" by GET with no extra parameters and parses the result as the free
     * album list.
     */
    class GetAlbums extends ApiRequest<List<MusicAlbum>> {
        public GetAlbums() {
            super(Method.GET, "audio.albums", null);
        }

        @Override
        protected List<MusicAlbum> parseJson(String response) throws JSONException {
            return MyWorldResponseParserImpl.parseMusicAlbumsFree(response);
        }

        @Override
        protected void deliverResponse(List<MusicAlbum> response, boolean isFromCache) {
            // Both cached and network deliveries replace the list; if the adapter is not yet
            // built, initAdapter picks this list up later.
            mAlbums = response;
            if (mMusicAdapter != null) {
                ((UnregMusicAdapter)mMusicAdapter).setAlbums(mAlbums);
            }
        }
    }

}
