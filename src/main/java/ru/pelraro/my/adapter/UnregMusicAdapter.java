/*
 * Music list for logged-out users, built as one header row followed by the inherited track rows.
 * Position 0 is a banner when one has been set and otherwise a horizontal albums strip, and every
 * later position maps to track position minus one in the superclass. getItemViewType picks the row
 * kind, getView inflates or reuses the matching header and binds it, and setAlbums or setBanner
 * change the header content and then call notifyDataSetChanged.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import it.sephiroth.android.library.widget.HListView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.MusicAlbum;
import ru.pelraro.my.remote.model.MusicTrack;
import ru.pelraro.my.remote.model.block.BannerBlock;
import ru.pelraro.my.remote.volley.NetworkImageView;

/**
 * A music adapter for not logged in users
 * Displays list of MusicAlbum's or a special Banner above the tracks
 */
public class UnregMusicAdapter extends MusicAdapter {
    //region static section
    public static class AlbumsViewHolder {
        public HListView hlist;

        public AlbumsViewHolder(View view) {
            hlist = (HListView) view.findViewById(R.id.gallery);
        }
    }

    public static class BannerViewHolder {
        public NetworkImageView image;

        public BannerViewHolder(View view) {
            image = (NetworkImageView) view.findViewById(R.id.image);
        }
    }

    /**
     * Three view types, so the list recycles header and track views separately and never hands a
     * track view to a header bind.
     */
    private static final int TYPE_ALBUMS = 0;
    private static final int TYPE_BANNER = TYPE_ALBUMS + 1;
    private static final int TYPE_TRACK = TYPE_BANNER + 1;
    private static final int VIEW_TYPE_COUNT = TYPE_TRACK + 1;
    //endregion

    private MusicAlbumAdapter mAlbumAdapter;
    private BannerBlock mBanner;

    /**
     * Constructs the adapter
     *
     * @param context Context to create view
     * @param albums  A list of MusicAlbum to display in horizontal list
     * @param tracks  A list of MusicTrack to display below albums
     */
    public UnregMusicAdapter(Context context, List<MusicAlbum> albums, List<MusicTrack> tracks) {
        super(context, tracks);
        mAlbumAdapter = new MusicAlbumAdapter(mContext, albums);
    }
    //region BaseAdapter methods

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            // The banner, once set, replaces the albums strip. Both can never appear at the same
            // time.
            return mBanner == null ? TYPE_ALBUMS : TYPE_BANNER;
        } else {
            return TYPE_TRACK;
        }
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getCount() {
        // One extra row for the header. For example, 3 tracks give a count of 4, even with no
        // albums or banner.
        return mTracks.size() + 1;
    }

    @Override
    public MusicTrack getItem(int position) {
        if (position == 0) {
            // The header row has no track, so callers must handle null at position 0.
            return null;
        } else {
            return mTracks.get(position - 1);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int type = getItemViewType(position);
        switch (type) {
            case TYPE_ALBUMS:
                if (view == null) {
                    view = newAlbumsView();
                }
                bindAlbums(view);
                break;

            case TYPE_BANNER:
                if (view == null) {
                    view = newBannerView();
                }
                bindBanner(view);
                break;

            case TYPE_TRACK:
                // Shifts past the header, so list position 2 is rendered as track index 1.
                view = super.getView(position - 1, view, parent);
                break;
        }
        return view;
    }
    //endregion

    /**
     * Fill adapter with albums
     *
     * @param albums list of albums
     */
    public void setAlbums(List<MusicAlbum> albums) {
        mAlbumAdapter.setAlbums(albums);
        notifyDataSetChanged();
    }

    /**
     * Fill adapter with banner
     *
     * @param banner banner block
     */
    public void setBanner(BannerBlock banner) {
        // Compares by reference, so passing the same banner object again skips the refresh.
        // Passing null brings the albums strip back.
        if (banner != mBanner) {
            mBanner = banner;
            notifyDataSetChanged();
        }
    }

    //region inflate views
    private View newAlbumsView() {
        View view = View.inflate(mContext, R.layout.header_music_albums, null);
        AlbumsViewHolder holder = new AlbumsViewHolder(view);
        view.setTag(holder);
        // Both header views carry R.id.swipe_disabled set to true, unlike the track rows from the
        // superclass.
        view.setTag(R.id.swipe_disabled, true);
        return view;
    }

    private View newBannerView() {
        View view = View.inflate(mContext, R.layout.header_music_banner, null);
        BannerViewHolder holder = new BannerViewHolder(view);
        view.setTag(holder);
        view.setTag(R.id.swipe_disabled, true);
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads mBanner at tap time, so a banner replaced after inflation opens the
                // current banner's click URL in a browsable ACTION_VIEW activity.
                if (mBanner != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(mBanner.getClickUrl()));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    mContext.startActivity(i);
                }
            }
        });
        return view;
    }
    //endregion

    //region bind views
    private void bindAlbums(View view) {
        AlbumsViewHolder holder = (AlbumsViewHolder) view.getTag();
        HListView albums = holder.hlist;
        // The albums adapter is attached only once per header view. Later album changes go through
        // mAlbumAdapter.setAlbums rather than re-attaching it.
        if (albums.getAdapter() == null) {
            albums.setAdapter(mAlbumAdapter);
        }

    }

    private void bindBanner(View view) {
        BannerViewHolder holder = (BannerViewHolder) view.getTag();
        // mBanner is non-null here because TYPE_BANNER is chosen only when a banner is set.
        holder.image.setImageUrl(mBanner.getImgUrl());
    }
    //endregion

}
