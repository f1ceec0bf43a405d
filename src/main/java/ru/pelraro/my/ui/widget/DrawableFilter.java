/*
 * Tints view drawables by a color state list read from a styled attribute. Each DrawableFilter
 * holds one list, and filter wraps a drawable in a one-layer LayerDrawable that picks a new color
 * filter on each state change. Widgets call createFilters once with their attribute ids, then pass
 * each drawable through the static filter with the slot index for that drawable kind. Padding
 * keeps one static copy of a view's padding, so save and restore must alternate around a
 * background swap.
 */
package ru.pelraro.my.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;

final class DrawableFilter {

    private static ColorFilter disabledColorFilter;

    public static final class Padding {

        private static int sLeft;

        private static int sTop;

        private static int sRight;

        private static int sBottom;

        private static boolean sSaved;

        private Padding() {
            // prevents instantiation
        }

        public static void save(View view) {
            if (sSaved) {
                throw new IllegalStateException("You must restore first");
            }
            sLeft = view.getPaddingLeft();
            sTop = view.getPaddingTop();
            sRight = view.getPaddingRight();
            sBottom = view.getPaddingBottom();
            sSaved = true;
        }

        public static void restore(View view) {
            if (!sSaved) {
                throw new IllegalStateException("No saved data");
            }
            view.setPadding(sLeft, sTop, sRight, sBottom);
            sSaved = false;
        }
    }

    private static class MyColorFilterDrawable extends LayerDrawable {
        private final ColorStateList colors;

        public MyColorFilterDrawable(Drawable drawable, ColorStateList colors) {
            super(new Drawable[]{drawable});
            this.colors = colors;
            // Bounds are copied because callers such as setCompoundDrawables expect drawables
            // whose bounds are already set.
            setBounds(drawable.getBounds());
        }

        @Override
        protected boolean onStateChange(int[] states) {
            super.onStateChange(states);
            // Looking up twice with different defaults tells whether any entry matched. A match
            // returns its own color both times, and that color can't equal both TRANSPARENT and
            // BLACK. No match returns TRANSPARENT, then BLACK, and falls to the else branch.
            final int color = colors.getColorForState(states, Color.TRANSPARENT);
            final int defaultColor = colors.getColorForState(states, Color.BLACK);
            if (color != Color.TRANSPARENT || defaultColor != Color.BLACK) {
                setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            } else {
                // With no matching entry, a state set lacking state_enabled gets the shared
                // disabled filter; otherwise the filter is cleared.
                if (StateSet.stateSetMatches(new int[] { -android.R.attr.state_enabled }, states)) {
                    setColorFilter(getDisabledColorFilter());
                } else {
                    setColorFilter(null);
                }
            }
            invalidateSelf();
            return true;
        }

        @Override
        public boolean isStateful() {
            return true;
        }
    }

    private final ColorStateList filters;

    public DrawableFilter(TypedArray styledAttributes, int index) {
        filters = styledAttributes == null ? null : styledAttributes.getColorStateList(index);
    }

    private static ColorFilter getDisabledColorFilter() {
        if (disabledColorFilter == null) {
            // Integer.MIN_VALUE is the ARGB color 0x80000000, alpha 128. DST_IN keeps the
            // drawable's pixels and scales their alpha by 128/255, so the drawable is drawn at
            // about half opacity.
            disabledColorFilter = new PorterDuffColorFilter(Integer.MIN_VALUE, PorterDuff.Mode.DST_IN);
        }
        return disabledColorFilter;
    }

    public static DrawableFilter[] createFilters(Context context, AttributeSet attrs, int defStyle,
                                                 int[] styleable, int... ids) {
        final int length = ids.length;
        final DrawableFilter[] filters = new DrawableFilter[length];
        // Without attrs, which the widgets pass in edit mode, each filter gets a null list and
        // leaves drawables untouched. The array is recycled once all ids are read.
        final TypedArray array = attrs == null ? null : context.obtainStyledAttributes(attrs, styleable, defStyle, 0);
        for (int i = 0; i < length; ++i) {
            filters[i] = new DrawableFilter(array, ids[i]);
        }
        if (array != null) {
            array.recycle();
        }
        return filters;
    }

    public static Drawable filter(DrawableFilter[] filters, int index, Drawable drawable) {
        // A null array passes the drawable through unchanged. This covers setter calls made before
        // a widget's init has assigned its filters.
        return filters != null ? filters[index].filter(drawable) : drawable;
    }

    public Drawable filter(Drawable drawable) {
        // Skipping existing wrappers stops a drawable from being wrapped twice when it passes
        // through two overridden setters. mutate keeps the color filter from reaching drawables
        // that share the same state.
        return drawable != null && !(drawable instanceof MyColorFilterDrawable) && filters != null
                ? new MyColorFilterDrawable(drawable.mutate(), filters) : drawable;
    }
}
