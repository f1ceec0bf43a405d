package ru.pelraro.my.util;

import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Positions in a ListView with header and footer views. A raw position counts every row of the
 * list; an item position counts only the rows of one type, from 0.
 */
public class ListViewHelper {

    public enum ItemType {
        HEADER, ITEM, FOOTER
    }

    private final ListView mListView;

    public ListViewHelper(ListView listView) {
        mListView = listView;
    }

    private int getRawCount() {
        ListAdapter adapter = mListView.getAdapter();
        return adapter != null ? adapter.getCount() : mListView.getHeaderViewsCount() + mListView.getFooterViewsCount();
    }

    public int getItemCount(ItemType type) {
        switch (type) {
            case HEADER:
                return mListView.getHeaderViewsCount();
            case FOOTER:
                return mListView.getFooterViewsCount();
            default:
                return Math.max(0, getRawCount() - mListView.getHeaderViewsCount() - mListView.getFooterViewsCount());
        }
    }

    /**
     * The raw position of the first row of the type.
     */
    private int getOffset(ItemType type) {
        switch (type) {
            case HEADER:
                return 0;
            case ITEM:
                return mListView.getHeaderViewsCount();
            default:
                return mListView.getHeaderViewsCount() + getItemCount(ItemType.ITEM);
        }
    }

    public ItemType getItemType(int rawPosition) {
        int headers = mListView.getHeaderViewsCount();
        if (rawPosition < headers) {
            return ItemType.HEADER;
        }
        if (rawPosition < headers + getItemCount(ItemType.ITEM)) {
            return ItemType.ITEM;
        }
        return ItemType.FOOTER;
    }

    public int convertItemPositionToRaw(int position, ItemType type) {
        return position + getOffset(type);
    }

    /**
     * May be negative or past the last item when the raw position is not of this type.
     */
    public int convertRawPositionToItem(int rawPosition, ItemType type) {
        return rawPosition - getOffset(type);
    }

    public Object getItemAtPosition(int rawPosition) {
        return mListView.getItemAtPosition(rawPosition);
    }

    public boolean isItemChecked(int position, ItemType type) {
        return mListView.isItemChecked(convertItemPositionToRaw(position, type));
    }

    public void setItemChecked(int position, ItemType type, boolean checked) {
        mListView.setItemChecked(convertItemPositionToRaw(position, type), checked);
    }

    public void setAllItemsChecked(boolean checked, ItemType type) {
        int count = getItemCount(type);
        for (int i = 0; i < count; i++) {
            setItemChecked(i, type, checked);
        }
    }

    /**
     * The number of checked rows; item rows always count, headers and footers only when asked.
     */
    public int getCheckedItemCount(boolean includeHeaders, boolean includeFooters) {
        int count = 0;
        int rawCount = getRawCount();
        for (int raw = 0; raw < rawCount; raw++) {
            if (!mListView.isItemChecked(raw)) {
                continue;
            }
            ItemType type = getItemType(raw);
            if (type == ItemType.ITEM
                    || (type == ItemType.HEADER && includeHeaders)
                    || (type == ItemType.FOOTER && includeFooters)) {
                count++;
            }
        }
        return count;
    }
}
