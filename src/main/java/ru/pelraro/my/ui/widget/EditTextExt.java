/*
 * EditText whose background and compound drawables pass through filter slots 0 and 1, read from
 * the backgroundFilter and drawableFilter attributes. init builds the filters, then sets again the
 * drawables the superclass constructor already installed so that they are wrapped too. The class
 * also reports selection changes to an optional listener.
 */
package ru.pelraro.my.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import ru.pelraro.my.R;

public class EditTextExt extends EditText {

    private DrawableFilter[] filters;

    public interface OnSelectionChangedListener {

        void onSelectionChanged(View view, int selStart, int selEnd);
    }

    private OnSelectionChangedListener mOnSelectionChangedListener;

    public EditTextExt(Context context) {
        super(context);
        init(null, 0);
    }

    public EditTextExt(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public EditTextExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        final AttributeSet attrsDs = isInEditMode() ? null : attrs;
        filters = DrawableFilter.createFilters(getContext(), attrsDs, defStyle, R.styleable.EditTextExt, R.styleable.EditTextExt_backgroundFilter, R.styleable.EditTextExt_drawableFilter);
        // Setting a background applies the drawable's padding to the view, so the current padding
        // is saved and put back around the swap.
        DrawableFilter.Padding.save(this);
        // setBackground exists from API 16 on; older versions take the deprecated setter.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(getBackground());
        } else {
            setBackground(getBackground());
        }
        DrawableFilter.Padding.restore(this);
        // getCompoundDrawables returns left, top, right and bottom. Setting them again wraps each
        // with slot 1, and the wrappers keep their bounds.
        final Drawable[] drawables = getCompoundDrawables();
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
    }

    @Override
    public void setBackgroundDrawable(Drawable d) {
        // From API 16 on, setBackground has already filtered the drawable before View routes it
        // here, so it is passed on as given.
        if (Build.VERSION.SDK_INT < 16) {
            super.setBackgroundDrawable(DrawableFilter.filter(filters, 0, d));
        } else {
            super.setBackgroundDrawable(d);
        }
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
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // The listener is null until it is set, including while the TextView constructor runs.
        if (mOnSelectionChangedListener != null) {
            mOnSelectionChangedListener.onSelectionChanged(this, selStart, selEnd);
        }
    }

    public OnSelectionChangedListener getOnSelectionChangedListener() {
        return mOnSelectionChangedListener;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener mOnSelectionChangedListener) {
        this.mOnSelectionChangedListener = mOnSelectionChangedListener;
    }
}
