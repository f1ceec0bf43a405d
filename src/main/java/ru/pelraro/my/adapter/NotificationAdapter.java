/*
 * Feeds a list of notifications into list rows, choosing a row layout and a view holder for each
 * notification type and binding text, pictures and click actions to it. getView inflates a row
 * only when the list has no recycled view of that type, and bindView then dispatches to
 * bindUserNotification or bindGameNotification. The shared click listeners read their data from
 * view tags that binding sets on each pass, so a recycled row acts on its current notification.
 * Hiding a game notice or rejecting a friendship offer removes the item from the same list the
 * adapter reads and refreshes the rows.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.fragment.app.Fragment;

import com.seppius.i18n.plurals.PluralResources;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.activity.FriendsActivity;
import ru.pelraro.my.activity.LikesActivity;
import ru.pelraro.my.activity.LikesPopupActivity;
import ru.pelraro.my.activity.ProfileActivity;
import ru.pelraro.my.activity.WebViewActivity;
import ru.pelraro.my.notification.FriendshipNotification;
import ru.pelraro.my.notification.GameNotification;
import ru.pelraro.my.notification.MicropostEventNotification;
import ru.pelraro.my.notification.MultipostEventNotification;
import ru.pelraro.my.notification.Notification;
import ru.pelraro.my.notification.PhotoEventNotification;
import ru.pelraro.my.notification.ShareEventNotification;
import ru.pelraro.my.notification.VideoEventNotification;
import ru.pelraro.my.remote.model.Comment;
import ru.pelraro.my.remote.model.Community;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.model.PhotoInfo;
import ru.pelraro.my.remote.model.Share;
import ru.pelraro.my.remote.model.Smile;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.model.VideoInfo;
import ru.pelraro.my.remote.request.AsyncRequestListener;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.remote.volley.NetworkImageView;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.PluralsHelper;
import ru.pelraro.my.util.PrefUtils;
import ru.pelraro.my.util.UIUtils;

public class NotificationAdapter extends BaseAdapter {

    /**
     * Taken from the fragment's activity in the constructor; it is used to inflate rows, load
     * strings and start activities.
     */
    private Context mContext;
    /**
     * Held by reference, not copied, so removals made by the hide and reject handlers change the
     * caller's list as well; null is treated as an empty list by getCount.
     */
    private List<Notification> mNotifications;
    /**
     * Passed to the hide, accept and reject requests so that the caller receives their results.
     */
    private AsyncRequestListener mListener;

    /**
     * Shared by every game row; the tag it reads is set to the row's notification in
     * bindGameNotification, so the hide request goes to the item currently shown in that row.
     */
    private View.OnClickListener mHideButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Notification notification = (Notification) v.getTag();

            notification.hide(mListener);
            mNotifications.remove(notification);
            notifyDataSetChanged();
        }
    };

    /**
     * The tag holds a User for user and game invite or request rows, and null for plain game
     * notices, so tapping the avatar of a game notice does nothing.
     */
    private View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            User user = (User) v.getTag();

            if (user != null) {
                // The community flag is derived from the runtime class of the tagged user, so a
                // Community instance opens its profile in community mode.
                mContext.startActivity(new Intent(mContext, ProfileActivity.class)
                        .putExtra("user_id", user.uid)
                        .putExtra("is_community", user instanceof Community));
            }
        }
    };

    /**
     * The Game tag is set on every bind of a game row; the web view gets the game URL plus its
     * fullscreen and rotation-lock settings.
     */
    private View.OnClickListener mPlayGameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Game game = (Game) v.getTag();

            mContext.startActivity(new Intent(mContext, WebViewActivity.class)
                    .putExtra("initial_url", game.getUrl())
                    .putExtra("web_fullscreen", game.isFullscreen())
                    .putExtra("web_lock_portrait", game.shouldLockRotation()));
        }
    };

    public NotificationAdapter(Fragment fragment, AsyncRequestListener listener,
                                    List<Notification> notifications) {

        // The fragment must be attached to an activity here, because the context is taken once and
        // not refreshed later.
        mContext = fragment.getActivity();
        mListener = listener;
        mNotifications = notifications;
    }

    @Override
    public int getCount() {
        return mNotifications != null ? mNotifications.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mNotifications != null ? mNotifications.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids shift when items are removed and do not identify a
        // notification.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // The enum ordinal serves as the view type, so it always falls in the range 0 to
        // getViewTypeCount() - 1 that the list requires.
        return mNotifications.get(position).getType().ordinal();
    }

    @Override
    public int getViewTypeCount() {
        // One view type per enum constant, including constants that getView rejects.
        return Notification.TYPE.values().length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // Converts the ordinal back to the enum so that the switches below can work on named
        // cases.
        Notification.TYPE type = Notification.TYPE.values()[getItemViewType(position)];

        // The list only passes back a convertView created for the same view type, so the holder
        // cast in the else branch matches the layout inflated here.
        if (convertView == null) {

            switch (type) {
                case FRIENDSHIP_ACCEPTED:
                case FRIENDSHIP_REJECTED:
                    convertView = createView(R.layout.item_notif_friend);
                    holder = new FriendshipViewHolder(convertView);
                    break;

                case FRIENDSHIP_ASK:
                    convertView = createView(R.layout.item_notif_friend_offer);
                    holder = new FriendOfferViewHolder(convertView);
                    break;

                case PHOTO_LIKE:
                case PHOTO_COMMENT:
                case MICROPOST_COMMENT:
                case MULTIPOST_COMMENT:
                case MULTIPOST_LIKE:
                case VIDEO_LIKE:
                case VIDEO_COMMENT:
                case SHARE_LIKE:
                case SHARE_COMMENT:
                case MICROPOST_LIKE:
                    convertView = createView(R.layout.item_notif_photo);
                    holder = new PhotoEventViewHolder(convertView);
                    break;

                case GAME_NOTIFY:
                case GAME_INVITE:
                case GAME_REQUEST:
                case GAME_INVITE_WEB:
                case GAME_REQUEST_WEB:
                    // Both request types use a separate layout that has a game logo view, which
                    // bindGameNotification fills only for request types.
                    int layout = type == Notification.TYPE.GAME_REQUEST || type == Notification.TYPE.GAME_REQUEST_WEB
                            ? R.layout.item_notif_game_request : R.layout.item_notif_game;
                    convertView = createView(layout);
                    GameNotifViewHolder gameHolder = new GameNotifViewHolder(convertView);
                    holder = gameHolder;

                    // Listeners are attached once per inflated row and never replaced; each bind
                    // only refreshes the tags they read.
                    gameHolder.playButton.setOnClickListener(mPlayGameClickListener);
                    gameHolder.hideButton.setOnClickListener(mHideButtonClickListener);
                    break;

                default:
                    // Any enum constant not listed above fails fast here instead of producing an
                    // unbound row.
                    throw new IllegalArgumentException("wrong type of view in NotificationAdapter");
            }
            // Every layout has an avatar, so the shared avatar listener is attached to all rows;
            // what it opens depends on the avatar tag set during binding.
            holder.avatar.setOnClickListener(mAvatarClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindView(holder, type, position);
        return convertView;
    }

    public void setNotifications(List<Notification> notifications) {
        // Replaces the list reference; later hide and reject removals act on this new list.
        mNotifications = notifications;
        notifyDataSetChanged();
    }

    private View createView(@LayoutRes int layout) {
        // Inflated with no parent, so the row is not attached here; the list view adds it after
        // getView returns.
        return View.inflate(mContext, layout, null);
    }

    private void bindView(ViewHolder holder, Notification.TYPE type, int position) {
        Notification notification = mNotifications.get(position);
        // A null entry leaves the row showing whatever it held before, since nothing is rebound.
        if (notification == null) {
            return;
        }
        switch (type) {
            case FRIENDSHIP_REJECTED:
            case FRIENDSHIP_ACCEPTED:
            case FRIENDSHIP_ASK:
            case PHOTO_LIKE:
            case PHOTO_COMMENT:
            case MICROPOST_COMMENT:
            case VIDEO_LIKE:
            case VIDEO_COMMENT:
            case MULTIPOST_COMMENT:
            case MULTIPOST_LIKE:
            case SHARE_LIKE:
            case SHARE_COMMENT:
            case MICROPOST_LIKE:
                bindUserNotification(holder, type, notification);
                break;

            case GAME_NOTIFY:
            case GAME_INVITE:
            case GAME_REQUEST:
            case GAME_INVITE_WEB:
            case GAME_REQUEST_WEB:
                bindGameNotification((GameNotifViewHolder) holder, type, notification);
                break;
        }

        // Runs for every bound type, after the type-specific binding, and uses the notification's
        // date in milliseconds.
        holder.notifTime.setText(
                DateUtil.formatShortDate(notification.getDate().getTime()));
    }

    protected void bindUserNotification(ViewHolder holder, Notification.TYPE type,
            Notification notification) {

        // The user is dereferenced in every branch below and again after the switch, so each
        // user-type notification must carry one.
        final User user = notification.getUser();
        int eventCount = notification.getEventCount();

        // Sets the tag read by mAvatarClickListener, so a tap opens this row's user and not a user
        // from an earlier bind of a recycled row.
        holder.avatar.setTag(user);

        StringBuilder text = new StringBuilder();

        PluralResources pluralResources = PluralsHelper.getInstance().getPluralResources();

        switch (type) {
            case FRIENDSHIP_ASK:
                FriendOfferViewHolder friendOfferHolder = (FriendOfferViewHolder) holder;

                text.append(mContext.getString(R.string.notif_friendship_offer));

                // The common-friends count goes to a separate link view, not into the event text;
                // for example a count of 3 is formatted with the plural resource and the number 3,
                // while a count of 0 hides the link.
                if (user.commonFriendsCount > 0) {

                    text.append(" ");

                    String commonFriendsString = pluralResources.getQuantityString(
                            R.plurals.common_friends, user.commonFriendsCount,
                            user.commonFriendsCount);

                    friendOfferHolder.extraLink.setText(commonFriendsString);
                    friendOfferHolder.extraLink.setVisibility(View.VISIBLE);
                } else {
                    friendOfferHolder.extraLink.setVisibility(View.GONE);
                }
                // A new listener is created on each bind so that it captures this row's user; the
                // common friends tab of FriendsActivity opens for that user id.
                friendOfferHolder.extraLink.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mContext.startActivity(new Intent(mContext, FriendsActivity.class)
                                .putExtra("user_id", user.uid)
                                .putExtra("common_tab", true));
                    }
                });
                // Accept and reject share one listener class; FriendButtonClickListener tells them
                // apart by the id of the clicked view.
                FriendshipNotification notif = (FriendshipNotification) notification;
                friendOfferHolder.acceptBtn
                        .setOnClickListener(new FriendButtonClickListener(friendOfferHolder, notif));
                friendOfferHolder.rejectBtn
                        .setOnClickListener(new FriendButtonClickListener(friendOfferHolder, notif));
                break;
            case FRIENDSHIP_ACCEPTED:
                text.append(mContext.getString(R.string.notif_friendship_accepted));
                break;
            case FRIENDSHIP_REJECTED:
                text.append(mContext.getString(R.string.notif_friendship_rejected));
                break;
            case PHOTO_COMMENT:
            case PHOTO_LIKE:
                PhotoEventNotification photoNotification = (PhotoEventNotification) notification;
                PhotoInfo photo =
                        photoNotification.getPhoto();
                PhotoEventViewHolder photoEventHolder =
                        (PhotoEventViewHolder) holder;
                Comment photoComment = photoNotification.getComment();

                photoEventHolder.photo.setVisibility(View.VISIBLE);
                photoEventHolder.photo.setImageUrl(photo.urlSmall);

                // The comment line appears only for a comment event that has a comment; likes and
                // comment events without one hide the reused view.
                if (type != Notification.TYPE.PHOTO_LIKE && photoComment != null) {
                    photoEventHolder.comment.setVisibility(View.VISIBLE);
                    photoEventHolder.comment.setText(
                            Smile.findSmiles(mContext, photoComment.text));
                } else {
                    photoEventHolder.comment.setVisibility(View.GONE);
                }

                // The event text is chosen in a fixed order: a like, then a reply to the current
                // user's comment, then a comment on the current user's photo, then a comment on
                // someone else's photo.
                if (type == Notification.TYPE.PHOTO_LIKE) {
                    text.append(mContext.getString(R.string.notif_photo_like));
                } else if (isReplyToOurComment(photoComment)) {
                    getRespondedString(user, text);
                } else if (photo.ownerId.equals(PrefUtils.getUid())) {
                    getCommentedString(eventCount, user, text, R.string.notif_our_photo_comment);
                } else {
                    getCommentedString(eventCount, user, text, R.string.notif_photo_comment);
                }
                break;
            case VIDEO_COMMENT:
            case VIDEO_LIKE:
                VideoEventNotification videoNotification = (VideoEventNotification) notification;
                VideoInfo videoInfo = videoNotification.getVideoInfo();
                PhotoEventViewHolder videoEventViewHolder = (PhotoEventViewHolder) holder;

                videoEventViewHolder.photo.setVisibility(View.VISIBLE);
                // The video preview is shown in the same small picture view that photo rows use.
                videoEventViewHolder.photo.setImageUrl(videoInfo.previewFiled);

                Comment videoComment = videoNotification.getComment();

                if (type != Notification.TYPE.VIDEO_LIKE && videoComment != null) {
                    videoEventViewHolder.comment.setVisibility(View.VISIBLE);
                    videoEventViewHolder.comment.setText(
                            Smile.findSmiles(mContext, videoComment.text));
                } else {
                    videoEventViewHolder.comment.setVisibility(View.GONE);
                }

                if (type == Notification.TYPE.VIDEO_LIKE) {
                    text.append(mContext.getString(R.string.notif_video_like));
                } else if (isReplyToOurComment(videoComment)) {
                    getRespondedString(user, text);
                } else if (videoInfo.owner.uid.equals(PrefUtils.getUid())) {
                    getCommentedString(eventCount, user, text, R.string.notif_our_video_comment);
                } else {
                    getCommentedString(eventCount, user, text, R.string.notif_video_comment);
                }
                break;

            case MULTIPOST_COMMENT:
            case MULTIPOST_LIKE:
                MultipostEventNotification multipostNotification = (MultipostEventNotification) notification;
                PhotoEventViewHolder mpostEventViewHolder = (PhotoEventViewHolder) holder;

                mpostEventViewHolder.photo.setVisibility(View.VISIBLE);
                // Multipost rows show the notification's default preview, and their likes reuse
                // the micropost like string.
                mpostEventViewHolder.photo.setImageUrl(multipostNotification.getDefaultPreview());

                Comment mpComment = multipostNotification.getComment();

                if (type != Notification.TYPE.MULTIPOST_LIKE && mpComment != null) {
                    mpostEventViewHolder.comment.setVisibility(View.VISIBLE);
                    mpostEventViewHolder.comment.setText(
                            Smile.findSmiles(mContext, mpComment.text));
                } else {
                    mpostEventViewHolder.comment.setVisibility(View.GONE);
                }

                if (type == Notification.TYPE.MULTIPOST_LIKE) {
                    text.append(mContext.getString(R.string.notif_micropost_like));
                } else if (isReplyToOurComment(mpComment)) {
                    getRespondedString(user, text);
                } else if (multipostNotification.getAuthor().uid.equals(PrefUtils.getUid())) {
                    getCommentedString(eventCount, user, text, R.string.notif_our_micropost_comment);
                } else {
                    getCommentedString(eventCount, user, text, R.string.notif_micropost_comment);
                }
                break;

            // With no break, SHARE_LIKE sets the share image and then continues into the
            // MICROPOST_LIKE branch for its text and picture visibility.
            case SHARE_LIKE:
                ShareEventNotification likeNotif = (ShareEventNotification) notification;
                Share share = likeNotif.getShare();
                ((PhotoEventViewHolder) holder).photo.setImageUrl(share.imageUrl);
            case MICROPOST_LIKE:
                text.append(mContext.getString(R.string.notif_micropost_like));

                PhotoEventViewHolder likeHolder = ((PhotoEventViewHolder) holder);
                // The picture is hidden when the image view holds no URL, so visibility follows
                // whatever URL the view holds at this point.
                likeHolder.photo.setVisibility(TextUtils.isEmpty(likeHolder.photo.getImageUrl())
                        ? View.GONE : View.VISIBLE);
                break;

            // With no break, SHARE_COMMENT sets the share image and then continues into the
            // MICROPOST_COMMENT branch, which treats the notification as a
            // MicropostEventNotification.
            case SHARE_COMMENT:
                ShareEventNotification commNotif = (ShareEventNotification) notification;
                share = commNotif.getShare();
                ((PhotoEventViewHolder) holder).photo.setImageUrl(share.imageUrl);
            case MICROPOST_COMMENT:

                MicropostEventNotification microNotification =
                        (MicropostEventNotification) notification;
                PhotoEventViewHolder mpHolder = (PhotoEventViewHolder) holder;
                Comment comment = microNotification.getComment();

                if (comment != null) {
                    mpHolder.comment.setVisibility(View.VISIBLE);
                    mpHolder.comment.setText(Smile.findSmiles(mContext, comment.text));
                } else {
                    mpHolder.comment.setVisibility(View.GONE);
                }

                // Without a comment, isReplyToOurComment returns false, so the text falls back to
                // comparing the post author with the current user.
                if (isReplyToOurComment(comment)) {
                    getRespondedString(user, text);
                } else if (microNotification.getAuthor().uid.equals(PrefUtils.getUid())) {
                    getCommentedString(eventCount, user, text, R.string.notif_our_micropost_comment);
                } else {
                    getCommentedString(eventCount, user, text, R.string.notif_micropost_comment);
                }

                mpHolder.photo.setVisibility(TextUtils.isEmpty(mpHolder.photo.getImageUrl())
                        ? View.GONE : View.VISIBLE);
                break;

            default:
                throw new IllegalArgumentException("wrong type of notification");
        }

        // For grouped events the name line lists the first user and how many others took part.
        if (eventCount > 1) {

            // Only photo likes and micropost likes supply a thread id; every other type leaves it
            // null, so the "and more" link does nothing when tapped.
            final String threadId = type == Notification.TYPE.PHOTO_LIKE
                    ? ((PhotoEventNotification) notification).getPhoto().threadId
                    : type == Notification.TYPE.MICROPOST_LIKE
                            ? ((MicropostEventNotification) notification).getThreadId()
                            : null;

            // For a name of 4 characters and eventCount 3, the text becomes the name, a space, the
            // and_more string, a space and "2"; the span below then runs from index 5 to the end.
            SpannableStringBuilder sb = new SpannableStringBuilder(user.fullName).append(' ');
            sb.append(mContext.getString(R.string.and_more)).append(" ");
            sb.append(String.valueOf(eventCount-1));

            // The clickable part opens the likes list for the thread, as a popup activity on
            // tablets and as a full activity otherwise.
            sb.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (threadId != null) {
                        Intent intent =
                                UIUtils.isTablet() ? new Intent(mContext, LikesPopupActivity.class)
                                        : new Intent(mContext, LikesActivity.class);
                        intent.putExtra("thread_id", threadId);
                        mContext.startActivity(intent);
                    }
                }

                // Left empty so that the link keeps the surrounding text's paint, with no
                // underline or link color.
                @Override
                public void updateDrawState(TextPaint ds) {
                    // no underline
                }
            }, user.fullName.length() + 1, sb.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

            holder.name.setText(sb);
        } else {
            holder.name.setText(user.fullName);
        }

        // Written after the switch because every branch only appends to the builder.
        holder.eventText.setText(text);

        // Invisible users get a fixed placeholder image instead of a loaded avatar.
        if (!user.isInvisible) {
            holder.avatar.setAvatar(user, User.AVATAR_MIDDLE);
        } else {
            holder.avatar.setImageResource(R.drawable.ic_avatar_invisible);
        }
    }

    private void bindGameNotification(GameNotifViewHolder holder, Notification.TYPE type,
            Notification notification) {
        // Every game type is cast to GameNotification, so the game object is available to all
        // branches and to the play button tag.
        GameNotification gameNotification = (GameNotification) notification;
        Game game = gameNotification.getGame();
        User user = gameNotification.getUser();

        switch (type) {
            case GAME_NOTIFY:
                // Plain game notices show the game's icon, title and text in place of a user, and
                // clear the avatar tag so that the avatar click has no effect.
                holder.avatar.setImageUrl(game.getIconUrl());
                holder.name.setText(game.getTitle());
                holder.eventText.setText(gameNotification.getText());
                holder.avatar.setTag(null);
                break;

            case GAME_INVITE:
            case GAME_INVITE_WEB:
                // The user is used only by invite and request types; plain notices never read it.
                if (!user.isInvisible) {
                    holder.avatar.setAvatar(user, User.AVATAR_MIDDLE);
                } else {
                    holder.avatar.setImageResource(R.drawable.ic_avatar_invisible);
                }
                holder.name.setText(user.fullName);
                String invite = mContext.getString(R.string.notif_game_invite, game.getTitle());
                // The invite string is a format resource filled with the game title and then
                // parsed as HTML, so markup in the resource is rendered as styled text.
                holder.eventText.setText(Html.fromHtml(invite));
                holder.avatar.setTag(user);
                break;

            case GAME_REQUEST:
            case GAME_REQUEST_WEB:
                if (!user.isInvisible) {
                    holder.avatar.setAvatar(user, User.AVATAR_MIDDLE);
                } else {
                    holder.avatar.setImageResource(R.drawable.ic_avatar_invisible);
                }
                holder.gameLogo.setImageUrl(game.getIconUrl());

                // For requests, the name line holds the formatted request text built from the
                // user's name and the game title, while the event text holds the notification's
                // own text.
                holder.name.setText(
                        mContext.getString(R.string.notif_game_request, user.fullName, game.getTitle()));
                holder.eventText.setText(gameNotification.getText());
                holder.avatar.setTag(user);
                break;
            default:
                throw new IllegalArgumentException("wrong type of notification");
        }
        // These tags are what the play and hide listeners attached in getView read on click.
        holder.playButton.setTag(game);
        holder.hideButton.setTag(notification);
    }

    /**
     * Appends a verb then the object phrase: grouped events use the plural verb, and single events
     * pick index 0 of the gendered array for male users and index 1 otherwise.
     */
    private void getCommentedString(int eventCount, User user, StringBuilder text, int textResId) {
        text.append(eventCount > 1
                        ? mContext.getString(R.string.notif_commented_many)
                        : mContext.getResources().getStringArray(R.array.commented_male_female)[user.isMale ? 0 : 1]);
        text.append(" ").append(mContext.getString(textResId));
    }

    private boolean isReplyToOurComment(Comment comment) {
        // A comment counts as a reply to our comment when its author id equals the stored current
        // user id; a missing comment or author yields false.
        return comment != null && comment.user != null &&
                PrefUtils.getUid().equals(comment.user.uid);
    }

    private void getRespondedString(User user, StringBuilder text) {
        // Uses the same gendered index rule as getCommentedString, then appends the fixed phrase
        // about a response to our comment.
        text.append(mContext.getResources().getStringArray(R.array.responded_male_female)[user.isMale ? 0 : 1]);
        text.append(" ").append(mContext.getString(R.string.notif_response_our_comment));
    }

    /**
     * Holds the views common to every row layout; each layout must contain these four ids, because
     * the base constructor looks them up for all types.
     */
    private abstract static class ViewHolder {
        public AvatarImageView avatar;
        public TextView eventText;
        public TextView notifTime;
        public TextView name;

        public ViewHolder(View v) {
            avatar = (AvatarImageView) v.findViewById(R.id.avatar);
            eventText = (TextView) v.findViewById(R.id.eventText);
            notifTime = (TextView) v.findViewById(R.id.notif_time);
            name = (TextView) v.findViewById(R.id.name);
        }
    }

    private static class FriendshipViewHolder extends ViewHolder {
        public FriendshipViewHolder(View v) {
            super(v);
        }
    }

    private static class FriendOfferViewHolder extends ViewHolder {
        /**
         * Both buttons share one FriendButtonClickListener type, which tells them apart by view
         * id.
         */
        public View acceptBtn;
        public View rejectBtn;
        public TextView extraLink;

        public FriendOfferViewHolder(View v) {
            super(v);

            acceptBtn = v.findViewById(R.id.accept_friend_btn);
            rejectBtn = v.findViewById(R.id.reject_friend_btn);
            extraLink = (TextView) v.findViewById(R.id.extraLink);

            // A newly inflated offer row starts with both buttons enabled; enableButtons sets both
            // to the same state.
            enableButtons(true);
        }

        public void enableButtons(boolean flag) {
            acceptBtn.setEnabled(flag);
            rejectBtn.setEnabled(flag);
        }
    }

    private static class PhotoEventViewHolder extends ViewHolder {
        public NetworkImageView photo;
        public TextView comment;

        public PhotoEventViewHolder(View v) {
            super(v);

            photo = (NetworkImageView) v.findViewById(R.id.photo_small);
            // The small picture is stretched to fill its bounds without keeping its aspect ratio.
            photo.setScaleType(ImageView.ScaleType.FIT_XY);

            comment = (TextView) v.findViewById(R.id.comment);
        }
    }

    private static class MicropostEventViewHolder extends ViewHolder {
        public TextView comment;

        public MicropostEventViewHolder(View v) {
            super(v);
            comment = (TextView) v.findViewById(R.id.comment);
        }
    }

    /**
     * Used for both game layouts; gameLogo is filled only when binding request types.
     */
    private static class GameNotifViewHolder extends ViewHolder {
        public NetworkImageView gameLogo;
        public Button playButton;
        public Button hideButton;

        public GameNotifViewHolder(View v) {
            super(v);

            gameLogo = (NetworkImageView) v.findViewById(R.id.game_logo);
            playButton = (Button) v.findViewById(R.id.play_btn);
            hideButton = (Button) v.findViewById(R.id.hide_btn);
        }
    }

    /**
     * An inner class so that it can reach the adapter's list, the request listener and
     * notifyDataSetChanged.
     */
    public class FriendButtonClickListener implements View.OnClickListener {

        private FriendshipNotification notif;
        private FriendOfferViewHolder view;

        public FriendButtonClickListener(FriendOfferViewHolder view,
                                         FriendshipNotification notif) {
            this.notif = notif;
            this.view = view;
        }

        @Override
        public void onClick(View v) {

            // The clicked view's id decides the action, so the same class serves both buttons of
            // an offer row.
            switch (v.getId()) {
                case R.id.accept_friend_btn:
                    // Changing the type before refreshing makes the next bind give this item the
                    // FRIENDSHIP_ACCEPTED view type, so it shows as an accepted friendship instead
                    // of an offer.
                    notif.setType(Notification.TYPE.FRIENDSHIP_ACCEPTED);
                    notif.accept(mListener);
                    break;
                case R.id.reject_friend_btn:
                    notif.setType(Notification.TYPE.FRIENDSHIP_REJECTED);
                    notif.reject(mListener);
                    // A rejected offer is removed from the shared list, so its row disappears on
                    // refresh.
                    mNotifications.remove(notif);
                    notifyDataSetChanged();
                    break;
            }

            // Runs after either branch, so an accepted offer is re-bound with its new type.
            notifyDataSetChanged();
        }
    }
}
