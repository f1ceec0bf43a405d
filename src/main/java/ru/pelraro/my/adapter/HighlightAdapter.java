/*
 * ArrayAdapter that bolds the current highlight wherever it starts the row text or starts a word
 * after a space. The highlight is stored in lower case and compared with lower-cased text, so
 * matching ignores case.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class HighlightAdapter<T> extends ArrayAdapter<T> {
  private String mHighlight;

  public HighlightAdapter(Context context, int resource, List<T> objects) {
    super(context, resource, objects);
  }

  public HighlightAdapter(Context context, int resource, T[] objects) {
    super(context, resource, objects);
  }

  public HighlightAdapter(Context context, int resource) {
    super(context, resource);
  }

  public HighlightAdapter(Context context, int resource, int textViewResourceId, List<T> objects) {
    super(context, resource, textViewResourceId, objects);
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // Bolding is applied to the text the base adapter has just set for this row.
    View view = super.getView(position, convertView, parent);
    if (!TextUtils.isEmpty(mHighlight)) {
      highlightText(view);
    }
    return view;
  }

  private void highlightText(View view) {
    String highlight = mHighlight;
    String prefix = " " + mHighlight;
    int len = highlight.length();
    TextView textView = getTextView(view);
    String value = textView.getText().toString().toLowerCase();

    SpannableString spanString = new SpannableString(textView.getText());
    if (value.startsWith(highlight)) {
      spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }
    // Bold every word that starts with the highlight (skipping the preceding space)
    for (int idx = value.indexOf(prefix); ++idx > 0; idx = value.indexOf(prefix, idx + len)) {
      // indexOf finds the space before a word, and the ++ steps past it; a miss gives -1, which
      // becomes 0 and ends the loop. For example, with "new moscow" and "mo" the space is at 3, so
      // characters 4 to 6 are bolded and the search resumes from 6.
      spanString.setSpan(new StyleSpan(Typeface.BOLD), idx, idx + len, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    }

    textView.setText(spanString);
  }

  /**
   * Override this when the row layout's root view is not itself the TextView.
   */
  protected TextView getTextView(View view) {
    return (TextView) view;
  }

  public String getHighlight() {
    return mHighlight;
  }

  public void setHighlight(String highlight) {
    // A null highlight throws here, and an empty one turns highlighting off in getView.
    mHighlight = highlight.toLowerCase();
  }
}
