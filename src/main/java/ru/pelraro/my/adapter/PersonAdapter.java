/*
 * Shows Person objects through UserAdapterAbs; every constructor passes its arguments straight to
 * the superclass, and the only logic of its own is the info line, which
 * UserInfoHelper.getExtendedInfo builds for each person.
 */
package ru.pelraro.my.adapter;

import java.util.List;

import ru.pelraro.my.remote.model.Person;
import ru.pelraro.my.util.UserInfoHelper;

public class PersonAdapter extends UserAdapterAbs<Person> {

    public PersonAdapter(List<Person> friends) {
        super(friends);
    }

    public PersonAdapter(boolean showGroups, List<Person> friends) {
        super(showGroups, friends);
    }

    public PersonAdapter(boolean showGroups, FriendshipListener<Person> listener,
            List<Person> friends) {
        super(showGroups, listener, friends);
    }

    public PersonAdapter(boolean showGroups, boolean showCheckBoxes, List<Person> friends) {
        super(showGroups, showCheckBoxes, friends);
    }

    public PersonAdapter(boolean showGroups, boolean showCheckBoxes,
            FriendshipListener<Person> listener, List<Person> friends) {
        super(showGroups, showCheckBoxes, listener, friends);
    }

    @Override
    protected CharSequence getInfo(Person friend, int position) {
        // Called from bindViewHolder for each bound row; the position is not used.
        return UserInfoHelper.getExtendedInfo(friend);
    }

}
