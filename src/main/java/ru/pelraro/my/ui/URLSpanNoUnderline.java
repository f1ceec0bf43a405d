package ru.pelraro.my.ui;

import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.URLSpan;

/**
 * A link span drawn in the link color but without the underline.
 */
public class URLSpanNoUnderline extends URLSpan {

    public URLSpanNoUnderline(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
    }

    /**
     * Replaces every plain URLSpan of text (e.g. from Linkify) by a URLSpanNoUnderline over the
     * same range with the same flags.
     *
     * @return true if at least one span was replaced
     */
    public static boolean replaceUrlSpans(Spannable text) {
        boolean replaced = false;
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        for (URLSpan span : spans) {
            if (span instanceof URLSpanNoUnderline) {
                continue;
            }
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            int flags = text.getSpanFlags(span);
            text.removeSpan(span);
            text.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, flags);
            replaced = true;
        }
        return replaced;
    }
}
