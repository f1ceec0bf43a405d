/*
 * Lets the user pick interest categories, either as a welcome screen or, when PARAM_SETTINGS is
 * true, as a settings page. Categories come from saved state or, if none are held, from a Volley
 * request whose response is preselected from the ids stored in PrefUtils. setupList then adds a
 * header, binds a WelcomeAdapter and enables the begin button, which is disabled until then. The
 * select-all menu item toggles every category, and its icon tracks whether all are selected. The
 * begin button saves the selected ids, then either finishes the activity with RESULT_OK or, in
 * settings mode, shows UnregFeedFragment.
 */
package ru.pelraro.my.fragment.unreg;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.adapter.WelcomeAdapter;
import ru.pelraro.my.fragment.BaseListFragment;
import ru.pelraro.my.fragment.UnregFeedFragment;
import ru.pelraro.my.remote.impl.MyWorldResponseParserImpl;
import ru.pelraro.my.remote.model.Category;
import ru.pelraro.my.remote.volley.ApiRequest;
import ru.pelraro.my.remote.volley.VolleySingleton;
import ru.pelraro.my.util.ErrorHandler;
import ru.pelraro.my.util.PrefUtils;

public class WelcomeFragment extends BaseListFragment {
    private ErrorHandler mErrorHandler;
    private View emptyView;
    private MenuItem mSelectAllMenuItem;
    public static final String PARAM_SETTINGS = "param_settings";
    /**
     * True when opened with PARAM_SETTINGS; it changes the button text, the action bar title and
     * what happens after saving.
     */
    private boolean isSettings;
    private WelcomeAdapter mAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            isSettings = getArguments().getBoolean(PARAM_SETTINGS, false);
        }
        if (savedInstanceState != null) {
            // A restored list lets onViewCreated skip the network request.
            mCategories = savedInstanceState.getParcelableArrayList(STATE_CATEGORIES);
        }
        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        setHasOptionsMenu(true);

    }

    private Button mBeginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fr_welcome, container, false);
        emptyView = contentView.findViewById(R.id.progress_bar);
        mBeginButton = (Button) contentView.findViewById(R.id.begin_button);
        ActionBar actionBar = getActivity().getActionBar();
        if (isSettings) {
            mBeginButton.setText(R.string.unreg_categories_settings_save);
            actionBar.setTitle(R.string.unreg_your_interests);
        } else {
            mBeginButton.setText(R.string.unreg_categories_start_explore_btn);
            actionBar.setTitle(R.string.unreg_welcome);
        }
        mBeginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the ids of checked categories, which is an empty list when nothing is
                // checked.
                PrefUtils.saveCategories(getSelectedCategoriesIds());
                if (!isSettings) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                } else {
                    MainActivity.showFragment(getActivity(), UnregFeedFragment.class.getName(), null);
                }
            }
        });
        // Stays disabled until setupList has bound categories, because the click handler iterates
        // mCategories.
        mBeginButton.setEnabled(false);
        return contentView;
    }

    private static final String STATE_CATEGORIES = "state_categories";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the categories with their selection flags so checks survive recreation; the value
        // is null if the request has not delivered yet.
        outState.putParcelableArrayList(STATE_CATEGORIES, (ArrayList<Category>) mCategories);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setEmptyView(emptyView); 
        // An empty restored list is treated like a missing one and triggers a fresh request.
        if (mCategories == null || mCategories.isEmpty()) {
            VolleySingleton.getRequestQueue().add(new GetCategoriesRequest());
        } else {
            setupList();
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fr_welcome, menu);
        mSelectAllMenuItem = menu.findItem(R.id.select_all);
        // The menu can be created before categories arrive; setupList calls updateMenuItems again
        // once they do.
        if (mCategories != null) {
            updateMenuItems();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.select_all) {
            if (mCategories != null) {
            	// If every category is selected the toggle clears all of them, otherwise it
            	// selects all; with 3 of 5 checked, all 5 become checked.
            	boolean check = !isEverythingSelected();
            	for (Category category : mCategories) {
					category.setSelected(check);
				}
            	mAdapter.notifyDataSetChanged();
                updateMenuItems();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	// List positions include the header added in setupList, so the header count is subtracted;
    	// a tap on the header gives -1 and is ignored.
    	position -= getListView().getHeaderViewsCount();
    	if(position >= 0 && position < mCategories.size()) {
	    	mAdapter.changeCheckedState(position);
    	}
    }

    private List<Category> mCategories;

    private ArrayList<Integer> getSelectedCategoriesIds() {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (Category c : mCategories) {
            if (c.isSelected()) {
                result.add(c.getId());
            }
        }
        return result;
    }

    private void setupList() {
        emptyView.setVisibility(View.GONE);
        // The header is added before setListAdapter so the list's positions account for it.
        View view = View.inflate(getActivity(), R.layout.header_welcome, null);
        ListView listView = getListView();
        listView.addHeaderView(view);
        WelcomeAdapter adapter = new WelcomeAdapter(getActivity(), mCategories);
        // The adapter runs this after a category's check changes, which keeps the select-all icon
        // in step.
        adapter.setOnItemCheckedChangeListener(new Runnable() {
            @Override
            public void run() {
            	updateMenuItems();
            }
        });
        setListAdapter(adapter);
        updateMenuItems();
        mAdapter = adapter;
		mBeginButton.setEnabled(true);
    }
    
    private boolean isEverythingSelected() {
   	 	// Starts true and is ANDed with each flag, so one unchecked category makes it false and an
   	 	// empty list gives true.
   	 	boolean check = true;
        for (Category c : mCategories) {
            check &= c.isSelected();
        }
        return check;
   }
    
   private void updateMenuItems() {
	   if (mSelectAllMenuItem != null) {
           if (isEverythingSelected()) {
               mSelectAllMenuItem.setIcon(R.drawable.ic_ab_select_all_selected);
           } else {
               mSelectAllMenuItem.setIcon(R.drawable.ic_ab_select_all_normal);
           }
       }
   }

/**
 * GET request to the "groups.category" method with no extra parameters; MyWorldResponseParserImpl
 * parses the JSON into categories.
 */
private class GetCategoriesRequest extends ApiRequest<List<Category>> {
		
		public GetCategoriesRequest() {
			super(Request.Method.GET, "groups.category", null, null);
		}

		@Override
		protected List<Category> parseJson(String json) throws JSONException {
			return new MyWorldResponseParserImpl().parseCategories(json);
		}

		@Override
		protected void deliverResponse(List<Category> response, boolean fromCache) {
			// The response can arrive after the fragment is detached, and is then dropped.
			if(isAdded()) {
				// Preselect the categories saved earlier
				ArrayList<Integer> categoriesIds = PrefUtils.getCategories();
				// Only saved ids mark categories as selected; other categories keep the selection
				// the parser gave them.
				if (!categoriesIds.isEmpty()) {
		            for (Category c : response) {
		                if (categoriesIds.contains(c.getId())) {
		                    c.setSelected(true);
		                }
		            }
		        }
		
		        mCategories = response;
		        setupList();
			}
		}
		
		@Override
		public void deliverError(VolleyError error) {
			super.deliverError(error);
			// Hides the progress view, which leaves the list empty and the begin button disabled,
			// then passes the message to the error handler.
			if(isAdded()) {
				emptyView.setVisibility(View.GONE);
				mErrorHandler.handleError(error.getMessage());
			}
		}
	}
}
