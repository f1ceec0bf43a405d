/*
 * Runs a video-clip search screen: a grid of results plus a filter bar with "new" and "HD"
 * checkboxes and a duration picker. The query and current filters go to
 * MyWorldServerManager.videoSearch, and the answer comes back through onRequestSuccess or
 * onRequestFailure. A refresh replaces the result list and an append adds to it. After each
 * successful request its query and filters are recorded, and onRefresh skips the request when
 * nothing differs from that record. Current filters, the record and the changed flag are written
 * to the saved-instance Bundle and read back in onCreate and onCreateView, and hiding the screen
 * resets all filters.
 */
package ru.pelraro.my.fragment.video;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.video.VideoPlayerActivity;
import ru.pelraro.my.adapter.video.VideoSearchAdapter;
import ru.pelraro.my.fragment.BaseSearchFragment;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.VideoClip;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.remote.util.PaginationResponse;
import ru.pelraro.my.util.Constants.UrlParams;
import ru.pelraro.my.util.Constants.UrlParams.VideoDuration;
import ru.pelraro.my.util.UIUtils;
import ru.pelraro.my.util.data.Sync;

@SuppressWarnings("unused")
public class VideoSearchFragment extends BaseSearchFragment<GridView, VideoClip> implements AsyncRequestListener,
    CompoundButton.OnCheckedChangeListener, View.OnClickListener, AlertDialogFragment.AlertDialogFragmentClickListener {

  /**
   * Bundle keys: the first three hold the current filters, the LAST ones hold the filters of the
   * last successful request, and the final one holds mIsSearchParamsChanged.
   */
  private static final String STATE_LENGTH = "VideoSearch. Length";
  private static final String STATE_NEW = "VideoSearch. New";
  private static final String STATE_HD = "VideoSearch. IsHd";
  private static final String STATE_LAST_LENGTH = "VideoSearch. LastLength";
  private static final String STATE_LAST_NEW = "VideoSearch. LastNew";
  private static final String STATE_LAST_HD = "VideoSearch. LastHd";
  private static final String STATE_SEARCH_PARAMS_CHANGED = "VideoSearch. IsSearchParamsChanged";

  // indexes of options in R.array.video_length_options
  private static final int LONG_INDEX = 0;
  private static final int AVERAGE_INDEX = 1;
  private static final int SHORT_INDEX = 2;
  private static final int ANY_INDEX = 3;


  private VideoSearchAdapter mAdapter;
  private View mFilterContainer;
  private CheckBox mChbNew;
  private TextView mTvDuration;
  private CheckBox mChbIsHd;


  /**
   * Set by any filter change and cleared only by resetFilters; isSearchParamsEmpty reports its
   * negation to the base class.
   */
  private boolean mIsSearchParamsChanged;


  /**
   * Filters of the last successful request; null means there is no record, which makes
   * isSearchParamsChanged return true.
   */
  private SearchParams mLastSuccessfulParams;

  /**
   * Current filter values, sent with every refresh and append request.
   */
  private VideoDuration mDuration;
  private boolean mIsHd;
  private boolean mShowNew;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Runs before onCreateView, so the record of the last successful search exists before any view
    // is built.
    restoreLastSuccessfulParams(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      mDuration = UrlParams.VideoDuration.getEnum(savedInstanceState.getString(STATE_LENGTH));
      mShowNew = savedInstanceState.getBoolean(STATE_NEW);
      mIsHd = savedInstanceState.getBoolean(STATE_HD);
    }
    // Falls back to None when there was no saved state or the saved string gave no enum value, so
    // updateViews and onSaveInstanceState can rely on a non-null duration.
    if(mDuration == null){
      mDuration = UrlParams.VideoDuration.None;
    }
    return inflater.inflate(R.layout.fr_video_search, container, false);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    initViews(view);
    // Checkboxes are set from the restored state before their listeners are attached, so restoring
    // does not count as a filter change.
    updateViews();
    mChbNew.setOnCheckedChangeListener(this);
    mChbIsHd.setOnCheckedChangeListener(this);
    view.findViewById(R.id.tv__video_length).setOnClickListener(this);
    view.findViewById(R.id.iv__video_length).setOnClickListener(this);
    setSearchHint(R.string.video_search_hint);
    setEmptyText(R.string.video_search_empty_text);
  }

  @Override
  protected void initViews(View view) {
    super.initViews(view);
    mFilterContainer = view.findViewById(R.id.ll_options);
    mChbNew = (CheckBox) view.findViewById(R.id.chb__new);
    mTvDuration = (TextView) view.findViewById(R.id.tv__video_length);
    mChbIsHd = (CheckBox) view.findViewById(R.id.chb__is_hd);
  }

  private void updateViews() {
    mChbNew.setChecked(mShowNew);
    mChbIsHd.setChecked(mIsHd);
    // mDuration must be non-null here; onCreateView, onDialogButtonClick and resetFilters only
    // assign non-null values.
    switch (mDuration) {
      case Long:
        mTvDuration.setText(R.string.video_long);
        break;
      case Medium:
        mTvDuration.setText(R.string.video_average);
        break;
      case Short:
        mTvDuration.setText(R.string.video_short);
        break;
      /** NONE */
      default:
        mTvDuration.setText(R.string.video_any_length);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    if (null != mFoundItems) {
      // The adapter is redrawn only when Sync.updateVideos reports that it changed something in
      // the found list.
      if (Sync.updateVideos(mFoundItems)) {
        mAdapter.notifyDataSetChanged();
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString(STATE_LENGTH, mDuration.getDuration());
    outState.putBoolean(STATE_NEW, mShowNew);
    outState.putBoolean(STATE_HD, mIsHd);
    // Without an adapter wrapper there is nothing to append to, so false is stored.
    if (getAdapterWrapper() != null) {
      outState.putBoolean("SearchFragment.Appending", getAdapterWrapper().isAppendingEnabled());
    } else {
      outState.putBoolean("SearchFragment.Appending", false);
    }
    saveStateOfLastParams(outState);
  }

  @Override
  protected void showFragment() {
    super.showFragment();
    mFilterContainer.setVisibility(View.VISIBLE);
    mFilterContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_down));
    // Showing the screen counts as an unchanged-parameters event for the base class.
    onSearchParamsChanged(false);
    UIUtils.hideKeyboard(getActivity());
  }

  @Override
  protected void hideFragment() {
    super.hideFragment();
    Animation slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_up);
    mFilterContainer.startAnimation(slideOutAnimation);
    mFilterContainer.setVisibility(View.GONE);
    // Paging stops and the filters return to defaults, so the next show starts from a clean state.
    if (getAdapterWrapper() != null) {
      getAdapterWrapper().setAppendingEnabled(false);
    }
    resetFilters();
  }


  @Override
  protected void restoreInstanceStateVisibility(int visibility) {
    super.restoreInstanceStateVisibility(visibility);
    switch (visibility) {
      // The filter bar is visible while there are results or an empty result, and gone while the
      // search is hidden.
      case SEARCH_STATE_EMPTY:
      case SEARCH_STATE_RESULTS:
        mFilterContainer.setVisibility(View.VISIBLE);
        break;
      case SEARCH_STATE_INVISIBLE:
        mFilterContainer.setVisibility(View.GONE);
        break;
      default:
    }
  }

  @Override
  public void onRefresh(boolean calledByOwner) {
    if (null != mSearchTask) {
      // Any pending request is cancelled first, so a stale page cannot arrive after the new search
      // starts.
      mSearchTask.cancel(false);
    }

    // skip the request if nothing changed since the last successful search
    if (getInstanceStateVisibility() != SEARCH_STATE_INVISIBLE && isSearchParamsChanged()) {
      // A fresh search always starts at offset 0; "new" maps to sorting by creation date and
      // otherwise no sort is sent.
      mSearchTask = MyWorldServerManager.getInstance().videoSearch(this,
          getQuery(),
          DOWNLOAD_LIMIT,
          0,
          mDuration,
          mShowNew ? UrlParams.VideoSort.CreationDate : UrlParams.VideoSort.None,
          false,
          mIsHd);
    }
  }

  @Override
  public void onAppend(ListAdapter adapter) {
    // Starts the next page only when no request is in flight, using the offset returned by the
    // last response.
    if (null == mSearchTask) {
      mSearchTask = MyWorldServerManager.getInstance().videoSearch(this,
          getQuery(),
          DOWNLOAD_LIMIT,
          mSearchOffset,
          mDuration,
          mShowNew ? UrlParams.VideoSort.CreationDate : UrlParams.VideoSort.None,
          false,
          mIsHd);
    }
  }

  @Override
  public void onListItemClick(AdapterView<?> l, View v, int position, long id) {
    // Grid positions are used directly as indexes into mFoundItems, which backs the adapter.
    VideoClip clip = mFoundItems.get(position);
    Intent showCommentsIntent = new Intent(getActivity(), VideoPlayerActivity.class);
    showCommentsIntent.putExtra("video_clip", clip);
    startActivity(showCommentsIntent);
  }

  //----------------------AsyncRequestListener----------------------

  @Override
  public void onRequestSuccess(RequestType requestType, Object response, TreeMap<String, String> requestArgs) {
    // Responses that arrive after the fragment is detached are ignored.
    if (!isAdded()) {
      return;
    }

    switch (requestType) {

      case VIDEO_SEARCH:
        PaginationResponse paginationResponse = (PaginationResponse) response;
        // The server's offset becomes the start point for the next onAppend.
        mSearchOffset = paginationResponse.offset;

        // A refresh replaces the list and rebuilds the adapter, then stores the query and filters
        // as the new baseline.
        if (isRefreshRequest(requestArgs)) {
          mFoundItems = (ArrayList) paginationResponse.data;

          initAdapter();

          mLastSuccessfulQuery = requestArgs.get("query");
          saveSuccessfulParams(requestArgs);
        } else if (null != mFoundItems) {
          mFoundItems.addAll((Collection) paginationResponse.data);
          mAdapter.notifyDataSetChanged();
          saveSuccessfulParams(requestArgs);
        }

        // Check available appending
        if ((paginationResponse.totalCount > paginationResponse.offset)
            && (mFoundItems != null && !mFoundItems.isEmpty())) {
          getAdapterWrapper().setAppendingEnabled(true);
        } else {
          getAdapterWrapper().setAppendingEnabled(false);
        }

        // Clearing the task lets onAppend start the next page.
        mSearchTask = null;
        break;
    }
  }

  @Override
  public void onRequestFailure(RequestType requestType, Exception exception, TreeMap<String, String> requestArgs) {
    if (!isAdded()) {
      return;
    }

    switch (requestType) {
      case VIDEO_SEARCH:
        // The error is reported, the task slot is freed and the empty state is shown.
        mErrorHandler.handleError(exception, true);
        mSearchTask = null;
        restoreInstanceStateVisibility(SEARCH_STATE_EMPTY);
        break;
    }
  }

  @Override
  public void onDataObtainedFromCache(RequestType requestType, Object response, TreeMap<String, String> requestArgs) {
  }


  //----------------------ListFragment----------------------

  @Override
  protected void initAdapter() {
    // The adapter wraps mFoundItems itself, so the later addAll plus notifyDataSetChanged shows
    // appended pages.
    setListAdapter(mAdapter = new VideoSearchAdapter(getActivity(), 0, mFoundItems));
  }

  //---------------------------------------------------------------


  @Override
  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Only the "new" and "HD" checkboxes have this listener, so any id other than chb__new means
    // HD.
    if (buttonView.getId() == R.id.chb__new) {
      mShowNew = isChecked;
    } else {
      mIsHd = isChecked;
    }
    // Any checkbox change invalidates the last successful baseline; the keyboard is hidden so the
    // grid is visible.
    notifySearchParamsChanged();
    if (mSearchView != null) {
      mSearchView.clearFocus();
      UIUtils.hideKeyboard(mSearchView);
    }
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.iv__video_length:
      case R.id.tv__video_length:
        onVideoLengthClicked();
        break;
    }
  }

  public void onVideoLengthClicked() {
    String[] items = getResources().getStringArray(R.array.video_length_options);
    // Maps the current duration to its position in R.array.video_length_options so the dialog
    // preselects it; default shares the Long branch, so any unlisted value preselects LONG_INDEX.
    int selectedIndex = ANY_INDEX;
    switch (mDuration) {
      case Long:
      default:
        selectedIndex = LONG_INDEX;
        break;
      case Medium:
        selectedIndex = AVERAGE_INDEX;
        break;
      case Short:
        selectedIndex = SHORT_INDEX;
        break;
      case None:
        selectedIndex = ANY_INDEX;
        break;
    }
    new AlertDialogFragment.Builder().setItems(items).setSelectedItem(selectedIndex).show(this);
  }

  @Override
  public void onDialogButtonClick(int dialog, int which) {
    // which is the chosen index in R.array.video_length_options; an index outside the four known
    // ones leaves mDuration unchanged.
    switch (which) {
      case LONG_INDEX:
        mDuration = UrlParams.VideoDuration.Long;
        break;
      case AVERAGE_INDEX:
        mDuration = UrlParams.VideoDuration.Medium;
        break;
      case SHORT_INDEX:
        mDuration = UrlParams.VideoDuration.Short;
        break;
      case ANY_INDEX:
        mDuration = UrlParams.VideoDuration.None;
        break;
    }
    updateViews();
    notifySearchParamsChanged();
    mSearchView.clearFocus();
    UIUtils.hideKeyboard(mSearchView);
  }

  @Override
  protected boolean isSearchParamsEmpty() {
    // The base class treats the search as having no parameters until some filter has been changed
    // since the last reset.
    return !mIsSearchParamsChanged;
  }

  private void resetFilters() {
    mIsSearchParamsChanged = false;
    mIsHd = false;
    mShowNew = false;
    mDuration = UrlParams.VideoDuration.None;

    // changing filters should not invoke searching
    mChbIsHd.setOnCheckedChangeListener(null);
    mChbNew.setOnCheckedChangeListener(null);
    updateViews();
    // Listeners are reattached after the checkboxes are reset, so later user changes are tracked
    // again.
    mChbIsHd.setOnCheckedChangeListener(this);
    mChbNew.setOnCheckedChangeListener(this);

    onSearchParamsChanged(true);
    // Makes the baseline the default filters: not new and not HD. A duration already in the record
    // is kept, and only a missing one becomes None.
    saveSuccessfulParams(null);
  }

  private void notifySearchParamsChanged() {
    mIsSearchParamsChanged = true;
    // Dropping the record and emptying the query baseline forces the next refresh to send a
    // request.
    mLastSuccessfulParams = null;// params have been changed - need to save new successful params
    mLastSuccessfulQuery = "";
    onSearchParamsChanged(false);
  }

  private boolean isSearchParamsChanged() {
    // Any query text that differs from the last successful one counts as a change. When both are
    // empty, the filter comparison below decides.
    if (mSearchView.getQuery() != null && !mSearchView.getQuery().equals(mLastSuccessfulQuery)) {//check query
      return true;
    }
    if (mLastSuccessfulParams == null) {
      return true;
    }
    return mLastSuccessfulParams.isHD != mIsHd//check is it hd
        || mLastSuccessfulParams.isNew != mShowNew//check is it new
        || mLastSuccessfulParams.duration != mDuration;//check duration
  }

  /**
   * Rebuilds the record from the request arguments. For example, sort_at equal to the CreationDate
   * sort value and hd_exists "1" give isNew true and isHD true. An absent or empty duration keeps
   * the previous one, or None if there was none.
   */
  private void saveSuccessfulParams(Map<String, String> requestArgs) {
    if (mLastSuccessfulParams == null) {
      mLastSuccessfulParams = new SearchParams();
    }
    String sort = null;
    String hd = null;
    String duration = null;
    if (requestArgs != null) {
      sort = requestArgs.get("sort_at");
      hd = requestArgs.get("hd_exists");
      duration = requestArgs.get("duration");
    }
    if (UrlParams.VideoSort.CreationDate.getSort().equals(sort)) {
      mLastSuccessfulParams.isNew = true;
    } else {
      mLastSuccessfulParams.isNew = false;
    }

    if ("1".equals(hd)) {
      mLastSuccessfulParams.isHD = true;
    } else {
      mLastSuccessfulParams.isHD = false;
    }

    if (!TextUtils.isEmpty(duration)) {
      mLastSuccessfulParams.duration = UrlParams.VideoDuration.getEnum(duration);
    }

    if (mLastSuccessfulParams.duration == null) {
      mLastSuccessfulParams.duration = UrlParams.VideoDuration.None;
    }
  }

  private void restoreLastSuccessfulParams(Bundle savedState) {
    // Without saved state nothing is restored, and the record stays null until the first
    // successful search.
    if (savedState != null) {
      mIsSearchParamsChanged = savedState.getBoolean(STATE_SEARCH_PARAMS_CHANGED, false);
      String duration = savedState.getString(STATE_LAST_LENGTH, null);
      if (duration != null) {
        mLastSuccessfulParams = new SearchParams();
        mLastSuccessfulParams.duration = UrlParams.VideoDuration.getEnum(duration);
        mLastSuccessfulParams.isNew = savedState.getBoolean(STATE_LAST_NEW);
        mLastSuccessfulParams.isHD = savedState.getBoolean(STATE_LAST_HD);
      } else {
        // No saved duration means no record was written, so a default record is created instead.
        saveSuccessfulParams(null);
      }
    }
  }

  /**
   * The record's duration is never null here, because saveSuccessfulParams sets None when it would
   * be null.
   */
  private void saveStateOfLastParams(Bundle state) {
    if (mLastSuccessfulParams != null) {
      state.putBoolean(STATE_LAST_NEW, mLastSuccessfulParams.isNew);
      state.putBoolean(STATE_LAST_HD, mLastSuccessfulParams.isHD);
      state.putString(STATE_LAST_LENGTH, mLastSuccessfulParams.duration.getDuration());
    }
    state.putBoolean(STATE_SEARCH_PARAMS_CHANGED, mIsSearchParamsChanged);
  }

  /**
   * Filter values of the last successful request, compared field by field with the current
   * filters.
   */
  public static class SearchParams {
    public boolean isNew;
    public boolean isHD;
    public VideoDuration duration;
  }
}
