/*
 * Shows a list of users who liked a thread, starting from the "likes" argument and loading more
 * through an endless adapter wrapper. When the wrapper asks for more, onAppend requests up to 20
 * users through likesShow, using the current list size as the offset. Results are added to the
 * same list the adapter shows; an empty page or a failure turns further loading off for good.
 * mIsAppending keeps requests from overlapping, and a request still pending is cancelled when the
 * view is destroyed. Tapping a user opens their profile, and tapping the R.id.parent view closes
 * the dialog.
 */
package ru.pelraro.my.fragment.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.BaseEndlessAdapterWrapper;
import ru.pelraro.my.adapter.EndlessAdapterWrapper;
import ru.pelraro.my.adapter.LikesAdapter;
import ru.pelraro.my.remote.impl.MyWorldServerManager;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.request.AsyncRequestTask;
import ru.pelraro.my.remote.request.RequestType;

public class LikesDialog extends DialogFragment implements BaseEndlessAdapterWrapper.OnAppendListener, AsyncRequestListener,
        AdapterView.OnItemClickListener {
    private static final int LIKES_LIMIT = 20;
    private EndlessAdapterWrapper mAdapterWrapper;
    private ListView mListView;
    private LikesAdapter mAdapter;
    private List<User> mLikes;
    /**
     * True from the moment a page request is sent until either callback runs, so repeated onAppend
     * calls send nothing meanwhile.
     */
    private boolean mIsAppending;
    private String mThreadId;
    private AsyncRequestTask mAppendingTask;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // set animations and style
        Dialog dialog = new Dialog(getActivity(), R.style.LikesDialog);
        dialog.setContentView(R.layout.dialog_likes);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(params);
        dialog.getWindow().getAttributes().windowAnimations = R.style.LikesDialogAnimation;
        // get args
        Bundle args = getArguments();
        // A missing "likes" argument becomes an empty list, so the first append starts at offset
        // 0.
        mLikes = args.getParcelableArrayList("likes");
        mThreadId = args.getString("thread_id");
        if (mLikes == null) {
            mLikes = new ArrayList<User>();
        }
        // fill list with likes
        mListView = (ListView) dialog.findViewById(R.id.list);
        mListView.setOnItemClickListener(this);
        // The adapter holds mLikes itself, so addAll in onRequestSuccess followed by
        // notifyDataSetChanged is enough to show new rows.
        mAdapter = new LikesAdapter(getActivity(), mLikes, R.layout.item_like_popup);
        mAdapterWrapper = new EndlessAdapterWrapper(getActivity(), mAdapter, this);
        mListView.setAdapter(mAdapterWrapper);
        mAdapterWrapper.setAppendingEnabled(true);
        dialog.findViewById(R.id.parent).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return dialog;
    }

    @Override
    public void onDestroyView() {
        if (mAppendingTask != null) {
            // Cancels any page request still pending when the view goes away.
            mAppendingTask.cancel(false);
            mAppendingTask = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onAppend(ListAdapter wrappedAdapter) {
        if (!mIsAppending) {
            mIsAppending = true;
            // Example: with 20 likes loaded, this asks for 20 more starting at offset 20.
            mAppendingTask = MyWorldServerManager.getInstance().likesShow(this, mThreadId, LIKES_LIMIT,
                    mLikes.size());
        }
    }

    @Override
    public void onRequestFailure(RequestType type, Exception e, TreeMap<String, String> initialParams) {
        // One failed page stops appending for the rest of this dialog's life.
        mAdapterWrapper.setAppendingEnabled(false);
        mIsAppending = false;
        mAdapterWrapper.notifyDataSetChanged();
    }

    @Override
    public void onRequestSuccess(RequestType type, Object result, TreeMap<String, String> initialParams) {
        mIsAppending = false;
        @SuppressWarnings("unchecked")
        Pair<Integer, List<User>> pair = (Pair<Integer, List<User>>) result;
        List<User> likes = null;
        if (pair != null) {
            likes = pair.second;
        }
        // A null result, a null list or an empty page means there are no more likes, so appending
        // stops.
        if (likes == null || likes.isEmpty()) {
            mAdapterWrapper.setAppendingEnabled(false);
        } else {
            mLikes.addAll(likes);
        }
        mAdapterWrapper.notifyDataSetChanged();
    }

    @Override
    public void onDataObtainedFromCache(RequestType type, Object result, TreeMap<String, String> initialParams) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Converts the list position into an index in mLikes; positions at or past its size, such
        // as the wrapper's extra row, are ignored.
        position -= mListView.getHeaderViewsCount();
        if (position < mLikes.size()) {
            User user = mLikes.get(position);
            startActivity(new Intent(getActivity(), ProfileActivity.class).putExtra("user_id", user.uid));
        }
    }
}
