/*
 * A TextView whose background and compound drawables pass through DrawableFilter objects built
 * from the TextViewExt styleable attributes. The background uses filter slot 0 and the compound
 * drawables use slot 1. Both background setters and setCompoundDrawables route their drawables
 * through DrawableFilter.filter before handing them to the superclass.
 */
package ru.pelraro.my.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.pelraro.my.R;

public class TextViewExt extends TextView {
	private DrawableFilter[] filters;

	public TextViewExt(Context context) {
		super(context);
		init(null, 0);
	}

	public TextViewExt(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs, 0);
	}

	public TextViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs, defStyle);
	}

	private void init(AttributeSet attrs, int defStyle) {
		// In layout editor preview, the attributes are dropped so that the filters are created
		// without XML values.
		if (isInEditMode()) {
			attrs = null;
		}

		filters = DrawableFilter.createFilters(getContext(), attrs, defStyle, R.styleable.TextViewExt, R.styleable.TextViewExt_backgroundFilter, R.styleable.TextViewExt_drawableFilter);

		// Setting a background can replace the view's padding with the drawable's own padding, so
		// the padding is saved beforehand and restored afterwards.
		DrawableFilter.Padding.save(this);
		// The superclass constructor set these drawables before filters was assigned, so applying
		// them again here runs them through the filters.
		setBackgroundDrawable(getBackground());
		DrawableFilter.Padding.restore(this);

		Drawable[] drawables = getCompoundDrawables();
		setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@SuppressWarnings("deprecation")
	@Override
	public void setBackgroundDrawable(Drawable background) {
		super.setBackgroundDrawable(DrawableFilter.filter(filters, 0, background));
	}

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
