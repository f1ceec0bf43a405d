package ru.pelraro.ctrl;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress dialog: a spinning wheel and a line of text that the caller sets through
 * getTextView(). It can't be cancelled; the caller dismisses it when the work ends.
 */
public class CustomProgress extends Dialog {
    TextView m_text;

    public CustomProgress(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(false);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setPadding(pad, pad, pad, pad);
        layout.addView(new ProgressBar(context));
        m_text = new TextView(context);
        m_text.setPadding(pad, 0, 0, 0);
        layout.addView(m_text);
        setContentView(layout);
    }

    public TextView getTextView() {
        return m_text;
    }
}
