/*
 * RadioButton that filters its background, compound drawables and button drawable through slots 0,
 * 1 and 2, read from the backgroundFilter, drawableFilter and buttonFilter attributes. init wraps
 * the background and compound drawables already installed. It then sets a button drawable from the
 * buttonDrawable attribute, so that drawable goes through slot 2.
 */
package ru.pelraro.my.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import ru.pelraro.my.R;

public class RadioButtonExt extends RadioButton {

    private DrawableFilter[] filters;

    public RadioButtonExt(Context context) {
        super(context);
        init(null, 0);
    }

    public RadioButtonExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public RadioButtonExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final AttributeSet _attrs = isInEditMode() ? null : attrs;
        filters = DrawableFilter.createFilters(getContext(), _attrs, defStyle, R.styleable.RadioButtonExt, R.styleable.RadioButtonExt_backgroundFilter, R.styleable.RadioButtonExt_drawableFilter, R.styleable.RadioButtonExt_buttonFilter);
        // Saved and restored because setting a background applies the drawable's padding to the
        // view.
        DrawableFilter.Padding.save(this);
        setBackgroundDrawable(getBackground());
        DrawableFilter.Padding.restore(this);
        final Drawable[] drawables = getCompoundDrawables();
        // Setting the four compound drawables again wraps each with slot 1, and the wrappers copy
        // their bounds.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

        // Load attributes
        if (_attrs != null) {
            // A second TypedArray is needed because createFilters recycled its own. In edit mode
            // _attrs is null and this step is skipped.
            final TypedArray a = getContext().obtainStyledAttributes(_attrs, R.styleable.RadioButtonExt, defStyle, 0);
            {
                final Drawable button = a.getDrawable(R.styleable.RadioButtonExt_buttonDrawable);
                // Without the attribute the current button stays as it is. init doesn't set it
                // again, so slot 2 applies only to drawables set from here on.
                if (button != null) {
                    setButtonDrawable(button);
                }
            }
            a.recycle();
        }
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

    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        super.setCompoundDrawables(DrawableFilter.filter(filters, 1, left),
                DrawableFilter.filter(filters, 1, top),
                DrawableFilter.filter(filters, 1, right),
                DrawableFilter.filter(filters, 1, bottom));
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        super.setButtonDrawable(DrawableFilter.filter(filters, 2, d));
    }
}
