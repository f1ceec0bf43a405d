/*
 * Binds user-like items into a fixed row layout with an avatar, a name, an info line, and an
 * action button paired with a progress spinner. Subclasses choose only the info text, the button's
 * look and what a button click does.
 */
package ru.pelraro.my.adapter.feed.creator.infoblock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.feed.FeedOptions;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.AvatarImageView;

public abstract class UserListIBCreator<T extends User> extends ListIBCreator<T, UserListIBCreator.ChildViewHolder> {
    public UserListIBCreator(Context context, FeedOptions options) {
        super(context, options);
    }

    @Override
    protected ChildViewHolder createChildView(ViewGroup parent) {
        // Inflated with attachToRoot false so the adapter adds the row itself while the parent's
        // layout params still apply.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_infoblock_user, parent, false);
        return new ChildViewHolder(view);
    }

    @Override
    protected void bindChildView(ChildViewHolder holder, T item) {
        holder.avatar.setAvatar(item, User.AVATAR_MIDDLE);
        holder.name.setText(item.fullName);
        holder.info.setText(getItemInfo(item));

        // A new listener is set on each bind so that a recycled row's button acts on the item it
        // now shows.
        holder.button.setOnClickListener(new ChildButtonClickListener(item));
        // Runs on every bind, including the redraws that updateChildViews triggers, so the button
        // and spinner follow the item's latest state.
        bindChildActionControls(item, holder.button, holder.progress);
    }

    protected abstract String getItemInfo(T item);

    /**
     * Does nothing by default; subclasses override it to start their action.
     */
    protected void onChildButtonClickListener(T item) {

    }

    protected abstract void bindChildActionControls(T item, Button button, ProgressBar progress);

    protected static class ChildViewHolder extends ListIBCreator.ChildViewHolder {
        public final AvatarImageView avatar;
        public final TextView name;
        public final TextView info;
        public final Button button;
        public final ProgressBar progress;

        public ChildViewHolder(View view) {
            super(view);
            avatar = (AvatarImageView) findViewById(R.id.avatar);
            name = (TextView) findViewById(R.id.name);
            info = (TextView) findViewById(R.id.info);
            button = (Button) findViewById(R.id.button);
            progress = (ProgressBar) findViewById(R.id.progress);
        }
    }

    private class ChildButtonClickListener implements View.OnClickListener {
        private final T mItem;

        public ChildButtonClickListener(T item) {
            mItem = item;
        }

        @Override
        public void onClick(View view) {
            onChildButtonClickListener(mItem);
        }
    }
}
