/*
 * TextView that shows text longer than trimLength (default 200) cut short with an ellipsis and a
 * colored expand label. Each click toggles it to the full text with a colored collapse label.
 * setText stores the raw text, builds both versions and shows the one picked by the trim flag.
 * Every click listener is wrapped, so the toggle runs before the caller's own listener.
 */
package ru.pelraro.my.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import ru.pelraro.my.R;

public class ExpandableTextView extends TextView {

    private static final int DEFAULT_TRIM_LENGTH = 200;
    private static final String ELLIPSIS = "... ";

    private CharSequence originalText;
    private CharSequence trimmedText;
    private CharSequence fullText;
    private BufferType bufferType;
    private boolean trim = true;
    private int trimLength;

    private final String expandString;

    private final String collapseString;

    private final int spanColor;

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
        this.trimLength = a.getInt(R.styleable.ExpandableTextView_trimLength, DEFAULT_TRIM_LENGTH);
        a.recycle();
        // Installs a ClickWrapper with no inner listener, so the view toggles on click even if no
        // listener is ever set.
        setOnClickListener(null);
        expandString = context.getString(R.string.more);
        collapseString = context.getString(R.string.hide);
        spanColor = context.getResources().getColor(R.color.blue_main);
        // expandString is still null while the TextView constructor runs, so text set then was
        // shown plain. It is rebuilt here now that the labels and the color exist.
        if (originalText != null) {
            setText(originalText, bufferType);
        }
    }

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(new ClickWrapper(l));
    }

    private void setText() {
        super.setText(getDisplayableText(), bufferType);
    }

    private CharSequence getDisplayableText() {
        return trim ? trimmedText : fullText;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        originalText = text;
        // Final fields stay null until the constructor body assigns them, so this branch handles
        // calls made from the superclass constructor.
        if (expandString == null) {
            bufferType = type;
            super.setText(text, type);
            return;
        }
        // Both builders read originalText, so it must be assigned before they run.
        fullText = getFullText(text);
        trimmedText = getTrimmedText(text);
        bufferType = type;
        setText();
    }

    private CharSequence getTrimmedText(CharSequence text) {
        // Example with trimLength 200: a 250-character text yields its first 201 characters, then
        // "... " and the expand label in spanColor. A text of 200 characters or fewer is returned
        // as is, so both versions match and clicks change nothing visible.
        if (!TextUtils.isEmpty(originalText) && originalText.length() > trimLength) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(originalText.subSequence(0, trimLength + 1));
            spannable.append("... ");
            int start = spannable.length();
            spannable.append(expandString);
            spannable.setSpan(new ForegroundColorSpan(spanColor), start, start + expandString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannable;
        } else {
            return originalText;
        }
    }

    public CharSequence getFullText(CharSequence text) {
        if (!TextUtils.isEmpty(originalText) && originalText.length() > trimLength) {
            SpannableStringBuilder spannable = new SpannableStringBuilder(originalText);
            spannable.append(" ");
            int start = spannable.length();
            spannable.append(collapseString);
            spannable.setSpan(new ForegroundColorSpan(spanColor), start, start + collapseString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return spannable;
        } else {
            return originalText;
        }

    }

    public void setTrimLength(int trimLength) {
        this.trimLength = trimLength;
        // Rebuilds the trimmed version from originalText and shows whichever version the trim flag
        // selects.
        trimmedText = getTrimmedText(fullText);
        setText();
    }

    public int getTrimLength() {
        return trimLength;
    }

    private class ClickWrapper implements OnClickListener {

        private OnClickListener wrapped;

        public ClickWrapper(OnClickListener wrapped) {
            super();
            this.wrapped = wrapped;
        }

        @Override
        public void onClick(View v) {
            // The flag flips and the text is redrawn before the caller's listener runs, so that
            // listener already sees the new state.
            trim = !trim;
            setText();
            requestFocusFromTouch();
            if (wrapped != null) {
                wrapped.onClick(v);
            }
        }
    }
}
