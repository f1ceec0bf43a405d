/*
 * ImageButton that passes its background through filter slot 0 and its image through slot 1, read
 * from the backgroundFilter and drawableFilter attributes. init sets again the drawables the
 * superclass constructor installed, so they are wrapped too.
 */
package ru.pelraro.my.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import ru.pelraro.my.R;

public class ImageButtonExt extends ImageButton {

    private DrawableFilter[] filters;

    public ImageButtonExt(Context context) {
        super(context);
        init(null, 0);
    }

    public ImageButtonExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ImageButtonExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final AttributeSet attrsDs = isInEditMode() ? null : attrs;
        filters = DrawableFilter.createFilters(getContext(), attrsDs, defStyle, R.styleable.ImageButtonExt, R.styleable.ImageButtonExt_backgroundFilter, R.styleable.ImageButtonExt_drawableFilter);
        DrawableFilter.Padding.save(this);
        // Padding is saved and restored because setting a background applies the drawable's
        // padding to the view.
        setBackgroundDrawable(getBackground());
        DrawableFilter.Padding.restore(this);
        setImageDrawable(getDrawable());
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        super.setBackgroundDrawable(DrawableFilter.filter(filters, 0, d));
    }

    @TargetApi(16)
    @Override
    public void setBackground(Drawable d) {
        // From API 16 on, super.setBackground also reaches the override above. filter skips the
        // existing wrapper there, so the drawable is wrapped once.
        super.setBackground(DrawableFilter.filter(filters, 0, d));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(DrawableFilter.filter(filters, 1, drawable));
    }
}
