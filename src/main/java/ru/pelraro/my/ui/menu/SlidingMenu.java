/*
 * Builds a two-layer sliding menu: a FrameLayout holding the inflated menu sits underneath a
 * ContentContainer that holds the main layout, and both fill the container. The public methods
 * only forward to the content container, which owns the open/closed state. Setup happens once in
 * init, which sizes things from dimension resources and attaches a MenuAdapter to the menu list.
 * During measuring the content gets the full size and the menu gets the width minus the menu
 * offset.
 */
package ru.pelraro.my.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.MenuAdapter;
import ru.pelraro.my.remote.model.ApplicationConfig;

/**
 * Container that places the menu under the sliding content view.
 */
public class SlidingMenu extends ViewGroup {

    /**
     * Holds the inflated menu layout; it is added first so it is drawn beneath the content.
     */
    private FrameLayout mMenuContainer;
    private ContentContainer mContentContainer;
    /**
     * The menu is measured this many pixels narrower than the container; the same value is handed
     * to the content container.
     */
    private int mMenuOffset;

    public SlidingMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SlidingMenu(Context context) {
        super(context);
        init(context);
    }

    public void showMenuFirst(boolean flag) {
        mContentContainer.showMenuFirst(flag);
    }

    public boolean isMenuOpened() {
        return mContentContainer.isMenuOpened();
    }

    public void toggle() {
        mContentContainer.toggle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Forwarded first so the content container stops or resumes its own input handling along
        // with this view.
        mContentContainer.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    public void openMenu() {
        mContentContainer.openMenu();
    }

    public void openContent() {
        mContentContainer.openContent();
    }

    public void applyConfig(ApplicationConfig config) {
    }

    /**
     * The children must exist before the setters below run, because those setters delegate to
     * mContentContainer.
     */
    private void init(Context context) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mContentContainer = new ContentContainer(context);
        mContentContainer.setLayoutParams(params);

        mMenuContainer = new FrameLayout(context);
        mMenuContainer.setLayoutParams(params);

        // Children draw in index order, so adding the menu first keeps it under the content.
        addView(mMenuContainer);
        addView(mContentContainer);

        setMenuView(R.layout.menu_layout);
        setContentView(R.layout.main_layout);
        // getDimension returns pixels as a float, and the cast truncates, so 48.7 becomes 48.
        setMenuOffset((int) getResources().getDimension(R.dimen.top_menu_btn_width));
        setTopBarHeight((int) getResources().getDimension(R.dimen.top_menu_height));
        setShadowDrawableRes(R.drawable.menu_shadow);
        setShadowWidth((int) getResources().getDimension(R.dimen.menu_shadow_width));

        // The menu layout was inflated above, so menu_list can be found in the hierarchy at this
        // point.
        ListView menuList = (ListView) findViewById(R.id.menu_list);
        MenuAdapter adapter = new MenuAdapter(getContext());
        menuList.setAdapter(adapter);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Both children get the full container rectangle in local coordinates, whatever widths
        // they were measured at.
        mMenuContainer.layout(0, 0, r - l, b - t);
        mContentContainer.layout(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // getSize ignores the spec mode, so any size the parent offers is treated as exact.
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);

        setMeasuredDimension(width, height);

        int childMeasuredWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mContentContainer.measure(childMeasuredWidth, childHeight);

        // For example, a 1080-pixel width with a 120 offset measures the menu at 960 and the
        // content at 1080.
        childMeasuredWidth = MeasureSpec.makeMeasureSpec(width - mMenuOffset, MeasureSpec.EXACTLY);
        childHeight = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        mMenuContainer.measure(childMeasuredWidth, childHeight);
    }

    public FrameLayout getMenuContainer() {
        return mMenuContainer;
    }

    private void setMenuOffset(int offset) {
        mContentContainer.setMenuOffset(offset);
        mMenuOffset = offset;
        // The offset only takes effect in onMeasure, so a new layout pass is requested.
        requestLayout();
    }

    private void setTopBarHeight(int height) {
        mContentContainer.setTopBarHeight(height);
    }

    private void setContentView(int resId) {
        mContentContainer.setContentView(resId);
    }

    private void setMenuView(int layoutId) {
        // Because no parent is passed, the root's XML layout attributes are not applied and the
        // FrameLayout supplies its default params.
        View v = LayoutInflater.from(getContext()).inflate(layoutId, null);
        mMenuContainer.addView(v);
    }

    private void setShadowDrawableRes(int shadowDrawableRes) {
        mContentContainer.setShadowDrawableRes(shadowDrawableRes);
    }

    private void setShadowWidth(int shadowWidth) {
        mContentContainer.setShadowWidth(shadowWidth);
    }

}
