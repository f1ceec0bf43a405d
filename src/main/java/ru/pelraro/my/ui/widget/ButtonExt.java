/*
 * A Button that passes its background and compound drawables through DrawableFilter before setting
 * them. init builds the filters from the ButtonExt styleable and then sets the current drawables
 * again. This is needed because the superclass constructor already called these setters while
 * filters was still unassigned.
 */
package ru.pelraro.my.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

import ru.pelraro.my.R;

public class ButtonExt extends Button {
    private DrawableFilter[] filters;

    public ButtonExt(Context context) {
        super(context);
        init(null, 0);
    }

    public ButtonExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public ButtonExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // In the layout editor no attributes are passed, so filters are built without XML values.
        filters = DrawableFilter.createFilters(getContext(),
                isInEditMode() ? null : attrs, defStyle,
                R.styleable.ButtonExt, R.styleable.ButtonExt_backgroundFilter, R.styleable.ButtonExt_drawableFilter);

        // Setting a background can replace the view's padding with the drawable's padding, so the
        // padding is saved first and restored afterwards.
        DrawableFilter.Padding.save(this);
        setBackgroundDrawable(getBackground());
        DrawableFilter.Padding.restore(this);
        Drawable[] drawables = getCompoundDrawables();
        // Passes the current compound drawables back through the override so they get the filters
        // in slot 1.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundDrawable(Drawable drawable) {
        // Slot 0 of filters applies to backgrounds, and setBackground uses it too, so both ways of
        // setting a background give the same result.
        super.setBackgroundDrawable(DrawableFilter.filter(filters, 0, drawable));
    }

    @Override
    public void setBackground(Drawable drawable) {
        super.setBackground(DrawableFilter.filter(filters, 0,  drawable));
    }

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        // Slot 1 applies to all four compound drawables alike.
        super.setCompoundDrawables(
                DrawableFilter.filter(filters, 1, left),
                DrawableFilter.filter(filters, 1,  top),
                DrawableFilter.filter(filters, 1,  right),
                DrawableFilter.filter(filters, 1,  bottom));
    };
}
