package ru.pelraro.my.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import ru.pelraro.my.R;

/**
 * Базовая обертка для эндлес-адаптеров
 */
public abstract class BaseEndlessAdapterWrapper extends BaseAdapter {

    /**
     * Дефолтный лейаут для элемента с индикатором догрузки. Можно переопределить
     * в {@link #BaseEndlessAdapterWrapper(Context, android.widget.ListAdapter, OnAppendListener, int)}
     */
    private static final int DEFAULT_PENDING_LAYOUT = R.layout.item_pending;

    /**
     * Контекст
     */
    protected Context mContext;

    /**
     * Оборачиваемый адаптер
     */
    protected ListAdapter mWrappedAdapter;

    /**
     * Включен/выключен эндлес.
     */
    protected boolean mIsAppendingEnabled = false;

    /**
     * Хендлер для догрузки
     */
    protected Handler mAppendHandler;

    /**
     * Лейаут, который показываем, пока грузим
     */
    protected int mPendingLayout;

    /**
     * View индикатора догрузки
     */
    protected View mPendingView;

    /**
     * Слушатель догрузки
     */
    protected OnAppendListener mListener;

    /**
     * Коллбек на добавление
     */
    public interface OnAppendListener {

        /**
         * Задача с добавлением данных.
         */
        public void onAppend(ListAdapter adapter);
    }

    /**
     * Changes and invalidations of the wrapped adapter are forwarded as this wrapper's own, so
     * lists bound to the wrapper refresh. The Handler binds to the constructing thread's Looper,
     * so construction must happen on a thread that has one.
     */
    public BaseEndlessAdapterWrapper(Context ctx, ListAdapter wrapped, OnAppendListener l,
                                         int pending) {
        mContext = ctx;
        mWrappedAdapter = wrapped;
        mListener = l;
        mAppendHandler = new Handler();
        mPendingLayout = pending;
        mWrappedAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /**
     * Uses the default pending-row layout.
     */
    public BaseEndlessAdapterWrapper(Context ctx, ListAdapter wrapped, OnAppendListener l) {
        this(ctx, wrapped, l, DEFAULT_PENDING_LAYOUT);
    }

    /**
     * Возвращает обернутый адаптер, с которым можно работать напрямую.
     */
    public ListAdapter getWrappedAdapter() {
        return mWrappedAdapter;
    }

    /**
     * Включена ли догрузка
     */
    public boolean isAppendingEnabled() {
        return mIsAppendingEnabled;
    }

    /**
     * Включить/выключить догрузку.
     */
    public void setAppendingEnabled(boolean b) {
        // Notifies only on a real change, so repeated calls with the same value cause no redraw.
        if (mIsAppendingEnabled != b) {
            mIsAppendingEnabled = b;
            notifyDataSetChanged();
        }
    }

    /**
     * Сообщаем адаптеру, что новые данные пришли.
     */
    public void appendingComplete(boolean enabled) {
        // Passing false ends appending, for example once the last page has arrived. Passing true
        // allows the next load.
        setAppendingEnabled(enabled);
    }
}
