/*
 * Spinner whose background goes through one DrawableFilter built from the backgroundFilter
 * attribute. In edit mode no attributes are read, so the background stays as it is.
 */
package ru.pelraro.my.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Spinner;

import ru.pelraro.my.R;

public class SpinnerExt extends Spinner {

    private DrawableFilter[] filters;

    public SpinnerExt(Context context) {
        super(context);
        init(null, 0);
    }

    public SpinnerExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public SpinnerExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final AttributeSet attrsDs = isInEditMode() ? null : attrs;
        filters = DrawableFilter.createFilters(getContext(), attrsDs, defStyle, R.styleable.SpinnerExt, R.styleable.SpinnerExt_backgroundFilter);
        // Setting the background again wraps the one the superclass constructor installed. Padding
        // is saved and restored because the swap would apply the drawable's padding to the view.
        DrawableFilter.Padding.save(this);
        setBackgroundDrawable(getBackground());
        DrawableFilter.Padding.restore(this);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(DrawableFilter.filter(filters, 0, d));
    }

    @TargetApi(16)
    @Override
    public void setBackground(Drawable d) {
        super.setBackground(DrawableFilter.filter(filters, 0, d));
    }
}
