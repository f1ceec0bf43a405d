/*
 * Binds a list of music tracks to list rows, inflating a row layout only when no tagged view can
 * be reused and caching its child views in a holder stored in the view's tag. One row can show a
 * play indicator, decided by a playing track and a show flag. handleMusicEvent sets both from the
 * shared MusicManager's current track and redraws the list. setTracks and removeTrack also redraw,
 * but the playing-track setters do not.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.audio.MusicManager;
import ru.pelraro.my.remote.model.MusicTrack;

public class MusicAdapter extends BaseAdapter implements RefreshableAdapter {

    protected Context mContext;
    protected List<MusicTrack> mTracks;
    protected MusicManager mMusicManager;

    private MusicTrack mPlayingTrack;
    private boolean mShowPlayingTrack;

    /**
     * Only views inflated after setItemResId use a new layout, since getView reuses any tagged
     * convertView. The layout must contain the title, artist, duration and play_indicator ids.
     */
    private int mItemResId = R.layout.item_music_track;

    public MusicAdapter(Context context, List<MusicTrack> items) {
        this.mContext = context;
        this.mTracks = items;
        this.mMusicManager = MusicManager.getInstance();
    }

    public int getCount() {
        return mTracks == null || mTracks.isEmpty() ? 0 : mTracks.size();
    }

    @Override
    public MusicTrack getItem(int position) {
        if(position >= mTracks.size() || position < 0) {
            return null;
        }
        return mTracks.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEmpty() {
        // Always false, so the list never swaps to its empty view; hasData reports whether tracks
        // exist.
        return false;
    }

    @Override
    public boolean hasData() {
        return mTracks != null && mTracks.size() > 0;
    }

    public View newView() {
        View result = View.inflate(mContext, mItemResId, null);
        result.setTag(new ViewHolder(result));
        return result;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled view without a holder tag is not reused, because the cast below needs one.
        if (view == null || view.getTag() == null) {
            view = newView();
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        MusicTrack track = mTracks.get(position);
        viewHolder.title.setText(track.title);
        viewHolder.artist.setText(track.artist);
        viewHolder.duration.setText(track.durationStr);
        // Tracks match by mid, not by instance, so a fresh MusicTrack object from the manager with
        // the same mid still lights its row.
        if (mShowPlayingTrack && mPlayingTrack != null && track.mid.equals(mPlayingTrack.mid)) {
            viewHolder.playIndicator.setVisibility(View.VISIBLE);
        } else {
            viewHolder.playIndicator.setVisibility(View.GONE);
        }
        return view;
    }

    public void setTracks(List<MusicTrack> tracks) {
        mTracks = tracks;
        notifyDataSetChanged();
    }

    public boolean removeTrack(int position) {
        // Position must be below size: with three tracks, position 3 returns false and nothing
        // changes.
        if(mTracks != null && mTracks.size() > position) {
            mTracks.remove(position);
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    /**
     * Does not redraw; call notifyDataSetChanged afterwards to update visible rows.
     */
    public void setPlayingTrack(MusicTrack playingTrack) {
        this.mPlayingTrack = playingTrack;
    }

    public MusicTrack getPlayingTrack() {
        return mPlayingTrack;
    }

    public void showPlayingTrack(boolean show) {
        this.mShowPlayingTrack = show;
    }

    public boolean isShowPlayingTrack() {
        return mShowPlayingTrack;
    }

    public void setItemResId(int itemResId) {
        this.mItemResId = itemResId;
    }

    public void handleMusicEvent(String action) {
        MusicTrack track = mMusicManager.getCurrentTrack();
        // Both play and pause keep the indicator on the current track; any other action clears it.
        if ("ru.pelraro.my.action.event.MUSIC_PLAY".equals(action) ||
                "ru.pelraro.my.action.event.MUSIC_PAUSE".equals(action)) {
            setPlayingTrack(track);
            showPlayingTrack(true);
        } else {
            setPlayingTrack(null);
            showPlayingTrack(false);
        }
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView title;
        public TextView artist;
        public TextView duration;
        public View playIndicator;

        public ViewHolder(View view) {
            this.title = (TextView) view.findViewById(R.id.title);
            this.artist = (TextView) view.findViewById(R.id.artist);
            this.duration = (TextView) view.findViewById(R.id.duration);
            this.playIndicator = view.findViewById(R.id.play_indicator);
        }
    }
}
