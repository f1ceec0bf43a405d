package ru.pelraro.my.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

import ru.pelraro.my.remote.model.SuggestItem;

/**
 * Drop-down of an AutoCompleteTextView with the server's suggestions (schools, faculties, jobs)
 * for the text typed. The item id is the suggestion's id on the server. The server has already
 * matched the suggestions to the text, so the adapter shows them all instead of filtering them
 * again by prefix.
 */
public class SuggestItemListAdapter extends ArrayAdapter<SuggestItem> {

    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.count = getCount();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            notifyDataSetChanged();
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((SuggestItem) resultValue).title;
        }
    };

    public SuggestItemListAdapter(Context context, List<SuggestItem> items) {
        super(context, android.R.layout.simple_dropdown_item_1line, items);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }
}
