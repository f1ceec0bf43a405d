/*
 * Cursor adapter base that records the list's scroll state, so subclasses can skip costly binding
 * while the list moves. fullBinding is true only when the list is idle, and completeBinding lets a
 * subclass finish a row's binding afterwards.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AbsListView.OnScrollListener;

import androidx.cursoradapter.widget.CursorAdapter;

public abstract class LazyCursorAdapter extends CursorAdapter {
  protected int mScrollState;

  public LazyCursorAdapter(Context context, Cursor cursor) {
    // Flags 0 turn on neither auto-requery nor a content observer.
    super(context, cursor, 0);
  }

  public int getScrollState() {
    return mScrollState;
  }

  /**
   * Может использоваться в onScrollStateChanged, чтобы Адаптер приостанавливал загрузку данных, пока список не
   * остановился.
   *
   * @param scrollState Текущее состояние.
   */
  public void setScrollState(int scrollState) {
    mScrollState = scrollState;
  }

  public boolean fullBinding() {
    return mScrollState == OnScrollListener.SCROLL_STATE_IDLE;
  }

  public abstract void completeBinding(View convertView);

  /**
   * Holder base whose flag lets subclasses mark rows whose deferred binding has been done.
   */
  public static class BaseViewHolder {
    public boolean isBindingCompleted;
  }
}
