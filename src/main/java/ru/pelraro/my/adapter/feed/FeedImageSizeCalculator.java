/*
 * Computes pixel sizes for feed images once, at construction, from dimension resources and the
 * current display, and exposes them as public fields. A single image gets its actual width from
 * the current screen width and a calculation width from the shortest display side. Widths based on
 * the screen subtract the side menu on tablets in landscape. Album widths take 90% of the
 * available width, and album height comes from ImageUtils.
 */
package ru.pelraro.my.adapter.feed;

import android.content.Context;
import android.content.res.Resources;

import ru.pelraro.my.R;
import ru.pelraro.my.util.DeviceMetrics;
import ru.pelraro.my.util.ImageUtils;
import ru.pelraro.my.util.UIUtils;

public class FeedImageSizeCalculator {

    public int singleImageActualWidth;
    public int singleImageWidthForCalculation;
    public int singleSubeventImageWidth;
    public int singleImageMaxHeight;

    public int multiImageWidth;
    public int multiImageHeight;


    public FeedImageSizeCalculator(Context context) {
        Resources res = context.getResources();
        final int menuWidth = res.getDimensionPixelSize(R.dimen.menu_width);
        final int topMenuHeight = res.getDimensionPixelSize(R.dimen.top_menu_height);
        final int margin = res.getDimensionPixelSize(R.dimen.margin);
        final int sideMargin = res.getDimensionPixelSize(R.dimen.margin);

        final int screenWidth = UIUtils.getDisplayWidth();

        boolean isTablet = UIUtils.isTablet();
        boolean isLandscape = UIUtils.isLandscape();

        // The shortest side keeps the calculation width and maximum height the same in portrait
        // and landscape.
        int shortestSide = Math.min(DeviceMetrics.displayWidth, DeviceMetrics.displayHeight);

        singleImageWidthForCalculation = shortestSide - margin * 2;

        if (isTablet && isLandscape) {
            singleImageActualWidth = screenWidth - menuWidth - sideMargin * 2;
        } else {
            singleImageActualWidth = screenWidth - sideMargin * 2;
        }

        singleSubeventImageWidth = screenWidth - res.getDimensionPixelSize(R.dimen.content_padding_x0_5_plus_0_5) * 2;

        //высота
        singleImageMaxHeight = (int) (shortestSide * ImageUtils.getPhotoAspect()) - topMenuHeight;
        //ширина в альбоме
        if (isTablet && isLandscape) {
            // For example, a 1280-pixel screen with a 320-pixel menu gives (1280 - 320) * 0.9 =
            // 864 pixels.
            multiImageWidth = (int) ((screenWidth - menuWidth) * 0.9d);
        } else {
            multiImageWidth = (int) (screenWidth * 0.9d);
        }
        //высота в альбоме
        multiImageHeight = ImageUtils.getMaxPhotoHeight(topMenuHeight);
    }
}
