// Stand-in for the image view of the maker's ad SDK (ru.pelraro.android.mytarget.core.ui.views;
// not here). Written for this project from its caller (FSPromoView), which gives it bitmaps
// itself, so a plain image view that keeps the picture's proportions does.
package ru.pelraro.android.mytarget.core.ui.views;

import android.content.Context;
import android.widget.ImageView;

public class CacheImageView extends ImageView {

    public CacheImageView(Context context) {
        super(context);
        setAdjustViewBounds(true);
    }
}
