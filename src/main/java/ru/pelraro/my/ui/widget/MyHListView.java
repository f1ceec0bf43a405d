/*
 * Horizontal list from the HListView library whose focus-change hook has an empty body and never
 * calls super, so the focus handling of HListView and its parent classes is skipped. The three
 * constructors only pass their arguments through.
 */
package ru.pelraro.my.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import it.sephiroth.android.library.widget.HListView;

public class MyHListView extends HListView {

    public MyHListView(Context context) {
        super(context);
    }

    public MyHListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyHListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // Focus changes are deliberately ignored
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
    }
}
