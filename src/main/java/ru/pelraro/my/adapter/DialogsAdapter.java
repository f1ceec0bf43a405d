/*
 * Supplies a ListView either with one row per Dialog or with a single placeholder row, depending
 * on mMode. getCount, getItemViewType, isEnabled and getItem all branch on the mode, and getView
 * hands each row to a separate builder that reuses rows through view holders stored as tags.
 * setDialogs, setMode and setEmptyText only store their values, so the caller must call
 * notifyDataSetChanged to redraw the list.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.model.Dialog;
import ru.pelraro.my.ui.CounterView;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.UserInfoHelper;

public class DialogsAdapter extends BaseAdapter {
    private static final int TYPE_DIALOG = 0;
    private static final int TYPE_EMPTY = 1;

    private Context mContext;
    private List<Dialog> mDialogs;
    private String mEmptyText = "";
    private Mode mMode = Mode.DIALOGS;

    public DialogsAdapter(Context context) {
        mContext = context;
    }

    public void setDialogs(List<Dialog> dialogs) {
        mDialogs = dialogs;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setEmptyText(String emptyText) {
        mEmptyText = emptyText;
    }

    @Override
    public int getItemViewType(int position) {
        // The type depends only on the mode, so every row has the same type and recycled rows
        // always match the holder class their builder expects.
        return mMode == Mode.DIALOGS ? TYPE_DIALOG : TYPE_EMPTY;
    }

    @Override
    public int getViewTypeCount() {
        // Two types keep the ListView from passing a placeholder row into getDialogView, or a
        // dialog row into getEmptyView.
        return 2;
    }

    @Override
    public int getCount() {
        int result = 0;
        if (mMode == Mode.DIALOGS) {
            if (mDialogs != null) {
                result = mDialogs.size();
            }
        } else {
            // The placeholder mode always has exactly one row, even when mDialogs is null or
            // empty.
            result = 1;
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        return getItemViewType(position) == TYPE_EMPTY ? null : mDialogs.get(position);
    }

    @Override
    public boolean isEnabled(int position) {
        // The placeholder row cannot be clicked or selected.
        return getItemViewType(position) != TYPE_EMPTY;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int viewType = getItemViewType(position);
        return viewType == TYPE_DIALOG
                ? getDialogView(position, convertView)
                : getEmptyView(position, convertView);
    }

    public View getDialogView(int position, View convertView) {
        View result = convertView;
        DialogViewHolder holder;
        // A new row is inflated and its holder attached once; recycled rows reuse that holder, so
        // findViewById is not repeated on every bind.
        if (result == null) {
            result = View.inflate(mContext, R.layout.item_dialog, null);
            holder = new DialogViewHolder(result);
            result.setTag(holder);
        } else {
            holder = (DialogViewHolder) result.getTag();
        }
        Dialog dialog = mDialogs.get(position);
        UserInfoHelper.displayAvatar(holder.avatar, dialog.user, false);
        if (dialog.user.isOnline) {
            holder.onlineIndicator.setVisibility(View.VISIBLE);
        } else {
            holder.onlineIndicator.setVisibility(View.GONE);
        }
        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The name line is the user's name followed by the crown mark, built in one spannable so
        // both appear in a single TextView.
        UserInfoHelper.appendUserName(mContext, builder, dialog.user);
        UserInfoHelper.appendCrown(mContext, builder, dialog.user);
        holder.name.setText(builder);
        String time =
                DateUtil.formatFeedDate(dialog.time, mContext);
        holder.lastMessageTime.setText(time);
        holder.unreadCount.setCounterText(dialog.unread);
        return result;
    }

    public View getEmptyView(int position, View convertView) {
        View result = convertView;
        EmptyViewHolder holder;
        if (result == null) {
            result = View.inflate(mContext, R.layout.item_empty, null);
            holder = new EmptyViewHolder(result);
            result.setTag(holder);
        } else {
            holder = (EmptyViewHolder) result.getTag();
        }
        // The placeholder shows whatever text was last passed to setEmptyText.
        holder.text.setText(mEmptyText);
        return result;
    }

    private static class DialogViewHolder {
        public ImageView avatar;
        public View onlineIndicator;
        public TextView name;
        public TextView lastMessageTime;
        public CounterView unreadCount;

        public DialogViewHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.avatar);
            onlineIndicator = view.findViewById(R.id.online_indicator);
            name = (TextView) view.findViewById(R.id.name);
            lastMessageTime = (TextView) view.findViewById(R.id.last_message_time);
            unreadCount = (CounterView) view.findViewById(R.id.unread_count);
        }
    }

    private static class EmptyViewHolder {
        public TextView text;

        public EmptyViewHolder(View view) {
            text = (TextView) view.findViewById(R.id.text);
        }
    }

    public static enum Mode {
        EMPTY, DIALOGS
    }
}
