/*
 * Shows viral friend suggestions with no options menu and no list header, and opens a person's
 * profile on tap. When a suggestions request finishes with nothing to show, it clears the data and
 * inserts a non-selectable "no suggestions" header into the list.
 */
package ru.pelraro.my.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.request.RequestType;

public class ExtendedSearchSuggestFragment extends ViralSuggestFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the options menu that the parent fragment may provide.
        setHasOptionsMenu(false);
    }

    @Override
    public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Null items are ignored, so a tap on a row with no person opens nothing.
        final Person user = mAdapter.getItem(position);
        if (user != null) {
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("user_id", user.uid);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> params) {
        super.onRequestSuccess(type, result, params);
        if (type == RequestType.GET_VIRAL_SUGGESTIONS) {
            if (mAdapter == null || mAdapter.isEmpty()) {
                setListEmpty();
            }
        }
    }

    private void setListEmpty() {
        // The header is added only when no view with id header_empty is in the list, so repeated
        // empty results do not stack headers. The adapter is detached before addHeaderView and
        // attached again afterwards so that the ListView wraps it with the new header.
        if (getListView().findViewById(R.id.header_empty) == null) {
            getListView().setAdapter(null);
            View empty = View.inflate(getActivity(), R.layout.header_no_viral_suggestions, null);
            getListView().addHeaderView(empty, null, false);
            mSuggestedUsers.clear();
            getListView().setAdapter(mAdapter);
        }
    }

    @Override
    protected View createHeader() {
        // no header for this list
        return null;
    }
}
