/*
 * Shows a list of people with optional first-letter group headers, a fast-scroll section index,
 * check boxes, text filtering and friendship controls, leaving per-person data to abstract methods
 * in subclasses. setFriends and the filter's publishResults both replace the visible list, rebuild
 * the section arrays and notify the list. bindViewHolder fills each recycled Holder, and the click
 * listeners read that holder's current position to hand the right person to the
 * FriendshipListener. Grouping relies on sortPersons placing people with the same first letter
 * next to each other, because headers and sections compare each item only with the one before it.
 */
package ru.pelraro.my.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.util.ArrayBuilder;
import ru.pelraro.my.util.DateUtil;
import ru.pelraro.my.util.StringFilter;
import ru.pelraro.my.util.Utils;

/**
 * @param <T> person class
 */
public abstract class PeopleAdapterAbs<T> extends BaseListAdapter<PeopleAdapterAbs.Holder>
        implements Filterable, SectionIndexer, RefreshableAdapter {

    /**
     * Fixed at construction: enables sorting in setFriends, letter headers in bindViewHolder and
     * the section arrays in buildSections.
     */
    private final boolean mShowGroups;
    /**
     * When null, no friendship button, reject button or progress bar is ever shown; a
     * FriendshipRejectListener additionally enables the reject button.
     */
    private final FriendshipListener<T> mFriendshipListener;
    /**
     * Read only in bindViewHolder, so a change shows up on rows bound after it.
     */
    private boolean mShowCheckBoxes;

    /**
     * mFilteredFriends is the same list object as mFriends until a non-empty filter constraint
     * produces a new list.
     */
    private List<T> mFriends;
    private List<T> mFilteredFriends;

    /**
     * Built by buildSections only when groups are shown; for letters A, A, B they hold sections
     * [A, B], mPositionForSection [0, 2] and mSectionForPosition [0, 0, 1].
     */
    private Character[] mSections;
    private int[] mPositionForSection;
    private int[] mSectionForPosition;

    /**
     * OK hides every friendship control, SENT shows a disabled button and NONE shows an enabled
     * one.
     */
    public enum FriendshipStatus {
        NONE,
        SENT,
        OK,
    }

    public interface FriendshipListener<T> {
        public void onFriendshipClick(T friend);

        public boolean isFriendshipInProgress(T friend);
    }

    /**
     * Passing this subtype instead of a plain FriendshipListener is what makes the reject button
     * appear and get a click handler.
     */
    public interface FriendshipRejectListener<T> extends FriendshipListener<T> {
        public void onRejectClick(T friend);
    }

    protected PeopleAdapterAbs(final List<T> friends) {
        this(false, null, friends);
    }

    protected PeopleAdapterAbs(final boolean showGroups, final List<T> friends) {
        this(showGroups, null, friends);
    }

    protected PeopleAdapterAbs(final boolean showGroups, final FriendshipListener<T> listener,
            final List<T> friends) {
        this(showGroups, false, listener, friends);
    }

    protected PeopleAdapterAbs(final boolean showGroups, final boolean showCheckBoxes,
            final List<T> friends) {
        this(showGroups, showCheckBoxes, null, friends);
    }

    /**
     * Does not call notifyDataSetChanged, so visible rows keep their old check box state until
     * they are bound again.
     */
    public void setShowCheckBoxes(boolean showCheckBoxes) {
        this.mShowCheckBoxes = showCheckBoxes;
    }

    /**
     * Every other constructor ends here; because setFriends runs inside it, sortPersons and
     * getFirstLetterOfName are called before any subclass constructor body runs.
     */
    protected PeopleAdapterAbs(final boolean showGroups, boolean showCheckBoxes,
            final FriendshipListener<T> listener, final List<T> friends) {
        mShowGroups = showGroups;
        mFriendshipListener = listener;
        mShowCheckBoxes = showCheckBoxes;
        setFriends(friends);
    }

    public static class Holder extends BaseListAdapter.ViewHolder {

        public final TextView symbolTextView;
        public final AvatarImageView avatarImageView;
        public final TextView nameTextView;
        public final TextView infoTextView;
        public final TextView timeTextView;
        public final Button friendshipButton;
        public final Button rejectButton;
        public final ProgressBar friendshipProgressBar;
        public final CheckBox checkBox;
        /**
         * Rewritten on every bind; the click listeners read it at click time because the holder is
         * reused for different rows.
         */
        public int position;

        public Holder(View view) {
            super(view);

            symbolTextView = (TextView) findViewById(R.id.symbol);
            avatarImageView = (AvatarImageView) findViewById(R.id.avatar);
            nameTextView = (TextView) findViewById(R.id.name);
            infoTextView = (TextView) findViewById(R.id.info);
            timeTextView = (TextView) findViewById(R.id.visit_time);
            friendshipButton = (Button) findViewById(R.id.friendship_button);
            rejectButton = (Button) findViewById(R.id.reject_button);
            friendshipProgressBar = (ProgressBar) findViewById(
                    R.id.friendship_progress);
            checkBox = (CheckBox) findViewById(R.id.checkbox);
        }
    }

    @Override
    public Holder createViewHolder(final Context context, final int position, final ViewGroup parent) {
        final Holder holder = new Holder(LayoutInflater.from(context)
                .inflate(R.layout.item_friend, parent, false /*attachToRoot*/));

        // Focusable buttons in a list row would keep the row from getting item clicks, so only
        // their own click listeners react; the check box is neither focusable nor clickable and
        // changes only through the row.
        holder.friendshipButton.setFocusable(false);
        holder.rejectButton.setFocusable(false);
        holder.checkBox.setFocusable(false);
        holder.checkBox.setClickable(false);

        // Click listeners are attached once per holder and resolve the person through
        // holder.position, not the creation-time position.
        if (mFriendshipListener != null) {
            holder.friendshipButton.setOnClickListener(new FriendshipClickListener(holder));
            if (mFriendshipListener instanceof FriendshipRejectListener) {
                holder.rejectButton.setOnClickListener(new RejectClickListener(holder));
            }
        }

        return holder;
    }

    @Override
    public void bindViewHolder(final Context context, final Holder holder, final int position) {
        holder.position = position;
        final T person = getItem(position);

        if (mShowGroups) {
            // Sorted names Anna, Alex, Boris give the headers "A", blank, "B"; the blank is set
            // explicitly so that a recycled view does not keep an old letter.
            char curLetter = getFirstLetterOfName(person);
            if (position > 0 && curLetter == getFirstLetterOfName(getItem(position - 1))) {
                // The group letter is the same as the previous one.
                // Don't display it.
                curLetter = '\0';
            }

            holder.symbolTextView.setVisibility(View.VISIBLE);
            holder.symbolTextView.setText(curLetter == '\0' ? null : Character.toString(curLetter));
        } else {
            holder.symbolTextView.setVisibility(View.GONE);
        }

        holder.checkBox.setVisibility(mShowCheckBoxes ? View.VISIBLE : View.GONE);

        final boolean online = isOnline(person, position);

        setFullName(person, position, holder.nameTextView);
        holder.infoTextView.setText(getInfo(person, position));
        // A last-visit time of 0 or below sets null, which clears any time left on a recycled row.
        if (online) {
            holder.timeTextView.setText(context.getString(R.string.online));
        } else {
            final long lastVisitTime = getLastVisitTime(person, position);
            holder.timeTextView.setText(
                    lastVisitTime > 0 ? DateUtil.formatFeedDate(lastVisitTime) : null);
        }
        setAvatar(person, position, holder.avatarImageView);
        holder.avatarImageView.setOnline(online);

        // Each flag starts false, so any control that the branches below do not turn on is hidden.
        boolean showAdd = false, showReject = false, showProgressBar = false;
        if (mFriendshipListener != null) {
            final FriendshipStatus friendshipStatus = getFriendshipStatus(person, position);
            if (friendshipStatus != FriendshipStatus.OK) {
                // While a request is in progress only the progress bar shows, whatever the status.
                if (mFriendshipListener.isFriendshipInProgress(person)) {
                    showProgressBar = true;
                } else {
                    showAdd = true;

                    holder.friendshipButton.setEnabled(friendshipStatus == FriendshipStatus.NONE);
                    if (friendshipStatus == FriendshipStatus.SENT) {
                        holder.friendshipButton.setText(R.string.friendship_btn_invitation_sent);
                    } else { // friendshipStatus == FriendshipStatus.NONE
                        holder.friendshipButton.setText(R.string.friendship_btn_not_friend);
                    }
                    // The reject button appears next to the friendship button for both NONE and
                    // SENT.
                    if (mFriendshipListener instanceof FriendshipRejectListener) {
                        showReject = true;
                    }
                }
            }
        }
        holder.friendshipButton.setVisibility(showAdd ? View.VISIBLE : View.GONE);
        holder.rejectButton.setVisibility(showReject ? View.VISIBLE : View.GONE);
        holder.friendshipProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so the same person gets a different id after filtering.
        return position;
    }

    @Override
    public int getCount() {
        return mFilteredFriends == null ? 0 : mFilteredFriends.size();
    }

    @Override
    public T getItem(int position) {
        // Reads the filtered list; position must be below getCount.
        return mFilteredFriends.get(position);
    }

    @Override
    public Filter getFilter() {
        // Each call makes a filter over the list that is current at that moment, so a later
        // setFriends is not seen by a filter obtained earlier.
        return new FriendsFilter(mFriends);
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // The index is clipped with Utils.clipIndexToArrayBounds before the array is read.
        sectionIndex = Utils.clipIndexToArrayBounds(sectionIndex, mPositionForSection.length);
        return mPositionForSection[sectionIndex];
    }

    @Override
    public int getSectionForPosition(int position) {
        position = Utils.clipIndexToArrayBounds(position, mSectionForPosition.length);
        return mSectionForPosition[position];
    }

    @Override
    public boolean hasData() {
        // Checks the unfiltered list, so it stays true even when a filter matches nobody.
        return mFriends != null && !mFriends.isEmpty();
    }

    public void setFriends(List<T> friends) {
        mFriends = friends;
        // A new list always clears any active filter.
        mFilteredFriends = mFriends;

        if (mShowGroups) {
            // Sorts in place, which also sorts the caller's list and the filtered view, since all
            // three share one object.
            sortPersons(mFriends);
        }

        buildSections();
        notifyDataSetChanged();
    }

    public boolean isFiltered() {
        // Compares references: an empty constraint gives back the same list object, so this turns
        // false again when the filter is cleared.
        return mFilteredFriends != mFriends;
    }

    /**
     * Walks the filtered list once, opening a new section whenever the first letter differs from
     * the previous item's, so the section index always matches the rows on screen.
     */
    private void buildSections() {
        if (mShowGroups) {
            final Collection<Character> sections = new LinkedList<Character>();
            final ArrayBuilder.IntArrayBuilder positions = new ArrayBuilder.IntArrayBuilder();

            mSectionForPosition = new int[mFilteredFriends.size()];

            for (int i = 0; i < mFilteredFriends.size(); i++) {
                final char curLetter = getFirstLetterOfName(mFilteredFriends.get(i));
                if (i == 0 || curLetter != getFirstLetterOfName(mFilteredFriends.get(i - 1))) {
                    sections.add(curLetter);
                    positions.add(i);
                }
                // The index of the last section opened, so each item maps to the section of the
                // group it belongs to.
                mSectionForPosition[i] = positions.getSize() - 1;
            }

            mSections = sections.toArray(new Character[sections.size()]);
            mPositionForSection = positions.toArray();
        }
    }

    /**
     * Called from the Filter's worker thread for each person while a non-empty constraint is
     * applied.
     */
    protected abstract boolean filterPerson(T friend, StringFilter filter);

    /**
     * Both the headers and the sections depend on sortPersons putting equal letters next to each
     * other; a letter that comes back later starts a second group.
     */
    protected abstract char getFirstLetterOfName(T friend);

    protected abstract CharSequence getInfo(T friend, int position);

    protected abstract FriendshipStatus getFriendshipStatus(T friend, int position);

    protected abstract boolean isOnline(T friend, int position);

    protected abstract long getLastVisitTime(T friend, int position);

    protected abstract void setAvatar(T friend, int position, AvatarImageView avatarImageView);

    protected abstract void setFullName(T friend, int position, TextView nameTextView);

    protected abstract void sortPersons(List<T> persons);

    private class FriendsFilter extends Filter {

        private final List<T> mFriends;

        public FriendsFilter(final List<T> friends) {
            mFriends = friends;
        }

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            // An empty or null constraint returns the original list object rather than a copy,
            // which is what isFiltered relies on.
            List<T> filteredFriends = mFriends;

            if (!TextUtils.isEmpty(constraint)) {
                filteredFriends = new ArrayList<T>();

                final StringFilter filter = new StringFilter(constraint);

                for (T friend : mFriends) {
                    if (filterPerson(friend, filter)) {
                        filteredFriends.add(friend);
                    }
                }
            }

            final FilterResults filterResults = new FilterResults();
            filterResults.count = filteredFriends.size();
            filterResults.values = filteredFriends;

            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(final CharSequence constraint,
                final FilterResults filterResults) {
            // Android's Filter delivers this on the UI thread, so replacing the list, rebuilding
            // sections and notifying happen there.
            mFilteredFriends = (List<T>) filterResults.values;

            buildSections();
            notifyDataSetChanged();
        }
    }

    private class FriendshipClickListener implements View.OnClickListener {

        private final Holder mHolder;

        public FriendshipClickListener(final Holder holder) {
            mHolder = holder;
        }

        @Override
        public void onClick(View v) {
            // Uses the position of the row this holder is showing now, set by its latest bind.
            mFriendshipListener.onFriendshipClick(getItem(mHolder.position));
        }
    }

    private class RejectClickListener implements View.OnClickListener {

        private final Holder mHolder;

        public RejectClickListener(final Holder holder) {
            mHolder = holder;
        }

        @Override
        public void onClick(View v) {
            ((FriendshipRejectListener<T>) mFriendshipListener).onRejectClick(getItem(
                    mHolder.position));
        }
    }
}
