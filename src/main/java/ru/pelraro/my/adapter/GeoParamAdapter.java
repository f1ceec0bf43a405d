/*
 * Highlighting array adapter for GeoParam values, whose item id is each entry's string id read as
 * a number.
 */
package ru.pelraro.my.adapter;

import android.content.Context;

import java.util.List;

import ru.pelraro.my.remote.model.GeoParam;

public class GeoParamAdapter extends HighlightAdapter<GeoParam> {
  public GeoParamAdapter(Context context, int resource, GeoParam[] objects) {
    super(context, resource, objects);
  }

  public GeoParamAdapter(Context context, int resource, List<GeoParam> objects) {
    super(context, resource, objects);
  }

  public GeoParamAdapter(Context context, int resource) {
    super(context, resource);
  }

  @Override
  public long getItemId(int position) {
    return Long.parseLong(getItem(position).id);
  }
}
