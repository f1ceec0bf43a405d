/*
 * Callback through which a user chosen as a new friend is passed on.
 */
package ru.pelraro.my.adapter;

import ru.pelraro.my.remote.model.User;

public interface AddFriendListener {

    public void onAddFriend(User user);

}
