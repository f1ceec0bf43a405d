/*
 * Base for feed blocks that render a ListInfoBlock as a titled horizontal HListView. bindData
 * fills the holder of a view made by buildView, installs an adapter over the block's items only
 * when a different block arrives, and keeps the block's scroll position and offset updated so the
 * list reopens where it was left. Subclasses supply the title, create and bind child holders, and
 * react to child clicks; updateChildViews refreshes the rows of the last bound view.
 */
package ru.pelraro.my.adapter.feed.creator.infoblock;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.HListView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.BaseListAdapter;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.creator.BaseFeedViewCreator;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.block.ListInfoBlock;

public abstract class ListIBCreator<T, H extends ListIBCreator.ChildViewHolder> extends BaseFeedViewCreator {
    /**
     * The view from the most recent bindData call; updateChildViews acts on it, so it must not be
     * called before any bind.
     */
    private View mView;

    public ListIBCreator(Context context, FeedOptions options) {
        super(context, options);
    }

    @Override
    public View buildView(FeedEvent event) {
        View view = View.inflate(mContext, R.layout.event_list_info_block, null);

        ViewHolder h = new ViewHolder(view);
        return h.view;
    }

    @Override
    public void bindData(View view, FeedEvent entry) {
        mView = view;
        final ListInfoBlock<T> model = (ListInfoBlock<T>) entry.block;
        final ViewHolder h = ViewHolder.from(view);

        h.title.setText(getTitle(model));

        // Rebuild the list only when a different block is bound, restoring its scroll state
        if (h.list.getTag() != model) {
            h.list.setAdapter(new MyAdapter(model.getContent()));
            // The offset is stored relative to the padding, so the padding is added back: with
            // left padding 8 and a saved offset of -38, the first item is placed at x = -30.
            h.list.setSelectionFromLeft(model.getScrollPosition(), model.getScrollOffset() + h.list.getPaddingLeft());
            // The tag is compared by reference, so rebinding the same block object leaves the
            // adapter and scroll untouched.
            h.list.setTag(model);
            h.list.setOnScrollListener(new AbsHListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsHListView absHListView, int i) {

                }

                @Override
                public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    model.setScrollPosition(firstVisibleItem);
                    // Records the first child's left edge minus the padding, so a child at -30
                    // with padding 8 stores -38; with no child on screen the offset is 0.
                    View childView = h.list.getChildAt(0);
                    if (childView != null) {
                        model.setScrollOffset(childView.getLeft() - h.list.getPaddingLeft());
                    } else {
                        model.setScrollOffset(0);
                    }

                }
            });
        }
    }

    public void updateChildViews() {
        ViewHolder h = (ViewHolder) mView.getTag();
        MyAdapter a = (MyAdapter) h.list.getAdapter();
        // Notifying the adapter makes every visible row rebind, so changed item states show up in
        // the rows.
        a.notifyDataSetChanged();
    }

    @SuppressWarnings("unchecked")
    private class MyAdapter extends BaseListAdapter<H> {
        private final List<T> mItems;

        public MyAdapter(List<T> items) {
            mItems = items;
        }

        @Override
        public void bindViewHolder(Context context, H holder, int position) {
            // The position is stored on the holder so the click listener, created once per holder,
            // looks up the item shown at click time rather than the first one bound.
            holder.position = position;
            bindChildView(holder, getItem(position));
        }

        @Override
        public H createViewHolder(Context context, int position, ViewGroup parent) {
            H holder = createChildView(parent);
            holder.view.setOnClickListener(new ChildClickListener(holder));
            return holder;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public T getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        private class ChildClickListener implements View.OnClickListener {
            private final H mHolder;

            public ChildClickListener(H holder) {
                mHolder = holder;
            }

            @Override
            public void onClick(View view) {
                onChildClickListener(getItem(mHolder.position));
            }
        }
    }

    protected abstract String getTitle(ListInfoBlock<T> model);

    protected abstract H createChildView(ViewGroup parent);

    protected abstract void bindChildView(H holder, T item);

    protected void onChildClickListener(T item) {

    }

    protected static class ChildViewHolder extends BaseListAdapter.ViewHolder {
        public int position;

        public ChildViewHolder(View view) {
            super(view);
        }
    }

    private static class ViewHolder extends BaseListAdapter.ViewHolder {
        public TextView title;
        public HListView list;

        public ViewHolder(View view) {
            super(view);
            title = (TextView) findViewById(R.id.header_text);
            list = (HListView) findViewById(R.id.list);
        }
    }
}
