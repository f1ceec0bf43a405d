// Stand-in for the size helper of the maker's ad SDK (ru.pelraro.android.mytarget.core.utils;
// not here). Written for this project from its callers (FSPromoView, FSVideoView): dp to pixels.
package ru.pelraro.android.mytarget.core.utils;

import android.content.Context;
import android.util.TypedValue;

public class UIutils {

    private final Context context;

    public UIutils(Context context) {
        this.context = context;
    }

    public int getPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
