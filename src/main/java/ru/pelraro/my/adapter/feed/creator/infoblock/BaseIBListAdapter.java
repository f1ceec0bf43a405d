package ru.pelraro.my.adapter.feed.creator.infoblock;

import android.widget.BaseAdapter;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.my.remote.model.User;

/**
 * Base for info block adapters. The map below is shared with click listeners that add and remove
 * entries.
 */
public abstract class BaseIBListAdapter extends BaseAdapter {

    /**
     * Users whose requests are in progress, keyed by uid;
     * their buttons are replaced with a progress indicator
     */
    protected Map<String, User> beingProcessed = new HashMap<String, User>();
}
