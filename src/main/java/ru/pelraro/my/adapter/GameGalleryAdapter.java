package ru.pelraro.my.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.volley.NetworkImageView;

/**
 * Games of one horizontal gallery row of the game catalog: icon and title. A tap on a game is
 * passed to the GameClickListener with the gallery's whole list.
 */
public class GameGalleryAdapter extends BaseAdapter {

    private final Context mContext;
    private List<Game> mGames;
    private GameCatalogAdapter.GameClickListener mClickListener;

    public GameGalleryAdapter(Context context, List<Game> games) {
        mContext = context;
        mGames = games;
    }

    public void setGameListener(GameCatalogAdapter.GameClickListener listener) {
        mClickListener = listener;
    }

    public List<Game> getGames() {
        return mGames;
    }

    /**
     * The caller notifies the change.
     */
    public void setGames(List<Game> games) {
        mGames = games;
    }

    @Override
    public int getCount() {
        return mGames == null ? 0 : mGames.size();
    }

    @Override
    public Game getItem(int position) {
        return mGames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = View.inflate(mContext, R.layout.item_game_gallery, null);
            view.setTag(new ViewHolder(view));
            // Attached once per cell; the game is read from the tag, so a recycled cell reports
            // the game it shows now.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (mClickListener != null && holder.game != null) {
                        mClickListener.onGameClick(holder.game, mGames);
                    }
                }
            });
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        Game game = getItem(position);
        holder.game = game;
        holder.icon.setImageUrl(game.getIconUrl());
        holder.title.setText(game.getTitle());
        return view;
    }

    private static class ViewHolder {
        final NetworkImageView icon;
        final TextView title;
        Game game;

        ViewHolder(View view) {
            icon = (NetworkImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.title);
        }
    }
}
