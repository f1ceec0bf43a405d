/*
 * Endless list wrapper that also provides the wrapped adapter's section index, for example for
 * fast scrolling. Each SectionIndexer call casts the wrapped adapter, which must therefore
 * implement SectionIndexer. Positions and sections pass through unchanged, without the one-row
 * shift that top mode applies to other calls.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

public class EndlessIndexedAdapterWrapper extends EndlessAdapterWrapper implements SectionIndexer {
    public EndlessIndexedAdapterWrapper(Context context, ListAdapter wrapped,
            OnAppendListener listener)
    {
        super(context, wrapped, listener);
    }

    public EndlessIndexedAdapterWrapper(Context context, ListAdapter wrapped,
            OnAppendListener listener, int pendingLayout)
    {
        super(context, wrapped, listener, pendingLayout);
    }

    public EndlessIndexedAdapterWrapper(Context context, ListAdapter wrapped,
            OnAppendListener listener, int pendingLayout, int mode)
    {
        super(context, wrapped, listener, pendingLayout, mode);
    }

    @Override
    public Object[] getSections() {
        return ((SectionIndexer) mWrappedAdapter).getSections();
    }

    @Override
    public int getPositionForSection(int section) {
        return ((SectionIndexer) mWrappedAdapter).getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return ((SectionIndexer) mWrappedAdapter).getSectionForPosition(position);
    }
}
