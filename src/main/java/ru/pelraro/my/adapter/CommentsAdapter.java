/*
 * Shows a list of comments under a first row whose kind depends on an AdapterState. That row is a
 * shared "more comments" row with a progress bar while loading or while more comments exist, a
 * message row when comments are empty, forbidden or disabled, and absent once all comments are
 * present. getCount, getItemViewType and getCommentPosition must agree on that one-row offset. The
 * comment list is held by reference and changed in place when a parent copy is inserted or a
 * comment is removed, after which notifyDataSetChanged redraws the rows.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.util.Linkify;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.adapter.feed.OutLinkListener;
import ru.pelraro.my.remote.model.Comment;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.Smile;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.ui.URLSpanNoUnderline;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.UserInfoHelper;

public class CommentsAdapter extends BaseAdapter {

    /**
     * Row types returned by getItemViewType; only position 0 can be anything other than a comment
     * row.
     */
    private static final int VIEW_TYPE_COMMENT = 0;
    private static final int VIEW_TYPE_BUTTON = 1;
    private static final int VIEW_TYPE_EMPTY = 2;
    private static final int VIEW_TYPE_FORBIDDEN = 3;
    private static final int VIEW_TYPE_DISABLED = 4;

    private Context mContext;
    private int mCommentLayoutId;
    private ListView mListView;
    private List<Comment> mComments;
    /**
     * Inflated once in the constructor and returned for every button row, so the button and
     * progress bar fields below always point into this single view.
     */
    private View mLoadingView;

    private Button mMoreCommentsBtn;
    private ProgressBar mProgressBar;

    private OnAnswerCommentListener answerListener;

    public interface OnAnswerCommentListener {

        void answer(Comment comment);

    }

    public enum AdapterState {
        EMPTY, LOADING, COMMENTS, ALL_COMMENTS, FORBIDDEN, DISABLED
    }

    /**
     * Starts in LOADING, so before any setState call the list shows a spinner row above the
     * comments.
     */
    private AdapterState mState = AdapterState.LOADING;

    /**
     * When true, bindData hides the answer action on every comment row.
     */
    private boolean mReadOnly;

    /**
     * The list is stored, not copied, so later changes made by the caller or by this adapter are
     * seen by both. The loading layout is expected to hold more_comments_btn and progress_bar,
     * since setState uses both without checks.
     */
    public CommentsAdapter(ListView listView, List<Comment> comments,
                           OnAnswerCommentListener answerListener, int commentLayoutId, int loadingLayoutId) {
        mListView = listView;
        this.answerListener = answerListener;
        mCommentLayoutId = commentLayoutId;
        mContext = listView.getContext();
        mComments = comments;
        mLoadingView = View.inflate(mContext, loadingLayoutId, null);
        mMoreCommentsBtn = (Button) mLoadingView.findViewById(R.id.more_comments_btn);
        mProgressBar = (ProgressBar) mLoadingView.findViewById(R.id.progress_bar);
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getCount() {
        // A null list counts as zero comments, so the first row still shows in states that have
        // one.
        int size = mComments != null ? mComments.size() : 0;
        // Example with 5 comments: LOADING or COMMENTS give 6 rows (first row plus comments),
        // ALL_COMMENTS gives 5, EMPTY or FORBIDDEN give 1, DISABLED gives 0.
        switch (mState) {
            case DISABLED:
                return 0;
            case EMPTY:
            case FORBIDDEN:
                return 1;
            case LOADING:
            case COMMENTS:
                return size + 1;
            case ALL_COMMENTS:
            default:
                return size;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Every row after the first is a comment; only the first depends on the state.
        if (position > 0) {
            return VIEW_TYPE_COMMENT;
        } else {
            switch (mState) {
                case DISABLED:
                    return VIEW_TYPE_DISABLED;
                case FORBIDDEN:
                    return VIEW_TYPE_FORBIDDEN;
                case EMPTY:
                    return VIEW_TYPE_EMPTY;
                case LOADING:
                case COMMENTS:
                    return VIEW_TYPE_BUTTON;
                case ALL_COMMENTS:
                default:
                    return VIEW_TYPE_COMMENT;
            }
        }
    }

    @Override
    public Object getItem(int position) {
        // Non-comment rows have no item and return null. In ALL_COMMENTS position 0 is comment 0;
        // in LOADING position 3 is comment 2.
        if (getItemViewType(position) == VIEW_TYPE_COMMENT) {
            return mComments.get(getCommentPosition(position));
        } else {
            return null;
        }
    }

    /**
     * Removes the one-row offset in the two states that show the button row above the comments.
     */
    private int getCommentPosition(int position) {
        if (mState == AdapterState.LOADING || mState == AdapterState.COMMENTS) {
            return position - 1;
        } else {
            return position;
        }
    }


    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids shift when a parent copy is inserted or a
        // comment is removed.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only comment rows respond to clicks; the button and message rows are disabled as list
        // items.
        return getItemViewType(position) == VIEW_TYPE_COMMENT;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        View result = convertView;
        // ListView hands back recycled views by the type from getItemViewType, which is why
        // bindData can treat a reused view as matching that type.
        if (convertView == null) {
            result = newView(type);
        }
        bindData(result, position, type);
        return result;
    }

    private View newView(int type) {
        View result = null;
        switch (type) {
            case VIEW_TYPE_BUTTON:
                // Every button row gets the same preinflated view rather than a new one.
                result = mLoadingView;
                break;
            case VIEW_TYPE_COMMENT:
                result = View.inflate(mContext, mCommentLayoutId, null);
                // The holder is kept in the tag so bindData reaches the child views without
                // repeating the lookups.
                result.setTag(new ViewHolder(result));
                break;
            case VIEW_TYPE_EMPTY:
            case VIEW_TYPE_FORBIDDEN:
            case VIEW_TYPE_DISABLED:
                result = View.inflate(mContext, R.layout.item_empty_comments, null);
                TextView emptyText = (TextView) result.findViewById(R.id.empty_text);
                // EMPTY keeps the text from the layout itself; only disabled and forbidden rows
                // replace it.
                if (type == VIEW_TYPE_DISABLED) {
                    emptyText.setText(R.string.disabled_comments);
                } else if (type == VIEW_TYPE_FORBIDDEN) {
                    emptyText.setText(R.string.forbidden_comments);
                }
                break;
        }
        return result;
    }

    private void bindData(View view, int position, int type) {
        switch (type) {
            case VIEW_TYPE_BUTTON:
                // Matches setState, so a button row bound later shows the same spinner or button.
                if (mState == AdapterState.LOADING) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mMoreCommentsBtn.setVisibility(View.INVISIBLE);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                    mMoreCommentsBtn.setVisibility(View.VISIBLE);
                }
                break;
            case VIEW_TYPE_COMMENT:
                // pos is the index in mComments; the reply click uses it to check the entry just
                // above this comment.
                final int pos = getCommentPosition(position);
                ViewHolder holder = (ViewHolder) view.getTag();
                final Comment comment = mComments.get(getCommentPosition(position));
                User user = comment.user;
                holder.name.setText(user.fullName);
                holder.time.setText(DateUtil.formatFeedDate(comment.time));
                // Smile replacement runs first, then Linkify adds web URL spans to the resulting
                // text.
                holder.comment.setText(Smile.findSmiles(mContext, comment.text));
                if (Linkify.addLinks(holder.comment, Linkify.WEB_URLS)) {
                    // Touches on the text outside links are turned into an item click on this row;
                    // the list's header count is added because performItemClick expects a ListView
                    // position, not an adapter position.
                    holder.comment.setOnTouchListener(new OutLinkListener() {
                        @Override
                        public void onTextClick() {
                            int pos = position + mListView.getHeaderViewsCount();
                            mListView.performItemClick(view, pos, pos);
                        }
                    });

                    Spannable raw = (Spannable) holder.comment.getText();
                    // When replaceUrlSpans reports a change, the edited spannable is set back on
                    // the view; otherwise link movement is turned off.
                    if (URLSpanNoUnderline.replaceUrlSpans(raw)) {
                        holder.comment.setText(raw);
                    } else {
                        holder.comment.setMovementMethod(null);
                    }
                } else {
                    // A recycled view may still carry the listener and movement method of an
                    // earlier linked comment, so both are cleared.
                    holder.comment.setMovementMethod(null);
                    holder.comment.setOnTouchListener(null);
                }

                // Applied to the text as it stands after link handling.
                UserInfoHelper.findUserMentions(holder.comment, comment.attachedUsers);

                UserClickListener userClickListener = new UserClickListener(user);
                holder.name.setOnClickListener(userClickListener);
                holder.avatar.setAvatar(comment.user, User.AVATAR_SMALL);
                holder.avatar.setOnClickListener(userClickListener);
                // answerListener is called without a null check, so it must be set unless the
                // adapter is read-only.
                if (!mReadOnly) {
                    holder.answer.setVisibility(View.VISIBLE);
                    holder.answer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            answerListener.answer(comment);
                        }
                    });
                } else {
                    holder.answer.setVisibility(View.GONE);
                }

                // "параентные" комментарии
                holder.replyName.setVisibility(View.GONE);
                // A null or empty rt means the comment is not a reply, and the reply name stays
                // hidden after the reset above.
                if (comment.rt != null && comment.rt.length() > 0) {
                    // reply to
                    for (final Comment element : mComments) {
                        if (element.id.equals(comment.rt)) {
                            holder.replyName.setText(element.user.fullName);
                            holder.replyName.setVisibility(View.VISIBLE);
                            // A tap inserts the copy from buildParentComment at pos, pushing the
                            // reply down one place; the check skips insertion when the entry just
                            // above already has the parent's id, so repeated taps add one copy.
                            // Example: a reply at index 4 gets the copy at 4 and moves to 5.
                            holder.replyName.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // если родительский комментарий ещё не показан над текущим
                                    if(pos == 0 || !mComments.get(pos-1).id.equals(comment.rt)) {
                                        // добавляем копию родительского комментария перед текущим
                                        mComments.add(pos, element.buildParentComment());
                                        notifyDataSetChanged();
                                    }
                                }
                            });
                            // Stops at the first comment with a matching id.
                            break;
                        }
                    }
                }
        }
    }

    /**
     * Opens the profile screen for a user; is_community tells it whether the user object is a
     * Community.
     */
    private class UserClickListener implements View.OnClickListener {

        private User user;

        public UserClickListener(User user) {
            this.user = user;
        }

        @Override
        public void onClick(View v) {
            mContext.startActivity(new Intent(mContext, ProfileActivity.class)
                    .putExtra("user_id", user.uid)
                    .putExtra("is_community", user instanceof Community));
        }
    }

    public void removeComment(Comment comment) {
        // The index is taken before removal so the loop starts just above where the comment was;
        // if the comment is absent, indexOf gives -1 and the loop never runs.
        int itemTypePos = mComments.indexOf(comment);
        mComments.remove(comment);
        // if comment is a reply, delete the parent copies shown with it
        if (comment.rt != null && comment.rt.length() > 0) {
            // delete all parent comments before this comment
            while (--itemTypePos >= 0) {
                // Walks toward the start removing every earlier entry flagged as parent; going
                // downward means removals never shift indexes still to visit. Example: removing
                // reply R from [A, P1, B, P2, R] walks indexes 3 to 0 and leaves [A, B].
                if (mComments.get(itemTypePos).parent) {
                    mComments.remove(itemTypePos);
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Child views of one comment row, looked up once when the row is inflated.
     */
    private static class ViewHolder {

        public AvatarImageView avatar;
        public TextView comment;
        public TextView name;
        public TextView time;
        public TextView replyName;
        public TextView answer;

        public ViewHolder(View root) {
            avatar = (AvatarImageView) root.findViewById(R.id.avatar);
            comment = (TextView) root.findViewById(R.id.comment);
            name = (TextView) root.findViewById(R.id.name);
            time = (TextView) root.findViewById(R.id.time);
            replyName = (TextView) root.findViewById(R.id.reply_name);
            answer = (TextView) root.findViewById(R.id.answer);
        }

    }

    public void setState(AdapterState state) {
        // Does not call notifyDataSetChanged, so row count and row types follow the new state only
        // when the list next refreshes.
        mState = state;
        // While loading the button is made invisible, keeping its space, and the spinner shows;
        // every other state shows the button and removes the spinner.
        if (state == AdapterState.LOADING) {
            mProgressBar.setVisibility(View.VISIBLE);
            mMoreCommentsBtn.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mMoreCommentsBtn.setVisibility(View.VISIBLE);
        }
    }

    public AdapterState getState() {
        return mState;
    }

    public void setMoreCommentsClickListener(View.OnClickListener listener) {
        // Set on the shared loading view's button, so it stays for the adapter's lifetime.
        mMoreCommentsBtn.setOnClickListener(listener);
    }

    public Button getMoreCommentsBtn() {
        return mMoreCommentsBtn;
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * Changes visibility directly; a later setState or rebinding of the button row overrides it.
     */
    public void setMoreCommentsBtnVisiBility(int visibility) {
        if (mMoreCommentsBtn != null) {
            mMoreCommentsBtn.setVisibility(visibility);
        }
    }

    public void setProgressBarVisibility(int visibility) {
        if (mProgressBar != null) {
            mProgressBar.setVisibility(visibility);
        }
    }

    public void setReadOnly(boolean readOnly) {
        // Affects rows bound after this call; rows already on screen keep their answer action
        // until rebound.
        mReadOnly = readOnly;
    }
}
