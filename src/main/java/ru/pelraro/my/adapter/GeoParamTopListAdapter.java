/*
 * Shows a short top list of GeoParam values until the user types, then filters the full list by
 * word prefix. GeoFilter builds the matches in performFiltering, and publishResults swaps them
 * into the adapter's own list and notifies.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.my.remote.model.GeoParam;

public class GeoParamTopListAdapter extends HighlightAdapter<GeoParam> {
  private List<GeoParam> mTopObjects;
  private List<GeoParam> mAllObjects;
  
  public GeoParamTopListAdapter(Context context, int resource, List<GeoParam> topObjects, List<GeoParam> allObjects) {
    // ArrayAdapter works on the list it is given, so a copy is passed. The clear() in
    // publishResults then empties only the copy and leaves mTopObjects intact for later empty
    // queries.
    super(context, resource, new ArrayList<GeoParam>(topObjects));
    // Automatic notification is turned off, and publishResults notifies itself once the list is
    // refilled.
    setNotifyOnChange(false);
    mTopObjects = topObjects;
    mAllObjects = allObjects;
  }

  @Override
  public long getItemId(int position) {
    return Long.parseLong(getItem(position).id);
  }

  @Override
  public Filter getFilter() {
    return new GeoFilter();
  }

  private class GeoFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
      FilterResults results = new FilterResults();
      // An empty or null query brings back the top list instead of matching everything.
      if (TextUtils.isEmpty(constraint)) {
        results.count = mTopObjects.size();
        results.values = mTopObjects;
      } else {
        // Matching ignores case. For example, a param whose text is "San Jose" matches "sa" at the
        // start and "jo" through its second word. The break adds each param at most once.
        String pattern = constraint.toString().toLowerCase();
        List<GeoParam> allObjects = mAllObjects;
        final int total = allObjects.size();
        ArrayList<GeoParam> objects = new ArrayList<GeoParam>();
        for (int i = 0; i < total; ++i) {
          GeoParam param = allObjects.get(i);
          String value = param.toString().toLowerCase();
          if (value.startsWith(pattern)) {
            objects.add(param);
          } else {
            String[] words = value.split(" ");
            for (String word : words) {
              if (word.startsWith(pattern)) {
                objects.add(param);
                break;
              }
            }
          }
        }
        results.count = objects.size();
        results.values = objects;
      }
      return results;
    }

    @Override
    protected void publishResults(CharSequence pattern, FilterResults results) {
      GeoParamTopListAdapter.this.clear();
      // addAll exists only from Honeycomb on, so older systems add the items one at a time.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        GeoParamTopListAdapter.this.addAll((List<GeoParam>) results.values);
      } else {
        List<GeoParam> objects = (List<GeoParam>) results.values;
        for (GeoParam o : objects) {
          GeoParamTopListAdapter.this.add(o);
        }
      }
      // An empty result invalidates the list instead of just refreshing it.
      if (results.count > 0) {
        GeoParamTopListAdapter.this.notifyDataSetChanged();
      } else {
        GeoParamTopListAdapter.this.notifyDataSetInvalidated();
      }
    }
  }
}
