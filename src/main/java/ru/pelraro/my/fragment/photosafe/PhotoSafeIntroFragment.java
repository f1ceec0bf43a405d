/*
 * Shows a three-page intro pager with a page indicator and a single button. On every page but the
 * last the button reads "next" and advances the pager. On the last page it turns the safe on and
 * notifies the parent container.
 */
package ru.pelraro.my.fragment.photosafe;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.pager.PagerViewAdapter;
import ru.pelraro.my.ui.CirclePageIndicator;
import ru.pelraro.my.util.PrefUtils;

public class PhotoSafeIntroFragment extends PhotoSafeChildFragment {

    private Button introTurnOnButton;
    private ViewPager introViewPager;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ActionBar ab = getActivity().getActionBar();
        // With no framework action bar, the title setup is skipped.
        if (ab == null) {
            return;
        }

        ab.setDisplayShowCustomEnabled(false);
        ab.setDisplayShowTitleEnabled(true);
    }

    @Override
    public CharSequence getTitle() {
        return getActivity().getString(R.string.photosafe_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_photosafe_intro, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        introViewPager = (ViewPager) view.findViewById(R.id.intro_view_pager);
        CirclePageIndicator introPageIndicator = (CirclePageIndicator) view.findViewById(R.id.intro_page_indicator);
        introTurnOnButton = (Button) view.findViewById(R.id.turn_on_button);
        introViewPager.setAdapter(new IntroPagerAdapter());
        introTurnOnButton.setOnClickListener(new TurnOnListener());
        introPageIndicator.setViewPager(introViewPager);
        // The listener is registered on the indicator so the button text follows page changes.
        introPageIndicator.setOnPageChangeListener(new PageChangeListener());
        updateTurnOnButtonText();
    }

    private void updateTurnOnButtonText() {
        // With three pages, items 0 and 1 show "next" and item 2 shows "turn on".
        boolean hasNext = introViewPager.getCurrentItem() < introViewPager.getAdapter().getCount() - 1;
        introTurnOnButton.setText(hasNext ? R.string.next : R.string.photosafe_turn_on);
    }

    /**
     * Each page has its own view type equal to its position, so a recycled view is only ever
     * reused at the same page.
     */
    private static class IntroPagerAdapter extends PagerViewAdapter {

        private static final int PAGE_LAYOUTS[] = {
                R.layout.item_photosafe_intro_1,
                R.layout.item_photosafe_intro_2,
                R.layout.item_photosafe_intro_3,
        };

        @Override
        public int getCount() {
            return PAGE_LAYOUTS.length;
        }

        @Override
        public int getViewTypeCount() {
            return PAGE_LAYOUTS.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                return LayoutInflater.from(parent.getContext()).inflate(PAGE_LAYOUTS[position], parent, false);
            }
            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }
    }

    /**
     * Advances one page at a time. On the last page it saves the enabled flag, so the container's
     * next resume picks the main safe fragment, and then calls the parent, which must implement
     * OnPhotoSafeTurnOnListener.
     */
    private class TurnOnListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (introViewPager.getCurrentItem() < introViewPager.getAdapter().getCount() - 1) {
                introViewPager.setCurrentItem(introViewPager.getCurrentItem() + 1);
            } else {
                PrefUtils.setPhotoSafeEnabled(true);
                ((OnPhotoSafeTurnOnListener) getParentFragment()).onTurnOnPhotoSafe();
            }
        }
    }

    public interface OnPhotoSafeTurnOnListener {
        void onTurnOnPhotoSafe();
    }

    private class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            updateTurnOnButtonText();
        }
    }
}
