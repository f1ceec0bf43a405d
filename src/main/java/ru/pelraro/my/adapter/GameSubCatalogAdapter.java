/*
 * Lists games in rows with an icon, a title and a rounded install count, and opens the tapped
 * game's URL in WebViewActivity. getView always creates or recycles a row but fills it only when
 * fullBinding() allows. Otherwise completeBinding fills the row for its position later, and both
 * paths go through bindCell.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.WebViewActivity;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.volley.NetworkImageView;
import ru.pelraro.my.util.StringUtils;

public class GameSubCatalogAdapter extends BaseLazyAdapter {

  protected Context mContext;
  protected List<Game> mGames;

  public GameSubCatalogAdapter(Context context, List<Game> games) {
    mContext = context;
    mGames = games;
  }

  @Override
  public int getCount() {
    return mGames.size();
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public Game getItem(int position) {
    return mGames.get(position);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view;
    if (convertView == null) {
      view = createCell();
    } else {
      view = convertView;
    }

    // When full binding is off, a recycled row keeps the previous game's content and holder.game
    // until completeBinding runs for it.
    if (fullBinding()) {
      Game game = getItem(position);
      bindCell(view, game);
    }

    return view;
  }

  /**
   * Создаёт новую ячейку.
   *
   * @return Новая ячейка.
   */
  protected View createCell() {
    View view = View.inflate(mContext, R.layout.item_game, null);
    view.setTag(new ViewHolder(view));
    // Each created row gets one listener that reads the holder at click time. It follows whatever
    // game the row was last bound to, and does nothing for a row that was never bound.
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewHolder holder = (ViewHolder)v.getTag();
        if (holder.game != null) {
          // The extras pass the game's URL plus its fullscreen and portrait-lock settings to the
          // web screen.
          mContext.startActivity(new Intent(mContext, WebViewActivity.class)
              .putExtra("initial_url", holder.game.getUrl())
              .putExtra("web_fullscreen", holder.game.isFullscreen())
              .putExtra("web_lock_portrait", holder.game.shouldLockRotation())

          );
        }
      }
    });

    return view;
  }

  /**
   * Заполняет строку данными.
   *
   * @param view    Строка списка.
   * @param game Данные.
   */
  protected void bindCell(View view, Game game) {
    ViewHolder holder = (ViewHolder) view.getTag();
    String iconURL = game.getIconUrl();
    holder.icon.setImageUrl(iconURL);
    holder.title.setText(game.getTitle());

    String playersCount =
        StringUtils.roundNumeralMethod2(game.getInstallCount()) + " " + mContext.getString(R.string.game_catalog_people);
    holder.installs.setText(playersCount);
    // Storing the game here is what lets the click listener find it; until then holder.game stays
    // null.
    holder.game = game;
  }

  @Override
  public void completeBinding(View view, int position) {
    Game game = getItem(position);
    bindCell(view, game);
  }

  protected static class ViewHolder {
    NetworkImageView icon;
    TextView title;
    TextView installs;
    Game game;

    public ViewHolder(View view) {
      icon = (NetworkImageView) view.findViewById(R.id.icon);
      title = (TextView) view.findViewById(R.id.title);
      installs = (TextView) view.findViewById(R.id.install_count);
    }
  }
}
