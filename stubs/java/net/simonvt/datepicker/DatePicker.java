// Stand-in for net.simonvt.datepicker.DatePicker (the android-datepicker backport, not served by
// any registry here). Written for this project from its callers, over the platform DatePicker in
// spinner mode: adds hiding the day and month spinners (for month/year and year-only dates).
package net.simonvt.datepicker;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

public class DatePicker extends android.widget.DatePicker {

    public DatePicker(Context context) {
        this(context, null);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        // The Holo style draws the spinners (datePickerMode "spinner"), as the backport did.
        super(context, attrs, 0, android.R.style.Widget_Holo_DatePicker);
        setCalendarViewShown(false);
        setSpinnersShown(true);
    }

    public void setDaySpinnerShown(boolean shown) {
        setSpinnerShown("day", shown);
    }

    public void setMonthSpinnerShown(boolean shown) {
        setSpinnerShown("month", shown);
    }

    private void setSpinnerShown(String name, boolean shown) {
        int id = Resources.getSystem().getIdentifier(name, "id", "android");
        View spinner = id != 0 ? findViewById(id) : null;
        if (spinner != null) {
            spinner.setVisibility(shown ? VISIBLE : GONE);
        }
    }
}
