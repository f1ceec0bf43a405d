package ru.pelraro.my.adapter;

import android.content.Context;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Game;

/**
 * Games of one horizontal gallery row of the game catalog: icon and title. A tap on a game is
 * passed to the GameClickListener with the gallery's whole list.
 */
public class GameGalleryAdapter extends StripAdapter<Game> {

    private GameCatalogAdapter.GameClickListener mClickListener;

    public GameGalleryAdapter(Context context, List<Game> games) {
        super(context, games, R.layout.item_game_gallery, R.id.icon);
    }

    public void setGameListener(GameCatalogAdapter.GameClickListener listener) {
        mClickListener = listener;
    }

    public List<Game> getGames() {
        return mItems;
    }

    /**
     * The caller notifies the change.
     */
    public void setGames(List<Game> games) {
        mItems = games;
    }

    @Override
    protected String getImageUrl(Game game) {
        return game.getIconUrl();
    }

    @Override
    protected String getTitle(Game game) {
        return game.getTitle();
    }

    @Override
    protected void onItemClick(Game game) {
        if (mClickListener != null) {
            mClickListener.onGameClick(game, mItems);
        }
    }
}
