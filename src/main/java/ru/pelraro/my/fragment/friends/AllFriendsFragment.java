/*
 * Friends list that supports alphabetical grouping, reads cached data first and does not ask for
 * music info. Its empty-list text depends on whether the list belongs to the signed-in user.
 */
package ru.pelraro.my.fragment.friends;

import android.os.Bundle;
import android.view.View;

import ru.pelraro.my.R;
import ru.pelraro.my.util.PrefUtils;

public class AllFriendsFragment extends BaseFriendsFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The empty text is chosen after the base class has set up the view, using the user id
        // that the base class read in onCreate.
        if (PrefUtils.isCurrentUser(mUserId)) {
            setEmptyText(R.string.empty_friends_self);
        } else {
            setEmptyText(R.string.empty_friends);
        }
    }

    @Override
    protected boolean isGroupingSupported() {
        return true;
    }

    @Override
    protected boolean loadMusicInfo() {
        return false;
    }

    @Override
    protected boolean readFromCache() {
        return true;
    }

}
