/*
 * String list adapter that marks one row with a selection drawable to the right of its text.
 * setSelection records the row and getSelectedFilter returns it. Until setSelection is called, the
 * field's default of 0 marks the first row.
 */
package ru.pelraro.my.adapter.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;

public class DialogAdapter extends ArrayAdapter<String> {

	private int mSelectedPosition;
	
	public DialogAdapter(Context context, int textViewResourceId,
			List<String> objects) {
		super(context, textViewResourceId, objects);
	}

	public void setSelection(int position){
		mSelectedPosition = position;
	}
	
	public int getSelectedFilter(){
		return mSelectedPosition;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The cast requires the root of the layout given to the constructor to be a TextView.
		TextView view = (TextView) super.getView(position, convertView, parent);
		
		if (position == mSelectedPosition){
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_filter_selected, 0);
		} else {
			// Clearing the drawable removes the mark from a recycled view that showed the selected
			// row before.
			view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		
		return view;
	}
	
}
