/*
 * Shows emoji pages as a popup window sized to cover the soft keyboard, with one tab view per page
 * and a backspace button that repeats while held. setSizeForSoftKeyboard sets the popup to zero
 * size and adds a layout listener to the root view; the listener works out the keyboard height
 * from the visible frame, resizes the popup, reports mode and open/close changes, and completes
 * any open that showAtBottom deferred. So setSizeForSoftKeyboard must run before showAtBottom, or
 * a zero-size popup stays pending forever. isOpened, mPendingOpen, mKeyBoardHeight and
 * keyboardMode are shared between the show calls and the listener, and dismiss saves recent smiles
 * through LastUsedManager.
 */
package ru.pelraro.my.ui.emoji;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.ui.widget.SendMessagePanel;
import ru.pelraro.my.util.UIUtils;

public class SmileKeyboard extends PopupWindow implements ViewPager.OnPageChangeListener, LastUsedSmiles {
    Context mContext;
    private ViewPager pager;
    private View[] mTabs;
    /**
     * Index of the tab currently marked selected, or -1 before any page has been selected.
     */
    private int mTabLastSelectedIndex = -1;
    private int mKeyBoardHeight = 0;
    /**
     * Set when showAtBottom is called before the keyboard height is known; the layout listener
     * then shows the popup and clears it.
     */
    private boolean mPendingOpen = false;
    private boolean isOpened = false;
    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    private OnBackspaceClickedListener onBackspaceClickedListener;
    SmileGridView.OnSmileClickedListener onSmileClickedListener;
    private LastUsedManager mLastUsedManager;
    private SendMessagePanel mSendMessagePanel;
    /**
     * Stays null until the first layout pass that measures the screen, so getKeyboardMode can
     * return null before then.
     */
    private KeyboardMode keyboardMode = null;

    public static enum KeyboardMode {
        PORTRAIT, LANDSCAPE_FULL, LANDSCAPE_SMALL,;
    }

    public SmileKeyboard(Context mContext) {
        super(mContext);
        this.mContext = mContext;
        View mView = createCustomView();
        setContentView(mView);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(null);
    }


    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.onSoftKeyboardOpenCloseListener = listener;
    }

    public void setOnSmileClickedListener(SmileGridView.OnSmileClickedListener onSmileClickedListener) {
        this.onSmileClickedListener = onSmileClickedListener;
    }

    public void setOnBackspaceClickedListener(OnBackspaceClickedListener onBackspaceClickedListener) {
        this.onBackspaceClickedListener = onBackspaceClickedListener;
    }

    /**
     * Call this function to resize a keyboard according to your requirements
     */
    public void setSize(int width, int height) {
        setWidth(width);
        setHeight(height);
    }

    /**
     * Shows the popup at once only when a real size is set; otherwise it defers through
     * showAtBottomPending.
     */
    public void showAtBottom(View pView) {
        if (getWidth() > 0 && getHeight() > 0) {
            showAtLocation(pView, Gravity.BOTTOM, 0, 0);
            isOpened = true;
        } else {
            showAtBottomPending(pView);
        }
    }

    public void showAtBottomPending(View pView) {
        // isOpened is true only once the popup has been shown, so on a first call this path just
        // sets the pending flag.
        if (isKeyBoardOpen()) {
            showAtBottom(pView);
        } else {
            mPendingOpen = true;
        }
    }

    public Boolean isKeyBoardOpen() {
        return isOpened;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Recent smiles are saved on every dismiss, whether or not the popup was showing.
        LastUsedManager.getInstance(mContext).saveRecent();
        isOpened = false;
    }

    public void setSizeForSoftKeyboard(final View rootView, final OnKeyboardModeChangedListener onKeyboardModeChangedListener) {
        // A zero size makes showAtBottom defer until onGlobalLayout has measured the keyboard.
        setSize(0, 0);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                boolean isLandscape = false;
                int orientation = mContext.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    isLandscape = true;
                } else {
                    isLandscape = false;
                }
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // The part of the root view below the visible frame is taken as the keyboard
                // height, e.g. root height 1920 and r.bottom 1100 give 820.
                int heightDifference = rootView.getRootView().getHeight() - (r.bottom);

                // More than 100 px hidden counts as a soft keyboard being shown; smaller gaps such
                // as a navigation bar do not.
                if (heightDifference > 100) {
                    boolean isSizeChanged = mKeyBoardHeight != heightDifference;
                    mKeyBoardHeight = heightDifference;
                    setSize(r.width(), mKeyBoardHeight);

                    // The mode listener fires only when the mode actually changes, and it is
                    // called without a null check, so the listener passed in must be non-null.
                    if (isLandscape && keyboardMode != KeyboardMode.LANDSCAPE_SMALL) {
                        keyboardMode = KeyboardMode.LANDSCAPE_SMALL;
                        onKeyboardModeChangedListener.onKeyboardModeChanged(keyboardMode);
                    } else if (!isLandscape && keyboardMode != KeyboardMode.PORTRAIT) {
                        keyboardMode = KeyboardMode.PORTRAIT;
                        onKeyboardModeChangedListener.onKeyboardModeChanged(keyboardMode);
                    }

                    // While closed, only the open callback fires with the height; while open, the
                    // showing popup is resized in place only when the height differs from the last
                    // pass.
                    if (!isOpened) {
                        if (onSoftKeyboardOpenCloseListener != null)
                            onSoftKeyboardOpenCloseListener.onKeyboardOpen(mKeyBoardHeight);
                    } else if (isSizeChanged) {
                        update(r.width(), mKeyBoardHeight);
                    }
                    // Completes an open deferred by showAtBottom now that setSize has given the
                    // popup a non-zero size.
                    if (mPendingOpen) {
                        showAtBottom(rootView);
                        mPendingOpen = false;
                    }
                } else if (!UIUtils.isTablet()) {
                    if (isLandscape) {
                        mKeyBoardHeight =  r.height();
                        mSendMessagePanel.setVisibility(View.VISIBLE);
                        setSize(r.width(), r.height());
                        if (keyboardMode != KeyboardMode.LANDSCAPE_FULL) {
                            keyboardMode = KeyboardMode.LANDSCAPE_FULL;
                            onKeyboardModeChangedListener.onKeyboardModeChanged(KeyboardMode.LANDSCAPE_FULL);
                        }
                    } else {
                        isOpened = false;
                        if (onSoftKeyboardOpenCloseListener != null)
                            onSoftKeyboardOpenCloseListener.onKeyboardClose();
                    }
                }
            }
        });
    }

    private View createCustomView() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mRootView = inflater.inflate(R.layout.smile_keyboard, null, false);

        pager = (ViewPager) mRootView.findViewById(R.id.smile_pager);
        // Registered before the starting page is chosen below, so changing pages updates the tab
        // highlight and the saved recent page.
        pager.setOnPageChangeListener(this);

        // Page order has to match tabRids below and the 0..5 check in onPageSelected: index 0 is
        // the recents grid, and indices 1 to 5 are the categories.
        List<SmileGridView> viewList = Arrays.asList(
                (SmileGridView) new LastUsedSmileGridView(mContext, null, null, this),
                new SmileGridView(mContext, People.DATA, this, this),
                new SmileGridView(mContext, Nature.DATA, this, this),
                new SmileGridView(mContext, Objects.DATA, this, this),
                new SmileGridView(mContext, Places.DATA, this, this),
                new SmileGridView(mContext, Symbols.DATA, this, this)
        );

        SmilePagerAdapter pagerAdapter = new SmilePagerAdapter(viewList);

        pager.setAdapter(pagerAdapter);

        int[] tabRids = new int[]{
                R.id.tab_recents,
                R.id.tab_people,
                R.id.tab_nature,
                R.id.tab_objects,
                R.id.tab_cars,
                R.id.tab_punctuation
        };

        // Sized from the page list and filled by indexing tabRids, so both arrays need the same
        // six entries.
        mTabs = new View[viewList.size()];

        for (int i = 0; i < mTabs.length; i++) {
            final int position = i;
            mTabs[i] = mRootView.findViewById(tabRids[i]);
            mTabs[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View pVView) {
                    pager.setCurrentItem(position);
                }
            });
        }

        View bsButton = mRootView.findViewById(R.id.button_backspace);
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View pVView) {
                if (onBackspaceClickedListener != null)
                    onBackspaceClickedListener.onClicked(pVView);
            }
        };
        // The first delete happens on touch-down, repeats start after 1000 ms and then follow
        // every 50 ms while the button is held.
        bsButton.setOnTouchListener(new RepeatListener(1000, 50, clickListener));

        mLastUsedManager = LastUsedManager.getInstance(mRootView.getContext());
        int currentItem = mLastUsedManager.getRecentPage();
        // An empty recents list would open on a blank page, so the first category is used instead.
        if (currentItem == 0 && mLastUsedManager.size() == 0) {
            currentItem = 1;
        }

        // The pager already starts on page 0, so setCurrentItem(0) would not report a page change;
        // the tab highlight is set directly instead.
        if (currentItem == 0) {
            onPageSelected(currentItem);
        } else {
            pager.setCurrentItem(currentItem, false);
        }

        mSendMessagePanel = (SendMessagePanel) mRootView.findViewById(R.id.send_layout);

        return mRootView;
    }

    @Override
    public void addSmile(Context context, String smile) {
        // The cast relies on the adapter set in createCustomView; the smile is added to the
        // recents grid.
        SmilePagerAdapter adapter = (SmilePagerAdapter) pager.getAdapter();
        adapter.getRecentFragment().addSmile(context, smile);
    }

    @Override
    public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int pPosition) {
        // Reselecting the same page is ignored, which also stops the recent page from being saved
        // again.
        if (mTabLastSelectedIndex == pPosition) {
            return;
        }
        // Positions outside the six pages are dropped so mTabs is never indexed out of range.
        if (pPosition < 0 || pPosition > 5) {
            return;
        }
        if (mTabLastSelectedIndex >= 0 && mTabLastSelectedIndex < mTabs.length) {
            mTabs[mTabLastSelectedIndex].setSelected(false);
        }
        mTabs[pPosition].setSelected(true);
        mTabLastSelectedIndex = pPosition;
        mLastUsedManager.setRecentPage(pPosition);
    }

    @Override
    public void onPageScrollStateChanged(int pState) {
    }

    public SendMessagePanel getSendMessagePanel() {
        return this.mSendMessagePanel;
    }

    public KeyboardMode getKeyboardMode() {
        return this.keyboardMode;
    }

    /**
     * Calls the click listener on touch-down, again after initialInterval, then every
     * normalInterval until the finger lifts or the touch is cancelled; downView is used as the
     * token for scheduled callbacks.
     */
    public static class RepeatListener implements View.OnTouchListener {
        private Handler handler = new Handler();
        private int initialInterval;
        private final int normalInterval;
        private final View.OnClickListener clickListener;
        private View downView;
        private Runnable handlerRunnable = new Runnable() {
            @Override
            public void run() {
                if (downView == null) {
                    return;
                }
                // Each run removes anything queued under the token before queuing the next repeat,
                // so only one repeat is ever pending.
                handler.removeCallbacksAndMessages(downView);
                handler.postAtTime(this, downView, SystemClock.uptimeMillis() + normalInterval);
                clickListener.onClick(downView);
            }
        };

        public RepeatListener(int initialInterval, int normalInterval,
                              View.OnClickListener clickListener) {
            if (clickListener == null) {
                throw new IllegalArgumentException("null runnable");
            }
            if (initialInterval < 0 || normalInterval < 0) {
                throw new IllegalArgumentException("negative interval");
            }

            this.initialInterval = initialInterval;
            this.normalInterval = normalInterval;
            this.clickListener = clickListener;
        }

        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downView = view;
                    // Clears any repeat left from an earlier press before starting a new schedule.
                    handler.removeCallbacks(handlerRunnable);
                    handler.postAtTime(handlerRunnable, downView, SystemClock.uptimeMillis() + initialInterval);
                    clickListener.onClick(view);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    // Removing by token cancels the pending repeat, and clearing downView makes a
                    // run that has already started return without clicking.
                    handler.removeCallbacksAndMessages(downView);
                    downView = null;
                    return true;
            }
            return false;
        }
    }


    public interface OnSoftKeyboardOpenCloseListener {
        public void onKeyboardOpen(int keyBoardHeight);

        public void onKeyboardClose();
    }

    public interface OnKeyboardModeChangedListener {
        public void onKeyboardModeChanged(KeyboardMode keyboardMode);
    }


    public interface OnBackspaceClickedListener {
        public void onClicked(View view);
    }

    private static class SmilePagerAdapter extends PagerAdapter {
        private List<SmileGridView> views;

        /**
         * Returns the first recents grid in the list, or null if there is none.
         */
        public LastUsedSmileGridView getRecentFragment() {
            for (SmileGridView view : views)
                if (view instanceof LastUsedSmileGridView)
                    return (LastUsedSmileGridView) view;
            return null;
        }


        public SmilePagerAdapter(List<SmileGridView> views) {
            this.views = views;
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page reuses the root view of its prebuilt grid, so destroyItem only detaches it
            // and never recreates it.
            View view = views.get(position).rootView;
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg1 == arg0;
        }
    }
}
