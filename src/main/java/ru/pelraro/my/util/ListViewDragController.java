package ru.pelraro.my.util;

import android.view.View;
import android.widget.ListView;

/**
 * Drags rows of a ListView; positions are item positions (headers not counted).
 */
public class ListViewDragController extends DragController<ListView, Integer> {

    private final ListViewHelper mHelper;

    /**
     * @param flags DragController.FLAG_* bits
     */
    public ListViewDragController(ListView listView, int flags) {
        super(listView, true, flags);
        mHelper = new ListViewHelper(listView);
    }

    @Override
    protected void scrollBy(ListView view, int delta) {
        view.smoothScrollByOffset(delta);
    }

    /**
     * The first visible row whose bottom lies below y, or the last visible row, clamped to the
     * items.
     */
    @Override
    protected Integer getNearestPosition(ListView view, int x, int y) {
        int first = view.getFirstVisiblePosition();
        int position = view.getLastVisiblePosition();
        int childCount = view.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = view.getChildAt(i);
            if (y < child.getBottom()) {
                position = first + i;
                break;
            }
        }
        position = mHelper.convertRawPositionToItem(position, ListViewHelper.ItemType.ITEM);
        position = Math.min(position, mHelper.getItemCount(ListViewHelper.ItemType.ITEM) - 1);
        return Math.max(position, 0);
    }
}
