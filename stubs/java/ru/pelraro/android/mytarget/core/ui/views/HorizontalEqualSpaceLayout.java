// Stand-in for a layout of the maker's ad SDK (ru.pelraro.android.mytarget.core.ui.views; not
// here). Written for this project from its caller (FSPromoView): a row whose shown children share
// its width in equal parts.
package ru.pelraro.android.mytarget.core.ui.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class HorizontalEqualSpaceLayout extends LinearLayout {

    public HorizontalEqualSpaceLayout(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        LinearLayout.LayoutParams equal = new LinearLayout.LayoutParams(0, params.height, 1f);
        super.addView(child, index, equal);
    }
}
