/*
 * Lays out a game catalog screen as one list: an optional horizontal gallery of the user's games,
 * an optional gallery of best games, a title row, then one row per catalog game. getCount
 * recomputes which galleries exist, and getItemViewType and the bind methods read those flags, so
 * getCount must run before rows are typed or bound. Each gallery row hosts a nested
 * GameGalleryAdapter. Its scroll state can be saved to and restored from a Bundle, and it is moved
 * back to the start when the catalog list is replaced. Taps on game rows and gallery items all go
 * to one GameClickListener.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import it.sephiroth.android.library.widget.HListView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.volley.NetworkImageView;
import ru.pelraro.my.util.StringUtils;

public class GameCatalogAdapter extends BaseAdapter {
  /**
   * Bundle keys under which the two galleries' HListView instance state is stored.
   */
  private static final String STATE_MY_GAMES_POSITION = "state_my_games_position";
  private static final String STATE_BEST_GAMES_POSITION = "state_best_games_position";

  private static final int TYPE_GALLERY = 0;
  private static final int TYPE_GAME = 1;
  private static final int TYPE_TITLE = 2;
  private static final int VIEW_TYPE_COUNT = 3;

  private Context mContext;
  private GameClickListener mClickListener;
  private List<Game> mCatalog;
  private List<Game> mMyGames;
  private List<Game> mBestGames;

  /**
   * Set by setData when a new catalog list replaces a different one. The next bind of each gallery
   * clears its flag, and scrolls that gallery to its first item only if the gallery's list also
   * changed.
   */
  private boolean mResetMyGamesPosition;
  private boolean mResetBestGamesPosition;

  private boolean mHasMyGames;
  private boolean mHasBestGames;

  /**
   * Scroll states read by restoreState and waiting for the first bind of each gallery. bindGallery
   * takes each one once and then clears it.
   */
  private Parcelable mMyGamesSavedPosition;
  private Parcelable mBestGamesSavedPosition;
  /**
   * The gallery views last bound for each list, kept so saveState can capture their scroll
   * position.
   */
  private HListView mMyGamesGallery;
  private HListView mBestGamesGallery;

  public GameCatalogAdapter(Context context) {
    mContext = context;
  }

  public void setData(List<Game> catalog, List<Game> myGames, List<Game> bestGames) {
    // The first setData never sets the reset flags, and passing the same catalog list again leaves
    // the galleries where they are. Only the catalog reference is compared, not the gallery lists.
    if (mCatalog != null && mCatalog != catalog) {
      mResetBestGamesPosition = true;
      mResetMyGamesPosition = true;
    }
    mCatalog = catalog;
    mMyGames = myGames;
    mBestGames = bestGames;
  }

  public void setGameListener(GameClickListener listener) {
    mClickListener = listener;
  }

  /**
   * A gallery is saved only if it has both data and a bound view, so a key may be missing, and
   * restoreState then reads null for it.
   */
  public void saveState(Bundle bundle) {
    if (mMyGames != null && mMyGamesGallery != null) {
      bundle.putParcelable(STATE_MY_GAMES_POSITION, mMyGamesGallery.onSaveInstanceState());
    }
    if (mBestGames != null && mBestGamesGallery != null) {
      bundle.putParcelable(STATE_BEST_GAMES_POSITION, mBestGamesGallery.onSaveInstanceState());
    }
  }

  public void restoreState(Bundle bundle) {
    if (bundle != null) {
      mMyGamesSavedPosition = bundle.getParcelable(STATE_MY_GAMES_POSITION);
      mBestGamesSavedPosition = bundle.getParcelable(STATE_BEST_GAMES_POSITION);
    }
  }

  @Override
  public int getCount() {
    int count = 0;
    mHasMyGames = false;
    mHasBestGames = false;
    if (mMyGames != null && !mMyGames.isEmpty()) {
      mHasMyGames = true;
      count++;
    }
    if (mBestGames != null && !mBestGames.isEmpty()) {
      mHasBestGames = true;
      count++;
    }
    if (mCatalog != null && !mCatalog.isEmpty()) {
      count += 1 + mCatalog.size();
    }
    return count;
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return VIEW_TYPE_COUNT;
  }

  @Override
  public int getItemViewType(int position) {
    switch (position) {
      case 0:
        if (mHasMyGames || mHasBestGames) {
          return TYPE_GALLERY;
        }
        return TYPE_TITLE;
      case 1:
        if (mHasMyGames && mHasBestGames) {
          return TYPE_GALLERY;
        }
        if (mHasMyGames || mHasBestGames) {
          return TYPE_TITLE;
        }
        return TYPE_GAME;
      case 2:
        if (mHasMyGames && mHasBestGames) {
          return TYPE_TITLE;
        }
      default:
        return TYPE_GAME;
    }
  }

  @Override
  public View getView(int position, View convertView, ViewGroup root) {
    final int type = getItemViewType(position);
    View view;
    if (convertView == null) {
      view = newView(type);
    } else {
      view = convertView;
    }

    switch (type) {
      case TYPE_GALLERY:
        bindGallery(view, position);
        break;
      case TYPE_GAME:
        bindGame(view, position);
        break;
      case TYPE_TITLE:
        bindTitle(view, position);
        break;
    }

    return view;
  }

  private View newView(final int type) {
    View view = null;
    switch (type) {
      case TYPE_GALLERY:
        view = View.inflate(mContext, R.layout.item_games_gallery, null);
        view.setTag(new GalleryViewHolder(view));
        break;
      case TYPE_GAME:
        view = View.inflate(mContext, R.layout.item_catalog_game, null);
        view.setTag(new GameViewHolder(view));
        break;
      case TYPE_TITLE:
        view = View.inflate(mContext, R.layout.item_game_catalog_title, null);
        view.setTag(new TitleViewHolder(view));
        break;
    }
    return view;
  }

  private void bindGame(View view, int position) {
    // Removes the title row and any gallery rows from the position. With both galleries, row 3
    // maps to catalog index 3 - 1 - 1 - 1 = 0.
    GameViewHolder holder = (GameViewHolder) view.getTag();
    int pos = position - 1;
    if (mHasMyGames) {
      pos--;
    }
    if (mHasBestGames) {
      pos--;
    }
    Game game = mCatalog.get(pos);
    String iconURL = game.getIconUrl();
    holder.icon.setImageUrl(iconURL);
    holder.title.setText(game.getTitle());
    String playersCount =
        StringUtils.roundNumeralMethod2(game.getInstallCount()) + " " + mContext.getString(R.string.game_catalog_people);
    holder.installCount.setText(playersCount);
    if (TextUtils.isEmpty(game.getDesc())) {
      holder.info.setVisibility(View.GONE);
    } else {
      holder.info.setVisibility(View.VISIBLE);
      holder.info.setText(game.getDesc());
    }
    holder.game = game;

    // The listener reads the holder from the clicked view at click time instead of capturing the
    // game, so a recycled row reports the game bound to it now. The whole catalog list is passed
    // along with the game.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (mClickListener == null) {
          return;
        }
        GameViewHolder holder = (GameViewHolder) view.getTag();
        if (holder.game != null) {
          mClickListener.onGameClick(holder.game, mCatalog);
        }
      }
    });
  }

  private void bindGallery(View view, int position) {
    boolean reset;
    int titleRes;
    List<Game> gamesList;
    Parcelable savedPosition;
    GalleryViewHolder holder = (GalleryViewHolder) view.getTag();

    // Row 0 is the my-games gallery only when that list exists. Every other gallery row shows best
    // games, which also covers best games being the only gallery and sitting at row 0.
    if (position == 0 && mHasMyGames) {
      reset = mResetMyGamesPosition;
      mResetMyGamesPosition = false;
      titleRes = R.string.game_catalog_my;
      gamesList = mMyGames;
      mMyGamesGallery = holder.gallery;
      savedPosition = mMyGamesSavedPosition;
      mMyGamesSavedPosition = null;
    } else {
      reset = mResetBestGamesPosition;
      mResetBestGamesPosition = false;
      titleRes = R.string.game_catalog_best;
      gamesList = mBestGames;
      mBestGamesGallery = holder.gallery;
      savedPosition = mBestGamesSavedPosition;
      mBestGamesSavedPosition = null;
    }

    holder.title.setText(titleRes);

    // A new gallery gets its adapter and any saved scroll state once. A reused gallery swaps lists
    // only when the reference differs, and goes back to the start only if setData marked a catalog
    // change. In that case the saved state, already cleared above, is never applied.
    GameGalleryAdapter adapter = (GameGalleryAdapter) holder.gallery.getAdapter();
    if (adapter == null) {
      adapter = new GameGalleryAdapter(mContext, gamesList);
      adapter.setGameListener(mClickListener);
      holder.gallery.setAdapter(adapter);
      if (savedPosition != null) {
        holder.gallery.onRestoreInstanceState(savedPosition);
      }
    } else if (adapter.getGames() != gamesList) {
      adapter.setGames(gamesList);
      adapter.notifyDataSetChanged();
      if (reset) {
        holder.gallery.setSelection(0);
      }
    }
  }

  private void bindTitle(View view, int position) {
    TitleViewHolder holder = (TitleViewHolder) view.getTag();
    holder.title.setText(R.string.game_catalog_catalog);
  }

  public static class GalleryViewHolder {
    public HListView gallery;
    public TextView title;

    public GalleryViewHolder(View view) {
      gallery = (HListView) view.findViewById(R.id.gallery);
      title = (TextView) view.findViewById(R.id.title);
    }
  }

  public static class GameViewHolder {
    public NetworkImageView icon;
    public TextView title;
    public TextView info;
    public TextView installCount;
    public Game game;

    public GameViewHolder(View view) {
      icon = (NetworkImageView) view.findViewById(R.id.icon);
      title = (TextView) view.findViewById(R.id.title);
      info = (TextView) view.findViewById(R.id.info);
      installCount = (TextView) view.findViewById(R.id.install_count);
    }
  }

  public static class TitleViewHolder {
    public TextView title;

    public TitleViewHolder(View view) {
      title = (TextView) view.findViewById(R.id.title);
    }
  }

  /**
   * Receives the tapped game and the list it belongs to. The same listener is handed to each
   * nested gallery adapter when that adapter is created.
   */
  public interface GameClickListener {
    public void onGameClick(Game game, List<Game> list);
  }
}
