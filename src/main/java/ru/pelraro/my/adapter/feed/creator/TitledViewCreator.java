/*
 * Binds the parts shared by titled feed rows: click handling, author header, nested-event header,
 * inline comment, post text, and like, comment, share and settings buttons. bindData sets the
 * click listener first, so later bindings can attach the holder's shared listener to every
 * clickable control. Title strings come from a nine-entry table that each subclass supplies,
 * indexed by author gender or current-user status plus the event subtype. Text binding picks full
 * or measured text by the detailed option, adds smiles, user mentions and links, and in compact
 * mode sends link-free taps to the row.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.EventClickListener;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.OutLinkListener;
import ru.pelraro.my.adapter.feed.holder.BaseFeedViewHolder;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.Smile;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.ui.URLSpanNoUnderline;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UserInfoHelper;

public abstract class TitledViewCreator extends BaseFeedViewCreator {

    protected FeedListener mFeedListener;

    protected BaseAdapter mAdapter;

    protected String mCurrentUID;

    protected int mMaxTextSize;
    protected int mMinTextSize;
    protected int mDrawablePadding;

    public TitledViewCreator(Context context, FeedOptions options, FeedListener feedListener) {
        super(context, options);
        mFeedListener = feedListener;

        Resources resources = mContext.getResources();
        // The uid is read once at construction, so all rows built by this creator compare authors
        // against that value.
        mCurrentUID = PrefUtils.getUid();
        mMaxTextSize = resources.getDimensionPixelSize(R.dimen.max_status_text_size);
        mMinTextSize = resources.getDimensionPixelSize(R.dimen.min_status_text_size);
        mDrawablePadding = resources.getDimensionPixelSize(R.dimen.button_drawable_padding);
    }

    public void setAdapter(BaseAdapter baseAdapter) {
        mAdapter = baseAdapter;
    }

    @Override
    public void bindData(View target, FeedEvent event) {

        // The tag must be a BaseFeedViewHolder set by the subclass buildView; a view not built by
        // it fails this cast.
        BaseFeedViewHolder holder = (BaseFeedViewHolder)target.getTag();
        setEventClickListener(holder, event);
        bindComment(holder, event);
        bindTitleView(holder, event);
        bindSubeventTitleView(holder, event);
    }

    /**
     * Does nothing for layouts without a like and comment block. Otherwise it works on the nested
     * event when there is one.
     */
    public void bindCommentsAndLikes(BaseFeedViewHolder holder, FeedEvent event) {
        if (holder.likeAndCommentsBlock == null) {
            return;
        }
        FeedEvent inner = event.subevent != null ? event.subevent : event;
        // Photo events take their like and comment stats from the first attached photo
        if (inner.type == FeedEvent.TYPE_POST_PHOTO && !inner.attachedPhotos.isEmpty()) {
            PhotoInfo photoInfo = inner.attachedPhotos.get(0);
            if (photoInfo.photoStat != null) {
                // Copies the first photo's stats onto the event and then clears photoStat, so a
                // later rebind of the same model keeps the copied values and does not copy again.
                inner.likesCount = photoInfo.photoStat.likesCount;
                inner.isLikedByMe = photoInfo.photoStat.isLikedByMe;
                inner.commentsCount = photoInfo.photoStat.commentsCount;
                inner.isCommentable = photoInfo.photoStat.isCommentable;
                photoInfo.photoStat = null;
            }
        }

        bindLikes(inner, holder);
        bindComments(inner, holder);

        // Share is hidden only when the inner event has no click URL and the outer event has
        // neither photos nor videos.
        if(TextUtils.isEmpty(inner.clickUrl)  && event.attachedPhotos.isEmpty() && event.attachedVideos.isEmpty()){
            holder.shareBtn.setVisibility(View.GONE);
            holder.shareBtn.setOnClickListener(null);
        }else{
            holder.shareBtn.setVisibility(View.VISIBLE);
            holder.shareBtn.setOnClickListener(holder.eventClickListener);
        }

    }

    private void bindLikes(FeedEvent event, BaseFeedViewHolder holder) {

        // Likes need both a likeable flag and a thread id. The author of your own post cannot like
        // it, so with no likes the button is hidden. With zero likes from others the button shows
        // only its icon, with the padding removed.
        if (event.isLikeable && event.threadId != null) {
            String ownerId = event.authors.get(0).uid;
            if (mCurrentUID.equals(ownerId) && event.likesCount <= 0) {
                holder.likeBtn.setVisibility(View.GONE);
            } else {
                holder.likeBtn.setVisibility(View.VISIBLE);
                holder.likeBtn.setOnClickListener(holder.eventClickListener);
                if (event.likesCount == 0) {
                    holder.likeBtn.setText("");
                    holder.likeBtn.setCompoundDrawablePadding(0);
                } else {
                    holder.likeBtn.setText(String.valueOf(event.likesCount));
                    holder.likeBtn.setCompoundDrawablePadding(mDrawablePadding);
                }

                holder.likeBtn.setActivated(event.isLikedByMe);
            }
        } else {
            holder.likeBtn.setVisibility(View.GONE);
        }
    }

    private void bindComments(FeedEvent event, BaseFeedViewHolder holder) {

        // canReadComments is applied second and can show the button even when commenting is off.
        // The count text is updated only in that branch.
        if (event.isCommentable) {
            holder.commentBtn.setVisibility(View.VISIBLE);
            holder.commentBtn.setOnClickListener(holder.eventClickListener);
        } else {
            holder.commentBtn.setVisibility(View.GONE);
        }
        if (event.canReadComments) {
            holder.commentBtn.setVisibility(View.VISIBLE);
            holder.commentBtn.setOnClickListener(holder.eventClickListener);
            if (event.commentsCount > 0) {
                holder.commentBtn.setText(String.valueOf(event.commentsCount));
                holder.commentBtn.setCompoundDrawablePadding(mDrawablePadding);
            } else {
                holder.commentBtn.setText("");
                holder.commentBtn.setCompoundDrawablePadding(0);
            }
        }
    }

    protected void bindComment(BaseFeedViewHolder holder, FeedEvent event) {
        // In detailed mode the comment view is left as it is. In compact mode it is shown only for
        // comment-subtype events, with non-status text sizing.
        if (!mOptions.isDetailed) {
            if (event.subtype == FeedEvent.SUBTYPE_COMMENT) {
                holder.comment.setVisibility(View.VISIBLE);
                bindText(event, holder.eventContainer, holder.comment, holder.eventClickListener,
                        false);
            } else {
                holder.comment.setVisibility(View.GONE);
            }
        }
    }

    protected void bindTitleView(BaseFeedViewHolder holder, FeedEvent event) {
        setName(holder.name, event);
        setAvatar(holder.avatar, event);
        setTitle(holder.title, event);
        setTime(holder.subtitle, event);
        configSettingsBtn(holder.settingsBtn, event, holder.eventClickListener);
        holder.titlePanel.setOnClickListener(holder.eventClickListener);
    }

    protected void bindSubeventTitleView(BaseFeedViewHolder holder, FeedEvent event) {
        // The nested-event header exists only in compact layouts that have the panel. When there
        // is no subevent, the panel and its divider are hidden so a reused row does not show stale
        // data.
        if (!mOptions.isDetailed && holder.subeventTitlePanel != null) {
            if (event.subevent != null) {
                holder.subeventTitlePanel.setVisibility(View.VISIBLE);
                holder.commentDivider.setVisibility(View.VISIBLE);
                setAvatar(holder.subeventAvatar, event.subevent);
                setName(holder.subeventName, event.subevent);
                setTitle(holder.subeventTitle, event.subevent);
                setTime(holder.subeventTime, event.subevent);
                configSettingsBtn(holder.subeventSettingsBtn, event.subevent,
                        holder.eventClickListener);
                holder.subeventTitlePanel.setOnClickListener(holder.eventClickListener);
            } else {
                holder.subeventTitlePanel.setVisibility(View.GONE);
                holder.commentDivider.setVisibility(View.GONE);
            }
        }
    }

    protected void setEventClickListener(BaseFeedViewHolder holder, FeedEvent event) {
        // One listener per holder: it is created and attached to the container on first bind, and
        // on reuse only its event is swapped, so every control that shares it follows the new
        // event.
        if (holder.eventClickListener == null) {
            holder.eventClickListener = new EventClickListener(event, mFeedListener);
            holder.eventContainer.setOnClickListener(holder.eventClickListener);
        } else {
            holder.eventClickListener.setFeedEvent(event);
        }
    }

    private void configSettingsBtn(View settingsBtn, FeedEvent event,
            EventClickListener eventClickListener) {
        if (settingsBtn != null) {
            // The settings button shows if any one of these holds: the event can be reported, its
            // first author is a Community, the current user can delete it, or it has exactly one
            // author.
            if (event.canAbuse() || (event.authors != null && !event.authors.isEmpty()
                    && event.authors.get(0) instanceof Community)
                    || event.canDelete(PrefUtils.getUid())
                    || (event.authors != null && event.authors.size() == 1)) {
                settingsBtn.setVisibility(View.VISIBLE);
                settingsBtn.setOnClickListener(eventClickListener);
            } else {
                settingsBtn.setVisibility(View.GONE);
                settingsBtn.setOnClickListener(null);
            }
        }
    }

    protected void setName(TextView name, FeedEvent event) {
        if (!event.authors.isEmpty()) {
            User user = event.authors.get(0);
            // The name is hidden for the current user's own events, whose title uses the
            // self-phrased string instead.
            if (mCurrentUID.equals(user.uid)) {
                name.setVisibility(View.GONE);
            } else {
                name.setVisibility(View.VISIBLE);
                name.setText(user.fullName);
            }
        } else {
            name.setVisibility(View.GONE);
        }
    }

    protected void setTime(TextView temeHolder, FeedEvent event) {
        // A zero time returns early and leaves the view's existing text in place.
        if (event.time == 0) {
            return;
        }
        CharSequence timeStr = DateUtil.formatFeedDate(event.time);
        temeHolder.setText(timeStr);
    }

    private void setAvatar(AvatarImageView avatar, FeedEvent event) {
        avatar.setAvatar(event.authors.get(0), User.AVATAR_FEED);
    }

    protected void setTitle(TextView titleView, FeedEvent event) {
        if (!event.authors.isEmpty()) {
            String titleString = getActionText(event);
            if (!TextUtils.isEmpty(titleString)) {
                titleView.setText(titleString);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        } else {
            titleView.setText("");
            titleView.setVisibility(View.GONE);
        }
    }

    abstract public int[] getActionTextsIds(FeedEvent feedEvent);

    /**
     * Index 6 plus subtype selects the current-user group. Otherwise a male author uses the
     * subtype index directly and a female author uses 3 plus subtype. For example, subtype 2 with
     * a female author reads entry 5. The subtype must fall within its group so the index stays
     * inside the nine entries.
     */
    protected String getActionText(FeedEvent event) {
        int[] actionTextsIds = getActionTextsIds(event);
        String actionText = null;
        User user = event.authors.get(0);
        int actionTextId;

        // Texts are grouped by three: male, female, current user
        if (mCurrentUID.equals(user.uid)) {
            actionTextId = actionTextsIds[6 + event.subtype];
        } else {
            actionTextId = user.isMale ? actionTextsIds[event.subtype] : actionTextsIds[3
                    + event.subtype];
        }
        actionText = mContext.getString(actionTextId);
        return actionText;
    }

    protected void bindText(FeedEvent event, View postHolder, TextView textView,
            EventClickListener eventClickListener, boolean isStatus) {

        if (textView == null) {
            return;
        }

        // An empty measured text hides the view, even in detailed mode where userText would be
        // displayed.
        if (!TextUtils.isEmpty(event.measuredUserText)) {

            if (isStatus && needTextAutoresize(event)) {
                configResizedText(event, textView);
            } else {
                // Non-resized text is pinned to the minimum size in pixels, so a recycled view
                // does not keep a size left over from a resized status.
                if(textView.getTextSize() != mMinTextSize){
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mMinTextSize);
                }
            }

            // The line limit is lifted on every bind, so no earlier limit on a reused view cuts
            // the text.
            textView.setMaxLines(Integer.MAX_VALUE);
            CharSequence text = mOptions.isDetailed ? event.userText : event.measuredUserText;
            // Smiles are looked up on the plain string. Mentions and links are then applied on top
            // of the resulting text.
            text = Smile.findSmiles(mContext, text.toString());
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
            UserInfoHelper.findUserMentions(textView, event.attachedUsers);
            configLinks(postHolder, textView, eventClickListener);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    protected boolean needTextAutoresize(FeedEvent event) {
        return false;
    }

    protected void configLinks(final View postHolder, final TextView textView,
            EventClickListener eventClickListener) {
        // addLinks returns true only when it found web URLs. Without links, the touch listener is
        // cleared so a reused row does not keep the one from a previous event.
        if (Linkify.addLinks(textView, Linkify.WEB_URLS)) {
            if (!mOptions.isDetailed) {
                // In compact rows, a tap on linked text that misses a link is passed on as a click
                // on the post container, but only if that container exists, is enabled and is
                // clickable.
                textView.setOnTouchListener(new OutLinkListener() {
                    @Override
                    public void onTextClick() {
                        if ((postHolder != null) && postHolder.isEnabled()
                                && postHolder.isClickable()) {
                            postHolder.performClick();
                        }
                    }
                });
            }
            if (textView.getText() instanceof Spannable) {
                Spannable spannable = (Spannable)textView.getText();
                // URL spans are swapped for non-underlined ones, and the text is set again only
                // when a swap happened.
                if (URLSpanNoUnderline.replaceUrlSpans(spannable)) {
                    textView.setText(spannable);
                }
            }
        } else {
            textView.setOnTouchListener(null);
        }
    }

    protected void configResizedText(FeedEvent event, TextView textView) {
        if (textView.getTextSize() != event.measuredTextSize) {
            textView.setTextSize(event.measuredTextSize);
        }
    }

}
