/*
 * Lets the user pick one filter value, either a country, region or city from a searchable list or
 * an age from a fixed string array, and hands it back to the hosting activity as its result.
 * onCreateView reads the mode, the preselected geo param and the age index from the fragment
 * arguments. It sets up the search bar only for the geo modes, then calls loadData to fill the
 * list with an adapter suited to the mode. Typing narrows the geo adapter through onTextChanged. A
 * tap in onItemClick packs the choice and the mode into an Intent, sets RESULT_OK and finishes the
 * activity.
 */
package ru.pelraro.my.fragment.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.FilterPickActivity;
import ru.pelraro.my.adapter.FiltersAdapter;
import ru.pelraro.my.remote.model.GeoParam;
import ru.pelraro.my.ui.SearchBar;
import ru.pelraro.my.util.UIUtils;

public class FilterPickFragment extends Fragment implements AdapterView.OnItemClickListener, TextWatcher, TextView.OnEditorActionListener {

    private static final String GEOPARAMS_ALL = "GeoparamsAll";

    private static final String GEOPARAMS_TOP = "GeoparamsTop";

    private static final String SELECTED = "Selected";

    private static final String AGE = "Age";

    private ListView mListView;
    private SearchBar mSearchBar;

    private int mMode = 0;
    private int mSelectedAgeIndex;
    private FiltersAdapter mAdapter;

    private GeoParam mSelectedGeoParam;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fr_filter_pick, container, false);

        mSearchBar = (SearchBar) root.findViewById(R.id.search_bar);

        mListView = (ListView) root.findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);

        Bundle args = getArguments();
        // Arguments are required here: if the fragment was created without them, getArguments
        // returns null and this line throws.
        mMode = args.getInt("FilterPickActivity.Mode");

        // Age mode hides the bar and registers no listeners, so the text and editor callbacks can
        // only fire in geo modes, where loadData creates mAdapter.
        if (mMode == FilterPickActivity.Mode.AGE) {
            mSearchBar.setVisibility(View.GONE);
        } else {
            mSearchBar.setTextWatcher(this);
            mSearchBar.setOnResetClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSearchBar.setText("");
                    UIUtils.hideKeyboard(mSearchBar);
                    // mAdapter is assigned only in loadData's geo branch, so this guards against a
                    // reset click arriving before or without it.
                    if (mAdapter != null) {
                        mAdapter.filter("");
                    }
                }
            });

            mSearchBar.setOnEditorActionListener(this);
        }

        //set search hint depending on mode
        switch (mMode) {
            case FilterPickActivity.Mode.COUNTRY:
                mSearchBar.setSearchHint(R.string.field_country_search_hint);
                break;
            case FilterPickActivity.Mode.REGION:
                mSearchBar.setSearchHint(R.string.field_region_search_hint);
                break;
            case FilterPickActivity.Mode.CITY:
                mSearchBar.setSearchHint(R.string.field_city_search_hint);
                break;
        }

        // Read before loadData, because loadData uses it to mark the preselected row.
        mSelectedGeoParam = (GeoParam) args.getParcelable("Geoparam");
        mSelectedAgeIndex = args.getInt("AgeIndex");
        loadData();
        return root;
    }

    private void loadData() {

        switch (mMode) {

            case FilterPickActivity.Mode.COUNTRY:
            case FilterPickActivity.Mode.REGION:
            case FilterPickActivity.Mode.CITY:

                ArrayList<GeoParam> allItems = getArguments().getParcelableArrayList(GEOPARAMS_ALL);
                ArrayList<GeoParam> topItems = getArguments().getParcelableArrayList(GEOPARAMS_TOP);

                mAdapter = new FiltersAdapter(getActivity());
                // The adapter is attached before it is filled, so notifyDataSetChanged below is
                // what makes the list redraw once the all, top and selected data are all set.
                mListView.setAdapter(mAdapter);

                mAdapter.setAllItems(allItems);
                mAdapter.setTopItems(topItems);

                if (mSelectedGeoParam != null) {
                    // Selection is matched by id, so the row is marked even if the parcelled
                    // object is a separate instance from the list entry.
                    mAdapter.setSelectedItem(mSelectedGeoParam.id);
                }

                mAdapter.notifyDataSetChanged();
                break;
            case FilterPickActivity.Mode.AGE:

                ArrayList<String> items = new ArrayList<>();
                String[] ages = getResources().getStringArray(R.array.ages);


                // Rows map one to one onto R.array.ages, so the tapped position equals the array
                // index that onItemClick returns as AgeIndex.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.item_geo, R.id.tv__title, ages);
                mListView.setAdapter(adapter);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Intent intent = new Intent();

        switch (mMode) {
            case FilterPickActivity.Mode.COUNTRY:
            case FilterPickActivity.Mode.REGION:
            case FilterPickActivity.Mode.CITY:

                // Taking the item from parent rather than by index into the full list means a tap
                // on a filtered view returns the row actually shown at that position.
                GeoParam selectedItem = (GeoParam) parent.getItemAtPosition(position);
                intent.putExtra("Geoparam", selectedItem);
                break;
            case FilterPickActivity.Mode.AGE:
                intent.putExtra("AgeIndex", position);
                break;
        }

        // The mode is echoed back so the caller knows which field the result belongs to, for
        // example a CITY pick returns that mode plus the chosen Geoparam.
        intent.putExtra("FilterPickActivity.Mode", mMode);

        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each change refilters with the whole current text, not just the edited span; mAdapter is
        // set because this watcher exists only in geo modes.
        mAdapter.filter(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A null event, as sent for soft keyboard actions, counts as a submit, and the null test
        // comes first so event is only read when present. Filtering already happened while typing,
        // so submitting just hides the keyboard and returns true to consume the action.
        if (event == null
                || actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
                || (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            // hide virtual keyboard
            mSearchBar.hideKeyboard();
            return true;
        }
        return false;
    }
}
