/*
 * Keeps a lazily created stack of spare views per type index: recycleView pushes onto the stack
 * for that index and getView pops the most recently recycled view, or returns null when none is
 * stored. Indexes must lie in 0..typeCount-1.
 */
package ru.pelraro.my.util;

import android.view.View;

import java.util.LinkedList;

public class ViewRecycle {

    private final LinkedList<View>[] recycle;

    @SuppressWarnings("unchecked")
    public ViewRecycle(int typeCount) {
        recycle = (LinkedList<View>[]) new LinkedList<?>[typeCount];
    }

    public View getView(int position) {
        LinkedList<View> queue = recycle[position];
        return queue == null ? null : queue.poll();
    }

    public void recycleView(View view, int position) {
        LinkedList<View> queue = recycle[position];
        if (queue == null) {
            recycle[position] = queue = new LinkedList<View>();
        }
        queue.push(view);
    }

}
