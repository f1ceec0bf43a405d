/*
 * List preference whose dialog shows its entries through a DialogAdapter, with the current
 * language preselected from LocaleManager.
 */
package ru.pelraro.my.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.video.DialogAdapter;
import ru.pelraro.my.util.LocaleManager;

public class LanguageListPreference extends ListPreference {

	public LanguageListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LanguageListPreference(Context context) {
		super(context);
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		List<String> values = new ArrayList<String>();
		for(CharSequence value: getEntries()) {
			values.add(value.toString());
		}
		DialogAdapter adapter= new DialogAdapter(getContext(), R.layout.item_list_dialog, values);
		adapter.setSelection(LocaleManager.getLanguageIndex());
		// The preference itself handles item clicks, since ListPreference is a dialog click
		// listener; the base setup runs last on the same builder.
		builder.setAdapter(adapter, this);
		builder.setNegativeButton(R.string.cancel, null);
		super.onPrepareDialogBuilder(builder);
	}
}
