/*
 * Keeps the all-friends list, search and paging behaviour, and changes only what a tap does.
 * Tapping an item opens MusicFixedListFragment for that user in MODE_UID instead of the user's
 * profile.
 */
package ru.pelraro.my.fragment.friends;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import ru.pelraro.my.activity.MainActivity;
import ru.pelraro.my.fragment.MusicFixedListFragment;
import ru.pelraro.my.fragment.RefreshableListFragment;
import ru.pelraro.my.remote.model.User;

public class FriendsMusicStrategy extends AllFriendsStrategy {

    public FriendsMusicStrategy(RefreshableListFragment fragment, String userId, boolean ownFriends) {
        super(fragment, userId, ownFriends);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle params = new Bundle();
        int headersCount = mFragment.getListView().getHeaderViewsCount();
        String uid = ((User) mAdapter.getItem(position - headersCount)).uid;
        params.putString("user_id", uid);
        params.putSerializable("music_mode", MusicFixedListFragment.Mode.MODE_UID);
        MainActivity activity = ((MainActivity) mFragment.getActivity());
        activity.showFragment(MusicFixedListFragment.class.getName(), params, true, false);
    }

}
