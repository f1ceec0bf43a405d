/*
 * Renders game feed events: optional user text, an image, the game title, a description and up to
 * two action buttons. bindData first runs the titled parent binding. It then reads content from
 * the subevent when there is one, or else from the event itself, and hides each empty part.
 * setTitle builds a title for top-level events, with a "you" prefix when the current user is the
 * author. Each button carries its URL and the generating Game as view tags for the shared event
 * click listener.
 */
package ru.pelraro.my.adapter.feed.creator;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedListener;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.adapter.feed.holder.BaseFeedViewHolder;
import ru.pelraro.my.remote.model.ActionLink;
import ru.pelraro.my.remote.model.FeedEvent;
import ru.pelraro.my.remote.model.Game;
import ru.pelraro.my.remote.volley.NetworkImageView;
import ru.pelraro.my.util.PrefUtils;

public class GameEventCreator extends TitledViewCreator {
    /**
     * Uses the status-post wording in the usual male, female, current-user groups of three.
     */
    private static final int ACTIONS[] = {R.string.action_post_status_male, R.string.action_like, R.string.action_comment_male, R.string.action_post_status_female, R.string.action_like, R.string.action_comment_female, R.string.action_post_status_me, R.string.action_like_me, R.string.action_comment_me};

    public GameEventCreator(Context context, FeedOptions options, FeedListener feedListener) {
        super(context, options, feedListener);

    }

    @Override
    public View buildView(FeedEvent e) {
        View v;
        if (mOptions.isDetailed)
            v = View.inflate(mContext, R.layout.event_game_detailed, null);
        else
            v = View.inflate(mContext, R.layout.event_game, null);

        // GameViewHolder looks up all the game-specific views once here; bindData later takes it
        // back from the tag.
        v.setTag(new GameViewHolder(v));
        return v;
    }

    @Override
    public void bindData(View convertView, FeedEvent e) {
        super.bindData(convertView, e);
        GameViewHolder vh = (GameViewHolder) convertView.getTag();
        FeedEvent ev = e.subevent != null ? e.subevent : e; // when game event come in feed, we haven't subevent
        if (TextUtils.isEmpty(ev.userText)) {
            vh.text.setVisibility(View.GONE);
        } else {
            vh.text.setVisibility(View.VISIBLE);
            vh.text.setText(ev.userText);
        }
        // Only the first attached photo is shown, and its urlFiled value is used as the image
        // address.
        if (ev.attachedPhotos == null || ev.attachedPhotos.isEmpty()) {
            vh.image.setVisibility(View.GONE);
        } else {
            vh.image.setVisibility(View.VISIBLE);
            vh.image.setImageUrl(ev.attachedPhotos.get(0).urlFiled);
        }
        if (TextUtils.isEmpty(ev.title)) {
            vh.gameTitle.setVisibility(View.GONE);
        } else {
            vh.gameTitle.setVisibility(View.VISIBLE);
            vh.gameTitle.setText(ev.title);
        }
        if (TextUtils.isEmpty(ev.description)) {
            vh.description.setVisibility(View.GONE);
        } else {
            vh.description.setVisibility(View.VISIBLE);
            vh.description.setText(ev.description);
        }

        // Zero links hide both button areas, one link uses singleAction, and two or more use
        // action1 and action2; links after the second are dropped, so three links show just the
        // first two.
        if (ev.actionLinks == null || ev.actionLinks.isEmpty()) {
            vh.singleAction.setVisibility(View.GONE);
            vh.buttonLayout.setVisibility(View.GONE);
        } else if (ev.actionLinks.size() == 1) {
            vh.singleAction.setVisibility(View.VISIBLE);
            vh.buttonLayout.setVisibility(View.GONE);
            setActionToButton(ev.generator, ev.actionLinks.get(0), vh.singleAction);
        } else { // more than 1
            vh.singleAction.setVisibility(View.GONE);
            vh.buttonLayout.setVisibility(View.VISIBLE);
            setActionToButton(ev.generator, ev.actionLinks.get(0), vh.action1);
            setActionToButton(ev.generator, ev.actionLinks.get(1), vh.action2);
        }
        // Listeners go on all three buttons whatever their visibility, so the visible one always
        // reaches eventClickListener with the tags set by setActionToButton.
        vh.singleAction.setOnClickListener(vh.eventClickListener);
        vh.action1.setOnClickListener(vh.eventClickListener);
        vh.action2.setOnClickListener(vh.eventClickListener);

        // Likes and comments are bound against the content event ev, not the wrapper.
        bindCommentsAndLikes(vh, ev);
    }

    /**
     * Wrapped events keep the parent's title. For a top-level event, the uid from PrefUtils is
     * compared with the first author's uid, and a match adds the localized "you" prefix.
     * feed_game_action_text is then formatted with the generator's title. An empty authors list
     * skips the prefix, while generator must be non-null.
     */
    @Override
    protected void setTitle(TextView view, FeedEvent e) {
        if (e.subevent != null)
            super.setTitle(view, e);
        else {
            boolean you = (!e.authors.isEmpty() && PrefUtils.getUid().equals(e.authors.get(0).uid));
            StringBuilder sb = new StringBuilder();
            if (you)
                sb.append(mContext.getString(R.string.you)).append(" ");
            sb.append(mContext.getString(R.string.feed_game_action_text, e.generator.getTitle()));
            view.setText(sb.toString());
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty link text falls back to the notif_play string. The URL and Game are stored under
     * tag_url and tag_game so the click handler can read them back from the button.
     */
    private void setActionToButton(Game game, ActionLink link, Button button) {
        if (!TextUtils.isEmpty(link.text))
            button.setText(link.text);
        else
            button.setText(mContext.getText(R.string.notif_play));
        button.setTag(R.id.tag_url, link.url);
        button.setTag(R.id.tag_game, game);
    }

    @Override
    public int[] getActionTextsIds(FeedEvent e) {
        return ACTIONS;
    }

    /**
     * Adds the game views to the base holder; both the compact and detailed game layouts must
     * define every id looked up here.
     */
    private static class GameViewHolder extends BaseFeedViewHolder {
        TextView text;
        NetworkImageView image;
        TextView description;
        TextView gameTitle;
        LinearLayout buttonLayout;
        Button action1;
        Button action2;
        Button singleAction;

        public GameViewHolder(View v) {
            super(v);
            text = (TextView) v.findViewById(R.id.text);
            image = (NetworkImageView) v.findViewById(R.id.image);
            gameTitle = (TextView) v.findViewById(R.id.game_title);
            description = (TextView) v.findViewById(R.id.description);
            buttonLayout = (LinearLayout) v.findViewById(R.id.button_layout);
            singleAction = (Button) v.findViewById(R.id.single_action);
            action1 = (Button) v.findViewById(R.id.action1);
            action2 = (Button) v.findViewById(R.id.action2);
        }
    }
}
