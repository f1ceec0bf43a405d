// Stand-in for the icon button of the maker's ad SDK
// (ru.pelraro.android.mytarget.core.ui.views.controls; not here). Written for this project from its
// callers (the full-screen views): an image button without a frame that shows a bitmap; a bitmap
// marked HD is scaled to fit the button, another is shown at its own size; the padding variant
// draws the bitmap to the edges.
package ru.pelraro.android.mytarget.core.ui.views.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.widget.ImageButton;
import android.widget.ImageView;

public class IconButton extends ImageButton {

    public IconButton(Context context) {
        super(context);
        setBackgroundColor(0);
    }

    public void setBitmap(Bitmap bitmap, boolean hd) {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        show(bitmap, hd);
    }

    public void setBitmapNoPadding(Bitmap bitmap, boolean hd) {
        setPadding(0, 0, 0, 0);
        show(bitmap, hd);
    }

    private void show(Bitmap bitmap, boolean hd) {
        setScaleType(hd ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER);
        setImageBitmap(bitmap);
    }
}
