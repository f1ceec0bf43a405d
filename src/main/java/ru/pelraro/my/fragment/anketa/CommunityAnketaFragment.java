/*
 * Shows a community's profile. The short description always goes into the user info text. Name,
 * full description and member count become label and value rows in a list adapter, each added only
 * when its value is non-empty or non-zero.
 */
package ru.pelraro.my.fragment.anketa;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;

import java.util.ArrayList;

import ru.pelraro.my.R;
import ru.pelraro.my.adapter.CommunityAnketaAdapter;
import ru.pelraro.my.remote.model.Community;

public class CommunityAnketaFragment extends AbstractAnketaViewFragment {

    private CommunityAnketaAdapter mAdapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        populateExternallyEditableAnketaPart();
    }

    @Override
    protected void populateExternallyEditableAnketaPart() {
        // The cast assumes the viewed user is a Community.
        Community community = (Community) mUser;
        mUserInfo.setVisibility(View.VISIBLE);
        mUserInfo.setText(community.shortDescription);
        // Rows keep the order name, description, count. For example, a community with an empty
        // name and description but friendsCount 12 yields the single row "12".
        ArrayList<Pair<String, String>> anketaParts = new ArrayList<>();
        if (!TextUtils.isEmpty(community.fullName)) {
            anketaParts.add(new Pair<>(getString(R.string.anketa_group_name), community.fullName));
        }
        if (!TextUtils.isEmpty(community.fullDescription)) {
            anketaParts.add(new Pair<>(getString(R.string.anketa_group_description), community.fullDescription));
        }
        if (community.friendsCount != 0) {
            anketaParts.add(new Pair<>(getString(R.string.anketa_group_count), Integer.toString(community.friendsCount)));
        }

        mAdapter = new CommunityAnketaAdapter(getActivity(), anketaParts);
        setListAdapter(mAdapter);
    }
}
