package ru.pelraro.my.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.music.MusicFixedListActivity;
import ru.pelraro.my.fragment.music.MusicFixedListFragment;
import ru.pelraro.my.remote.model.MusicAlbum;

/**
 * Music albums of the horizontal strip above the track list: cover and name. A tap opens the
 * album's tracks (MusicFixedListActivity in MODE_ALBUM with the album as "music_album").
 */
public class MusicAlbumAdapter extends StripAdapter<MusicAlbum> {

    public MusicAlbumAdapter(Context context, List<MusicAlbum> albums) {
        super(context, albums, R.layout.item_music_album, R.id.image);
    }

    public void setAlbums(List<MusicAlbum> albums) {
        mItems = albums;
        notifyDataSetChanged();
    }

    @Override
    protected String getImageUrl(MusicAlbum album) {
        return album.getFiledUrl();
    }

    @Override
    protected String getTitle(MusicAlbum album) {
        return album.getName();
    }

    @Override
    protected void onItemClick(MusicAlbum album) {
        Bundle extras = new Bundle();
        extras.putParcelable("music_mode", MusicFixedListFragment.Mode.MODE_ALBUM);
        extras.putParcelable("music_album", album);
        mContext.startActivity(new Intent(mContext, MusicFixedListActivity.class).putExtras(extras));
    }
}
