// Stand-in for the built-in art of the maker's ad SDK (ru.pelraro.android.mytarget.core.resources;
// not here). Written for this project from its callers (the full-screen views). The SDK's icons
// are not here: each is a plain placeholder, a grey square.
package ru.pelraro.android.mytarget.core.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;

public final class MyTargetResources {

    private static final int ICON_DP = 26;
    private static final int PLACEHOLDER_COLOR = 0xff888888;

    private MyTargetResources() {
    }

    public static Bitmap getCloseIcon(Context context) {
        return placeholder(dpToPx(context, ICON_DP));
    }

    public static Bitmap getReplayIcon(Context context) {
        return placeholder(dpToPx(context, ICON_DP));
    }

    public static Bitmap getPlayIcon(int sizePx) {
        return placeholder(sizePx);
    }

    private static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    private static Bitmap placeholder(int sizePx) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, sizePx), Math.max(1, sizePx), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PLACEHOLDER_COLOR);
        return bitmap;
    }
}
