package ru.pelraro.my.adapter;

import android.widget.TextView;

import java.util.Collections;
import java.util.List;

import ru.pelraro.my.R;
import ru.pelraro.my.fragment.friends.FriendsComparator;
import ru.pelraro.my.fragment.friends.FriendsFullComparator;
import ru.pelraro.my.remote.model.User;
import ru.pelraro.my.remote.volley.AvatarImageView;
import ru.pelraro.my.util.StringFilter;

public abstract class UserAdapterAbs<T extends User> extends PeopleAdapterAbs<T> {
    protected UserAdapterAbs(List<T> list) {
        super(list);
    }

    protected UserAdapterAbs(boolean sortable, List<T> list) {
        super(sortable, list);
    }

    protected UserAdapterAbs(boolean sortable, boolean showCheckBoxes, List<T> list) {
        super(sortable, showCheckBoxes, list);
    }

    protected UserAdapterAbs(boolean sortable, boolean showCheckBoxes, FriendshipListener<T> friendshipListener, List<T> list) {
        super(sortable, showCheckBoxes, friendshipListener, list);
    }

    protected UserAdapterAbs(boolean sortable, FriendshipListener<T> friendshipListener, List<T> list) {
        super(sortable, friendshipListener, list);
    }

    /**
     * This method should return char used to split ViewType in user roster - every letter has own.
     * Feel free to return '\0' to disable splitting - in this case there will be one view type
     *
     * @param item user object
     * @return a letter type used to separate roster; 0 if not set
     */
    @Override
    protected char getFirstLetterOfName(T item) {
        return FriendsComparator.getFirstLetterOfName(item);
    }

    @Override
    protected void sortPersons(List<T> list) {
        Collections.sort(list, new FriendsFullComparator());
    }

    /**
     * a method, that sets person full name on roster
     *
     * @param p the person object
     * @param personPosition the person position in list, required for lazy loading
     * @param fullName view to put a value
     */
    @Override
    protected void setFullName(T p, int personPosition, TextView fullName) {
        // Both branches set the text, so a recycled row never keeps another user's name.
        if (p.isInvisible) {
            fullName.setText(R.string.invisible);
        } else {
            fullName.setText(p.fullName);
        }
    }

    @Override
    protected boolean isOnline(T item, int position) {
        return item.isOnline;
    }

    @Override
    protected long getLastVisitTime(T item, int position) {
        return item.lastVisit;
    }

    /**
     * this method must set person avatar on roster
     *
     * @param p the person object
     * @param personPosition the person position in list, required for lazy loading
     * @param avatar view to put a value
     */
    @Override
    protected void setAvatar(T p, int personPosition, AvatarImageView avatar) {
        // invisible users get a placeholder instead of their picture
        if (p.isInvisible) {
            // For invisible users the URL is cleared and cleaning on empty URL is turned off, so
            // the placeholder resource set last stays on screen.
            avatar.setImageUrl(null);
            avatar.setShouldCleanImageOnEmptyUrl(false);
            avatar.setDefaultAvatar(false, p.isMale, User.AVATAR_MIDDLE);
            avatar.setImageResource(R.drawable.ic_avatar_invisible);
        } else {
            // Cleaning is re-enabled here because a recycled view may still carry the flag turned
            // off by an invisible user.
            avatar.setShouldCleanImageOnEmptyUrl(true);
            avatar.setAvatar(p, User.AVATAR_MIDDLE);
        }
    }

    /**
     * this method must check if filter matches to person
     *
     * @param p the person object
     * @param filter the filter string
     * @return true if filter matches, false otherwise
     */
    @Override
    protected boolean filterPerson(T p, StringFilter filter) {
        return filter.filter(p.fullName);
    }

    @Override
    protected PeopleAdapterAbs.FriendshipStatus getFriendshipStatus(T item, int position) {
        // A received invitation counts as NONE, the same as no relation. Only a sent invitation
        // maps to SENT, and every other state maps to OK.
        if (item.friendshipState == User.FriendshipState.InvitationSent) {
            return PeopleAdapterAbs.FriendshipStatus.SENT;
        } else if (item.friendshipState == User.FriendshipState.None || item.friendshipState == User.FriendshipState.InvitationReceived) {
            return PeopleAdapterAbs.FriendshipStatus.NONE;
        }
        return PeopleAdapterAbs.FriendshipStatus.OK;
    }
}
