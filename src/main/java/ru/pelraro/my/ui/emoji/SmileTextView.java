/*
 * Shows text with smile codes drawn as images about 1.6 times the text size, e.g. text size 20 px
 * gives 32 px smiles. Every setText call rebuilds the spans through SmileBuilder. A needCut flag
 * can be read from XML attributes, and applyCut shortens the text with "..." to fit the view
 * width.
 */
package ru.pelraro.my.ui.emoji;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.pelraro.my.R;

public class SmileTextView extends TextView {
    private static final boolean DEFAULT_NEED_CUT = false;
    private static final float SMILE_RATIO = 1.6f;
    private boolean mNeedCut = DEFAULT_NEED_CUT;

    /* Java constructors */

    public SmileTextView(Context context) {
        super(context);
        init(null);
    }

    /* LayoutInflater constructors */

    public SmileTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public SmileTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.SmileTextView, 0, 0);
            // Stays false when the attribute is absent or the view is built in code.
            mNeedCut = typedArray.getBoolean(R.styleable.SmileTextView_needCut, DEFAULT_NEED_CUT);
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void setText(final CharSequence text, BufferType type) {
        // A null text is shown as empty, as TextView does.
        SpannableStringBuilder span = new SpannableStringBuilder(text == null ? "" : text);
        // The whole text, from 0 to its length, is scanned, and smiles are sized to (int)(textSize
        // * 1.6).
        SmileBuilder.addSmile(getContext(), span, (int) (getTextSize() * SMILE_RATIO), 0, span.length());
        super.setText(span, type);
    }

    /**
     * Walks the text one token at a time, adding each token's width until the total passes the
     * view width, then replaces the text with the part before that point followed by "...". It
     * does nothing while the view is unmeasured or the text is empty.
     */
    private void applyCut() {
        int textLength = getText().length();
        int width = getWidth();
        if (textLength > 0 && width > 0) {
            int position = 0;
            int offset = 0;
            int[] tsize = new int[1];
            do {
                tsize[0] = 0;
                // getSmile writes the token length into tsize[0] and returns a positive code when
                // the token is a smile.
                int code = SmileBuilder.getSmile(getText(), position, tsize, textLength);
                // A smile counts as the fixed smile size, e.g. 32 px at text size 20, and any
                // other token is measured with the view's paint.
                float measureText = code > 0 ? (getTextSize() * SMILE_RATIO) : getPaint().measureText(getText(), position, tsize[0] + position);
                offset += measureText;
                if (offset > width) {
                    if (code > 0) {
                        setText(getText().subSequence(0, position - tsize[0]) + "...");
                    } else {
                        setText(getText().subSequence(0, position - 3) + "...");
                    }
                    break;
                }
                position += tsize[0];
            }
            while (position < textLength);
        }
    }
}
