/*
 * Draws a stored string centred on the parent's width rather than on the view's own bounds. When
 * centring would start left of the view, it falls back to left-aligned text ellipsized to the
 * view's inner width.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public class AlignTextView extends TextView {
    public String m_text;

    public AlignTextView(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    /**
     * Keeps the real text for draw and gives the base TextView a single space, so the base class
     * paints nothing readable.
     */
    public void setAlignedText(String text) {
	m_text = text;
	setText(" ");
	setGravity(Gravity.LEFT | Gravity.TOP);
    }

    @Override
    public void draw(Canvas canvas) {
	super.draw(canvas);

	if (m_text != null) {
	    TextPaint tp = getPaint();

	    String txt = m_text;
	    float w = getWidth() - getPaddingLeft() - getPaddingRight();
	    float wt = tp.measureText(m_text);
	    float left = getLeft();
	    float wp = ((ViewGroup) getParent()).getWidth();

	    // Centring against the parent, e.g. parent width 480, left 100 and text width 200 give x =
	    // 240 - 100 - 100 = 40.
	    float x = wp / 2 - left - wt / 2;

	    if (x < 0) {
		x = getPaddingLeft();
		txt = TextUtils.ellipsize(txt, tp, w, android.text.TextUtils.TruncateAt.END).toString();
	    }

	    float th = 0 - tp.ascent();
	    float y = getHeight() / 2 + th / 2;

	    canvas.drawText(txt, x, y, tp);
	}
    }
}
