package ru.pelraro.my.ui.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;

import java.util.Map;

import ru.pelraro.my.remote.model.Smile;

/**
 * Finds smile codes (":)", "(love)"...) in text and draws them as their icons.
 */
public final class SmileBuilder {

    private SmileBuilder() {
    }

    /**
     * Looks for a smile code starting at position, ending at or before textLength. The longest
     * matching code wins, so "(love)" is not read as a shorter code.
     *
     * @param tsize tsize[0] receives the length of what was read: the code's length for a smile,
     *              else the length of the one character at position
     * @return the smile's icon resource, or 0 if no smile starts at position
     */
    public static int getSmile(CharSequence text, int position, int[] tsize, int textLength) {
        Smile found = null;
        for (Map.Entry<String, Smile> entry : Smile.SMILE_MAP_BY_CODE.entrySet()) {
            String code = entry.getKey();
            int end = position + code.length();
            if (end <= textLength && (found == null || code.length() > found.code.length())
                    && regionMatches(text, position, code)) {
                found = entry.getValue();
            }
        }
        if (found != null) {
            tsize[0] = found.code.length();
            return found.iconId;
        }
        tsize[0] = Character.charCount(Character.codePointAt(text, position));
        return 0;
    }

    /**
     * Sets a span with the smile's icon, size x size pixels, over every smile code in
     * [index, index + length) of text. An image span already over the same code is replaced.
     */
    public static void addSmile(Context context, Spannable text, int size, int index, int length) {
        final int end = Math.min(index + length, text.length());
        final int[] tsize = new int[1];
        int position = index;
        while (position < end) {
            int icon = getSmile(text, position, tsize, end);
            if (icon > 0) {
                int codeEnd = position + tsize[0];
                for (DynamicDrawableSpan old : text.getSpans(position, codeEnd, DynamicDrawableSpan.class)) {
                    if (text.getSpanStart(old) == position && text.getSpanEnd(old) == codeEnd) {
                        text.removeSpan(old);
                    }
                }
                text.setSpan(new SmileSpan(context, icon, size), position, codeEnd,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            position += tsize[0];
        }
    }

    private static boolean regionMatches(CharSequence text, int position, String code) {
        for (int i = 0; i < code.length(); i++) {
            if (text.charAt(position + i) != code.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a smile icon scaled to a square of the given size, on the text's bottom line.
     */
    static class SmileSpan extends DynamicDrawableSpan {
        private final Context mContext;
        private final int mResourceId;
        private final int mSize;
        private Drawable mDrawable;

        SmileSpan(Context context, int resourceId, int size) {
            super(ALIGN_BOTTOM);
            mContext = context;
            mResourceId = resourceId;
            mSize = size;
        }

        @Override
        public Drawable getDrawable() {
            if (mDrawable == null) {
                mDrawable = mContext.getResources().getDrawable(mResourceId);
                mDrawable.setBounds(0, 0, mSize, mSize);
            }
            return mDrawable;
        }
    }
}
