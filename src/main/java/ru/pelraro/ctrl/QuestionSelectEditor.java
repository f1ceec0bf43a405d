/*
 * A dropdown field for choosing a question from a string array. A click opens a selection dialog,
 * and picking an entry puts its text in the field, passes the click on to the optional listener
 * and closes the dialog.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import ru.pelraro.mailapp.CommonDialogs;
import ru.pelraro.mailapp.R;

public class QuestionSelectEditor extends MailAppSelectEditor {
    AdapterView.OnItemClickListener m_listener;
    int    m_resArray = R.array.mail_app_reg_questions;    

    public QuestionSelectEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void handleClick() {
        showDialog();
        super.handleClick();
    }

    void showDialog() {
        final CommonDialogs.ArraySelectionDialog dlg =
                new CommonDialogs.ArraySelectionDialog(getContext(), m_resArray, R.string.mapp_question);
        dlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // This uses setText rather than setValue, so OnChangeValue listeners are not
                // called here.
                setText(dlg.getDomainAt(i));
                if (m_listener != null)
                    m_listener.onItemClick(adapterView, view, i, l);
                dlg.dismiss();
            }
        });
        dlg.show();
    }

    public void selectAnswer(int i) {
        // Sets the text straight from the array without the dialog; i must be a valid index into
        // it.
        setText(getContext().getResources().getStringArray(m_resArray)[i]);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        m_listener = l;
    }
}
