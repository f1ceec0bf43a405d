/*
 * A month picker: an IntListView over the indices of a month-name string array with its first
 * entry dropped, each row showing the name at its index.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import ru.pelraro.mailapp.R;

public class MonthListView extends IntListView {
    String[] m_arMonths;

    public MonthListView(Context context) {
        super(context);
        loadMonths(context);
    }

    public MonthListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadMonths(context);
    }

    void loadMonths(Context context) {
        String[] months =
                context.getResources().getStringArray(R.array.entryvalues_months_format_date);
        m_arMonths = new String[months.length - 1];
        System.arraycopy(months, 1, m_arMonths, 0, m_arMonths.length);
        set(0, m_arMonths.length - 1, 0);
    }

    @Override
    void setTextView(TextView tv, int value) {
        // setView handles the blank rows itself, so value here is always an index within
        // m_arMonths.
        tv.setText(m_arMonths[value]);
    }
}
