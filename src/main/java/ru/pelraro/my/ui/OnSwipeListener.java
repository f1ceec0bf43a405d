package ru.pelraro.my.ui;

import android.view.View;

/**
 * Callbacks of SwipeTouchListener for a list row whose front view slides away to show a back
 * view. Positions are adapter positions, header rows already subtracted.
 */
public interface OnSwipeListener {

    /**
     * The row at position was swiped open; linkedView is its back view.
     */
    void onSwipeOpen(View linkedView, int position);

    /**
     * The row at position slid back closed.
     */
    void onSwipeClose(int position);

    /**
     * The opened back view of the row at position was tapped.
     */
    void onBackViewClick(View linkedView, int position);
}
