/*
 * Provides a select editor that lets the user choose a gender from a resource-backed list dialog,
 * stores it as GENDER_MALE or GENDER_FEMALE, and shows the chosen entry's text.
 */
package ru.pelraro.ctrl;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import ru.pelraro.mailapp.CommonDialogs;
import ru.pelraro.mailapp.R;

public class GenderEditor extends MailAppSelectEditor {
	public static final int GENDER_MALE = 1;
	public static final int GENDER_FEMALE = 2;
	/**
	 * -1 means no gender has been chosen yet.
	 */
	int m_gender = -1;
	
	public GenderEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(m_OnClickListener);
	}
	
	@Override
	public void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
	
	public int getGender() {
		return m_gender;
	}
	
    public void setGender(int gender) {
    	m_gender = gender;
    	// Any value other than GENDER_MALE, including -1, shows the mapp_gender_0 text.
    	setText(gender == GENDER_MALE ? R.string.mapp_gender_1 : R.string.mapp_gender_0);
	}
    
    CommonDialogs.ArraySelectionDialog m_dlg;

	void showGenderDialog()
	{
		// Closes a dialog still on screen so that only one is open at a time.
		if(m_dlg != null && m_dlg.isShown())
		{
			m_dlg.dismiss();
		}
		
		m_dlg = new CommonDialogs.ArraySelectionDialog(getContext(), R.array.entryvalues_gender, R.string.mapp_gender);
		
		m_dlg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Position 0 maps to male and every other position maps to female, and the shown
				// value is then replaced by the entry's text.
				if(pos == 0) // male
					setGender(GENDER_MALE);
				else
					setGender(GENDER_FEMALE);
				
				setValue(m_dlg.getDomainAt(pos));
				m_dlg.dismiss();
				m_dlg = null;
			}
		});

		m_dlg.show();
	}

	@Override
	public void handleClick() {
		super.handleClick();
		showGenderDialog();
	}

}
