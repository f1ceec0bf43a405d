/*
 * Base for full-screen photo galleries that ties a swipeable pager and zoomable images to a panel
 * show/hide state kept by subclasses through isPanelsVisible and setPanelsVisible. The pager is
 * looked up in onViewCreated, so the page and zoom listeners rely on that having run first. A
 * single tap toggles the panels, while zooming past a threshold locks the pager and hides the
 * panels until the zoom comes back below it.
 */
package ru.pelraro.my.fragment.gallery;

import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.BaseFragment;
import ru.pelraro.my.ui.VerticalSwipeableViewPager;
import ru.pelraro.my.ui.imagezoom.ImageViewTouch;

public abstract class BaseGalleryFragment extends BaseFragment implements ViewPager.OnPageChangeListener {

    private VerticalSwipeableViewPager mPager;

    public abstract boolean isPanelsVisible();

    public abstract void setPanelsVisible(boolean visible);

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mPager = (VerticalSwipeableViewPager) view.findViewById(R.id.pager);
        mPager.setOnPageChangeListener(this);
    }

    public void onPageScrolled(int i, float v, int i2) {

    }

    public void onPageScrollStateChanged(int i) {
        // Vertical swipes are allowed only while the pager is idle, so a horizontal page drag
        // cannot turn into a vertical swipe midway.
        mPager.setVerticalSwipesEnabled(i == ViewPager.SCROLL_STATE_IDLE);
    }

    // Общий обработчик смены панелей
    public void togglePanels() {
        setPanelsVisible(!isPanelsVisible());
    }

    // Одинарное нажатие
    public class SingleTapListener implements ImageViewTouch.OnImageViewTouchSingleTapListener {
        @Override
        public void onSingleTapConfirmed(ImageViewTouch imageView) {
            if(imageView.getScale() > 1) imageView.zoomTo(1, 200);
            BaseGalleryFragment.this.togglePanels();
        }
    }

    // Зумирование
    public class ZoomListener implements ImageViewTouch.OnZoomListener {
        /**
         * Panel visibility saved on the first crossing above the threshold, null when nothing is
         * saved; e.g. with panels visible, zooming to 1.5 saves true and hides them, and zooming
         * back to 1.1 shows them again and clears this.
         */
        private Boolean wasVisible = null;

        public static final float ZOOM_THRESHOLD = 1.19f;

        @Override
        public void onZoomeEnd(float level) {
            // If the gesture ends zoomed above the threshold, paging and vertical swipes stay off.
            if(level <= ZOOM_THRESHOLD) {
                mPager.setPagingEnabled(true);
                mPager.setVerticalSwipesEnabled(true);
            }
        }

        @Override
        public void onZoom(float level) {
            mPager.setPagingEnabled(false);
            mPager.setVerticalSwipesEnabled(false);

            if(level <= ZOOM_THRESHOLD) {
                if(wasVisible != null) {
                    setPanelsVisible(wasVisible);
                    wasVisible = null;
                }
            } else {
                if(wasVisible == null) {
                    wasVisible = isPanelsVisible();
                }

                setPanelsVisible(false);
            }
        }
    }

}
