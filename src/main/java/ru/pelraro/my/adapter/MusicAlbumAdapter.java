package ru.pelraro.my.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.music.MusicFixedListActivity;
import ru.pelraro.my.fragment.music.MusicFixedListFragment;
import ru.pelraro.my.remote.model.MusicAlbum;
import ru.pelraro.my.remote.volley.FiledImageView;

/**
 * Music albums of the horizontal strip above the track list: cover and name. A tap opens the
 * album's tracks (MusicFixedListActivity in MODE_ALBUM with the album as "music_album").
 */
public class MusicAlbumAdapter extends BaseAdapter {

    private final Context mContext;
    private List<MusicAlbum> mAlbums;

    public MusicAlbumAdapter(Context context, List<MusicAlbum> albums) {
        mContext = context;
        mAlbums = albums;
    }

    public void setAlbums(List<MusicAlbum> albums) {
        mAlbums = albums;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAlbums == null ? 0 : mAlbums.size();
    }

    @Override
    public MusicAlbum getItem(int position) {
        return mAlbums.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_music_album, null);
            view.setTag(new ViewHolder(view));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (holder.album != null) {
                        openAlbum(holder.album);
                    }
                }
            });
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        MusicAlbum album = getItem(position);
        holder.album = album;
        holder.cover.setImageUrl(album.getFiledUrl());
        holder.name.setText(album.getName());
        return view;
    }

    private void openAlbum(MusicAlbum album) {
        Bundle extras = new Bundle();
        extras.putParcelable("music_mode", MusicFixedListFragment.Mode.MODE_ALBUM);
        extras.putParcelable("music_album", album);
        mContext.startActivity(new Intent(mContext, MusicFixedListActivity.class).putExtras(extras));
    }

    private static class ViewHolder {
        final FiledImageView cover;
        final TextView name;
        MusicAlbum album;

        ViewHolder(View view) {
            cover = (FiledImageView) view.findViewById(R.id.image);
            name = (TextView) view.findViewById(R.id.title);
        }
    }
}
