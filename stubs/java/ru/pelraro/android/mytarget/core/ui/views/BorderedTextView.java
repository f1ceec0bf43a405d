// Stand-in for the framed label of the maker's ad SDK (ru.pelraro.android.mytarget.core.ui.views;
// not here). Written for this project from its callers (FSImageView, FSPromoView): a text view
// with a frame of the given width and colour, with rounded corners when a radius is given, drawn
// over whatever background is set.
package ru.pelraro.android.mytarget.core.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.TextView;

public class BorderedTextView extends TextView {

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float radius;

    public BorderedTextView(Context context) {
        super(context);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(0);
    }

    public void setBorder(int width, int color) {
        setBorder(width, color, 0);
    }

    public void setBorder(int width, int color, int radius) {
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        this.radius = radius;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (borderPaint.getStrokeWidth() > 0) {
            float half = borderPaint.getStrokeWidth() / 2f;
            rect.set(half, half, getWidth() - half, getHeight() - half);
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }
    }
}
