/*
 * The ToggleButton counterpart of the text view wrapper, built from the ToggleButtonExt styleable.
 * Background drawables go through filter slot 0 and compound drawables through slot 1, whichever
 * setter installs them.
 */
package ru.pelraro.my.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import ru.pelraro.my.R;

public class ToggleButtonExt extends ToggleButton {
	private DrawableFilter[] filters;

	public ToggleButtonExt(Context context) {
		super(context);
		init(null, 0);
	}

	public ToggleButtonExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public ToggleButtonExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// Preview mode ignores the XML attributes when the filters are built.
		if (isInEditMode()) {
			attrs = null;
		}

		filters = DrawableFilter.createFilters(getContext(), attrs, defStyle, R.styleable.ToggleButtonExt, R.styleable.ToggleButtonExt_backgroundFilter, R.styleable.ToggleButtonExt_drawableFilter);

		// Keeps the padding from the layout when a filtered background is installed, since
		// installing it can overwrite the padding.
		DrawableFilter.Padding.save(this);
		setBackgroundDrawable(getBackground());
		DrawableFilter.Padding.restore(this);

		// The drawables already present came from the superclass constructor, which ran before the
		// filters existed, so they are set again to be filtered.
		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@SuppressWarnings("deprecation")
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(DrawableFilter.filter(filters, 0, background));
	}

	/**
	 * setBackground exists from API 16 and uses the same background slot as the deprecated setter.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	@Override
	public void setBackground(Drawable background) {
		super.setBackground(DrawableFilter.filter(filters, 0, background));
	}

	@Override
	public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
		super.setCompoundDrawables(DrawableFilter.filter(filters, 1, left), DrawableFilter.filter(filters, 1, top),
				DrawableFilter.filter(filters, 1, right), DrawableFilter.filter(filters, 1, bottom));
	}
}
