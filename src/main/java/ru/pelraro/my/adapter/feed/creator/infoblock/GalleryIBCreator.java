/*
 * Builds and binds info-block views that show a horizontal gallery under a title. buildView
 * inflates the layout and stores a ViewHolder in the view's tag. bindGallery attaches the block's
 * adapter, creating it through the subclass on the first bind and caching it on the ListInfoBlock,
 * so a recycled view reuses that adapter. A scroll listener writes the first visible index and its
 * left edge back into the block, and each bind restores that pair, so each block keeps its own
 * scroll position.
 */
package ru.pelraro.my.adapter.feed.creator.infoblock;

import android.content.Context;
import android.view.View;

import it.sephiroth.android.library.widget.AbsHListView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.block.ListInfoBlock;
import ru.pelraro.my.ui.widget.InfoBlockGallery;

public abstract class GalleryIBCreator extends TitledIBCreator {

    public static class ViewHolder extends TitledIBCreator.ViewHolder {
        public InfoBlockGallery gallery;

        public ViewHolder(View v) {
            super(v);
            gallery = (InfoBlockGallery) v.findViewById(R.id.gallery);
        }
    }

    public GalleryIBCreator(Context context, FeedOptions options) {
        super(context, options);
    }

    @Override
    public View buildView(FeedEvent feedEvent) {
        View v = View.inflate(mContext, R.layout.event_gallery_info_block, null);
        final ViewHolder holder = new ViewHolder(v);
        v.setTag(holder);
        return v;
    }

    protected abstract BaseIBGalleryAdapter createAdapter(ListInfoBlock<?> dataSource);

    protected void bindGallery(final ViewHolder holder, final ListInfoBlock<?> dataSource) {
        BaseIBGalleryAdapter adapter = (BaseIBGalleryAdapter) dataSource.getAdapter();
        int pos = dataSource.getSavedListPosition();
        int offset = dataSource.getSavedListOffset();

        // Holder views are reused for different blocks, so the scroll listener finds the current
        // block through this tag and not through a captured variable.
        holder.gallery.setTag(dataSource);
        if (adapter == null) {
            dataSource.setSavedListPosition(0);
            adapter = createAdapter(dataSource);
            adapter.setGallery(holder.gallery);
            dataSource.setAdapter(adapter);
            holder.gallery.setAdapter(adapter);
        } else if (holder.gallery.getAdapter() != adapter) {
            // A recycled holder can carry another gallery, so the adapter's gallery reference is
            // refreshed before reattaching.
            adapter.setGallery(holder.gallery);
            holder.gallery.setAdapter(adapter);
        }

        holder.gallery.setOnScrollListener(new AbsHListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsHListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ListInfoBlock<?> ds = (ListInfoBlock<?>) holder.gallery.getTag();
                ds.setSavedListPosition(firstVisibleItem);

                View first = view.getChildAt(0);
                if (first != null) {
                    // The offset is the left edge of the first child. For example, item 3 scrolled
                    // 40 px past the left side saves position 3 and offset -40, and
                    // setSelectionFromLeft puts it back there.
                    ds.setSavedListOffset(first.getLeft());
                }
            }
        });

        // pos and offset were read before the adapter branch, so they are the values saved before
        // this bind.
        holder.gallery.setSelectionFromLeft(pos, offset);
    }

    /**
     * Adds a reference to the hosting gallery to the in-progress user map inherited from
     * BaseIBListAdapter.
     */
    public abstract static class BaseIBGalleryAdapter extends BaseIBListAdapter {
        protected InfoBlockGallery mGallery;

        public void setGallery(InfoBlockGallery gallery) {
            mGallery = gallery;
        }
    }
}
