/*
 * Lets the user pick a date from a dialog when this select editor is clicked, keeps the date in a
 * calendar field, and shows it as formatted text. A click goes through handleClick to
 * showDateSelector. Its button callback copies the dialog's date back and refreshes the text
 * unless the negative button was pressed.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.AttributeSet;

import java.util.GregorianCalendar;

import ru.pelraro.mailapp.CommonDialogs;
import ru.pelraro.mailapp.R;
import ru.pelraro.util.DateFormat;

public class DateEditor extends MailAppSelectEditor {
    GregorianCalendar m_birthday = new GregorianCalendar();
    int m_dlgTitle = R.string.mapp_birthday;

    public DateEditor(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    public GregorianCalendar getDate() {
	return m_birthday;
    }

    /**
     * Stores the given calendar reference itself and refreshes the displayed text from it.
     */
    public void setDate(GregorianCalendar date) {
	m_birthday = date;
	setValue(getBirthdayText());
    }

    @Override
    public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
	super.onFocusChanged(focused, direction, previouslyFocusedRect);
    }

    final String getBirthdayText() {
	return DateFormat.getDDMMYY(m_birthday, true, this.getContext());
    }

    void showDateSelector(final MailAppSelectEditor ctrl) {
	final GregorianCalendar curDate = new GregorianCalendar();
	
	FullCustomDialog.OnButtonClick cl = new FullCustomDialog.OnButtonClick() {
	    public boolean onButtonClick(FullCustomDialog dlg, int which) {
		// Any button other than the negative one takes the dialog's date, and returning true lets
		// the dialog dismiss itself.
		if(which != DialogInterface.BUTTON_NEGATIVE) {
		    m_birthday = ((CommonDialogs.DateEditorDialog)dlg).getDate();
		    ctrl.setValue(getBirthdayText());
		}
		return true;
	    }
	};
	
	CommonDialogs.DateEditorDialog dlg = new CommonDialogs.DateEditorDialog(getContext(), cl);

	dlg.setTitle(m_dlgTitle);
	// The dialog is given 1900 through the current year as its year range, and is preset with the
	// stored day, zero-based month and year.
	dlg.setYearsRange(1900, curDate.get(GregorianCalendar.YEAR));
	dlg.setDate(m_birthday.get(GregorianCalendar.DATE), m_birthday.get(GregorianCalendar.MONTH), m_birthday.get(GregorianCalendar.YEAR));
	dlg.show();
    }

    @Override
    public void handleClick() {
	super.handleClick();
	showDateSelector(this);
    }
}
