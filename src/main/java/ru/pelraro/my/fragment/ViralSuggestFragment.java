/*
 * Shows people suggested by the server with a friend action on each, and guides the user on to the
 * address-book step or back to MainActivity. Friend requests go out one at a time: clicks are put
 * in mFriendQueue, only the head is in flight, each successful response removes it and sends the
 * next, and a failure drops the whole queue. The fragment is retained, so the suggestion list and
 * the queue outlive a configuration change, and onActivityCreated rebuilds the adapter from them
 * without asking the server again. Suggestions come from onRefresh, and the two dialogs (5 on
 * first creation, 6 from the Done menu item) are answered in onDialogButtonClick.
 */
package ru.pelraro.my.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.MyWorldResponseError;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import org.apache.http.client.HttpResponseException;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.activity.ViralFriendsActivity;
import ru.pelraro.my.adapter.PeopleAdapterAbs;
import ru.pelraro.my.adapter.PersonAdapter;
import ru.pelraro.my.fragment.dialog.AlertDialogFragment;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.FriendsAddResult;
import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.RequestType;
import ru.pelraro.my.util.ErrorHandler;

public class ViralSuggestFragment extends StatefulListFragment<ListView>
        implements AsyncRequestListener, AlertDialogFragment.AlertDialogFragmentClickListener, PeopleAdapterAbs.FriendshipListener<Person> {

    /**
     * When true in the arguments, neither the start dialog nor the Done menu is shown.
     */
    public static final String EXTRA_SHOW_FRIENDS_ONLY = "ViralSuggestFragment.OnlyFriends";
    protected PersonAdapter mAdapter;
    protected ErrorHandler mErrorHandler;

    /**
     * Replaced whole by each suggestion response; kept across view recreation because the instance
     * is retained.
     */
    protected List<Person> mSuggestedUsers = new ArrayList<Person>();
    /**
     * Pending friend requests in click order; the head is the one whose friendsAdd call is in
     * flight.
     */
    protected LinkedList<Person> mFriendQueue = new LinkedList<Person>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With a retained instance onCreate runs once, so the dialog below isn't shown again on
        // rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args == null || !args.getBoolean(EXTRA_SHOW_FRIENDS_ONLY))
            showNextStepDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fr_viral_suggest, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupListView();

        mErrorHandler = ErrorHandler.newInstanceForFragment(this);
        // Rebuilds the adapter after view recreation from data already loaded; on a first start
        // the list stays empty until onRefresh returns.
        if (!mSuggestedUsers.isEmpty())
            createAdapter();
    }

    @Override
    public void onRefresh(boolean isSwipe) {
        MyWorldServerManager.getInstance().viralGetSuggestions(this, 0);
    }

    @Override
    public void onDestroyView() {
        // The retained fragment outlives its views, so the adapter is taken off the old ListView
        // before it is destroyed.
        setListAdapter(null);
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Bundle args = getArguments();
        if (args == null || !args.getBoolean(EXTRA_SHOW_FRIENDS_ONLY))
            inflater.inflate(R.menu.ac_viral, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_done) return super.onOptionsItemSelected(item);
        // The negative button (yes) leads to MainActivity; the positive one just closes the
        // dialog.
        new AlertDialogFragment.Builder()
                .setId(6)
                .setMessage(R.string.viral_suggest_done_message)
                .setPositiveButton(R.string.viral_suggest_find_friends)
                .setNegativeButton(R.string.yes)
                .show(this);
        return true;
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> params) {
        if (!isAdded()) return;

        switch (type) {
            case GET_VIRAL_SUGGESTIONS:
                mSuggestedUsers = (List<Person>) result;
                createAdapter();
                break;
            case FRIENDS_ADD:
                // The response belongs to the head of the queue, so it is removed here and its
                // state is updated only when the server reports success.
                User user = mFriendQueue.poll();
                FriendsAddResult res = (FriendsAddResult) result;
                if (res.isSucceeded())
                    user.friendshipState = res.getAchievedFriendshipState();

                // The next person stays in the queue while its request is out; clicks on A, B, C
                // send A, then B after A's answer, then C.
                if (!mFriendQueue.isEmpty()) {
                    user = mFriendQueue.peek();
                    MyWorldServerManager.getInstance().friendsAdd(this, user.uid);
                }
                mAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception error, TreeMap<String, String> params) {
        if (!isAdded()) return;

        switch (type) {
            case GET_VIRAL_SUGGESTIONS:
                mErrorHandler.handleError(error);
                break;
            case FRIENDS_ADD:
                //forget all previous requests, if they failed
                mFriendQueue.clear();
                // Three HTTP status codes get their own message; any other code, and any error
                // that is not an HttpResponseException, goes to the ErrorHandler.
                if (error instanceof HttpResponseException) {
                    switch (((HttpResponseException) error).getStatusCode()) {
                        case MyWorldResponseError.RATE_LIMIT:
                            Toast.makeText(getActivity(), R.string.friend_request_rate_limit, Toast.LENGTH_LONG).show();
                            break;
                        case MyWorldResponseError.USER_IS_BANNED:
                            Toast.makeText(getActivity(), R.string.friend_request_banned, Toast.LENGTH_LONG).show();
                            break;
                        case 702:
                            Toast.makeText(getActivity(), R.string.friend_request_already_sent, Toast.LENGTH_LONG).show();
                            break;
                        default:
                            mErrorHandler.handleError(error);
                    }
                } else mErrorHandler.handleError(error);
                // The adapter can still be null if a failure comes before suggestions were loaded;
                // the redraw clears the in-progress state of the dropped queue.
                if (mAdapter != null)
                    mAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public void onDialogButtonClick(int id, int which) {
        switch (id) {
            case 5:
                //if OK is clicked - go to ViralFriendsActivity
                if (which == DialogInterface.BUTTON_POSITIVE)
                    showNextStep();
                break;
            case 6:
                //if clicking OK from "Done" door - redirect to MainActivity
                if (which == DialogInterface.BUTTON_NEGATIVE)
                    startActivity(new Intent(getActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
                break;
        }
    }

    @Override
    public void onFriendshipClick(Person person) {
        mFriendQueue.add(person);
        // A size of 1 means the queue was empty and nothing is in flight, so this request is sent
        // now; otherwise onRequestSuccess sends it in turn.
        if (mFriendQueue.size() == 1)
            MyWorldServerManager.getInstance().friendsAdd(this, person.uid);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean isFriendshipInProgress(Person person) {
        // Anyone still in the queue, sent or waiting, counts as in progress.
        return mFriendQueue.contains(person);
    }

    private void setupListView() {
        //Add "Get contacts from address book" button
        ListView l = getListView();
        View header = createHeader();
        // An override of createHeader that returns null leaves the list without a header.
        if (header != null)
            l.addHeaderView(header);
    }

    protected View createHeader() {
        //Add "Get contacts from address book" button
        View header = View.inflate(getActivity(), R.layout.header_viral_suggest, null);
        View btn = header.findViewById(R.id.addressbook_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNextStep();
            }
        });
        return header;
    }

    protected void createAdapter() {
        mAdapter = new PersonAdapter(false, this, mSuggestedUsers);
        setListAdapter(mAdapter);
    }

    /* Unused callbacks */
    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> params) {
    }

    private void showNextStepDialog() {
        new AlertDialogFragment.Builder()
                .setId(5)
                .setTitle(R.string.viral_suggest_dialog_title)
                .setMessage(R.string.viral_suggest_dialog_message)
                .setPositiveButton(R.string.fine)
                .setNegativeButton(R.string.not_now)
                .show(this);
    }

    private void showNextStep() {
        startActivity(new Intent(getActivity(), ViralFriendsActivity.class));
    }
}
